package bramevio.trueme.cloud.ruby;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.AccountWithUserToken;
import bramevio.trueme.cloud.ruby.model.AllContactsResponse;
import bramevio.trueme.cloud.ruby.model.CreateUserTokenByInvitationPayload;
import bramevio.trueme.cloud.ruby.model.CreateUserTokenByInvitationResponse;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectPayload;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectResp;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherPayload;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.GetAccountCreditTransferHistoryResponse;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListPayload;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.GetEtherScanStatusResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.GetTransferReportResponse;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.MyCardPairPayload;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.RechargeHistory;
import bramevio.trueme.cloud.ruby.model.RequestLoginResponse;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.TransferCreditByQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateStoreAndQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateStoreAndQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteCommodityTicketsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteCommodityTicketsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStorePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2SwapBNSResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletBalanceResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStorePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreTxCommentResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllResp;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadRR2TicketIconResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAutoSubscribeRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetClubMeURLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetKYCStatusResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodePayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2InfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostResp;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaResp;
import bramevio.trueme.model.models.KeyServerCertificate;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

/**
 * Owns the Retrofit endpoint declarations for account, contact, key, wallet, store, group, avatar
 * and related calls. Because the service interface is private, only this class can create the
 * proxy and call these endpoints.
 */
class AccountApi extends ApiBase {

    private interface AccountService {

        /**
         * These room calls use an "api/v1" prefix, while most other calls start with "v1" or
         * "api/accounts". All of them resolve against the same base URL.
         */
        @DELETE("api/v1/rooms/{roomID}")
        Observable<Object> deleteR2dropChatRoom(@Path("roomID") String roomID);

        @GET("api/v1/rooms/{roomID}")
        Observable<Object> getR2dropChatRoomStatus(@Path("roomID") String roomID);

        /**
         * The path placeholder is always "id", whatever the Java parameter is called (driveID,
         * accountID, groupID). Renaming the parameter changes nothing on the wire, but renaming
         * the annotation value breaks the binding.
         */
        @POST("v1/s3p2p/{id}/secret_tuple")
        Observable<GetSecretTuplesResp> getSecretTuples(@Path("id") String driveID, @Body GetSecretTuplesPayload payload);

        @POST("v1/s3p2p/{id}/list_all")
        Observable<S3P2PListAllResp> getS3p2pFileList(@Path("id") String driveID, @Body S3P2PListAllPayload payload);

        @POST("v1/s3p2p/info/{id}/files")
        Observable<GetFileInfoResp> getFileInfo(@Path("id") String accountID, @Body GetFileInfoPayload payload);

        @HTTP(method = "DELETE", path = "v1/s3p2p/{id}/files", hasBody = true)
        Observable<DeleteS3P2PFilesResp> deleteS3p2pFiles(@Path("id") String accountID, @Body DeleteS3P2PFilesPayload payload);

        @POST("v1/s3p2p/group/{id}/owner_member")
        Observable<GetOwnerGroupMemberResp> getOwnerGroupMember(@Path("id") String groupID, @Body GetOwnerGroupMemberPayload payload);

        @HTTP(method = "DELETE", path = "v1/s3p2p/group/{id}/member", hasBody = true)
        Observable<DeleteGroupMemberResp> deleteGroupMember(@Path("id") String groupID, @Body DeleteGroupMemberPayload payload);

        @HTTP(method = "DELETE", path = "v1/s3p2p/group/{id}/delete", hasBody = true)
        Observable<DeleteGroupResp> deleteGroup(@Path("id") String groupID, @Body DeleteGroupPayload payload);

        @POST("v1/s3p2p/group/{id}/member")
        Observable<GetGroupMemberResp> getGroupMembers(@Path("id") String groupID, @Body GetGroupMemberPayload payload);

        @POST("v1/r2v2/{id}/r2_box_history_v2")
        Observable<GetR2BoxTransactionResp> getR2BoxTransaction(@Path("id") String driveId, @Body GetR2BoxTransactionPayload payload);

        /**
         * The reqId is sent in the query string next to the JSON body. Here it is lowercase
         * "reqId"; the credit-transfer history calls below spell it "reqID". Query names are
         * case-sensitive, so keep each spelling with its endpoint.
         */
        @POST("v1/r2v2/commodity/{id}/r2_commodity")
        Observable<GetR2BoxCommodityResp> getR2BoxCommodityList(@Path("id") String driveId, @Body GetR2BoxCommodityPayload payload, @Query("reqId") String reqId);

        /**
         * This is the same path as the commodity list above with DELETE instead of POST, so only
         * the method tells the two calls apart.
         */
        @HTTP(method = "DELETE", path = "v1/r2v2/commodity/{id}/r2_commodity", hasBody = true)
        Observable<DeleteCommodityTicketsResp> deleteCommodityTickets(@Path("id") String driveId, @Body DeleteCommodityTicketsPayload payload, @Query("reqId") String reqId);

        @POST("v1/accounts/{id}/stores")
        Observable<GetStoreResponse> getR2MelreZaStores(@Path("id") String driveId, @Body GetStorePayload payload);

        @HTTP(method = "DELETE", path = "v1/accounts/{id}/delete-store", hasBody = true)
        Observable<DeleteStoreResponse> deleteR2MelreZaStore(@Path("id") String driveId, @Body DeleteStorePayload payload);

        @GET("v1/r2v2/{id}/premium_policy")
        Observable<GetPremiumTicketPolicyResp> getPremiumTicketPolicy(@Path("id") String driveId,
                                                                             @Query("reqId") String reqId);

        @GET("v1/r2v2/r2_premium/{id}/premium_notice")
        Observable<GetPremiumTicketNoticeResp> getPremiumTicketNotice(@Path("id") String driveId,
                                                                             @Query("reqId") String reqId);

        @POST("v1/r2v2/{id}/r2_wallet_history")
        Observable<GetR2WalletHistoryResp> getR2WalletHistory(@Path("id") String driveId,
                                                              @Body GetR2WalletHistoryPayload payload);

        @GET("v1/r2v2/{id}/r2_wallet_balance")
        Observable<GetR2WalletBalanceResp> getR2WalletBalance(@Path("id") String accountID,
                                                              @Query("reqId") String reqId);

        @GET("v1/r2v2/r2tz_swap/{id}/bns")
        Observable<GetR2SwapBNSResp> getR2SwapBNS(@Path("id") String driveID,
                                                  @Query("transaction_id") String txid,
                                                  @Query("reqId") String reqId);

        @POST("v1/r2v2/bns/{id}/verification_check")
        Observable<EtherScanStatusRedirectResp> getEtherScanRedirect(@Path("id") String accountID,
                                                                     @Body EtherScanStatusRedirectPayload payload,
                                                                     @Query("reqId") String reqId);

        @GET("v1/r2v2/bns/{id}/onchain_status")
        Observable<GetEtherScanStatusResp> getEtherScanStatus(@Path("id") String accountID,
                                                              @Query("clearance_order") String order,
                                                              @Query("reqId") String reqId);

        @POST("v1/r2v2/r2_premium/{id}/month_to_wows")
        Observable<ExchangePremiumTicketToVoucherResp> exchangeMonthToWows
                (@Path("id") String accountID, @Body ExchangePremiumTicketToVoucherPayload payload);

        @POST("v1/r2v2/r2_premium/{id}/r2_box")
        Observable<GetR2BoxContentResp> getR2BoxContent
                (@Path("id") String accountID, @Body GetR2BoxContentPayload payload);

        /**
         * The email is a path segment and is percent-encoded by Retrofit, so characters that are
         * not allowed in a path segment reach the server escaped.
         */
        @GET("api/accounts/{email}/r2User")
        Observable<GetR2UserInfo> getR2UserInfo(@Path("email") String email);

        @GET("api/accounts/{id}")
        Observable <Account> getSelfAccount(@Path("id") String uid);

        /**
         * The int offset and count are primitives, so they are always sent, 0 included. Only the
         * date string can be left out by passing null.
         */
        @GET("api/accounts/{id}/contacts")
        Observable <Account[]> getAllContacts(@Path("id") String uid,
                                              @Query("date") String updateDate,
                                              @Query("offset") int offset,
                                              @Query("count") int count);

        @GET("api/accounts/{id}/userToken/{userToken}/contacts")
        Observable <AccountWithUserToken> getAllContactsByUserToken(@Path("id") String uid,
                                                                    @Path("userToken") String userToken,
                                                                    @Query("date") String updateDate);

        /**
         * Unlike the v1 contacts call, "date" is an int here, so it can never be omitted. The
         * boolean is written as "true" or "false".
         */
        @GET("api/accounts/{id}/contacts/v2")
        Observable <AllContactsResponse> getAllContactsV2(@Path("id") String uid,
                                                          @Query("date") int time,
                                                          @Query("offset") int offset,
                                                          @Query("count") int counter,
                                                          @Query("ascending") boolean ascending);

        /**
         * This call puts no account id in the path or query, so the request identifies the account
         * only through whatever the HTTP client adds.
         */
        @GET("api/accounts/profile/me")
        Observable <Profile> getProfile();

        @GET("api/accounts/{id}/key/{uid}")
        Observable <Key> getKeyStatus(@Path("id") String id, @Path("uid") String uid);

        /**
         * The uids are sent as one form field, so several ids must already be joined into a single
         * string before the call.
         */
        @FormUrlEncoded
        @POST("api/accounts/{id}/getKeys")
        Observable <Key[]> getKeys(@Path("id") String id, @Field("uids") String uids);

        /**
         * Every query value, including count, page and ascending, is a String. Numbers and
         * booleans must be formatted by the caller, and a null value leaves that parameter out.
         */
        @GET("api/accounts/{accountId}/credit-transfer")
        Observable<GetTransferReportResponse> getCreditReport(@Path("accountId") String accountID,
                                                              @Query("started_at") String startAt,
                                                              @Query("ended_at") String endAt,
                                                              @Query("count") String count,
                                                              @Query("page") String page,
                                                              @Query("ascending") String ascending);

        @POST("api/accounts/getkeycards")
        Observable<MyCardPairResponse> getMyPairedCards(@Body MyCardPairPayload payload);

        /**
         * These are form-encoded fields. The long timestamp is a primitive and is always sent. A
         * null nonce or signature drops that field instead of sending an empty one.
         */
        @FormUrlEncoded
        @POST("api/key-service/certificate")
        Observable<KeyServerCertificate> getKeyServerCertficate(@Field("userPublicKey") String userPublicKey,
                @Field("timestamp") long timestamp, @Field("nonce") String nonce, @Field("signature") String signature);

        @GET("v1/permission/{id}")
        Observable<GetPermissionsResp> getPermissions(@Path("id") String id, @Query("reqId") String reqId,
                                                      @Query("receiver") String receiver);


        @GET("api/accounts/{id}/avatar")
        Observable <GetAccountAvatarIndexResp> getAccountAvatarIndex(@Path("id") String id, @Query("reqId") String reqId,
                                                                     @Query("email") String email);

        @POST("api/accounts/create-by-invitation")
        Observable <CreateUserTokenByInvitationResponse> createUserTokenByInvitation(@Body CreateUserTokenByInvitationPayload payload);

        @GET("api/accounts/login/request")
        Observable <RequestLoginResponse> getLoginRequest(@Query("uid") String uid);

        @GET("api/accounts/{id}/logs")
        Observable <RubyLog[]> getLogs(@Path("id") String id,
                                       @Query("type") String type);

        /**
         * start, end and count are longs and always present in the query, so there is no way to
         * ask for an open-ended range here.
         */
        @GET("api/accounts/{id}/phonecall")
        Observable <PhoneCallHistory[]> getPhoneCall(@Path("id") String id,
                                                     @Query("start") long start,
                                                     @Query("end") long end,
                                                   @Query("count") long count);

        @GET("api/accounts/{id}/recharge")
        Observable <RechargeHistory[]> getRechargeHistory(@Path("id") String uid);


        @HTTP(method = "POST", path = "api/accounts/{accountId}/credit-transfer:create-QR-Code", hasBody = true)
        Observable<CreateQRCode> getJsonCreateQRCode(@Path("accountId") String accountID,
                                                     @Body TransferCreditByQRCodePayload payload);

        /**
         * This call and the next one share a path and a method name. The only difference is
         * "started_at", so overload resolution depends on argument count: five strings pick this
         * one, six pick the next. All values are strings, so a null one is simply left out of the
         * query.
         */
        @GET("api/accounts/credit-transfer-history")
        Observable<GetAccountCreditTransferHistoryResponse> getAccountCreditTransferHistory(
                @Query("reqID") String reqId,
                @Query("type") String transactionType,
                @Query("offset") String offset,
                @Query("counts") String counts,
                @Query("ascending") String ascending);

        /**
         * This is the time-bounded variant. Its parameter order differs from the one above only by
         * startTime sitting before offset, so positional mistakes still compile.
         */
        @GET("api/accounts/credit-transfer-history")
        Observable<GetAccountCreditTransferHistoryResponse> getAccountCreditTransferHistory(
                @Query("reqID") String reqId,
                @Query("type") String transactionType,
                @Query("started_at") String startTime,
                @Query("offset") String offset,
                @Query("counts") String counts,
                @Query("ascending") String ascending);


        /**
         * The query name "reoobetime" is what is sent on the wire. The Java name
         * revokeExpirationType is only local. The int is always sent.
         */
        @GET("accounts/me")
        Observable<GetAccountMeResponse> getAccountMe(@Query("reqId") String reqId,
                                                      @Query("reoobetime") int revokeExpirationType,
                                                      @Query("deviceId") String deviceId);

        @HTTP(method = "DELETE", path = "v1/ticket/{id}/icon", hasBody = false)
        Observable<DownloadRR2TicketIconResp> deleteRR2TicketIcon(@Path("id") String zipperTicketId,
                                                                  @Query("reqId") String reqID);

        /**
         * The request id is a path segment here, not a query parameter as elsewhere, so a null
         * reqId throws instead of being dropped.
         */
        @HTTP(method = "DELETE", path = "v1/concall/reqID/{reqID}/transaction/{transaction}", hasBody = false)
        Observable<DeleteConCallChannelResponse> deleteConCallChannel(@Path("reqID") String reqId, @Path("transaction") String channelId);

        @POST("v1/concall/list")
        Observable<GetConCallChannelListResponse> getConCallChannelList(@Body GetConCallChannelListPayload payload);

        @GET("v1/kyc/{id}/kyc_status")
        Observable<GetKYCStatusResp> getKYCStatus(@Path("id") String id,
                                                  @Query("reqId") String reqId);

        @GET("v1/role/{id}/rr2_info")
        Observable<GetRR2InfoResp> getRR2Info(@Path("id") String id,
                                              @Query("reqId") String reqId);

        @GET("v1/avatar/{id}/download")
        Observable<DownloadAvatarResp> downloadAvatar(@Path("id") String id,
                                                      @Query("file") String file,
                                                      @Query("reqId") String reqId);

        @GET("v1/avatar/{id}/fan_download")
        Observable<DownloadAvatarResp> downloadFanAvatar(@Path("id") String id,
                                                      @Query("rr2_uid") String rr2Uid,
                                                      @Query("reqId") String reqId);

        @GET("v1/avatar/{id}/list")
        Observable<GetAvatarListResp> getAvatarList(@Path("id") String id,
                                                    @Query("reqId") String reqId);

        @GET("v1/avatar/{id}/get")
        Observable<GetAvatarResp> getAvatar(@Path("id") String id,
                                            @Query("reqId") String reqId);

        @GET("v1/avatar/{id}/fan_get")
        Observable<GetAvatarResp> getFanAvatar(@Path("id") String id,
                                               @Query("rr2_uid") String rr2Uid,
                                               @Query("reqId") String reqId);

        @GET("v1/clubme/{id}/url")
        Observable<GetClubMeURLResp> getClubMeURL(@Path("id") String id,
                                                  @Query("reqId") String reqId);

        @POST("v1/qrcode/{id}/rr2")
        Observable<GetQRCodeResp> getRR2QRCode(@Path("id") String id,
                                               @Query("reqId") String reqId,
                                               @Body GetQRCodePayload payload);

        /**
         * This is the same path as getR2MelreZaStores. The only addition is the "rr2_uid" query
         * parameter, and passing null for it makes the two requests identical.
         */
        @POST("v1/accounts/{id}/stores")
        Observable<GetStoreResponse> getRR2R2MelreZaStores(@Path("id") String id,
                                                            @Body GetStorePayload payload,
                                                            @Query("rr2_uid") String rr2_uid);

        @GET("v1/qrcode/{id}/auto_subscribe_rr2s")
        Observable<GetAutoSubscribeRR2ListResp> getAutoSubscribeRR2List(@Path("id") String id,
                                                                        @Query("reqId") String reqId);

        @POST("v1/bulletin/{id}/list")
        Observable<GetRR2SelfPostResp> getRR2SelfPost(@Path("id") String id,
                                                      @Query("reqId") String reqId,
                                                      @Query("rr2_uid") String rr2_uid,
                                                      @Body GetRR2SelfPostPayload payload);

        @POST("v1/accounts/{id}/create-store-qrcode")
        Observable<CreateStoreAndQRCodeResponse> createStoreAndQRCode(@Path("id") String id,
                                                                      @Body CreateStoreAndQRCodePayload payload);

        @POST("v1/accounts/{id}/store/get-notify-contact")
        Observable<GetStoreNotificationAccountsResp> getStoreNotificationAccounts(
                @Path("id") String id,
                @Body GetStoreNotificationAccountsPayload payload,
                @Query("reqId") String reqId);

        /**
         * This is a GET with no reqId. Both transaction_id and comment_id are optional on the
         * client side, because null values are omitted.
         */
        @GET("v1/accounts/{id}/store/tx_comment")
        Observable<GetStoreTxCommentResp> getStoreTxComment(
                @Path("id") String storeID,
                @Query("transaction_id") String txID,
                @Query("comment_id") String commentID);

        @POST("v1/v2org/{id}/quota")
        Observable<GetQuotaResp> getQuota(@Path("id") String id, @Body GetQuotaPayload payload);

        @GET("api/accounts/{id}/domainKey")
        Observable<Key> getDomainKey(@Path("id") String uid);
    }



}
