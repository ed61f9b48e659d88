package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmResp;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import app.util.DebugLog;
import app.util.JsonHelper;
import app.util.WalletUtils;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import crypto.FileCryptoManager;
import java.util.ArrayList;
import java.util.List;

import callback.EncryptCallback3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contact history screen that answers incoming transfer offers (credit, premium ticket, commodity
 * ticket, NFT swap) and sends the matching acks and logs back through VoipService.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {

    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";

    private ContactShortcut contactShortcut;
    private String targetId;
    private boolean isR9Support;
    private Context context;
    private Activity activity;
    private LogItem logItem;
    private LostFoundDialogPresenter actionDispatcher;
    private LostFoundDialogFragment.ActionListener logRequest;

    private String lastSentMessageId;

    private CreditTransferItem creditTransferItem;
    private R2SwapNFTTransferItem swapNftItem;
    private R2BoxPremiumTransferItem premiumTransferItem;
    private int playingPosition;
    private long autoDeleteTimestamp;

    /**
     * Cancels the premium ticket transfer. The log item is set to read status 104 on success and
     * on failure alike, so it leaves the pending state whatever the server answers.
     */
    private void cancelR2PremiumTransfer(){

        showDialog2(getProgressDialogFragment2(context, false));

        RubyCloudApi.getInstance().transferR2PremiumTicketCancel(premiumTransferItem.r2PremiumTransferTransactionId,
                new Callback.DefaultCallback<TransferR2PremiumCancelResp>() {
                    @Override
                    public void onSucceeded(TransferR2PremiumCancelResp resp) {


                        DebugLog.logDebug(TAG9, "transferR2TTokenCancel, onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG9, "transferR2TTokenCancel = " + new Gson().toJson(resp));

                        // A copy is updated and stored. The logItem field itself keeps its old
                        // status.
                        LogItem updatedItem = new LogItem(logItem);
                        updatedItem.setReadStatus(104);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                        // The dialog is hidden through runOnUiThread so this works whichever
                        // thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog2();
                            }
                        });
                    }

                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG9, "responseTransferCredit, onFailed");

                        LogItem updatedItem = new LogItem(logItem);
                        updatedItem.setReadStatus(104);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                        RestfulError.safeLog(error);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideDialog2();
                            }
                        });
                    }
                });
    }

    /**
     * Sends "accept" when isAccepted is true and "rejected" otherwise. These are the exact strings
     * passed to transferR2TTokenConfirm.
     */
    private void respondToCreditTransfer(boolean isAccepted) {

        String action = "rejected";

        if(isAccepted){
            action = "accept";
        }
        RubyCloudApi.getInstance().transferR2TTokenConfirm(action,
                creditTransferItem.id,
                new Callback.DefaultCallback<TransferR2TTokenConfirmResp>() {
                    @Override
                    public void onSucceeded(TransferR2TTokenConfirmResp resp) {

                        DebugLog.logDebug(TAG9, "responseTransferCredit, onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG9, "responseTransferCredit = " + new Gson().toJson(resp));

                        final SharedPrefManager prefManager = SharedPrefManager.getInstance(HistoryActivity.this);
                        // Loaded before the wallet request, so the nested callback updates this
                        // same object's credit point.
                        final ExpiredTimeInfo expiredTimeInfo = prefManager.loadAccountExpiredDate();

                        // Read status 102 and item status 2 are set after any successful confirm,
                        // for an accept or a reject.
                        LogItem updatedItem = new LogItem(logItem);
                        updatedItem.setReadStatus(102);
                        RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                        creditTransferItem.status = 2;
                        encryptTransferItemAndAddLog2(creditTransferItem);

                        // The wallet is refetched after the confirm so the cached wallet info and
                        // credit point match the new balance before the result dialog opens.
                        RubyCloudApi.getInstance().getMelreZaAddress(new Callback.DefaultCallback<GetMelreZaAddressResp>() {
                            @Override
                            public void onSucceeded(GetMelreZaAddressResp res) {
                                DebugLog.logDebug(TAG9, "responseTransferCredit: getMelreZaAddress.onSucceeded()");
                                DebugLog.logDebugIfEnabled(TAG9, "responseTransferCredit: getMelreZaAddress, res = " + new Gson().toJson(res));
                                if (null == res) {
                                    return;
                                }

                                HDWalletInfo hdWalletInfo = new HDWalletInfo();
                                hdWalletInfo.setUIMode(res.bind_mode, res.email, res.addresses);

                                SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);
                                // The cast drops the fraction, e.g. a balance of 12.9 becomes 12.
                                expiredTimeInfo.setCreditPoint((long) hdWalletInfo.getUSDTBalance());

                                // Stays empty when the response has no received_counts value, so
                                // dialog 29 is then shown with an empty amount.
                                String balance = "";
                                TransferR2TTokenConfirmResp.ReceivedCounts receivedCounts =
                                        resp.received_counts;
                                // The amount arrives as a decimal string plus an exponent, e.g.
                                // value "1500000" with exp 6 gives 1.5.
                                if (null != receivedCounts && !TextUtils.isEmpty(receivedCounts.value)) {
                                    // received amount is value / 10^exp
                                    double useManValue = Double.valueOf(resp.received_counts.value);
                                    double afterExp = Double.valueOf(Double.valueOf(useManValue)/Math.pow(10, resp.received_counts.exp));

                                    double initCount = 0.0;
                                    initCount += afterExp;
                                    balance = WalletUtils.formatAmount(creditTransferItem.coin_name, initCount);
                                    // Only the "X Point" coin name, compared without case, gets
                                    // the localized coin label. Every other coin is labelled USDT.
                                    if("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                                        balance = balance + " " + getString(R.string.xcoin_name);
                                    }else{
                                        balance = balance + " USDT";
                                    }
                                }

                                // Reached only after both the confirm and the wallet refresh
                                // succeed.
                                actionDispatcher.dismissDialog2();
                                actionDispatcher.showDialog9(
                                        5,
                                        29,
                                        balance, logRequest);
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG9, "responseTransferCredit: getR2WalletBalanceResp" +
                                        ".onFailed(), error = " + error.getMessage());

                                // A quota error is shown through the generic fail dialog with the
                                // quota message instead of dialog 9.
                                if(RestfulError.isV2QuotaExceeding(error)){
                                    actionDispatcher.dismissDialog2();
                                    showDialog2(getGenericFailDialog2(error, getString(R.string.xcoin_name),  getString(R.string.dialog_message_v2_quota)));
                                }else {
                                    // A failed wallet refresh, after a successful confirm, lands
                                    // on the same dialog 30 as a failed confirm.
                                    actionDispatcher.dismissDialog2();
                                    actionDispatcher.showDialog9(
                                        5,
                                        30,
                                        null, logRequest);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG9, "responseTransferCredit, onFailed");

                        RestfulError.safeLog(error);

                        if(RestfulError.isV2QuotaExceeding(error)){
                            actionDispatcher.dismissDialog2();
                            showDialog2(getGenericFailDialog2(error, getString(R.string.xcoin_name),  getString(R.string.dialog_message_v2_quota)));
                        }else {
                            actionDispatcher.dismissDialog2();
                            actionDispatcher.showDialog9(
                                5,
                                30,
                                null, logRequest);
                        }
                    }
                });
    }

    /**
     * Confirms a commodity ticket held in premiumTransferItem, sending its commodity_list_id and
     * transaction id. It does nothing when no item is set.
     */
    private void confirmR2CommodityTicket() {
        DebugLog.logDebug(TAG9, "responseTransferR2BoxCommodity()");
        if (null == premiumTransferItem) {
            return;
        }

        String session_key = premiumTransferItem.r2PremiumTransferTransactionId;
        int commodity_list_id = premiumTransferItem.commodity_list_id;
        RubyCloudApi.getInstance().transferR2CommodityTicketConfirm(commodity_list_id, session_key, new Callback.DefaultCallback<TransferR2CommodityTicketConfirmResp>() {
            @Override
            public void onSucceeded(TransferR2CommodityTicketConfirmResp res) {
                DebugLog.logDebug(TAG9, "transferR2CommodityTicketConfirm: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG9, "transferR2CommodityTicketConfirm = " + new Gson().toJson(res));

                LogItem updatedItem = new LogItem(logItem);
                updatedItem.setReadStatus(102);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                actionDispatcher.dismissDialog2();
                // The item is serialized for the dialog before its status is set to 2, so the
                // dialog JSON still carries the old status.
                actionDispatcher.showDialog9(5,
                        45, new Gson().toJson(premiumTransferItem),
                        logRequest);

                // Status 2 is set before sendBoxPremiumTransfer so the peer receives the confirmed
                // state.
                premiumTransferItem.status = 2;
                sendBoxPremiumTransfer(premiumTransferItem);

                // The "premium_d2box" broadcast tells receivers that the premium box contents
                // changed.
                Intent selectIntent = new Intent("premium_d2box");
                sendBroadcast(selectIntent);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG9, "transferR2PremiumTicketConfirm: onFailed()");

                RestfulError.safeLog(error);
                // The error code is copied onto the item before it is serialized, so the failure
                // dialog can read it.
                if (error != null) {
                    premiumTransferItem.errorCode = error.getErrorCode();
                }

                actionDispatcher.dismissDialog2();
                actionDispatcher.showDialog9(5,
                        46, new Gson().toJson(premiumTransferItem),
                        logRequest);
            }
        });
    }

    /**
     * Accepts a premium ticket transfer, then refreshes the wallet create permission if it is not
     * already cached as granted.
     */
    private void confirmR2PremiumTicket() {
        DebugLog.logDebug(TAG9, "responseTransferR2BoxPremium()");
        if (null == premiumTransferItem) {
            return;
        }

        String session_key = premiumTransferItem.r2PremiumTransferTransactionId;
        // Always sends "accept". This path has no reject branch.
        RubyCloudApi.getInstance().transferR2PremiumTicketConfirm(session_key, "accept",false, new Callback.DefaultCallback<TransferPremiumTicketConfirmResp>() {
            @Override
            public void onSucceeded(TransferPremiumTicketConfirmResp res) {
                DebugLog.logDebug(TAG9, "transferR2PremiumTicketConfirm: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG9, "transferR2PremiumTicketConfirm = " + new Gson().toJson(res));

                LogItem updatedItem = new LogItem(logItem);
                updatedItem.setReadStatus(102);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                actionDispatcher.dismissDialog2();
                actionDispatcher.showDialog9(5,
                        45, new Gson().toJson(premiumTransferItem),
                        logRequest);

                premiumTransferItem.status = 2;
                sendBoxPremiumTransfer(premiumTransferItem);

                Intent selectIntent = new Intent("premium_d2box");
                sendBroadcast(selectIntent);

                // The permission request only runs while the cached flag is false. A failure is
                // only logged and the cached roles stay as they were.
                if (!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
                    RubyCloudApi.getInstance().getMelreZaAddressCreatePermission(new Callback.DefaultCallback<GetMelreZaAddressCreatePermissionResp>() {
                        @Override
                        public void onSucceeded(GetMelreZaAddressCreatePermissionResp res) {
                            DebugLog.logDebug(TAG9, "getMelreZaAddressCreatePermission.onSucceeded()");
                            DebugLog.logDebugIfEnabled(TAG9, "getMelreZaAddressCreatePermission = " + new Gson().toJson(res));

                            // A null response leaves all three cached values unchanged.
                            if (null != res) {
                                SharedPrefManager.getInstance().setMelreZaCreatePerm(res.create_permission);
                                SharedPrefManager.getInstance().setPremiumRole(res.ever_month_redeem);
                                SharedPrefManager.getInstance().setRR2Role(res.is_RR2);
                            }
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            if (null != error) {
                                String errorMessage = error.getMessage();
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    DebugLog.logError(TAG9, "getMelreZaAddressCreatePermission.onFailed: errorMessage = " + errorMessage);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG9, "transferR2PremiumTicketConfirm: onFailed()");

                RestfulError.safeLog(error);
                if (error != null) {
                    premiumTransferItem.errorCode = error.getErrorCode();
                }

                actionDispatcher.dismissDialog2();
                actionDispatcher.showDialog9(5,
                        46, new Gson().toJson(premiumTransferItem),
                        logRequest);
            }
        });
    }

    /**
     * Confirms an NFT swap using the stored wallet device token and the swap's transaction id. It
     * does nothing when no swap item is set.
     */
    private void confirmR2SwapNft() {
        DebugLog.logDebug(TAG9, "responseTransferR2SwapNFT()");
        if (null == swapNftItem) {
            return;
        }

        String session_key = swapNftItem.r2PremiumTransferTransactionId;
        int commodity_list_id = swapNftItem.commodity_list_id;
        String device_token = SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken();
        RubyCloudApi.getInstance().transferR2SwapNFTConfirmV2(device_token, session_key, new Callback.DefaultCallback<R2TZSwapReceiverConfirmV2Resp>() {
            @Override
            public void onSucceeded(R2TZSwapReceiverConfirmV2Resp res) {
                DebugLog.logDebug(TAG9, "transferR2SwapNFTConfirmV2: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG9, "transferR2SwapNFTConfirmV2 = " + new Gson().toJson(res));

                LogItem updatedItem = new LogItem(logItem);
                // Swaps use read status 104 rather than the 102 the ticket confirms use, and both
                // outcomes set it.
                updatedItem.setReadStatus(104);
                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);

                swapNftItem.status = 2;
                sendSwapNftTransfer(swapNftItem);

                Intent selectIntent = new Intent("premium_d2box");
                sendBroadcast(selectIntent);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG9, "transferR2SwapNFTConfirmV2: onFailed()");

                RestfulError.safeLog(error);
                if (error != null) {
                    // The expired-swap dialog is shown only when an error object is present. The
                    // log status is updated in every failure.
                    swapNftItem.errorCode = error.getErrorCode();
                    showDialog2(
                            getGenericFailDialog2(null, getString(R.string.label_text_r2_swap),
                                    getString(R.string.ruby_log_d2_box_r2_swap_expired)));
                }

                LogItem updatedItem = new LogItem(logItem);
                updatedItem.setReadStatus(104);

                RubyLogManager.getInstance(HistoryActivity.this).updateLogItem(updatedItem, null);
            }
        });
    }

    /**
     * Sends an "opened" ack for messageId to the contact. The payload is our own sign-up contact
     * JSON, encrypted for both ourselves and the contact.
     */
    private void sendOpenedAck(final String messageId) {
        DebugLog.logDebug(TAG9, "sendImageMessageAck: messageId = " + messageId);

        ContactShortcut myContact = SharedPrefManager.getInstance(this).loadSignUpContact();
        final String text = myContact.getContactShortcutJsonString();
        // The uids and publicKeyList entries pair up by index, so each uid must be added together
        // with its own key.
        List<String> uids = new ArrayList<>();
        List<byte[]> publicKeyList = new ArrayList<>();
        uids.add(myContact.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(myContact.getPublicKey()));
        uids.add(contactShortcut.getUid());
        publicKeyList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));

        // When encryption fails, the failure is only logged and no ack is sent.
        FileCryptoManager.getInstance(this).encryptTextWithKeys(text, uids, publicKeyList, new EncryptCallback3() {
            @Override
            public void onTextEncrypted(String encrypted, String key1, String key2, String iv) {
                DebugLog.logDebug(TAG9, "sendImageMessageAck: onTextEncrypted()");

                JSONObject json = new JSONObject();
                try {
                    json.put("cmd", "ext_messages_opened_ack");
                    json.put("text", encrypted);
                    json.put("inputString", "Opened Ack");
                    JsonHelper.putObject(json, "messageId", messageId);
                    // "from" is our own SIP account, and the intent's "account" extra is the
                    // recipient's.
                    json.put("from", myContact.getSipAccount());

                    // bSentForSupporter is added only when isR9Support is set, and it is left out
                    // otherwise.
                    if(isR9Support){
                        json.put("bSentForSupporter", true);
                    }

                    Intent serviceIntent = new Intent("voip_send_text");
                    serviceIntent.putExtra("account",
                            contactShortcut.getSipAccount());
                    serviceIntent.putExtra("send_text", json.toString());
                    serviceIntent.setClass(HistoryActivity.this, VoipService.class);
                    startService(serviceIntent);
                } catch (JSONException e) {
                    Log.w(TAG9, Log.getStackTraceString(e));
                }
            }

            @Override
            public void onFailed(int i, String s) {
                Log.w(TAG9, "onFailed: error = " + i + ", reason = " + s);
            }
        });
    }

    /**
     * Stores the outgoing premium transfer in the log first. The push is sent only from onPostLog,
     * so it carries the stored item's messageId.
     */
    private void addR2BoxPremiumTransferLogAndPush(ContactShortcut srcContactShortcut, ContactShortcut dstContactShortcut,
                                                   final String text, final R2BoxPremiumTransferItem tranferItem) {
        DebugLog.logDebug(TAG9, "addTransferR2BoxPremiumItemLogAndSendPush()");

        // The auto-delete setting is taken from the destination contact and is passed to both the
        // log and the push payload.
        RubyLogManager.getInstance().addSendR2BoxPremiumMsgLog(
                dstContactShortcut.getAutoDeleteMsgEnable(),
                srcContactShortcut,
                dstContactShortcut,
                text,
                tranferItem.r2PremiumTransferTransactionId,
                tranferItem.status,
                new OnRubyLogCallback() {
                    // Only onPostLog acts on the stored log. The other callbacks are intentionally
                    // empty.
                    @Override
                    public void onDeleteLog(LogItem logItem) {

                    }

                    @Override
                    public void onLogList(List<LogItem> logItemList) {

                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        DebugLog.logDebug(TAG9, "send transfer credit: logItem.id = " + logItem.getId());
                        SwitchboardManager.getInstance().setLastLogToContact(logItem);

                        JSONObject json = new JSONObject();
                        JsonHelper.putObject(json, "cmd", "ext_d2_box_r2_premium_transfer");
                        JsonHelper.putObject(json,"text", text);
                        // The whole item goes out as JSON in inputString, and its status and
                        // transaction id are also sent as separate fields.
                        JsonHelper.putObject(json,"inputString",  new Gson().toJson(tranferItem));
                        JsonHelper.putObject(json,"messageId",  logItem.getMessageId());
                        JsonHelper.putObject(json,"from", srcContactShortcut.getSipAccount());
                        JsonHelper.putInt(json, "r2PremiumTransferStatus", tranferItem.status);
                        JsonHelper.putObject(json,"r2PremiumTransferTransactionId", tranferItem.r2PremiumTransferTransactionId);

                        JsonHelper.putBoolean(json,
                                "bAutoDeleteLogPolicyEnabled",
                                dstContactShortcut
                                .getAutoDeleteMsgEnable());

                        if(dstContactShortcut.isTypeR9Support()){
                            JsonHelper.putBoolean(json, "bSentForSupporter", true);
                        }

                        Intent serviceIntent = new Intent("voip_send_r2_box_premium_transfer");
                        serviceIntent.putExtra("account",
                                dstContactShortcut.getSipAccount());
                        serviceIntent.putExtra("send_text", json.toString());
                        // The stored log item goes along with the intent so the service has the
                        // same record the push refers to.
                        serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                        serviceIntent.setClass(getApplicationContext(), VoipService.class);
                        startService(serviceIntent);
                    }
                });
    }

}
