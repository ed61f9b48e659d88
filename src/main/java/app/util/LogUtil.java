package app.util;

/**
 * DebugLog under the name the add-coin screen imports, with its formatted debug form.
 */
public abstract class LogUtil extends DebugLog {

    public static void logFormat(String tag, String msg, Object... args) {
        logDebugFormat(tag, msg, args);
    }
}
