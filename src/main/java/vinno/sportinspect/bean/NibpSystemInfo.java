package vinno.sportinspect.bean;

/**
 * What the AOJ-30B reports about itself: versions from the system info reply, SN from the
 * serial number reply.
 */
public class NibpSystemInfo {
    public String HARDWARE_VERSION;
    public String SOFTWARE_VERSION;
    public String SN;
}
