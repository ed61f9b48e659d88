package bramevio.trueme.cloud.ruby;

import android.os.AsyncTask;
import android.util.Log;
import bramevio.trueme.cloud.ruby.model.BuyR2DaddyTicketsPayload;
import bramevio.trueme.cloud.ruby.model.BuyR2DaddyTicketsResp;
import bramevio.trueme.cloud.ruby.model.CheckExistResponse;
import bramevio.trueme.cloud.ruby.model.CheckReOobePinPayload;
import bramevio.trueme.cloud.ruby.model.CheckReOobePinResponse;
import bramevio.trueme.cloud.ruby.model.CheckRecoveryResponse;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.CreateInvitionCodePayload;
import bramevio.trueme.cloud.ruby.model.CreateInvitionCodeResponse;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodePayload;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeResponse;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Payload;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Response;
import bramevio.trueme.cloud.ruby.model.R2dropCreateChatRoomPayload;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysStatus;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNameResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyResp;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQrcodePayload;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinResp;
import bramevio.trueme.cloud.ruby.model.v2.Quota;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaResp;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.R2DropCreateChatRoom;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.io.File;
import java.util.UUID;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Every package-level wrapper below follows one pattern: build the request Observable, run it on a
 * fresh thread, then hand the result to the callback on the Android main thread. Failures go to
 * getOnErrorHandler with a label naming the call. The private methods only build a request and
 * return its Observable for a wrapper to subscribe to.
 */
class AccountApi extends ApiBase {
    private static final String TAG = DebugLog.getTagPrefix() + "AccountApi";

    void transferScratchCardToR2PremiumTicket(TransferScratchCardToR2PremiumTicketPayload.Content content, final Callback.DefaultCallback<TransferScratchCardToR2PremiumTicketResp> callback) {
        // Schedulers.newThread() starts a new thread for each call, with no pooling, so many calls
        // at once mean as many threads.
        Scheduler workScheduler = Schedulers.newThread();
        // Results are delivered on the main thread, which is why onSucceeded may update views
        // directly. Dropping observeOn would move every callback onto the worker thread.
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        transferScratchCardToR2PremiumTicket(content)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<TransferScratchCardToR2PremiumTicketResp>() {
                            @Override
                            public void call(TransferScratchCardToR2PremiumTicketResp response) {
                                Log.i(TAG, "[RestApi] transferScratchCardToR2PremiumTicket: success.");
                                // The callback must be non-null here, because this success path
                                // calls it without a check.
                                callback.onSucceeded(response);
                            }
                        }
                        , getOnErrorHandler("[RestApi] transferScratchCardToR2PremiumTicket", callback)
                );
    }

    void unSubscribeRR2(String subscribe_id, final Callback.DefaultCallback<UnSubscribeRR2Resp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        unSubscribeRR2(subscribe_id)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UnSubscribeRR2Resp>() {
                            @Override
                            public void call(UnSubscribeRR2Resp resp) {
                                Log.i(TAG, "[RestApi] unSubscribeRR2: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] unSubscribeRR2", callback)
                );
    }

    void updateConCallChannel(String channel_id, long maxMember, String title, String calleeId, String[] callees, final Callback.DefaultCallback<UpdateConCallChannelResponse> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateConCallChannel(channel_id, maxMember, title, calleeId, callees)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateConCallChannelResponse>() {
                            @Override
                            public void call(UpdateConCallChannelResponse resp) {
                                Log.i(TAG, "[RestApi] updateConCallChannel: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateConCallChannel", callback)
                );
    }

    void updateDecryptOut(String group_id, boolean decrypt_out, final Callback.DefaultCallback<UpdateDecryptOutResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateDecryptOut(group_id, decrypt_out)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateDecryptOutResp>() {
                            @Override
                            public void call(UpdateDecryptOutResp resp) {
                                Log.i(TAG, "[RestApi] updateDecryptOut: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateDecryptOut", callback)
                );
    }

    void updateGroup(String group_id, String group_name, String[] members, final Callback.DefaultCallback<UpdateGroupResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateGroup(group_id, group_name, members)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateGroupResp>() {
                            @Override
                            public void call(UpdateGroupResp resp) {
                                Log.i(TAG, "[RestApi] updateGroup: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateGroup", callback)
                );
    }

    void updateLikes(boolean bind_line, int relation_count, int total_times, String like_id, final Callback.DefaultCallback<UpdateLikesResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateLikes(bind_line, relation_count, total_times, like_id)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateLikesResp>() {
                            @Override
                            public void call(UpdateLikesResp resp) {
                                Log.i(TAG, "[RestApi] updateLikes: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateLikes", callback)
                );
    }

    void updateQuota(int totalQuota, Quota quota, final Callback.DefaultCallback<UpdateQuotaResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateQuota(totalQuota, quota)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateQuotaResp>() {
                            @Override
                            public void call(UpdateQuotaResp resp) {
                                Log.i(TAG, "[RestApi] updateQuota: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateQuota", callback)
                );
    }

    void updateRR2Alias(String alias, final Callback.DefaultCallback<UpdateRR2AliasResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateRR2Alias(alias)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateRR2AliasResp>() {
                            @Override
                            public void call(UpdateRR2AliasResp resp) {
                                Log.i(TAG, "[RestApi] updateRR2Alias: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateRR2Alias", callback)
                );
    }

    /**
     * This is the only public entry point here. The user id is not a parameter and is taken from
     * getUID().
     */
    public void updateRegisterUserTokenCompleteStatusToServer(String signUpContactUserToken, final Callback.User_Token_Register_Complete_Callback callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        DebugLog.logDebug(TAG, "[RestApi] updateRegisterUserTokenCompleteStatusToServer");
        // getUID() runs here on the caller's thread while the Observable is built, before
        // subscribeOn takes effect. The id in effect at call time is the one sent, even if it
        // changes before the request runs.
        updateRegisterUserTokenCompleteStatusToServer(getUID(), signUpContactUserToken)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
                            @Override
                            public void call(bramevio.trueme.cloud.ruby.model.Status resp) {
                                // This wrapper accepts a null callback and then discards the
                                // success result. Wrappers without this check call the callback
                                // directly and need it to be non-null.
                                if (callback != null) {
                                    DebugLog.logDebug(TAG, "[RestApi] updateRegisterUserTokenCompleteStatusToServer: success");
                                    callback.onSucceeded(resp);
                                }
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateRegisterUserTokenCompleteStatusToServer: error ", callback)
                );
    }

    void updateRemoveCopy(String group_id, boolean removeCopy, final Callback.DefaultCallback<UpdateRemoveCopyResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateRemoveCopy(group_id, removeCopy)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateRemoveCopyResp>() {
                            @Override
                            public void call(UpdateRemoveCopyResp resp) {
                                Log.i(TAG, "[RestApi] updateRemoveCopy: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateRemoveCopy", callback)
                );
    }

    void updateStoreName(int walletId, String storeName, MelreZaBalanceCounts melreZaBalanceCounts, final Callback.DefaultCallback<UpdateStoreNameResponse> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateStoreName(walletId, storeName, melreZaBalanceCounts)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateStoreNameResponse>() {
                            @Override
                            public void call(UpdateStoreNameResponse resp) {
                                Log.i(TAG, "[RestApi] updateStoreName: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateStoreName", callback)
                );
    }

    void updateStoreNotificationAccounts(String[] accounts, int walletId, String currency, final Callback.DefaultCallback<UpdateStoreNotificationAccountsResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        updateStoreNotificationAccounts(accounts, walletId, currency)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateStoreNotificationAccountsResp>() {
                            @Override
                            public void call(UpdateStoreNotificationAccountsResp resp) {
                                // A null callback is tolerated on success, and the response is
                                // then dropped.
                                if (callback != null) {
                                    DebugLog.logInfo(TAG, "[RestApi] updateStoreNotificationAccounts");
                                    callback.onSucceeded(resp);
                                }
                            }
                        }
                        , getOnErrorHandler("[RestApi] updateStoreNotificationAccounts", callback)
                );
    }

    void updateUserKeys(String identityKey, String signedPreKey, String signedPreKeySignature, String oneTimeKey, String ownerKeyBackup, String r2DropKeyBundleStr, final Callback.DefaultCallback<UpdateUserKeysStatus> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The user id is not a parameter. It comes from getUID() at call time and is placed ahead
        // of the six key strings.
        updateUserKeys(getUID(), identityKey, signedPreKey, signedPreKeySignature, oneTimeKey, ownerKeyBackup, r2DropKeyBundleStr)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateUserKeysStatus>() {
                            @Override
                            public void call(UpdateUserKeysStatus resp) {
                                // A null callback is tolerated on success, and the key update
                                // result is then dropped.
                                if (callback != null) {
                                    DebugLog.logInfo(TAG, "[RestApi] Update user keys success.");
                                    callback.onSucceeded(resp);
                                }
                            }
                        }
                        , getOnErrorHandler("Update user keys", callback)
                );
    }

    void uploadAvatar(File file, final Callback.DefaultCallback<UploadAvatarResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        uploadAvatar(file)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UploadAvatarResp>() {
                            @Override
                            public void call(UploadAvatarResp resp) {
                                Log.i(TAG, "[RestApi] uploadAvatar: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] uploadAvatar", callback)
                );
    }

    void uploadBulletin(boolean enable, String user_id, String nickname, String avatar_url, final Callback.DefaultCallback<UploadBulletinResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        uploadBulletin(enable, user_id, nickname, avatar_url)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UploadBulletinResp>() {
                            @Override
                            public void call(UploadBulletinResp resp) {
                                Log.i(TAG, "[RestApi] uploadBulletin: success.");
                                callback.onSucceeded(resp);
                            }
                        }
                        , getOnErrorHandler("[RestApi] uploadBulletin", callback)
                );
    }

    void uploadQRCodeDataWithSignature(UploadQRCode uploadQRcode, final Callback.DefaultCallback<Object> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The user id is taken from getUID() when this method is called, not when the upload runs.
        uploadQRCodeDataWithSignature(getUID(), uploadQRcode)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<Object>() {
                            @Override
                            public void call(Object status) {
                                // A null callback is tolerated on success, and the returned object
                                // is then dropped.
                                if (callback != null) {
                                    DebugLog.logInfo(TAG, "[RestApi] Upload QR Code Data with Signature.");
                                    callback.onSucceeded(status);
                                }
                            }
                        }
                        , getOnErrorHandler("Upload QR Code Data with Signature", callback)
                );
    }

    /**
     * Login tasks go to AsyncTask's process-wide serial executor, so a second call waits until the
     * earlier login task has finished instead of running beside it. Moving this to a thread pool
     * would let two logins overlap.
     */
    void processLogin(boolean force_ban, String restore_id, Callback.LoginReadyCallback loginReadyCallback) {
        new loginTask(force_ban, restore_id, loginReadyCallback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private Observable<Key> getKeyStatus(String user_id, String owner_id) {
        AccountService accountService = getService(AccountService.class);
        return accountService.getKeyStatus(user_id, owner_id);
    }

    private Observable<bramevio.trueme.cloud.ruby.model.Status> addUserKey(String uid, String creatorId, String oneTimeKey) {
        AccountService accountService = getService(AccountService.class);
        return accountService.addUserKey(uid, creatorId, oneTimeKey);
    }

    private Observable<bramevio.trueme.cloud.ruby.model.Status> appendKeyServerKey(String uid, String targetId, String newKey) {
        AccountService accountService = getService(AccountService.class);
        return accountService.appendKeyServerKey(uid, targetId, newKey);
    }

    private Observable<BatchDownloadResp> batchDownload(String group_id, String owner) {
        BatchDownloadPayload payload = new BatchDownloadPayload();
        payload.group_id = group_id;
        payload.owner = owner;
        AccountService accountService = getService(AccountService.class);
        // The group and owner go in the body, while the user id comes from getUID() when this
        // method runs.
        return accountService.batchDownload(getUID(), payload);
    }

    private Observable<BuyR2DaddyTicketsResp> buyR2DaddyTickets(int commodity_list_id) {
        final BuyR2DaddyTicketsPayload payload = new BuyR2DaddyTicketsPayload();
        payload.commodity_list_id = commodity_list_id;
        // The locale tag is read per call, so a language change applies from the next purchase
        // request on.
        payload.language = WalletUtils.getLocaleTag();

        // Every call creates a new request id, so calling this again never reuses one. The id
        // travels as a separate argument rather than inside the payload.
        String reqId = UUID.randomUUID().toString();
        AccountService service = getService(AccountService.class);
        return service.buyR2DaddyTickets(getUID(), payload, reqId);
    }

    private Observable<ChargeByQRCodeResponse> chargeByQRCode(boolean devMode, String coin_name, String wallet_address, String notes_2fa, String comment, String qrcode, double amount, MelreZaBalanceCounts counts) {
        final ChargeByQRCodePayload payload = new ChargeByQRCodePayload();
        // A fresh request id is made for each charge, so calling again never sends a previous id.
        payload.reqId = UUID.randomUUID().toString();
        payload.type = "r2d2";
        payload.coin_name = coin_name;
        payload.qrcode = qrcode;
        payload.counts = counts;
        payload.wallet_address = wallet_address;
        payload.notes_2fa = notes_2fa;
        payload.comment = comment;

        // The start time is read from shared preferences on every call and sent as its string
        // form. It goes beside the payload together with devMode, not inside the payload.
        String reOobeStartTime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());

        AccountService accountService = getService(AccountService.class);
        return accountService.chargeByQRCode(getUID(), payload, devMode, reOobeStartTime);
    }

    private Observable<CheckExistResponse> checkExist(String user_id, String uid) {
        AccountService accountService = getService(AccountService.class);
        return accountService.checkExist(user_id, uid);
    }

    private Observable<CheckReOobePinResponse> checkReOobePin(String uid, String reOOBEPin) {
        final CheckReOobePinPayload payload = new CheckReOobePinPayload();
        // A new request id is made per PIN check, so a repeated check carries a different id.
        payload.reqId = UUID.randomUUID().toString();
        payload.reOOBEPin = reOOBEPin;

        AccountService accountService = getService(AccountService.class);
        return accountService.checkReOobePin(uid, payload);
    }

    private Observable<CheckRecoveryResponse> checkRecovery(String user_id, String ban_id_hex) {
        AccountService accountService = getService(AccountService.class);
        return accountService.checkRecovery(user_id, ban_id_hex);
    }

    private Observable<CreateCommodityQRCodeResp> createCommodityQRCode(int commodity_list_id, int quantities) {
        final CreateCommodityQRCodePayload payload = new CreateCommodityQRCodePayload();
        payload.commodity_list_id = commodity_list_id;
        payload.quantities = quantities;
        // Each call makes its own request id, so two identical commodity requests are sent with
        // different ids.
        String reqId = UUID.randomUUID().toString();
        AccountService service = getService(AccountService.class);
        return service.createCommodityQRCode(getUID(), payload, reqId);
    }

    private Observable<CreateConCallChannelResponse> createConCallChannel(int reserveH, String title, String hex, String callees, String group_id, String email, String restore_id, int restore_id2, int unban_id_hex, String password, String unban_id) {
        // The payload constructor takes title before reserveH, the reverse of this method's
        // parameters. Keep the arguments aligned with the constructor, not with this signature.
        // The user id is read from getUID() at build time.
        CreateConCallChannelPayload payload = new CreateConCallChannelPayload(getUID(), title, reserveH, hex, callees, group_id, email, restore_id, restore_id2, unban_id_hex, password, unban_id);
        AccountService accountService = getService(AccountService.class);
        return accountService.createConCallChannel(payload);
    }

    private Observable<CreateInvitionCodeResponse> createInvitationCode() {
        final CreateInvitionCodePayload payload = new CreateInvitionCodePayload();
        // The type is fixed for every invitation request, and each call gets its own request id.
        payload.reqId = UUID.randomUUID().toString();
        payload.type = "invitation-2";
        AccountService service = getService(AccountService.class);
        return service.createInvitationCode(getUID(), payload);
    }

    private Observable<PromoteQrcodeV2Response> createPromoteQRCodeV2(int quota, String touch_id_hex, int max_accounts, int reward_days) {
        final PromoteQrcodeV2Payload promoteQrcodePayload = new PromoteQrcodeV2Payload();
        // Each call gets a new request id, so repeated creation requests never share one.
        promoteQrcodePayload.reqId = UUID.randomUUID().toString();
        promoteQrcodePayload.quota = quota;
        promoteQrcodePayload.max_accounts = max_accounts;
        promoteQrcodePayload.reward_days = reward_days;

        AccountService accountService = getService(AccountService.class);
        return accountService.createPromoteQRCodeV2(promoteQrcodePayload);
    }

    private Observable<PromoteQrcodeResponse> createPromotionAccountByQRCode(String uuid, String email) {
        final PromoteQrcodePayload promoteQrcodePayload = new PromoteQrcodePayload();
        // A fresh request id is made per call, so retrying by calling again sends a different id.
        promoteQrcodePayload.reqId = UUID.randomUUID().toString();
        promoteQrcodePayload.uuid = uuid;
        promoteQrcodePayload.email = email;

        AccountService accountService = getService(AccountService.class);
        return accountService.createPromotionAccountByQRCode(promoteQrcodePayload);
    }

    /**
     * The member count is handed straight to the payload constructor, with no range check here.
     */
    private Observable<R2DropCreateChatRoom> createR2dropChatRoom(int members) {
        final R2dropCreateChatRoomPayload payload = new R2dropCreateChatRoomPayload(members);
        AccountService accountService = getService(AccountService.class);
        return accountService.createR2dropChatRoom(payload);
    }

    private Observable<CreateQRCodeResp> createRR2QRCode(String rr2Id, String pin_code, String type) {
        // The request id is made per call and passed separately from the payload.
        String reqId = UUID.randomUUID().toString();
        CreateQrcodePayload payload = new CreateQrcodePayload();
        payload.pin_code = pin_code;
        payload.type = type;

        // A restored RR2 role creates the code under the own account instead of the given id.
        String targetUid = (RR2Manager.getInstance().isSelfRR2RoleRestored()) ? getUID() : rr2Id;
        AccountService service = getService(AccountService.class);
        return service.createRR2QRCode(targetUid, reqId, payload);
    }

}
