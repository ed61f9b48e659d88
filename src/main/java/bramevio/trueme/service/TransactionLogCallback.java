/*
 * Once a transaction log item is posted, it looks up all logs by transaction id using the item's
 * credit-transfer id. It hands the posted item to TransactionLogListCallback, which updates the
 * first found log and shows a notification. The notification id and contact are kept for that
 * step.
 */
package bramevio.trueme.service;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;

import java.util.List;

class TransactionLogCallback implements OnRubyLogCallback {

    final VoipService service;
    final int notificationId;
    final ContactShortcut contact;

    TransactionLogCallback(VoipService service, int notificationId, ContactShortcut contact) {
        this.service = service;
        this.notificationId = notificationId;
        this.contact = contact;
    }

    @Override
    public void onPostLog(LogItem logItem) {
        RubyLogManager.getInstance().getAllLogsByTransactionId(logItem.getCreditTransferId(), new TransactionLogListCallback(this, logItem));
    }

    @Override
    public void onDeleteLog(LogItem logItem) {

    }

    @Override
    public void onLogList(List logList) {

    }
}
