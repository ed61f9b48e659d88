package logging;

import android.util.Log;

/**
 * Log lines of the licence SDK (com.ix.sdk.license), written to android.util.Log under the given tag.
 */
public class SdkLogger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
