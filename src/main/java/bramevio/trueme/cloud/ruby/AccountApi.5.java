package bramevio.trueme.cloud.ruby;
import android.text.TextUtils;
import android.util.Log;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusResponse;
import bramevio.trueme.cloud.ruby.model.PinEulaResponse;
import bramevio.trueme.cloud.ruby.model.R9Account;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferResponse;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsResponse;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountResponse;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenReceiveByQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToCreateAccountResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetAvatarResp;

import util.AppLogger;
import java.util.UUID;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Thin callback layer over the same-named overloads that return Observables. Every wrapper follows
 * one pattern: the request runs on a new thread, and its result or error is delivered on the
 * Android main thread. Stream failures go to getOnErrorHandler with a label used for logging. The
 * Subscription each chain returns is discarded, so none of these requests can be cancelled, and a
 * callback can still fire after whoever started the request has gone away.
 */
class AccountApi extends ApiBase {

    private static final String TAG = AppLogger.getTagPrefix() + "AccountApi";

    /**
     * The password is forwarded unchanged. The callback may be null, in which case the request is
     * still sent.
     */
    void processDeleteR9UserTokenAccount(String password,
                                         final Callback.DefaultCallback<DeleteR2AccountResp> callback) {
        // Schedulers.newThread() starts a new thread for each request instead of drawing from a
        // pool. Many calls in flight at once therefore mean as many threads.
        Scheduler subscribeScheduler = Schedulers.newThread();
        // Both success and error are observed on the main thread. Callbacks may update UI directly
        // but must not block.
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        processDeleteR9UserTokenAccount(password)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<DeleteR2AccountResp>() {
                    @Override
                    public void call(DeleteR2AccountResp resp) {
                        // The callback is optional in this wrapper. With a null callback the
                        // request is still sent, its result is dropped, and the success line is
                        // not logged. Errors still reach getOnErrorHandler, which receives the
                        // same null callback.
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] processDeleteR9UserTokenAccount success.");
                            callback.onSucceeded(resp);
                        }
                    }
                }, getOnErrorHandler("processDeleteR9UserTokenAccount", callback));
    }

    /**
     * The nonce is forwarded unchanged alongside the current uid. The callback may be null.
     */
    void processGetSupportersForUserToken(String nonce, final Callback.GetAllSupportsCallback callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // getUID() is read now, on the calling thread, so a uid change after this call does not
        // affect the request already built.
        processGetSupportersForUserToken(getUID(), nonce)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<R9Account[]>() {
                    @Override
                    public void call(R9Account[] accounts) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Get all supporters by token success.");
                            callback.onSucceeded(accounts);
                        }
                    }
                }, getOnErrorHandler("Get all supporters by token", callback));
    }

    void processLogin(String userInitId, final Callback.LoginReadyCallback callback) {
        // Delegates to the three-argument overload with the first argument fixed to false.
        processLogin(false, userInitId, callback);
    }

    /**
     * The callback must be non-null. Unlike the guarded wrappers, it is called without a check, so
     * a null callback throws on the main thread once the response arrives.
     */
    void processMyCardPairStatus(String email, String keyName,
                                 final Callback.DefaultCallback<MyCardPairStatusResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        processMyCardPairStatus(email, keyName)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<MyCardPairStatusResponse>() {
                    @Override
                    public void call(MyCardPairStatusResponse myCardPairStatusResponse) {
                        Log.i(TAG, "[RestApi] processMyCardPairStatus: success.");
                        callback.onSucceeded(myCardPairStatusResponse);
                    }
                }, getOnErrorHandler("[RestApi] processMyCardPairStatus", callback));
    }

    /**
     * The callback may be null. supporterId is forwarded together with the uid and a generated
     * request id.
     */
    void processSupporterCreditTransfer(String supporterId,
                                        final Callback.DefaultCallback<R9SupporterCreditTransferResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // A fresh random request id is made on every call, before anything is sent. Calling this
        // method again to retry therefore sends a different id rather than repeating the earlier
        // one.
        String requestId = UUID.randomUUID().toString();

        // getUID() is evaluated here, on the caller's thread, when the request is built rather
        // than later on the worker thread. The uid current at call time is the one that gets sent.
        processSupporterCreditTransfer(getUID(), requestId, supporterId)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<R9SupporterCreditTransferResponse>() {
                    @Override
                    public void call(R9SupporterCreditTransferResponse resp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] processSupporterCreditTransfer success.");
                            callback.onSucceeded(resp);
                        }
                    }
                }, getOnErrorHandler("processSupporterCreditTransfer", callback));
    }

    /**
     * The QR upload object is forwarded with the current uid prepended. The callback may be null.
     */
    void r2D2TokenReceiveByQRCode(UploadQRCode upload_qrcode,
                                  final Callback.DefaultCallback<R2D2TokenReceiveByQRCodeResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        r2D2TokenReceiveByQRCode(getUID(), upload_qrcode)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<R2D2TokenReceiveByQRCodeResp>() {
                    @Override
                    public void call(R2D2TokenReceiveByQRCodeResp r2D2TokenReceiveByQRCodeResp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] r2D2TokenReceiveByQRCode");
                            callback.onSucceeded(r2D2TokenReceiveByQRCodeResp);
                        }
                    }
                }, getOnErrorHandler("[RestApi] r2D2TokenReceiveByQRCode", callback));
    }

    /**
     * All arguments are passed through unchanged with the uid prepended. Nothing here validates
     * credits, fromAddress or expiration_sec.
     */
    void r2D2TokenTransferByCreateQRCode(String notes_2fa, MelreZaBalanceCounts credits, String fromAddress,
                                         int expiration_sec, String coin_display_name,
                                         final Callback.DefaultCallback<CreateQRCode> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        r2D2TokenTransferByCreateQRCode(getUID(), notes_2fa, credits, fromAddress, expiration_sec, coin_display_name)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<CreateQRCode>() {
                    @Override
                    public void call(CreateQRCode r2D2TokenTransferByCreateQRCodeResp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] r2D2TokenTransferByCreateQRCode");
                            callback.onSucceeded(r2D2TokenTransferByCreateQRCodeResp);
                        }
                    }
                }, getOnErrorHandler("[RestApi] r2D2TokenTransferByCreateQRCode", callback));
    }

    /**
     * The uid is prepended to the arguments. transactionId, accepted and nounce are forwarded as
     * given.
     */
    void receiveCreditResponse(String transactionId, boolean accepted, String nounce,
                               final Callback.DefaultCallback<ReceiveCreditResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        receiveCreditResponse(getUID(), transactionId, accepted, nounce)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<ReceiveCreditResponse>() {
                    @Override
                    public void call(ReceiveCreditResponse receiveCreditResponse) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] receiveCreditResponse: success.");
                            callback.onSucceeded(receiveCreditResponse);
                        }
                    }
                }, getOnErrorHandler("receiveCreditResponse: failed", callback));
    }

    /**
     * The callback must be non-null, since both the success path and the data-invalid path call it
     * unchecked.
     */
    void recoverUserTokenByPins(String[] keypair,
                                final Callback.DefaultCallback<RecoverUserTokenByPinsResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        recoverUserTokenByPins(keypair)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<RecoverUserTokenByPinsResponse>() {
                    @Override
                    public void call(RecoverUserTokenByPinsResponse recoverUserTokenByPinsResponse) {
                        Log.i(TAG, "[RestApi] recoverUserTokenByPins: success.");

                        // A null response, or one with an empty account, is turned into a failure
                        // instead of being passed on. onSucceeded therefore only ever sees a
                        // response with a non-empty account. The code 12 is the same one
                        // replaceVipAccount uses for its "data invalid" failure, so the two paths
                        // report this case identically.
                        if (recoverUserTokenByPinsResponse == null
                                || TextUtils.isEmpty(recoverUserTokenByPinsResponse.account)) {
                            callback.onFailed(new RestfulError("data invalid", 12));
                        } else {
                            callback.onSucceeded(recoverUserTokenByPinsResponse);
                        }
                    }
                }, getOnErrorHandler("[RestApi] recoverUserTokenByPins", callback));
    }

    /**
     * The callback must be non-null; it is called unchecked on the main thread.
     */
    void redeemConfirmR2CommodityTicket(String transactionId, boolean confirm,
                                        final Callback.DefaultCallback<RedeemR2CommodityTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        redeemConfirmR2CommodityTicket(transactionId, confirm)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<RedeemR2CommodityTicketResp>() {
                    @Override
                    public void call(RedeemR2CommodityTicketResp resp) {
                        Log.i(TAG, "[RestApi] redeemConfirmR2CommodityTicket: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] redeemConfirmR2CommodityTicket", callback));
    }

    /**
     * The callback must be non-null; it is called unchecked on the main thread.
     */
    void redeemQRCodeToSelfTicket(String qrcode,
                                  final Callback.DefaultCallback<SelfRedeemTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        redeemQRCodeToSelfTicket(qrcode)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<SelfRedeemTicketResp>() {
                    @Override
                    public void call(SelfRedeemTicketResp resp) {
                        Log.i(TAG, "[RestApi] redeemQRCodeToSelfTicket: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] redeemQRCodeToSelfTicket", callback));
    }

    /**
     * The callback must be non-null. counts and both arrays are forwarded unchanged, with no check
     * here for zero, negative or empty values.
     */
    void redeemR2CommodityTicket(int commodity_list_id, int counts, String[] deliver_address,
                                 String[] phone_numbers, String receiver_name,
                                 final Callback.DefaultCallback<RedeemR2CommodityTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        redeemR2CommodityTicket(commodity_list_id, counts, deliver_address, phone_numbers, receiver_name)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<RedeemR2CommodityTicketResp>() {
                    @Override
                    public void call(RedeemR2CommodityTicketResp resp) {
                        Log.i(TAG, "[RestApi] redeemR2CommodityTicket: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] redeemR2CommodityTicket", callback));
    }

    /**
     * The callback must be non-null; the payload is forwarded as given.
     */
    void redeemR2PremiumTicket(RedeemR2PremiumTicketPayload payload,
                               final Callback.DefaultCallback<RedeemR2PremiumTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        redeemR2PremiumTicket(payload)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<RedeemR2PremiumTicketResp>() {
                    @Override
                    public void call(RedeemR2PremiumTicketResp resp) {
                        Log.i(TAG, "[RestApi] redeemR2PremiumTicket: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] redeemR2PremiumTicket", callback));
    }

    /**
     * The callback must be non-null. rr2_uid, counts, type and sub_type are forwarded unchanged.
     */
    void redeemType2TicketQrcode(String rr2_uid, int counts, String type,
                                 String sub_type, final Callback.DefaultCallback<CreateRedeemQRCodeResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        redeemType2TicketQrcode(rr2_uid, counts, type, sub_type)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<CreateRedeemQRCodeResp>() {
                    @Override
                    public void call(CreateRedeemQRCodeResp resp) {
                        Log.i(TAG, "[RestApi] redeemType2TicketQrcode: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] redeemType2TicketQrcode", callback));
    }

    /**
     * The callback may be null. keyName is sent together with the uid read at call time.
     */
    void removeUserKey(String keyName,
                       final Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        removeUserKey(getUID(), keyName)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
                    @Override
                    public void call(bramevio.trueme.cloud.ruby.model.Status resp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Remove user key success.");
                            callback.onSucceeded(resp);
                        }
                    }
                }, getOnErrorHandler("Remove user key", callback));
    }

    /**
     * The callback must be non-null, since both the success path and the null-response path call
     * it unchecked.
     */
    void replaceVipAccount(String origin_email, String new_email,
                           final Callback.DefaultCallback<ReplaceVipAccountResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        replaceVipAccount(origin_email, new_email)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<ReplaceVipAccountResponse>() {
                    @Override
                    public void call(ReplaceVipAccountResponse replaceVipAccountResponse) {
                        Log.i(TAG, "[RestApi] replaceVipAccount: success.");

                        // Only a null response is rejected here. Unlike recoverUserTokenByPins, no
                        // field of a non-null response is checked, so onSucceeded may receive a
                        // response whose contents are empty.
                        if (replaceVipAccountResponse == null) {
                            AppLogger.logError(TAG, "replaceVipAccount: vip list invalid");
                            callback.onFailed(new RestfulError("data invalid", 12));
                        } else {
                            callback.onSucceeded(replaceVipAccountResponse);
                        }
                    }
                }, getOnErrorHandler("[RestApi] replaceVipAccount", callback));
    }

    /**
     * Takes no request arguments. The callback may be null, in which case the request is still
     * sent.
     */
    void requestDeleteR9UserTokenAccount(final Callback.DefaultCallback<DeleteR2AccountResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        requestDeleteR9UserTokenAccount()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<DeleteR2AccountResp>() {
                    @Override
                    public void call(DeleteR2AccountResp resp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] requestDeleteR9UserTokenAccount success.");
                            callback.onSucceeded(resp);
                        }
                    }
                }, getOnErrorHandler("requestDeleteR9UserTokenAccount", callback));
    }

    /**
     * The callback must be non-null; it is called unchecked on the main thread.
     */
    void scanQRCodeToRedeemTicket(String qrcode,
                                  final Callback.DefaultCallback<ScanQRCodeToRedeemTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        scanQRCodeToRedeemTicket(qrcode)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<ScanQRCodeToRedeemTicketResp>() {
                    @Override
                    public void call(ScanQRCodeToRedeemTicketResp resp) {
                        Log.i(TAG, "[RestApi] scanQRCodeToRedeemTicket: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] scanQRCodeToRedeemTicket", callback));
    }

    /**
     * The callback must be non-null. The three strings are forwarded without validation.
     */
    void scanToCreateAccount(String qr_code, String phone_number, String email, final Callback.DefaultCallback<ScanToCreateAccountResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        scanToCreateAccount(qr_code, phone_number, email)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<ScanToCreateAccountResp>() {
                    @Override
                    public void call(ScanToCreateAccountResp resp) {
                        Log.i(TAG, "[RestApi] scanToCreateAccount: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] scanToCreateAccount", callback));
    }

    /**
     * The callback must be non-null. The three strings are forwarded without validation.
     */
    void scanToSubscribeRR2(String qr_code, String plan_id, String coin_name, final Callback.DefaultCallback<ScanToSubscribeRR2Resp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        scanToSubscribeRR2(qr_code, plan_id, coin_name)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<ScanToSubscribeRR2Resp>() {
                    @Override
                    public void call(ScanToSubscribeRR2Resp resp) {
                        Log.i(TAG, "[RestApi] scanToSubscribeRR2: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] scanToSubscribeRR2", callback));
    }

    /**
     * The callback must be non-null; it is called unchecked on the main thread.
     */
    void sendPushToOOBEAccount(Callback.DefaultCallback<SendPushToOOBEAccountResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        sendPushToOOBEAccount()
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<SendPushToOOBEAccountResponse>() {
                    @Override
                    public void call(SendPushToOOBEAccountResponse resp) {
                        Log.i(TAG, "[RestApi] sendPushToOOBEAccount: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] sendPushToOOBEAccount", callback));
    }

    /**
     * The callback must be non-null. index is forwarded with no range check here.
     */
    void setAccountAvatarIndex(int index, Callback.DefaultCallback<SetAccountAvatarIndexResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        setAccountAvatarIndex(index)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<SetAccountAvatarIndexResp>() {
                    @Override
                    public void call(SetAccountAvatarIndexResp resp) {
                        Log.i(TAG, "[RestApi] setAccountAvatarIndex: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] setAccountAvatarIndex", callback));
    }

    /**
     * This is the only public wrapper in the class. The callback is optional: when it is null, the
     * request still runs and success goes unreported.
     */
    public void setAppInfo(String appVersionId, String duplicator,
                           final Callback.SetAppInfoCallback callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // Logged before the request is built, so the version appears in the log even when the call
        // later fails.
        AppLogger.logDebug(TAG, "[RestApi] setAppInfo: app_version = " + appVersionId);

        setAppInfo(getUID(), appVersionId, duplicator)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
                    @Override
                    public void call(bramevio.trueme.cloud.ruby.model.Status resp) {
                        if (callback != null) {
                            AppLogger.logDebug(TAG, "[RestApi] setAppInfo: success");
                            callback.onSucceeded(resp);
                        }
                    }
                }, getOnErrorHandler("[RestApi] setAppInfo: error ", callback));
    }

    /**
     * The callback must be non-null. The URL is forwarded as given.
     */
    void setAvatar(String avatar_download_url, Callback.DefaultCallback<SetAvatarResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        setAvatar(avatar_download_url)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<SetAvatarResp>() {
                    @Override
                    public void call(SetAvatarResp resp) {
                        Log.i(TAG, "[RestApi] setAvatar: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] setAvatar", callback));
    }

    /**
     * The callback must be non-null; it is called unchecked on the main thread.
     */
    void setPinEulaNotice(boolean pin_eula_notice,
                          Callback.DefaultCallback<PinEulaResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        setPinEulaNotice(pin_eula_notice)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<PinEulaResponse>() {
                    @Override
                    public void call(PinEulaResponse resp) {
                        Log.i(TAG, "[RestApi] setPinEulaNotice: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] setPinEulaNotice", callback));
    }

    /**
     * The callback must be non-null; it is called unchecked on the main thread.
     */
    void setPremiumTicketNotice(boolean flag, final Callback.DefaultCallback<SetPremiumTicketNoticeResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        setPremiumTicketNotice(flag)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<SetPremiumTicketNoticeResp>() {
                    @Override
                    public void call(SetPremiumTicketNoticeResp resp) {
                        Log.i(TAG, "[RestApi] setPremiumTicketNotice: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] setPremiumTicketNotice", callback));
    }

}
