/*
 * Runs the history screen for one peer, either a single contact (chatMode 1) or a group (chatMode
 * 2). The screen lists the peer's latest bulletin posts under a header row, with a text input, a
 * hold-to-record voice button and a picker for files, camera, contacts and credit transfers. On
 * each resume, loadBulletinText fetches the peer's bulletin entries and stores them in
 * SwitchboardManager; only after a successful, non-null fetch does it ask RubyLogManager for logs.
 * logCallback then filters those logs into logItems, and RR2LogAdapter draws them. Likes are
 * toggled locally on each post row and sent to the server only in onDestroy, through updateLikes1
 * and updateLikes2. Outgoing voice, media, shared contacts and credit confirmations are stored or
 * encrypted first, then handed to SendMessageManager or to VoipService, while permission and
 * picker results come back by request code.
 */
package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import app.contact.actions.GroupActionListener;
import actions.OnHistoryPickerListener;
import app.contact.actions.HistoryPickerListener;
import broadcast.LocalBroadcastHelper;
import crypto.CryptoUtils;
import crypto.FileCryptoManager;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import callback.EncryptCallback3;
import app.filechooser.FileChooser;
import app.files.FileManager;
import util.FileUtils;
import app.filelist.FileItem;
import app.filelist.VideoPlayerWrapper;
import app.notification.NotificationHelper;
import app.keyserver.PermissionHelper;
import app.util.BackgroundExecutor;
import app.util.ByteLengthLimitWatcher;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.JsonHelper;
import app.util.WalletUtils;
import app.voice.PlayerCallback;
import app.voice.StatusListener;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.RR2Manager;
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
import bramevio.trueme.model.models.CreditDialogExraInfo;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.model.models.WarningMsg;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.newfile.viewer.FileViewerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.rr2.RR2BulletinFullPostActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the click listener for the action bar and input buttons, as the
 * touch listener for the voice icon, and as a RubyLogManager listener, so its onClick, onTouch and
 * onRubyLog* methods are the main entry points after onCreate. Most of the work happens in
 * callbacks from RubyLogManager, RubyCloudApi, FileCryptoManager and the dialog presenters. Those
 * callbacks share the mutable fields below, so the order in which they fire decides what the
 * screen shows.
 */
public class RR2HistoryActivity extends BasePinCodeActivity implements View.OnClickListener,
        View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG = DebugLog.getTagPrefix() + "RR2HistoryActivity";
    /**
     * These three player fields are set up once in onCreate: the view is looked up, initPlayer
     * builds the player, and VideoPlayerWrapper joins the two. onDestroy clears the view reference
     * and releases the player.
     */
    private SimpleExoPlayerView playerView;
    private SimpleExoPlayer player;
    private VideoPlayerWrapper playerController;
    /**
     * Holds the voice icon's rectangle in its parent's coordinates, captured on ACTION_DOWN. Later
     * move and up events add the view's left and top edges to the touch point before testing
     * containment against it. It stays null until the first press, and a null value counts as
     * "inside".
     */
    private Rect voiceButtonBounds;
    /**
     * Holds the blinking animation attached to the voice row that is currently playing.
     * clearVoicePlayingState returns early while it is null, so position and path are reset there
     * only after an animation has been created at least once.
     */
    private Animation voiceAnimation;
    private VoiceRecorder voiceRecorder;
    private VoicePlayer voicePlayer;
    private TextView voiceWarningText;
    private ImageView voiceMailIcon;
    /**
     * Holds the peer contact in contact mode, and is set to null in group mode. onCreate parses it
     * from an intent JSON extra, while onNewIntent looks it up in SwitchboardManager's map by the
     * target id.
     */
    private ContactShortcut peerContact;
    /**
     * Holds the group being viewed in group mode, and is null in contact mode. onActivityResult
     * reloads it from GroupManager after group edits so the title's name and member count stay
     * current.
     */
    private GroupItem peerGroup;
    /**
     * Stamped with the current time whenever group mode is entered, in onCreate or onNewIntent. It
     * is passed as the time argument to getAllLogsByTargetIdAndTime on every group-mode reload.
     */
    private long activityCreateTime;
    private EditText inputEditText;
    /**
     * Minimum width in pixels for a text bubble that shows the cipher preview. onCreate converts
     * it from 78 dp, so at a display density of 2.0 it becomes 156 px. A decrypted bubble resets
     * its minimum width to 0.
     */
    private int bubbleMinWidth;
    private FileChooser filePicker;
    private Handler mainHandler;
    private BroadcastReceiver reloadReceiver;
    private ProgressDialog progressDialog;
    /**
     * Set when a "credits sent" bubble opens the credit dialog. responseTransferCredit reads its
     * id and qrcode, and encryptTransferItem re-encrypts it after the server accepts.
     */
    private CreditTransferItem pendingCreditItem;
    /**
     * Set by a bubble click on either a text row or a credit row. decryptRunnable reads it to pick
     * the highlight time, and the credit flow copies it to mark the log as handled, so the most
     * recent click wins.
     */
    private LogItem pendingLogItem;
    /**
     * Two separate presenters keep dialog id 5 (credit acceptance) and dialog id 6 (chat deleted)
     * from dismissing each other. Each one is given the support fragment manager in onCreate.
     */
    private LostFoundDialogPresenter creditDialogManager;
    private LostFoundDialogPresenter dropDialogManager;
    private LinearLayout historyButtons;
    private ImageView twitterButton;
    private Context appContext;
    private Activity activity;
    ListView logList;
    private RR2LogAdapter adapter;
    private String targetId;
    private String peerPublicKey;
    private String peerEmail;
    private final int pageSize = 500;
    /**
     * Set to 1 for a single contact and 2 for a group; the value is read from the
     * "R2DropHistoryActivity.Mode" extra, which defaults to 1. Most branches in the activity and
     * the adapter test only for 1 or 2.
     */
    private int chatMode = 1;
    /**
     * The rows the adapter shows, in list order: adapter position p maps to logItems index p − 1.
     * onLogList fills it off the callback and sendText trims it. The synchronized wrapper
     * serializes each single add, remove, clear or get call.
     */
    private final List<LogItem> logItems = Collections.synchronizedList(new ArrayList<LogItem>());
    /**
     * Index into logItems, meaning the adapter position minus 1, recorded by the last bubble
     * click. The phone-permission result (request 1110) reads it to find which call row started
     * the request.
     */
    private int selectedPosition = 0;
    /**
     * Mirrors the signed-up contact's auto-delete flag: onResume loads it, and the fire buttons
     * toggle and save it. sendText passes the current value to RR2Manager.sentText.
     */
    private boolean autoDeleteEnabled = false;
    private boolean listenerRegistered = false;
    /**
     * Created time of the row whose text is shown decrypted, or 0 when no row is highlighted. It
     * is a boxed Long, so comparisons go through longValue() against the row's primitive time.
     */
    private Long highlightTime = 0L;
    /**
     * voiceModeOn tracks whether the mic icon and warning text are visible. voicePlaying tracks
     * whether VoicePlayer is playing. voicePlayingPosition (−1 for none) and voicePlayingPath (""
     * for none) name the row whose icon blinks.
     */
    private boolean voiceModeOn = false;
    private boolean voicePlaying = false;
    private int voicePlayingPosition = -1;
    private String voicePlayingPath = "";
    /**
     * Local like toggles for the two bulletin posts. Index 1 of the stored bulletin list pairs
     * with bulletinLike1 and index 0 with bulletinLike2, both in loadBulletinText and in
     * setLikeClickListener's toggleIndex. Each value is compared with the server's my_like state
     * in updateLikes1 and updateLikes2.
     */
    private boolean bulletinLike1 = false;
    private boolean bulletinLike2 = false;
    /**
     * Filled by getTwitterUserInfo when the peer has a non-empty username. While it stays empty,
     * tapping the action bar button does nothing.
     */
    private String twitterUsername = "";
    /**
     * Listens for "finish_r2_drop_history". It closes any open drop dialog and shows dialog 6 with
     * button set 32 and the chat-deleted text, whose confirm and cancel both lead back to
     * MainActivity through transferResultCallback.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_r2_drop_history")) {
                // Dismissing first means a repeated broadcast replaces the dialog instead of
                // stacking a second one.
                RR2HistoryActivity.this.dropDialogManager.dismissDialog();
                RR2HistoryActivity.this.dropDialogManager.showDialog(6,
                        32, RR2HistoryActivity.this.getString(R.string.dialog_descrption_r2_drop_chat_is_deleted),
                        RR2HistoryActivity.this.transferResultCallback);
            }
        }
    };
    /**
     * VoiceRecorder reports here once a recording has been stopped normally. onStatus receives the
     * path of the recorded and encrypted file, and onFailed receives an error code and a message.
     */
    private final StatusListener voiceRecorderListener = new StatusListener() {
        @Override
        public void onStatus(String path) {
            DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG,
                    "VoiceRecorder onCompleted, voice recorded and encrypted, path = " + path);
            // In group mode the target list is the group's members with the signed-up contact
            // inserted at the front. In contact mode it holds only peerContact.
            List targetContacts = RR2HistoryActivity.this.getTargetContactList();
            VoipMessageInfo voiceMessageInfo = new VoipMessageInfo();
            voiceMessageInfo.targetContactList = targetContacts;
            voiceMessageInfo.filePath = path;
            voiceMessageInfo.mPeerGroup = RR2HistoryActivity.this.peerGroup;
            // The voice file is sent the same way as imported media, as a secure file message. The
            // screen is not refreshed from these callbacks, which only log.
            SendMessageManager.getInstance().sendSecureFileMsg(voiceMessageInfo, new R2Callback.DefaultCallback() {
                @Override
                public void onFailed(Constants.FAIL_REASON reason, Object obj) {
                    DebugLog.logError(RR2HistoryActivity.TAG, "VoiceRecorder onCompleted, sendSelectedFiles: sendSecureFileMsg onFailed(), reason = " + reason);
                }

                @Override
                public void onStart() {
                    DebugLog.logDebug(RR2HistoryActivity.TAG, "VoiceRecorder onCompleted, sendSelectedFiles: sendSecureFileMsg onStart()");
                }

                @Override
                public void onSucceeded(Object obj) {
                    DebugLog.logDebug(RR2HistoryActivity.TAG, "VoiceRecorder onCompleted, sendSelectedFiles: sendSecureFileMsg onSucceeded()");
                }
            });
        }

        @Override
        public void onFailed(int error, String message) {
            Log.w(RR2HistoryActivity.TAG, "onFailure error = " + error + ", reason = " + message);
            // Error code 4 is the only code that produces a user-visible message, the "too short"
            // toast. Any other failure is only logged.
            if (error == 4) {
                RR2HistoryActivity.this.showMessageById(R.string.voice_msg_too_short, false);
            }
        }
    };
    /**
     * VoicePlayer reports here. Stop and error both clear the playing flag, the position and the
     * blinking animation, while onComplete only logs.
     */
    private final PlayerCallback voicePlayerListener = new PlayerCallback() {
        @Override
        public void onStop() {
            Log.i(RR2HistoryActivity.TAG, "onPlayerStop");
            RR2HistoryActivity.this.voicePlaying = false;
            // The position is set to −1 here as well as inside clearVoicePlayingState, because
            // that method returns before touching the position when no animation has been created
            // yet.
            RR2HistoryActivity.this.voicePlayingPosition = -1;
            RR2HistoryActivity.this.clearVoicePlayingState();
        }

        @Override
        public void onComplete() {
            Log.i(RR2HistoryActivity.TAG, "onPlayerStart");
        }

        @Override
        public void onError(int error, String message) {
            Log.w(RR2HistoryActivity.TAG, "onPlayerError: error = " + error + ", reason = " + message);
            RR2HistoryActivity.this.voicePlaying = false;
            RR2HistoryActivity.this.voicePlayingPosition = -1;
            RR2HistoryActivity.this.clearVoicePlayingState();
        }
    };
    /**
     * Handles the group menu. Renaming opens GroupActivity with action 5 under request 1011, and
     * onActivityResult's 1011 branch then reloads the group and its title. Editing members goes
     * through gotoEditGroupMember under request 1012.
     */
    private final GroupActionListener groupMenuListener = new GroupActionListener() {
        @Override
        public void onEditGroupName() {
            Intent intent = new Intent(RR2HistoryActivity.this.appContext, GroupActivity.class);
            intent.putExtra("extra_group_item", RR2HistoryActivity.this.peerGroup.GroupItemToJsonString());
            intent.putExtra("extra_group_action", 5);
            RR2HistoryActivity.this.startActivityForResult(intent, 1011);
        }

        @Override
        public void onEditGroupMembers() {
            RR2HistoryActivity.this.gotoEditGroupMember();
        }
    };
    /**
     * Handles each choice from the history picker dialog. The document, gallery and camera screens
     * receive the peer as contact JSON in contact mode, or as group JSON in group mode, so
     * peerGroup must be set whenever chatMode is not 1.
     */
    private final HistoryPickerListener historyPickerListener = new OnHistoryPickerListener() {
        @Override
        public void onPickDocument() {
            Log.i(RR2HistoryActivity.TAG, "OnHistoryPickerListener onDocumentClick");
            Intent intent = new Intent(RR2HistoryActivity.this.appContext, FileModeActivity.class);
            intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND_DOCUMENT);
            if (RR2HistoryActivity.this.chatMode == 1) {
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(RR2HistoryActivity.this.peerContact));
            } else {
                intent.putExtra("extra_group_item", RR2HistoryActivity.this.peerGroup.GroupItemToJsonString());
            }
            RR2HistoryActivity.this.startActivity(intent);
        }

        @Override
        public void onPickGallery() {
            Log.i(RR2HistoryActivity.TAG, "OnHistoryPickerListener onGalleryClick");
            Intent intent = new Intent(RR2HistoryActivity.this.appContext, FileModeActivity.class);
            intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND_MEDIA);
            if (RR2HistoryActivity.this.chatMode == 1) {
                intent.putExtra("extra_contact_shortcut", new Gson().toJson(RR2HistoryActivity.this.peerContact));
            } else {
                intent.putExtra("extra_group_item", RR2HistoryActivity.this.peerGroup.GroupItemToJsonString());
            }
            RR2HistoryActivity.this.startActivity(intent);
        }

        @Override
        public void onImportGallery() {
            Log.i(RR2HistoryActivity.TAG, "OnHistoryPickerListener onImportClick");
            // Uses request code 1104. On success the media chooser opens directly. Otherwise the
            // grouped permission request runs, and the 1104 branch of onRequestPermissionsResult
            // opens the same chooser once nothing is left to grant.
            PermissionHelper.getInstance().requestManageExternalStoragePermission(RR2HistoryActivity.this.activity, Constants.READ_WRITE_PERMISSIONS_LIST, 1104, new Callback.NormalCallback() {
                @Override
                public void onSucceeded() {
                    // The last argument, true, is passed to showFileChooser as in the 1104
                    // permission branch. The chooser's result is handled by the 1003 branch of
                    // onActivityResult.
                    RR2HistoryActivity.this.filePicker.showFileChooser(RR2HistoryActivity.this.appContext, RR2HistoryActivity.this.getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes(), true);
                }

                @Override
                public void onFail() {
                    RR2HistoryActivity.this.requestGroupPermissionAndStart(Constants.READ_WRITE_PERMISSIONS_LIST, 1104);
                }
            });
        }

        @Override
        public void onPickContact() {
            Log.i(RR2HistoryActivity.TAG, "OnHistoryPickerListener onContactClick");
            // Contact sharing is skipped in group mode. The picked account comes back under
            // request 1002 and is sent by sendShareContact.
            if (RR2HistoryActivity.this.chatMode != 2) {
                Intent intent = new Intent(RR2HistoryActivity.this, ContactPickerActivity.class);
                RR2HistoryActivity.this.startActivityForResult(intent, 1002);
            }
        }

        @Override
        public void onPickCamera() {
            Log.i(RR2HistoryActivity.TAG, "OnHistoryPickerListener onCameraClick");
            // With the camera permission already granted, CameraActivity starts immediately.
            // Otherwise request 1106 is raised, and its result branch builds the same intent.
            if (RR2HistoryActivity.this.checkSelfSinglePermission("android.permission.CAMERA")) {
                Intent intent = new Intent(RR2HistoryActivity.this.appContext, CameraActivity.class);
                if (RR2HistoryActivity.this.chatMode == 1) {
                    intent.putExtra("extra_contact_shortcut", new Gson().toJson(RR2HistoryActivity.this.peerContact));
                } else {
                    intent.putExtra("extra_group_item", RR2HistoryActivity.this.peerGroup.GroupItemToJsonString());
                }
                RR2HistoryActivity.this.startActivity(intent);
                return;
            }
            RR2HistoryActivity.this.requestPermissionAndStart("android.permission.CAMERA", 1106);
        }

        @Override
        public void onTransferCredits() {
            Log.i(RR2HistoryActivity.TAG, "OnHistoryPickerListener onTransferCreditClick");
            // Credit transfer is offered only outside group mode. The receiving account is the
            // peer's SIP account, and appContext is this activity, so startActivity needs no
            // NEW_TASK flag.
            if (RR2HistoryActivity.this.chatMode != 2) {
                Intent creditIntent = new Intent(RR2HistoryActivity.this.appContext, TransferCoinActivity.class);
                creditIntent.putExtra("extra_received_account", RR2HistoryActivity.this.peerContact.getSipAccount());
                RR2HistoryActivity.this.appContext.startActivity(creditIntent);
            }
        }

        public void onCancelClick() {
        }

        public void onMoreClick() {
        }
    };
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The logged position is reduced by 1 because adapter row 0 is the header. A tap on a
            // row only closes the keyboard and the mic controls; bubble clicks inside getView do
            // the real work.
            DebugLog.logDebugFormat(RR2HistoryActivity.TAG, "LogListItemClick: position = %d, id = %d", position - 1, id);
            RR2HistoryActivity.this.hideKeyboard();
            RR2HistoryActivity.this.hideVoiceButton();
        }
    };
    /**
     * Used for a confirm dialog whose OK button sets RESULT_OK, returns to MainActivity as a new
     * task or single top, and finishes this screen. Cancel only closes the dialog.
     */
    private MessageDialogFragment.DialogListener deleteLogDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "DeleteDialog: onCancelButton()");
            RR2HistoryActivity.this.hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            // The text-carrying confirm variant ignores the entered text and delegates to the
            // one-argument form, so both confirm paths behave the same.
            onClickConfirmButton(tag);
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "DeleteDialog: onClickConfirmButton()");
            // The result is set before finish() so the caller receives RESULT_OK when this
            // activity closes.
            RR2HistoryActivity.this.setResult(Activity.RESULT_OK);
            Intent intent = new Intent(RR2HistoryActivity.this.getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            RR2HistoryActivity.this.getApplicationContext().startActivity(intent);
            RR2HistoryActivity.this.finish();
            RR2HistoryActivity.this.hideDialog();
        }
    };
    /**
     * Confirm deletes every log for the current target. It passes logCallback, so any list that
     * RubyLogManager returns through it refills logItems the same way a normal load does.
     */
    private MessageDialogFragment.DialogListener deleteAllLogsListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "DeleteDialog: onCancelButton()");
            RR2HistoryActivity.this.hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "DeleteDialog: onClickConfirmButton()");
            RubyLogManager.getInstance(RR2HistoryActivity.this).deleteAllLogsByTargetId(RR2HistoryActivity.this.targetId, RR2HistoryActivity.this.logCallback);
            RR2HistoryActivity.this.hideDialog();
        }
    };
    /**
     * The dialog's cancel button is labelled "delete group" and its confirm button "edit members",
     * so cancel here deletes the group (with no completion callback), shows a toast and finishes.
     * Confirm opens the member picker.
     */
    private MessageDialogFragment.DialogListener groupMemberDeletedListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "GroupMemberDeletedDialog: onCancelButton()");
            GroupManager.getInstance(RR2HistoryActivity.this.appContext).deleteGroup(RR2HistoryActivity.this.peerGroup, null);
            RR2HistoryActivity.this.showMessageById(R.string.toast_group_deleted, true);
            RR2HistoryActivity.this.hideDialog();
            RR2HistoryActivity.this.finish();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "GroupMemberDeletedDialog: onCancelDialog()");
        }

        @Override
        public void onClickConfirmButton(String tag, String text) {
            onClickConfirmButton(tag);
        }

        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "GroupMemberDeletedDialog: onClickConfirmButton()");
            RR2HistoryActivity.this.gotoEditGroupMember();
            RR2HistoryActivity.this.hideDialog();
        }
    };
    /**
     * Receives the log lists that RubyLogManager returns. Only onLogList acts; posting and
     * deleting single logs are handled through onRubyLogDeleted and onRubyLogMultipleChanged
     * instead.
     */
    private final OnRubyLogCallback logCallback = new OnRubyLogCallback() {
        @Override
        public void onPostLog(LogItem logItem) {
        }

        @Override
        public void onDeleteLog(LogItem item) {
        }

        @Override
        public void onLogList(List list) {
            DebugLog.logDebug(RR2HistoryActivity.TAG, "onGetLogList()");
            // A null list leaves the previous logItems and the adapter untouched.
            if (list == null) {
                DebugLog.logWarn(RR2HistoryActivity.TAG, "logList is null");
                return;
            }
            DebugLog.logInfo(RR2HistoryActivity.TAG, "onGetLogList: logList size = " + list.size());
            // logItems is cleared before refilling. When the list holds no "rr2_text_sent"
            // entries, logItems stays empty and the adapter shows only its header row.
            RR2HistoryActivity.this.logItems.clear();
            // The loop walks from the end and inserts each match at index 0, so the kept items
            // keep the list's own order. Example: [A:rr2, B:text, C:rr2, D:rr2] adds D, then C in
            // front of it, giving [C, D]. The count is then 0, so A is skipped.
            int count = 2;
            // keep only the two most recent bulletin posts, oldest first
            for (int i = list.size() - 1; i >= 0; i--) {
                LogItem logItem = (LogItem) list.get(i);
                // Matching is case-insensitive but requires a non-null subtype, since
                // equalsIgnoreCase is called on it.
                if (count > 0 && logItem.getSubtype().equalsIgnoreCase("rr2_text_sent")) {
                    DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "onGetLogList: rr2_text_sent = " + new Gson().toJson(logItem));
                    RR2HistoryActivity.this.logItems.add(0, logItem);
                    count--;
                }
            }
            // runOnUiThread runs the block immediately when already on the main thread and posts
            // it otherwise, so notifyDataSetChanged always runs on the UI thread whatever thread
            // delivered the list.
            RR2HistoryActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (RR2HistoryActivity.this.adapter != null) {
                        RR2HistoryActivity.this.adapter.notifyDataSetChanged();
                        // getCount() is logItems.size() + 1, so with two posts it is 3 and the
                        // selection goes to row 1, the first of the two posts, just below the
                        // header.
                        RR2HistoryActivity.this.logList.setSelection(RR2HistoryActivity.this.adapter.getCount() - 2);
                    }
                }
            });
            DebugLog.logInfo(RR2HistoryActivity.TAG, "onGetLogList: mLogList size = " + RR2HistoryActivity.this.logItems.size());
        }
    };
    /**
     * Serves dialog 6 (chat deleted). Button set 32 goes back to MainActivity and finishes on both
     * confirm and cancel, so the user cannot stay on a deleted chat.
     */
    private LostFoundDialogFragment.ActionListener transferResultCallback = new LostFoundDialogFragment.ActionListener() {

        @Override
        public void onPick(int dialogId, int whichPage, int data) {
        }

        @Override
        public void onCancel(int dialogId, int btn) {
            if (dialogId == 6) {
                switch (btn) {
                    case 32:
                        RR2HistoryActivity.this.dropDialogManager.dismissDialog();
                        Intent idleIntent = new Intent(RR2HistoryActivity.this.getApplicationContext(), MainActivity.class);
                        idleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        RR2HistoryActivity.this.getApplicationContext().startActivity(idleIntent);
                        RR2HistoryActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onConfirm(int dialogId, int btn, String editText) {
            if (dialogId == 6) {
                switch (btn) {
                    case 32:
                        RR2HistoryActivity.this.dropDialogManager.dismissDialog();
                        Intent idleIntent = new Intent(RR2HistoryActivity.this.getApplicationContext(), MainActivity.class);
                        idleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        RR2HistoryActivity.this.getApplicationContext().startActivity(idleIntent);
                        RR2HistoryActivity.this.finish();
                        return;
                    default:
                        return;
                }
            }
        }
    };
    /**
     * Serves dialog 5, the credit transfer. Button set 28 asks the user to accept, 31 is shown
     * while the request is in flight, and 29 and 30 are shown after the server answers with
     * success or failure. Cancelling any of them only dismisses the dialog.
     */
    private LostFoundDialogFragment.ActionListener creditDialogCallback = new LostFoundDialogFragment.ActionListener() {

        @Override
        public void onPick(int dialogId, int whichPage, int data) {
        }

        @Override
        public void onCancel(int dialogId, int btn) {
            if (dialogId == 5) {
                switch (btn) {
                    case 28:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    case 29:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    case 30:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    case 31:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onConfirm(int dialogId, int btn, String editText) {
            if (dialogId == 5) {
                switch (btn) {
                    case 28:
                        // Without a network the server call is skipped: a toast explains why and
                        // the dialog closes.
                        if (WalletUtils.isNetworkAvailable(RR2HistoryActivity.this)) {
                            // responseTransferCredit is asynchronous, so dialog 31 is shown at
                            // once. Its callback later dismisses 31 and shows 29 on success or 30
                            // on failure.
                            RR2HistoryActivity.this.responseTransferCredit(true);
                            RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                            RR2HistoryActivity.this.creditDialogManager.showDialog(5, 31, null,
                                    RR2HistoryActivity.this.creditDialogCallback);
                            return;
                        }
                        RR2HistoryActivity.this.showMessageById(R.string.oobe_email_sign_up_check_network, true);
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    case 29:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    case 30:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    case 31:
                        RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                        return;
                    default:
                        return;
                }
            }
        }
    };

    /**
     * Writes a "credit sent" log for the transfer, then, in onPostLog, sets it as the contact's
     * last log and starts VoipService with action "voip_send_credit_transfer". The service
     * receives a JSON payload holding the encrypted text, sender, status, coin and transfer id.
     */
    private void sendTransferLogAndPush(final ContactShortcut from,
                                        final ContactShortcut to, final String encryptedText,
                                        final CreditTransferItem item) {
        DebugLog.logDebug(TAG, "addTransferItemLogAndSendPush()");
        RubyLogManager.getInstance(this).addSendCreditMsgLog(item.coin_name, false, from, to, encryptedText, item.id, item.status, new OnRubyLogCallback() {

            @Override
            public void onLogList(List list) {
            }

            @Override
            public void onDeleteLog(LogItem item) {
            }

            @Override
            public void onPostLog(final LogItem logItem) {
                DebugLog.logDebug(RR2HistoryActivity.TAG, "send transfer credit: logItem.id = " + logItem.getId());
                // Setting the last log to the contact happens before the push intent is built,
                // using the LogItem that RubyLogManager created.
                SwitchboardManager.getInstance(RR2HistoryActivity.this).setLastLogToContact(logItem);
                JSONObject json = new JSONObject();
                JsonHelper.putObject(json, "cmd", "ext_r2_credit_transfer");
                JsonHelper.putObject(json, "text", encryptedText);
                JsonHelper.putObject(json, "from", from.getSipAccount());
                JsonHelper.putInt(json, "creditStatus", item.status);
                JsonHelper.putObject(json, "coin_name", item.coin_name);
                JsonHelper.putObject(json, "creditTransferId", item.id);

                // The "bSentForSupporter" flag is added only when the recipient contact reports R9
                // support.
                if (to.isTypeR9Support()) {
                    JsonHelper.putBoolean(json, "bSentForSupporter", true);
                }
                Intent intent = new Intent("voip_send_credit_transfer");
                // The account extra is taken from peerContact rather than the to parameter. The
                // only caller passes peerContact as to, so the two are the same contact.
                intent.putExtra("account", RR2HistoryActivity.this.peerContact.getSipAccount());
                intent.putExtra("send_text", json.toString());
                // The created log travels with the push as its own JSON string, so the service
                // receives the stored record alongside the payload.
                intent.putExtra("log_item", logItem.LogItemToJsonString());
                intent.putExtra("r2_drop", "r2_drop_push_message");
                intent.setClass(RR2HistoryActivity.this, VoipService.class);
                RR2HistoryActivity.this.startService(intent);
            }
        });
    }

    /**
     * Stops the blinking on the playing voice row and forgets which row it was. reset() followed
     * by cancel() ends the repeating animation.
     */
    private void clearVoicePlayingState() {
        if (this.voiceAnimation == null) {
            return;
        }
        this.voicePlayingPosition = -1;
        this.voicePlayingPath = "";
        this.voiceAnimation.reset();
        this.voiceAnimation.cancel();
    }

    /**
     * Notifications are cancelled by the peer's email, so nothing is cancelled in group mode,
     * where peerContact is null.
     */
    private void cancelNotification() {
        Log.i(TAG, "cancelUserNotification");
        if (this.peerContact != null) {
            NotificationHelper.getInstance(this.appContext).cancelUserNotificationOnR2(this.peerContact.getEmail());
        }
    }

    /**
     * Builds a copy of the transfer with status 2, which bindCreditLog renders as accepted, and
     * keeps the coin name. It encrypts that copy's JSON for the signed-up user and the peer, then
     * writes the log and sends the push.
     */
    private void encryptTransferItem(final CreditTransferItem item) {
        DebugLog.logDebug(TAG, "encryptTransferItemAndAddLog()");
        final CreditTransferItem clear = new CreditTransferItem(item.id, item.credit, item.qrcode, 2);
        clear.setCoinName(item.coin_name);
        List<String> uids = new ArrayList<>();
        List<byte[]> publicKeys = new ArrayList<>();
        String clearString = clear.creditItemToJsonString();
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        // If either contact is missing, the method logs and returns, so no log is written and no
        // push is sent for the accepted transfer.
        if (selfContact == null || this.peerContact == null) {
            Log.w(TAG, "NPE handle");
            return;
        }
        // The uids and publicKeys lists are filled in the same order, self first and then peer, so
        // entry i of each list belongs to the same person.
        uids.add(selfContact.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));
        uids.add(this.peerContact.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(this.peerContact.getPublicKey()));
        FileCryptoManager.getInstance(this).encryptTextWithKeys(clearString, uids, publicKeys, new EncryptCallback3() {

            @Override
            public void onTextEncrypted(String cipherText, String key, String nonce, String signature) {
                // The status-2 copy is passed on, so both the log and the push carry status 2.
                RR2HistoryActivity.this.sendTransferLogAndPush(selfContact, RR2HistoryActivity.this.peerContact, cipherText, clear);
            }

            @Override
            public void onFailed(int error, String message) {
                Log.w(RR2HistoryActivity.TAG, "onFailed: error = " + error + ", reason = " + message);
            }
        });
    }

    /**
     * Returns null when no context is given. Otherwise it returns a confirm dialog wired to
     * deleteAllLogsListener, with title, description and OK and cancel texts passed as fragment
     * arguments.
     */
    private MessageDialogFragment createDeleteAllLogsDialog(Context context) {
        DebugLog.logDebug(TAG, "getDeleteAllLogDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this.deleteAllLogsListener);
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.delete_all_logs_dialog_title));
        bundle.putString("description_text", context.getString(R.string.delete_all_logs_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Chooses between the "all members removed" and "some members removed" message by comparing
     * the group's deleted count with its total count.
     */
    private MessageDialogFragment createGroupMemberDeletedDialog(Context context) {
        DebugLog.logDebug(TAG, "getGroupMemberDeltedDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this.groupMemberDeletedListener);
        int total = this.peerGroup.getMemberNumber();
        int deletedNum = this.peerGroup.getNumberOfMemberDeleted();
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.group_warning_dialog_title));
        // Example: 3 members with 3 deleted gives 3 ≥ 3 and the "all removed" text; 3 members with
        // 1 deleted gives the "some removed" text.
        if (deletedNum >= total) {
            bundle.putString("description_text", context.getString(R.string.group_all_members_removed_dialog_message));
        } else {
            bundle.putString("description_text", context.getString(R.string.group_some_members_removed_dialog_message));
        }
        bundle.putString("confirm_button_text", context.getString(R.string.dialog_button_edit_group_member));
        bundle.putString("cancel_button_text", context.getString(R.string.dialog_button_delete_group));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called from every onResume. The bulletin list is fetched first, and the log reload is
     * triggered from its success callback.
     */
    private void loadBulletinText() {
        RR2Manager.getInstance().getLastBulletinText(this.targetId, new Callback.RR2BulletinCallback() {
            @Override
            public void onFail() {
            }

            @Override
            public void onSucceeded(ArrayList bulletinInfo) {
                DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "getBulletinText: bulletinInfo = " + new Gson().toJson(bulletinInfo));
                // The list is stored in SwitchboardManager under targetId before the null check.
                // bindBulletinLikes and updateLikes1 and updateLikes2 read it back from there.
                SwitchboardManager.getInstance().setContactListRR2BulletinMap(RR2HistoryActivity.this.targetId, bulletinInfo);
                if (bulletinInfo != null) {
                    for (int i = 0; i < bulletinInfo.size(); i++) {
                        BulletinInfo bulletin = (BulletinInfo) bulletinInfo.get(i);
                        // Entries that are null or have no my_like leave the matching toggle
                        // unchanged.
                        if (!(bulletin == null || bulletin.my_like == null)) {
                            if (bulletin.my_like.action.equalsIgnoreCase("like")) {
                                // Index 0 sets bulletinLike2 and index 1 sets bulletinLike1; later
                                // entries are ignored. Example: [X liked, Y not liked] gives
                                // bulletinLike2 = true and bulletinLike1 = false.
                                if (i == 0) {
                                    RR2HistoryActivity.this.bulletinLike2 = true;
                                } else if (i == 1) {
                                    RR2HistoryActivity.this.bulletinLike1 = true;
                                }
                            } else if (i == 0) {
                                RR2HistoryActivity.this.bulletinLike2 = false;
                            } else if (i == 1) {
                                RR2HistoryActivity.this.bulletinLike1 = false;
                            }
                        }
                    }
                    // Runs on each successful fetch with a non-null list, before the read time is
                    // updated.
                    SharedPrefManager.getInstance().clear2faPayLoad();
                    RR2HistoryActivity.this.setLastHistoryReadTime();
                    // Logs load here only when the bulletin fetch succeeded with a non-null list.
                    // After onFail or a null list, the resume path does not refresh logItems.
                    if (RR2HistoryActivity.this.targetId != null) {
                        if (RR2HistoryActivity.this.chatMode == 1) {
                            RubyLogManager.getInstance().getAllLogsByTargetId(RR2HistoryActivity.this.targetId, RR2HistoryActivity.this.logCallback);
                        } else {
                            // Group mode passes activityCreateTime as the time argument, unlike
                            // contact mode.
                            RubyLogManager.getInstance().getAllLogsByTargetIdAndTime(RR2HistoryActivity.this.targetId, RR2HistoryActivity.this.activityCreateTime, RR2HistoryActivity.this.logCallback);
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds the stored bulletin entry for this row by matching the row's message id to the entry's
     * iid as text, ignoring case. For that entry it installs the like toggle and paints the star
     * and count from the server's state.
     */
    private void bindBulletinLikes(final LogItem logItem, final RR2LogAdapter.ViewHolder holder) {
        final ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(this.targetId);
        if (bulletinInfoArrayList == null) {
            return;
        }
        for (int j = 0; j < bulletinInfoArrayList.size(); j++) {
            final BulletinInfo bulletinInfo = bulletinInfoArrayList.get(j);
            if (bulletinInfo != null && logItem.getMessageId().equalsIgnoreCase(String.valueOf(bulletinInfo.iid))) {
                // The list index j becomes the toggle index, so entry 0 drives bulletinLike2 and
                // entry 1 drives bulletinLike1, matching loadBulletinText.
                setLikeClickListener(j, logItem, holder, bulletinInfo);
                // getView already runs on the UI thread, so runOnUiThread runs this block
                // immediately.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.likeCounts != null && bulletinInfo.like_counts != null) {
                            // A liked post gets the green star and tether colour. Any other action
                            // gets the white star and gray colour, and the count shown is always
                            // the server's raw like count.
                            holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like));
                            if (bulletinInfo.my_like.action.equalsIgnoreCase("like")) {
                                DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "bulletin_info like = " + new Gson().toJson(bulletinInfo));
                                holder.likeIcon.setImageDrawable(RR2HistoryActivity.this.appContext.getDrawable(R.drawable.star_green));
                                holder.likeCounts.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.tether_color));
                                return;
                            }
                            holder.likeIcon.setImageDrawable(RR2HistoryActivity.this.appContext.getDrawable(R.drawable.star_white));
                            holder.likeCounts.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray1_5));
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the recipients for an outgoing file. In contact mode it holds only peerContact. In
     * group mode it is the list returned by getMemberContactList with the signed-up contact
     * inserted at index 0.
     */
    private List<ContactShortcut> getTargetContactList() {
        DebugLog.logDebug(TAG, "getTargetContactList()");
        List<ContactShortcut> target = new ArrayList<>();
        if (this.chatMode == 1) {
            target.add(this.peerContact);
        } else {
            target = this.peerGroup.getMemberContactList();
            target.add(0, SharedPrefManager.getInstance(this).loadSignUpContact());
        }
        return target;
    }

    /**
     * Opens ContactPickerActivity in multi-select mode with the group and the user's own email
     * (empty when not signed up). The 1012 branch of onActivityResult refreshes the group
     * afterwards.
     */
    private void gotoEditGroupMember() {
        Log.i(TAG, "gotoEditGroupMember");
        ContactShortcut self = SharedPrefManager.getInstance(this).loadSignUpContact();
        Intent intent = new Intent(this.appContext, ContactPickerActivity.class);
        intent.putExtra("extra_multi_mode", true);
        intent.putExtra("my_email", self != null ? self.getEmail() : "");
        intent.putExtra("extra_group_item", this.peerGroup.GroupItemToJsonString());
        startActivityForResult(intent, 1012);
    }

    /**
     * Returns true only if the input had focus. In that case the soft keyboard is hidden using the
     * list's window token and the focus is dropped.
     */
    private boolean hideKeyboard() {
        if (!this.inputEditText.isFocused()) {
            return false;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.logList.getWindowToken(), 0);
        this.inputEditText.clearFocus();
        return true;
    }

    /**
     * Same as hideKeyboard but also discards the typed text. It is used when the list is touched,
     * so unsent text is lost only if the input was focused.
     */
    private boolean clearInputAndHideKeyboard() {
        if (!this.inputEditText.isFocused()) {
            return false;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.logList.getWindowToken(), 0);
        this.inputEditText.clearFocus();
        this.inputEditText.getText().clear();
        return true;
    }

    /**
     * Returns whether the mic controls were visible. If they were, it hides them and clears
     * voiceModeOn, so repeated calls are harmless.
     */
    private boolean hideVoiceButton() {
        if (!this.voiceModeOn) {
            return false;
        }
        this.voiceModeOn = false;
        this.voiceMailIcon.setVisibility(View.GONE);
        this.voiceWarningText.setVisibility(View.GONE);
        return true;
    }

    /**
     * Builds an ExoPlayer instance whose track selector adapts video quality using a bandwidth
     * meter. Its load control uses a DefaultAllocator that trims on reset and hands out 65536-byte
     * (64 KiB) segments. The player is attached to playerView.
     */
    private void initPlayer() {
        Log.i(TAG, "initPlayer");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        this.player = ExoPlayerFactory.newSimpleInstance(this,
                new DefaultTrackSelector(videoTrackSelectionFactory),
                new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 65536)).build());
        this.playerView.setPlayer(this.player);
    }

    /**
     * Called from the background import callbacks, so the toast is posted to mainHandler. Type 1
     * names the single file that was too large, type 2 reports the total limit, and any other type
     * does nothing.
     */
    private void showOverSizeToast(final int type, final String fileName, final int total) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case 1:
                        RR2HistoryActivity.this.showMessage(RR2HistoryActivity.this.getString(R.string.import_over_size_file, fileName), true);
                        break;
                    case 2:
                        RR2HistoryActivity.this.showMessage(RR2HistoryActivity.this.getString(R.string.import_amount_over_size, Integer.valueOf(total)), true);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens a stored file by type. Voice files (type 4) start or toggle playback in place. Other
     * existing files open in FileViewerActivity together with the paths of every image row, and a
     * missing file shows a toast.
     */
    private void openFile(String path) {
        DebugLog.logDebugIfEnabled(TAG, "openFile() filePath: " + path);
        if (TextUtils.isEmpty(path)) {
            DebugLog.logError(TAG, "filePath should not be null");
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "filePath = %s", path);
        if (new File(path).exists()) {
            int type = WalletUtils.getFileType(path);
            if (type == 4) {
                // While a voice clip is playing, the current state goes to playOrReplay and its
                // return value becomes the new voicePlaying, so a second tap can stop playback.
                if (this.voicePlaying) {
                    Log.i(TAG, "stop now playing");
                    this.voicePlaying = this.voicePlayer.playOrReplay(path, this.voicePlayerListener, this.voicePlaying);
                    return;
                }
                // 32000 matches the rate used to record in onTouch. voicePlaying is set after the
                // call, so the listener's stop and error callbacks can clear it again.
                this.voicePlayer.playFileAtRate(32000, path, this.voicePlayerListener);
                this.voicePlaying = true;
                return;
            } else if (type == 6) {
                showMessageById(R.string.toast_message_click_unsupported_document_file, true);
            }
            // A copy of logItems is sorted by created time, oldest first, so the viewer's image
            // list is in time order whatever order logItems holds.
            List<LogItem> sortedLogList = Collections.synchronizedList(new ArrayList<LogItem>());
            ArrayList<String> filePathList = new ArrayList<>();
            sortedLogList.addAll(this.logItems);
            Collections.sort(sortedLogList, new Comparator<LogItem>() {
                @Override
                public int compare(LogItem fileA, LogItem fileB) {
                    return Long.compare(fileA.getCreatedDatetime(), fileB.getCreatedDatetime());
                }
            });
            for (LogItem logItem : sortedLogList) {
                if (logItem == null) {
                    DebugLog.logWarn(TAG, "openFile: logItem is null");
                } else if (WalletUtils.getFileType(logItem.getFilePath()) == 2) {
                    // Only image rows (file type 2) are listed, each as an absolute path under the
                    // app's files directory, so the viewer can page through the chat's images.
                    filePathList.add(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem));
                    DebugLog.logWarnIfEnabled(TAG, "image file = " + logItem.getFilePath());
                }
            }
            Intent intent = new Intent(this, FileViewerActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("file_original_path", path);
            bundle.putString("file_uid_from_history", this.targetId);
            bundle.putStringArrayList("file_LIST_from_history", filePathList);
            intent.putExtras(bundle);
            // The viewer is always asked to draw a watermark over the opened file.
            intent.putExtra("file_watermark", true);
            startActivity(intent);
            return;
        }
        DebugLog.logError(TAG, "filePath does not exist");
        showMessageById(R.string.file_no_exist, true);
    }

    /**
     * Sends accept or decline for the pending transfer, using its id and qrcode. On success the
     * log is marked handled and the accepted record is sent to the peer; on failure dialog 30
     * replaces dialog 31.
     */
    private void responseTransferCredit(boolean accept) {
        RubyCloudApi.getInstance().responseTransferCredit(this.pendingCreditItem.id, accept, this.pendingCreditItem.qrcode, new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object res) {
                handleCreditResponse((ReceiveCreditResponse) res);
            }

            void handleCreditResponse(ReceiveCreditResponse res) {
                SharedPrefManager.getInstance(RR2HistoryActivity.this).loadAccountExpiredDate();
                // A copy of the pending log is saved with read status 102. bindCreditLog paints
                // 102 gray, and the bubble click skips rows with 102, so the accept dialog does
                // not reopen for this transfer.
                LogItem newLogItem = new LogItem(RR2HistoryActivity.this.pendingLogItem);
                newLogItem.setReadStatus(102);
                RubyLogManager.getInstance(RR2HistoryActivity.this).updateLogItem(newLogItem, null);
                RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                RR2HistoryActivity.this.creditDialogManager.showDialog(5, 29, "", RR2HistoryActivity.this.creditDialogCallback);
                // After the server confirms, encryptTransferItem writes and pushes the status-2
                // record for the peer.
                RR2HistoryActivity.this.encryptTransferItem(RR2HistoryActivity.this.pendingCreditItem);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(RR2HistoryActivity.TAG, "responseTransferCredit, onFailed");
                RestfulError.safeLog(error);
                RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                RR2HistoryActivity.this.creditDialogManager.showDialog(5, 30, null,
                        RR2HistoryActivity.this.creditDialogCallback);
            }
        });
    }

    /**
     * Sends the typed text as a bulletin post. Empty input is ignored, and the field is cleared
     * before the asynchronous call, so the text is not restored on failure.
     */
    private void sendText() {
        DebugLog.logDebug(TAG, "sendTextOrCall()");
        String str = this.inputEditText.getText().toString();
        if (str.length() > 0) {
            this.inputEditText.getText().clear();
            getTargetContactList();
            // autoDeleteEnabled is read at send time, so toggling the fire button afterwards does
            // not change a post already sent.
            RR2Manager.getInstance().sentText(this.autoDeleteEnabled, str, new Callback.NormalCallback() {
                @Override
                public void onSucceeded() {
                    // When two posts are shown, the one at index 0 is removed before the reload.
                    // Example: [older, newer] becomes [newer], and notifyMultipleChanged then
                    // triggers onRubyLogMultipleChanged to refetch.
                    if (RR2HistoryActivity.this.logItems != null && RR2HistoryActivity.this.logItems.size() > 1) {
                        RR2HistoryActivity.this.logItems.remove(0);
                    }
                    RubyLogManager.getInstance().notifyMultipleChanged();
                }

                @Override
                public void onFail() {
                }
            });
        }
    }

    /**
     * Stamps the peer as read now and saves it through SwitchboardManager. It does nothing in
     * group mode, where peerContact is null. It runs on every pause and after every successful
     * bulletin load.
     */
    private void setLastHistoryReadTime() {
        if (this.peerContact == null) {
            DebugLog.logWarn(TAG, "setLastHistoryReadTime() mPeerContact is null");
            return;
        }
        DebugLog.logDebug(TAG, "setLastHistoryReadTime()");
        this.peerContact.setLastHistoryReadTime(System.currentTimeMillis());
        SwitchboardManager.getInstance(this).updateContactLastReadTime(this.peerContact, false);
    }

    /**
     * Installs a tap handler on a post's star that flips the local toggle chosen by toggleIndex,
     * repaints the star, and shows a count adjusted against the server's my_like state. Nothing is
     * sent here; the new state reaches the server only in onDestroy.
     */
    private void setLikeClickListener(final int toggleIndex, final LogItem logItem, final RR2LogAdapter.ViewHolder holder, final BulletinInfo bulletinInfo) {
        holder.likeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "setLikeAction: toggleIndex = " + toggleIndex);
                if (toggleIndex == 1) {
                    if (bulletinInfo.my_like != null) {
                        boolean likedOnServer;
                        if (bulletinInfo.my_like.action.equalsIgnoreCase("like")) {
                            likedOnServer = true;
                        } else {
                            likedOnServer = false;
                        }
                        if (RR2HistoryActivity.this.bulletinLike1) {
                            RR2HistoryActivity.this.bulletinLike1 = false;
                        } else {
                            RR2HistoryActivity.this.bulletinLike1 = true;
                        }
                        if (RR2HistoryActivity.this.bulletinLike1) {
                            holder.likeIcon.setImageDrawable(RR2HistoryActivity.this.appContext.getDrawable(R.drawable.star_green));
                            holder.likeCounts.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.tether_color));
                        } else {
                            holder.likeIcon.setImageDrawable(RR2HistoryActivity.this.appContext.getDrawable(R.drawable.star_white));
                            holder.likeCounts.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray1_5));
                        }
                        // The shown count is the server count shifted by the difference between
                        // local and server state. Example with a server count of 10: liked on the
                        // server and now toggled off shows 9; not liked on the server and toggled
                        // on shows 11; matching states show 10.
                        if (likedOnServer) {
                            if (RR2HistoryActivity.this.bulletinLike1) {
                                holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like));
                            } else {
                                holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like - 1));
                            }
                        } else if (RR2HistoryActivity.this.bulletinLike1) {
                            holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like + 1));
                        } else {
                            holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like));
                        }
                    }
                } else if (toggleIndex == 0 && bulletinInfo.my_like != null) {
                    boolean likedOnServer;
                    if (bulletinInfo.my_like.action.equalsIgnoreCase("like")) {
                        likedOnServer = true;
                    } else {
                        likedOnServer = false;
                    }
                    if (RR2HistoryActivity.this.bulletinLike2) {
                        RR2HistoryActivity.this.bulletinLike2 = false;
                    } else {
                        RR2HistoryActivity.this.bulletinLike2 = true;
                    }
                    if (RR2HistoryActivity.this.bulletinLike2) {
                        holder.likeIcon.setImageDrawable(RR2HistoryActivity.this.appContext.getDrawable(R.drawable.star_green));
                        holder.likeCounts.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.tether_color));
                    } else {
                        holder.likeIcon.setImageDrawable(RR2HistoryActivity.this.appContext.getDrawable(R.drawable.star_white));
                        holder.likeCounts.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray1_5));
                    }
                    if (likedOnServer) {
                        if (RR2HistoryActivity.this.bulletinLike2) {
                            holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like));
                        } else {
                            holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like - 1));
                        }
                    } else if (RR2HistoryActivity.this.bulletinLike2) {
                        holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like + 1));
                    } else {
                        holder.likeCounts.setText(String.valueOf(bulletinInfo.like_counts.like));
                    }
                }
            }
        });
    }

    /**
     * Shares a contact card (msg is the picked contact's JSON). The card is encrypted for the
     * signed-up user and the peer, written as a "contact sent" log, and then pushed through
     * VoipService with cmd "ext_share_contact".
     */
    private void sendShareContact(String msg) {
        List<String> uids = new ArrayList<>();
        List<byte[]> publicKeys = new ArrayList<>();
        // The signed-up contact is dereferenced without a null check, so a signed-up user must
        // exist when a contact is shared.
        final ContactShortcut self = SharedPrefManager.getInstance(this).loadSignUpContact();
        uids.add(self.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(self.getPublicKey()));
        uids.add(this.peerContact.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(this.peerContact.getPublicKey()));
        FileCryptoManager.getInstance(this).encryptTextWithKeys(msg, uids, publicKeys, new EncryptCallback3() {

            @Override
            public void onTextEncrypted(final String encryptedText, String encryptedKey, String checkSum, String keyEncryptedKey) {
                RubyLogManager.getInstance(RR2HistoryActivity.this).addSendShareContactLog(false, self, RR2HistoryActivity.this.peerContact, encryptedText, new OnRubyLogCallback() {

                    @Override
                    public void onDeleteLog(LogItem item) {
                    }

                    @Override
                    public void onLogList(List list) {
                    }

                    @Override
                    public void onPostLog(final LogItem logItem) {
                        SwitchboardManager.getInstance(RR2HistoryActivity.this.appContext).setLastLogToContact(logItem);
                        JSONObject json = new JSONObject();
                        DebugLog.logDebug(RR2HistoryActivity.TAG, "send text: logItem.id = " + logItem.getId());
                        // The log is sent to the service as Gson JSON of the LogItem, whereas the
                        // credit push uses LogItemToJsonString.
                        String logString = new Gson().toJson(logItem);
                        try {
                            json.put("cmd", "ext_share_contact");
                            json.put("text", encryptedText);
                            json.put("from", self.getSipAccount());
                            if (RR2HistoryActivity.this.peerContact.isTypeR9Support()) {
                                json.put("bSentForSupporter", true);
                            }
                            Intent intent = new Intent("voip_send_share_contact");
                            intent.putExtra("account", RR2HistoryActivity.this.peerContact.getSipAccount());
                            intent.putExtra("send_text", json.toString());
                            intent.putExtra("log_item", logString);
                            intent.putExtra("r2_drop", "r2_drop_push_message");
                            intent.setClass(RR2HistoryActivity.this, VoipService.class);
                            RR2HistoryActivity.this.startService(intent);
                        } catch (JSONException e) {
                            Log.w(RR2HistoryActivity.TAG, Log.getStackTraceString(e));
                        }
                    }
                });
            }

            @Override
            public void onFailed(int error, String message) {
                Log.w(RR2HistoryActivity.TAG, "onFailed: error = " + error + ", reason = " + message);
            }
        });
    }

    /**
     * Sends the second bulletin's like state to the server only when bulletinLike1 differs from
     * what the server reported. Example: server "like" with bulletinLike1 false calls
     * updateLikes(false, …), while server "like" with bulletinLike1 true returns early.
     */
    private void updateLikes1() {
        ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(this.targetId);
        // Requires at least two stored entries, because index 1 is read.
        if (bulletinInfoArrayList != null && bulletinInfoArrayList.size() > 1) {
            DebugLog.logDebug(TAG, "updateLikes1: bulletinInfoArrayList");
            if (bulletinInfoArrayList.get(1).my_like != null) {
                DebugLog.logDebug(TAG, "updateLikes1: my_like");
                if (bulletinInfoArrayList.get(1).my_like.action.equalsIgnoreCase("like") == this.bulletinLike1) {
                    DebugLog.logDebug(TAG, "updateLikes1: toggle == mTwitterLikeToggle1");
                    return;
                }
                DebugLog.logDebugIfEnabled(TAG, "updateLikes1 = " + new Gson().toJson(bulletinInfoArrayList.get(1)));
                // The entry's iid, id and rr2_uid identify the post to RubyCloudApi. Success and
                // failure are only logged, so a failed update is not retried.
                RubyCloudApi.getInstance().updateLikes(this.bulletinLike1, bulletinInfoArrayList.get(1).iid, bulletinInfoArrayList.get(1).id, bulletinInfoArrayList.get(1).rr2_uid, new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object res) {
                        handleLikesResponse((UpdateLikesResp) res);
                    }

                    void handleLikesResponse(UpdateLikesResp res) {
                        DebugLog.logDebug(RR2HistoryActivity.TAG, "updateLikes1: onSucceeded()");
                        DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "updateLikes1: res = " + new Gson().toJson(res));
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(RR2HistoryActivity.TAG, "updateLikes1: onFailed()");
                    }
                });
            }
        }
    }

    /**
     * Mirrors updateLikes1 for the first stored entry (index 0) and bulletinLike2, and needs only
     * one entry.
     */
    private void updateLikes2() {
        ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(this.targetId);
        if (bulletinInfoArrayList != null && bulletinInfoArrayList.size() > 0) {
            DebugLog.logDebug(TAG, "updateLikes2: bulletinInfoArrayList");
            if (bulletinInfoArrayList.get(0).my_like != null) {
                DebugLog.logDebug(TAG, "updateLikes2: my_like");
                if (bulletinInfoArrayList.get(0).my_like.action.equalsIgnoreCase("like") == this.bulletinLike2) {
                    DebugLog.logDebug(TAG, "updateLikes2: toggle == mTwitterLikeToggle2");
                    return;
                }
                DebugLog.logDebugIfEnabled(TAG, "updateLikes2 = " + new Gson().toJson(bulletinInfoArrayList.get(0)));
                RubyCloudApi.getInstance().updateLikes(this.bulletinLike2, bulletinInfoArrayList.get(0).iid, bulletinInfoArrayList.get(0).id, bulletinInfoArrayList.get(0).rr2_uid, new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object res) {
                        handleLikesResponse((UpdateLikesResp) res);
                    }

                    void handleLikesResponse(UpdateLikesResp res) {
                        DebugLog.logDebug(RR2HistoryActivity.TAG, "updateLikes2: onSucceeded()");
                        DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "updateLikes2: res = " + new Gson().toJson(res));
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(RR2HistoryActivity.TAG, "updateLikes2: onFailed()");
                    }
                });
            }
        }
    }

    /**
     * Returns a new alpha animation that fades from full to 30% opacity over 500 ms, with a 500 ms
     * start offset, and repeats without end (repeat count −1). clearVoicePlayingState cancels it.
     */
    private Animation createVoiceAnimation() {
        DebugLog.logDebug(TAG, "voiceAnimation() mVoicePlayingPosition = " + this.voicePlayingPosition);
        Animation startAnim = new AlphaAnimation(1.0f, 0.3f);
        startAnim.setInterpolator(new DecelerateInterpolator());
        startAnim.setDuration(500L);
        startAnim.setStartOffset(500L);
        startAnim.setRepeatCount(-1);
        return startAnim;
    }

    /**
     * Handles four request codes. 1002 is a picked contact to share, 1003 is media to import and
     * send, 1011 follows a group rename and 1012 follows a member edit. Every other code is
     * ignored.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case 1002:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG, "onActivityResult: contact picked");
                    String selectedAccount = data.getStringExtra("selected_sip_account");
                    // The picked SIP account is resolved through SwitchboardManager's contact map,
                    // and its JSON string is passed to sendShareContact.
                    sendShareContact(SwitchboardManager.getInstance(this.appContext).getContactBySipAccountFromMap(selectedAccount).getContactShortcutJsonString());
                    return;
                }
                return;
            case 1003:
                // The signed-up contact is needed for the secret folder path, so without one the
                // import is dropped silently.
                final ContactShortcut self = SharedPrefManager.getInstance(this.appContext).loadSignUpContact();
                if (self == null) {
                    return;
                }
                // The chooser decides whether this result is its own. Only when it accepts is the
                // selection read.
                if (this.filePicker != null && this.filePicker.onActivityResult(this.appContext, requestCode, resultCode, data)) {
                    final List selected = this.filePicker.getSelectedFilePaths();
                    if (selected == null || selected.size() <= 0) {
                        DebugLog.logWarn(TAG, "selected files is empty");
                        showMessageById(R.string.file_no_exist, true);
                        return;
                    }
                    DebugLog.logWarnFormat(TAG, "onActivityResult: selected files: count = %d", selected.size());
                    FabricEvents.importImageEvent();
                    // The progress dialog is shown on the UI thread before the background work
                    // starts. The background task dismisses it through runOnUiThread once
                    // storeFiles has returned.
                    this.progressDialog = ProgressDialog.show(this.appContext, this.appContext.getString(R.string.progress_import_files_title), this.appContext.getString(R.string.progress_import_files_description));
                    DebugLog.logInfo(TAG, "onActivityResult: onImportFilesPicked size= " + selected.size());
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Files are stored under the user's "mediaFiles" secret folder, with a
                            // trailing slash added. Each file reported as encrypted is then sent
                            // on its own as a secure file message to the current targets.
                            FileManager.getInstance(RR2HistoryActivity.this.appContext).storeFiles(selected,
                                    FileUtils.getSecretFolderPath(RR2HistoryActivity.this.appContext, self.getUid(), "mediaFiles") + "/",
                                    new OnImportFileCallback() {

                                        @Override
                                        public void onEncryptedFile(String path) {
                                            DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "onActivityResult: onEncryptedFile path: " + path);
                                            List targetList = RR2HistoryActivity.this.getTargetContactList();
                                            VoipMessageInfo voiceMessageInfo = new VoipMessageInfo();
                                            voiceMessageInfo.targetContactList = targetList;
                                            voiceMessageInfo.filePath = path;
                                            voiceMessageInfo.mPeerGroup = RR2HistoryActivity.this.peerGroup;
                                            SendMessageManager.getInstance().sendSecureFileMsg(voiceMessageInfo, new R2Callback.DefaultCallback() {
                                                @Override
                                                public void onFailed(Constants.FAIL_REASON reason, Object obj) {
                                                    DebugLog.logError(RR2HistoryActivity.TAG, "onActivityResult: sendSecureFileMsg onFailed(), reason = " + reason);
                                                }

                                                @Override
                                                public void onStart() {
                                                    DebugLog.logDebug(RR2HistoryActivity.TAG, "onActivityResult: sendSecureFileMsg onStart()");
                                                }

                                                @Override
                                                public void onSucceeded(Object obj) {
                                                    DebugLog.logDebug(RR2HistoryActivity.TAG, "onActivityResult: sendSecureFileMsg onSucceeded()");
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFileOverSize(String path) {
                                            DebugLog.logDebug(RR2HistoryActivity.TAG, "onActivityResult: onFileOverSize");
                                            // The oversize callbacks come from the background
                                            // import, so the toasts go through showOverSizeToast,
                                            // which posts to the main handler.
                                            RR2HistoryActivity.this.showOverSizeToast(1, path, 1);
                                        }

                                        @Override
                                        public void onTotalOverSize(int max) {
                                            DebugLog.logDebug(RR2HistoryActivity.TAG, "onActivityResult: onTotalOverSize: " + max);
                                            RR2HistoryActivity.this.showOverSizeToast(2, null, max);
                                        }

                                    });
                            RR2HistoryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (RR2HistoryActivity.this.progressDialog == null) {
                                        DebugLog.logWarn(RR2HistoryActivity.TAG, "onImportFilesPicked progressDialog is null");
                                    } else {
                                        RR2HistoryActivity.this.progressDialog.dismiss();
                                    }
                                }
                            });
                        }
                    });
                    return;
                }
                return;
            case 1011:
                // Runs whatever the result code is: the group is reloaded by target id, and the
                // screen finishes if the group no longer exists.
                GroupItem details = GroupManager.getInstance(this).getGroupByIdFromMap(this.targetId);
                if (details != null) {
                    this.peerGroup = details;
                    ((TextView) findViewById(R.id.actionbar_r2drop_history).findViewById(R.id.title)).
                            setText(this.peerGroup.getGroupName() + "(" + this.peerGroup.getMemberNumber() + ")");
                    return;
                }
                finish();
                return;
            case 1012:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Only an OK result with data refreshes the group. The group is looked up
                    // again by its own id to pick up new membership.
                    this.peerGroup = GroupManager.getInstance(this.appContext).getGroupByIdFromMap(this.peerGroup.getGroupId());
                    ((TextView) findViewById(R.id.actionbar_r2drop_history).findViewById(R.id.title)).
                            setText(this.peerGroup.getGroupName() + "(" + this.peerGroup.getMemberNumber() + ")");
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Back always lands on MainActivity, started from the application context with NEW_TASK and
     * SINGLE_TOP, before this screen finishes.
     */
    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
        Intent idleIntent = new Intent(getApplicationContext(), MainActivity.class);
        idleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getApplicationContext().startActivity(idleIntent);
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the action bar and input-row buttons by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.title:
                // Back and title behave alike: they set RESULT_OK, bring MainActivity forward and
                // finish.
                setResult(Activity.RESULT_OK);
                Intent idleIntent = new Intent(getApplicationContext(), MainActivity.class);
                idleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getApplicationContext().startActivity(idleIntent);
                finish();
                return;
            case R.id.buttonCallSend:
                Log.i(TAG, "onbuttonCallSendClicked");
                // All three branches call sendText, so the send button behaves the same in both
                // modes and for empty or filled input. sendText itself ignores empty text.
                if (this.inputEditText.getText().length() == 0) {
                    if (this.chatMode == 1) {
                        sendText();
                        return;
                    } else {
                        sendText();
                        return;
                    }
                }
                sendText();
                return;
            case R.id.buttonFile:
                SwitchboardManager.getInstance(this).showR2DropHistoryPickerDialog(this.historyPickerListener, this.chatMode);
                return;
            case R.id.buttonGroupEdit:
                SwitchboardManager.getInstance(this).showHistoryGroupMenuDialog(this.groupMenuListener);
                return;
            // The first tap reaches this case and replaces the button's click listener, which was
            // this activity. From then on taps run the new listener, which opens the peer's
            // profile page in a browser when a username has been loaded.
            case R.id.buttonTwitter:
                if (this.twitterButton != null) {
                    this.twitterButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            if (!TextUtils.isEmpty(RR2HistoryActivity.this.twitterUsername)) {
                                Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + RR2HistoryActivity.this.twitterUsername));
                                RR2HistoryActivity.this.startActivity(twitterIntent);
                            }
                        }
                    });
                    return;
                }
                return;
            case R.id.buttonVoice:
                // The mic controls toggle only when RECORD_AUDIO is granted. Otherwise request
                // 1109 is raised, and its grant branch runs the same toggle.
                if (checkSelfSinglePermission("android.permission.RECORD_AUDIO")) {
                    if (this.voiceModeOn) {
                        this.voiceModeOn = false;
                        this.voiceMailIcon.setVisibility(View.GONE);
                        this.voiceWarningText.setVisibility(View.GONE);
                        Log.i(TAG, "buttonVoice clicked, hide mic button");
                        return;
                    }
                    // The keyboard is hidden before the mic controls appear, so the two never show
                    // together.
                    hideKeyboard();
                    this.voiceMailIcon.setVisibility(View.VISIBLE);
                    this.voiceWarningText.setVisibility(View.VISIBLE);
                    Log.i(TAG, "buttonVoice clicked, show mic button");
                    this.voiceModeOn = true;
                    return;
                }
                requestPermissionAndStart("android.permission.RECORD_AUDIO", 1109);
                return;
            case R.id.delete_button:
                // createDeleteAllLogsDialog returns null only for a null context, which this
                // activity never is here.
                showDialog(createDeleteAllLogsDialog(this));
                return;
            // The fire buttons share one handler. Each tap flips auto-delete, swaps which icon is
            // visible, recolours the input bar and saves the flag on the signed-up contact so
            // onResume restores it.
            case R.id.fire_off:
            case R.id.fire_on:
                if (this.autoDeleteEnabled) {
                    this.autoDeleteEnabled = false;
                    historyButtons.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
                    this.historyButtons.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
                    this.historyButtons.findViewById(R.id.fire_on).setVisibility(View.GONE);
                } else {
                    FabricEvents.fireassTurnOnEvent();
                    this.autoDeleteEnabled = true;
                    this.historyButtons.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
                    this.historyButtons.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
                    this.historyButtons.findViewById(R.id.fire_off).setVisibility(View.GONE);
                    // The explanatory toast appears only when auto-delete is turned on; it is
                    // centred and shifted 200 px up.
                    showToast(getResources().getString(R.string.toast_message_delete_string_after_leave_page), Gravity.CENTER, 0, -200, false);
                }
                ContactShortcut shortcut = SharedPrefManager.getInstance().loadSignUpContact();
                if (shortcut != null) {
                    shortcut.setAutoDeleteMsgEnable(this.autoDeleteEnabled);
                    SharedPrefManager.getInstance().saveSignUpContact(shortcut);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Sets up the screen in a fixed order. Logged-out users go to SplashActivity, and any calling
     * state of 1, 2 or 3 closes the screen. Otherwise the receivers are registered, the intent is
     * read, the title and mode controls are set, the list and player are built, and the log
     * listener is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // On API 33 and above the broadcast receiver is registered with RECEIVER_NOT_EXPORTED;
        // older versions use LocalBroadcastHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(this.finishReceiver, new IntentFilter("finish_r2_drop_history"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            LocalBroadcastHelper.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter("finish_r2_drop_history"));
        }
        if (KeyProxyManager.getInstance().isLoggedIn()) {
            if (SwitchboardManager.getInstance(this).getCallingState() == 3 ||
                    SwitchboardManager.getInstance(this).getCallingState() == 2 ||
                    SwitchboardManager.getInstance(this).getCallingState() == 1) {
                DebugLog.logError(TAG, "in talking state, finished HistoryActivity");
                finish();
                return;
            }
            this.appContext = this;
            this.activity = this;
            this.filePicker = new FileChooser();
            this.mainHandler = new Handler(this.appContext.getMainLooper());
            this.creditDialogManager = new LostFoundDialogPresenter();
            this.creditDialogManager.setFragmentManager(getSupportFragmentManager());
            this.dropDialogManager = new LostFoundDialogPresenter();
            this.dropDialogManager.setFragmentManager(getSupportFragmentManager());
            // FLAG_SECURE keeps this window's content out of screenshots and off non-secure
            // displays.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            // A reload broadcast only redraws the current logItems; it does not fetch new logs.
            this.reloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        if (action != null && action.equals("action_history_reload")) {
                            DebugLog.logInfo(RR2HistoryActivity.TAG, "onReceive: action_history_reload");
                            if (RR2HistoryActivity.this.adapter != null) {
                                RR2HistoryActivity.this.adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.appContext.registerReceiver(this.reloadReceiver, new IntentFilter("action_history_reload"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                LocalBroadcastHelper.getInstance(this.appContext).registerReceiver(this.reloadReceiver, new IntentFilter("action_history_reload"));
            }
            setContentView(R.layout.activity_rr2_history);
            setSnackbarContainer(findViewById(R.id.base_container));
            Intent intent = getIntent();
            if (intent != null) {
                this.targetId = intent.getStringExtra("RR2HistoryActivity.TargetID");
                this.chatMode = intent.getIntExtra("R2DropHistoryActivity.Mode", 1);
                // peerContact is parsed from JSON and used at once, so the contact extra has to be
                // present even in group mode, where peerContact is later set to null.
                this.peerContact = new Gson().fromJson(intent.getStringExtra("RR2HistoryActivity.R2DropContact"), ContactShortcut.class);
                this.peerPublicKey = this.peerContact.getPublicKey();
                this.peerEmail = this.peerContact.getEmail();
                // The identifiers are only logged, and only when the target id, public key and
                // email are all non-empty.
                if (!(TextUtils.isEmpty(this.targetId) || TextUtils.isEmpty(this.peerPublicKey) || TextUtils.isEmpty(this.peerEmail))) {
                    DebugLog.logDebugFormatIfEnabled(TAG, "mR2DropUserEmail = %s", this.peerEmail);
                    DebugLog.logDebugFormatIfEnabled(TAG, "mTargetID = %s", this.targetId);
                    DebugLog.logDebugFormatIfEnabled(TAG, "mR2DropPublicKey = %s, ", this.peerPublicKey);
                }
            }
            // A missing target id ends the screen with a "peer not found" toast before any view
            // wiring.
            if (this.targetId == null) {
                showMessageById(R.string.history_peer_not_found, true);
                finish();
                return;
            }
            View actionBarContainer = findViewById(R.id.actionbar_r2drop_history);
            TextView textTitle = (TextView) actionBarContainer.findViewById(R.id.title);
            textTitle.setOnClickListener(this);
            actionBarContainer.findViewById(R.id.back).setOnClickListener(this);
            actionBarContainer.findViewById(R.id.buttonFile).setOnClickListener(this);
            this.twitterButton = (ImageView) actionBarContainer.findViewById(R.id.buttonTwitter);
            this.twitterButton.setOnClickListener(this);
            // The peer's profile is fetched asynchronously. The button becomes visible, and the
            // username is saved, only when the response carries a non-empty username.
            RubyCloudApi.getInstance().getTwitterUserInfo(this.targetId, new Callback.DefaultCallback() {

                void handleUserInfo(GetUserInfoResp res) {
                    DebugLog.logDebug(RR2HistoryActivity.TAG, "getTwitterUserInfo.onSucceeded");
                    DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "getTwitterUserInfo = " + new Gson().toJson(res));
                    if (!(res == null || res.twitter == null || TextUtils.isEmpty(res.twitter.username))) {
                        RR2HistoryActivity.this.twitterButton.setVisibility(View.VISIBLE);
                        RR2HistoryActivity.this.twitterUsername = res.twitter.username;
                    }
                }

                @Override
                public void onSucceeded(Object res) {
                    handleUserInfo((GetUserInfoResp) res);
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logDebug(RR2HistoryActivity.TAG, "getTwitterUserInfo.onFailed");
                    if (error != null) {
                        DebugLog.logError(RR2HistoryActivity.TAG, "getTwitterUserInfo.onFailed: errorMessage = " + error.getMessage());
                    }
                }
            });
            // The group edit button is shown and wired only in group mode.
            if (this.chatMode == 2) {
                AppCompatImageView groupEdit = (AppCompatImageView) actionBarContainer.findViewById(R.id.buttonGroupEdit);
                groupEdit.setOnClickListener(this);
                groupEdit.setVisibility(View.VISIBLE);
            }
            if (this.chatMode == 1) {
                // Contact mode clears peerGroup, and group mode clears peerContact, so code can
                // test either one to learn the mode.
                this.peerGroup = null;
                if (this.peerContact != null) {
                    DebugLog.logDebugFormat(TAG, "onCreate: contact app platform = %s, app version = %s",
                            this.peerContact.getAppPlatform(), this.peerContact.getAppVersion());
                    AppCompatImageView backIcon = (AppCompatImageView) actionBarContainer.findViewById(R.id.back);
                    backIcon.setColorFilter(this.appContext.getResources().getColor(R.color.status_bar_background_group));
                    backIcon.setImageDrawable(getDrawable(R.drawable.back_blue));
                    textTitle.setText(this.peerContact.getUsername());
                    // Opening the chat dismisses the peer's pending notification.
                    cancelNotification();
                } else {
                    showMessageById(R.string.history_peer_not_found, true);
                    finish();
                }
            } else {
                this.peerContact = null;
                // The group-mode time argument used for log loads is reset every time the screen
                // is created.
                this.activityCreateTime = System.currentTimeMillis();
                DebugLog.logDebug(TAG, "Nilo mActivityCreateTime = " + this.activityCreateTime);
                this.peerGroup = GroupManager.getInstance(this).getGroupByIdFromMap(this.targetId);
                if (this.peerGroup != null) {
                    textTitle.setText(this.peerGroup.getGroupName() + " (" + this.peerGroup.getMemberNumber() + ")");
                    ((AppCompatImageView) actionBarContainer.findViewById(R.id.back)).setColorFilter(this.appContext.getResources().getColor(R.color.status_bar_background_group));
                } else {
                    showMessageById(R.string.history_group_not_found, true);
                    finish();
                }
            }
            this.historyButtons = (LinearLayout) findViewById(R.id.historyButtons);
            if (this.historyButtons != null) {
                this.historyButtons.findViewById(R.id.fire_on).setOnClickListener(this);
                this.historyButtons.findViewById(R.id.fire_off).setOnClickListener(this);
                this.historyButtons.findViewById(R.id.buttonVoice).setOnClickListener(this);
                ImageView sendButton = (ImageView) this.historyButtons.findViewById(R.id.buttonCallSend);
                sendButton.setOnClickListener(this);
                // Both modes use the same send icon and input-bar colour; any other chatMode keeps
                // the layout defaults.
                if (this.chatMode == 2 || this.chatMode == 1) {
                    sendButton.setImageResource(R.drawable.button_send);
                    this.historyButtons.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
                }
                this.inputEditText = (EditText) findViewById(R.id.history_edit_text);
                if (this.chatMode == 2 || this.chatMode == 1) {
                    this.inputEditText.setBackgroundResource(R.drawable.history_edit_text_bottom_line);
                }
                // When the input gains focus, the mic controls are hidden.
                this.inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            RR2HistoryActivity.this.hideVoiceButton();
                        }
                    }
                });
                this.inputEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every branch sets the same send icon, so the icon does not depend on the
                        // text length or the mode.
                        if (RR2HistoryActivity.this.inputEditText.getText().length() == 0) {
                            if (RR2HistoryActivity.this.chatMode == 1) {
                                ((ImageView) RR2HistoryActivity.this.findViewById(R.id.buttonCallSend)).setImageResource(R.drawable.button_send);
                                return;
                            } else {
                                ((ImageView) RR2HistoryActivity.this.findViewById(R.id.buttonCallSend)).setImageResource(R.drawable.button_send);
                                return;
                            }
                        }
                        ((ImageView) RR2HistoryActivity.this.findViewById(R.id.buttonCallSend)).setImageResource(R.drawable.button_send);
                    }
                });
                // A second watcher, ByteLengthLimitWatcher, is added with 500 as its limit
                // argument.
                this.inputEditText.addTextChangedListener(new ByteLengthLimitWatcher(500));
            }
            this.voiceMailIcon = (ImageView) findViewById(R.id.image_voice_mail);
            this.voiceMailIcon.setOnTouchListener(this);
            this.voiceModeOn = false;
            this.voiceWarningText = (TextView) findViewById(R.id.voice_waring);
            this.voiceWarningText.setVisibility(View.GONE);
            this.adapter = new RR2LogAdapter(this);
            this.logList = (ListView) findViewById(R.id.logList);
            this.logList.setAdapter(this.adapter);
            this.logList.setOnItemClickListener(this.itemClickListener);
            this.logList.setOnScrollListener(this.scrollListener);
            // Touching the list discards any focused text and hides the mic controls. Returning
            // false lets the list still scroll and click.
            this.logList.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        RR2HistoryActivity.this.clearInputAndHideKeyboard();
                        RR2HistoryActivity.this.hideVoiceButton();
                    }
                    return false;
                }
            });
            // TRANSCRIPT_MODE_NORMAL: the list jumps to the end on a data change only when
            // its last row is already visible.
            this.logList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
            if (this.targetId != null) {
                // The listener is registered only with a target id present. onDestroy unregisters
                // it through the same RubyLogManager.
                RubyLogManager.getInstance(this).registerRubyLogListener(this);
                this.listenerRegistered = true;
            } else {
                DebugLog.logError(TAG, "mTargetID should not be null. finish it");
                finish();
            }
            this.playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
            this.playerView.requestFocus();
            // The player is built only if none exists yet, and the wrapper is built around that
            // player and view once.
            if (this.player == null) {
                initPlayer();
            }
            if (this.playerController == null) {
                this.playerController = new VideoPlayerWrapper(this, this.player, this.playerView);
            }
            this.voiceRecorder = new VoiceRecorder(getBaseContext());
            this.voicePlayer = new VoicePlayer(getBaseContext());
            // 78 dp is converted to pixels using the current display metrics; for example, a
            // density of 3.0 gives 234 px.
            this.bubbleMinWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 78.0f, this.appContext.getResources().getDisplayMetrics());
            return;
        }
        // Not logged in: SplashActivity is started with CLEAR_TOP and this screen finishes.
        DebugLog.logError(TAG, "onCreate: KeyClient is not login yet");
        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Tears down in this order: the log listener and finish receiver are removed, the like changes
     * are sent, and then the notification is cancelled and the players, progress dialog and reload
     * receiver are released.
     */
    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        RubyLogManager.getInstance(this).unregisterRubyLogListener(this);
        LocalBroadcastHelper.getInstance(this.appContext).unregisterReceiver(this.finishReceiver);
        // Like toggles made on this screen reach the server only here, so they are sent only when
        // the activity is destroyed.
        updateLikes1();
        updateLikes2();
        super.onDestroy();
        cancelNotification();
        if (this.voicePlayer != null) {
            this.voicePlayer.release();
        }
        this.playerView = null;
        if (this.player != null) {
            // playerView is cleared before release, so the view no longer refers to the player
            // once it is gone.
            this.player.release();
        }
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        if (this.reloadReceiver != null) {
            try {
                // Unregistering is wrapped in a catch so an exception here is printed instead of
                // failing onDestroy.
                LocalBroadcastHelper.getInstance(this.appContext).unregisterReceiver(this.reloadReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Re-targets an existing instance. It rereads the target and mode from the new intent and
     * resolves the contact from SwitchboardManager's map. If the target changed, it clears the
     * input, the mic controls, dialogs and voice playback before redrawing the title for the new
     * mode.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(TAG, "onNewIntent()");
        if (KeyProxyManager.getInstance().isLoggedIn()) {
            if (SwitchboardManager.getInstance(this.appContext).getCallingState() == 3 ||
                    SwitchboardManager.getInstance(this).getCallingState() == 2 ||
                    SwitchboardManager.getInstance(this).getCallingState() == 1) {
                DebugLog.logError(TAG, "in talking state, finished HistoryActivity");
                finish();
                return;
            }
            String originID = this.targetId;
            DebugLog.logDebugIfEnabled(TAG, "onNewIntent() originID = " + originID);
            if (intent != null) {
                this.targetId = intent.getStringExtra("RR2HistoryActivity.TargetID");
                this.chatMode = intent.getIntExtra("R2DropHistoryActivity.Mode", 1);
                // The contact comes from the map rather than from intent JSON, and its public key
                // is read immediately, so the target must be a known contact.
                this.peerContact = SwitchboardManager.getInstance(this).getRR2ContactFromMap(this.targetId);
                this.peerPublicKey = this.peerContact.getPublicKey();
                this.peerEmail = this.peerContact.getEmail();
            }
            DebugLog.logDebug(TAG, "onNewIntent() mTargetID = " + this.targetId);
            this.listenerRegistered = true;
            View actionBarContainer = findViewById(R.id.actionbar_r2drop_history);
            TextView title = (TextView) actionBarContainer.findViewById(R.id.title);
            if (this.targetId == null) {
                DebugLog.logError(TAG, "mTargetID is null");
                finish();
                return;
            }
            // originID is the target before this intent. Per-target state is reset only when the
            // new id differs, so the same target keeps its typed text and playback.
            if (!this.targetId.equals(originID)) {
                clearInputAndHideKeyboard();
                hideVoiceButton();
                SwitchboardManager.getInstance(this).hideDialog();
                if (this.voicePlayer != null) {
                    this.voicePlayer.stop();
                    clearVoicePlayingState();
                }
            }
            // A missing signed-up contact finishes the screen even though the login check passed.
            if (SharedPrefManager.getInstance(this).loadSignUpContact() == null) {
                DebugLog.logError(TAG, "self contact is null, not login yet");
                finish();
            } else if (this.chatMode == 1) {
                this.peerGroup = null;
                if (this.peerContact == null) {
                    showMessageById(R.string.history_peer_not_found, true);
                    finish();
                    return;
                }
                title.setText(this.peerContact.getUsername());
                cancelNotification();
                AppCompatImageView backButtonBar = (AppCompatImageView) actionBarContainer.findViewById(R.id.back);
                backButtonBar.setColorFilter(this.appContext.getResources().getColor(R.color.status_bar_background_group));
                backButtonBar.setImageDrawable(getDrawable(R.drawable.back_blue));
            } else {
                this.peerContact = null;
                // Re-entering group mode resets activityCreateTime, which changes the time
                // argument of later group log loads.
                this.activityCreateTime = System.currentTimeMillis();
                DebugLog.logDebug(TAG, "Nilo new intent mActivityCreateTime = " + this.activityCreateTime);
                this.peerGroup = GroupManager.getInstance(this).getGroupByIdFromMap(this.targetId);
                if (this.peerGroup != null) {
                    title.setText(this.peerGroup.getGroupName() + "(" + this.peerGroup.getMemberNumber() + ")");
                    AppCompatImageView backButtonBar = (AppCompatImageView) actionBarContainer.findViewById(R.id.back);
                    backButtonBar.setColorFilter(this.appContext.getResources().getColor(R.color.status_bar_background_group));
                    backButtonBar.setImageDrawable(getDrawable(R.drawable.back_blue));
                } else {
                    showMessageById(R.string.history_group_not_found, true);
                    finish();
                }
            }
        } else {
            DebugLog.logError(TAG, "KeyClient is not login yet");
            finish();
        }
    }

    @Override
    public void onNotifyHistoryUpdate() {
        DebugLog.logDebug(TAG, "onNotifyHistoryUpdate");
    }

    /**
     * The read time is saved on every pause, so leaving the screen marks the peer as read.
     */
    @Override
    public void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        setLastHistoryReadTime();
        super.onPause();
    }

    /**
     * Instead of reading grantResults, this checks each requested permission again with
     * checkSelfPermission; 0 is PERMISSION_GRANTED. If any permission is still missing, the app
     * details screen opens and this screen finishes. Each code resumes the action that asked for
     * it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);
        List<String> needGrantPermissionList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                needGrantPermissionList.add(permission);
            }
        }
        switch (requestCode) {
            case 1104:
                if (needGrantPermissionList.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    this.filePicker.showFileChooser(this.appContext, getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes(), true);
                    return;
                }
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", needGrantPermissionList.size());
                startInstalledAppDetailsActivity();
                finish();
                return;
            case 1106:
                if (needGrantPermissionList.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    Intent intent = new Intent(this.appContext, CameraActivity.class);
                    if (this.chatMode == 1) {
                        intent.putExtra("extra_contact_shortcut", new Gson().toJson(this.peerContact));
                    } else {
                        intent.putExtra("extra_group_item", this.peerGroup.GroupItemToJsonString());
                    }
                    startActivity(intent);
                    return;
                }
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", needGrantPermissionList.size());
                startInstalledAppDetailsActivity();
                finish();
                return;
            case 1109:
                if (needGrantPermissionList.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    if (this.voiceModeOn) {
                        this.voiceModeOn = false;
                        this.voiceMailIcon.setVisibility(View.GONE);
                        this.voiceWarningText.setVisibility(View.GONE);
                        Log.i(TAG, "buttonVoice clicked, hide mic button");
                        return;
                    }
                    hideKeyboard();
                    this.voiceMailIcon.setVisibility(View.VISIBLE);
                    this.voiceWarningText.setVisibility(View.VISIBLE);
                    Log.i(TAG, "buttonVoice clicked, show mic button");
                    this.voiceModeOn = true;
                    return;
                }
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", needGrantPermissionList.size());
                startInstalledAppDetailsActivity();
                finish();
                return;
            case 1110:
                if (needGrantPermissionList.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    // selectedPosition was set by the bubble click that raised request 1110, so
                    // the call row is found again here.
                    LogItem logItem = this.logItems.get(this.selectedPosition);
                    if (logItem == null) {
                        DebugLog.logErrorFormat(TAG, "item is null", Integer.valueOf(this.selectedPosition));
                        return;
                    }
                    SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);
                    // Calls can be offered only when the calling state is 0, meaning no call is in
                    // progress.
                    if (switchboardManager.getCallingState() != 0) {
                        DebugLog.logWarn(TAG, "only work in idle mode");
                        return;
                    }
                    ContactShortcut contact = this.peerContact;
                    if (this.chatMode == 2 || contact != null) {
                        DebugLog.logDebugFormatIfEnabled(TAG, "target contact uid = %s", logItem.getTargetId());
                        switchboardManager.showContactMakeCallDialog(contact, true);
                        return;
                    }
                    DebugLog.logError(TAG, "target contact should not be null");
                    return;
                }
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", needGrantPermissionList.size());
                startInstalledAppDetailsActivity();
                finish();
                return;
            case 1112:
                if (needGrantPermissionList.size() == 0) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    sendText();
                    return;
                }
                DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", needGrantPermissionList.size());
                startInstalledAppDetailsActivity();
                finish();
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Restores the auto-delete icon and colour from the signed-up contact, then reloads bulletins,
     * which in turn reloads logs.
     */
    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self != null) {
            this.autoDeleteEnabled = self.getAutoDeleteMsgEnable();
            DebugLog.logDebugIfEnabled(TAG, "onResume: mAutoDeleteMsgEnable = " + this.autoDeleteEnabled);
            if (this.autoDeleteEnabled) {
                historyButtons.setBackgroundColor(getResources().getColor(android.R.color.holo_red_dark));
                this.historyButtons.findViewById(R.id.fire_off).setVisibility(View.GONE);
                this.historyButtons.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
            } else {
                historyButtons.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
                this.historyButtons.findViewById(R.id.fire_on).setVisibility(View.GONE);
                this.historyButtons.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
            }
        }
        loadBulletinText();
    }

    /**
     * Reloads logs only when the deleted item belongs to the current target. A deletion for any
     * other target is logged and ignored.
     */
    @Override
    public void onRubyLogDeleted(LogItem item) {
        DebugLog.logDebug(TAG, "onRubyLogDeleted()");
        if (this.targetId == null || !item.getTargetId().equals(this.targetId)) {
            DebugLog.logError(TAG, "LogItem should not be null");
        } else if (this.chatMode == 1) {
            RubyLogManager.getInstance(this).getAllLogsByTargetId(this.targetId, this.logCallback);
        } else {
            RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(this.targetId, this.activityCreateTime, this.logCallback);
        }
    }

    @Override
    public void onRubyLogPosted(LogItem logItem, boolean isDuplicated) {
        DebugLog.logDebug(TAG, "onRubyLogPosted()");
    }

    /**
     * Any bulk change reloads the current target's logs with the mode's query; sendText triggers
     * this after a post.
     */
    @Override
    public void onRubyLogMultipleChanged() {
        DebugLog.logDebug(TAG, "onRubyLogMultipleChanged()");
        if (this.targetId != null) {
            if (this.chatMode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(this.targetId, this.logCallback);
            } else {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(this.targetId, this.activityCreateTime, this.logCallback);
            }
        } else {
            DebugLog.logError(TAG, "LogItem should not be null");
        }
    }

    /**
     * Redraws the list each time the screen starts. In group mode, if members have been deleted,
     * the member warning dialog is shown on every start.
     */
    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        this.adapter.notifyDataSetChanged();
        if (this.chatMode == 2 && this.peerGroup.getNumberOfMemberDeleted() > 0) {
            showDialog(createGroupMemberDeletedDialog(this.appContext));
        }
    }

    /**
     * Stopping passes true to stopRecording, as the cancel paths in onTouch do, and stops playback
     * and clears the blinking animation.
     */
    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
        this.voiceRecorder.stopRecording(true);
        if (this.voicePlaying) {
            Log.i(TAG, "stop now playing");
            this.voicePlayer.stop();
            this.voicePlayingPosition = -1;
            this.voicePlaying = false;
            clearVoicePlayingState();
        }
    }

    /**
     * Drives the hold-to-record gesture on the voice icon. Down starts recording and vibrates,
     * move switches the icon by position, up stops recording, and cancel stops it with true.
     * Touches on any other view return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int action = event.getAction();
        if (id != R.id.image_voice_mail) {
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            Log.i(TAG, "ACTION_DOWN");
            // View edges are in parent coordinates, so the rectangle is stored that way and later
            // tests add the same left and top offsets to the event point.
            this.voiceButtonBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
            // Any playing clip is stopped before recording begins, so the speaker does not play
            // into the microphone.
            if (this.voicePlaying) {
                Log.i(TAG, "stop now playing");
                this.voicePlayer.stop();
                this.voicePlaying = false;
            }
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40L);
            this.voiceMailIcon.setImageResource(R.drawable.ic_mic_2);
            // The recording rate, 32000, matches the playback rate in openFile. Files go to
            // "secretFiles/voiceFiles/" under the app's files directory.
            this.voiceRecorder.startWithRate(32000, getFilesDir().getPath() + "/secretFiles/voiceFiles/", this.voiceRecorderListener);
            return true;
        } else if (action == MotionEvent.ACTION_UP) {
            Log.i(TAG, "ACTION_UP");
            // releasing outside the button cancels the recording
            if (this.voiceButtonBounds == null || this.voiceButtonBounds.contains(v.getLeft() + ((int) event.getX()), v.getTop() + ((int) event.getY()))) {
                // The release point is converted as on ACTION_DOWN. Example: an icon at left 100,
                // top 900, right 200, bottom 1000 released at event (50, 40) tests (150, 940),
                // which is inside, so stopRecording(false) runs. A release at (50, −80) tests
                // (150, 820), which is outside.
                this.voiceRecorder.stopRecording(false);
            } else {
                this.voiceRecorder.stopRecording(true);
            }
            this.voiceMailIcon.setImageResource(R.drawable.ic_mic);
            this.voiceWarningText.setTextColor(getResources().getColor(R.color.white));
            return true;
        } else if (action == MotionEvent.ACTION_CANCEL) {
            Log.i(TAG, "ACTION_CANCEL");
            this.voiceRecorder.stopRecording(true);
            this.voiceMailIcon.setImageResource(R.drawable.ic_mic);
            this.voiceWarningText.setTextColor(getResources().getColor(R.color.white));
            return true;
        } else if (action != MotionEvent.ACTION_MOVE) {
            return false;
        } else {
            // During a drag, only the icon image changes to show whether releasing would keep the
            // clip. Returning false leaves the gesture with the caller.
            if (this.voiceButtonBounds == null || this.voiceButtonBounds.contains(v.getLeft() + ((int) event.getX()), v.getTop() + ((int) event.getY()))) {
                this.voiceMailIcon.setImageResource(R.drawable.ic_mic_2);
                return false;
            }
            this.voiceMailIcon.setImageResource(R.drawable.ic_mic);
            this.voiceWarningText.setTextColor(getResources().getColor(R.color.white));
            return false;
        }
    }

    /**
     * Row 0 is a header (type 10 in contact mode, 17 otherwise), and row p for p ≥ 1 shows
     * logItems[p − 1]. Each row's view type is chosen from the log subtype and file type, and
     * ViewHolder caches the views and per-row state across recycling.
     */
    class RR2LogAdapter extends BaseAdapter {
        Context context;
        /** The screen this adapter belongs to, as the row helpers (RR2DecryptTextCallback, RR2ThumbnailLoader) reach it. */
        final RR2HistoryActivity activity = RR2HistoryActivity.this;
        /**
         * This handler is created in the constructor, which runs during onCreate on the main
         * thread, so the decrypt toggle always runs on the UI thread.
         */
        private Handler handler;
        private Runnable decryptRunnable;
        /**
         * The holder of the text row last tapped. decryptRunnable acts on it, so it must be set
         * before the runnable is posted.
         */
        private ViewHolder currentHolder;

        /**
         * Fields that the row layout lacks stay null, so the bind code checks the ones that are
         * not present in every layout.
         */
        class ViewHolder {
            RelativeLayout bubble;
            ImageView playIcon;
            ImageView logType;
            TextView logSubtype;
            TextView createdDate;
            TextView createdTime;
            TextView groupName;
            ProgressBar sendProgress;
            ProgressBar receiveProgress;
            TextView sentFail;
            TextView receiveFail;
            View rootView;
            /**
             * cipherText holds the short hex preview, and plainText is read as the decrypted
             * payload by the text toggle, the credit rows and the contact-card click.
             */
            String cipherText;
            String plainText;
            ImageView likeIcon;
            EditText postEditText;
            TextView likeCounts;
            TextView postTime;
            TextView fullPostButton;
            /**
             * The adapter position this holder last bound, or −1 when new. Media rows compare it
             * with the current position to avoid reloading an image that is already shown.
             */
            int boundPosition = -1;
            boolean textShown = false;
            /**
             * Set when a row's file or link file is missing, so a later bind of a send-media row
             * retries the image load.
             */
            boolean imageMissing = false;

            private ViewHolder() {
            }
        }

        /**
         * With a null context the constructor returns before creating the handler or the decrypt
         * runnable.
         */
        public RR2LogAdapter(Context context) {
            if (context == null) {
                DebugLog.logError(RR2HistoryActivity.TAG, "LogAdapter(): argument should not be null");
                return;
            }
            this.context = context;
            this.handler = new Handler();
            this.decryptRunnable = new Runnable() {
                @Override
                public void run() {
                    DebugLog.logWarn(RR2HistoryActivity.TAG, "mDecryptRunable: run");
                    // Tapping the highlighted row again clears the highlight. Otherwise the
                    // missed-call time is used when non-zero, else the created time. Example:
                    // highlight T and the same row tapped again with created time T gives 0.
                    if (RR2HistoryActivity.this.highlightTime.longValue() == RR2HistoryActivity.this.pendingLogItem.getCreatedDatetime()) {
                        RR2HistoryActivity.this.highlightTime = 0L;
                    } else if (RR2HistoryActivity.this.pendingLogItem.getMissCallTime() != 0L) {
                        DebugLog.logDebugIfEnabled(RR2HistoryActivity.TAG, "MissCallTime!=0");
                        RR2HistoryActivity.this.highlightTime = RR2HistoryActivity.this.pendingLogItem.getMissCallTime();
                    } else {
                        RR2HistoryActivity.this.highlightTime = RR2HistoryActivity.this.pendingLogItem.getCreatedDatetime();
                    }
                    // toggle between the cipher preview and the decrypted text
                    if (RR2LogAdapter.this.currentHolder.textShown) {
                        RR2LogAdapter.this.currentHolder.logSubtype.setText(RR2LogAdapter.this.currentHolder.cipherText);
                        RR2LogAdapter.this.currentHolder.logType.setSelected(false);
                        RR2LogAdapter.this.currentHolder.textShown = false;
                    } else {
                        RR2LogAdapter.this.currentHolder.logSubtype.setText(RR2LogAdapter.this.currentHolder.plainText);
                        RR2LogAdapter.this.currentHolder.logType.setSelected(true);
                        RR2LogAdapter.this.currentHolder.textShown = true;
                    }
                    // Redrawing rebinds text rows, and decryptLogTextItem then shows plain text
                    // only for the row matching highlightTime.
                    RR2LogAdapter.this.notifyDataSetChanged();
                }
            };
        }

        /**
         * Any exception from decryption is caught and printed, so one bad row does not stop
         * getView.
         */
        private void decryptLogItemSafely(ViewHolder holder, LogItem logItem, int position) {
            try {
                decryptTextContent(holder, logItem, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows a text row either as a hex preview of its "Cipher" JSON field or as its decrypted
         * text, depending on whether the row's created time equals highlightTime. Decryption is
         * started on every bind.
         */
        private void decryptLogTextItem(LogItem logItem, ViewHolder holder, int position) {
            DebugLog.logInfo(RR2HistoryActivity.TAG, "decryptLogTextItemCipher() position: " + position);
            String content = logItem.getContent();
            String cipherText = "";
            try {
                // If the content is not JSON, or the preview cannot be built, the preview stays
                // the empty string set above.
                cipherText = formatCipherPreview(new JSONObject(content).optString("Cipher"));
            } catch (Exception e) {
            }
            // Empty content shows the "no message" string and skips decryption.
            if (logItem.getContent().isEmpty()) {
                holder.logSubtype.setText(R.string.history_text_no_message);
            } else {
                holder.cipherText = cipherText;
                decryptLogItemSafely(holder, logItem, position);
                if (RR2HistoryActivity.this.highlightTime.longValue() == logItem.getCreatedDatetime()) {
                    holder.logType.setSelected(true);
                    holder.logSubtype.setText(holder.plainText);
                    // Decrypted text drops the minimum width so it wraps naturally; the preview
                    // keeps bubbleMinWidth so short previews keep a fixed bubble size.
                    holder.logSubtype.setMinWidth(0);
                    holder.textShown = true;
                } else {
                    holder.logSubtype.setText(cipherText);
                    holder.logType.setSelected(false);
                    holder.logSubtype.setMinWidth(RR2HistoryActivity.this.bubbleMinWidth);
                    holder.textShown = false;
                }
            }
        }

        /**
         * Starts decryption of the row's content with the signed-up user's uid and public key. The
         * callback receives this adapter, the position, the item and the holder. The signed-up
         * contact is used without a null check.
         */
        private void decryptTextContent(ViewHolder holder, LogItem logItem, int position) {
            String cipherText = logItem.getContent();
            ContactShortcut self = SharedPrefManager.getInstance(RR2HistoryActivity.this).loadSignUpContact();
            FileCryptoManager.getInstance(this.context).decryptText(cipherText, self.getUid(), self.getPublicKey(), new RR2DecryptTextCallback(this, position, logItem, holder));
            Log.i(RR2HistoryActivity.TAG, "decryptTextContent(B): position = " + position);
        }

        /**
         * Pads a 1–5 character string by appending its own characters from the front until it is 6
         * long, then reads the first 6 hex digits as 3 bytes and prints them as uppercase hex plus
         * "......". Example: "a1b" → "a1ba1b" → "A1BA1B......". An empty string is not padded, so
         * substring throws and the caller keeps an empty preview.
         */
        private String formatCipherPreview(String cipherText) {
            int length = cipherText.length();
            // pad short cipher text by repeating its characters up to 6
            if (length < 6 && length > 0) {
                int k = 0;
                while (k < 6 && cipherText.length() < 6) {
                    cipherText = cipherText + cipherText.charAt(k);
                    k++;
                }
            }
            byte[] cipherBytes = DataUtil.hexStringToBytes(cipherText.substring(0, 6));
            String cipherString = "";
            int length2 = cipherBytes.length;
            for (int i = 0; i < length2; i++) {
                cipherString = cipherString + String.format("%02X", Byte.valueOf(cipherBytes[i]));
            }
            return cipherString + "......";
        }

        /**
         * Shows the "full post" button only when the post text lays out in more than 5 lines.
         * Returning true lets the pending draw go ahead, as OnPreDrawListener requires.
         */
        private static boolean updateFullPostVisibility(final ViewHolder holder) {
            if (holder.postEditText.getLayout().getLineCount() > 5) {
                holder.fullPostButton.setVisibility(View.VISIBLE);
            } else {
                holder.fullPostButton.setVisibility(View.INVISIBLE);
            }
            return true;
        }

        /**
         * Clears the row image, then loads a thumbnail on the background executor when the file
         * exists. A missing file leaves the image empty or shows the mosaic. The mosaic is used
         * only for file subtypes whose file type is 2 (image).
         */
        private void loadImageBitmap(View view, ImageView playIcon, LogItem logItem, int position, ViewHolder holder) {
            boolean isMosaic = true;
            DebugLog.logInfo(RR2HistoryActivity.TAG, "loadImageBitmap() position: " + position);
            ImageView imageView = holder.logType;
            int type = WalletUtils.getFileType(logItem.getFilePath());
            if (!logItem.getSubtype().equalsIgnoreCase("file send") &&
                    !logItem.getSubtype().equalsIgnoreCase("file sent") &&
                    !logItem.getSubtype().equalsIgnoreCase("file received") &&
                    !logItem.getSubtype().equalsIgnoreCase("file receiving")) {
                isMosaic = false;
            } else if (type != 2) {
                isMosaic = false;
            }
            // The image is cleared first so a recycled row does not show the previous row's
            // picture while the new one loads.
            imageView.setImageResource(0);
            playIcon.setVisibility(View.INVISIBLE);
            String path = LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem);
            if (new File(path).exists()) {
                // RR2ThumbnailLoader runs off the UI thread and receives the target view, the play
                // icon and the mosaic flag.
                BackgroundExecutor.getInstance().execute(new RR2ThumbnailLoader(this, logItem, position, view, isMosaic, imageView, type, playIcon, logItem));
                return;
            }
            DebugLog.logWarn(RR2HistoryActivity.TAG, "loadImageBitmap() FilePath not exist, position: " + position);
            LogItem.needReload(logItem, false);
            imageView.setImageBitmap(null);
            // Marking the holder lets the send-media branch of getView retry on a later bind.
            holder.imageMissing = true;
            if (isMosaic) {
                imageView.setImageResource(R.drawable.mosaic);
                imageView.setBackgroundColor(RR2HistoryActivity.this.getResources().getColor(android.R.color.transparent));
            }
        }

        /**
         * Fills a credit or warning row from the holder's decrypted plainText. For credit rows it
         * stores the transfer id on the log the first time it is seen, and then picks the text and
         * icon by transfer status: 1 means waiting, 2 means accepted.
         */
        final void bindCreditLog(Context context, ViewHolder holder, LogItem logItem) {
            String subtype = logItem.getSubtype();
            WarningMsg warningMsg;
            CreditTransferItem newItem;
            String value;
            switch (subtype) {
                case "warning_sent":
                    warningMsg = WarningMsg.getWarningMsgFromJson(holder.plainText);
                    holder.logSubtype.setText(warningMsg.getWarnigString(context, true, ""));
                    break;
                case "credits sent":
                    newItem = new CreditTransferItem(holder.plainText);
                    // The transfer id is written back to the log only when it is empty, so the
                    // update happens once per log.
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(newItem.id);
                        RubyLogManager.getInstance(RR2HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    switch (newItem.status) {
                        case 1:
                            value = this.context.getString(R.string.history_transfer_credits_received_wait_for_receiver_approve,
                                    RR2HistoryActivity.this.peerContact.getUsername(), WalletUtils.formatCredit(newItem.coin_name, newItem.credit));
                            // When isV2WalletNotD2 is true, every "USDT" in the formatted text is
                            // replaced with the app's coin name.
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                value = value.replace("USDT", RR2HistoryActivity.this.getString(R.string.xcoin_name));
                            }
                            holder.logSubtype.setText(value);
                            // Waiting transfers with read status 0, 1 or 101 use cyan; 102, which
                            // responseTransferCredit sets after acceptance, uses gray. Other
                            // statuses keep the current colour.
                            switch (logItem.getReadStatus()) {
                                case 0:
                                case 1:
                                case 101:
                                    holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.text_color_cyan_dark_blue));
                                    break;
                                case 102:
                                    holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray3));
                                    break;
                                default:
                                    break;
                            }
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.trans_dot_58p));
                            break;

                        case 2:
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.trans_dot_indication_58p));
                            value = this.context.getString(R.string.history_transfer_credits_received_receiver_accept, RR2HistoryActivity.this.peerContact.getUsername(),
                                    WalletUtils.formatCredit(newItem.coin_name, newItem.credit));
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                value = value.replace("USDT", RR2HistoryActivity.this.getString(R.string.xcoin_name));
                            }
                            holder.logSubtype.setText(value);
                            holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray3));
                            break;
                        default:
                            break;
                    }
                    break;
                case "warning_received":
                    warningMsg = WarningMsg.getWarningMsgFromJson(holder.plainText);
                    holder.logSubtype.setText(warningMsg.getWarnigString(context, false, warningMsg.getTimestampString()));
                    break;
                case "credits received":
                    newItem = new CreditTransferItem(holder.plainText);
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(newItem.id);
                        RubyLogManager.getInstance(RR2HistoryActivity.this).updateLogItem(logItem, null);
                    }
                    switch (newItem.status) {
                        case 1:
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.trans_dot_58p));
                            value = this.context.getString(R.string.history_transfer_credits_sent_wait_for_receiver_approve,
                                    WalletUtils.formatCredit(newItem.coin_name, newItem.credit), RR2HistoryActivity.this.peerContact.getUsername());
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                value = value.replace("USDT", RR2HistoryActivity.this.getString(R.string.xcoin_name));
                            }
                            holder.logSubtype.setText(value);
                            break;

                        case 2:
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.trans_dot_indication_58p));
                            value = this.context.getString(R.string.history_transfer_credits_sent_receiver_accept,
                                    RR2HistoryActivity.this.peerContact.getUsername());
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                value = value.replace("USDT", RR2HistoryActivity.this.getString(R.string.xcoin_name));
                            }
                            holder.logSubtype.setText(value);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * The extra row is the header, so an empty history still returns 1.
         */
        @Override
        public int getCount() {
            int size = RR2HistoryActivity.this.logItems.size() + 1;
            DebugLog.logDebugFormat(RR2HistoryActivity.TAG, "getCount(): count = %d", size);
            return size;
        }

        /**
         * Returns null for the header (position 0) and for any position past the list. Every other
         * position is shifted back by one.
         */
        @Override
        public LogItem getItem(int position) {
            if (position < 1 || position > RR2HistoryActivity.this.logItems.size()) {
                return null;
            }
            return RR2HistoryActivity.this.logItems.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        /**
         * Covers view types 0 through 20. getItemViewType may also return −1, which AdapterView
         * treats as ITEM_VIEW_TYPE_IGNORE, a type whose views are not recycled.
         */
        @Override
        public int getViewTypeCount() {
            return 21;
        }

        /**
         * Maps each row to a view type. Received files give 3 for image or video (file types 2 and
         * 3), 6 for voice (4) and 5 otherwise. Sent files give 2, 7 or 4 in the same way. The
         * remaining subtypes map one to one, and unknown subtypes give −1.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                if (RR2HistoryActivity.this.chatMode == 1) {
                    return 10;
                }
                return 17;
            }
            LogItem logItem = getItem(position);
            String subtype = logItem.getSubtype();
            int returnValue = 3;
            int type;
            switch (subtype) {
                case "file receiving":
                case "file received":
                    type = WalletUtils.getFileType(logItem.getFilePath());
                    if (type != 2 && type != 3) {
                        returnValue = type == 4 ? 6 : 5;
                    }
                    break;
                case "warning_sent":
                    returnValue = 13;
                    break;
                case "file send":
                case "file sent":
                    type = WalletUtils.getFileType(logItem.getFilePath());
                    if (type == 2 || type == 3) {
                        returnValue = 2;
                    } else if (type == 4) {
                        returnValue = 7;
                    } else {
                        returnValue = 4;
                    }
                    break;
                case "text_sent":
                    returnValue = 8;
                    break;
                case "received_ack_sent":
                    returnValue = 18;
                    break;
                case "credits sent":
                    returnValue = 16;
                    break;
                case "call out":
                    returnValue = 1;
                    break;
                case "call in":
                    returnValue = 0;
                    break;
                case "rr2_text_sent":
                    returnValue = 19;
                    break;
                case "rr2_text_received":
                    returnValue = 20;
                    break;
                case "warning_received":
                    returnValue = 14;
                    break;
                case "credits received":
                    returnValue = 15;
                    break;
                case "contact_sent":
                    returnValue = 11;
                    break;
                case "contact_received":
                    returnValue = 12;
                    break;
                case "text_received":
                    returnValue = 9;
                    break;
                default:
                    returnValue = -1;
                    break;
            }
            return returnValue;
        }

        /**
         * Inflates a layout for the row's type when no view is recycled. Header types 10 and 17
         * are returned without a holder. The row's content, the shared date and status widgets,
         * and its click behaviour are then bound through the holder.
         */
        @Override
        public View getView(int position, View view, ViewGroup group) {
            View rootView = view;
            final LogItem logItem = getItem(position);
            int visibleType = getItemViewType(position);
            if (rootView == null) {
                switch (visibleType) {
                    case 0:
                        rootView = View.inflate(this.context, R.layout.list_item_history_call_in, null);
                        break;
                    case 1:
                        rootView = View.inflate(this.context, R.layout.list_item_history_call_out, null);
                        break;
                    case 2:
                        rootView = View.inflate(this.context, R.layout.list_item_history_send_media, null);
                        break;
                    case 3:
                        rootView = View.inflate(this.context, R.layout.list_item_history_recieve_media, null);
                        break;
                    case 4:
                        rootView = View.inflate(this.context, R.layout.list_item_history_send_file, null);
                        break;
                    case 5:
                        rootView = View.inflate(this.context, R.layout.list_item_history_recieve_file, null);
                        break;
                    case 6:
                        rootView = View.inflate(this.context, R.layout.list_item_history_voice_in, null);
                        break;
                    case 7:
                        rootView = View.inflate(this.context, R.layout.list_item_history_voice_out, null);
                        break;
                    case 8:
                        rootView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case 9:
                        rootView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case 10:
                        return View.inflate(this.context, R.layout.list_item_rr2_history_header, null);
                    case 11:
                        rootView = View.inflate(this.context, R.layout.list_item_history_send_contact, null);
                        break;
                    case 12:
                        rootView = View.inflate(this.context, R.layout.list_item_history_receive_contact, null);
                        break;
                    case 13:
                        rootView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case 14:
                        rootView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case 15:
                        rootView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case 16:
                        rootView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case 17:
                        return View.inflate(this.context, R.layout.list_item_history_line_divider, null);
                    case 18:
                        rootView = View.inflate(this.context, R.layout.list_item_have_read_message_ack, null);
                        break;
                    case 19:
                        rootView = View.inflate(this.context, R.layout.list_item_twitter_post, null);
                        break;
                    case 20:
                        rootView = View.inflate(this.context, R.layout.list_item_twitter_post, null);
                        break;
                    default:
                        break;
                }
                // One holder is created per inflated view and stored as its tag. Lookups for ids
                // missing from a layout leave that field null.
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.bubble = (RelativeLayout) rootView.findViewById(R.id.BorderContainer);
                viewHolder.logType = (ImageView) rootView.findViewById(R.id.logType);
                viewHolder.logSubtype = (TextView) rootView.findViewById(R.id.logSubtype);
                viewHolder.groupName = (TextView) rootView.findViewById(R.id.logGroupName);
                viewHolder.createdDate = (TextView) rootView.findViewById(R.id.logCreatedDate);
                viewHolder.createdTime = (TextView) rootView.findViewById(R.id.logCreatedTime);
                viewHolder.sendProgress = (ProgressBar) rootView.findViewById(R.id.sendProgress);
                viewHolder.receiveProgress = (ProgressBar) rootView.findViewById(R.id.receiveProgress);
                viewHolder.sentFail = (TextView) rootView.findViewById(R.id.sentFail);
                viewHolder.receiveFail = (TextView) rootView.findViewById(R.id.receiveFail);
                viewHolder.rootView = rootView;
                viewHolder.boundPosition = -1;
                viewHolder.likeIcon = (ImageView) rootView.findViewById(R.id.twitter_like);
                viewHolder.postEditText = (EditText) rootView.findViewById(R.id.twitter_post_edit_text);
                viewHolder.likeCounts = (TextView) rootView.findViewById(R.id.twitter_like_counts);
                viewHolder.postTime = (TextView) rootView.findViewById(R.id.twitter_post_time);
                viewHolder.fullPostButton = (TextView) rootView.findViewById(R.id.twitter_full_post);
                rootView.setTag(viewHolder);
            }
            final ViewHolder holder = (ViewHolder) rootView.getTag();
            // Binding is skipped when either the holder or the item is missing.
            if (!(holder == null || logItem == null)) {
                switch (visibleType) {
                    case 0:
                        // For incoming calls, read status 7 shows "cancelled", 9 shows "account
                        // expired" and empty content shows "missed"; otherwise the content is
                        // parsed as an integer for formatDuration. A parse failure leaves the
                        // previous text.
                        if (7 == logItem.getReadStatus()) {
                            holder.logSubtype.setText(R.string.ruby_log_call_in_cancelled);
                        } else if (9 == logItem.getReadStatus()) {
                            holder.logSubtype.setText(R.string.account_expired_message);
                        } else if (logItem.getContent().isEmpty()) {
                            holder.logSubtype.setText(R.string.history_call_miss);
                        } else {
                            try {
                                holder.logSubtype.setText(WalletUtils.formatDuration(Integer.parseInt(logItem.getContent())));
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 1:
                        if (8 == logItem.getReadStatus()) {
                            holder.logSubtype.setText(R.string.ruby_log_call_out_cancelled);
                        } else if (9 == logItem.getReadStatus()) {
                            holder.logSubtype.setText(R.string.account_expired_message);
                        } else if (logItem.getContent().isEmpty()) {
                            holder.logSubtype.setText(R.string.history_call_unanswered);
                        } else {
                            try {
                                holder.logSubtype.setText(WalletUtils.formatDuration(Integer.parseInt(logItem.getContent())));
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case 2:
                        boolean linkFileExist;
                        holder.playIcon = (ImageView) rootView.findViewById(R.id.play_icon);
                        // A sent media preview depends on a link file derived from the file path
                        // and the target id. Without it the image is cleared and the row marked
                        // missing.
                        File linkFile = new File(FileUtils.createLinkFilePath(RR2HistoryActivity.this.getBaseContext(), logItem.getFilePath(), RR2HistoryActivity.this.targetId));
                        if (linkFile.exists()) {
                            linkFileExist = true;
                        } else {
                            linkFileExist = false;
                        }
                        if (linkFileExist) {
                            // The mosaic placeholder and load run only when the holder last showed
                            // a different position, so scrolling back to the same row does not
                            // reload.
                            if (!(holder.logType == null || holder.boundPosition == position)) {
                                holder.logType.setImageResource(R.drawable.mosaic);
                                holder.logType.setBackgroundColor(RR2HistoryActivity.this.getResources().getColor(android.R.color.transparent));
                                loadImageBitmap(rootView, holder.playIcon, logItem, position, holder);
                            }
                            // A row previously marked missing gets another load attempt each time
                            // it is bound.
                            if (holder.logType != null && holder.imageMissing) {
                                DebugLog.logDebug(RR2HistoryActivity.TAG, "LOG_TYPE_SEND_MEDIA: bitmap is null");
                                loadImageBitmap(rootView, holder.playIcon, logItem, position, holder);
                            }
                        } else {
                            DebugLog.logInfoFormat(RR2HistoryActivity.TAG, "LOG_TYPE_SEND_MEDIA: linkFile. not exists() position = %d", position);
                            holder.logType.setImageBitmap(null);
                            holder.imageMissing = true;
                        }
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right));
                            holder.groupName.setVisibility(View.INVISIBLE);
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right_group));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        boolean isMosaic;
                        holder.playIcon = (ImageView) rootView.findViewById(R.id.play_icon);
                        int type = WalletUtils.getFileType(logItem.getFilePath());
                        if (!logItem.getSubtype().equalsIgnoreCase("file received") && !logItem.getSubtype().equalsIgnoreCase("file receiving")) {
                            isMosaic = false;
                        } else if (type == 2) {
                            isMosaic = true;
                        } else {
                            isMosaic = false;
                        }
                        String path = LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem);
                        if (new File(path).exists()) {
                            // Received media reloads when the row changed or LogItem reports a
                            // reload is needed. A missing file flags the item for reload and shows
                            // the mosaic for images.
                            if (!(holder.logType == null || (holder.boundPosition == position && !LogItem.isReloadNeeded(logItem)))) {
                                if (isMosaic) {
                                    holder.logType.setImageResource(R.drawable.mosaic);
                                    holder.logType.setBackgroundColor(RR2HistoryActivity.this.getResources().getColor(android.R.color.transparent));
                                }
                                loadImageBitmap(rootView, holder.playIcon, logItem, position, holder);
                            }
                        } else {
                            holder.logType.setImageBitmap(null);
                            LogItem.needReload(logItem, true);
                            holder.imageMissing = true;
                            if (isMosaic) {
                                holder.logType.setImageResource(R.drawable.mosaic);
                                holder.logType.setBackgroundColor(RR2HistoryActivity.this.getResources().getColor(android.R.color.transparent));
                            }
                        }
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left));
                            holder.groupName.setVisibility(View.INVISIBLE);
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left_group));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 4:
                        if (!(holder.logType == null || holder.boundPosition == position)) {
                            holder.logType.setImageResource(new FileItem(new File(logItem.getFilePath())).getIconResource());
                        }
                        if (!(holder.logSubtype == null || holder.boundPosition == position)) {
                            holder.logSubtype.setText(WalletUtils.getFileName(logItem.getFilePath()));
                        }
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right));
                            holder.groupName.setVisibility(View.INVISIBLE);
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right_group));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 5:
                        if (!(holder.logType == null || holder.boundPosition == position)) {
                            holder.logType.setImageResource(new FileItem(new File(logItem.getFilePath())).getIconResource());
                        }
                        if (!(holder.logSubtype == null || holder.boundPosition == position)) {
                            holder.logSubtype.setText(WalletUtils.getFileName(logItem.getFilePath()));
                        }
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left));
                            holder.groupName.setVisibility(View.INVISIBLE);
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left_group));
                            holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.white));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 6:
                        try {
                            // "00:00" is set first, so the row still shows a time when reading the
                            // duration throws.
                            holder.logSubtype.setText("00:00");
                            holder.logSubtype.setText(WalletUtils.formatDuration(CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem))));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // When the recycled row shows the clip that is playing, the old animation
                        // is cleared and a new one attached here. The playing index is stored as
                        // position − 1 to match logItems.
                        if (!RR2HistoryActivity.this.voicePlayingPath.equals("") && RR2HistoryActivity.this.voicePlayingPath.equals(logItem.getFilePath())) {
                            RR2HistoryActivity.this.clearVoicePlayingState();
                            RR2HistoryActivity.this.voicePlayingPosition = position - 1;
                            RR2HistoryActivity.this.voicePlayingPath = logItem.getFilePath();
                            RR2HistoryActivity.this.voiceAnimation = RR2HistoryActivity.this.createVoiceAnimation();
                            holder.logType.setAnimation(RR2HistoryActivity.this.voiceAnimation);
                        }
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left));
                            holder.groupName.setVisibility(View.INVISIBLE);
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.msg_left));
                            holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray3));
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left_group));
                            holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.white));
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.msg_left_group));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                        try {
                            holder.logSubtype.setText(WalletUtils.formatDuration(CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem))));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Same re-attach of the playing animation as for incoming voice, for sent
                        // clips.
                        if (!RR2HistoryActivity.this.voicePlayingPath.equals("") && RR2HistoryActivity.this.voicePlayingPath.equals(logItem.getFilePath())) {
                            RR2HistoryActivity.this.clearVoicePlayingState();
                            RR2HistoryActivity.this.voicePlayingPosition = position - 1;
                            RR2HistoryActivity.this.voicePlayingPath = logItem.getFilePath();
                            RR2HistoryActivity.this.voiceAnimation = RR2HistoryActivity.this.createVoiceAnimation();
                            holder.logType.setAnimation(RR2HistoryActivity.this.voiceAnimation);
                        }
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right));
                            holder.groupName.setVisibility(View.INVISIBLE);
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.msg_right));
                            break;
                        }
                        holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right_group));
                        holder.groupName.setText(logItem.getGroupName());
                        holder.groupName.setVisibility(View.VISIBLE);
                        holder.logType.setImageDrawable(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.msg_right_group));
                        break;
                    case 8:
                        holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.ic_lock_unlock_white));
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right));
                            holder.groupName.setVisibility(View.INVISIBLE);
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_right_group));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        // Text rows start decryption on every bind and choose preview or plain
                        // text by highlightTime.
                        decryptLogTextItem(logItem, holder, position);
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RR2HistoryActivity.this.hideKeyboard();
                                RR2HistoryActivity.this.hideVoiceButton();
                            }
                        });
                        break;
                    case 9:
                        if (TextUtils.isEmpty(logItem.getGroupName())) {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left));
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.ic_lock_unlock_black));
                            holder.groupName.setVisibility(View.INVISIBLE);
                            holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray3));
                        } else {
                            holder.bubble.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.bubble_left_group));
                            holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.ic_lock_unlock_white));
                            holder.logSubtype.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.white));
                            holder.groupName.setText(logItem.getGroupName());
                            holder.groupName.setVisibility(View.VISIBLE);
                        }
                        decryptLogTextItem(logItem, holder, position);
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RR2HistoryActivity.this.hideKeyboard();
                                RR2HistoryActivity.this.hideVoiceButton();
                            }
                        });
                        break;
                    case 11:
                        // Contact, warning and credit rows only start decryption here. Their
                        // visible text comes from the decrypted payload held in plainText.
                        decryptLogItemSafely(holder, logItem, position);
                        break;
                    case 12:
                        decryptLogItemSafely(holder, logItem, position);
                        break;
                    case 13:
                        decryptLogItemSafely(holder, logItem, position);
                        holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.icon_warning_r));
                        break;
                    case 14:
                        // An upgrade reminder is recognised from the raw content and shown as
                        // fixed text without decryption.
                        if (WarningMsg.isRemindUpgrade(logItem.getContent())) {
                            holder.logSubtype.setText(this.context.getString(R.string.history_warning_upgrade));
                        } else {
                            decryptLogItemSafely(holder, logItem, position);
                        }
                        holder.logType.setImageDrawable(RR2HistoryActivity.this.getDrawable(R.drawable.icon_warning_r));
                        break;
                    case 15:
                        decryptLogItemSafely(holder, logItem, position);
                        break;
                    case 16:
                        decryptLogItemSafely(holder, logItem, position);
                        break;
                    case 18:
                        // Among "received_ack_sent" rows only the last one in logItems keeps its
                        // bubble. Example: acks with ids 4 and 9 give last_ack = 9, so row 9 is
                        // visible and row 4 is hidden.
                        long last_ack = 0;
                        for (LogItem temp : RR2HistoryActivity.this.logItems) {
                            if (temp.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                                last_ack = temp.getId();
                            }
                        }
                        holder.bubble.setVisibility(View.GONE);
                        DebugLog.logDebugFormat(RR2HistoryActivity.TAG, "tag.position, %d, last_ack = %d", holder.boundPosition, last_ack);
                        if (logItem.getId() == last_ack) {
                            holder.bubble.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 19:
                        if (holder.postEditText != null) {
                            holder.postEditText.setMovementMethod(LinkMovementMethod.getInstance());
                            holder.postEditText.setText(logItem.getContent());
                            // The pre-draw check runs before each draw of the post, so the "full
                            // post" button follows the real line count once the text is laid out.
                            holder.postEditText.getViewTreeObserver().addOnPreDrawListener(() -> updateFullPostVisibility(holder));
                            holder.postEditText.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    // While the post has focus, the ListView is told not to take
                                    // over the gesture so the text can scroll. Masking yields the
                                    // action code; on ACTION_SCROLL interception is allowed again.
                                    if (holder.postEditText.hasFocus()) {
                                        // The action is masked with ACTION_MASK, so pointer index
                                        // bits do not affect the match.
                                        v.getParent().requestDisallowInterceptTouchEvent(true);
                                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                            case MotionEvent.ACTION_SCROLL:
                                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                                return true;
                                            default:
                                                break;
                                        }
                                    }
                                    return false;
                                }
                            });
                            // A post with a positive auto-delete timestamp gets a red frame and no
                            // like controls.
                            if (logItem.getAutoDeleteMsgTimestamp() > 0L) {
                                holder.likeIcon.setVisibility(View.GONE);
                                holder.likeCounts.setVisibility(View.GONE);
                                holder.postEditText.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.button_casper_square_red));
                            } else {
                                holder.likeIcon.setVisibility(View.VISIBLE);
                                holder.likeCounts.setVisibility(View.VISIBLE);
                                holder.postEditText.setBackground(RR2HistoryActivity.this.getResources().getDrawable(R.drawable.button_casper_square_white));
                            }
                            // With two posts, only the one whose message id matches logItems[1] is
                            // white and activated and the other is gray. With a single post, that
                            // post is white.
                            if (RR2HistoryActivity.this.logItems.size() > 1) {
                                if (RR2HistoryActivity.this.logItems == null || !logItem.getMessageId().equalsIgnoreCase(RR2HistoryActivity.this.logItems.get(1).getMessageId())) {
                                    if (holder.postEditText != null) {
                                        holder.postEditText.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.gray1_5));
                                        holder.postEditText.setActivated(false);
                                    }
                                } else if (holder.postEditText != null) {
                                    holder.postEditText.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.white));
                                    holder.postEditText.setActivated(true);
                                }
                            } else if (RR2HistoryActivity.this.logItems.size() == 1 && holder.postEditText != null) {
                                holder.postEditText.setTextColor(RR2HistoryActivity.this.getResources().getColor(R.color.white));
                                holder.postEditText.setActivated(true);
                            }
                        }
                        // Like state is bound after the text so the star and count always reflect
                        // the stored bulletin list.
                        RR2HistoryActivity.this.bindBulletinLikes(logItem, holder);
                        if (holder.postTime != null) {
                            long createTime;
                            // The missed-call time is multiplied by 1000 before use, while the
                            // created time is used as is. Example: 5 becomes 5000.
                            if (logItem.getMissCallTime() != 0L) {
                                createTime = logItem.getMissCallTime() * 1000L;
                            } else {
                                createTime = logItem.getCreatedDatetime();
                            }
                            holder.postTime.setText(WalletUtils.formatPostDate(createTime, this.context) + " " + WalletUtils.formatTime(createTime));
                            final long time = createTime;
                            holder.fullPostButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The full-post screen is started from the application
                                    // context, which is why NEW_TASK is added.
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    Intent i = new Intent(context, RR2BulletinFullPostActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    i.putExtra("bulletin_full_post", logItem.getContent());
                                    i.putExtra("date_time", WalletUtils.formatPostDate(time, RR2LogAdapter.this.context) + " " + WalletUtils.formatTime(time));
                                    context.startActivity(i);
                                }
                            });
                        }
                        rootView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                RR2HistoryActivity.this.hideKeyboard();
                                RR2HistoryActivity.this.hideVoiceButton();
                            }
                        });
                        break;
                    default:
                        break;
                }
                // These date, time and status widgets are shared by every row type that has them,
                // and are refreshed on each bind.
                if (holder.createdDate != null) {
                    long createTime;
                    if (logItem.getMissCallTime() != 0L) {
                        createTime = logItem.getMissCallTime() * 1000L;
                    } else {
                        createTime = logItem.getCreatedDatetime();
                    }
                    holder.createdDate.setText(WalletUtils.formatDate(createTime, this.context));
                }
                if (holder.createdTime != null) {
                    long createTime;
                    if (logItem.getMissCallTime() != 0L) {
                        createTime = logItem.getMissCallTime() * 1000L;
                    } else {
                        createTime = logItem.getCreatedDatetime();
                    }
                    holder.createdTime.setText(WalletUtils.formatTime(createTime));
                }
                // Read status 3 shows the send failure and 2 hides it. A "file send" row that is
                // no longer pending in memory also shows the failure.
                if (holder.sentFail != null) {
                    if (logItem.getReadStatus() == 3) {
                        holder.sentFail.setVisibility(View.VISIBLE);
                    } else if (logItem.getReadStatus() == 2) {
                        holder.sentFail.setVisibility(View.INVISIBLE);
                    } else if ("file send".equals(logItem.getSubtype()) && !LogItem.isInMemoryPending(logItem)) {
                        holder.sentFail.setVisibility(View.VISIBLE);
                    } else {
                        holder.sentFail.setVisibility(View.INVISIBLE);
                    }
                }
                if (holder.receiveFail != null) {
                    if (logItem.getReadStatus() == 5) {
                        holder.receiveFail.setVisibility(View.VISIBLE);
                    } else if ("file receiving".equals(logItem.getSubtype()) && !LogItem.isInMemoryPending(logItem)) {
                        holder.receiveFail.setVisibility(View.VISIBLE);
                    } else {
                        holder.receiveFail.setVisibility(View.INVISIBLE);
                    }
                }
                // Statuses 3 and 2 hide the spinner, a pending item shows it, and status 4 hides
                // it and shows the failure. Any other status leaves the recycled view's visibility
                // as it was.
                if (holder.sendProgress != null) {
                    if (logItem.getReadStatus() == 3) {
                        holder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (logItem.getReadStatus() == 2) {
                        holder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (LogItem.isInMemoryPending(logItem)) {
                        holder.sendProgress.setVisibility(View.VISIBLE);
                    } else if (logItem.getReadStatus() == 4) {
                        holder.sendProgress.setVisibility(View.INVISIBLE);
                        if (holder.sentFail != null) {
                            holder.sentFail.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (holder.receiveProgress != null) {
                    // The receive spinner shows only for a "file receiving" row that is still
                    // pending in memory.
                    if ("file receiving".equals(logItem.getSubtype()) && LogItem.isInMemoryPending(logItem)) {
                        holder.receiveProgress.setVisibility(View.VISIBLE);
                    } else {
                        holder.receiveProgress.setVisibility(View.INVISIBLE);
                    }
                }
                // The position is recorded after binding, so the next bind of this view can tell
                // whether its media is already current.
                holder.boundPosition = position;
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RR2HistoryActivity.this.hideKeyboard();
                        RR2HistoryActivity.this.hideVoiceButton();
                    }
                });
                if (holder.bubble != null) {
                    final ViewHolder finalHolder = holder;
                    final int finalPosition = position;
                    // A bubble click acts on the tapped row: it opens files, toggles a text row
                    // between preview and plain text, opens the credit dialog, offers a call,
                    // opens a contact, and for non-text rows sets the highlight and redraws.
                    holder.bubble.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (RR2HistoryActivity.this.peerContact != null) {
                                NotificationHelper.getInstance(RR2LogAdapter.this.context).cancelUserNotificationOnR2(RR2HistoryActivity.this.peerContact.getEmail());
                            }
                            // The click position is moved into logItems' range, and it is checked
                            // again at click time because the list may have changed since binding.
                            int index = finalPosition - 1;
                            DebugLog.logDebugFormat(RR2HistoryActivity.TAG, "onClick: position = %d", Integer.valueOf(index));
                            if (RR2HistoryActivity.this.isFinishing()) {
                                DebugLog.logWarn(RR2HistoryActivity.TAG, "activity is finishing");
                                return;
                            }
                            if (index < 0 || index >= RR2HistoryActivity.this.logItems.size()) {
                                DebugLog.logError(RR2HistoryActivity.TAG, "position is invalid");
                                return;
                            }
                            RR2HistoryActivity.this.selectedPosition = index;
                            LogItem item = RR2HistoryActivity.this.logItems.get(index);
                            if (item == null) {
                                DebugLog.logErrorFormat(RR2HistoryActivity.TAG, "item is null", Integer.valueOf(index));
                                return;
                            }
                            SwitchboardManager switchboardManager = SwitchboardManager.getInstance(RR2HistoryActivity.this);
                            // Bubble actions run only while the calling state is 0 (idle).
                            if (switchboardManager.getCallingState() != 0) {
                                DebugLog.logWarn(RR2HistoryActivity.TAG, "only work in idle mode");
                                return;
                            }
                            ContactShortcut contact = RR2HistoryActivity.this.peerContact;
                            if (RR2HistoryActivity.this.chatMode != 2 && contact == null) {
                                DebugLog.logError(RR2HistoryActivity.TAG, "target contact should not be null");
                                return;
                            }
                            DebugLog.logDebugFormatIfEnabled(RR2HistoryActivity.TAG, "target contact uid = %s", item.getTargetId());
                            switch (item.getSubtype()) {
                                case "file receiving":
                                    DebugLog.logWarn(RR2HistoryActivity.TAG, "LOG_SUB_TYPE_FILE_RECEIVING");
                                    DebugLog.logWarnIfEnabled(RR2HistoryActivity.TAG, "LOG_SUB_TYPE_FILE_RECEIVING onclick, path=" + item.getFilePath());
                                    break;
                                case "file send":
                                case "file sent":
                                    String fileType = FileUtils.getMimeType(item.getFilePath());
                                    // For images, PDFs and office documents the link file must
                                    // exist before opening. Other sent files open directly.
                                    if (fileType.contains("image") || fileType.contains("pdf") || fileType.contains("office")) {
                                        if (new File(FileUtils.createLinkFilePath(RR2HistoryActivity.this.getBaseContext(), item.getFilePath(), RR2HistoryActivity.this.targetId)).exists()) {
                                            RR2HistoryActivity.this.openFile(LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem));
                                            break;
                                        }
                                        DebugLog.logWarn(RR2HistoryActivity.TAG, "LOG_SUB_TYPE_FILE_SENT: linkFile does not exist");
                                        RR2HistoryActivity.this.showMessageById(R.string.file_no_exist, true);
                                        break;
                                    }
                                    RR2HistoryActivity.this.openFile(LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem));
                                    break;
                                case "file received":
                                    RR2HistoryActivity.this.openFile(LogItem.getLogItemFileAbsolutePath(RR2HistoryActivity.this.getFilesDir().getPath(), logItem));
                                    break;
                                case "text_sent":
                                case "text_received":
                                    RR2HistoryActivity.this.pendingLogItem = logItem;
                                    RR2LogAdapter.this.currentHolder = finalHolder;
                                    // Removing before posting means rapid taps queue only one
                                    // toggle, which acts on the holder set just before.
                                    RR2LogAdapter.this.handler.removeCallbacks(RR2LogAdapter.this.decryptRunnable);
                                    RR2LogAdapter.this.handler.post(RR2LogAdapter.this.decryptRunnable);
                                    break;
                                case "credits sent":
                                    RR2HistoryActivity.this.pendingCreditItem = new CreditTransferItem(finalHolder.plainText);
                                    // The accept dialog opens only for a waiting transfer (status
                                    // 1) whose log is not already marked 102, 103 or 104.
                                    if (RR2HistoryActivity.this.pendingCreditItem.status != 1 || logItem.getReadStatus() == 102
                                            || logItem.getReadStatus() == 103 || logItem.getReadStatus() == 104) {
                                        break;
                                    }
                                    RR2HistoryActivity.this.pendingLogItem = logItem;
                                    // A coin named "X Point" (ignoring case) is labelled with the
                                    // app's coin name; any other coin is labelled "USDT".
                                    String coinName = "X Point".equalsIgnoreCase(RR2HistoryActivity.this.pendingCreditItem.coin_name)
                                            ? RR2HistoryActivity.this.getString(R.string.xcoin_name)
                                            : "USDT";
                                    CreditDialogExraInfo creditDialogExraInfo = new CreditDialogExraInfo(WalletUtils.formatCredit(RR2HistoryActivity.this.pendingCreditItem.coin_name, RR2HistoryActivity.this.pendingCreditItem.credit) + " " + coinName, RR2HistoryActivity.this.peerContact.getUsername());
                                    RR2HistoryActivity.this.creditDialogManager.dismissDialog();
                                    RR2HistoryActivity.this.creditDialogManager.showDialog(5, 28, creditDialogExraInfo.creditDialogExraInfoJsonObjectToJsonString(), RR2HistoryActivity.this.creditDialogCallback);
                                    break;
                                case "call out":
                                case "call in":
                                    // Calls need the phone and record permissions. Without them
                                    // request 1110 runs, and its result branch finds the row again
                                    // through selectedPosition.
                                    if (RR2HistoryActivity.this.checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
                                        switchboardManager.showContactMakeCallDialog(contact, true);
                                        break;
                                    }
                                    RR2HistoryActivity.this.requestGroupPermissionAndStart(Constants.PHONE_RECORD_PERMISSIONS_LIST, 1110);
                                    break;
                                case "contact_sent":
                                    ContactActivity.startViewContact(RR2LogAdapter.this.context, ContactShortcut.getContactShortcutFromJson(finalHolder.plainText));
                                    break;
                                case "contact_received":
                                    ContactActivity.startAddRequest(RR2LogAdapter.this.context, ContactShortcut.getContactShortcutFromJson(finalHolder.plainText));
                                    break;
                                default:
                                    break;
                            }
                            if (!item.getSubtype().equals("text_sent") && !item.getSubtype().equals("text_received")) {
                                // For a voice row, openFile has just started playback with the
                                // playing position still −1, so this marks the tapped row and
                                // starts its blinking.
                                if (WalletUtils.getFileType(item.getFilePath()) == 4 && RR2HistoryActivity.this.voicePlaying && RR2HistoryActivity.this.voicePlayingPosition == -1) {
                                    RR2HistoryActivity.this.voicePlayingPosition = index;
                                    RR2HistoryActivity.this.voicePlayingPath = item.getFilePath();
                                    ImageView logType = (ImageView) view.findViewById(R.id.logType);
                                    RR2HistoryActivity.this.voiceAnimation = RR2HistoryActivity.this.createVoiceAnimation();
                                    logType.setAnimation(RR2HistoryActivity.this.voiceAnimation);
                                }
                                // Non-text taps highlight the tapped row by its created time and
                                // redraw the list.
                                RR2HistoryActivity.this.highlightTime = item.getCreatedDatetime();
                                RR2HistoryActivity.this.adapter.notifyDataSetChanged();
                                return;
                            }
                            DebugLog.logWarn(RR2HistoryActivity.TAG, "LOG_SUB_TYPE_TEXT_SENT onclick");
                        }
                    });
                }
            }
            return rootView;
        }
    }
}
