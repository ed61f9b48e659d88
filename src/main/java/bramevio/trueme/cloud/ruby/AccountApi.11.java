package bramevio.trueme.cloud.ruby;
import bramevio.trueme.cloud.ruby.model.AccessToken;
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
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodePayload;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeResponse;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Payload;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Response;
import bramevio.trueme.cloud.ruby.model.R2dropCreateChatRoomPayload;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferPayload;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferResponse;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysStatus;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURL;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenReturnPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenReturnResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNamePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNameResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyResp;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQrcodePayload;
import bramevio.trueme.cloud.ruby.model.rr2.LikeAction;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinResp;
import bramevio.trueme.cloud.ruby.model.v2.Quota;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaPayload;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2DropCreateChatRoom;

import com.google.gson.Gson;

import app.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Each method builds a payload, adds the current UID where the endpoint needs it, and returns a
 * cold Observable. The request runs only when it is subscribed.
 */
class AccountApi extends ApiBase {

    /**
     * The tag carries the shared DebugLog prefix so that these log lines group with the rest of
     * the app.
     */
    private static final String TAG = DebugLog.getTagPrefix() + "AccountApi";

    /**
     * Retrofit resolves these paths against the base URL of the service. Because they have no
     * leading slash, any path in the base URL is kept.
     */
    private interface AccountService {
        /**
         * The override flag and the reoobetime text travel as query parameters next to the JSON
         * body.
         */
        @POST("v1/accounts/{id}/charge-QR-Code")
        Observable<ChargeByQRCodeResponse> chargeByQRCode(
                @Path("id") String iid, @Body ChargeByQRCodePayload body, @Query("override") boolean override,
                @Query("reoobetime") String time);

        @POST("api/accounts/{userToken}/check-pin")
        Observable<CheckReOobePinResponse> checkReOobePin(
                @Path("userToken") String id, @Body CheckReOobePinPayload body);

        @FormUrlEncoded
        @POST("api/accounts/{id}/key/add")
        Observable<bramevio.trueme.cloud.ruby.model.Status> addUserKey(
                @Path("id") String id,
                @Field("key") String key,
                @Field("data") String data);

        @FormUrlEncoded
        @POST("api/accounts/{id}/soft-key")
        Observable<bramevio.trueme.cloud.ruby.model.Status> appendKeyServerKey(
                @Path("id") String id,
                @Field("content") String content,
                @Field("signature") String signature);

        @POST("r2ticket/v1/rr2/{id}/redeem_url")
        Observable<CreateRedeemURLResp> createRedeemURL(
                @Path("id") String id,
                @Query("version") String version,
                @Body CreateRedeemURL payload);

        @POST("v1/r2v2/commodity/{id}/create-commodity-qrcode")
        Observable<CreateCommodityQRCodeResp> createCommodityQRCode(
                @Path("id") String id,
                @Body CreateCommodityQRCodePayload payload,
                @Query("reqId") String reqId);

        /**
         * The email and userKey are sent as form fields, not as JSON.
         */
        @FormUrlEncoded
        @POST("api/accounts/recovery/query")
        Observable<CheckRecoveryResponse> checkRecovery(
                @Field("email") String email, @Field("userKey") String userKey);

        @FormUrlEncoded
        @POST("api/accounts/{id}/checkExist")
        Observable<CheckExistResponse> checkExist(
                @Path("id") String id, @Field("email") String email);

        @POST("api/accounts/{id}/vip-invite-code")
        Observable<CreateInvitionCodeResponse> createInvitationCode(
                @Path("id") String id, @Body CreateInvitionCodePayload body);

        @POST("api/accounts/create-by-qrcode")
        Observable<PromoteQrcodeResponse> createPromotionAccountByQRCode(
                @Body PromoteQrcodePayload body);

        @POST("api/accounts/promote-qrcode")
        Observable<PromoteQrcodeV2Response> createPromoteQRCodeV2(
                @Body PromoteQrcodeV2Payload body);

        @HTTP(method = "POST", path = "v1/concall", hasBody = true)
        Observable<CreateConCallChannelResponse> createConCallChannel(@Body CreateConCallChannelPayload payload);

        @PUT("v1/qrcode/{id}/rr2")
        Observable<CreateQRCodeResp> createRR2QRCode(
                @Path("id") String id, @Query("reqId") String reqId,
                @Body CreateQrcodePayload payload);

        @POST("v1/s3p2p/{id}/batch_download")
        Observable<BatchDownloadResp> batchDownload(@Path("id") String id, @Body BatchDownloadPayload payload);


        @POST("v1/s3p2p/url/{id}/create")
        Observable<CreateShareURLResp> createShareURL(@Path("id") String id, @Body CreateShareURLPayload payload);


        @HTTP(method = "POST", path = "api/v1/rooms", hasBody = true)
        Observable<R2DropCreateChatRoom> createR2dropChatRoom(@Body R2dropCreateChatRoomPayload payload);

        @POST("v1/r2v2/commodity/{id}/buy-start")
        Observable<BuyR2DaddyTicketsResp> buyR2DaddyTickets(
                @Path("id") String id,
                @Body BuyR2DaddyTicketsPayload payload,
                @Query("reqId") String reqId
        );
    }

    private Observable<UnSubscribeRR2Resp> unSubscribeRR2(String isolationId) {
        // A new reqId is made on each call, so calling this method again counts as a new request.
        // Resubscribing to the returned Observable reuses the same reqId, because the id is fixed
        // into the call arguments.
        String reqId = UUID.randomUUID().toString();

        UnSubscribeRR2Payload payload = new UnSubscribeRR2Payload();
        // The isolationId is sent as rr2_uid in the body, while the path uses the current UID.
        payload.rr2_uid = isolationId;
        return getService(AccountService.class).unSubscribeRR2(getUID(), payload, reqId);
    }

    private Observable<UploadBulletinResp> uploadBulletin(
            boolean burn_it, String content, String subject, String rr2Uid) {
        String reqId = UUID.randomUUID().toString();

        // The payload carries only content, subject and burn_it.
        UploadBulletinPayload uploadBulletinPayload = new UploadBulletinPayload();
        uploadBulletinPayload.content = content;
        uploadBulletinPayload.subject = subject;
        uploadBulletinPayload.burn_it = burn_it;

        return getService(AccountService.class).uploadBulletin(getUID(), reqId, uploadBulletinPayload);
    }

    private Observable<UploadAvatarResp> uploadAvatar(File avatar) {
        String reqId = UUID.randomUUID().toString();

        return getService(AccountService.class).uploadAvatar(getUID(), avatar, reqId);
    }

    /**
     * Accounts, store id and store name are copied into one payload. The reqId is sent beside it,
     * not inside it.
     */
    private Observable<UpdateStoreNotificationAccountsResp> updateStoreNotificationAccounts(
            String[] accounts, int store_id, String store_name) {
        String reqId = UUID.randomUUID().toString();

        UpdateStoreNotificationAccountsPayload payload = new UpdateStoreNotificationAccountsPayload();
        payload.store_id = store_id;
        payload.store_name = store_name;
        payload.accounts = accounts;

        return getService(AccountService.class).updateStoreNotificationAccounts(getUID(), payload, reqId);

    }

    private Observable<UpdateRR2AliasResp> updateRR2Alias(String alias) {
        String reqId = UUID.randomUUID().toString();

        UpdateRR2AliasPayload payload = new UpdateRR2AliasPayload();
        payload.alias = alias;

        // getUID() is passed twice, once for each of the two id parameters of the service method.
        return getService(AccountService.class).updateRR2Alias(getUID(), reqId, getUID(), payload);
    }

    private Observable<UpdateLikesResp> updateLikes(
            boolean toggle, int iid, int bid, String rr2_uuid) {
        String reqId = UUID.randomUUID().toString();

        UpdateLikesPayload payload = new UpdateLikesPayload();
        payload.rr2_uuid = rr2_uuid;
        payload.bulletin_id = bid;
        payload.iid = iid;
        // The action type is always "like". The toggle flag carries the direction, and the
        // bulletin is addressed by iid, bid and rr2_uuid together.
        LikeAction action = new LikeAction();
        action.toggle = toggle;
        action.type = "like";
        payload.action = action;

        return getService(AccountService.class).updateLikes(getUID(), reqId, payload);
    }



    private Observable<TransferR2TTokenResp> transferR2TToken(String transaction_id, String transaction_2fa, MelreZaBalanceCounts counts, String receiveEmail, String coin_name, String type) {

        HDWalletInfo hdWalletinfo=new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        TransferR2TTokenPayload transferR2TTokenPayload = new TransferR2TTokenPayload();
        // The reqId travels inside the payload here, not as a query parameter, and is regenerated
        // on every call.
        transferR2TTokenPayload.reqId=UUID.randomUUID().toString();
        transferR2TTokenPayload.counts=counts;
        transferR2TTokenPayload.receiveEmail=receiveEmail;
        transferR2TTokenPayload.d2_wallet_coin_name=coin_name;
        transferR2TTokenPayload.type=type;
        // The caller's transaction_2fa goes into notes_2fa and transaction_id goes into
        // fromAddress. Keep this mapping if the parameters are reordered.
        transferR2TTokenPayload.notes_2fa=transaction_2fa;
        transferR2TTokenPayload.fromAddress=transaction_id;

        // String.valueOf writes the stored start time as decimal text for the reoobetime query, so
        // 42 is sent as "42". The value is read again on every call rather than cached here.
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());

        return getService(AccountService.class).transferR2TToken(getUID(), transferR2TTokenPayload, reoobetime);

    }

    private Observable<TransferR2TTokenCancelResp> transferR2TTokenCancel(String transaction_id) {

        TransferR2TTokenCancelPayload transferR2TTokenCancelPayload = new TransferR2TTokenCancelPayload();
        transferR2TTokenCancelPayload.transaction_id=transaction_id;
        return getService(AccountService.class).transferR2TTokenCancel(getUID(), transferR2TTokenCancelPayload);

    }

    private Observable<TransferR2TTokenConfirmResp> transferR2TTokenConfirm(String confirmation, String transaction_id) {

        TransferR2TTokenConfirmPayload transferR2TTokenConfirmPayload = new TransferR2TTokenConfirmPayload();
        transferR2TTokenConfirmPayload.reqId=UUID.randomUUID().toString();
        transferR2TTokenConfirmPayload.confirmation=confirmation;
        transferR2TTokenConfirmPayload.transaction_id=transaction_id;
        return getService(AccountService.class).transferR2TTokenConfirm(getUID(), transferR2TTokenConfirmPayload);

    }

    private Observable<TransferR2TTokenReturnResp> transferR2TTokenReturn(boolean detailed,String sender_email, String transaction_id) {

        TransferR2TTokenReturnPayload transferR2TTokenReturnPayload = new TransferR2TTokenReturnPayload();
        transferR2TTokenReturnPayload.reqId=UUID.randomUUID().toString();
        transferR2TTokenReturnPayload.sender_email=sender_email;
        transferR2TTokenReturnPayload.transaction_id=transaction_id;
        transferR2TTokenReturnPayload.detailed=detailed;
        return getService(AccountService.class).transferR2TTokenReturn(getUID(), transferR2TTokenReturnPayload);

    }

    private Observable<TransferScratchCardToR2PremiumTicketResp> transferScratchCardToR2PremiumTicket(TransferScratchCardToR2PremiumTicketPayload.Content content) {

        TransferScratchCardToR2PremiumTicketPayload transferScratchCardToR2PremiumTicketPayload=new TransferScratchCardToR2PremiumTicketPayload();

        transferScratchCardToR2PremiumTicketPayload.reqId=UUID.randomUUID().toString();

        transferScratchCardToR2PremiumTicketPayload.content= content;
        return getService(AccountService.class).transferScratchCardToR2PremiumTicket(getUID(), transferScratchCardToR2PremiumTicketPayload);

    }


    private Observable<UpdateQuotaResp> updateQuota(int treeId, Quota quota) {
        // The single quota is wrapped in a one-element array, because the payload holds an array.
        Quota[] quotas = {quota};
        UpdateQuotaPayload payload = new UpdateQuotaPayload();

        payload.treeId = treeId;
        payload.quotas = quotas;
        return getService(AccountService.class).updateQuota(getUID(), payload);
    }

    private Observable<UpdateGroupResp> updateGroup(String groupid, String name,String[] members) {

        UpdateGroupPayload updateGroupPayload = new UpdateGroupPayload();

        updateGroupPayload.groupId=groupid;
        updateGroupPayload.groupName=name;
        updateGroupPayload.members=members;
        // When no sign-up contact is stored, creatorEmail stays unset and the request goes out
        // without it.
        ContactShortcut CreatorContact=SharedPrefManager.getInstance().loadSignUpContact();
        if(CreatorContact!=null) {
            updateGroupPayload.creatorEmail = CreatorContact.getEmail();
        }

        return getService(AccountService.class).updateGroup(getUID(), updateGroupPayload);
    }

    private Observable<UpdateConCallChannelResponse> updateConCallChannel(
            String channelId, long time, String name, String state, String[] members) {
        // The current UID goes into the payload, while channelId is used as the path id.
        UpdateConCallChannelPayload payload = new UpdateConCallChannelPayload(getUID(), time, name, state, members);
        return getService(AccountService.class).updateConCallChannel(channelId, payload);
    }

    private Observable<UpdateDecryptOutResp> updateDecryptOut(String fileHash, boolean decryptOut) {

        // This always sends exactly one file entry, matched by fileHash. The list is turned into
        // an array of length 1.
        UpdateDecryptOutPayload.Condition condition = new UpdateDecryptOutPayload.Condition();
        condition.fileHash = fileHash;
        UpdateDecryptOutPayload.FileItem fileItem = new UpdateDecryptOutPayload.FileItem();
        fileItem.condition = condition;
        fileItem.decryptOut = decryptOut;
        List<UpdateDecryptOutPayload.FileItem> fileItems = new ArrayList<>();
        fileItems.add(fileItem);
        UpdateDecryptOutPayload updateDecryptOutPayload = new UpdateDecryptOutPayload();
        updateDecryptOutPayload.files = fileItems.toArray(new UpdateDecryptOutPayload.FileItem[fileItems.size()]);

        return getService(AccountService.class).updateDecryptOut(getUID(), updateDecryptOutPayload);
    }

    private Observable<UpdateRemoveCopyResp> updateRemoveCopy(String fileHash, boolean removeCopy) {

        // This is built like updateDecryptOut: one entry matched by fileHash, carrying the
        // removeCopy flag.
        UpdateRemoveCopyPayload.Condition condition = new UpdateRemoveCopyPayload.Condition();
        condition.fileHash = fileHash;
        UpdateRemoveCopyPayload.FileDetails fileDetails = new UpdateRemoveCopyPayload.FileDetails();
        fileDetails.condition = condition;
        fileDetails.removeCopy = removeCopy;
        List<UpdateRemoveCopyPayload.FileDetails> fileDetailsList = new ArrayList<>();
        fileDetailsList.add(fileDetails);
        UpdateRemoveCopyPayload updateRemoveCopyPayload = new UpdateRemoveCopyPayload();
        updateRemoveCopyPayload.files = fileDetailsList.toArray(new UpdateRemoveCopyPayload.FileDetails[fileDetailsList.size()]);

        return getService(AccountService.class).updateRemoveCopy(getUID(), updateRemoveCopyPayload);
    }

    private Observable<UpdateStoreNameResponse> updateStoreName(int id, String store, MelreZaBalanceCounts counts) {

        UpdateStoreNamePayload updateStoreNamePayload = new UpdateStoreNamePayload();
        updateStoreNamePayload.reqId = UUID.randomUUID().toString();
        // The type is fixed to "r2d2". Only the store name, id and counts vary per call.
        updateStoreNamePayload.type = "r2d2";
        updateStoreNamePayload.counts = counts;
        updateStoreNamePayload.store = store;
        updateStoreNamePayload.id = id;

        return getService(AccountService.class).updateStoreName(getUID(), updateStoreNamePayload);
    }

    /**
     * The caller supplies the user id. Other methods use getUID() instead.
     */
    private Observable<Object> uploadQRCodeDataWithSignature(String userId, UploadQRCode uploadQRCode) {
        return getService(AccountService.class).uploadQRCodeDataWithSignature(userId, uploadQRCode);
    }

    void updateUserKeys(String publicKey, String key,
                        final Callback.DefaultCallback<UpdateUserKeysResponse> callback) {

        // The request runs on a new thread for each call, and the result is delivered on the
        // Android main thread, so the callback may touch views.
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        Observable<UpdateUserKeysResponse> observable = updateUserKeys(getUID(), publicKey, key);

        // subscribeOn and observeOn must both be applied before subscribe. Without observeOn the
        // callback would run on the network thread.
        observable.subscribeOn(subscribeScheduler) //
                .observeOn(observeScheduler)
                .subscribe(new Action1<UpdateUserKeysResponse>() {
                    @Override
                    public void call(UpdateUserKeysResponse response) {
                        // With a null callback the response is dropped without a log line. Errors
                        // are routed through getOnErrorHandler with the same callback.
                        if (callback != null) {
                            DebugLog.logInfo(TAG, "[RestApi] Update user keys success.");
                            callback.onSucceeded(response);
                        }
                    }
                }, getOnErrorHandler("Update user keys", callback));
    }

    /**
     * All seven values are passed through unchanged to the service call.
     */
    private Observable<UpdateUserKeysStatus> updateUserKeys(
            String id, String userKey, String priKey, String salt, String token, String reOobeToken, String termsOfService) {
        return getService(AccountService.class).updateUserKeys(id, userKey, priKey, salt, token, reOobeToken, termsOfService);
    }

    private Observable<AccessToken> login(String email, String password, String realm, String ttl) {
        return getService(AccountService.class).login(email, password, realm, ttl);
    }

    private Observable<UpdateUserKeysResponse> updateUserKeys(
            String id, String userKey, String termsOfService) {
        return getService(AccountService.class).updateUserKeys(id, userKey, termsOfService);
    }

    private Observable<bramevio.trueme.cloud.ruby.model.Status> updateRegisterUserTokenCompleteStatusToServer(
            String iid, String termsOfService) {
        return getService(AccountService.class).updateRegisterUserTokenCompleteStatusToServer(iid, termsOfService);
    }

    /**
     * This silences the lint warning that a parameter always receives the same value.
     */
    @SuppressWarnings ("SameParameterValue")
    private Observable<bramevio.trueme.cloud.ruby.model.Status> setAppInfo(String iid, String id, String data) {
        return getService(AccountService.class).setAppInfo(iid, id, data);
    }

    /**
     * Here the caller supplies the reqId, unlike the methods that generate one with a UUID.
     */
    private Observable<R9SupporterCreditTransferResponse> processSupporterCreditTransfer(
            String iid, String reqId, String supporterId) {
        R9SupporterCreditTransferPayload payload = new R9SupporterCreditTransferPayload();
        payload.reqId = reqId;
        payload.supporterId = supporterId;
        return getService(AccountService.class).processSupporterCreditTransfer(iid, payload);
    }

    /**
     * The from, to and offset values are passed to the service unchanged. This method adds no
     * paging logic.
     */
    private Observable<PhoneCallHistory[]> getPhoneCall(String iid, long from, long to, long offset) {
        return getService(AccountService.class).getPhoneCall(iid, from, to, offset);
    }


}
