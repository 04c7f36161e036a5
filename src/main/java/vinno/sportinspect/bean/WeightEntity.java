package vinno.sportinspect.bean;

/**
 * A weight in kilograms.
 */
public class WeightEntity {
    public double WEIGHT;
}
