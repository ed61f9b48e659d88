package util;

import android.util.Log;

/**
 * Static log wrapper used by the key SDK classes (com.ix.sdk.key, keyclient). Plain methods always
 * log; the format variants format first. The debug flag is shared with app.util.DebugLog, which
 * forwards its setting here; verbose and debug messages are dropped while it is off.
 */
public final class Logger2 {
    private static boolean debugEnabled;

    private Logger2() {
    }

    public static void setDebugModeEnabled(boolean enable) {
        debugEnabled = enable;
    }

    public static void verbose(String tag, String msg) {
        if (debugEnabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg, Object... args) {
        if (debugEnabled) {
            Log.d(tag, args.length == 0 ? msg : String.format(msg, args));
        }
    }

    public static void debugFormat(String tag, String msg, Object... args) {
        debug(tag, String.format(msg, args));
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorFormat(String tag, String msg, Object... args) {
        Log.e(tag, String.format(msg, args));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
