/*
 * Receives the result of the file-list request made after a link succeeds. Success and failure are
 * handled alike: only for the last item of the batch (index == count - 1), it posts a
 * dialog-dismiss runnable to the UI thread and then calls finishIfAlive on the activity.
 */
package bramevio.trueme.newfile;

import bramevio.trueme.cloud.ruby.Callback;

import app.util.DebugLog;

class FileListCallback implements Callback.NormalCallback {
    final LinkToParentCallback linkCallback;

    FileListCallback(LinkToParentCallback callback) {
        this.linkCallback = callback;
    }

    public void onFail() {
        DebugLog.logDebug(FileModeActivity.TAG, "getS3p2pFileList(), dismissDialog");
        // Earlier items in the batch only log, so the dialog stays up until the last item reports.
        if (this.linkCallback.index == this.linkCallback.count - 1) {
            this.linkCallback.activity.runOnUiThread(new FileListFailRunnable(this));
            this.linkCallback.activity.finishIfAlive();
        }
    }

    public void onSucceeded() {
        DebugLog.logDebug(FileModeActivity.TAG, "getS3p2pFileList(), dismissDialog");
        if (this.linkCallback.index == this.linkCallback.count - 1) {
            this.linkCallback.activity.runOnUiThread(new FileListSuccessRunnable(this));
            this.linkCallback.activity.finishIfAlive();
        }
    }
}
