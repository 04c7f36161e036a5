package vinno.sportinspect.devices.parse;

/**
 * The AOJ-20A thermometer's frames follow the scheme stated in NibpAoj30bUtils, with the command
 * at data[2]. A temperature (command C1) has a mode byte, then the temperature times 100 in two
 * bytes, high first.
 */
public class TempByAOJ20AUtils {

    public static boolean isCheckPass(byte[] data) {
        return NibpAoj30bUtils.isCheckPass(data);
    }
}
