package vinno.sportinspect.bean;

/**
 * A meter reading. Only the value the meter measured is set; the others stay 0.
 */
public class BoolSugarEntity {
    public double SUGAR_VALUE;
    public double CHOLESTEROL_VALUE;
    public double URIC_ACID_VALUE;
}
