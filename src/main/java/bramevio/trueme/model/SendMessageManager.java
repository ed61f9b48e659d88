/*
 * Sends a text or secure-file message to each contact in a target list and reports one overall
 * result through an R2Callback. sendTextMsg encrypts the text per contact with FileCryptoManager
 * and records a send log through RubyLogManager; for contacts other than the signed-up user, it
 * then starts VoipService with a "voip_send_text" intent. sendSecureFileMsg hands each contact to
 * SecureFileManager. Both call onStart first, fail at once when no signed-up contact is stored,
 * and count replies so the final result comes when the last target has replied.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.util.DebugLog;

import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSecretFileCallback;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.service.VoipService;

import com.google.gson.Gson;

import crypto.FileCryptoManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.EncryptCallback3;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageManager {
    private static final String TAG = DebugLog.getTagPrefix() + "SendMessageManager";

    private static SendMessageManager sInstance;

    private Context mContext;

    /**
     * Holds log items sent to the user's own contact, keyed by message id; a later item with the
     * same id replaces the earlier one.
     */
    private Map<String, LogItem> mLogInGroupMap = new HashMap<>();


    /**
     * A null context is logged and throws a RuntimeException; otherwise only the application
     * context is kept, not the context that was passed in.
     */
    private SendMessageManager(final Context context) {
        if (context == null) {
            DebugLog.logError(TAG, "SendMessageManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on first call with the context from ApplicationContextHelper; later
     * calls return the stored instance.
     */
    public static SendMessageManager getInstance() {
        if (sInstance == null) {
            synchronized (SendMessageManager.class) {
                sInstance = new SendMessageManager(ApplicationContextHelper.getInstance().getContext());
            }
        }
        return sInstance;
    }

    /**
     * Parses a LogItem from JSON, sets its read status to 3 and writes it back through
     * RubyLogManager with no callback; a null or empty string does nothing.
     */
    private void updateGroupLogSendFailError(String messageInfo) {
        if (!TextUtils.isEmpty(messageInfo)) {
            Gson gson = new Gson();
            LogItem logItem = gson.fromJson(messageInfo, LogItem.class);
            logItem.setReadStatus(3);          // SEND TEXT FAILED
            DebugLog.logWarn(TAG, "updateGroupLogSendFailError logItem.id = "+logItem.getId());
            RubyLogManager.getInstance(mContext).updateLogItem(logItem, null);
        }
    }

    /**
     * Items are keyed by getMessageId(), so an item should already carry its message id when it is
     * added.
     */
    public void addGroupItemMap(LogItem item) {
        DebugLog.logDebug(TAG, "addGroupItemMap()");
        mLogInGroupMap.put(item.getMessageId(), item);
    }

    /**
     * Only logs; mLogInGroupMap is not cleared here.
     */
    public void deinit() {
        DebugLog.logDebug(TAG, "deinit()");
    }

    public void init() {
        DebugLog.logDebug(TAG, "init()");
    }

    /**
     * onStart is delivered before the signed-up contact is checked, so a caller without one sees
     * onStart followed by onFailed with SIGNUP_CONTACT_INVALID. With an empty target list the loop
     * never runs and only onStart is delivered.
     */
    public void sendSecureFileMsg(VoipMessageInfo voipMessageInfo, final R2Callback.DefaultCallback callback) {
        final List<ContactShortcut> targetContactList = voipMessageInfo.targetContactList;
        DebugLog.logDebug(TAG, "sendSecureFileMsg()");
        callback.onStart();
        final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logWarn(TAG, "sendSecureFileMsg: selfContact should not be null");
            final Constants.FAIL_REASON failReason = Constants.FAIL_REASON.SIGNUP_CONTACT_INVALID;
            callback.onFailed(failReason, null);
            return;
        }

        // Each send counts its own replies and failures against the target list size, so a send
        // started while another's replies are pending leaves that count alone.
        final int[] sendMsgCounter = {0};
        final int[] sendMsgFailedCounter = {0};
        for (int i = 0; i < targetContactList.size(); i++) {
            final ContactShortcut targetContact = targetContactList.get(i);

            // With V2 batch push, the shared VoipMessageInfo is changed in place on each pass
            // before it is handed to the send. messageDataCat2 becomes PUSH_RELAY, and the batch
            // id is UUID_START for the first target and UUID_CONT for each later one. For three
            // targets, i=0 gets UUID_START and i=1 and i=2 get UUID_CONT.
            if (SharedPrefManager.getInstance().isV2BatchPush()) {
                voipMessageInfo.messageDataCat2 = voipMessageInfo.PUSH_RELAY;
                if (i == 0) {
                    voipMessageInfo.messageDataBatchId = voipMessageInfo.UUID_START;
                }
                if (i > 0 && i < targetContactList.size()) {
                    voipMessageInfo.messageDataBatchId = voipMessageInfo.UUID_CONT;
                }
                if (i == targetContactList.size()) {
                    voipMessageInfo.messageDataBatchId = voipMessageInfo.UUID_END;
                }
            }

            SecureFileManager.getInstance().sendSecureFileV2(voipMessageInfo, targetContact, new OnSecretFileCallback() {
                @Override
                public void onSucceeded(LogItem item) {
                    // Each success counts as a reply; the returned item goes into the group map
                    // only when it is non-null and the target is the user's own contact, matched
                    // by uid.
                    sendMsgCounter[0]++;
                    if (item != null) {
                        if (targetContact.getUid().equals(selfContact.getUid())) {
                            addGroupItemMap(item);
                        }
                    }
                    // The reply that brings the count to the list size ends the send, so a success
                    // that arrives last always gives onSucceeded, even if earlier replies failed.
                    if (sendMsgCounter[0] == targetContactList.size()) {
                        callback.onSucceeded(null);
                    }

                } //onSucceeded()


                @Override
                public void onFailed(Error error) {
                    sendMsgCounter[0]++;
                    sendMsgFailedCounter[0]++;

                    // As in sendTextMsg: on the last reply, all failed gives onFailed, else onSucceeded.
                    if (sendMsgCounter[0] == targetContactList.size()) {
                        if (sendMsgFailedCounter[0] == sendMsgCounter[0]) {
                            callback.onFailed(Constants.FAIL_REASON.SEND_GROUP_MSG_ALL_FAILED, null);
                        } else {
                            callback.onSucceeded(null);
                        }
                    }
                }
            });
        } //for...
    } //sendSecureFileMsg


    /**
     * Wraps the arguments in a new VoipMessageInfo with bNeedAddContactsToDatabase set to true,
     * leaves its other fields as a new instance has them, and sends through the VoipMessageInfo
     * overload.
     */
    public void sendTextMsg(final boolean r2Drop,
                            final List<ContactShortcut> targetContactList,
                            final String inputString,
                            GroupItem mPeerGroup,
                            final R2Callback.DefaultCallback callback) {
        final VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
        voipMessageInfo.r2Drop = r2Drop;
        voipMessageInfo.targetContactList = targetContactList;
        voipMessageInfo.inputString =  inputString;
        voipMessageInfo.mPeerGroup = mPeerGroup;
        voipMessageInfo.bNeedAddContactsToDatabase = true;
        sendTextMsg(voipMessageInfo, callback);
    }

    public void sendTextMsg(final VoipMessageInfo voipMessageInfo,
                            final R2Callback.DefaultCallback callback)
    {
        // Fields are copied into finals up front so the nested callbacks capture them. The
        // exceptions are messageDataCat2 and messageDataBatchId: onPostLog reads them from
        // voipMessageInfo, so they hold whatever value the object has when the log is posted.
        final boolean bSentForSupporter = voipMessageInfo.bSentForSupporter;
        final boolean decryptedMsg      = voipMessageInfo.decryptedMsg;
        final String  replyMsg          = voipMessageInfo.replyMsg;
        final boolean autoDelete        = voipMessageInfo.autoDelete;
        final boolean r2Drop            = voipMessageInfo.r2Drop;
        final List<ContactShortcut> targetContactList = voipMessageInfo.targetContactList;
        final String inputString        = voipMessageInfo.inputString;
        final GroupItem mPeerGroup      = voipMessageInfo.mPeerGroup;
        final boolean bNeedAddContactsToDatabase = voipMessageInfo.bNeedAddContactsToDatabase;

        DebugLog.logDebugFormat(TAG, "sendTextMsg(): bNeedAddContactsToDatabase = %b", bNeedAddContactsToDatabase);

        callback.onStart();
        final ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logWarn(TAG, "sendTextMsg: selfContact should not be null");
            final Constants.FAIL_REASON failReason = Constants.FAIL_REASON.SIGNUP_CONTACT_INVALID;
            callback.onFailed(failReason, null);
            return;
        }

        // Each send counts its own replies and failures against the target list size, so a send
        // started while another's replies are pending leaves that count alone.
        final int[] sendMsgCounter = {0};
        final int[] sendMsgFailedCounter = {0};
        // Send in Loop
        for (int i = 0; i < targetContactList.size(); i++) {
            // First encrypted Text
            final ContactShortcut targetContact = targetContactList.get(i);

            if (SharedPrefManager.getInstance().isV2BatchPush()) {
                voipMessageInfo.messageDataCat2 = voipMessageInfo.PUSH_RELAY;
                if (i == 0) {
                    voipMessageInfo.messageDataBatchId = voipMessageInfo.UUID_START;
                }
                if (i > 0 && i < targetContactList.size()) {
                    voipMessageInfo.messageDataBatchId = voipMessageInfo.UUID_CONT;
                }
                if (i == targetContactList.size()) {
                    voipMessageInfo.messageDataBatchId = voipMessageInfo.UUID_END;
                }
            }

            EncryptCallback3 encryptCallback = new EncryptCallback3() {
                // A failed encryption counts both as a reply and as a failure for this target; no
                // log is recorded and nothing is sent to it.
                @Override
                public void onFailed(int error, String reason) {
                    DebugLog.logError(TAG, "sendTextMsg: encryptText onFailed(): error = "+error+", reason = "+ reason);
                    sendMsgCounter[0]++;
                    sendMsgFailedCounter[0]++;

                    // Example: with two targets, the first posts its log and the second fails
                    // here. The count is then 2 with 1 failure, so the result is onSucceeded. Had
                    // both failed, the failures would equal the count and the result would be
                    // onFailed with SEND_GROUP_MSG_ALL_FAILED.
                    if (sendMsgCounter[0] == targetContactList.size()) {
                        if (sendMsgFailedCounter[0] == sendMsgCounter[0]) {
                            final Constants.FAIL_REASON failReason = Constants.FAIL_REASON.SEND_GROUP_MSG_ALL_FAILED;
                            callback.onFailed(failReason, null);
                        } else {
                            callback.onSucceeded(null);
                        }
                    }
                }


                // The encrypted text is first recorded as a send log; the actual send and the
                // reply count happen in that log's onPostLog.
                @Override
                public void onTextEncrypted(String encrypted, String messageId, String magicString, String messageDataKey) {
                    // Callback on a message encrypted
                    DebugLog.logDebug(TAG, "sendTextMsg: encryptText onTextEncrypted()");

                    OnRubyLogCallback logCallback = new OnRubyLogCallback() {
                        @Override
                        public void onPostLog(LogItem logItem) {
                            DebugLog.logDebug(TAG, "sendTextMsg: encryptText onPostLog");
                            // For the user's own contact with a non-null log item, the item is
                            // only kept in the group map, and only when bNeedAddContactsToDatabase
                            // is set. No intent is sent to VoipService, and the last-log update in
                            // the other branch is gated by the same flag.
                            if (logItem != null && targetContact.getUid().equals(selfContact.getUid())) {
                                if (bNeedAddContactsToDatabase) {
                                    addGroupItemMap(logItem);
                                }
                            } else {
                                if (bNeedAddContactsToDatabase) {
                                    SwitchboardManager.getInstance().setLastLogToContact(logItem);
                                }

                                // The payload's cmd is ext_send_decrypted_text when decryptedMsg
                                // is set, otherwise ext_send_text; it carries both the encrypted
                                // text and the plain input string.
                                JSONObject object = new JSONObject();
                                DebugLog.logDebug(TAG, "sendTextMsg: logItem.id = "+logItem.getId());
                                Gson gson = new Gson();
                                String logJson = gson.toJson(logItem);
                                try {
                                    if (decryptedMsg) {
                                        object.put("cmd", "ext_send_decrypted_text");
                                    } else {
                                        object.put("cmd", "ext_send_text");
                                    }
                                    object.put("text", encrypted);
                                    object.put("inputString", inputString);
                                    object.put("messageDataCat2", voipMessageInfo.messageDataCat2);
                                    object.put("messageDataBatchId", voipMessageInfo.messageDataBatchId);
                                    object.put("from", selfContact.getSipAccount());
                                    object.put("groupName", logItem.getGroupName());
                                    object.put("bAutoDeleteLogPolicyEnabled", autoDelete);
                                    object.put("repliedMessageId", replyMsg);
                                    object.put("messageId", logItem.getMessageId());

                                    // The bSentForSupporter key is written only when true, so
                                    // receivers find it absent rather than false.
                                    if (bSentForSupporter) {
                                        object.put("bSentForSupporter", true);
                                    }

                                    // VoipService gets the target's SIP account, the JSON payload,
                                    // the log item as JSON and the add-contacts flag; the r2_drop
                                    // extra is added only when r2Drop is set.
                                    Intent sendIntent = new Intent("voip_send_text");
                                    sendIntent.putExtra("account", targetContact.getSipAccount());
                                    sendIntent.putExtra("send_text", object.toString());
                                    sendIntent.putExtra("log_item", logJson);
                                    sendIntent.putExtra("need add contacts to databalse", bNeedAddContactsToDatabase);

                                    if (r2Drop) {
                                        sendIntent.putExtra("r2_drop", "r2_drop_push_message");
                                    }

                                    sendIntent.setClass(mContext, VoipService.class);
                                    mContext.startService(sendIntent);
                                } catch (JSONException exception) {
                                    DebugLog.logWarn(TAG, DebugLog.getStackTraceString(exception));
                                }
                            }
                            // Reached on both branches, so every posted log counts as one reply.
                            // This path adds no failure, so a last reply arriving here always
                            // gives onSucceeded.
                            sendMsgCounter[0]++;
                            if (sendMsgCounter[0] == targetContactList.size()) {
                                callback.onSucceeded(null);
                            }
                        }

                        @Override
                        public void onDeleteLog(LogItem logItem) {
                        }

                        @Override
                        public void onLogList(List<LogItem> logs) {
                        }
                    }; //onPostLog()...

                    RubyLogManager.getInstance(mContext).addSendTextLog(decryptedMsg, replyMsg, autoDelete, selfContact, targetContact, encrypted, mPeerGroup, bNeedAddContactsToDatabase, logCallback);

                }//onTextEncrypted()

            };//EncryptCallback3 ...
            // Each target gets its own EncryptCallback3, which captures that pass's targetContact.
            FileCryptoManager.getInstance(mContext).encryptText(inputString, targetContact, selfContact, encryptCallback);
        } //for()...
    } //sendTextMsg()
}
