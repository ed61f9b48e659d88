/*
 * Dismisses the progress dialog once the file-list request that follows an upload has failed,
 * calling initProgressDialog first when the field is still null.
 */
package bramevio.trueme.newfile;

class UploadFileListFailRunnable implements Runnable {
    final UploadFileListCallback uploadFileListCallback;

    UploadFileListFailRunnable(UploadFileListCallback uploadFileListCallback) {
        this.uploadFileListCallback = uploadFileListCallback;
    }

    public void run() {
        if (this.uploadFileListCallback.uploadP2PCallback.activity.progressDialog == null) {
            this.uploadFileListCallback.uploadP2PCallback.activity.initProgressDialog();
        }
        this.uploadFileListCallback.uploadP2PCallback.activity.progressDialog.dismiss();
    }
}
