/*
 * The second step of the backup chain, run after groups are encrypted to a file. On success it
 * switches the activity's dialog to status 8 and starts the Drive upload through googleBackup,
 * using the context and credential held by the ContactEncryptCallback it wraps. Failure shows
 * status 17 instead, and a missing file is only logged.
 */
package bramevio.trueme.ui.toolbox;

import android.util.Log;

import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;

import util.AppLogger;

import app.progress.LostFoundDialogPresenter;

class GroupEncryptCallback implements OnContactToJsonFileCallback {
    final ContactEncryptCallback contactCallback;

    GroupEncryptCallback(ContactEncryptCallback contactCallback) {
        this.contactCallback = contactCallback;
    }

    @Override
    public void onSucceeded(String result) {
        AppLogger.logDebug(GoogleActivity.TAG, "encryptGroupToFile success");
        // The activity's presenter is shared by every callback, so it is built and bound here only
        // if it is null.
        if (contactCallback.activity.progressDialog == null) {
            contactCallback.activity.progressDialog = new LostFoundDialogPresenter();
            contactCallback.activity.progressDialog.setFragmentManager(contactCallback.activity.getSupportFragmentManager());
        }
        contactCallback.activity.progressDialog.dismissDialog();
        // Status 8 is shown before the upload starts, so googleBackup's progress text lands on it.
        // Confirming it in dialogListener cancels the Drive tasks and shows status 13.
        contactCallback.activity.progressDialog.showDialog(2,
                8, null, contactCallback.activity.dialogListener);
        contactCallback.activity.googleBackup(contactCallback.context, contactCallback.credential);
    }

    @Override
    public void onFailed() {
        AppLogger.logError(GoogleActivity.TAG, "encryptGroupToFile failed");
        if (contactCallback.activity.progressDialog == null) {
            contactCallback.activity.progressDialog = new LostFoundDialogPresenter();
            contactCallback.activity.progressDialog.setFragmentManager(contactCallback.activity.getSupportFragmentManager());
        }
        contactCallback.activity.progressDialog.dismissDialog();
        // Status 17 is only dismissed when confirmed, so the activity stays open and no upload is
        // started.
        contactCallback.activity.progressDialog.showDialog(2, 17, null, contactCallback.activity.dialogListener);
    }

    @Override
    public void onFileNotExist() {
        Log.e(GoogleActivity.TAG, "Restore encryptGroupToFile() file not exist ");
    }
}
