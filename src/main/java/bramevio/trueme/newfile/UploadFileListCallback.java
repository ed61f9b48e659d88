/*
 * Receives the result of the file-list request made after an upload succeeds. Success and failure
 * act the same way: only when the upload's index is count - 1 does it post a dialog-dismiss
 * runnable to the UI thread and call finishIfAlive on the activity.
 */
package bramevio.trueme.newfile;

import bramevio.trueme.cloud.ruby.Callback;

import app.util.DebugLog;

class UploadFileListCallback implements Callback.NormalCallback {
    final UploadP2PCallback uploadP2PCallback;

    UploadFileListCallback(UploadP2PCallback uploadP2PCallback) {
        this.uploadP2PCallback = uploadP2PCallback;
    }

    public void onFail() {
        DebugLog.logDebug(FileModeActivity.TAG, "getS3p2pFileList(), dismissDialog");
        // Index and count are read through the upload callback, so this check matches the one in
        // UploadP2PCallback.onFailed.
        if (this.uploadP2PCallback.index == this.uploadP2PCallback.count - 1) {
            this.uploadP2PCallback.activity.runOnUiThread(new UploadFileListFailRunnable(this));
            this.uploadP2PCallback.activity.finishIfAlive();
        }
    }

    public void onSucceeded() {
        DebugLog.logDebug(FileModeActivity.TAG, "getS3p2pFileList(), dismissDialog");
        if (this.uploadP2PCallback.index == this.uploadP2PCallback.count - 1) {
            this.uploadP2PCallback.activity.runOnUiThread(new UploadFileListSuccessRunnable(this));
            this.uploadP2PCallback.activity.finishIfAlive();
        }
    }
}
