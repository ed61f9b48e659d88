package app.util;

import android.util.Log;

import com.ix.r2.ruby.keyclient.util.LogUtils;

/**
 * Thin static wrapper over android.util.Log. Methods ending in IfEnabled drop the message unless
 * setDebugModeEnabled(true) was called; the others always log. The flag starts false.
 */
public abstract class DebugLog {
    /**
     * Other classes prepend this to their log tags through getTagPrefix().
     */
    private static String tagPrefix = "#_";
    private static boolean debugEnabled;

    /**
     * Send a DEBUG log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logDebugIfEnabled(String tag, String msg) {
        if (debugEnabled) {
            logDebug(tag, msg);
        }
    }

    /**
     * Send a format-supported DEBUG log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logDebugFormatIfEnabled(String tag, String msg, Object... args) {
        // Formatting happens only inside the check, so disabled calls skip String.format. A format
        // string that does not match its arguments therefore throws only while debug mode is on.
        if (debugEnabled) {
            logDebug(tag, String.format(msg, args));
        }
    }

    /**
     * Send a ERROR log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Send a format-supported ERROR log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logErrorFormat(String tag, String msg, Object... args) {
        // Always formats, so msg is treated as a format string. A literal percent sign must be
        // written as "%%", or String.format throws.
        Log.e(tag, String.format(msg, args));
    }

    /**
     * Send an ERROR log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logErrorIfEnabled(String tag, String msg) {
        if (debugEnabled) {
            logError(tag, msg);
        }
    }

    /**
     * Send a format-supported ERROR log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logErrorFormatIfEnabled(String tag, String msg, Object... args) {
        if (debugEnabled) {
            logError(tag, String.format(msg, args));
        }
    }

    /**
     * Set the flag that indicates whether to enable debug or not.
     *
     * @param enable 'true' if you want to enable debug mode, 'false' to disable it.
     */
    public static void setDebugModeEnabled(boolean enable) {
        // Logged with Log.d directly, so the change is recorded whichever way the flag is being
        // set.
        Log.d("LogUtils", "setDebugModeEnabled: enable = " + enable);
        debugEnabled = enable;
        // The same value is forwarded to util.Logger2 and LogUtils so that all three share one debug
        // setting. LogUtils reads the field after it has been assigned above.
        util.Logger2.setDebugModeEnabled(enable);
        LogUtils.setDebugModeEnabled(debugEnabled);
    }

    /**
     * Returns whether debug mode is enabled.
     */
    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Send a WARN log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logWarnIfEnabled(String tag, String msg) {
        if (debugEnabled) {
            logWarn(tag, msg);
        }
    }

    /**
     * Send a format-supported WARN log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logWarnFormatIfEnabled(String tag, String msg, Object... args) {
        if (debugEnabled) {
            logWarn(tag, String.format(msg, args));
        }
    }

    /**
     * Send a WARN log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Send a format-supported WARN log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logWarnFormat(String tag, String msg, Object... args) {
        Log.w(tag, String.format(msg, args));
    }

    /**
     * Send a INFO log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logInfoIfEnabled(String tag, String msg) {
        if (debugEnabled) {
            logInfo(tag, msg);
        }
    }

    /**
     * Send a format-supported INFO log message IF debug mode is enabled.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logInfoFormatIfEnabled(String tag, String msg, Object... args) {
        if (debugEnabled) {
            logInfo(tag, String.format(msg, args));
        }
    }

    /**
     * Send a INFO log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Send a format-supported INFO log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logInfoFormat(String tag, String msg, Object... args) {
        Log.i(tag, String.format(msg, args));
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logDebug(String tag, String msg) {
        // Logs unconditionally. Use logDebugIfEnabled for messages that should depend on debug
        // mode.
        Log.d(tag, msg);
    }

    /**
     * Send a format-supported DEBUG log message.
     *
     * @param tag Used to identify the source of a log message.  It usually identifies
     *            the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void logDebugFormat(String tag, String msg, Object... args) {
        Log.d(tag, String.format(msg, args));
    }

    /**
     * Logs msg at ERROR level, followed by the stack trace of tr.
     */
    public static void logErrorWithThrowable(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Log.getStackTraceString returns an empty string for a null throwable. It does the same for
     * one whose cause chain contains an UnknownHostException.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * The prefix is "#_", so the tag "LocalLizationUtils" becomes "#_LocalLizationUtils".
     */
    public static String getTagPrefix() {
        return tagPrefix;
    }

    private static boolean debuggable;

    /**
     * Records whether the app is a debuggable build; verbose and trace messages are logged only
     * then.
     */
    public static void setDebuggable(boolean isDebuggable) {
        debuggable = isDebuggable;
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (debuggable) {
            Log.v(tag, msg);
        }
    }

    public static void verboseFormat(String tag, String msg, Object... args) {
        if (debuggable) {
            Log.v(tag, String.format(msg, args));
        }
    }

    public static void trace(String tag, String msg) {
        verbose(tag, msg);
    }

    public static void traceFormat(String tag, String msg, Object... args) {
        verboseFormat(tag, msg, args);
    }

    /**
     * Messages that carry accounts, names or mail addresses: logged only in debug mode.
     */
    public static void logSensitiveFormat(String tag, String msg, Object... args) {
        logDebugFormatIfEnabled(tag, msg, args);
    }

    public static void logPrivateInfoFormat(String tag, String msg, Object... args) {
        logInfoFormatIfEnabled(tag, msg, args);
    }

    public static void logDebugIfEnabledFormat(String tag, String msg, Object... args) {
        logDebugFormatIfEnabled(tag, msg, args);
    }

    // Short names used by some screens: ld/ldf/li/lw/le always log, ldie/ldfe only in debug mode.
    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void debugFormat(String tag, String msg, Object... args) {
        logDebugFormat(tag, msg, args);
    }

    public static void ld(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void ldf(String tag, String msg, Object... args) {
        logDebugFormat(tag, msg, args);
    }

    public static void ldie(String tag, String msg) {
        logDebugIfEnabled(tag, msg);
    }

    public static void ldfe(String tag, String msg, Object... args) {
        logDebugFormatIfEnabled(tag, msg, args);
    }

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void infoFormat(String tag, String msg, Object... args) {
        logInfoFormat(tag, msg, args);
    }

    public static void li(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void notice(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void warnFormat(String tag, String msg, Object... args) {
        logWarnFormat(tag, msg, args);
    }

    public static void lw(String tag, String msg) {
        logWarn(tag, msg);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void errorFormat(String tag, String msg, Object... args) {
        logErrorFormat(tag, msg, args);
    }

    public static void le(String tag, String msg) {
        logError(tag, msg);
    }
}
