package util;

import app.util.DebugLog;

/**
 * The app's logger under the name most of the code imports: every method is app.util.DebugLog's
 * (log*, log*Format, log*IfEnabled, the short forms, getTagPrefix, isDebugEnabled).
 */
public abstract class AppLogger extends DebugLog {
}
