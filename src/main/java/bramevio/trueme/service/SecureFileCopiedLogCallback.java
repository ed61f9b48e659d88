/*
 * Handles the log entry added after a successful secure copy. When a transfer id is present, the
 * item gets read status 112, the transfer id and the source file path. The item is then marked as
 * no longer pending in memory and saved through RubyLogManager. Last, a service notification is
 * built from the item and contact and posted under the notification id chosen earlier. Only
 * onPostLog does any work.
 */
package bramevio.trueme.service;

import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;

import app.notification.NotificationHelper;

import java.util.List;

class SecureFileCopiedLogCallback
        implements OnRubyLogCallback
{

    final SaveSecureFileTask parent;

    SecureFileCopiedLogCallback(SaveSecureFileTask parent)
    {
        this.parent = parent;
    }

    @Override
    public void onDeleteLog(LogItem logitem)
    {
    }

    @Override
    public void onLogList(List loglist)
    {
    }

    @Override
    public void onPostLog(LogItem item)
    {
        // Without a transfer id, the read status and file path are left as the log manager created
        // them.
        if(!TextUtils.isEmpty(parent.callback.transferId))
        {
            item.setReadStatus(112);
            item.setCreditTransferId(parent.callback.transferId);
            item.setFilePath(parent.logItemPath);
        }
        LogItem.setInMemoryPending(item, false);
        // The context always comes from the service's phone core, both here and for the
        // notification below.
        RubyLogManager.getInstance(parent.callback.service.phoneCore.getContext()).updateLogItem(item, null);
        NotificationCompat.Builder builder = NotificationHelper.buildServiceNotification(parent.callback.service.phoneCore.getContext(), true, false);
        NotificationHelper.setLogHistoryContent(parent.callback.service.phoneCore.getContext(), builder, parent.notificationId, item, parent.callback.contact);
        // Uses the id derived from the contact's email, the same one passed down from
        // ReceiveFileAcceptCallback.
        NotificationHelper.getInstance(parent.callback.service.phoneCore.getContext()).notifyWithId(parent.notificationId, builder);
    }
}
