/*
 * Dismisses the activity's progress dialog after a failed link request, calling initProgressDialog
 * first when the field is still null.
 */
package bramevio.trueme.newfile;

class LinkFailRunnable implements Runnable {
    final LinkToParentCallback linkCallback;

    LinkFailRunnable(LinkToParentCallback linkCallback) {
        this.linkCallback = linkCallback;
    }

    public void run() {
        if (this.linkCallback.activity.progressDialog == null) {
            this.linkCallback.activity.initProgressDialog();
        }
        this.linkCallback.activity.progressDialog.dismiss();
    }
}
