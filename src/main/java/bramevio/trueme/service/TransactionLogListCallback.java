/*
 * Completes a transaction log. The first log found for the transaction id gets read status 102 and
 * is saved. A notification built from the posted item and the held contact is then shown under the
 * held id.
 */
package bramevio.trueme.service;

import androidx.core.app.NotificationCompat;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;

import app.util.DebugLog;

import app.notification.NotificationHelper;

import java.util.List;

class TransactionLogListCallback implements OnRubyLogCallback {

    final TransactionLogCallback callback;
    final LogItem logItem;

    TransactionLogListCallback(TransactionLogCallback callback, LogItem logItem) {
        this.callback = callback;
        this.logItem = logItem;
    }

    @Override
    public void onPostLog(LogItem logItem) {

    }

    @Override
    public void onLogList(List logList) {
        // An empty result only logs, so no status change or notification happens.
        if (logList.size() == 0) {
            DebugLog.logError(VoipService.logTag, "VOIP_COMMAND_R2_SWAP_NFT_CONFIRMED, getAllLogsByMessageId logList is empty");
        } else {
            LogItem item = (LogItem) logList.get(0);
            // The status change goes to the found item, while the notification content uses the
            // posted item.
            item.setReadStatus(102);
            RubyLogManager.getInstance(callback.service.phoneCore.getContext()).updateLogItem(item, null);
            NotificationCompat.Builder summaryNotification = NotificationHelper.buildServiceNotification(callback.service.phoneCore.getContext(), true, false);
            NotificationHelper.setLogHistoryContent(callback.service.phoneCore.getContext(), summaryNotification, callback.notificationId, logItem, callback.contact);
            NotificationHelper.getInstance(callback.service.phoneCore.getContext()).notifyWithId(callback.notificationId, summaryNotification);
        }
    }

    @Override
    public void onDeleteLog(LogItem logItem) {

    }
}
