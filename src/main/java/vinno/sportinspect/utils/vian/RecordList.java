/*
 * Mutable holder of public fields with no methods or checks, reached through DataList.record;
 * unset ints stay 0 and unset strings stay null, so a reader can't tell a missing value from a
 * real zero.
 */
package vinno.sportinspect.utils.vian;

public class RecordList {
    public String DeviceAddress;
    public String sDatetime;
    public String sFilename;
    public int Seq;
    public int Waveform;
    public int EntryPosition;

    public int DeviceID;
    public int HeartRate;
    public int UserMode;
    public int Rhythm;
    public int TachycardiaValue;
    public int BradycardiaValue;
    public int Pause;
    public int Noise;
    public int BPMNoiseFlag;
    public int BPHeartRate;
    public int HighBloodPressure;
    public int LowBloodPressure;
    public int WHOIndicate;
    public int AnalysisType;
}
