/*
 * Writes debug and info lines to the Android log, all under one shared tag.
 */
package vinno.sportinspect.utils.log;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "vinno";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
