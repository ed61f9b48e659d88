package bramevio.trueme.cloud.ruby;
import android.provider.Settings;
import android.text.TextUtils;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.AccountWithUserToken;
import bramevio.trueme.cloud.ruby.model.AllContactsResponse;
import bramevio.trueme.cloud.ruby.model.CreateUserTokenByInvitationPayload;
import bramevio.trueme.cloud.ruby.model.CreateUserTokenByInvitationResponse;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectPayload;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectResp;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherPayload;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListPayload;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.GetEtherScanStatusResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.MyCardPairPayload;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.RequestLoginResponse;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.TransferCreditByQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURL;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURLResp;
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
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStorePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoRequest;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareUrlFile;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadRR2TicketIconResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAutoSubscribeRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetClubMeURLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetKYCStatusResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.KeyServerCertificate;

import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import rx.Observable;

/**
 * Thin wrapper over AccountService. Each method builds the call's arguments or payload and returns
 * the Observable that the service gives back. Most calls send getUID() as the caller's id, and
 * many add a fresh random UUID string as the request id.
 */
class AccountApi extends ApiBase{

    private Observable<AllContactsResponse> getAllContactsV2(String uid, Date lastSyncTime, int s, int n, boolean bRR2sOnly){
        // The milliseconds are truncated to whole seconds, so 1999 ms becomes 1. Unlike
        // getAllContacts, lastSyncTime must not be null here, because getTime() is called on it
        // directly.
        int lastUpdatedAt = (int) (lastSyncTime.getTime() / 1000);
        return getService(AccountService.class).getAllContactsV2(uid, lastUpdatedAt, s, n, bRR2sOnly);
    }

    /**
     * get all contacts list
     */
    private Observable<Account[]> getAllContacts(String uid, Date lastSyncTime, int s, int n){
        // It stays null when lastSyncTime is null, and null is passed through to the service as
        // is.
        String lastUpdatedAt = null;
        if(lastSyncTime != null) {
            // A new SimpleDateFormat is made on every call because instances are not thread-safe
            // and cannot be shared. It uses the device's default time zone and 24-hour hours, so
            // 3:05:09 PM is written as "15:05:09".
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    //get the local format date.
            lastUpdatedAt = sdf.format(lastSyncTime);
        }
        return getService(AccountService.class).getAllContacts(uid, lastUpdatedAt, s, n);
    }

    private Observable<Key[]> getKeys(String uuid, ArrayList<String> key_name){
        // Gson turns the list into a JSON array string, so a list of "a" and "b" is sent as
        // ["a","b"]. An empty list is sent as [].
        String key_name_array = new Gson().toJson(key_name);
        return getService(AccountService.class).getKeys(uuid, key_name_array);
    }

    private Observable<RubyLog[]> getLogs(String uuid, String key_name){
        return getService(AccountService.class).getLogs(uuid, key_name);
    }

    private Observable<RequestLoginResponse> getLoginRequest(String otp){
        return getService(AccountService.class).getLoginRequest(otp);
    }

    private Observable<CreateQRCode> getJsonCreateQRCode(String uid, double amount, int subTypeIndex){
        TransferCreditByQRCodePayload payload = new TransferCreditByQRCodePayload(amount, subTypeIndex);
        return getService(AccountService.class).getJsonCreateQRCode(uid, payload);
    }

    /**
     * get all paired cards
     */
    private Observable<MyCardPairResponse> getMyPairedCards(String email){
        MyCardPairPayload payload = new MyCardPairPayload();
        // A new random id on each call, so two identical requests still carry different ids.
        payload.reqId = UUID.randomUUID().toString();
        payload.email = email;
        return getService(AccountService.class).getMyPairedCards(payload);
    }

    /**
     * get profile for myself.
     */
    private Observable<Profile> getProfile(){
        return getService(AccountService.class).getProfile();
    }

    /**
     * create shareURL
     */
    private Observable<CreateShareURLResp> createShareURL(List<ShareUrlFile> files){
        CreateShareURLPayload payload = new CreateShareURLPayload();
        // The array is sized to the list and keeps its order. An empty list gives an empty array,
        // and a null list throws.
        payload.files = files.toArray(new ShareUrlFile[files.size()]);
        return getService(AccountService.class).createShareURL(getUID(), payload);
    }

    /**
     * deleteR2dropChatRoom
     */
    private Observable<Object> deleteR2dropChatRoom(String r2uid){
        return getService(AccountService.class).deleteR2dropChatRoom(r2uid);
    }

    /**
     * get rr2 file based avatarList
     */
    private Observable<GetAvatarListResp> getAvatarList(){
        // Only the caller id and a fresh request id are sent.
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getAvatarList(getUID(), req_id);
    }

    /**
     * get auto subscribe rr2 list
     */
    private Observable<GetAutoSubscribeRR2ListResp> getAutoSubscribeRR2List(String[] rr2_list){
        // Only the caller id and a fresh request id are passed to the service. The payload built
        // below is not an argument of that call.
        String req_id = UUID.randomUUID().toString();
        GetSubscribedRR2sPayload payload = new GetSubscribedRR2sPayload();
        payload.rr2_list = rr2_list;
        return getService(AccountService.class).getAutoSubscribeRR2List(getUID(), req_id);
    }

    private Observable<KeyServerCertificate> getKeyServerCertficate(String domain, Long timestamp, String uid, String org){
        return getService(AccountService.class).getKeyServerCertficate(domain, timestamp, uid, org);
    }

    private Observable<GetConCallChannelListResponse> getConCallChannelList(String[] masterMember){
        GetConCallChannelListPayload payload = new GetConCallChannelListPayload(getUID(),masterMember);
        return getService(AccountService.class).getConCallChannelList(payload);
    }

    private Observable<DeleteConCallChannelResponse> deleteConCallChannel(String channelId){
        // Only the caller id and channelId reach the service call.
        DeleteConCallChannelPayload payload = new DeleteConCallChannelPayload(getUID());
        return getService(AccountService.class).deleteConCallChannel(getUID(), channelId);
    }
    private Observable<GetClubMeURLResp> getClubMeURL(){
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getClubMeURL(getUID(), req_id);
    }


    /**
     * rr2 payment and ticket management
     */
    private Observable<GetR2BoxCommodityResp> getR2BoxCommodityList(String filterCtgID){
        GetR2BoxCommodityPayload payload = new GetR2BoxCommodityPayload();
        payload.accountid = getUID();
        String req_id = UUID.randomUUID().toString();
        // The caller id is sent both in the payload's accountid and as the first argument.
        return getService(AccountService.class).getR2BoxCommodityList(getUID(),payload, req_id);
    }
    private Observable<GetR2BoxContentResp> getR2BoxContent(String r2uid, String category, boolean need_detail, int offset, int limit){
        // Only "-1", compared without regard to case, is turned into the empty string. The isEmpty
        // check runs first so that null never reaches equalsIgnoreCase. Null and empty values are
        // sent unchanged.
        if (TextUtils.isEmpty(r2uid)==false && r2uid.equalsIgnoreCase("-1")) r2uid = "";

        GetR2BoxContentPayload payload = new GetR2BoxContentPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.need_detail = need_detail;
        payload.type = category;
        payload.rr2_uid = r2uid;

        return getService(AccountService.class).getR2BoxContent(getUID(),payload);
    }

    private Observable<GetR2BoxTransactionResp> getR2BoxTransaction(String accountID, String location, String category, String filterCtgID, int categoryVal, int offset, int limit){

        // Field mapping as written: offset goes to startAt, limit goes to endAt, categoryVal goes
        // to offset, and the page size is always 10. accountID, location, category and filterCtgID
        // are not placed in the payload.
        GetR2BoxTransactionPayload payload = new GetR2BoxTransactionPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.appView = true;
        payload.startAt = offset;
        payload.endAt = limit;
        payload.limit = 10;
        payload.offset = categoryVal;
        payload.r9admin = false;

        return getService(AccountService.class).getR2BoxTransaction(getUID(),payload);
    }
    private Observable<DeleteStoreResponse> deleteR2MelreZaStore(R2MelreZaStore[] list){
        DeleteStorePayload payload = new DeleteStorePayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.list = list;
        return getService(AccountService.class).deleteR2MelreZaStore(getUID(),payload);
    }
    private Observable<GetStoreResponse> getR2MelreZaStores(String rr2uid, String commodityId){
        GetStorePayload payload = new GetStorePayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.store = rr2uid;
        payload.uuid = commodityId;
        return getService(AccountService.class).getR2MelreZaStores(getUID(),payload);
    }
    private Observable<CreateStoreAndQRCodeResponse> createStoreAndQRCode(String commodityId, String store,  MelreZaBalanceCounts counts){
        CreateStoreAndQRCodePayload payload = new CreateStoreAndQRCodePayload();
        payload.reqId = UUID.randomUUID().toString();
        // type and login_id are fixed literals. Only the commodity id, store and counts vary
        // between calls.
        payload.type = "r2d2";
        payload.coin_name = commodityId;
        payload.login_id = "console login id";
        payload.store = store;
        payload.counts = counts;
        return getService(AccountService.class).createStoreAndQRCode(getUID(),payload);
    }
    private Observable<CreateRedeemURLResp> createRedeemURL(String rr2_uid, int counts, String type, String sub_type){
        CreateRedeemURL redeemURL = new CreateRedeemURL();
        // The category is always "R2 Premium". Only counts, type, sub_type and rr2_uid come from
        // the caller.
        redeemURL.category = "R2 Premium";
        redeemURL.counts = counts;
        redeemURL.type = type;
        redeemURL.sub_type = sub_type;
        redeemURL.rr2_uid = rr2_uid;
        return getService(AccountService.class).createRedeemURL(getUID(), "2", redeemURL);
    }
    private Observable<DeleteCommodityTicketsResp> deleteCommodityTickets(int[] commodity_list_ids){
        DeleteCommodityTicketsPayload payload = new DeleteCommodityTicketsPayload();
        payload.commodity_list_ids = commodity_list_ids;
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).deleteCommodityTickets(getUID(), payload, req_id);
    }
    private Observable<CreateUserTokenByInvitationResponse> createUserTokenByInvitation(String[] keyPair){
        CreateUserTokenByInvitationPayload payload = new CreateUserTokenByInvitationPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.keypair = keyPair;
        return getService(AccountService.class).createUserTokenByInvitation(payload);
    }

    private Observable<DownloadRR2TicketIconResp> deleteRR2TicketIcon(final String ticketIconId){
        final String req_id = UUID.randomUUID().toString();
        // Only the caller id and a fresh request id are passed. ticketIconId is not part of the
        // call.
        return getService(AccountService.class).deleteRR2TicketIcon(getUID(), req_id);
    }

    private Observable<GetR2SwapBNSResp> getR2SwapBNS(String rr2uid){
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getR2SwapBNS(getUID(), rr2uid, req_id);
    }

    private Observable<GetR2UserInfo> getR2UserInfo(String uid){
        return getService(AccountService.class).getR2UserInfo(uid);
    }

    private Observable<GetPremiumTicketNoticeResp> getPremiumTicketNotice() {
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getPremiumTicketNotice(getUID(), req_id);
    }

    private Observable<Key> getDomainKey(String domainID){
        return getService(AccountService.class).getDomainKey(domainID);
    }

    private Observable<GetEtherScanStatusResp> getEtherScanStatus(String label){   //call etherscan account api
        final String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getEtherScanStatus(getUID(), label, req_id);
    }
    private Observable<EtherScanStatusRedirectResp> getEtherScanRedirect(String tagN9, String rr2_uid){   //call etherscan redirect api
        EtherScanStatusRedirectPayload payload = new EtherScanStatusRedirectPayload();
        // tagN9 must hold a decimal integer. Integer.valueOf throws NumberFormatException for
        // null, empty or non-numeric text, and it throws before any request is built.
        payload.clearanceOrder = Integer.valueOf(tagN9);
        payload.indexValue = rr2_uid;

        final String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getEtherScanRedirect(getUID(), payload, req_id);
    }

    private Observable<DeleteGroupResp> deleteGroup(String uid, String group_id, String groupName){   //call ruby api for delete group from RR2
        DeleteGroupPayload payload = new DeleteGroupPayload();
        // The uid argument is sent as the payload's email, while getUID() goes as the caller id.
        payload.email = uid;
        payload.groupId = group_id;
        payload.groupName = groupName;
        return getService(AccountService.class).deleteGroup(getUID(), payload);
    }

    private Observable<DeleteGroupMemberResp> deleteGroupMember(String[] groupMember, String groupName, boolean isDelete){   //call ruby api for delete group member
        DeleteGroupMemberPayload payload = new DeleteGroupMemberPayload();
        payload.emails = groupMember;
        // The value passed as groupName is sent in the groupId field.
        payload.groupId = groupName;
        payload.deleteGroup = isDelete;
        return getService(AccountService.class).deleteGroupMember(getUID(), payload);
    }
    private Observable<ExchangePremiumTicketToVoucherResp> exchangeMonthToWows(boolean is_deduction, String rr2_uid, int counts){  //transform month to wows
        ExchangePremiumTicketToVoucherPayload payload = new ExchangePremiumTicketToVoucherPayload();
        payload.months = counts;
        payload.rr2_uid = rr2_uid;
        // tag_x3 is set only for a deduction. Otherwise the payload keeps whatever default the
        // class gives it.
        if(is_deduction==true){
            payload.tag_x3 = "true";
        }
        return getService(AccountService.class).exchangeMonthToWows(getUID(), payload);
    }
    private Observable<GetPermissionsResp> getPermissions(String r2uid){
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getPermissions(getUID(), req_id, r2uid);
    }

    private Observable<GetPremiumTicketPolicyResp> getPremiumTicketPolicy(){
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getPremiumTicketPolicy(getUID(), req_id);
    }

    private Observable<GetQuotaResp> getQuota(int maxLvAmount, int uid){
        GetQuotaPayload payload = new GetQuotaPayload();
        // maxLvAmount is sent as tree_id and the int uid as nodeId. The caller id still comes from
        // getUID().
        payload.tree_id = maxLvAmount;
        payload.nodeId = uid;

        return getService(AccountService.class).getQuota(getUID(), payload);
    }

    /**
     * get file info
     */
    private Observable<GetFileInfoResp> getFileInfo(List<String> filesHashCode){
        // One request is built per hash, in list order. Duplicates are sent as they are, and an
        // empty list yields an empty requests array.
        List<GetFileInfoRequest> requestList = new ArrayList<>();

        for(String hashCode : filesHashCode){
            GetFileInfoRequest request = new GetFileInfoRequest();
            request.fileHash = hashCode;

            requestList.add(request);
        }

        GetFileInfoPayload payload = new GetFileInfoPayload();
        payload.requests = requestList.toArray(new GetFileInfoRequest[requestList.size()]);

        return getService(AccountService.class).getFileInfo(getUID(), payload);
    }

    private Observable<DeleteS3P2PFilesResp> deleteS3p2pFiles(String owner, String domain, String groupId, String hashCode){
        DeleteS3P2PFilesPayload payload = new DeleteS3P2PFilesPayload();
        payload.domain = domain;
        payload.groupId = groupId;
        payload.hashCode = hashCode;
        payload.owner = owner;
        return getService(AccountService.class).deleteS3p2pFiles(getUID(), payload);
    }

    /**
     * get group members
     */
    private Observable<GetGroupMemberResp> getGroupMembers(String email, String groupId){
        GetGroupMemberPayload payload = new GetGroupMemberPayload();
        payload.email = email;
        payload.groupId = groupId;
        return getService(AccountService.class).getGroupMembers(getUID(), payload);
    }

    /**
     * get group members
     */
    private Observable<GetOwnerGroupMemberResp> getOwnerGroupMember(String email, String group_uid){
        GetOwnerGroupMemberPayload payload = new GetOwnerGroupMemberPayload();
        payload.email = email;
        payload.groupId = group_uid;
        return getService(AccountService.class).getOwnerGroupMember(getUID(), payload);
    }


    /**
     * download avatar by index
     */
    private Observable<DownloadAvatarResp> downloadAvatar(String avatarID){ //download one truemoji file
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).downloadAvatar(getUID(), avatarID, req_id);
    }

    private Observable<DownloadAvatarResp> downloadFanAvatar(String uid){ //download one truemoji file
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).downloadFanAvatar(getUID(), uid, req_id);
    }


    /**
     * get own account info
     */
    private Observable<GetAccountMeResponse> getAccountMe(){
        String req_id = UUID.randomUUID().toString();
        // The stored value is sent as an int, next to the request id and the device id.
        int timestamp = (int) SharedPrefManager.getInstance().loadReOobeStartTime();
        // ANDROID_ID is read from the application context's content resolver, so this call needs
        // ApplicationContextHelper to already hold a context.
        String ssid = Settings.Secure.getString(ApplicationContextHelper.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return getService(AccountService.class).getAccountMe(req_id, timestamp, ssid);
    }

    /**
     * get account avatar_index
     */
    private Observable<GetAccountAvatarIndexResp> getAccountAvatarIndex(String account_id){
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getAccountAvatarIndex(getUID(), req_id, account_id);
    }

    /**
     * get one avatar
     */
    private Observable<GetAvatarResp> getAvatar(){ //call ruby api for Get the current index of user's avatar
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getAvatar(getUID(), req_id);
    }

    /**
     * get fan avatar
     */
    private Observable<GetAvatarResp> getFanAvatar(String fanUid){ //call ruby api for fan
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getFanAvatar(getUID(), fanUid, req_id);
    }

    /**
     * get KYC statues
     */
    private Observable<GetKYCStatusResp> getKYCStatus(){
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getKYCStatus(getUID(), req_id);
    }

    private Observable<AccountWithUserToken> getAllContactsByUserToken(String account_id, String user_token, Date last_updated_at, int start, int pageSize){
        // Same rules as in getAllContacts: null stays null, and otherwise the local "yyyy-MM-dd
        // HH:mm:ss" text is sent. Both contact calls therefore send the date in the same format.
        String strDate = null;
        if(last_updated_at != null) {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    //get the local format date.
            strDate = sdf.format(last_updated_at);
        }

        // start and pageSize are not passed to the service. Only the account id, the token and the
        // formatted date are sent.
        return getService(AccountService.class).getAllContactsByUserToken(account_id, user_token, strDate);
    }

}
