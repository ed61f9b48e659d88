/*
 * A static facade that forwards each call unchanged to app.util.DebugLog: d is debug, df
 * debug-format, wf warn-format, e error and ef error-format, so switching the debug flag there
 * also governs this helper's output.
 */
package log;

import app.util.DebugLog;

/** The e-badge helper's log: tags under the app's prefix, printf-style variants. */
public final class ALog {
    private ALog() {
    }

    public static String getTagPrefix() {
        return DebugLog.getTagPrefix();
    }

    public static void d(String tag, String msg) {
        DebugLog.logDebug(tag, msg);
    }

    public static void df(String tag, String format, Object... args) {
        DebugLog.logDebugFormat(tag, format, args);
    }

    public static void dIfEnable(String tag, String msg) {
        DebugLog.logDebugIfEnabled(tag, msg);
    }

    /**
     * Lets callers skip building a message when DebugLog's debug switch is off.
     */
    public static boolean isDebugEnabled() {
        return DebugLog.isDebugEnabled();
    }

    public static void wf(String tag, String format, Object... args) {
        DebugLog.logWarnFormat(tag, format, args);
    }

    public static void e(String tag, String msg) {
        DebugLog.logError(tag, msg);
    }

    public static void ef(String tag, String format, Object... args) {
        DebugLog.logErrorFormat(tag, format, args);
    }
}
