package vinno.sportinspect.bean;

/**
 * A temperature in degrees Celsius.
 */
public class TempEntity {
    public double TEMP;
}
