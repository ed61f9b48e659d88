/*
 * First step for a stored secure file. Once the log item is posted, it looks up all logs by
 * message id using the item's credit-transfer id. It then passes the item to
 * SecureFileLogListCallback, which sets the file path and shows the notification. The notification
 * id and contact are held for that step.
 */
package bramevio.trueme.service;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;

import java.util.List;

class SecureFileLogCallback implements OnRubyLogCallback {

    final VoipService service;
    final int notificationId;
    final ContactShortcut contact;

    SecureFileLogCallback(VoipService service, int notificationId, ContactShortcut contact) {
        this.service = service;
        this.notificationId = notificationId;
        this.contact = contact;
    }

    @Override
    public void onPostLog(LogItem logItem) {
        RubyLogManager.getInstance().getAllLogsByMessageId(logItem.getCreditTransferId(), new SecureFileLogListCallback(this, logItem));
    }

    @Override
    public void onDeleteLog(LogItem logItem) {

    }

    @Override
    public void onLogList(List logList) {

    }
}
