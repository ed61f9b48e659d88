package bramevio.trueme.cloud.ruby;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountPayload;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.PinEulaPayload;
import bramevio.trueme.cloud.ruby.model.PinEulaResponse;
import bramevio.trueme.cloud.ruby.model.R2PasswordResponse;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountPayload;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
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
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2SwapNFTContent;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURL;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceiveResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToCreateAccountPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToCreateAccountResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.SetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;

import com.google.gson.Gson;
import app.util.WalletUtils;
import java.util.List;
import java.util.UUID;

import rx.Observable;

/**
 * Thin wrappers that build a request payload and return the AccountService Observable for it. Most
 * calls identify the account with getUID(). Many attach a fresh random UUID as reqId, so every
 * invocation produces a distinct request id.
 */
class AccountApi extends ApiBase {

    /**
     * Takes the uid explicitly instead of using getUID(), so it can act on an account other than
     * the current one.
     */
    private Observable<bramevio.trueme.cloud.ruby.model.Status> removeUserKey(String uid, String dataKey) {
        return getService(AccountService.class).removeUserKey(uid, dataKey);
    }

    private Observable<SetAccountAvatarIndexResp> setAccountAvatarIndex(int index) {
        SetAccountAvatarIndexPayload req = new SetAccountAvatarIndexPayload();
        // A new reqId is generated per call, so calling again sends a separate request rather than
        // a repeat of the earlier one.
        req.reqId = UUID.randomUUID().toString();
        req.avatar_idx = index;
        return getService(AccountService.class).setAccountAvatarIndex(getUID(), req);
    }

    private Observable<SetAvatarResp> setAvatar(String base64Avatar) {
        // The reqId is passed next to the avatar string instead of inside a payload. The base64
        // text is forwarded unchanged.
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).setAvatar(getUID(), base64Avatar, reqId);
    }

    private Observable<ShareFilesToResp> shareFilesTo(List<ShareFile> files) {
        ShareFilesToPayload req = new ShareFilesToPayload();
        ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
        // Without a stored sign-up contact, the request still goes out, but shareFiles and
        // sourceDomain are left unset.
        if (contact != null) {
            String email = contact.getEmail();
            // The array is sized to the list, so an empty list sends an empty array. A null list
            // throws here, but only when a contact exists.
            req.shareFiles = files.toArray(new ShareFile[files.size()]);
            req.sourceDomain = WalletUtils.getDomainFromEmail(email);
        }
        return getService(AccountService.class).shareFilesTo(getUID(), req);
    }

    /**
     * The sender is passed explicitly rather than taken from getUID(). Amount and fee are
     * forwarded unchanged inside one payload.
     */
    private Observable<TransferCreditResponse> transferCredit(String sender, long amount, long fee, String receiver) {
        return getService(AccountService.class).transferCredit(sender
                , new TransferCreditPayload(amount, fee, receiver));
    }

    /**
     * txId, remark and status are forwarded as given, with no reqId added.
     */
    private Observable<Object> transferCreditReturn(String sender, String txId, String remark, String status) {
        return getService(AccountService.class).transferCreditReturn(sender, txId, remark, status);
    }

    /**
     * Uses the portal identifier as the key instead of getUID().
     */
    private Observable<R2PasswordResponse> setR2PortalPassword(String r2_portal, String origPassword) {
        return getService(AccountService.class).setR2PortalPassword(r2_portal, origPassword);
    }

    private Observable<SetUserInfoResp> setTwitterUserInfo(TwitterData req) {
        // The reqId goes as its own argument, and the TwitterData object is sent as the body
        // exactly as the caller built it.
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).setTwitterUserInfo(getUID(), reqId, req);

    }

    private Observable<ShareRedeemURLResp> shareRedeemURL(String url_link) {
        ShareRedeemURL req = new ShareRedeemURL();
        req.url_link = url_link;
        return getService(AccountService.class).shareRedeemURL(getUID(), "2", req);
    }

    private Observable<SetPremiumTicketNoticeResp> setPremiumTicketNotice(boolean confirm) {
        SetPremiumTicketNoticePayload req = new SetPremiumTicketNoticePayload();
        req.reqId = UUID.randomUUID().toString();
        req.confirm = confirm;
        return getService(AccountService.class).setPremiumTicketNotice(getUID(), req);
    }

    private Observable<SetPremiumTicketPolicyResp> setPremiumTicketPolicy(String policy) {
        SetPremiumTicketPolicyPayload req = new SetPremiumTicketPolicyPayload();
        req.reqId = UUID.randomUUID().toString();
        req.policy = policy;
        return getService(AccountService.class).setPremiumTicketPolicy(getUID(), req);
    }

    private Observable<RedeemR2PremiumTicketResp> redeemR2PremiumTicket(RedeemR2PremiumTicketPayload req) {
        new RedeemR2PremiumTicketPayload();
        // Overwrites any reqId the caller put on the payload, so each call gets a new id.
        req.reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).redeemR2PremiumTicket(getUID(), req);
    }

    private Observable<CreateRedeemQRCodeResp> redeemType2TicketQrcode(String rr2_uid, int counts, String type, String sub_type) {
        CreateRedeemQRCode req = new CreateRedeemQRCode();
        // Category is always "R2 Premium" for this QR code request; counts, type and sub_type come
        // from the caller.
        req.category = "R2 Premium";
        req.counts = counts;
        req.type = type;
        req.sub_type = sub_type;
        req.rr2_uid = rr2_uid;
        return getService(AccountService.class).redeemType2TicketQrcode(getUID(), req);
    }

    private Observable<TransferR2PremiumCancelResp> transferR2PremiumTicketCancel(String txid) {
        TransferR2PremiumCancelPayload req = new TransferR2PremiumCancelPayload();
        // Cancel carries only the transaction id, with no reqId.
        req.transaction_id = txid;
        return getService(AccountService.class).transferR2PremiumTicketCancel(getUID(), req);
    }

    /**
     * The confirmation string and detailed flag are forwarded as given, keyed by the transaction
     * id.
     */
    private Observable<TransferPremiumTicketConfirmResp> transferR2PremiumTicketConfirm(String transaction_id, String confirmation, boolean detailed) {
        TransferPremiumTicketConfirmPayload req = new TransferPremiumTicketConfirmPayload();
        req.reqId = UUID.randomUUID().toString();
        req.confirmation = confirmation;
        req.detailed = detailed;
        req.transaction_id = transaction_id;
        return getService(AccountService.class).transferR2PremiumTicketConfirm(getUID(), req);
    }

    private Observable<TransferPremiumTicketResp> transferR2PremiumTicket(boolean x3, String rr2_uid, String type, String sub_type, String emails, int counts) {
        TransferPremiumTicketPayload req = new TransferPremiumTicketPayload();
        req.reqId = UUID.randomUUID().toString();
        req.receiverEmail = emails;
        req.counts = counts;
        req.type = type;
        req.sub_type = sub_type;
        req.rr2_uid = rr2_uid;
        // String.valueOf turns the flag into the literal text "true" or "false" for the payload.
        req.tag_x3 = String.valueOf(x3);
        return getService(AccountService.class).transferR2PremiumTicket(getUID(), req);
    }

    private Observable<TransferPremiumTicketQrcodeResp> transferR2PremiumTicketQrcode(boolean x3, String rr2_uid, int counts, String type, String sub_type) {
        TransferPremiumTicketQrcodePayload req = new TransferPremiumTicketQrcodePayload();
        req.reqId = UUID.randomUUID().toString();
        req.counts = counts;
        req.type = type;
        req.sub_type = sub_type;
        req.rr2_uid = rr2_uid;
        req.tag_x3 = String.valueOf(x3);
        return getService(AccountService.class).transferR2PremiumTicketQrcode(getUID(), req);
    }

    /**
     * No reqId is attached. The signature and transfer strings are forwarded unchanged.
     */
    private Observable<TransferPremiumTicketQrcodeReceiveResp> transferR2PremiumTicketQrcodeReceive(String type, String subtype, String rr2_uid, String signature, String transfer) {
        TransferPremiumTicketQrcodeReceivePayload req = new TransferPremiumTicketQrcodeReceivePayload();
        req.signature = signature;
        req.transfer = transfer;
        req.rr2_uid = rr2_uid;
        req.type = type;
        req.subtype = subtype;
        return getService(AccountService.class).transferR2PremiumTicketQrcodeReceive(getUID(), req);
    }

    private Observable<ReplaceVipAccountResponse> replaceVipAccount(String origin_email, String new_email) {
        ReplaceVipAccountPayload req = new ReplaceVipAccountPayload();
        req.reqId = UUID.randomUUID().toString();
        // An empty or null origin_email leaves the field at its default instead of sending an
        // empty string.
        if (!TextUtils.isEmpty(origin_email)) {
            req.origin_email = origin_email;
        }
        req.new_email = new_email;
        return getService(AccountService.class).replaceVipAccount(getUID(), req);
    }

    private Observable<SendPushToOOBEAccountResponse> sendPushToOOBEAccount() {
        SendPushToOOBEAccountPayload req = new SendPushToOOBEAccountPayload();
        req.reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).sendPushToOOBEAccount(getUID(), req);
    }

    private Observable<PinEulaResponse> setPinEulaNotice(boolean accept) {
        PinEulaPayload req = new PinEulaPayload();
        req.reqId = UUID.randomUUID().toString();
        req.flag = accept;
        return getService(AccountService.class).setPinEulaNotice(getUID(), req);
    }

    /**
     * Deletion is keyed by the stored sign-up contact's token, not by a caller argument.
     */
    private Observable<DeleteR2AccountResp> requestDeleteR9UserTokenAccount() {
        String reqId = UUID.randomUUID().toString();
        DeleteR2AccountPayload req = new DeleteR2AccountPayload();
        // The token comes from the stored sign-up contact. The reqId travels as a separate
        // argument, not inside the payload.
        req.r9_usertoken = SharedPrefManager.getInstance().loadSignUpContactUserToken();
        return getService(AccountService.class).requestDeleteR9UserTokenAccount(getUID(), reqId, req);
    }

    /**
     * The scanned text is forwarded as is, with no reqId.
     */
    private Observable<ScanQRCodeToRedeemTicketResp> scanQRCodeToRedeemTicket(String qrcode) {
        ScanQRCodeToRedeemTicketPayload req = new ScanQRCodeToRedeemTicketPayload();
        req.qrcode = qrcode;
        return getService(AccountService.class).scanQRCodeToRedeemTicket(getUID(), req);
    }

    private Observable<ScanToCreateAccountResp> scanToCreateAccount(String qrcode, String pin_code, String type) {
        String reqId = UUID.randomUUID().toString();
        ScanToCreateAccountPayload req = new ScanToCreateAccountPayload();
        req.pin_code = pin_code;
        req.type = type;
        req.qrcode = qrcode;
        // This is the only call here that passes no UID. The request is identified only by reqId
        // and the payload.
        return getService(AccountService.class).scanToCreateAccount(reqId, req);
    }

    private Observable<ScanToSubscribeRR2Resp> scanToSubscribeRR2(String qrcode, String rr2_uid, String type) {
        String reqId = UUID.randomUUID().toString();
        // The application context is needed only to reach the content resolver for the device id.
        Context context = ApplicationContextHelper.getInstance().getContext();
        ScanToSubscribeRR2Payload req = new ScanToSubscribeRR2Payload();
        req.rr2_uid = rr2_uid;
        req.type = type;
        req.qrcode = qrcode;
        // app_type and platform are fixed values; only the version and device id vary per install.
        req.app_type = "P2P";
        req.app_version = WalletUtils.getAppVersionName();
        req.platform = "android";
        // On Android 8.0 and later, ANDROID_ID is scoped to the app signing key and user, so the
        // same device reports different ids to differently signed apps.
        req.device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return getService(AccountService.class).scanToSubscribeRR2(getUID(), reqId, req);
    }

    /**
     * The reqId is the last argument here, after the payload.
     */
    private Observable<TransferR2CommodityTicketResp> transferR2CommodityTicket(int list_id, int counts, String email) {
        TransferR2CommodityTicketPayload req = new TransferR2CommodityTicketPayload();
        req.commodity_list_id = list_id;
        req.counts = counts;
        req.receiverEmail = email;
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2CommodityTicket(getUID(), req, reqId);
    }

    private Observable<TransferR2CommodityTicketConfirmResp> transferR2CommodityTicketConfirm(int list_id, String txid) {
        TransferR2CommodityTicketConfirmPayload req = new TransferR2CommodityTicketConfirmPayload();
        req.commodity_list_id = list_id;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2CommodityTicketConfirm(getUID(), req, reqId);
    }

    private Observable<TransferR2SwapNFTResp> transferR2SwapNFT(boolean x3, String rr2_uid, int counts, String type, String sub_type, String layer2, String receiver, int list_id, MelreZaBalanceCounts price, String receiverEmail) {
        TransferR2SwapNFTPayload req = new TransferR2SwapNFTPayload();
        R2SwapNFTContent list = new R2SwapNFTContent();
        // The list id is fixed at 0 in the swap content regardless of arguments.
        list.commodity_list_id = 0;
        list.counts = counts;
        list.receiverEmail = receiverEmail;
        list.layer2 = layer2;
        list.ticket_receiver_address = receiver;
        list.swap_price = price;
        list.r2premium_type = type;
        list.r2premium_sub_type = sub_type;
        // tag_x3 is only written when x3 is true and is otherwise left at the payload's default.
        // transferR2PremiumTicket always sends it as "true" or "false".
        if (x3) {
            list.tag_x3 = Boolean.TRUE.toString();
        }
        // rr2_uid is copied only when non-empty, so an empty string is never sent for it.
        if (!TextUtils.isEmpty(rr2_uid)) {
            list.rr2_uid = rr2_uid;
        }
        // The "R2 Premium" category is attached only when a premium type is given.
        // redeemType2TicketQrcode sets it unconditionally.
        if (!TextUtils.isEmpty(type)) {
            list.r2premium_category = "R2 Premium";
        }
        // Each call wraps exactly one content entry in the list array.
        req.list = new R2SwapNFTContent[]{list};
        Gson gson = new Gson();
        // Gson returns null for a null or empty string, so with no stored wallet the sender
        // address stays unset. Malformed JSON throws here, before any Observable is created, so
        // the caller gets an exception rather than an error signal.
        HDWalletInfo wallet = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (wallet != null) {
            req.ticket_sender_address = wallet.getOwner_USDT_Trc20_Address();
        }
        // The reboot time is read from shared preferences on every call and passed as a string, so
        // it reflects the value stored at request time. The V2 start call also puts the raw value
        // in the body.
        String mRebootTime_R2 = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2SwapNFT(getUID(), req, reqId, mRebootTime_R2);
    }

    private Observable<R2TZSwapStartV2Resp> transferR2SwapNFTV2(SwapV2Detail sender, SwapV2Detail receiver) {
        R2TZSwapStartV2Payload req = new R2TZSwapStartV2Payload();
        // The reboot time goes both into the body as its stored value and, further down, as a
        // separate string argument.
        req.r2appRebootTime = SharedPrefManager.getInstance().loadReOobeStartTime();
        req.source = sender;
        req.dest = receiver;
        String mRebootTime_R2 = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2SwapNFTV2(getUID(), req, reqId, mRebootTime_R2);
    }

    private Observable<TransferR2SwapNFTConfirmResp> transferR2SwapNFTConfirm(int list_id, String txid) {
        TransferR2SwapNFTConfirmPayload req = new TransferR2SwapNFTConfirmPayload();
        req.commodity_list_id = list_id;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String mRebootTime_R2 = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTConfirm(getUID(), req, reqId, mRebootTime_R2);
    }

    /**
     * The wallet token is sent in the body along with the transaction id.
     */
    private Observable<R2TZSwapReceiverConfirmV2Resp> transferR2SwapNFTConfirmV2(String http_hdwallet_token, String txid) {
        R2TZSwapReceiverConfirmV2Payload req = new R2TZSwapReceiverConfirmV2Payload();
        req.http_hdwallet_token = http_hdwallet_token;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String mRebootTime_R2 = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTConfirmV2(getUID(), req, reqId, mRebootTime_R2);
    }

    /**
     * extra is forwarded unchanged alongside the transaction id.
     */
    private Observable<TransferR2SwapNFTCancelResp> transferR2SwapNFTCancel(String extra, String txid) {
        TransferR2SwapNFTCancelPayload req = new TransferR2SwapNFTCancelPayload();
        req.extra = extra;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String mRebootTime_R2 = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTCancel(getUID(), req, reqId, mRebootTime_R2);
    }

    private Observable<R2TZSwapCancelV2Resp> transferR2SwapNFTCancelV2(String txid) {
        R2TZSwapCancelV2Payload req = new R2TZSwapCancelV2Payload();
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String mRebootTime_R2 = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTCancelV2(getUID(), req, reqId, mRebootTime_R2);
    }

}
