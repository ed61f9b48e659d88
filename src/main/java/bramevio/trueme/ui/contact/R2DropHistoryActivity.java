/*
 * Shows one R2 Drop conversation, with a single contact (mode 1) or a group (mode 2), and sends
 * text, media, voice clips, shared contacts and credit-transfer replies into it. Logs for the
 * target are fetched from RubyLogManager into mLogList through LogListCallback and then kept
 * current by the OnRubyLogListener methods, which patch the list on the UI thread. The inner
 * LogAdapter draws mLogList with a header row at position 0 and starts decryption of text-like
 * rows as they are bound. Outgoing items are either encrypted for self and peer with
 * FileCryptoManager and pushed to VoipService as intents, or handed to SendMessageManager. Voice
 * clips are recorded by holding the microphone image and played through VoicePlayer, credit
 * replies run through dialogs identified by style and mode numbers, and onDestroy deletes the peer
 * contact and the stored drop room whenever the screen goes away.
 */
package bramevio.trueme.ui.contact;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.R2DropManager;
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
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.filelist.FileItem;
import app.filelist.VideoPlayerWrapper;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.ByteLengthLimitWatcher;
import app.util.FabricEvents;
import app.util.JsonHelper;
import app.util.WalletUtils;
import app.voice.PlayerCallback;
import app.voice.StatusListener;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;
import app.contact.actions.GroupActionListener;
import actions.OnHistoryPickerListener;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.filechooser.FileChooser;
import app.files.FileManager;
import util.FileUtils;
import app.notification.NotificationHelper;
import app.keyserver.PermissionHelper;
import crypto.CryptoUtils;
import crypto.FileCryptoManager;
import callback.EncryptCallback3;
import broadcast.LocalBroadcastHelper;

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
 * The activity is its own click listener for the toolbar and input buttons and its own touch
 * listener for the press-and-hold microphone image, and it receives history changes as an
 * OnRubyLogListener. Toasts, message dialogs, the snackbar container and the permission checks and
 * requests used throughout come from inherited helpers such as showMessageById, showDialog,
 * hideDialog and requestPermissionAndStart.
 */
public class R2DropHistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG = AppLogger.getTagPrefix() + "R2DropHistoryActivity";

    /**
     * mActivity and mContext are set to this in onCreate only after the login and call-state
     * guards, so code that runs before that point, or after one of those early returns, sees them
     * as null.
     */
    private Activity mActivity;
    private Context mContext;

    ListView mLogListView;

    private String mTargetID;
    private ContactShortcut mPeerContact;
    private String mR2DropUserPublicKey;
    private String mR2DropUserEmail;
    private GroupItem mGroup;
    /**
     * Read from the "R2DropHistoryActivity.Mode" extra with 1 as default. Branches written as a
     * test for 1 with an else send any other value down the group path, where mGroup is
     * dereferenced.
     */
    private int mChatMode = 1; //1- personal    2- group
    private LogAdapter mLogAdapter;
    private final int PAGE_COUNT = 500;
    /**
     * Set only in group mode, in onCreate and onNewIntent; group histories are fetched with
     * getAllLogsByTargetIdAndTime using this value, while personal histories ignore it.
     */
    private long mActivityCreateTime;
    /**
     * Backing list of the adapter: adapter position p shows mLogList.get(p - 1) because position 0
     * is the header. It is replaced wholesale in LogListCallback and patched in onRubyLogPosted,
     * both inside runOnUiThread.
     */
    private final List<LogItem> mLogList = Collections.synchronizedList(new ArrayList<LogItem>());
    private FileChooser mFileChooser;
    private Handler handler;
    private LostFoundDialogPresenter mCreditDialogHelper;
    private LostFoundDialogPresenter mR2DropChatIsDeletedDialogHelper;
    private ProgressDialog mProgressDialog;
    private CreditTransferItem mCreditTransferItem;
    /**
     * The log row a pending action refers to: set when a text row is tapped, for decryptRunable,
     * and when a waiting credit row is tapped, for respondToCreditTransfer, which copies it and
     * saves the copy with read status 102.
     */
    private LogItem mLogItem;
    /**
     * Index into mLogList of the row last tapped; the 1110 permission result reads it to find the
     * call row that asked for the phone permissions.
     */
    private int mLogItemSelectedIndex = 0;
    private EditText mEditText;
    /**
     * Set whenever a target is opened (onCreate, onNewIntent); the next list delivered to
     * LogListCallback clears it and marks all logs of the target as read.
     */
    private boolean needReadAck = false;
    /**
     * Creation time of the one text row that shows its maskedText instead of the hex prefix; 0
     * means none. It is compared with == against long values, so the Long is unboxed for each
     * comparison.
     */
    private Long highLightTimeStamp = 0L;
    /**
     * True while the microphone image and its hint are shown; the voice button, the 1109
     * permission result and hideVoiceButton flip it together with both views' visibility.
     */
    private boolean mIsMicOpen = false;
    private ImageView mImageVoiceMail;
    /**
     * Bounds of the microphone image in its parent's coordinates, captured on ACTION_DOWN; later
     * touch points are shifted by the view's left and top before being tested against it.
     */
    private Rect mRect;
    private VoiceRecorder mVoiceRecorder;
    private VoicePlayer mVoicePlayer;
    private TextView mVoiceWaring;
    private SimpleExoPlayerView simpleExoPlayerView;
    private SimpleExoPlayer player;
    private VideoPlayerWrapper playerWrapper;
    /**
     * True while VoicePlayer plays a clip started from openFile; openFile, the row click handler,
     * onTouch, onStop and mPlayerCallback read or reset it.
     */
    private boolean bPlay = false;
    private Animation mVoiceAnimation;
    /**
     * List index (adapter position minus one) of the voice row whose icon blinks, or -1 when none.
     * Together with mVoicePlayingPath it lets getView reattach the animation to whichever view
     * shows that row; resetVoicePlayback and the player callbacks set it back to -1.
     */
    private int mVoicePlayingPosition = -1;
    private String mVoicePlayingPath = "";

    /**
     * Minimum width in pixels for text bubbles while they show the hex prefix, computed once in
     * onCreate from 78 dp; the highlighted row, which shows maskedText, gets a minimum width of 0
     * instead.
     */
    private int minContentWidth;
    /**
     * Reacts to the "finish_r2_drop_history" broadcast by dismissing and reopening the
     * chat-deleted dialog as a non-cancelable one with style 6 and mode 32; both answers of that
     * dialog lead to MainActivity through mCreditDialogCallback. It is registered as the first
     * step of onCreate, before the login check.
     */
    private BroadcastReceiver finishBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_r2_drop_history")) {
                mR2DropChatIsDeletedDialogHelper.dismissDialog();
                mR2DropChatIsDeletedDialogHelper.showNonCancelableDialog(6, 32, getString(R.string.dialog_descrption_r2_drop_chat_is_deleted), mCreditDialogCallback);
            }
        }
    };
    /**
     * Created in onCreate; on "action_history_reload" it only asks the adapter to redraw from the
     * current mLogList, without fetching logs again.
     */
    private BroadcastReceiver mHistoryReloadReceiver;

    /**
     * Second half of the credit reply started by encryptTransferItemAndAddLog: it first stores a
     * send-credit log through RubyLogManager, and only in onPostLog, once that log exists, builds
     * the ext_r2_credit_transfer message and hands it to VoipService, so the stored LogItem can
     * travel with the push as JSON. The new log also becomes the contact's last log in
     * SwitchboardManager.
     */
    private void addTransferItemLogAndSendPush(final ContactShortcut selfContact, final ContactShortcut peerContact, final String cipherText, final CreditTransferItem item) {
        AppLogger.logDebug(TAG, "addTransferItemLogAndSendPush()");
        RubyLogManager.getInstance(this).addSendCreditMsgLog(item.coin_name, false, selfContact, peerContact, cipherText, item.id, item.status, new OnRubyLogCallback() {
            @Override
            public void onPostLog(LogItem logItem) {
                AppLogger.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                SwitchboardManager.getInstance(R2DropHistoryActivity.this).setLastLogToContact(logItem);
                // Besides the cipher text, the message carries the status, coin name and transfer
                // id as plain JSON fields next to it, and the sender's sip account as "from".
                JSONObject jsonMsg = new JSONObject();
                JsonHelper.putString(jsonMsg, "cmd", "ext_r2_credit_transfer");
                JsonHelper.putString(jsonMsg, "text", cipherText);
                JsonHelper.putString(jsonMsg, "from", selfContact.getSipAccount());
                JsonHelper.putInt(jsonMsg, "creditStatus", item.status);
                JsonHelper.putString(jsonMsg, "coin_name", item.coin_name);
                JsonHelper.putString(jsonMsg, "creditTransferId", item.id);
                // Only peers whose type is R9 support get bSentForSupporter; for other peers the
                // key is absent rather than false.
                if (peerContact.isTypeR9Support()) {
                    JsonHelper.putBoolean(jsonMsg, "bSentForSupporter", true);
                }
                // The account extra is taken from the field mPeerContact while the message fields
                // use the peerContact argument; the only caller passes mPeerContact for both.
                Intent msgIntent = new Intent("voip_send_credit_transfer");
                msgIntent.putExtra("account", mPeerContact.getSipAccount());
                msgIntent.putExtra("send_text", jsonMsg.toString());
                msgIntent.putExtra("log_item", logItem.LogItemToJsonString());
                msgIntent.putExtra("r2_drop", "r2_drop_push_message");
                msgIntent.setClass(R2DropHistoryActivity.this, VoipService.class);
                startService(msgIntent);
            }

            @Override
            public void onDeleteLog(LogItem logItem) {
            }

            @Override
            public void onLogList(List logList) {
            }
        });
    }

    /**
     * Clears the notifications shown for the peer's email. In group mode mPeerContact is null and
     * nothing is cancelled. Called when a personal chat opens and again from onDestroy.
     */
    private void cancelUserNotification() {
        Log.i(TAG, "cancelUserNotification");
        if (mPeerContact != null)
            NotificationHelper.getInstance(mContext).cancelUserNotificationOnR2(mPeerContact.getEmail());
    }

    /**
     * Removes the drop room whose ID SharedPrefManager keeps. With no stored ID nothing happens at
     * all, and the 2fa payload is then left as it is.
     */
    private void deleteR2dropChatRoom() {
        AppLogger.logDebug(TAG, "deleteR2dropChatRoom()");
        String roomIn = SharedPrefManager.getInstance().loadR2DropRoomID();
        if (!TextUtils.isEmpty(roomIn)) {
            // Both stored values are cleared before the server call, so a failed deletion is only
            // logged and the room ID is no longer available for another attempt.
            SharedPrefManager.getInstance().clearR2DropRoomID();
            SharedPrefManager.getInstance().clear2faPayLoad();
            R2DropManager.getInstance().deleteR2dropChatRoom(roomIn, new Callback.DefaultCallback() {
                @Override
                public void onSucceeded(Object object) {
                    AppLogger.logDebugIfEnabled(TAG, "deleteR2dropChatRoom: onSucceeded()");
                }

                @Override
                public void onFailed(RestfulError restfulError) {
                    AppLogger.logError(TAG, "deleteR2dropChatRoom.onFailed(), error = " + restfulError.getMessage());
                }
            });
        }
    }

    /**
     * Removes the given contact from SwitchboardManager; onDestroy passes mPeerContact, which is
     * null in group mode.
     */
    private void deleteR2dropContact(ContactShortcut contact) {
        AppLogger.logDebug(TAG, "deleteR2dropContact():");
        SwitchboardManager.getInstance(this).deleteContact(contact);
    }

    /**
     * First half of the credit reply, run after the server has taken the reply: builds a copy of
     * the transfer item, serialises it to JSON and encrypts it for both parties, then
     * addTransferItemLogAndSendPush stores and sends the cipher text. Nothing is stored or sent
     * when the own sign-up contact or the peer is missing, or when encryption reports onFailed.
     */
    private void encryptTransferItemAndAddLog(final CreditTransferItem item) {
        AppLogger.logDebug(TAG, "encryptTransferItemAndAddLog()");
        // The copy takes id, credit and qrcode from the original and always gets status 2
        // (accepted), whatever the original status was; the coin name is carried over through
        // setCoinName.
        final CreditTransferItem encrpyTransferItem = new CreditTransferItem(item.id, item.credit, item.qrcode, 2);
        encrpyTransferItem.setCoinName(item.coin_name);
        List<String> idList = new ArrayList<>();
        List<byte[]> keyList = new ArrayList<>();
        String json = encrpyTransferItem.creditItemToJsonString();
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (selfContact == null || mPeerContact == null) {
            Log.w(TAG, "NPE handle");
            return;
        }
        // idList and keyList are parallel, entry i of one pairing with entry i of the other: self
        // first, peer second. Public keys are stored as hex strings and turned into bytes with
        // DataUtil.hexStringToBytes.
        idList.add(selfContact.getUid());
        keyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));
        idList.add(mPeerContact.getUid());
        keyList.add(DataUtil.hexStringToBytes(mPeerContact.getPublicKey()));
        FileCryptoManager.getInstance(this).encryptTextWithKeys(json, idList, keyList, new EncryptCallback3() {
            @Override
            public void onTextEncrypted(final String cipherText, String plainText, String checkSum, String version) {
                addTransferItemLogAndSendPush(selfContact, mPeerContact, cipherText, encrpyTransferItem);
            }

            @Override
            public void onFailed(int errorCode, String errMsg) {
                Log.w(TAG, "onFailed: error = " + errorCode + ", reason = " + errMsg);
            }
        });
    }

    /**
     * Builds the confirmation shown for the delete button; its listener,
     * mDeleteAllLogsDialogListener, deletes every log of mTargetID on confirm. Returns null when
     * no context is given.
     */
    private MessageDialogFragment getDeleteAllLogDialogFragment(Context context) {
        AppLogger.logDebug(TAG, "getDeleteAllLogDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(mDeleteAllLogsDialogListener);
        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.delete_all_logs_dialog_title));
        bundle.putString("description_text", context.getString(R.string.delete_all_logs_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Builds the warning that onStart shows when the group reports deleted members. Confirm opens
     * the member picker and cancel deletes the group, through mGroupMemberDeletedDialogListener.
     */
    private MessageDialogFragment getGroupMemberDeletedDialogFragment(Context context) {
        AppLogger.logDebug(TAG, "getGroupMemberDeltedDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(mGroupMemberDeletedDialogListener);
        int memberNumber = mGroup.getMemberNumber();
        int deletedNumber = mGroup.getNumberOfMemberDeleted();

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.group_warning_dialog_title));

        // With 5 members and 5 deleted, 5 >= 5 selects the all-removed message; with 5 and 2 the
        // some-removed one. A deleted count above the member count also selects the all-removed
        // message.
        if (deletedNumber >= memberNumber) {
            bundle.putString("description_text", context.getString(R.string.group_all_members_removed_dialog_message));
        } else {
            bundle.putString("description_text", context.getString(R.string.group_some_members_removed_dialog_message));
        }
        bundle.putString("confirm_button_text", context.getString(R.string.dialog_button_edit_group_member));
        bundle.putString("cancel_button_text", context.getString(R.string.dialog_button_delete_group));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Recipients for outgoing text, files and voice. Personal mode gives a one-element list
     * holding the peer. Group mode takes the group's member list and inserts the own sign-up
     * contact at index 0, so the sender comes first; that insert acts on the list object the group
     * returns.
     */
    private List getTargetContactList() {
        AppLogger.logDebug(TAG, "getTargetContactList()");
        List<ContactShortcut> targetList = new ArrayList<>();
        if (mChatMode == 1) {
            targetList.add(mPeerContact);
        } else {
            targetList = mGroup.getMemberContactList();
            targetList.add(0, SharedPrefManager.getInstance(this).loadSignUpContact());
        }
        return targetList;
    }

    /**
     * Opens ContactPickerActivity in multi-select mode with the current group as JSON under
     * request 1012; onActivityResult then re-reads the group and refreshes the title with the new
     * member count. An empty email is passed when no sign-up contact is stored.
     */
    private void gotoEditGroupMember() {
        Log.i(TAG, "gotoEditGroupMember");
        final ContactShortcut mySignUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        Intent intent = new Intent(mContext, ContactPickerActivity.class);
        intent.putExtra("extra_multi_mode", true);
        intent.putExtra("my_email", (mySignUpContact == null) ? "" : mySignUpContact.getEmail());
        intent.putExtra("extra_group_item", mGroup.GroupItemToJsonString());
        startActivityForResult(intent, 1012);
    }

    /**
     * Returns true only when the input field had focus and the keyboard was asked to close; the
     * typed text is kept. The list's window token identifies the same window as the field's, which
     * is all hideSoftInputFromWindow needs.
     */
    private boolean hideKeyboard() {
        if (mEditText.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLogListView.getWindowToken(), 0);
            mEditText.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Like hideKeyboard, but also drops the typed text. Used when the list is touched and when a
     * different target is opened.
     */
    private boolean clearInputAndHideKeyboard() {
        // Nothing is cleared when the field lacks focus, so text that was typed and then left
        // unfocused survives a list touch or a switch to another target.
        if (mEditText.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mLogListView.getWindowToken(), 0);
            mEditText.clearFocus();
            mEditText.getText().clear();
            return true;
        }
        return false;
    }

    /**
     * Closes the microphone image and its hint when open and reports whether it did. It runs when
     * the text field gains focus, when the list is touched and when a row is tapped, so typing and
     * recording are not offered at the same moment.
     */
    private boolean hideVoiceButton() {
        if (mIsMicOpen) {
            mIsMicOpen = false;
            mImageVoiceMail.setVisibility(View.GONE);
            mVoiceWaring.setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    /**
     * Creates the ExoPlayer instance that onCreate binds into simpleExoPlayerView and wraps in
     * VideoPlayerWrapper, and that onDestroy releases. Video track selection adapts to the
     * bandwidth measured by DefaultBandwidthMeter; the load control keeps ExoPlayer's buffer
     * durations and only replaces the allocator with DefaultAllocator(true, 64 * 1024), which
     * hands out 64 KiB segments and trims its memory when reset.
     */
    private void initPlayer() {
        Log.i(TAG, "initPlayer");
        // 1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveVideoTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveVideoTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create a default LoadControl
        // The served ExoPlayer refuses the old buffer times (a 4000 ms maximum below the 15000 ms
        // minimum), so its defaults stand.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setAllocator(new DefaultAllocator(true, 64 * 1024)).build();

        // 3. Create the player
        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, loadControl);

        // Bind the player to the view.
        simpleExoPlayerView.setPlayer(player);
    }

    /**
     * Called from FileManager callbacks on the background import thread, so it posts to the
     * main-looper handler before showing anything. Flag 1 names the single file that was too
     * large, flag 2 reports the number given to onTotalOverSize, and any other flag shows nothing.
     */
    private void showImportErrorToast(final int flag, final String fileName, final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (flag) {
                    case 1:
                        showMessage(getString(R.string.import_over_size_file, fileName), true);
                        break;

                    case 2:
                        showMessage(getString(R.string.import_amount_over_size, count), true);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    /**
     * Opens a stored attachment by file type. Audio (type 4) is played or stopped in place with
     * VoicePlayer; every other type goes to FileViewerActivity together with the paths of all
     * image rows of the history, sorted by creation time, so the viewer can page through them. An
     * empty path or a missing file ends with a log line or a toast.
     */
    private void openFile(final String filePath) {
        AppLogger.logDebugIfEnabled(TAG, "openFile() filePath: " + filePath);
        if (TextUtils.isEmpty(filePath)) {
            AppLogger.logError(TAG, "filePath should not be null");
            return;
        }
        AppLogger.logDebugFormatIfEnabled(TAG, "filePath = %s", filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            AppLogger.logError(TAG, "filePath does not exist");
            showMessageById(R.string.file_no_exist, true);
            return;
        }
        int fileType = WalletUtils.getFileTypeFromPath(filePath);
        // 4: audio, 6: document
        if (fileType == 4) {
            // A second tap while playing calls playOrReplay with bPlay true and keeps whatever it
            // returns as the new state; mPlayerCallback also clears bPlay when playback stops or
            // fails.
            if (bPlay) {
                Log.i(TAG, "stop now playing");
                bPlay = mVoicePlayer.playOrReplay(filePath, mPlayerCallback, bPlay);
                return;
            }
            // bPlay becomes true right after playback starts, and the row click handler reads it
            // immediately after openFile returns to decide whether to animate the row's icon.
            mVoicePlayer.playFileAtRate(32000, filePath, mPlayerCallback);
            bPlay = true;
            return;
        } else if (fileType == 6) {
            // Documents only get a toast here; execution continues below and still opens
            // FileViewerActivity for them.
            showMessageById(R.string.toast_message_click_unsupported_document_file, true);
        }
        // The history is copied before sorting so mLogList keeps its own order; the copy is sorted
        // ascending by creation time, for example times 30, 10, 20 become 10, 20, 30.
        List<LogItem> logItemList = Collections.synchronizedList(new ArrayList<LogItem>());
        ArrayList<String> localFilePathList = new ArrayList<>();
        logItemList.addAll(mLogList);
        Collections.sort(logItemList, new Comparator<LogItem>() {
            @Override
            public int compare(LogItem left, LogItem right) {
                return Long.compare(left.getCreatedDatetime(),
                        right.getCreatedDatetime());
            }
        });

        for (LogItem logItem : logItemList) {
            if (logItem == null) {
                AppLogger.logWarn(TAG, "openFile: logItem is null");
                continue;
            }
            // 2: image
            if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) == 2) {
                // Only rows whose file type is 2 are collected, as absolute paths under the app's
                // files directory; the file being opened is passed separately as
                // file_original_path, whatever its type.
                String logItemFileAbsolutePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                localFilePathList.add(logItemFileAbsolutePath);
                AppLogger.logWarnIfEnabled(TAG, "image file = " + logItem.getFilePath());
            }
        }

        // file_uid_from_history carries mTargetID, and file_watermark is set to true for every
        // file opened from this screen.
        Intent intent = new Intent(this, FileViewerActivity.class);
        Bundle extras = new Bundle();

        extras.putString("file_original_path", filePath);
        extras.putString("file_uid_from_history", mTargetID);
        extras.putStringArrayList("file_LIST_from_history", localFilePathList);
        intent.putExtras(extras);
        intent.putExtra("file_watermark", true);
        startActivity(intent);
    }

    /**
     * Marks every log of the target as read and, only after RubyLogManager answers with the
     * updated list, sends the read acknowledgement to the peer. Called when an unread non-call
     * item is posted and when a freshly loaded list contains unread items.
     */
    private void readAndSendMessageAck(String targetId) {
        AppLogger.logDebug(TAG, "readAndSendMessageAck()");
        RubyLogManager.getInstance(this).updateAllLogsAsReadByTargetId(targetId, new OnRubyLogCallback() {
            @Override
            public void onPostLog(LogItem logItem) {
            }

            @Override
            public void onLogList(List logList) {
                sendMessageAck();
            }

            @Override
            public void onDeleteLog(LogItem logItem) {

            }
        });
    }

    /**
     * Sends accept or reject for mCreditTransferItem to RubyCloudApi with its id and qrcode. The
     * dialogs go in this order: mode 28 asks, mode 31 is shown as soon as the request is made, and
     * the answer replaces it with mode 29 on success or mode 30 on failure. The only caller passes
     * true.
     */
    private void respondToCreditTransfer(boolean accept) {
        RubyCloudApi.getInstance().responseTransferCredit(mCreditTransferItem.id,
                accept, mCreditTransferItem.qrcode, new Callback.DefaultCallback<ReceiveCreditResponse>() {
                    @Override
                    public void onSucceeded(ReceiveCreditResponse receiveCreditResponse) {
                        SharedPrefManager.getInstance(R2DropHistoryActivity.this).loadAccountExpiredDate();
                        LogItem logItem = new LogItem(mLogItem);
                        // The copy of mLogItem is saved with read status 102;
                        // bindCreditAndWarningText draws 102 in gray, and once the stored log
                        // carries 102 the row click handler no longer opens the credit dialog for
                        // it.
                        logItem.setReadStatus(102);
                        RubyLogManager.getInstance(R2DropHistoryActivity.this).updateLogItem(logItem, null);

                        mCreditDialogHelper.dismissDialog();
                        mCreditDialogHelper.showDialog(5, 29, "", mCreditResponseCallback);

                        // Only after the server has taken the reply is the accepted copy
                        // encrypted, logged and pushed to the peer.
                        encryptTransferItemAndAddLog(mCreditTransferItem);
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        AppLogger.logError(TAG, "responseTransferCredit, onFailed");
                        RestfulError.safeLog(restfulError);
                        mCreditDialogHelper.dismissDialog();
                        mCreditDialogHelper.showDialog(5, 30, null, mCreditResponseCallback);
                    }
                });
    }

    /**
     * Tells the peer that its messages were read: the own contact JSON is encrypted for self and
     * peer and sent as an ext_messages_received_ack command through VoipService with the
     * voip_send_text action. Unlike the credit and share paths, no log entry is written and no log
     * item is attached to the intent.
     */
    private void sendMessageAck() {
        AppLogger.logDebug(TAG, "sendMessageAck()");
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        String plainText = selfContact.getContactShortcutJsonString();
        List<String> idList = new ArrayList<>();
        List<byte[]> keyList = new ArrayList<>();
        idList.add(selfContact.getUid());
        keyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));
        idList.add(mPeerContact.getUid());
        keyList.add(DataUtil.hexStringToBytes(mPeerContact.getPublicKey()));
        FileCryptoManager.getInstance(this).encryptTextWithKeys(plainText, idList, keyList, new EncryptCallback3() {
            @Override
            public void onTextEncrypted(String cipherText, String plainText, String checkSum, String version) {
                AppLogger.logDebug(TAG, "sendMessageAck: onTextEncrypted()");
                JSONObject jsonMsg = new JSONObject();
                try {
                    jsonMsg.put("cmd", "ext_messages_received_ack");
                    jsonMsg.put("text", cipherText);
                    jsonMsg.put("from", selfContact.getSipAccount());
                    if (mPeerContact.isTypeR9Support()) {
                        jsonMsg.put("bSentForSupporter", true);
                    }
                    Intent msgIntent = new Intent("voip_send_text");
                    msgIntent.putExtra("account", mPeerContact.getSipAccount());
                    msgIntent.putExtra("send_text", jsonMsg.toString());
                    msgIntent.setClass(R2DropHistoryActivity.this, VoipService.class);
                    startService(msgIntent);
                } catch (JSONException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailed(int errorCode, String errMsg) {
                Log.w(TAG, "onFailed: error = " + errorCode + ", reason = " + errMsg);
            }
        });
    }

    /**
     * Sends the typed text when there is any and does nothing for an empty field. The field is
     * cleared before sendText, so the text has left the input by the time SendMessageManager is
     * called. Also reached from the 1112 permission result.
     */
    private void sendTextOrCall() {
        AppLogger.logDebug(TAG, "sendTextOrCall()");
        boolean nothingTyped = true;
        String text = mEditText.getText().toString();
        if (text.length() > 0) {
            nothingTyped = false;
        }
        if (!nothingTyped) {
            mEditText.getText().clear();
            sendText(getTargetContactList(), text, 0);
        }
    }

    /**
     * Passes the text, the recipients and mGroup, which is null in personal mode, to
     * SendMessageManager. The callbacks only log, so a failed send is not shown to the user from
     * here.
     */
    private void sendText(List msgTargetList, String text, int localAttachmentId) {
        AppLogger.logDebug(TAG, "sentText()");
        SendMessageManager.getInstance().sendTextMsg(true, msgTargetList, text, mGroup, new R2Callback.DefaultCallback() {
            @Override
            public void onStart() {
                AppLogger.logDebug(TAG, "sentText: onStart");
            }

            @Override
            public void onSucceeded(Object object) {
                AppLogger.logDebug(TAG, "sentText: onSucceeded");
            }

            @Override
            public void onFailed(Constants.FAIL_REASON failReason, Object object) {
                AppLogger.logError(TAG, "sentText: onFailed");
            }
        });
    }

    /**
     * Stamps the peer contact with the current time as its last history read time and saves it
     * through SwitchboardManager. It runs from both onResume and onPause. In group mode there is
     * no peer contact and only a warning is logged.
     */
    private void setLastHistoryReadTime() {
        if (mPeerContact == null) {
            AppLogger.logWarn(TAG, "setLastHistoryReadTime() mPeerContact is null");
            return;
        }
        AppLogger.logDebug(TAG, "setLastHistoryReadTime()");
        long currentTime = System.currentTimeMillis();
        mPeerContact.setLastHistoryReadTime(currentTime);
        SwitchboardManager.getInstance(this).updateContactLastReadTime(mPeerContact, false);
    }

    /**
     * Shares a contact with the peer: the contact's JSON is encrypted for self and peer, stored as
     * a share-contact log, and once stored sent as ext_share_contact through VoipService with the
     * log item attached. Reached from the 1002 contact-picker result, which the picker listener
     * offers only in personal mode.
     */
    private void shareContact(final String text) {
        List<String> idList = new ArrayList<>();
        List<byte[]> keyList = new ArrayList<>();
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        idList.add(selfContact.getUid());
        keyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));
        idList.add(mPeerContact.getUid());
        keyList.add(DataUtil.hexStringToBytes(mPeerContact.getPublicKey()));
        FileCryptoManager.getInstance(this).encryptTextWithKeys(text, idList, keyList, new EncryptCallback3() {
            @Override
            public void onTextEncrypted(final String cipherText, String plainText, String checkSum, String version) {
                RubyLogManager.getInstance(R2DropHistoryActivity.this).addSendShareContactLog(false, selfContact, mPeerContact, cipherText,
                        new OnRubyLogCallback() {
                            @Override
                            public void onPostLog(final LogItem logItem) {
                                SwitchboardManager.getInstance(mContext).setLastLogToContact(logItem);
                                JSONObject jsonMsg = new JSONObject();
                                AppLogger.logDebug(TAG, "send text: logItem.id = " + logItem.getId());
                                // The attached log item is serialised with Gson here, whereas the
                                // credit path attaches LogItemToJsonString.
                                String itemStr = (new Gson()).toJson(logItem);
                                try {
                                    jsonMsg.put("cmd", "ext_share_contact");
                                    jsonMsg.put("text", cipherText);
                                    jsonMsg.put("from", selfContact.getSipAccount());
                                    if (mPeerContact.isTypeR9Support()) {
                                        jsonMsg.put("bSentForSupporter", true);
                                    }

                                    Intent msgIntent = new Intent("voip_send_share_contact");
                                    msgIntent.putExtra("account", mPeerContact.getSipAccount());
                                    msgIntent.putExtra("send_text", jsonMsg.toString());
                                    msgIntent.putExtra("log_item", itemStr);
                                    msgIntent.putExtra("r2_drop", "r2_drop_push_message");
                                    msgIntent.setClass(R2DropHistoryActivity.this, VoipService.class);
                                    startService(msgIntent);
                                } catch (JSONException e) {
                                    Log.w(TAG, Log.getStackTraceString(e));
                                }
                            }

                            @Override
                            public void onLogList(List logList) {

                            }

                            @Override
                            public void onDeleteLog(LogItem logItem) {

                            }
                        });

            }

            @Override
            public void onFailed(int i, String s) {
                Log.w(TAG, "onFailed: error = " + i + ", reason = " + s);
            }
        });
    }

    /**
     * Returns a new blinking animation on each call: alpha goes from 1.0 to 0.3 over 500 ms on a
     * decelerating curve after a 500 ms start offset, repeating without end until
     * resetVoicePlayback cancels it.
     */
    private Animation createVoiceAnimation() {
        AppLogger.logDebug(TAG, "voiceAnimation() mVoicePlayingPosition = " + mVoicePlayingPosition);
        Animation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500);
        animation.setStartOffset(500);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * Dispatches results by request code: 1002 contact picker, 1011 group rename, 1012 group
     * member edit, 1003 media import. 1002 and 1012 require RESULT_OK and data, 1003 lets
     * mFileChooser judge, and 1011 re-reads the group whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            // The picked contact is looked up by its sip account in SwitchboardManager's map,
            // turned into JSON and shared through shareContact.
            case 1002:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        AppLogger.logInfo(TAG, "onActivityResult: contact picked");
                        String sipAccount = data.getStringExtra("selected_sip_account");
                        ContactShortcut targetContact = SwitchboardManager.getInstance(mContext).getContactBySipAccountFromMap(sipAccount);
                        String contactJsonStr = targetContact.getContactShortcutJsonString();
                        shareContact(contactJsonStr);
                    }
                }
                break;

            // The group is looked up again by mTargetID; when it no longer exists the screen
            // closes, otherwise the title shows the new name and member count.
            case 1011: {
                GroupItem groupItem = GroupManager.getInstance(this).getGroupByIdFromMap(mTargetID);
                if (groupItem != null) {
                    mGroup = groupItem;
                    TextView titleText = (TextView) (findViewById(R.id.actionbar_r2drop_history).
                            findViewById(R.id.title));
                    titleText.setText(mGroup.getGroupName() + "(" + mGroup.getMemberNumber() + ")");
                } else {
                    finish();
                }
            }
            break;

            case 1012:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        mGroup = GroupManager.getInstance(mContext).getGroupByIdFromMap(mGroup.getGroupId());
                        TextView titleText = (TextView) (findViewById(R.id.actionbar_r2drop_history).
                                findViewById(R.id.title));
                        titleText.setText(mGroup.getGroupName() + "(" + mGroup.getMemberNumber() + ")");
                    }
                }
                break;

            // Imports picked media. Without a stored sign-up contact nothing happens. The files
            // are stored under the own uid's secret mediaFiles folder on a background thread, and
            // each file that storeFiles reports through onEncryptedFile is sent at once as a
            // secure file message to the current recipients.
            case 1003:
                ContactShortcut mySelfContact = SharedPrefManager.getInstance(mContext).loadSignUpContact();
                if (mySelfContact == null) {
                    return;
                }
                // mFileChooser.onActivityResult returns whether it handled the result; only then
                // are its selected paths read.
                if (mFileChooser != null && mFileChooser.onActivityResult(mContext, requestCode, resultCode, data)) {
                    final List importFiles = mFileChooser.getSelectedFilePaths();
                    if (null != importFiles && importFiles.size() > 0) {
                        AppLogger.logWarnFormat(TAG, "onActivityResult: selected files: count = %d", importFiles.size());
                        FabricEvents.importImageEvent();
                        // The progress dialog is shown on the UI thread before the background work
                        // starts and is dismissed from runOnUiThread once storeFiles has returned.
                        mProgressDialog = ProgressDialog.show(mContext,
                                mContext.getString(R.string.progress_import_files_title),
                                mContext.getString(R.string.progress_import_files_description));
                        final ContactShortcut self = mySelfContact;
                        AppLogger.logInfo(TAG, "onActivityResult: onImportFilesPicked size= " + importFiles.size());
                        BackgroundExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                FileManager.getInstance(mContext).storeFiles(importFiles,
                                        FileUtils.getSecretFolderPath(mContext, self.getUid(), "mediaFiles") + "/", new OnImportFileCallback() {
                                            @Override
                                            public void onEncryptedFile(String filePath) {
                                                AppLogger.logDebugIfEnabled(TAG, "onActivityResult: onEncryptedFile path: " + filePath);
                                                // getTargetContactList runs for each file, so every
                                                // file goes to the recipients current at that
                                                // moment.
                                                List msgTargetList = getTargetContactList();
                                                VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
                                                voipMessageInfo.targetContactList = msgTargetList;
                                                voipMessageInfo.filePath = filePath;
                                                voipMessageInfo.mPeerGroup = mGroup;
                                                SendMessageManager.getInstance().sendSecureFileMsg(voipMessageInfo, new R2Callback.DefaultCallback() {
                                                    @Override
                                                    public void onStart() {
                                                        AppLogger.logDebug(TAG, "onActivityResult: sendSecureFileMsg onStart()");
                                                    }

                                                    @Override
                                                    public void onSucceeded(Object object) {
                                                        AppLogger.logDebug(TAG, "onActivityResult: sendSecureFileMsg onSucceeded()");
                                                    }

                                                    @Override
                                                    public void onFailed(Constants.FAIL_REASON failReason, Object object) {
                                                        AppLogger.logError(TAG, "onActivityResult: sendSecureFileMsg onFailed(), reason = " + failReason);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFileOverSize(String fileName) {
                                                AppLogger.logDebug(TAG, "onActivityResult: onFileOverSize");
                                                showImportErrorToast(1, fileName, 1);
                                            }

                                            @Override
                                            public void onTotalOverSize(int pageSize) {
                                                AppLogger.logDebug(TAG, "onActivityResult: onTotalOverSize: " + pageSize);
                                                showImportErrorToast(2, null, pageSize);
                                            }

                                        });

                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mProgressDialog == null) {
                                            AppLogger.logWarn(TAG, "onImportFilesPicked progressDialog is null");
                                            return;
                                        }
                                        mProgressDialog.dismiss();
                                    }
                                });
                            }
                        });
                    } else {
                        // An empty selection is reported with the missing-file message.
                        AppLogger.logWarn(TAG, "selected files is empty");
                        showMessageById(R.string.file_no_exist, true);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Back always returns to MainActivity, started from the application context with NEW_TASK and
     * SINGLE_TOP, and finishes this screen; the super call comes after finish, so the default back
     * handling runs on an activity that is already finishing.
     */
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        getApplicationContext().startActivity(intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Routes taps on the toolbar and input buttons by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only reachable in group mode, where onCreate shows and registers the edit button.
            case R.id.buttonGroupEdit:
                SwitchboardManager.getInstance(this).showHistoryGroupMenuDialog(mGroupMenuListener);
                break;

            // The back arrow and the title behave like the back key but also set RESULT_OK before
            // finishing.
            case R.id.back:
            case R.id.title:
                setResult(Activity.RESULT_OK);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getApplicationContext().startActivity(intent);
                finish();
                break;

            case R.id.delete_button:
                showDialog(getDeleteAllLogDialogFragment(this));
                break;

            // The attachment picker receives mChatMode; contact sharing and credit transfer in
            // mR2DropHistoryPickerListener return early in group mode.
            case R.id.buttonFile:
                SwitchboardManager.getInstance(this).showR2DropHistoryPickerDialog(mR2DropHistoryPickerListener, mChatMode);
                break;

            // Every branch sends; an empty field sends nothing (see sendTextOrCall).
            case R.id.buttonCallSend:
                Log.i(TAG, "onbuttonCallSendClicked");
                if (mEditText.getText().length() == 0) {
                    if (mChatMode == 1) {
                        sendTextOrCall();
                    } else {
                        sendTextOrCall();
                    }
                } else {
                    sendTextOrCall();
                }
                break;

            // With RECORD_AUDIO granted this toggles the microphone image and hint; otherwise it
            // requests the permission with code 1109, whose result performs the same toggle.
            case R.id.buttonVoice:
                if (checkSelfSinglePermission(Manifest.permission.RECORD_AUDIO)) {
                    if (mIsMicOpen) {
                        mIsMicOpen = false;
                        mImageVoiceMail.setVisibility(View.GONE);
                        mVoiceWaring.setVisibility(View.GONE);
                        Log.i(TAG, "buttonVoice clicked, hide mic button");
                    } else {
                        // The keyboard is hidden when the microphone opens, and focusing the text
                        // field closes the microphone, so only one input is on screen.
                        hideKeyboard();
                        mImageVoiceMail.setVisibility(View.VISIBLE);
                        mVoiceWaring.setVisibility(View.VISIBLE);
                        Log.i(TAG, "buttonVoice clicked, show mic button");
                        mIsMicOpen = true;
                    }
                } else {
                    requestPermissionAndStart(Manifest.permission.RECORD_AUDIO, 1109);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Sets up the screen in a fixed order: the finish receiver, then the login and call-state
     * guards that can end the activity before any field is set, then the dialog presenters, the
     * secure window flag, the reload receiver, the layout, the target read from the intent, the
     * toolbar and input bar, the list and adapter, and finally the video and voice players. The
     * logs themselves are loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishBroadcastReceiver, new IntentFilter("finish_r2_drop_history"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            LocalBroadcastHelper.getInstance(mContext).registerReceiver(finishBroadcastReceiver, new IntentFilter("finish_r2_drop_history"));
        }
        // Without an active key proxy login the user is sent to SplashActivity with CLEAR_TOP and
        // this screen finishes before mContext, the dialogs or the list exist.
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            AppLogger.logError(TAG, "onCreate: KeyClient is not login yet");
            Intent intentForMain = new Intent(getApplicationContext(), SplashActivity.class);
            intentForMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentForMain);
            finish();
            return;
        }
        // 1: outgoing calling, 2: incoming received, 3: talking
        if (SwitchboardManager.getInstance(this).getCallingState() == 3
                || SwitchboardManager.getInstance(this).getCallingState() == 2
                || SwitchboardManager.getInstance(this).getCallingState() == 1) {
            // While a call is in progress in any of the three calling states, the history screen
            // closes right away.
            AppLogger.logError(TAG, "in talking state, finished HistoryActivity");
            finish();
            return;
        }
        mContext = this;
        mActivity = this;
        mFileChooser = new FileChooser();
        // A handler on the main looper, used by showImportErrorToast to get from the import thread
        // back to the UI.
        handler = new Handler(mContext.getMainLooper());
        // Two separate presenters, so the credit dialogs and the chat-deleted dialog are shown and
        // dismissed independently.
        mCreditDialogHelper = new LostFoundDialogPresenter();
        mCreditDialogHelper.setFragmentManager(getSupportFragmentManager());
        mR2DropChatIsDeletedDialogHelper = new LostFoundDialogPresenter();
        mR2DropChatIsDeletedDialogHelper.setFragmentManager(getSupportFragmentManager());

        Window window = getWindow();
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        mHistoryReloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent) {
                    String action = intent.getAction();
                    if (action != null) {
                        if (action.equals("action_history_reload")) {
                            AppLogger.logInfo(TAG, "onReceive: action_history_reload");
                            if (mLogAdapter != null) {
                                mLogAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        };

        // On API 33 and later both receivers are registered with the platform's registerReceiver
        // and RECEIVER_NOT_EXPORTED, so other apps cannot deliver to them; on older versions they
        // go through LocalBroadcastHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mHistoryReloadReceiver, new IntentFilter("action_history_reload"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            LocalBroadcastHelper.getInstance(mContext).registerReceiver(mHistoryReloadReceiver, new IntentFilter("action_history_reload"));
        }
        setContentView(R.layout.activity_r2_drop_history);
        setSnackbarContainer(findViewById(R.id.base_container));

        // The intent names the target id (a group id in mode 2, as GroupManager looks it up), the
        // mode, and the peer contact as JSON; the contact's public key and email are read from it
        // right after parsing.
        Intent intent = getIntent();
        if (intent != null) {
            mTargetID = intent.getStringExtra("R2DropHistoryActivity.TargetID");
            mChatMode = intent.getIntExtra("R2DropHistoryActivity.Mode", 1);
            String contactString = intent.getStringExtra("R2DropHistoryActivity.R2DropContact");
            mPeerContact = ContactShortcut.getContactShortcutFromJson(contactString);
            mR2DropUserPublicKey = mPeerContact.getPublicKey();
            mR2DropUserEmail = mPeerContact.getEmail();

            if (!TextUtils.isEmpty(mTargetID) && !TextUtils.isEmpty(mR2DropUserPublicKey) && !TextUtils.isEmpty(mR2DropUserEmail)) {
                AppLogger.logDebugFormatIfEnabled(TAG, "mR2DropUserEmail = %s", mR2DropUserEmail);
                AppLogger.logDebugFormatIfEnabled(TAG, "mTargetID = %s", mTargetID);
                AppLogger.logDebugFormatIfEnabled(TAG, "mR2DropPublicKey = %s, ", mR2DropUserPublicKey);
            }
        }
        // A missing target id ends the screen with the peer-not-found message before any view is
        // wired.
        if (mTargetID == null) {
            showMessageById(R.string.history_peer_not_found, true);
            finish();
            return;
        }
        final View actionBar = findViewById(R.id.actionbar_r2drop_history);
        TextView actionBarTitle = (TextView) actionBar.findViewById(R.id.title);
        actionBarTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.r2_drop_chat, 0, 0, 0);
        actionBarTitle.setOnClickListener(this);
        actionBar.findViewById(R.id.back).setOnClickListener(this);
        actionBar.findViewById(R.id.buttonFile).setOnClickListener(this);
        // The group edit button is made visible and clickable only in mode 2.
        if (mChatMode == 2) {
            AppCompatImageView groupEditBtn = (AppCompatImageView) actionBar.findViewById(R.id.buttonGroupEdit);
            groupEditBtn.setOnClickListener(this);
            groupEditBtn.setVisibility(View.VISIBLE);
        }

        // Personal mode drops any group and titles the bar with the peer's username; group mode
        // drops the peer contact, records mActivityCreateTime for the group history fetch, and
        // titles the bar "name (count)". A missing peer or group shows a not-found message and
        // finishes.
        if (mChatMode == 1) {
            mGroup = null;
            if (mPeerContact != null) {
                // Fill in user information
                AppLogger.logDebugFormat(TAG, "onCreate: contact app platform = %s, app version = %s",
                        mPeerContact.getAppPlatform(), mPeerContact.getAppVersion());
                AppCompatImageView backImage = (AppCompatImageView) actionBar.findViewById(R.id.back);
                backImage.setColorFilter(mContext.getResources().getColor(R.color.status_bar_background_group));
                backImage.setImageDrawable((getDrawable(R.drawable.back_blue)));
                actionBarTitle.setText(mPeerContact.getUsername());
                cancelUserNotification();
            } else {
                showMessageById(R.string.history_peer_not_found, true);
                finish();
            }
        } else {
            mPeerContact = null;
            mActivityCreateTime = System.currentTimeMillis();
            AppLogger.logDebug(TAG, "Quill mActivityCreateTime = " + mActivityCreateTime);
            mGroup = GroupManager.getInstance(this).getGroupByIdFromMap(mTargetID);
            if (mGroup != null) {
                actionBarTitle.setText(mGroup.getGroupName() + " (" + mGroup.getMemberNumber() + ")");
                AppCompatImageView backImage = (AppCompatImageView) actionBar.findViewById(R.id.back);
                backImage.setColorFilter(mContext.getResources().getColor(R.color.status_bar_background_group));
            } else {
                showMessageById(R.string.history_group_not_found, true);
                finish();
            }
        }

        // The input bar is optional in the layout; mEditText and its listeners are set up only
        // when it is present.
        final View historyButtons = findViewById(R.id.historyButtons);
        if (null != historyButtons) {
            historyButtons.findViewById(R.id.buttonVoice).setOnClickListener(this);
            ImageView buttonCallSend = (ImageView) historyButtons.findViewById(R.id.buttonCallSend);
            buttonCallSend.setOnClickListener(this);
            // Both modes match this test, so the send icon and the bar colour are applied in
            // either mode.
            if (mChatMode == 2 || mChatMode == 1) {
                buttonCallSend.setImageResource(R.drawable.button_send);
                historyButtons.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
            }

            mEditText = (EditText) findViewById(R.id.history_edit_text);
            if (mChatMode == 2 || mChatMode == 1) {
                mEditText.setBackgroundResource(R.drawable.history_edit_text_bottom_line);
            }
            // Gaining focus closes the microphone, the counterpart of the voice button hiding the
            // keyboard.
            mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        hideVoiceButton();
                    }
                }
            });
            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every branch sets the same send icon, so the button image does not change
                    // with the text.
                    if (mEditText.getText().length() == 0) {
                        if (mChatMode == 1) {
                            ((ImageView)findViewById(R.id.buttonCallSend)).setImageResource(R.drawable.button_send);
                        } else {
                            ((ImageView)findViewById(R.id.buttonCallSend)).setImageResource(R.drawable.button_send);
                        }
                    } else {
                        ((ImageView)findViewById(R.id.buttonCallSend)).setImageResource(R.drawable.button_send);
                    }
                }
            });
            mEditText.addTextChangedListener(new ByteLengthLimitWatcher(500));
        }

        // The microphone image reports its touches to onTouch, which records while it is held; it
        // starts hidden with mIsMicOpen false.
        mImageVoiceMail = (ImageView) findViewById(R.id.image_voice_mail);
        mImageVoiceMail.setOnTouchListener(this);
        mIsMicOpen = false;
        mVoiceWaring = (TextView) findViewById(R.id.voice_waring);
        mVoiceWaring.setVisibility(View.GONE);

        // The adapter is attached while mLogList is still empty, so the list first shows only the
        // header until the fetch started in onResume answers.
        mLogAdapter = new LogAdapter(this);
        mLogListView = (ListView) findViewById(R.id.logList);
        mLogListView.setAdapter(mLogAdapter);
        mLogListView.setOnItemClickListener(mLogListItemClickListener);
        mLogListView.setOnScrollListener(scrollListener);

        // Touching the list clears typed text, hides the keyboard and closes the microphone on
        // ACTION_DOWN; returning false lets the list still scroll and receive clicks.
        mLogListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    clearInputAndHideKeyboard();
                    hideVoiceButton();
                }
                return false;
            }
        });

        // TRANSCRIPT_MODE_NORMAL scrolls to the newest row on data changes only when the last row
        // is already visible, so reading older rows is not interrupted by new ones.
        mLogListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        // Registering with RubyLogManager lets it call onRubyLogPosted and the other listener
        // methods until onDestroy unregisters this activity; needReadAck makes the first fetched
        // list mark everything read.
        if (mTargetID != null) {
            RubyLogManager.getInstance(this).registerRubyLogListener(this);
            needReadAck = true;
        } else {
            AppLogger.logError(TAG, "mTargetID should not be null. finish it");
            finish();
        }
        // The player view is bound to the player built in initPlayer and wrapped in
        // VideoPlayerWrapper; both are created only while still null.
        simpleExoPlayerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
        simpleExoPlayerView.requestFocus();
        if (player == null) {
            initPlayer();
        }
        if (playerWrapper == null) {
            playerWrapper = new VideoPlayerWrapper(this, player, simpleExoPlayerView);
        }
        // The recorder and the voice player are created with the base context, once per onCreate.
        mVoiceRecorder = new VoiceRecorder(getBaseContext());
        mVoicePlayer = new VoicePlayer(getBaseContext());

        // 78 dp converted to pixels for the current density and truncated to int, for example 78
        // dp at density 2.0 gives 156 px.
        minContentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                78, mContext.getResources().getDisplayMetrics());
    }

    /**
     * Tears the conversation down: unregisters the log listener and the finish receiver,
     * broadcasts finish_r2_drop_finish, deletes the peer contact and the stored drop room, then
     * releases the voice player and the ExoPlayer, dismisses the import progress dialog and
     * unregisters the reload receiver.
     */
    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        RubyLogManager.getInstance(this).unregisterRubyLogListener(this);
        LocalBroadcastHelper.getInstance(mContext).unregisterReceiver(finishBroadcastReceiver);
        // Announces the end of this screen with the finish_r2_drop_finish action.
        sendBroadcast(new Intent("finish_r2_drop_finish"));

        // Nothing here checks isFinishing, so the peer contact and the stored room ID are removed
        // whenever onDestroy runs.
        deleteR2dropContact(mPeerContact);
        deleteR2dropChatRoom();
        super.onDestroy();
        cancelUserNotification();
        if (mVoicePlayer != null) {
            mVoicePlayer.release();
        }
        simpleExoPlayerView = null;
        if (player != null) {
            player.release();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        // Any exception from unregistering the reload receiver is printed and swallowed.
        if (null != mHistoryReloadReceiver) {
            try {
                LocalBroadcastHelper.getInstance(mContext).unregisterReceiver(mHistoryReloadReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reuses the screen for a new target: repeats the login and call-state guards, reads the new
     * target and mode, and looks the peer up in SwitchboardManager's map instead of parsing a JSON
     * extra as onCreate does. When the target differs from the previous one, typed text, the
     * microphone, open dialogs and voice playback are reset. The history itself is reloaded by
     * onResume, which the platform calls after onNewIntent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG, "onNewIntent()");
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            AppLogger.logError(TAG, "KeyClient is not login yet");
            finish();
            return;
        }

        if (SwitchboardManager.getInstance(mContext).getCallingState() == 3
                || SwitchboardManager.getInstance(this).getCallingState() == 2
                || SwitchboardManager.getInstance(this).getCallingState() == 1) {
            AppLogger.logError(TAG, "in talking state, finished HistoryActivity");
            finish();
            return;
        }
        // originID keeps the previous target, so the reset below runs only when a different
        // conversation is opened.
        String originID = mTargetID;
        AppLogger.logDebugIfEnabled(TAG, "onNewIntent() originID = " + originID);
        if (intent != null) {
            mTargetID = intent.getStringExtra("R2DropHistoryActivity.TargetID");
            mChatMode = intent.getIntExtra("R2DropHistoryActivity.Mode", 1);
            mPeerContact = SwitchboardManager.getInstance(this).getContactFromMap(mTargetID);
            mR2DropUserPublicKey = mPeerContact.getPublicKey();
            mR2DropUserEmail = mPeerContact.getEmail();
        }
        AppLogger.logDebug(TAG, "onNewIntent() mTargetID = " + mTargetID);
        needReadAck = true;
        final View actionBar = findViewById(R.id.actionbar_r2drop_history);

        TextView titleText = (TextView) actionBar.findViewById(R.id.title);

        if (mTargetID != null) {
            if (!mTargetID.equals(originID)) {
                clearInputAndHideKeyboard();
                hideVoiceButton();
                SwitchboardManager.getInstance(this).hideDialog();
                if (mVoicePlayer != null) {
                    mVoicePlayer.stop();
                    resetVoicePlayback();
                }
            }

            // Without a stored sign-up contact the screen closes.
            ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
            if (null == selfContact) {
                AppLogger.logError(TAG, "self contact is null, not login yet");
                finish();
                return;
            }

            if (mChatMode == 1) {
                mGroup = null;
                if (null == mPeerContact) {
                    showMessageById(R.string.history_peer_not_found, true);
                    finish();
                    return;
                }
                titleText.setText(mPeerContact.getUsername());
                cancelUserNotification();
                AppCompatImageView backImage = (AppCompatImageView) actionBar.findViewById(R.id.back);
                backImage.setColorFilter(mContext.getResources().getColor(R.color.status_bar_background_group));
                backImage.setImageDrawable((getDrawable(R.drawable.back_blue)));
            } else {
                mPeerContact = null;
                mActivityCreateTime = System.currentTimeMillis();
                AppLogger.logDebug(TAG, "Quill new intent mActivityCreateTime = " + mActivityCreateTime);
                mGroup = GroupManager.getInstance(this).getGroupByIdFromMap(mTargetID);
                if (mGroup != null) {
                    titleText.setText(mGroup.getGroupName() + "(" + mGroup.getMemberNumber() + ")");
                    AppCompatImageView backImage = (AppCompatImageView) actionBar.findViewById(R.id.back);
                    backImage.setColorFilter(mContext.getResources().getColor(R.color.status_bar_background_group));
                    backImage.setImageDrawable((getDrawable(R.drawable.back_blue)));
                } else {
                    showMessageById(R.string.history_group_not_found, true);
                    finish();
                    return;
                }
            }
        } else {
            AppLogger.logError(TAG, "mTargetID is null");
            finish();
        }
    }

    /**
     * Required by OnHistoryActivityUpdateListener; here it only logs, and list refreshes come from
     * the OnRubyLogListener methods.
     */
    @Override
    public void onNotifyHistoryUpdate() {
        AppLogger.logDebug(TAG, "onNotifyHistoryUpdate");
    }

    /**
     * Records the read time before the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        AppLogger.logDebug(TAG, "onPause()");
        setLastHistoryReadTime();
        super.onPause();
    }

    /**
     * Decides grant or denial by rechecking each requested permission with ContextCompat rather
     * than reading grantResults. Any denial opens the app's settings page and finishes this
     * screen; a full grant resumes the action that asked: 1104 file chooser, 1112 send, 1106
     * camera, 1109 microphone toggle, 1110 call dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebugFormat(TAG, "requestCode = %d", requestCode);
        List<String> deniedList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions)
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                deniedList.add(permission);
        switch (requestCode) {
            case 1104:
                if (deniedList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    mFileChooser.showFileChooser(mContext, getString(R.string.picker_choose_media_files),
                            FileChooser.getMediaMimeTypes(), true);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;

            case 1112:
                if (deniedList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    sendTextOrCall();
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;

            case 1106:
                if (deniedList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    // The camera screen receives either the peer contact as Gson JSON or the
                    // group's JSON, the same extras onPickCamera passes.
                    Intent intent = new Intent(mContext, CameraActivity.class);
                    if (mChatMode == 1) {
                        intent.putExtra("extra_contact_shortcut", (new Gson()).toJson(mPeerContact));
                    } else {
                        intent.putExtra("extra_group_item", mGroup.GroupItemToJsonString());
                    }
                    startActivity(intent);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;

            case 1109:
                if (deniedList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    if (mIsMicOpen) {
                        mIsMicOpen = false;
                        mImageVoiceMail.setVisibility(View.GONE);
                        mVoiceWaring.setVisibility(View.GONE);
                        Log.i(TAG, "buttonVoice clicked, hide mic button");
                    } else {
                        hideKeyboard();
                        mImageVoiceMail.setVisibility(View.VISIBLE);
                        mVoiceWaring.setVisibility(View.VISIBLE);
                        Log.i(TAG, "buttonVoice clicked, show mic button");
                        mIsMicOpen = true;
                    }
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;

            case 1110:
                if (deniedList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    // The row is found again through mLogItemSelectedIndex, which the bubble click
                    // handler saved before asking for permissions; the idle-state and peer checks
                    // of that handler are repeated here.
                    LogItem selectedLogItem = mLogList.get(mLogItemSelectedIndex);
                    if (selectedLogItem == null) {
                        AppLogger.logErrorFormat(TAG, "item is null", mLogItemSelectedIndex);
                        return;
                    }

                    SwitchboardManager sbm = SwitchboardManager.getInstance(this);
                    int currentState = sbm.getCallingState();
                    // 0: idle
                    if (currentState != 0) {
                        AppLogger.logWarn(TAG, "only work in idle mode");
                        return;
                    }

                    ContactShortcut targetContact = mPeerContact;
                    if (mChatMode != 2) {
                        if (targetContact == null) {
                            AppLogger.logError(TAG, "target contact should not be null");
                            return;
                        }
                    }

                    AppLogger.logDebugFormatIfEnabled(TAG, "target contact uid = %s",
                            selectedLogItem.getTargetId());
                    sbm.showContactMakeCallDialog(targetContact, true);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", deniedList.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;

            // Request codes not handled here go to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clears the 2fa payload, stamps the read time and reloads the whole history: by target in
     * personal mode, by target and mActivityCreateTime in group mode. The result reaches
     * LogListCallback, which replaces mLogList.
     */
    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
        SharedPrefManager.getInstance().clear2faPayLoad();
        setLastHistoryReadTime();
        if (mTargetID != null) {
            if (mChatMode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(mTargetID, mLogListCallback);
            } else {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(mTargetID, mActivityCreateTime, mLogListCallback);
            }
        }
    }

    /**
     * A deletion for this target triggers a full reload instead of removing the one row; deletions
     * for other targets only log.
     */
    @Override
    public void onRubyLogDeleted(LogItem logItem) {
        AppLogger.logDebug(TAG, "onRubyLogDeleted()");
        if ((mTargetID != null) && (logItem.getTargetId().equals(mTargetID))) {
            if (mChatMode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(mTargetID, mLogListCallback);
            } else {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(mTargetID, mActivityCreateTime, mLogListCallback);
            }
        } else {
            AppLogger.logError(TAG, "LogItem should not be null");
        }
    }

    /**
     * Several logs changed at once, so the whole history for the current target is fetched again,
     * the same way as in onResume.
     */
    @Override
    public void onRubyLogMultipleChanged() {
        AppLogger.logDebug(TAG, "onRubyLogMultipleChanged()");
        if (mTargetID != null) {
            if (mChatMode == 1) {
                RubyLogManager.getInstance(this).getAllLogsByTargetId(mTargetID, mLogListCallback);
            } else {
                RubyLogManager.getInstance(this).getAllLogsByTargetIdAndTime(mTargetID, mActivityCreateTime, mLogListCallback);
            }
        } else {
            AppLogger.logError(TAG, "LogItem should not be null");
        }
    }

    /**
     * Keeps mLogList in step with single log changes. New items for this target are appended on
     * the UI thread, except read acknowledgements, and trigger a read acknowledgement when unread
     * and not a call. Updated items get subtype, file path, content and read status copied onto
     * the entry with the same id. Items for other targets are dropped unless they are read
     * acknowledgements, which are inserted by time.
     */
    @Override
    public void onRubyLogPosted(final LogItem logItem, final boolean isNew) {
        AppLogger.logDebug(TAG, "onRubyLogPosted()");
        if ((mTargetID != null) && (logItem.getTargetId().equals(mTargetID))) {
            if (isNew) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.logDebug(TAG, "onRubyLogPosted(), new item");
                        AppLogger.logDebugFormatIfEnabled(TAG, "onRubyLogPosted(), new item = %s", logItem.getSubtype());
                        AppLogger.logDebugIfEnabled(TAG, "onRubyLogPosted(), new item logItem.id = " + logItem.getId());
                        // Read acknowledgements for this target are not appended here; only the
                        // branch for other targets below inserts acknowledgements.
                        if (!logItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                            mLogList.add(logItem);
                            mLogAdapter.notifyDataSetChanged();
                            mLogListView.smoothScrollToPosition(mLogAdapter.getCount());
                            // Read status 0 counts as unread; incoming and outgoing call logs
                            // never trigger the acknowledgement.
                            if (logItem.getReadStatus() == 0 && !logItem.getSubtype().equalsIgnoreCase("call in")
                                    && !logItem.getSubtype().equalsIgnoreCase("call out")) {
                                AppLogger.logDebug(TAG, "onRubyLogPosted: readAndSendMessageAck()");
                                readAndSendMessageAck(mTargetID);
                            }
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLogger.logDebug(TAG, "onRubyLogPosted(), update item");
                        AppLogger.logDebug(TAG, "logItem.id = " + logItem.getId());
                        // Only the first entry with the same id is updated; when none matches, the
                        // list is only redrawn.
                        for (LogItem item : mLogList) {
                            if (item.getId() == logItem.getId()) {
                                item.setSubtype(logItem.getSubtype());
                                item.setFilePath(logItem.getFilePath());
                                item.setContent(logItem.getContent());
                                item.setReadStatus(logItem.getReadStatus());
                                break;
                            }
                        }
                        mLogAdapter.notifyDataSetChanged();
                        mLogListView.smoothScrollToPosition(mLogAdapter.getCount());
                    }
                });
            }
        } else {
            AppLogger.logWarn(TAG, "LogItem is other target");
            if (logItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                // The insert index counts entries created strictly before the acknowledgement:
                // with entries at 10, 20 and 30 and an acknowledgement at 25, two are older, so it
                // is inserted at index 2, between 20 and 30.
                int index = 0;
                for (LogItem item : mLogList) {
                    if (logItem.getCreatedDatetime() > item.getCreatedDatetime()) {
                        index++;
                    }
                }
                final int insertIndex = index;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLogList.add(insertIndex, logItem);
                        mLogAdapter.notifyDataSetChanged();
                        mLogListView.smoothScrollToPosition(mLogAdapter.getCount());
                    }
                });
            }
        }
    }

    /**
     * Redraws the list, and in group mode shows the member-removed warning whenever the group
     * reports any deleted member, so it appears again each time the screen starts while that count
     * stays above 0.
     */
    @Override
    public void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
        mLogAdapter.notifyDataSetChanged();
        if (mChatMode == 2 && mGroup.getNumberOfMemberDeleted() > 0) {
            showDialog(getGroupMemberDeletedDialogFragment(mContext));
        }
    }

    /**
     * Leaving the foreground stops any recording with true, the same argument the touch handler
     * uses to discard a clip, and stops playback with the blinking reset.
     */
    @Override
    public void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        super.onStop();

        mVoiceRecorder.stopRecording(true);
        if (bPlay) {
            Log.i(TAG, "stop now playing");
            mVoicePlayer.stop();
            mVoicePlayingPosition = -1;
            bPlay = false;
            resetVoicePlayback();
        }
    }

    /**
     * Press-and-hold recording on the microphone image. DOWN starts a recording, MOVE shows
     * whether the finger is still over the button, UP keeps the clip when released inside and
     * discards it outside, and CANCEL discards it. Touches on other views return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();
        int action = event.getAction();
        switch (id) {
            case R.id.image_voice_mail:
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.i(TAG, "ACTION_DOWN");
                    // The bounds come from getLeft, getTop, getRight and getBottom, so they are in
                    // the parent's coordinates while event coordinates are relative to the view;
                    // later checks add v.getLeft() and v.getTop(). For a button spanning 100 to
                    // 200 across and 500 to 600 down, a release at local (50, -40) tests (150,
                    // 460), above the top edge, so the clip is discarded.
                    mRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    // A playing clip is stopped before recording begins; bPlay is cleared here
                    // directly rather than through mPlayerCallback.
                    if (bPlay) {
                        Log.i(TAG, "stop now playing");
                        mVoicePlayer.stop();
                        bPlay = false;
                    }
                    // A 40 ms vibration marks the start of recording.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(40);
                    mImageVoiceMail.setImageResource(R.drawable.ic_mic_2);
                    // Clips are written under the app's files directory in
                    // secretFiles/voiceFiles/; voiceRecordListener receives the path of each kept
                    // recording.
                    String path = getFilesDir().getPath() + "/secretFiles/voiceFiles/";
                    // 32000 matches the playback rate in openFile.
                    mVoiceRecorder.startWithRate(32000, path, voiceRecordListener);
                    return true;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    // Outside the bounds the icon turns back to ic_mic and the hint text white;
                    // back inside it shows ic_mic_2 again.
                    if (mRect != null && !mRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event
                            .getY())) {
                        mImageVoiceMail.setImageResource(R.drawable.ic_mic);
                        mVoiceWaring.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        mImageVoiceMail.setImageResource(R.drawable.ic_mic_2);
                    }
                } else if (action == MotionEvent.ACTION_CANCEL) {
                    // ACTION_CANCEL arrives when the gesture is taken away from the view, for
                    // example by a parent, and the clip is discarded.
                    Log.i(TAG, "ACTION_CANCEL");
                    mVoiceRecorder.stopRecording(true);
                    mImageVoiceMail.setImageResource(R.drawable.ic_mic);
                    mVoiceWaring.setTextColor(getResources().getColor(R.color.white));
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {
                    Log.i(TAG, "ACTION_UP");
                    // Releasing outside the button discards the recording
                    if (mRect != null) {
                        if (mRect.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event
                                .getY())) {
                            mVoiceRecorder.stopRecording(false);
                        } else {
                            mVoiceRecorder.stopRecording(true);
                        }
                    } else {
                        // Without recorded bounds the clip is kept.
                        mVoiceRecorder.stopRecording(false);
                    }
                    mImageVoiceMail.setImageResource(R.drawable.ic_mic);
                    mVoiceWaring.setTextColor(getResources().getColor(R.color.white));
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Receives the recorder's results. A kept recording is sent at once as a secure file message
     * to the current recipients, with mGroup attached in group mode. Error code 4 shows the
     * too-short message; other errors are only logged.
     */
    private StatusListener voiceRecordListener = new StatusListener() {
        @Override
        public void onStatus(String path) {
            AppLogger.logDebugIfEnabled(TAG, "VoiceRecorder onCompleted, voice recorded and encrypted, path = " + path);
            List msgTargetList = getTargetContactList();
            VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
            voipMessageInfo.targetContactList = msgTargetList;
            voipMessageInfo.filePath = path;
            voipMessageInfo.mPeerGroup = mGroup;
            SendMessageManager.getInstance().sendSecureFileMsg(voipMessageInfo, new R2Callback.DefaultCallback() {
                @Override
                public void onStart() {
                    AppLogger.logDebug(TAG, "VoiceRecorder onCompleted, sendSelectedFiles: sendSecureFileMsg onStart()");
                }

                @Override
                public void onSucceeded(Object object) {
                    AppLogger.logDebug(TAG, "VoiceRecorder onCompleted, sendSelectedFiles: sendSecureFileMsg onSucceeded()");
                }

                @Override
                public void onFailed(Constants.FAIL_REASON failReason, Object object) {
                    AppLogger.logError(TAG, "VoiceRecorder onCompleted, sendSelectedFiles: sendSecureFileMsg onFailed(), reason = " + failReason);
                }
            });
        }

        @Override
        public void onFailed(int error, String reason) {
            Log.w(TAG, "onFailure error = " + error + ", reason = " + reason);
            switch (error) {
                case 4:
                    showMessageById(R.string.voice_msg_too_short, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Actions of the attachment picker opened by the file button. Gallery, document and camera
     * hand the peer contact or the group to another screen, which does the sending; contact
     * sharing and credit transfer return at once in group mode.
     */
    private OnHistoryPickerListener mR2DropHistoryPickerListener = new OnHistoryPickerListener() {
        @Override
        public void onImportGallery() {
            Log.i(TAG, "OnHistoryPickerListener onImportClick");
            // Storage access is requested through PermissionHelper with code 1104: success opens
            // the chooser directly, failure falls back to the ordinary permission request, whose
            // 1104 result opens the same chooser.
            PermissionHelper.getInstance().requestManageExternalStoragePermission(mActivity, Constants.READ_WRITE_PERMISSIONS_LIST, 1104, new Callback.NormalCallback() {
                @Override
                public void onSucceeded() {
                    mFileChooser.showFileChooser(mContext, getString(R.string.picker_choose_media_files), FileChooser.getMediaMimeTypes(), true);
                }

                @Override
                public void onFail() {
                    requestGroupPermissionAndStart(Constants.READ_WRITE_PERMISSIONS_LIST, 1104);
                }
            });
        }

        @Override
        public void onPickContact() {
            Log.i(TAG, "OnHistoryPickerListener onContactClick");
            if (mChatMode == 2) {
                return;
            }
            // The picked contact comes back as request 1002 with its sip account, and
            // onActivityResult shares it through shareContact.
            Intent intent = new Intent(R2DropHistoryActivity.this, ContactPickerActivity.class);
            startActivityForResult(intent, 1002);
        }

        @Override
        public void onPickGallery() {
            Log.i(TAG, "OnHistoryPickerListener onGalleryClick");
            // Media and document sending are left to FileModeActivity, which receives the peer as
            // Gson JSON in personal mode or the group's JSON otherwise.
            Intent intent = new Intent(mContext, FileModeActivity.class);
            intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND_MEDIA);
            if (mChatMode == 1) {
                intent.putExtra("extra_contact_shortcut", (new Gson()).toJson(mPeerContact));
            } else {
                intent.putExtra("extra_group_item", mGroup.GroupItemToJsonString());
            }
            startActivity(intent);
        }

        @Override
        public void onEmoticonClick() {
        }

        @Override
        public void onPickDocument() {
            Log.i(TAG, "OnHistoryPickerListener onDocumentClick");
            Intent intent = new Intent(mContext, FileModeActivity.class);
            intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND_DOCUMENT);
            if (mChatMode == 1) {
                intent.putExtra("extra_contact_shortcut", (new Gson()).toJson(mPeerContact));
            } else {
                intent.putExtra("extra_group_item", mGroup.GroupItemToJsonString());
            }
            startActivity(intent);
        }

        @Override
        public void onPickCamera() {
            Log.i(TAG, "OnHistoryPickerListener onCameraClick");
            // Without CAMERA the request uses code 1106, whose result opens the same
            // CameraActivity with the same extras.
            if (checkSelfSinglePermission(Manifest.permission.CAMERA)) {
                Intent intent = new Intent(mContext, CameraActivity.class);
                if (mChatMode == 1) {
                    intent.putExtra("extra_contact_shortcut", (new Gson()).toJson(mPeerContact));
                } else {
                    intent.putExtra("extra_group_item", mGroup.GroupItemToJsonString());
                }
                startActivity(intent);
            } else {
                requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
            }
        }

        @Override
        public void onTransferCredits() {
            Log.i(TAG, "OnHistoryPickerListener onTransferCreditClick");
            if (mChatMode == 2) {
                return;
            }
            // The transfer screen gets the peer's sip account as the receiving account.
            Intent intent = new Intent(mContext, TransferCoinActivity.class);
            intent.putExtra("extra_received_account", mPeerContact.getSipAccount());
            mContext.startActivity(intent);
        }

        @Override
        public void onGiphyClick() {
        }
    };

    /**
     * Renders mLogList with a header at position 0 and one row per log after it. The row kind
     * comes from getItemViewType, each kind has its own layout, and a ViewHolder tag caches the
     * subviews. Text-like rows start decryption through FileCryptoManager on every bind, image
     * rows load thumbnails on BackgroundExecutor, and taps on a row's bubble run the actions set
     * up at the end of getView.
     */
    class LogAdapter extends BaseAdapter {
        /**
         * Holder of the text row last tapped; decryptRunable toggles its text.
         */
        private ViewHolder clickedHolder;
        Context context;
        /** The screen this adapter belongs to, as the row helpers (DecryptTextCallback, ThumbnailLoader) reach it. */
        final R2DropHistoryActivity activity = R2DropHistoryActivity.this;
        /**
         * Created without a looper argument, so it uses the looper of the thread that constructs
         * the adapter, which is onCreate's UI thread.
         */
        private Handler handler;
        private Runnable decryptRunable;

        /**
         * A null context only logs and returns, leaving context, handler and decryptRunable null.
         */
        public LogAdapter(Context context) {
            if (context == null) {
                AppLogger.logError(TAG, "LogAdapter(): argument should not be null");
                return;
            }

            this.context = context;
            this.handler = new Handler();
            // Toggles the clicked text bubble between its two texts
            this.decryptRunable = new Runnable() {
                @Override
                public void run() {
                    AppLogger.logWarn(TAG, "mDecryptRunable: run");
                    // Tapping the highlighted row again clears the highlight; otherwise that row
                    // becomes the highlighted one, keyed by its miss-call time when it has one and
                    // by its creation time otherwise.
                    if (highLightTimeStamp == mLogItem.getCreatedDatetime()) {
                        highLightTimeStamp = 0L;
                    } else {
                        if (mLogItem.getMissCallTime() != 0L) {
                            AppLogger.logDebugIfEnabled(TAG, "MissCallTime!=0");
                            highLightTimeStamp = mLogItem.getMissCallTime();
                        } else {
                            highLightTimeStamp = mLogItem.getCreatedDatetime();
                        }
                    }
                    // The clicked holder flips between plainText and maskedText at once and
                    // logType's selected state follows, so the bubble changes before the redraw;
                    // notifyDataSetChanged then rebinds every row from highLightTimeStamp.
                    if (clickedHolder.showingMasked) {
                        clickedHolder.content.setText(clickedHolder.plainText);
                        clickedHolder.logType.setSelected(false);
                        clickedHolder.showingMasked = false;
                    } else {
                        clickedHolder.content.setText(clickedHolder.maskedText);
                        clickedHolder.logType.setSelected(true);
                        clickedHolder.showingMasked = true;
                    }
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Runs decryptTextContent and prints and swallows any exception it throws, so a row that
         * cannot be decrypted does not abort getView.
         */
        private void decryptTextSafely(ViewHolder viewHolder, LogItem logItem, int position) {
            try {
                decryptTextContent(viewHolder, logItem, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Fills a text row. The content is parsed as JSON and its Cipher field shortened by
         * maskCipherPrefix into viewHolder.plainText; a parse failure leaves that label empty.
         * Then decryption is started, and the highlighted row, whose creation time equals
         * highLightTimeStamp, shows maskedText with no minimum width while every other row shows
         * the hex label at minContentWidth.
         */
        private void decryptLogTextItemCipher(LogItem logItem, ViewHolder viewHolder, final int position) {
            AppLogger.logInfo(TAG, "decryptLogTextItemCipher() position: " + position);
            String content = logItem.getContent();
            String maskedString = "";
            try {
                JSONObject jsonTextObject = new JSONObject(content);
                maskedString = maskCipherPrefix(jsonTextObject.optString("Cipher"));
            } catch (Exception e) {

            }

            // Empty content shows the no-message text and skips decryption and highlighting.
            if (logItem.getContent().isEmpty()) {
                viewHolder.content.setText(R.string.history_text_no_message);
            } else {
                viewHolder.plainText = maskedString;
                decryptTextSafely(viewHolder, logItem, position);
                if (highLightTimeStamp == logItem.getCreatedDatetime()) {
                    viewHolder.logType.setSelected(true);
                    viewHolder.content.setText(viewHolder.maskedText);
                    viewHolder.content.setMinWidth(0);
                    viewHolder.showingMasked = true;
                } else {
                    viewHolder.content.setText(maskedString);
                    viewHolder.logType.setSelected(false);
                    viewHolder.content.setMinWidth(minContentWidth);
                    viewHolder.showingMasked = false;
                }
            }
        }

        /**
         * Passes the log content with the own uid and public key to FileCryptoManager.decryptText.
         * The DecryptTextCallback receives the adapter, position, log and holder of this row.
         */
        private void decryptTextContent(final ViewHolder viewHolder, final LogItem logItem, final int position) {
            // The own sign-up contact is read on every call, and decryption starts on every bind,
            // including rebinds of the same row after notifyDataSetChanged.
            Log.i(TAG, "decryptTextContent: position = " + position);
            Log.i(TAG, "decryptTextContent(B): prepare to decrypt, position = " + position);
            String content = logItem.getContent();

            ContactShortcut mySignUpContact = SharedPrefManager.getInstance(R2DropHistoryActivity.this).loadSignUpContact();
            DecryptTextCallback decryptTextCallback = new DecryptTextCallback(this, position, logItem, viewHolder);
            FileCryptoManager.getInstance(context).decryptText(content, mySignUpContact.getUid(), mySignUpContact.getPublicKey(), decryptTextCallback);
            Log.i(TAG, "decryptTextContent(B): position = " + position);
        }

        // Shows the first three bytes of the cipher as hex, followed by "......"
        private String maskCipherPrefix(String fullCipher) {
            // Builds a short hex label from the start of a cipher string: the first six characters
            // are read as hex into three bytes and printed again as upper-case hex followed by
            // "......". For "1a2b3c4d" the result is "1A2B3C......".
            String maskedString = "";
            int tempLen = fullCipher.length();
            // A string of 1 to 5 characters is padded by repeating its own characters from the
            // start until it is six long, for example "1f" becomes "1f1f1f" and the label
            // "1F1F1F......". An empty string is not padded and substring(0, 6) throws;
            // decryptLogTextItemCipher catches that and keeps an empty label.
            if (tempLen < 6 && tempLen > 0) {
                for (int j = 0; j < 6; j++) {
                    if (fullCipher.length() >= 6) {
                        break;
                    }
                    fullCipher += fullCipher.charAt(j);
                }
            }
            byte subCipher[] = DataUtil.hexStringToBytes(fullCipher.substring(0, 6));
            for (byte bb : subCipher) {
                maskedString += String.format("%02X", bb);
            }
            maskedString += "......";
            return maskedString;
        }

        /**
         * Prepares a media row for its thumbnail: the thumbnail is cleared and the play icon
         * hidden, then a ThumbnailLoader on BackgroundExecutor fills them in. When the file is
         * missing, the row is marked imageMissing, the log's reload flag is set to false, and
         * image rows get the mosaic placeholder instead.
         */
        private void loadImageBitmap(View row, final ImageView imgView, final LogItem logItem, final int position, ViewHolder tag) {
            AppLogger.logInfo(TAG, "loadImageBitmap() position: " + position);
            boolean bIsDispatchMedia = false;
            ImageView thumbnailView = tag.logType;
            final int mediaType = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
            // Only file rows whose file type is 2 count as dispatch media, and only those get the
            // mosaic placeholder while their file is missing.
            if ((logItem.getSubtype().equalsIgnoreCase("file send")
                    || logItem.getSubtype().equalsIgnoreCase("file sent")
                    || logItem.getSubtype().equalsIgnoreCase("file received")
                    || logItem.getSubtype().equalsIgnoreCase("file receiving"))
                    && mediaType == 2) {
                bIsDispatchMedia = true;
            } else {
                bIsDispatchMedia = false;
            }
            thumbnailView.setImageResource(0);
            imgView.setVisibility(View.INVISIBLE);
            final String logFilePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
            File file = new File(logFilePath);
            if (!file.exists()) {
                AppLogger.logWarn(TAG, "loadImageBitmap() FilePath not exist, position: " + position);
                LogItem.needReload(logItem, false);
                thumbnailView.setImageBitmap(null);
                tag.imageMissing = true;
                if (bIsDispatchMedia) {
                    thumbnailView.setImageResource(R.drawable.mosaic);
                    thumbnailView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                }
                return;
            }

            BackgroundExecutor.getInstance().execute(new ThumbnailLoader(this, logItem, position, row,
                    bIsDispatchMedia, thumbnailView, mediaType, imgView, logItem));
        }

        /**
         * Turns the JSON held in viewHolder.maskedText into display text for warning and credit
         * rows. Credit rows also save the transfer id into the log on first bind, and pick text,
         * colour and icon by transfer status, 1 waiting and 2 accepted. Other subtypes are left
         * unchanged.
         */
        final void bindCreditAndWarningText(final Context context, final ViewHolder viewHolder, final LogItem logItem) {
            switch (logItem.getSubtype()) {
                case "warning_sent": {
                    WarningMsg warningMsg = WarningMsg.getWarningMsgFromJson(viewHolder.maskedText);
                    viewHolder.content.setText(warningMsg.getWarnigString(context, true, ""));
                }
                break;

                case "credits sent": {
                    final CreditTransferItem creditItem = new CreditTransferItem(viewHolder.maskedText);

                    // The transfer id is copied into the log and persisted only while it is still
                    // empty, so later binds of the same row skip the database update.
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(creditItem.id);
                        RubyLogManager.getInstance(R2DropHistoryActivity.this).updateLogItem(logItem, null);
                    }

                    // 1: waiting for receiver, 2: accepted
                    switch (creditItem.status) {
                        case 1: {
                            String tempString = LogAdapter.this.context.getString(R.string.history_transfer_credits_received_wait_for_receiver_approve,
                                    mPeerContact.getUsername(), WalletUtils.formatAmountForCurrency(creditItem.coin_name, creditItem.credit));
                            // When isV2WalletNotD2 is set, every "USDT" in the formatted text is
                            // replaced by the xcoin_name string.
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                tempString = tempString.replace("USDT", getString(R.string.xcoin_name));
                            }
                            viewHolder.content.setText(tempString);
                            // Waiting transfers are cyan while the log's read status is 0, 1 or
                            // 101 and gray at 102, which respondToCreditTransfer saves after a
                            // successful reply; other statuses keep the colour the recycled view
                            // had.
                            switch (logItem.getReadStatus()) {
                                case 0:
                                case 1:
                                case 101:
                                    viewHolder.content.setTextColor(getResources().getColor(R.color.text_color_cyan_dark_blue));
                                    break;

                                case 102:
                                    viewHolder.content.setTextColor(getResources().getColor(R.color.gray3));
                                    break;

                                default:
                                    break;
                            }
                            viewHolder.logType.setImageDrawable(getDrawable(R.drawable.trans_dot_58p));
                        }
                        break;

                        case 2: {
                            String tempString = LogAdapter.this.context.getString(R.string.history_transfer_credits_received_receiver_accept,
                                    mPeerContact.getUsername(), WalletUtils.formatAmountForCurrency(creditItem.coin_name, creditItem.credit));
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                tempString = tempString.replace("USDT", getString(R.string.xcoin_name));
                            }
                            viewHolder.logType.setImageDrawable(getDrawable(R.drawable.trans_dot_indication_58p));
                            viewHolder.content.setText(tempString);
                            viewHolder.content.setTextColor(getResources().getColor(R.color.gray3));
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                case "warning_received": {
                    WarningMsg warningMsg = WarningMsg.getWarningMsgFromJson(viewHolder.maskedText);
                    viewHolder.content.setText(warningMsg.getWarnigString(context, false, warningMsg.getTimestampString()));
                }
                break;

                case "credits received": {
                    final CreditTransferItem creditItem = new CreditTransferItem(viewHolder.maskedText);
                    if (TextUtils.isEmpty(logItem.getCreditTransferId())) {
                        logItem.setCreditTransferId(creditItem.id);
                        RubyLogManager.getInstance(R2DropHistoryActivity.this).updateLogItem(logItem, null);
                    }
                    switch (creditItem.status) {
                        case 1: {
                            viewHolder.logType.setImageDrawable(getDrawable(R.drawable.trans_dot_58p));
                            String tempString = LogAdapter.this.context.getString(R.string.history_transfer_credits_sent_wait_for_receiver_approve,
                                    WalletUtils.formatAmountForCurrency(creditItem.coin_name, creditItem.credit), mPeerContact.getUsername());
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                tempString = tempString.replace("USDT", getString(R.string.xcoin_name));
                            }
                            viewHolder.content.setText(tempString);
                        }
                        break;

                        case 2: {
                            viewHolder.logType.setImageDrawable(getDrawable(R.drawable.trans_dot_indication_58p));
                            String tempString = LogAdapter.this.context.getString(R.string.history_transfer_credits_sent_receiver_accept, mPeerContact.getUsername());
                            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                                tempString = tempString.replace("USDT", getString(R.string.xcoin_name));
                            }
                            viewHolder.content.setText(tempString);
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }

        /**
         * One more than the number of logs because position 0 is the header: 3 logs give a count
         * of 4.
         */
        @Override
        public int getCount() {
            int count = 1 + mLogList.size();
            AppLogger.logDebugFormat(TAG, "getCount(): count = %d", count);
            return count;
        }

        /**
         * Maps a position to one of the row kinds announced by getViewTypeCount. File rows split
         * further by file type: 2 or 3 use the media layouts, 4 the voice layouts and any other
         * type the generic file layouts, with different numbers for sending and receiving. An
         * unknown subtype gives -1.
         */
        @Override
        public int getItemViewType(final int position) {
            // Position 0 is the header: 10 for a contact chat, 17 for a group chat
            if (position == 0) {
                if (mChatMode == 1) {
                    return 10;
                } else {
                    return 17;
                }
            }
            LogItem logItem = getItem(position);
            switch (logItem.getSubtype()) {
                case "file receiving":
                case "file received": {
                    int fileType = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                    if (fileType == 2 || fileType == 3) {
                        return 3;
                    } else if (fileType == 4) {
                        return 6;
                    } else {
                        return 5;
                    }
                }

                case "warning_sent":
                    return 13;

                case "file send":
                case "file sent": {
                    int fileType = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                    if (fileType == 2 || fileType == 3) {
                        return 2;
                    } else if (fileType == 4) {
                        return 7;
                    } else {
                        return 4;
                    }
                }

                case "text_sent":
                    return 8;

                case "received_ack_sent":
                    return 18;

                case "credits sent":
                    return 16;

                case "call out":
                    return 1;

                case "call in":
                    return 0;

                case "warning_received":
                    return 14;

                case "credits received":
                    return 15;

                case "contact_sent":
                    return 11;

                case "contact_received":
                    return 12;

                case "text_received":
                    return 9;

                default:
                    return -1;
            }
        }

        /**
         * Inflates the layout for the row kind when no view is recycled and caches its subviews in
         * a ViewHolder, then binds the log: kind-specific content first, then date and time,
         * failure marks and progress bars, and finally the click handlers. The header kinds 10 and
         * 17 are returned bare, without a holder.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final LogItem logItem = getItem(position);
            int viewType = getItemViewType(position);
            // ListView only passes back recycled views of the same kind, so a non-null view
            // already has the layout and holder for viewType.
            if (view == null) {
                switch (viewType) {
                    case 0:
                        view = View.inflate(context, R.layout.list_item_history_call_in, null);
                        break;

                    case 1:
                        view = View.inflate(context, R.layout.list_item_history_call_out, null);
                        break;

                    case 2:
                        view = View.inflate(context, R.layout.list_item_history_send_media, null);
                        break;

                    case 3:
                        view = View.inflate(context, R.layout.list_item_history_recieve_media, null);
                        break;

                    case 4:
                        view = View.inflate(context, R.layout.list_item_history_send_file, null);
                        break;

                    case 5:
                        view = View.inflate(context, R.layout.list_item_history_recieve_file, null);
                        break;

                    case 6:
                        view = View.inflate(context, R.layout.list_item_history_voice_in, null);
                        break;

                    case 7:
                        view = View.inflate(context, R.layout.list_item_history_voice_out, null);
                        break;

                    case 8:
                    case 13:
                    case 15:
                        view = View.inflate(context, R.layout.list_item_history_send_text, null);
                        break;

                    case 9:
                    case 14:
                    case 16:
                        view = View.inflate(context, R.layout.list_item_history_receive_text, null);
                        break;

                    // Header rows return straight after inflating, so they carry no ViewHolder; a
                    // recycled header therefore has a null tag and skips the binding below.
                    case 10:
                        return View.inflate(context, R.layout.list_item_r2_drop_history_header, null);

                    case 11:
                        view = View.inflate(context, R.layout.list_item_history_send_contact, null);
                        break;

                    case 12:
                        view = View.inflate(context, R.layout.list_item_history_receive_contact, null);
                        break;

                    case 17:
                        return View.inflate(context, R.layout.list_item_history_line_divider, null);

                    case 18:
                        view = View.inflate(context, R.layout.list_item_have_read_message_ack, null);
                        break;

                    default:
                        break;
                }
                // Lookups for ids a layout does not contain leave those holder fields null; the
                // status blocks below check them for null before use.
                ViewHolder tag = new ViewHolder();
                tag.borderContainer = (RelativeLayout) view.findViewById(R.id.BorderContainer);
                tag.logType = (ImageView) view.findViewById(R.id.logType);
                tag.content = (TextView) view.findViewById(R.id.logSubtype);
                tag.groupName = (TextView) view.findViewById(R.id.logGroupName);
                tag.date = (TextView) view.findViewById(R.id.logCreatedDate);
                tag.time = (TextView) view.findViewById(R.id.logCreatedTime);
                tag.sendProgress = (ProgressBar) view.findViewById(R.id.sendProgress);
                tag.receiveProgress = (ProgressBar) view.findViewById(R.id.receiveProgress);
                tag.sentFail = (TextView) view.findViewById(R.id.sentFail);
                tag.receivedFail = (TextView) view.findViewById(R.id.receiveFail);
                tag.parent = view;
                // lastPosition -1 marks a fresh holder, so its first bind loads icons, names and
                // thumbnails.
                tag.lastPosition = -1;
                view.setTag(tag);
            }
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            if ((viewHolder != null) && (logItem != null)) {
                switch (viewType) {
                    case 0:
                        // Read status 7 shows the call-in-cancelled text and 9 the account-expired
                        // text; otherwise empty content shows the missed-call text and numeric
                        // content is the call length given to formatDurationTime. Non-numeric
                        // content leaves the text the recycled view had.
                        if (7 == logItem.getReadStatus()) {
                            viewHolder.content.setText(R.string.ruby_log_call_in_cancelled);
                        } else if (9 == logItem.getReadStatus()) {
                            viewHolder.content.setText(R.string.account_expired_message);
                        } else {
                            if (logItem.getContent().isEmpty()) {
                                viewHolder.content.setText(R.string.history_call_miss);
                            } else {
                                try {
                                    int callInTime = Integer.parseInt(logItem.getContent());
                                    viewHolder.content.setText(WalletUtils.formatDurationTime(callInTime));
                                } catch (Exception e) {

                                }
                            }
                        }
                        break;

                    case 1:
                        // Outgoing calls use 8 for the cancelled text and the same 9 for account
                        // expired; empty content shows the unanswered text.
                        if (8 == logItem.getReadStatus()) {
                            viewHolder.content.setText(R.string.ruby_log_call_out_cancelled);
                        } else if (9 == logItem.getReadStatus()) {
                            viewHolder.content.setText(R.string.account_expired_message);
                        } else {
                            if (logItem.getContent().isEmpty()) {
                                viewHolder.content.setText(R.string.history_call_unanswered);
                            } else {
                                try {
                                    int callInTime = Integer.parseInt(logItem.getContent());
                                    viewHolder.content.setText(WalletUtils.formatDurationTime(callInTime));
                                } catch (Exception e) {

                                }
                            }
                        }
                        break;

                    case 2: {
                        viewHolder.playIcon = (ImageView) view.findViewById(R.id.play_icon);
                        // Sent media checks the link file built from the file path and target;
                        // when it is missing, the thumbnail is cleared and the row marked
                        // imageMissing.
                        String image = FileUtils.createLinkFilePath(R2DropHistoryActivity.this.getBaseContext(), logItem.getFilePath(), mTargetID);
                        File file = new File(image);
                        if (file.exists()) {
                            // The thumbnail reloads when the holder moves to a different position,
                            // and again on every bind while imageMissing is set, so a file that
                            // was absent is looked for again.
                            if ((viewHolder.logType != null)
                                    && (viewHolder.lastPosition != position)) {
                                viewHolder.logType.setImageResource(R.drawable.mosaic);
                                viewHolder.logType.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                loadImageBitmap(view, viewHolder.playIcon, logItem, position, viewHolder);
                            }
                            if (viewHolder.logType != null && viewHolder.imageMissing) {
                                AppLogger.logDebug(TAG, "LOG_TYPE_SEND_MEDIA: bitmap is null");
                                loadImageBitmap(view, viewHolder.playIcon, logItem, position, viewHolder);
                            }
                        } else {
                            AppLogger.logInfoFormat(TAG, "LOG_TYPE_SEND_MEDIA: linkFile. not exists() position = %d",
                                    position);
                            viewHolder.logType.setImageBitmap(null);
                            viewHolder.imageMissing = true;
                        }
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;

                    case 3: {
                        viewHolder.playIcon = (ImageView) view.findViewById(R.id.play_icon);
                        boolean bIsDispatchMedia = false;
                        int type = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                        // Received media uses the absolute log path instead of a link file; a
                        // missing file sets the log's reload flag, so a later bind reloads the
                        // thumbnail even at the same position.
                        if ((logItem.getSubtype().equalsIgnoreCase("file received")
                                || logItem.getSubtype().equalsIgnoreCase("file receiving"))
                                && type == 2) {
                            bIsDispatchMedia = true;
                        } else {
                            bIsDispatchMedia = false;
                        }
                        final String logFilePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                        File file = new File(logFilePath);
                        if (file.exists()) {
                            if ((viewHolder.logType != null)
                                    && ((viewHolder.lastPosition != position) || LogItem.isReloadNeeded(logItem))) {
                                if (bIsDispatchMedia) {
                                    viewHolder.logType.setImageResource(R.drawable.mosaic);
                                    viewHolder.logType.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                }
                                loadImageBitmap(view, viewHolder.playIcon, logItem, position, viewHolder);
                            }
                        } else {
                            viewHolder.logType.setImageBitmap(null);
                            LogItem.needReload(logItem, true);
                            viewHolder.imageMissing = true;
                            if (bIsDispatchMedia) {
                                viewHolder.logType.setImageResource(R.drawable.mosaic);
                                viewHolder.logType.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;

                    case 4:
                        if (viewHolder.logType != null) {
                            if (viewHolder.lastPosition != position) {
                                // The file icon and name are set only when the holder changes
                                // position, as both depend only on the path.
                                FileItem fileItem = new FileItem(new File(logItem.getFilePath()));
                                viewHolder.logType.setImageResource(fileItem.getIconResource());
                            }
                        }
                        if (viewHolder.content != null) {
                            if (viewHolder.lastPosition != position) {
                                viewHolder.content.setText(WalletUtils.getFileName(logItem.getFilePath()));
                            }
                        }
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case 5:
                        if (viewHolder.logType != null) {
                            if (viewHolder.lastPosition != position) {
                                FileItem fileItem = new FileItem(new File(logItem.getFilePath()));
                                viewHolder.logType.setImageResource(fileItem.getIconResource());
                            }
                        }
                        if (viewHolder.content != null) {
                            if (viewHolder.lastPosition != position) {
                                viewHolder.content.setText(WalletUtils.getFileName(logItem.getFilePath()));
                            }
                        }
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.content.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case 6:
                        // The received voice row shows 00:00 first, so an unreadable duration
                        // leaves that placeholder; the sent voice row below has no placeholder.
                        try {
                            viewHolder.content.setText("00:00");
                            int durationSecond = CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem));
                            String duration = WalletUtils.formatDurationTime(durationSecond);
                            viewHolder.content.setText(duration);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // When this row's file is the clip playing, a fresh animation is attached
                        // to this holder's icon, so the blinking follows the row onto whichever
                        // view now shows it; mVoicePlayingPosition becomes the list index,
                        // position - 1.
                        if (!mVoicePlayingPath.equals("") && mVoicePlayingPath.equals(logItem.getFilePath())) {
                            resetVoicePlayback();
                            mVoicePlayingPosition = position - 1;
                            mVoicePlayingPath = logItem.getFilePath();
                            mVoiceAnimation = createVoiceAnimation();
                            viewHolder.logType.setAnimation(mVoiceAnimation);
                        }
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.content.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.logType.setImageDrawable(getResources().getDrawable(R.drawable.msg_left_group));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                            viewHolder.logType.setImageDrawable(getResources().getDrawable(
                                    R.drawable.msg_left));
                            viewHolder.content.setTextColor(getResources().getColor(R.color.gray3));
                        }
                        break;

                    case 7:
                        try {
                            int durationSecond = CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem));
                            String duration = WalletUtils.formatDurationTime(durationSecond);
                            viewHolder.content.setText(duration);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (!mVoicePlayingPath.equals("") && mVoicePlayingPath.equals(logItem.getFilePath())) {
                            resetVoicePlayback();
                            mVoicePlayingPosition = position - 1;
                            mVoicePlayingPath = logItem.getFilePath();
                            mVoiceAnimation = createVoiceAnimation();
                            viewHolder.logType.setAnimation(mVoiceAnimation);
                        }
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(
                                    R.drawable.bubble_right_group));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                            viewHolder.logType.setImageDrawable(getResources().getDrawable(R.drawable.msg_right_group));
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(
                                    R.drawable.bubble_right));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                            viewHolder.logType.setImageDrawable(getResources().getDrawable(
                                    R.drawable.msg_right));
                        }
                        break;

                    case 8:
                        viewHolder.logType.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_white));
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                        }
                        // Sent text always uses the white lock icon; received text below uses the
                        // white icon and white text in group layouts and the black icon with gray
                        // text otherwise.
                        decryptLogTextItemCipher(logItem, viewHolder, position);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideKeyboard();
                                hideVoiceButton();
                            }
                        });
                        break;

                    case 9:
                        if (!TextUtils.isEmpty(logItem.getGroupName())) {
                            viewHolder.borderContainer.setBackground(
                                    getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.logType.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_white));
                            viewHolder.content.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.groupName.setText(logItem.getGroupName());
                            viewHolder.groupName.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(
                                    getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.logType.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_black));
                            viewHolder.groupName.setVisibility(View.INVISIBLE);
                            viewHolder.content.setTextColor(getResources().getColor(R.color.gray3));
                        }
                        decryptLogTextItemCipher(logItem, viewHolder, position);
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                hideKeyboard();
                                hideVoiceButton();
                            }
                        });
                        break;

                    // Contact, warning and credit rows only start decryption in this switch; their
                    // visible text is not set here.
                    case 11: {
                        decryptTextSafely(viewHolder, logItem, position);
                    }
                    break;

                    case 12: {
                        decryptTextSafely(viewHolder, logItem, position);
                    }
                    break;

                    case 13: {
                        decryptTextSafely(viewHolder, logItem, position);
                        viewHolder.logType.setImageDrawable(getDrawable(R.drawable.icon_warning_r));
                    }
                    break;

                    case 14: {
                        // Upgrade reminders are recognised from the raw content and shown without
                        // decryption.
                        if (WarningMsg.isRemindUpgrade(logItem.getContent())) {
                            viewHolder.content.setText(context.getString(R.string.history_warning_upgrade));
                        } else {
                            decryptTextSafely(viewHolder, logItem, position);
                        }
                        viewHolder.logType.setImageDrawable(getDrawable(R.drawable.icon_warning_r));
                    }
                    break;

                    case 15: {
                        decryptTextSafely(viewHolder, logItem, position);
                    }
                    break;

                    case 16: {
                        decryptTextSafely(viewHolder, logItem, position);
                    }
                    break;

                    case 18: {
                        // Only the last read acknowledgement is shown
                        long lastAckItemId = 0;
                        // Scans the whole list for the read acknowledgement latest in list order,
                        // so only that row's container is visible: with acknowledgements 4 and 9
                        // listed in that order, the row for 9 shows and the row for 4 collapses.
                        for (LogItem tmpItem : mLogList) {
                            if (tmpItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                                lastAckItemId = tmpItem.getId();
                            }
                        }
                        viewHolder.borderContainer.setVisibility(View.GONE);
                        AppLogger.logDebugFormat(TAG, "tag.position, %d, last_ack = %d", viewHolder.lastPosition, lastAckItemId);
                        if (logItem.getId() == lastAckItemId) {
                            viewHolder.borderContainer.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    default:
                        break;
                }
                if (viewHolder.date != null) {
                    // Miss-call times are in seconds and creation times in milliseconds, so the
                    // former is multiplied by 1000: 120 becomes 120000.
                    long readableTime = logItem.getCreatedDatetime();
                    if (logItem.getMissCallTime() != 0L) {
                        readableTime = logItem.getMissCallTime() * 1000L;
                    }
                    String timeString = WalletUtils.formatDateOrToday(readableTime, this.context);
                    viewHolder.date.setText(timeString);
                }
                if (viewHolder.time != null) {
                    long readableTime = logItem.getCreatedDatetime();
                    if (logItem.getMissCallTime() != 0L) {
                        readableTime = logItem.getMissCallTime() * 1000L;
                    }

                    String timeString = WalletUtils.formatTimeHourMinute(readableTime);
                    viewHolder.time.setText(timeString);
                }
                // Send failure mark: status 3 shows it, status 2 hides it, and otherwise a "file
                // send" row no longer pending in memory shows it.
                if (viewHolder.sentFail != null) {
                    if (logItem.getReadStatus() == 3) {
                        viewHolder.sentFail.setVisibility(View.VISIBLE);
                    } else if (logItem.getReadStatus() == 2) {
                        viewHolder.sentFail.setVisibility(View.INVISIBLE);
                    } else {
                        if ("file send".equals(logItem.getSubtype())) {
                            if (!LogItem.isInMemoryPending(logItem)) {
                                viewHolder.sentFail.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.sentFail.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            viewHolder.sentFail.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Receive failure mark: shown for status 5, or for a "file receiving" row no
                // longer pending in memory.
                if (viewHolder.receivedFail != null) {
                    if (logItem.getReadStatus() == 5) {
                        viewHolder.receivedFail.setVisibility(View.VISIBLE);
                    } else {
                        if ("file receiving".equals(logItem.getSubtype())) {
                            if (!LogItem.isInMemoryPending(logItem)) {
                                viewHolder.receivedFail.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.receivedFail.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            viewHolder.receivedFail.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Statuses 3 and 2 hide the send progress, pending items show it, and status 4
                // hides it and shows the failure mark; in other cases the bar keeps the visibility
                // of the recycled view.
                if (viewHolder.sendProgress != null) {
                    if (logItem.getReadStatus() == 3) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (logItem.getReadStatus() == 2) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    } else {
                        if (LogItem.isInMemoryPending(logItem)) {
                            viewHolder.sendProgress.setVisibility(View.VISIBLE);
                        } else if (logItem.getReadStatus() == 4) {
                            viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                            if (viewHolder.sentFail != null) {
                                viewHolder.sentFail.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                // Receive progress shows only for a "file receiving" row still pending in memory.
                if (viewHolder.receiveProgress != null) {
                    if ("file receiving".equals(logItem.getSubtype())) {
                        if (LogItem.isInMemoryPending(logItem)) {
                            viewHolder.receiveProgress.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.receiveProgress.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        viewHolder.receiveProgress.setVisibility(View.INVISIBLE);
                    }
                }
                // Saved after binding, so the next bind of this holder can tell whether its
                // position changed.
                viewHolder.lastPosition = position;
                // This replaces the listeners set in the text cases above with the same keyboard
                // and microphone closing.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        hideVoiceButton();
                    }
                });
                // Taps on the bubble carry the row's action. The listener captures this bind's
                // position and logItem and is replaced on every rebind, so it matches the row
                // currently shown.
                viewHolder.borderContainer.setOnClickListener((v) -> {
                    if (mPeerContact != null)
                        NotificationHelper.getInstance(context).cancelUserNotificationOnR2(mPeerContact.getEmail());

                    // The adapter position minus one is the mLogList index; the range check below
                    // rejects the header and positions beyond the list.
                    final int position2 = position - 1;
                    Object[] objects = new Object[1];
                    objects[0] = position2;
                    AppLogger.logDebugFormat(TAG, "onClick: position = %d", objects);
                    if (isFinishing()) {
                        AppLogger.logWarn(TAG, "activity is finishing");
                        return;
                    }
                    if ((position2 >= 0) && (position2 < mLogList.size())) {
                        mLogItemSelectedIndex = position2;
                        LogItem selectedLogItem = mLogList.get(position2);
                        if (selectedLogItem == null) {
                            AppLogger.logErrorFormat(TAG, "item is null", position2);
                            return;
                        }

                        // Every bubble action, opening files included, requires SwitchboardManager
                        // to be idle (state 0), and personal mode also requires a peer contact;
                        // group mode continues with a null target contact.
                        SwitchboardManager sbm = SwitchboardManager.getInstance(R2DropHistoryActivity.this);
                        int currentState = sbm.getCallingState();
                        if (currentState != 0) {
                            AppLogger.logWarn(TAG, "only work in idle mode");
                            return;
                        }

                        ContactShortcut targetContact = mPeerContact;
                        if (mChatMode != 2) {
                            if (targetContact == null) {
                                AppLogger.logError(TAG, "target contact should not be null");
                                return;
                            }
                        }

                        AppLogger.logDebugFormatIfEnabled(TAG, "target contact uid = %s",
                                selectedLogItem.getTargetId());
                        switch (selectedLogItem.getSubtype()) {
                            case "file receiving": {
                                AppLogger.logWarn(TAG, "LOG_SUB_TYPE_FILE_RECEIVING");
                                AppLogger.logWarnIfEnabled(TAG, "LOG_SUB_TYPE_FILE_RECEIVING onclick, path=" + selectedLogItem.getFilePath());
                            }
                            break;

                            case "file send":
                            case "file sent": {
                                // Images, PDFs and office documents need their link file to exist
                                // before openFile runs; other types are opened directly.
                                String extension = FileUtils.getFileMimeType(selectedLogItem.getFilePath());
                                if (extension.contains("image") || extension.contains("pdf") || extension.contains("office")) {
                                    String image = FileUtils.createLinkFilePath(R2DropHistoryActivity.this.getBaseContext(), selectedLogItem.getFilePath(), mTargetID);
                                    File file = new File(image);
                                    if (file.exists()) {
                                        String logItemFileAbsolutePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                                        openFile(logItemFileAbsolutePath);
                                    } else {
                                        AppLogger.logWarn(TAG, "LOG_SUB_TYPE_FILE_SENT: linkFile does not exist");
                                        showMessageById(R.string.file_no_exist, true);
                                    }
                                } else {
                                    String logItemFileAbsolutePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                                    openFile(logItemFileAbsolutePath);
                                }
                            }
                            break;

                            case "file received": {
                                String logItemFileAbsolutePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                                openFile(logItemFileAbsolutePath);
                            }
                            break;

                            case "text_sent":
                            case "text_received": {
                                // Text taps store the row and holder and post decryptRunable,
                                // removing any still pending post first so at most one toggle is
                                // queued.
                                mLogItem = logItem;
                                clickedHolder = viewHolder;
                                handler.removeCallbacks(decryptRunable);
                                handler.post(decryptRunable);
                            }
                            break;

                            case "credits sent": {
                                // The credit dialog opens only while the transfer waits (status 1)
                                // and the log's read status is not 102, 103 or 104. mLogItem and
                                // mCreditTransferItem keep what respondToCreditTransfer needs, and
                                // the dialog receives the formatted amount with its currency label
                                // and the peer's username, packed as JSON.
                                mCreditTransferItem = new CreditTransferItem(viewHolder.maskedText);
                                if (mCreditTransferItem.status == 1
                                        && logItem.getReadStatus() != 102
                                        && logItem.getReadStatus() != 103
                                        && logItem.getReadStatus() != 104) {
                                    mLogItem = logItem;
                                    String currencyString = "USDT";
                                    // The label is the xcoin_name string for the "X Point" coin
                                    // and USDT for any other coin.
                                    if ("X Point".equalsIgnoreCase(mCreditTransferItem.coin_name)) {
                                        currencyString = R2DropHistoryActivity.this.getString(R.string.xcoin_name);
                                    }
                                    CreditDialogExraInfo creditDialogExraInfo = new CreditDialogExraInfo(WalletUtils.formatAmountForCurrency(
                                            mCreditTransferItem.coin_name, mCreditTransferItem.credit) + " " + currencyString,
                                            mPeerContact.getUsername());
                                    mCreditDialogHelper.dismissDialog();
                                    mCreditDialogHelper.showDialog(5, 28, creditDialogExraInfo.creditDialogExraInfoJsonObjectToJsonString(), mCreditResponseCallback);
                                }
                            }
                            break;

                            case "call out":
                            case "call in": {
                                // Call rows open the call dialog when all phone and record
                                // permissions are held; otherwise the request uses 1110, and
                                // onRequestPermissionsResult continues from mLogItemSelectedIndex.
                                String[] permissionList = Constants.PHONE_RECORD_PERMISSIONS_LIST;
                                if (checkSelfGroupPermission(permissionList)) {
                                    sbm.showContactMakeCallDialog(targetContact, true);
                                } else {
                                    requestGroupPermissionAndStart(permissionList, 1110);
                                }
                            }
                            break;

                            case "contact_sent": {
                                // Sent contacts open the contact viewer and received contacts the
                                // add-request screen, both built from the JSON in maskedText.
                                ContactShortcut contactShortcut = ContactShortcut.getContactShortcutFromJson(viewHolder.maskedText);
                                ContactActivity.startViewContact(context, contactShortcut);
                            }
                            break;

                            case "contact_received": {
                                ContactShortcut contactShortcut = ContactShortcut.getContactShortcutFromJson(viewHolder.maskedText);
                                ContactActivity.startAddRequest(context, contactShortcut);
                            }
                            break;

                            default:
                                break;
                        }

                        // Every row except text rows becomes the highlighted row and triggers a
                        // redraw; a voice row also gets its icon animated when openFile has just
                        // started playback (bPlay true) and no row is yet marked as playing.
                        if (!selectedLogItem.getSubtype().equals("text_sent")
                                && !selectedLogItem.getSubtype().equals("text_received")) {
                            if (WalletUtils.getFileTypeFromPath(selectedLogItem.getFilePath()) == 4
                                    && bPlay && mVoicePlayingPosition == -1) {
                                mVoicePlayingPosition = position2;
                                mVoicePlayingPath = selectedLogItem.getFilePath();
                                ImageView logType = (ImageView) v.findViewById(R.id.logType);
                                mVoiceAnimation = createVoiceAnimation();
                                logType.setAnimation(mVoiceAnimation);
                            }
                            highLightTimeStamp = selectedLogItem.getCreatedDatetime();
                            mLogAdapter.notifyDataSetChanged();
                            return;
                        }
                        AppLogger.logWarn(TAG, "LOG_SUB_TYPE_TEXT_SENT onclick");
                        return;
                    }
                    AppLogger.logError(TAG, "position is invalid");
                });
            }
            return view;
        }

        /**
         * Position 0 and positions past the end give null; position p maps to mLogList index p -
         * 1.
         */
        @Override
        public LogItem getItem(int position) {
            if ((position >= 1) && (position <= mLogList.size())) {
                return mLogList.get(position - 1);
            }

            return null;
        }

        /**
         * Ids are the positions themselves, so a row's id changes when rows are inserted above it.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Covers row kinds 0 to 18; ListView expects getItemViewType to return values below this
         * count.
         */
        @Override
        public int getViewTypeCount() {
            return 19;
        }

        /**
         * Cached subviews of one row plus per-row state: plainText and maskedText are the two
         * texts a text row switches between, showingMasked tells which one is shown, lastPosition
         * the position last bound, and imageMissing whether the media file was absent.
         */
        class ViewHolder {
            RelativeLayout borderContainer;
            ImageView playIcon;
            ImageView logType;
            TextView content;
            TextView date;
            TextView time;
            TextView groupName;
            ProgressBar sendProgress;
            ProgressBar receiveProgress;
            TextView sentFail;
            TextView receivedFail;
            View parent;
            String plainText;
            String maskedText;
            int lastPosition = -1;
            boolean showingMasked = false;
            boolean imageMissing = false;

            private ViewHolder() {
            }
        }
    }

    /**
     * Receives whole log lists for the current target from RubyLogManager, from fetches, reloads
     * and delete-all, makes each the new mLogList on the UI thread, and decides whether a read
     * acknowledgement is owed.
     */
    class LogListCallback implements OnRubyLogCallback {
        @Override
        public void onDeleteLog(LogItem logItem) {

        }

        @Override
        public void onLogList(final List logList) {
            AppLogger.logDebug(TAG, "onGetLogList()");
            if (logList == null) {
                AppLogger.logWarn(TAG, "logList is null");
                return;
            }
            if (!isFinishing()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is replaced, not merged, so rows appended by onRubyLogPosted
                        // after the fetch began stay only when the fetched list contains them.
                        mLogList.clear();
                        mLogList.addAll(logList);
                        if (mLogAdapter != null) {
                            mLogAdapter.notifyDataSetChanged();
                            // The selection lands on the row above the last: with 5 logs the count
                            // is 6 and position 4 is selected.
                            mLogListView.setSelection(mLogAdapter.getCount() - 2);
                        }
                        // An acknowledgement is owed when any item has read status 0 and is
                        // neither a read acknowledgement nor an incoming call.
                        boolean needAck = false;
                        for (LogItem logItem : mLogList) {
                            if (logItem.getReadStatus() == 0 && !logItem.getSubtype().equalsIgnoreCase("received_ack_sent")
                                    && !logItem.getSubtype().equalsIgnoreCase("call in")) {
                                needAck = true;
                            }
                        }

                        if (needAck) {
                            AppLogger.logDebug(TAG, "onGetLogList: readAndSendMessageAck()");
                            readAndSendMessageAck(mTargetID);
                            needReadAck = false;
                        }
                    }
                });

                // This check runs on the callback's thread right after posting and does not wait
                // for the runnable; while needReadAck is still set, all logs of the target are
                // marked read here without sending an acknowledgement.
                if (needReadAck) {
                    needReadAck = false;
                    RubyLogManager.getInstance(R2DropHistoryActivity.this).updateAllLogsAsReadByTargetId(mTargetID, null);
                    AppLogger.logInfo(TAG, "onGetLogList: mLogList size = " + mLogList.size());
                }
            }
        }

        @Override
        public void onPostLog(LogItem item) {
        }
    }

    /**
     * One shared callback for every fetch, so all reload paths end in LogListCallback.onLogList.
     */
    private OnRubyLogCallback mLogListCallback = new LogListCallback();

    /**
     * Handles the chat-deleted dialog (style 6, mode 32): confirming and cancelling both return to
     * MainActivity and finish. Other style and mode pairs are ignored.
     */
    private LostFoundDialogFragment.ActionListener mCreditDialogCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int style, int mode, String extra) {
            if (style == 6 && mode == 32) {
                mR2DropChatIsDeletedDialogHelper.dismissDialog();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getApplicationContext().startActivity(intent);
                finish();
            }
        }

        @Override
        public void onPick(int style, int mode, int pickedOption) {

        }

        @Override
        public void onCancel(int style, int mode) {
            if (style == 6 && mode == 32) {
                mR2DropChatIsDeletedDialogHelper.dismissDialog();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getApplicationContext().startActivity(intent);
                finish();
            }
        }
    };

    /**
     * Drives the credit dialogs of style 5. Confirm on mode 28 answers the transfer when a network
     * is available, or shows the network message and closes the dialog when not; confirm on any
     * other mode, and cancel on any mode, only closes the dialog.
     */
    private LostFoundDialogFragment.ActionListener mCreditResponseCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int style, int mode, String extra) {
            if (style == 5) {
                switch (mode) {
                    case 28: {
                        if (!WalletUtils.isNetworkAvailable(R2DropHistoryActivity.this)) {
                            showMessageById(R.string.oobe_email_sign_up_check_network, true);
                            mCreditDialogHelper.dismissDialog();
                            break;
                        }
                        respondToCreditTransfer(true);
                        mCreditDialogHelper.dismissDialog();
                        // Mode 31 is shown right after the request is made;
                        // respondToCreditTransfer's callbacks dismiss it and show 29 or 30 when
                        // the answer arrives.
                        mCreditDialogHelper.showDialog(5, 31, null, mCreditResponseCallback);
                    }
                    break;

                    case 29:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    case 30:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    case 31:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onPick(int style, int mode, int pickedOption) {

        }

        @Override
        public void onCancel(int style, int mode) {
            if (style == 5) {
                switch (mode) {
                    case 28:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    case 29:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    case 30:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    case 31:
                        mCreditDialogHelper.dismissDialog();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {

        }
    };

    /**
     * Item clicks only close the keyboard and microphone; row actions are handled by the bubble
     * listener set in getView.
     */
    private AdapterView.OnItemClickListener mLogListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            AppLogger.logDebugFormat(TAG, "LogListItemClick: position = %d, id = %d", position - 1, id);
            hideKeyboard();
            hideVoiceButton();
        }
    };

    /**
     * Leave-chat confirmation: confirm sets RESULT_OK, returns to MainActivity and finishes,
     * cancel only closes the dialog, and the two-argument confirm ignores the dialog text.
     */
    private MessageDialogFragment.DialogListener mLeaveChatDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelDialog(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onCancelButton(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            setResult(RESULT_OK);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getApplicationContext().startActivity(intent);
            finish();
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String dialogText) {
            onClickConfirmButton(tag);
        }
    };

    /**
     * Delete-all confirmation: confirm deletes every log of mTargetID and passes mLogListCallback,
     * so the list shown is replaced by whatever RubyLogManager reports afterwards.
     */
    private MessageDialogFragment.DialogListener mDeleteAllLogsDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelDialog(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override
        public void onCancelButton(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "DeleteDialog: onClickConfirmButton()");
            RubyLogManager.getInstance(R2DropHistoryActivity.this).deleteAllLogsByTargetId(mTargetID, mLogListCallback);
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String dialogText) {
            onClickConfirmButton(tag);
        }
    };

    /**
     * Buttons of the member-removed warning: confirm opens the member picker under request 1012,
     * cancel deletes the group, shows a toast and finishes.
     */
    private MessageDialogFragment.DialogListener mGroupMemberDeletedDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelDialog(String tag) {
            AppLogger.logDebug(TAG, "GroupMemberDeletedDialog: onCancelDialog()");
        }

        @Override
        public void onCancelButton(String tag) {
            AppLogger.logDebug(TAG, "GroupMemberDeletedDialog: onCancelButton()");
            GroupManager.getInstance(mContext).deleteGroup(mGroup, null);
            showMessageById(R.string.toast_group_deleted, true);
            hideDialog();
            finish();
        }

        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "GroupMemberDeletedDialog: onClickConfirmButton()");
            gotoEditGroupMember();
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String tag, String storeID) {
            onClickConfirmButton(tag);
        }
    };

    /**
     * Group menu from the edit button: renaming opens GroupActivity with action 5 under request
     * 1011, whose result refreshes the title; member editing goes through gotoEditGroupMember.
     */
    private GroupActionListener mGroupMenuListener = new GroupActionListener() {
        @Override
        public void onEditGroupName() {
            Intent intent = new Intent(mContext, GroupActivity.class);
            intent.putExtra("extra_group_item", mGroup.GroupItemToJsonString());
            intent.putExtra("extra_group_action", 5);
            startActivityForResult(intent, 1011);
        }

        @Override
        public void onEditGroupMembers() {
            gotoEditGroupMember();
        }
    };

    /**
     * Playback events from VoicePlayer: stop and error both clear bPlay and the playing position
     * and stop the blinking; onComplete only logs.
     */
    private PlayerCallback mPlayerCallback = new PlayerCallback() {
        @Override
        public void onStop() {
            Log.i(TAG, "onPlayerStop");
            bPlay = false;
            mVoicePlayingPosition = -1;
            resetVoicePlayback();
        }

        @Override
        public void onComplete() {
            Log.i(TAG, "onPlayerStart");
        }

        @Override
        public void onError(int error, String reason) {
            Log.w(TAG, "onPlayerError: error = " + error + ", reason = " + reason);
            bPlay = false;
            mVoicePlayingPosition = -1;
            resetVoicePlayback();
        }
    };

    /**
     * Stops the blinking icon and forgets which clip plays. It returns without clearing anything
     * when no animation has been created yet, so mVoicePlayingPath keeps its value in that case.
     */
    private void resetVoicePlayback() {
        if (mVoiceAnimation == null) {
            return;
        }
        mVoicePlayingPosition = -1;
        mVoicePlayingPath = "";
        mVoiceAnimation.reset();
        mVoiceAnimation.cancel();
    }
}
