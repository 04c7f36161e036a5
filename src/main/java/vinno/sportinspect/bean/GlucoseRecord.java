package vinno.sportinspect.bean;

/**
 * One Glucose Measurement record. time is in seconds; flag_hilow is -1 low, 1 high, else 0;
 * flag_cs is 1 for control solution; flag_context is 1 when no context record follows.
 */
public class GlucoseRecord {
    public int sequenceNumber;
    public long time;
    public int timeoffset;
    public int glucoseData;
    public int flag_cs;
    public int flag_hilow;
    public int flag_context;
}
