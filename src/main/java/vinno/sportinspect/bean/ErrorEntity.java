package vinno.sportinspect.bean;

/**
 * A device error or state: its code and its text.
 */
public class ErrorEntity {
    public int CODE;
    public String MSG;
}
