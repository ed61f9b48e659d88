/*
 * Runs three wallet coin flows: a direct transfer to a contact, a payment to a store's QR code,
 * and creating a QR code for others to redeem. A screen first calls one of the set…Info methods,
 * which replaces the single shared HDWalletTransferInfo. The matching action method then reads
 * that object, clears canTransfer to block repeat taps, calls the cloud API, and sets canTransfer
 * back on most callback paths. Progress reaches the screen as numbered messages on the info's
 * handler. For a direct transfer, a successful reply becomes a CreditTransferItem that is
 * encrypted for sender and receiver, logged, and pushed through VoipService.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.HDWalletTransferInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.toolbox.melreza.MelreZaPaymentFinishActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaTransferCoinByStoreQrcodeActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinByQRCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import util.AppLogger;
import app.util.FabricEvents;
import app.util.JsonHelper;
import app.util.WalletUtils;

import java.util.ArrayList;
import java.util.List;

import crypto.FileCryptoManager;

import callback.EncryptCallback3;

import org.json.JSONObject;

/**
 * Process-wide singleton whose one mutable transfer-info object is shared by every flow, so
 * starting a new setup discards the state of the previous one.
 */
public class HDWalletTransferManager {

    private static final String TAG = AppLogger.getTagPrefix() + "HDWalletTransferManager";

    /**
     * Created lazily by getInstance(Context); once set, any later context argument is ignored.
     */
    private static HDWalletTransferManager sInstance = null;

    private HDWalletInfo mInfo;

    /**
     * Only read and written through getCallingState and setCallingState; none of the transfer
     * flows below consult it.
     */
    private int mCallingState = 0;
    private Context mContext;
    /**
     * Null until a set…Info method runs, so transferCredit, chargeCreditByQRCode and
     * generateQrcode must be called after one of them or they fail on the first field access.
     */
    private HDWalletTransferInfo mTransferInfo;
    private HDWalletTransferManager(Context context) {
        // A null context is logged and then rejected with a RuntimeException, so no half-built
        // instance is ever stored.
        if (context == null) {
            AppLogger.logError(TAG, "HDWalletTransferManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        // The application context is kept rather than the caller's, so the long-lived singleton
        // does not hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the existing instance, or builds one from the application-wide context helper when
     * none exists yet.
     */
    public static HDWalletTransferManager getInstance() {
        return (sInstance != null) ? sInstance : getInstance(ApplicationContextHelper.getInstance().getContext());
    }

    public static HDWalletTransferManager getInstance(Context context) {
        // The instance is created only on the first call; later calls return it unchanged whatever
        // context they pass.
        if (sInstance == null) {
            synchronized(HDWalletTransferManager.class) {
                sInstance = new HDWalletTransferManager(context);
            }
        }

        return sInstance;
    }

    public int getCallingState() {return mCallingState;}
    public void setCallingState(final int callingState) {mCallingState = callingState;};


    /**
     * Setup for a direct transfer to one contact, read later by transferCredit; canTransfer must
     * be true or transferCredit returns without doing anything.
     */
    public void setTransferCoinHDWalletTransferInfo(HDWalletTransferInfo.MsgHandler handler,
                                                            final ContactShortcut receiver,
                                                            final double creditPoint,
                                                            final String notes_2fa,
                                                            final int mode,
                                                            final boolean autoDelete,
                                                            final boolean canTransfer,
                                                            boolean bSentForSupporter) {
        mTransferInfo = new HDWalletTransferInfo();
        mTransferInfo.mReceiverContact = receiver;
        mTransferInfo.mCreditPoint = creditPoint;
        mTransferInfo.mMode = mode;
        mTransferInfo.canTransfer = canTransfer;
        mTransferInfo.notes_2fa = notes_2fa;
        mTransferInfo.mAutoDelete = autoDelete;
        mTransferInfo.bSentForSupporter = bSentForSupporter;
        mTransferInfo.mHandler = handler;
    }


    /**
     * Setup for creating a redeemable QR code, read by generateQrcode; no receiver is stored
     * because the code is not addressed to anyone.
     */
    public void setTransferCoinByQRCodeHDWalletTransferInfo(HDWalletTransferInfo.MsgHandler handler,
                                                            final double creditPoint,
                                                            final String notes_2fa,
                                                            final int mode,
                                                            final boolean canTransfer) {
        mTransferInfo = new HDWalletTransferInfo();
        mTransferInfo.mCreditPoint = creditPoint;
        mTransferInfo.mMode = mode;
        mTransferInfo.canTransfer = canTransfer;
        mTransferInfo.notes_2fa = notes_2fa;
        mTransferInfo.mHandler = handler;
    }

    /**
     * melreZaQRCode must be non-null, because chargeCreditByQRCode reads its coin_name and uuid
     * without a check.
     */
    public void setMelreZaTransferCoinByStoreQrcodeActivityHDWalletTransferInfo(HDWalletTransferInfo.MsgHandler handler,
                                                            final MelreZaQRCode melreZaQRCode,
                                                            final double creditPoint,
                                                            final String sendOutNote,
                                                            final String notes_2fa,
                                                            final int mode,
                                                            final boolean canTransfer) {
        mTransferInfo = new HDWalletTransferInfo();
        mTransferInfo.mCreditPoint = creditPoint;
        mTransferInfo.melreZaQRCode = melreZaQRCode;
        mTransferInfo.mMode = mode;
        mTransferInfo.canTransfer = canTransfer;
        mTransferInfo.mSendOutNote = sendOutNote;
        mTransferInfo.notes_2fa = notes_2fa;
        mTransferInfo.mHandler = handler;
    }

    /**
     * Returns the live shared object, not a copy, so callers see the canTransfer and mMode changes
     * the flows make while a request is running.
     */
    public HDWalletTransferInfo getTransferCoinHDWalletTransferInfo() {
        return mTransferInfo;
    }


    /**
     * Second half of a direct transfer, reached only after encryption succeeds: it records the
     * send in the message log and, once the log entry exists, pushes the encrypted transfer to the
     * receiver.
     */
    private void addTransferItemLogAndSendPush(final HDWalletTransferInfo wTransferInfo,
                                               final TransferCoinActivity activity,
                                               final ContactShortcut accountsender,
                                               final ContactShortcut accountreceiver,
                                               final String cryptoText,
                                               final CreditTransferItem transferItem) {
        AppLogger.logDebug(TAG, "addTransferItemLogAndSendPush()");
        // Only onPostLog acts; the push needs the stored log item's id and message id, so it
        // cannot be sent before the log is written.
        RubyLogManager.getInstance().addSendCreditMsgLog(transferItem.coin_name, wTransferInfo.mAutoDelete , accountsender, accountreceiver,
                cryptoText, transferItem.id, transferItem.status, new OnRubyLogCallback() {
                    @Override
                    public void onLogList(List<LogItem> items) {
                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        AppLogger.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                        SwitchboardManager.getInstance().setLastLogToContact(logItem);
                        JSONObject json = new JSONObject();
                        // Payload for the receiver: the encrypted text, the sender account, the
                        // item's plain JSON, the log message id, status, coin name and transfer
                        // id, plus the auto-delete policy flag.
                        JsonHelper.putObject(json, "cmd", "ext_r2_credit_transfer");
                        JsonHelper.putObject(json, "text", cryptoText);
                        JsonHelper.putObject(json, "from", accountsender.getSipAccount());
                        JsonHelper.putObject(json, "inputString", transferItem.creditItemToJsonString());
                        JsonHelper.putObject(json, "messageId", logItem.getMessageId());
                        JsonHelper.putInt(json, "creditStatus", transferItem.status);
                        JsonHelper.putObject(json, "coin_name", transferItem.coin_name);
                        JsonHelper.putObject(json, "creditTransferId", transferItem.id);
                        JsonHelper.putBoolean(json, "bAutoDeleteLogPolicyEnabled", wTransferInfo.mAutoDelete);
                        // The supporter flag is set when either the setup requested it or the
                        // receiver is a support-type contact; otherwise the key is left out
                        // entirely.
                        if (wTransferInfo.bSentForSupporter || accountreceiver.isTypeR9Support())
                            JsonHelper.putBoolean(json, "bSentForSupporter", true);

                        // VoipService delivers the payload; the target account comes from the
                        // shared info's receiver, which is the same contact passed in as
                        // accountreceiver.
                        Intent intent = new Intent("voip_send_credit_transfer");
                        intent.putExtra("account", wTransferInfo.mReceiverContact.getSipAccount());
                        intent.putExtra("send_text", json.toString());
                        intent.putExtra("log_item", logItem.LogItemToJsonString());
                        intent.setClass(activity, VoipService.class);
                        activity.startService(intent);
                        // Message 2 tells the transfer screen that the send finished.
                        wTransferInfo.mHandler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onDeleteLog(LogItem logItem) {
                    }
                });
    }

    /**
     * Encrypts the item's JSON so both parties can read it: uids and publicKeys are parallel
     * lists, index 0 for the sender and index 1 for the receiver.
     */
    private void encryptTransferItemAndAddLog(final HDWalletTransferInfo wTransferInfo,
                                              final TransferCoinActivity activity,
                                              final CreditTransferItem transferItem) {
        AppLogger.logDebug(TAG, "encryptTransferItemAndAddLog()");
        List<String> uids = new ArrayList<String>();
        List<byte[]> publicKeys = new ArrayList<byte[]>();
        String aString = transferItem.creditItemToJsonString();
        // The sender is the signed-up account loaded from shared preferences.
        final ContactShortcut accountsender = SharedPrefManager.getInstance().loadSignUpContact();
        uids.add(accountsender.getUid());
        // Public keys are stored as hex strings and converted to raw bytes for the crypto call.
        publicKeys.add(DataUtil.hexStringToBytes(accountsender.getPublicKey()));
        uids.add(wTransferInfo.mReceiverContact.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(wTransferInfo.mReceiverContact.getPublicKey()));

        // On failure the reason is shown and message 3 ends the screen's progress state; on
        // success the ciphertext goes on to logging and push.
        FileCryptoManager.getInstance().encryptTextWithKeys(aString, uids, publicKeys, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String reason) {
                AppLogger.logWarn(TAG, "onFailed: error = " + error + ", reason = " + reason);
                activity.showMessage(reason, true);
                wTransferInfo.mHandler.sendEmptyMessage(3);
            }

            @Override
            public void onTextEncrypted(String cryptoText, String ephemeralPublicKey, String contentIv, String encryptedKey) {
                addTransferItemLogAndSendPush(wTransferInfo, activity, accountsender, wTransferInfo.mReceiverContact
                        , cryptoText, transferItem);
            }
        });
    }

    /**
     * Direct transfer: locks the info, asks the cloud to move tokens to the receiver's email, then
     * on success encrypts, logs and pushes a record of it.
     */
    public void transferCredit(final TransferCoinActivity activity) {
        AppLogger.logDebug(TAG, "transferCredit()");

        // Returns before touching canTransfer or the handler, so the screen gets no message for a
        // missing receiver.
        if (mTransferInfo.mReceiverContact == null) {
            AppLogger.logError(TAG, "transferCredit: mReceiverContact should not be null");
            return;
        }

        if (!mTransferInfo.canTransfer) {
            return;
        }
        // Lock against double submission; mode 4 and message 1 put the screen into its in-progress
        // state.
        mTransferInfo.canTransfer = Boolean.valueOf(false);
        mTransferInfo.mMode = 4;
        mTransferInfo.mHandler.sendEmptyMessage(1);
        //request API
        String coinName = "";
        String txFromOwnerAddress = "";
        // Gson returns null for a null or empty stored string, in which case coin name and source
        // address both stay empty.
        final HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo != null) {
            txFromOwnerAddress = hdWalletInfo.getOwner_USDT_Trc20_Address();
            // Bound wallet sends "USDT-trc20", otherwise "TT"; a V2 wallet overrides both, sending
            // "X Point" with an empty source address.
            coinName = hdWalletInfo.isBind() ? "USDT-trc20" : "TT";
            if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
                txFromOwnerAddress = "";
                coinName = "X Point";
            }
        }
        // Final copy so the async callback can tag the log item with the coin actually requested.
        final String coinNameValue = coinName;
        double creditPoint = mTransferInfo.mCreditPoint;

        // The amount passes through floorToCents and is labelled "USDT" whatever coin name is sent
        // alongside it.
        RubyCloudApi.getInstance().transferR2TToken(txFromOwnerAddress, mTransferInfo.notes_2fa
                , WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(creditPoint))
                , mTransferInfo.mReceiverContact.getEmail()
                , coinName
                , "transfer", new Callback.DefaultCallback<TransferR2TTokenResp>() {
                    @Override
                    public void onSucceeded(TransferR2TTokenResp res) {
                        AppLogger.logDebug(TAG, "transferCredit.onSucceeded");
                        AppLogger.logDebugIfEnabled(TAG, "transferCredit: res = " + new Gson().toJson(res));
                        if (res != null) {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(context);
                            ExpiredTimeInfo expiredTimeInfo = sharedPrefManager.loadAccountExpiredDate();

                            if (res.balance != null && !TextUtils.isEmpty(res.balance.value)) {
                                // The balance arrives as an integer string plus a decimal
                                // exponent, e.g. value "12345" with exp 2 gives 123.45; the next
                                // line truncates it to 123.
                                double aBalance = Double.valueOf(res.balance.value) / Math.pow(10, res.balance.exp);
                                expiredTimeInfo.setCreditPoint((long) (0 + aBalance));
                                // A log and push are produced only when the reply carries a
                                // transaction id; a balance without one just updates the credit
                                // point.
                                if (!TextUtils.isEmpty(res.transaction_id)) {
                                    CreditTransferItem entry = new CreditTransferItem(res.transaction_id, WalletUtils.floorToCents(mTransferInfo.mCreditPoint), "R2TToken", 1);
                                    entry.setCoinName(coinNameValue);
                                    encryptTransferItemAndAddLog(mTransferInfo, activity, entry);
                                }
                            } else if (!TextUtils.isEmpty(res.auth_id)) {
                                final String message = context
                                        .getString(R.string.transfer_credits_dialog_message_apply_for_wallet_share);
                                activity.showMessage(message, false);
                            }
                        }
                        // Unlocked as soon as the API answers, while encryption and logging may
                        // still be running asynchronously.
                        mTransferInfo.canTransfer = Boolean.valueOf(true);
                    }

                    @Override
                    public void onFailed(RestfulError e) {
                        AppLogger.logDebug(TAG, "transferCredit.onFailed");
                        // Generic failure dialog with the server error code appended in
                        // parentheses, e.g. "… (403)".
                        activity.showDialog(activity.getGenericFailAndFinishDialog(activity.getString(R.string.transfer_credits_dialog_title)
                                , activity.getString(R.string.transfer_credits_dialog_fail_message_by_not_allow_transfer)
                                        + " (" + String.valueOf(e.getErrorCode()) + ")"));
                        mTransferInfo.canTransfer = Boolean.valueOf(true);
                    }
                });
    }

    /**
     * Needs info built by setMelreZaTransferCoinByStoreQrcodeActivityHDWalletTransferInfo.
     * mAmountUnlock is passed as it stands in the transfer info, and none of the setters in this
     * class assign it.
     */
    public void chargeCreditByQRCode(final MelreZaTransferCoinByStoreQrcodeActivity activity) {
        AppLogger.logDebug(TAG, "chargeCreditByQRCode()");
        // Same lock and in-progress signal (mode 4, message 1) as transferCredit.
        if (!mTransferInfo.canTransfer) {
            return;
        }
        mTransferInfo.canTransfer = Boolean.valueOf(false);
        mTransferInfo.mMode = 4;
        mTransferInfo.mHandler.sendEmptyMessage(1);

        //request API
        String txFromOwnerAddress = "";
        // Only the source address comes from the stored wallet; the coin name comes from the
        // scanned store QR code.
        final HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo != null) {
            txFromOwnerAddress = hdWalletInfo.getOwner_USDT_Trc20_Address();
        }

        double creditPoint = mTransferInfo.mCreditPoint;
        MelreZaBalanceCounts amount = WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(creditPoint));

      // Both the raw creditPoint and the floored USDT amount are sent, along with the store's uuid
      // and the sender's note.
      RubyCloudApi.getInstance().chargeAndUnlockByQRCode(mTransferInfo.mAmountUnlock,
                mTransferInfo.melreZaQRCode.coin_name,
                txFromOwnerAddress,
                mTransferInfo.notes_2fa,
                mTransferInfo.mSendOutNote,
                mTransferInfo.melreZaQRCode.uuid,
                creditPoint, amount, new Callback.DefaultCallback<ChargeByQRCodeResponse>() {
                    @Override
                    public void onSucceeded(ChargeByQRCodeResponse res) {
                        AppLogger.logDebug(TAG, "chargeByQRCode.onSucceeded");
                        AppLogger.logDebugIfEnabled(TAG, "chargeByQRCode: res = " + new Gson().toJson(res));
                        // Records a payment-success analytics event before leaving the screen.
                        FabricEvents.melreZaPaymentSuccessEvent();
                        // The finish screen receives the store QR data and the charge reply as
                        // JSON plus the credit amount; NEW_TASK lets the start work from any
                        // context.
                        Intent intent = new Intent(activity, MelreZaPaymentFinishActivity.class);
                        intent.putExtra("MelreZaPaymentFinishActivity.Store", new Gson().toJson(mTransferInfo.melreZaQRCode));
                        intent.putExtra("MelreZaPaymentFinishActivity.Charge", new Gson().toJson(res));
                        intent.putExtra("MelreZaPaymentFinishActivity.Credit", mTransferInfo.mCreditPoint);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        // Message 3 ends the QR payment screen's progress state once the finish
                        // screen is launched.
                        mTransferInfo.mHandler.sendEmptyMessage(3);
                        mTransferInfo.canTransfer = Boolean.valueOf(true);
                    }

                    @Override
                    public void onFailed(RestfulError e) {
                        AppLogger.logDebug(TAG, "chargeByQRCode.onFailed");
                        AppLogger.logDebugIfEnabled(TAG, "chargeByQRCode: error = " + new Gson().toJson(e));
                        // Unlocked before building the dialog so the user can retry.
                        mTransferInfo.canTransfer = Boolean.valueOf(true);
                        if (e != null) {
                            String str = e.getMessage();
                            // This exact server text marks the only-one-store case and is swapped
                            // for a localized message; any other error gets a generic text with
                            // its code.
                            if (!TextUtils.isEmpty(str) && str.contains("charge-by-QRCode:err5, only 1 Store is allowed")) {
                                str = activity.getString(R.string.dialog_message_d2_wallet_charge_qr_code_fail_by_store_name_not_exist);
                                // For an "X Point" store, every "USDT" in the message is replaced
                                // with the localized coin name.
                                if ("X Point".equalsIgnoreCase(mTransferInfo.melreZaQRCode.coin_name)) {
                                    str = str.replace("USDT", activity.getString(R.string.xcoin_name));
                                }
                            } else {
                                str = activity.getString(R.string.dialog_message_d2_wallet_charge_qr_code_fail, String.valueOf(e.getErrorCode()));
                                if ("X Point".equalsIgnoreCase(mTransferInfo.melreZaQRCode.coin_name)) {
                                    str = str.replace("USDT", activity.getString(R.string.xcoin_name));
                                }
                            }
                            activity.showDialog(activity.createTransferFailDialog(activity, str));
                        } else {
                            // A null error still gets a dialog, with a fixed fallback text.
                            activity.showDialog(activity.createTransferFailDialog(activity, "error msg not found"));
                        }
                    }
                });
    }

    /**
     * Asks the cloud to create a transfer QR code and hands the result to the screen; unlike the
     * other flows it sets no mode and sends no start message.
     */
    public void generateQrcode(final TransferCoinByQRCodeActivity activity) {
        if (!mTransferInfo.canTransfer) {
            return;
        }
        mTransferInfo.canTransfer = Boolean.valueOf(false);

        //request API
        String txFromOwnerAddress = "";
        final HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo != null) {
            txFromOwnerAddress = hdWalletInfo.getOwner_USDT_Trc20_Address();
        }

        // "USDT-trc20" is chosen only when wallet info exists, is bound and has an address; e.g.
        // bound but without an address gives "TT". A V2 wallet overrides it with "X Point".
        String walletCoinName = (hdWalletInfo == null || !hdWalletInfo.isBind()  || !hdWalletInfo.hasAddress() ) 
             ? "TT" : "USDT-trc20";
        final String coinName = SharedPrefManager.getInstance().isV2WalletNotD2() ? "X Point" : walletCoinName;
        // Fixed value passed as the token's active-time duration.
        int tokenActiveTimeDuration = 43200;
        ApplicationContextHelper.getInstance().getContext();

        double creditPoint = mTransferInfo.mCreditPoint;
        MelreZaBalanceCounts amount = WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(creditPoint));

        RubyCloudApi.getInstance().r2D2TokenTransferByCreateQRCode(mTransferInfo.notes_2fa
                , amount
                , txFromOwnerAddress
                , tokenActiveTimeDuration
                , coinName
                , new Callback.DefaultCallback<CreateQRCode>() {
                    @Override
                    public void onSucceeded(CreateQRCode result) {
                        AppLogger.logDebug(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onSucceeded()");
                        AppLogger.logDebugIfEnabled(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: CreateQRCode = " + new Gson().toJson(result));

                        // A non-owner of the wallet gets the apply-for-share message and the
                        // screen closes; canTransfer stays false on this path.
                        if (WalletUtils.isSignUpContactNotOwner()) {
                            activity.showMessageById(R.string.transfer_credits_dialog_message_apply_for_wallet_share, true);
                            activity.finishIfAlive();
                            return;
                        }

                        // The chosen coin name is written into the result so the screen renders
                        // the code with the coin that was requested.
                        result.coin_name = coinName;
                        activity.generateQrCode(result);

                        mTransferInfo.canTransfer = Boolean.valueOf(true);
                    }

                    @Override
                    public void onFailed(RestfulError e) {
                        AppLogger.logError(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onFailed()");
                        mTransferInfo.canTransfer = Boolean.valueOf(true);
                        if(e != null) {
                            AppLogger.logError(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onFailed, " + e.getMessage());
                            // Message 2 carries the error code as its obj; here it goes to the QR
                            // screen's handler, not the one used by the direct transfer.
                            mTransferInfo.mHandler.sendMessage(mTransferInfo.mHandler.obtainMessage(2, Integer.valueOf(e.getErrorCode())));
                        } else {
                            // Without an error object there is no code to send, so the screen
                            // shows a fixed API-error message instead.
                            activity.showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                        }
                    }
                });
    }
}
