/*
 * Log change notices: one entry posted with an active flag, one deleted, or several changed at
 * once.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.database.model.LogItem;

public interface OnRubyLogListener {
    void onRubyLogPosted(LogItem log, boolean isActive);
    void onRubyLogDeleted(LogItem log);
    void onRubyLogMultipleChanged();
}
