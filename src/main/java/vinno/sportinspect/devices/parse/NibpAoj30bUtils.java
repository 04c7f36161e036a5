package vinno.sportinspect.devices.parse;

import vinno.sportinspect.bean.ErrorEntity;
import vinno.sportinspect.bean.NibpEntity;
import vinno.sportinspect.bean.NibpSystemInfo;

/**
 * Frames of the AOJ devices, the AOJ-30B blood pressure monitor here and the AOJ-20A thermometer
 * (TempByAOJ20AUtils), share one scheme:
 * <pre>
 *   head | length | command | payload | checksum
 * </pre>
 * The head is 5A on the 20A and 5A A5 on the 30B, so the command sits at data[2] on the 20A and
 * at data[3] on the 30B. length counts the bytes from the command to the checksum. The checksum,
 * the last byte, is the low 8 bits of the sum of every byte before it.
 * <p>
 * 30B requests carry no payload: B1 time sync, B0 self check, C1 stop, C2 stop sound, D0 power
 * off, D6 serial number, F1/F2/F3 records of user 1/2/all, E1/E2/E3 delete them, FE offline
 * data, D8 system info. Replies: D8 system info (hardware and software version, major and minor
 * each), CB cuff pressure (two bytes, then the pulse flag), CC a result (error 0, systolic and
 * diastolic two bytes each, pulse) or an error (its code 1-7), D7 no data (payload 00) or
 * deleted, D6 the serial number in ASCII (one 00 byte when there is none), A0 the
 * acknowledgement of a command (00 success, 01 invalid, 02 busy).
 */
public class NibpAoj30bUtils {
    public static final byte[] CMD_EXECU_SUCCESS = frame((byte) 0xA0, 0x00);
    public static final byte[] CMD_EXECU_INVALID = frame((byte) 0xA0, 0x01);
    public static final byte[] CMD_EXECU_BUSY = frame((byte) 0xA0, 0x02);
    public static final byte[] CMD_NO_NIBP_DATA = frame((byte) 0xD7, 0x00);

    private static final String[] ERRORS = {
            "cuff not fitted or too loose",
            "air leak in the cuff or tube",
            "pressure out of range",
            "arm moved or pulse too weak",
            "result out of range",
            "inflation too long",
            "battery low",
    };

    /** The request frame of a command. */
    public static byte[] getCmdNibp(byte cmd) {
        return frame(cmd);
    }

    private static byte[] frame(byte cmd, int... payload) {
        byte[] data = new byte[payload.length + 5];
        data[0] = 0x5A;
        data[1] = (byte) 0xA5;
        data[2] = (byte) (payload.length + 2);
        data[3] = cmd;
        for (int i = 0; i < payload.length; i++) data[4 + i] = (byte) payload[i];
        data[data.length - 1] = checksum(data);
        return data;
    }

    private static byte checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length - 1; i++) sum += data[i];
        return (byte) sum;
    }

    /** True when the last byte is the checksum of the ones before it. */
    public static boolean isCheckPass(byte[] data) {
        return data.length > 1 && data[data.length - 1] == checksum(data);
    }

    public static NibpSystemInfo getSysInfo(byte[] data) {
        NibpSystemInfo info = new NibpSystemInfo();
        info.HARDWARE_VERSION = (data[4] & 0xFF) + "." + (data[5] & 0xFF);
        info.SOFTWARE_VERSION = (data[6] & 0xFF) + "." + (data[7] & 0xFF);
        return info;
    }

    public static NibpEntity getRuntimeData(byte[] data) {
        NibpEntity entity = new NibpEntity();
        entity.PRESSURE = word(data, 4);
        entity.PULSE_STATUS = data[6];
        return entity;
    }

    public static NibpEntity getMeasureData(byte[] data) {
        NibpEntity entity = new NibpEntity();
        entity.SSY = word(data, 5);
        entity.SZY = word(data, 7);
        entity.PULSE = data[9] & 0xFF;
        return entity;
    }

    /** The text of error codes 1 to 7. */
    public static ErrorEntity getErrorMsg(int code) {
        ErrorEntity entity = new ErrorEntity();
        entity.CODE = code;
        entity.MSG = ERRORS[code - 1];
        return entity;
    }

    public static NibpSystemInfo getSN(byte[] data) {
        NibpSystemInfo info = new NibpSystemInfo();
        info.SN = new String(data, 4, data.length - 5);
        return info;
    }

    private static int word(byte[] data, int index) {
        return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
    }
}
