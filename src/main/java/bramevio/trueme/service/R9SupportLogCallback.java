/*
 * Finishes the support-contact chain once the received log is posted. The stored push message is
 * removed, the log becomes the contact's last log, and a service notification with the log content
 * is shown under the id derived from the contact's email.
 */
package bramevio.trueme.service;

import androidx.core.app.NotificationCompat;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;

import app.util.DebugLog;

import app.notification.NotificationHelper;

import java.util.List;

class R9SupportLogCallback implements OnRubyLogCallback {

    final R9SupportContactCallback contactCallback;
    final int notificationId;

    R9SupportLogCallback(R9SupportContactCallback contactCallback, int notificationId) {
        this.contactCallback = contactCallback;
        this.notificationId = notificationId;
    }

    @Override
    public void onPostLog(LogItem logItem) {
        DebugLog.logDebugIfEnabled(VoipService.logTag, "autoAddR9SupportContact: onPostLog, getLogItemJsonString = " + logItem.getLogItemJsonString());
        // Because the push message is removed here, after the log exists, it stays stored if any
        // earlier step in the chain failed.
        SharedPrefManager.getInstance().deletePushMessage(contactCallback.listener.object);
        SwitchboardManager.getInstance(contactCallback.listener.service.phoneCore.getContext()).setLastLogToContact(logItem, false);
        // The notification is built, filled with the log and the stored contact, and then shown
        // with the same id used when filling it.
        NotificationCompat.Builder summaryNotification = NotificationHelper.buildServiceNotification(contactCallback.listener.service.phoneCore.getContext(), true, false);
        NotificationHelper.setLogHistoryContent(contactCallback.listener.service.phoneCore.getContext(), summaryNotification, notificationId, logItem, contactCallback.contact);
        NotificationHelper.getInstance(contactCallback.listener.service.phoneCore.getContext()).notifyWithId(notificationId, summaryNotification);
    }

    @Override
    public void onDeleteLog(LogItem logItem) {
        // Deletion and log-list results are not used by this chain.
        DebugLog.logWarn(VoipService.logTag, "autoAddR9SupportContact: onDeleteLog()");
    }

    @Override
    public void onLogList(List logList) {

    }
}
