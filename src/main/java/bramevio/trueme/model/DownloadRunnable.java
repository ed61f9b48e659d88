/*
 * Starts one file download on the background executor for a posted log item, passing the file
 * details held by its DownloadLogCallback to the download call.
 */
package bramevio.trueme.model;

import android.util.Log;

import app.util.DebugLog;

import bramevio.trueme.database.model.LogItem;

class DownloadRunnable implements Runnable {

    final DownloadLogCallback callback;
    final LogItem logItem;

    DownloadRunnable(DownloadLogCallback callback, LogItem logItem) {
        this.callback = callback;
        this.logItem = logItem;
    }

    @Override
    public void run() {
        // One DownloadInfo, an inner instance bound to the callback's manager, goes to both the
        // download call and FileDownloadCallback, so the callback reads its target path from the
        // same object.
        ShareFileServiceManager.DownloadInfo downloadInfo = callback.manager.new DownloadInfo();
        // An exception thrown while starting the download is logged and reported as a failed
        // download, as FileDownloadCallback.onDownloadFail reports one.
        try {
            ShareFileServiceManager.getInstance().download(callback.context,
                    callback.downloadUrl,
                    downloadInfo,
                    callback.senderUID,
                    callback.fileName,
                    new FileDownloadCallback(this, downloadInfo));
        } catch (Exception exception) {
            DebugLog.logError("ShareFileServiceManager", Log.getStackTraceString(exception));
            callback.manager.onDownloadFileFail(callback.context, callback.sender, logItem);
        }
    }
}
