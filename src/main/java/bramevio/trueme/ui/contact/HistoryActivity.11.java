package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import app.util.DebugLog;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import callback.EncryptCallback3;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.FileCryptoManager;
import app.voice.PlayerCallback;
import app.voice.VoicePlayer;
import app.voice.VoiceRecorder;

/**
 * Chat history screen for a single contact or a group, with a voice-note recorder and player and
 * the dialogs used from it.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener,
        OnHistoryActivityUpdateListener, OnRubyLogListener {
    final static String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";

    /**
     * Any mode value other than this one is treated as group mode by getTargetContactList.
     */
    private final static int CONTACT_MODE              = 1;

    /**
     * Request codes passed to startActivityForResult; they must stay distinct so the returned
     * results can be told apart.
     */
    private static final int REQUEST_ADD_GROUP_MEMBER   = 1012;
    private static final int REQUEST_NFC_JOIN_GROUP     = 1021;

    /**
     * Voice states used by setVoiceMode; lastState is only ever reset to VOICE_STATE_INIT here.
     */
    private static final int VOICE_STATE_INIT     = 0;
    private static final int VOICE_STATE_RECORDED = 1;
    private static final int VOICE_STATE_HIDE     = 2;
    private static final int VOICE_STATE_PLAY     = 3;
    private static final int VOICE_STATE_PAUSE    = 4;

    ListView listView;
    private EditText inputEditText;
    TextView summaryView;
    Handler uiHandler;
    int lastState;
    int lastOffset;
    String pendingMessage;
    boolean isFirstLoad;
    private Runnable hideRunnable;
    private ImageView micIcon;
    private ImageView playButton;
    private ImageView playingIcon;
    private ImageView cancelIcon;
    private ImageView deleteIconView;
    private AnimationDrawable loadingAnimation;
    private VoiceRecorder voiceRecorder;
    private VoicePlayer audioPlayer;
    private String recordedPath;
    private boolean isPlaying;
    private int playingPosition;
    private PlayerCallback playerCallback;

    private int itemCount;

    private String targetId;
    private int mode;

    private ContactShortcut contactShortcut;
    private GroupItem groupItem;

    private Context context;
    private Activity activity;

    private final List<LogItem> logItems;

    private boolean autoDeleteEnabled;

    private boolean isR9Support;
    private String allMembersString;

    private MessageDialogFragment.DialogListener dialogListener;

    private MessageDialogFragment.DialogListener progressDialogListener;

    /**
     * The parameter shadows the field. The posted runnable reads the field, not the parameter, so
     * two calls made before it runs both apply the latest state.
     */
    private void setVoiceMode(final int lastOffset) {
        DebugLog.logDebugFormat(TAG9, "setVoiceMode(): mode = %d", lastOffset);
        this.lastOffset = lastOffset;
        // All view changes run on the UI thread, so this may be called from recorder or player
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (HistoryActivity.this.lastOffset) {
                    case VOICE_STATE_RECORDED: // recorded
                        HistoryActivity.this.micIcon.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playingIcon.setVisibility(View.GONE);
                        playButton.setImageResource(R.drawable.ic_mic_5);

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(hideRunnable);
                            isFirstLoad = false;
                        }

                        if (voiceRecorder != null) {
                            int duration = voiceRecorder.getDuration();
                            int hour = duration / 3600;
                            if (hour >= 1) {
                                // A duration of 3725 gives "01:02:05"; the hour part appears only
                                // once the duration reaches 3600.
                                pendingMessage = String.format("%02d:%02d:%02d", hour, duration / 60 % 60, duration % 60);
                            } else {
                                // Below 3600, only two fields are shown, e.g. 125 gives "02:05".
                                pendingMessage = String.format("%02d:%02d", duration / 60 % 60, duration % 60);
                            }
                            HistoryActivity.this.summaryView.setText(pendingMessage);
                        }

                        cancelIcon.setVisibility(View.VISIBLE);
                        deleteIconView.setVisibility(View.VISIBLE);

                        // Once a recording is done, lastState goes back to the initial state.
                        lastState = VOICE_STATE_INIT;
                        loadingAnimation.stop();
                        resetAnimation();
                        break;
                    case VOICE_STATE_HIDE: // hide
                        micIcon.setVisibility(View.GONE);
                        cancelIcon.setVisibility(View.VISIBLE);
                        deleteIconView.setVisibility(View.VISIBLE);

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(hideRunnable);
                            isFirstLoad = false;
                        }

                        if (!TextUtils.isEmpty(recordedPath)) {
                            audioPlayer.pause();
                            audioPlayer.replayAfterStop(recordedPath, playerCallback, isPlaying);
                        }

                        // This is the only state that starts the loading animation; every other
                        // state stops it.
                        loadingAnimation.start();
                        resetAnimation();
                        break;
                    case VOICE_STATE_PLAY: // play
                        micIcon.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                        playingIcon.setVisibility(View.GONE);
                        playButton.setImageResource(R.drawable.ic_mic_5);
                        cancelIcon.setVisibility(View.VISIBLE);
                        deleteIconView.setVisibility(View.VISIBLE);

                        if (!TextUtils.isEmpty(recordedPath)) {
                            audioPlayer.pause();
                            // Passing true only cancels the elapsed-time runnable; nothing is
                            // rescheduled.
                            updateVoicePosition(voiceRecorder.getDuration(), true);
                        }
                        loadingAnimation.stop();
                        resetAnimation();
                        break;
                    case VOICE_STATE_INIT: // init
                        // Recordings listed in preferences are deleted before that list is
                        // cleared. Reversing this order would lose the paths and leave the files
                        // behind.
                        Set<String> recordedSet = SharedPrefManager.getInstance().loadRecordedList();
                        if (recordedSet != null && !recordedSet.isEmpty()) {
                            String[] recordedStringList = recordedSet.toArray(
                                    new String[recordedSet.size()]);

                            for (int i = 0; i < recordedStringList.length; i++) {
                                // Each delete is caught on its own, so one bad path does not stop
                                // the rest from being removed.
                                try {
                                    if (!TextUtils.isEmpty(recordedStringList[i])) {
                                        new File(recordedStringList[i]).delete();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // recordedPath is emptied, so the HIDE and PLAY states skip the player
                        // until a new recording sets it.
                        voiceRecorder.stopRecording(true);
                        recordedPath = "";
                        SharedPrefManager.getInstance().cleanRecordedList();
                        // falls through: the init state also resets the voice views
                    case VOICE_STATE_PAUSE:
                        micIcon.setImageResource(R.drawable.ic_mic);
                        micIcon.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.GONE);
                        playingIcon.setVisibility(View.GONE);
                        summaryView.setText(R.string.voice_waring_text);
                        cancelIcon.setVisibility(View.INVISIBLE);
                        deleteIconView.setVisibility(View.INVISIBLE);

                        if (uiHandler != null) {
                            uiHandler.removeCallbacks(hideRunnable);
                            isFirstLoad = false;
                        }

                        // Both INIT and PAUSE end here with playback stopped and the mic shown
                        // again.
                        isPlaying = false;
                        audioPlayer.stop();
                        lastState = VOICE_STATE_INIT;
                        loadingAnimation.stop();
                        resetAnimation();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * The dialog has no cancel button, so only the confirm action reaches dialogListener.
     */
    private MessageDialogFragment getNFCExpiredFragment(Context context){
        DebugLog.logDebug(TAG9, "getNFCExpiredFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();

        messageDialogFragment.setListener(dialogListener);

        Bundle mNFCExpiredParams = new Bundle();
        mNFCExpiredParams.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        mNFCExpiredParams.putBoolean("support_description", true);
        mNFCExpiredParams.putBoolean("support_cancel_button", false);

        mNFCExpiredParams.putString("title_text",context.getString(R.string.dialog_title_no_r2_point_and_create_no_free_coffee_room_fail));
        mNFCExpiredParams.putString("description_text",context.getString(R.string.dialog_message_no_r2_point_and_create_no_free_coffee_room_fail));
        mNFCExpiredParams.putString("confirm_button_text", context.getString(R.string.ok));
        mNFCExpiredParams.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(mNFCExpiredParams);

        return messageDialogFragment;
    }

    /**
     * Encrypts the text for two recipients, the signed-in user and this contact. It then records a
     * share-contact log and hands the payload to VoipService.
     */
    private void shareContact(final String inputString) {
        List<String> uidList = new ArrayList<>();
        List<byte[]> publicKeyList = new ArrayList<>();
        final ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        // uidList and publicKeyList are parallel: the key at each index belongs to the uid at the
        // same index. The signed-in user comes first.
        uidList.add(signUpContact.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        uidList.add(contactShortcut.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance(this).encryptTextWithKeys(inputString, uidList, publicKeyList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String message) {
                // On failure, nothing is logged to history and nothing is sent.
                Log.w(TAG9, "onFailed: error = " + error + ", reason = " + message);
            }

            @Override
            public void onTextEncrypted(final String text, String uidstring, String fingerPrint, String digestAlg) {
                RubyLogManager.getInstance(HistoryActivity.this).addSendShareContactLog(autoDeleteEnabled,
                        signUpContact, contactShortcut, text, new OnRubyLogCallback() {
                            @Override
                            public void onLogList(List logItems) {

                            }

                            @Override
                            public void onPostLog(LogItem logItem) {
                                // The service is started only after the log item exists, because
                                // the serialized log item travels with the intent.
                                SwitchboardManager.getInstance(context).setLastLogToContact(logItem);
                                JSONObject json = new JSONObject();
                                DebugLog.logDebugIfEnabled(TAG9, "send text: logItem.id = " + logItem.getId());
                                Gson gson = new Gson();
                                String logItemString = gson.toJson(logItem);

                                try {
                                    json.put("cmd", "ext_share_contact");
                                    json.put("text", text);
                                    json.put("inputString", inputString);
                                    json.put("from", signUpContact.getSipAccount());
                                    json.put("bAutoDeleteLogPolicyEnabled", autoDeleteEnabled);

                                    // This flag is added only when either side supports R9;
                                    // otherwise the key is absent.
                                    if(isR9Support || contactShortcut.isTypeR9Support()) {
                                        json.put("bSentForSupporter", true);
                                    }

                                    Intent intent = new Intent("voip_send_share_contact");
                                    intent.putExtra("account", contactShortcut.getSipAccount());
                                    intent.putExtra("send_text", json.toString());
                                    intent.putExtra("log_item", logItemString);
                                    intent.setClass(HistoryActivity.this, VoipService.class);
                                    startService(intent);
                                } catch (JSONException e) {
                                    // A JSON error leaves the log item in place, but the service
                                    // is never started.
                                    Log.w(TAG9, Log.getStackTraceString(e));
                                }
                            }

                            @Override
                            public void onDeleteLog(LogItem logItem) {

                            }
                        });
            }
        });
    }

    /**
     * Returns null when context is null, so callers must check the result.
     */
    private MessageDialogFragment getProgressDialogFragment(Context context, boolean withOK) {
        DebugLog.logDebug(TAG9, "getProgressDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG9, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        // With withOK, the dialog shows loading progress and reports to dialogListener. Without
        // it, the dialog has no progress and reports to progressDialogListener.
        if(withOK){
            messageDialogFragment.setListener(dialogListener);
        }else{
            messageDialogFragment.setListener(progressDialogListener);
        }
        Bundle mProgressParams = new Bundle();
        mProgressParams.putBoolean("support_description", true);
        mProgressParams.putBoolean("support_cancel_button", true);
        mProgressParams.putBoolean("support_loading_progress", withOK);

        mProgressParams.putString("title_text",context.getString(R.string.progress_import_files_title));
        mProgressParams.putString("description_text",context.getString(R.string.progress_import_files_description));
        mProgressParams.putString("confirm_button_text", context.getString(R.string.ok));
        mProgressParams.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(mProgressParams);

        return messageDialogFragment;
    }

    /**
     * isFirstLoad records whether the elapsed-time runnable is scheduled. uiHandler must be
     * non-null here, unlike in setVoiceMode, where it is checked.
     */
    private void updateVoicePosition(final int duration, boolean stopped) {
        if (stopped) {
            uiHandler.removeCallbacks(hideRunnable);
            isFirstLoad = false;
        } else {
            // Start the elapsed-time updates right away
            hideRunnable = new ElapsedTimerTask(this, duration);
            isFirstLoad = true;
            uiHandler.postDelayed(hideRunnable, 0);
        }
    }

    /**
     * Returns null when context is null. The dialog shows only a confirm button.
     */
    private MessageDialogFragment getR9SupportNotExpiredDialogFragment(Context context){
        DebugLog.logDebug(TAG9, "getR9SupportNotExpiredDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG9, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle mParams = new Bundle();
        mParams.putBoolean("support_description", true);
        mParams.putBoolean("support_cancel_button", false);

        mParams.putString("title_text",context.getString(R.string.dialog_title_r9_supporter_non_expired_contact));
        mParams.putString("description_text",context.getString(R.string.dialog_message_r9_supporter_non_expired_contact));
        mParams.putString("confirm_button_text", context.getString(R.string.ok));
        mParams.putString("cancel_button_text", context.getString(R.string.cancel));

        messageDialogFragment.setArguments(mParams);
        return messageDialogFragment;
    }

    /**
     * Fades from full to 30% opacity over 500 ms after a 500 ms delay. It repeats forever, so it
     * keeps running until cleared or cancelled.
     */
    private Animation createVoiceAnimation() {
        DebugLog.logDebug(TAG9, "voiceAnimation() mVoicePlayingPosition = " + playingPosition);
        Animation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(500L);
        animation.setStartOffset(500L);
        animation.setRepeatCount(Animation.INFINITE);

        return animation;
    }

    private List<ContactShortcut> getTargetContactList() {
        DebugLog.logDebug(TAG9, "getTargetContactList()");
        List<ContactShortcut> contactShortcutList = new ArrayList<>();
        // Contact mode yields a one-element list. Group mode needs a non-null groupItem.
        if (mode == HistoryActivity.CONTACT_MODE) {
            contactShortcutList.add(contactShortcut);
        } else {
            contactShortcutList = groupItem.getMemberContactList();
            // Add the login contact to list.
            contactShortcutList.add(0, SharedPrefManager.getInstance(this).loadSignUpContact());
        }

        return contactShortcutList;
    }

    private void gotoEditGroupMember(){
        Log.i(TAG9, "gotoEditGroupMember");
        final SharedPrefManager pref = SharedPrefManager.getInstance(this);
        ContactShortcut myContact = pref.loadSignUpContact();

        // The title shows the group name with the member count, for example "Team(4)". It changes
        // only when allMembersString is non-empty.
        if(groupItem != null && ! TextUtils.isEmpty(allMembersString)) {
            groupItem.setAllMembersString(allMembersString);

            View ll = findViewById(R.id.actionbar_history);
            TextView tv = (TextView)ll.findViewById(R.id.title);
            tv.setText(groupItem.getGroupName() + "(" + groupItem.getMemberNumber() +")");
            tv.setTextColor(getResources().getColor(R.color.white));
        }

        Intent intent = new Intent(context, ContactPickerActivity.class);
        // An empty string is sent when no sign-up contact is stored.
        intent.putExtra("my_email", myContact != null ? myContact.getEmail() : "");
        intent.putExtra("extra_multi_mode", true);
        // groupItem is used without a null check here, so it must be set before this method is
        // called.
        intent.putExtra("extra_group_item", groupItem.GroupItemToJsonString());

        startActivityForResult(intent, REQUEST_ADD_GROUP_MEMBER);
    }

    final void gotoNfcJoinChannel(){
        // Does nothing when there is no group or its name is empty.
        if(groupItem != null && !TextUtils.isEmpty(groupItem.getGroupName())) {
            Intent intent = new Intent(getApplicationContext(), NFCExampleActivity.class);
            intent.putExtra("NFCJoinChannelAudioFragment.R2Group.Name",groupItem.getGroupName());
            intent.putExtra("NFCJoinChannelAudioFragment.R2Group.Gson",new Gson().toJson(groupItem));

            startActivityForResult(intent, REQUEST_NFC_JOIN_GROUP);
        }
    }

    /**
     * Returns true only when the input had focus and the keyboard was hidden. The list view's
     * token is used because both views share the window.
     */
    private boolean hideSoftInputIfFocused() {
        if (this.inputEditText.isFocused()) {
            InputMethodManager mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            mImm.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            this.inputEditText.clearFocus();
            return true;
        }
        return false;
    }
}
