/*
 * Mutable holder of public fields with no methods; record nests a RecordList, and callers fill
 * every field directly.
 */
package vinno.sportinspect.utils.vian;

public class DataList {
    public int[] measured;
    public RecordList record;
    public int lost;
    public int percent;

    public byte[] rawData;
    public String FirmwareVersion;
    public int vDeviceID;

    public int finished;
    public int rbpCmd;
    public int rformat;
}
