/*
 * Runs a Google Drive backup or restore of contacts and groups, chosen by the "action" extra read
 * in onCreate. The action button calls requestSignIn, whose result goes through onActivityResult
 * to handleSignInIntent and handleSignInAccount. These set the selected account on the shared
 * credential, save its name, and then either run the encrypt chain (ContactEncryptCallback,
 * GroupEncryptCallback, googleBackup) or show status 11 and call googleRestore. Each step reports
 * through the single progressDialog presenter, and dialogListener dismisses one status dialog and
 * shows the next, or finishes the activity. A UserRecoverableAuthIOException from a Drive task
 * launches its intent, and the activity finishes once that returns.
 */
package bramevio.trueme.ui.toolbox;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.gson.Gson;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import util.AppLogger;
import app.util.FabricEvents;
import util.FileUtils;

import drivesync.GoogleDriveManager;
import drivesync.TaskListener;

import permission.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the click listener for its three buttons and as the StorageUtils.PermissionCallbacks
 * target for the GET_ACCOUNTS request.
 */
public class GoogleActivity extends BasePinCodeActivity
        implements
        View.OnClickListener,
        StorageUtils.PermissionCallbacks {

    /**
     * Package-visible so ContactEncryptCallback and GroupEncryptCallback log under the same tag.
     */
    final static String TAG = AppLogger.getTagPrefix() + "GoogleActivity";
    public static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Replaced with a new client on every requestSignIn call.
     */
    GoogleSignInClient googleSignInClient;
    /**
     * Created once in onCreate and passed to GoogleDriveManager and to every upload and download.
     * The picker and sign-in results set its selected account in place, so later tasks see the
     * account chosen last.
     */
    GoogleAccountCredential credential;
    private GoogleDriveManager driveBackupHelper;
    /**
     * Every branch tests "backup".equals(action), which cannot throw on null, so a missing or
     * unknown action always takes the restore path.
     */
    String action;
    private ImageView imageView;
    private TextView description;

    private Button actionButton, chooseButton;

    /**
     * One presenter reused for every status dialog and package-visible so both encrypt callbacks
     * can reach it. Each user calls dismissDialog before showDialog, so the previous status is
     * cleared before the next one is shown.
     */
    LostFoundDialogPresenter progressDialog;

    /**
     * Routes the buttons of type-2 dialogs by status id. Ids that are not listed, and any other
     * dialog type, fall through and do nothing.
     */
    LostFoundDialogFragment.ActionListener dialogListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int type, int id, String str) {
            AppLogger.logDebugFormat(TAG, "mGoogleDialogFragmentListener onConfirmButtonClicked(): type = %d, status = %d", type, id);
            if (type == 2) {
                switch (id) {
                    // Status 8 is shown by GroupEncryptCallback just before googleBackup starts.
                    // Confirming it cancels the Drive tasks and replaces it with status 13.
                    case 8:
                        driveBackupHelper.cancelTasks();
                        progressDialog.dismissDialog();
                        progressDialog.showDialog(2, 13, null, dialogListener);
                        break;

                    // These are the end statuses: 9 after a backup success, 12 after the restore's
                    // group step, 15 and 16 after upload and download failures, and 13 and 14
                    // after a cancel. Confirming any of them returns RESULT_OK and closes the
                    // activity.
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        progressDialog.dismissDialog();
                        setResult(RESULT_OK);
                        finish();
                        break;

                    // Status 11 is shown by handleSignInAccount just before googleRestore.
                    // Confirming it cancels the Drive tasks and shows status 14, which closes the
                    // activity when confirmed.
                    case 11:
                        driveBackupHelper.cancelTasks();
                        progressDialog.dismissDialog();
                        progressDialog.showDialog(2, 14, null, dialogListener);
                        break;

                    // These statuses come from an encrypt failure (17), a contact decrypt failure
                    // or missing file (18, 19), and a download failure with code 3 (20).
                    // Confirming only dismisses the dialog, so the activity stays open and the
                    // action button can be pressed again.
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                        progressDialog.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCancel(int type, int id) {
            AppLogger.logDebugFormat(TAG, "mGoogleDialogFragmentListener onCancelButtonClicked(): type = %d, status = %d", type, id);
            if (type == 2) {
                switch (id) {
                    // Only these four statuses react to the cancel button, and only by being
                    // dismissed.
                    case 7:
                    case 10:
                    case 22:
                    case 23:
                        progressDialog.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onPick(int type, int id, int itemId) {
            AppLogger.logDebugFormat(TAG, "mGoogleDialogFragmentListener onChangeAccountClicked(): type = %d, status = %d", type, id);
        }
    };

    /**
     * These request codes are matched in onActivityResult. REQUEST_PERMISSION_GET_ACCOUNTS is
     * instead handed to StorageUtils, and its result comes back through
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_USER_RECOVERABLE_AUTHORIZATION = 1001;
    private static final int REQUEST_SHOW_PLAY_SERVICE_ERROR_DIALOG = 1002;
    private static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
    private static final int REQUEST_CODE_SIGN_IN = 1004;
    private static final int REQUEST_CODE_REQUEST_SIGN_IN = 1005;

    /**
     * Checks its gates in order and acts on the first that fails: no Play Services shows the
     * resolution dialog, no selected account opens the picker, and no network is only logged. The
     * upload starts only when all three pass, and its listener only logs progress, success and
     * failure, so no dialog shows the outcome.
     */
    private void startBackup(Context context, GoogleAccountCredential credential) {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (credential.getSelectedAccount() == null) {
            chooseAccount();
        } else if (!FileUtils.isNetworkAvailable(context)) {
            AppLogger.logError(TAG, "No network connection available.");
        } else {
            AppLogger.logDebug(TAG, "startBackup()");


            AppLogger.logDebugIfEnabled(TAG, "credential getSelectedAccountName = " + new Gson().toJson(credential.getSelectedAccountName()));
            AppLogger.logDebugIfEnabled(TAG, "credential getSelectedAccount = " + new Gson().toJson(credential.getSelectedAccount()));


            driveBackupHelper.startUpload(credential, new TaskListener() {
                @Override
                public void onStart() {
                    AppLogger.logDebugIfEnabled(TAG, "onStarted()");
                }

                @Override
                public void onProgress(float fraction) {
                    AppLogger.logInfo(TAG, "Drive backup onProgressing:" + fraction);
                }

                @Override
                public void onSuccess() {
                    AppLogger.logInfo(TAG, "onFinished()");

                }

                @Override
                public void onFailed(int code, String msg) {
                    AppLogger.logError(TAG, "onFailed() code: " + code+ " \n message" + msg);
                }

                @Override
                public void onAuthRequired(UserRecoverableAuthIOException e) {
                    // Opens the consent screen. When it returns, onActivityResult finishes the
                    // activity with RESULT_OK and does not retry the upload.
                    startActivityForResult(e.getIntent(), REQUEST_USER_RECOVERABLE_AUTHORIZATION);
                }
            });
        }
    }

    /**
     * Same gates as startBackup. Finish and failure are ignored here, so no dialog reflects the
     * outcome.
     */
    private void startRestore(Context context, GoogleAccountCredential credential) {
        if (!isPlayServicesAvailable()) {
            checkPlayServices();
        } else if (credential.getSelectedAccount() == null) {
            chooseAccount();
        } else if (!FileUtils.isNetworkAvailable(context)) {
            AppLogger.logError(TAG, "No network connection available.");
        } else {
            AppLogger.logDebug(TAG, "startRestore()");
            driveBackupHelper.startDownload(credential, new TaskListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(float fraction) {
                    AppLogger.logError(TAG, "Drive restore onProgressing:" + fraction);
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailed(int code, String msg) {
                }

                @Override
                public void onAuthRequired(UserRecoverableAuthIOException e) {
                    startActivityForResult(e.getIntent(), REQUEST_USER_RECOVERABLE_AUTHORIZATION);
                }
            });
        }
    }

    /**
     * Respond to requests for permissions at runtime for API 23 and above.
     *
     * @param requestCode  The request code passed in
     *                     requestPermissions(android.app.Activity, String, int, String[])
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either
     *                     PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The superclass runs first; StorageUtils then gets the raw arrays and this activity as
        // its callback target.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to the permission helper
        StorageUtils.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Shows the account picker for the API credentials. Choosing an account
     * requires the GET_ACCOUNTS permission, which is requested here if it is
     * not already granted.
     */
    private void chooseAccount() {
        // The picker returns under REQUEST_ACCOUNT_PICKER. That branch saves the name and updates
        // the description but starts no backup or restore.
        if (StorageUtils.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            // Request the GET_ACCOUNTS permission via a user
            StorageUtils.requestPermissions(this,
                    "This app needs to access your Google account (via Contacts).",
                    REQUEST_PERMISSION_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS);
        }
    }

    /**
     * Encrypts contacts and then groups to files; the Drive backup starts once both succeeded.
     */
    private void encryptContactsToFile(Context context, GoogleAccountCredential credential) {
        Log.d(TAG, "encryptContactAndGroupToFile()");
        // The credential travels through ContactEncryptCallback and then GroupEncryptCallback to
        // googleBackup, which uploads with it.
        SwitchboardManager.getInstance(context).encryptContactToFile(new ContactEncryptCallback(GoogleActivity.this, context, credential));
    }

    /**
     * Package-visible because GroupEncryptCallback calls it after both encrypt steps succeed. It
     * turns upload events into statuses: 9 on success and 15 on failure. When auth is required it
     * dismisses the dialog and launches the consent intent. Progress updates are posted to the UI
     * thread, while the success, failure and auth handlers use the presenter on the thread that
     * calls them.
     */
    final void googleBackup(Context context, GoogleAccountCredential credential) {
        Log.d(TAG, "googleBackup()");
        // The event is recorded before the upload starts, whatever the upload's outcome.
        FabricEvents.googleBackupEvent();

        driveBackupHelper.startUpload(credential, new TaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float fraction) {
                Log.d(TAG, "Backup onProgressing() " + fraction);
                // The percentage is kept one below the raw value so it never shows 100 before
                // onFinished swaps the dialog. For example, fraction = 0.5 gives 49 and fraction = 1.0 gives
                // 99. fraction = 0 gives -1, which is clamped to 0 below.
                final int progress = (int) (100 * fraction) - 1;
                // The null check runs on the calling thread and the text update runs later on the
                // UI thread. A fraction of 0.73 gives 72, shown as 72.
                if (progressDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.updateProgressText(Math.max(progress, 0));
                        }
                    });
                }
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "Backup onFinished()");
                // Every handler repeats this lazy build: a null presenter is created and bound to
                // this activity's fragment manager before dismissDialog and showDialog.
                if (progressDialog == null) {
                    progressDialog = new LostFoundDialogPresenter();
                    progressDialog.setFragmentManager(getSupportFragmentManager());
                }
                progressDialog.dismissDialog();
                progressDialog.showDialog(2, 9, null, dialogListener);
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.d(TAG, "Backup onFailed()");
                if (progressDialog == null) {
                    progressDialog = new LostFoundDialogPresenter();
                    progressDialog.setFragmentManager(getSupportFragmentManager());
                }
                progressDialog.dismissDialog();
                progressDialog.showDialog(2, 15, null, dialogListener);
            }

            @Override
            public void onAuthRequired(UserRecoverableAuthIOException e) {
                Log.d(TAG, "Backup onFailed() UserRecoverableAuthIOException");
                if (progressDialog == null) {
                    progressDialog = new LostFoundDialogPresenter();
                    progressDialog.setFragmentManager(getSupportFragmentManager());
                }
                progressDialog.dismissDialog();
                startActivityForResult(e.getIntent(), REQUEST_USER_RECOVERABLE_AUTHORIZATION);
            }
        });
    }

    /**
     * Downloads the backup, then restores in a fixed order. Contacts are decrypted first, and
     * groups only if that succeeds. Whatever the group step reports (failure, missing file or
     * success), the code shows status 12 and runs the same cloud sync and key request. The
     * download uses the credential field; context is used by the group and file helpers inside the
     * callbacks.
     */
    private void googleRestore(Context context, GoogleAccountCredential credential) {
        Log.d(TAG, "googleRestore()");
        FabricEvents.googleRestoreEvent();

        driveBackupHelper.startDownload(this.credential, new TaskListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(float fraction) {
                Log.d(TAG, "Restore onProgressing() " + fraction);
                // Uses the same one-below percentage as googleBackup: 0.25 gives 24, and 0.005
                // gives -1, which is shown as 0.
                final int progress = (int) (100 * fraction) - 1;
                if (progressDialog != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.updateProgressText(Math.max(progress, 0));
                        }
                    });
                }
            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "Restore onFinished()");

                // A contact decrypt failure shows 18 and a missing contact file shows 19. In both
                // cases group decryption, the sync and the key request are skipped.
                SwitchboardManager.getInstance().decryptFileToContact(new OnContactToJsonFileCallback() {
                    @Override
                    public void onFailed() {
                        Log.e(TAG, "Restore onFinished, decryptFileToContact onFailed");
                        if (progressDialog == null) {
                            progressDialog = new LostFoundDialogPresenter();
                            progressDialog.setFragmentManager(getSupportFragmentManager());
                        }
                        progressDialog.dismissDialog();
                        progressDialog.showDialog(2, 18, null, dialogListener);
                    }

                    @Override
                    public void onFileNotExist() {
                        Log.e(TAG, "Restore onFinished, decryptFileToContact onFileNotExist");
                        if (progressDialog == null) {
                            progressDialog = new LostFoundDialogPresenter();
                            progressDialog.setFragmentManager(getSupportFragmentManager());
                        }
                        progressDialog.dismissDialog();
                        progressDialog.showDialog(2, 19, null, dialogListener);
                    }

                    @Override
                    public void onSucceeded(String result) {
                        Log.d(TAG, "Restore onFinished, decryptFileToContact onSucceeded");
                        // Each of the three group outcomes below does the same thing, so the user
                        // sees status 12 whatever the group step reported.
                        GroupManager.getInstance(context).decryptFileToGroup(new OnContactToJsonFileCallback() {
                            @Override
                            public void onFailed() {
                                Log.e(TAG, "Restore onFinished, decryptFileToGroup onFailed");
                                if (progressDialog == null) {
                                    progressDialog = new LostFoundDialogPresenter();
                                    progressDialog.setFragmentManager(getSupportFragmentManager());
                                }
                                progressDialog.dismissDialog();
                                progressDialog.showDialog(2, 12, null, dialogListener);

                                // The sync is started with null, false and null.
                                // splitDifferentDomainContacts then builds the list for
                                // getUserKeys, and an empty list skips the key request. Both key
                                // callbacks only log, so neither changes the dialog.
                                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                ArrayList returnList = FileUtils.splitDifferentDomainContacts(context);
                                if (returnList.size() > 0) {
                                    RubyCloudManager.getInstance().getUserKeys(returnList, new Callback.GetKeysCallback() {
                                        @Override
                                        public void onSucceeded(Key[] keys) {
                                            AppLogger.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                        }

                                        @Override
                                        public void onFailed(RestfulError error) {
                                            AppLogger.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                        }
                                    });
                                } else {
                                    AppLogger.logDebug(TAG, "Restore onFinished, decryptFileToGroup onSucceeded, userLists is empty, return");
                                }
                            }

                            @Override
                            public void onFileNotExist() {
                                Log.e(TAG, "Restore onFinished, decryptFileToGroup onFileNotExist");
                                if (progressDialog == null) {
                                    progressDialog = new LostFoundDialogPresenter();
                                    progressDialog.setFragmentManager(getSupportFragmentManager());
                                }
                                progressDialog.dismissDialog();
                                progressDialog.showDialog(2, 12, null, dialogListener);

                                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                ArrayList returnList = FileUtils.splitDifferentDomainContacts(context);
                                if (returnList.size() > 0) {
                                    RubyCloudManager.getInstance().getUserKeys(returnList, new Callback.GetKeysCallback() {
                                        @Override
                                        public void onSucceeded(Key[] keys) {
                                            AppLogger.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                        }

                                        @Override
                                        public void onFailed(RestfulError error) {
                                            AppLogger.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                        }
                                    });
                                } else {
                                    AppLogger.logDebug(TAG, "Restore onFinished, decryptFileToGroup onSucceeded, userLists is empty, return");
                                }
                            }

                            @Override
                            public void onSucceeded(String result) {
                                Log.d(TAG, "Restore onFinished, decryptFileToGroup onSucceeded");
                                if (progressDialog == null) {
                                    progressDialog = new LostFoundDialogPresenter();
                                    progressDialog.setFragmentManager(getSupportFragmentManager());
                                }
                                progressDialog.dismissDialog();
                                progressDialog.showDialog(2, 12, null, dialogListener);

                                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                ArrayList returnList = FileUtils.splitDifferentDomainContacts(context);
                                if (returnList.size() > 0) {
                                    RubyCloudManager.getInstance().getUserKeys(returnList, new Callback.GetKeysCallback() {
                                        @Override
                                        public void onSucceeded(Key[] keys) {
                                            AppLogger.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                        }

                                        @Override
                                        public void onFailed(RestfulError error) {
                                            AppLogger.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                        }
                                    });
                                } else {
                                    AppLogger.logDebug(TAG, "Restore onFinished, decryptFileToGroup onSucceeded, userLists is empty, return");
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailed(int code, String msg) {
                Log.d(TAG, "Restore onFailed()");
                if (progressDialog == null) {
                    progressDialog = new LostFoundDialogPresenter();
                    progressDialog.setFragmentManager(getSupportFragmentManager());
                }
                progressDialog.dismissDialog();
                // Download code 3 gets its own status 20, which confirming only dismisses. Any
                // other code shows 16, and confirming it closes the activity.
                if(code == 3) {
                    progressDialog.showDialog(2, 20, null, dialogListener);
                } else{
                    progressDialog.showDialog(2, 16, null, dialogListener);
                }
            }

            @Override
            public void onAuthRequired(UserRecoverableAuthIOException e) {
                Log.d(TAG, "Restore onFailed() UserRecoverableAuthIOException");
                if (progressDialog == null) {
                    progressDialog = new LostFoundDialogPresenter();
                    progressDialog.setFragmentManager(getSupportFragmentManager());
                }
                progressDialog.dismissDialog();
                startActivityForResult(e.getIntent(), REQUEST_USER_RECOVERABLE_AUTHORIZATION);
            }
        });
    }

    /**
     * Handles the results of account picking, sign-in, authorization and Play Services requests.
     */
    @Override
    protected void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // The intent and its extras must both be present; an empty account name is ignored
                // and the credential keeps its previous account.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (!TextUtils.isEmpty(accountName)) {
                        // The saved name is what onCreate reads on the next launch. This branch
                        // only records the account and updates the text; pressing the action
                        // button still runs sign-in.
                        SharedPrefManager.getInstance(getBaseContext()).saveGoogleAccountName(accountName);
                        credential.setSelectedAccountName(accountName);
                        if ("backup".equals(action)) {
                            description.setText(getString(R.string.lostfound_require_backup_account_message, accountName));
                        } else {
                            description.setText(getString(R.string.lostfound_require_restore_account_message, accountName));
                        }
                    }
                }
                break;
            case REQUEST_USER_RECOVERABLE_AUTHORIZATION:
                // The activity closes with RESULT_OK whatever the consent screen returned. The
                // upload or download that asked for consent is not restarted.
                setResult(RESULT_OK);
                finish();
                break;
            case REQUEST_SHOW_PLAY_SERVICE_ERROR_DIALOG:
                // On failure nothing but a log happens. On success the gated start runs again,
                // which may open the picker, stop at the network check, or run the unreported
                // upload or download.
                if (resultCode != RESULT_OK) {
                    AppLogger.logInfo(TAG,
                            "This app requires Google Play Services. Please install " +
                                    "Google Play Services on your device and relaunch this app.");
                } else {
                    if ("backup".equals(action)) {
                        startBackup(this, credential);
                    } else {
                        startRestore(this, credential);
                    }
                }
                break;
            case REQUEST_CODE_REQUEST_SIGN_IN:
                // This is the code requestSignIn uses. A canceled or failed sign-in result is
                // dropped without a message.
                if (resultCode == RESULT_OK) {
                    // handleSignInIntent reads the account through a Task whose listeners run
                    // later. handleSignInAccount then starts the backup or restore.
                    handleSignInIntent(data);
                }
                break;
            // This branch reads the account synchronously with getResult, which throws
            // ApiException when sign-in failed; that exception is logged below. On success it
            // selects and saves the account and updates the text, but starts no Drive task.
            case REQUEST_CODE_SIGN_IN:
                Task<GoogleSignInAccount> getAccountTask =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    GoogleSignInAccount result = getAccountTask.getResult(ApiException.class);
                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: GoogleSignInAccount = " + new Gson().toJson(result));

                    Account googleAccount = result.getAccount();
                    credential.setSelectedAccount(googleAccount);
                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: getAccount = " + new Gson().toJson(googleAccount));

                    String accountName = credential.getSelectedAccountName();
                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: getSelectedAccountName = " + accountName);

                    if (!TextUtils.isEmpty(accountName)) {
                        SharedPrefManager.getInstance(getBaseContext()).saveGoogleAccountName(accountName);
                        credential.setSelectedAccountName(accountName);
                        if ("backup".equals(action)) {
                            description.setText(getString(R.string.lostfound_require_backup_account_message, accountName));
                        } else {
                            description.setText(getString(R.string.lostfound_require_restore_account_message, accountName));
                        }
                    }
                } catch (ApiException e) {
                    // The ApiException status code indicates the detailed failure reason.
                    AppLogger.logErrorWithThrowable(TAG, "Google sign in failed", e);
                }
                break;
        }
    }

    /**
     * Check that Google Play services APK is installed and up to date.
     *
     * @return true if Google Play Services is available and up to
     * date on this device; false otherwise.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Any status other than SUCCESS, such as an update being required, counts as unavailable.
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Shows the Play Services error dialog if the problem can be resolved by the user.
     */
    private void checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Errors the user cannot resolve show nothing, so the gated start just returns.
        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesErrorDialog(connectionStatusCode);
        }
    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     *
     * @param connectionStatusCode code describing the presence (or lack of)
     *                             Google Play Services on this device.
     */
    void showPlayServicesErrorDialog(int connectionStatusCode) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // The dialog's result comes back to onActivityResult under
        // REQUEST_SHOW_PLAY_SERVICE_ERROR_DIALOG, where an OK result runs the gated start again
        // for the current action.
        Dialog dialog = apiAvailability.getErrorDialog(
                this,
                connectionStatusCode,
                REQUEST_SHOW_PLAY_SERVICE_ERROR_DIALOG
        );
        dialog.show();
    }

    /**
     * Both permission callbacks are empty, so after GET_ACCOUNTS is granted the user must press
     * the choose button again to open the picker.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {

    }

    /*
     * Handles clicks on the back, choose and action buttons
     */
    @Override
    public void onClick(View view) {
        // Back finishes with RESULT_OK, as every finish in this class does. Choose only picks an
        // account, while the action button runs sign-in and then the backup or restore.
        switch (view.getId()) {
            case R.id.back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.choose_button:
                AppLogger.logInfo(TAG, "Click choose button");
                chooseAccount();
                break;
            case R.id.action_button:
                AppLogger.logInfo(TAG, "Click action button");
                requestSignIn();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // getExtras() is used without a null check, so the starting intent must carry extras. A
        // missing "action" key leaves action null, which the later branches treat as restore.
        Bundle extras = getIntent().getExtras();
        action = extras.getString("action");

        setContentView(R.layout.activity_google_credential);

        setSnackbarContainer(findViewById(R.id.base_container));

        imageView = findViewById(R.id.image_view);
        description = findViewById(R.id.description);
        actionButton = findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        chooseButton = findViewById(R.id.choose_button);
        chooseButton.setOnClickListener(this);

        // Google Drive
        credential = GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        // This credential holds only drive.file. requestSignIn asks for drive.file and
        // drive.appdata.
        driveBackupHelper = GoogleDriveManager.getInstance(this, credential);
        // A saved name comes from a picker or sign-in result in an earlier run. When one exists,
        // the choose button is shown and the description names the account. The credential is not
        // given that account here, so it has none selected until a picker or sign-in result
        // arrives.
        String account = SharedPrefManager.getInstance().loadGoogleAccountName();
        if (!TextUtils.isEmpty(account)) {
            chooseButton.setVisibility(View.VISIBLE);
            if ("backup".equals(action)) {
                description.setText(getString(R.string.lostfound_require_backup_account_message, account));
            } else {
                description.setText(getString(R.string.lostfound_require_restore_account_message, account));
            }
        }
        // Built after the layout is set and bound to this activity's fragment manager; the
        // handlers' null checks rebuild it only if it is null.
        progressDialog = new LostFoundDialogPresenter();
        progressDialog.setFragmentManager(getSupportFragmentManager());
    }

    /**
     * The failure listener for the sign-in Task. It only prints the stack trace, so a failed
     * sign-in leaves the screen and the credential unchanged.
     */
    private static void logSignInError(Exception e) {
        e.printStackTrace();
    }

    /**
     * Sets the signed-in account on the shared credential, saves its name and updates the
     * description, then starts the chosen flow. Backup begins with contact encryption; restore
     * shows status 11 and calls googleRestore. The scope check only adds a debug line and does not
     * gate what follows. An empty account name stops here with nothing started.
     */
    private void handleSignInAccount(Set requiredScopes, GoogleSignInAccount googleAccount) {
        credential.setSelectedAccount(googleAccount.getAccount());

        if (googleAccount.getGrantedScopes().containsAll(requiredScopes)) {
            AppLogger.logDebugIfEnabled(TAG, "handleSignInIntent: containsAll requiredScopes");
        }

        String accountName = credential.getSelectedAccountName();
        AppLogger.logDebugIfEnabled(TAG, "handleSignInIntent: getSelectedAccountName = " + accountName);

        if (!TextUtils.isEmpty(accountName)) {
            SharedPrefManager.getInstance(getBaseContext()).saveGoogleAccountName(accountName);
            if ("backup".equals(action)) {
                description.setText(getString(R.string.lostfound_require_backup_account_message, accountName));
            } else {
                description.setText(getString(R.string.lostfound_require_restore_account_message, accountName));
            }

            if ("backup".equals(action)) {
                encryptContactsToFile(this, credential);
            } else {
                // Restore shows its status before downloading. Backup shows status 8 only after
                // both encrypt steps succeed.
                progressDialog.dismissDialog();
                progressDialog.showDialog(2, 11, null, dialogListener);
                googleRestore(this, credential);
            }
        }
    }

    /**
     * Asks for the drive.file and drive.appdata scopes plus the email. The result comes back under
     * REQUEST_CODE_REQUEST_SIGN_IN and, if OK, goes to handleSignInIntent.
     */
    private void requestSignIn() {
        AppLogger.logDebug(TAG, "requestSignIn()");

        String getDriveAppData = "https://www.googleapis.com/auth/drive.appdata";
        String getDriveFile = "https://www.googleapis.com/auth/drive.file";
        // The `drive.appdata` scope
        Scope getDriveAppDataScope = new Scope(getDriveAppData);
        // The `drive.file` scope
        Scope getDriveFileScope = new Scope(getDriveFile);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(getDriveFileScope, getDriveAppDataScope)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_REQUEST_SIGN_IN);
    }

    private void handleSignInIntent(Intent resultData) {
        AppLogger.logDebug(TAG, "handleSignInIntent()");

        String getDriveAppData = "https://www.googleapis.com/auth/drive.appdata";
        String getDriveFile = "https://www.googleapis.com/auth/drive.file";
        // The `drive.appdata` scope
        Scope getDriveAppDataScope = new Scope(getDriveAppData);
        // The `drive.file` scope
        Scope getDriveFileScope = new Scope(getDriveFile);

        // requiredScopes holds the same two scopes that requestSignIn asked for;
        // handleSignInAccount compares it with the granted scopes.
        Set requiredScopes = new HashSet<>(2);
        requiredScopes.add(getDriveAppDataScope);
        requiredScopes.add(getDriveFileScope);

        // This method returns before the account is known. Success and failure arrive later
        // through these listeners.
        GoogleSignIn.getSignedInAccountFromIntent(resultData)
                .addOnSuccessListener(googleAccount -> handleSignInAccount(requiredScopes, googleAccount))
                .addOnFailureListener(GoogleActivity::logSignInError);
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    protected void onDestroy() {
        // Only logs and calls the superclass. Drive tasks are cancelled only from dialogListener,
        // after statuses 8 and 11.
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }
}
