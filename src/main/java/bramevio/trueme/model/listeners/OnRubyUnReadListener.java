/*
 * Unread notice for a LogItem, flagged when it is a call, or an all-read signal.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.database.model.LogItem;

public interface OnRubyUnReadListener {
    void onRubyLogUnRead(LogItem log, boolean isCall);
    void onRubyLogAllRead();
}
