/*
 * Lets the user pick local media, local documents or X3 files and then sends, shares, saves,
 * downloads or deletes them, with the action chosen by the integer mode in the launching Intent.
 * onCreate reads the mode, dialog tag, contact and group extras and derives the folder paths.
 * onResume builds the fragments for that mode in a ViewPager through setupFileFragments and binds
 * the buttons. Selection changes come back through FileFragmentListener callbacks into
 * setConfirmButtonText, which counts the presenters' selected items to label and enable the
 * buttons. The confirm button starts an asynchronous chain of checkCannotDecryptOut,
 * checkBlockSendFile and confirmation dialogs whose listeners end in sendSelectedFiles,
 * shareSelectedFiles or deleteSelectedFiles, all reading the same presenters and guarded by the
 * sendPending flag.
 */
package bramevio.trueme.newfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesFileItem;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareUrlFile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3FileQuota;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3SecretTuple;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SecureFileManager;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.listener.FileFragmentListener;

import app.filelist.FileGridFragment;
import app.filelist.FileItem;
import app.filelist.FileListFragment;
import app.filelist.FileListView;
import app.filelist.X3FileListFragment;

import app.pager.TitledFragmentPagerAdapter;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;

import app.files.FileManager;
import util.FileUtils;

import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.GsonDeserializer;
import app.util.WalletUtils;

import broadcast.LocalBroadcastHelper;

import com.fiziico.r2.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for selecting media, document and X3 files to show, send, share or delete them.
 */
public class FileModeActivity extends BasePinCodeActivity
        implements View.OnClickListener,
        OnSwitchboardListener,
        ViewPager.OnPageChangeListener{
    /**
     * Log tag built from the shared AppLogger prefix, so every message from this screen carries
     * the same searchable tag.
     */
    static final String TAG = AppLogger.getTagPrefix() + "FileModeActivity";

    /**
     * Dialog tag of a plain send request.
     */
    private static final int DIALOG_DEFAULT_TAG = 2;
    /**
     * Dialog tag of a share request.
     */
    private static final int DIALOG_SHARE_TAG = 31;

    /**
     * Local document list, created in the show, send and local-delete document modes and left null
     * in the others; onDestroy checks it for null before detaching its listener.
     */
    private FileListFragment documentFragment;
    /**
     * List of X3 files, created only in the X3 modes; batchDownloadFiles reads its batch download
     * list, and its presenter becomes documentPresenter, so the shared selection loops read X3
     * selections through that field.
     */
    private X3FileListFragment x3DocumentFragment;
    /**
     * Media grid, created in the show, send and media-delete modes; in every X3 mode it is never
     * built and mediaPresenter stays null.
     */
    private FileGridFragment mediaFragment;
    /**
     * Selection source for the document or X3 list; each collecting loop and setConfirmButtonText
     * checks it for null because media-only modes never assign it.
     */
    private FileListView documentPresenter;
    /**
     * Selection source of the media grid; null in document-only and X3 modes, which every
     * collecting loop allows for by checking before reading selected items.
     */
    private FileListView mediaPresenter;
    /**
     * Peer parsed from the extra_contact_shortcut JSON; it stays null when the extra is missing or
     * does not parse, in which case no folder paths are derived and sendSelectedFiles needs a
     * group to proceed.
     */
    private ContactShortcut contact;
    /**
     * Built from the extra_group_item JSON when that extra is non-empty; a non-empty group id
     * switches fileSelectMode to 1 and makes sends target the group's members plus the signed-up
     * user.
     */
    private GroupItem group;
    /**
     * Folder of the contact's stored media, used by the show and media-delete grids; it stays null
     * without a contact.
     */
    private String mediaPath = null;
    /**
     * Folder of the contact's stored documents, used by the show and document-delete lists; it
     * stays null without a contact.
     */
    private String documentPath = null;
    /**
     * X3 folder of the signed-up user, listed by the X3 delete, decrypt-out, group-upload and
     * X3-to-group modes.
     */
    private String selfX3Path = null;
    private String groupX3Path = null;
    /**
     * Current action, read from extra_file_mode with FILE_MODE_SEND as the default;
     * setupFileFragments, setConfirmButtonText and the send, share, delete and clear methods all
     * branch on it.
     */
    private int mode = FILE_MODE_SEND;
    /**
     * Read from extra_file_dialog_tag; DIALOG_SHARE_TAG sends the confirm chain to the share
     * dialog and shareSelectedFiles, any other value to the send dialog and sendSelectedFiles.
     */
    private int dialogTag = DIALOG_DEFAULT_TAG;
    /**
     * Set to 0 when there is no group or its id is empty and to 1 otherwise; it is passed to the
     * document fragments and used as their sort order, and the X3 button only appears when it is
     * 0.
     */
    private int fileSelectMode;
    /**
     * Copied from extra_auto_delete_msg_mode into every secure file message built by
     * sendSelectedFiles.
     */
    private boolean autoDelete = false;
    /**
     * Static, so every instance of this activity shares it; show mode resets it to 0,
     * onPageSelected updates it, and delete_file_img maps 0 to media delete, 1 to document delete
     * and any other value to X3 delete.
     */
    private static int lastPageIndex = 0;
    /**
     * Read from extra_x3_mode and handed to X3Manager.showX3, which decides whether the X3 button
     * may appear in the send modes.
     */
    private boolean x3Mode = false;
    /**
     * Guards sendSelectedFiles so it runs at most once per confirm. It is set to true in onCreate
     * and after X3 and R2 saves.
     */
    private boolean sendPending = true;
    /**
     * Set by deleteSelectedFiles; onDestroy calls clearSelectedFiles only while it is still false.
     */
    private boolean deleteStarted = false;
    /**
     * Looked up in bindButtons on every resume; setConfirmButtonText enables each of them only
     * when at least one item is selected.
     */
    private Button confirmButton, x3Button, x3ToR2Button;
    /**
     * Shows progress with dialog tag 4 and button 24 during X3 saves and batch downloads; every
     * user recreates it through initProgressDialog when it is null.
     */
    LostFoundDialogPresenter progressDialog;
    /**
     * Handles the bottom buttons: confirm, cancel, save to X3 and X3 to R2. A tap is ignored while
     * the activity is finishing or while SwitchboardManager reports a calling state other than 0.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Dialogs and new sends started after finish would target an activity on its way out,
            // so the tap is dropped here.
            if(isFinishing()){
                AppLogger.logWarn(TAG, "onClick: activity is null or finishing");
                return;
            }
            SwitchboardManager switchboardManager = SwitchboardManager.getInstance(FileModeActivity.this);
            int callingState = switchboardManager.getCallingState();
           // Any nonzero calling state drops the tap with a warning, so no send, share, delete or
           // save can start in that state.
           if(callingState != 0){
                AppLogger.logWarn(TAG, "onClick: Only click in the idle mode.");
                return;
            }

            switch (view.getId()) {
                case R.id.confirm_button:
                    AppLogger.logDebug(TAG, "onClick: confirm button, mMode= "+ mode);
                    // Confirm dispatches by mode: send-like modes run the decrypt-out check before
                    // any dialog, delete modes ask for confirmation, group download sends at once,
                    // and unknown modes only log.
                    switch (mode){
                        case FILE_MODE_SEND:
                        case FILE_MODE_SEND_DOCUMENT:
                        case FILE_MODE_SEND_MEDIA:
                        case FILE_MODE_DECRYPT_OUT_X3_DOCUMENT:
                            // The callback answers in one of three ways: onSucceeded when no
                            // selected file fails the X3 check, onCannotDecryptOut with hashes
                            // whose decryptOut is false, or onRemoveCopy with X3FileQuota entries
                            // marked removeCopy. Only the first entry of either list decides which
                            // dialog is shown.
                            FileModeActivity.this.checkCannotDecryptOut(new Callback.DecryptOutCallback() {

                                @Override
                                public void onSucceeded() {
                                    AppLogger.logDebugIfEnabled(TAG, "checkCannotDecryptOutDialog: onSucceeded()");

                                    // Share and send use different dialogs, but both dialogs
                                    // report to sendFileListener, which tells them apart by the
                                    // share_vr dialog tag.
                                    if(dialogTag == DIALOG_SHARE_TAG){
                                        String title = getString(R.string.picker_share_document_files);
                                        showDialog(createShareVrDialog(FileModeActivity.this , title));
                                    }else{
                                        showDialog(createSendFileDialog(FileModeActivity.this));
                                    }
                                }

                                @Override
                                public void onCannotDecryptOut(List listHash) {
                                    AppLogger.logDebugIfEnabled(TAG, "checkCannotDecryptOutDialog: onFail(), hashCode = "+listHash);

                                    final SwitchboardManager switchboardManager = SwitchboardManager.getInstance();
                                    // When the first hash is a known X3 owner hash, the
                                    // cannot-decrypt dialog is shown and the block check runs
                                    // right away without waiting for the dialog; otherwise the
                                    // dismiss dialog lets the user confirm and mark the file on
                                    // the server.
                                    if(switchboardManager.hasX3FileOwnerHash((String) listHash.get(0))) {
                                        showDialog(createCannotDecryptOutDialog((String) listHash.get(0)));

                                        // checkBlockSendFile runs synchronously, hashing each
                                        // selected path, so one of its two callbacks fires before
                                        // this call returns.
                                        FileModeActivity.this.checkBlockSendFile(new Callback.NormalCallback() {
                                            @Override
                                            public void onSucceeded() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onSucceeded()");

                                                // Sharing carries no guard; sending goes through
                                                // sendPending, so a second callback in the same
                                                // chain cannot start another sendSelectedFiles.
                                                if (dialogTag == DIALOG_SHARE_TAG) {
                                                    shareSelectedFiles();
                                                }else if(sendPending){
                                                    sendPending = false;
                                                    sendSelectedFiles();
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onFail()");
                                                final Context context = ApplicationContextHelper.getInstance().getContext();
                                                // The block dialog uses the application context from
                                                // ApplicationContextHelper, and
                                                // createBlockSendFileDialog returns null when that
                                                // context is null.
                                                showDialog(createBlockSendFileDialog(context));
                                                // A blocked file also clears sendPending, so a later
                                                // confirm in this instance skips sendSelectedFiles
                                                // until a save to X3 or R2 sets it back to true.
                                                if(sendPending){
                                                    sendPending = false;
                                                }
                                            }
                                        });
                                    }else {
                                        showDialog(createDismissDecryptOutDialog((String) listHash.get(0)));
                                    }
                                }

                                @Override
                                public void onRemoveCopy(List removeCopyList) {
                                    final SwitchboardManager switchboardManager = SwitchboardManager.getInstance();
                                    // The hash is the fileSha1 of the first remove-copy entry; the
                                    // remove-copy dialog is shown either way, but only a known
                                    // owner hash also runs the block check and may go on to share
                                    // or send.
                                    if(switchboardManager.hasX3FileOwnerHash(((X3FileQuota) removeCopyList.get(0)).fileSha1)) {
                                        showDialog(createRemoveCopyDialog(((X3FileQuota) removeCopyList.get(0)).fileSha1));

                                        FileModeActivity.this.checkBlockSendFile(new Callback.NormalCallback() {
                                            @Override
                                            public void onSucceeded() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onSucceeded()");

                                                if (dialogTag == DIALOG_SHARE_TAG) {
                                                    shareSelectedFiles();
                                                }else if(sendPending){
                                                    sendPending = false;
                                                    sendSelectedFiles();
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onFail()");
                                                final Context context = ApplicationContextHelper.getInstance().getContext();
                                                showDialog(createBlockSendFileDialog(context));
                                                if(sendPending){
                                                    sendPending = false;
                                                }
                                            }
                                        });
                                    }else {
                                        showDialog(createRemoveCopyDialog(((X3FileQuota) removeCopyList.get(0)).fileSha1));
                                    }
                                }
                            });
                            break;
                        // Every delete mode, local or X3, shares one confirmation dialog, whose
                        // listener calls deleteSelectedFiles and then finishes.
                        case FILE_MODE_DELETE_DOCUMENT:
                        case FILE_MODE_DELETE_MEDIA:
                        case FILE_MODE_DELETE_X3_DOCUMENT:
                        case FILE_MODE_DELETE_GROUP_X3_DOCUMENT:
                            showDialog(createDeleteDialog(FileModeActivity.this));
                            break;
                        case FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT:
                        case FILE_MODE_X3_TO_GROUP_X3_DOCUMENT:
                            // Group upload and X3-to-group run the same check. Their actual send
                            // happens in the group branch of sendSelectedFiles.
                            checkCannotDecryptOut(new Callback.DecryptOutCallback() {

                                @Override
                                public void onSucceeded() {
                                    AppLogger.logDebugIfEnabled(TAG, "checkCannotDecryptOutDialog: onSucceeded()");

                                    if(dialogTag == DIALOG_SHARE_TAG){
                                        String title = getString(R.string.picker_share_document_files);
                                        showDialog(createShareVrDialog(FileModeActivity.this , title));
                                    }else{
                                        showDialog(createSendFileDialog(FileModeActivity.this));
                                    }
                                }

                                @Override
                                public void onCannotDecryptOut(List listHash) {
                                    AppLogger.logDebugIfEnabled(TAG, "checkCannotDecryptOutDialog: onFail(), hashCode = "+listHash);

                                    final SwitchboardManager switchboardManager = SwitchboardManager.getInstance();
                                    // Same handling as the send branch: a known owner hash shows
                                    // the cannot-decrypt dialog and runs the block check, any
                                    // other hash opens the dismiss dialog.
                                    if(switchboardManager.hasX3FileOwnerHash((String) listHash.get(0))) {
                                        showDialog(createCannotDecryptOutDialog((String) listHash.get(0)));

                                        FileModeActivity.this.checkBlockSendFile(new Callback.NormalCallback() {
                                            @Override
                                            public void onSucceeded() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onSucceeded()");

                                                if (dialogTag == DIALOG_SHARE_TAG) {
                                                    shareSelectedFiles();
                                                }else if(sendPending){
                                                    sendPending = false;
                                                    sendSelectedFiles();
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onFail()");
                                                final Context context = ApplicationContextHelper.getInstance().getContext();
                                                showDialog(createBlockSendFileDialog(context));
                                                if(sendPending){
                                                    sendPending = false;
                                                }
                                            }
                                        });
                                    }else {
                                        showDialog(createDismissDecryptOutDialog((String) listHash.get(0)));
                                    }
                                }

                                @Override
                                public void onRemoveCopy(List removeCopyList) {
                                    final SwitchboardManager switchboardManager = SwitchboardManager.getInstance();
                                    // As in the send branch, the remove-copy dialog is always
                                    // shown, and only a known owner hash continues into the block
                                    // check.
                                    if(switchboardManager.hasX3FileOwnerHash(((X3FileQuota) removeCopyList.get(0)).fileSha1)) {
                                        showDialog(createRemoveCopyDialog(((X3FileQuota) removeCopyList.get(0)).fileSha1));

                                        FileModeActivity.this.checkBlockSendFile(new Callback.NormalCallback() {
                                            @Override
                                            public void onSucceeded() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onSucceeded()");

                                                if (dialogTag == DIALOG_SHARE_TAG) {
                                                    shareSelectedFiles();
                                                }else if(sendPending){
                                                    sendPending = false;
                                                    sendSelectedFiles();
                                                }
                                            }

                                            @Override
                                            public void onFail() {
                                                AppLogger.logDebug(TAG, "checkBlockSendFileDialog: onFail()");
                                                final Context context = ApplicationContextHelper.getInstance().getContext();
                                                showDialog(createBlockSendFileDialog(context));
                                                if(sendPending){
                                                    sendPending = false;
                                                }
                                            }
                                        });
                                    }else {
                                        showDialog(createRemoveCopyDialog(((X3FileQuota) removeCopyList.get(0)).fileSha1));
                                    }
                                }
                            });
                            break;
                        // Group download skips every check: the group-download branch of
                        // sendSelectedFiles queues one background download per resolved file and
                        // the activity finishes without waiting for them.
                        case FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT:
                            if(sendPending){
                                sendPending = false;
                                sendSelectedFiles();
                            }
                            finish();
                            break;
                        default:
                            AppLogger.logWarn(TAG, "onClick: invalid mode");
                            break;
                    }
                    break;
                // Cancel simply finishes; onDestroy then detaches the fragment listeners and,
                // unless a delete started, releases the players.
                case R.id.cancel_button:
                    AppLogger.logDebug(TAG, "onClick: cancel button");
                    finish();
                    break;
                // checkX3DecryptOutFiles looks up owner hashes for the selection; when none is
                // known it succeeds at once and saveSelectedFilesToX3 links or uploads the
                // selected paths.
                case R.id.x3_button:
                    AppLogger.logDebug(TAG, "onClick: x3 button");
                    FileModeActivity.this.checkX3DecryptOutFiles(new Callback.DecryptOutCallback() {

                        @Override
                        public void onSucceeded() {
                            AppLogger.logDebugIfEnabled(TAG, "checkCannotDecryptOutDialog: onSucceeded()");

                            if(sendPending){
                                sendPending = false;
                            }
                            // saveSelectedFilesToX3 shows the progress dialog itself and sets
                            // sendPending back to true once every upload or link request has been
                            // started.
                            saveSelectedFilesToX3();
                        }

                        @Override
                        public void onCannotDecryptOut(List removeCopyList) {

                        }

                        @Override
                        public void onRemoveCopy(List removeCopyList) {
                            // Only the first remove-copy entry is shown, with its fileSha1 as the
                            // dialog tag, and confirming that dialog closes it and ends the
                            // activity.
                            showDialog(createRemoveCopyDialog(((X3FileQuota)removeCopyList.get(0)).fileSha1));
                        }
                    });
                    break;
                // Clears the send guard and copies decrypt-out link targets into the signed-up
                // user's folders; the copies run on a background executor, so the finish that
                // follows does not wait for them.
                case R.id.x3_to_r2_button:
                    AppLogger.logDebug(TAG, "onClick: x3_to_r2_button");
                    if(sendPending){
                        sendPending = false;
                    }
                    saveSelectedFilesToR2();
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Answers the progress dialog that showProgressDialog always opens with tag 4 and button 24;
     * button 25 on confirm also ends the activity, and any other tag or button does nothing.
     */
    private LostFoundDialogFragment.ActionListener progressListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onCancel(int dialogTag, int buttonId) {
            switch (dialogTag) {
                case 4:
                    switch (buttonId) {
                        case 24:
                            progressDialog.dismissDialog();
                            break;
                    }
            }
        }

        @Override
        public void onConfirm(int dialogTag, int buttonId, String message) {
            switch (dialogTag) {
                case 4:
                    switch (buttonId) {
                        case 25:
                            progressDialog.dismissDialog();
                            finish();
                            break;
                        case 24:
                            progressDialog.dismissDialog();
                            break;
                    }
            }
        }

        @Override
        public void onPick(int dialogTag, int buttonId, int index) {

        }
    };

    /**
     * Builds a fresh presenter bound to the current fragment manager; showProgressDialog and the
     * batch download callbacks call it whenever progressDialog is null before they use it.
     */
    final void initProgressDialog() {
        progressDialog = new LostFoundDialogPresenter();
        progressDialog.setFragmentManager(getSupportFragmentManager());
    }

    /**
     * Confirm runs deleteSelectedFiles and then finishes at once, so the network deletes it starts
     * complete after the screen is gone; cancel only hides the dialog.
     */
    private MessageDialogFragment.DialogListener deleteDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            deleteSelectedFiles();
            finish();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String message) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Listens to the dialog from createDismissDecryptOutDialog, which passes the file hash in as
     * the dialog tag, so every callback here receives that hash.
     */
    private MessageDialogFragment.DialogListener dismissDecryptOutListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "mDismissDecryptOutDialogListener: onClickConfirmButton()");

            final SwitchboardManager switchboardManager = SwitchboardManager.getInstance();
            // If the hash has become a known owner hash, confirming only closes the dialog;
            // otherwise it starts the share or guarded send, marks the file as decrypt-out on the
            // server and finishes.
            if(switchboardManager.hasX3FileOwnerHash(dialogTag)) {
                hideDialog();
            }else {
                // FileModeActivity.this.dialogTag is the integer launch tag, not the hash string
                // that this callback receives under the same name.
                if (DIALOG_SHARE_TAG == FileModeActivity.this.dialogTag) {
                    shareSelectedFiles();
                } else if (sendPending) {
                    sendPending = false;
                    sendSelectedFiles();
                }

                // Sends the hash with the flag true; a success broadcasts x3_file_list_update so
                // that X3 lists reload, and a failure only logs a non-empty error message.
                RubyCloudApi.getInstance().updateDecryptOut(dialogTag, true, new Callback.DefaultCallback<UpdateDecryptOutResp>() {

                    @Override
                    public void onSucceeded(UpdateDecryptOutResp res) {
                        AppLogger.logDebug(TAG, "updateDecryptOut()");
                        AppLogger.logDebugFormatIfEnabled(TAG, "updateDecryptOut(),  res = %s", new Gson().toJson(res));

                        Intent intent = new Intent("x3_file_list_update");
                        sendBroadcast(intent);
                    }

                    @Override
                    public void onFailed(RestfulError e) {
                        if(e != null) {
                            String errorMessage = e.getMessage();

                            if(!TextUtils.isEmpty(errorMessage)){
                                AppLogger.logError(TAG, "updateDecryptOut.onFailed: errorMessage = "+errorMessage);
                            }
                        }
                    }
                });

                // Hiding the dialog and finishing happen right after the request is queued, not
                // when the server answers.
                hideDialog();

                finish();
            }
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String message) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Shared by the remove-copy and cannot-decrypt dialogs, neither of which has a cancel button,
     * so confirm is the usual way out and it closes the dialog and ends the activity.
     */
    private MessageDialogFragment.DialogListener cannotDecryptOutListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "mCannotDecryptOutDialogListener: onClickConfirmButton()");
            hideDialog();
            finishIfAlive();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String message) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Shows the stored media and document files of the contact.
     */
    private static final int FILE_MODE_SHOW = 0;
    /**
     * The default mode: lets the user select one or more files for
     * sending them to other users.
     */
    public static final int FILE_MODE_SEND = 2;
    /**
     * The request mode of file selection activity. The request mode indicates the activity should
     * pick files to send to other users.
     */
    public static final int FILE_MODE_SEND_DOCUMENT = 21;
    /**
     * The request mode of file selection activity. The request mode indicates the activity should
     * pick media files to send to other users.
     */
    public static final int FILE_MODE_SEND_MEDIA = 22;

    /**
     * Lists the signed-up user's own X3 folder; its confirm runs the same decrypt-out checks as
     * the send modes, and shareSelectedFiles gives it a share-URL path and a decrypted link path.
     */
    private static final int FILE_MODE_DECRYPT_OUT_X3_DOCUMENT = 23;
    /**
     * The request mode of file selection activity. The request mode indicates the activity should
     * pick X3 files to delete.
     */
    private static final int FILE_MODE_DELETE_X3_DOCUMENT = 24;

    /**
     * Public so other screens can open the group X3 list; it hides confirm and cancel and offers
     * the group delete icon and, for a shared group, the batch download icon instead.
     */
    public static final int FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT = 25;

    /**
     * Lists the signed-up user's X3 folder with select mode 0; the group branch of
     * sendSelectedFiles turns the picks into secret-tuple shares for the contact.
     */
    private static final int FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT = 26;

    /**
     * Lists the group X3 folder; confirm queues background downloads through sendSelectedFiles and
     * finishes without any check or dialog.
     */
    private static final int FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT = 27;

    /**
     * Lists the group X3 folder; its delete runs through the same X3 branch of deleteSelectedFiles
     * as FILE_MODE_DELETE_X3_DOCUMENT.
     */
    private static final int FILE_MODE_DELETE_GROUP_X3_DOCUMENT = 28;

    /**
     * Public entry for moving own X3 files into the group share; it lists selfX3Path and sends
     * through the same group branch as FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT.
     */
    public static final int FILE_MODE_X3_TO_GROUP_X3_DOCUMENT = 29;
    /**
     * The request mode of file selection activity. The request mode indicates the activity should
     * pick files to delete from local storage.
     */
    private static final int FILE_MODE_DELETE_DOCUMENT = 11;
    /**
     * The request mode of file selection activity. The request mode indicates the activity should
     * pick media files to delete them from local storage.
     */
    private static final int FILE_MODE_DELETE_MEDIA = 12;

    /**
     * Each selection change in the document or X3 list recounts the selection through
     * setConfirmButtonText, which relabels and enables or disables the buttons.
     */
    private FileFragmentListener documentSelectListener = new FileFragmentListener() {
        @Override
        public void onFileSelected(boolean onSelectFile) {
            AppLogger.logDebugFormat(TAG, "DocumentFileFragmentListener: onSelectFile: onFileSelected = %b", onSelectFile);
            setConfirmButtonText();
        }
    };

    /**
     * Same recount for the media grid; both listeners are detached in onDestroy.
     */
    private FileFragmentListener mediaSelectListener = new FileFragmentListener() {

        @Override
        public void onFileSelected(boolean onSelectFile) {
            AppLogger.logDebugFormat(TAG, "DocumentFileFragmentListener: onSelectFile: onFileSelected = %b", onSelectFile);
            setConfirmButtonText();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Arms the send guard for this instance, so the first confirm chain may call
        // sendSelectedFiles once.
        sendPending = true;

        setContentView(R.layout.activity_file_mode);
        setSnackbarContainer(findViewById(R.id.base_container));

        // Created here so the progress dialog is ready before any save or batch download;
        // initProgressDialog rebuilds it later if it is ever null.
        progressDialog = new LostFoundDialogPresenter();
        progressDialog.setFragmentManager(getSupportFragmentManager());

        // Get the extra of incoming Intent to set the mode of file select activity.
        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // Missing extras fall back to FILE_MODE_SEND, DIALOG_DEFAULT_TAG, no auto delete and
            // no X3 mode.
            mode = incomingIntent.getIntExtra("extra_file_mode", FILE_MODE_SEND);
            dialogTag = incomingIntent.getIntExtra("extra_file_dialog_tag", DIALOG_DEFAULT_TAG);
            autoDelete = incomingIntent.getBooleanExtra("extra_auto_delete_msg_mode", false);
            x3Mode = incomingIntent.getBooleanExtra("extra_x3_mode", false);
            AppLogger.logDebugFormat(TAG, "onCreate(): File mode = %d", mode);
            String contactJson = incomingIntent.getStringExtra("extra_contact_shortcut");
            // A contact that fails to parse leaves all three contact paths null and is logged as
            // an error.
            if (contactJson != null) {
                AppLogger.logDebugFormatIfEnabled(TAG, "onCreate(): contactJson = %s", contactJson);
                contact = GsonDeserializer.fromJson(contactJson, ContactShortcut.class);
                if (contact != null) {
                    AppLogger.logInfoFormatIfEnabled(TAG, "onCreate(): shortcut index = %d, uid = %s, user name = %s, sip account = %s", contact.getShortcut(), contact.getUid(), contact.getUsername(), contact.getSipAccount());
                    // Media and documents live in separate per-contact folders under the contact's
                    // uid.
                    mediaPath = FileUtils.getSecretFolderPath(this, contact.getUid(), "mediaFiles");
                    documentPath = FileUtils.getSecretFolderPath(this, contact.getUid(), "documentsFiles");
                    // selfX3Path is taken from the signed-up contact, which
                    // loadSignUpContactOrNull must return here, since its uid is read directly.
                    selfX3Path = FileUtils.getSecretFolderPath(this, WalletUtils.loadSignUpContactOrNull().getUid(), "x3Files");
                } else {
                    AppLogger.logError(TAG, "onCreate(): mContactShortcut is null");
                }
            }else{
                AppLogger.logInfo(TAG, "onCreate(): contactJson is null");
            }
            String groupItemJson = incomingIntent.getStringExtra("extra_group_item");
            // An empty or missing group extra leaves group null, which selects contact mode below.
            if (!TextUtils.isEmpty(groupItemJson)) {
                group = new GroupItem(groupItemJson);
                AppLogger.logDebug(TAG, "onCreate(): mSendSecureFileGroup = "+new Gson().toJson(group));
            }
            if(contact != null) {
                // Again relies on a signed-up contact; the key joins its uid and the contact email
                // with a dash.
                groupX3Path = FileUtils.getSecretFolderPath(this, WalletUtils.loadSignUpContactOrNull().getUid() + "-" + contact.getEmail(), "x3Files");

                AppLogger.logDebug(TAG, "onCreate(): x3GroupPath = " + groupX3Path);
            }
            // A group object without a group id still counts as contact mode 0.
            if (group == null || TextUtils.isEmpty(group.getGroupId())){
                fileSelectMode = 0;
                AppLogger.logDebug(TAG, "onCreate(): mFileListPresenterSelectMode = FileListPresenter.MODE_CONTACT");
            }else {
                fileSelectMode = 1;
                AppLogger.logDebug(TAG, "onCreate(): mFileListPresenterSelectMode = FileListPresenter.MODE_GROUP");
            }
        } else {
            AppLogger.logError(TAG, "getIntent is null");
        }

        // Back and title both finish the activity through onClick.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);

        final SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);
        // Registered for switchboard callbacks here and unregistered first thing in onDestroy, so
        // the pair spans the whole activity life.
        switchboardManager.registerOnSwitchboardListener(this);
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        // Fragments, adapters and buttons are rebuilt on every resume, so coming back from a
        // launched delete or group screen shows newly created lists.
        setupFileFragments();
        bindButtons();
        // setMode acts only on send and local delete modes.
        setMode(mode);

        // setupFileFragments hides the batch download icon first, so it is shown again here for
        // the group list of a contact whose email is in a shared X3 group.
        if(contact != null && SwitchboardManager.getInstance().isContainSharedHashX3Group(contact.getEmail()) && mode == FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT){
            AppCompatImageView batchDownloadGroupX3View = findViewById(R.id.batch_download_x3_group);
            batchDownloadGroupX3View.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        final SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);
        switchboardManager.unregisterOnSwitchboardListener(this);
        if(documentFragment != null){
            documentFragment.setOnFileFragmentListener(null);
        }
        if(x3DocumentFragment != null){
            x3DocumentFragment.setOnFileFragmentListener(null);
        }
        if(mediaFragment != null){
            mediaFragment.setOnFileFragmentListener(null);
        }
        // Closes any open message dialog before the activity is destroyed.
        hideDialog();


        if(!deleteStarted){
            deleteStarted = false;
            clearSelectedFiles();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.upload_x3_group:
                // Each group screen is a separate activity instance with its own mode and
                // extra_x3_mode set to true; the contact JSON is attached only when a contact
                // exists.
                Intent uploadGroupX3 = new Intent(this, FileModeActivity.class);
                uploadGroupX3.putExtra("extra_file_mode", FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT);
                uploadGroupX3.putExtra("extra_group_item", new Gson().toJson(contact));
                uploadGroupX3.putExtra("extra_x3_mode", true);
                if(contact != null) {
                    uploadGroupX3.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                }
                startActivity(uploadGroupX3);
                break;
            case R.id.download_x3_group:
                Intent downloadGroupX3 = new Intent(this, FileModeActivity.class);
                downloadGroupX3.putExtra("extra_file_mode", FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT);
                downloadGroupX3.putExtra("extra_group_item", new Gson().toJson(contact));
                downloadGroupX3.putExtra("extra_x3_mode", true);
                if(contact != null) {
                    downloadGroupX3.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                }
                startActivity(downloadGroupX3);
                break;
            // Batch download runs only while the contact's email is in a shared X3 group.
            case R.id.batch_download_x3_group:
                AppLogger.logDebug(TAG, "onClick: batch_download_x3_group");
                if(contact != null && SwitchboardManager.getInstance().isContainSharedHashX3Group(contact.getEmail())){
                    batchDownloadFiles();
                }
                break;
            case R.id.delete_x3_group:
                Intent deleteGroupX3 = new Intent(this, FileModeActivity.class);
                deleteGroupX3.putExtra("extra_file_mode", FILE_MODE_DELETE_GROUP_X3_DOCUMENT);
                deleteGroupX3.putExtra("extra_group_item", new Gson().toJson(contact));
                deleteGroupX3.putExtra("extra_x3_mode", true);
                if(contact != null) {
                    deleteGroupX3.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                }
                startActivity(deleteGroupX3);
                break;
            case R.id.delete_file_img:
                // The delete mode follows the page last selected in show mode; X3 delete also sets
                // extra_x3_mode.
                Intent deleteR2 = new Intent(this, FileModeActivity.class);
                deleteR2.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                if(lastPageIndex == 0){
                    deleteR2.putExtra("extra_file_mode", FILE_MODE_DELETE_MEDIA);
                }else if(lastPageIndex == 1){
                    deleteR2.putExtra("extra_file_mode", FILE_MODE_DELETE_DOCUMENT);
                }else{
                    deleteR2.putExtra("extra_file_mode", FILE_MODE_DELETE_X3_DOCUMENT);
                    deleteR2.putExtra("extra_x3_mode", true);
                }
                startActivity(deleteR2);
                break;
        }
    }

    /**
     * Called from onResume after setupFileFragments, so the first setConfirmButtonText already
     * counts the selections of the new presenters.
     */
    private void bindButtons() {
        confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(clickListener);
        setConfirmButtonText();

        findViewById(R.id.cancel_button).setOnClickListener(clickListener);

        x3Button = (Button) findViewById(R.id.x3_button);
        x3Button.setOnClickListener(clickListener);

        x3ToR2Button = (Button) findViewById(R.id.x3_to_r2_button);
        x3ToR2Button.setOnClickListener(clickListener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        AppLogger.logDebugFormat(TAG, "onPageSelected(): position = %d", position);
        lastPageIndex = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onNotifyUpdateContactList() {
        AppLogger.logDebug(TAG, "onNotifyUpdateContactList()");
    }

    /**
     * Builds the pager for the current mode: each branch creates its fragments, passes the file
     * mode and select mode in their arguments, stores their presenters in documentPresenter or
     * mediaPresenter and sets an adapter. Every header icon and both X3 buttons are hidden first,
     * and each branch shows only what it needs; an unknown mode only logs.
     */
    private void setupFileFragments(){
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(this);
        AppCompatImageView uploadX3ToGroupImageBtn = findViewById(R.id.upload_x3_group);
        uploadX3ToGroupImageBtn.setVisibility(View.GONE);
        AppCompatImageView downloadX3FromGroupImageBtn = findViewById(R.id.download_x3_group);
        downloadX3FromGroupImageBtn.setVisibility(View.GONE);
        AppCompatImageView batchDownloadGroupX3View = findViewById(R.id.batch_download_x3_group);
        batchDownloadGroupX3View.setVisibility(View.GONE);
        AppCompatImageView deleteGroupX3ImageBtn = findViewById(R.id.delete_x3_group);
        deleteGroupX3ImageBtn.setVisibility(View.GONE);
        findViewById(R.id.x3_to_r2_button).setVisibility(View.GONE);
        findViewById(R.id.x3_button).setVisibility(View.GONE);

        // Show mode lists the contact's stored folders with media first, so page 0 is media and
        // page 1 documents, the order the delete icon mapping expects.
        if (mode == FILE_MODE_SHOW) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_SHOW");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText("");
            lastPageIndex = 0;

            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_SHOW);
            documentFragment = FileListFragment.newInstance(this, documentPath);
            documentFragment.setArguments(documentArgs);
            documentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = documentFragment.getPresenter();

            Bundle mediaArgs = new Bundle();
            mediaArgs.putInt("extra_file_mode", FILE_MODE_SHOW);
            mediaFragment = FileGridFragment.newInstance(this, mediaPath);
            mediaFragment.setArguments(mediaArgs);
            mediaFragment.setOnFileFragmentListener(mediaSelectListener);
            mediaPresenter = mediaFragment.getController();

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(mediaFragment, getString(R.string.tab_name_media));
            adapter.addFragment(documentFragment, getString(R.string.tab_name_document));
            // A limit of 2 keeps both pages alive, so the selections of both presenters stay
            // readable while either tab is shown.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setTabTextColors(getResources().getColor(R.color.white_50), getResources().getColor(R.color.white));
            // Show mode has nothing to confirm; the delete icon takes the place of the confirm and
            // cancel buttons.
            findViewById(R.id.confirm_button).setVisibility(View.GONE);
            findViewById(R.id.cancel_button).setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_file_img).setOnClickListener(this);
            findViewById(R.id.title).setVisibility(View.INVISIBLE);
        } else if (mode == FILE_MODE_SEND) {
            AppLogger.logInfo(TAG, "initFileFragment(): send file mode");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_send_files);

            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_SEND);
            documentArgs.putInt("extra_file_select_mode", fileSelectMode);
            documentFragment = FileListFragment.newInstance(this, null);
            documentFragment.setArguments(documentArgs);
            documentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = documentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            Bundle mediaArgs = new Bundle();
            mediaArgs.putInt("extra_file_mode", FILE_MODE_SEND);
            mediaArgs.putInt("extra_file_select_mode", 0);
            mediaFragment = FileGridFragment.newInstance(this, null);
            mediaFragment.setArguments(mediaArgs);
            mediaFragment.setOnFileFragmentListener(mediaSelectListener);
            mediaPresenter = mediaFragment.getController();
            mediaPresenter.setSortOrder(0);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(mediaFragment, getString(R.string.tab_name_media));
            adapter.addFragment(documentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

            // The X3 button appears only in contact mode (fileSelectMode 0) and when
            // X3Manager.showX3 allows it for the x3Mode extra.
            boolean showX3 = X3Manager.getInstance().showX3(x3Mode);

            if (fileSelectMode == 0 && showX3){
                findViewById(R.id.x3_button).setVisibility(View.VISIBLE);
            }
        } else if (mode == FILE_MODE_SEND_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_SEND_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_send_document);

            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_SEND);
            documentArgs.putInt("extra_file_select_mode", fileSelectMode);
            documentFragment = FileListFragment.newInstance(this, null);
            documentFragment.setArguments(documentArgs);
            documentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = documentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(documentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

            boolean showX3 = X3Manager.getInstance().showX3(x3Mode);

            if (fileSelectMode == 0 && showX3){
                findViewById(R.id.x3_button).setVisibility(View.VISIBLE);
            }
        } else if (mode == FILE_MODE_SEND_MEDIA) {
            AppLogger.logInfo(TAG, "initFileFragment(): send media mode");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_send_gallery);

            Bundle mediaArgs = new Bundle();
            mediaArgs.putInt("extra_file_mode", FILE_MODE_SEND);
            mediaArgs.putInt("extra_file_select_mode", 0);
            mediaFragment = FileGridFragment.newInstance(this, null);
            mediaFragment.setArguments(mediaArgs);
            mediaFragment.setOnFileFragmentListener(mediaSelectListener);
            mediaPresenter = mediaFragment.getController();
            mediaPresenter.setSortOrder(0);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(mediaFragment, getString(R.string.tab_name_media));

            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);
            boolean showX3 = X3Manager.getInstance().showX3(x3Mode);

            if (fileSelectMode == 0 && showX3){
                findViewById(R.id.x3_button).setVisibility(View.VISIBLE);
            }
        } else if (mode == FILE_MODE_DELETE_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): delete document mode");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_delete_document_files);

            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", 1);
            documentFragment = FileListFragment.newInstance(this, documentPath);
            documentFragment.setArguments(documentArgs);
            documentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = documentFragment.getPresenter();

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(documentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);
        } else if (mode == FILE_MODE_DELETE_MEDIA) {
            AppLogger.logInfo(TAG, "initFileFragment(): delete media mode");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_delete_media_files);

            Bundle mediaArgs = new Bundle();
            mediaArgs.putInt("extra_file_mode", 1);
            mediaFragment = FileGridFragment.newInstance(this, mediaPath);
            mediaFragment.setArguments(mediaArgs);
            mediaFragment.setOnFileFragmentListener(mediaSelectListener);
            mediaPresenter = mediaFragment.getController();

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(mediaFragment, getString(R.string.tab_name_media));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);
            viewPager.addOnPageChangeListener(this);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);
        }
        else if (mode == FILE_MODE_DELETE_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): delete x3 document mode");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_delete_document_files);


            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_DELETE_X3_DOCUMENT);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, selfX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);


        }
        else if (mode == FILE_MODE_DECRYPT_OUT_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_DECRYPT_OUT_X3_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_send_x3_document);


            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_DECRYPT_OUT_X3_DOCUMENT);
            documentArgs.putInt("extra_file_select_mode", fileSelectMode);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, selfX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

            if(X3Manager.getInstance().showX3(x3Mode)){
                findViewById(R.id.x3_to_r2_button).setVisibility(View.GONE);
            }

        }
        else if (mode == FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_send_x3_document);


            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT);
            documentArgs.putInt("extra_file_select_mode", 0);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, selfX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

        }
        else if (mode == FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.page_title_x3_select_share_files);
            AppCompatImageView uploadX3GroupImageBtn = findViewById(R.id.upload_x3_group);
            uploadX3GroupImageBtn.setVisibility(View.GONE);
            AppCompatImageView downloadX3GroupImageBtn = findViewById(R.id.download_x3_group);
            downloadX3GroupImageBtn.setVisibility(View.GONE);
            findViewById(R.id.title).setOnClickListener(this);
            findViewById(R.id.upload_x3_group).setOnClickListener(this);
            findViewById(R.id.download_x3_group).setOnClickListener(this);
            findViewById(R.id.batch_download_x3_group).setOnClickListener(this);

            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT);
            documentArgs.putInt("extra_file_select_mode", fileSelectMode);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, groupX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

            findViewById(R.id.confirm_button).setVisibility(View.VISIBLE);
            findViewById(R.id.cancel_button).setVisibility(View.VISIBLE);


        }
        else if (mode == FILE_MODE_DELETE_GROUP_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_DELETE_GROUP_X3_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_delete_document_files);


            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_DELETE_GROUP_X3_DOCUMENT);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, groupX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);


        }
        else if (mode == FILE_MODE_X3_TO_GROUP_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_X3_TO_GROUP_X3_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.picker_send_x3_document);


            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_X3_TO_GROUP_X3_DOCUMENT);
            documentArgs.putInt("extra_file_select_mode", fileSelectMode);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, selfX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

            if(X3Manager.getInstance().showX3(x3Mode)){
                findViewById(R.id.x3_to_r2_button).setVisibility(View.GONE);
            }

        }
        else if (mode == FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT) {
            AppLogger.logInfo(TAG, "initFileFragment(): FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT");
            TextView titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.page_title_x3_share_files);

            AppCompatImageView uploadX3GroupImageBtn = findViewById(R.id.upload_x3_group);
            uploadX3GroupImageBtn.setVisibility(View.GONE);
            AppCompatImageView downloadX3GroupImageBtn = findViewById(R.id.download_x3_group);
            downloadX3GroupImageBtn.setVisibility(View.GONE);
            AppCompatImageView deleteX3GroupImageView = findViewById(R.id.delete_x3_group);
            deleteX3GroupImageView.setVisibility(View.VISIBLE);

            // Batch download is offered only when the contact's email is in a shared X3 group, the
            // same test onResume and onClick use.
            if(contact != null && SwitchboardManager.getInstance().isContainSharedHashX3Group(contact.getEmail())){
                AppCompatImageView batchDownloadGroupX3ImageView = findViewById(R.id.batch_download_x3_group);
                batchDownloadGroupX3ImageView.setVisibility(View.VISIBLE);
            }

            findViewById(R.id.title).setOnClickListener(this);
            findViewById(R.id.upload_x3_group).setOnClickListener(this);
            findViewById(R.id.download_x3_group).setOnClickListener(this);
            findViewById(R.id.delete_x3_group).setOnClickListener(this);
            findViewById(R.id.batch_download_x3_group).setOnClickListener(this);

            Bundle documentArgs = new Bundle();
            documentArgs.putInt("extra_file_mode", FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT);
            documentArgs.putInt("extra_file_select_mode", fileSelectMode);
            documentArgs.putString("extra_file_select_x3_p2p_contact", new Gson().toJson(contact));
            x3DocumentFragment = X3FileListFragment.newInstance(this, groupX3Path);
            x3DocumentFragment.setArguments(documentArgs);
            x3DocumentFragment.setOnFileFragmentListener(documentSelectListener);
            documentPresenter = x3DocumentFragment.getPresenter();
            documentPresenter.setSortOrder(fileSelectMode);

            TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(x3DocumentFragment, getString(R.string.tab_name_document));
            viewPager.setOffscreenPageLimit(1);
            viewPager.setAdapter(adapter);

            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.delete_file_img).setVisibility(View.GONE);

            findViewById(R.id.confirm_button).setVisibility(View.GONE);
            findViewById(R.id.cancel_button).setVisibility(View.GONE);

        }else {
            AppLogger.logError(TAG, "initFileFragment: Invalid file mode. finish activity");
        }
    }

    /**
     * Gathers the selected items of both presenters; only in FILE_MODE_DECRYPT_OUT_X3_DOCUMENT
     * does it copy, on a background thread, the target of each link item of size 0 into the
     * signed-up user's folder for that file's MIME type. Every other mode only logs.
     */
    private void saveSelectedFilesToR2() {
        AppLogger.logDebugFormat(TAG, "saveSelectedFilesToR2(): mode = %d", mode);
        final List<FileItem> selected = new ArrayList<>();
        if(documentPresenter != null) {
            List<FileItem> docList = documentPresenter.getSelectedItems();
            if(docList != null){
                int size = docList.size();
                for (int i=0; i<size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        if(mediaPresenter != null) {
            List<FileItem> photoList = mediaPresenter.getSelectedItems();
            if(photoList != null){
                int size = photoList.size();
                for (int i=0; i<size; i++) {
                    FileItem item = photoList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        AppLogger.logDebugFormat(TAG, "saveSelectedFilesToR2: selected file size = %d", selected.size());

        if(mode == FILE_MODE_DECRYPT_OUT_X3_DOCUMENT) {
            // The signed-up contact supplies the uid of the destination folders, so without it
            // nothing is copied.
            final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
            if (selfContact == null) {
                AppLogger.logError(TAG, "selfContact is null");
                return;
            }
            // File copies run on the background executor so the click handler can finish the
            // activity at once.
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    for(FileItem fileItem : selected) {
                        Context context = ApplicationContextHelper.getInstance().getContext();

                        // Only link entries recorded with size 0 are copied; any other item is
                        // skipped.
                        if (fileItem.isLink() && fileItem.size == 0) {
                            final String filePath = FileUtils.getSecretFilePathFromLink(fileItem.getDisplayName());

                            final File sourceFile = new File(filePath);
                            // File.length returns 0 for a missing file, so a link whose target
                            // file is absent or empty is skipped.
                            if (sourceFile.length() > 0) {
                                // Copy file to source folder
                                final String fileName = sourceFile.getName();
                                final String mimeType = FileUtils.getFileMimeType(fileName);
                                // The destination folder follows the MIME type of the file name,
                                // so an image and a document may land in different folders of the
                                // same user.
                                final String folderName = FileUtils.getFolderNameForMimeType(mimeType);
                                final String folderPath = FileUtils.getSecretFolderPath(context, selfContact.getUid(), folderName);
                                FileManager.getInstance().copyFileToFolder(sourceFile, folderPath);

                                AppLogger.logDebugFormat(TAG, "saveSelectedFilesToR2: file name = %s, folder = %s", fileName, folderPath);
                            }
                        }
                    }
                }
            });

        }else {
            AppLogger.logError(TAG, "mMode is incorrect!");
        }
        // The send guard is armed again right away, before the background copies finish.
        sendPending = true;
    }
    /**
     * Collects the selected paths of both presenters, shows the progress dialog, and for each path
     * either links it to its parent X3 file when SwitchboardManager knows an owner hash or uploads
     * it through uploadS3p2p. Both callbacks receive the index and the total count.
     */
    private void saveSelectedFilesToX3() {
        AppLogger.logDebugFormat(TAG, "saveSelectedFilesToX3(): mode = %d", mode);
        final List<String> selected = new ArrayList<>();
        if(documentPresenter != null) {
            List<FileItem> docList = documentPresenter.getSelectedItems();
            if(docList != null){
                int size = docList.size();
                for (int i=0; i<size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        selected.add(item.getPath());
                    }
                }
            }
        }
        if(mediaPresenter != null) {
            List<FileItem> photoList = mediaPresenter.getSelectedItems();
            if(photoList != null){
                int size = photoList.size();
                for (int i=0; i<size; i++) {
                    FileItem item = photoList.get(i);
                    if (item != null) {
                        selected.add(item.getPath());
                    }
                }
            }
        }

        // The progress dialog is shown before any request starts; its confirm button 25 ends the
        // activity.
        showProgressDialog();

        AppLogger.logDebugFormat(TAG, "saveSelectedFilesToX3: selected file size = %d", selected.size());
        final List<ContactShortcut> targetContactList = new ArrayList<>();
        if(group == null) {
            targetContactList.add(contact);
        }else{
            List<ContactShortcut> contactList = group.getMemberContactList();

            final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
            if (selfContact != null) {
                contactList.add(0, selfContact);
            } else {
                AppLogger.logError(TAG, "saveSelectedFilesToX3: selfContact should not be null");
            }
        }
        final int size = selected.size();
        for (int i=0; i<size; i++) {
            String path = selected.get(i);

            String x3GroupId = "";
            // Without a group the upload group id stays the empty string.
            if(group != null){
                x3GroupId = group.getGroupId();
            }

            String[] email_list = new String[] {
            };
            AppLogger.logDebugFormat(TAG, "saveSelectedFilesToX3: email_list size = %d", email_list.length);
            // A known owner hash means the file is linked on the server by file name instead of
            // being uploaded again.
            String ownerHashCode = SwitchboardManager.getInstance().getX3FileOwnerHash(path);
            if(!TextUtils.isEmpty(ownerHashCode)){
                RubyCloudApi.getInstance().linkToParentX3File(WalletUtils.getFileName(path), ownerHashCode, new LinkToParentCallback(this, i, size));
            }else {
                SecureFileManager.getInstance().uploadS3p2p(x3GroupId, false, path, email_list, new UploadP2PCallback(this, i, size));
            }
        }
        // Re-arms the send guard once every link or upload request is started, without waiting for
        // their results.
        sendPending = true;
        if(mode != FILE_MODE_SEND && mode != FILE_MODE_SEND_DOCUMENT && mode != FILE_MODE_SEND_MEDIA){
            AppLogger.logError(TAG, "mMode is incorrect!");
        }
    }

    /**
     * Resolves each selected item to its X3 file info, first by owner hash and then by file-name
     * prefix, drops items whose owner hash is in the failed-hash list, and shares the rest by
     * mode: decrypted URIs for send modes, share URLs or decrypted link files for decrypt-out
     * mode.
     */
    private void shareSelectedFiles() {
        AppLogger.logDebugFormat(TAG, "shareSelectedFiles(): mode = %d", mode);
        List<FileItem> selected = new ArrayList<>();
        if(documentPresenter != null) {
            List<FileItem> docList = documentPresenter.getSelectedItems();
            if(docList != null){
                int size = docList.size();
                for (int i=0; i<size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        if(mediaPresenter != null) {
            List<FileItem> photoList = mediaPresenter.getSelectedItems();
            if(photoList != null){
                int size = photoList.size();
                for (int i=0; i<size; i++) {
                    FileItem item = photoList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        AppLogger.logDebugFormat(TAG, "shareSelectedFiles: selected file size = %d", selected.size());
        List<ContactShortcut> targetContactList = new ArrayList<>();
        if(group == null) {
            targetContactList.add(contact);
        }else{
            List<ContactShortcut> contactList = group.getMemberContactList();

            final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
            if (selfContact != null) {
                contactList.add(0, selfContact);
            } else {
                AppLogger.logError(TAG, "shareSelectedFiles: selfContact should not be null");
            }
        }
        final List<FileItem> shareFiles = new ArrayList<>();
        final List<ShareUrlFile> fileList = new ArrayList<>();
        final List<FileItem> selectedList = new ArrayList<>();
        // The failed-hash list is fetched once for the whole selection and checked per item below.
        List<String> failedHash = X3Manager.getInstance().getFailHashByFileItem(selected, true);
        for(FileItem fileItem : selected){
            String path =  fileItem.getPath();
            String ownerHashCode = SwitchboardManager.getInstance().getX3FileOwnerHash(path);
            // Lookup by owner hash comes first; the file-name prefix lookup is the fallback when
            // that finds nothing.
            S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByLinkToHash(ownerHashCode);
            if(s3P2PFileInfo == null){
                s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(path));
            }
            String hashCode = "";
            String groupId = "";
            if(s3P2PFileInfo != null){
                hashCode = s3P2PFileInfo.fileSha1;
                groupId = s3P2PFileInfo.groupId;
                // Link items whose info allows decrypt-out are collected separately; in
                // decrypt-out mode, any such item switches from share URLs to decrypted file
                // sharing.
                if(fileItem.isLink() && s3P2PFileInfo.decrypt_out){
                    selectedList.add(fileItem);
                }
            }
            boolean isContain = failedHash.contains(ownerHashCode);


            AppLogger.logDebug(TAG, "shareSelectedFiles: failHash = "+failedHash);
            AppLogger.logDebug(TAG, "shareSelectedFiles: ownerHash = "+ownerHashCode);
            boolean send = true;
            if(!isContain){
                send = true;
            }else {
                send = false;
            }

            // A kept item with no resolved info still goes in with an empty hash and group id.
            if (send) {
                ShareUrlFile shareUrlFile = new ShareUrlFile();
                shareUrlFile.fileHash = hashCode;
                shareUrlFile.groupId = groupId;
                fileList.add(shareUrlFile);
                shareFiles.add(fileItem);
            }
        }

        if(mode == FILE_MODE_SEND_DOCUMENT || mode == FILE_MODE_SEND) {
            if (!shareFiles.isEmpty()) {
                // Decryption runs on the background executor; the chooser opens from the success
                // callback, and a failure does nothing.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileManager.getInstance().decryptAndGetUris(FileModeActivity.this, shareFiles, new Callback.DecryptCallback() {

                            @Override
                            public void onSucceeded(ArrayList fileUris) {
                                //After finishing all decryption work, it can share files.
                                String title = getString(R.string.picker_share_document_files);
                                FileManager.getInstance().shareMultipleFiles(FileModeActivity.this, fileUris, title, "*/*");
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                });
            }
        }else if(mode == FILE_MODE_DECRYPT_OUT_X3_DOCUMENT) {
            // Decrypt-out sharing needs the signed-up contact and stops with a log when it is
            // missing.
            final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
            if (selfContact == null) {
                AppLogger.logError(TAG, "selfContact is null");
                return;
            }
            if (!shareFiles.isEmpty()) {
                // With no decrypt-out link files, the server builds share URLs for all kept files
                // and only the first URL goes into a text share chooser; for example three kept
                // files still share one link.
                if(selectedList.isEmpty()){
                    AppLogger.logWarn(TAG, "FILE_MODE_DECRYPT_OUT_X3_DOCUMENT: shareFiles.file_size = "+fileList.size());

                    if(!fileList.isEmpty()){
                        RubyCloudApi.getInstance().createShareURL(fileList, new Callback.DefaultCallback<CreateShareURLResp>() {

                            @Override
                            public void onSucceeded(CreateShareURLResp res) {
                                AppLogger.logDebug(TAG, "createShareURL()");
                                AppLogger.logDebugIfEnabled(TAG, "createShareURL: onSucceeded = " + new Gson().toJson(res));

                                if(res != null){
                                    if(res.urls != null){
                                        List<String> urlsList = new ArrayList<>();
                                        for(CreateShareURLResp.UrlItem item : res.urls){
                                            urlsList.add(item.url);
                                        }
                                        if(!urlsList.isEmpty()){
                                            Intent sendIntent = new Intent();
                                            sendIntent.setAction(Intent.ACTION_SEND);
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, urlsList.get(0));
                                            sendIntent.setType("text/plain");
                                            sendIntent.putExtra(Intent.EXTRA_TITLE, "Share X3 File Link");

                                            Intent shareIntent = Intent.createChooser(sendIntent, null);
                                            startActivity(shareIntent);
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailed(RestfulError e) {
                                AppLogger.logDebug(TAG, "createShareURL: onFailed");
                                if(e != null) {
                                    AppLogger.logDebugIfEnabled(TAG, "createShareURL: error = " + e.getMessage());
                                }
                            }
                        });

                    }

                    // Returns before the decrypted-file branch so the same selection is never
                    // shared both ways.
                    return;
                }else{
                    // Decrypts only the decrypt-out link items, not every kept item, and shares
                    // their URIs.
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            FileManager.getInstance().decryptAndGetUris(FileModeActivity.this, selectedList, new Callback.DecryptCallback() {

                                @Override
                                public void onSucceeded(ArrayList fileUris) {
                                    //After finishing all encryption and decryption work, it can share files.
                                    String title = getString(R.string.picker_share_document_files);
                                    FileManager.getInstance().shareMultipleFiles(FileModeActivity.this, fileUris, title, "*/*");
                                }

                                @Override
                                public void onFail() {
                                }
                            });
                        }
                    });
                }

            }

        }else if(mode == FILE_MODE_SEND_MEDIA) {
            if (!shareFiles.isEmpty()) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileManager.getInstance().decryptAndGetUris(FileModeActivity.this, shareFiles, new Callback.DecryptCallback() {

                            @Override
                            public void onSucceeded(ArrayList fileUris) {
                                //After finishing all encryption and decryption work, it can share files.
                                String title = getString(R.string.picker_share_media_files);
                                FileManager.getInstance().shareMultipleFiles(FileModeActivity.this, fileUris, title, "image/*");
                            }

                            @Override
                            public void onFail() {
                            }
                        });
                    }
                });
            }
        }else {
            AppLogger.logError(TAG, "mMode is incorrect!");
        }
    }

    /**
     * Carries out the send for the current mode after all checks and dialogs: group upload and
     * X3-to-group share secret tuples, group download queues background downloads, and the send
     * modes post one secure file message per item. It returns at once when there is neither a
     * contact nor a group.
     */
    private void sendSelectedFiles() {
        AppLogger.logDebugFormat(TAG, "sendSelectedFiles(): mode = %d", mode);
        if(contact == null && group == null){
            AppLogger.logError(TAG, "sendSelectedFiles: mSendSecureFileContact and mSendSecureFileGroup should not be null ");
            return;
        }
        // Group X3 transfer: resolve each file's hash, send the confirmation text, fetch secret
        // tuples for the signed-up user and re-encrypt them for the contact before shareFilesTo.
        if(mode == FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT || mode == FILE_MODE_X3_TO_GROUP_X3_DOCUMENT) {
            List<String> selected = new ArrayList<>();
            if (documentPresenter != null) {
                List<FileItem> docList = documentPresenter.getSelectedItems();
                if (docList != null) {
                    int size = docList.size();
                    for (int i = 0; i < size; i++) {
                        FileItem item = docList.get(i);
                        if (item != null) {
                            // P2P-shared items use their own path, and other items use their link
                            // target.
                            if(item.isP2pShared()) {
                                selected.add(item.getPath());
                            }else{
                                selected.add(item.getLinkTarget());
                            }
                        }
                    }
                }
            }
            final List<ShareFile> shareFileList = new ArrayList<>();
            List<GetSecretTuplesFileItem> getSecretTuplesFileItemList = new ArrayList<>();
            int size = selected.size();
            for (int i = 0; i < size; i++) {
                String path = selected.get(i);
                String ownerHashCode = SwitchboardManager.getInstance().getX3FileOwnerHash(path);
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByLinkToHash(ownerHashCode);
                if(s3P2PFileInfo == null){
                    s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(path));
                }
                String hashCode = "";
                if(s3P2PFileInfo != null){
                    hashCode = s3P2PFileInfo.fileSha1;
                }
                // The failed-hash list is fetched inside the loop for the whole selection; a file
                // is skipped when either its owner hash or its resolved hash is in it, and an
                // empty list keeps every file.
                List<String> failedHash = X3Manager.getInstance().getFailHash(selected);
                boolean isContain = failedHash.contains(ownerHashCode);
                boolean isContain2 = failedHash.contains(hashCode);
                boolean send = true;
                if(failedHash.isEmpty()){
                    send = true;
                }else if(!isContain && !isContain2){
                    send = true;
                }else {
                    send = false;
                }
                if (send) {
                    ShareFile shareFile = new ShareFile();
                    shareFile.hash = hashCode;
                    // Every share is marked P2P; isOwner comes from the resolved info, and the
                    // target email only exists with a contact.
                    shareFile.isP2pShare = true;
                    if (s3P2PFileInfo != null) {
                        shareFile.isOwner = s3P2PFileInfo.isOwner;
                    }
                    if (contact != null) {
                        shareFile.targetEmail = contact.getEmail();
                    }
                    shareFileList.add(shareFile);
                    GetSecretTuplesFileItem getSecretTuplesFileItem = new GetSecretTuplesFileItem();
                    getSecretTuplesFileItem.hashCode = hashCode;
                    // The tuple request names the signed-up user as receiver, since that user's
                    // tuples are the ones re-encrypted for the contact below.
                    getSecretTuplesFileItem.receiverUid = WalletUtils.loadSignUpContactOrNull().getUid();
                    getSecretTuplesFileItemList.add(getSecretTuplesFileItem);
                }
            }
            if (!shareFileList.isEmpty() && !getSecretTuplesFileItemList.isEmpty()) {
                if (contact != null) {
                    List<ContactShortcut> targetContactList = new ArrayList<>();
                    targetContactList.add(contact);
                    // The confirmation text goes to the contact before the tuple and share
                    // requests, and its result is only logged.
                    VoipMessageInfo messageInfo = new VoipMessageInfo();
                    //Format: send message with send file confirmation.
                    messageInfo.decryptedMsg = true;
                    messageInfo.targetContactList = targetContactList;
                    messageInfo.inputString = getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender);
                    messageInfo.bNeedAddContactsToDatabase = true;
                    SendMessageManager.getInstance().sendTextMsg(messageInfo, new R2Callback.DefaultCallback() {
                        @Override
                        public void onFailed(Constants.FAIL_REASON reason, Object result) {
                            AppLogger.logError(TAG, "sendTextMsg: onFailed(), reason = "+reason);
                        }

                        @Override
                        public void onStart() {
                            AppLogger.logDebug(TAG, "sendTextMsg: onStart()");
                        }

                        @Override
                        public void onSucceeded(Object result) {
                            AppLogger.logDebug(TAG, "sendTextMsg: onSucceeded()");
                        }
                    });
                }
                // Both lists must be non-empty to get here; a failed tuple request logs and hides
                // the dialog.
                RubyCloudApi.getInstance().getSecretTuples(getSecretTuplesFileItemList, new Callback.DefaultCallback<GetSecretTuplesResp>() {
                    @Override
                    public void onSucceeded(final GetSecretTuplesResp getSecretTuplesResp) {
                        AppLogger.logDebug(TAG, "getSecretTuples()");
                        AppLogger.logDebugIfEnabled(TAG, "getSecretTuples: onSucceeded = " + new Gson().toJson(getSecretTuplesResp));

                        if(getSecretTuplesResp.secretTuples != null){
                            for (final ShareFile shareFile : shareFileList) {
                                // Response keys are matched to share hashes case-insensitively, so
                                // a hash returned in a different letter case still matches.
                                for (Map.Entry<String, X3SecretTuple> mapItem : getSecretTuplesResp.secretTuples.entrySet()) {
                                    String hash = mapItem.getKey();
                                    X3SecretTuple viewItem = mapItem.getValue();
                                    if (shareFile.hash.equalsIgnoreCase(hash)) {
                                        AppLogger.logDebugFormatIfEnabled(TAG, "getSecretTuples: hash = %s, value = %s", shareFile.hash, new Gson().toJson(viewItem));
                                        String targetX3PublicKey = "";
                                        String targetX3Uid = "";
                                        if(contact != null){
                                            targetX3Uid = contact.getUid();
                                            targetX3PublicKey = contact.getPublicKey();
                                        }
                                        // Decrypts the stored encrypted key with the tuple's keys
                                        // and IV and re-encrypts it for the contact's public key
                                        // and uid; onSucceeded stores the new tuple on the
                                        // matching ShareFile, the object passed to shareFilesTo.
                                        X3Manager.getInstance().decryptX3EncryptedKeyAndEncryptNewSecretTuple(targetX3PublicKey, targetX3Uid, viewItem.encryptedKey, viewItem.selfPublicKey, viewItem.uid, viewItem.ephemeralPublicKey, viewItem.aesContentIV, new Callback.X3SecretTupleCallBack() {

                                                    @Override
                                                    public void onSucceeded(X3SecretTuple x3SecretTuple) {
                                                        AppLogger.logDebugFormatIfEnabled(TAG, "getSecretTuples: decryptX3EncryptedKeyAndEncryptNewSecretTuple, hash = %s, X3SecretTuple = %s", shareFile.hash, new Gson().toJson(x3SecretTuple));
                                                        shareFile.x3SecretTuple = x3SecretTuple;
                                                    }

                                                    @Override
                                                    public void onFail() {

                                                    }
                                                }
                                        );
                                    }
                                }
                            }
                            // A successful share reloads history through a local broadcast and the
                            // X3 lists through a global one.
                            RubyCloudApi.getInstance().shareFilesTo(shareFileList, new Callback.DefaultCallback<ShareFilesToResp>() {
                                @Override
                                public void onSucceeded(ShareFilesToResp shareFilesToResp) {
                                    AppLogger.logDebug(TAG, "shareFilesTo()");
                                    AppLogger.logDebugIfEnabled(TAG, "shareFilesTo: onSucceeded = " + new Gson().toJson(shareFilesToResp));

                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_history_reload"));
                                    Intent intent = new Intent("x3_file_list_update");
                                    context.sendBroadcast(intent);
                                }

                                @Override
                                public void onFailed(RestfulError e) {
                                    AppLogger.logDebug(TAG, "shareFilesTo: onFailed");
                                    if (e != null) {
                                        AppLogger.logDebugIfEnabled(TAG, "shareFilesTo: error = " + e.getMessage());
                                    }
                                    hideDialog();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(RestfulError e) {
                        AppLogger.logDebug(TAG, "getSecretTuples: onFailed");
                        if (e != null) {
                            AppLogger.logDebugIfEnabled(TAG, "getSecretTuples: error = " + e.getMessage());
                        }
                        hideDialog();
                    }
                });
            }
        } else if(mode == FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT){
            List<String> selected = new ArrayList<>();
            if (documentPresenter != null) {
                List<FileItem> docList = documentPresenter.getSelectedItems();
                if (docList != null) {
                    int size = docList.size();
                    for (int i = 0; i < size; i++) {
                        FileItem item = docList.get(i);
                        if (item != null) {
                            if(item.isP2pShared()) {
                                selected.add(item.getPath());
                            }else{
                                selected.add(item.getLinkTarget());
                            }
                        }
                    }
                }
            }
            int size = selected.size();
            for (int i = 0; i < size; i++) {
                String path = selected.get(i);
                AppLogger.logDebugIfEnabled(TAG, "downloadS3p2pFormData: filePath = " + path);
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(path), false);
                String hashCode = "";
                String groupId = "";
                String redisKey = "";
                if(s3P2PFileInfo != null){
                    hashCode = s3P2PFileInfo.fileSha1;
                    groupId = s3P2PFileInfo.groupId;
                    // The batch redis key is only read when the info carries a batch status;
                    // otherwise it stays empty.
                    if(s3P2PFileInfo.x3_batch_status != null){
                        redisKey = s3P2PFileInfo.x3_batch_status.redis_key;
                    }
                }
                // Group ids containing "__private__" are sent as an empty group id, the same rule
                // as in deleteSelectedFiles.
                if (!TextUtils.isEmpty(groupId) && groupId.contains("__private__")) {
                    groupId = "";
                }
                AppLogger.logDebugIfEnabled(TAG, "downloadS3p2pFormData: hashCode = " + hashCode);
                AppLogger.logDebugIfEnabled(TAG, "downloadS3p2pFormData: mX3GroupId = " + groupId);
                // Files without a resolved hash are skipped, but the index and size passed to each
                // runnable still count every selected path.
                if(!TextUtils.isEmpty(hashCode)){
                    BackgroundExecutor.getInstance().execute(new DownloadFormDataRunnable(this, path, groupId, hashCode, redisKey, s3P2PFileInfo, i, size));
                }
            }
        }else if(mode == FILE_MODE_SEND_DOCUMENT || mode == FILE_MODE_SEND || mode == FILE_MODE_SEND_MEDIA){
            List<FileItem> selected = new ArrayList<>();
            if(documentPresenter != null) {
                List<FileItem> docList = documentPresenter.getSelectedItems();
                if(docList != null){
                    int size = docList.size();
                    for (int i=0; i<size; i++) {
                        FileItem item = docList.get(i);
                        if (item != null) {
                            selected.add(item);
                        }
                    }
                }
            }
            if(mediaPresenter != null) {
                List<FileItem> photoList = mediaPresenter.getSelectedItems();
                if(photoList != null){
                    int size = photoList.size();
                    for (int i=0; i<size; i++) {
                        FileItem item = photoList.get(i);
                        if (item != null ) {
                            selected.add(item);
                        }
                    }
                }
            }

            AppLogger.logDebugFormat(TAG, "sendSelectedFiles: selected file size = %d", selected.size());
            // A contact alone is the target; for a group the member list is used with the
            // signed-up user inserted at position 0.
            List<ContactShortcut> targetContactList = new ArrayList<>();
            if(group == null) {
                targetContactList.add(contact);
            }else{
                targetContactList = group.getMemberContactList();

                final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                if (selfContact != null) {
                    targetContactList.add(0, selfContact);
                } else {
                    AppLogger.logError(TAG, "sendSelectedFiles: selfContact should not be null");
                }
            }
            // Every message shares the same target list, group and autoDelete flag, and differs
            // only in path and hash.
            for(FileItem fileItem : selected){
                VoipMessageInfo messageInfo = new VoipMessageInfo();
                messageInfo.autoDelete = autoDelete;
                messageInfo.targetContactList = targetContactList;
                messageInfo.filePath = fileItem.getPath();
                messageInfo.mPeerGroup = group;
                String ownerHashCode = SwitchboardManager.getInstance().getX3FileOwnerHash(fileItem.getPath());
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByLinkToHash(ownerHashCode);
                if(s3P2PFileInfo == null){
                    s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(fileItem.getPath()));
                }
                // link_to_sha1 wins over fileSha1 as the message hash, so a linked copy is sent
                // under the hash of the file it links to.
                if(s3P2PFileInfo != null){
                    if(!TextUtils.isEmpty(s3P2PFileInfo.link_to_sha1)){
                        messageInfo.fileHash = s3P2PFileInfo.link_to_sha1;
                    }else {
                        messageInfo.fileHash = s3P2PFileInfo.fileSha1;
                    }
                    AppLogger.logDebug(TAG, "sendSelectedFiles: sendS3p2pFile, fileHash = "+messageInfo.fileHash);
                }
                // The failed-hash list is computed inside the loop over the whole selection; an
                // item is skipped when its owner hash or its link_to_sha1 is in it.
                List<String> failedHash = X3Manager.getInstance().getFailHashByFileItem(selected, true);
                boolean send = true;
                if(failedHash != null && !TextUtils.isEmpty(ownerHashCode)){
                    boolean isContain = failedHash.contains(ownerHashCode);
                    if(isContain){
                        send = false;
                    }
                }
                if(failedHash != null && s3P2PFileInfo != null && !TextUtils.isEmpty(s3P2PFileInfo.link_to_sha1)){
                    boolean isContain = failedHash.contains(s3P2PFileInfo.link_to_sha1);
                    if(isContain){
                        send = false;
                    }
                }
                AppLogger.logDebug(TAG, "sendSelectedFiles: link = "+send);
                if(failedHash != null){
                    AppLogger.logDebug(TAG, "sendSelectedFiles: failHash = "+failedHash);
                }
                AppLogger.logDebug(TAG, "sendSelectedFiles: ownerHash = "+ownerHashCode);
                // Each message result is only logged, so a failed send leaves no trace on this
                // screen.
                if(send) {
                    SendMessageManager.getInstance().sendSecureFileMsg(messageInfo, new R2Callback.DefaultCallback() {

                        @Override
                        public void onStart() {
                            AppLogger.logDebug(TAG, "sendSelectedFiles: sendSecureFileMsg onStart()");
                        }

                        @Override
                        public void onSucceeded(Object result) {
                            AppLogger.logDebug(TAG, "sendSelectedFiles: sendSecureFileMsg onSucceeded()");
                        }

                        @Override
                        public void onFailed(Constants.FAIL_REASON reason, Object result) {
                            AppLogger.logError(TAG, "sendSelectedFiles: sendSecureFileMsg onFailed(), reason = " + reason);
                        }
                    });
                }
            }
        }else{
            AppLogger.logError(TAG, "mMode is incorrect!");
        }
    }

    /**
     * Local delete modes hand the work to the presenter through showMessage(3, ""); X3 delete
     * modes resolve each selected file, remove its entries from three shared-preference maps and
     * ask the server to delete it. deleteStarted is set first so onDestroy skips
     * clearSelectedFiles.
     */
    private void deleteSelectedFiles() {
        AppLogger.logDebugFormat(TAG, "deleteSelectedFiles(): mode = %d", mode);
        deleteStarted = true;
        final List<String> selected = new ArrayList<>();
        if (mode == FILE_MODE_DELETE_DOCUMENT) {
            if(documentPresenter != null) {
                documentPresenter.showMessage(3, "");
            }

        }else if(mode == FILE_MODE_DELETE_MEDIA) {
            if(mediaPresenter != null) {
                mediaPresenter.showMessage(3, "");
            }
        }else if(mode == FILE_MODE_DELETE_X3_DOCUMENT || mode == FILE_MODE_DELETE_GROUP_X3_DOCUMENT) {
            if (documentPresenter != null) {
                List<FileItem> selectedList = documentPresenter.getSelectedItems();
                if (selectedList != null) {
                    int size = selectedList.size();
                    for (int i = 0; i < size; i++) {
                        FileItem item = selectedList.get(i);
                        if (item != null) {
                            // P2P-shared items use their own path, and other items use their link
                            // target.
                            if (item.isP2pShared()) {
                                selected.add(item.getPath());
                            } else {
                                selected.add(item.getLinkTarget());
                            }
                        }
                    }
                }
            }
            // The delete domain comes from the signed-up contact's email, so that contact is
            // needed here.
            String domain = WalletUtils.getDomainFromEmail(SharedPrefManager.getInstance().loadSignUpContact().getEmail());
            AppLogger.logDebugIfEnabled(TAG, "deleteS3p2pFiles: domain = " + domain);
            final int count = selected.size();
            for (int i = 0; i < count; i++) {
                String path = selected.get(i);
                ApplicationContextHelper.getInstance().getContext();
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(path));
                if(s3P2PFileInfo != null) {
                    String targetHashCode = s3P2PFileInfo.fileSha1;
                    String groupId = s3P2PFileInfo.groupId;
                    // Group ids containing __private__ are sent as an empty group id.
                    if (!TextUtils.isEmpty(groupId) && groupId.contains("__private__")) {
                        groupId = "";
                    }
                    String email = "";
                    AppLogger.logDebugIfEnabled(TAG, "deleteS3p2pFiles: hashCode = " + targetHashCode);
                    AppLogger.logDebugIfEnabled(TAG, "deleteS3p2pFiles: groupId = " + groupId);
                    // A file is only deleted when both the domain and its hash are known;
                    // otherwise it is skipped silently.
                    if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(targetHashCode)) {
                        final int index = i;
                        // Each map carries one key with an empty value: the hash for the two info
                        // lists, and the file name with its number suffix stripped for the owner
                        // timestamp list.
                        Map<String, String> x3HashFileInfoStorage = new HashMap<>();
                        x3HashFileInfoStorage.put(targetHashCode, "");
                        Map<String, String> x3HashOwnerStorage = new HashMap<>();
                        x3HashOwnerStorage.put(WalletUtils.stripNumberSuffix(WalletUtils.getFileName(path)), "");
                        Map<String, String> x3HashInfoStorage = new HashMap<>();
                        x3HashInfoStorage.put(targetHashCode, "");
                        // Local entries are removed before the server call, whatever its result.
                        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(x3HashFileInfoStorage, "pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
                        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(x3HashInfoStorage, "pref_x3_hash_file_info", "key_file_x3_info_list");
                        SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(x3HashOwnerStorage, "pref_x3_hash_owner", "key_file_x3_hash_owner_file_timestamp_list");
                        RubyCloudApi.getInstance().deleteS3p2pFiles(email, domain, groupId, targetHashCode, new Callback.DefaultCallback<DeleteS3P2PFilesResp>() {
                            @Override
                            public void onSucceeded(DeleteS3P2PFilesResp res) {
                                AppLogger.logDebug(TAG, "deleteS3p2pFiles()");
                                AppLogger.logDebugIfEnabled(TAG, "deleteS3p2pFiles: onSucceeded = " + new Gson().toJson(res));
                                // Only the callback of the last index broadcasts the list updates;
                                // with three files only index 2 does, whether or not its response
                                // arrives last.
                                if (index == count - 1) {
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_update_file_list"));
                                    Intent intent = new Intent("x3_file_list_update");
                                    context.sendBroadcast(intent);
                                }
                                if (documentPresenter != null) {
                                    documentPresenter.showMessage(3, "");
                                }
                            }

                            @Override
                            public void onFailed(RestfulError e) {
                                AppLogger.logDebug(TAG, "deleteS3p2pFiles: onFailed");
                                if (documentPresenter != null) {
                                    documentPresenter.showMessage(3, "");
                                }
                            }
                        });
                    }
                }
            }
        }
        // History reload is broadcast for every mode, right away, before any server delete has
        // answered.
        LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("action_history_reload"));
    }

    /**
     * Releases the media players of the presenters that the current mode uses; in modes not listed
     * here it does nothing.
     */
    private void clearSelectedFiles() {
        AppLogger.logDebugFormat(TAG, "clearSelectedFiles(): mode = %d", mode);
        if (mode == FILE_MODE_DELETE_MEDIA) {
            if(mediaPresenter != null) {
                mediaPresenter.releasePlayer();
            }
        }else if(mode == FILE_MODE_DELETE_DOCUMENT || mode == FILE_MODE_DELETE_X3_DOCUMENT) {
            if(documentPresenter != null) {
                documentPresenter.releasePlayer();
            }
        }else if (mode == FILE_MODE_SEND) {
            if(documentPresenter != null) {
                documentPresenter.releasePlayer();
            }
            if(mediaPresenter != null) {
                mediaPresenter.releasePlayer();
            }
        }
    }

    /**
     * The parameter hides the field; only the send and local-delete modes are stored again,
     * release their players and refresh the buttons, and any other mode leaves everything
     * untouched.
     */
    private void setMode(int mode) {
        AppLogger.logDebugFormat(TAG, "setMode(): mode = %d", mode);
        if (mode == FILE_MODE_SEND || mode == FILE_MODE_DELETE_DOCUMENT || mode == FILE_MODE_DELETE_MEDIA) {
            this.mode = mode;
            clearSelectedFiles();
            refreshButtons();
        }
    }

    /**
     * Counts the selected items of the presenters that the mode uses, for example two documents
     * and three images in send mode give 5, and enables the buttons only for a count above zero.
     */
    private void setConfirmButtonText() {
        AppLogger.logDebugFormat(TAG, "setConfirmButtonText(): mode = %d", mode);
        // Selection events can arrive before bindButtons has run, so a missing button is only
        // logged.
        if (confirmButton == null) {
            AppLogger.logWarn(TAG, "setConfirmButtonText(): mConfirmButton is null");
            return;
        }
        if (mode == FILE_MODE_DELETE_MEDIA) {
            int count = 0;
            if(mediaPresenter != null) {
                List<FileItem> mediaSelectedList = mediaPresenter.getSelectedItems();
                if (mediaSelectedList != null) {
                    count = mediaSelectedList.size();
                }
            }
            confirmButton.setText(getString(R.string.button_delete_with_count, count));
            confirmButton.setEnabled(count > 0);
        }else if(mode == FILE_MODE_DELETE_DOCUMENT) {
            int count = 0;
            if(documentPresenter != null) {
                List<FileItem> docSelectedList = documentPresenter.getSelectedItems();
                if (docSelectedList != null) {
                    count = docSelectedList.size();
                }
            }
            confirmButton.setText(getString(R.string.button_delete_with_count, count));
            confirmButton.setEnabled(count > 0);
        }else if(mode == FILE_MODE_DELETE_X3_DOCUMENT || mode == FILE_MODE_DELETE_GROUP_X3_DOCUMENT) {
            int count = 0;
            if(documentPresenter != null) {
                List<FileItem> docSelectedList = documentPresenter.getSelectedItems();
                if (docSelectedList != null) {
                    count = docSelectedList.size();
                }
            }
            confirmButton.setText(getString(R.string.button_delete_with_count, count));
            confirmButton.setEnabled(count > 0);
        }else if(mode == FILE_MODE_GROUP_DOWNLOAD_X3_DOCUMENT) {
            int count = 0;
            if(documentPresenter != null) {
                List<FileItem> docSelectedList = documentPresenter.getSelectedItems();
                if (docSelectedList != null) {
                    count = docSelectedList.size();
                }
            }
            // The download button shows a plain label without a count, but is still disabled with
            // nothing selected.
            confirmButton.setText(getString(R.string.button_download));
            confirmButton.setEnabled(count > 0);
        }else if(mode == FILE_MODE_SEND ||
                mode == FILE_MODE_SEND_DOCUMENT ||
                mode == FILE_MODE_SEND_MEDIA ||
                mode == FILE_MODE_DECRYPT_OUT_X3_DOCUMENT ||
                mode == FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT ||
                mode == FILE_MODE_X3_TO_GROUP_X3_DOCUMENT) {
            int count = 0;
            if(documentPresenter != null) {
                List<FileItem> docSelectedList = documentPresenter.getSelectedItems();
                if (docSelectedList != null) {
                    count = docSelectedList.size();
                }
            }
            if(mediaPresenter != null) {
                List<FileItem> mediaSelectedList = mediaPresenter.getSelectedItems();
                if (mediaSelectedList != null) {
                    count = count + mediaSelectedList.size();
                }
            }
            confirmButton.setText(getString(R.string.button_select_with_count, count));
            confirmButton.setEnabled(count > 0);
            // The X3 and X3-to-R2 buttons follow the same count as confirm, even while they are
            // hidden.
            if(x3Button != null) {
                x3Button.setEnabled(count > 0);
            }

            if(x3ToR2Button != null){
                x3ToR2Button.setEnabled(count > 0);
            }
        }
    }

    /**
     * Used by the block dialog; confirm and cancel both just close the dialog.
     */
    private MessageDialogFragment.DialogListener hideDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String dialogTag) {
            AppLogger.logDebug(TAG, "HideDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            AppLogger.logDebug(TAG, "HideDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "HideDialog: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String message) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Builds the blocked-file notice with only a confirm button; a null context returns null
     * instead of a dialog.
     */
    private MessageDialogFragment createBlockSendFileDialog(Context context) {
        AppLogger.logDebug(TAG, "getBlockSendFileDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(hideDialogListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_file_ownership));
        args.putString("description_text", context.getString(R.string.dialog_message_file_ownership));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Builds the send confirmation; it sets no dialog_tag, while createShareVrDialog sets
     * share_vr, and sendFileListener branches on that tag.
     */
    private MessageDialogFragment createSendFileDialog(Context context) {
        AppLogger.logDebug(TAG, "getSendFileDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(sendFileListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        // The group upload modes turn off the loading progress of the dialog.
        if(mode == FILE_MODE_UPLOAD_GROUP_X3_DOCUMENT || mode == FILE_MODE_X3_TO_GROUP_X3_DOCUMENT){
            args.putBoolean("support_loading_progress", false);
        }
        args.putString("title_text", context.getString(R.string.send_file_dialog_title));
        args.putString("description_text", context.getString(R.string.send_file_dialog_message));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Confirm closes the dialog, then sends with an empty tag or shares with share_vr, and
     * finishes without waiting for either.
     */
    private MessageDialogFragment.DialogListener sendFileListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            hideDialog();
            if(TextUtils.isEmpty(dialogTag)) {
                // The guard keeps a repeated confirm from sending the same selection twice.
                if(sendPending){
                    sendPending = false;
                    sendSelectedFiles();
                }
            }else {
                if (dialogTag.equalsIgnoreCase("share_vr")) {
                    shareSelectedFiles();
                }
            }
            finish();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String message) {
            onClickConfirmButton(dialogTag);
        }
    };


    /**
     * Builds the share confirmation with the given title and the share_vr tag that
     * sendFileListener checks for.
     */
    private MessageDialogFragment createShareVrDialog(Context context, String title) {
        AppLogger.logDebug(TAG, "getSendFileDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(sendFileListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("dialog_tag", "share_vr");
        args.putString("title_text", title);
        args.putString("description_text", context.getString(R.string.dialog_message_share_file));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Builds the dismiss dialog with the file hash as its tag, so its listener can mark that file
     * as decrypt-out.
     */
    private MessageDialogFragment createDismissDecryptOutDialog(String dialogTag) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        AppLogger.logDebug(TAG, "getDismissDecryptOutDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(dismissDecryptOutListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", dialogTag);
        args.putBoolean("support_description", true);
        args.putString("title_text", context.getString(R.string.dialog_title_cannot_share_file));
        args.putString("description_text", context.getString(R.string.dialog_message_cannot_share_file));
        args.putBoolean("support_cancel_button", true);
        args.putString("confirm_button_text", context.getString(R.string.button_dismiss));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Builds the remove-copy notice without a cancel button; its confirm closes it and ends the
     * activity.
     */
    private MessageDialogFragment createRemoveCopyDialog(String dialogTag) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        AppLogger.logDebug(TAG, "getRemoveCopyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(cannotDecryptOutListener);
        Bundle args = new Bundle();

        args.putString("dialog_tag", dialogTag);
        args.putBoolean("support_description", true);
        args.putString("title_text", context.getString(R.string.dialog_title_cannot_share_file));
        args.putString("description_text", context.getString(R.string.dialog_message_x3_file_deleted));

        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Builds the cannot-share notice with the hash as its tag and no cancel button, using the same
     * listener as the remove-copy notice.
     */
    private MessageDialogFragment createCannotDecryptOutDialog(String dialogTag) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        AppLogger.logDebug(TAG, "getCannotDecryptOutDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(cannotDecryptOutListener);
        Bundle args = new Bundle();

        args.putString("dialog_tag", dialogTag);
        args.putBoolean("support_description", true);
        args.putString("title_text", context.getString(R.string.dialog_title_cannot_share_file));
        args.putString("description_text", context.getString(R.string.dialog_message_cannot_share_file));

        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Builds the delete confirmation whose listener deletes and finishes.
     */
    private MessageDialogFragment createDeleteDialog(Context context) {
        AppLogger.logDebug(TAG, "getDeleteDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(deleteDialogListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.delete_file_dialog_title));
        args.putString("description_text", context.getString(R.string.delete_file_dialog_message));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Only the modes setMode accepts refresh the button text here.
     */
    private void refreshButtons() {
        if (mode == FILE_MODE_SEND ||
                mode == FILE_MODE_DELETE_DOCUMENT ||
                mode == FILE_MODE_DELETE_MEDIA) {
            setConfirmButtonText();
        }
    }

    /**
     * Dismisses any progress dialog first, so one tag 4 dialog is shown at a time.
     */
    private void showProgressDialog() {
        AppLogger.logDebug(TAG, "updateRechargeProgressDialog()");
        if (progressDialog == null) {
            initProgressDialog();
        }
        progressDialog.dismissDialog();
        progressDialog.showDialog(4, 24, null, progressListener);
    }

    /**
     * Only in the group list mode: collects the fragment's batch download list, takes the group id
     * from the last file whose target_emails include the signed-up user's email, asks X3Manager
     * for a batch id, then downloads the paths under it. Every ending dismisses the progress
     * dialog on the UI thread.
     */
    private void batchDownloadFiles() {
        AppLogger.logDebugFormat(TAG, "batchDownloadFiles(): mode = %d", mode);
        if(contact == null){
            AppLogger.logError(TAG, "batchDownloadFiles: mSendSecureFileContact and mSendSecureFileGroup should not be null ");
            return;
        }
        if(mode == FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT) {
            final List<String> selected = new ArrayList<>();
            if (x3DocumentFragment != null) {
                List<FileItem> docList = x3DocumentFragment.getBatchDownloadList();
                AppLogger.logDebugIfEnabled(TAG, "batchDownloadFiles: geItemsToBatchDownload, size = "+docList.size());
                int size = docList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        if(item.isP2pShared()) {
                            selected.add(item.getPath());
                        }else{
                            selected.add(item.getLinkTarget());
                        }
                    }
                }
            }
            // The group id stays empty when no email matches, and later matches overwrite earlier
            // ones: if files one and three both match, the id of file three is used.
            String groupId = "";
            int size = selected.size();
            for (int i = 0; i < size; i++) {
                String path = selected.get(i);
                AppLogger.logDebugIfEnabled(TAG, "batchDownloadFiles: filePath = "+path);
                S3P2PFileInfo s3P2PFileInfo = SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix(WalletUtils.getFileName(path), false);
                if(s3P2PFileInfo != null) {
                    AppLogger.logDebugFormatIfEnabled(TAG, "batchDownloadFiles: groupId = %s, link_to_sha1 = %s", s3P2PFileInfo.groupId, s3P2PFileInfo.link_to_sha1);
                    String[] emails = s3P2PFileInfo.target_emails;
                    if (emails != null) {
                        for (String email : emails) {
                            if (email.equalsIgnoreCase(WalletUtils.loadSignUpContactOrNull().getEmail())) {
                                groupId = s3P2PFileInfo.groupId;
                                AppLogger.logDebugFormatIfEnabled(TAG, "batchDownloadFiles: mX3GroupId = %s", groupId);
                            }
                        }
                    }
                }
            }
            showProgressDialog();
            X3Manager.getInstance().batchDownload(groupId, contact.getEmail(), new Callback.DefaultCallback<BatchDownloadResp>() {
                @Override
                public void onSucceeded(BatchDownloadResp batchDownloadResp) {
                    // Without a batch id nothing is downloaded and only the dialog is dismissed.
                    if(batchDownloadResp != null && !TextUtils.isEmpty(batchDownloadResp.x3_batch_id)) {
                        if (selected != null && !selected.isEmpty()) {
                            X3Manager.getInstance().downloadBatch(selected, batchDownloadResp.x3_batch_id, new Callback.NormalCallback() {
                                @Override
                                public void onSucceeded() {
                                    // View work is posted with runOnUiThread, so it runs on the
                                    // main thread whichever thread delivers the callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog == null) {
                                                initProgressDialog();
                                            }
                                            progressDialog.dismissDialog();

                                            // Shows the batch download icon again for a shared
                                            // group after the download ends.
                                            if(contact != null && SwitchboardManager.getInstance().isContainSharedHashX3Group(contact.getEmail()) && mode == FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT){
                                                AppCompatImageView batchDownloadGroupX3View = findViewById(R.id.batch_download_x3_group);
                                                batchDownloadGroupX3View.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                    // A finished batch reloads file lists through a local
                                    // broadcast and X3 lists through a global one.
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    Intent intent = new Intent("action_update_file_list");
                                    LocalBroadcastHelper.getInstance(context).sendBroadcast(intent);
                                    Intent intent2 = new Intent("x3_file_list_update");
                                    context.sendBroadcast(intent2);
                                }

                                @Override
                                public void onFail() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (progressDialog == null) {
                                                initProgressDialog();
                                            }
                                            progressDialog.dismissDialog();

                                            if(contact != null && SwitchboardManager.getInstance().isContainSharedHashX3Group(contact.getEmail()) && mode == FILE_MODE_SHOW_GROUP_LIST_X3_DOCUMENT){
                                                AppCompatImageView batchDownloadGroupX3View = findViewById(R.id.batch_download_x3_group);
                                                batchDownloadGroupX3View.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog == null) {
                                    initProgressDialog();
                                }
                                progressDialog.dismissDialog();
                            }
                        });
                    }
                }

                @Override
                public void onFailed(RestfulError e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null) {
                                initProgressDialog();
                            }
                            progressDialog.dismissDialog();
                        }
                    });
                }
            });
        }
    }

    /**
     * Synchronous: hashes every selected path with SHA-256, asks SharedPrefManager whether each
     * hash is blocked, and stops at the first blocked one. An empty selection calls onSucceeded.
     */
    private void checkBlockSendFile(final Callback.NormalCallback callback){
        List<String> selected = new ArrayList<>();
        if (documentPresenter != null) {
            List<FileItem> docList = documentPresenter.getSelectedItems();
            if (docList != null) {
                int size = docList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        selected.add(item.getPath());
                    }
                }
            }
        }
        if (mediaPresenter != null) {
            List<FileItem> photoList = mediaPresenter.getSelectedItems();
            if (photoList != null) {
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = photoList.get(i);
                    if (item != null) {
                        selected.add(item.getPath());
                    }
                }
            }
        }
        List<String> hashCodeList = new ArrayList<>();
        for(int i=0; i<selected.size(); i++){
            String path = selected.get(i);
            // Each file is hashed on the calling thread, so large selections take that long before
            // the callback fires.
            String hashCode = FileUtils.sha256Checksum(path);
            hashCodeList.add(hashCode);
        }

        boolean isBlockSendFile = false;
        // The loop stops at the first blocked hash, so one blocked file blocks the whole
        // selection.
        for(String targetHashCode : hashCodeList){
            isBlockSendFile = SharedPrefManager.getInstance().isR2FiletBlockList(targetHashCode);
            if(isBlockSendFile){
                break;
            }
        }
        if(isBlockSendFile){
            callback.onFail();
        }else {
            callback.onSucceeded();
        }
    }

    /**
     * An empty failed-hash list succeeds synchronously; otherwise it queries X3 file infos and
     * reports cannot-decrypt-out first, then remove-copy, each ending the check, and success only
     * when neither list is filled. A failed query reports the whole failed-hash list as
     * cannot-decrypt-out.
     */
    private void checkCannotDecryptOut(final Callback.DecryptOutCallback callback){
        final List<FileItem> selected = new ArrayList<>();
        if (documentPresenter != null) {
            List<FileItem> docList = documentPresenter.getSelectedItems();
            if (docList != null) {
                int size = docList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        if (mediaPresenter != null) {
            List<FileItem> photoList = mediaPresenter.getSelectedItems();
            if (photoList != null) {
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = photoList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        // The list is built from the selected items of both presenters with the same flag
        // shareSelectedFiles and sendSelectedFiles use.
        final List<String> failedHash = X3Manager.getInstance().getFailHashByFileItem(selected, true);
        if(failedHash.isEmpty()){
            callback.onSucceeded();
        }else {
            X3Manager.getInstance().getX3FileInfos(failedHash, new Callback.DefaultCallback<GetFileInfoResp>() {
                @Override
                public void onSucceeded(GetFileInfoResp res) {
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onSucceeded()");
                    List<String> onCannotDecryptOutList = new ArrayList<>();
                    List<X3FileQuota> onRemoveCopyList = new ArrayList<>();
                    if(res != null){
                        if (res.files != null && res.files.length > 0) {
                            for (X3FileQuota fileInfo : res.files) {
                                AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: fileInfo ="  + new Gson().toJson(fileInfo));
                                // Remove-copy entries are collected for any file, primary or not,
                                // as long as it has a hash.
                                if(fileInfo.removeCopy && !TextUtils.isEmpty(fileInfo.fileSha1)){
                                    onRemoveCopyList.add(fileInfo);
                                }
                                // Primary X3 files never count as cannot-decrypt-out; only
                                // non-primary files with decryptOut false do.
                                if(!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(fileInfo.fileSha1)) {
                                    if (!fileInfo.decryptOut && !TextUtils.isEmpty(fileInfo.fileSha1)) {
                                        onCannotDecryptOutList.add(fileInfo.fileSha1);
                                    }
                                }
                            }
                        }
                    }
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onCannotDecryptOutList ="  + onCannotDecryptOutList.size());
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onRemoveCopyList ="  + onRemoveCopyList.size());
                    // Cannot-decrypt-out takes priority, so a selection with both kinds only
                    // reports the hashes and never the remove-copy entries.
                    if(!onCannotDecryptOutList.isEmpty()){
                        callback.onCannotDecryptOut(onCannotDecryptOutList);
                        return;
                    }
                    if(!onRemoveCopyList.isEmpty()){
                        callback.onRemoveCopy(onRemoveCopyList);
                        return;
                    }
                    callback.onSucceeded();
                }

                @Override
                public void onFailed(RestfulError e) {
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onFailed()");
                    // On a failed query the raw failed hashes stand in for the server answer, so
                    // the first one decides the dialog.
                    callback.onCannotDecryptOut(failedHash);
                }
            });
        }
    }

    /**
     * Collects owner hashes from SwitchboardManager instead of the failed-hash list and succeeds
     * at once when no selected file has one. In the reply the primary-file test applies to
     * remove-copy entries rather than to decrypt-out ones, and a failed query only logs, so no
     * callback fires then.
     */
    private void checkX3DecryptOutFiles(final Callback.DecryptOutCallback callback){
        List<FileItem> selected = new ArrayList<>();
        if (documentPresenter != null) {
            List<FileItem> docList = documentPresenter.getSelectedItems();
            if (docList != null) {
                int size = docList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = docList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        if (mediaPresenter != null) {
            List<FileItem> photoList = mediaPresenter.getSelectedItems();
            if (photoList != null) {
                int size = photoList.size();
                for (int i = 0; i < size; i++) {
                    FileItem item = photoList.get(i);
                    if (item != null) {
                        selected.add(item);
                    }
                }
            }
        }
        List<String> hashCodeList = new ArrayList<>();
        for(int i=0; i<selected.size(); i++){
            String path = selected.get(i).getPath();
            // Files without a known owner hash are left out of the server query.
            String hashCode = SwitchboardManager.getInstance().getX3FileOwnerHash(path);
            if(!TextUtils.isEmpty(hashCode)){
                hashCodeList.add(hashCode);
            }
        }
        if(hashCodeList.isEmpty()){
            callback.onSucceeded();
        }else {
            X3Manager.getInstance().getX3FileInfos(hashCodeList, new Callback.DefaultCallback<GetFileInfoResp>() {
                @Override
                public void onSucceeded(GetFileInfoResp res) {
                    List<String> onCannotDecryptOutList = new ArrayList<>();
                    List<X3FileQuota> onRemoveCopyList = new ArrayList<>();
                    if (res != null) {
                        if (res.files != null && res.files.length > 0) {
                            for (X3FileQuota fileInfo : res.files) {
                                if (!fileInfo.decryptOut && !TextUtils.isEmpty(fileInfo.fileSha1)) {
                                    onCannotDecryptOutList.add(fileInfo.fileSha1);
                                }
                                if(!SwitchboardManager.getInstance().isPrimaryX3FileInfoByHash(fileInfo.fileSha1)) {
                                    if (fileInfo.removeCopy && !TextUtils.isEmpty(fileInfo.fileSha1)) {
                                        onRemoveCopyList.add(fileInfo);
                                    }
                                }
                            }
                        }
                    }
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onSucceeded()");
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onCannotDecryptOutList ="  + onCannotDecryptOutList.size());
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onRemoveCopyList ="  + onRemoveCopyList.size());
                    if(!onCannotDecryptOutList.isEmpty()){
                        callback.onCannotDecryptOut(onCannotDecryptOutList);
                    }
                    if(!onRemoveCopyList.isEmpty()){
                        callback.onRemoveCopy(onRemoveCopyList);
                    }
                    callback.onSucceeded();

                }

                @Override
                public void onFailed(RestfulError e) {
                    AppLogger.logDebugIfEnabled(TAG, "getX3FileInfos: onFailed()");
                }
            });
        }
    }
}
