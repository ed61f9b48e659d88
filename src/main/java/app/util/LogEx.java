package app.util;

/**
 * DebugLog under the short names the tickets screen uses: d, df, w, wf and e always log; dbg and
 * dbgf only in debug mode.
 */
public abstract class LogEx extends DebugLog {

    public static String getLogTagPrefix() {
        return getTagPrefix();
    }

    public static void d(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void df(String tag, String msg, Object... args) {
        logDebugFormat(tag, msg, args);
    }

    public static void dbg(String tag, String msg) {
        logDebugIfEnabled(tag, msg);
    }

    public static void dbgf(String tag, String msg, Object... args) {
        logDebugFormatIfEnabled(tag, msg, args);
    }

    public static void info(String tag, String msg, Object... args) {
        logInfoFormat(tag, msg, args);
    }

    public static void w(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void wf(String tag, String msg, Object... args) {
        logWarnFormat(tag, msg, args);
    }

    public static void e(String tag, String msg) {
        logError(tag, msg);
    }
}
