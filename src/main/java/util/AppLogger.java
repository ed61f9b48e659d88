package util;

import android.util.Log;

import app.util.DebugLog;

/**
 * The app's logger: the static methods of app.util.DebugLog (log*, log*Format, log*IfEnabled,
 * getTagPrefix, isDebugEnabled) under the name most of the code imports, plus the short forms that
 * some adapters call. Private messages (user names, accounts) are logged only in debug mode.
 */
public abstract class AppLogger extends DebugLog {

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logPrivateInfoFormat(String tag, String msg, Object... args) {
        logInfoFormatIfEnabled(tag, msg, args);
    }

    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }
}
