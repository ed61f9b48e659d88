/*
 * Completes a secure-file log. The first log found for the message id supplies the file location.
 * The posted item is then given that path, marked no longer pending in memory, saved, set as the
 * contact's last log and shown in a notification.
 */
package bramevio.trueme.service;

import androidx.core.app.NotificationCompat;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;

import app.util.DebugLog;

import app.notification.NotificationHelper;

import java.util.List;

class SecureFileLogListCallback implements OnRubyLogCallback {

    final SecureFileLogCallback callback;
    final LogItem logItem;

    SecureFileLogListCallback(SecureFileLogCallback callback, LogItem logItem) {
        this.callback = callback;
        this.logItem = logItem;
    }

    @Override
    public void onPostLog(LogItem logItem) {

    }

    @Override
    public void onLogList(List logList) {
        // An empty result only logs, so the posted item keeps its pending state and no
        // notification appears.
        if (logList.size() == 0) {
            DebugLog.logError(VoipService.logTag, "STORE_SECURE_FILE, getAllLogsByMessageId logList is empty");
        } else {
            LogItem item = (LogItem) logList.get(0);
            // The path is computed from the first found item but written to the posted item, which
            // is the one saved and shown.
            String fileAbsolutePath = LogItem.getLogItemFileAbsolutePath(callback.service.getFilesDir().getPath(), item);
            logItem.setFilePath(fileAbsolutePath);
            LogItem.setInMemoryPending(logItem, false);
            RubyLogManager.getInstance(callback.service.phoneCore.getContext()).updateLogItem(logItem, null);
            SwitchboardManager.getInstance(callback.service.phoneCore.getContext()).setLastLogToContact(logItem);
            // The notification id and contact come from the SecureFileLogCallback that started the
            // lookup.
            NotificationCompat.Builder summaryNotification = NotificationHelper.buildServiceNotification(callback.service.phoneCore.getContext(), true, false);
            NotificationHelper.setLogHistoryContent(callback.service.phoneCore.getContext(), summaryNotification, callback.notificationId, logItem, callback.contact);
            NotificationHelper.getInstance(callback.service.phoneCore.getContext()).notifyWithId(callback.notificationId, summaryNotification);
        }
    }

    @Override
    public void onDeleteLog(LogItem logItem) {

    }
}
