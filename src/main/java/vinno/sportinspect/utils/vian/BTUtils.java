package vinno.sportinspect.utils.vian;

/**
 * Decodes one notification of the BP750X monitor, its bytes given as signed ints. A frame is 20
 * bytes and data[1] is its format, which goes to rformat.
 * <pre>
 * BT_MEASURE, realtime:
 *   [2..13]  four channel pairs: the channel (CH_HR heart rate, CH_MMHG cuff pressure, CH_ECG the
 *            number of ECG samples in this frame, CH_AUTOSCALE), then its value in two bytes,
 *            low first, unsigned
 *   [14..19] up to three ECG samples, two bytes each, low first, signed
 * BT_HEADER, a record header:
 *   [2] rbpCmd, then the record: [3] AnalysisType, [4] UserMode, [5] Seq, [6] BPHeartRate,
 *   [7] HighBloodPressure, [8] LowBloodPressure, [9] Rhythm, [10] Waveform, [11] Pause,
 *   [12] Noise, [13] BradycardiaValue, [14] TachycardiaValue
 * </pre>
 * measured holds the four pairs as channel, value. The ECG samples are appended to
 * GlobalCache.ecg_rawData at ecgCount, which advances and stops at the end of the buffer.
 * BPHeartRate is read unsigned, 0 to 255; the other record fields are copied as the signed values
 * they arrive as. Other formats set rformat alone.
 */
public class BTUtils {

    public static DataList functionBLE(int[] data) {
        DataList res = new DataList();
        res.rformat = data[1];
        if (res.rformat == VianConstant.BT_MEASURE) {
            res.measured = new int[8];
            int samples = 0;
            for (int pair = 0; pair < 4; pair++) {
                int at = 2 + pair * 3;
                res.measured[pair * 2] = data[at];
                res.measured[pair * 2 + 1] = (data[at + 1] & 0xFF) | (data[at + 2] & 0xFF) << 8;
                if (data[at] == VianConstant.CH_ECG) samples = Math.min(res.measured[pair * 2 + 1], 3);
            }
            for (int i = 0; i < samples && GlobalCache.ecgCount < GlobalCache.ecg_rawData.length; i++) {
                GlobalCache.ecg_rawData[GlobalCache.ecgCount++] = (short) ((data[14 + i * 2] & 0xFF) | data[15 + i * 2] << 8);
            }
        } else if (res.rformat == VianConstant.BT_HEADER) {
            res.rbpCmd = data[2];
            RecordList record = new RecordList();
            record.AnalysisType = data[3];
            record.UserMode = data[4];
            record.Seq = data[5];
            record.BPHeartRate = data[6] & 0xFF;
            record.HighBloodPressure = data[7];
            record.LowBloodPressure = data[8];
            record.Rhythm = data[9];
            record.Waveform = data[10];
            record.Pause = data[11];
            record.Noise = data[12];
            record.BradycardiaValue = data[13];
            record.TachycardiaValue = data[14];
            res.record = record;
        }
        return res;
    }
}
