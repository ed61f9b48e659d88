package bramevio.trueme.ui.contact;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.d2box.R2SwapTransferNFTActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import app.filelist.VideoPlayerWrapper;
import com.fiziico.r2.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.gson.Gson;

import app.util.FabricEvents;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.WalletUtils;
import app.files.FileManager;
import app.files.FileUtils;
import app.filechooser.FileChooser;
import app.voice.VoicePlayer;
import app.contact.actions.GroupActionListener;
import app.contact.actions.HistoryPickerListener;
import app.progress.LostFoundDialogPresenter;
import app.broadcast.LocalBroadcastHelper;
import app.keyserver.PermissionHelper;
import java.util.Arrays;
import java.util.List;

public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener,
        View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG9 = AppLogger.getTagPrefix() + "HistoryActivity";

    /**
     * These codes route results in onActivityResult. They must stay distinct from each other and
     * from the permission request codes 1109 and 1112 used below.
     */
    private static final int REQUEST_CODE_PICK_CONTACT = 1002;
    private static final int REQUEST_CODE_PICK_FILE_M2 = 1003;
    private static final int REQUEST_CODE_PICK_GROUP_MEMBERS = 1011;
    private static final int REQUEST_CODE_PICK_GROUP_MEMBERS_MAIL = 1012;
    private static final int REQUEST_CODE_PICK_R2SWAP_CONTACT = 1033;
    private static final int REQUEST_CODE_PICK_R2SWAP_CONTACTACT_R2GOSTOPCALL = 1034;

    private CreditTransferItem creditTransferItem;
    private LostFoundDialogPresenter dialogPresenter;
    private SimpleExoPlayerView playerView;
    RelativeLayout replyHintContainer;
    private SimpleExoPlayer player;
    private VideoPlayerWrapper videoPlayerWrapper;
    private VoicePlayer audioPlayer;
    private LinearLayout backgroundLayout;
    private ImageView modeIcon;
    TextView titleText;
    private LinearLayout contentLayout;
    private ImageView iconView;
    private ContactShortcut contactShortcut;
    private GroupItem groupItem;
    private Context context;
    private long startTime;
    private HistoryAdapter adapter;
    private EditText inputEditText;
    private ContactShortcut currentContact;
    private int dimensionPx;
    private FileChooser mediaPicker;
    private Handler handler;
    private String targetId;
    private BroadcastReceiver receiver;
    private ProgressDialog progressDialog;
    private R2SwapNFTTransferItem swapNftItem;
    private int mode;
    private boolean isLoading;
    private boolean autoDeleteEnabled;
    private boolean decryptedMode;
    private boolean isR9Support;
    private long pendingDeleteTime;
    private String recordedPath;
    private boolean dirty;
    int currentVoicePosition;
    private boolean isReplyPanelOpen;
    private String allMembersString;
    private boolean isPlaying;
    private int playingPosition;
    private boolean needsRefresh;
    private GroupActionListener groupMenuListener;
    private HistoryPickerListener pickerListener;
    private OnRubyLogCallback rubyLogCallback;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG9, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case REQUEST_CODE_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG9, "onActivityResult: contact picked");
                    String sipAccount = data.getStringExtra("selected_sip_account");
                    // The picker returns the chosen SIP account. The contact is looked up in the
                    // in-memory map and shared as its JSON string.
                    shareContact(SwitchboardManager.getInstance(context).getContactBySipAccountFromMap(sipAccount)
                            .getContactShortcutJsonString());
                }
                break;
            case REQUEST_CODE_PICK_R2SWAP_CONTACT:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("selected_sip_account");
                    // A pending swap item is required. Without one the result is dropped.
                    if (swapNftItem == null) {
                        return;
                    }
                    cancelTransferR2SwapNFT2();
                }
                break;

            case REQUEST_CODE_PICK_R2SWAP_CONTACTACT_R2GOSTOPCALL:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    data.getStringExtra("selected_sip_account");
                    if (swapNftItem == null) {
                        return;
                    }
                    confirmR2SwapNft();
                }
                break;

            case REQUEST_CODE_PICK_GROUP_MEMBERS:
                // This runs whatever the result code is. The group is reloaded by targetId, and if
                // it no longer exists the screen is closed.
                GroupItem tmpGroupItem = GroupManager.getInstance(this).getGroupByIdFromMap(targetId);
                if (tmpGroupItem != null) {
                    // keep the members of the current group on the reloaded one
                    String members = Arrays.toString(groupItem.getAllMemberStringArray());
                    groupItem = tmpGroupItem;
                    groupItem.setAllMembersString(members);

                    TextView textView = findViewById(R.id.actionbar_history).findViewById(R.id.title);
                    // The title shows name and count, for example a group "Team" with 3 members
                    // gives "Team(3)".
                    textView.setText(groupItem.getGroupName()+"("+groupItem.getMemberNumber()+")");
                } else {
                    finish();
                }
                break;

            case REQUEST_CODE_PICK_GROUP_MEMBERS_MAIL:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String[] tempMembersMail = data.getStringArrayExtra("selected_mail_list");
                    // for save DateBase
                    String[] membersMail = data.getStringArrayExtra("save_db_selected_mail_list");
                    Gson gson2 = new Gson();
                    GroupItem storedGroupItem = GroupManager.getInstance(context).getGroupByIdFromMap(groupItem.getGroupId());
                    String strTmp = gson2.toJson(storedGroupItem);
                    Gson gson = new Gson();
                    // Serialising the stored group and parsing it back gives a separate copy.
                    // Member changes made below then never touch the instance held in the
                    // manager's map.
                    groupItem = gson.fromJson(strTmp, GroupItem.class);

                    // By default the saved list comes from the stored group. A list chosen for
                    // saving replaces it, in Arrays.toString form, for example {"m1", "m2"} gives
                    // "[m1, m2]".
                    allMembersString = Arrays.toString(groupItem.getAllMemberStringArray());
                    if (membersMail != null) {
                        allMembersString = Arrays.toString(membersMail);
                        groupItem.setAllMembersString(allMembersString);
                    }
                    AppLogger.logDebugIfEnabled(TAG9, "membersMail = " + allMembersString);

                    View actionBar = findViewById(R.id.actionbar_history);
                    TextView textView = actionBar.findViewById(R.id.title);

                    // Temporary members go onto the copy only. The title is drawn in the
                    // temp_group color while they are in use.
                    if (tempMembersMail != null) {
                        String tempMembers = Arrays.toString(tempMembersMail);
                        AppLogger.logDebugIfEnabled(TAG9, "tempMembersMail = " + tempMembers);
                        if (!TextUtils.isEmpty(tempMembers)) {
                            groupItem.setAllMembersString(tempMembers);
                            textView.setTextColor(getColor(R.color.temp_group));
                        } else {
                            textView.setTextColor(getColor(R.color.white));
                        }
                    } else {
                        textView.setTextColor(getColor(R.color.white));
                    }

                    // The count comes from the member array now on the copy, so with temporary
                    // members it counts those.
                    String titleStr = groupItem.getGroupName() + "(" + groupItem.getAllMemberStringArray().length + ")";
                    textView.setText(titleStr);
                    AppCompatImageView nftButton = actionBar.findViewById(R.id.buttonGroupNFC);
                    // The NFC button reacts to clicks only while the group has at least one
                    // member.
                    if (groupItem.getAllMemberStringArray().length > 0) {
                        nftButton.setOnClickListener(this);
                    } else {
                        nftButton.setOnClickListener(null);
                    }
                }
                break;

            case REQUEST_CODE_PICK_FILE_M2:
                // Importing needs the signed-up contact, whose uid names the secret folder the
                // files are stored in.
                ContactShortcut user = SharedPrefManager.getInstance(context).loadSignUpContact();
                if (user == null) {
                    return;
                }
                // The picker must exist and accept this result. Otherwise nothing is imported.
                if (mediaPicker == null || !mediaPicker.onActivityResult2(context, requestCode, resultCode, data)) {
                    break;
                }

                final List<String> selectedFiles = mediaPicker.getSelectedFilePaths();
                // An empty selection shows a message and starts no import.
                if (selectedFiles == null || selectedFiles.size() <= 0) {
                    AppLogger.logWarn(TAG9, "selected files is empty");
                    showMessageById(R.string.file_no_exist, true);
                    return;
                }

                AppLogger.logInfoFormat(TAG9, "onActivityResult: selected files: count = %d", selectedFiles.size());

                FabricEvents.importImageEvent();

                progressDialog = ProgressDialog.show(context,
                        context.getString(R.string.progress_import_files_title),
                        context.getString(R.string.progress_import_files_description));
                AppLogger.logInfo(TAG9, "onActivityResult: onImportFilesPicked size= " + selectedFiles.size());
                // Storing and encrypting the files runs on the background executor. The progress
                // dialog is dismissed on the UI thread once storeFiles returns.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileManager.getInstance(context).storeFiles(selectedFiles,
                                FileUtils.getSecretFolderPath(context, user.getUid(), "mediaFiles") + "/",
                                new OnImportFileCallback() {
                                    @Override
                                    public void onEncryptedFile(String path) {
                                        AppLogger.logDebugIfEnabled(TAG9, "onActivityResult: onEncryptedFile path: " + path);
                                        List<ContactShortcut> targetContactList = getTargetContactList2();
                                        Gson gson = new Gson();
                                        // The group is copied through Gson so the message carries
                                        // a snapshot of the group at send time, not the live
                                        // field.
                                        GroupItem peerGroup = gson.fromJson(gson.toJson(groupItem), GroupItem.class);
                                        VoipMessageInfo info = new VoipMessageInfo();
                                        info.bSentForSupporter = isR9Support;
                                        info.autoDelete = autoDeleteEnabled;
                                        info.targetContactList = targetContactList;
                                        info.filePath = path;
                                        info.mPeerGroup = peerGroup;
                                        SendMessageManager.getInstance().sendSecureFileMsg(info, new R2Callback.DefaultCallback() {
                                            @Override
                                            public void onFailed(Constants.FAIL_REASON reason, Object object) {
                                                AppLogger.logError(TAG9, "onActivityResult: " +
                                                        "sendSecureFileMsg onFailed(), reason = " + reason);
                                            }

                                            @Override
                                            public void onStart() {
                                                AppLogger.logDebug(TAG9, "onActivityResult: " +
                                                        "sendSecureFileMsg onStart()");
                                            }

                                            @Override
                                            public void onSucceeded(Object object) {
                                                AppLogger.logDebug(TAG9, "onActivityResult: " +
                                                        "sendSecureFileMsg onSucceeded()");
                                                // Adapter changes must happen on the UI thread, and
                                                // this callback can arrive off it.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFileOverSize(String filePath) {
                                        AppLogger.logDebug(TAG9, "onActivityResult: onFileOverSize");
                                        // A single oversized file reports its path, and an
                                        // overflowing total reports the index of the file where it
                                        // stopped.
                                        showImportError(1, filePath, 1);
                                    }

                                    @Override
                                    public void onTotalOverSize(int fileIndex) {
                                        AppLogger.logDebug(TAG9, "onActivityResult: onTotalOverSize: " + fileIndex);
                                        showImportError(2, null, fileIndex);
                                    }
                                });
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The field is read again here on the UI thread, so it is checked
                                // before dismissing.
                                if (progressDialog == null) {
                                    AppLogger.logWarn(TAG9, "onImportFilesPicked " +
                                            "progressDialog is null");
                                    return;
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG9, "onBackPressed()");

        // Leaving is allowed only when no delete time is pending and auto-delete is off. Otherwise
        // the auto-delete dialog is shown and the screen stays.
        if (pendingDeleteTime <= 0 && !autoDeleteEnabled) {

        } else {
            showDialog2(createAutoDeleteLogDialog(this));
            return;
        }

        // Playback is stopped before leaving. playingPosition -1 marks that nothing is playing.
        if (isPlaying) {
            Log.i(TAG9, "stop now playing");
            audioPlayer.stop();
            playingPosition = -1;
            isPlaying = false;
            resetAnimation();
        }

        // The first back press closes an open reply panel. Only the next one leaves. CLEAR_TOP
        // reuses a MainActivity already in the task and removes the activities above it.
        if (isReplyPanelOpen) {
            hideReplyPanel();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title:
            case R.id.back:
                // This is the same leave guard as in onBackPressed, shared by the title and back
                // buttons.
                if (pendingDeleteTime <= 0 && !autoDeleteEnabled) {

                } else {
                    showDialog2(createAutoDeleteLogDialog(this));
                    return;
                }

                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;

            case R.id.fire_off:
            case R.id.fire_on:
                View actionBar = findViewById(R.id.actionbar_history);
                // This toggles auto-delete and swaps which fire icon is visible.
                if (autoDeleteEnabled) {
                    autoDeleteEnabled = false;
                    actionBar.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
                    actionBar.findViewById(R.id.fire_on).setVisibility(View.GONE);
                } else {
                    FabricEvents.fireassTurnOnEvent();

                    autoDeleteEnabled = true;
                    actionBar.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
                    actionBar.findViewById(R.id.fire_off).setVisibility(View.GONE);
                    // The toast is centered and raised 200 pixels.
                    showToast(getResources().getString(R.string.toast_message_delete_string_after_leave_page),
                            Gravity.CENTER, 0, -200, false);
                }

                // The setting is persisted only when there is a contact, not for a group.
                if (contactShortcut != null) {
                    contactShortcut.setAutoDeleteMsgEnable(autoDeleteEnabled);
                    SwitchboardManager.getInstance().updateContact(contactShortcut, true);
                }
                adapter.notifyDataSetChanged();
                // Logs are reloaded after the change. Mode 1 loads all logs for the target, other
                // modes only those from startTime on.
                if (targetId != null) {
                    if (mode == 1) {
                        RubyLogManager.getInstance(this).getAllLogsByTargetId(targetId, rubyLogCallback);
                    } else {
                        RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(
                                targetId, startTime, rubyLogCallback);
                    }
                }
                break;

            case R.id.buttonFile:
                SwitchboardManager.getInstance(this).showHistoryPickerDialog(pickerListener, mode);
                break;

            case R.id.buttonGroupEdit:
                SwitchboardManager.getInstance(this).showHistoryGroupMenuDialog(groupMenuListener);
                break;

            case R.id.buttonCallSend:

                Log.i(TAG9, "onbuttonCallSendClicked");
                hideReplyPanel();

                // With empty input in mode 1, the permissions in PHONE_RECORD_PERMISSIONS_LIST are
                // needed first. If they are missing they are requested with code 1112, and
                // sendTextOrCall2 is not called from here.
                if (inputEditText.getText().length() == 0) {
                    if (mode == 1) {
                        if (checkSelfGroupPermission2(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
                            sendTextOrCall2();
                        } else {
                            requestGroupPermissionAndStart2(Constants.PHONE_RECORD_PERMISSIONS_LIST, 1112);
                        }
                        break;
                    }
                }
                sendTextOrCall2();

                break;

            case R.id.decrypted_mode:
                // Switching into decrypted mode also hides the reply hint.
                if (decryptedMode) {
                    backgroundLayout.setBackgroundColor(getColor(R.color.holo_red_dark));
                    modeIcon.setImageResource(R.drawable.encrypted_mode);
                    decryptedMode = false;
                } else {
                    backgroundLayout.setBackgroundColor(getColor(R.color.gray));
                    modeIcon.setImageResource(R.drawable.decrypted_mode);
                    decryptedMode = true;
                    replyHintContainer.setVisibility(View.GONE);
                }
                break;

            case R.id.image_voice_recorded:
                setVoiceMode2(2);
                break;

            case R.id.image_voice_pause:
                setVoiceMode2(3);
                break;

            case R.id.image_voice_mail_send:
                // dirty is set before sending and cleared only in onSucceeded, so taps on send
                // while a voice message is outstanding are ignored.
                if (dirty) {
                    return;
                }
                dirty = true;
                setVoiceMode2(4);

                if (!TextUtils.isEmpty(recordedPath)) {
                    List<ContactShortcut> targetContactList = getTargetContactList2();
                    Gson gson = new Gson();
                    GroupItem peerGroup = gson.fromJson(gson.toJson(groupItem), GroupItem.class);
                    VoipMessageInfo info = new VoipMessageInfo();
                    info.autoDelete = autoDeleteEnabled;
                    info.targetContactList = targetContactList;
                    info.filePath = recordedPath;
                    info.mPeerGroup = peerGroup;
                    SendMessageManager.getInstance().sendSecureFileMsg(info, new R2Callback.DefaultCallback() {
                        @Override
                        public void onFailed(Constants.FAIL_REASON reason, Object object) {
                            AppLogger.logError(TAG9, "VoiceRecorder onCompleted, sendSelectedFiles: " +
                                    "sendSecureFileMsg onFailed(), reason = " + reason);
                        }

                        @Override
                        public void onStart() {
                            AppLogger.logDebug(TAG9, "VoiceRecorder onCompleted, sendSelectedFiles: " +
                                    "sendSecureFileMsg onStart()");
                        }

                        @Override
                        public void onSucceeded(Object object) {
                            AppLogger.logDebug(TAG9, "VoiceRecorder onCompleted, sendSelectedFiles: " +
                                    "sendSecureFileMsg onSucceeded()");
                            // After a successful send the recorded path is dropped from
                            // preferences and the recorder returns to mode 0.
                            SharedPrefManager.getInstance().deleteRecordedPath(recordedPath);
                            setVoiceMode2(0);
                            dirty = false;
                        }
                    });
                }
                break;

            case R.id.delete_button:
                showDialog2(createDeleteAllLogDialog(this));
                break;

            case R.id.buttonSwap:
                // This assigns the intent local declared under the back case rather than declaring
                // a new one, because all cases of a switch share one scope.
                intent = new Intent(this, R2SwapTransferNFTActivity.class);
                intent.putExtra("extra_received_contact", new Gson().toJson(contactShortcut));
                startActivity(intent);
                break;

            case R.id.buttonGroupX3:
                // This needs a contact and a network connection, and only acts in mode 1.
                if (contactShortcut == null) {
                    AppLogger.logError(TAG9, "mPeerContact is null");
                    return;
                }

                if (!WalletUtils.isNetworkAvailable2(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }
                if (mode == 1) {
                    Intent intent2 = new Intent(context, FileModeActivity.class);
                    intent2.putExtra("extra_file_mode", 25);
                    intent2.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                    startActivity(intent2);
                }
                break;

            case R.id.buttonGroupNFC:
                // The event is logged before the checks, so it is counted even when the call is
                // aborted below.
                FabricEvents.nfcCallCreateByR2GroupEvent();

                if (groupItem == null) {
                    AppLogger.logError(TAG9, "mPeerGroup is null");
                    return;
                }

                if (!WalletUtils.isNetworkAvailable2(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }

                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                // An expired account gets the expiry dialog instead of the call setup.
                if (expiredTimeInfo != null && expiredTimeInfo.isExpired(true)) {
                    showDialog2(getNFCExpiredFragment2(getApplicationContext()));
                    return;
                }

                // Group NFC needs RECORD_AUDIO. Without it a runtime request is made, and the
                // dialog follows from the granted callback.
                if (PermissionHelper.hasPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO)) {
                    showDialog2(createGroupNfcDialog(getApplicationContext()));
                } else {
                    final Context appContext2 = ApplicationContextHelper.getInstance().getContext();
                    PermissionHelper.with(getApplicationContext())
                            .runtime()
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .onGranted(grantResults -> onNfcPermissionGranted(this, grantResults))
                            .onDenied(deniedPermissions -> onNfcPermissionDenied(this, appContext2, deniedPermissions))
                            .start();
                }
                break;

            case R.id.image_voice_mail_cancel:
                setVoiceMode2(0);
                break;

            case R.id.buttonVoice:
                // The voice mode is reset before the panel is toggled. Without the permission a
                // request with code 1109 is made instead.
                setVoiceMode2(0);
                if (checkSelfSinglePermission2(Manifest.permission.RECORD_AUDIO)) {
                    // This toggles the reply panel, hiding the soft keyboard when the panel opens.
                    if (isReplyPanelOpen) {
                        isReplyPanelOpen = false;
                        contentLayout.setVisibility(View.GONE);
                        Log.i(TAG9, "buttonVoice clicked, hide mic button");
                    } else {
                        hideSoftInputIfFocused();
                        contentLayout.setVisibility(View.VISIBLE);
                        Log.i(TAG9, "buttonVoice clicked, show mic button");
                        isReplyPanelOpen = true;
                    }
                } else {
                    requestPermissionAndStart2(Manifest.permission.RECORD_AUDIO, 1109);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG9, "onCreate()");
        super.onCreate(savedInstanceState);
        init2();
        // reset2 reads the launching intent, and onNewIntent calls it again when this instance is
        // reused.
        reset2(getIntent());

        // When loading is flagged and fake mode is off, the dialing screen for the contact opens
        // right away.
        if (isLoading) {
            if (!SharedPrefManager.getInstance().loadIsFakeMode()) {
                SwitchboardManager.getInstance().showDialingActivity(contactShortcut);
            }
        }

    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG9, "onDestroy()");
        // The log listener is removed first so no update reaches a screen being destroyed.
        RubyLogManager.getInstance(this).unregisterRubyLogListener(this);
        super.onDestroy();
        cancelUserNotification();
        // This writes the member list saved in allMembersString back onto the group, so a
        // temporary member selection does not stay on it after the screen closes.
        if (groupItem != null && !TextUtils.isEmpty(allMembersString)) {
            groupItem.setAllMembersString(allMembersString);
        }

        if (audioPlayer != null) {
            audioPlayer.release();
        }

        // Recorded entries kept in preferences are cleared when the screen goes away.
        SharedPrefManager.getInstance().cleanRecordedList();

        playerView = null;
        if (player != null) player.release();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (receiver != null) {
            // Unregistering can throw, and the exception is only printed so the rest of teardown
            // still completes.
            try {
                LocalBroadcastHelper.getInstance(context).unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG9, "onNewIntent()");
        reset2(intent);
    }

    @Override
    public void onNotifyHistoryUpdate() {
        AppLogger.logDebug(TAG9, "onNotifyHistoryUpdate");
    }

    @Override
    public void onPause() {
        AppLogger.logDebug(TAG9, "onPause()");
        // The contact is marked read on every pause, before the superclass pause runs.
        markContactRead();
        super.onPause();
    }

}
