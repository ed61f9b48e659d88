package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Resp;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import util.AppLogger;

import app.notification.NotificationHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import callback.EncryptCallback3;

import org.json.JSONException;
import org.json.JSONObject;

import crypto.FileCryptoManager;
import viewholder.LogItemViewHolder;
import app.util.JsonHelper;
import app.util.WalletUtils;

/**
 * Chat history screen for a single contact or a group. It sends text, credit transfers and swap
 * NFT transfers, and handles taps on secure-file log entries.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG9 = AppLogger.getTagPrefix() + "HistoryActivity";
    ListView listView;
    TextView replyHintText;
    RelativeLayout replyHintContainer;
    private ImageView modeIcon;
    private boolean autoDeleteEnabled;
    private final List<LogItem> logItems;
    private String filterText;
    private R2SwapNFTTransferItem swapNftItem;

    private boolean decryptedMode;

    private int mode;
    private String targetId;
    private ContactShortcut shortcut;
    private GroupItem groupItem;

    private Context context;
    private LinearLayout backgroundLayout;

    private ContactHistoryAdapter adapter;
    private EditText inputEditText;

    private boolean isR9Support;

    private String replyMessageId;
    private LogItem logItem;
    private LogItem highlightedLogItem;
    private CreditTransferItem creditTransferItem;
    private ContactShortcut contactShortcut;
    private String highlightText;

    private int playingPosition;
    private String animatedFilePath;

    private Animation animation;
    private Activity activity;

    /**
     * Encrypts the signed-up user's contact card for two recipients, the user and this contact.
     * The finished acknowledgement is then handed to VoipService to be sent.
     */
    private void sendMessageAck() {
        AppLogger.logDebug(TAG9, "sendMessageAck()");
        ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        String json = signUpContact.getContactShortcutJsonString();
        List<String> targetUids = new ArrayList<>();
        List<byte[]> targetUserPublicKeys = new ArrayList<>();

        // targetUids and targetUserPublicKeys are parallel lists, so a uid and its public key must
        // be added at the same index. The user goes first, then the contact.
        targetUids.add(signUpContact.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        targetUids.add(contactShortcut.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance(this).encryptTextWithKeys(json, targetUids, targetUserPublicKeys, new EncryptCallback3() {
            @Override
            public void onFailed(int err, String reason) {
                Log.w(TAG9, "onFailed: error = " + err + ", reason = " + reason);
            }

            @Override
            public void onTextEncrypted(String encryptedText, String hashValue, String keyValue, String ivValue) {
                // This runs in the encryption callback. Nothing is sent if encryption fails,
                // because onFailed only logs.
                AppLogger.logDebug(TAG9, "sendMessageAck: onTextEncrypted()");

                JSONObject json = new JSONObject();
                try {
                    json.put("cmd", "ext_messages_received_ack");
                    json.put("text", encryptedText);
                    json.put("inputString", "Received Ack");

                    JsonHelper.putObject(json, "messageId", "messageId");
                    json.put("from", signUpContact.getSipAccount());

                    if (isR9Support) {
                        json.put("bSentForSupporter", true);
                    }

                    Intent serviceIntent = new Intent("voip_send_text");
                    serviceIntent.putExtra("account", contactShortcut.getSipAccount());
                    serviceIntent.putExtra("send_text", json.toString());
                    serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                    startService(serviceIntent);
                } catch (JSONException e) {
                    Log.w(TAG9, Log.getStackTraceString(e));
                }
            }
        });
    }



    /**
     * Stores the swap NFT log first and sends the push only from onPostLog. That way the outgoing
     * message carries the messageId of the stored log.
     */
    private void addTransferR2SwapNFTItemLogAndSendPush(final ContactShortcut mine, final ContactShortcut targetC, final String msg, final R2SwapNFTTransferItem transferItem) {
        AppLogger.logDebug(TAG9, "addTransferR2SwapNFTItemLogAndSendPush()");

        OnRubyLogCallback logCallback = new OnRubyLogCallback() {
            @Override
            public void onLogList(List logItems) {

            }

            @Override
            public void onPostLog(LogItem logItem) {
                AppLogger.logDebug(TAG9, "send transfer credit: logItem.id = " + logItem.getId());

                // The new log is recorded as the contact's last log before the push is sent.
                SwitchboardManager.getInstance().setLastLogToContact(logItem);

                JSONObject json = new JSONObject();
                JsonHelper.putObject(json, "cmd", "ext_d2_box_r2_swap_nft_confirmed");
                JsonHelper.putObject(json, "text", msg);

                Gson gson = new Gson();
                // The whole transfer item goes into inputString as Gson JSON. Status and
                // transaction id are also sent as separate fields.
                JsonHelper.putObject(json, "inputString", gson.toJson(transferItem));
                JsonHelper.putObject(json, "messageId", logItem.getMessageId());
                JsonHelper.putObject(json, "from", mine.getSipAccount());

                JsonHelper.putInt(json, "r2PremiumTransferStatus", transferItem.status);
                JsonHelper.putObject(json, "r2PremiumTransferTransactionId", transferItem.r2PremiumTransferTransactionId);

                JsonHelper.putBoolean(json, "bAutoDeleteLogPolicyEnabled", targetC.getAutoDeleteMsgEnable());

                if (targetC.isTypeR9Support()) {
                    JsonHelper.putBoolean(json, "bSentForSupporter", true);
                }

                Intent serviceIntent = new Intent("voip_send_r2_box_premium_transfer");
                serviceIntent.putExtra("account", targetC.getSipAccount());
                serviceIntent.putExtra("send_text", json.toString());
                // The stored log travels with the intent as JSON, so the service has the log item
                // that belongs to this message.
                serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                serviceIntent.setClass(getApplicationContext(), VoipService.class);
                startService(serviceIntent);
            }

            @Override
            public void onDeleteLog(LogItem logItem) {
                //Do nothing here
            }
        };

        RubyLogManager.getInstance().addSendR2SwapNFTLog(transferItem.coin_name, targetC.getAutoDeleteMsgEnable(), mine, targetC, msg, transferItem.r2PremiumTransferTransactionId, transferItem.status, logCallback);
    }

    /**
     * Wires the file and accept buttons for one row. This only happens for logs with subtype
     * "request_store_secure_file_send" (compared case-insensitively). Rows of any other subtype
     * keep whatever listeners they already had.
     */
    private void receiveStoreSecureFileOnClick(final LogItemViewHolder holder, final LogItem logItem, final int position) {
        AppLogger.logDebug(TAG9, "receiveStoreSecureFileOnClick()");

        String subType= logItem.getSubtype();
        if (!subType.equalsIgnoreCase("request_store_secure_file_send")) {
            AppLogger.logDebug(TAG9, "receiveStoreSecureFileOnClick, not store secure file");
            return;
        }

        if (holder.fileView != null) {
            holder.fileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item is looked up again by position when tapped, not when the listener
                    // is bound. If the lookup returns null, the tap is ignored.
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        AppLogger.logError(TAG9, "getValidatedLogItem is null");
                        return;
                    }

                    // The type comes from the log captured at bind time. Only type 2, which the
                    // code treats as media, opens anything.
                    int type = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                    if (type != 2) {                  // media files only
                        return;
                    }

                    String itemSubType = item.getSubtype();
                    switch (itemSubType) {
                        case "request_store_secure_file_send":
                            // Finds the media log among logItems through the
                            // credit-transfer-id/message-id link. Nothing opens if there is no
                            // match.
                            LogItem media_log_item = logItem.getCreditTransferIdIsMessageIdLogItem(logItem, logItems);
                            if (media_log_item != null) {
                                openLogItem(media_log_item, holder);
                            }
                            break;

                        default:

                            break;
                    }
                }
            });
        }



        if (holder.acceptView != null) {
            holder.acceptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        AppLogger.logError(TAG9, "getValidatedLogItem is null");
                        return;
                    }

                    // Accepting is ignored in mode 2, which the log message calls group mode.
                    if (mode == 2) {
                        AppLogger.logWarn(TAG9, "getValidatedLogItem: mMode == MODE_GROUP");
                        return;
                    }

                    String itemSubType = item.getSubtype();
                    switch (itemSubType) {
                        case "request_store_secure_file_send":
                            // Read status 113 or 114 ends the tap with no action. Only status 112
                            // goes on to build the paths.
                            if (logItem.getReadStatus() == 113) {
                                return;
                            } else if (logItem.getReadStatus() == 114) {
                                return;
                            } else if (logItem.getReadStatus() == 112) {
                                String logItemFileAbsolutePath = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), logItem);
                                AppLogger.logDebugFormatIfEnabled(TAG9, "accept path = %s", logItemFileAbsolutePath);

                                String fileName = WalletUtils.getFileName2(logItemFileAbsolutePath);
                                AppLogger.logDebugFormatIfEnabled(TAG9, "accept fileName = %s", fileName);

                                File sourceFile = new File(logItemFileAbsolutePath);

                                String saveToSecurePath = "";
                                int type = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                                // Type 2 goes under secretFiles/mediaFiles and every other type
                                // under secretFiles/documentsFiles. Both sit inside the app files
                                // directory and keep the source file name.
                                if (type == 2) {                  // media file
                                    saveToSecurePath = getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "mediaFiles" + File.separator + fileName;
                                } else {
                                    saveToSecurePath = getFilesDir().getPath() + File.separator + "secretFiles" + File.separator + "documentsFiles" + File.separator + fileName;
                                }

                                AppLogger.logDebugFormatIfEnabled(TAG9, "accept saveToSecurePath = %s", saveToSecurePath);
                                if (TextUtils.isEmpty(saveToSecurePath)) {
                                    AppLogger.logError(TAG9, "saveToSecurePath is empty");
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    }






    /**
     * Does nothing when no animation exists. Otherwise it marks nothing as playing: the position
     * becomes -1 and the path becomes empty.
     */
    private void resetAnimation() {
        if (animation == null)
            return;

        playingPosition = -1;
        animatedFilePath = "";
        animation.reset();
        animation.cancel();
    }


    private void sendTextOrCall() {
        AppLogger.logDebug(TAG9, "sendTextOrCall()");
        // The same button sends or calls. Non-empty input is sent as text, and an empty box starts
        // a call to the contact instead.
        String inputString = this.inputEditText.getText().toString();
        if (inputString.length() > 0) {
            // The box is cleared before the send starts. The input is already captured in
            // inputString, so a failed send does not restore the text.
            this.inputEditText.getText().clear();
            sendText(getTargetContactList2(), inputString, 0);
            return;
        }
        if (contactShortcut == null) {
            return;
        }
        Log.i(TAG9, "buttonCallSend clicked, call contact=" + contactShortcut.getEmail());

        // The call is blocked only if an expiry record exists and reports expired. With no record,
        // the call goes ahead.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            boolean expired = expiredTimeInfo.isExpired(true);
            if (expired) {
                showDialog2(createExpiredR2CallDialog(this));
                return;
            }
        }

        SwitchboardManager.getInstance(this).showContactMakeCallDialog(contactShortcut, true);
    }

    /**
     * Cancels the pending swap NFT transfer on the server. Does nothing when no swap item is set.
     */
    private void cancelTransferR2SwapNFT() {
        AppLogger.logDebug(TAG9, "cancelTransferR2SwapNFT()");

        if (swapNftItem == null) {
            return;
        }

        String transferTransactionId = swapNftItem.r2PremiumTransferTransactionId;

        RubyCloudApi.getInstance().transferR2SwapNFTCancelV2(transferTransactionId, new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object resp) {
                handleCancelResponse((R2TZSwapCancelV2Resp) resp);
            }

            private void handleCancelResponse(R2TZSwapCancelV2Resp transferResp) {
                AppLogger.logDebug(TAG9, "transferR2SwapNFTCancelV2: onSucceeded()");

                Gson gson = new Gson();
                AppLogger.logDebugIfEnabled(TAG9, "transferR2SwapNFTCancelV2 = " + gson.toJson(transferResp));

                // The log is updated through a copy of logItem with read status 104. The field
                // itself is not modified, and no completion callback is passed.
                LogItem newLogItem = new LogItem(logItem);
                newLogItem.setReadStatus(104);

                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(newLogItem, null);
            }

            @Override
            public void onFailed(RestfulError mError) {
                AppLogger.logError(TAG9, "transferR2SwapNFTCancelV2: onFailed()");
                RestfulError.safeLog(mError);
                // The error code is stored and a dialog shown only when an error object is
                // present. A null error is just logged.
                if (mError != null) {
                    swapNftItem.errorCode = mError.getErrorCode();
                    showDialog2(getGenericFailDialog2(mError, getString(R.string.dialog_title_r2_swap), getString(R.string.dialog_message_r2_swap_fail, mError.getErrorCode())));
                }
            }
        });
    }


    private void sendText(List targetContactList, String inputString, int peerChatType) {
        AppLogger.logDebug(TAG9, "sentText(), mReplyMsgID = " + filterText);

        // Round-tripping groupItem through Gson gives the message its own group object, separate
        // from the field. A null groupItem stays null.
        Gson gson = new Gson();
        String jsonString = gson.toJson(groupItem);
        GroupItem group = gson.fromJson(jsonString, GroupItem.class);

        VoipMessageInfo msgInfo = new VoipMessageInfo();
        msgInfo.autoDelete = autoDeleteEnabled;
        msgInfo.bSentForSupporter = isR9Support;
        msgInfo.decryptedMsg = decryptedMode;
        // filterText holds the id of the message being replied to. An empty value means this is
        // not a reply.
        msgInfo.replyMsg = filterText;
        msgInfo.r2Drop = false;
        msgInfo.inputString = inputString;
        msgInfo.targetContactList = targetContactList;
        msgInfo.mPeerGroup = group;
        msgInfo.bNeedAddContactsToDatabase = true;

        SendMessageManager.getInstance().sendTextMsg(msgInfo, new R2Callback.DefaultCallback() {
            @Override
            public void onFailed(Constants.FAIL_REASON reason, Object obj) {
                AppLogger.logError(TAG9, "sentText: onFailed");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Reply state is reset only when the reply container exists. Without it,
                        // filterText and the highlight are kept.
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

            @Override
            public void onStart() {
                AppLogger.logDebug(TAG9, "sentText: onStart");
            }

            @Override
            public void onSucceeded(Object obj) {
                AppLogger.logDebug(TAG9, "sentText: onSucceeded");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (replyHintContainer != null) {

                            // After a successful reply the screen switches back to encrypted mode,
                            // with the mode icon left visible.
                            if (!TextUtils.isEmpty(filterText)) {
                                setDecryptedMsgMode(false, true);
                            }

                            replyHintContainer.setVisibility(View.GONE);

                            filterText = "";

                            if (highlightedLogItem != null) {
                                highlightText = "";
                            }

                            highlightedLogItem = null;

                            if (replyHintText != null) {
                                replyHintText.setText("");
                            }


                        }
                    }
                });
            }
        });
    }

    private void cancelUserNotification() {
        Log.i(TAG9, "cancelUserNotification");

        if (contactShortcut != null) {
            NotificationHelper.getInstance(context).cancelUserNotification(contactShortcut.getEmail());
        }
    }

    /**
     * The views and the decryptedMode field change on the UI thread. Callers on other threads see
     * the new field value only after the runnable has run.
     */
    private void setDecryptedMsgMode(final boolean decryptedMode, final boolean btn) {
        AppLogger.logDebug(TAG9, "setDecryptedMsgMode()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (decryptedMode) {
                    modeIcon.setVisibility(View.VISIBLE);
                    backgroundLayout.setBackgroundColor(getColor(R.color.gray));
                    modeIcon.setImageResource(R.drawable.decrypted_mode);

                    HistoryActivity.this.decryptedMode = true;
                } else {
                    // btn keeps the icon visible in encrypted mode. Otherwise the icon is hidden
                    // but still takes up its space.
                    if (btn) {
                        modeIcon.setVisibility(View.VISIBLE);
                    } else {
                        modeIcon.setVisibility(View.INVISIBLE);
                    }

                    backgroundLayout.setBackgroundColor(getColor(R.color.holo_red_dark));
                    modeIcon.setImageResource(R.drawable.encrypted_mode);

                    HistoryActivity.this.decryptedMode = false;
                }
            }
        });
    }

    private void encryptTransferItemAndAddLog(final CreditTransferItem transferItem) {
        AppLogger.logDebug(TAG9, "encryptTransferItemAndAddLog()");

        // The copy holds only id, credit, qrcode, status and coin name. Only these fields end up
        // in the encrypted JSON and in inputString.
        final CreditTransferItem onBoardCopy = new CreditTransferItem(transferItem.id, transferItem.credit, transferItem.qrcode, transferItem.status);
        onBoardCopy.setCoinName(transferItem.coin_name);

        List<String> targetUids = new ArrayList<>();
        List<byte[]> targetUserPublicKeys = new ArrayList<>();
        final String json = onBoardCopy.creditItemToJsonString();
        final ContactShortcut signUpContact = SharedPrefManager.getInstance(this).loadSignUpContact();

        // Nothing is encrypted or sent without both the signed-up user and the contact. The method
        // returns silently.
        if (signUpContact == null || contactShortcut == null) {
            Log.w(TAG9, "NPE handle");
            return;
        }

        // Same recipient order as sendMessageAck: user first, then contact, with each uid and key
        // added at the same index.
        targetUids.add(signUpContact.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        targetUids.add(contactShortcut.getUid());
        targetUserPublicKeys.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        FileCryptoManager.getInstance(this).encryptTextWithKeys(json, targetUids, targetUserPublicKeys,
                new EncryptCallback3() {
                    @Override
                    public void onFailed(int err, String reason) {
                        Log.w(TAG9, "onFailed: error = " + err + ", reason = " + reason);
                    }

                    @Override
                    public void onTextEncrypted(final String encryptedText, String hashValue, String keyValue, String ivValue) {
                        // The message is sent only after the log is stored, so it carries the
                        // stored log's messageId.
                        OnRubyLogCallback callback = new OnRubyLogCallback() {
                            @Override
                            public void onLogList(List logItems) {

                            }

                            @Override
                            public void onPostLog(final LogItem logItem) {
                                AppLogger.logDebug(TAG9, "send transfer credit: logItem.id = " + logItem.getId());

                                SwitchboardManager.getInstance(HistoryActivity.this).setLastLogToContact(logItem);

                                JSONObject message = new JSONObject();
                                JsonHelper.putObject(message, "cmd", "ext_r2_credit_transfer");
                                JsonHelper.putObject(message, "text", encryptedText);
                                // inputString carries the plain JSON of the copy, and text carries
                                // its encrypted form.
                                JsonHelper.putObject(message, "inputString", json);
                                JsonHelper.putObject(message, "messageId", logItem.getMessageId());
                                JsonHelper.putObject(message, "from", signUpContact.getSipAccount());

                                JsonHelper.putInt(message, "creditStatus", transferItem.status);
                                JsonHelper.putObject(message, "coin_name", transferItem.coin_name);
                                JsonHelper.putObject(message, "creditTransferId", transferItem.id);

                                JsonHelper.putBoolean(message, "bAutoDeleteLogPolicyEnabled", autoDeleteEnabled);

                                // The supporter flag is set if either this screen or the contact
                                // is marked as R9 support.
                                if (isR9Support || contactShortcut.isTypeR9Support()) {
                                    JsonHelper.putBoolean(message, "bSentForSupporter", true);
                                }

                                Intent serviceIntent = new Intent("voip_send_credit_transfer");
                                serviceIntent.putExtra("account", contactShortcut.getSipAccount());
                                serviceIntent.putExtra("send_text", message.toString());
                                serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                                serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                                startService(serviceIntent);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            // The count is read before notifyDataSetChanged. The
                                            // posted scroll runs after that refresh and uses this
                                            // earlier value.
                                            final int count = adapter.getCount();

                                            // scroll to last line
                                            listView.post(new Runnable() {
                                                @Override
                                                public void run() {

                                                    AppLogger.logDebugIfEnabled(TAG9, "addTransferItemLogAndSendPush: setSelection = " + count);
                                                    listView.setSelection(count);
                                                    View v = listView.getChildAt(count);
                                                    if (v != null) {
                                                        AppLogger.logDebugIfEnabled(TAG9, "addTransferItemLogAndSendPush: requestFocus = " + count);
                                                        v.requestFocus();
                                                    }
                                                }
                                            });

                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onDeleteLog(LogItem logItem) {
                                //Do nothing here
                            }
                        };

                        // The encrypted text is stored as the log message. The push above is sent
                        // only once this call reports onPostLog.
                        RubyLogManager.getInstance(HistoryActivity.this).addSendCreditMsgLog(
                                transferItem.coin_name,
                                autoDeleteEnabled,
                                signUpContact,              // mine
                                contactShortcut,            // targetContact
                                encryptedText,
                                transferItem.id,
                                transferItem.status,
                                callback
                        );
                    }
                });
    }
}
