/*
 * Log events: one LogItem posted, one LogItem deleted, or a whole list delivered.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.database.model.LogItem;

import java.util.List;

public interface OnRubyLogCallback {
    void onPostLog(LogItem log);

    void onDeleteLog(LogItem log);

    void onLogList(List<LogItem> list);
}
