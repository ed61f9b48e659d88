package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import app.contact.actions.GroupActionListener;
import app.contact.actions.HistoryPickerListener;
import util.FileUtils;
import app.filechooser.FileChooser;
import app.keyserver.PermissionHelper;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.util.DebugLog;
import app.util.WalletUtils;
import viewholder.LogItemViewHolder;
import app.voice.PlayerCallback;
import app.voice.StatusListener;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.CheckExistResponse;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.d2box.D2BoxTicketsActivity;
import bramevio.trueme.ui.toolbox.d2box.PremiumActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Chat history screen for one contact or one group. With mode 1 the contact in contactShortcut is
 * the target and extras carry it; any other mode sends groupItem instead, so groupItem must be set
 * then. Modes 2 and 3 also skip the contact-only actions: picking a contact, sending credit and
 * sharing premium.
 */
public class HistoryActivity extends BasePinCodeActivity
        implements View.OnClickListener,
        View.OnTouchListener,
        OnHistoryActivityUpdateListener,
        OnRubyLogListener {

    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";

    private VoiceRecorder voiceRecorder;
    private VoicePlayer audioPlayer;
    private ImageView playButton;
    private ImageView playingIcon;
    private ImageView cancelIcon;
    private Activity activity;
    private ContactShortcut shortcut;
    private int dimensionPx;
    private final int pageSize = 500;
    /**
     * 1 selects the contact target; other values select the group target and are also tested for 2
     * and 3.
     */
    private int mode = 1;
    private FileChooser mediaPicker;
    private String targetId;
    private BroadcastReceiver receiver;
    private final List logItems = Collections.synchronizedList(new ArrayList<>());
    int selectedPosition = -1;
    /**
     * Cutoff for the auto-delete dialog. Logs created after it count as survivors when the
     * contact's last-log preview is rolled back, and it is passed as-is to
     * autoDeleteLogsByTargetId.
     */
    private long autoDeleteTimestamp = 0L;
    /**
     * Empty means no kept recording. The picker actions read this to choose voice mode 0 or 1.
     */
    private String recordedPath = "";
    private int selectedCount = 0;
    private boolean isReplyPanelOpen = false;
    private boolean isPlaying = false;
    private String animatedFilePath = "";
    /**
     * Guard against submitting a wallet or ticket action twice. It is cleared when a submit starts
     * in logRequest, and dialogs 29/30 and 45/46 set it back.
     */
    private boolean canProcess = true;
    /**
     * Recorder results. A non-empty path is saved to the recorded list and puts the voice panel in
     * mode 1. A failure drops any kept path.
     */
    private StatusListener recordCallback = new StatusListener() {
        @Override
        public void onCompleted(String path) {
            DebugLog.logDebugIfEnabled(TAG9, "VoiceRecorder onCompleted, voice recorded and encrypted, path = " + path);
            if (!TextUtils.isEmpty(path)) {
                SharedPrefManager.getInstance().saveRecordedList(path);
                recordedPath = path;
                // recordedPath was just set from a non-empty path, so this check always passes
                // here.
                if (!TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(1);
                }
            }
        }

        @Override
        public void onFailure(int error, String reason) {
            Log.w(TAG9, "onFailure error = " + error + ", reason = " + reason);
            recordedPath = "";
            // Error 4 is the only failure shown to the user, as the too-short message. 80 is
            // Gravity.BOTTOM, so the toast sits at the bottom with no offset.
            if (error == 4) {
                showMessageWithGravity(getString(R.string.voice_msg_too_short), 80, 0, 0, false);
            }
        }
    };

    /**
     * Playback callback for the kept recording. Once it stops, the panel returns to mode 1 so the
     * clip can still be sent or replayed.
     */
    private PlayerCallback menuHelper = new PlayerCallback() {
        @Override
        public void onPlayerStop() {
            Log.i(TAG9, "onPlayerStop");
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
            if (!TextUtils.isEmpty(recordedPath)) {
                setVoiceMode2(1);
            }
        }

        @Override
        public void onPlayerStart() {
            Log.i(TAG9, "onPlayerStart");
            // The view changes are posted to the UI thread because this callback is not assumed to
            // run on it.
            runOnUiThread(() -> {
                playButton.setVisibility(View.GONE);
                playingIcon.setVisibility(View.VISIBLE);

                // The clip being played is the one just recorded, so its length comes from the
                // recorder.
                updateVoicePosition(voiceRecorder.getDuration(), false);
            });
        }

        @Override
        public void onPlayerError(int error, String reason) {
            Log.w(TAG9, "onPlayerError: error = " + error + ", reason = " + reason);
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
        }
    };

    /**
     * Playback callback used when the voice panel is not involved. Unlike menuHelper, stopping
     * leaves the voice mode untouched.
     */
    private PlayerCallback menuHelperAlt = new PlayerCallback() {
        @Override
        public void onPlayerStop() {
            Log.i(TAG9, "onPlayerStop");
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
        }

        @Override
        public void onPlayerStart() {
            Log.i(TAG9, "onPlayerStart");
        }

        @Override
        public void onPlayerError(int error, String reason) {
            Log.w(TAG9, "onPlayerError: error = " + error + ", reason = " + reason);
            isPlaying = false;
            playingPosition = -1;
            resetAnimation();
        }
    };

    private GroupItem groupItem;
    /**
     * Request code 1011 lets onActivityResult tell a return from the group screen apart. Action 5
     * is the group-info action it is opened with.
     */
    private GroupActionListener groupActionListener = new GroupActionListener() {
        @Override
        public void onGroupInfoClick() {
            Intent intent = new Intent(HistoryActivity.this.context, GroupActivity.class);
            intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
            intent.putExtra("extra_group_action", 5);
            startActivityForResult(intent, 1011);
        }

        @Override
        public void onEditMemberClick() {
            gotoEditGroupMember();
        }
    };

    /**
     * Attachment actions. Each one first stops any playback and puts the voice panel back to mode
     * 1 if a recording is kept, or 0 if not, so audio never keeps playing behind the next screen.
     */
    private HistoryPickerListener pickerListener = new HistoryPickerListener() {
        @Override
        public void onImportClick() {
            Log.i(TAG9, "OnHistoryPickerListener onImportClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            // If the storage permission helper reports failure, the normal runtime request runs
            // with the same code 1104. The chooser opens only after success.
            PermissionHelper.getInstance().requestManageExternalStoragePermission2(
                    activity, Constants.READ_WRITE_PERMISSIONS_LIST,
                    1104,
                    new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            requestGroupPermissionAndStart2(Constants.READ_WRITE_PERMISSIONS_LIST,
                                    1104);
                        }

                        @Override
                        public void onSucceeded() {
                            mediaPicker.showFileChooser2(HistoryActivity.this.context,
                                    getString(R.string.picker_choose_media_files),
                                    FileChooser.getMediaMimeTypes2(),
                                    true);
                        }
                    });
        }

        @Override
        public void onContactClick() {
            Log.i(TAG9, "OnHistoryPickerListener onContactClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            if (mode != 2 && mode != 3) {
                Intent intent = new Intent(HistoryActivity.this, ContactPickerActivity.class);
                startActivityForResult(intent, 1002);
            }
        }

        @Override
        public void onGalleryClick() {
            Log.i(TAG9, "OnHistoryPickerListener onGalleryClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            Intent intent = new Intent(HistoryActivity.this.context, FileModeActivity.class);
            intent.putExtra("extra_file_mode", 22);
            intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
            if (mode == 1) {
                // Contact mode sends the shortcut as Gson JSON. Otherwise the group item goes as
                // its own JSON string.
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
            } else {
                intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
            }
            startActivity(intent);
        }

        @Override
        public void onX3GalleryClick() {
            Log.i(TAG9, "OnHistoryPickerListener onX3GalleryClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            Intent intent = new Intent(HistoryActivity.this.context, FileModeActivity.class);
            // This gallery exists only for a contact. In any other mode the click does nothing.
            if (mode == 1) {
                intent.putExtra("extra_file_mode", 29);
                intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                intent.putExtra("extra_x3_mode", true);
                startActivity(intent);
            }
        }

        @Override
        public void onDocumentClick() {
            Log.i(TAG9, "OnHistoryPickerListener onDocumentClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            Intent intent = new Intent(HistoryActivity.this.context, FileModeActivity.class);
            intent.putExtra("extra_file_mode", 21);
            intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
            if (mode == 1) {
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
            } else {
                intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
            }
            startActivity(intent);
        }

        @Override
        public void onCameraClick() {
            Log.i(TAG9, "OnHistoryPickerListener onCameraClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            if (checkSelfSinglePermission2("android.permission.CAMERA")) {
                Intent intent = new Intent(HistoryActivity.this.context, CameraActivity.class);
                // The auto-delete flag is passed only for a contact. A group camera launch gets
                // the group item alone.
                if (mode == 1) {
                    intent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                    intent.putExtra("extra_auto_delete_msg_mode", autoDeleteEnabled);
                } else {
                    intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());
                }
                startActivity(intent);
            } else {
                // Without the camera permission, the permission is requested under code 1106 and
                // the camera is not opened in this call.
                requestPermissionAndStart2("android.permission.CAMERA", 1106);
            }
        }

        @Override
        public void onTransferCreditClick() {
            Log.i(TAG9, "OnHistoryPickerListener onTransferCreditClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            if (mode != 2 && mode != 3) {
                Intent intent = new Intent(HistoryActivity.this.context, TransferCoinActivity.class);
                intent.putExtra("extra_received_account", contactShortcut.getSipAccount());
                intent.putExtra("auto_delete_msg", autoDeleteEnabled);
                // The extra is written only when true, so the receiver must treat a missing extra
                // as false.
                if (isR9Support) {
                    intent.putExtra("sent_for_r9_support", isR9Support);
                }
                HistoryActivity.this.context.startActivity(intent);
            }
        }

        @Override
        public void onSharePremiumClick() {
            Log.i(TAG9, "OnHistoryPickerListener onSharePremiumClick");
            if (audioPlayer != null) {
                audioPlayer.pause();
                audioPlayer.stop();
                if (TextUtils.isEmpty(recordedPath)) {
                    setVoiceMode2(0);
                } else {
                    setVoiceMode2(1);
                }
            }
            if (mode != 2 && mode != 3) {
                Set<String> commodityStringSet = SharedPrefManager.getInstance()
                        .loadR2BoxCommodityList();

                // With no cached commodity list and no cached content list, PremiumActivity opens
                // with a placeholder "R2 Premium" entry at zero counts. If either list has
                // entries, the tickets screen opens instead.
                if (commodityStringSet == null || commodityStringSet.isEmpty()) {
                    Set<String> stringSet = SharedPrefManager.getInstance()
                            .loadR2BoxContentList();
                    if (stringSet == null || stringSet.isEmpty()) {
                        R2BoxContent r2BoxContent = new R2BoxContent();
                        r2BoxContent.category = "R2 Premium";
                        r2BoxContent.counts = 0;
                        r2BoxContent.sub_counts = 0;
                        Intent intent = new Intent(HistoryActivity.this.context, PremiumActivity.class);
                        intent.putExtra("PremiumActivity.R2BoxContent", new Gson().toJson(r2BoxContent));
                        intent.putExtra("PremiumActivity.R2Box.Share.Contact", new Gson().toJson(contactShortcut));
                        HistoryActivity.this.context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(HistoryActivity.this.context, D2BoxTicketsActivity.class);
                        intent.putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(contactShortcut));
                        HistoryActivity.this.context.startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(HistoryActivity.this.context, D2BoxTicketsActivity.class);
                    intent.putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(contactShortcut));
                    HistoryActivity.this.context.startActivity(intent);
                }
            }
        }
    };
    private String highlightText = "";
    ImageView replyHintImage;
    String pendingMessage = "";
    private ContactShortcut contactShortcut;
    private String allMembersString = "";
    private Context context;
    private int lastState = 0;
    int lastOffset = 0;
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }
    };
    private CreditTransferItem creditTransferItem;
    private R2BoxPremiumTransferItem premiumTransferItem;
    private int playingPosition = -1;
    private boolean decryptedMode = false;
    boolean isEditMode = false;
    private int itemCount;
    private String filterText = "";
    private LogItem logItem;
    private LogItemViewHolder logItemViewHolder;
    private Handler handler;
    private boolean isR9Support = false;
    /**
     * The position is logged minus one. A tap only closes the keyboard and the reply panel.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            DebugLog.logDebugFormat(TAG9, "LogListItemClick: position = %d, id = %d", position - 1, id);
            hideSoftInputIfFocused();
            hideReplyPanel();
        }
    };
    private boolean dirty = false;
    private boolean isLoading = false;
    private Long lastCreatedDatetime = 0L;
    /**
     * Confirmation of the auto-delete setting for this chat. It ends by leaving the screen for
     * MainActivity.
     */
    private GenericDialogFragment.GenericDialogListener autoDeleteDialogListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "AutoDeleteDialog: onCancelButton()");
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG9, "AutoDeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "AutoDeleteDialog: onClickConfirmButton()");
            if (logItems != null) {
                // With no logs loaded there is nothing to keep, so the contact's stored files are
                // removed first.
                if (contactShortcut != null && logItems.isEmpty()) {
                    DebugLog.logDebug(TAG9, "AutoDeleteDialog: deleteTargetFile()");
                    FileUtils.deleteUserFiles(context, contactShortcut);
                }

                // The loop keeps overwriting, so the last match in list order wins. Logs that
                // carry their own auto-delete timestamp, "received_ack_sent" entries and logs at
                // or before the cutoff never qualify.
                LogItem lastLogNotDeleted = null;
                for (LogItem log : (List<LogItem>) logItems) {
                    if (log.getAutoDeleteMsgTimestamp() == 0L
                            && !log.getSubtype().equalsIgnoreCase("received_ack_sent")
                            && log.getCreatedDatetime() > autoDeleteTimestamp) {
                        DebugLog.logDebug(TAG9, "AutoDeleteDialog: lastLogNotDeleted = " + log.getLogItemJsonString());
                        lastLogNotDeleted = log;
                    }
                }
                // If a log survives and auto-delete is off, the contact's last-log preview is
                // rolled back to it. Otherwise the preview is cleared and every log for the target
                // is deleted.
                if (lastLogNotDeleted != null && !autoDeleteEnabled) {
                    SwitchboardManager.getInstance(context).rollBackContactLastLog(lastLogNotDeleted, contactShortcut);
                } else {
                    SwitchboardManager.getInstance(context).deleteContactLastLog(contactShortcut);
                    RubyLogManager.getInstance(HistoryActivity.this).deleteAllLogsByTargetId(targetId, logCallback);
                }
            }
            // Runs after either branch, and also when logItems is null.
            RubyLogManager.getInstance(HistoryActivity.this).autoDeleteLogsByTargetId(targetId, autoDeleteTimestamp, logCallback);

            hideDialog2();

            // Playback is stopped before finishing so no audio outlives the screen.
            if (isPlaying) {
                Log.i(TAG9, "stop now playing");
                audioPlayer.stop();
                playingPosition = -1;
                isPlaying = false;
                resetAnimation();
            }

            if (isReplyPanelOpen) {
                hideReplyPanel();
            }
            setResult(Activity.RESULT_OK);
            finish();
            // CLEAR_TOP with MainActivity brings back the existing main screen and drops
            // activities above it, instead of returning to a stale stack.
            Intent intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Deletes every log for targetId. The reloaded list arrives through logCallback.onLogList.
     */
    private GenericDialogFragment.GenericDialogListener deleteAllListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "DeleteDialog: onCancelButton()");
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG9, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "DeleteDialog: onClickConfirmButton()");
            RubyLogManager.getInstance(HistoryActivity.this).deleteAllLogsByTargetId(targetId, logCallback);
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
    private GenericDialogFragment.GenericDialogListener dialogListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "HideDialog: onCancelButton()");
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG9, "HideDialog: onCancelDialog()");
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "HideDialog: onClickConfirmButton()");
            // Hidden before dispatch. Tags other than the two discard tags only close the dialog.
            hideDialog2();
            switch (tag) {
                case "TAG_DISCARD_TRANSACTION_DIALOG":
                    cancelCreditTransfer();
                    break;
                case "TAG_DISCARD_R2_PREMIUM_TRANSACTION_DIALOG":
                    cancelR2PremiumTransfer();
                    break;
            }
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * After confirmation, the contact's account is looked up by email. A hit updates and saves the
     * avatar index, and the not-expired dialog is shown only while the account has not expired.
     */
    private GenericDialogFragment.GenericDialogListener r9SupportDialogListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "mR9SupportDialogListener: onCancelButton()");
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG9, "mR9SupportDialogListener: onCancelDialog()");
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "mR9SupportDialogListener: onClickConfirmButton()");
            hideDialog2();
            RubyCloudApi.getInstance().checkExist(contactShortcut.getEmail(), new Callback.CheckExistCallback() {
                @Override
                public void onSucceeded(CheckExistResponse response) {
                    DebugLog.logDebug(TAG9, "mR9SupportDialogListener: checkExist: onSucceeded()");
                    DebugLog.logDebugIfEnabled(TAG9, "mR9SupportDialogListener: checkExist = " + new Gson().toJson(response));
                    // A response without an account or email changes nothing and shows nothing.
                    if (response.account == null || TextUtils.isEmpty(response.account.mEmail)) {
                        DebugLog.logWarn(TAG9, "account is null or email is empty");
                        return;
                    }
                    contactShortcut.setAccountHeadIndex(response.avatar_idx);
                    SwitchboardManager.getInstance().updateContact(contactShortcut, true);
                    if (!response.expired) {
                        DebugLog.logWarn(TAG9, "account not expired");
                        showDialog2(getR9SupportNotExpiredDialogFragment2(context));
                    }
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG9, "mR9SupportDialogListener: checkExist: onFailed()");
                    // Failure formats 622 into the message and not-found formats 621, so the two
                    // cases can be told apart.
                    showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 622), true);
                    if (error != null) {
                        DebugLog.logError(TAG9, "mR9SupportDialogListener: checkExist, error =" + error.getMessage());
                    }
                }

                @Override
                public void onNotFound() {
                    DebugLog.logWarn(TAG9, "mR9SupportDialogListener: checkExist: onNotFound()");
                    showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 621), true);
                }
            });
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Chat dialogs are handled by the separate ChatDialogListener class, which is given this
     * activity.
     */
    private GenericDialogFragment.GenericDialogListener chatDialogListener = new ChatDialogListener(this);
    private GenericDialogFragment.GenericDialogListener cancelListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "mDenyDialogListener: onClickConfirmButton()");
            startInstalledAppDetailsActivity2();
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    private boolean hasMore = false;
    private boolean autoDeleteEnabled = false;
    /**
     * Shown when the group has lost members. Cancel deletes the group locally and leaves the
     * screen. Confirm opens member editing.
     */
    private GenericDialogFragment.GenericDialogListener confirmListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "GroupMemberDeletedDialog: onCancelButton()");
            GroupManager.getInstance(context).deleteGroup(groupItem, null);
            showMessageById(R.string.toast_group_deleted, true);
            hideDialog2();
            finish();
        }

        // Backing out neither deletes the group nor hides the dialog.
        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG9, "GroupMemberDeletedDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "GroupMemberDeletedDialog: onClickConfirmButton()");
            gotoEditGroupMember();
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag, String input) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Only list results are used. Post and delete notices are ignored here because the refreshed
     * list follows through onLogList.
     */
    private OnRubyLogCallback logCallback = new OnRubyLogCallback() {
        @Override
        public void onPostLog(LogItem logItem) {
        }

        @Override
        public void onDeleteLog(LogItem logItem) {
        }

        @Override
        public void onLogList(List logItems) {
            displayLogList(logItems);
        }
    };
    private LostFoundDialogPresenter actionDispatcher;
    /**
     * Handles type-5 wallet and ticket dialogs. Ids 28, 41 and 44 submit work, and the network
     * check comes before the canProcess guard, so a tap while offline closes the dialog without
     * locking further submits.
     */
    private LostFoundDialogFragment.ActionListener logRequest = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int dialogType, int dialogId, String content) {
            if (dialogType == 5) {
                switch (dialogId) {
                    case 28:
                        if (!WalletUtils.isNetworkAvailable2(HistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            actionDispatcher.dismissDialog2();
                            return;
                        }
                        if (!canProcess) {
                            return;
                        }
                        // Cleared before the request so a second tap on 28, 41 or 44 returns
                        // without acting.
                        canProcess = false;
                        respondToCreditTransfer(true);
                        actionDispatcher.dismissDialog2();
                        // Once the accept is sent, dialog 28 is swapped for dialog 31, which only
                        // closes.
                        actionDispatcher.showDialog9(5, 31, null, HistoryActivity.this.logRequest);
                        break;
                    case 29:
                    case 30:
                        canProcess = true;
                        actionDispatcher.dismissDialog2();
                        break;
                    case 31:
                        actionDispatcher.dismissDialog2();
                        break;
                    case 41:
                        if (!WalletUtils.isNetworkAvailable2(HistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            actionDispatcher.dismissDialog2();
                            return;
                        }
                        if (!canProcess) {
                            return;
                        }
                        canProcess = false;
                        // Same account lookup as r9SupportDialogListener. canProcess stays false
                        // after it, and only dialogs 29/30 and 45/46 here set it back.
                        RubyCloudApi.getInstance().checkExist(contactShortcut.getEmail(), new Callback.CheckExistCallback() {
                            @Override
                            public void onSucceeded(CheckExistResponse response) {
                                DebugLog.logDebug(TAG9, "mR9SupportDialogListener: checkExist: onSucceeded()");
                                DebugLog.logDebugIfEnabled(TAG9, "mR9SupportDialogListener: checkExist = " + new Gson().toJson(response));
                                if (response.account == null || TextUtils.isEmpty(response.account.mEmail)) {
                                    DebugLog.logWarn(TAG9, "account is null or email is empty");
                                    return;
                                }
                                contactShortcut.setAccountHeadIndex(response.avatar_idx);
                                SwitchboardManager.getInstance().updateContact(contactShortcut, true);
                                if (!response.expired) {
                                    DebugLog.logWarn(TAG9, "account not expired");
                                    showDialog2(getR9SupportNotExpiredDialogFragment2(context));
                                }
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG9, "mR9SupportDialogListener: checkExist: onFailed()");
                                showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 622), true);
                                if (error != null) {
                                    DebugLog.logError(TAG9, "mR9SupportDialogListener: checkExist, error =" + error.getMessage());
                                }
                            }

                            @Override
                            public void onNotFound() {
                                DebugLog.logWarn(TAG9, "mR9SupportDialogListener: checkExist: onNotFound()");
                                showMessage(getString(R.string.toast_message_r9_supporter_check_contact_expiry_fail, 621), true);
                            }
                        });
                        actionDispatcher.dismissDialog2();
                        break;
                    case 44:
                        DebugLog.logDebug(TAG9, "DIALOG_STATUS_R2_BOX_PREMIUM_REDEEM");
                        if (!WalletUtils.isNetworkAvailable2(HistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            actionDispatcher.dismissDialog2();
                            return;
                        }
                        if (!canProcess) {
                            return;
                        }
                        canProcess = false;
                        // A premium item with a non-empty category goes the commodity way.
                        // Anything else, including a null item, uses the premium ticket call. This
                        // dialog is not dismissed here.
                        if (premiumTransferItem != null
                                && !TextUtils.isEmpty(premiumTransferItem.r2PremiumCategory)) {
                            confirmR2CommodityTicket();
                        } else {
                            confirmR2PremiumTicket();
                        }
                        break;
                    case 45:
                    case 46:
                        canProcess = true;
                        actionDispatcher.dismissDialog2();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onCancel(int dialogType, int dialogId) {
            if (dialogType == 5) {
                switch (dialogId) {
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 41:
                    case 44:
                    case 45:
                    case 46:
                        actionDispatcher.dismissDialog2();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onPick(int dialogType, int position, int item) {
        }
    };
    private LostFoundDialogPresenter agreeRequest;
    /**
     * Handles the type-7 agree dialog (id 34). Both network and content are required. Empty
     * content returns without dismissing, so the dialog stays open.
     */
    private LostFoundDialogFragment.ActionListener sendCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int dialogType, int dialogId, String content) {
            if (dialogType == 7 && dialogId == 34) {
                if (!WalletUtils.isNetworkAvailable2(HistoryActivity.this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    agreeRequest.dismissDialog2();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    DebugLog.logError(TAG9, "agreeLogItem is empty");
                    return;
                }
                // A copy of logItem is updated, marked read status 115 and taken off the in-memory
                // pending state before storing, so the held logItem itself is not changed.
                LogItem agreeLogItem = new LogItem(logItem);
                agreeLogItem.setReadStatus(115);
                LogItem.setInMemoryPending(agreeLogItem, false);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(agreeLogItem, null);
                acceptStoreFile2(content);
                agreeRequest.dismissDialog2();
            }
        }

        @Override
        public void onCancel(int dialogType, int dialogId) {
            if (dialogType == 7) {
                switch (dialogId) {
                    case 34:
                        agreeRequest.dismissDialog2();
                        break;
                    case 35:
                        agreeRequest.dismissDialog2();
                        break;
                }
            }
        }

        @Override
        public void onPick(int dialogType, int position, int item) {
        }
    };
    private LostFoundDialogPresenter bottomSheetC;
    /**
     * Handles the type-7 download dialog (id 33). The file path comes from a copy of logItem.
     * Empty content leaves the dialog open.
     */
    private LostFoundDialogFragment.ActionListener downloadCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int dialogType, int dialogId, String content) {
            if (dialogType == 7 && dialogId == 33) {
                if (!WalletUtils.isNetworkAvailable2(HistoryActivity.this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    bottomSheetC.dismissDialog2();
                    return;
                }
                if (TextUtils.isEmpty(content)) {
                    DebugLog.logError(TAG9, "agreeLogItem is empty");
                    return;
                }
                LogItem downloadLogItem = new LogItem(logItem);
                bottomSheetC.dismissDialog2();
                requestStoreFile2(content, downloadLogItem.getFilePath());
            }
        }

        @Override
        public void onCancel(int dialogType, int dialogId) {
            bottomSheetC.dismissDialog2();
        }

        @Override
        public void onPick(int dialogType, int position, int item) {
        }
    };
    private GenericDialogFragment.GenericDialogListener cannotDecryptDialogListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "DeleteDialog: onCancelButton()");
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            // Backing out leaves this dialog showing. Only the buttons close it.
            DebugLog.logDebug(TAG9, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "mCannotDecryptOutDialogListener: onClickConfirmButton()");
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
    /**
     * Progress dialog that cannot be dismissed by backing out or tapping outside it, because it is
     * re-shown. Only the buttons hide it.
     */
    private GenericDialogFragment.GenericDialogListener progressDialogListener = new GenericDialogFragment.GenericDialogListener() {
        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG9, "mProgressDialogListener: onCancelButton()");
            hideDialog2();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG9, "mProgressDialogListener: onCancelDialog()");
            // keep showing progress dialog
            showDialog2(getProgressDialogFragment2(context, true));
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(TAG9, "mProgressDialogListener: onClickConfirmButton()");
            hideDialog2();
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }
    };
}
