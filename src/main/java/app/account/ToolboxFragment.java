/*
 * Presents a toolbox list screen and runs the actions behind each row: the portal PIN,
 * trusted-contact restore, the PIN lock switch, cloud backup and restore, spare card pairing and
 * unpairing, account deletion and the about page. populateToolbox fills toolboxItems, and
 * ToolboxAdapter renders it. Clicks route by item type to activities or to one of three
 * LostFoundDialogPresenter instances, and each presenter's listener branches on the dialog type
 * and status code it gets back. Backup and restore run as chains of asynchronous callbacks that
 * share operationState, resumeState and pendingResultCode. A result is shown in a dialog only
 * while the fragment is resumed; otherwise its status code is stored. onCreate must run before the
 * view is built, because it creates the presenters, the Drive credential and the managers that the
 * click and callback paths use.
 */
package app.account;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.AuthOP;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnContactToJsonFileCallback;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.DomainKeyItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.UserKeyItem;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.toolbox.AboutActivity;
import bramevio.trueme.ui.toolbox.GoogleActivity;
import bramevio.trueme.ui.toolbox.PinCodeActivity;
import bramevio.trueme.ui.toolbox.SpareKeyActivity;
import bramevio.trueme.ui.toolbox.UserTokenVipRestoreActivity;
import bramevio.trueme.ui.toolbox.WebViewActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.backup.AccountSyncHelper;
import app.backup.BackupNames;
import app.backup.GroupSyncHelper;
import app.backup.LogSyncHelper;
import app.backup.SyncCallback;
import app.backup.WebSyncHelper;

import cleanup.AppDataCleaner;

import com.fiziico.r2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import drive.DriveAccountCache;
import app.filelist.GoogleDriveHelper;

import drivesync.RestoreCallback;

import app.voice.VoiceEntry;

import drivesync.GoogleDriveManager;
import drivesync.TaskListener;

import app.callback.RemoveKeyCallback;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;

import app.notification.NotificationHelper;

import session.SessionCache;

import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;
import app.util.WebUrlHelper;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own list click and long-click listener, back-button listener, GoogleApiClient
 * connection listener and MessageDialogFragment listener. onCreate registers the connection
 * listeners on the shared client and onDestroy removes them. The dialog-listener methods receive
 * the tag string set in each getXxxFragment builder, so those tags and the cases in
 * onClickConfirmButton must match exactly.
 */
public class ToolboxFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks,
        MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "ToolboxFragment";

    /**
     * These are the `what` codes posted to messageHandler. MessageHandler.handleMessage switches
     * on them, so each value must stay distinct. Any other code reaching the handler falls to the
     * default case and is ignored.
     */
    private static final int MSG_CLOUD_STORAGE_SUCCESS = 2;
    private static final int MSG_CLOUD_STORAGE_FAIL = 3;
    private static final int MSG_CLOUD_CLEAR_AND_RECONNECT = 4;
    private static final int MSG_CLOUD_SYNC_PROCESS_DELAY = 5;

    /**
     * Item type codes. Each is stored in ToolboxItem.type and returned by
     * ToolboxAdapter.getItemId, so onItemClick and onItemLongClick switch on the type rather than
     * on the row position. Rows can then be added or hidden by populateToolbox without breaking
     * click routing. REQUEST_DELETE_R9_CLOUD_ACCOUNT below is used as the delete-account item
     * type, so it must not collide with these values.
     */
    private static final int ITEM_ROOT_STATUS = 0;
    private static final int ITEM_SYNC_TO_GOOGLE_CLOUD = 2;
    private static final int ITEM_RESTORE_FROM_GOOGLE_CLOUD = 3;
    private static final int ITEM_PAIR_SPARE_R2_CARD = 4;
    private static final int ITEM_DEVICE_UNPAIR = 5;
    private static final int ITEM_ABOUT = 6;
    private static final int ITEM_VIEW_WEBMAIL = 7;
    private static final int ITEM_CHANGE_PIN_CODE = 8;
    private static final int ITEM_R2_PORTAL_LOGIN = 9;
    private static final int ITEM_LAST_ACTIVE_R2_CARD_UNPAIR = 10;
    private static final int ITEM_USER_TOKEN_RESTORE = 11;
    private static final int REQUEST_DELETE_R9_CLOUD_ACCOUNT = 12;
    private static final int ITEM_TEST_CRASH = 13;

    /**
     * Static lifecycle flag shared by every instance of this class. It is 0 before the first
     * resume, 2 while resumed (set in onResume) and 1 after onStop. Every backup and restore
     * completion callback tests for 2: on 2 it shows the result dialog at once, and otherwise it
     * saves the status in pendingResultCode so no dialog is shown over a stopped screen.
     */
    private static int resumeState = 0;

    /**
     * Looked up in initViews from the action bar layout; nothing else in this class reads it.
     */
    private View settingsView;
    private ImageView walletLinkView;

    /**
     * Created first in onCreate so that connection callbacks arriving later can post to it. It
     * hands cloud-connection events from connectionCallbacks and the sync dialog's delayed
     * dismissal over to the fragment methods through MessageHandler.
     */
    private MessageHandler messageHandler;
    private ToolboxAdapter toolboxAdapter;

    /**
     * OAuth2 credential built in onCreate for the Drive file scope. Before a backup or restore it
     * receives the saved account name via setSelectedAccountName, and it is handed to
     * driveBackupManager again before every upload, download or cancel, so the manager always
     * works with the account chosen last.
     */
    GoogleAccountCredential credential;
    private GoogleDriveManager driveBackupManager;

    // sync file
    private List syncedFileTypes;

    /**
     * Serves two roles for account deletion. A click stores a placeholder here so that a second
     * click returns early while the request is in flight. On success it holds the password from
     * the server, which the confirm button forwards to PinCodeActivity. onFailed and
     * onCancelButton reset it to "" so deletion can be requested again.
     */
    private String pendingDeleteToken;

    /**
     * Read from the saved domain entrance on every populateToolbox call. It is null when no
     * entrance is stored, and the ITEM_VIEW_WEBMAIL click passes it to WebViewActivity.
     */
    private String webMailUrl;
    /**
     * The client shared through GoogleDriveHelper. This fragment registers itself on it for
     * connection events, so onConnected and onConnectionFailed below react to connects started
     * anywhere through the helper.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Tracks which Drive operation is running: ACTION_DEFAULT, ACTION_GOOGLE_BACKUP or
     * ACTION_GOOGLE_RESTORE. googleBackup and googleRestore set it, resetOperationState clears it,
     * and cancelBackupRestore uses it to decide whether to cancel and which notification to post.
     * This initializer can use constants declared further down because static fields are
     * initialized before instance fields.
     */
    private int operationState = ACTION_DEFAULT;

    /**
     * The operation codes 10, 11 and 12. The current value is passed as-is to
     * showBackupRestoreNotificationOnR2 when an operation is cancelled.
     */
    private static final int ACTION_DEFAULT = 10;
    private static final int ACTION_GOOGLE_BACKUP = 11;
    private static final int ACTION_GOOGLE_RESTORE = 12;

    /**
     * -1 means no stored result. When a backup or restore finishes while resumeState is not 2, the
     * callback writes the dialog status code it would have shown here instead of opening the
     * dialog.
     */
    private int pendingResultCode = -1;

    /**
     * The row model for the list. populateToolbox clears and refills it on the main thread and the
     * adapter reads it by position. It is a raw synchronized list, so every read casts the element
     * back to ToolboxItem.
     */
    private final List toolboxItems = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set in onCreate. The adapter reads the PIN state from it to set the switch, and the switch
     * listener writes the enabled flag back through it.
     */
    private PinCodeManager pinCodeManager;

    /**
     * Set to true whenever another activity is started for a result or the client is reconnected;
     * onConnected only logs it. reconnectPending makes the next connectionCallbacks.onConnected
     * post MSG_CLOUD_CLEAR_AND_RECONNECT instead of the success message, and that branch clears
     * the flag so it takes effect once.
     */
    private boolean awaitingActivityResult = false;
    private boolean reconnectPending = false;

    /**
     * A boxed Boolean: onStart reads it from KeyProxyManager and onBooleanResult overwrites it
     * with the reported readiness.
     */
    Boolean keyReady = false;

    /**
     * googlePresenter shows backup and restore dialogs answered by googleListener.
     * lostFoundPresenter shows unpair dialogs answered by lostFoundListener, and spareKeyPresenter
     * shows the spare-key unpair dialog answered by spareKeyListener. All three are created in
     * onCreate with the fragment manager. The asynchronous callbacks still recreate
     * googlePresenter if it is null before using it.
     */
    private LostFoundDialogPresenter googlePresenter;
    private LostFoundDialogPresenter lostFoundPresenter;
    private LostFoundDialogPresenter spareKeyPresenter;

    /**
     * Both dialogs are created lazily by getSyncProgressDialog and getRestoreProgressDialog and
     * are then reused, so the cancel-button wiring is done only once.
     */
    private ProgressDialog syncProgressDialog;
    private ProgressDialog restoreProgressDialog;

    /**
     * Listener for unpair dialogs shown through lostFoundPresenter. A cancel dismisses whatever
     * dialog is open. A confirm goes to handleDialogConfirm with fromSpareKey false, so a device
     * with a user key is removed on the server directly. A pick only logs.
     */
    private LostFoundDialogFragment.ActionListener lostFoundListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onCancel(int dialogType, int dialogRequestCode) {
            DebugLog.logDebugFormat(TAG, "mLostFoundDialogFragmentListener onCancelButtonClicked(): type = %d, status = %d",
                    dialogType, dialogRequestCode);
            // Dismisses without checking the status, so a cancel in any unpair step ends the flow.
            lostFoundPresenter.dismissDialog();
        }

        @Override
        public void onConfirm(int dialogType, int dialogRequestCode, String params) {
            DebugLog.logDebugFormat(TAG, "mLostFoundDialogFragmentListener onConfirmButtonClicked(): type = %d, status = %d, extra = %s",
                    dialogType, dialogRequestCode, params);

            // The params string is the key name, or a message containing it, that was passed when
            // the dialog was shown; handleDialogConfirm extracts the name from its first word.
            handleDialogConfirm(dialogType, dialogRequestCode, params, false);
        }

        @Override
        public void onPick(int dialogType, int status, int requestCode) {
            DebugLog.logDebugFormat(TAG, "mLostFoundDialogFragmentListener onChangeAccountClicked(): type = %d, status = %d",
                    dialogType, status);
        }
    };

    /**
     * Listener for the spare-key unpair dialog. It differs from lostFoundListener in two ways: a
     * cancel dismisses only for DIALOG_STATUS_ASK_SPARE_KEY_UNPAIR, and a confirm passes
     * fromSpareKey true, which makes handleDialogConfirm open SpareKeyActivity instead of removing
     * a key that has a user key.
     */
    private LostFoundDialogFragment.ActionListener spareKeyListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onCancel(int dialogType, int dialogRequestCode) {
            DebugLog.logDebugFormat(TAG, "mSpareKeyDialogFragmentListener onCancelButtonClicked(): type = %d, status = %d",
                    dialogType, dialogRequestCode);
            if (dialogRequestCode == DIALOG_STATUS_ASK_SPARE_KEY_UNPAIR) {
                spareKeyPresenter.dismissDialog();
            }
        }

        @Override
        public void onConfirm(int dialogType, int dialogRequestCode, String params) {
            DebugLog.logDebugFormat(TAG, "mSpareKeyDialogFragmentListener onConfirmButtonClicked(): type = %d, status = %d, extra = %s",
                    dialogType, dialogRequestCode, params);
            // handleDialogConfirm turns this dialog type and status into the common
            // DIALOG_STATUS_ASK_UNPAIR flow before branching.
            handleDialogConfirm(dialogType, dialogRequestCode, params, true);
        }

        @Override
        public void onPick(int dialogType, int status, int requestCode) {
            DebugLog.logDebugFormat(TAG, "mSpareKeyDialogFragmentListener onChangeAccountClicked(): type = %d, status = %d",
                    dialogType, status);
        }
    };

    /**
     * Listener for the backup and restore dialogs. It reacts only to
     * DIALOG_TYPE_COMMON_WITH_CANCEL. A confirm on an "ask" status starts an operation, a confirm
     * on a "processing" status cancels it, and a confirm on a result status just closes the
     * dialog. onPick restarts account selection in GoogleActivity.
     */
    private LostFoundDialogFragment.ActionListener googleListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onCancel(int dialogType, int dialogRequestCode) {
            DebugLog.logDebugFormat(TAG, "mGoogleDialogFragmentListener onCancelButtonClicked(): type = %d, status = %d",
                    dialogType, dialogRequestCode);
            // Only the four question statuses close on cancel; any other status leaves the dialog
            // open.
            if (dialogType == DIALOG_TYPE_COMMON_WITH_CANCEL) {
                switch (dialogRequestCode) {
                    case DIALOG_STATUS_ASK_BACKUP:
                    case DIALOG_STATUS_ASK_RESTORE:
                    case DIALOG_STATUS_ASK_BACKUP_CHOOSE_ACCOUNT:
                    case DIALOG_STATUS_ASK_RESTORE_CHOOSE_ACCOUNT:
                        googlePresenter.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onConfirm(int dialogType, int dialogRequestCode, String params) {
            DebugLog.logDebugFormat(TAG, "mGoogleDialogFragmentListener onConfirmButtonClicked(): type = %d, status = %d",
                    dialogType, dialogRequestCode);
            // params selects the route: "backup" and "restore" go through Drive with the chosen
            // account, while "backup_S3" and "restore_S3" go through SecureFileManager and
            // ShareFileServiceManager. An empty params value does nothing after the network check.
            if (dialogType == DIALOG_TYPE_COMMON_WITH_CANCEL) {
                switch (dialogRequestCode) {
                    case DIALOG_STATUS_ASK_BACKUP:
                    case DIALOG_STATUS_ASK_BACKUP_CHOOSE_ACCOUNT: {
                        // The question dialog is dismissed before any early return, so an offline
                        // device or a finishing activity never leaves it on screen.
                        googlePresenter.dismissDialog();

                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        // Offline, only a toast appears and no upload begins. The check runs
                        // before the route switch, so it applies to both the Drive and S3 routes.
                        boolean isNetworkAvailable = WalletUtils.isNetworkAvailable(getContext());
                        if (!isNetworkAvailable) {
                            googlePresenter.dismissDialog();
                            showToastFromResource(R.string.oobe_email_sign_up_check_network);
                            return;
                        } else if (!TextUtils.isEmpty(params)) {
                            switch (params) {
                                case "backup_S3":
                                    // The S3 backup runs as a strict chain: encrypt contacts, read
                                    // the file, upload it, encrypt groups, read that file, upload
                                    // it, then report success. Each step starts only after the
                                    // previous one succeeded, and every failure or exception along
                                    // the way replaces the dialog with
                                    // DIALOG_STATUS_BACKUP_GOOGLE_ERROR.
                                    SwitchboardManager.getInstance(getContext()).encryptContactToS3File(new OnContactToJsonFileCallback() {
                                        @Override
                                        public void onSucceeded(String filePath) {
                                            DebugLog.logDebug(TAG, "encryptContactToS3File success");

                                            File file = new File(filePath);
                                            // The whole encrypted file is loaded into an array
                                            // sized from File.length() and passed to uploadS3
                                            // together with its path.
                                            byte[] fileContent = new byte[(int) file.length()];

                                            try {
                                                FileInputStream fis = new FileInputStream(file);
                                                fis.read(fileContent);
                                                fis.close();

                                                // The stored sign-up contact is passed to uploadS3
                                                // as its first argument, along with the path and the
                                                // bytes.
                                                ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();

                                                SecureFileManager.getInstance().uploadS3(contactShortcut,
                                                        filePath,
                                                        fileContent,
                                                        new Callback.P2PServiceCallback() {
                                                            @Override
                                                            public void onSucceeded(String transferId) {
                                                                DebugLog.logDebug(TAG, "BACKUP_S3, encryptContactToS3File, uploadS3(): success");

                                                                // The group file is built only after the contact
                                                                // upload has succeeded, so a failed contact upload
                                                                // never uploads groups alone.
                                                                GroupManager.getInstance(getContext()).encryptGroupToS3File(new OnContactToJsonFileCallback() {
                                                                    @Override
                                                                    public void onSucceeded(String groupFilePath) {
                                                                        File groupFile = new File(groupFilePath);
                                                                        byte[] groupFileContent = new byte[(int) groupFile.length()];

                                                                        try {
                                                                            FileInputStream groupFis = new FileInputStream(groupFile);
                                                                            groupFis.read(groupFileContent);
                                                                            groupFis.close();

                                                                            ContactShortcut groupShortcut = SharedPrefManager.getInstance().loadSignUpContact();

                                                                            SecureFileManager.getInstance().uploadS3(groupShortcut,
                                                                                    groupFilePath,
                                                                                    groupFileContent,
                                                                                    new Callback.P2PServiceCallback() {
                                                                                        @Override
                                                                                        public void onSucceeded(String groupTransferId) {
                                                                                            DebugLog.logDebug(TAG, "BACKUP_S3, encryptGroupToS3File, uploadS3(): success");
                                                                                            // The same pattern recurs in every completion
                                                                                            // callback: recreate the presenter if the field is
                                                                                            // null, dismiss whatever it shows, then show the
                                                                                            // outcome. This keeps the processing dialog from
                                                                                            // staying under the result.
                                                                                            if (googlePresenter == null) {
                                                                                                googlePresenter = new LostFoundDialogPresenter();
                                                                                                googlePresenter.setFragmentManager(getFragmentManager());
                                                                                            }
                                                                                            googlePresenter.dismissDialog();
                                                                                            // While resumed the success dialog appears now.
                                                                                            // Otherwise DIALOG_STATUS_BACKUP_SUCCEED is saved in
                                                                                            // pendingResultCode and no dialog opens over a
                                                                                            // stopped screen.
                                                                                            if (resumeState == 2) {
                                                                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                                                        DIALOG_STATUS_BACKUP_SUCCEED,
                                                                                                        null,
                                                                                                        googleListener);
                                                                                            } else {
                                                                                                pendingResultCode = DIALOG_STATUS_BACKUP_SUCCEED;
                                                                                            }

                                                                                            // Returns operationState to ACTION_DEFAULT, so a
                                                                                            // later onBooleanResult(false) finds nothing to
                                                                                            // cancel.
                                                                                            resetOperationState();
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailed(Error error) {
                                                                                            DebugLog.logError(TAG, "BACKUP_S3, encryptGroupToS3File, uploadS3: onFail");
                                                                                            if (googlePresenter == null) {
                                                                                                googlePresenter = new LostFoundDialogPresenter();
                                                                                                googlePresenter.setFragmentManager(getFragmentManager());
                                                                                            }
                                                                                            googlePresenter.dismissDialog();
                                                                                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                                                    DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                                                                    null,
                                                                                                    googleListener);
                                                                                        }
                                                                                    });
                                                                        } catch (Exception e) {
                                                                            // This catch covers reading the group file and
                                                                            // setting up its upload. The contact-file catch
                                                                            // further down plays the same role for the first
                                                                            // step.
                                                                            DebugLog.logError(TAG, "BACKUP_S3, encryptGroupToS3File: Exception: " + e);

                                                                            if (googlePresenter == null) {
                                                                                googlePresenter = new LostFoundDialogPresenter();
                                                                                googlePresenter.setFragmentManager(getFragmentManager());
                                                                            }
                                                                            googlePresenter.dismissDialog();
                                                                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                                    DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                                                    null,
                                                                                    googleListener);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailed() {
                                                                        DebugLog.logError(TAG, "BACKUP_S3, encryptContactToFile: onFailed() ");
                                                                        if (googlePresenter == null) {
                                                                            googlePresenter = new LostFoundDialogPresenter();
                                                                            googlePresenter.setFragmentManager(getFragmentManager());
                                                                        }
                                                                        googlePresenter.dismissDialog();
                                                                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                                DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                                                null,
                                                                                googleListener);
                                                                    }

                                                                    @Override
                                                                    public void onFileNotExist() {
                                                                        DebugLog.logError(TAG, "BACKUP_S3, encryptContactToFile() file not exist ");

                                                                        if (googlePresenter == null) {
                                                                            googlePresenter = new LostFoundDialogPresenter();
                                                                            googlePresenter.setFragmentManager(getFragmentManager());
                                                                        }
                                                                        googlePresenter.dismissDialog();
                                                                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                                DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                                                null,
                                                                                googleListener);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onFailed(Error error) {
                                                                DebugLog.logError(TAG, "BACKUP_S3, encryptContactToS3File, uploadS3(): onFailed");

                                                                if (googlePresenter == null) {
                                                                    googlePresenter = new LostFoundDialogPresenter();
                                                                    googlePresenter.setFragmentManager(getFragmentManager());
                                                                }
                                                                googlePresenter.dismissDialog();
                                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                        DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                                        null,
                                                                        googleListener);
                                                            }
                                                        });
                                            } catch (Exception exception) {
                                                DebugLog.logError(TAG, "backupNonDomainContact: Exception: " + exception);
                                                if (googlePresenter == null) {
                                                    googlePresenter = new LostFoundDialogPresenter();
                                                    googlePresenter.setFragmentManager(getFragmentManager());
                                                }
                                                googlePresenter.dismissDialog();
                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                        DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                        null,
                                                        googleListener);
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                            DebugLog.logError(TAG, "encryptContactToFile failed");

                                            if (googlePresenter == null) {
                                                googlePresenter = new LostFoundDialogPresenter();
                                                googlePresenter.setFragmentManager(getFragmentManager());
                                            }
                                            googlePresenter.dismissDialog();
                                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                    DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                    null,
                                                    googleListener);
                                        }

                                        @Override
                                        public void onFileNotExist() {
                                            Log.e(TAG, "Restore encryptContactToFile() file not exist ");

                                            if (googlePresenter == null) {
                                                googlePresenter = new LostFoundDialogPresenter();
                                                googlePresenter.setFragmentManager(getFragmentManager());
                                            }
                                            googlePresenter.dismissDialog();
                                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                    DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                                    null,
                                                    googleListener);
                                        }
                                    });
                                    break;
                                // With no saved account, GoogleActivity is started to choose one.
                                // Otherwise the saved account goes onto the credential, the
                                // processing dialog is shown and encryptContactAndGroupToFile
                                // begins, which ends in googleBackup.
                                case "backup":
                                    String accountName = SharedPrefManager.getInstance(getContext()).loadGoogleAccountName();
                                    if (accountName == null) {
                                        Intent googleIntent = new Intent(getActivity(), GoogleActivity.class);
                                        googleIntent.putExtra("action", "backup");
                                        // Started on the host activity, so the result with
                                        // REQ_CODE_GOOGLE_BACKUP is delivered to that activity's
                                        // onActivityResult rather than this fragment's.
                                        activity.startActivityForResult(googleIntent, REQ_CODE_GOOGLE_BACKUP);
                                        awaitingActivityResult = true;
                                    } else {
                                        credential.setSelectedAccountName(accountName);
                                        // This uses googlePresenter without the null check found
                                        // in the asynchronous callbacks, because this code runs on
                                        // the dialog's own confirm, which that presenter showed.
                                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                DIALOG_STATUS_BACKUP_DOMAIN_PROCESSING,
                                                null,
                                                googleListener);
                                        encryptContactAndGroupToFile();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    case DIALOG_STATUS_ASK_RESTORE:
                    case DIALOG_STATUS_ASK_RESTORE_CHOOSE_ACCOUNT: {
                        // The restore confirm recreates the presenter first, so the following
                        // dismiss always has a presenter to call.
                        if (googlePresenter == null) {
                            googlePresenter = new LostFoundDialogPresenter();
                            googlePresenter.setFragmentManager(getFragmentManager());
                        }
                        googlePresenter.dismissDialog();

                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing()) {
                            return;
                        }

                        boolean isNetworkAvailable = WalletUtils.isNetworkAvailable(getContext());
                        if (!isNetworkAvailable) {
                            showToastFromResource(R.string.oobe_email_sign_up_check_network);
                            return;
                        } else if (!TextUtils.isEmpty(params)) {
                            switch (params) {
                                case "restore_S3":
                                    // The S3 restore chain is: download, decrypt contacts, decrypt
                                    // groups, then show the result and refresh contact keys.
                                    // Progress reports are ignored and only completion and failure
                                    // change the dialog.
                                    ShareFileServiceManager.getInstance().downloadS3(new ShareFileServiceManager.DownloadCallback() {

                                        @Override
                                        public void onDownloadProgress(int progress) {
                                        }

                                        @Override
                                        public void onDownloadFinish(String path) {
                                            SwitchboardManager.getInstance().decryptFileToContact(new OnContactToJsonFileCallback() {
                                                @Override
                                                public void onSucceeded(String filePath) {
                                                    Log.d(TAG, "Restore onFinished, decryptFileToContact onSucceeded");

                                                    GroupManager.getInstance(getContext()).decryptFileToGroup(new OnContactToJsonFileCallback() {
                                                        @Override
                                                        public void onSucceeded(String groupFilePath) {
                                                            Log.d(TAG, "Restore onFinished, decryptFileToGroup onSucceeded");

                                                            if (googlePresenter == null) {
                                                                googlePresenter = new LostFoundDialogPresenter();
                                                                googlePresenter.setFragmentManager(getFragmentManager());
                                                            }
                                                            googlePresenter.dismissDialog();
                                                            // The literal status 12 is used directly here and in
                                                            // googleRestore for a finished restore;
                                                            // googleListener closes it on confirm.
                                                            if (resumeState == 2) {
                                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                        12,
                                                                        null,
                                                                        googleListener);
                                                            } else {
                                                                pendingResultCode = 12;
                                                            }

                                                            // After a restore, all domain contacts are synced
                                                            // and the keys for contacts returned by
                                                            // splitDifferentDomainContacts are fetched. The key
                                                            // results are only logged, so the restore result
                                                            // dialog does not wait for them.
                                                            RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                                            ArrayList userLists = WalletUtils.splitDifferentDomainContacts(getContext());
                                                            // An empty list skips the key request entirely.
                                                            if (userLists.size() > 0) {
                                                                RubyCloudManager.getInstance().getUserKeys(userLists, new Callback.GetKeysCallback() {
                                                                    @Override
                                                                    public void onSucceeded(Key[] userKeys) {
                                                                        DebugLog.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                                                    }

                                                                    @Override
                                                                    public void onFailed(RestfulError mRestError) {
                                                                        DebugLog.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                                                    }
                                                                });
                                                            } else {
                                                                DebugLog.logDebug(TAG, "Restore onFinished, decryptFileToContact onSucceeded, userLists is empty, return");
                                                            }
                                                        }

                                                        // A failed group decrypt still runs the contact sync
                                                        // and key fetch, because the contacts were already
                                                        // restored by the previous step; only the status
                                                        // shown differs, 36 instead of 12.
                                                        @Override
                                                        public void onFailed() {
                                                            Log.e(TAG, "Restore onFinished, decryptFileToContact onFailed");

                                                            if (googlePresenter == null) {
                                                                googlePresenter = new LostFoundDialogPresenter();
                                                                googlePresenter.setFragmentManager(getFragmentManager());
                                                            }
                                                            googlePresenter.dismissDialog();
                                                            if (resumeState == 2) {
                                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                        36,
                                                                        null,
                                                                        googleListener);
                                                            } else {
                                                                pendingResultCode = 36;
                                                            }

                                                            RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                                            ArrayList userLists = WalletUtils.splitDifferentDomainContacts(getContext());
                                                            if (userLists.size() > 0) {
                                                                RubyCloudManager.getInstance().getUserKeys(userLists, new Callback.GetKeysCallback() {
                                                                    @Override
                                                                    public void onSucceeded(Key[] userKeys) {
                                                                        DebugLog.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                                                    }

                                                                    @Override
                                                                    public void onFailed(RestfulError mRestError) {
                                                                        DebugLog.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                                                    }
                                                                });
                                                            } else {
                                                                DebugLog.logDebug(TAG, "Restore onFinished, decryptFileToContact onSucceeded, userLists is empty, return");
                                                            }
                                                        }

                                                        // A missing group file is treated like a success:
                                                        // status 12, then the same sync and key fetch, since
                                                        // a backup may contain contacts without a group
                                                        // file.
                                                        @Override
                                                        public void onFileNotExist() {
                                                            Log.e(TAG, "Restore onFinished, decryptFileToContact onFileNotExist");

                                                            if (googlePresenter == null) {
                                                                googlePresenter = new LostFoundDialogPresenter();
                                                                googlePresenter.setFragmentManager(getFragmentManager());
                                                            }
                                                            googlePresenter.dismissDialog();
                                                            if (resumeState == 2) {
                                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                        12,
                                                                        null,
                                                                        googleListener);
                                                            } else {
                                                                pendingResultCode = 12;
                                                            }

                                                            RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                                            ArrayList userLists = WalletUtils.splitDifferentDomainContacts(getContext());
                                                            if (userLists.size() > 0) {
                                                                RubyCloudManager.getInstance().getUserKeys(userLists, new Callback.GetKeysCallback() {
                                                                    @Override
                                                                    public void onSucceeded(Key[] userKeys) {
                                                                        DebugLog.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                                                    }

                                                                    @Override
                                                                    public void onFailed(RestfulError mRestError) {
                                                                        DebugLog.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                                                    }
                                                                });
                                                            } else {
                                                                DebugLog.logDebug(TAG, "Restore onFinished, decryptFileToContact onSucceeded, userLists is empty, return");
                                                            }
                                                        }
                                                    });
                                                }

                                                // When contact decryption fails the chain stops:
                                                // groups are not decrypted and no contact sync or
                                                // key fetch is started.
                                                @Override
                                                public void onFailed() {
                                                    Log.e(TAG, "Restore onFinished, decryptFileToContact onFailed");

                                                    if (googlePresenter == null) {
                                                        googlePresenter = new LostFoundDialogPresenter();
                                                        googlePresenter.setFragmentManager(getFragmentManager());
                                                    }
                                                    googlePresenter.dismissDialog();
                                                    if (resumeState == 2) {
                                                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                36,
                                                                null,
                                                                googleListener);
                                                    } else {
                                                        pendingResultCode = 19;
                                                    }
                                                }

                                                @Override
                                                public void onFileNotExist() {
                                                    Log.e(TAG, "Restore onFinished, decryptFileToContact onFileNotExist");

                                                    if (googlePresenter == null) {
                                                        googlePresenter = new LostFoundDialogPresenter();
                                                        googlePresenter.setFragmentManager(getFragmentManager());
                                                    }
                                                    googlePresenter.dismissDialog();
                                                    if (resumeState == 2) {
                                                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                                18,
                                                                null,
                                                                googleListener);
                                                    } else {
                                                        pendingResultCode = 18;
                                                    }
                                                }
                                            });
                                        }

                                        // A failed download ends the S3 restore before anything is
                                        // decrypted, showing or storing status 19.
                                        @Override
                                        public void onDownloadFail() {
                                            Log.e(TAG, "onDownloadFail()");

                                            if (googlePresenter == null) {
                                                googlePresenter = new LostFoundDialogPresenter();
                                                googlePresenter.setFragmentManager(getFragmentManager());
                                            }
                                            googlePresenter.dismissDialog();
                                            if (resumeState == 2) {
                                                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                        19,
                                                        null,
                                                        googleListener);
                                            } else {
                                                pendingResultCode = 19;
                                            }
                                        }
                                    });
                                    break;
                                // Mirrors the "backup" route: either GoogleActivity for an account
                                // with REQ_CODE_GOOGLE_RESTORE, or the saved account, the restore
                                // processing dialog and googleRestore.
                                case "restore":
                                    String accountName = SharedPrefManager.getInstance(getContext()).loadGoogleAccountName();
                                    if (accountName == null) {
                                        Intent googleIntent = new Intent(getActivity(), GoogleActivity.class);
                                        googleIntent.putExtra("action", "restore");
                                        activity.startActivityForResult(googleIntent, REQ_CODE_GOOGLE_RESTORE);
                                        awaitingActivityResult = true;
                                    } else {
                                        credential.setSelectedAccountName(accountName);
                                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                                DIALOG_STATUS_RESTORE_DOMAIN_PROCESSING,
                                                null,
                                                googleListener);
                                        googleRestore();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    // Confirming while a backup is processing acts as a cancel. Drive tasks are
                    // cancelled with the current credential, status 13 replaces the dialog and
                    // operationState is reset so onBooleanResult does not cancel a second time.
                    case DIALOG_STATUS_BACKUP_DOMAIN_PROCESSING:
                        driveBackupManager.setCredential(credential);
                        driveBackupManager.cancelTasks();
                        googlePresenter.dismissDialog();
                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                13,
                                null,
                                googleListener);
                        resetOperationState();
                        return;
                    // The restore counterpart of the case above: it cancels and shows status 14.
                    case DIALOG_STATUS_RESTORE_DOMAIN_PROCESSING:
                        driveBackupManager.setCredential(credential);
                        driveBackupManager.cancelTasks();
                        googlePresenter.dismissDialog();
                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                14,
                                null,
                                googleListener);
                        resetOperationState();
                        return;
                    // Result statuses, both named constants and bare literals: a confirm simply
                    // closes the dialog.
                    case DIALOG_STATUS_BACKUP_SUCCEED:
                    case 12:
                    case 13:
                    case 14:
                    case DIALOG_STATUS_BACKUP_FAIL:
                    case DIALOG_STATUS_RESTORE_FAIL:
                    case DIALOG_STATUS_BACKUP_GOOGLE_ERROR:
                    case 18:
                    case 19:
                    case DIALOG_STATUS_RESTORE_NETWORK_ERROR:
                    case 36:
                        googlePresenter.dismissDialog();
                        return;
                    default:
                        return;
                }
            }
        }

        // Invoked when the user asks to switch account. GoogleActivity is started again for backup
        // when requestCode is REQ_CODE_GOOGLE_BACKUP; any other code is treated as a restore.
        @Override
        public void onPick(int dialogType, int status, int requestCode) {
            DebugLog.logDebugFormat(TAG, "mGoogleDialogFragmentListener onChangeAccountClicked(): type = %d, status = %d",
                    dialogType, status);

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            googlePresenter.dismissDialog();
            Intent googleIntent = new Intent(getActivity(), GoogleActivity.class);
            if (requestCode == REQ_CODE_GOOGLE_BACKUP) {
                googleIntent.putExtra("action", "backup");
                activity.startActivityForResult(googleIntent, REQ_CODE_GOOGLE_BACKUP);
            } else {
                googleIntent.putExtra("action", "restore");
                activity.startActivityForResult(googleIntent, REQ_CODE_GOOGLE_RESTORE);
            }
            awaitingActivityResult = true;
        }
    };

    /**
     * Receives one callback for each file written by the sync helpers in saveDataAsFiles. Errors
     * are only logged, and successes are counted toward starting the Drive sync.
     */
    private SyncCallback fileSyncListener = new SyncCallback() {
        @Override
        public void onError(int type, int err, String errMessage) {
            Log.i(TAG, "onFailed: type= " + BackupNames.typeName(type) + ", error= " + BackupNames.errorMessage(err)
                            + ", reason= " + errMessage);
        }

        @Override
        public void onSuccess(int type, String localFilePath) {
            DebugLog.logInfoIfEnabled(TAG, "onFileCompleted: type= " + BackupNames.typeName(type) + ", path= " + localFilePath);

            Activity activity = getActivity();
            // The activity is checked first because the folder passed to the sync below comes from
            // activity.getFilesDir().
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "onFileCompleted: activity is null or finishing");
                return;
            }

            // contains autoboxes the int, so a type reported twice is counted once. Adding the
            // same type again would not move the count toward the threshold.
            if (!syncedFileTypes.contains(type)) {
                syncedFileTypes.add(Integer.valueOf(type));
                DebugLog.logInfo(TAG, "list add type = " + BackupNames.typeName(type));
            }

            // The sync starts at exactly three distinct types, and only while progressType is
            // PROGRESS_TYPE_SYNC. A user cancel resets progressType, which keeps a late file from
            // starting a sync. The folder is filesDir/secretFiles, where saveDataAsFiles writes.
            if (syncedFileTypes.size() == 3 && progressType == PROGRESS_TYPE_SYNC) {
                Log.i(TAG, "save as files is finished, do the sync");
                File localFile = new File(activity.getFilesDir(), "secretFiles");
                GoogleDriveHelper.getInstance(getActivity()).sync(localFile, syncFileCallback);
            }
        }
    };

    /**
     * An anonymous class with no overrides, passed to GoogleDriveHelper.sync. It compiles only
     * because the interface leaves no abstract method to implement, so every hook runs its
     * default.
     */
    private drivesync.SyncCallback syncFileCallback = new drivesync.SyncCallback() {
    };

    /**
     * Also empty; it is handed to GoogleDriveHelper.restore by restoreFromCloud.
     */
    private RestoreCallback restoreFileCallback = new RestoreCallback() {
    };

    /**
     * PROGRESS_TYPE_SYNC and PROGRESS_TYPE_RESTORE tell the fragment's own onConnected which
     * progress dialog to show and which job to run. The dialogs' cancel buttons and
     * dismissSyncDialog return it to PROGRESS_TYPE_DEFAULT.
     */
    private static final int PROGRESS_TYPE_DEFAULT = 0;
    private static final int PROGRESS_TYPE_SYNC = 1;
    private static final int PROGRESS_TYPE_RESTORE = 2;
    private int progressType = PROGRESS_TYPE_DEFAULT;

    /**
     * Used only for the reconnect started in onCloudClearAndReconnect. Instead of acting directly,
     * it posts to messageHandler, so the work runs in handleMessage after that method has checked
     * that the fragment and its activity are still available.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            DebugLog.logDebugFormat(TAG, "GoogleApiClient: onConnected(): mbHandleActivityResult = %b",
                    awaitingActivityResult);

            // Clears the flag before posting so that the reconnect this message triggers ends in
            // the success message instead of starting another clear-and-reconnect loop.
            if (reconnectPending) {
                reconnectPending = false;
                DebugLog.logInfo(TAG, "Google Api Client is connected. Clear and reconnect");
                messageHandler.sendEmptyMessage(MSG_CLOUD_CLEAR_AND_RECONNECT);
            } else {
                DebugLog.logInfo(TAG, "Google Api Client is connected");
                messageHandler.sendEmptyMessage(MSG_CLOUD_STORAGE_SUCCESS);
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            DebugLog.logWarnFormat(TAG, "GoogleApiClient: onConnectionSuspended(): %d", cause);

            // A suspended connection is reported to the user the same way as a failure, as a toast
            // via onCloudStorageFail.
            messageHandler.sendEmptyMessage(MSG_CLOUD_STORAGE_FAIL);
        }
    };

    /**
     * Paired with connectionCallbacks for the reconnect path. A failure that can be resolved
     * starts the resolution UI with RC_GOOGLE_AUTHORIZATION. Otherwise Google Play services shows
     * its error dialog, and either way a failure leads to the MSG_CLOUD_STORAGE_FAIL toast.
     */
    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            DebugLog.logDebugFormat(TAG, "GoogleApiClient: onConnectionFailed(): result = %s", result.toString());

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "activitySetup is null or finishing");
                return;
            }

            if (result.hasResolution()) {
                DebugLog.logDebug(TAG, "GoogleApiClient: onConnectionFailed(): result has resolution");
                try {
                    DebugLog.logDebug(TAG, "startResolutionForResult()");

                    // The resolution is started on the host activity, so its result arrives there
                    // with RC_GOOGLE_AUTHORIZATION.
                    result.startResolutionForResult(activity, RC_GOOGLE_AUTHORIZATION);
                } catch (IntentSender.SendIntentException e) {
                    DebugLog.logError(TAG, "startResolutionForResult(): exception");

                    messageHandler.sendEmptyMessage(MSG_CLOUD_STORAGE_FAIL);
                }
            } else {
                DebugLog.logWarn(TAG, "GoogleApiClient: onConnectionFailed(): No resolution");
                // Request code 0 is passed to the error dialog; its result is not handled in this
                // class.
                GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), activity, 0).show();
                DebugLog.logError(TAG, "get error from Google Play Service");

                messageHandler.sendEmptyMessage(MSG_CLOUD_STORAGE_FAIL);
            }
        }
    };

    /**
     * Lazily builds the restore progress dialog once. It is not cancelable by back or an outside
     * touch, so the only way out is the negative button, which cancels the helper's restore and
     * resets progressType so a later onConnected does not restart a restore.
     */
    public ProgressDialog getRestoreProgressDialog() {
        if (restoreProgressDialog == null) {
            restoreProgressDialog = new ProgressDialog(getActivity());
            restoreProgressDialog.setContentView(R.layout.fragment_lostfound_dialog);
            restoreProgressDialog.setTitle(getString(R.string.lostfound_progress_restore_title));
            restoreProgressDialog.setMessage("restore all data from the cloud, please wait..");
            restoreProgressDialog.setCancelable(false);
            restoreProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.lostfound_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Log.i(TAG, "restore dialog cancel button onClick");
                            GoogleDriveHelper.getInstance(getActivity()).cancelRestore();
                            progressType = PROGRESS_TYPE_DEFAULT;
                        }
                    });
        }
        return restoreProgressDialog;
    }

    /**
     * Lazily builds the sync dialog with the same guard against accidental cancelling. Its cancel
     * button also removes any pending MSG_CLOUD_SYNC_PROCESS_DELAY message, so the delayed
     * dismissal cannot act after the user has stopped the sync.
     */
    public ProgressDialog getSyncProgressDialog() {
        if (syncProgressDialog == null) {
            syncProgressDialog = new ProgressDialog(getContext());
            syncProgressDialog.setTitle("Sync To Cloud");
            syncProgressDialog.setMessage("Sync all data to the cloud, please wait. There will be a " +
                    "notification when the process has finished");
            syncProgressDialog.setCancelable(false);
            syncProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Log.i(TAG, "sync dialog cancel button onClick");
                            messageHandler.removeMessages(MSG_CLOUD_SYNC_PROCESS_DELAY);
                            GoogleDriveHelper.getInstance(getActivity()).cancelSync();
                            progressType = PROGRESS_TYPE_DEFAULT;
                        }
                    });
        }
        return syncProgressDialog;
    }

    /**
     * Static so that queued messages hold only a WeakReference to the fragment, not the fragment
     * itself. A message that arrives after the fragment is collected, or after its activity became
     * unavailable, is logged and dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference activityRef;

        MessageHandler(ToolboxFragment fragment) {
            activityRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference was created with the fragment, so the cast recovers it. It is null
            // once the fragment has been garbage collected.
            ToolboxFragment fragment = (ToolboxFragment) activityRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            switch (msg.what) {
                case MSG_CLOUD_CLEAR_AND_RECONNECT:
                    fragment.onCloudClearAndReconnect();
                    break;
                case MSG_CLOUD_STORAGE_FAIL:
                    fragment.onCloudStorageFail();
                    break;
                case MSG_CLOUD_STORAGE_SUCCESS:
                    fragment.onCloudStorageSuccess();
                    break;
                // Posted 3000 ms after the sync dialog is shown in onConnected; it closes that
                // dialog if the sync is still the current job.
                case MSG_CLOUD_SYNC_PROCESS_DELAY:
                    fragment.dismissSyncDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dismisses only when the dialog is showing and the job is still a sync. If the user cancelled
     * earlier, progressType is already the default and both checks fail, so this call does
     * nothing.
     */
    private void dismissSyncDialog() {
        if (getSyncProgressDialog().isShowing() && progressType == PROGRESS_TYPE_SYNC) {
            Log.i(TAG, "delay dismiss sync dialog");
            getSyncProgressDialog().dismiss();
        }
        if (progressType == PROGRESS_TYPE_SYNC) {
            progressType = PROGRESS_TYPE_DEFAULT;
        }
    }

    /**
     * Clears the helper's client and then connects it again with connectionCallbacks and
     * connectionFailedListener. The outcome comes back through messageHandler as a success or
     * failure message.
     */
    private void onCloudClearAndReconnect() {
        DebugLog.logDebug(TAG, "onRubyCloudClearAndReconnect()");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "onRubyCloudClearAndReconnect: activity is null or finishing");
            return;
        }

        // The Status passed to the clear callback is not inspected; reconnecting always follows
        // the clear.
        GoogleDriveHelper.getInstance(activity).clientClearAndReconnect(new ResultCallback() {
            public void onClearResult(Status status) {
                DebugLog.logInfo(TAG, "clientClearAndReconnect success. connect again");
                awaitingActivityResult = true;
                GoogleDriveHelper.getInstance(activity).clientConnect(connectionCallbacks, connectionFailedListener);
            }

            @Override
            public void onResult(Result result) {
                // ResultCallback delivers a generic Result, and the clear call reports a Status,
                // so the cast forwards it to onClearResult.
                onClearResult((Status) result);
            }
        });
    }

    /**
     * Reached through MSG_CLOUD_STORAGE_FAIL from a suspended connection, an unresolvable failure
     * or a failed resolution start.
     */
    private void onCloudStorageFail() {
        DebugLog.logDebug(TAG, "onRubyCloudStorageFail()");

        showToastFromResource(R.string.sync_to_cloud_fail);
    }

    /**
     * Reached through MSG_CLOUD_STORAGE_SUCCESS after a reconnect that needed no clearing.
     */
    private void onCloudStorageSuccess() {
        DebugLog.logDebug(TAG, "onRubyCloudStorageSuccess()");

        showCloudSyncProgressDialog();
    }

    /**
     * Sets up shared state in dependency order. The handler comes first because the connection
     * callbacks post to it. The presenters follow, then the shared client with this fragment
     * registered, then the Drive-scoped credential, and finally the Drive manager built from that
     * credential.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        messageHandler = new MessageHandler(this);

        lostFoundPresenter = new LostFoundDialogPresenter();
        lostFoundPresenter.setFragmentManager(getFragmentManager());

        googlePresenter = new LostFoundDialogPresenter();
        googlePresenter.setFragmentManager(getFragmentManager());

        spareKeyPresenter = new LostFoundDialogPresenter();
        spareKeyPresenter.setFragmentManager(getFragmentManager());

        // getActivity is available here because onCreate runs after the fragment is attached.
        googleApiClient = GoogleDriveHelper.getInstance(getActivity()).getClient();
        googleApiClient.registerConnectionCallbacks(this);
        googleApiClient.registerConnectionFailedListener(this);

        // Initialize credentials and service object.
        credential = GoogleAccountCredential.usingOAuth2(
                ApplicationContextHelper.getInstance().getContext(),
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));

        // The singleton manager gets the credential now; the backup, restore and cancel paths call
        // setCredential again before use.
        driveBackupManager = GoogleDriveManager.getInstance(getContext(), credential);

        pinCodeManager = PinCodeManager.getInstance(getContext());
    }

    /**
     * Request code for the resolution started in onConnectionFailed; the result goes to the host
     * activity.
     */
    private static final int CLOUD_DRIVE_CONNECT_REQUEST_CODE = 500;

    /**
     * Removes the registrations made in onCreate so the shared client stops calling back into a
     * destroyed fragment.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
        googleApiClient.unregisterConnectionCallbacks(this);
        googleApiClient.unregisterConnectionFailedListener(this);
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_toolbox, container, false);
    }

    /**
     * Each resume sets resumeState to 2 so that completion callbacks show dialogs again, rebuilds
     * the rows because pairing, PIN or token state may have changed in activities started from
     * here, and then asks the server for the latest expiry time.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        resumeState = 2;

        checkActivityState();

        populateToolbox(getView());
        // populateToolbox has already installed a new adapter; this call tells it to redraw.
        toolboxAdapter.notifyDataSetChanged();

        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object result) {
                // Refreshing after the update lets a row titled with register_user show the new
                // expiry text. A failed update leaves the rows as they are.
                toolboxAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailed(RestfulError restfulError) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read at every start so keyReady reflects the key proxy login state before the screen is
        // used.
        keyReady = KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop()");
        // Set before super.onStop so that callbacks arriving from here on store their status
        // instead of showing a dialog.
        resumeState = 1;
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // initViews wires the back button; populateToolbox runs here and again in onResume, and
        // each call builds a fresh adapter.
        initViews(view);
        populateToolbox(view);
    }

    private void initViews(View view) {
        settingsView = view.findViewById(R.id.actionbar_toolbox_setting_view);
        View backView = view.findViewById(R.id.back);
        backView.setOnClickListener(this);
    }

    /**
     * Rebuilds every row in a fixed order from stored preferences and device state. It creates a
     * new adapter each time and attaches the click listeners to the list, then wires and hides the
     * wallet link.
     */
    private void populateToolbox(View rootView) {
        Activity activity = getActivity();
        Resources resources = getResources();

        toolboxItems.clear();

        boolean needShowDomainLoginItem;
        // Starts from isEntranceTokenProd and is turned off when a stored entrance has an empty
        // portal URL.
        needShowDomainLoginItem = RestfulApiConstants.isEntranceTokenProd();
        String domainName = "";

        DomainEntrance entrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if (entrance != null) {
            domainName = entrance.getWebPortalUrl();
            if (TextUtils.isEmpty(domainName)) {
                needShowDomainLoginItem = false;
            }
        }

        // With no saved portal password, the subtitle is built from resource strings joined by
        // newlines. With a saved password "1234", the subtitle becomes "1234" followed by a
        // newline and the login label.
        String accessCode = SharedPrefManager.getInstance(getContext()).loadR2PortalPassword();
        if (TextUtils.isEmpty(accessCode)) {
            String r2PortalSubtitle = resources.getString(R.string.r2_service_pin_code_forgot_password);
            r2PortalSubtitle += "\n";
            r2PortalSubtitle += resources.getString(R.string.r2_service_pin_code_forgot_password);
            r2PortalSubtitle += "\n";
            r2PortalSubtitle += resources.getString(R.string.label_toolbox_r2_service_login);

            toolboxItems.add(new ToolboxItem(ITEM_R2_PORTAL_LOGIN, -1,
                    resources.getString(R.string.r2_service_pin_code), r2PortalSubtitle,
                    R.layout.list_item_toolbox));
        } else {
            accessCode += "\n";
            accessCode += resources.getString(R.string.label_toolbox_r2_service_login);

            toolboxItems.add(new ToolboxItem(ITEM_R2_PORTAL_LOGIN, -1,
                    resources.getString(R.string.r2_service_pin_code), accessCode,
                    R.layout.list_item_toolbox));
        }


        // The trusted-contact restore row appears only when a sign-up user token is stored.
        String mToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();
        if (!TextUtils.isEmpty(mToken)) {
            toolboxItems.add(new ToolboxItem(ITEM_USER_TOKEN_RESTORE, -1,
                    resources.getString(R.string.label_trust_circle_account),
                    resources.getString(R.string.label_trust_circle_account_intro),
                    R.layout.list_item_toolbox));
        }

        // Always added, with no condition.
        toolboxItems.add(new ToolboxItem(ITEM_ROOT_STATUS, -1,
                resources.getString(R.string.root_detected),
                resources.getString(R.string.root_detect_decription),
                R.layout.list_item_toolbox));

        // Fake mode hides the PIN switch row and, in the next block, both cloud rows.
        if (!SwitchboardManager.getInstance(getContext()).isFakeMode()) {
            toolboxItems.add(new ToolboxItem(ITEM_CHANGE_PIN_CODE, -1, resources.getString(R.string.pin_code), null, R.layout.list_item_toolbox));
        }

        if (!SwitchboardManager.getInstance(getContext()).isFakeMode()) {
            toolboxItems.add(new ToolboxItem(ITEM_SYNC_TO_GOOGLE_CLOUD, -1,
                    resources.getString(R.string.sync_to_cloud),
                    resources.getString(R.string.sync_to_cloud_description),
                    R.layout.list_item_toolbox));

            toolboxItems.add(new ToolboxItem(ITEM_RESTORE_FROM_GOOGLE_CLOUD, -1,
                    resources.getString(R.string.restore_from_cloud),
                    resources.getString(R.string.restore_from_cloud_description),
                    R.layout.list_item_toolbox));
        }

        toolboxItems.add(new ToolboxItem(ITEM_PAIR_SPARE_R2_CARD, -1,
                resources.getString(R.string.lostfound_spare_key),
                resources.getString(R.string.lostfound_spare_key_description),
                R.layout.list_item_toolbox));

        // The two unpair rows have separate conditions; see the two isNeedShow methods below.
        if (isNeedShowUnpairSpareCardItem()) {
            toolboxItems.add(new ToolboxItem(ITEM_DEVICE_UNPAIR, -1,
                    resources.getString(R.string.lostfound_unpair_key),
                    resources.getString(R.string.lostfound_unpair_key_description),
                    R.layout.list_item_toolbox));
        }

        if (isNeedShowUnpairActivatedCardItem()) {
            String title = resources.getString(R.string.list_item_unpair_last_active_key_1st_line);
            String subtitle = resources.getString(R.string.list_item_unpair_last_active_key_2nd_line);
            toolboxItems.add(new ToolboxItem(ITEM_LAST_ACTIVE_R2_CARD_UNPAIR, -1,
                    title, subtitle,
                    R.layout.list_item_toolbox));
        }

        // The webmail URL is re-read on every rebuild so that the webmail click always uses the
        // current entrance; here it is only logged.
        DomainEntrance webMailEntrance = SharedPrefManager.getInstance(getContext()).loadDomainEntrance();
        webMailUrl = webMailEntrance != null ? webMailEntrance.getWebMail() : null;
        if (!TextUtils.isEmpty(webMailUrl) && !SwitchboardManager.getInstance(getContext()).isFakeMode()) {
            DebugLog.logInfoIfEnabled(TAG, "webmail URL:" + webMailUrl);
        }

        // Always added, using REQUEST_DELETE_R9_CLOUD_ACCOUNT as its type so onItemClick can route
        // the click.
        toolboxItems.add(new ToolboxItem(REQUEST_DELETE_R9_CLOUD_ACCOUNT, -1,
                resources.getString(R.string.label_delete_account),
                resources.getString(R.string.label_delete_account_intro),
                R.layout.list_item_toolbox));

        toolboxItems.add(new ToolboxItem(ITEM_ABOUT, -1,
                resources.getString(R.string.about), null,
                R.layout.list_item_toolbox));

        // Installing a new adapter resets the list to the freshly built rows; both listeners are
        // set on every rebuild.
        ListView listView = (ListView) rootView.findViewById(R.id.toolboxList);
        listView.setAdapter(toolboxAdapter = new ToolboxAdapter(activity));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        walletLinkView = (ImageView) rootView.findViewById(R.id.wallet_link);
        // Only a sign-up contact that is not the owner gets a response, a dialog built by
        // createGenericFailDialog; for the owner the click does nothing. The view is set to GONE
        // right after being wired.
        walletLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isNotHost = WalletUtils.isSignUpContactNotOwner();
                if (isNotHost) {
                    String title = getString(R.string.dialog_title_sharing_wallet);
                    String message = getString(R.string.dialog_message_sharing_wallet_not_owner);
                    showDialogFragment(createGenericFailDialog(null, title, message));
                }
            }
        });
        walletLinkView.setVisibility(View.GONE);
    }

    /**
     * Offers unpairing of the last active card only when there are no unused cards, no key-server
     * device, and exactly one card returned by getPairedCardTypeDeviceList(true, false). For
     * example, no unused cards, no key-server item and one such card makes the row appear.
     */
    private boolean isNeedShowUnpairActivatedCardItem() {
        DebugLog.logDebug(TAG, "isNeedShowUnpairActivateR2CardItem()");

        ArrayList unusedCardList = KeyDeviceManager.getInstance().containUnusedCard();
        if (unusedCardList.size() > 0) {
            return false;
        }

        if (KeyDeviceManager.getInstance().getKeyServerKeyDeviceItem() != null) {
            return false;
        }

        return KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(true, false).length == 1;
    }

    /**
     * Shows the spare-card unpair row when any paired card exists. Otherwise it falls back to the
     * saved card-name set: empty means no row, a single entry while the activated device is a card
     * means no row, and any other non-empty set means a row.
     */
    private boolean isNeedShowUnpairSpareCardItem() {
        DebugLog.logDebug(TAG, "isNeedShowUnpairSpareR2CardItem()");

        KeyDeviceItem[] pairedDeviceList = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(false, false);

        DebugLog.logDebug(TAG, "isNeedShowUnpairSpareR2CardItem: card count = " + pairedDeviceList.length);
        if (pairedDeviceList.length > 0) {
            return true;
        }

        Set strSet = SharedPrefManager.getInstance().loadMyPairedCardList();
        if (strSet == null || strSet.isEmpty()) {
            return false;
        }

        DebugLog.logDebug(TAG, "isNeedShowUnpairSpareR2CardItem: card sets = " + strSet.size());

        KeyDeviceItem activatedDevice = KeyDeviceManager.getInstance().getActivatedKeyDevice();
        // With one saved name and a card as the activated device, the only card is the active one,
        // so there is no spare to remove.
        if ((strSet.size() == 1) && (activatedDevice.isCardType())) {
            return false;
        }

        // The set is non-empty by this point, so this branch returns true; the final return false
        // cannot be reached.
        if (strSet.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * The common confirm handler for unpair dialogs from both lostFoundListener and
     * spareKeyListener. It extracts the key name, maps the spare-key and activated-card statuses
     * onto the common unpair status, then branches on type and status: unpair a device, close or
     * continue after a result, re-show the dialog for an unreachable card, or dismiss.
     */
    private void handleDialogConfirm(int dialogType, int dialogStatus, String params, boolean fromSpareKey) {
        KeyDeviceManager keyDeviceManager = KeyDeviceManager.getInstance(getContext());
        // Takes the first space-separated word of params as the key name. For example, "CardA
        // extra" gives "CardA". If the first word is empty, as in " CardA" where split yields ""
        // first, the whole params string is used unchanged.
        String removeKeyName = !TextUtils.isEmpty(params.split(" ")[0]) ? params.split(" ")[0] : params;

        // the spare key unpair dialog and the activated card unpair dialog run the common unpair flow
        if (dialogType == DIALOG_TYPE_UNPAIR_WITH_CANCEL && dialogStatus == DIALOG_STATUS_ASK_SPARE_KEY_UNPAIR) {
            dialogType = DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL;
            dialogStatus = DIALOG_STATUS_ASK_UNPAIR;
        }
        if (dialogStatus == DIALOG_STATUS_ASK_UNPAIR_ACTIVATED_CARD) {
            dialogStatus = DIALOG_STATUS_ASK_UNPAIR;
        }

        // The core unpair flow needs an activated device and at least one paired device. Without
        // them the dialog is dismissed and nothing is removed.
        if (dialogType == DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL && dialogStatus == DIALOG_STATUS_ASK_UNPAIR) {
            KeyDeviceItem activatedKeyDevice = keyDeviceManager.getActivatedKeyDevice();
            KeyDeviceItem[] pairedKeyDeviceList = keyDeviceManager.getPairedKeyDeviceList();
            if (activatedKeyDevice == null || pairedKeyDeviceList == null || pairedKeyDeviceList.length == 0) {
                DebugLog.logError(TAG, "onConfirmButtonClicked: activatedDevice and pairedDeviceList should not be null or empty");
                lostFoundPresenter.dismissDialog();
                return;
            }

            // With more than one paired device and no name given, the first paired device whose
            // name differs from the activated device becomes the target. For example, with paired
            // devices [A, B] and activated device A, the target is B. The analytics event
            // distinguishes removing a spare from removing the last key.
            String disconnectedName = removeKeyName;
            if (pairedKeyDeviceList.length > 1) {
                FabricEvents.unpairedSpareKeyEvent();
                DebugLog.logDebugFormat(TAG, "pairedDeviceList count is %d", pairedKeyDeviceList.length);
                if (TextUtils.isEmpty(removeKeyName)) {
                    DebugLog.logWarn(TAG, "removeKeyName is empty");
                    for (KeyDeviceItem pairedItem : pairedKeyDeviceList) {
                        if (!pairedItem.name.equals(activatedKeyDevice.name)) {
                            disconnectedName = pairedItem.name;
                            DebugLog.logDebug(TAG, "found disconnected spare key");
                            break;
                        }
                    }
                }
            } else {
                FabricEvents.unpairedLastKeyEvent();
            }

            DebugLog.logInfoFormat(TAG, "activated device name = %s", activatedKeyDevice.name);
            DebugLog.logInfoFormat(TAG, "disconnected device name = %s", disconnectedName);
            // A device with a user key is removed through the server. Otherwise the code falls
            // back to the saved card-pair record, or to local cleanup only.
            KeyDeviceItem disconnectedDevice = keyDeviceManager.getPairedKeyDeviceByName(disconnectedName);
            if (disconnectedDevice != null && !TextUtils.isEmpty(disconnectedDevice.userKey)) {
                // From the spare-key dialog nothing is removed here; SpareKeyActivity is opened
                // with the chosen name in its extra and takes over.
                if (fromSpareKey) {
                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        spareKeyPresenter.dismissDialog();
                        Intent spareKeyIntent = new Intent(getActivity(), SpareKeyActivity.class);
                        spareKeyIntent.putExtra("extra_remove_key_name", removeKeyName);
                        activity.startActivity(spareKeyIntent);
                    }
                    return;
                }

                // The delete is sent to the server first, and the local device list changes only
                // in onSucceeded, so a failed request leaves the local pairing intact.
                AuthOP authOP = new AuthOP(AuthOP.OP_DEL, disconnectedDevice);
                RubyCloudManager.getInstance().updateR2UserKeysToServer(null, authOP, new OnRubyCloudCallback() {
                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logDebug(TAG, "updateR2UserKeysToServer: unpair device, removeUserKey: onFailed()");
                        // The literal status 5 replaces the dialog on failure. Server error codes
                        // for a disabled or missing account then redirect the app through
                        // CasperAgentManager.
                        lostFoundPresenter.updateDialogStatus(5);
                        if (restfulError != null) {
                            DebugLog.logError(TAG, "sign up account is disable from Ruby Cloud server");
                            if (WalletUtils.isAccountDisabledError(restfulError.getErrorCode())) {
                                CasperAgentManager.getInstance().gotoAccountDisable();
                            }
                            if (WalletUtils.isAccountNotExistError(restfulError.getErrorCode())) {
                                CasperAgentManager.getInstance().gotoAccountNotExist();
                            }
                        }
                    }

                    @Override
                    public void onSucceeded() {
                        DebugLog.logDebug(TAG, "updateR2UserKeysToServer: unpair device, removeUserKey.onSucceeded()");
                        // After the server accepts, the device is removed locally and its name is
                        // dropped from the saved card set.
                        KeyDeviceItem removedDevice = keyDeviceManager.removePairedKeyDevice(disconnectedDevice);
                        if (removedDevice != null) {
                            DebugLog.logInfoFormat(TAG,
                                    "updateR2UserKeysToServer: unpair device, remove disconnected device %s success",
                                    disconnectedDevice.name);
                            SharedPrefManager.getInstance().deleteMyPairedCard(removedDevice.name);
                            KeyDeviceItem[] remainingDeviceList = keyDeviceManager.getPairedKeyDeviceList();
                            // When no device remains, VoipService is started with the
                            // invalid-token action and the exit extra, and the method returns
                            // before the dialog status is updated.
                            if (remainingDeviceList == null || remainingDeviceList.length <= 0
                                    || remainingDeviceList[0] == null) {
                                DebugLog.logWarn(TAG, "updateR2UserKeysToServer: unpair device, No any key device");
                                Intent voipIntent = new Intent("voip_fcm_invalid_token_update");
                                voipIntent.setClass(getContext(), VoipService.class);
                                voipIntent.putExtra("voip_r2_app_exit", 0);
                                getContext().startService(voipIntent);
                                return;
                            }
                        } else {
                            DebugLog.logError(TAG, "remove activated device item null");
                        }
                        // When devices remain, or the local removal returned null, the VoIP
                        // service is stopped, notifications are cleared and the dialog moves to
                        // status 3.
                        CasperAgentManager.getInstance().stopVoipService(getContext());
                        SwitchboardManager.getInstance().clearAllNotification();
                        lostFoundPresenter.updateDialogStatus(3);
                    }
                });
            } else {
                DebugLog.logError(TAG, "disconnectedDevice userKey is empty");
                // Without a user key on the device, the saved paired-card record is looked up by
                // name, and its name and public key are sent as a UserKeyItem delete.
                MyCardPairResponse.Card myPairedCard = SharedPrefManager.getInstance().isMyPairedCard(removeKeyName);
                if (myPairedCard != null) {
                    UserKeyItem userKeyItem = new UserKeyItem();
                    userKeyItem.name = myPairedCard.name;
                    userKeyItem.userKey = myPairedCard.publicKey;
                    AuthOP authOP = new AuthOP(AuthOP.OP_DEL, userKeyItem);
                    RubyCloudManager.getInstance().updateR2UserKeysToServer(null, authOP, new OnRubyCloudCallback() {
                        @Override
                        public void onFailed(RestfulError restfulError) {
                            DebugLog.logDebug(TAG, "updateR2UserKeysToServer: unpair myPairCard, removeUserKey: onFailed()");
                            lostFoundPresenter.updateDialogStatus(5);
                            if (restfulError != null) {
                                DebugLog.logError(TAG, "sign up account is disable from Ruby Cloud server");
                                if (WalletUtils.isAccountDisabledError(restfulError.getErrorCode())) {
                                    CasperAgentManager.getInstance().gotoAccountDisable();
                                }
                                if (WalletUtils.isAccountNotExistError(restfulError.getErrorCode())) {
                                    CasperAgentManager.getInstance().gotoAccountNotExist();
                                }
                            }
                        }

                        @Override
                        public void onSucceeded() {
                            DebugLog.logDebug(TAG, "updateR2UserKeysToServer: unpair myPairCard, removeUserKey.onSucceeded()");
                            // The saved card name is deleted before the local device removal is
                            // tried.
                            SharedPrefManager.getInstance().deleteMyPairedCard(removeKeyName);
                            if (keyDeviceManager.removePairedKeyDevice(disconnectedDevice) != null) {
                                DebugLog.logInfoFormat(TAG,
                                        "updateR2UserKeysToServer: unpair device, remove disconnected device %s success",
                                        disconnectedDevice.name);
                                KeyDeviceItem[] remainingDeviceList = keyDeviceManager.getPairedKeyDeviceList();
                                if (remainingDeviceList == null || remainingDeviceList.length <= 0
                                        || remainingDeviceList[0] == null) {
                                    // When removing this card leaves no paired devices, the app is
                                    // reset completely: key info, authentication caches, a jump to
                                    // OOBE, the key client connection and all app data.
                                    DebugLog.logWarn(TAG, "updateR2UserKeysToServer: unpair device, No any key device");
                                    keyDeviceManager.clearKeyDeviceInfo();
                                    clearAuthenticationData();
                                    gotoOOBE();
                                    disconnectKey();
                                    AppDataCleaner.clear(getContext());
                                }
                                // The spare-key path reopens SpareKeyActivity without the name
                                // extra after the removal.
                                if (fromSpareKey) {
                                    Activity spareKeyActivity = getActivity();
                                    if (spareKeyActivity == null || spareKeyActivity.isFinishing()) {
                                        return;
                                    }
                                    spareKeyPresenter.dismissDialog();
                                    spareKeyActivity.startActivity(new Intent(getActivity(), SpareKeyActivity.class));
                                }
                            } else {
                                DebugLog.logError(TAG, "remove activated device item null");
                            }
                            CasperAgentManager.getInstance().stopVoipService(getContext());
                            SwitchboardManager.getInstance().clearAllNotification();
                            lostFoundPresenter.updateDialogStatus(3);
                        }
                    });
                    return;
                }

                // Neither a user key nor a saved card record: nothing is sent to the server and
                // only local cleanup runs, with a reset when no devices remain.
                KeyDeviceItem[] remainingDeviceList = keyDeviceManager.getPairedKeyDeviceList();
                if (remainingDeviceList == null || remainingDeviceList.length <= 0 || remainingDeviceList[0] == null) {
                    DebugLog.logWarn(TAG, "unpair device: No any key device");
                    keyDeviceManager.clearKeyDeviceInfo();
                    disconnectKey();
                    AppDataCleaner.clear(getContext());
                }
                CasperAgentManager.getInstance().stopVoipService(getContext());
                SwitchboardManager.getInstance().clearAllNotification();
                lostFoundPresenter.updateDialogStatus(3);
            }
        } else if (dialogType == DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL && dialogStatus == 3) {
            KeyDeviceItem activatedKeyDevice = keyDeviceManager.getActivatedKeyDevice();
            KeyDeviceItem[] pairedKeyDeviceList = keyDeviceManager.getPairedKeyDeviceList();
            if (activatedKeyDevice != null && pairedKeyDeviceList != null && pairedKeyDeviceList.length != 0) {
                lostFoundPresenter.dismissDialog();
                populateToolbox(getView());
                toolboxAdapter.notifyDataSetChanged();
            } else {
                lostFoundPresenter.updateDialogStatus(6);
            }
        } else if (dialogType == DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL && dialogStatus == DIALOG_STATUS_ASK_UNPAIR_ACTIVATED_CARD) {
            clearAuthenticationData();
            gotoOOBE();
        } else if (dialogType == DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL && dialogStatus == DIALOG_STATUS_ERROR_UNREACHED) {
            if (lostFoundPresenter != null) {
                KeyDeviceItem[] cardList = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(false, false);
                DebugLog.logDebug(TAG,
                        "mLostFoundDialogFragmentListener DIALOG_STATUS_ERROR_UNREACHED: card count = " + cardList.length);
                if (cardList.length == 0) {
                    DebugLog.logDebug(TAG, "mLostFoundDialogFragmentListener DIALOG_STATUS_ERROR_UNREACHED: no need unpair card");
                    return;
                }
                String cardName = cardList[0].name;
                lostFoundPresenter.updateDialogStatus(2);
                lostFoundPresenter.dismissDialog();
                lostFoundPresenter.showDialog(DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL,
                        DIALOG_STATUS_ERROR_UNREACHED,
                        cardName,
                        lostFoundListener);
            } else {
                DebugLog.logError(TAG,
                        "mLostFoundDialogFragmentListener DIALOG_STATUS_ERROR_UNREACHED: mLostFoundDialogPresenter should not be null");
            }
        } else if (dialogType == DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL && dialogStatus == 5) {
            lostFoundPresenter.dismissDialog();
        } else {
            lostFoundPresenter.dismissDialog();
        }
    }

    /**
     * Clears the session and Drive account caches, the preload-image flags and the stored
     * registration mail value. It is called before jumping to OOBE so that no login data survives
     * the unpair.
     */
    private void clearAuthenticationData() {
        DebugLog.logDebug(TAG, "clearAuthenticationData()");
        SessionCache.clear();
        DriveAccountCache.clear();
        SharedPrefManager.getInstance().setPreloadImageFilesSaved(false);
        SharedPrefManager.getInstance().setPreloadImageFilesSaving(false);
        SharedPrefManager.getInstance(getContext()).clearRubyCloudRegisterMailVid();
    }

    private void disconnectKey() {
        DebugLog.logDebug(TAG, "disconnectKey()");
        // The bind is reset before disconnecting, so the key client does not restore the old
        // binding after the disconnect.
        KeyClientManager.getKeyClientInstance().resetBind(null);
        KeyClientManager.getKeyClientInstance().disconnect();
    }

    /**
     * Finishes the host activity right after starting OOBE. If the activity is already gone or
     * finishing, nothing is started.
     */
    private void gotoOOBE() {
        DebugLog.logDebug(TAG, "gotoOOBE()");
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "gotoOOBE: activity is null or finishing");
            return;
        }
        CasperAgentManager.getInstance().gotoOOBE(activity);
        activity.finish();
    }

    /**
     * Builds the delete-account confirmation. The dialog_tag value is the string
     * onClickConfirmButton switches on. The server password is formatted into the description so
     * the user sees it before entering it in PinCodeActivity.
     */
    private MessageDialogFragment getDeleteAccountFragment(Context context, String password) {
        DebugLog.logDebug(TAG, "getDeleteAccountFragment()");
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "TAG_DELETE_ACCOUNT_DIALOG");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_delete_account));
        bundle.putString("description_text",
                context.getString(R.string.dialog_message_delete_account_pin, password));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Shown when backup is tried with an expired account. It has no cancel button, and its tag
     * only hides the dialog on confirm.
     */
    private MessageDialogFragment getExpiredBackupFragment(Context context) {
        DebugLog.logDebug(TAG, "getExpiredBackupFragment()");
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "TAG_EXPIRED_BACKUP_DIALOG");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("title_text",
                context.getString(R.string.dialog_title_no_r2_point_and_backup_contact_fail));
        bundle.putString("description_text",
                context.getString(R.string.dialog_message_no_r2_point_and_backup_contact_fail));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * The restore counterpart of the expired-backup dialog, with the same single button and a tag
     * that only hides it.
     */
    private MessageDialogFragment getExpiredRestoreFragment(Context context) {
        DebugLog.logDebug(TAG, "getExpiredRestoreFragment()");
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "TAG_EXPIRED_RESTORE_DIALOG");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("title_text",
                context.getString(R.string.dialog_title_no_r2_point_and_restore_contact_fail));
        bundle.putString("description_text",
                context.getString(R.string.dialog_message_no_r2_point_and_restore_contact_fail));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Shown after the PIN switch is turned on. Its tag "set_pin_warring_dialog" must match the
     * case in onClickConfirmButton exactly, because that case opens PinCodeActivity to set the
     * code.
     */
    private MessageDialogFragment getSetPinWarningDialogFragment(Context context) {
        DebugLog.logDebug(TAG, "getSetPinWarringDialogFragment()");
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "set_pin_warring_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", getString(R.string.pin_code));
        bundle.putString("description_text", context.getString(R.string.pin_code_setting_warning));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.notification_action_cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Pairing a spare card first needs location permissions: fine plus background location on
     * Android 10 and later, coarse location before that. If they are missing they are requested,
     * and onRequestPermissionsResult calls pairSpareCard once they are granted.
     */
    private void onPairSpareCardItemClick() {
        DebugLog.logDebug(TAG, "onPairSpareR2CardItemClick()");

        // android 10 user: need check ACCESS_FINE_LOCATION and ACCESS_BACKGROUND_LOCATION
        if (WalletUtils.isAndroidQOrLater()) {
            if (checkGroupPermissionsGranted(Constants.FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_LIST)) {
                DebugLog.logDebug(TAG, "onPairSpareR2CardItemClick:already get permission");
                pairSpareCard();
            } else {
                DebugLog.logWarn(TAG, "onPairSpareR2CardItemClick:requesting permission");
                requestGroupPermissions(Constants.FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_LIST, FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_REQUEST);
            }
        } else {
            if (checkGroupPermissionsGranted(Constants.COARSE_LOCATION_PERMISSIONS_LIST)) {
                DebugLog.logDebug(TAG, "onPairSpareR2CardItemClick:not android 10 user, already get permission");
                pairSpareCard();
            } else {
                DebugLog.logWarn(TAG, "onPairSpareR2CardItemClick:not android 10 user, requesting permission");
                requestGroupPermissions(Constants.COARSE_LOCATION_PERMISSIONS_LIST, COARSE_LOCATION_PERMISSIONS_REQUEST);
            }
        }
    }

    /**
     * Picks the next step from the activated device and the cards from
     * getPairedCardTypeDeviceList(false, true). With one card and a card as the activated device,
     * it asks to unpair that card. With two or more, it asks about the first card when the
     * activated device is a card, and otherwise lets the user pick. Otherwise it opens
     * SpareKeyActivity.
     */
    private void pairSpareCard() {
        DebugLog.logDebug(TAG, "pairSpareR2Card()");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "pairSpareR2Card: activity is null or finishing");
            return;
        }

        KeyDeviceItem activityDevice = KeyDeviceManager.getInstance().getActivatedKeyDevice();
        KeyDeviceItem[] pairKeyList  = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(false, true);

        // For example, one listed card with a non-card activated device fails this check and also
        // the two-or-more check, so SpareKeyActivity opens for pairing.
        if ((pairKeyList.length == 1) && (activityDevice.isCardType())) {
            showSpareKeyUnpairDialog(pairKeyList[0].name);
            return;
        }

        if (pairKeyList.length >= 2) {
            if (activityDevice.isCardType()) {
                showSpareKeyUnpairDialog(pairKeyList[0].name);
                return;
            }

            RemoveKeyCallback callback = new RemoveKeyCallback() {
                @Override
                public void onKeySelected(String keyName) {
                    //show dialog
                    showSpareKeyUnpairDialog(keyName);
                }
            };
            // The picker is opened with the literal 11, and the chosen name goes to
            // showSpareKeyUnpairDialog.
            SwitchboardManager.getInstance(getContext()).showRemoveKeyDialog(11, callback);
        } else {
            Intent spareKeyIntent = new Intent(getActivity(), SpareKeyActivity.class);
            activity.startActivity(spareKeyIntent);
        }
    }

    /**
     * Uses DIALOG_TYPE_UNPAIR_WITH_CANCEL and DIALOG_STATUS_ASK_SPARE_KEY_UNPAIR;
     * handleDialogConfirm rewrites that pair into the common unpair flow.
     */
    private void showSpareKeyUnpairDialog(String removeKeyName) {

        if (spareKeyPresenter != null) {
            spareKeyPresenter.showDialog(DIALOG_TYPE_UNPAIR_WITH_CANCEL,
                    DIALOG_STATUS_ASK_SPARE_KEY_UNPAIR,
                    removeKeyName,
                    spareKeyListener);
        }
    }

    /**
     * Creates a new dialog on every call and keeps no reference to it. Its negative button only
     * logs, and, as with any AlertDialog button, pressing it also closes the dialog.
     */
    private void showCloudSyncProgressDialog() {
        DebugLog.logDebug(TAG, "showSyncGoogleCloudProgressDialog()");

        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "showSyncGoogleCloudProgressDialog: activity is null or finishing");
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("Sync To Cloud");
        progressDialog.setMessage("sync all data to the cloud, please wait..");
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        Log.i(TAG, "onClick");
                    }
                });

        progressDialog.show();
    }

    /**
     * Shows the activated-card prompt; on confirm, handleDialogConfirm maps
     * DIALOG_STATUS_ASK_UNPAIR_ACTIVATED_CARD onto DIALOG_STATUS_ASK_UNPAIR.
     */
    private void showCardUnpairPrompt(String removeKeyName) {
        if (lostFoundPresenter != null) {
            lostFoundPresenter.showDialog(DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL,
                    DIALOG_STATUS_ASK_UNPAIR_ACTIVATED_CARD,
                    removeKeyName,
                    lostFoundListener);
        }
    }

    /**
     * The name, or the message passed in its place, becomes params on confirm, and
     * handleDialogConfirm takes the first word as the key name.
     */
    private void showCardRemoveConfirm(String removeKeyName) {
        if (lostFoundPresenter != null) {
            lostFoundPresenter.showDialog(DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL,
                    DIALOG_STATUS_ASK_UNPAIR,
                    removeKeyName,
                    lostFoundListener);
        }
    }

    /**
     * Results of intents started by this fragment, such as the authorization intent in
     * onAuthRequired, arrive here; they are logged and passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the back view is registered with this listener, in initViews, and it finishes the host
     * activity.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back) {
            finishHostActivity();

        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The adapter's id is the ToolboxItem type, so rows are routed by type whatever their
        // position in the current build.
        int type = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(TAG, "onItemClick(): index = %d", type);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        switch (type) {

            // Backup needs an account that has not expired and the GET_ACCOUNTS permission. Once
            // both hold, any pending backup or restore notification is cancelled, and the question
            // dialog is shown: the choose-account variant when no account is saved, the plain one
            // otherwise.
            case ITEM_SYNC_TO_GOOGLE_CLOUD: {
                Log.i(TAG, "ITEM_SYNC_TO_GOOGLE_CLOUD: client connected: " + googleApiClient.isConnected()
                        + ", progress type: " + progressType);
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null && expiredTimeInfo.isExpired(true)) {
                    showDialogFragment(getExpiredBackupFragment(getContext()));
                    return;
                }

                if (checkSinglePermissionGranted(Manifest.permission.GET_ACCOUNTS)) {
                    NotificationHelper.getInstance(getContext()).cancelBackupRestoreNotificationOnR2();

                    if (googlePresenter != null) {
                        if (SharedPrefManager.getInstance(getContext()).loadGoogleAccountName() == null) {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_BACKUP_CHOOSE_ACCOUNT,
                                    "backup",
                                    googleListener);
                        } else {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_BACKUP,
                                    "backup",
                                    googleListener);
                        }
                    }
                } else {
                    // Denied here, the same dialog logic runs later from
                    // onRequestPermissionsResult under GET_ACCOUNTS_BACKUP_PERMISSIONS_REQUEST.
                    requestSinglePermission(Manifest.permission.GET_ACCOUNTS,
                            GET_ACCOUNTS_BACKUP_PERMISSIONS_REQUEST);
                }
                break;
            }
            // Restore follows the same steps as backup, with the restore dialogs and
            // GET_ACCOUNTS_RESTORE_PERMISSIONS_REQUEST.
            case ITEM_RESTORE_FROM_GOOGLE_CLOUD: {
                Log.i(TAG, "ITEM_RESTORE_FROM_GOOGLE_CLOUD: client connected: " + googleApiClient.isConnected()
                        + ", progress type: " + progressType);
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null && expiredTimeInfo.isExpired(true)) {
                    showDialogFragment(getExpiredRestoreFragment(getContext()));
                    return;
                }

                if (checkSinglePermissionGranted(Manifest.permission.GET_ACCOUNTS)) {
                    NotificationHelper.getInstance(getContext()).cancelBackupRestoreNotificationOnR2();

                    if (googlePresenter != null) {
                        if (SharedPrefManager.getInstance(getContext()).loadGoogleAccountName() == null) {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_RESTORE_CHOOSE_ACCOUNT,
                                    "restore",
                                    googleListener);
                        } else {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_RESTORE,
                                    "restore",
                                    googleListener);
                        }
                    }
                } else {
                    requestSinglePermission(Manifest.permission.GET_ACCOUNTS,
                            GET_ACCOUNTS_RESTORE_PERMISSIONS_REQUEST);
                }
                break;
            }
            case ITEM_CHANGE_PIN_CODE:
                // A tap on the row clicks its switch, which fires the checked-change listener set
                // by the adapter and so toggles the PIN setting.
                View switch_button = view.findViewById(R.id.switches_button);

                if (switch_button != null)
                    switch_button.performClick();
                break;
            case ITEM_VIEW_WEBMAIL:
                Intent intentViewWebmail = new Intent(getActivity(), WebViewActivity.class);
                intentViewWebmail.putExtra("extra_webpage_url", webMailUrl);
                DebugLog.logDebugIfEnabled(TAG, "start WebView url = " + webMailUrl);
                activity.startActivity(intentViewWebmail);
                FabricEvents.webMailInEvent();
                break;
            case ITEM_PAIR_SPARE_R2_CARD:
                onPairSpareCardItemClick();
                break;
            case ITEM_DEVICE_UNPAIR: {
                KeyDeviceManager.getInstance().getActivatedKeyDevice();

                KeyDeviceItem[] cardList = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(false, true);
                Set strSet = SharedPrefManager.getInstance().loadMyPairedCardList();
                // The saved card set must be non-empty before any candidates are counted; if it is
                // empty, the click only logs.
                if (strSet == null || strSet.isEmpty()) {
                    DebugLog.logError(TAG, "No spare key to unpair. Discard??");
                    break;
                }

                DebugLog.logDebug(TAG, "getMyPairedCardString: sets.size = " + strSet.size());
                String[] strArray = (String[]) strSet.toArray(new String[strSet.size()]);

                ArrayList<MyCardPairResponse.Card> unusedList = KeyDeviceManager.getInstance().containUnusedCard();

                // Counts unused cards plus listed cards. For example, one unused card and one
                // listed card gives 2, so the picker opens with the literal 12. Exactly one
                // candidate goes straight to the confirm dialog, and zero does nothing.
                if ((unusedList.size() + cardList.length) > 1) {
                    RemoveKeyCallback callback = new RemoveKeyCallback() {

                        @Override
                        public void onKeySelected(String keyName) {
                            //show dialog
                            showCardRemoveConfirm(keyName);
                        }
                    };
                    SwitchboardManager.getInstance(getContext()).showRemoveKeyDialog(12, callback);
                } else if ((unusedList.size() + cardList.length) == 1) {
                    if (unusedList.size() == 1) {
                        // For a single unused card, the formatted message itself is passed where
                        // the other paths pass a key name; handleDialogConfirm later uses its
                        // first word.
                        String descripton = getString(R.string.dialog_message_unused_r2_card, unusedList.get(0).name);
                        showCardRemoveConfirm(descripton);
                        return;
                    } else if (cardList.length == 1) {
                        showCardRemoveConfirm(cardList[0].name);
                        return;
                    }
                }
                break;
            }
            case ITEM_LAST_ACTIVE_R2_CARD_UNPAIR: {
                // Uses getPairedCardTypeDeviceList(true, true) and prompts only when it returns
                // exactly one card.
                KeyDeviceItem[] cardList = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(true, true);
                if (cardList.length == 1) {
                    showCardUnpairPrompt(cardList[0].name);
                }
                break;
            }
            case ITEM_ABOUT:
                Intent intentAbout = new Intent(getActivity(), AboutActivity.class);
                activity.startActivity(intentAbout);
                break;
            case ITEM_R2_PORTAL_LOGIN:
                Intent intent = new Intent(getContext(), PinCodeActivity.class);
                // The state extra tells PinCodeActivity to set the portal PIN; it is started from
                // the fragment.
                intent.putExtra("extra_pin_code_state", "STATE_SET_R2_PORTAL_PIN_CODE");
                startActivity(intent);
                break;
            case ITEM_USER_TOKEN_RESTORE:
                FabricEvents.trustedContactEntryEvent();
                Intent mUserTokenVipRestoreAcitiviyIntent = new Intent(getContext(), UserTokenVipRestoreActivity.class);
                getContext().startActivity(mUserTokenVipRestoreAcitiviyIntent);
                break;
            case REQUEST_DELETE_R9_CLOUD_ACCOUNT:
                // A non-empty token means a request is in flight or a password is waiting, so a
                // repeated click returns here.
                if (!TextUtils.isEmpty(pendingDeleteToken)) {
                    return;
                }
                pendingDeleteToken = "block double click";
                RubyCloudApi.getInstance().requestDeleteR9UserTokenAccount(new Callback.DefaultCallback() {
                    // Not an override: onSucceeded below casts its result and delegates here. A
                    // null result or an empty password returns without showing a dialog.
                    public void onDeleteAccountResult(DeleteR2AccountResp result) {
                        DebugLog.logInfo(TAG, "requestDeleteR9UserTokenAccount: onSucceeded()");
                        if (result == null || TextUtils.isEmpty(result.password)) {
                            return;
                        }

                        // The dialog is shown before the password is stored; its confirm, in
                        // onClickConfirmButton, reads pendingDeleteToken.
                        showDialogFragment(getDeleteAccountFragment(getContext(), result.password));
                        pendingDeleteToken = result.password;
                    }

                    @Override
                    public void onFailed(RestfulError mRestError) {
                        DebugLog.logError(TAG, "requestDeleteR9UserTokenAccount: onFailed()");
                        // Reset first so that a later click can request deletion again.
                        pendingDeleteToken = "";
                        if (mRestError != null) {
                            DebugLog.logError(TAG, "requestDeleteR9UserTokenAccount, error= " + mRestError.getMessage());
                            String title = getString(R.string.dialog_title_delete_account);
                            String message = getString(R.string.dialog_message_delete_account_pin_fail,
                                    Integer.valueOf(mRestError.getErrorCode()));
                            createGenericFailDialog(mRestError, title, message);
                        }
                    }

                    @Override
                    public void onSucceeded(Object result) {
                        onDeleteAccountResult((DeleteR2AccountResp) result);
                    }
                });
                break;
            case ITEM_TEST_CRASH:
                // Tapping a row of this type throws on purpose and crashes the app.
                throw new RuntimeException("Test Crash");
            default:
                break;
        }
    }

    /**
     * Only the portal row has a long-click action: it shares the home URL through a chooser, after
     * checking for a sign-up contact and a non-empty URL. Returns true, consuming the long press,
     * whenever the activity is available, even when no action runs.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        int type = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(TAG, "onItemLongClick(): index = %d", type);
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        switch (type) {
            case ITEM_R2_PORTAL_LOGIN:
                ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
                if (contact == null) {
                    DebugLog.logError(TAG, "share R2 portal PIN: selfContact is null");
                    break;
                }

                String sharedUrl = WebUrlHelper.getHomeUrl();
                if (TextUtils.isEmpty(sharedUrl)) {
                    DebugLog.logError(TAG, "share R2 portal PIN: share_url is null");
                    break;
                }

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedUrl);
                shareIntent.setType("text/plain");

                String title = getString(R.string.r2_portol_url_share_by_other_app);
                shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                startActivity(Intent.createChooser(shareIntent, null));
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "onRequestPermissionsResult: requestCode = %d", requestCode);
        Context context = ApplicationContextHelper.getInstance().getContext();
        Activity activity = getActivity();
        // Denials are found by checking the current permission state of each requested permission
        // rather than by reading grantResults.
        List deniedPermissions = Collections.synchronizedList(new ArrayList<>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission);
            }
        }

        // For all four codes, any denial sends the user to the app settings and finishes the host
        // activity. If everything was granted, the action resumes: the backup or restore dialog,
        // or pairSpareCard.
        switch (requestCode) {
            case GET_ACCOUNTS_BACKUP_PERMISSIONS_REQUEST:
                if (deniedPermissions.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    NotificationHelper.getInstance(getContext()).cancelBackupRestoreNotificationOnR2();
                    if (googlePresenter != null) {
                        if (SharedPrefManager.getInstance(getContext()).loadGoogleAccountName() == null) {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_BACKUP_CHOOSE_ACCOUNT,
                                    "backup",
                                    googleListener);
                        } else {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_BACKUP,
                                    "backup",
                                    googleListener);
                        }
                    }
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            case GET_ACCOUNTS_RESTORE_PERMISSIONS_REQUEST:
                if (deniedPermissions.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    NotificationHelper.getInstance(getContext()).cancelBackupRestoreNotificationOnR2();
                    if (googlePresenter != null) {
                        if (SharedPrefManager.getInstance(getContext()).loadGoogleAccountName() == null) {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_RESTORE_CHOOSE_ACCOUNT,
                                    "restore",
                                    googleListener);
                        } else {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    DIALOG_STATUS_ASK_RESTORE,
                                    "restore",
                                    googleListener);
                        }
                    }
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            case COARSE_LOCATION_PERMISSIONS_REQUEST:
                DebugLog.logDebug(TAG, "onRequestPermissionsResult: COARSE_LOCATION_PERMISSIONS_REQUEST");
                if (deniedPermissions.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    pairSpareCard();
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            case FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_REQUEST:
                DebugLog.logDebug(TAG, "onRequestPermissionsResult: FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_REQUEST");
                if (deniedPermissions.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    pairSpareCard();
                } else {
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedPermissions.size());
                    openAppSettings();
                    if (activity != null && !activity.isFinishing()) {
                        activity.finish();
                    } else {
                        DebugLog.logError(TAG, "onRequestPermissionsResult: activity is null or finishing");
                    }
                }
                break;
            default:
                // Codes not raised by this class go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * The fragment's own connection callback on the shared client. For a sync it shows the sync
     * dialog, schedules its dismissal after 3000 ms and writes the data files. For a restore it
     * shows the restore dialog and starts the helper's restore. With PROGRESS_TYPE_DEFAULT it does
     * nothing.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "onConnected: mProgressType = " + progressType);
        if (progressType == PROGRESS_TYPE_SYNC) {
            getSyncProgressDialog().show();
            messageHandler.sendEmptyMessageDelayed(MSG_CLOUD_SYNC_PROCESS_DELAY, 3000L);
            saveDataAsFiles();
        } else if (progressType == PROGRESS_TYPE_RESTORE){
            getRestoreProgressDialog().show();
            restoreFromCloud(GoogleDriveHelper.getInstance(getActivity()).getClient());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "onConnectionSuspended: return int = " + cause);
    }

    /**
     * A null result is logged and ignored. A resolvable failure starts resolution with
     * CLOUD_DRIVE_CONNECT_REQUEST_CODE; any other failure shows the Play services error dialog.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        DebugLog.logInfo(TAG, "onConnectionFailed()");

        if (result == null) {
            DebugLog.logError(TAG, "connectionResult is should not be null");
            return;
        }
        if (result.hasResolution()) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "showGoogleUserDialog(): activity is null or finishing");
                return;
            }

            try {
                result.startResolutionForResult(getActivity(), CLOUD_DRIVE_CONNECT_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), getActivity(), 0).show();
        }
    }

    /**
     * Only logs when the activity is missing or finishing; callers continue either way.
     */
    private void checkActivityState() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "activity is null or finishing");
        }
    }

    /**
     * Called with the key readiness state. It updates keyReady, and a not-ready result cancels any
     * running Drive backup or restore, which cancelBackupRestore ignores when none is running.
     */
    @Override
    public void onBooleanResult(Boolean ready) {
        Log.i(TAG, "onKeyReady() bReady: " + ready);

        keyReady = ready;
        checkActivityState();

        if (!ready) {
            cancelBackupRestore();
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Delegates with a null value, so every tag is handled in one place.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String value) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);

        switch (tag) {
            case "TAG_DELETE_ACCOUNT_DIALOG":
                // The dialog is hidden before the token is checked. With no stored password
                // nothing opens; otherwise PinCodeActivity starts in delete-account mode with the
                // password as an extra.
                hideDialog();
                if (TextUtils.isEmpty(pendingDeleteToken)) {
                    return;
                }

                Intent intent = new Intent(getContext(), PinCodeActivity.class);
                intent.putExtra("extra_pin_code_state", "STATE_DELETE_ACCOUNT_PIN_CODE");
                intent.putExtra("extra_delete_account_pin_code_state", pendingDeleteToken);
                startActivity(intent);
                break;
            case "TAG_EXPIRED_BACKUP_DIALOG":
            case "TAG_EXPIRED_RESTORE_DIALOG":
                hideDialog();
                break;
            case "set_pin_warring_dialog":
                // Confirming the PIN warning opens PinCodeActivity so the user sets a code, since
                // the switch listener has already enabled PIN use.
                Intent setPinCodeIntent = new Intent(getContext(), PinCodeActivity.class);
                setPinCodeIntent.putExtra("extra_pin_code_state", "STATE_SET_PASS_CODE");
                startActivity(setPinCodeIntent);
                hideDialog();
                break;
            default:
                hideDialog();
                break;
        }
    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        // Redraws the rows, hides the dialog and clears the pending delete token, so a cancelled
        // deletion can be requested again.
        toolboxAdapter.notifyDataSetChanged();
        hideDialog();

        pendingDeleteToken = "";
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /********************** GOOGLE **********************/
    private void restoreFromCloud(GoogleApiClient client) {
        // Restores through GoogleDriveHelper with the given client and restoreFileCallback.
        // Without an activity it only logs, because the helper is obtained from the activity.
        Log.i(TAG, "restoreFromCloud()");

        Activity activity = getActivity();
        if (activity == null) {
            DebugLog.logWarn(TAG, "restoreFromCloud: activity should not be null");
            return;
        }

        GoogleDriveHelper helper = GoogleDriveHelper.getInstance(activity);
        helper.restore(client, restoreFileCallback);
    }

    private void saveDataAsFiles() {
        // Writing the files runs on BackgroundExecutor, off the thread that called onConnected.
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                Log.i(TAG, "saveDataAsFiles()");

                Activity activity = getActivity();
                if (activity == null) {
                    DebugLog.logWarn(TAG, "saveDataAsFiles: activity should not be null");
                    return;
                }

                String accountFilePath = activity.getFilesDir().getPath() + "/secretFiles/accounts.txt";

                List<VoiceEntry> entries = new ArrayList<>();

                // The entry list given to every helper holds the domain key, when one is stored,
                // followed by the sign-up contact. Each public key is converted from hex with
                // DataUtil.
                DomainKeyItem domainKeyItem = SharedPrefManager.getInstance(activity).getDomainKey();
                if (domainKeyItem != null) {
                    VoiceEntry domainEntry = new VoiceEntry(domainKeyItem.getUID(), "domain", DataUtil.hexStringToBytes(domainKeyItem.getPublicKey()));
                    entries.add(domainEntry);
                }

                ContactShortcut contactShortcut = SharedPrefManager.getInstance(activity).loadSignUpContact();
                VoiceEntry userEntry = new VoiceEntry(contactShortcut.getUid(), contactShortcut.getUsername(), DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));
                entries.add(userEntry);


                AccountSyncHelper accountSyncHelper = new AccountSyncHelper(activity);
                LogSyncHelper logSyncHelper = new LogSyncHelper(activity);
                WebSyncHelper webSyncHelper = new WebSyncHelper(activity);
                GroupSyncHelper groupSyncHelper = new GroupSyncHelper(activity);

                try {
                    // The four helpers write accounts, logs, webs and groups under
                    // filesDir/secretFiles, each reporting through fileSyncListener. An exception
                    // stops the remaining writes and is logged.
                    accountSyncHelper.saveAsFile(accountFilePath, entries, fileSyncListener);
                    logSyncHelper.saveAsFile(activity.getFilesDir().getPath() + "/secretFiles/logs.txt", entries, fileSyncListener);
                    webSyncHelper.saveAsFile(activity.getFilesDir().getPath() + "/secretFiles/webs.txt", entries, fileSyncListener);
                    groupSyncHelper.saveAsFile(activity.getFilesDir().getPath() + "/secretFiles/groups.txt", entries, fileSyncListener);
                } catch (Exception exception) {
                    Log.w(TAG, Log.getStackTraceString(exception));
                }
            }
        });
    }

    /**
     * The Drive backup preparation: encrypt contacts, then groups; on success show the processing
     * dialog and call googleBackup. Either failure shows DIALOG_STATUS_BACKUP_GOOGLE_ERROR. A
     * missing file is only logged, so the earlier processing dialog stays up.
     */
    private void encryptContactAndGroupToFile() {
        Log.d(TAG, "encryptContactAndGroupToFile()");
        SwitchboardManager.getInstance(getContext()).encryptContactToFile(new OnContactToJsonFileCallback() {
            @Override
            public void onSucceeded(String filePath) {
                DebugLog.logDebug(TAG, "encryptContactToFile success");
                GroupManager.getInstance(getContext()).encryptGroupToFile(new OnContactToJsonFileCallback() {
                    @Override
                    public void onSucceeded(String groupFilePath) {
                        DebugLog.logDebug(TAG, "encryptGroupToFile success");

                        if (googlePresenter == null) {
                            googlePresenter = new LostFoundDialogPresenter();
                            googlePresenter.setFragmentManager(getFragmentManager());
                        }
                        googlePresenter.dismissDialog();
                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                DIALOG_STATUS_BACKUP_DOMAIN_PROCESSING,
                                null,
                                googleListener);
                        googleBackup();
                    }

                    @Override
                    public void onFailed() {
                        DebugLog.logError(TAG, "encryptGroupToFile failed");

                        if (googlePresenter == null) {
                            googlePresenter = new LostFoundDialogPresenter();
                            googlePresenter.setFragmentManager(getFragmentManager());
                        }
                        googlePresenter.dismissDialog();
                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                                null,
                                googleListener);
                    }

                    @Override
                    public void onFileNotExist() {
                        Log.e(TAG, "Restore encryptGroupToFile() file not exist ");
                    }
                });
            }

            @Override
            public void onFailed() {
                DebugLog.logError(TAG, "encryptContactToFile failed");

                if (googlePresenter == null) {
                    googlePresenter = new LostFoundDialogPresenter();
                    googlePresenter.setFragmentManager(getFragmentManager());
                }
                googlePresenter.dismissDialog();
                googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                        DIALOG_STATUS_BACKUP_GOOGLE_ERROR,
                        null,
                        googleListener);
            }

            @Override
            public void onFileNotExist() {
                Log.e(TAG, "Restore encryptContactToFile() file not exist ");
            }
        });
    }

    /**
     * Marks the operation as a backup before starting, so onBooleanResult(false) can cancel it
     * mid-upload. The listener's onSuccess and onFailed reset the state and show or store the
     * result.
     */
    private void googleBackup() {
        Log.d(TAG, "googleBackup()");

        FabricEvents.googleBackupEvent();

        operationState = ACTION_GOOGLE_BACKUP;
        driveBackupManager.setCredential(credential);
        driveBackupManager.startUpload(credential, new TaskListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "Backup onFinished()");

                if (googlePresenter == null) {
                    googlePresenter = new LostFoundDialogPresenter();
                    googlePresenter.setFragmentManager(getFragmentManager());
                }
                googlePresenter.dismissDialog();
                if (resumeState == 2) {
                    googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                            DIALOG_STATUS_BACKUP_SUCCEED,
                            null,
                            googleListener);
                } else {
                    pendingResultCode = DIALOG_STATUS_BACKUP_SUCCEED;
                }
                resetOperationState();
            }

            @Override
            public void onProgress(float percent) {
                Log.d(TAG, "Backup onProgressing() " + percent);

                // Converts a fraction to a displayed percent minus one, never below 0. For
                // example, 0.5 gives 49, 1.0 gives 99 and 0.0 gives -1, shown as 0. The update
                // runs through runOnUiThread, whichever thread reports the progress.
                final int fPercent = (int)(percent * 100.0F) - 1;
                if (googlePresenter != null) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                googlePresenter.updateProgressText(Math.max(fPercent, 0));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Log.d(TAG, "Backup onFailed()");

                resetOperationState();
                if (googlePresenter == null) {
                    googlePresenter = new LostFoundDialogPresenter();
                    googlePresenter.setFragmentManager(getFragmentManager());
                }
                googlePresenter.dismissDialog();
                if (resumeState == 2) {
                    googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                            DIALOG_STATUS_BACKUP_FAIL,
                            null,
                            googleListener);
                } else {
                    pendingResultCode = DIALOG_STATUS_BACKUP_FAIL;
                }
            }

            // The upload needs user consent. The processing dialog is dismissed and the
            // exception's intent is started from the fragment with RC_GOOGLE_AUTHORIZATION;
            // operationState is not reset here.
            @Override
            public void onAuthRequired(UserRecoverableAuthIOException e) {
                Log.d(TAG, "Backup onFailed() UserRecoverableAuthIOException");

                awaitingActivityResult = true;
                if (googlePresenter == null) {
                    googlePresenter = new LostFoundDialogPresenter();
                    googlePresenter.setFragmentManager(getFragmentManager());
                }
                googlePresenter.dismissDialog();
                startActivityForResult(e.getIntent(), RC_GOOGLE_AUTHORIZATION);
            }
        });
    }

    /**
     * The Drive restore: marks the operation, downloads with the credential, then decrypts
     * contacts and groups. The status shown or stored on each outcome mirrors the S3 restore
     * above.
     */
    private void googleRestore() {
        Log.d(TAG, "googleRestore()");
        FabricEvents.googleRestoreEvent();
        operationState = ACTION_GOOGLE_RESTORE;
        driveBackupManager.setCredential(credential);
        driveBackupManager.startDownload(credential, new TaskListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess() {
                Log.d(TAG, "Restore onFinished()");

                SwitchboardManager.getInstance().decryptFileToContact(new OnContactToJsonFileCallback() {
                    @Override
                    public void onSucceeded(String filePath) {
                        Log.d(TAG, "Restore onFinished, decryptFileToContact onSucceeded");

                        GroupManager.getInstance(getContext()).decryptFileToGroup(new OnContactToJsonFileCallback() {
                            @Override
                            public void onSucceeded(String groupFilePath) {
                                Log.d(TAG, "Restore onFinished, decryptFileToGroup onSucceeded");

                                if (googlePresenter == null) {
                                    googlePresenter = new LostFoundDialogPresenter();
                                    googlePresenter.setFragmentManager(getFragmentManager());
                                }
                                googlePresenter.dismissDialog();
                                if (resumeState == 2) {
                                    googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                            12,
                                            null,
                                            googleListener);
                                } else {
                                    pendingResultCode = 12;
                                }

                                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                ArrayList userLists = WalletUtils.splitDifferentDomainContacts(getContext());
                                if (userLists.size() > 0) {
                                    RubyCloudManager.getInstance().getUserKeys(userLists, new Callback.GetKeysCallback() {
                                        @Override
                                        public void onSucceeded(Key[] userKeys) {
                                            DebugLog.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                        }

                                        @Override
                                        public void onFailed(RestfulError mRestError) {
                                            DebugLog.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                        }
                                    });
                                } else {
                                    DebugLog.logDebug(TAG, "Restore onFinished, decryptFileToGroup onSucceeded, userLists is empty, return");
                                }
                            }

                            @Override
                            public void onFailed() {
                                Log.e(TAG, "Restore onFinished, decryptFileToGroup onFailed");

                                if (googlePresenter == null) {
                                    googlePresenter = new LostFoundDialogPresenter();
                                    googlePresenter.setFragmentManager(getFragmentManager());
                                }
                                googlePresenter.dismissDialog();
                                if (resumeState == 2) {
                                    googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                            12,
                                            null,
                                            googleListener);
                                } else {
                                    pendingResultCode = 12;
                                }

                                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                ArrayList userLists = WalletUtils.splitDifferentDomainContacts(getContext());
                                if (userLists.size() > 0) {
                                    RubyCloudManager.getInstance().getUserKeys(userLists, new Callback.GetKeysCallback() {
                                        @Override
                                        public void onSucceeded(Key[] userKeys) {
                                            DebugLog.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                        }

                                        @Override
                                        public void onFailed(RestfulError mRestError) {
                                            DebugLog.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                        }
                                    });
                                } else {
                                    DebugLog.logDebug(TAG, "Restore onFinished, decryptFileToGroup onSucceeded, userLists is empty, return");
                                }
                            }

                            @Override
                            public void onFileNotExist() {
                                Log.e(TAG, "Restore onFinished, decryptFileToGroup onFileNotExist");

                                if (googlePresenter == null) {
                                    googlePresenter = new LostFoundDialogPresenter();
                                    googlePresenter.setFragmentManager(getFragmentManager());
                                }
                                googlePresenter.dismissDialog();
                                if (resumeState == 2) {
                                    googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                            12,
                                            null,
                                            googleListener);
                                } else {
                                    pendingResultCode = 12;
                                }

                                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, null);
                                ArrayList userLists = WalletUtils.splitDifferentDomainContacts(getContext());
                                if (userLists.size() > 0) {
                                    RubyCloudManager.getInstance().getUserKeys(userLists, new Callback.GetKeysCallback() {
                                        @Override
                                        public void onSucceeded(Key[] userKeys) {
                                            DebugLog.logDebug(TAG, "Restore onFinished, getUserKeys onSucceeded()");
                                        }

                                        @Override
                                        public void onFailed(RestfulError mRestError) {
                                            DebugLog.logError(TAG, "Restore onFinished, getUserKeys onFailed()");
                                        }
                                    });
                                } else {
                                    DebugLog.logDebug(TAG, "Restore onFinished, decryptFileToGroup onSucceeded, userLists is empty, return");
                                }
                            }
                        });

                        // Reset right after starting the group decrypt, without waiting for its
                        // callbacks, so the Drive operation counts as finished once contacts are
                        // decrypted.
                        resetOperationState();
                    }

                    @Override
                    public void onFailed() {
                        Log.e(TAG, "Restore onFinished, decryptFileToContact onFileNotExist");

                        if (googlePresenter == null) {
                            googlePresenter = new LostFoundDialogPresenter();
                            googlePresenter.setFragmentManager(getFragmentManager());
                        }
                        googlePresenter.dismissDialog();
                        if (resumeState == 2) {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    18,
                                    null,
                                    googleListener);
                        } else {
                            pendingResultCode = 18;
                        }
                    }

                    @Override
                    public void onFileNotExist() {
                        Log.e(TAG, "Restore onFinished, decryptFileToContact onFailed");

                        if (googlePresenter == null) {
                            googlePresenter = new LostFoundDialogPresenter();
                            googlePresenter.setFragmentManager(getFragmentManager());
                        }
                        googlePresenter.dismissDialog();
                        if (resumeState == 2) {
                            googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                    19,
                                    null,
                                    googleListener);
                        } else {
                            pendingResultCode = 19;
                        }
                    }
                });
            }

            @Override
            public void onProgress(float percent) {
                Log.d(TAG, "Restore onProgressing() " + percent);

                final int fPercent = (int)(percent * 100.0F) - 1;
                if (googlePresenter != null) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                googlePresenter.updateProgressText(Math.max(fPercent, 0));
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailed(int errCode, String errMessage) {
                Log.d(TAG, "Restore onFailed()");
                resetOperationState();

                if (googlePresenter == null) {
                    googlePresenter = new LostFoundDialogPresenter();
                    googlePresenter.setFragmentManager(getFragmentManager());
                }
                googlePresenter.dismissDialog();
                if (resumeState == 2) {
                    // A failed download with errCode 3 gets DIALOG_STATUS_RESTORE_NETWORK_ERROR;
                    // every other code gets DIALOG_STATUS_RESTORE_FAIL.
                    if (errCode == 3) {
                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                DIALOG_STATUS_RESTORE_NETWORK_ERROR,
                                null,
                                googleListener);
                    } else {
                        googlePresenter.showDialog(DIALOG_TYPE_COMMON_WITH_CANCEL,
                                DIALOG_STATUS_RESTORE_FAIL,
                                null,
                                googleListener);
                    }
                } else {
                    if (errCode == 3) {
                        pendingResultCode = DIALOG_STATUS_RESTORE_NETWORK_ERROR;
                    } else {
                        pendingResultCode = DIALOG_STATUS_RESTORE_FAIL;
                    }
                }
            }

            // Like backup: dismiss the dialog and start the consent intent with
            // RC_GOOGLE_AUTHORIZATION, leaving operationState as it is.
            @Override
            public void onAuthRequired(UserRecoverableAuthIOException e) {
                Log.d(TAG, "Restore onFailed() UserRecoverableAuthIOException");

                awaitingActivityResult = true;
                if (googlePresenter == null) {
                    googlePresenter = new LostFoundDialogPresenter();
                    googlePresenter.setFragmentManager(getFragmentManager());
                }
                googlePresenter.dismissDialog();
                startActivityForResult(e.getIntent(), RC_GOOGLE_AUTHORIZATION);
            }
        });
    }

    /**
     * Does nothing outside a backup or restore. Otherwise it cancels the Drive tasks with the
     * current credential, posts a notification carrying the operation code, and returns to
     * ACTION_DEFAULT.
     */
    private void cancelBackupRestore() {
        Log.d(TAG, "cancelBackupRestore()");

        if (operationState == ACTION_DEFAULT) {
            Log.d(TAG, "cancelBackupRestore() not in backup or restore status");
            return;
        }

        driveBackupManager.setCredential(credential);
        driveBackupManager.cancelTasks();
        NotificationHelper.getInstance(getContext()).showBackupRestoreNotificationOnR2(operationState);
        operationState = ACTION_DEFAULT;
    }

    /**
     * The single place that clears operationState; completion, failure and cancel paths call it.
     */
    private void resetOperationState() {
        DebugLog.logDebug(TAG, "resetGoogleOption()");

        operationState = ACTION_DEFAULT;
    }

    /**
     * Renders toolboxItems by position. The id of each row is its item type, so clicks route by
     * type, and each row view keeps its child views in a ViewHolder stored as the view's tag.
     */
    private class ToolboxAdapter extends BaseAdapter {
        private Context context;

        public ToolboxAdapter(Context context) {
            this.context = context;
        }

        @Override
        public ToolboxItem getItem(int position) {
            return (ToolboxItem) toolboxItems.get(position);
        }

        @Override
        public int getCount() {
            return toolboxItems.size();
        }

        @Override
        public long getItemId(int position) {
            return ((ToolboxItem) toolboxItems.get(position)).getType();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ToolboxItem item = (ToolboxItem) toolboxItems.get(position);
            int layoutId = item.getLayoutId();
            // A recycled view is reused without comparing layouts; every row that populateToolbox
            // builds uses list_item_toolbox.
            if (convertView == null) {
                convertView = View.inflate(context, layoutId, null);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.imageContainer = convertView.findViewById(R.id.toolboxImageContainer);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.toolbox_img);
                viewHolder.title = (TextView) convertView.findViewById(R.id.toolbox);
                viewHolder.info = (TextView) convertView.findViewById(R.id.info);
                viewHolder.switchButton = (Switch) convertView.findViewById(R.id.switches_button);
                convertView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            if (holder != null) {
                int iconId = item.getIconId();
                // -1 means no icon, which hides the icon and its container. Every row built in
                // populateToolbox passes -1.
                if (iconId != -1) {
                    holder.icon.setImageResource(iconId);
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.imageContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.icon.setVisibility(View.GONE);
                    holder.imageContainer.setVisibility(View.GONE);
                }

                String title = item.getTitle();
                if (!TextUtils.isEmpty(title)) {
                    holder.title.setText(title);
                    holder.title.setVisibility(View.VISIBLE);
                } else {
                    holder.title.setVisibility(View.GONE);
                }

                String info = item.getInfo();
                // A row titled with the register_user string gets the expiry text appended when
                // expiry info exists and its span text is not empty.
                if (item.getTitle().equals(getResources().getString(R.string.register_user))) {
                    ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(context).loadAccountExpiredDate();
                    if (expiredTimeInfo != null) {
                        String spanExpireTimeInfo = expiredTimeInfo.getSpanExpireTimeInfo();
                        if (!spanExpireTimeInfo.isEmpty()) {
                            info = info + getResources().getString(R.string.expiry_date_description, spanExpireTimeInfo);
                        }
                    }
                }

                if (item.getType() == ITEM_CHANGE_PIN_CODE) {
                    holder.switchButton.setVisibility(View.VISIBLE);
                    // The listener is cleared before setChecked so that setting the state from
                    // PinCodeManager does not trigger setEnablePinCode or the warning dialog
                    // through an earlier listener.
                    holder.switchButton.setOnCheckedChangeListener(null);
                    // PIN state 0 shows the switch off; any other value shows it on.
                    if (pinCodeManager.getPingCodeState() == 0) {
                        holder.switchButton.setChecked(false);
                    } else {
                        holder.switchButton.setChecked(true);
                    }
                } else {
                    holder.switchButton.setVisibility(View.GONE);
                }

                if (item.getType() != ITEM_CHANGE_PIN_CODE) {
                    item.getType();
                }

                // Attached to every row's switch, hidden ones included. Changing it writes the PIN
                // enabled flag, and turning it on also shows the warning dialog whose confirm
                // opens PinCodeActivity.
                holder.switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        pinCodeManager.setEnablePinCode(isChecked);
                        if (isChecked) {
                            Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                showDialogFragment(getSetPinWarningDialogFragment(activity));
                            } else {
                                DebugLog.logWarn(TAG, "setOnCheckedChangeListener: activity is null or finishing");
                            }
                        }
                    }
                });

                // Info text is shown only when it is non-empty; otherwise the info view is hidden
                // so that a recycled row does not keep stale text.
                if (!TextUtils.isEmpty(info)) {
                    if (item.getTitle().equals(getResources().getString(R.string.register_user))) {
                        holder.info.setText(info);
                    } else {
                        holder.info.setText(info);
                    }
                    holder.info.setVisibility(View.VISIBLE);
                } else {
                    View infoView = holder.info;
                    if (infoView != null) {
                        infoView.setVisibility(View.GONE);
                    }
                }
            }
            return convertView;
        }

        /**
         * Caches the child views looked up once per inflated row, so getView does not search the
         * view tree on each bind.
         */
        private class ViewHolder {
            View imageContainer;
            ImageView icon;
            TextView title;
            TextView info;
            Switch switchButton;
        }
    }

    /**
     * An immutable row description. type doubles as the adapter's item id for click routing,
     * iconId -1 means no icon, and info may be null, which hides the subtitle.
     */
    private class ToolboxItem {
        private int type;
        private int iconId;
        private String title;
        private String info;
        private int layoutId;

        public ToolboxItem(int type, int iconId, String title, String info, int layoutId) {
            this.type = type;
            this.iconId = iconId;
            this.title = title;
            this.info = info;
            this.layoutId = layoutId;
        }

        public int getIconId() {
            return iconId;
        }

        public int getType() {
            return type;
        }

        public String getInfo() {
            return info;
        }

        public int getLayoutId() {
            return layoutId;
        }

        public String getTitle() {
            return title;
        }
    }

    /**
     * REQ_CODE_GOOGLE_BACKUP and REQ_CODE_GOOGLE_RESTORE tag GoogleActivity launches, and onPick
     * chooses between them by the request code it receives. RC_GOOGLE_AUTHORIZATION tags
     * resolution and consent intents.
     */
    private static final int REQ_CODE_GOOGLE_BACKUP = 1005;
    private static final int REQ_CODE_GOOGLE_RESTORE = 1006;
    private static final int RC_GOOGLE_AUTHORIZATION = 1001;

    /**
     * Matched in onRequestPermissionsResult. After a grant, the two GET_ACCOUNTS codes reopen the
     * backup or restore dialog, and the two location codes call pairSpareCard.
     */
    private static final int GET_ACCOUNTS_BACKUP_PERMISSIONS_REQUEST = 1107;
    private static final int GET_ACCOUNTS_RESTORE_PERMISSIONS_REQUEST = 1108;
    private static final int COARSE_LOCATION_PERMISSIONS_REQUEST = 1114;
    private static final int FINE_AND_BACKGROUND_LOCATION_PERMISSIONS_REQUEST = 1115;

    /**
     * handleDialogConfirm and googleListener branch on these types. DIALOG_TYPE_UNPAIR_WITH_CANCEL
     * is turned into DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL for the spare-key flow.
     */
    private static final int DIALOG_TYPE_UNPAIR_WITH_YES_CANCEL = 1;
    private static final int DIALOG_TYPE_COMMON_WITH_CANCEL = 2;
    private static final int DIALOG_TYPE_UNPAIR_WITH_CANCEL = 3;

    /**
     * These statuses share one numbering with the bare literals used above (2, 3, 5, 6, 12, 13,
     * 14, 18, 19, 36), so a new constant must avoid those values to keep the switch cases in
     * googleListener and handleDialogConfirm unambiguous.
     */
    public static final int DIALOG_STATUS_ASK_UNPAIR = 1;
    public static final int DIALOG_STATUS_ERROR_UNREACHED = 4;
    public static final int DIALOG_STATUS_ASK_UNPAIR_ACTIVATED_CARD = 6;
    public static final int DIALOG_STATUS_ASK_BACKUP = 7;
    public static final int DIALOG_STATUS_BACKUP_DOMAIN_PROCESSING = 8;
    public static final int DIALOG_STATUS_BACKUP_SUCCEED = 9;
    public static final int DIALOG_STATUS_ASK_RESTORE = 10;
    public static final int DIALOG_STATUS_RESTORE_DOMAIN_PROCESSING = 11;
    public static final int DIALOG_STATUS_BACKUP_FAIL = 15;
    public static final int DIALOG_STATUS_RESTORE_FAIL = 16;
    public static final int DIALOG_STATUS_BACKUP_GOOGLE_ERROR = 17;
    public static final int DIALOG_STATUS_RESTORE_NETWORK_ERROR = 20;
    public static final int DIALOG_STATUS_ASK_SPARE_KEY_UNPAIR = 21;
    public static final int DIALOG_STATUS_ASK_BACKUP_CHOOSE_ACCOUNT = 22;
    public static final int DIALOG_STATUS_ASK_RESTORE_CHOOSE_ACCOUNT = 23;

}
