/*
 * Connects app callbacks to the account REST service. Private helpers build payload objects,
 * usually adding the id from getUID() and a fresh random UUID as request id, and return RxJava
 * Observables from the private Retrofit interface AccountService; the HTTP request starts only
 * when an Observable is subscribed. Package-level wrappers subscribe on a new thread, observe
 * mostly on the Android main thread, hand the body to the caller's callback and route failures to
 * the handler built by getOnErrorHandler; a few first turn empty or malformed bodies into
 * CODE_SERVER_DATA_INVALID errors. Login is a separate chain run by loginTask on
 * AsyncTask.SERIAL_EXECUTOR: it fetches a challenge, has the active key proxy sign its SHA-256
 * digest, sends the DER signature as hex, and stores the access token and licence expiry, waiting
 * at most 15 seconds. Several helpers read shared values from SharedPrefManager, such as
 * loadReOobeStartTime, the sign-up contact, its user token and the stored wallet JSON.
 */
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
import bramevio.trueme.cloud.ruby.model.RechargeResponse;
import bramevio.trueme.cloud.ruby.model.ServiceCredential;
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
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.AccountWithUserToken;
import bramevio.trueme.cloud.ruby.model.AllContactsResponse;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectResp;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.GetEtherScanStatusResp;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadRR2TicketIconResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAutoSubscribeRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetClubMeURLResp;
import java.util.Arrays;
import java.util.Date;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.RechargeHistory;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2SwapBNSResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletBalanceResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllResp;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetKYCStatusResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2InfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostResp;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaResp;
import bramevio.trueme.model.models.KeyServerCertificate;
import java.util.ArrayList;
import bramevio.trueme.cloud.ruby.model.GetStringTableResponse;
import bramevio.trueme.cloud.ruby.model.GetVipAccounts;
import bramevio.trueme.cloud.ruby.model.GetVipInvitationList;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinResponse;
import bramevio.trueme.cloud.ruby.model.WebEntry;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreTxCommentResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesFileItem;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FileResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2URLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.QueryConditions;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;
import util.AppLogger;
import org.json.JSONException;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusResponse;
import bramevio.trueme.cloud.ruby.model.PinEulaResponse;
import bramevio.trueme.cloud.ruby.model.R9Account;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferResponse;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsResponse;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountResponse;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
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
import java.util.UUID;
import bramevio.trueme.cloud.ruby.model.R2PasswordResponse;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.TransferCreditResponse;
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
import android.os.AsyncTask;
import bramevio.trueme.cloud.ruby.model.BuyR2DaddyTicketsPayload;
import bramevio.trueme.cloud.ruby.model.CheckReOobePinPayload;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.CreateInvitionCodePayload;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodePayload;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Payload;
import bramevio.trueme.cloud.ruby.model.R2dropCreateChatRoomPayload;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysStatus;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNameResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyResp;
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
import app.util.WalletUtils;
import java.io.File;
import android.provider.Settings;
import bramevio.trueme.cloud.ruby.model.CreateUserTokenByInvitationPayload;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectPayload;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherPayload;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListPayload;
import bramevio.trueme.cloud.ruby.model.MyCardPairPayload;
import bramevio.trueme.cloud.ruby.model.TransferCreditByQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURL;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateStoreAndQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteCommodityTicketsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStorePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStorePayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoRequest;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaPayload;
import bramevio.trueme.model.ApplicationContextHelper;
import java.text.SimpleDateFormat;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountPayload;
import bramevio.trueme.cloud.ruby.model.GetStringTablePayload;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinPayload;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusPayload;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponsePayload;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenTransferByCreateQRCodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemConfirmR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FilePayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodePayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsPayload;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoPayload;
import bramevio.trueme.model.models.HDWalletInfo;
import android.content.Context;
import bramevio.trueme.cloud.ruby.model.PinEulaPayload;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountPayload;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountPayload;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexPayload;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticePayload;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketPolicyPayload;
import bramevio.trueme.cloud.ruby.model.TransferCreditPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2SwapNFTContent;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURL;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanQRCodeToRedeemTicketPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToCreateAccountPayload;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Payload;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferPayload;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenReturnPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNamePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyPayload;
import bramevio.trueme.cloud.ruby.model.rr2.LikeAction;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinPayload;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaPayload;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.Part;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import android.os.Handler;
import android.os.Looper;
import bramevio.trueme.cloud.ruby.Authenication.Signature;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.IxKeyManager;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Account API
 *
 */
class AccountApi extends ApiBase {
    /**
     * Log tag made of the DebugLog prefix plus the class name. Every log call in this class uses
     * it, including the calls inside loginTask, so filtering on it captures the whole login chain.
     */
    private static final String TAG = DebugLog.getTagPrefix() + "AccountApi";



    /**
     * postLogCall is the only caller shown, and it passes the type "call". The JSONObject is bound
     * to a form field, so Retrofit writes its toString() text, a compact JSON string, into the
     * "data" field of the URL-encoded body.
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
        // The six strings reach the six-parameter service overload by position: uid goes to reqID,
        // transferType to type, sDate to started_at, eDate to offset, pageSize to counts and page
        // to ascending. Java chooses between the two service overloads by argument count, so
        // dropping one more argument here would bind to the five-parameter form, which has no
        // started_at.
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

    /**
     * Issues a GET on api/v1/rooms/{roomID}. The result type is Object, so no model class
     * describes the reply and callers get whatever the configured converter produces for an
     * untyped target.
     */
    private Observable<Object> getR2dropChatRoomStatus(String roomId) {
        return getService(AccountService.class).getR2dropChatRoomStatus(roomId);
    }

    /**
     * Private last step of the challenge login. account, password, sessionId and clientId reach
     * the form fields uid, cid, kid and challengeResponse in that order. loginTask passes the
     * challenge id as password, an empty string as sessionId and the hex signature as clientId, so
     * clientId is the one value that must be present.
     */
    private void login(final String account, final String password, final String sessionId, final String clientId, final Callback.AccountLoginCallback callback) {
        DebugLog.logDebug(TAG, "login()");

        // Only clientId is checked here. A null or empty value fails at once with a blank
        // RestfulError and no request is sent; empty account or password values pass through to
        // the server unchanged.
        if (clientId == null || clientId.isEmpty()) {
            String error_str = "[RestApi] Account verify failure : ";
            error_str += "Parameters is required parameter don't be empty or null";
            DebugLog.logError(TAG, error_str);
            callback.onFailed(new RestfulError());
        } else {
            // Both schedulers are new threads, so this callback runs on a worker thread and not on
            // the main looper. loginTask waits for the outcome in doInBackground and does not need
            // the main thread for this step.
            Scheduler scheduler = Schedulers.newThread();
            Scheduler mainThread = Schedulers.newThread();
            login(account, password, sessionId, clientId).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<AccessToken>() {
                @Override
                public void call(AccessToken token) {
                    DebugLog.logDebugIfEnabled(TAG, "AccessToken token =" + new Gson().toJson(token));
                    // A null token body counts as a failure even though the HTTP exchange
                    // completed. The caller gets a blank RestfulError and no token is stored.
                    if (token == null) {
                        DebugLog.logInfo(TAG, "[RestApi] Account login failure.");
                        callback.onFailed(new RestfulError());
                    } else {
                        if (callback != null) {
                            DebugLog.logInfo(TAG, "[RestApi] Account login success.");
                            // The token is stored on this ApiBase instance and on the RubyCloudApi
                            // singleton before onSucceeded runs, so both hold the new token by the
                            // time the caller continues.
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
     * Asks the server whether the given account exists, with the id from getUID() in the path and
     * the account in the form field "email". The boolean status.exist, not the HTTP status, picks
     * the branch: true calls onSucceeded with the whole response, false calls onNotFound, and
     * transport or HTTP errors go to the error handler.
     */
    void checkExist(final String account, final Callback.CheckExistCallback callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        checkExist(getUID(), account).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CheckExistResponse>() {
            @Override
            public void call(CheckExistResponse status) {
                if (callback != null) {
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
     * The caller supplies uid instead of getUID(). uid is sent as the form field "email" and
     * recovery_key as "userKey" to api/accounts/recovery/query, a path with no account segment.
     * The response is passed on without any validation.
     */
    void checkRecovery(final String uid, final String recovery_key, final Callback.DefaultCallback<CheckRecoveryResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        checkRecovery(uid, recovery_key).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CheckRecoveryResponse>() {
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
     * Registers a key for the current account. key is sent as form field "key" and key_name as
     * form field "data" on api/accounts/{id}/key/add, with the id from getUID() in the path; the
     * reply is a plain Status.
     */
    void addUserKey(final String key, final String key_name, final Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        addUserKey(getUID(), key, key_name).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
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
     * Starts a purchase for one commodity list id. The private helper adds the device locale tag
     * from WalletUtils to the payload and sends a random reqId as a query parameter. The callback
     * is dereferenced with no null check, so callers must pass one.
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

    /**
     * coinName, store and the wallet counts go into a CreateStoreAndQRCodePayload together with
     * the fixed literals set in the private helper. The request posts to
     * v1/accounts/{id}/create-store-qrcode under the id from getUID().
     */
    void createStoreAndQRCode(final String coinName, final String store, final MelreZaBalanceCounts wallet, final Callback.DefaultCallback<CreateStoreAndQRCodeResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createStoreAndQRCode(coinName, store, wallet).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateStoreAndQRCodeResponse>() {
            @Override
            public void call(CreateStoreAndQRCodeResponse resp) {
                Log.i(TAG, "[RestApi] createStoreAndQRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createStoreAndQRCode", callback));
    }

    /**
     * The store flag becomes the private helper's devMode and is sent as the "override" query
     * value. The re-OOBE start time from SharedPrefManager is sent as "reoobetime" in decimal
     * text, and the payload gets a random reqId, type "r2d2", coin, qrcode, counts, wallet
     * address, notes_2fa and comment.
     */
    void chargeByQRCode(final boolean store, final String coinName, final String walletAddress, final String notes2fa, final String comment, final String qrcode, final double amount, final MelreZaBalanceCounts wallet, final Callback.DefaultCallback<ChargeByQRCodeResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        chargeByQRCode(store, coinName, walletAddress, notes2fa, comment, qrcode, amount, wallet).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<ChargeByQRCodeResponse>() {
            @Override
            public void call(ChargeByQRCodeResponse resp) {
                Log.i(TAG, "[RestApi] chargeByQRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] chargeByQRCode", callback));
    }

    /**
     * Posts a CreateRedeemURL with the fixed category "R2 Premium", the given counts, type,
     * sub_type and rr2_uid. A fixed "version" query value is added, and the path id comes from
     * getUID(). shareRedeemURL later uses the same path with PUT.
     */
    void createRedeemURL(final String rr2Uid, final int counts, final String type, final String subType, final Callback.DefaultCallback<CreateRedeemURLResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createRedeemURL(rr2Uid, counts, type, subType).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateRedeemURLResp>() {
            @Override
            public void call(CreateRedeemURLResp resp) {
                Log.i(TAG, "[RestApi] createRedeemURL: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createRedeemURL", callback));
    }

    /**
     * The list is copied into an array for CreateShareURLPayload.files, so it must not be null; an
     * empty list sends an empty array. The request posts to v1/s3p2p/url/{id}/create.
     */
    void createShareURL(final List<ShareUrlFile> shareUrlFiles, final Callback.DefaultCallback<CreateShareURLResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createShareURL(shareUrlFiles).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateShareURLResp>() {
            @Override
            public void call(CreateShareURLResp resp) {
                Log.i(TAG, "[RestApi] createShareURL: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createShareURL", callback));
    }

    /**
     * groupId and owner are copied into BatchDownloadPayload and posted to
     * v1/s3p2p/{id}/batch_download, with the id from getUID() in the path.
     */
    void batchDownload(final String groupId, final String owner, final Callback.DefaultCallback<BatchDownloadResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        batchDownload(groupId, owner).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<BatchDownloadResp>() {
            @Override
            public void call(BatchDownloadResp resp) {
                Log.i(TAG, "[RestApi] batchDownload: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] batchDownload", callback));
    }

    /**
     * email fills payload.email, groupId fills groupId and groupName fills groupName. The request
     * is a DELETE with a body on v1/s3p2p/group/{id}/delete, with the id from getUID() in the
     * path.
     */
    void deleteGroup(final String email, final String groupId, final String groupName, final Callback.DefaultCallback<DeleteGroupResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        deleteGroup(email, groupId, groupName).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<DeleteGroupResp>() {
            @Override
            public void call(DeleteGroupResp resp) {
                Log.i(TAG, "[RestApi] deleteGroup: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] deleteGroup", callback));
    }

    /**
     * Private first step of the challenge login. The account value becomes the "uid" query on
     * api/accounts/login/request. Both schedulers are new threads, so the callback runs off the
     * main thread. loginTask reads res.id and res.challenge from the reply.
     */
    private void getLoginRequest(final String account, final Callback.DefaultCallback<RequestLoginResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = Schedulers.newThread();
        getLoginRequest(account).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<RequestLoginResponse>() {
            @Override
            public void call(RequestLoginResponse status) {
                if (callback != null) {
                    DebugLog.logInfo(TAG, "[RestApi] Account request-login success.");
                    callback.onSucceeded(status);
                }
            }
        }, getOnErrorHandler("Account request-login", callback));
    }

    /**
     * Creates an account from a promotion QR code. uuid and email go into the body with a random
     * reqId, and the path carries no account id, so getUID() is not involved.
     */
    void createPromotionAccountByQRCode(final String uuid, final String email, final Callback.DefaultCallback<PromoteQrcodeResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createPromotionAccountByQRCode(uuid, email).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<PromoteQrcodeResponse>() {
            @Override
            public void call(PromoteQrcodeResponse status) {
                Log.i(TAG, "[RestApi] createPromotionAccountByQRCode: success.");
                callback.onSucceeded(status);
            }
        }, getOnErrorHandler("[RestApi] createPromotionAccountByQRCode", callback));
    }

    /**
     * quota, maxAccounts and rewardDays go into PromoteQrcodeV2Payload with a random reqId and are
     * posted to api/accounts/promote-qrcode. No account id appears in the path.
     */
    void createPromoteQRCodeV2(final int quota, final String uuid, final int maxAccounts, final int rewardDays, final Callback.DefaultCallback<PromoteQrcodeV2Response> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createPromoteQRCodeV2(quota, uuid, maxAccounts, rewardDays).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<PromoteQrcodeV2Response>() {
            @Override
            public void call(PromoteQrcodeV2Response status) {
                Log.i(TAG, "[RestApi] createPromoteQRCodeV2: success.");
                callback.onSucceeded(status);
            }
        }, getOnErrorHandler("[RestApi] createPromoteQRCodeV2", callback));
    }

    /**
     * key is sent as form field "content" and keyName as form field "signature" on
     * api/accounts/{id}/soft-key, with the id from getUID() in the path. Success is logged only
     * when a callback is given.
     */
    void appendKeyServerKey(final String key, final String keyName, final Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        appendKeyServerKey(getUID(), key, keyName).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
            @Override
            public void call(bramevio.trueme.cloud.ruby.model.Status status) {
                if (callback != null) {
                    Log.i(TAG, "[RestApi] Append KeyServer Key.");
                    callback.onSucceeded(status);
                }
            }
        }, getOnErrorHandler("Append KeyServer Key", callback));
    }

    void deleteCommodityTickets(final int[] commodityListIds, final Callback.DefaultCallback<DeleteCommodityTicketsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        deleteCommodityTickets(commodityListIds).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<DeleteCommodityTicketsResp>() {
            @Override
            public void call(final DeleteCommodityTicketsResp resp) {
                Log.i(TAG, "[RestApi] deleteCommodityTickets: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] deleteCommodityTickets", callback));
    }

    /**
     * commodityListId and commodityQuantity fill commodity_list_id and quantities. The request
     * posts to v1/r2v2/commodity/{id}/create-commodity-qrcode with a random reqId query.
     */
    void createCommodityQRCode(final int commodityListId, final int commodityQuantity, final Callback.DefaultCallback<CreateCommodityQRCodeResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createCommodityQRCode(commodityListId, commodityQuantity).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateCommodityQRCodeResp>() {
            @Override
            public void call(CreateCommodityQRCodeResp resp) {
                Log.i(TAG, "[RestApi] createCommodityQRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createCommodityQRCode", callback));
    }

    /**
     * pinCode and type go into CreateQrcodePayload and are sent with PUT to v1/qrcode/{id}/rr2.
     * The path id is chosen in the private helper from RR2Manager state, so it may differ from
     * rr2Uid. getRR2QRCode uses POST on the same path.
     */
    void createRR2QRCode(final String rr2Uid, final String pinCode, final String type, final Callback.DefaultCallback<CreateQRCodeResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createRR2QRCode(rr2Uid, pinCode, type).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateQRCodeResp>() {
            @Override
            public void call(CreateQRCodeResp resp) {
                Log.i(TAG, "[RestApi] createRR2QRCode: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createRR2QRCode", callback));
    }

    /**
     * Requests a new invitation code. The payload has a random reqId and a fixed type literal, and
     * the path id comes from getUID().
     */
    void createInvitationCode(final Callback.DefaultCallback<CreateInvitionCodeResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createInvitationCode().subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateInvitionCodeResponse>() {
            @Override
            public void call(CreateInvitionCodeResponse resp) {
                Log.i(TAG, "[RestApi] createInvitationCode: success.");
                // A successful HTTP reply still fails here when the body is null or its key is
                // empty. The caller then gets onFailed with CODE_SERVER_DATA_INVALID, so
                // onSucceeded always sees a non-empty key.
                if (resp == null || TextUtils.isEmpty(resp.key)) {
                    callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                    return;
                }
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createInvitationCode", callback));
    }

    /**
     * key_info becomes payload.keypair with a random reqId, posted to
     * api/accounts/create-by-invitation, which has no account id in the path.
     */
    void createUserTokenByInvitation(final String[] key_info, final Callback.DefaultCallback<CreateUserTokenByInvitationResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createUserTokenByInvitation(key_info).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateUserTokenByInvitationResponse>() {
            @Override
            public void call(CreateUserTokenByInvitationResponse resp) {
                Log.i(TAG, "[RestApi] createUserTokenByInvitation: success.");
                // A null body or an empty account turns into a CODE_SERVER_DATA_INVALID failure,
                // so onSucceeded only runs with a response whose account field is set.
                if (resp == null || TextUtils.isEmpty(resp.account)) {
                    callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                    return;
                }
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createUserTokenByInvitation", callback));
    }

    void createR2dropChatRoom(final int roomType, final Callback.DefaultCallback<R2DropCreateChatRoom> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createR2dropChatRoom(roomType).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<R2DropCreateChatRoom>() {
            @Override
            public void call(R2DropCreateChatRoom resp) {
                Log.i(TAG, "[RestApi] createR2dropChatRoom: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createR2dropChatRoom", callback));
    }

    /**
     * The caller's uid fills the userToken path segment of api/accounts/{userToken}/check-pin, and
     * checkReOobePin goes into the payload's reOOBEPin field with a random reqId.
     */
    void checkReOobePin(final String uid, final String checkReOobePin, final Callback.DefaultCallback<CheckReOobePinResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        checkReOobePin(uid, checkReOobePin).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CheckReOobePinResponse>() {
            @Override
            public void call(CheckReOobePinResponse resp) {
                Log.i(TAG, "[RestApi] checkReOobePin: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] checkReOobePin", callback));
    }

    /**
     * The eleven arguments pass by position to the private helper, where conType becomes reserveH
     * and reaches the CreateConCallChannelPayload constructor third, after getUID() and title. The
     * constructor order differs from the wrapper's order, so a change here must be checked against
     * the constructor.
     */
    void createConCallChannel(final int conType, final String title, final String description, final String ownerId, final String ownerName, final String contact, final String hostEmail, final int maxParticipants, final int durationMinutes, final String password, final String region, final Callback.DefaultCallback<CreateConCallChannelResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        createConCallChannel(conType, title, description, ownerId, ownerName, contact, hostEmail, maxParticipants, durationMinutes, password, region).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<CreateConCallChannelResponse>() {
            @Override
            public void call(CreateConCallChannelResponse resp) {
                Log.i(TAG, "[RestApi] createConCallChannel: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] createConCallChannel", callback));
    }

    /**
     * The DELETE has no body. The id from getUID() fills the reqID path segment and channelId
     * fills the transaction segment of v1/concall/reqID/{reqID}/transaction/{transaction}.
     */
    void deleteConCallChannel(final String channelId, final Callback.DefaultCallback<DeleteConCallChannelResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        deleteConCallChannel(channelId).subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<DeleteConCallChannelResponse>() {
            @Override
            public void call(DeleteConCallChannelResponse resp) {
                Log.i(TAG, "[RestApi] deleteConCallChannel: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] deleteConCallChannel", callback));
    }


    // Asynchronous wrappers for account, contact, avatar, group and file REST calls: each request runs
    // on a new thread and its result is delivered to the callback on the main thread.


    void deleteGroupMember(String[] emails, String cat_id, boolean isPnR2DropCat, final Callback.DefaultCallback<DeleteGroupMemberResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The three arguments go into DeleteGroupMemberPayload as emails, groupId and deleteGroup
        // (from isPnR2DropCat), and are sent as the body of a DELETE on v1/s3p2p/group/{id}/member
        // under the id from getUID().
        deleteGroupMember(emails, cat_id, isPnR2DropCat)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DeleteGroupMemberResp>() {
                               @Override
                               public void call(DeleteGroupMemberResp deleteGroupMemberResp) {
                                   Log.i(TAG, "[RestApi] deleteGroupMember: success.");
                                   callback.onSucceeded(deleteGroupMemberResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteGroupMember", callback));
    }

    void deleteR2MelreZaStore(R2MelreZaStore[] stores, final Callback.DefaultCallback<DeleteStoreResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The store array becomes payload.list with a random reqId, sent in the body of a DELETE
        // on v1/accounts/{id}/delete-store. An empty array still sends a request.
        deleteR2MelreZaStore(stores)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DeleteStoreResponse>() {
                               @Override
                               public void call(DeleteStoreResponse deleteStoreResponse) {
                                   Log.i(TAG, "[RestApi] deleteR2MelreZaStore: success.");
                                   callback.onSucceeded(deleteStoreResponse);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteR2MelreZaStore", callback));
    }

    void deleteR2dropChatRoom(String cat_id, final Callback.DefaultCallback<Object> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // cat_id is used directly as the room id in the DELETE api/v1/rooms/{roomID} path. The
        // reply is an untyped Object passed through as is.
        deleteR2dropChatRoom(cat_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object object) {
                                   Log.i(TAG, "[RestApi] deleteR2dropChatRoom: success.");
                                   callback.onSucceeded(object);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteR2dropChatRoom", callback));
    }

    void deleteRR2TicketIcon(String ticket_id, final Callback.DefaultCallback<DownloadRR2TicketIconResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The private helper sends a DELETE with no body to v1/ticket/{id}/icon, with the id from
        // getUID() in the path and a random reqId query. The reply model is
        // DownloadRR2TicketIconResp.
        deleteRR2TicketIcon(ticket_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DownloadRR2TicketIconResp>() {
                               @Override
                               public void call(DownloadRR2TicketIconResp downloadRR2TicketIconResp) {
                                   Log.i(TAG, "[RestApi] setAvatar: success.");
                                   callback.onSucceeded(downloadRR2TicketIconResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] setAvatar", callback));
    }

    void deleteS3p2pFiles(String uid, String payment_uid, String is_group_file, String hash_code_og, final Callback.DefaultCallback<DeleteS3P2PFilesResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Arguments map by position onto the private helper's owner, domain, groupId and hashCode:
        // uid becomes owner, payment_uid becomes domain, is_group_file becomes groupId and
        // hash_code_og becomes hashCode. All four travel in the body of a DELETE on
        // v1/s3p2p/{id}/files.
        deleteS3p2pFiles(uid, payment_uid, is_group_file, hash_code_og)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DeleteS3P2PFilesResp>() {
                               @Override
                               public void call(DeleteS3P2PFilesResp deleteS3P2PFilesResp) {
                                   Log.i(TAG, "[RestApi] deleteS3p2pFiles: success.");
                                   callback.onSucceeded(deleteS3P2PFilesResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteS3p2pFiles", callback));
    }

    void downloadAvatar(String email, final Callback.DefaultCallback<DownloadAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // email reaches the private helper as avatarID and is sent as the "file" query value on
        // v1/avatar/{id}/download, next to a random reqId.
        downloadAvatar(email)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DownloadAvatarResp>() {
                               @Override
                               public void call(DownloadAvatarResp resp) {
                                   Log.i(TAG, "[RestApi] downloadAvatar: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] downloadAvatar", callback));
    }

    void downloadFanAvatar(String email, final Callback.DefaultCallback<DownloadAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // email reaches the private helper as uid and is sent as the "rr2_uid" query value on
        // v1/avatar/{id}/fan_download. The path still carries the id from getUID().
        downloadFanAvatar(email)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DownloadAvatarResp>() {
                               @Override
                               public void call(DownloadAvatarResp resp) {
                                   Log.i(TAG, "[RestApi] downloadFanAvatar: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] downloadFanAvatar", callback));
    }

    void exchangeMonthToWows(boolean is_free, String orderId, int n, final Callback.DefaultCallback<ExchangePremiumTicketToVoucherResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // is_free becomes is_deduction, orderId becomes rr2_uid and n becomes months in
        // ExchangePremiumTicketToVoucherPayload. tag_x3 is written only when the flag is true.
        // Example: (true, "abc", 3) sends months 3, rr2_uid "abc", tag_x3 "true".
        exchangeMonthToWows(is_free, orderId, n)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<ExchangePremiumTicketToVoucherResp>() {
                               @Override
                               public void call(ExchangePremiumTicketToVoucherResp exchangePremiumTicketToVoucherResp) {
                                   Log.i(TAG, "[RestApi] exchangeMonthToWows: success.");
                                   callback.onSucceeded(exchangePremiumTicketToVoucherResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] exchangeMonthToWows", callback));
    }

    void getAccountAvatarIndex(String uid, final Callback.DefaultCallback<GetAccountAvatarIndexResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // uid is sent as the "email" query value on api/accounts/{id}/avatar, while the path id
        // comes from getUID(). setAccountAvatarIndex uses POST on the same path.
        getAccountAvatarIndex(uid)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountAvatarIndexResp>() {
                               @Override
                               public void call(GetAccountAvatarIndexResp getAccountAvatarIndexResp) {
                                   Log.i(TAG, "[RestApi] getAccountAvatarIndex: success.");
                                   callback.onSucceeded(getAccountAvatarIndexResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAccountAvatarIndex", callback));
    }

    void getAccountCreditTransferHistoryResponse(String date, String span, String type, String keyword, String currency, String page, String pageSize, final Callback.DefaultCallback<GetAccountCreditTransferHistoryResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Arguments move by position into the private helper: date becomes its uid, span its
        // transferType, type its sDate, keyword the dropped fourth slot, currency its eDate, page
        // its pageSize and pageSize its page. From there they reach the query names reqID, type,
        // started_at, offset, counts and ascending.
        getAccountCreditTransferHistory(date, span, type, keyword, currency, page, pageSize)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountCreditTransferHistoryResponse>() {
                               @Override
                               public void call(GetAccountCreditTransferHistoryResponse response) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] getAccountCreditTransferHistoryResponse: success.");
                                       callback.onSucceeded(response);
                                   }
                               }
                           },
                        getOnErrorHandler("getAccountCreditTransferHistoryResponse: failed", callback));
    }

    void getAccountMe(final Callback.DefaultCallback<GetAccountMeResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Reads the caller's own account record. The private helper sends a random reqId, the
        // re-OOBE start time cast to int and the device's ANDROID_ID as query values on
        // accounts/me, with no account id in the path.
        getAccountMe()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountMeResponse>() {
                               @Override
                               public void call(GetAccountMeResponse getAccountMeResponse) {
                                   callback.onSucceeded(getAccountMeResponse);
                               }
                           },
                        getOnErrorHandler("getAccountMe: failed", callback));
    }

    void getAllContacts(final List<Account> contacts, final Date createdAt, final int offset, int limit, final Callback.GetAllContactsCallback callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // contacts from the parameter list is not passed on; the request uses getUID(), createdAt,
        // offset and limit, and limit becomes the "count" query. A null createdAt omits the date
        // query because the helper leaves it null and Retrofit drops null query values.
        getAllContacts(getUID(), createdAt, offset, limit)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Account[]>() {
                               @Override
                               public void call(Account[] allAccounts) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] getAllContacts: success.");
                                       callback.onSucceeded(allAccounts);
                                   }
                               }
                           },
                        getOnErrorHandler("[RestApi] getAllContacts", callback));
    }

    void getAllContactsByUserToken(final List<Account> accountList, final Date createdAt, final String userToken, int offset, final int count, final Callback.GetAllContactsCallback callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Begins one page of a paged fetch. The id from getUID(), userToken and createdAt go to
        // the service; accountList is the shared accumulator that this method and its recursive
        // calls append to, so it must be a mutable list.
        getAllContactsByUserToken(getUID(), userToken, createdAt, offset, count)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<AccountWithUserToken>() {
                               @Override
                               public void call(final AccountWithUserToken account) {
                                   // Each page's contacts are appended before the total is
                                   // checked, so the list grows across recursive calls and the
                                   // callback receives every page at once.
                                   accountList.addAll(Arrays.asList(account.contacts));

                                   // The loop stops when the accumulated size reaches
                                   // account.total. Example: total 250 with pages of 100 gives
                                   // sizes 100, 200 and 250; the third call ends the recursion and
                                   // converts the list to an array for onSucceeded.
                                   if (accountList.size() < account.total) {
                                       // if there're more to retrieve, call this method recursively
                                       getAllContactsByUserToken(accountList, createdAt, userToken, accountList.size(), count, callback);
                                   }
                                   else {
                                       // when all entries are retrieved, callback with the accumulated list
                                       if (callback != null) {
                                           DebugLog.logInfo(TAG, "[RestApi] getAllContactsByUserToken: success.");
                                           callback.onSucceeded(accountList.toArray(new Account[accountList.size()]));
                                       }
                                  }
                               }
                           },
                        getOnErrorHandler("[RestApi] getAllContactsByUserToken", callback));
    }

    void getAllContactsV2(Date createdAt, int offset, int limit, boolean withDetails, final Callback.DefaultCallback<AllContactsResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The private helper converts createdAt to whole seconds, and withDetails is sent as the
        // "ascending" query value on api/accounts/{id}/contacts/v2. createdAt must not be null
        // because the helper calls getTime() on it.
        getAllContactsV2(getUID(), createdAt, offset, limit, withDetails)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<AllContactsResponse>() {
                               @Override
                               public void call(AllContactsResponse response) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] Get all contacts v2 success.");
                                       callback.onSucceeded(response);
                                   }
                               }
                           },
                        getOnErrorHandler("Get all contacts v2", callback));
    }

    void getAutoSubscribeRR2List(String[] accounts, final Callback.DefaultCallback<GetAutoSubscribeRR2ListResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // accounts is handed to the private helper, which requests
        // v1/qrcode/{id}/auto_subscribe_rr2s with the id from getUID() and a random reqId as the
        // only request values.
        getAutoSubscribeRR2List(accounts)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAutoSubscribeRR2ListResp>() {
                               @Override
                               public void call(GetAutoSubscribeRR2ListResp resp) {
                                   Log.i(TAG, "[RestApi] getAutoSubscribeRR2List: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAutoSubscribeRR2List", callback));
    }

    void getAvatar(final Callback.DefaultCallback<GetAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // GET v1/avatar/{id}/get with the id from getUID() and a fresh reqId. The reply carries
        // the avatar state of the caller's own account.
        getAvatar()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAvatarResp>() {
                               @Override
                               public void call(GetAvatarResp resp) {
                                   Log.i(TAG, "[RestApi] getAvatar: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAvatar", callback));
    }

    void getAvatarList(final Callback.DefaultCallback<GetAvatarListResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // GET v1/avatar/{id}/list under the id from getUID() with a random reqId. The whole list
        // arrives in one reply; this method does no paging.
        getAvatarList()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAvatarListResp>() {
                               @Override
                               public void call(GetAvatarListResp getAvatarListResp) {
                                   Log.i(TAG, "[RestApi] getAvatarList: success.");
                                   callback.onSucceeded(getAvatarListResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAvatarList", callback));
    }

    void getChatRoomStatus(String cat_id, final Callback.DefaultCallback<Object> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // cat_id is used as the room id in GET api/v1/rooms/{roomID}. The result is untyped and
        // passed on as Object.
        getR2dropChatRoomStatus(cat_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object object) {
                                   Log.i(TAG, "[RestApi] getChatRoomStatus: success.");
                                   callback.onSucceeded(object);
                               }
                           },
                        getOnErrorHandler("[RestApi] getChatRoomStatus", callback));
    }

    void getClubMeURL(final Callback.DefaultCallback<GetClubMeURLResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // GET v1/clubme/{id}/url with the id from getUID() and a random reqId. The URL is read
        // from GetClubMeURLResp by the caller.
        getClubMeURL()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetClubMeURLResp>() {
                               @Override
                               public void call(GetClubMeURLResp getClubMeURLResp) {
                                   Log.i(TAG, "[RestApi] getClubMeURL: success.");
                                   callback.onSucceeded(getClubMeURLResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getClubMeURL", callback));
    }

    void getConCallChannelList(String[] channels, final Callback.DefaultCallback<GetConCallChannelListResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The private helper builds GetConCallChannelListPayload from getUID() and the channel
        // array and posts it to v1/concall/list, a path without an account segment.
        getConCallChannelList(channels)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetConCallChannelListResponse>() {
                               @Override
                               public void call(GetConCallChannelListResponse response) {
                                   Log.i(TAG, "[RestApi] getConCallChannelList: success.");
                                   callback.onSucceeded(response);
                               }
                           },
                        getOnErrorHandler("[RestApi] getConCallChannelList", callback));
    }

    void getDomainKey(final Callback.GetDomainKeyCallback callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // GET api/accounts/{id}/domainKey with the id from getUID(). The Key is passed to
        // GetDomainKeyCallback only when a callback is given.
        getDomainKey(getUID())
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Key>() {
                               @Override
                               public void call(Key key) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] Get domain key success.");
                                       callback.onSucceeded(key);
                                   }
                               }
                           },
                        getOnErrorHandler("Get domain key", callback));
    }

    void getEtherScanRedirect(String clearanceOrder, String indexValue, final Callback.DefaultCallback<EtherScanStatusRedirectResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Both values go to the private helper, which parses clearanceOrder as an int before any
        // request exists. A non-numeric string therefore throws on the caller's thread, not in the
        // error handler.
        getEtherScanRedirect(clearanceOrder, indexValue)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<EtherScanStatusRedirectResp>() {
                               @Override
                               public void call(EtherScanStatusRedirectResp resp) {
                                   Log.i(TAG, "[RestApi] getEtherScanRedirect: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getEtherScanRedirect", callback));
    }

    void getEtherScanStatus(String clearanceOrder, final Callback.DefaultCallback<GetEtherScanStatusResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Unlike getEtherScanRedirect, clearanceOrder travels unparsed as the "clearance_order"
        // query string on v1/r2v2/bns/{id}/onchain_status, so any text is accepted here.
        getEtherScanStatus(clearanceOrder)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetEtherScanStatusResp>() {
                               @Override
                               public void call(GetEtherScanStatusResp resp) {
                                   Log.i(TAG, "[RestApi] getEtherScanStatus: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getEtherScanStatus", callback));
    }

    void getFanAvatar(String email, final Callback.DefaultCallback<GetAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // email is sent as the "rr2_uid" query value on v1/avatar/{id}/fan_get, with the id from
        // getUID() in the path and a random reqId.
        getFanAvatar(email)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAvatarResp>() {
                               @Override
                               public void call(GetAvatarResp getAvatarResp) {
                                   Log.i(TAG, "[RestApi] getFanAvatar: success.");
                                   callback.onSucceeded(getAvatarResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getFanAvatar", callback));
    }

    void getFileInfo(List<String> fileInfoList, final Callback.DefaultCallback<GetFileInfoResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Each string in fileInfoList is wrapped in its own GetFileInfoRequest by the private
        // helper. Example: two hashes give a payload whose requests array has two entries in the
        // list's order.
        getFileInfo(fileInfoList)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetFileInfoResp>() {
                               @Override
                               public void call(GetFileInfoResp resp) {
                                   Log.i(TAG, "[RestApi] getFileInfo: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getFileInfo", callback));
    }

    void getGroupMembers(String cat_id, String checked_at, final Callback.DefaultCallback<GetGroupMemberResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // cat_id reaches the private helper as email and checked_at as groupId; both go into
        // GetGroupMemberPayload posted to v1/s3p2p/group/{id}/member under the id from getUID().
        getGroupMembers(cat_id, checked_at)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetGroupMemberResp>() {
                               @Override
                               public void call(GetGroupMemberResp resp) {
                                   Log.i(TAG, "[RestApi] getGroupMembers: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getGroupMembers", callback));
    }

    void getJsonCreateQRCode(double amount, int id, final Callback.DefaultCallback<CreateQRCode> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // amount and id are handed to the TransferCreditByQRCodePayload constructor as amount and
        // subTypeIndex and posted to api/accounts/{accountId}/credit-transfer:create-QR-Code under
        // the id from getUID().
        getJsonCreateQRCode(getUID(), amount, id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<CreateQRCode>() {
                               @Override
                               public void call(CreateQRCode createQRCode) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] Get Json Create QR Code success.");
                                       callback.onSucceeded(createQRCode);
                                   }
                               }
                           },
                        getOnErrorHandler("Get Json Create QR Code", callback));
    }




	void getKYCStatus(final Callback.DefaultCallback<GetKYCStatusResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// GET v1/kyc/{id}/kyc_status with the id from getUID() and a random reqId. The callback
		// must not be null; it is used without a check.
		getKYCStatus()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetKYCStatusResp>() {
					@Override
					public void call(GetKYCStatusResp getKYCStatusResp) {
						Log.i(TAG, "[RestApi] getKYCStatus: success.");
						callback.onSucceeded(getKYCStatusResp);
					}
				}, getOnErrorHandler("[RestApi] getKYCStatus", callback));
	}

	/**
	 * role, keyId, token and account become the form fields userPublicKey, timestamp, nonce and
	 * signature on api/key-service/certificate. The service takes a primitive long, so keyId must
	 * not be null or unboxing throws a NullPointerException before the request exists.
	 */
	void getKeyServerCertficate(final String role, final Long keyId,
								final String token, final String account,
								final Callback.DefaultCallback<KeyServerCertificate> callback) {

		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getKeyServerCertficate(role, keyId, token, account)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<KeyServerCertificate>() {
					@Override
					public void call(KeyServerCertificate keyServerCertificate) {
						if (callback != null){
							Log.i(TAG, "[RestApi] Append KeyServer Key.");
							callback.onSucceeded(keyServerCertificate);
						}
					}
				},getOnErrorHandler("Append KeyServer Key",callback));

	}

	/**
	 * topic fills the second path segment of api/accounts/{id}/key/{uid}, with the id from
	 * getUID() in the first. This wrapper has its own error action instead of getOnErrorHandler.
	 */
	void getKeyStatus(final String topic, final Callback.GetKeyStatusCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getKeyStatus(getUID(), topic)
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<Key>() {
				@Override
				public void call(Key key) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get key status success.");
						callback.onSucceeded(key);
					}
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					// Every failure becomes a blank RestfulError, so callers of getKeyStatus never
					// see the server's error code or message, unlike the wrappers that use
					// getOnErrorHandler.
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get key failure.");
						callback.onFailed(new RestfulError());
					} else
						DebugLog.logInfo(TAG, "[RestApi] Get key failure.");
				}
			});
	}

	void getKeys(final ArrayList<String> topics, final Callback.GetKeysCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// The topic list is serialised to a JSON array string and sent as the "uids" form field.
		// Example: ["a","b"] is sent as the text ["a","b"].
		getKeys(getUID(), topics)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<Key[]>() {
					@Override
					public void call(Key[] keys) {
						if (callback != null) {
							DebugLog.logInfo(TAG, "[RestApi] Get keys success.");
							callback.onSucceeded(keys);
						}
					}
				}, getOnErrorHandler("Get keys", callback));
	}

	void getLogs(String cursor, final Callback.GetLogsCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// cursor is sent as the "type" query value on api/accounts/{id}/logs, with the id from
		// getUID() in the path.
		getLogs(getUID(), cursor)
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<RubyLog[]>() {
				@Override
				public void call(RubyLog[] rubyLogs) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get logs success.");

						// Copies each record's createdAt into created with a long cast before the
						// callback runs, so callers can read created alone. The loop changes the
						// received objects in place.
						for (int i = 0; i < rubyLogs.length; i++) {
							RubyLog log = rubyLogs[i];
							log.created = (long) log.createdAt;
						}

						callback.onSucceeded(rubyLogs);
					}
				}
			}, getOnErrorHandler("Get logs", callback));
	}

	void getMyPairedCards(String email, final Callback.DefaultCallback<MyCardPairResponse> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// email goes into MyCardPairPayload with a random reqId and is posted to
		// api/accounts/getkeycards, a path without an account id.
		getMyPairedCards(email)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<MyCardPairResponse>() {
					@Override
					public void call(MyCardPairResponse myCardPairResponse) {
						Log.i(TAG, "[RestApi] getMyPairedCards: success.");
						callback.onSucceeded(myCardPairResponse);
					}
				}, getOnErrorHandler("[RestApi] getMyPairedCards", callback));
	}

	void getOwnerGroupMember(String email, String groupId, final Callback.DefaultCallback<GetOwnerGroupMemberResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// email and groupId fill GetOwnerGroupMemberPayload.email and groupId, posted to
		// v1/s3p2p/group/{id}/owner_member under the id from getUID().
		getOwnerGroupMember(email, groupId)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetOwnerGroupMemberResp>() {
					@Override
					public void call(GetOwnerGroupMemberResp getOwnerGroupMemberResp) {
						Log.i(TAG, "[RestApi] getOwnerGroupMember: success.");
						callback.onSucceeded(getOwnerGroupMemberResp);
					}
				}, getOnErrorHandler("[RestApi] getOwnerGroupMember", callback));
	}

	void getPermissions(String role, final Callback.DefaultCallback<GetPermissionsResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// role is sent as the "receiver" query value on v1/permission/{id}, next to the id from
		// getUID() and a random reqId.
		getPermissions(role)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetPermissionsResp>() {
					@Override
					public void call(GetPermissionsResp getPermissionsResp) {
						Log.i(TAG, "[RestApi] getPermissions: success.");
						callback.onSucceeded(getPermissionsResp);
					}
				}, getOnErrorHandler("[RestApi] getPermissions", callback));
	}

	void getPhoneCall(long start, long end, long count, final Callback.DefaultCallback<PhoneCallHistory[]> callback) {
		// The bounds and count are logged before the call, which helps match a request with the
		// server's reply when paging through call history.
		DebugLog.logDebug(TAG, "getPhoneCall(): start = " + start + ", end = " + end +
			", count = " + count);

		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// start, end and count are forwarded as the query values start, end and count on
		// api/accounts/{id}/phonecall, with the id from getUID() in the path.
		getPhoneCall(getUID(), start, end, count)
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<PhoneCallHistory[]>() {
				@Override
				public void call(PhoneCallHistory[] phoneCallHistories) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] getPhoneCall: Get phone call history success.");
						callback.onSucceeded(phoneCallHistories);
					}
				}
			}, getOnErrorHandler("[RestApi] getPhoneCall: Get phone call history fail", callback));
	}

	void getPremiumTicketNotice(final Callback.DefaultCallback<GetPremiumTicketNoticeResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// GET v1/r2v2/r2_premium/{id}/premium_notice with a random reqId. setPremiumTicketNotice
		// posts to the same path to change the value read here.
		getPremiumTicketNotice()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetPremiumTicketNoticeResp>() {
					@Override
					public void call(GetPremiumTicketNoticeResp getPremiumTicketNoticeResp) {
						Log.i(TAG, "[RestApi] getPremiumTicketNotice: success.");
						callback.onSucceeded(getPremiumTicketNoticeResp);
					}
				}, getOnErrorHandler("[RestApi] getPremiumTicketNotice", callback));
	}

	void getPremiumTicketPolicy(final Callback.DefaultCallback<GetPremiumTicketPolicyResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// GET v1/r2v2/{id}/premium_policy with a random reqId. setPremiumTicketPolicy posts to the
		// same path.
		getPremiumTicketPolicy()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetPremiumTicketPolicyResp>() {
					@Override
					public void call(GetPremiumTicketPolicyResp getPremiumTicketPolicyResp) {
						Log.i(TAG, "[RestApi] getPremiumTicketPolicy: success.");
						callback.onSucceeded(getPremiumTicketPolicyResp);
					}
				}, getOnErrorHandler("[RestApi] getPremiumTicketPolicy", callback));
	}

	void getProfile(final Callback.GetProfileCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		/* Get profile */
		getProfile()
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<Profile>() {
				@Override
				public void call(Profile profile) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get profile success.");
						callback.onSucceeded(profile);
					}
				}
			}, getOnErrorHandler("Get profile", callback));
	}

	void getQuota(int tree_id, int nodeId, final Callback.DefaultCallback<GetQuotaResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// tree_id and nodeId go into GetQuotaPayload, posted to v1/v2org/{id}/quota. updateQuota
		// writes to the same path with PUT.
		getQuota(tree_id, nodeId)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetQuotaResp>() {
					@Override
					public void call(GetQuotaResp getQuotaResp) {
						Log.i(TAG, "[RestApi] getQuota: success.");
						callback.onSucceeded(getQuotaResp);
					}
				}, getOnErrorHandler("[RestApi] getQuota", callback));
	}

	// region [R2-D2 Wallet]
	void getR2BoxCommodityList(String uid, final Callback.DefaultCallback<GetR2BoxCommodityResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// The private helper fills GetR2BoxCommodityPayload.accountid with the id from getUID()
		// and posts to v1/r2v2/commodity/{id}/r2_commodity with a random reqId query.
		// deleteCommodityTickets uses the same path with DELETE.
		getR2BoxCommodityList(uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2BoxCommodityResp>() {
					@Override
					public void call(GetR2BoxCommodityResp getR2BoxCommodityResp) {
						Log.i(TAG, "[RestApi] getR2BoxCommodityList: success.");
						callback.onSucceeded(getR2BoxCommodityResp);
					}
				}, getOnErrorHandler("[RestApi] getR2BoxCommodityList", callback));
	}

	void getR2BoxContent(String uid, String type, boolean need_detail, int page, int count, final Callback.DefaultCallback<GetR2BoxContentResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// uid reaches the private helper as r2uid, where the literal "-1" (any case) is replaced
		// by an empty string before it is sent as rr2_uid. type becomes payload.type and
		// need_detail is copied as is.
		getR2BoxContent(uid, type, need_detail, page, count)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2BoxContentResp>() {
					@Override
					public void call(GetR2BoxContentResp getR2BoxContentResp) {
						Log.i(TAG, "[RestApi] getR2BoxContent: success.");
						callback.onSucceeded(getR2BoxContentResp);
					}
				}, getOnErrorHandler("[RestApi] getR2BoxContent", callback));
	}

	void getR2BoxTransaction(String uid, String commodity_id, String date, String type, int offset, int startAt, int endAt, final Callback.DefaultCallback<GetR2BoxTransactionResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// Arguments map by position onto the private helper's accountID, location, category,
		// filterCtgID, offset, startAt and endAt, so commodity_id lands in location and date in
		// category.
		getR2BoxTransaction(uid, commodity_id, date, type, offset, startAt, endAt)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2BoxTransactionResp>() {
					@Override
					public void call(GetR2BoxTransactionResp getR2BoxTransactionResp) {
						Log.i(TAG, "[RestApi] getR2BoxTransaction: success.");
						callback.onSucceeded(getR2BoxTransactionResp);
					}
				}, getOnErrorHandler("[RestApi] getR2BoxTransaction", callback));
	}

	void getR2MelreZaStores(String store, String uuid, final Callback.DefaultCallback<GetStoreResponse> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// store and uuid go into GetStorePayload with a random reqId and are posted to
		// v1/accounts/{id}/stores. getRR2R2MelreZaStores posts to the same path with an extra
		// query value.
		getR2MelreZaStores(store, uuid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetStoreResponse>() {
					@Override
					public void call(GetStoreResponse getStoreResponse) {
						Log.i(TAG, "[RestApi] getR2MelreZaStores: success.");
						callback.onSucceeded(getStoreResponse);
					}
				}, getOnErrorHandler("[RestApi] getR2MelreZaStores", callback));
	}
	// endregion [R2-D2 Wallet]

	void getR2SwapBNS(String uid, final Callback.DefaultCallback<GetR2SwapBNSResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// uid reaches the private helper as rr2uid and is sent as the "transaction_id" query value
		// on v1/r2v2/r2tz_swap/{id}/bns, next to a random reqId.
		getR2SwapBNS(uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2SwapBNSResp>() {
					@Override
					public void call(GetR2SwapBNSResp getR2SwapBNSResp) {
						Log.i(TAG, "[RestApi] getR2SwapBNS: success.");
						callback.onSucceeded(getR2SwapBNSResp);
					}
				}, getOnErrorHandler("[RestApi] getR2SwapBNS", callback));
	}

	void getR2UserInfo(String uid, final Callback.DefaultCallback<GetR2UserInfo> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// uid fills the email path segment of api/accounts/{email}/r2User. It is used directly,
		// not taken from getUID().
		getR2UserInfo(uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2UserInfo>() {
					@Override
					public void call(GetR2UserInfo getR2VIPListResp) {
						Log.i(TAG, "[RestApi] getR2UserInfo: success.");
						// A null body is turned into a CODE_SERVER_DATA_INVALID failure, so
						// onSucceeded is only reached with a GetR2UserInfo object.
						if (null == getR2VIPListResp) {
							DebugLog.logError(TAG, "getR2UserInfo: vip list invalid");
							callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
						} else
							callback.onSucceeded(getR2VIPListResp);
					}
				}, getOnErrorHandler("[RestApi] getR2UserInfo", callback));
	}

	void getR2WalletBalance(final Callback.DefaultCallback<GetR2WalletBalanceResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// GET v1/r2v2/{id}/r2_wallet_balance with the id from getUID() and a random reqId.
		getR2WalletBalance()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2WalletBalanceResp>() {
					@Override
					public void call(GetR2WalletBalanceResp getR2WalletBalanceResp) {
						Log.i(TAG, "[RestApi] getR2WalletBalance: success.");
						callback.onSucceeded(getR2WalletBalanceResp);
					}
				}, getOnErrorHandler("[RestApi] getR2WalletBalance", callback));
	}

	void getR2WalletHistory(int started_at, int ended_at, int offset, boolean ascending, String type, final Callback.DefaultCallback<GetR2WalletHistoryResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// The five values are copied into GetR2WalletHistoryPayload, and the private helper may
		// add wallet address and id from WalletUtils. The request posts to
		// v1/r2v2/{id}/r2_wallet_history.
		getR2WalletHistory(started_at, ended_at, offset, ascending, type)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2WalletHistoryResp>() {
					@Override
					public void call(GetR2WalletHistoryResp getR2WalletHistoryResp) {
						Log.i(TAG, "[RestApi] getR2WalletHistory: success.");
						callback.onSucceeded(getR2WalletHistoryResp);
					}
				}, getOnErrorHandler("[RestApi] getR2WalletHistory", callback));
	}

	// region [RR2] API
	void getRR2Info(final Callback.DefaultCallback<GetRR2InfoResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// GET v1/role/{id}/rr2_info under the id from getUID(), with a random reqId.
		getRR2Info()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetRR2InfoResp>() {
					@Override
					public void call(GetRR2InfoResp getRR2InfoResp) {
						Log.i(TAG, "[RestApi] getRR2Info: success.");
						callback.onSucceeded(getRR2InfoResp);
					}
				}, getOnErrorHandler("[RestApi] getRR2Info", callback));
	}

	void getRR2QRCode(String rr2_uid, String type, final Callback.DefaultCallback<GetQRCodeResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// rr2_uid and type go into GetQRCodePayload and are sent with POST to v1/qrcode/{id}/rr2.
		// createRR2QRCode uses PUT on the same path.
		getRR2QRCode(rr2_uid, type)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetQRCodeResp>() {
					@Override
					public void call(GetQRCodeResp getQRCodeResp) {
						Log.i(TAG, "[RestApi] getRR2QRCode: success.");
						callback.onSucceeded(getQRCodeResp);
					}
				}, getOnErrorHandler("[RestApi] getRR2QRCode", callback));
	}

	void getRR2R2MelreZaStores(String role, final Callback.DefaultCallback<GetStoreResponse> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// role is sent as the "rr2_uid" query value next to an otherwise empty GetStorePayload
		// carrying only a random reqId.
		getRR2R2MelreZaStores(role)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetStoreResponse>() {
					@Override
					public void call(GetStoreResponse getStoreResponse) {
						Log.i(TAG, "[RestApi] getRR2R2MelreZaStores: success.");
						callback.onSucceeded(getStoreResponse);
					}
				}, getOnErrorHandler("[RestApi] getRR2R2MelreZaStores", callback));
	}

	void getRR2SelfPost(int offset, int start_at, String rr2_uid, final Callback.DefaultCallback<GetRR2SelfPostResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// offset, start_at and rr2_uid go into GetRR2SelfPostPayload with a fixed limit of 2.
		// rr2_uid is also repeated as a query value on v1/bulletin/{id}/list.
		getRR2SelfPost(offset, start_at, rr2_uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetRR2SelfPostResp>() {
					@Override
					public void call(GetRR2SelfPostResp getRR2SelfPostResp) {
						Log.i(TAG, "[RestApi] getRR2SelfPost: success.");
						callback.onSucceeded(getRR2SelfPostResp);
					}
				}, getOnErrorHandler("[RestApi] getRR2SelfPost", callback));
	}
	// endregion [RR2] API

	void getRechargeHistory(final Callback.DefaultCallback<RechargeHistory[]> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// The id from getUID() becomes the private helper's wallet_address and fills the path of
		// api/accounts/{id}/recharge.
		getRechargeHistory(getUID())
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<RechargeHistory[]>() {
					@Override
					public void call(RechargeHistory[] rechargeHistories) {
						if (callback != null) {
							DebugLog.logInfo(TAG, "[RestApi] Get recharge history success.");
							callback.onSucceeded(rechargeHistories);
						}
					}
				}, getOnErrorHandler("Get recharge history", callback));
	}

	void getS3p2pFileList(String domain, String group_id, boolean private_only, String email, final Callback.DefaultCallback<S3P2PListAllResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// The four values are copied one to one into S3P2PListAllPayload and posted to
		// v1/s3p2p/{id}/list_all.
		getS3p2pFileList(domain, group_id, private_only, email)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<S3P2PListAllResp>() {
					@Override
					public void call(S3P2PListAllResp s3P2PListAllResp) {
						Log.i(TAG, "[RestApi] getS3p2pFileList: success.");
						callback.onSucceeded(s3P2PListAllResp);
					}
				}, getOnErrorHandler("[RestApi] getS3p2pFileList", callback));
	}




    void getSecretTuples(List<GetSecretTuplesFileItem> sha256, final Callback.DefaultCallback<GetSecretTuplesResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // The private helper copies the list into an array and sets totalFiles to the list size.
        // Example: three items give files of length 3 and totalFiles 3.
        Observable<GetSecretTuplesResp> observable = getSecretTuples(sha256);
        observable.subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSecretTuplesResp>() {
                    @Override
                    public void call(GetSecretTuplesResp resp) {
                        Log.i(TAG, "[RestApi] getSecretTuples: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSecretTuples", callback));
    }

    void getSelfAccount(final Callback.DefaultCallback<Account> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // GET api/accounts/{id} with the id from getUID(). The callback receives the caller's own
        // Account.
        getSelfAccount(getUID())
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<Account>() {
                    @Override
                    public void call(Account value) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Get self information success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Get self information", callback));
    }

    void getStoreNotificationAccounts(int store_id, String store_name,
                                      final Callback.DefaultCallback<GetStoreNotificationAccountsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // store_id and store_name go into GetStoreNotificationAccountsPayload and are posted to
        // v1/accounts/{id}/store/get-notify-contact with a random reqId query.
        getStoreNotificationAccounts(store_id, store_name)
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<GetStoreNotificationAccountsResp>() {
                    @Override
                    public void call(GetStoreNotificationAccountsResp resp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] getStoreNotificationAccounts");
                            callback.onSucceeded(resp);
                        }

                    }
                }, getOnErrorHandler("[RestApi] getStoreNotificationAccounts", callback));
    }

    void getStoreTxComment(String tx_id, String my_node_id, final Callback.DefaultCallback<GetStoreTxCommentResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // tx_id becomes the "transaction_id" query value and my_node_id the "comment_id" query
        // value on v1/accounts/{id}/store/tx_comment.
        getStoreTxComment(tx_id, my_node_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetStoreTxCommentResp>() {
                    @Override
                    public void call(GetStoreTxCommentResp resp) {
                        Log.i(TAG, "[RestApi] getStoreTxComment: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getStoreTxComment", callback));
    }

    void getStringTable(String deploy_stage, final Callback.DefaultCallback<GetStringTableResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // deploy_stage goes into GetStringTablePayload together with the fixed app name and
        // platform and a language picked from the device locale in the private helper.
        getStringTable(deploy_stage)
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<GetStringTableResponse>() {
                    @Override
                    public void call(GetStringTableResponse response) {
                        Log.i(TAG, "[RestApi] getStringTable: success.");
                        // A reply without a table is rejected as CODE_SERVER_DATA_INVALID, so
                        // onSucceeded can read response.table without a null check.
                        if (response != null && response.table != null) {
                            callback.onSucceeded(response);
                        } else {
                            AppLogger.logError(TAG, "getStringTable: table invalid");
                            callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                        }
                    }
                }, getOnErrorHandler("[RestApi] getStringTable", callback));
    }

    void getSubTotal(int tree_id, int my_node_id, final Callback.DefaultCallback<GetSubTotalResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // tree_id and my_node_id go into GetSubTotalPayload, posted to v1/v2org/{id}/sub_total.
        getSubTotal(tree_id, my_node_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubTotalResp>() {
                    @Override
                    public void call(GetSubTotalResp resp) {
                        Log.i(TAG, "[RestApi] getSubTotal: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubTotal", callback));
    }

    void getSubTrees(int tree_id, int my_node_id, final Callback.DefaultCallback<GetSubTreesResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // tree_id and my_node_id go into GetSubTreesPayload, posted to v1/v2org/{id}/sub_tree.
        getSubTrees(tree_id, my_node_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubTreesResp>() {
                    @Override
                    public void call(GetSubTreesResp resp) {
                        Log.i(TAG, "[RestApi] getSubTrees: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubTrees", callback));
    }

    void getSubscribedFans(int offset, final Callback.DefaultCallback<GetSubscribedFansResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // Pages through fans 100 at a time, because the private helper fixes limit at 100.
        // Example: offset 200 asks for entries 200 to 299.
        getSubscribedFans(offset)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedFansResp>() {
                    @Override
                    public void call(GetSubscribedFansResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedFans: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedFans", callback));
    }

    void getSubscribedPost(int offset, int start_at, String tx_fp,
                           final Callback.DefaultCallback<GetSubscribedPostResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // offset and start_at go into GetSubscribedPostPayload with a fixed limit of 2, and tx_fp
        // is sent as the "rr2_uid" query value on v1/bulletin/{id}/fan_get.
        getSubscribedPost(offset, start_at, tx_fp)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedPostResp>() {
                    @Override
                    public void call(GetSubscribedPostResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedPost: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedPost", callback));
    }

    void getSubscribedPosts(QueryConditions[] conditions, final Callback.DefaultCallback<GetSubscribedPostsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // The conditions array becomes payload.query_conditions unchanged and is posted to
        // v1/bulletin/{id}/fan_get/posts.
        getSubscribedPosts(conditions)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedPostsResp>() {
                    @Override
                    public void call(GetSubscribedPostsResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedPosts: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedPosts", callback));
    }

    void getSubscribedRR2(String uid, final Callback.DefaultCallback<GetSubscribedRR2Resp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // uid goes into GetSubscribedRR2Payload.rr2_uid and is posted to
        // v1/role/{id}/subscribed_rr2 with a random reqId.
        getSubscribedRR2(uid)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedRR2Resp>() {
                    @Override
                    public void call(GetSubscribedRR2Resp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedRR2: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedRR2", callback));
    }

    void getSubscribedRR2List(int offset, final Callback.DefaultCallback<GetSubscribedRR2ListResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // Pages through the subscribed list with a fixed limit of 100 per request. Example: offset
        // 0 then 100 reads the first two pages.
        getSubscribedRR2List(offset)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedRR2ListResp>() {
                    @Override
                    public void call(GetSubscribedRR2ListResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedRR2List: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedRR2List", callback));
    }

    void getSubscribedRR2s(String[] uids, final Callback.DefaultCallback<GetSubscribedRR2sResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // The uid array becomes payload.rr2_list and is posted to v1/qrcode/{id}/subscribe_rr2s
        // with a random reqId.
        getSubscribedRR2s(uids)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedRR2sResp>() {
                    @Override
                    public void call(GetSubscribedRR2sResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedRR2s: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedRR2s", callback));
    }

    void getTwitterOAuth2URL(final Callback.DefaultCallback<GetTwitterOAuth2URLResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // GET v1/oauth2/{id}/twitter/auth_url with the id from getUID() and a random reqId; the
        // reply carries the authorisation URL.
        getTwitterOAuth2URL()
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetTwitterOAuth2URLResp>() {
                    @Override
                    public void call(GetTwitterOAuth2URLResp resp) {
                        Log.i(TAG, "[RestApi] getTwitterOAuth2URL: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getTwitterOAuth2URL", callback));
    }

    void getTwitterUserInfo(String twitter_id, final Callback.DefaultCallback<GetUserInfoResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // twitter_id is sent as the "rr2_uid" query value on v1/twitter/{id}/user_info.
        // setTwitterUserInfo posts to the same path.
        getTwitterUserInfo(twitter_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetUserInfoResp>() {
                    @Override
                    public void call(GetUserInfoResp resp) {
                        Log.i(TAG, "[RestApi] getTwitterUserInfo: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getTwitterUserInfo", callback));
    }

    void getV2OrgTransactions(int start_at, int end_at, boolean list_detail,
                              final Callback.DefaultCallback<GetV2OrgTransactionsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // start_at, end_at and list_detail are copied into GetV2OrgTransactionsPayload and posted
        // to v1/r2v2/v2org/{id}/transaction.
        getV2OrgTransactions(start_at, end_at, list_detail)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetV2OrgTransactionsResp>() {
                    @Override
                    public void call(GetV2OrgTransactionsResp resp) {
                        Log.i(TAG, "[RestApi] getV2OrgTransactions: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getV2OrgTransactions", callback));
    }

    void getV2OrgTreeInfo(String about, final Callback.DefaultCallback<GetV2OrgTreeInfoResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // The private helper posts a fresh GetV2OrgTreeInfoPayload to v1/v2org/{id}/tree_summary
        // under the id from getUID().
        getV2OrgTreeInfo(about)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetV2OrgTreeInfoResp>() {
                    @Override
                    public void call(GetV2OrgTreeInfoResp resp) {
                        Log.i(TAG, "[RestApi] getV2OrgTreeInfo: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getV2OrgTreeInfo", callback));
    }

    void getVipAccounts(final Callback.DefaultCallback<GetVipAccounts> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getVipAccounts()
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetVipAccounts>() {
                    @Override
                    public void call(GetVipAccounts vip) {
                        Log.i(TAG, "[RestApi] getVipAccounts: success.");
                        // The reply counts as valid only when list has at least two entries.
                        // Example: one entry goes to onFailed with CODE_SERVER_DATA_INVALID, and
                        // two or more go to onSucceeded.
                        if (vip != null && vip.list != null && vip.list.length >= 2) {
                            callback.onSucceeded(vip);
                        } else {
                            AppLogger.logError(TAG, "getVipInvitationList: vip list invalid");
                            callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                        }
                    }
                }, getOnErrorHandler("[RestApi] getVipAccounts", callback));
    }

    void getVipInvitationList(final Callback.DefaultCallback<GetVipInvitationList> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getVipInvitationList()
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetVipInvitationList>() {
                    @Override
                    public void call(GetVipInvitationList vip_invite) {
                        Log.i(TAG, "[RestApi] getVipInvitationList: success.");
                        // Here one entry is enough: a null body, a null list or an empty list is
                        // reported as CODE_SERVER_DATA_INVALID.
                        if (vip_invite != null && vip_invite.list != null && vip_invite.list.length != 0) {
                            callback.onSucceeded(vip_invite);
                        } else {
                            AppLogger.logError(TAG, "getVipInvitationList: vip list invalid");
                            callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                        }
                    }
                }, getOnErrorHandler("[RestApi] getVipInvitationList", callback));
    }

    void getWebLists(final Callback.GetWebListsCallback callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // GET api/accounts/{id}/webList with the id from getUID(). The array is passed on only
        // when a callback is given.
        getWebLists(getUID())
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<WebEntry[]>() {
                    @Override
                    public void call(WebEntry[] value) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Get web lists success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Get web lists", callback));
    }

    void invitationRecoveryPin(String email, final Callback.DefaultCallback<InvitationRecoveryPinResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // email goes into InvitationRecoveryPinPayload with a random reqId and is posted to
        // api/accounts/{id}/invitation-recovery-pin.
        invitationRecoveryPin(email)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<InvitationRecoveryPinResponse>() {
                    @Override
                    public void call(InvitationRecoveryPinResponse resp) {
                        Log.i(TAG, "[RestApi] invitationRecoveryPin: success.");
                        // A pin of 0 is treated as missing and reported as invalid data before the
                        // length is checked.
                        if (resp != null && resp.pin != 0) {
                            // The pin must have exactly six characters in decimal text. Example:
                            // 123456 passes, while 12345 fails with the message about length 6.
                            if (String.valueOf(resp.pin).length() == 6) {
                                callback.onSucceeded(resp);
                            } else {
                                AppLogger.logError(TAG, "invitationRecoveryPin: Pin length should be 6");
                                callback.onFailed(new RestfulError("pin length should be 6", RestfulError.CODE_SERVER_DATA_INVALID));
                            }
                        } else {
                            AppLogger.logError(TAG, "invitationRecoveryPin: recovery pin invalid");
                            callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                        }
                    }
                }, getOnErrorHandler("[RestApi] invitationRecoveryPin", callback));
    }

    void invite(final String to_email, final Callback.InviteCallback callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // to_email is sent as the form field "email" on api/accounts/{id}/invite/email, with the
        // id from getUID() in the path.
        invite(getUID(), to_email)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
                    @Override
                    public void call(bramevio.trueme.cloud.ruby.model.Status value) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Invite success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Invite", callback));
    }

    void linkToParentX3File(String p2p_file_name, String file_sha,
                            final Callback.DefaultCallback<LinkToParentX3FileResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // p2p_file_name and file_sha go into LinkToParentX3FilePayload and are posted to
        // v1/s3p2p/{id}/link_to_x3.
        linkToParentX3File(p2p_file_name, file_sha)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<LinkToParentX3FileResp>() {
                    @Override
                    public void call(LinkToParentX3FileResp resp) {
                        Log.i(TAG, "[RestApi] linkToParentX3File: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] linkToParentX3File", callback));
    }

    void performCommodityQRCode(int commodity_list_id, int quantities,
                                final Callback.DefaultCallback<D2CommodityQRCode> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // The request body and the reply use the same class, D2CommodityQRCode, filled with the
        // list id and quantities. A random reqId travels as a query value.
        performCommodityQRCode(commodity_list_id, quantities)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<D2CommodityQRCode>() {
                    @Override
                    public void call(D2CommodityQRCode resp) {
                        Log.i(TAG, "[RestApi] performCommodityQRCode: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] performCommodityQRCode", callback));
    }

    void postLogCall(String receiver, long duration_ms, final Callback.PostLogCallback callback) {
        AppLogger.logDebugIfEnabled(TAG, "[RestApi] postLogCall " + receiver + "/"
                + String.valueOf(duration_ms));
        // Builds the log record sent as the "data" form field: receiverAccount holds the receiver
        // and durationMs the call length in milliseconds.
        JSONObject log = new JSONObject();
        try {
            log.put("receiverAccount", receiver);
            log.put("durationMs", duration_ms);
        } catch (JSONException e) {
            AppLogger.logWarn(TAG, AppLogger.getStackTraceString(e));
        }
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // The record is posted with the type "call" under the id from getUID().
        postLog(getUID(), "call", log)
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<RubyLog>() {
                    @Override
                    public void call(RubyLog value) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "postLogCall: [RestApi] Post log success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Post log", callback));
    }




    void processDeleteR9UserTokenAccount(String password,
                                         final Callback.DefaultCallback<DeleteR2AccountResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The private helper adds the stored sign-up user token and the password to
        // DeleteR2AccountPayload and sends them in the body of a DELETE on api/account/{id} with a
        // random reqId.
        processDeleteR9UserTokenAccount(password)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<DeleteR2AccountResp>() {
                    @Override
                    public void call(DeleteR2AccountResp resp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] processDeleteR9UserTokenAccount success.");
                            callback.onSucceeded(resp);
                        }
                    }
                }, getOnErrorHandler("processDeleteR9UserTokenAccount", callback));
    }

    void processGetSupportersForUserToken(String nonce, final Callback.GetAllSupportsCallback callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The id from getUID() and the nonce reach the private helper as user_token and type,
        // filling the id and userToken path segments of
        // api/accounts/{id}/userToken/{userToken}/supporter.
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

    /**
     * Passes false as the force flag, so loginTask logs in only when no access token is held and
     * otherwise reports success at once.
     */
    void processLogin(String userInitId, final Callback.LoginReadyCallback callback) {
        processLogin(false, userInitId, callback);
    }

    void processMyCardPairStatus(String email, String keyName,
                                 final Callback.DefaultCallback<MyCardPairStatusResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        // email and keyName go into MyCardPairStatusPayload with a random reqId and are posted to
        // api/accounts/keystatus, which has no account id in the path.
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

    void processSupporterCreditTransfer(String supporterId,
                                        final Callback.DefaultCallback<R9SupporterCreditTransferResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The request id is made here and not in the private helper, which copies it into
        // payload.reqId. Each call therefore sends a different id.
        String requestId = UUID.randomUUID().toString();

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

    void r2D2TokenReceiveByQRCode(UploadQRCode upload_qrcode,
                                  final Callback.DefaultCallback<R2D2TokenReceiveByQRCodeResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The id from getUID() and the uploaded QR code data go to the private helper, which adds
        // the int re-OOBE start time as a query value.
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

    void r2D2TokenTransferByCreateQRCode(String notes_2fa, MelreZaBalanceCounts credits, String fromAddress,
                                         int expiration_sec, String coin_display_name,
                                         final Callback.DefaultCallback<CreateQRCode> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The id from getUID() is added before the wrapper's arguments. The private helper adds
        // the re-OOBE start time and a random reqId as query values on
        // v1/r2v2/qrcode/{id}/create-for-transfer.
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
     * The uid is prepended to the arguments. transactionId, accepted and qrcode are forwarded as
     * given.
     */
    void receiveCreditResponse(String transactionId, boolean accepted, String qrcode,
                               final Callback.DefaultCallback<ReceiveCreditResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // Answers a credit transfer with PUT on api/accounts/{accountId}/credit-transfer, the same
        // path that transferCredit uses with POST.
        receiveCreditResponse(getUID(), transactionId, accepted, qrcode)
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

    void recoverUserTokenByPins(String[] keypair,
                                final Callback.DefaultCallback<RecoverUserTokenByPinsResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // keypair becomes payload.keypair with a random reqId, posted to
        // api/accounts/recover-by-pins without an account id in the path.
        recoverUserTokenByPins(keypair)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<RecoverUserTokenByPinsResponse>() {
                    @Override
                    public void call(RecoverUserTokenByPinsResponse recoverUserTokenByPinsResponse) {
                        Log.i(TAG, "[RestApi] recoverUserTokenByPins: success.");

                        // A null body or an empty account turns into a CODE_SERVER_DATA_INVALID
                        // failure, so a successful callback always has an account.
                        if (recoverUserTokenByPinsResponse == null
                                || TextUtils.isEmpty(recoverUserTokenByPinsResponse.account)) {
                            callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                        } else {
                            callback.onSucceeded(recoverUserTokenByPinsResponse);
                        }
                    }
                }, getOnErrorHandler("[RestApi] recoverUserTokenByPins", callback));
    }

    void redeemConfirmR2CommodityTicket(String transactionId, boolean confirm,
                                        final Callback.DefaultCallback<RedeemR2CommodityTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // transactionId and confirm go to the private helper. A false confirm adds the action
        // "cancel", and a true one sends the payload with no action set. The request is a PUT on
        // v1/r2v2/commodity/{id}/redeem_ticket.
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

    void redeemQRCodeToSelfTicket(String qrcode,
                                  final Callback.DefaultCallback<SelfRedeemTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // qrcode goes into SelfRedeemTicketPayload and is sent with PUT to
        // r2ticket/v1/rr2/{id}/self_redeem.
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

    void redeemR2CommodityTicket(int commodity_list_id, int counts, String[] deliver_address,
                                 String[] phone_numbers, String receiver_name,
                                 final Callback.DefaultCallback<RedeemR2CommodityTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The address and phone arrays and receiver_name are nested in a Logistic_info object by
        // the private helper, which posts to the redeem_ticket path with POST.
        // redeemConfirmR2CommodityTicket later uses PUT on that path.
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

    void redeemR2PremiumTicket(RedeemR2PremiumTicketPayload payload,
                               final Callback.DefaultCallback<RedeemR2PremiumTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The private helper writes a new random reqId into the caller's payload object before
        // sending, so reusing one payload for two calls sends two different ids.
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

    void redeemType2TicketQrcode(String rr2_uid, int counts, String type,
                                 String sub_type, final Callback.DefaultCallback<CreateRedeemQRCodeResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // Builds a CreateRedeemQRCode with the fixed category "R2 Premium" and posts it to
        // r2ticket/v1/rr2/{id}/redeem_qrcode. scanQRCodeToRedeemTicket uses PUT on the same path.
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

    void removeUserKey(String keyName,
                       final Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // keyName is sent as the form field "key" on api/accounts/{id}/key/remove, under the id
        // from getUID().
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

    void replaceVipAccount(String origin_email, String new_email,
                           final Callback.DefaultCallback<ReplaceVipAccountResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // new_email is always sent. origin_email is written only when non-empty, so a null or
        // empty value leaves the payload field at its default.
        replaceVipAccount(origin_email, new_email)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<ReplaceVipAccountResponse>() {
                    @Override
                    public void call(ReplaceVipAccountResponse replaceVipAccountResponse) {
                        Log.i(TAG, "[RestApi] replaceVipAccount: success.");

                        // A null body is reported as CODE_SERVER_DATA_INVALID; any non-null reply
                        // is passed to onSucceeded without checking its fields.
                        if (replaceVipAccountResponse == null) {
                            AppLogger.logError(TAG, "replaceVipAccount: vip list invalid");
                            callback.onFailed(new RestfulError("data invalid", RestfulError.CODE_SERVER_DATA_INVALID));
                        } else {
                            callback.onSucceeded(replaceVipAccountResponse);
                        }
                    }
                }, getOnErrorHandler("[RestApi] replaceVipAccount", callback));
    }

    void requestDeleteR9UserTokenAccount(final Callback.DefaultCallback<DeleteR2AccountResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // Sends the stored sign-up user token, without a password, in the body of a DELETE on
        // api/account/{id}/request. processDeleteR9UserTokenAccount sends the same payload type
        // with the password to api/account/{id}.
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

    void scanQRCodeToRedeemTicket(String qrcode,
                                  final Callback.DefaultCallback<ScanQRCodeToRedeemTicketResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // qrcode goes into ScanQRCodeToRedeemTicketPayload and is sent with PUT to
        // r2ticket/v1/rr2/{id}/redeem_qrcode.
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

    void scanToCreateAccount(String qr_code, String phone_number, String email, final Callback.DefaultCallback<ScanToCreateAccountResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // Arguments map by position onto the private helper's qrcode, pin_code and type, so
        // phone_number is sent as pin_code and email as type. The request goes to
        // v1/qrcode/create_account with no account id in the path.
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

    void scanToSubscribeRR2(String qr_code, String rr2_uid, String type, final Callback.DefaultCallback<ScanToSubscribeRR2Resp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // qr_code, rr2_uid and type are joined by device details in the private helper: app type,
        // app version, platform and ANDROID_ID.
        scanToSubscribeRR2(qr_code, rr2_uid, type)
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

    void sendPushToOOBEAccount(Callback.DefaultCallback<SendPushToOOBEAccountResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // Sends a payload holding only a random reqId to api/accounts/{id}/oobe-reward. The
        // callback must not be null.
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

    void setAccountAvatarIndex(int index, Callback.DefaultCallback<SetAccountAvatarIndexResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // index becomes avatar_idx in SetAccountAvatarIndexPayload, posted to
        // api/accounts/{id}/avatar, the path that getAccountAvatarIndex reads with GET.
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

    public void setAppInfo(String appVersionId, String appPlatform,
                           final Callback.SetAppInfoCallback callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // The version is logged before sending, so a failed update can be matched with the value
        // that was tried.
        AppLogger.logDebug(TAG, "[RestApi] setAppInfo: app_version = " + appVersionId);

        // appVersionId and appPlatform are sent as the form fields app_version and app_platform
        // with PUT on api/appInfo/{id}.
        setAppInfo(getUID(), appVersionId, appPlatform)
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

    void setAvatar(String avatar_download_url, Callback.DefaultCallback<SetAvatarResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // avatar_download_url is sent as the "file_name" query value on v1/avatar/{id}/set, a GET
        // request, with a random reqId.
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

    void setPinEulaNotice(boolean pin_eula_notice,
                          Callback.DefaultCallback<PinEulaResponse> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // pin_eula_notice becomes PinEulaPayload.flag with a random reqId, posted to
        // api/accounts/{id}/pin-eula.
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

    void setPremiumTicketNotice(boolean flag, final Callback.DefaultCallback<SetPremiumTicketNoticeResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // flag becomes SetPremiumTicketNoticePayload.confirm, posted to the premium_notice path
        // that getPremiumTicketNotice reads.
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




    void setPremiumTicketPolicy(String policy, final Callback.DefaultCallback<SetPremiumTicketPolicyResp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // policy becomes SetPremiumTicketPolicyPayload.policy with a random reqId, posted to
        // v1/r2v2/{id}/premium_policy.
        setPremiumTicketPolicy(policy).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<SetPremiumTicketPolicyResp>() {
            @Override
            public void call(SetPremiumTicketPolicyResp setPremiumTicketPolicyResp) {
                Log.i(TAG, "[RestApi] setPremiumTicketPolicy: success.");
                callback.onSucceeded(setPremiumTicketPolicyResp);
            }
        }, getOnErrorHandler("[RestApi] setPremiumTicketPolicy", callback));
    }

    void setR2PortalPassword(String password, String passwordConfirm, final Callback.DefaultCallback<R2PasswordResponse> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // password and passwordConfirm pass unchanged, in this order, to the private helper, whose
        // two values fill the accountId path segment and the "password" form field of a PUT on
        // api/accounts/{accountId}/password.
        setR2PortalPassword(password, passwordConfirm).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<R2PasswordResponse>() {
            @Override
            public void call(R2PasswordResponse r2PasswordResponse) {
                Log.i(TAG, "[RestApi] setR2PortalPassword: success.");
                callback.onSucceeded(r2PasswordResponse);
            }
        }, getOnErrorHandler("[RestApi] setR2PortalPassword", callback));
    }

    void setTwitterUserInfo(TwitterData twitterData, final Callback.DefaultCallback<SetUserInfoResp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The TwitterData object is sent as the body of a POST on v1/twitter/{id}/user_info with a
        // random reqId.
        setTwitterUserInfo(twitterData).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<SetUserInfoResp>() {
            @Override
            public void call(SetUserInfoResp setUserInfoResp) {
                Log.i(TAG, "[RestApi] setTwitterUserInfo: success.");
                callback.onSucceeded(setUserInfoResp);
            }
        }, getOnErrorHandler("[RestApi] setTwitterUserInfo", callback));
    }

    void shareFilesTo(List<ShareFile> shareFiles, final Callback.DefaultCallback<ShareFilesToResp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The private helper sets shareFiles and sourceDomain only when a sign-up contact is
        // stored; otherwise an empty ShareFilesToPayload is sent with PUT to v1/s3p2p/{id}/share.
        shareFilesTo(shareFiles)
                .subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<ShareFilesToResp>() {
            @Override
            public void call(ShareFilesToResp shareFilesToResp) {
                Log.i(TAG, "[RestApi] shareFilesTo: success.");
                callback.onSucceeded(shareFilesToResp);
            }
        }, getOnErrorHandler("[RestApi] shareFilesTo", callback));
    }

    void shareRedeemURL(String shareLink, final Callback.DefaultCallback<ShareRedeemURLResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // shareLink becomes ShareRedeemURL.url_link and is sent with PUT and the same fixed
        // version query that createRedeemURL uses with POST.
        shareRedeemURL(shareLink).subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<ShareRedeemURLResp>() {
            @Override
            public void call(ShareRedeemURLResp shareRedeemURLResp) {
                Log.i(TAG, "[RestApi] shareRedeemURL: success.");
                callback.onSucceeded(shareRedeemURLResp);
            }
        }, getOnErrorHandler("[RestApi] shareRedeemURL", callback));
    }

    void transferCredit(long amount, long fee, String notes, final Callback.DefaultCallback<TransferCreditResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The id from getUID() becomes the sender path segment, and amount, fee and notes go to
        // the TransferCreditPayload constructor in that order, so notes fills the constructor's
        // third argument.
        transferCredit(getUID(), amount, fee, notes)
                .subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<TransferCreditResponse>() {
                @Override
                public void call(TransferCreditResponse transferCreditResponse) {
                    if (callback != null) {
                        DebugLog.logInfo(TAG,"[RestApi] transferCredit: success.");
                        callback.onSucceeded(transferCreditResponse);
                    }
                }
            }, getOnErrorHandler("transferCredit: failed", callback));
    }

    void transferCreditReturn (String transactionId, String token, String transactionState, String reason,
                               final Callback.DefaultCallback<Object> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The four strings pass in order to the private helper and then to the query values
        // expireNow, senderId, email and qrcodeId on api/credit-transfer/return.
        transferCreditReturn(transactionId, token, transactionState, reason)
                .subscribeOn(scheduler).observeOn(mainPoster).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        if (callback != null) {
                            DebugLog.logInfo(TAG,"[RestApi] transferCreditReturn: success.");
                            callback.onSucceeded(object);
                        }
                    }
                }, getOnErrorHandler("transferCreditReturn: failed", callback));
    }

    void transferR2CommodityTicket(int commodity_list_id, int amount, String receive_web_user_email,
                                   final Callback.DefaultCallback<TransferR2CommodityTicketResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // commodity_list_id, amount and receive_web_user_email become commodity_list_id, counts
        // and receiverEmail. The request posts to v1/r2v2/commodity_transfer/{id}/premium_ticket
        // with a random reqId query.
        transferR2CommodityTicket(commodity_list_id, amount, receive_web_user_email).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2CommodityTicketResp>() {
                    @Override
                    public void call(TransferR2CommodityTicketResp transferR2CommodityTicketResp) {
                        Log.i(TAG, "[RestApi] transferR2CommodityTicket: success.");
                        callback.onSucceeded(transferR2CommodityTicketResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2CommodityTicket", callback));
    }

    void transferR2CommodityTicketConfirm(int commodity_list_id, String transactionId,
                                          final Callback.DefaultCallback<TransferR2CommodityTicketConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // Confirms a commodity transfer with PUT on the same commodity_transfer path used by
        // transferR2CommodityTicket with POST, sending the list id and transaction id.
        transferR2CommodityTicketConfirm(commodity_list_id, transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2CommodityTicketConfirmResp>() {
                    @Override
                    public void call(TransferR2CommodityTicketConfirmResp transferR2CommodityTicketConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2CommodityTicketConfirm: success.");
                        callback.onSucceeded(transferR2CommodityTicketConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2CommodityTicketConfirm", callback));
    }

    void transferR2PremiumTicket(boolean isScanQR,
                                 String barcodeQRcode,
                                 String ticketType,
                                 String sequenceType,
                                 String receive_web_user_email,
                                 int quantity, final Callback.DefaultCallback<TransferPremiumTicketResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // Arguments map onto the private helper's x3, rr2_uid, type, sub_type, emails and counts.
        // isScanQR is always sent as tag_x3 "true" or "false", and barcodeQRcode is sent as
        // rr2_uid.
        transferR2PremiumTicket(isScanQR, barcodeQRcode, ticketType, sequenceType, receive_web_user_email, quantity).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferPremiumTicketResp>() {
                    @Override
                    public void call(TransferPremiumTicketResp transferPremiumTicketResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicket: success.");
                        callback.onSucceeded(transferPremiumTicketResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicket", callback));
    }

    void transferR2PremiumTicketCancel(String transaction_id, final Callback.DefaultCallback<TransferR2PremiumCancelResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // transaction_id is sent in the body of a DELETE on v1/r2v2/r2_transfer/{id}/cancel_ticket
        // under the id from getUID().
        transferR2PremiumTicketCancel(transaction_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2PremiumCancelResp>() {
                    @Override
                    public void call(TransferR2PremiumCancelResp transferR2PremiumCancelResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicketCancel: success.");
                        callback.onSucceeded(transferR2PremiumCancelResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicketCancel", callback));
    }

    void transferR2PremiumTicketConfirm(String transaction_id, String otp, boolean isUseSMS, final Callback.DefaultCallback<TransferPremiumTicketConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // otp reaches the private helper as confirmation and isUseSMS as detailed, both copied
        // into the payload with the transaction id and a random reqId. The request is a PUT on the
        // r2_transfer premium_ticket path.
        transferR2PremiumTicketConfirm(transaction_id, otp, isUseSMS).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferPremiumTicketConfirmResp>() {
                    @Override
                    public void call(TransferPremiumTicketConfirmResp transferPremiumTicketConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2PremiumTicketConfirm: success.");
                        callback.onSucceeded(transferPremiumTicketConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2PremiumTicketConfirm", callback));
    }


    void transferR2PremiumTicketQrcode(boolean isScanQR,
                                       String barcodeQRcode,
                                       int quantity,
                                       String ticketType,
                                       String sequenceType, final Callback.DefaultCallback<TransferPremiumTicketQrcodeResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // Argument order differs from transferR2PremiumTicket: here quantity comes third. The
        // private helper writes counts, type, sub_type, rr2_uid and tag_x3 as "true" or "false".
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

    void transferR2PremiumTicketQrcodeReceive(String type,
                                              String subtype,
                                              String rr2_uid,
                                              String signature,
                                              String transfer, final Callback.DefaultCallback<TransferPremiumTicketQrcodeReceiveResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The five strings go into TransferPremiumTicketQrcodeReceivePayload as type, subtype,
        // rr2_uid, signature and transfer, posted under the id from getUID().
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
        // In the private helper these positions become x3, rr2_uid, counts, type, sub_type,
        // layer2, receiver, list_id, price and receiverEmail, so notes2fa is sent as layer2 and
        // coinName as ticket_receiver_address.
        transferR2SwapNFT(isScanQR,
               rr2Uid, counts, type, subType, notes2fa, coinName,
               commodityListId, balanceCounts, receiverEmail).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2SwapNFTResp>() {
                    @Override
                    public void call(TransferR2SwapNFTResp transferR2SwapNFTResp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFT: success.");
                        callback.onSucceeded(transferR2SwapNFTResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFT", callback));
    }

    void transferR2SwapNFTCancel(String httpHdwalletToken,
                                 String transactionId, final Callback.DefaultCallback<TransferR2SwapNFTCancelResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // httpHdwalletToken becomes the payload's extra field next to transaction_id. The request
        // is a DELETE with a body that also sends a random reqId and the re-OOBE start time.
        transferR2SwapNFTCancel(httpHdwalletToken, transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2SwapNFTCancelResp>() {
                    @Override
                    public void call(TransferR2SwapNFTCancelResp transferR2SwapNFTCancelResp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTCancel: success.");
                        callback.onSucceeded(transferR2SwapNFTCancelResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTCancel", callback));
    }

    void transferR2SwapNFTCancelV2(String transactionId, final Callback.DefaultCallback<R2TZSwapCancelV2Resp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // Sends only transaction_id in the payload, plus a random reqId and the re-OOBE start time
        // as query values, in a DELETE on r2tz_swap/{id}/cancel_v2.
        transferR2SwapNFTCancelV2(transactionId).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<R2TZSwapCancelV2Resp>() {
                    @Override
                    public void call(R2TZSwapCancelV2Resp r2TZSwapCancelV2Resp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTCancelV2: success.");
                        callback.onSucceeded(r2TZSwapCancelV2Resp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTCancelV2", callback));

    }

    void transferR2SwapNFTConfirm(int commodity_list_id,
                                  String trx_id,
                                  final Callback.DefaultCallback<TransferR2SwapNFTConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // commodity_list_id and trx_id go into TransferR2SwapNFTConfirmPayload, posted to
        // r2tz_swap/{id}/confirm with a random reqId and the re-OOBE start time.
        transferR2SwapNFTConfirm(commodity_list_id, trx_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2SwapNFTConfirmResp>() {
                    @Override
                    public void call(TransferR2SwapNFTConfirmResp transferR2SwapNFTConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTConfirm: success.");
                        callback.onSucceeded(transferR2SwapNFTConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTConfirm", callback));
    }

    void transferR2SwapNFTConfirmV2(String httpHdwalletToken,
                                  String trx_id,
                                  final Callback.DefaultCallback<R2TZSwapReceiverConfirmV2Resp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // httpHdwalletToken and trx_id fill http_hdwallet_token and transaction_id for the
        // confirm_v2 endpoint, with the same reqId and re-OOBE time query values as the other swap
        // calls.
        transferR2SwapNFTConfirmV2(httpHdwalletToken, trx_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<R2TZSwapReceiverConfirmV2Resp>() {
                    @Override
                    public void call(R2TZSwapReceiverConfirmV2Resp r2TZSwapReceiverConfirmV2Resp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTConfirmV2: success.");
                        callback.onSucceeded(r2TZSwapReceiverConfirmV2Resp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTConfirmV2", callback));
    }


    void transferR2SwapNFTV2(SwapV2Detail swapGPUSender, SwapV2Detail swapGPUReceiver,
                             final Callback.DefaultCallback<R2TZSwapStartV2Resp> callback){
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The two SwapV2Detail objects become source and dest of R2TZSwapStartV2Payload. The
        // private helper also copies the re-OOBE start time into r2appRebootTime and sends it as a
        // query value.
        transferR2SwapNFTV2(swapGPUSender, swapGPUReceiver).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<R2TZSwapStartV2Resp>() {
                    @Override
                    public void call(R2TZSwapStartV2Resp r2TZSwapStartV2Resp) {
                        Log.i(TAG, "[RestApi] transferR2SwapNFTV2: success.");
                        callback.onSucceeded(r2TZSwapStartV2Resp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2SwapNFTV2", callback));
    }


    void transferR2TToken(String fromAddress,
                                    String notes_2fa,
                                    MelreZaBalanceCounts counts,
                                    String receiveEmail,
                                    String d2_wallet_coin_name,
                                    String type,
                                    final Callback.DefaultCallback<TransferR2TTokenResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The six values are copied into TransferR2TTokenPayload with a random reqId and sent with
        // PUT to v1/r2v2/{id}/r2-transfer-ttoken, with the re-OOBE start time as a query value.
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

    void transferR2TTokenCancel(String transactionId, final Callback.DefaultCallback<TransferR2TTokenCancelResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // transactionId is the only payload field; it is posted to the r2-transfer-ttoken/cancel
        // path under the id from getUID().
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
     * The confirmation ("accept" or "rejected") is forwarded as a single string together with the
     * transaction id.
     */
    void transferR2TTokenConfirm(String confirmation, String transaction_id, final Callback.DefaultCallback<TransferR2TTokenConfirmResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // The confirmation and transaction id go into TransferR2TTokenConfirmPayload with a random
        // reqId, posted to the r2-transfer-ttoken/confirm path.
        transferR2TTokenConfirm(confirmation, transaction_id).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2TTokenConfirmResp>() {
                    @Override
                    public void call(TransferR2TTokenConfirmResp transferR2TTokenConfirmResp) {
                        Log.i(TAG, "[RestApi] transferR2TTokenConfirm: success.");
                        callback.onSucceeded(transferR2TTokenConfirmResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2TTokenConfirm", callback));
    }

    void transferR2TTokenReturn(boolean qrcode, String rr2Users, String flags, final Callback.DefaultCallback<TransferR2TTokenReturnResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainPoster = AndroidSchedulers.mainThread();
        // qrcode, rr2Users and flags reach the private helper as detailed, sender_email and
        // transaction_id, then go into TransferR2TTokenReturnPayload with a random reqId.
        transferR2TTokenReturn(qrcode, rr2Users, flags).subscribeOn(scheduler).observeOn(mainPoster)
                .subscribe(new Action1<TransferR2TTokenReturnResp>() {
                    @Override
                    public void call(TransferR2TTokenReturnResp transferR2TTokenReturnResp) {
                        Log.i(TAG, "[RestApi] transferR2TTokenReturn: success.");
                        callback.onSucceeded(transferR2TTokenReturnResp);
                    }
                }, getOnErrorHandler("[RestApi] transferR2TTokenReturn", callback));
    }




    void transferScratchCardToR2PremiumTicket(TransferScratchCardToR2PremiumTicketPayload.Content content, final Callback.DefaultCallback<TransferScratchCardToR2PremiumTicketResp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // content is wrapped into TransferScratchCardToR2PremiumTicketPayload with a random reqId
        // and posted to v1/r2v2/recharge-scratch-card/{id}/premium_ticket under the id from
        // getUID().
        transferScratchCardToR2PremiumTicket(content)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<TransferScratchCardToR2PremiumTicketResp>() {
                            @Override
                            public void call(TransferScratchCardToR2PremiumTicketResp response) {
                                Log.i(TAG, "[RestApi] transferScratchCardToR2PremiumTicket: success.");
                                callback.onSucceeded(response);
                            }
                        }
                        , getOnErrorHandler("[RestApi] transferScratchCardToR2PremiumTicket", callback)
                );
    }

    void unSubscribeRR2(String subscribe_id, final Callback.DefaultCallback<UnSubscribeRR2Resp> callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // subscribe_id is placed in UnSubscribeRR2Payload.rr2_uid and sent in the body of a DELETE
        // on v1/qrcode/{id}/subscribe_rr2 with a random reqId query.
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

        // Arguments map onto the private helper's channelId, time, name, state and members, so
        // maxMember becomes time and calleeId becomes state in the UpdateConCallChannelPayload
        // constructor, together with getUID().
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

        // group_id becomes condition.fileHash of a single FileItem with the decryptOut flag, sent
        // with PUT to v1/s3p2p/{id}/decrypt_out.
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

        // group_id, group_name and members fill UpdateGroupPayload. The private helper adds
        // creatorEmail from the stored sign-up contact when one exists.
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

        // Arguments map onto the private helper's toggle, iid, bid and rr2_uuid: bind_line is the
        // like toggle, relation_count becomes iid, total_times becomes bulletin_id and like_id
        // becomes rr2_uuid. The action type is always "like".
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

        // The single Quota is wrapped in a one-element array with totalQuota as treeId and sent
        // with PUT to v1/v2org/{id}/quota.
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

        // alias goes into UpdateRR2AliasPayload. The id from getUID() fills both the path of
        // v1/role/{id}/rr2_alias and the "accountId" query value.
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

    public void updateRegisterUserTokenCompleteStatusToServer(String signUpContactUserToken, final Callback.User_Token_Register_Complete_Callback callback) {
        Scheduler workScheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The id from getUID() and the sign-up user token are sent as the path id and the form
        // field "userToken" with PUT on api/accounts/{id}/registration/complete.
        DebugLog.logDebug(TAG, "[RestApi] updateRegisterUserTokenCompleteStatusToServer");
        updateRegisterUserTokenCompleteStatusToServer(getUID(), signUpContactUserToken)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
                            @Override
                            public void call(bramevio.trueme.cloud.ruby.model.Status resp) {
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

        // group_id becomes condition.fileHash of a single FileDetails entry with the removeCopy
        // flag, sent with PUT to v1/s3p2p/{id}/remove_copy.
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

        // walletId, storeName and the counts go into UpdateStoreNamePayload with type "r2d2" and a
        // random reqId, sent with PUT to v1/accounts/{id}/store_name.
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

        // Arguments map onto the private helper's accounts, store_id and store_name, so walletId
        // is sent as store_id and currency as store_name.
        updateStoreNotificationAccounts(accounts, walletId, currency)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateStoreNotificationAccountsResp>() {
                            @Override
                            public void call(UpdateStoreNotificationAccountsResp resp) {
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

        // The six strings and getUID() map in order onto the form fields of
        // api/accounts/{id}/keys: identityKey to name, signedPreKey to pub, signedPreKeySignature
        // to data, oneTimeKey to sname, ownerKeyBackup to spub and r2DropKeyBundleStr to sdata.
        updateUserKeys(getUID(), identityKey, signedPreKey, signedPreKeySignature, oneTimeKey, ownerKeyBackup, r2DropKeyBundleStr)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<UpdateUserKeysStatus>() {
                            @Override
                            public void call(UpdateUserKeysStatus resp) {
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

        // The file is sent as a multipart part named "file" with its own name and type
        // application/octet-stream. Its bytes are read while the request body is written on the
        // worker thread, so the file must exist until then.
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

        // Arguments map onto the private helper's burn_it, content, subject and rr2Uid, so user_id
        // is sent as content and nickname as subject in UploadBulletinPayload.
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

        // The UploadQRCode object is posted unchanged to
        // api/accounts/{accountId}/credit-transfer:receive-QR-Code under the id from getUID(); the
        // reply is untyped.
        uploadQRCodeDataWithSignature(getUID(), uploadQRcode)
                .subscribeOn(workScheduler)
                .observeOn(mainScheduler)
                .subscribe(
                        new Action1<Object>() {
                            @Override
                            public void call(Object status) {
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
     * Each call creates a new loginTask. SERIAL_EXECUTOR runs tasks one after another, so
     * concurrent callers queue, and a later task sees any token stored by an earlier one when it
     * checks getAccessToken().
     */
    void processLogin(boolean bNeedLogin, String uid, Callback.LoginReadyCallback loginReadyCallback) {
        new loginTask(bNeedLogin, uid, loginReadyCallback)
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * owner_id fills the second path segment, uid, of api/accounts/{id}/key/{uid}.
     */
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
        // The id from getUID() is read when the Observable is built, not when it is subscribed, so
        // the account current at call time is used.
        return accountService.batchDownload(getUID(), payload);
    }

    private Observable<BuyR2DaddyTicketsResp> buyR2DaddyTickets(int commodity_list_id) {
        final BuyR2DaddyTicketsPayload payload = new BuyR2DaddyTicketsPayload();
        payload.commodity_list_id = commodity_list_id;
        // The language is the device locale tag from WalletUtils as it is when the call is made.
        payload.language = WalletUtils.getLocaleTag();

        String reqId = UUID.randomUUID().toString();
        AccountService service = getService(AccountService.class);
        return service.buyR2DaddyTickets(getUID(), payload, reqId);
    }

    private Observable<ChargeByQRCodeResponse> chargeByQRCode(boolean devMode, String coin_name, String wallet_address, String notes_2fa, String comment, String qrcode, double amount, MelreZaBalanceCounts counts) {
        final ChargeByQRCodePayload payload = new ChargeByQRCodePayload();
        // Each call builds a new random reqId, so a retried charge carries a different id from the
        // first attempt.
        payload.reqId = UUID.randomUUID().toString();
        payload.type = "r2d2";
        payload.coin_name = coin_name;
        payload.qrcode = qrcode;
        payload.counts = counts;
        payload.wallet_address = wallet_address;
        payload.notes_2fa = notes_2fa;
        payload.comment = comment;

        // loadReOobeStartTime is converted to decimal text for the "reoobetime" query value; the
        // same conversion appears in the swap and token transfer helpers.
        String reOobeStartTime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());

        AccountService accountService = getService(AccountService.class);
        return accountService.chargeByQRCode(getUID(), payload, devMode, reOobeStartTime);
    }

    private Observable<CheckExistResponse> checkExist(String user_id, String uid) {
        AccountService accountService = getService(AccountService.class);
        // user_id fills the path and uid the "email" form field of api/accounts/{id}/checkExist.
        return accountService.checkExist(user_id, uid);
    }

    private Observable<CheckReOobePinResponse> checkReOobePin(String uid, String reOOBEPin) {
        final CheckReOobePinPayload payload = new CheckReOobePinPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.reOOBEPin = reOOBEPin;

        AccountService accountService = getService(AccountService.class);
        return accountService.checkReOobePin(uid, payload);
    }

    private Observable<CheckRecoveryResponse> checkRecovery(String user_id, String recovery_key) {
        AccountService accountService = getService(AccountService.class);
        return accountService.checkRecovery(user_id, recovery_key);
    }

    private Observable<CreateCommodityQRCodeResp> createCommodityQRCode(int commodity_list_id, int quantities) {
        final CreateCommodityQRCodePayload payload = new CreateCommodityQRCodePayload();
        payload.commodity_list_id = commodity_list_id;
        payload.quantities = quantities;
        String reqId = UUID.randomUUID().toString();
        AccountService service = getService(AccountService.class);
        return service.createCommodityQRCode(getUID(), payload, reqId);
    }

    private Observable<CreateConCallChannelResponse> createConCallChannel(int reserveH, String title, String hex, String callees, String group_id, String email, String restore_id, int restore_id2, int unban_id_hex, String password, String unban_id) {
        // The constructor gets getUID() first, then title, then reserveH, then the rest in
        // parameter order, so the payload's field order is not the helper's parameter order.
        CreateConCallChannelPayload payload = new CreateConCallChannelPayload(getUID(), title, reserveH, hex, callees, group_id, email, restore_id, restore_id2, unban_id_hex, password, unban_id);
        AccountService accountService = getService(AccountService.class);
        return accountService.createConCallChannel(payload);
    }

    private Observable<CreateInvitionCodeResponse> createInvitationCode() {
        final CreateInvitionCodePayload payload = new CreateInvitionCodePayload();
        payload.reqId = UUID.randomUUID().toString();
        // Fixed type literal sent with every invitation request; callers cannot choose another
        // type.
        payload.type = "invitation-2";
        AccountService service = getService(AccountService.class);
        return service.createInvitationCode(getUID(), payload);
    }

    private Observable<PromoteQrcodeV2Response> createPromoteQRCodeV2(int quota, String uuid, int max_accounts, int reward_days) {
        final PromoteQrcodeV2Payload promoteQrcodePayload = new PromoteQrcodeV2Payload();
        promoteQrcodePayload.reqId = UUID.randomUUID().toString();
        promoteQrcodePayload.quota = quota;
        // Only quota, max_accounts and reward_days come from the caller; reqId is random per call.
        promoteQrcodePayload.max_accounts = max_accounts;
        promoteQrcodePayload.reward_days = reward_days;

        AccountService accountService = getService(AccountService.class);
        return accountService.createPromoteQRCodeV2(promoteQrcodePayload);
    }

    private Observable<PromoteQrcodeResponse> createPromotionAccountByQRCode(String uuid, String email) {
        final PromoteQrcodePayload promoteQrcodePayload = new PromoteQrcodePayload();
        promoteQrcodePayload.reqId = UUID.randomUUID().toString();
        promoteQrcodePayload.uuid = uuid;
        promoteQrcodePayload.email = email;

        AccountService accountService = getService(AccountService.class);
        return accountService.createPromotionAccountByQRCode(promoteQrcodePayload);
    }

    private Observable<R2DropCreateChatRoom> createR2dropChatRoom(int members) {
        // members is passed to the payload constructor, which decides how it is stored.
        final R2dropCreateChatRoomPayload payload = new R2dropCreateChatRoomPayload(members);
        AccountService accountService = getService(AccountService.class);
        return accountService.createR2dropChatRoom(payload);
    }

    private Observable<CreateQRCodeResp> createRR2QRCode(String rr2Id, String pin_code, String type) {
        String reqId = UUID.randomUUID().toString();
        CreateQrcodePayload payload = new CreateQrcodePayload();
        payload.pin_code = pin_code;
        payload.type = type;

        // A restored RR2 role creates the code under the own account instead of the given id.
        String targetUid = (RR2Manager.getInstance().isSelfRR2RoleRestored()) ? getUID() : rr2Id;
        // The chosen id fills the path of PUT v1/qrcode/{id}/rr2, and a random reqId goes in the
        // query.
        AccountService service = getService(AccountService.class);
        return service.createRR2QRCode(targetUid, reqId, payload);
    }




    private Observable<AllContactsResponse> getAllContactsV2(String uid, Date lastSyncTime, int offset, int limit, boolean bRR2sOnly){
        // Converts milliseconds to whole seconds and narrows to int. Example: 1,500,000,000,000 ms
        // gives 1,500,000,000. An int holds at most 2,147,483,647 seconds, and a null date throws
        // at getTime().
        int lastUpdatedAt = (int) (lastSyncTime.getTime() / 1000);
        return getService(AccountService.class).getAllContactsV2(uid, lastUpdatedAt, offset, limit, bRR2sOnly);
    }

    /**
     * get all contacts list
     */
    private Observable<Account[]> getAllContacts(String uid, Date lastSyncTime, int offset, int limit){
        // null stays null when no sync time is given, and Retrofit then leaves the "date" query
        // out, so the server sees no date filter.
        String lastUpdatedAt = null;
        if(lastSyncTime != null) {
            // SimpleDateFormat uses the device's default time zone and a new instance per call, so
            // no formatter is shared between the worker threads that run these calls.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    //get the local format date.
            lastUpdatedAt = sdf.format(lastSyncTime);
        }
        return getService(AccountService.class).getAllContacts(uid, lastUpdatedAt, offset, limit);
    }

    private Observable<Key[]> getKeys(String uuid, ArrayList<String> key_name){
        // Gson turns the list into a JSON array string. An empty list becomes [] and a null list
        // becomes the text null.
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
        // amount and subTypeIndex go through the payload constructor; the account id is the path
        // segment, not a payload field.
        TransferCreditByQRCodePayload payload = new TransferCreditByQRCodePayload(amount, subTypeIndex);
        return getService(AccountService.class).getJsonCreateQRCode(uid, payload);
    }

    /**
     * get all paired cards
     */
    private Observable<MyCardPairResponse> getMyPairedCards(String email){
        MyCardPairPayload payload = new MyCardPairPayload();
        // Random reqId per call alongside the email; the service path has no account id.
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
        // toArray with a sized array copies the list in order. A null list throws here before any
        // request is built.
        payload.files = files.toArray(new ShareUrlFile[files.size()]);
        return getService(AccountService.class).createShareURL(getUID(), payload);
    }

    /**
     * deleteR2dropChatRoom
     */
    private Observable<Object> deleteR2dropChatRoom(String roomId){
        return getService(AccountService.class).deleteR2dropChatRoom(roomId);
    }

    /**
     * get rr2 file based avatarList
     */
    private Observable<GetAvatarListResp> getAvatarList(){
        String req_id = UUID.randomUUID().toString();
        // GET with the id from getUID() and a new reqId each time.
        return getService(AccountService.class).getAvatarList(getUID(), req_id);
    }

    /**
     * get auto subscribe rr2 list
     */
    private Observable<GetAutoSubscribeRR2ListResp> getAutoSubscribeRR2List(String[] rr2_list){
        String req_id = UUID.randomUUID().toString();
        GetSubscribedRR2sPayload payload = new GetSubscribedRR2sPayload();
        // rr2_list is written into a GetSubscribedRR2sPayload; the service call that follows
        // carries the id from getUID() and req_id.
        payload.rr2_list = rr2_list;
        return getService(AccountService.class).getAutoSubscribeRR2List(getUID(), req_id);
    }

    private Observable<KeyServerCertificate> getKeyServerCertficate(String domain, Long timestamp, String uid, String org){
        // timestamp is a Long here and a long in the service, so it is unboxed when the call is
        // made; a null value throws NullPointerException.
        return getService(AccountService.class).getKeyServerCertficate(domain, timestamp, uid, org);
    }

    private Observable<GetConCallChannelListResponse> getConCallChannelList(String[] channels){
        // The constructor receives getUID() and the channel array; the POST path has no account
        // id.
        GetConCallChannelListPayload payload = new GetConCallChannelListPayload(getUID(),channels);
        return getService(AccountService.class).getConCallChannelList(payload);
    }

    private Observable<DeleteConCallChannelResponse> deleteConCallChannel(String channelId){
        DeleteConCallChannelPayload payload = new DeleteConCallChannelPayload(getUID());
        // The id from getUID() fills the reqID path segment and channelId fills the transaction
        // segment.
        return getService(AccountService.class).deleteConCallChannel(getUID(), channelId);
    }
    private Observable<GetClubMeURLResp> getClubMeURL(){
        String req_id = UUID.randomUUID().toString();
        // GET v1/clubme/{id}/url, new reqId per call.
        return getService(AccountService.class).getClubMeURL(getUID(), req_id);
    }


    /**
     * rr2 payment and ticket management
     */
    private Observable<GetR2BoxCommodityResp> getR2BoxCommodityList(String filterCtgID){
        GetR2BoxCommodityPayload payload = new GetR2BoxCommodityPayload();
        // accountid in the body repeats the id from getUID() that also fills the path.
        payload.accountid = getUID();
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getR2BoxCommodityList(getUID(),payload, req_id);
    }
    private Observable<GetR2BoxContentResp> getR2BoxContent(String r2uid, String category, boolean need_detail, int offset, int limit){
        // Only the exact text "-1", in any case, is cleared; null or empty values pass through
        // unchanged as rr2_uid.
        if (TextUtils.isEmpty(r2uid)==false && r2uid.equalsIgnoreCase("-1")) r2uid = "";

        GetR2BoxContentPayload payload = new GetR2BoxContentPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.need_detail = need_detail;
        payload.type = category;
        payload.rr2_uid = r2uid;

        // need_detail, type and rr2_uid travel in the body together with reqId, under the id from
        // getUID().
        return getService(AccountService.class).getR2BoxContent(getUID(),payload);
    }

    private Observable<GetR2BoxTransactionResp> getR2BoxTransaction(String accountID, String location, String category, String filterCtgID, int offset, int startAt, int endAt){

        // The page size is always 10. accountID, location, category and filterCtgID are not placed
        // in the payload.
        GetR2BoxTransactionPayload payload = new GetR2BoxTransactionPayload();
        // appView is always true and r9admin always false for requests from this helper.
        payload.reqId = UUID.randomUUID().toString();
        payload.appView = true;
        payload.startAt = startAt;
        payload.endAt = endAt;
        payload.limit = 10;
        payload.offset = offset;
        payload.r9admin = false;

        return getService(AccountService.class).getR2BoxTransaction(getUID(),payload);
    }
    private Observable<DeleteStoreResponse> deleteR2MelreZaStore(R2MelreZaStore[] list){
        DeleteStorePayload payload = new DeleteStorePayload();
        // The store array is sent as given; the server decides which entries it deletes.
        payload.reqId = UUID.randomUUID().toString();
        payload.list = list;
        return getService(AccountService.class).deleteR2MelreZaStore(getUID(),payload);
    }
    private Observable<GetStoreResponse> getR2MelreZaStores(String store, String uuid){
        GetStorePayload payload = new GetStorePayload();
        // store and uuid are copied as given; null values are left null in the payload.
        payload.reqId = UUID.randomUUID().toString();
        payload.store = store;
        payload.uuid = uuid;
        return getService(AccountService.class).getR2MelreZaStores(getUID(),payload);
    }
    private Observable<CreateStoreAndQRCodeResponse> createStoreAndQRCode(String coinName, String store,  MelreZaBalanceCounts counts){
        CreateStoreAndQRCodePayload payload = new CreateStoreAndQRCodePayload();
        payload.reqId = UUID.randomUUID().toString();
        // type and login_id are fixed literals. Only the coin name, store and counts vary between
        // calls.
        payload.type = "r2d2";
        payload.coin_name = coinName;
        payload.login_id = "console login id";
        payload.store = store;
        payload.counts = counts;
        return getService(AccountService.class).createStoreAndQRCode(getUID(),payload);
    }
    private Observable<CreateRedeemURLResp> createRedeemURL(String rr2_uid, int counts, String type, String sub_type){
        CreateRedeemURL redeemURL = new CreateRedeemURL();
        // Fixed category literal; only counts, type, sub_type and rr2_uid vary between calls.
        redeemURL.category = "R2 Premium";
        redeemURL.counts = counts;
        redeemURL.type = type;
        redeemURL.sub_type = sub_type;
        redeemURL.rr2_uid = rr2_uid;
        // The version query is a fixed literal, the same one used by shareRedeemURL.
        return getService(AccountService.class).createRedeemURL(getUID(), "2", redeemURL);
    }
    private Observable<DeleteCommodityTicketsResp> deleteCommodityTickets(int[] commodity_list_ids){
        DeleteCommodityTicketsPayload payload = new DeleteCommodityTicketsPayload();
        // The int array is sent as is in the body of the DELETE; an empty array still sends a
        // request.
        payload.commodity_list_ids = commodity_list_ids;
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).deleteCommodityTickets(getUID(), payload, req_id);
    }
    private Observable<CreateUserTokenByInvitationResponse> createUserTokenByInvitation(String[] keyPair){
        CreateUserTokenByInvitationPayload payload = new CreateUserTokenByInvitationPayload();
        payload.reqId = UUID.randomUUID().toString();
        // The keypair array is sent without a path id, so this call does not depend on getUID().
        payload.keypair = keyPair;
        return getService(AccountService.class).createUserTokenByInvitation(payload);
    }

    private Observable<DownloadRR2TicketIconResp> deleteRR2TicketIcon(final String ticketIconId){
        final String req_id = UUID.randomUUID().toString();
        // Path id from getUID() plus a fresh reqId are the request values.
        return getService(AccountService.class).deleteRR2TicketIcon(getUID(), req_id);
    }

    private Observable<GetR2SwapBNSResp> getR2SwapBNS(String rr2uid){
        final String req_id = UUID.randomUUID().toString();

        // rr2uid is sent as the transaction_id query value.
        return getService(AccountService.class).getR2SwapBNS(getUID(), rr2uid, req_id);
    }

    private Observable<GetR2UserInfo> getR2UserInfo(String uid){
        // uid is used directly as the path value of api/accounts/{email}/r2User.
        return getService(AccountService.class).getR2UserInfo(uid);
    }

    private Observable<GetPremiumTicketNoticeResp> getPremiumTicketNotice() {
        String req_id = UUID.randomUUID().toString();
        // GET with the id from getUID() and a new reqId.
        return getService(AccountService.class).getPremiumTicketNotice(getUID(), req_id);
    }

    private Observable<Key> getDomainKey(String uid){
        // The caller supplies uid; the wrapper passes getUID().
        return getService(AccountService.class).getDomainKey(uid);
    }

    private Observable<GetEtherScanStatusResp> getEtherScanStatus(String clearanceOrder){   //call etherscan account api
        final String req_id = UUID.randomUUID().toString();
        // clearanceOrder travels as text, unparsed, in the query.
        return getService(AccountService.class).getEtherScanStatus(getUID(), clearanceOrder, req_id);
    }
    private Observable<EtherScanStatusRedirectResp> getEtherScanRedirect(String clearanceOrder, String indexValue){   //call etherscan redirect api
        EtherScanStatusRedirectPayload payload = new EtherScanStatusRedirectPayload();
        // clearanceOrder must hold a decimal integer. Integer.valueOf throws NumberFormatException
        // for null, empty or non-numeric text, and it throws before any request is built.
        payload.clearanceOrder = Integer.valueOf(clearanceOrder);
        payload.indexValue = indexValue;

        final String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getEtherScanRedirect(getUID(), payload, req_id);
    }

    private Observable<DeleteGroupResp> deleteGroup(String uid, String group_id, String groupName){   //call ruby api for delete group from RR2
        DeleteGroupPayload payload = new DeleteGroupPayload();
        // The helper's uid parameter fills payload.email; the path id comes from getUID().
        payload.email = uid;
        payload.groupId = group_id;
        payload.groupName = groupName;
        return getService(AccountService.class).deleteGroup(getUID(), payload);
    }

    private Observable<DeleteGroupMemberResp> deleteGroupMember(String[] emails, String groupId, boolean isDelete){   //call ruby api for delete group member
        DeleteGroupMemberPayload payload = new DeleteGroupMemberPayload();
        // emails may name several members at once; isDelete is sent as the deleteGroup flag.
        payload.emails = emails;
        payload.groupId = groupId;
        payload.deleteGroup = isDelete;
        return getService(AccountService.class).deleteGroupMember(getUID(), payload);
    }
    private Observable<ExchangePremiumTicketToVoucherResp> exchangeMonthToWows(boolean is_deduction, String rr2_uid, int counts){  //transform month to wows
        ExchangePremiumTicketToVoucherPayload payload = new ExchangePremiumTicketToVoucherPayload();
        // counts is the month count and rr2_uid identifies the target.
        payload.months = counts;
        payload.rr2_uid = rr2_uid;
        // Only a true flag writes tag_x3; false leaves it at its default rather than writing
        // "false", unlike transferR2PremiumTicket.
        if(is_deduction==true){
            payload.tag_x3 = "true";
        }
        return getService(AccountService.class).exchangeMonthToWows(getUID(), payload);
    }
    private Observable<GetPermissionsResp> getPermissions(String r2uid){
        // r2uid is sent as the "receiver" query value.
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getPermissions(getUID(), req_id, r2uid);
    }

    private Observable<GetPremiumTicketPolicyResp> getPremiumTicketPolicy(){
        // GET with the id from getUID() and a new reqId.
        String req_id = UUID.randomUUID().toString();
        return getService(AccountService.class).getPremiumTicketPolicy(getUID(), req_id);
    }

    private Observable<GetQuotaResp> getQuota(int tree_id, int nodeId){
        GetQuotaPayload payload = new GetQuotaPayload();
        // The caller id still comes from getUID().
        payload.tree_id = tree_id;
        // nodeId and tree_id are the only payload fields set here.
        payload.nodeId = nodeId;

        return getService(AccountService.class).getQuota(getUID(), payload);
    }

    /**
     * get file info
     */
    private Observable<GetFileInfoResp> getFileInfo(List<String> filesHashCode){
        // Builds one GetFileInfoRequest per hash, keeping the input order. An empty list gives an
        // empty requests array and still sends a request.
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
        // The four values are copied to the payload without checks; null values stay null.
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
        // email and groupId are copied as given into GetGroupMemberPayload.
        GetGroupMemberPayload payload = new GetGroupMemberPayload();
        payload.email = email;
        payload.groupId = groupId;
        return getService(AccountService.class).getGroupMembers(getUID(), payload);
    }

    /**
     * get group members
     */
    private Observable<GetOwnerGroupMemberResp> getOwnerGroupMember(String email, String group_uid){
        // group_uid fills groupId; the path id still comes from getUID().
        GetOwnerGroupMemberPayload payload = new GetOwnerGroupMemberPayload();
        payload.email = email;
        payload.groupId = group_uid;
        return getService(AccountService.class).getOwnerGroupMember(getUID(), payload);
    }


    /**
     * download avatar by index
     */
    private Observable<DownloadAvatarResp> downloadAvatar(String avatarID){ //download one truemoji file
        // avatarID is sent as the "file" query value with a fresh reqId.
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).downloadAvatar(getUID(), avatarID, req_id);
    }

    private Observable<DownloadAvatarResp> downloadFanAvatar(String uid){ //download one truemoji file
        // The helper's uid parameter is sent as the "rr2_uid" query value; the path uses getUID().
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).downloadFanAvatar(getUID(), uid, req_id);
    }


    /**
     * get own account info
     */
    private Observable<GetAccountMeResponse> getAccountMe(){
        // req_id is random per call and sent as the "reqId" query value.
        String req_id = UUID.randomUUID().toString();
        // The stored start time is cast from its stored type to int before it is sent as
        // "reoobetime".
        int timestamp = (int) SharedPrefManager.getInstance().loadReOobeStartTime();
        // Reads the device's ANDROID_ID from Settings.Secure through the application context; it
        // is sent as the "deviceId" query value.
        String ssid = Settings.Secure.getString(ApplicationContextHelper.getInstance().getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return getService(AccountService.class).getAccountMe(req_id, timestamp, ssid);
    }

    /**
     * get account avatar_index
     */
    private Observable<GetAccountAvatarIndexResp> getAccountAvatarIndex(String account_id){
        // account_id is sent as the "email" query value with a fresh reqId.
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getAccountAvatarIndex(getUID(), req_id, account_id);
    }

    /**
     * get one avatar
     */
    private Observable<GetAvatarResp> getAvatar(){ //call ruby api for Get the current index of user's avatar
        // GET v1/avatar/{id}/get with a new reqId.
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getAvatar(getUID(), req_id);
    }

    /**
     * get fan avatar
     */
    private Observable<GetAvatarResp> getFanAvatar(String fanUid){ //call ruby api for fan
        // fanUid is sent as the "rr2_uid" query value.
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getFanAvatar(getUID(), fanUid, req_id);
    }

    /**
     * get KYC statues
     */
    private Observable<GetKYCStatusResp> getKYCStatus(){
        // GET v1/kyc/{id}/kyc_status with a new reqId.
        final String req_id = UUID.randomUUID().toString();

        return getService(AccountService.class).getKYCStatus(getUID(), req_id);
    }

    private Observable<AccountWithUserToken> getAllContactsByUserToken(String account_id, String user_token, Date last_updated_at, int start, int pageSize){
        // A null date leaves strDate null, and the "date" query is then left out of the request.
        String strDate = null;
        if(last_updated_at != null) {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    //get the local format date.
            strDate = sdf.format(last_updated_at);
        }

        // The request carries account_id and user_token as path values and the formatted date as
        // query.
        return getService(AccountService.class).getAllContactsByUserToken(account_id, user_token, strDate);
    }




    private Observable<R9Account[]> processGetSupportersForUserToken(String user_token, String type) {
        // user_token fills the id path segment and type fills the userToken segment.
        return getService(AccountService.class).processGetSupportersForUserToken(user_token, type);
    }

    private Observable<GetTwitterOAuth2URLResp> getTwitterOAuth2URL() {
        String requestId = UUID.randomUUID().toString();
        // New request id per call for the auth URL request.
        return getService(AccountService.class).getTwitterOAuth2URL(getUID(), requestId);
    }

    private Observable<GetUserInfoResp> getTwitterUserInfo(String twitter_user_id) {
        String requestId = UUID.randomUUID().toString();
        // twitter_user_id is sent as the "rr2_uid" query value.
        return getService(AccountService.class).getTwitterUserInfo(getUID(), requestId, twitter_user_id);
    }

    private Observable<GetSubscribedRR2Resp> getSubscribedRR2(String rr2_uid) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedRR2Payload payload = new GetSubscribedRR2Payload();
        // rr2_uid is the only payload field.
        payload.rr2_uid = rr2_uid;
        return getService(AccountService.class).getSubscribedRR2(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedRR2sResp> getSubscribedRR2s(String[] rr2_list) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedRR2sPayload payload = new GetSubscribedRR2sPayload();
        // The uid array is sent as rr2_list.
        payload.rr2_list = rr2_list;
        return getService(AccountService.class).getSubscribedRR2s(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedRR2ListResp> getSubscribedRR2List(int offset) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedRR2ListPayload payload = new GetSubscribedRR2ListPayload();
        payload.offset = offset;
        // Fixed page size of 100 for the subscribed list.
        payload.limit = 100;
        return getService(AccountService.class).getSubscribedRR2List(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedFansResp> getSubscribedFans(int offset) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedFansPayload payload = new GetSubscribedFansPayload();
        payload.offset = offset;
        // Fixed page size of 100 for fans, matching getSubscribedRR2List.
        payload.limit = 100;
        return getService(AccountService.class).getSubscribedFans(getUID(), requestId, payload);
    }

    private Observable<GetSubscribedPostResp> getSubscribedPost(int offset, int start_at, String PL_id) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedPostPayload payload = new GetSubscribedPostPayload();
        payload.offset = offset;
        payload.start_at = start_at;
        // Posts are read two at a time; offset and start_at move the window. PL_id is sent as the
        // "rr2_uid" query value.
        payload.limit = 2;
        return getService(AccountService.class).getSubscribedPost(getUID(), requestId, PL_id, payload);
    }

    private Observable<GetRR2SelfPostResp> getRR2SelfPost(int offset, int start_at, String rr2_uid) {
        String requestId = UUID.randomUUID().toString();
        GetRR2SelfPostPayload payload = new GetRR2SelfPostPayload();
        payload.offset = offset;
        payload.start_at = start_at;
        payload.rr2_uid = rr2_uid;
        // rr2_uid is set in the payload and repeated as a query value on the same request; limit
        // is 2.
        payload.limit = 2;
        return getService(AccountService.class).getRR2SelfPost(getUID(), requestId, rr2_uid, payload);
    }

    private Observable<GetSubscribedPostsResp> getSubscribedPosts(QueryConditions[] query_conditions) {
        String requestId = UUID.randomUUID().toString();
        GetSubscribedPostsPayload payload = new GetSubscribedPostsPayload();
        // The conditions array is passed through unchanged.
        payload.query_conditions = query_conditions;
        return getService(AccountService.class).getSubscribedPosts(getUID(), requestId, payload);
    }

    private Observable<DeleteR2AccountResp> processDeleteR9UserTokenAccount(String password) {
        String requestId = UUID.randomUUID().toString();
        DeleteR2AccountPayload deletePayload = new DeleteR2AccountPayload();
        // The user token comes from SharedPrefManager, not from the caller, so the stored sign-up
        // token is what the server receives.
        deletePayload.r9_usertoken = SharedPrefManager.getInstance().loadSignUpContactUserToken();
        deletePayload.password = password;
        return getService(AccountService.class).processDeleteR9UserTokenAccount(getUID(), requestId, deletePayload);
    }

    private Observable<RecoverUserTokenByPinsResponse> recoverUserTokenByPins(String[] keypair) {
        RecoverUserTokenByPinsPayload recoverUserTokenByPinsPayload = new RecoverUserTokenByPinsPayload();
        recoverUserTokenByPinsPayload.reqId = UUID.randomUUID().toString();
        // keypair and a random reqId are the only payload fields.
        recoverUserTokenByPinsPayload.keypair = keypair;
        return getService(AccountService.class).recoverUserTokenByPins(recoverUserTokenByPinsPayload);
    }

    private Observable<MyCardPairStatusResponse> processMyCardPairStatus(String email, String keyName) {
        MyCardPairStatusPayload myCardPairStatusPayload = new MyCardPairStatusPayload();
        // A random reqId is added to email and keyName.
        myCardPairStatusPayload.reqId = UUID.randomUUID().toString();
        myCardPairStatusPayload.email = email;
        myCardPairStatusPayload.keyName = keyName;
        return getService(AccountService.class).processMyCardPairStatus(myCardPairStatusPayload);
    }

    private Observable<InvitationRecoveryPinResponse> invitationRecoveryPin(String email) {
        InvitationRecoveryPinPayload invitationRecoveryPinPayload = new InvitationRecoveryPinPayload();
        // A random reqId is added to email.
        invitationRecoveryPinPayload.reqId = UUID.randomUUID().toString();
        invitationRecoveryPinPayload.email = email;
        return getService(AccountService.class).invitationRecoveryPin(getUID(), invitationRecoveryPinPayload);
    }


    private Observable<GetV2OrgTreeInfoResp> getV2OrgTreeInfo(String org_id) {
        GetV2OrgTreeInfoPayload payload = new GetV2OrgTreeInfoPayload();
        // A fresh GetV2OrgTreeInfoPayload is posted under the id from getUID().
        return getService(AccountService.class).getV2OrgTreeInfo(getUID(), payload);
    }

    private Observable<GetSubTreesResp> getSubTrees(int tree_id, int my_node_id) {
        GetSubTreesPayload payload = new GetSubTreesPayload();
        // tree_id and my_node_id are copied as given.
        payload.tree_id = tree_id;
        payload.my_node_id = my_node_id;
        return getService(AccountService.class).getSubTrees(getUID(), payload);
    }

    private Observable<GetSubTotalResp> getSubTotal(int tree_id, int my_node_id) {
        GetSubTotalPayload payload = new GetSubTotalPayload();
        // Same two fields as getSubTrees, sent to the sub_total endpoint.
        payload.tree_id = tree_id;
        payload.my_node_id = my_node_id;
        return getService(AccountService.class).getSubTotal(getUID(), payload);
    }

    private Observable<GetV2OrgTransactionsResp> getV2OrgTransactions(int start_at, int end_at, boolean list_detail) {
        GetV2OrgTransactionsPayload payload = new GetV2OrgTransactionsPayload();
        // The time bounds and detail flag are copied as given.
        payload.start_at = start_at;
        payload.end_at = end_at;
        payload.list_detail = list_detail;
        return getService(AccountService.class).getV2OrgTransactions(getUID(), payload);
    }


    private Observable<Account> getSelfAccount(String uid) {
        // GET api/accounts/{id} for the given uid.
        return getService(AccountService.class).getSelfAccount(uid);
    }

    private Observable<bramevio.trueme.cloud.ruby.model.Status> invite(String uid, String to_email) {
        // to_email is sent as the "email" form field.
        return getService(AccountService.class).invite(uid, to_email);
    }

    private Observable<ReceiveCreditResponse> receiveCreditResponse(String accountId, String credit_id, boolean accepted, String qrcode) {
        // The credit id, acceptance flag and qrcode are wrapped into one payload, and the account
        // id is sent beside it.
        return getService(AccountService.class).receiveCreditResponse(accountId, new ReceiveCreditResponsePayload(credit_id, accepted, qrcode));
    }

    private Observable<GetRR2InfoResp> getRR2Info() {
        // GET v1/role/{id}/rr2_info with a new request id.
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).getRR2Info(getUID(), requestId);
    }

    private Observable<GetQRCodeResp> getRR2QRCode(String rr2_uid, String type) {
        String requestId = UUID.randomUUID().toString();
        // rr2_uid and type are the payload fields sent with POST.
        GetQRCodePayload payload = new GetQRCodePayload();
        payload.rr2_uid = rr2_uid;
        payload.type = type;
        return getService(AccountService.class).getRR2QRCode(getUID(), requestId, payload);
    }

    private Observable<WebEntry[]> getWebLists(String id) {
        // id fills the path of api/accounts/{id}/webList.
        return getService(AccountService.class).getWebList(id);
    }

    private Observable<RechargeHistory[]> getRechargeHistory(String wallet_address) {
        // wallet_address fills the path id of the recharge history request.
        return getService(AccountService.class).getRechargeHistory(wallet_address);
    }

    private Observable<GetStringTableResponse> getStringTable(String deploy_stage) {
        String requestId = UUID.randomUUID().toString();
        GetStringTablePayload getStringTablePayload = new GetStringTablePayload();
        getStringTablePayload.reqId = requestId;
        // App name and platform are fixed literals; only deploy_stage and lang vary.
        getStringTablePayload.app_name = "r2app";
        getStringTablePayload.deploy_stage = deploy_stage;
        getStringTablePayload.app_platform = "android";
        String localeTag = WalletUtils.getLocaleTag();
        // Maps the locale tag to the language the string table is requested in, ignoring case.
        // Example: "vi-VN" sends "vi", "zh-TW" sends "zh-TW", and any tag not listed, such as
        // "fr-FR", falls back to "en".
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
        // A new reqId is made inline for each call.
        return getService(AccountService.class).getVipInvitationList(getUID(), UUID.randomUUID().toString());
    }

    private Observable<GetVipAccounts> getVipAccounts() {
        // Same request shape as getVipInvitationList on a different path.
        return getService(AccountService.class).getVipAccounts(getUID(), UUID.randomUUID().toString());
    }

    private Observable<D2CommodityQRCode> performCommodityQRCode(int commodity_list_id, int quantities) {
        D2CommodityQRCode d2CommodityQRCode = new D2CommodityQRCode();
        // The same class serves as request and response; only the list id and quantities are set.
        d2CommodityQRCode.commodity_list_id = commodity_list_id;
        d2CommodityQRCode.quantities = quantities;
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).performCommodityQRCode(getUID(), d2CommodityQRCode, requestId);
    }

    private Observable<CreateQRCode> r2D2TokenTransferByCreateQRCode(String accountId, String notes_2fa, MelreZaBalanceCounts credits, String fromAddress, int expiration_sec, String coin_display_name) {
        R2D2TokenTransferByCreateQRCodePayload payload = new R2D2TokenTransferByCreateQRCodePayload();
        payload.credits = credits;
        payload.fromAddress = fromAddress;
        payload.notes_2fa = notes_2fa;
        payload.coin_display_name = coin_display_name;
        // The start time is sent as text; reqId is random per call.
        String oobeStartTime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        String requestId = UUID.randomUUID().toString();
        // accountId goes to the service separately from the payload, followed by the start time and
        // the request id.
        return getService(AccountService.class).r2D2TokenTransferByCreateQRCode(accountId, payload, oobeStartTime, requestId);
    }

    private Observable<R2D2TokenReceiveByQRCodeResp> r2D2TokenReceiveByQRCode(String accountId, UploadQRCode uploadQRCode) {
        // Narrowed to int here, unlike the text form used by the transfer helpers.
        int oobeStartTime = (int) SharedPrefManager.getInstance().loadReOobeStartTime();
        // This call sends no request id. accountId, the int start time and the uploaded code are its
        // only arguments.
        return getService(AccountService.class).r2D2TokenReceiveByQRCode(accountId, oobeStartTime, uploadQRCode);
    }


    private Observable<GetStoreTxCommentResp> getStoreTxComment(String tx_id, String comment_key) {
        // comment_key is sent as the "comment_id" query value.
        return getService(AccountService.class).getStoreTxComment(getUID(), tx_id, comment_key);
    }

    private Observable<SelfRedeemTicketResp> redeemQRCodeToSelfTicket(String qrcode) {
        SelfRedeemTicketPayload payload = new SelfRedeemTicketPayload();
        // qrcode is the only payload field.
        payload.qrcode = qrcode;
        return getService(AccountService.class).redeemQRCodeToSelfTicket(getUID(), payload);
    }

    private Observable<S3P2PListAllResp> getS3p2pFileList(String domain, String group_id, boolean private_only, String email) {
        S3P2PListAllPayload payload = new S3P2PListAllPayload();
        // The four fields are copied as given.
        payload.domain = domain;
        payload.group_id = group_id;
        payload.private_only = private_only;
        payload.email = email;
        return getService(AccountService.class).getS3p2pFileList(getUID(), payload);
    }

    private Observable<GetSecretTuplesResp> getSecretTuples(List<GetSecretTuplesFileItem> fileItems) {
        GetSecretTuplesPayload payload = new GetSecretTuplesPayload();
        // The array and totalFiles are both taken from the same list, so they always agree.
        payload.files = fileItems.toArray(new GetSecretTuplesFileItem[fileItems.size()]);
        payload.totalFiles = fileItems.size();
        return getService(AccountService.class).getSecretTuples(getUID(), payload);
    }

    private Observable<LinkToParentX3FileResp> linkToParentX3File(String p2p_file_name, String file_sha) {
        // file_sha and p2p_file_name are copied as given.
        LinkToParentX3FilePayload payload = new LinkToParentX3FilePayload();
        payload.file_sha = file_sha;
        payload.p2p_file_name = p2p_file_name;
        return getService(AccountService.class).linkToParentX3File(getUID(), payload);
    }

    private Observable<GetStoreNotificationAccountsResp> getStoreNotificationAccounts(int store_id, String store_name) {
        String requestId = UUID.randomUUID().toString();
        GetStoreNotificationAccountsPayload payload = new GetStoreNotificationAccountsPayload();
        // store_id and store_name are copied as given; a random reqId goes in the query.
        payload.store_id = store_id;
        payload.store_name = store_name;
        return getService(AccountService.class).getStoreNotificationAccounts(getUID(), payload, requestId);
    }

    private Observable<GetR2WalletHistoryResp> getR2WalletHistory(int started_at, int ended_at, int offset, boolean ascending, String type) {
        GetR2WalletHistoryPayload payload = new GetR2WalletHistoryPayload();
        payload.reqId = UUID.randomUUID().toString();
        // All paging and range fields come from the caller; reqId is random.
        payload.started_at = started_at;
        payload.ascending = ascending;
        payload.offset = offset;
        payload.type = type;
        payload.ended_at = ended_at;
        // Scope the history to the owner's USDT TRC20 wallet when one is stored
        HDWalletInfo hdWalletInfo = WalletUtils.loadWalletInfo();
        // Without stored wallet info, wallet_address and wallet_id stay unset and the request is
        // still sent.
        if (hdWalletInfo != null) {
            payload.wallet_address = hdWalletInfo.getOwner_USDT_Trc20_Address();
            payload.wallet_id = hdWalletInfo.getOwner_USDT_Trc20_WalletId();
        }
        return getService(AccountService.class).getR2WalletHistory(getUID(), payload);
    }

    private Observable<RedeemR2CommodityTicketResp> redeemR2CommodityTicket(int commodity_list_id, int counts, String[] deliver_address, String[] phone_numbers, String receiver_name) {
        // Delivery details go in a nested object rather than at the top level of the payload.
        RedeemR2CommodityTicketPayload.Logistic_info logistic_info = new RedeemR2CommodityTicketPayload.Logistic_info();
        logistic_info.deliver_address = deliver_address;
        logistic_info.phone_numbers = phone_numbers;
        logistic_info.receiver_name = receiver_name;

        RedeemR2CommodityTicketPayload payload = new RedeemR2CommodityTicketPayload();
        payload.commodity_list_id = commodity_list_id;
        payload.counts = counts;
        payload.logistic_info = logistic_info;
        String requestId = UUID.randomUUID().toString();
        // This is the POST start step; redeemConfirmR2CommodityTicket sends the PUT confirm step.
        return getService(AccountService.class).redeemStartR2CommodityTicket(getUID(), payload, requestId);
    }

    private Observable<RedeemR2CommodityTicketResp> redeemConfirmR2CommodityTicket(String transaction_id, boolean confirmed) {
        // Only transaction_id and, for a refusal, the action are set.
        RedeemConfirmR2CommodityTicketPayload payload = new RedeemConfirmR2CommodityTicketPayload();
        payload.transaction_id = transaction_id;
        // An unconfirmed redemption is sent as a cancellation
        if (!confirmed) {
            payload.action = "cancel";
        }
        // A random reqId is sent as a query value.
        String requestId = UUID.randomUUID().toString();
        return getService(AccountService.class).redeemConfirmR2CommodityTicket(getUID(), payload, requestId);
    }

    private Observable<GetR2WalletBalanceResp> getR2WalletBalance() {
        String requestId = UUID.randomUUID().toString();
        // GET with a new request id.
        return getService(AccountService.class).getR2WalletBalance(getUID(), requestId);
    }

    private Observable<GetStoreResponse> getRR2R2MelreZaStores(String rr2_uid) {
        GetStorePayload payload = new GetStorePayload();
        // The payload carries only reqId; rr2_uid travels as a query value.
        payload.reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).getRR2R2MelreZaStores(getUID(), payload, rr2_uid);
    }




    private Observable<bramevio.trueme.cloud.ruby.model.Status> removeUserKey(String uid, String dataKey) {
        // dataKey is sent as the "key" form field.
        return getService(AccountService.class).removeUserKey(uid, dataKey);
    }

    private Observable<SetAccountAvatarIndexResp> setAccountAvatarIndex(int index) {
        // avatar_idx and a random reqId are the payload fields.
        SetAccountAvatarIndexPayload req = new SetAccountAvatarIndexPayload();
        req.reqId = UUID.randomUUID().toString();
        req.avatar_idx = index;
        return getService(AccountService.class).setAccountAvatarIndex(getUID(), req);
    }

    private Observable<SetAvatarResp> setAvatar(String base64Avatar) {
        // base64Avatar is sent as the "file_name" query value.
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).setAvatar(getUID(), base64Avatar, reqId);
    }

    private Observable<ShareFilesToResp> shareFilesTo(List<ShareFile> files) {
        ShareFilesToPayload req = new ShareFilesToPayload();
        // The sign-up contact supplies the email whose domain becomes sourceDomain.
        ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
        if (contact != null) {
            // The domain is taken from the stored email through WalletUtils.
            String email = contact.getEmail();
            req.shareFiles = files.toArray(new ShareFile[files.size()]);
            req.sourceDomain = WalletUtils.getDomainFromEmail(email);
        }
        return getService(AccountService.class).shareFilesTo(getUID(), req);
    }

    private Observable<TransferCreditResponse> transferCredit(String sender, long amount, long fee, String receiver) {
        // amount, fee and receiver go through the TransferCreditPayload constructor.
        return getService(AccountService.class).transferCredit(sender
                , new TransferCreditPayload(amount, fee, receiver));
    }

    private Observable<Object> transferCreditReturn(String sender, String txId, String remark, String status) {
        // The four strings fill the query values in order.
        return getService(AccountService.class).transferCreditReturn(sender, txId, remark, status);
    }

    private Observable<R2PasswordResponse> setR2PortalPassword(String r2_portal, String origPassword) {
        // The two strings fill the path and the form field in order.
        return getService(AccountService.class).setR2PortalPassword(r2_portal, origPassword);
    }

    private Observable<SetUserInfoResp> setTwitterUserInfo(TwitterData req) {
        String reqId = UUID.randomUUID().toString();
        // The TwitterData object is sent unchanged as the body.
        return getService(AccountService.class).setTwitterUserInfo(getUID(), reqId, req);

    }

    private Observable<ShareRedeemURLResp> shareRedeemURL(String url_link) {
        ShareRedeemURL req = new ShareRedeemURL();
        // url_link is the only payload field.
        req.url_link = url_link;
        return getService(AccountService.class).shareRedeemURL(getUID(), "2", req);
    }

    private Observable<SetPremiumTicketNoticeResp> setPremiumTicketNotice(boolean confirm) {
        SetPremiumTicketNoticePayload req = new SetPremiumTicketNoticePayload();
        // confirm and a random reqId are the payload fields.
        req.reqId = UUID.randomUUID().toString();
        req.confirm = confirm;
        return getService(AccountService.class).setPremiumTicketNotice(getUID(), req);
    }

    private Observable<SetPremiumTicketPolicyResp> setPremiumTicketPolicy(String policy) {
        SetPremiumTicketPolicyPayload req = new SetPremiumTicketPolicyPayload();
        // policy and a random reqId are the payload fields.
        req.reqId = UUID.randomUUID().toString();
        req.policy = policy;
        return getService(AccountService.class).setPremiumTicketPolicy(getUID(), req);
    }

    private Observable<RedeemR2PremiumTicketResp> redeemR2PremiumTicket(RedeemR2PremiumTicketPayload req) {
        new RedeemR2PremiumTicketPayload();
        // The caller's payload object is changed in place by this write.
        req.reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).redeemR2PremiumTicket(getUID(), req);
    }

    private Observable<CreateRedeemQRCodeResp> redeemType2TicketQrcode(String rr2_uid, int counts, String type, String sub_type) {
        CreateRedeemQRCode req = new CreateRedeemQRCode();
        // Same fixed category literal as createRedeemURL.
        req.category = "R2 Premium";
        req.counts = counts;
        req.type = type;
        req.sub_type = sub_type;
        req.rr2_uid = rr2_uid;
        return getService(AccountService.class).redeemType2TicketQrcode(getUID(), req);
    }

    private Observable<TransferR2PremiumCancelResp> transferR2PremiumTicketCancel(String txid) {
        TransferR2PremiumCancelPayload req = new TransferR2PremiumCancelPayload();
        // transaction_id is the only payload field.
        req.transaction_id = txid;
        return getService(AccountService.class).transferR2PremiumTicketCancel(getUID(), req);
    }

    private Observable<TransferPremiumTicketConfirmResp> transferR2PremiumTicketConfirm(String transaction_id, String confirmation, boolean detailed) {
        TransferPremiumTicketConfirmPayload req = new TransferPremiumTicketConfirmPayload();
        // A random reqId is added to the confirmation, detail flag and transaction id.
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
        // String.valueOf always sends "true" or "false", so tag_x3 is never left unset here.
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
        // Same tag_x3 rule as transferR2PremiumTicket.
        req.tag_x3 = String.valueOf(x3);
        return getService(AccountService.class).transferR2PremiumTicketQrcode(getUID(), req);
    }

    private Observable<TransferPremiumTicketQrcodeReceiveResp> transferR2PremiumTicketQrcodeReceive(String type, String subtype, String rr2_uid, String signature, String transfer) {
        TransferPremiumTicketQrcodeReceivePayload req = new TransferPremiumTicketQrcodeReceivePayload();
        // The five fields are copied without checks.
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
        // Skipping empty values keeps the payload field at its default rather than writing an
        // empty string.
        if (!TextUtils.isEmpty(origin_email)) {
            req.origin_email = origin_email;
        }
        req.new_email = new_email;
        return getService(AccountService.class).replaceVipAccount(getUID(), req);
    }

    private Observable<SendPushToOOBEAccountResponse> sendPushToOOBEAccount() {
        SendPushToOOBEAccountPayload req = new SendPushToOOBEAccountPayload();
        // reqId is the only payload field.
        req.reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).sendPushToOOBEAccount(getUID(), req);
    }

    private Observable<PinEulaResponse> setPinEulaNotice(boolean accept) {
        PinEulaPayload req = new PinEulaPayload();
        req.reqId = UUID.randomUUID().toString();
        // flag holds the caller's boolean.
        req.flag = accept;
        return getService(AccountService.class).setPinEulaNotice(getUID(), req);
    }

    private Observable<DeleteR2AccountResp> requestDeleteR9UserTokenAccount() {
        String reqId = UUID.randomUUID().toString();
        DeleteR2AccountPayload req = new DeleteR2AccountPayload();
        // The stored sign-up user token is sent without a password.
        req.r9_usertoken = SharedPrefManager.getInstance().loadSignUpContactUserToken();
        return getService(AccountService.class).requestDeleteR9UserTokenAccount(getUID(), reqId, req);
    }

    private Observable<ScanQRCodeToRedeemTicketResp> scanQRCodeToRedeemTicket(String qrcode) {
        ScanQRCodeToRedeemTicketPayload req = new ScanQRCodeToRedeemTicketPayload();
        // qrcode is the only payload field.
        req.qrcode = qrcode;
        return getService(AccountService.class).scanQRCodeToRedeemTicket(getUID(), req);
    }

    private Observable<ScanToCreateAccountResp> scanToCreateAccount(String qrcode, String pin_code, String type) {
        // The request id goes in the query; there is no account path id.
        String reqId = UUID.randomUUID().toString();
        ScanToCreateAccountPayload req = new ScanToCreateAccountPayload();
        req.pin_code = pin_code;
        req.type = type;
        req.qrcode = qrcode;
        return getService(AccountService.class).scanToCreateAccount(reqId, req);
    }

    private Observable<ScanToSubscribeRR2Resp> scanToSubscribeRR2(String qrcode, String rr2_uid, String type) {
        String reqId = UUID.randomUUID().toString();
        Context context = ApplicationContextHelper.getInstance().getContext();
        ScanToSubscribeRR2Payload req = new ScanToSubscribeRR2Payload();
        req.rr2_uid = rr2_uid;
        req.type = type;
        req.qrcode = qrcode;
        // App type and platform are fixed literals; the app version comes from WalletUtils.
        req.app_type = "P2P";
        req.app_version = WalletUtils.getAppVersionName();
        req.platform = "android";
        // The device's ANDROID_ID read through the application context.
        req.device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return getService(AccountService.class).scanToSubscribeRR2(getUID(), reqId, req);
    }

    private Observable<TransferR2CommodityTicketResp> transferR2CommodityTicket(int list_id, int counts, String email) {
        TransferR2CommodityTicketPayload req = new TransferR2CommodityTicketPayload();
        // list_id, counts and email map to commodity_list_id, counts and receiverEmail.
        req.commodity_list_id = list_id;
        req.counts = counts;
        req.receiverEmail = email;
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2CommodityTicket(getUID(), req, reqId);
    }

    private Observable<TransferR2CommodityTicketConfirmResp> transferR2CommodityTicketConfirm(int list_id, String txid) {
        TransferR2CommodityTicketConfirmPayload req = new TransferR2CommodityTicketConfirmPayload();
        // list_id and txid map to commodity_list_id and transaction_id.
        req.commodity_list_id = list_id;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2CommodityTicketConfirm(getUID(), req, reqId);
    }

    private Observable<TransferR2SwapNFTResp> transferR2SwapNFT(boolean x3, String rr2_uid, int counts, String type, String sub_type, String layer2, String receiver, int list_id, MelreZaBalanceCounts price, String receiverEmail) {
        TransferR2SwapNFTPayload req = new TransferR2SwapNFTPayload();
        R2SwapNFTContent list = new R2SwapNFTContent();
        // All swap details go into one R2SwapNFTContent entry.
        list.commodity_list_id = list_id;
        list.counts = counts;
        list.receiverEmail = receiverEmail;
        list.layer2 = layer2;
        list.ticket_receiver_address = receiver;
        list.swap_price = price;
        list.r2premium_type = type;
        list.r2premium_sub_type = sub_type;
        // tag_x3 is written only for true, as the text "true".
        if (x3) {
            list.tag_x3 = Boolean.TRUE.toString();
        }
        // rr2_uid is set only when non-empty.
        if (!TextUtils.isEmpty(rr2_uid)) {
            list.rr2_uid = rr2_uid;
        }
        // The category literal is added only when a type is given. Example: type "" leaves
        // r2premium_category unset.
        if (!TextUtils.isEmpty(type)) {
            list.r2premium_category = "R2 Premium";
        }
        // The list always holds exactly one entry.
        req.list = new R2SwapNFTContent[]{list};
        Gson gson = new Gson();
        // Parses the stored wallet JSON from getMelreZaInfo; Gson returns null for null input,
        // which leaves the sender address unset.
        HDWalletInfo wallet = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (wallet != null) {
            req.ticket_sender_address = wallet.getOwner_USDT_Trc20_Address();
        }
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2SwapNFT(getUID(), req, reqId, reoobetime);
    }

    private Observable<R2TZSwapStartV2Resp> transferR2SwapNFTV2(SwapV2Detail sender, SwapV2Detail receiver) {
        R2TZSwapStartV2Payload req = new R2TZSwapStartV2Payload();
        // The same start time is sent twice: as a number in the payload and as text in the query.
        req.r2appRebootTime = SharedPrefManager.getInstance().loadReOobeStartTime();
        req.source = sender;
        req.dest = receiver;
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        String reqId = UUID.randomUUID().toString();
        return getService(AccountService.class).transferR2SwapNFTV2(getUID(), req, reqId, reoobetime);
    }

    private Observable<TransferR2SwapNFTConfirmResp> transferR2SwapNFTConfirm(int list_id, String txid) {
        TransferR2SwapNFTConfirmPayload req = new TransferR2SwapNFTConfirmPayload();
        // list_id and txid map to commodity_list_id and transaction_id.
        req.commodity_list_id = list_id;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTConfirm(getUID(), req, reqId, reoobetime);
    }

    private Observable<R2TZSwapReceiverConfirmV2Resp> transferR2SwapNFTConfirmV2(String http_hdwallet_token, String txid) {
        R2TZSwapReceiverConfirmV2Payload req = new R2TZSwapReceiverConfirmV2Payload();
        // The token and transaction id are the payload fields.
        req.http_hdwallet_token = http_hdwallet_token;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTConfirmV2(getUID(), req, reqId, reoobetime);
    }

    private Observable<TransferR2SwapNFTCancelResp> transferR2SwapNFTCancel(String extra, String txid) {
        TransferR2SwapNFTCancelPayload req = new TransferR2SwapNFTCancelPayload();
        // extra carries the wrapper's httpHdwalletToken.
        req.extra = extra;
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTCancel(getUID(), req, reqId, reoobetime);
    }

    private Observable<R2TZSwapCancelV2Resp> transferR2SwapNFTCancelV2(String txid) {
        R2TZSwapCancelV2Payload req = new R2TZSwapCancelV2Payload();
        // transaction_id is the only payload field.
        req.transaction_id = txid;
        String reqId = UUID.randomUUID().toString();
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());
        return getService(AccountService.class).transferR2SwapNFTCancelV2(getUID(), req, reqId, reoobetime);
    }




    private Observable<UnSubscribeRR2Resp> unSubscribeRR2(String isolationId) {
        String reqId = UUID.randomUUID().toString();

        UnSubscribeRR2Payload payload = new UnSubscribeRR2Payload();
        // isolationId is sent as rr2_uid in the body.
        payload.rr2_uid = isolationId;
        return getService(AccountService.class).unSubscribeRR2(getUID(), payload, reqId);
    }

    private Observable<UploadBulletinResp> uploadBulletin(
            boolean burn_it, String content, String subject, String rr2Uid) {
        String reqId = UUID.randomUUID().toString();

        UploadBulletinPayload uploadBulletinPayload = new UploadBulletinPayload();
        // content, subject and burn_it are the payload fields set here.
        uploadBulletinPayload.content = content;
        uploadBulletinPayload.subject = subject;
        uploadBulletinPayload.burn_it = burn_it;

        return getService(AccountService.class).uploadBulletin(getUID(), reqId, uploadBulletinPayload);
    }

    private Observable<UploadAvatarResp> uploadAvatar(File avatar) {
        String reqId = UUID.randomUUID().toString();

        // The part name "file" and the octet-stream type are what the upload endpoint receives;
        // the file name comes from File.getName().
        MultipartBody.Part file = MultipartBody.Part.createFormData("file", avatar.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), avatar));

        return getService(AccountService.class).uploadAvatar(getUID(), file, reqId);
    }

    private Observable<UpdateStoreNotificationAccountsResp> updateStoreNotificationAccounts(
            String[] accounts, int store_id, String store_name) {
        String reqId = UUID.randomUUID().toString();

        UpdateStoreNotificationAccountsPayload payload = new UpdateStoreNotificationAccountsPayload();
        // The three values are copied as given.
        payload.store_id = store_id;
        payload.store_name = store_name;
        payload.accounts = accounts;

        return getService(AccountService.class).updateStoreNotificationAccounts(getUID(), payload, reqId);

    }

    private Observable<UpdateRR2AliasResp> updateRR2Alias(String alias) {
        String reqId = UUID.randomUUID().toString();

        UpdateRR2AliasPayload payload = new UpdateRR2AliasPayload();
        // alias is the only payload field.
        payload.alias = alias;

        return getService(AccountService.class).updateRR2Alias(getUID(), reqId, getUID(), payload);
    }

    private Observable<UpdateLikesResp> updateLikes(
            boolean toggle, int iid, int bid, String rr2_uuid) {
        String reqId = UUID.randomUUID().toString();

        UpdateLikesPayload payload = new UpdateLikesPayload();
        // rr2_uuid, bulletin_id and iid identify the liked item; the nested LikeAction carries the
        // toggle and the fixed type "like".
        payload.rr2_uuid = rr2_uuid;
        payload.bulletin_id = bid;
        payload.iid = iid;
        LikeAction action = new LikeAction();
        action.toggle = toggle;
        action.type = "like";
        payload.action = action;

        return getService(AccountService.class).updateLikes(getUID(), reqId, payload);
    }


    private Observable<TransferR2TTokenResp> transferR2TToken(String fromAddress, String notes_2fa, MelreZaBalanceCounts counts, String receiveEmail, String coin_name, String type) {

        // The wallet JSON is parsed here as in transferR2SwapNFT.
        HDWalletInfo hdWalletinfo=new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        TransferR2TTokenPayload transferR2TTokenPayload = new TransferR2TTokenPayload();
        // reqId is random; the other six payload fields are copied from the arguments.
        transferR2TTokenPayload.reqId=UUID.randomUUID().toString();
        transferR2TTokenPayload.counts=counts;
        transferR2TTokenPayload.receiveEmail=receiveEmail;
        transferR2TTokenPayload.d2_wallet_coin_name=coin_name;
        transferR2TTokenPayload.type=type;
        transferR2TTokenPayload.notes_2fa=notes_2fa;
        transferR2TTokenPayload.fromAddress=fromAddress;

        // The start time is sent as text in the "reoobetime" query value.
        String reoobetime = String.valueOf(SharedPrefManager.getInstance().loadReOobeStartTime());

        return getService(AccountService.class).transferR2TToken(getUID(), transferR2TTokenPayload, reoobetime);

    }

    private Observable<TransferR2TTokenCancelResp> transferR2TTokenCancel(String transaction_id) {

        TransferR2TTokenCancelPayload transferR2TTokenCancelPayload = new TransferR2TTokenCancelPayload();
        // transaction_id is the only payload field.
        transferR2TTokenCancelPayload.transaction_id=transaction_id;
        return getService(AccountService.class).transferR2TTokenCancel(getUID(), transferR2TTokenCancelPayload);

    }

    private Observable<TransferR2TTokenConfirmResp> transferR2TTokenConfirm(String confirmation, String transaction_id) {

        TransferR2TTokenConfirmPayload transferR2TTokenConfirmPayload = new TransferR2TTokenConfirmPayload();
        // reqId, confirmation and transaction_id are the payload fields.
        transferR2TTokenConfirmPayload.reqId=UUID.randomUUID().toString();
        transferR2TTokenConfirmPayload.confirmation=confirmation;
        transferR2TTokenConfirmPayload.transaction_id=transaction_id;
        return getService(AccountService.class).transferR2TTokenConfirm(getUID(), transferR2TTokenConfirmPayload);

    }

    private Observable<TransferR2TTokenReturnResp> transferR2TTokenReturn(boolean detailed,String sender_email, String transaction_id) {

        TransferR2TTokenReturnPayload transferR2TTokenReturnPayload = new TransferR2TTokenReturnPayload();
        // reqId, sender_email, transaction_id and detailed are the payload fields.
        transferR2TTokenReturnPayload.reqId=UUID.randomUUID().toString();
        transferR2TTokenReturnPayload.sender_email=sender_email;
        transferR2TTokenReturnPayload.transaction_id=transaction_id;
        transferR2TTokenReturnPayload.detailed=detailed;
        return getService(AccountService.class).transferR2TTokenReturn(getUID(), transferR2TTokenReturnPayload);

    }

    private Observable<TransferScratchCardToR2PremiumTicketResp> transferScratchCardToR2PremiumTicket(TransferScratchCardToR2PremiumTicketPayload.Content content) {

        TransferScratchCardToR2PremiumTicketPayload transferScratchCardToR2PremiumTicketPayload=new TransferScratchCardToR2PremiumTicketPayload();

        // reqId is random; content is the caller's object.
        transferScratchCardToR2PremiumTicketPayload.reqId=UUID.randomUUID().toString();

        transferScratchCardToR2PremiumTicketPayload.content= content;
        return getService(AccountService.class).transferScratchCardToR2PremiumTicket(getUID(), transferScratchCardToR2PremiumTicketPayload);

    }


    private Observable<UpdateQuotaResp> updateQuota(int treeId, Quota quota) {
        // The single quota is wrapped in a one-element array.
        Quota[] quotas = {quota};
        UpdateQuotaPayload payload = new UpdateQuotaPayload();

        payload.treeId = treeId;
        payload.quotas = quotas;
        return getService(AccountService.class).updateQuota(getUID(), payload);
    }

    private Observable<UpdateGroupResp> updateGroup(String groupid, String name,String[] members) {

        UpdateGroupPayload updateGroupPayload = new UpdateGroupPayload();

        // groupid, name and members are copied as given.
        updateGroupPayload.groupId=groupid;
        updateGroupPayload.groupName=name;
        updateGroupPayload.members=members;
        // creatorEmail is set only when a sign-up contact is stored.
        ContactShortcut creatorContact=SharedPrefManager.getInstance().loadSignUpContact();
        if(creatorContact!=null) {
            updateGroupPayload.creatorEmail = creatorContact.getEmail();
        }

        return getService(AccountService.class).updateGroup(getUID(), updateGroupPayload);
    }

    private Observable<UpdateConCallChannelResponse> updateConCallChannel(
            String channelId, long time, String name, String state, String[] members) {
        // The payload is built from getUID() and the four values; channelId fills the path.
        UpdateConCallChannelPayload payload = new UpdateConCallChannelPayload(getUID(), time, name, state, members);
        return getService(AccountService.class).updateConCallChannel(channelId, payload);
    }

    private Observable<UpdateDecryptOutResp> updateDecryptOut(String fileHash, boolean decryptOut) {

        // Builds one file entry whose condition holds fileHash, then wraps it in a one-element
        // array through an ArrayList.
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

        // Same structure as updateDecryptOut, with removeCopy as the flag.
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
        // The type "r2d2" is fixed; id, store and counts come from the caller.
        updateStoreNamePayload.reqId = UUID.randomUUID().toString();
        updateStoreNamePayload.type = "r2d2";
        updateStoreNamePayload.counts = counts;
        updateStoreNamePayload.store = store;
        updateStoreNamePayload.id = id;

        return getService(AccountService.class).updateStoreName(getUID(), updateStoreNamePayload);
    }

    private Observable<Object> uploadQRCodeDataWithSignature(String userId, UploadQRCode uploadQRCode) {
        // userId fills the path; the QR data is the body.
        return getService(AccountService.class).uploadQRCodeDataWithSignature(userId, uploadQRCode);
    }

    void updateUserKeys(String publicKey, String key,
                        final Callback.DefaultCallback<UpdateUserKeysResponse> callback) {

        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        // The id from getUID(), publicKey and key become the "content" and "signature" form fields
        // of the keys_v3 PUT. The seven-string overload posts to the older api/accounts/{id}/keys
        // instead.
        Observable<UpdateUserKeysResponse> observable = updateUserKeys(getUID(), publicKey, key);

        observable.subscribeOn(subscribeScheduler) //
                .observeOn(observeScheduler)
                .subscribe(new Action1<UpdateUserKeysResponse>() {
                    @Override
                    public void call(UpdateUserKeysResponse response) {
                        if (callback != null) {
                            DebugLog.logInfo(TAG, "[RestApi] Update user keys success.");
                            callback.onSucceeded(response);
                        }
                    }
                }, getOnErrorHandler("Update user keys", callback));
    }

    private Observable<UpdateUserKeysStatus> updateUserKeys(
            String id, String userKey, String priKey, String salt, String token, String reOobeToken, String termsOfService) {
        // The seven strings map in order to the path id and the six form fields name, pub, data,
        // sname, spub and sdata.
        return getService(AccountService.class).updateUserKeys(id, userKey, priKey, salt, token, reOobeToken, termsOfService);
    }

    private Observable<AccessToken> login(String email, String password, String realm, String ttl) {
        // email, password, realm and ttl fill the form fields uid, cid, kid and challengeResponse
        // in that order.
        return getService(AccountService.class).login(email, password, realm, ttl);
    }

    private Observable<UpdateUserKeysResponse> updateUserKeys(
            String id, String userKey, String termsOfService) {
        // userKey is sent as "content" and termsOfService as "signature".
        return getService(AccountService.class).updateUserKeys(id, userKey, termsOfService);
    }

    private Observable<bramevio.trueme.cloud.ruby.model.Status> updateRegisterUserTokenCompleteStatusToServer(
            String uid, String userToken) {
        // userToken is sent as the "userToken" form field.
        return getService(AccountService.class).updateRegisterUserTokenCompleteStatusToServer(uid, userToken);
    }

    @SuppressWarnings ("SameParameterValue")
    private Observable<bramevio.trueme.cloud.ruby.model.Status> setAppInfo(String uid, String appVersionId, String appPlatform) {
        // The three strings map to the path id and the form fields app_version and app_platform.
        return getService(AccountService.class).setAppInfo(uid, appVersionId, appPlatform);
    }

    private Observable<R9SupporterCreditTransferResponse> processSupporterCreditTransfer(
            String uid, String reqId, String supporterId) {
        R9SupporterCreditTransferPayload payload = new R9SupporterCreditTransferPayload();
        // reqId comes from the wrapper, so the id is fixed before this helper runs.
        payload.reqId = reqId;
        payload.supporterId = supporterId;
        return getService(AccountService.class).processSupporterCreditTransfer(uid, payload);
    }

    /**
     * The from, to and count values are passed to the service unchanged. This method adds no
     * paging logic.
     */
    private Observable<PhoneCallHistory[]> getPhoneCall(String uid, long from, long to, long count) {
        // Passes the uid and the three numbers to the GET phonecall endpoint.
        return getService(AccountService.class).getPhoneCall(uid, from, to, count);
    }


    /**
     * Ensures an access token exists before mCallback is told to continue. doInBackground either
     * reports success at once or runs the challenge login and waits for it; the outcome goes
     * through callback(), which runs mCallback on the main thread at most once.
     */
    private class loginTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Receives the single outcome, through callback() on the main thread, except in the bypass
         * path of doInBackground.
         */
        Callback.LoginReadyCallback mCallback;
        /**
         * Sent as the "uid" query value of the challenge request and as the account in the login
         * call.
         */
        String mUid;
        /**
         * true forces a new login even when getAccessToken() already returns a token.
         */
        boolean mbNeedLogin;
        /**
         * Read and written only inside the Runnable posted to the main looper, so every access
         * happens on one thread and needs no lock.
         */
        boolean mbReported; // set by the first outcome reported; a later one (a chain ending after the timeout) is dropped
        loginTask(boolean bNeedLogin, String uid, Callback.LoginReadyCallback cb)
        {
            // The fields are set once here and not changed afterwards.
            mCallback = cb;
            mUid = uid;
            mbNeedLogin = bNeedLogin;
        }

        /**
         * Posts the outcome to the main thread, and a null error means success. It can be called
         * from the login chain, after the timeout and after an interrupt.
         */
        void callback(final RestfulError error)
        {
            // Uses the main Looper, so mCallback runs on the main thread whatever thread calls
            // this method.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {

                                     // A second call, such as a chain finishing after the timeout
                                     // was reported, returns here without reaching mCallback.
                                     if (mbReported)
                                     {
                                         return;
                                     }
                                     mbReported = true;
                                     if (error == null)
                                     {
                                         mCallback.onSucceeded();
                                     }
                                     else
                                     {
                                         mCallback.onFailed(error);
                                     }
                                 }
                             }
            );
        }

        /**
         * Runs the challenge login: fetch a challenge for uid, sign it with the active key, send
         * the signature, then store the token and expiry. Every failure along the way ends in
         * callback.onFailed.
         */
        void processLogin(final String uid, final Callback.LoginReadyCallback callback)
        {
            getLoginRequest(uid, new Callback.DefaultCallback<RequestLoginResponse>()
            {
                @Override
                public void onFailed(RestfulError error)
                {
                    callback.onFailed(error);
                }

                @Override
                public void onSucceeded(RequestLoginResponse res)
                {
                    // The challenge text from the server is what the key signs.
                    String strDataSignPlainData = res.challenge;

                    android.os.Bundle bpack = new android.os.Bundle();

                    // The raw challenge bytes, in the platform's default charset, go under the
                    // plain-data key.
                    bpack.putByteArray("DATA_SIGN_PLAN_DATA", strDataSignPlainData.getBytes()   );

                    try
                    {
                        // SHA-256 always gives a 32-byte digest, stored under the digest key next
                        // to the plain data.
                        java.security.MessageDigest digest256 = MessageDigest.getInstance("SHA-256");
                        digest256.update(strDataSignPlainData.getBytes());

                        bpack.putByteArray("DATA_SIGN_DIGEST_DATA", digest256.digest() );
                    }
                    catch (Exception ex )
                    {
                        // If hashing throws, only the error is logged, and the bundle goes to the
                        // signer without a digest entry.
                        AppLogger.logError(TAG, "receiveApproveReply, exception: " + ex.toString() );
                    }


                    // Asks the active key proxy from IxKeyManager for an ECDSA signature over the
                    // bundle; the result arrives in onECDSASignatureReady.
                    IxKeyManager.getInstance().getActiveKeyProxy()
                            .getECCryptoProvider().processCryptoData("TAG_ECDSA_SIGN", bpack, new ECCryptoCallback() {

                        @Override
                        public void onPublicKeyReady(int resultCode, byte[] publickey) {
                        }

                        @Override
                        public void onECDSASignatureReady(int resultCode, byte[] signature) {
                            // resultCode 0 means a signature was produced; any other code ends the
                            // login with a sign-failure error.
                            if (resultCode == 0) {

                                // The raw signature is converted to DER form; a null result ends
                                // the login with a conversion error.
                                byte[] derSig = Signature.convertToDER(signature);
                                if (derSig == null)
                                {
                                    AppLogger.logError(TAG, "convertToDER failed");
                                    callback.onFailed(new RestfulError("lazyLogin() : signature convert failed"));
                                    return;
                                }
                                // The DER bytes are hex-encoded, and this text becomes the
                                // challengeResponse form field.
                                String strSig = DataUtil.bytesToHexString(derSig);
                                AppLogger.logDebugIfEnabled(TAG, "signature returned ="+ strSig);

                                // Sends the uid, the challenge id res.id, an empty kid and the hex
                                // signature to the login step.
                                login(uid, res.id, "",  strSig, new Callback.AccountLoginCallback() {

                                    @Override
                                    public void onFailed(RestfulError error) {
                                        callback.onFailed(error);
                                    }

                                    @Override
                                    public void onSucceeded(AccessToken res) {

                                        AppLogger.logDebugIfEnabled(TAG, "AccessToken received");
                                        // The token is stored again here, after the login step has
                                        // already stored it on this instance and the RubyCloudApi
                                        // singleton.
                                        setAccessToken(res);

                                        Context con = ApplicationContextHelper.getInstance().getContext();

                                        // updated user's expired date
                                        ExpiredTimeInfo accountInfo = SharedPrefManager.getInstance(con)
                                                .loadAccountExpiredDate();

                                        // The licence expiry from the token replaces the stored
                                        // expiry time.
                                        long strTime = res.licenseExpiry;
                                        accountInfo.setExpireTime( strTime );

                                        // The updated record is saved only when a context is
                                        // available.
                                        if ( con != null )
                                        {
                                            SharedPrefManager.getInstance(con).
                                                    saveAccountExpiredDate(accountInfo);
                                        }


                                        // Reported only after the token and expiry are stored.
                                        callback.onSucceeded();
                                    }

                                } );

                            } else {
                                // A non-zero result code from the key ends the chain as a signing
                                // failure.
                                AppLogger.logError(TAG, "lazyLogin() : signature sign failed" );
                                callback.onFailed(new RestfulError("lazyLogin() : signature sign failed"));
                                        }
                                    }

                        @Override
                        public void onECDHSharedSecretReady(int i, byte[] bytes, byte[] bytes1) {

                        }

                        @Override
                        public void onECDSAVerify(int i, boolean b) {

                        }

                    }   );


                }

            });

        }
        /**
         * Runs on the executor thread, one task at a time. The return value is not used by
         * onPostExecute.
         */
        @Override
        protected String doInBackground(Void... Void) {

            AppLogger.logInfo(TAG, "processLogin mbNeedLogin: " + mbNeedLogin );
            // Logs in when forced or when no access token is held; otherwise takes the bypass
            // branch.
            if ( mbNeedLogin || ( getAccessToken() == null ) )
            {
                try {
                    // Counted down by either outcome of the login chain, so await returns as soon
                    // as one outcome exists.
                    final CountDownLatch signal = new CountDownLatch(1);

                    processLogin(mUid, new Callback.LoginReadyCallback() {

                        @Override
                        public void onFailed(RestfulError error) {
                            loginTask.this.callback(error);
                            signal.countDown();
                        }

                        @Override
                        public void onSucceeded() {
                            loginTask.this.callback(null);
                            AppLogger.logInfo(TAG, "processLogin finish");
                            signal.countDown();
                        }

                    });
                    // Waits at most 15 seconds; a true result means the chain reported within that
                    // time.
                    if (signal.await(15, TimeUnit.SECONDS) ) {
                        AppLogger.logInfo(TAG, "loginTask finish");
                    }
                    else
                    {
                        AppLogger.logError(TAG, "login task timeout");
                        // The timeout is reported through callback(), so a result that arrives
                        // later is dropped by the mbReported guard.
                        callback(new RestfulError("timeout"));
                    }

                }
                catch (InterruptedException ex)
                {
                    ex.printStackTrace();
                    // An interrupt is reported as a failure with the text "Interrupted".
                    callback(new RestfulError("Interrupted"));
                }
            }
            else
            {
                AppLogger.logInfo(TAG, "loginTask bypass");
                // Calls mCallback directly on this background thread, not through callback(), and
                // leaves mbReported unchanged.
                mCallback.onSucceeded();
            }


            // The empty string only completes the AsyncTask; onPostExecute only logs.
            return "";

        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String Void) {
            // Runs on the main thread after doInBackground returns; on the login path that happens
            // only after the wait ends.
            AppLogger.logInfo(TAG, "login task done");
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Redeems a recharge code for the current account.
     */
    void recharge(String code, final Callback.DefaultCallback<RechargeResponse> callback) {
        // Calls the service directly without a private helper: the id from getUID() fills the path
        // and code is sent as the form field "code".
        Scheduler immediate = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        getService(AccountService.class).recharge(getUID(), code).subscribeOn(immediate).observeOn(mainThread).subscribe(new Action1<RechargeResponse>() {
            @Override
            public void call(RechargeResponse resp) {
                Log.i(TAG, "[RestApi] recharge: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] recharge", callback));
    }

    /**
     * Asks for the credentials of a service key bound to the user's card; the answer is an array.
     */
    void getServiceCredential(String userToken, String serviceKey, String userKey, String seKey, String serviceName,
                              String serviceData, final Callback.DefaultCallback<ServiceCredential[]> callback) {
        // Posts the six strings as form fields to api/accounts/service-credential, which has no
        // account id in the path. The reply is an array, possibly with several entries.
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        getService(AccountService.class).getServiceCredential(userToken, serviceKey, userKey, seKey, serviceName, serviceData)
                .subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<ServiceCredential[]>() {
            @Override
            public void call(ServiceCredential[] resp) {
                Log.i(TAG, "[RestApi] getServiceCredential: success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] getServiceCredential", callback));
    }

    /**
     * Sends the user's answer (a confirm packet) to a 2FA approve request.
     */
    void secondAuthResponse(String authId, String response, final Callback.SecondAuthResponseCallback callback) {
        // Sends authId and response as form fields to api/accounts/{id}/2fa/response under the id
        // from getUID(). The callback must not be null.
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainThread = AndroidSchedulers.mainThread();
        getService(AccountService.class).secondAuthResponse(getUID(), authId, response)
                .subscribeOn(scheduler).observeOn(mainThread).subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
            @Override
            public void call(bramevio.trueme.cloud.ruby.model.Status status) {
                Log.i(TAG, "[RestApi] secondAuthResponse: success.");
                callback.onSucceeded(status);
            }
        }, getOnErrorHandler("[RestApi] secondAuthResponse", callback));
    }

    /*
     * Owns the Retrofit endpoint declarations for account, contact, key, wallet, store, group, avatar
     * and related calls. Because the service interface is private, only this class can create the
     * proxy and call these endpoints.
     */
    // Retrofit service interface declaring the account-related HTTP endpoints.
    private interface AccountService {
        /**
         * override and reoobetime travel as query values next to the JSON body.
         */
        @POST("v1/accounts/{id}/charge-QR-Code")
        Observable<ChargeByQRCodeResponse> chargeByQRCode(
                @Path("id") String iid, @Body ChargeByQRCodePayload body, @Query("override") boolean override,
                @Query("reoobetime") String time);

        /**
         * The userToken path segment is filled by the caller's uid, not by getUID().
         */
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

        /**
         * Redeem URL creation uses POST; shareRedeemURL sends PUT to this path.
         */
        @POST("r2ticket/v1/rr2/{id}/redeem_url")
        Observable<CreateRedeemURLResp> createRedeemURL(
                @Path("id") String id,
                @Query("version") String version,
                @Body CreateRedeemURL payload);

        /**
         * reqId is a query value, not part of the payload.
         */
        @POST("v1/r2v2/commodity/{id}/create-commodity-qrcode")
        Observable<CreateCommodityQRCodeResp> createCommodityQRCode(
                @Path("id") String id,
                @Body CreateCommodityQRCodePayload payload,
                @Query("reqId") String reqId);

        /**
         * No account segment in the path; the caller identifies itself through the form fields.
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

        /**
         * PUT here and POST in getRR2QRCode on the same path select different operations.
         */
        @PUT("v1/qrcode/{id}/rr2")
        Observable<CreateQRCodeResp> createRR2QRCode(
                @Path("id") String id, @Query("reqId") String reqId,
                @Body CreateQrcodePayload payload);

        @POST("v1/s3p2p/{id}/batch_download")
        Observable<BatchDownloadResp> batchDownload(@Path("id") String id, @Body BatchDownloadPayload payload);


        @POST("v1/s3p2p/url/{id}/create")
        Observable<CreateShareURLResp> createShareURL(@Path("id") String id, @Body CreateShareURLPayload payload);


        /**
         * The rooms endpoints under api/v1/rooms take no account id; the room id alone identifies
         * the target for the GET and DELETE below.
         */
        @HTTP(method = "POST", path = "api/v1/rooms", hasBody = true)
        Observable<R2DropCreateChatRoom> createR2dropChatRoom(@Body R2dropCreateChatRoomPayload payload);

        /**
         * The purchase id travels as a query value.
         */
        @POST("v1/r2v2/commodity/{id}/buy-start")
        Observable<BuyR2DaddyTicketsResp> buyR2DaddyTickets(
                @Path("id") String id,
                @Body BuyR2DaddyTicketsPayload payload,
                @Query("reqId") String reqId
        );

        @DELETE("api/v1/rooms/{roomID}")
        Observable<Object> deleteR2dropChatRoom(@Path("roomID") String roomID);

        @GET("api/v1/rooms/{roomID}")
        Observable<Object> getR2dropChatRoomStatus(@Path("roomID") String roomID);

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

        /**
         * The body carries the paging values built in getR2BoxTransaction.
         */
        @POST("v1/r2v2/{id}/r2_box_history_v2")
        Observable<GetR2BoxTransactionResp> getR2BoxTransaction(@Path("id") String driveId, @Body GetR2BoxTransactionPayload payload);

        @POST("v1/r2v2/commodity/{id}/r2_commodity")
        Observable<GetR2BoxCommodityResp> getR2BoxCommodityList(@Path("id") String driveId, @Body GetR2BoxCommodityPayload payload, @Query("reqId") String reqId);

        @HTTP(method = "DELETE", path = "v1/r2v2/commodity/{id}/r2_commodity", hasBody = true)
        Observable<DeleteCommodityTicketsResp> deleteCommodityTickets(@Path("id") String driveId, @Body DeleteCommodityTicketsPayload payload, @Query("reqId") String reqId);

        /**
         * Shared with getRR2R2MelreZaStores, which adds the rr2_uid query value.
         */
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

        /**
         * The transaction_id query is filled from the rr2uid argument of getR2SwapBNS.
         */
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
         * The email path segment is filled with the caller's uid value.
         */
        @GET("api/accounts/{email}/r2User")
        Observable<GetR2UserInfo> getR2UserInfo(@Path("email") String email);

        @GET("api/accounts/{id}")
        Observable <Account> getSelfAccount(@Path("id") String uid);

        /**
         * A null date is left out, so the server receives only offset and count.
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
         * The date is whole seconds as an int, and the ascending flag comes from withDetails.
         */
        @GET("api/accounts/{id}/contacts/v2")
        Observable <AllContactsResponse> getAllContactsV2(@Path("id") String uid,
                                                          @Query("date") int time,
                                                          @Query("offset") int offset,
                                                          @Query("count") int counter,
                                                          @Query("ascending") boolean ascending);

        /**
         * No identifying parameter at all; the profile returned is chosen by the server.
         */
        @GET("api/accounts/profile/me")
        Observable <Profile> getProfile();

        @GET("api/accounts/{id}/key/{uid}")
        Observable <Key> getKeyStatus(@Path("id") String id, @Path("uid") String uid);

        /**
         * uids holds a JSON array as text, not repeated fields.
         */
        @FormUrlEncoded
        @POST("api/accounts/{id}/getKeys")
        Observable <Key[]> getKeys(@Path("id") String id, @Field("uids") String uids);

        /**
         * Declared with six query values; the private getCreditReport passes its arguments in the
         * same order.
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
         * timestamp is a primitive long, so callers must unbox a non-null Long.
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

        /**
         * Returns the id and challenge that loginTask signs.
         */
        @GET("api/accounts/login/request")
        Observable <RequestLoginResponse> getLoginRequest(@Query("uid") String uid);

        @GET("api/accounts/{id}/logs")
        Observable <RubyLog[]> getLogs(@Path("id") String id,
                                       @Query("type") String type);

        @GET("api/accounts/{id}/phonecall")
        Observable <PhoneCallHistory[]> getPhoneCall(@Path("id") String id,
                                                     @Query("start") long start,
                                                     @Query("end") long end,
                                                   @Query("count") long count);

        /**
         * The path id is the wallet_address argument of getRechargeHistory.
         */
        @GET("api/accounts/{id}/recharge")
        Observable <RechargeHistory[]> getRechargeHistory(@Path("id") String uid);


        @HTTP(method = "POST", path = "api/accounts/{accountId}/credit-transfer:create-QR-Code", hasBody = true)
        Observable<CreateQRCode> getJsonCreateQRCode(@Path("accountId") String accountID,
                                                     @Body TransferCreditByQRCodePayload payload);

        /**
         * Two overloads share this path. This one has five queries without started_at, and Java
         * picks between them by argument count.
         */
        @GET("api/accounts/credit-transfer-history")
        Observable<GetAccountCreditTransferHistoryResponse> getAccountCreditTransferHistory(
                @Query("reqID") String reqId,
                @Query("type") String transactionType,
                @Query("offset") String offset,
                @Query("counts") String counts,
                @Query("ascending") String ascending);

        /**
         * The overload used by the private getAccountCreditTransferHistory, with started_at.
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
         * The path has no account id; reqId, reoobetime and deviceId are all query values.
         */
        @GET("accounts/me")
        Observable<GetAccountMeResponse> getAccountMe(@Query("reqId") String reqId,
                                                      @Query("reoobetime") int revokeExpirationType,
                                                      @Query("deviceId") String deviceId);

        /**
         * DELETE without a body; the id path and reqId query are the only inputs.
         */
        @HTTP(method = "DELETE", path = "v1/ticket/{id}/icon", hasBody = false)
        Observable<DownloadRR2TicketIconResp> deleteRR2TicketIcon(@Path("id") String zipperTicketId,
                                                                  @Query("reqId") String reqID);

        /**
         * Both path segments are filled by the caller, the first with the id from getUID().
         */
        @HTTP(method = "DELETE", path = "v1/concall/reqID/{reqID}/transaction/{transaction}", hasBody = false)
        Observable<DeleteConCallChannelResponse> deleteConCallChannel(@Path("reqID") String reqId, @Path("transaction") String channelId);

        @POST("v1/concall/list")
        Observable<GetConCallChannelListResponse> getConCallChannelList(@Body GetConCallChannelListPayload payload);

        /**
         * GET with a request id query, like the other v1 read endpoints.
         */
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

        /**
         * POST here and PUT in createRR2QRCode on the same path select different operations.
         */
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

        /**
         * Only the path id and reqId are sent.
         */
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

        @GET("v1/accounts/{id}/store/tx_comment")
        Observable<GetStoreTxCommentResp> getStoreTxComment(
                @Path("id") String storeID,
                @Query("transaction_id") String txID,
                @Query("comment_id") String commentID);

        @POST("v1/v2org/{id}/quota")
        Observable<GetQuotaResp> getQuota(@Path("id") String id, @Body GetQuotaPayload payload);

        @GET("api/accounts/{id}/domainKey")
        Observable<Key> getDomainKey(@Path("id") String uid);

        /**
         * The JSONObject field is written with its toString() text.
         */
        @FormUrlEncoded
        @POST("api/accounts/{id}/log")
        Observable<RubyLog> postLog(@Path("id") String id,@Field("type") String type, @Field("data") JSONObject data);

        @GET("api/accounts/{id}/webList")
        Observable<WebEntry[]> getWebList(@Path("id") String id);

        /**
         * PUT with FormUrlEncoded, so the version and platform go in the form body.
         */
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

        /**
         * Deletes the account with the stored token and password in the body; the request variant
         * below sends the same payload type without a password.
         */
        @HTTP( method = "DELETE", path = "api/account/{id}", hasBody = true)
        Observable<DeleteR2AccountResp> processDeleteR9UserTokenAccount(@Path("id") String accountId, @Query("reqId") String reqId, @Body DeleteR2AccountPayload payload);

        @HTTP( method = "DELETE", path = "api/account/{id}/request", hasBody = true)
        Observable<DeleteR2AccountResp> requestDeleteR9UserTokenAccount(@Path("id") String accountId, @Query("reqId") String reqId, @Body DeleteR2AccountPayload payload);

        @FormUrlEncoded
        @PUT("api/accounts/{accountId}/password")
        Observable<R2PasswordResponse> setR2PortalPassword(@Path("accountId") String accountId, @Field("password") String password);

        /**
         * Both path segments are filled positionally from processGetSupportersForUserToken.
         */
        @GET("api/accounts/{id}/userToken/{userToken}/supporter")
        Observable<R9Account[]> processGetSupportersForUserToken(@Path("id") String id, @Path("userToken") String userToken);

        /**
         * No path id; the language and stage in the body decide which table is returned.
         */
        @POST("api/getstringtable")
        Observable<GetStringTableResponse> getStringTable(@Body GetStringTablePayload payload);

        @PUT("r2ticket/v1/rr2/{id}/self_redeem")
        Observable<SelfRedeemTicketResp> redeemQRCodeToSelfTicket(@Path("id") String accountId, @Body SelfRedeemTicketPayload payload);

        @PUT("r2ticket/v1/rr2/{id}/redeem_qrcode")
        Observable<ScanQRCodeToRedeemTicketResp> scanQRCodeToRedeemTicket(@Path("id") String accountId, @Body ScanQRCodeToRedeemTicketPayload payload);

        @PUT("r2ticket/v1/rr2/{id}/redeem_url")
        Observable<ShareRedeemURLResp> shareRedeemURL(@Path("id") String accountId, @Query("version") String version, @Body ShareRedeemURL payload);

        @POST("r2ticket/v1/rr2/{id}/redeem_qrcode")
        Observable<CreateRedeemQRCodeResp> redeemType2TicketQrcode(@Path("id") String accountId, @Body CreateRedeemQRCode payload);

        /**
         * PUT answers a transfer, while transferCredit's POST on the same path starts one.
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

        /**
         * No account path id; the QR code data in the body drives account creation.
         */
        @POST("v1/qrcode/create_account")
        Observable<ScanToCreateAccountResp> scanToCreateAccount(@Query("reqId") String reqId,@Body ScanToCreateAccountPayload payload);

        @POST("v1/qrcode/{id}/subscribe_rr2")
        Observable<ScanToSubscribeRR2Resp> scanToSubscribeRR2(@Path("id") String id, @Query("reqId") String reqId,@Body ScanToSubscribeRR2Payload payload);

        @GET("v1/oauth2/{id}/twitter/auth_url")
        Observable<GetTwitterOAuth2URLResp> getTwitterOAuth2URL(@Path("id") String id,@Query("reqId") String reqId);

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

        /**
         * A GET that changes state, taking the file name as a query value.
         */
        @GET("v1/avatar/{id}/set")
        Observable<SetAvatarResp> setAvatar(@Path("id") String accountId, @Query("file_name") String fileName,@Query("reqId") String reqId);

        @PUT("v1/s3p2p/{id}/share")
        Observable<ShareFilesToResp> shareFilesTo(@Path("id") String accountId, @Body ShareFilesToPayload payload);

        @POST("v1/s3p2p/{id}/link_to_x3")
        Observable<LinkToParentX3FileResp> linkToParentX3File(@Path("id") String accountId, @Body LinkToParentX3FilePayload payload);

        /**
         * POST starts a commodity transfer; the PUT below confirms it.
         */
        @POST("v1/r2v2/commodity_transfer/{id}/premium_ticket")
        Observable<TransferR2CommodityTicketResp> transferR2CommodityTicket(@Path("id") String accountId,@Body TransferR2CommodityTicketPayload payload,@Query("reqId") String reqId);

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
         * The re-OOBE time is text here, while the receive endpoint below takes it as an int.
         */
        @POST("v1/r2v2/qrcode/{id}/create-for-transfer")
        Observable<CreateQRCode> r2D2TokenTransferByCreateQRCode(@Path("id") String accountId, @Body R2D2TokenTransferByCreateQRCodePayload payload,@Query("reoobetime") String reoobetime,@Query("reqId") String reqId);

        @POST("v1/r2v2/qrcode/{id}/receive")
        Observable<R2D2TokenReceiveByQRCodeResp> r2D2TokenReceiveByQRCode(@Path("id") String accountId, @Query("reoobetime")int reoobetime,@Body UploadQRCode payload);

        @POST("v1/r2v2/commodity/{id}/perform-qrcode")
        Observable<D2CommodityQRCode> performCommodityQRCode(@Path("id") String accountId, @Body D2CommodityQRCode payload,@Query("reqId") String reqId);

        /**
         * PUT confirms or cancels; the POST below starts the redemption.
         */
        @PUT("v1/r2v2/commodity/{id}/redeem_ticket")
        Observable<RedeemR2CommodityTicketResp> redeemConfirmR2CommodityTicket(@Path("id") String accountId, @Body RedeemConfirmR2CommodityTicketPayload payload,@Query("reqId") String reqId);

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

        /**
         * The four form fields carry the login step's account, challenge id, empty kid and hex
         * signature.
         */
        @FormUrlEncoded
        @POST("api/accounts/login")
        Observable<AccessToken> login(
                @Field("uid") String uid,
                @Field("cid") String cid,
                @Field("kid") String kid,
                @Field("challengeResponse") String challengeResponse
        );

        @PUT( "v1/accounts/{id}/store_name" )
        Observable<UpdateStoreNameResponse> updateStoreName( @Path( "id" ) String id,
                                                             @Body UpdateStoreNamePayload payload );

        @POST( "v1/accounts/{id}/store/notify-contact" )
        Observable<UpdateStoreNotificationAccountsResp> updateStoreNotificationAccounts(@Path("id") String id,
                                                                                        @Body UpdateStoreNotificationAccountsPayload payload,
                                                                                        @Query("reqId") String reqId);

        @Multipart
        @POST( "v1/avatar/{id}/upload" )
        Observable<UploadAvatarResp> uploadAvatar( @Path( "id" ) String id, @Part MultipartBody.Part file, @Query( "reqId" ) String reqId );

        // for concall
        @PUT("v1/concall/transaction/{transaction}")
        Observable<UpdateConCallChannelResponse> updateConCallChannel(@Path("transaction") String transId,
                                                                      @Body UpdateConCallChannelPayload payload);


        /**
         * The older key upload with six named form fields.
         */
        @FormUrlEncoded
        @POST("api/accounts/{id}/keys")
        Observable<UpdateUserKeysStatus> updateUserKeys( @Path( "id" ) String id,
                                                         @Field("name") String name,
                                                         @Field("pub") String pub,
                                                         @Field("data") String data,
                                                         @Field("sname") String sname,
                                                         @Field("spub") String spub,
                                                         @Field("sdata") String sdata
                                                         );

        /**
         * Same Java name as the form above with three parameters; Java picks this overload when
         * called with three strings.
         */
        @FormUrlEncoded
        @PUT("api/accounts/{id}/keys_v3")
        Observable<UpdateUserKeysResponse> updateUserKeys(@Path( "id" ) String id,
                                                          @Field("content") String jsonMSG,
                                                          @Field("signature") String sig);

        /**
         * PUT with a form body carrying the user token.
         */
        @FormUrlEncoded
        @PUT( "api/accounts/{id}/registration/complete" )
        Observable<bramevio.trueme.cloud.ruby.model.Status> updateRegisterUserTokenCompleteStatusToServer(@Path("id") String id,
                                                                            @Field("userToken") String devToken);

        /**
         * The like action and target are in the JSON body; reqId is a query value.
         */
        @PUT("v1/bulletin/{id}/like_action")
        Observable<UpdateLikesResp> updateLikes(@Path("id") String bulletinId,
                                                @Query("reqId") String reqId,
                                                @Body UpdateLikesPayload payload);

        /**
         * DELETE with a body, as required for the unsubscribe payload.
         */
        @HTTP(method = "DELETE", path = "v1/qrcode/{id}/subscribe_rr2", hasBody = true)
        Observable<UnSubscribeRR2Resp> unSubscribeRR2(@Path("id") String unSubCode,
                                                     @Body UnSubscribeRR2Payload payload,
                                                     @Query("reqId") String reqId);

        /**
         * The account id appears both as path and as query value.
         */
        @PUT("v1/role/{id}/rr2_alias")
        Observable<UpdateRR2AliasResp> updateRR2Alias(@Path("id") String rr2Code,
                                                      @Query("reqId") String reqId,
                                                      @Query("accountId") String accountId,
                                                      @Body UpdateRR2AliasPayload payload);

        /**
         * PUT with a single-entry files array.
         */
        @PUT("v1/s3p2p/{id}/remove_copy")
        Observable<UpdateRemoveCopyResp> updateRemoveCopy(@Path("id") String id,
                                                          @Body UpdateRemoveCopyPayload payload);

        @PUT("v1/s3p2p/{id}/decrypt_out")
        Observable<UpdateDecryptOutResp> updateDecryptOut(@Path("id") String id,
                                                          @Body UpdateDecryptOutPayload payload);

        /**
         * Group update by POST with creator email and members in the body.
         */
        @POST("v1/s3p2p/group/{id}/update")
        Observable<UpdateGroupResp> updateGroup(@Path("id") String groupId,
                                                @Body UpdateGroupPayload payload);

        /**
         * The id path is filled by getUID() in transferScratchCardToR2PremiumTicket.
         */
        @POST("v1/r2v2/recharge-scratch-card/{id}/premium_ticket")
        Observable<TransferScratchCardToR2PremiumTicketResp> transferScratchCardToR2PremiumTicket(@Path("id") String cardPin, @Body TransferScratchCardToR2PremiumTicketPayload payload);
        /**
         * PUT starts a token transfer; the three POST endpoints below confirm, return or cancel
         * it.
         */
        @PUT("v1/r2v2/{id}/r2-transfer-ttoken")
        Observable<TransferR2TTokenResp> transferR2TToken(@Path("id") String r2_code, @Body TransferR2TTokenPayload payload, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/{id}/r2-transfer-ttoken/confirm")
        Observable<TransferR2TTokenConfirmResp> transferR2TTokenConfirm(@Path("id") String tx_id, @Body TransferR2TTokenConfirmPayload payload);
        @POST("v1/r2v2/{id}/r2-transfer-ttoken/return")
        Observable<TransferR2TTokenReturnResp> transferR2TTokenReturn(@Path("id") String tx_id, @Body TransferR2TTokenReturnPayload payload);
        @POST("v1/r2v2/{id}/r2-transfer-ttoken/cancel")
        Observable<TransferR2TTokenCancelResp> transferR2TTokenCancel(@Path("id") String tx_id, @Body TransferR2TTokenCancelPayload payload);
        /**
         * Creates a transfer QR code; the receive endpoint follows.
         */
        @POST("v1/r2v2/r2_transfer/{id}/premium_ticket_qrcode")
        Observable<TransferPremiumTicketQrcodeResp> transferR2PremiumTicketQrcode(@Path("id") String tx_id, @Body TransferPremiumTicketQrcodePayload payload);
        @POST("v1/r2v2/r2_transfer/{id}/premium_ticket_qrcode_recive")
        Observable<TransferPremiumTicketQrcodeReceiveResp> transferR2PremiumTicketQrcodeReceive(@Path("id") String tx_id, @Body TransferPremiumTicketQrcodeReceivePayload payload);
        /**
         * PUT confirms a premium ticket transfer started by the POST on the same path.
         */
        @PUT("v1/r2v2/r2_transfer/{id}/premium_ticket")
        Observable<TransferPremiumTicketConfirmResp> transferR2PremiumTicketConfirm(@Path("id") String tx_id, @Body TransferPremiumTicketConfirmPayload payload);
        @HTTP(method = "DELETE", path = "v1/r2v2/r2_transfer/{id}/cancel_ticket", hasBody = true)
        Observable<TransferR2PremiumCancelResp> transferR2PremiumTicketCancel(@Path("id") String tx_id, @Body TransferR2PremiumCancelPayload payload);
        /**
         * The swap endpoints all send reqId and reoobetime as query values.
         */
        @POST("v1/r2v2/r2tz_swap/{id}/start")
        Observable<TransferR2SwapNFTResp> transferR2SwapNFT(@Path("id") String r2_code, @Body TransferR2SwapNFTPayload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/r2tz_swap/{id}/confirm")
        Observable<TransferR2SwapNFTConfirmResp> transferR2SwapNFTConfirm(@Path("id") String tx_id, @Body TransferR2SwapNFTConfirmPayload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/r2tz_swap/{id}/confirm_v2")
        Observable<R2TZSwapReceiverConfirmV2Resp> transferR2SwapNFTConfirmV2(@Path("id") String tx_id, @Body R2TZSwapReceiverConfirmV2Payload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @HTTP(method = "DELETE", path = "v1/r2v2/r2tz_swap/{id}/cancel", hasBody = true)
        Observable<TransferR2SwapNFTCancelResp> transferR2SwapNFTCancel(@Path("id") String r2_code, @Body TransferR2SwapNFTCancelPayload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @HTTP(method = "DELETE", path = "v1/r2v2/r2tz_swap/{id}/cancel_v2", hasBody = true)
        Observable<R2TZSwapCancelV2Resp> transferR2SwapNFTCancelV2(@Path("id") String r2_code, @Body R2TZSwapCancelV2Payload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/r2tz_swap/{id}/start_v2")
        Observable<R2TZSwapStartV2Resp> transferR2SwapNFTV2(@Path("id") String r2_code, @Body R2TZSwapStartV2Payload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);

        /**
         * PUT updates quotas; getQuota reads from this path with POST.
         */
        @PUT("v1/v2org/{id}/quota")
        Observable<UpdateQuotaResp> updateQuota(@Path("id") String id, @Body UpdateQuotaPayload payload);

        @HTTP(method = "POST", path = "api/accounts/{accountId}/credit-transfer:receive-QR-Code", hasBody = true)
        Observable<Object> uploadQRCodeDataWithSignature(@Path("accountId") String accountId, @Body UploadQRCode payload);

        @POST("v1/bulletin/{id}/upload")
        Observable<UploadBulletinResp> uploadBulletin(@Path("id") String accountId, @Query("reqId") String reqId, @Body UploadBulletinPayload payload);


        /**
         * Form field "code" carries the recharge code.
         */
        @FormUrlEncoded
        @POST("api/accounts/{id}/recharge")
        Observable<RechargeResponse> recharge(@Path("id") String id, @Field("code") String code);

        /**
         * All six inputs are form fields; no account path id.
         */
        @FormUrlEncoded
        @POST("api/accounts/service-credential")
        Observable<ServiceCredential[]> getServiceCredential(@Field("userToken") String userToken,
                                                             @Field("serviceKey") String serviceKey,
                                                             @Field("userKey") String userKey,
                                                             @Field("seKey") String seKey,
                                                             @Field("serviceName") String serviceName,
                                                             @Field("serviceData") String serviceData);

        /**
         * authId and response are form fields under the account path.
         */
        @FormUrlEncoded
        @POST("api/accounts/{id}/2fa/response")
        Observable<bramevio.trueme.cloud.ruby.model.Status> secondAuthResponse(@Path("id") String id,
                                                                              @Field("authId") String authId,
                                                                              @Field("response") String response);
    }
}
