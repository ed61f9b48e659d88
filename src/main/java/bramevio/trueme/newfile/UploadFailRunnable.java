/*
 * Dismisses the activity's progress dialog after a failed upload, calling initProgressDialog first
 * when the field is still null.
 */
package bramevio.trueme.newfile;

class UploadFailRunnable implements Runnable {
    final UploadP2PCallback uploadP2PCallback;

    UploadFailRunnable(UploadP2PCallback uploadP2PCallback) {
        this.uploadP2PCallback = uploadP2PCallback;
    }

    public void run() {
        if (this.uploadP2PCallback.activity.progressDialog == null) {
            this.uploadP2PCallback.activity.initProgressDialog();
        }
        this.uploadP2PCallback.activity.progressDialog.dismiss();
    }
}
