/*
 * When a log entry is posted, marks it as pending in memory and queues a DownloadRunnable on the
 * shared background executor. The sender, file and message details held here are read later by
 * DownloadRunnable, FileDownloadCallback and PermissionsCallback, which reach them through their
 * references back to this object. Deleted logs and log lists are ignored.
 */
package bramevio.trueme.model;

import android.content.Context;

import app.util.BackgroundExecutor;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;

import java.util.List;

class DownloadLogCallback implements OnRubyLogCallback {
    final ShareFileServiceManager manager;
    final Context context;
    final String downloadUrl;
    final String senderUID;
    final String fileName;
    final String messageId;
    final String sender;
    final String x3_file_hash;
    final String senderEmail;
    final ContactShortcut senderContactShortcut;


    DownloadLogCallback(ShareFileServiceManager manager,
                        Context context,
                        String url,
                        String uid,
                        String fileName,
                        String messageId,
                        String sender,
                        String x3_file_hash,
                        String senderEmail,
                        ContactShortcut senderContactShortcut) {
        this.manager = manager;
        this.context = context;
        this.downloadUrl = url;
        this.senderUID = uid;
        this.fileName = fileName;
        this.messageId = messageId;
        this.sender = sender;
        this.x3_file_hash = x3_file_hash;
        this.senderEmail = senderEmail;
        this.senderContactShortcut = senderContactShortcut;
    }

    @Override
    public void onPostLog(LogItem logItem) {
        // download file begin
        LogItem.setInMemoryPending(logItem, true);
        // The pending flag is set before the runnable is queued, so the item is already marked
        // when the download starts on the executor thread.
        BackgroundExecutor.getInstance().execute(new DownloadRunnable(DownloadLogCallback.this, logItem));
    }

    @Override
    public void onDeleteLog(LogItem logItem) {

    }

    @Override
    public void onLogList(final List<LogItem> logs) {

    }
}
