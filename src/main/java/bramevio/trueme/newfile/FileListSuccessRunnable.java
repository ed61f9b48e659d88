/*
 * Dismisses the activity's progress dialog after a successful file-list request, first calling
 * initProgressDialog when the field is still null so that dismiss has a dialog to act on.
 */
package bramevio.trueme.newfile;

class FileListSuccessRunnable implements Runnable {
    final FileListCallback fileListCallback;

    FileListSuccessRunnable(FileListCallback fileListCallback) {
        this.fileListCallback = fileListCallback;
    }

    public void run() {
        if (this.fileListCallback.linkCallback.activity.progressDialog == null) {
            this.fileListCallback.linkCallback.activity.initProgressDialog();
        }
        this.fileListCallback.linkCallback.activity.progressDialog.dismiss();
    }
}
