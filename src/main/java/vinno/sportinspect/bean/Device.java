package vinno.sportinspect.bean;

/**
 * The DEVICE descriptor an app passes to operation(): the two names every result carries, and
 * the advertised name the scanning devices look for.
 */
public class Device {
    public String PROJECT_MODEL_VALUE;
    public String model;
    public String bleName;
}
