package vinno.sportinspect.bean;

/**
 * Blood pressure: the cuff pressure while measuring (PRESSURE, PULSE_STATUS), or the result
 * (SSY systolic, SZY diastolic, PULSE), in mmHg and beats per minute.
 */
public class NibpEntity {
    public int PRESSURE;
    public int PULSE_STATUS;
    public int PULSE;
    public int SSY;
    public int SZY;
}
