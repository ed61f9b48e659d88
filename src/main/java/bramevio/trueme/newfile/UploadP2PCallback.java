/*
 * Handles the result of one upload within a batch of count items. A successful upload triggers a
 * file-list request for the signed-up contact's email, and the resulting UploadFileListCallback
 * decides later whether to close the dialog. A failed upload closes the dialog and finishes the
 * activity only when this is the last item (index == count - 1), then logs any error message.
 */
package bramevio.trueme.newfile;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.model.X3Manager;

import app.util.DebugLog;
import app.util.WalletUtils;

class UploadP2PCallback implements Callback.P2PServiceCallback {
    final FileModeActivity activity;
    final int count;
    final int index;

    UploadP2PCallback(FileModeActivity activity, int index, int count) {
        this.activity = activity;
        this.index = index;
        this.count = count;
    }

    public void onFailed(Error error) {
        DebugLog.logDebug(FileModeActivity.TAG, "getS3p2pFileList(), dismissDialog");
        if (this.index == this.count - 1) {
            this.activity.runOnUiThread(new UploadFailRunnable(this));
            this.activity.finishIfAlive();
        }
        if (error != null) {
            DebugLog.logDebugIfEnabled(FileModeActivity.TAG, "uploadS3p2p: error = " + error.getMessage());
        }
    }

    public void onSucceeded(String p2pAddress) {
        DebugLog.logDebugIfEnabled(FileModeActivity.TAG, "uploadS3p2p: onSucceeded()");
        // The dialog is not dismissed here, because that waits until the file list reply reaches
        // UploadFileListCallback.
        X3Manager.getInstance().getS3p2pFileList("FileModeActivity", "", false, WalletUtils.loadSignUpContactOrNull().getEmail(), new UploadFileListCallback(this));
    }
}
