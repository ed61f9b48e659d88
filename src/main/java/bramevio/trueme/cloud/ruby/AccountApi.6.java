package bramevio.trueme.cloud.ruby;
import android.util.Log;
import bramevio.trueme.cloud.ruby.model.R2PasswordResponse;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.TransferCreditResponse;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceiveResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenReturnResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;

import app.util.DebugLog;
import java.util.List;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Wraps the Observable-returning overloads of each request in callback form. Each method
 * subscribes on a fresh thread from Schedulers.newThread() and delivers the result on the Android
 * main thread, so callback methods may touch views. Only onNext and onError are handled. A stream
 * that completes without emitting calls neither onSucceeded nor the error handler, and a stream
 * that emits twice calls onSucceeded twice.
 */
class AccountApi extends ApiBase {
    private static final String TAG          = DebugLog.getTagPrefix() + "AccountApi";


    /**
     * The Subscription returned by subscribe is dropped, so the caller cannot cancel the request.
     * The callback can still fire after the screen that started it has gone. This also applies to
     * every method below.
     */
    void setPremiumTicketPolicy(String policy, final Callback.DefaultCallback<SetPremiumTicketPolicyResp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The one-argument overload builds the Observable; this method only adds the threading and
        // the callback wiring. The subscribeOn and observeOn order decides where work and delivery
        // run, so keep both calls.
        setPremiumTicketPolicy(policy).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<SetPremiumTicketPolicyResp>() {
            @Override
            public void call(SetPremiumTicketPolicyResp setPremiumTicketPolicyResp) {
                Log.i(TAG, "[RestApi] setPremiumTicketPolicy: success.");
                // The callback is used without a null check, so callers must pass one. In RxJava
                // 1, an exception thrown from onSucceeded is passed to the error handler given
                // below.
                callback.onSucceeded(setPremiumTicketPolicyResp);
            }
        }, getOnErrorHandler("[RestApi] setPremiumTicketPolicy", callback));
    }

    /**
     * Both the password and its confirmation are passed through unchanged. No comparison of the
     * two happens here.
     */
    void setR2PortalPassword(String password, String passwordConfirm, final Callback.DefaultCallback<R2PasswordResponse> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        setR2PortalPassword(password, passwordConfirm).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<R2PasswordResponse>() {
            @Override
            public void call(R2PasswordResponse r2PasswordResponse) {
                Log.i(TAG, "[RestApi] setR2PortalPassword: success.");
                callback.onSucceeded(r2PasswordResponse);
            }
        }, getOnErrorHandler("[RestApi] setR2PortalPassword", callback));
    }

    /**
     * The callback receives the SetUserInfoResp produced by the Observable for the given
     * TwitterData.
     */
    void setTwitterUserInfo(TwitterData twitterData, final Callback.DefaultCallback<SetUserInfoResp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        setTwitterUserInfo(twitterData).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<SetUserInfoResp>() {
            @Override
            public void call(SetUserInfoResp setUserInfoResp) {
                Log.i(TAG, "[RestApi] setTwitterUserInfo: success.");
                callback.onSucceeded(setUserInfoResp);
            }
        }, getOnErrorHandler("[RestApi] setTwitterUserInfo", callback));
    }

    /**
     * The list is handed to the Observable as-is. An empty or null list is not rejected here.
     */
    void shareFilesTo(List<ShareFile> shareFiles, final Callback.DefaultCallback<ShareFilesToResp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        shareFilesTo(shareFiles)
                .subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<ShareFilesToResp>() {
            @Override
            public void call(ShareFilesToResp shareFilesToResp) {
                Log.i(TAG, "[RestApi] shareFilesTo: success.");
                callback.onSucceeded(shareFilesToResp);
            }
        }, getOnErrorHandler("[RestApi] shareFilesTo", callback));
    }

    /**
     * The share link is forwarded unchanged. The response type is ShareRedeemURLResp.
     */
    void shareRedeemURL(String shareLink, final Callback.DefaultCallback<ShareRedeemURLResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        shareRedeemURL(shareLink).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<ShareRedeemURLResp>() {
            @Override
            public void call(ShareRedeemURLResp shareRedeemURLResp) {
                Log.i(TAG, "[RestApi] shareRedeemURL: success.");
                callback.onSucceeded(shareRedeemURLResp);
            }
        }, getOnErrorHandler("[RestApi] shareRedeemURL", callback));
    }

    /**
     * The sender is always the current user from getUID(), not a parameter. The amount and fee are
     * longs passed straight through, with no range or sign check here.
     */
    void transferCredit(long amount, long fee, String notes, final Callback.DefaultCallback<TransferCreditResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferCredit(getUID(), amount, fee, notes)
                .subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<TransferCreditResponse>() {
                @Override
                public void call(TransferCreditResponse transferCreditResponse) {
                    // Unlike most methods in this class, a null callback is tolerated on success:
                    // the result is dropped silently. The error handler still receives the same
                    // possibly-null callback.
                    if (callback != null) {
                        DebugLog.logInfo(TAG,"[RestApi] transferCredit: success.");
                        callback.onSucceeded(transferCreditResponse);
                    }
                }
            }, getOnErrorHandler("transferCredit: failed", callback));
    }

    /**
     * The response is untyped, so the callback gets a plain Object and must cast it itself. All
     * four strings are forwarded in the order given.
     */
    void transferCreditReturn (String transactionId, String token, String transactionState, String reason,
                               final Callback.DefaultCallback<Object> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferCreditReturn(transactionId, token, transactionState, reason)
                .subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        // As in transferCredit, a null callback skips delivery instead of failing.
                        if (callback != null) {
                            DebugLog.logInfo(TAG,"[RestApi] transferCreditReturn: success.");
                            callback.onSucceeded(object);
                        }
                    }
                }, getOnErrorHandler("transferCreditReturn: failed", callback));
    }

    /**
     * The receiver is identified by email. The int amount is not checked for zero or negative
     * values here.
     */
    void transferR2CommodityTicket(int commodity_list_id, int amount, String receive_web_user_email,
                                   final Callback.DefaultCallback<TransferR2CommodityTicketResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2CommodityTicket(commodity_list_id, amount, receive_web_user_email).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2CommodityTicketResp>() {
                    @Override
                    public void call(TransferR2CommodityTicketResp transferR2CommodityTicketResp) {
                        Log.i(TAG, "[RestApi] transferR2CommodityTicket: success.");
                        callback.onSucceeded(transferR2CommodityTicketResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2CommodityTicket", callback));
    }

    /**
     * Pass the transactionId from the transferR2CommodityTicket response together with the same
     * commodity_list_id.
     */
    void transferR2CommodityTicketConfirm(int commodity_list_id, String transactionId,
                                          final Callback.DefaultCallback<TransferR2CommodityTicketConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2CommodityTicketConfirm(commodity_list_id, transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2CommodityTicketConfirmResp>() {
                    @Override
                    public void call(TransferR2CommodityTicketConfirmResp transferR2CommodityTicketConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2CommodityTicketConfirm: success.");
                        callback.onSucceeded(transferR2CommodityTicketConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2CommodityTicketConfirm", callback));
    }

    /**
     * The quantity comes last here, but in transferR2PremiumTicketQrcode it comes third. Swapping
     * the two call sites compiles fine only for mismatched String arguments, so check the order of
     * the arguments.
     */
    void transferR2PremiumTicket(boolean isScanQR,
                                 String barcodeQRcode,
                                 String ticketType,
                                 String sequenceType,
                                 String receive_web_user_email,
                                 int quantity, final Callback.DefaultCallback<TransferPremiumTicketResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2PremiumTicket(isScanQR, barcodeQRcode, ticketType, sequenceType, receive_web_user_email, quantity).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferPremiumTicketResp>() {
                    @Override
                    public void call(TransferPremiumTicketResp transferPremiumTicketResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicket: success.");
                        callback.onSucceeded(transferPremiumTicketResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicket", callback));
    }

    /**
     * This cancels a premium ticket transfer by its transaction id. The lambda parameter name is
     * reused from the start call, but its type is TransferR2PremiumCancelResp.
     */
    void transferR2PremiumTicketCancel(String transaction_id, final Callback.DefaultCallback<TransferR2PremiumCancelResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2PremiumTicketCancel(transaction_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2PremiumCancelResp>() {
                    @Override
                    public void call(TransferR2PremiumCancelResp transferPremiumTicketResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicketCancel: success.");
                        callback.onSucceeded(transferPremiumTicketResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicketCancel", callback));
    }

    /**
     * isUseSMS and otp are forwarded together. This layer does not require otp to be present for
     * either value of the flag.
     */
    void transferR2PremiumTicketConfirm(String transaction_id, String otp, boolean isUseSMS, final Callback.DefaultCallback<TransferPremiumTicketConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2PremiumTicketConfirm(transaction_id, otp, isUseSMS).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferPremiumTicketConfirmResp>() {
                    @Override
                    public void call(TransferPremiumTicketConfirmResp transferPremiumTicketConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicketConfirm: success.");
                        callback.onSucceeded(transferPremiumTicketConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicketConfirm", callback));
    }


    /**
     * The argument order differs from transferR2PremiumTicket: quantity sits between barcodeQRcode
     * and ticketType. The inner call must keep that same order.
     */
    void transferR2PremiumTicketQrcode(boolean isScanQR,
                                       String barcodeQRcode,
                                       int quantity,
                                       String ticketType,
                                       String sequenceType, final Callback.DefaultCallback<TransferPremiumTicketQrcodeResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // This passes the arguments in the overload's order, with quantity third.
        transferR2PremiumTicketQrcode(isScanQR,
                barcodeQRcode,  quantity,
                ticketType,sequenceType).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferPremiumTicketQrcodeResp>() {
                    @Override
                    public void call(TransferPremiumTicketQrcodeResp transferPremiumTicketQrcodeResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicketQrcode: success.");
                        callback.onSucceeded(transferPremiumTicketQrcodeResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicketQrcode", callback));
    }

    /**
     * All five values are forwarded as strings in the order type, subtype, rr2_uid, signature,
     * transfer. Reordering them would send each value as a different field.
     */
    void transferR2PremiumTicketQrcodeReceive(String type,
                                              String subtype,
                                              String rr2_uid,
                                              String signature,
                                              String transfer, final Callback.DefaultCallback<TransferPremiumTicketQrcodeReceiveResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2PremiumTicketQrcodeReceive(type, subtype,
                rr2_uid,
                signature,
                transfer).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferPremiumTicketQrcodeReceiveResp>() {
                    @Override
                    public void call(TransferPremiumTicketQrcodeReceiveResp transferPremiumTicketQrcodeReceiveResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicketQrcodeReceive: success.");
                        callback.onSucceeded(transferPremiumTicketQrcodeReceiveResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicketQrcodeReceive", callback));
    }

    /**
     * counts (int) and balanceCounts (MelreZaBalanceCounts) are separate arguments. Both are
     * forwarded, so keep them in their positions when editing the call.
     */
    void transferR2SwapNFT(boolean isScanQR,
                                 String rr2Uid,
                                 int commodityListId,
                                 String type,
                                 String subType,
                                 String notes2fa,
                                 String receiverEmail,
                                 int counts,
                                 MelreZaBalanceCounts balanceCounts, String coinName,
                                final Callback.DefaultCallback<TransferR2SwapNFTResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2SwapNFT(isScanQR,
               rr2Uid, commodityListId, type, subType, notes2fa, receiverEmail,
               counts, balanceCounts, coinName).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2SwapNFTResp>() {
                    @Override
                    public void call(TransferR2SwapNFTResp transferR2SwapNFTResp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFT: success.");
                        callback.onSucceeded(transferR2SwapNFTResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFT", callback));
    }

    /**
     * This cancel variant takes an httpHdwalletToken. transferR2SwapNFTCancelV2 takes only the
     * transaction id and returns a different response type.
     */
    void transferR2SwapNFTCancel(String httpHdwalletToken,
                                 String transactionId, final Callback.DefaultCallback<TransferR2SwapNFTCancelResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2SwapNFTCancel(httpHdwalletToken, transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2SwapNFTCancelResp>() {
                    @Override
                    public void call(TransferR2SwapNFTCancelResp transferR2SwapNFTCancelResp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTCancel: success.");
                        callback.onSucceeded(transferR2SwapNFTCancelResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTCancel", callback));
    }

    /**
     * This is the V2 cancel. Use it for swaps started with transferR2SwapNFTV2, whose responses
     * share the R2TZSwap*V2Resp types.
     */
    void transferR2SwapNFTCancelV2(String transactionId, final Callback.DefaultCallback<R2TZSwapCancelV2Resp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2SwapNFTCancelV2(transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<R2TZSwapCancelV2Resp>() {
                    @Override
                    public void call(R2TZSwapCancelV2Resp r2TZSwapCancelV2Resp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTCancelV2: success.");
                        callback.onSucceeded(r2TZSwapCancelV2Resp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTCancelV2", callback));

    }

    /**
     * The confirmation is keyed by commodity_list_id plus trx_id. The V2 confirm instead takes an
     * httpHdwalletToken.
     */
    void transferR2SwapNFTConfirm(int commodity_list_id,
                                  String trx_id,
                                  final Callback.DefaultCallback<TransferR2SwapNFTConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2SwapNFTConfirm(commodity_list_id, trx_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2SwapNFTConfirmResp>() {
                    @Override
                    public void call(TransferR2SwapNFTConfirmResp transferR2SwapNFTConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTConfirm: success.");
                        callback.onSucceeded(transferR2SwapNFTConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTConfirm", callback));
    }

    /**
     * This is the V2 confirm, returning R2TZSwapReceiverConfirmV2Resp. It pairs with
     * transferR2SwapNFTV2 and transferR2SwapNFTCancelV2.
     */
    void transferR2SwapNFTConfirmV2(String httpHdwalletToken,
                                  String trx_id,
                                  final Callback.DefaultCallback<R2TZSwapReceiverConfirmV2Resp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2SwapNFTConfirmV2(httpHdwalletToken, trx_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<R2TZSwapReceiverConfirmV2Resp>() {
                    @Override
                    public void call(R2TZSwapReceiverConfirmV2Resp r2TZSwapReceiverConfirmV2Resp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTConfirmV2: success.");
                        callback.onSucceeded(r2TZSwapReceiverConfirmV2Resp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTConfirmV2", callback));
    }



    /**
     * The sender detail goes first and the receiver detail second. Both are SwapV2Detail, so
     * swapping them still compiles.
     */
    void transferR2SwapNFTV2(SwapV2Detail swapGPUSender, SwapV2Detail swapGPUReceiver,
                             final Callback.DefaultCallback<R2TZSwapStartV2Resp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2SwapNFTV2(swapGPUSender, swapGPUReceiver).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<R2TZSwapStartV2Resp>() {
                    @Override
                    public void call(R2TZSwapStartV2Resp r2TZSwapStartV2Resp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTV2: success.");
                        callback.onSucceeded(r2TZSwapStartV2Resp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTV2", callback));
    }


    /**
     * The argument order is fromAddress, notes_2fa, counts, receiveEmail, d2_wallet_coin_name,
     * type. Several of these are Strings, so a reordering would not be caught by the compiler.
     */
    void transferR2TToken(String fromAddress,
                                    String notes_2fa,
                                    MelreZaBalanceCounts counts,
                                    String receiveEmail,
                                    String d2_wallet_coin_name,
                                    String type,
                                    final Callback.DefaultCallback<TransferR2TTokenResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2TToken(fromAddress,
                notes_2fa, counts,
                receiveEmail, d2_wallet_coin_name,
                type).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2TTokenResp>() {
                    @Override
                    public void call(TransferR2TTokenResp transferR2TTokenResp) {
                        Log.i(TAG, "[RestApi] transferR2TToken: success.");
                        callback.onSucceeded(transferR2TTokenResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2TToken", callback));
    }

    /**
     * This cancels a token transfer by the transaction id from the transferR2TToken response.
     */
    void transferR2TTokenCancel(String transactionId, final Callback.DefaultCallback<TransferR2TTokenCancelResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2TTokenCancel(transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2TTokenCancelResp>() {
                    @Override
                    public void call(TransferR2TTokenCancelResp transferR2TTokenCancelResp) {
                        Log.i(TAG, "[RestApi] transferR2TTokenCancel: success.");
                        callback.onSucceeded(transferR2TTokenCancelResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2TTokenCancel", callback));
    }

    /**
     * The otp codes are forwarded as a single string together with the transaction id.
     */
    void transferR2TTokenConfirm(String trxId, String otpCodes, final Callback.DefaultCallback<TransferR2TTokenConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2TTokenConfirm(trxId, otpCodes).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2TTokenConfirmResp>() {
                    @Override
                    public void call(TransferR2TTokenConfirmResp transferR2TTokenConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2TTokenConfirm: success.");
                        callback.onSucceeded(transferR2TTokenConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2TTokenConfirm", callback));
    }

    /**
     * The qrcode flag, rr2Users and flags are forwarded unchanged. The callback receives
     * TransferR2TTokenReturnResp.
     */
    void transferR2TTokenReturn(boolean qrcode, String rr2Users, String flags, final Callback.DefaultCallback<TransferR2TTokenReturnResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        transferR2TTokenReturn(qrcode, rr2Users, flags).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2TTokenReturnResp>() {
                    @Override
                    public void call(TransferR2TTokenReturnResp transferR2TTokenReturnResp) {
                        Log.i(TAG, "[RestApi] transferR2TTokenReturn: success.");
                        callback.onSucceeded(transferR2TTokenReturnResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2TTokenReturn", callback));
    }

}
