package bramevio.trueme.cloud.ruby;
import android.text.TextUtils;
import android.util.Log;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.BuyR2DaddyTicketsResp;
import bramevio.trueme.cloud.ruby.model.CheckExistResponse;
import bramevio.trueme.cloud.ruby.model.CheckReOobePinResponse;
import bramevio.trueme.cloud.ruby.model.CheckRecoveryResponse;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.CreateInvitionCodeResponse;
import bramevio.trueme.cloud.ruby.model.CreateUserTokenByInvitationResponse;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.GetAccountCreditTransferHistoryResponse;
import bramevio.trueme.cloud.ruby.model.GetTransferReportResponse;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeResponse;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Response;
import bramevio.trueme.cloud.ruby.model.RequestLoginResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateStoreAndQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteCommodityTicketsResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareUrlFile;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQRCodeResp;
import bramevio.trueme.model.models.R2DropCreateChatRoom;

import com.google.gson.Gson;

import app.util.DebugLog;
import java.util.List;
import org.json.JSONObject;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Account API
 *
 */
class AccountApi extends ApiBase {
    /**
     * Each callback wrapper below sends its request on a new thread from Schedulers.newThread()
     * and, unless noted, delivers the result on the Android main thread. Request errors go to
     * getOnErrorHandler with the given label.
     */
    private static final String TAG = DebugLog.getTagPrefix() + "AccountApi";

    /**
     * This only builds the service Observable. No request is sent until the caller subscribes.
     */
    private Observable<RubyLog> postLog(String uid, String logType, JSONObject log) {
        return getService(AccountService.class).postLog(uid, logType, log);
    }

    // The fourth argument is not passed on to the service.
    private Observable<GetAccountCreditTransferHistoryResponse> getAccountCreditTransferHistory(String uid,
                                                                                                String transferType,
                                                                                                String sDate,
                                                                                                String ignored,
                                                                                                String eDate,
                                                                                                String pageSize,
                                                                                                String page) {
        return getService(AccountService.class).getAccountCreditTransferHistory(uid, transferType, sDate, eDate, pageSize, page);
    }
    private Observable<GetTransferReportResponse> getCreditReport(String uid,
                                                                  String account,
                                                                  String sDate,
                                                                  String eDate,
                                                                  String oReports,
                                                                  String showCoin) {
        return getService(AccountService.class).getCreditReport(uid, account, sDate, eDate, oReports, showCoin);
    }

    private Observable<Object> getR2dropChatRoomStatus(String roomId) {
        return getService(AccountService.class).getR2dropChatRoomStatus(roomId);
    }

    /**
     * Logs in with the given credentials. A null token and an empty clientId are both reported as
     * failures with an empty RestfulError.
     */
    private void login(final String account, final String password, final String sessionId, final String clientId, final Callback.AccountLoginCallback callback) {
        DebugLog.logDebug(TAG, "login()");

        // A null or empty clientId fails at once, and no request is made.
        if (clientId == null || clientId.isEmpty()) {
            String error_str = "[RestApi] Account verify failure : ";
            error_str += "Parameters is required parameter don't be empty or null";
            DebugLog.logError(TAG, error_str);
            callback.onFailed(new RestfulError());
        } else {
            Scheduler immediate = Schedulers.newThread();
            // Both schedulers are new threads, so the callback runs on a background thread, not
            // the Android main thread. UI work in the callback must be posted to the main thread.
            Scheduler mainThread = Schedulers.newThread();
            login(account, password, sessionId, clientId).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<AccessToken>() {
                @Override
                public void call(AccessToken token) {
                    // The Gson serialisation runs on every login, even when debug logging is off,
                    // because Java evaluates the argument before logDebugIfEnabled is called.
                    DebugLog.logDebugIfEnabled(TAG, "AccessToken token =" + new Gson().toJson(token));
                    // A null token counts as a login failure. callback is used here without a null
                    // check, so a null callback is not supported on this path.
                    if (token == null) {
                        DebugLog.logInfo(TAG, "[RestApi] Account login failure.");
                        callback.onFailed(new RestfulError());
                    } else {
                        if (callback != null) {
                            DebugLog.logInfo(TAG, "[RestApi] Account login success.");
                            // The token is stored on this instance and on the RubyCloudApi
                            // singleton before onSucceeded. That way the callback sees both
                            // already updated, and moving these lines after the callback would
                            // expose the old token.
                            setAccessToken(token);
                            RubyCloudApi.getInstance().setAccessToken(token);
                            callback.onSucceeded(token);
                        }
                    }
                }
            }, getOnErrorHandler("Account login", callback));
        }
    }

    /**
     * Queries the account on behalf of the current user from getUID(). A missing account is a
     * normal outcome, not an error.
     */
    void checkExist(final String account, final Callback.CheckExistCallback callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        checkExist(getUID(), account).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CheckExistResponse>() {
            @Override
            public void call(CheckExistResponse status) {
                // A null callback is allowed. The request is still sent and the result is dropped.
                if (callback != null) {
                    // exist == false goes to onNotFound, not onFailed. Only request or server
                    // errors reach the error handler.
                    if (status.exist) {
                        DebugLog.logInfo(TAG, "[RestApi] CheckExist found.");
                        callback.onSucceeded(status);
                    } else {
                        DebugLog.logInfo(TAG, "[RestApi] CheckExist not found.");
                        callback.onNotFound();
                    }
                }
            }
        }, getOnErrorHandler("Check exist", callback));
    }

    /**
     * Unlike addUserKey, the uid comes from the caller, not getUID().
     */
    void checkRecovery(final String uid, final String recovery_key, final Callback.DefaultCallback<CheckRecoveryResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        checkRecovery(uid, recovery_key).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CheckRecoveryResponse>() {
            @Override
            public void call(CheckRecoveryResponse status) {
                if (callback != null) {
                    DebugLog.logInfo(TAG, "[RestApi] check recovery success.");
                    callback.onSucceeded(status);
                }
            }
        }, getOnErrorHandler("Check recovery", callback));
    }


    /**
     * The key is added for whatever user getUID() returns when this method is called.
     */
    void addUserKey(final String key, final String key_name, final Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        addUserKey(getUID(), key, key_name).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
            @Override
            public void call(bramevio.trueme.cloud.ruby.model.Status status) {
                if (callback != null) {
                    DebugLog.logInfo(TAG, "[RestApi] Add user key success.");
                    callback.onSucceeded(status);
                }
            }
        }, getOnErrorHandler("Add user key", callback));
    }

    /**
     * From here on, most wrappers call onSucceeded without a null check, so callback must be
     * non-null. Only checkExist, checkRecovery, addUserKey, getLoginRequest and appendKeyServerKey
     * accept a null callback.
     */
    void buyR2DaddyTickets(final int commodityListId, final Callback.DefaultCallback<BuyR2DaddyTicketsResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        buyR2DaddyTickets(commodityListId).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<BuyR2DaddyTicketsResp>() {
            @Override
            public void call(BuyR2DaddyTicketsResp resp) {
                Log.i(TAG, "[RestApi] buyR2DaddyTickets: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] buyR2DaddyTickets", callback));
    }

    void createStoreAndQRCode(final String coinName, final String store, final MelreZaBalanceCounts wallet, final Callback.DefaultCallback<CreateStoreAndQRCodeResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createStoreAndQRCode(coinName, store, wallet).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateStoreAndQRCodeResponse>() {
            @Override
            public void call(CreateStoreAndQRCodeResponse resp) {
                Log.i(TAG, "[RestApi] createStoreAndQRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createStoreAndQRCode", callback));
    }

    /**
     * amount is passed on as a double with no rounding or range check here. Zero or negative
     * values are not rejected at this level.
     */
    void chargeByQRCode(final boolean store, final String coinName, final String walletAddress, final String notes2fa, final String comment, final String qrcode, final double amount, final MelreZaBalanceCounts wallet, final Callback.DefaultCallback<ChargeByQRCodeResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        chargeByQRCode(store, coinName, walletAddress, notes2fa, comment, qrcode, amount, wallet).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<ChargeByQRCodeResponse>() {
            @Override
            public void call(ChargeByQRCodeResponse resp) {
                Log.i(TAG, "[RestApi] chargeByQRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] chargeByQRCode", callback));
    }

    /**
     * counts is not validated here. Zero or negative values are sent as given.
     */
    void createRedeemURL(final String rr2Uid, final int counts, final String type, final String subType, final Callback.DefaultCallback<CreateRedeemURLResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createRedeemURL(rr2Uid, counts, type, subType).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateRedeemURLResp>() {
            @Override
            public void call(CreateRedeemURLResp resp) {
                Log.i(TAG, "[RestApi] createRedeemURL: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createRedeemURL", callback));
    }

    /**
     * The list is forwarded as is. A null or empty list is not rejected here.
     */
    void createShareURL(final List<ShareUrlFile> shareUrlFiles, final Callback.DefaultCallback<CreateShareURLResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createShareURL(shareUrlFiles).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateShareURLResp>() {
            @Override
            public void call(CreateShareURLResp resp) {
                Log.i(TAG, "[RestApi] createShareURL: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createShareURL", callback));
    }

    void batchDownload(final String groupId, final String owner, final Callback.DefaultCallback<BatchDownloadResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        batchDownload(groupId, owner).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<BatchDownloadResp>() {
            @Override
            public void call(BatchDownloadResp resp) {
                Log.i(TAG, "[RestApi] batchDownload: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] batchDownload", callback));
    }

    void deleteGroup(final String groupId, final String from, final String deleteReason, final Callback.DefaultCallback<DeleteGroupResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        deleteGroup(groupId, from, deleteReason).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<DeleteGroupResp>() {
            @Override
            public void call(DeleteGroupResp resp) {
                Log.i(TAG, "[RestApi] deleteGroup: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] deleteGroup", callback));
    }

    /**
     * Like login, the result is observed on a new background thread rather than the main thread.
     */
    private void getLoginRequest(final String account, final Callback.DefaultCallback<RequestLoginResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = Schedulers.newThread();
        getLoginRequest(account).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<RequestLoginResponse>() {
            @Override
            public void call(RequestLoginResponse status) {
                if (callback != null) {
                    DebugLog.logInfo(TAG, "[RestApi] Account request-login success.");
                    callback.onSucceeded(status);
                }
            }
        }, getOnErrorHandler("Account request-login", callback));
    }

    void createPromotionAccountByQRCode(final String uuid, final String email, final Callback.DefaultCallback<PromoteQrcodeResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createPromotionAccountByQRCode(uuid, email).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<PromoteQrcodeResponse>() {
            @Override
            public void call(PromoteQrcodeResponse status) {
                Log.i(TAG, "[RestApi] createPromotionAccountByQRCode: success.");
                callback.onSucceeded(status);
            }
        }, getOnErrorHandler("[RestApi] createPromotionAccountByQRCode", callback));
    }

    /**
     * quota, maxAccounts and rewardDays are forwarded unchecked.
     */
    void createPromoteQRCodeV2(final int quota, final String uuid, final int maxAccounts, final int rewardDays, final Callback.DefaultCallback<PromoteQrcodeV2Response> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createPromoteQRCodeV2(quota, uuid, maxAccounts, rewardDays).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<PromoteQrcodeV2Response>() {
            @Override
            public void call(PromoteQrcodeV2Response status) {
                Log.i(TAG, "[RestApi] createPromoteQRCodeV2: success.");
                callback.onSucceeded(status);
            }
        }, getOnErrorHandler("[RestApi] createPromoteQRCodeV2", callback));
    }

    /**
     * Like addUserKey, this uses getUID() at call time and accepts a null callback.
     */
    void appendKeyServerKey(final String key, final String keyName, final Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        appendKeyServerKey(getUID(), key, keyName).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
            @Override
            public void call(bramevio.trueme.cloud.ruby.model.Status status) {
                if (callback != null) {
                    Log.i(TAG, "[RestApi] Append KeyServer Key.");
                    callback.onSucceeded(status);
                }
            }
        }, getOnErrorHandler("Append KeyServer Key", callback));
    }

    /**
     * An empty id array is not rejected here.
     */
    void deleteCommodityTickets(final int[] commodityListIds, final Callback.DefaultCallback<DeleteCommodityTicketsResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        deleteCommodityTickets(commodityListIds).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<DeleteCommodityTicketsResp>() {
            @Override
            public void call(final DeleteCommodityTicketsResp resp) {
                Log.i(TAG, "[RestApi] deleteCommodityTickets: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] deleteCommodityTickets", callback));
    }

    void createCommodityQRCode(final int commodityListId, final int commodityQuantity, final Callback.DefaultCallback<CreateCommodityQRCodeResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createCommodityQRCode(commodityListId, commodityQuantity).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateCommodityQRCodeResp>() {
            @Override
            public void call(CreateCommodityQRCodeResp resp) {
                Log.i(TAG, "[RestApi] createCommodityQRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createCommodityQRCode", callback));
    }

    void createRR2QRCode(final String rr2Uid, final String pinCode, final String type, final Callback.DefaultCallback<CreateQRCodeResp> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createRR2QRCode(rr2Uid, pinCode, type).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateQRCodeResp>() {
            @Override
            public void call(CreateQRCodeResp resp) {
                Log.i(TAG, "[RestApi] createRR2QRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createRR2QRCode", callback));
    }

    /**
     * onSucceeded only ever receives a response whose key is non-empty.
     */
    void createInvitationCode(final Callback.DefaultCallback<CreateInvitionCodeResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createInvitationCode().subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateInvitionCodeResponse>() {
            @Override
            public void call(CreateInvitionCodeResponse resp) {
                // This line logs success before validation, so it also appears for responses that
                // are then rejected below.
                Log.i(TAG, "[RestApi] createInvitationCode: success.");
                // A null response or an empty key counts as a failure: onFailed gets "data
                // invalid" with code 12. createUserTokenByInvitation uses the same code.
                if (resp == null || TextUtils.isEmpty(resp.key)) {
                    callback.onFailed(new RestfulError("data invalid", 12));
                    return;
                }
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createInvitationCode", callback));
    }

    void createUserTokenByInvitation(final String[] key_info, final Callback.DefaultCallback<CreateUserTokenByInvitationResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createUserTokenByInvitation(key_info).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateUserTokenByInvitationResponse>() {
            @Override
            public void call(CreateUserTokenByInvitationResponse resp) {
                Log.i(TAG, "[RestApi] createUserTokenByInvitation: success.");
                // Same rule as createInvitationCode, but checked on account. A null response or an
                // empty account becomes onFailed with code 12.
                if (resp == null || TextUtils.isEmpty(resp.account)) {
                    callback.onFailed(new RestfulError("data invalid", 12));
                    return;
                }
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createUserTokenByInvitation", callback));
    }

    void createR2dropChatRoom(final int roomType, final Callback.DefaultCallback<R2DropCreateChatRoom> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createR2dropChatRoom(roomType).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<R2DropCreateChatRoom>() {
            @Override
            public void call(R2DropCreateChatRoom resp) {
                Log.i(TAG, "[RestApi] createR2dropChatRoom: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createR2dropChatRoom", callback));
    }

    /**
     * The uid comes from the caller, not from getUID().
     */
    void checkReOobePin(final String uid, final String checkReOobePin, final Callback.DefaultCallback<CheckReOobePinResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        checkReOobePin(uid, checkReOobePin).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CheckReOobePinResponse>() {
            @Override
            public void call(CheckReOobePinResponse resp) {
                Log.i(TAG, "[RestApi] checkReOobePin: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] checkReOobePin", callback));
    }

    /**
     * All eleven values are forwarded in order. None are checked here, including zero or negative
     * maxParticipants and durationMinutes.
     */
    void createConCallChannel(final int conType, final String title, final String description, final String ownerId, final String ownerName, final String contact, final String hostEmail, final int maxParticipants, final int durationMinutes, final String password, final String region, final Callback.DefaultCallback<CreateConCallChannelResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createConCallChannel(conType, title, description, ownerId, ownerName, contact, hostEmail, maxParticipants, durationMinutes, password, region).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<CreateConCallChannelResponse>() {
            @Override
            public void call(CreateConCallChannelResponse resp) {
                Log.i(TAG, "[RestApi] createConCallChannel: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createConCallChannel", callback));
    }

    void deleteConCallChannel(final String channelId, final Callback.DefaultCallback<DeleteConCallChannelResponse> callback) {
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        deleteConCallChannel(channelId).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<DeleteConCallChannelResponse>() {
            @Override
            public void call(DeleteConCallChannelResponse resp) {
                Log.i(TAG, "[RestApi] deleteConCallChannel: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] deleteConCallChannel", callback));
    }
}
