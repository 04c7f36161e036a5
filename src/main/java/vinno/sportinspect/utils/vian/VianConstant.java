/*
 * Byte codes with no behavior; the abstract class only groups them. Values repeat across groups,
 * e.g. 0x02 is BT_STANDBY, BT_DOWNLOAD_HEADER, BT_SETUP_700X and BT_CONFIG_INFO_SETTING, so a byte
 * alone doesn't tell which constant was meant.
 */
package vinno.sportinspect.utils.vian;

public abstract class VianConstant {
    /**
     * Static but not final, so any caller can reassign these, and they can't be used as switch
     * case labels.
     */
    public static byte BT_HEADER = 0x01;
    public static byte BT_STANDBY = 0x02;
    public static byte BT_MEASURE = 0x03;
    public static byte BT_DOWNLOAD = 0x04;
    public static byte BT_DOWNLOAD_WAIT = 0x00;
    public static byte BT_DOWNLOAD_HEADER = 0x02;
    public static byte BT_DOWNLOAD_RAWD = 0x03;
    public static byte BT_DOWNLOAD_U1_COUNT = 0x05;
    public static byte BT_DOWNLOAD_U2_COUNT = 0x06;
    public static byte BT_SETUP = 0x05;
    public static byte BT_SETUP_700X = 0x02;

    public static byte BT_ERASE_FLASH = 0x06;
    public static byte BT_ERASE_USER1 = 0x03;
    public static byte BT_ERASE_USER2 = 0x04;
    public static byte BT_CONFIG_INFO = 0x07;
    public static byte BT_CONFIG_INFO_DEVICE = 0x01;
    public static byte BT_CONFIG_INFO_SETTING = 0x02;

    public static byte CH_HR = 0x46;
    public static byte CH_MMHG = 0x47;
    public static byte CH_ECG = 0x48;
    public static byte CH_AUTOSCALE = 0x49;
}
