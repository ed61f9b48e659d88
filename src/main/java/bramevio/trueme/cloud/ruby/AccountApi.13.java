package bramevio.trueme.cloud.ruby;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountPayload;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.GetStringTablePayload;
import bramevio.trueme.cloud.ruby.model.GetStringTableResponse;
import bramevio.trueme.cloud.ruby.model.GetVipAccounts;
import bramevio.trueme.cloud.ruby.model.GetVipInvitationList;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinPayload;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinResponse;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusPayload;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusResponse;
import bramevio.trueme.cloud.ruby.model.PinEulaPayload;
import bramevio.trueme.cloud.ruby.model.PinEulaResponse;
import bramevio.trueme.cloud.ruby.model.R2PasswordResponse;
import bramevio.trueme.cloud.ruby.model.R9Account;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferPayload;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferResponse;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponsePayload;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsPayload;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsResponse;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountPayload;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountPayload;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountResponse;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexPayload;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticePayload;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketPolicyPayload;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.TransferCreditPayload;
import bramevio.trueme.cloud.ruby.model.TransferCreditResponse;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.WebEntry;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenReceiveByQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenTransferByCreateQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemConfirmR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURL;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FilePayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FileResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2URLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToCreateAccountPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToCreateAccountResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;
import org.json.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

// Retrofit service interface declaring the account-related HTTP endpoints.
class AccountApi extends ApiBase {
    private interface AccountService {
        @FormUrlEncoded
        @POST("api/accounts/{id}/log")
        Observable<RubyLog> postLog(@Path("id") String id,@Field("type") String type, @Field("data") JSONObject data);

        @GET("api/accounts/{id}/webList")
        Observable<WebEntry[]> getWebList(@Path("id") String id);

        @PUT("api/appInfo/{id}")
        @FormUrlEncoded
        Observable<bramevio.trueme.cloud.ruby.model.Status> setAppInfo(@Path("id") String id, @Field("app_version") String app_version, @Field("app_platform") String app_platform);

        @POST("api/accounts/keystatus")
        Observable<MyCardPairStatusResponse> processMyCardPairStatus(@Body MyCardPairStatusPayload payload);

        @POST("api/accounts/{id}/oobe-reward")
        Observable<SendPushToOOBEAccountResponse> sendPushToOOBEAccount(@Path("id") String accountId, @Body SendPushToOOBEAccountPayload payload);

        @POST("api/accounts/{id}/request-supporter")
        Observable<R9SupporterCreditTransferResponse> processSupporterCreditTransfer(@Path("id") String accountId, @Body R9SupporterCreditTransferPayload payload);

        @POST("api/accounts/recover-by-pins")
        Observable<RecoverUserTokenByPinsResponse> recoverUserTokenByPins(@Body RecoverUserTokenByPinsPayload payload);

        @POST("api/accounts/{id}/invitation-recovery-pin")
        Observable<InvitationRecoveryPinResponse> invitationRecoveryPin(@Path("id") String id,@Body InvitationRecoveryPinPayload payload);

        @POST("api/accounts/{id}/pin-eula")
        Observable<PinEulaResponse> setPinEulaNotice(@Path("id") String id, @Body PinEulaPayload payload);

        @POST("api/accounts/{id}/replace-vip-account")
        Observable<ReplaceVipAccountResponse> replaceVipAccount(@Path("id") String id, @Body ReplaceVipAccountPayload payload);

        @FormUrlEncoded
        @POST("api/accounts/{id}/invite/email")
        Observable<bramevio.trueme.cloud.ruby.model.Status> invite(@Path("id") String id, @Field("email") String email);

        @GET("api/accounts/{id}/vip-accounts")
        Observable<GetVipAccounts> getVipAccounts(@Path("id") String id, @Query("reqId") String reqId);

        @GET("api/accounts/{id}/vip-invitation-list")
        Observable<GetVipInvitationList> getVipInvitationList(@Path("id") String id,@Query("reqId") String reqId);

        @POST("api/accounts/{id}/avatar")
        Observable<SetAccountAvatarIndexResp> setAccountAvatarIndex(@Path("id") String accountId, @Body SetAccountAvatarIndexPayload payload);

        @FormUrlEncoded
        @POST("api/accounts/{id}/key/remove")
        Observable<bramevio.trueme.cloud.ruby.model.Status> removeUserKey(@Path("id") String accountId, @Field("key") String rubyKey);

        @HTTP( method = "DELETE", path = "api/account/{id}", hasBody = true)
        Observable<DeleteR2AccountResp> processDeleteR9UserTokenAccount(@Path("id") String accountId, @Query("reqId") String reqId, @Body DeleteR2AccountPayload payload);

        /**
         * Same request shape as the delete above, on the "/request" subpath. Both take the same
         * payload and response types, so a change to one payload class affects both calls.
         */
        @HTTP( method = "DELETE", path = "api/account/{id}/request", hasBody = true)
        Observable<DeleteR2AccountResp> requestDeleteR9UserTokenAccount(@Path("id") String accountId, @Query("reqId") String reqId, @Body DeleteR2AccountPayload payload);

        /**
         * The password travels in the form body, not in the URL or query string.
         */
        @FormUrlEncoded
        @PUT("api/accounts/{accountId}/password")
        Observable<R2PasswordResponse> setR2PortalPassword(@Path("accountId") String accountId, @Field("password") String password);

        @GET("api/accounts/{id}/userToken/{userToken}/supporter")
        Observable<R9Account[]> processGetSupportersForUserToken(@Path("id") String id, @Path("userToken") String userToken);

        @POST("api/getstringtable")
        Observable<GetStringTableResponse> getStringTable(@Body GetStringTablePayload payload);

        @PUT("r2ticket/v1/rr2/{id}/self_redeem")
        Observable<SelfRedeemTicketResp> redeemQRCodeToSelfTicket(@Path("id") String accountId, @Body SelfRedeemTicketPayload payload);

        /**
         * This path is also mapped by redeemType2TicketQrcode below. PUT scans a code to redeem
         * and POST creates one, so only the HTTP method tells the two apart.
         */
        @PUT("r2ticket/v1/rr2/{id}/redeem_qrcode")
        Observable<ScanQRCodeToRedeemTicketResp> scanQRCodeToRedeemTicket(@Path("id") String accountId, @Body ScanQRCodeToRedeemTicketPayload payload);

        @PUT("r2ticket/v1/rr2/{id}/redeem_url")
        Observable<ShareRedeemURLResp> shareRedeemURL(@Path("id") String accountId, @Query("version") String version, @Body ShareRedeemURL payload);

        /**
         * Same path as scanQRCodeToRedeemTicket above; the POST method is what selects this
         * action.
         */
        @POST("r2ticket/v1/rr2/{id}/redeem_qrcode")
        Observable<CreateRedeemQRCodeResp> redeemType2TicketQrcode(@Path("id") String accountId, @Body CreateRedeemQRCode payload);

        /**
         * Shares its path with transferCredit below. PUT receives and POST sends, so neither
         * method annotation can be changed to match the other.
         */
        @HTTP( method = "PUT", path = "api/accounts/{accountId}/credit-transfer", hasBody = true)
        Observable<ReceiveCreditResponse> receiveCreditResponse(@Path("accountId") String accountId, @Body ReceiveCreditResponsePayload payload);

        @HTTP( method = "POST", path = "api/accounts/{accountId}/credit-transfer", hasBody = true)
        Observable<TransferCreditResponse> transferCredit(@Path("accountId") String accountId, @Body TransferCreditPayload payload);

        @HTTP(method = "POST",path = "api/credit-transfer/return",hasBody = true)
        Observable<Object> transferCreditReturn(@Query("expireNow")String expireNow,@Query("senderId") String senderId, @Query("email") String email,@Query("qrcodeId") String qrcodeId);

        @POST("v1/role/{id}/subscribed_rr2")
        Observable<GetSubscribedRR2Resp> getSubscribedRR2(@Path("id") String id, @Query("reqId") String reqId,@Body GetSubscribedRR2Payload payload);

        @POST("v1/role/{id}/subscribed_rr2_list")
        Observable<GetSubscribedRR2ListResp> getSubscribedRR2List(@Path("id") String id, @Query("reqId") String reqId,@Body GetSubscribedRR2ListPayload payload);

        @POST("v1/qrcode/create_account")
        Observable<ScanToCreateAccountResp> scanToCreateAccount(@Query("reqId") String reqId,@Body ScanToCreateAccountPayload payload);

        @POST("v1/qrcode/{id}/subscribe_rr2")
        Observable<ScanToSubscribeRR2Resp> scanToSubscribeRR2(@Path("id") String id, @Query("reqId") String reqId,@Body ScanToSubscribeRR2Payload payload);

        @GET("v1/oauth2/{id}/twitter/auth_url")
        Observable<GetTwitterOAuth2URLResp> getTwitterOAuth2URL(@Path("id") String id,@Query("reqId") String reqId);

        /**
         * Shares its path with setTwitterUserInfo below. GET reads and POST writes, and only the
         * method separates them.
         */
        @GET("v1/twitter/{id}/user_info")
        Observable<GetUserInfoResp> getTwitterUserInfo(@Path("id") String id,@Query("reqId") String reqId,@Query("rr2_uid") String rr2_uid);

        @POST("v1/twitter/{id}/user_info")
        Observable<SetUserInfoResp> setTwitterUserInfo(@Path("id") String id, @Query("reqId") String reqId,@Body TwitterData twitterData);

        @POST("v1/bulletin/{id}/fan_get/posts")
        Observable<GetSubscribedPostsResp> getSubscribedPosts(@Path("id") String id, @Query("reqId") String reqId,@Body GetSubscribedPostsPayload payload);

        @POST("v1/bulletin/{id}/fan_get")
        Observable<GetSubscribedPostResp> getSubscribedPost(@Path("id") String id, @Query("reqId") String reqId,@Query("rr2_uid") String rr2_uid,@Body GetSubscribedPostPayload payload);

        @POST("v1/role/{id}/subscribed_fan")
        Observable<GetSubscribedFansResp> getSubscribedFans(@Path("id") String id, @Query("reqId") String reqId,@Body GetSubscribedFansPayload payload);

        @POST("v1/qrcode/{id}/subscribe_rr2s")
        Observable<GetSubscribedRR2sResp> getSubscribedRR2s(@Path("id") String id, @Query("reqId") String reqId,@Body GetSubscribedRR2sPayload payload);

        @GET("v1/avatar/{id}/set")
        Observable<SetAvatarResp> setAvatar(@Path("id") String accountId, @Query("file_name") String fileName,@Query("reqId") String reqId);

        @PUT("v1/s3p2p/{id}/share")
        Observable<ShareFilesToResp> shareFilesTo(@Path("id") String accountId, @Body ShareFilesToPayload payload);

        @POST("v1/s3p2p/{id}/link_to_x3")
        Observable<LinkToParentX3FileResp> linkToParentX3File(@Path("id") String accountId, @Body LinkToParentX3FilePayload payload);

        @POST("v1/r2v2/commodity_transfer/{id}/premium_ticket")
        Observable<TransferR2CommodityTicketResp> transferR2CommodityTicket(@Path("id") String accountId,@Body TransferR2CommodityTicketPayload payload,@Query("reqId") String reqId);

        /**
         * PUT confirms the transfer that the POST above started, on the same path.
         */
        @PUT("v1/r2v2/commodity_transfer/{id}/premium_ticket")
        Observable<TransferR2CommodityTicketConfirmResp> transferR2CommodityTicketConfirm(@Path("id") String accountId,@Body TransferR2CommodityTicketConfirmPayload payload,@Query("reqId") String reqId);

        @POST("v1/r2v2/r2_transfer/{id}/premium_ticket")
        Observable<TransferPremiumTicketResp> transferR2PremiumTicket(@Path("id") String accountId,@Body TransferPremiumTicketPayload payload);


        @POST("v1/r2v2/{id}/premium_redeem")
        Observable<RedeemR2PremiumTicketResp> redeemR2PremiumTicket(@Path("id") String accountId,@Body RedeemR2PremiumTicketPayload payload);

        @POST("v1/r2v2/r2_premium/{id}/premium_notice")
        Observable<SetPremiumTicketNoticeResp> setPremiumTicketNotice(@Path("id") String accountId,@Body SetPremiumTicketNoticePayload payload);

        @POST("v1/r2v2/{id}/premium_policy")
        Observable<SetPremiumTicketPolicyResp> setPremiumTicketPolicy(@Path("id") String accountId,@Body SetPremiumTicketPolicyPayload payload);

        /**
         * Here reoobetime is a String, so a null value is dropped from the query.
         */
        @POST("v1/r2v2/qrcode/{id}/create-for-transfer")
        Observable<CreateQRCode> r2D2TokenTransferByCreateQRCode(@Path("id") String accountId, @Body R2D2TokenTransferByCreateQRCodePayload payload,@Query("reoobetime") String reoobetime,@Query("reqId") String reqId);

        /**
         * Here reoobetime is an int, so it is always sent; 0 appears as "reoobetime=0" rather than
         * being left out.
         */
        @POST("v1/r2v2/qrcode/{id}/receive")
        Observable<R2D2TokenReceiveByQRCodeResp> r2D2TokenReceiveByQRCode(@Path("id") String accountId, @Query("reoobetime")int reoobetime,@Body UploadQRCode payload);

        /**
         * The same D2CommodityQRCode type serves as both the request body and the response, so a
         * field added to it is sent as well as read.
         */
        @POST("v1/r2v2/commodity/{id}/perform-qrcode")
        Observable<D2CommodityQRCode> performCommodityQRCode(@Path("id") String accountId, @Body D2CommodityQRCode payload,@Query("reqId") String reqId);

        /**
         * PUT confirms a redeem that redeemStartR2CommodityTicket starts with POST on the same
         * path.
         */
        @PUT("v1/r2v2/commodity/{id}/redeem_ticket")
        Observable<RedeemR2CommodityTicketResp> redeemConfirmR2CommodityTicket(@Path("id") String accountId, @Body RedeemConfirmR2CommodityTicketPayload payload,@Query("reqId") String reqId);

        /**
         * POST starts the redeem; the PUT above on the same path confirms it.
         */
        @POST("v1/r2v2/commodity/{id}/redeem_ticket")
        Observable<RedeemR2CommodityTicketResp> redeemStartR2CommodityTicket(@Path("id") String accountId, @Body RedeemR2CommodityTicketPayload payload,@Query("reqId") String reqId);

        @POST("v1/v2org/{id}/sub_total")
        Observable<GetSubTotalResp> getSubTotal(@Path("id") String accountId,@Body GetSubTotalPayload payload);

        @POST("v1/v2org/{id}/sub_tree")
        Observable<GetSubTreesResp> getSubTrees(@Path("id") String accountId,@Body GetSubTreesPayload payload);

        @POST("v1/r2v2/v2org/{id}/transaction")
        Observable<GetV2OrgTransactionsResp> getV2OrgTransactions(@Path("id") String id, @Body GetV2OrgTransactionsPayload payload);

        @POST("v1/v2org/{id}/tree_summary")
        Observable<GetV2OrgTreeInfoResp> getV2OrgTreeInfo(@Path("id") String accountId,@Body GetV2OrgTreeInfoPayload payload);

        @FormUrlEncoded
        @POST("api/accounts/login")
        Observable<AccessToken> login(
                @Field("uid") String uid,
                @Field("cid") String cid,
                @Field("kid") String kid,
                @Field("challengeResponse") String challengeResponse
        );

    }

}
