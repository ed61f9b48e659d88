package bramevio.trueme.cloud.ruby;
import bramevio.trueme.cloud.ruby.model.Account;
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
import bramevio.trueme.cloud.ruby.model.R9Account;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponsePayload;
import bramevio.trueme.cloud.ruby.model.RechargeHistory;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsPayload;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsResponse;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.WebEntry;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletBalanceResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStorePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreTxCommentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenReceiveByQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenTransferByCreateQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemConfirmR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesFileItem;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FilePayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FileResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodePayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2InfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostResp;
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
import bramevio.trueme.cloud.ruby.model.rr2.QueryConditions;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import app.util.WalletUtils;
import java.util.List;
import java.util.UUID;

import rx.Observable;

/**
 * Private wrappers around AccountService. Each one fills a payload from its arguments and returns
 * the service's Observable unchanged. Most of them also send getUID() and, where present, a fresh
 * random request id.
 */
class AccountApi extends ApiBase {

    private Observable<R9Account[]> processGetSupportersForUserToken(String user_token, String type) {
        return getService(AccountService.class).processGetSupportersForUserToken(user_token, type);
    }

    private Observable<GetTwitterOAuth2URLResp> getTwitterOAuth2URL() {
        // The id is fixed when this method runs, so re-subscribing to the returned Observable
        // sends the same id. Only a new call produces a new one. The other methods that take a
        // random UUID follow the same rule.
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).getTwitterOAuth2URL(getUID(), requestId);
    }

    private Observable<GetUserInfoResp> getTwitterUserInfo(String twitter_user_id) {
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).getTwitterUserInfo(getUID(), requestId, twitter_user_id);
    }

    private Observable<GetSubscribedRR2Resp> getSubscribedRR2(String rr2_uid) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedRR2Payload payload = new GetSubscribedRR2Payload();
        payload.rr2_uid = rr2_uid;
        return getService(AccountService.class).getSubscribedRR2(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedRR2sResp> getSubscribedRR2s(String[] rr2_list) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedRR2sPayload payload = new GetSubscribedRR2sPayload();
        payload.rr2_list = rr2_list;
        return getService(AccountService.class).getSubscribedRR2s(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedRR2ListResp> getSubscribedRR2List(int offset) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedRR2ListPayload payload = new GetSubscribedRR2ListPayload();
        payload.offset = offset;
        // Pages are fixed at 100 entries. The caller advances offset between calls, for example 0,
        // then 100, then 200.
        payload.limit = 100;
        return getService(AccountService.class).getSubscribedRR2List(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedFansResp> getSubscribedFans(int offset) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedFansPayload payload = new GetSubscribedFansPayload();
        payload.offset = offset;
        // Same fixed page size of 100 as getSubscribedRR2List.
        payload.limit = 100;
        return getService(AccountService.class).getSubscribedFans(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedPostResp> getSubscribedPost(int offset, int start_at, String PL_id) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedPostPayload payload = new GetSubscribedPostPayload();
        payload.offset = offset;
        payload.start_at = start_at;
        // Posts come two per page. start_at is passed through unchanged alongside offset.
        payload.limit = 2;
        return getService(AccountService.class).getSubscribedPost(getUID(), requestId, PL_id, payload);
    }

    private Observable<GetRR2SelfPostResp> getRR2SelfPost(int offset, int start_at, String rr2_uid) {
        String requestId = UUID.randomUUID().toString();
        GetRR2SelfPostPayload payload = new GetRR2SelfPostPayload();
        payload.offset = offset;
        payload.start_at = start_at;
        // rr2_uid goes both into the payload and as a separate service argument. Both must carry
        // the same value.
        payload.rr2_uid = rr2_uid;
        payload.limit = 2;
        // The limit of two matches getSubscribedPost.
        return getService(AccountService.class).getRR2SelfPost(getUID(), requestId, rr2_uid, payload);
    }

    private Observable<GetSubscribedPostsResp> getSubscribedPosts(QueryConditions[] query_conditions) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedPostsPayload payload = new GetSubscribedPostsPayload();
        payload.query_conditions = query_conditions;
        return getService(AccountService.class).getSubscribedPosts(getUID(), requestId, payload);
    }

    private Observable<DeleteR2AccountResp> processDeleteR9UserTokenAccount(String password) {
        String requestId = UUID.randomUUID().toString();
        DeleteR2AccountPayload deletePayload = new DeleteR2AccountPayload();
        // The token to delete is always read from stored sign-up data, never from a parameter.
        // Only the password comes from the caller.
        deletePayload.r9_usertoken = SharedPrefManager.getInstance().loadSignUpContactUserToken();
        deletePayload.password = password;
        return getService(AccountService.class).processDeleteR9UserTokenAccount(getUID(), requestId, deletePayload);
    }

    private Observable<RecoverUserTokenByPinsResponse> recoverUserTokenByPins(String[] keypair) {
        // No uid is sent on this call. The request carries only its own id and the key pair, so it
        // does not depend on getUID().
        RecoverUserTokenByPinsPayload recoverUserTokenByPinsPayload = new RecoverUserTokenByPinsPayload();
        recoverUserTokenByPinsPayload.reqId = UUID.randomUUID().toString();
        recoverUserTokenByPinsPayload.keypair = keypair;
        return getService(AccountService.class).recoverUserTokenByPins(recoverUserTokenByPinsPayload);
    }

    private Observable<MyCardPairStatusResponse> processMyCardPairStatus(String email, String keyName) {
        // Like recoverUserTokenByPins, this call sends no uid. The request id travels inside the
        // payload rather than as a separate argument.
        MyCardPairStatusPayload myCardPairStatusPayload = new MyCardPairStatusPayload();
        myCardPairStatusPayload.reqId = UUID.randomUUID().toString();
        myCardPairStatusPayload.email = email;
        myCardPairStatusPayload.keyName = keyName;
        return getService(AccountService.class).processMyCardPairStatus(myCardPairStatusPayload);
    }

    private Observable<InvitationRecoveryPinResponse> invitationRecoveryPin(String email) {
        InvitationRecoveryPinPayload invitationRecoveryPinPayload = new InvitationRecoveryPinPayload();
        // Here the request id goes in the payload, and the uid is passed alongside it.
        invitationRecoveryPinPayload.reqId = UUID.randomUUID().toString();
        invitationRecoveryPinPayload.email = email;
        return getService(AccountService.class).invitationRecoveryPin(getUID(), invitationRecoveryPinPayload);
    }


    private Observable<GetV2OrgTreeInfoResp> getV2OrgTreeInfo(String org_id) {
        GetV2OrgTreeInfoPayload payload = new GetV2OrgTreeInfoPayload();
        return getService(AccountService.class).getV2OrgTreeInfo(getUID(), payload);
    }

    private Observable<GetSubTreesResp> getSubTrees(int tree_id, int my_node_id) {
        GetSubTreesPayload payload = new GetSubTreesPayload();
        payload.tree_id = tree_id;
        payload.my_node_id = my_node_id;
        return getService(AccountService.class).getSubTrees(getUID(), payload);
    }

    private Observable<GetSubTotalResp> getSubTotal(int tree_id, int my_node_id) {
        GetSubTotalPayload payload = new GetSubTotalPayload();
        payload.tree_id = tree_id;
        payload.my_node_id = my_node_id;
        return getService(AccountService.class).getSubTotal(getUID(), payload);
    }

    private Observable<GetV2OrgTransactionsResp> getV2OrgTransactions(int start_at, int end_at, boolean list_detail) {
        GetV2OrgTransactionsPayload payload = new GetV2OrgTransactionsPayload();
        payload.start_at = start_at;
        payload.end_at = end_at;
        // list_detail is always sent, whether true or false.
        payload.list_detail = list_detail;
        return getService(AccountService.class).getV2OrgTransactions(getUID(), payload);
    }


    /**
     * The uid is taken from the caller here rather than from getUID().
     */
    private Observable<Account> getSelfAccount(String uid) {
        return getService(AccountService.class).getSelfAccount(uid);
    }

    private Observable<bramevio.trueme.cloud.ruby.model.Status> invite(String inviteeEmail, String inviterEmail) {
        return getService(AccountService.class).invite(inviteeEmail, inviterEmail);
    }

    private Observable<ReceiveCreditResponse> receiveCreditResponse(String token, String credit_id, boolean accepted, String bars) {
        // The credit id, acceptance flag and bars are wrapped into one payload, and the token is
        // sent beside it.
        return getService(AccountService.class).receiveCreditResponse(token, new ReceiveCreditResponsePayload(credit_id, accepted, bars));
    }

    private Observable<GetRR2InfoResp> getRR2Info() {
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).getRR2Info(getUID(), requestId);
    }

    private Observable<GetQRCodeResp> getRR2QRCode(String rr2_uid, String type) {
        String requestId = UUID.randomUUID().toString();
        GetQRCodePayload payload = new GetQRCodePayload();
        payload.rr2_uid = rr2_uid;
        payload.type = type;
        return getService(AccountService.class).getRR2QRCode(getUID(), requestId, payload);
    }

    private Observable<WebEntry[]> getWebLists(String id) {
        return getService(AccountService.class).getWebList(id);
    }

    private Observable<RechargeHistory[]> getRechargeHistory(String wallet_address) {
        return getService(AccountService.class).getRechargeHistory(wallet_address);
    }

    private Observable<GetStringTableResponse> getStringTable(String deploy_stage) {
        String requestId = UUID.randomUUID().toString();
        GetStringTablePayload getStringTablePayload = new GetStringTablePayload();
        getStringTablePayload.reqId = requestId;
        getStringTablePayload.app_name = "r2app";
        // app_name and app_platform are fixed for every request. Only deploy_stage and the derived
        // language vary.
        getStringTablePayload.deploy_stage = deploy_stage;
        getStringTablePayload.app_platform = "android";
        String localeTag = WalletUtils.getLocaleTag();
        // getLocaleTag() must return non-null, or this comparison throws. Tags match
        // case-insensitively. zh-TW and zh-CN keep their region, while vi-VN, th-TH and ms-MY are
        // sent as the bare language codes vi, th and ms. Any other tag falls back to "en": "fr-FR"
        // and even "en-US" both send "en", because only a bare "en" matches the first branch.
        if (localeTag.equalsIgnoreCase("en")) {
            getStringTablePayload.lang = "en";
        } else if (localeTag.equalsIgnoreCase("zh-TW")) {
            getStringTablePayload.lang = "zh-TW";
        } else if (localeTag.equalsIgnoreCase("zh-CN")) {
            getStringTablePayload.lang = "zh-CN";
        } else if (localeTag.equalsIgnoreCase("vi-VN")) {
            getStringTablePayload.lang = "vi";
        } else if (localeTag.equalsIgnoreCase("th-TH")) {
            getStringTablePayload.lang = "th";
        } else if (localeTag.equalsIgnoreCase("ms-MY")) {
            getStringTablePayload.lang = "ms";
        } else {
            getStringTablePayload.lang = "en";
        }
        return getService(AccountService.class).getStringTable(getStringTablePayload);
    }

    private Observable<GetVipInvitationList> getVipInvitationList() {
        // The request id is generated inline, and the uid goes first.
        return getService(AccountService.class).getVipInvitationList(getUID(), UUID.randomUUID().toString());
    }

    private Observable<GetVipAccounts> getVipAccounts() {
        return getService(AccountService.class).getVipAccounts(getUID(), UUID.randomUUID().toString());
    }

    private Observable<D2CommodityQRCode> performCommodityQRCode(int commodity_list_id, int quantities) {
        D2CommodityQRCode d2CommodityQRCode = new D2CommodityQRCode();
        d2CommodityQRCode.commodity_list_id = commodity_list_id;
        d2CommodityQRCode.quantities = quantities;
        String requestId = UUID.randomUUID().toString();
        // The service takes the payload before the request id. The argument order must match the
        // AccountService signature, and getStoreNotificationAccounts and redeemR2CommodityTicket
        // follow the same order.
        return getService(AccountService.class).performCommodityQRCode(getUID(), d2CommodityQRCode, requestId);
    }

    private Observable<CreateQRCode> r2D2TokenTransferByCreateQRCode(String keyName, String notes_2fa, MelreZaBalanceCounts credits, String fromAddress, int bars, String coin_display_name) {
        R2D2TokenTransferByCreateQRCodePayload payload = new R2D2TokenTransferByCreateQRCodePayload();
        payload.credits = credits;
        payload.fromAddress = fromAddress;
        payload.notes_2fa = notes_2fa;
        payload.coin_display_name = coin_display_name;
        // The start time goes out as its String.valueOf text, with no narrowing, unlike
        // r2D2TokenReceiveByQRCode, which casts it to int.
        String oobeStartTime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        String requestId = UUID.randomUUID().toString();
        // keyName goes to the service separately from the payload, followed by the start time and
        // the request id.
        return getService(AccountService.class).r2D2TokenTransferByCreateQRCode(keyName, payload, oobeStartTime, requestId);
    }

    private Observable<R2D2TokenReceiveByQRCodeResp> r2D2TokenReceiveByQRCode(String keyName, UploadQRCode uploadQRCode) {
        // The cast narrows the stored start time to int here, while
        // r2D2TokenTransferByCreateQRCode sends the same stored value unnarrowed as a string. The
        // two endpoints therefore get different forms of it, and a value above Integer.MAX_VALUE
        // would wrap once cast to int.
        int oobeStartTime = (int) SharedPrefManager.getInstance().loadReOobeStartTime();
        // This call sends no request id. keyName, the int start time and the uploaded code are its
        // only arguments.
        return getService(AccountService.class).r2D2TokenReceiveByQRCode(keyName, oobeStartTime, uploadQRCode);
    }


    private Observable<GetStoreTxCommentResp> getStoreTxComment(String tx_id, String comment_key) {
        return getService(AccountService.class).getStoreTxComment(getUID(), tx_id, comment_key);
    }

    private Observable<SelfRedeemTicketResp> redeemQRCodeToSelfTicket(String qrcode) {
        SelfRedeemTicketPayload payload = new SelfRedeemTicketPayload();
        payload.qrcode = qrcode;
        return getService(AccountService.class).redeemQRCodeToSelfTicket(getUID(), payload);
    }

    /**
     * All four filters go in the payload as given. private_only is sent even when it is false.
     */
    private Observable<S3P2PListAllResp> getS3p2pFileList(String domain, String group_id, boolean private_only, String email) {
        S3P2PListAllPayload payload = new S3P2PListAllPayload();
        payload.domain = domain;
        payload.group_id = group_id;
        payload.private_only = private_only;
        payload.email = email;
        return getService(AccountService.class).getS3p2pFileList(getUID(), payload);
    }

    private Observable<GetSecretTuplesResp> getSecretTuples(List<GetSecretTuplesFileItem> fileItems) {
        GetSecretTuplesPayload payload = new GetSecretTuplesPayload();
        // The array is sized to the list, so totalFiles always equals files.length. An empty list
        // sends an empty array and 0, and a null list throws before any request is built.
        payload.files = fileItems.toArray(new GetSecretTuplesFileItem[fileItems.size()]);
        payload.totalFiles = fileItems.size();
        return getService(AccountService.class).getSecretTuples(getUID(), payload);
    }

    private Observable<LinkToParentX3FileResp> linkToParentX3File(String p2p_file_name, String file_sha) {
        LinkToParentX3FilePayload payload = new LinkToParentX3FilePayload();
        payload.file_sha = file_sha;
        payload.p2p_file_name = p2p_file_name;
        return getService(AccountService.class).linkToParentX3File(getUID(), payload);
    }

    private Observable<GetStoreNotificationAccountsResp> getStoreNotificationAccounts(int store_id, String store_name) {
        String requestId = UUID.randomUUID().toString();
        GetStoreNotificationAccountsPayload payload = new GetStoreNotificationAccountsPayload();
        payload.store_id = store_id;
        payload.store_name = store_name;
        return getService(AccountService.class).getStoreNotificationAccounts(getUID(), payload, requestId);
    }

    private Observable<GetR2WalletHistoryResp> getR2WalletHistory(int started_at, int ended_at, int offset, boolean ascending, String type) {
        GetR2WalletHistoryPayload payload = new GetR2WalletHistoryPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.started_at = started_at;
        payload.ascending = ascending;
        payload.offset = offset;
        payload.type = type;
        payload.ended_at = ended_at;
        // Scope the history to the owner's USDT TRC20 wallet when one is stored
        HDWalletInfo hdWalletInfo = WalletUtils.loadWalletInfo();
        // Without stored wallet info, wallet_address and wallet_id are not set by this method, and
        // the request still goes out.
        if (hdWalletInfo != null) {
            payload.wallet_address = hdWalletInfo.getOwner_USDT_Trc20_Address();
            payload.wallet_id = hdWalletInfo.getOwner_USDT_Trc20_WalletId();
        }
        return getService(AccountService.class).getR2WalletHistory(getUID(), payload);
    }

    /**
     * Starts a commodity redemption through redeemStartR2CommodityTicket.
     * redeemConfirmR2CommodityTicket later confirms or cancels it by transaction_id.
     */
    private Observable<RedeemR2CommodityTicketResp> redeemR2CommodityTicket(int commodity_list_id, int counts, String[] deliver_address, String[] phone_numbers, String receiver_name) {
        // Delivery details are built first and then attached to the payload as logistic_info.
        RedeemR2CommodityTicketPayload.Logistic_info logistic_info = new RedeemR2CommodityTicketPayload.Logistic_info();
        logistic_info.deliver_address = deliver_address;
        logistic_info.phone_numbers = phone_numbers;
        logistic_info.receiver_name = receiver_name;

        RedeemR2CommodityTicketPayload payload = new RedeemR2CommodityTicketPayload();
        payload.commodity_list_id = commodity_list_id;
        payload.counts = counts;
        payload.logistic_info = logistic_info;
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).redeemStartR2CommodityTicket(getUID(), payload, requestId);
    }

    private Observable<RedeemR2CommodityTicketResp> redeemConfirmR2CommodityTicket(String transaction_id, boolean confirmed) {
        RedeemConfirmR2CommodityTicketPayload payload = new RedeemConfirmR2CommodityTicketPayload();
        payload.transaction_id = transaction_id;
        // An unconfirmed redemption is sent as a cancellation
        if (!confirmed) {
            // "cancel" is the only action value this method ever sets.
            payload.action = "cancel";
        }
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).redeemConfirmR2CommodityTicket(getUID(), payload, requestId);
    }

    private Observable<GetR2WalletBalanceResp> getR2WalletBalance() {
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).getR2WalletBalance(getUID(), requestId);
    }

    private Observable<GetStoreResponse> getRR2R2MelreZaStores(String rr2_uid) {
        GetStorePayload payload = new GetStorePayload();
        payload.reqId = UUID.randomUUID().toString();
        // rr2_uid is not put in the payload. It goes to the service as its own argument, and the
        // payload carries only the request id.
        return getService(AccountService.class).getRR2R2MelreZaStores(getUID(), payload, rr2_uid);
    }
}
