/*
 * Receives the result of encrypting contacts to a file and moves the backup chain on. Success
 * starts group encryption with a GroupEncryptCallback that carries this object's activity, context
 * and credential. Failure shows status 17 on the activity's shared progressDialog, and a missing
 * file is only logged.
 */
package bramevio.trueme.ui.toolbox;

import android.content.Context;
import android.util.Log;

import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import util.AppLogger;

import app.progress.LostFoundDialogPresenter;

/**
 * The three fields are package-visible so GroupEncryptCallback can read them later, when groups
 * are done and the upload must start.
 */
class ContactEncryptCallback implements OnContactToJsonFileCallback {
    final GoogleActivity activity;
    final Context context;
    final GoogleAccountCredential credential;

    ContactEncryptCallback(GoogleActivity activity, Context context,
                                  GoogleAccountCredential credential) {
        this.activity = activity;
        this.context = context;
        this.credential = credential;
    }

    @Override
    public void onSucceeded(String result) {
        AppLogger.logDebug(GoogleActivity.TAG, "encryptContactToFile success");
        // Contacts are always encrypted before groups; the Drive upload waits until the group step
        // also reports success.
        GroupManager.getInstance(context).encryptGroupToFile(new GroupEncryptCallback(this));
    }

    @Override
    public void onFailed() {
        AppLogger.logError(GoogleActivity.TAG, "encryptContactToFile failed");
        // The presenter is built and bound to the fragment manager only when it is null, so
        // showDialog always has one to call.
        if (activity.progressDialog == null) {
            activity.progressDialog = new LostFoundDialogPresenter();
            activity.progressDialog.setFragmentManager(activity.getSupportFragmentManager());
        }
        activity.progressDialog.dismissDialog();
        activity.progressDialog.showDialog(2, 17, null, activity.dialogListener);
    }

    @Override
    public void onFileNotExist() {
        Log.e(GoogleActivity.TAG, "Restore encryptContactToFile() file not exist ");
    }
}
