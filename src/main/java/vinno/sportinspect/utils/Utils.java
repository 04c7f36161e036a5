package vinno.sportinspect.utils;

public class Utils {

    /**
     * Two uppercase hex digits per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * Text to double; text that is not a number gives 0.
     */
    public static double s2d(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Keeps only the digits, so "2024-05-06 10:20:30" gives "20240506102030".
     */
    public static String filterStr(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}
