package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelResp;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.P2PBackUpManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import callback.EncryptCallback3;

import crypto.FileCryptoManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;

import util.AppLogger;
import app.util.ByteLengthLimitWatcher;
import app.util.JsonHelper;

import app.voice.VoicePlayer;

public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {

    static final String TAG9 = AppLogger.getTagPrefix() + "HistoryActivity";
    private int r9SupportType;
    private CreditTransferItem creditTransferItem;
    private LogItem logItem;
    private LogItem highlightedLogItem;
    private LostFoundDialogPresenter actionDispatcher;
    RelativeLayout replyHintContainer;
    TextView replyHintText;
    private VoicePlayer mAudioPlayer;
    private LinearLayout backgroundLayout;
    private ImageView decryptedModeIcon;
    private ContactShortcut mContactShortcut;
    private GroupItem mGroupItem;
    private Context context;
    private long mActivityCreateTime;
    private Activity activity;
    ListView listView;
    private HistoryAdapter adapter;
    private EditText mInputET;
    private ContactShortcut shortcut;
    private String mTargetID;
    private String contactPublicKey;
    private String address;
    private int mMode;
    private boolean r9SupportMakeCall;
    private boolean mMoreMessageRemaining;
    private boolean isAutoDeleteMsgEnable;
    private boolean decryptedMode;
    private String filterText;
    private boolean isR9SupporterChatting;
    private long mLastLogTime;
    private String pendingText;
    private int stateCode;
    private boolean pendingFlag;
    private String highlightText;
    private LostFoundDialogFragment.RequestListener logRequest;


    // Asks the peer to store a secure file
    private void requestStoreFile2(final String imgText, final String filePath) {
        AppLogger.logDebug(TAG9, "requestStoreFile()");
        final ContactShortcut selfContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        if (selfContact == null) {
            Log.e(TAG9, "requestStoreFile: selfContact is null");
            return;
        }

        // The two lists are filled in step, so index i of the UID list belongs to index i of the
        // key list. Self comes first and the contact second, so the text is encrypted for both
        // keys.
        final List<String> recipientUidList = new ArrayList<>();
        final List<byte[]> recipientKeyList = new ArrayList<>();

        recipientUidList.add(selfContact.getUid());
        recipientKeyList.add(DataUtil.hexStringToBytes(selfContact.getPublicKey()));

        recipientUidList.add(mContactShortcut.getUid());
        recipientKeyList.add(DataUtil.hexStringToBytes(mContactShortcut.getPublicKey()));

        final LogItem fileLogItem = LogItem.getLogItemFromJson(imgText);
        AppLogger.logDebugIfEnabled(TAG9, "requestStoreFile: fileLogItem = " + new Gson().toJson(fileLogItem));

        // Encryption is asynchronous. On failure only a warning is logged, and no log entry is
        // created and nothing is sent.
        FileCryptoManager.getInstance(this).encryptTextWithKeys(filePath, recipientUidList, recipientKeyList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String message) {
                Log.w(TAG9, "onFailed: error = " + error + ", reason = " + message);
            }

            @Override
            public void onTextEncrypted(final String text, String uid, String publicKey, String mdc) {
                AppLogger.logDebug(TAG9, "sendMessageAck: onTextEncrypted()");
                // The log entry is written first and the message is sent only from onPostLog. This
                // way the new entry's message ID becomes both messageId and storeRequestId in the
                // payload, while securefileMessageId keeps the ID of the original file message
                // parsed from imgText.
                RubyLogManager.getInstance(HistoryActivity.this).addRequestStoreSecureFileMsgLog(fileLogItem.getX3FileHash(), isAutoDeleteMsgEnable, selfContact, mContactShortcut, text, fileLogItem.getMessageId(), 1, new OnRubyLogCallback() {
                    @Override
                    public void onPostLog(LogItem logItem) {
                        // The file path is attached and the in-memory pending flag is cleared
                        // before the update, so the stored entry carries the local path.
                        logItem.setFilePath(filePath);
                        LogItem.setInMemoryPending(logItem, false);
                        RubyLogManager.getInstance().updateLogItem(logItem, null);
                        JSONObject result = new JSONObject();
                        try {
                            result.put("cmd", "ext_secure_file_request_store");
                            result.put("text", text);
                            result.put("inputString", fileLogItem.getFileName());
                            JsonHelper.putObject(result, "messageId", logItem.getMessageId());
                            result.put("from", selfContact.getSipAccount());
                            result.put("filePath", filePath);
                            result.put("securefileMessageId", fileLogItem.getMessageId());
                            result.put("storeRequestId", logItem.getMessageId());
                            result.put("storeRequestStatus", 1);
                            result.put("bAutoDeleteLogPolicyEnabled", isAutoDeleteMsgEnable);
                            // The flag is added only when chatting with a support contact;
                            // otherwise the key is absent from the payload.
                            if (isR9SupporterChatting || mContactShortcut.isTypeR9Support()) {
                                result.put("bSentForSupporter", true);
                            }

                            // The payload goes to VoipService as a "voip_send_text" action
                            // addressed to the contact's SIP account.
                            Intent intent = new Intent("voip_send_text");
                            intent.putExtra("account", mContactShortcut.getSipAccount());
                            intent.putExtra("send_text", result.toString());
                            intent.setClass(HistoryActivity.this, VoipService.class);
                            startService(intent);
                        } catch (JSONException e) {
                            Log.w(TAG9, Log.getStackTraceString(e));
                        }
                    }
                    @Override
                    public void onDeleteLog(LogItem logItem) {  }
                    @Override
                    public void onLogList(List logItems) {}
                });
            }
        });
    }

    /**
     * Sets up the screen for the target in the intent, and runs again when a new intent arrives.
     * The guards run in order: call state, key proxy login, then the sign-up contact. Each one
     * finishes the activity and returns before the intent is read.
     */
    private void reset(Intent intent) {
        AppLogger.logDebug(TAG9, "reset()");

        // Any of calling states 1, 2 or 3 closes this screen and hands over to the call-status
        // launcher.
        if (SwitchboardManager.getInstance().getCallingState() == 3
                || SwitchboardManager.getInstance().getCallingState() == 2
                || SwitchboardManager.getInstance().getCallingState() == 1) {
            AppLogger.logError(TAG9, "in talking state, finished HistoryActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus2();
            return;
        }

        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            AppLogger.logError(TAG9, "KeyClient is not login yet");
            finish();
            return;
        }

        // not login yet, return
        if (SharedPrefManager.getInstance(this).loadSignUpContact() == null) {
            AppLogger.logError(TAG9, "self contact is null, not login yet");
            finish();
            return;
        }

        // Keeps the previous target so the code below can tell whether this call switches to
        // another conversation.
        String originID = mTargetID;
        AppLogger.logDebugIfEnabled(TAG9, "reset: originID = " + originID);

        // A null intent keeps the previous target, mode and support fields. A missing mode extra
        // defaults to 1.
        if (intent != null) {
            mTargetID = intent.getStringExtra("HistoryActivity.TargetID");
            mMode = intent.getIntExtra("HistoryActivity.Mode", 1);
            r9SupportType = intent.getIntExtra("HistoryActivity.R9Support.Type", 0);
            r9SupportMakeCall = intent.getBooleanExtra("HistoryActivity.R9Support.Make.Call", false);

            // Only mode 3 reads a contact from the intent. The mode-3 block below uses this
            // shortcut as the peer.
            if (mMode == 3) {
                String dropContact = intent.getStringExtra("HistoryActivity.R2DropContact");
                shortcut = ContactShortcut.getContactShortcutFromJson(dropContact);
                contactPublicKey = shortcut.getPublicKey();
                address = shortcut.getEmail();
            }
        }
        // Covers both a null and an empty target ID.
        if (TextUtils.isEmpty(mTargetID)) {
            showMessageById(R.string.history_peer_not_found, true);
            finish();
            return;
        }

        // The log listener is registered only after the target has been validated.
        RubyLogManager.getInstance(this).registerRubyLogListener(this);

        AppLogger.logDebug(TAG9, "reset: mTargetID = " + mTargetID);

        // Paging restarts for the target: no last log time, and more messages assumed to remain.
        mLastLogTime = 0;
        mMoreMessageRemaining = true;

        mInputET = (EditText) findViewById(R.id.history_edit_text);
        mInputET.setBackgroundResource(R.drawable.history_edit_text_bottom_line);

        // Keyboard, reply panel, dialog and audio are torn down only when the target changes.
        // Reopening the same target leaves them as they are.
        if (!mTargetID.equals(originID)) {
            hideSearchKeyboard();
            hideReplyPanel();

            SwitchboardManager.getInstance(this).hideDialog();

            if (mAudioPlayer != null) {
                mAudioPlayer.stop();
                resetAnimation();
            }
        }

        mInputET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideReplyPanel();
                }
            }
        });

        mInputET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // In mode 1 the button shows the call icon only while the field is empty. Any text, or
            // any other mode, shows the send icon.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mInputET.getText().length() == 0) {
                    if (mMode == 1) {
                        ImageView callSendButton = (ImageView) findViewById(R.id.buttonCallSend);
                        callSendButton.setImageResource(R.drawable.button_call);
                    } else {
                        ImageView callSendButton = (ImageView) findViewById(R.id.buttonCallSend);
                        callSendButton.setImageResource(R.drawable.button_send);
                    }
                } else {
                    ImageView callSendButton = (ImageView) findViewById(R.id.buttonCallSend);
                    callSendButton.setImageResource(R.drawable.button_send);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mInputET.addTextChangedListener(new ByteLengthLimitWatcher(500));
        View actionBarHistory = findViewById(R.id.actionbar_history);
        // The screen cannot work without the action bar, so it closes here.
        if (actionBarHistory == null) {
            AppLogger.logError(TAG9, "actionbar_history is null");
            finish();
            return;
        }

        TextView t = (TextView) actionBarHistory.findViewById(R.id.title);
        t.setTextColor(this.getColor(R.color.white));
        t.setOnClickListener(this);

        actionBarHistory.findViewById(R.id.back).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.title).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.buttonFile).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.buttonSwap).setOnClickListener(this);
        actionBarHistory.findViewById(R.id.fire_off).setVisibility(View.GONE);
        actionBarHistory.findViewById(R.id.fire_on).setVisibility(View.GONE);

        AppCompatImageView groupEdit = (AppCompatImageView) actionBarHistory.findViewById(R.id.buttonGroupEdit);
        groupEdit.setVisibility(View.GONE);
        AppCompatImageView groupNFC = (AppCompatImageView) actionBarHistory.findViewById(R.id.buttonGroupNFC);
        AppCompatImageView groupIcon = (AppCompatImageView) actionBarHistory.findViewById(R.id.buttonGroupX3);
        AppCompatImageView back = (AppCompatImageView) actionBarHistory.findViewById(R.id.back);

        // Modes 2 and 3 get the group colour and the blue back arrow. Outside them, the swap
        // button is shown only when X3 is not supported.
        if (mMode == 2 || mMode == 3) {
            back.setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
            back.setImageDrawable(getDrawable(R.drawable.back_blue));
        } else {
            if (!SharedPrefManager.getInstance().isX3Support()) {
                actionBarHistory.findViewById(R.id.buttonSwap).setVisibility(View.VISIBLE);
            }
            back.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
        }
        View historyButtons = findViewById(R.id.historyButtons);

        if (historyButtons != null) {
            historyButtons.findViewById(R.id.buttonVoice).setOnClickListener(this);
            ImageView callSendButton = (ImageView) historyButtons.findViewById(R.id.buttonCallSend);
            callSendButton.setOnClickListener(this);

            if (mInputET != null) {
                if (mInputET.getText().length() == 0) {
                    callSendButton.setImageResource(R.drawable.button_call);
                } else {
                    callSendButton.setImageResource(R.drawable.button_send);
                }
            }

            // Modes 2 and 3 override the icon chosen above and always show send.
            if (mMode == 2 || mMode == 3) {
                callSendButton.setImageResource(R.drawable.button_send);
                historyButtons.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
            } else {
                historyButtons.setBackgroundColor(getResources().getColor(R.color.holo_red_dark));
            }

            backgroundLayout = (LinearLayout) findViewById(R.id.callSendLayout);
            decryptedModeIcon = (ImageView) findViewById(R.id.decrypted_mode);
            decryptedModeIcon.setOnClickListener(this);
            decryptedModeIcon.bringToFront();

            // Decrypted mode is switched off on every reset. Its icon is visible only outside
            // modes 2 and 3.
            this.decryptedMode = false;
            if (mMode == 2 || mMode == 3) {
                backgroundLayout.setBackgroundColor(getResources().getColor(R.color.status_bar_background_group));
                decryptedModeIcon.setVisibility(View.INVISIBLE);
            } else {
                backgroundLayout.setBackgroundColor(getColor(R.color.holo_red_dark));
                decryptedModeIcon.setImageResource(R.drawable.encrypted_mode);
                decryptedModeIcon.setVisibility(View.VISIBLE);
            }
        }

        // A missing contact shows a message and calls finish(), but no return follows, so the log
        // query below still runs.
        if (mMode == 1) {
            mGroupItem = null;
            mContactShortcut = SwitchboardManager.getInstance(this).getContactFromMap(mTargetID);

            if (mContactShortcut != null) {
                AppLogger.logDebugFormat(TAG9, "reset: contact app platform = %s, app version = %s", mContactShortcut.getAppPlatform(), mContactShortcut.getAppVersion());

                X3Manager.getInstance().showX3(true);

                // The group icon is made visible only when the contact's email is in a hash X3
                // group. Its click listener is attached either way.
                if(SwitchboardManager.getInstance().isContainHashX3Group(mContactShortcut.getEmail())) {
                    groupIcon.setVisibility(View.VISIBLE);
                }

                groupIcon.setOnClickListener(this);

                P2PBackUpManager.getInstance().initP2PBackUpList(mContactShortcut.getEmail());
                t.setText(mContactShortcut.getUsername());

                cancelUserNotification();

                actionBarHistory.findViewById(R.id.fire_on).setOnClickListener(this);
                actionBarHistory.findViewById(R.id.fire_off).setOnClickListener(this);

                // The same flag picks the fire_on or fire_off icon and is sent as
                // bAutoDeleteLogPolicyEnabled in store requests.
                isAutoDeleteMsgEnable = SwitchboardManager.getInstance().isContactAutoDelete(mContactShortcut);

                AppLogger.logDebugIfEnabled(TAG9, "reset: mAutoDeleteMsgEnable = " + isAutoDeleteMsgEnable);

                if (isAutoDeleteMsgEnable) {
                    actionBarHistory.findViewById(R.id.fire_off).setVisibility(View.GONE);
                    actionBarHistory.findViewById(R.id.fire_on).setVisibility(View.VISIBLE);
                } else {
                    actionBarHistory.findViewById(R.id.fire_on).setVisibility(View.GONE);
                    actionBarHistory.findViewById(R.id.fire_off).setVisibility(View.VISIBLE);
                }

                if (mContactShortcut.isTypeR9Support()) {
                    // change action bar color
                    t.setTextColor(this.getResources().getColor(R.color.status_bar_background_group));
                    isR9SupporterChatting = true;
                } else {
                    isR9SupporterChatting = false;
                }
            } else {
                showMessageById(R.string.history_peer_not_found, true);
                finish();
            }

            // Logs load asynchronously. The selection is logList.size(), one past the last index;
            // for example, 20 logs select position 20. It is posted to the list so it runs after
            // the adapter has laid out the rows. Focus is requested only if a child exists at that
            // index.
            RubyLogManager.getInstance(this).getAllLogsByTargetId(mTargetID, new OnRubyLogCallback() {
                @Override
                public void onLogList(final List logList) {
                    displayLogList(logList);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                final int selection = logList.size();
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppLogger.logDebugIfEnabled(TAG9, "reset: setSelection = " + selection);
                                        listView.setSelection(selection);

                                        View childAt = listView.getChildAt(selection);
                                        if (childAt != null) {
                                            AppLogger.logDebugIfEnabled(TAG9, "reset: requestFocus = " + selection);
                                            childAt.requestFocus();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }

                @Override
                public void onPostLog(LogItem logItem) {

                }

                @Override
                public void onDeleteLog(LogItem logItem) {

                }
            });

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        if (mMode == 2) {
            groupEdit.setOnClickListener(this);
            groupEdit.setVisibility(View.VISIBLE);

            mContactShortcut = null;
            // The creation time is refreshed on every group reset, not only in onCreate.
            mActivityCreateTime = System.currentTimeMillis();

            AppLogger.logDebug(TAG9, "reset: new intent mActivityCreateTime = " + mActivityCreateTime);

            mGroupItem = null;
            mGroupItem = GroupManager.getInstance(this).getGroupByIdFromMap(mTargetID);

            if (mGroupItem != null) {
                for (ContactShortcut contact : mGroupItem.getMemberContactList()) {
                    P2PBackUpManager.getInstance().initP2PBackUpList(contact.getEmail());
                }

                // The title shows the group name with its member count, for example "Team(5)" for
                // five members.
                t.setText(mGroupItem.getGroupName() + "(" + mGroupItem.getAllMemberStringArray().length + ")");

                groupEdit.setVisibility(View.VISIBLE);
                Arrays.toString(mGroupItem.getAllMemberStringArray());

                groupNFC.setVisibility(View.VISIBLE);
                groupNFC.setOnClickListener(this);

                HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                // NFC is hidden when the group has more than 8 members, or when the stored wallet
                // info parses and has a V2 address.
                if (mGroupItem.getAllMemberStringArray().length > 8 || (hdWallet != null && hdWallet.hasV2Address()))
                    groupNFC.setVisibility(View.GONE);
            } else {
                showMessageById(R.string.history_group_not_found, true);
                finish();

            }

        }
        // Mode 3 uses the contact decoded from the intent, not the switchboard map.
        if (mMode == 3) {
            mGroupItem = null;
            mContactShortcut = shortcut;

            if (mContactShortcut != null) {
                AppLogger.logDebugFormat(TAG9, "onCreate: contact app platform = %s, app version = %s", mContactShortcut.getAppPlatform(), mContactShortcut.getAppVersion());

                t.setText(mContactShortcut.getUsername());

                cancelUserNotification();
            } else {
                showMessageById(R.string.history_peer_not_found, true);
                finish();
            }
        }

        // Clears any reply hint, filter and highlight on the UI thread. highlightText is cleared
        // only when an item was highlighted.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (replyHintContainer != null) {
                    replyHintContainer.setVisibility(View.GONE);
                    filterText = "";
                    if (highlightedLogItem != null) {
                        highlightText = "";
                    }
                    highlightedLogItem = null;
                    if (replyHintText != null) {
                        replyHintText.setText("");
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Cancels the pending credit transfer and marks its log item as cancelled.
     */
    private void cancelCreditTransfer() {
        showDialog2(getProgressDialogFragment2(context, false));
        // Uses creditTransferItem and logItem as set on the activity, so both must be non-null
        // when this runs.
        RubyCloudApi.getInstance().transferR2TTokenCancel(creditTransferItem.id, new Callback.DefaultCallback<TransferR2TTokenCancelResp>() {
            @Override
            public void onSucceeded(TransferR2TTokenCancelResp response) {
                AppLogger.logDebug(TAG9, "transferR2TTokenCancel, onSucceeded");
                AppLogger.logDebugIfEnabled(TAG9, "transferR2TTokenCancel = " + new Gson().toJson(response));

                // A copy of the log item is written with read status 104. This happens on both
                // success and failure.
                LogItem logItem = new LogItem(HistoryActivity.this.logItem);
                logItem.setReadStatus(104);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog2();
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG9, "responseTransferCredit, onFailed");

                LogItem logItem = new LogItem(HistoryActivity.this.logItem);
                logItem.setReadStatus(104);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(logItem, null);

                RestfulError.safeLog(error);
                // A quota error gets the generic failure dialog with the quota message. Every
                // other error goes through the presenter's dialog with logRequest.
                if (RestfulError.isV2QuotaExceeding(error)) {
                    actionDispatcher.dismissDialog2();
                    showDialog2(getGenericFailDialog2(error, getString(R.string.xcoin_name), getString(R.string.dialog_message_v2_quota)));
                } else {
                    actionDispatcher.dismissDialog2();
                    actionDispatcher.showDialog9(5, 30, null, logRequest);
                }

                // The progress dialog is hidden on the UI thread in both outcomes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideDialog2();
                    }
                });
            }
        });
    }

}
