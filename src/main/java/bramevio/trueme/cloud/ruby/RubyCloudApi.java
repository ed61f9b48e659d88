/*
 * Keeps one shared instance whose four long-lived clients each own an ApiProfile made by
 * newProfile; mProfiles holds those profiles so setAccessToken can hand a new token to all of
 * them, and each new profile starts with the cached mAccessToken. init() and reset() rebuild the
 * clients, so URLs saved by getEntrance take effect only after one of them runs, and reset() first
 * drops the cached token and uid. getEntrance and getVersionLevelInfo build short-lived clients
 * per call whose profiles stay outside mProfiles. Every other method forwards its arguments and
 * callback unchanged, and the client it picks decides the base URL the request goes to.
 */
package bramevio.trueme.cloud.ruby;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.cloud.ruby.Authenication.Util;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.BuyR2DaddyTicketsResp;
import bramevio.trueme.cloud.ruby.model.CheckReOobePinResponse;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.CheckVersionLevelInfoResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectResp;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.cloud.ruby.model.GetEtherScanStatusResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.GetSupportedWalletsResp;
import bramevio.trueme.cloud.ruby.model.GetVipAccounts;
import bramevio.trueme.cloud.ruby.model.GetVipInvitationList;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinResponse;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.MyCardPairStatusResponse;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.PinEulaResponse;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Response;
import bramevio.trueme.cloud.ruby.model.R2PasswordResponse;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferResponse;
import bramevio.trueme.cloud.ruby.model.ReceiveCreditResponse;
import bramevio.trueme.cloud.ruby.model.RechargeResponse;
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsResponse;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SendPushToOOBEAccountResponse;
import bramevio.trueme.cloud.ruby.model.ServiceCredential;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysResponse;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.CreateMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetAccountsFromShareHDWalletAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindingStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.InitMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaShareAccount;
import bramevio.trueme.cloud.ruby.model.d2.SetMelreZaBindModeResp;
import bramevio.trueme.cloud.ruby.model.d2.ShareHDWalletAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenByMultiSignResp;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenFromIXPoolResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateStoreAndQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteCommodityTicketsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetMultiSignStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52RequestResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2SwapBNSResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreTxCommentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenReceiveByQRCodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ShareRedeemURLResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2CommodityTicketResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNameResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.BatchDownloadResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.CreateShareURLResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesFileItem;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FileResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareFilesToResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.ShareUrlFile;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyResp;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadRR2TicketIconResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAutoSubscribeRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetClubMeURLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetKYCStatusResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2InfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2URLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.QueryConditions;
import bramevio.trueme.cloud.ruby.model.rr2.SelfRedeemTicketResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinResp;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;
import bramevio.trueme.cloud.ruby.model.v2.Quota;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyServerCertificate;
import bramevio.trueme.model.models.R2DropCreateChatRoom;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
/**
 * The app's one entry to its REST servers. Each operation hands on to the client that holds it
 * (AccountApi, MelreZaApi, AccountApiAuth52, RegistrationApi, EntranceApi,
 * CheckVersionLevelInfoApi) with the caller's callback. init() points the account, wallet,
 * registration and auth52 clients at the URLs of the stored DomainEntrance; the entrance and
 * version clients take the server setting at each call (see RestfulApiConstants).
 */
public class RubyCloudApi {
    /**
     * Used only by the debug line in init().
     */
    private static final String TAG = DebugLog.getTagPrefix() + "RubyCloudApi";

    /**
     * Created on the first getInstance() call; its constructor runs init(), so the entrance stored
     * at that moment decides the first URLs.
     */
    private static RubyCloudApi sInstance = null;

    /**
     * Replaced by every init(); most operations go through this client and so follow its restful
     * URL.
     */
    private AccountApi mAccountApi;
    /**
     * Wallet client, pointed at the entrance's R2MelreZa URL when there is one.
     */
    private MelreZaApi mMelreZaApi;
    /**
     * Second-auth client; serves the auth52 request calls and the multi-sign status.
     */
    private AccountApiAuth52 mAuth52Api;
    private RegistrationApi mRegistrationApi;
    /**
     * Profiles of the four clients built by the latest init(); setAccessToken walks this list.
     */
    private final List<ApiProfile> mProfiles = new ArrayList<>();

    /**
     * Cached token; null means not yet known, in which case getAccessToken asks mAccountApi.
     * newProfile copies its current value into each new profile.
     */
    private AccessToken mAccessToken = null;
    /**
     * Empty means no uid was set; getUID then falls back to mAccountApi, since TextUtils.isEmpty
     * treats "" and null alike.
     */
    private String mUID = "";

    /**
     * Private so that getInstance() is the only way to obtain an instance.
     */
    private RubyCloudApi() {
        init();
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances.
     */
    public static synchronized RubyCloudApi getInstance() {
        if (sInstance == null) {
            sInstance = new RubyCloudApi();
        }
        return sInstance;
    }

    /**
     * Builds the clients anew with the URLs of the stored DomainEntrance. Without one, or for a
     * URL it leaves empty, the server setting (or the fixed entrance host) applies.
     */
    public synchronized void init() {
        // Read on every init(), so an entrance saved later changes the clients' URLs only when
        // init() or reset() runs again.
        DomainEntrance entrance = SharedPrefManager.getInstance().loadDomainEntrance();
        // Fallback for the account, wallet and registration clients: the server setting when set,
        // else ENTRANCE_SERVER_URL, already ending in "/".
        String serverUrl = RestfulApiConstants.getServerUrl(RestfulApiConstants.ENTRANCE_SERVER_URL);
        String restfulUrl = serverUrl;
        String melreZaUrl = serverUrl;
        String registrationUrl = serverUrl;
        // Passing null yields the server setting alone, with no fixed host behind it, unlike the
        // three URLs above.
        String secondAuthUrl = RestfulApiConstants.getServerUrl(null);
        if (entrance != null) {
            // Only a non-empty restful URL replaces the fallback, and it also becomes the wallet
            // URL, so an entrance without an R2MelreZa URL sends wallet calls to the restful host.
            if (!TextUtils.isEmpty(entrance.getRestfulURL())) {
                restfulUrl = entrance.getRestfulURL();
                melreZaUrl = restfulUrl;
            }
            if (!TextUtils.isEmpty(entrance.getR2MelreZaURL())) {
                melreZaUrl = entrance.getR2MelreZaURL();
            }
            // With an entrance stored, these two URLs come from it whatever their value.
            registrationUrl = entrance.getRegistrationURL();
            secondAuthUrl = entrance.getSecondAuthURL();
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "init: server = %s, restful = %s", serverUrl, restfulUrl);

        // Cleared before the new profiles are added, so the list holds only the four current ones
        // and profiles of replaced clients get no further token updates.
        mProfiles.clear();
        mAccountApi = new AccountApi();
        // Each client gets its own profile, and newProfile seeds it with the cached token, so a
        // rebuild keeps whatever token is cached.
        mAccountApi.setProfile(newProfile(restfulUrl));
        mMelreZaApi = new MelreZaApi();
        mMelreZaApi.setProfile(newProfile(melreZaUrl));
        mRegistrationApi = new RegistrationApi();
        mRegistrationApi.setProfile(newProfile(registrationUrl));
        mAuth52Api = new AccountApiAuth52();
        mAuth52Api.setProfile(newProfile(secondAuthUrl));
    }

    /**
     * Drops the token and uid held in memory and builds the clients anew. The stored token is read
     * again from shared preferences on the next call.
     */
    public synchronized void reset() {
        // Cleared before init() so that the rebuilt profiles are seeded with no token.
        mAccessToken = null;
        mUID = "";
        init();
    }

    private ApiProfile newProfile(String url) {
        // withSlash covers the entrance URLs, which getServerUrl has not normalized; Retrofit
        // rejects a base URL whose path lacks a trailing "/".
        ApiProfile profile = new ApiProfile(RestfulApiConstants.withSlash(url));
        profile.setAccessToken(mAccessToken);
        // Registered here so a later setAccessToken reaches this profile.
        mProfiles.add(profile);
        return profile;
    }

    /**
     * The token held in memory, else the one stored in shared preferences.
     */
    public AccessToken getAccessToken() {
        // While the cache is null each call asks mAccountApi again; once set, it is returned as is
        // until setAccessToken or reset() replaces it. Filling the cache here does not pass the
        // token on to the profiles.
        if (mAccessToken == null) {
            mAccessToken = mAccountApi.getAccessToken();
        }
        return mAccessToken;
    }

    /**
     * Sets the token that every client sends from now on; null clears it. Storing it is left to
     * the caller (ApiBase.setAccessToken).
     */
    public synchronized void setAccessToken(AccessToken accessToken) {
        // The cache and every registered profile change together, so each long-lived client's
        // profile holds the new token.
        mAccessToken = accessToken;
        // Synchronized with init(), so the list cannot be rebuilt while this loop walks it; the
        // per-call entrance and version profiles are not in the list.
        for (ApiProfile profile : mProfiles) {
            profile.setAccessToken(accessToken);
        }
    }

    /**
     * The uid set by setUID, else the token's uid, else the sign-up contact's.
     */
    public String getUID() {
        // A uid set by setUID wins even after a new token arrives, until reset() or another setUID
        // replaces it.
        if (!TextUtils.isEmpty(mUID)) {
            return mUID;
        }
        return mAccountApi.getUID();
    }

    /**
     * Not synchronized; reset() sets it back to empty.
     */
    public void setUID(String uid) {
        mUID = uid;
    }

    /**
     * Header names come from ApiBase; the matching values come from the static getters below.
     */
    public String getAuthHEADER_APPTOKEN() {
        return ApiBase.HEADER_APP_TOKEN;
    }

    public String getAuthHEADER_ID() {
        return ApiBase.HEADER_ID;
    }

    /**
     * The header that RefreshAuthenticator compares with the stored token when it decides whether
     * to repeat a 401.
     */
    public String getAuthHEADER_TOKEN() {
        return ApiBase.HEADER_ACCOUNT_TOKEN;
    }

    /**
     * Static, so it can be called without getInstance() and thus without building the clients; the
     * value comes from AuthorizationInterceptor, as do the three getters below.
     */
    public static String getAuthHEADER_APPTOKEN_VALUE() {
        return AuthorizationInterceptor.APP_IDENTIFY_TOKEN;
    }

    public static String getAuthHEADER_APPTOKEN_VALUE_R2_ENTERPRISE() {
        return AuthorizationInterceptor.R2_ENTERPRISE_IDENTIFY_TOKEN;
    }

    public static String getAuthHEADER_APPTOKEN_VALUE_RR2() {
        return AuthorizationInterceptor.RR2_IDENTIFY_TOKEN;
    }

    public static String getAuthHEADER_APPTOKEN_VALUE_V2_TREE_IDENTIFY_TOKEN() {
        return AuthorizationInterceptor.V2_TREE_IDENTIFY_TOKEN;
    }

    /**
     * Asks the entrance for the domain's service URLs (by user token when there is one, else by
     * domain) and stores the answer as the DomainEntrance that init() reads.
     */
    public void getEntrance(String domain, String userToken, final Callback.DefaultCallback<Entrance> callback) {
        // Built per call, so that a server setting written after the start applies.
        EntranceApi entranceApi = new EntranceApi();
        // Its profile gets no setAccessToken call and is not added to mProfiles, so token changes
        // never reach it.
        entranceApi.setProfile(new ApiProfile(RestfulApiConstants.getServerUrl(RestfulApiConstants.ENTRANCE_SERVER_URL)));
        // Sends the fixed ENTRANCE_TOKEN, so the stage asked for is the one getEntranceMode()
        // reports.
        entranceApi.getDomainEntrance(domain, userToken, RestfulApiConstants.ENTRANCE_TOKEN, new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance entrance) {
                // An answer without a setting is passed on but not stored, so the entrance stored
                // earlier stays in force.
                if (entrance != null && entrance.setting != null) {
                    // Saving does not re-run init(); the clients pick up the saved URLs only when
                    // init() or reset() next runs.
                    SharedPrefManager.getInstance().saveDomainEntrance(new DomainEntrance(entrance));
                }
                callback.onSucceeded(entrance);
            }

            @Override
            public void onFailed(RestfulError error) {
                // Errors are passed through unchanged, and nothing is stored.
                callback.onFailed(error);
            }
        });
    }

    /**
     * Logs in with the uid set by setUID: always when bNeedLogin is set, else only without a token.
     */
    public void lazyLogin(boolean bNeedLogin, Callback.LoginReadyCallback callback) {
        // getUID() is read at call time, so a uid set by setUID just before this call is the one
        // used.
        mAccountApi.processLogin(bNeedLogin, getUID(), callback);
    }

    public void accountRequestRegistration(boolean isNeedAuthentication, String email, String deviceToken, String regNotifyType, Callback.DefaultCallback<RegistrationResponseV2> callback) {
        // Served by the registration client, whose base URL is the entrance's registration URL, or
        // the fallback when no entrance is stored.
        mRegistrationApi.requestRegistration(isNeedAuthentication, email, deviceToken, regNotifyType, callback);
    }

    public void accountTokenRequestRegistration(String userToken, String deviceToken, String regNotifyType, Callback.DefaultCallback<TokenRegistrationResponse> callback) {
        // Same registration client, but the user is named by user token instead of e-mail.
        mRegistrationApi.requestTokenRegistration(userToken, deviceToken, regNotifyType, callback);
    }

    public void accountDoRegisterR2Key(String token, String accountKey, String userToken, String userKeyName, String userKeyPublic, String userKeyData, String traceId, String password, Callback.DefaultCallback<DoRegistrationResponse> callback) {
        // userKeyName, userKeyPublic and userKeyData go, in that order, into the cardKeyId,
        // cardKeyPin and cardKeySecret slots of the registration payload.
        mRegistrationApi.doRegisterR2Key(token, accountKey, userToken, userKeyName, userKeyPublic, userKeyData, traceId, password, callback);
    }

    public void accountDoRegisterServerKey(String token, String accountKey, String userToken, String accountKeyTuple, String traceId, String password, Callback.DefaultCallback<DoRegistrationResponse> callback) {
        // accountKeyTuple travels as the payload's softKey.
        mRegistrationApi.doRegisterServerKey(token, accountKey, userToken, accountKeyTuple, traceId, password, callback);
    }

    /**
     * All contacts of the user token, created after createdAt (all when null), in pages.
     */
    public void getAllContacts(Date createdAt, String userToken, Callback.GetAllContactsCallback callback) {
        // Begins with a fresh empty list, offset 0 and CONTACTS_PAGE_SIZE, so each call starts
        // from the first page rather than where an earlier call stopped.
        mAccountApi.getAllContactsByUserToken(new ArrayList<Account>(), createdAt, userToken, 0, CONTACTS_PAGE_SIZE, callback);
    }

    /**
     * Page size that getAllContacts passes to the account client.
     */
    private static final int CONTACTS_PAGE_SIZE = 100;

    public void getPhoneCallHistory(long from, long to, int count, Callback.DefaultCallback<PhoneCallHistory[]> callback) {
        // Forwards from, to and count unchanged to AccountApi.getPhoneCall.
        mAccountApi.getPhoneCall(from, to, count, callback);
    }

    public void recharge(String code, Callback.DefaultCallback<RechargeResponse> callback) {
        // Account client; the code goes out as given, with no check in this class.
        mAccountApi.recharge(code, callback);
    }

    public void getServiceCredential(String userToken, String serviceKey, String userKey, String seKey, String serviceName, String serviceData, Callback.DefaultCallback<ServiceCredential[]> callback) {
        // All six strings pass through in the same order; the answer is an array of credentials.
        mAccountApi.getServiceCredential(userToken, serviceKey, userKey, seKey, serviceName, serviceData, callback);
    }

    public void secondAuthResponse(String authId, String response, Callback.SecondAuthResponseCallback callback) {
        // Sends a ready-made response string; the overload below builds that string from a
        // ConfirmResponse.
        mAccountApi.secondAuthResponse(authId, response, callback);
    }

    public void secondAuthResponse(ConfirmResponse confirmResponse, Callback.SecondAuthResponseCallback callback) {
        // Util.buildConfirmPacket picks the body: the sign ack when responseSign is set, else the
        // decrypt ack, else a JSON object of authId, agree, signedOtp, publicKey, session and
        // error. The authId argument comes from the ConfirmResponse whichever body is built.
        mAccountApi.secondAuthResponse(confirmResponse.authId, Util.buildConfirmPacket(confirmResponse), callback);
    }

    public void appendKeyServerKey(String key, String keyName, Callback.DefaultCallback<bramevio.trueme.cloud.ruby.model.Status> callback) {
        // The callback type is the model Status, written in full because it is not imported.
        mAccountApi.appendKeyServerKey(key, keyName, callback);
    }

    public void batchDownload(String groupId, String owner, Callback.DefaultCallback<BatchDownloadResp> callback) {
        // Account client, so the request follows the entrance's restful URL.
        mAccountApi.batchDownload(groupId, owner, callback);
    }

    public void buyR2DaddyTickets(int commodityListId, Callback.DefaultCallback<BuyR2DaddyTicketsResp> callback) {
        // The commodity list id passes through as an int.
        mAccountApi.buyR2DaddyTickets(commodityListId, callback);
    }

    public void chargeAndUnlockByQRCode(boolean store, String coinName, String walletAddress, String notes2fa, String comment, String qrcode, double amount, MelreZaBalanceCounts wallet, Callback.DefaultCallback<ChargeByQRCodeResponse> callback) {
        // Forwards to AccountApi.chargeByQRCode, a different name; the arguments keep their order,
        // with amount as a double.
        mAccountApi.chargeByQRCode(store, coinName, walletAddress, notes2fa, comment, qrcode, amount, wallet, callback);
    }

    public void checkExist(String account, Callback.CheckExistCallback callback) {
        // Uses the dedicated CheckExistCallback instead of DefaultCallback.
        mAccountApi.checkExist(account, callback);
    }

    public void checkReOobePin(String uid, String checkReOobePin, Callback.DefaultCallback<CheckReOobePinResponse> callback) {
        // Takes the uid explicitly instead of using getUID().
        mAccountApi.checkReOobePin(uid, checkReOobePin, callback);
    }

    public void createCommodityQRCode(int commodityListId, int commodityQuantity, Callback.DefaultCallback<CreateCommodityQRCodeResp> callback) {
        // Both ints go through unchanged to the account client.
        mAccountApi.createCommodityQRCode(commodityListId, commodityQuantity, callback);
    }

    public void createConCallChannel(int conType, String title, String description, String ownerId, String ownerName, String contact, String hostEmail, int maxParticipants, int durationMinutes, String password, String region, Callback.DefaultCallback<CreateConCallChannelResponse> callback) {
        // Eleven values are forwarded in the same order to the account client.
        mAccountApi.createConCallChannel(conType, title, description, ownerId, ownerName, contact, hostEmail, maxParticipants, durationMinutes, password, region, callback);
    }

    public void createMelreZaAddress(String d2_wallet_coin_name, Callback.DefaultCallback<CreateMelreZaAddressResp> callback) {
        // Wallet client: the entrance's R2MelreZa URL, else its restful URL, else the fallback.
        mMelreZaApi.createMelreZaAddress(d2_wallet_coin_name, callback);
    }

    public void createPromoteQRCodeV2(int quota, String uuid, int maxAccounts, int rewardDays, Callback.DefaultCallback<PromoteQrcodeV2Response> callback) {
        // Account client; quota, maxAccounts and rewardDays are ints passed as given.
        mAccountApi.createPromoteQRCodeV2(quota, uuid, maxAccounts, rewardDays, callback);
    }

    public void createR2dropChatRoom(int roomType, Callback.DefaultCallback<R2DropCreateChatRoom> callback) {
        mAccountApi.createR2dropChatRoom(roomType, callback);
    }

    public void createRR2QRCode(String rr2Uid, String pinCode, String type, Callback.DefaultCallback<CreateQRCodeResp> callback) {
        // Account client at the restful URL.
        mAccountApi.createRR2QRCode(rr2Uid, pinCode, type, callback);
    }

    public void createRedeemURL(String rr2Uid, int counts, String type, String subType, Callback.DefaultCallback<CreateRedeemURLResp> callback) {
        mAccountApi.createRedeemURL(rr2Uid, counts, type, subType, callback);
    }

    public void createShareURL(List<ShareUrlFile> shareUrlFiles, Callback.DefaultCallback<CreateShareURLResp> callback) {
        // The list is handed over as is; nothing here copies or filters it.
        mAccountApi.createShareURL(shareUrlFiles, callback);
    }

    public void createStoreAndQRCode(String coinName, String store, MelreZaBalanceCounts wallet, Callback.DefaultCallback<CreateStoreAndQRCodeResponse> callback) {
        // Account client, not the wallet client, though a wallet object is passed along.
        mAccountApi.createStoreAndQRCode(coinName, store, wallet, callback);
    }

    public void deleteCommodityTickets(int[] commodityListIds, Callback.DefaultCallback<DeleteCommodityTicketsResp> callback) {
        // The id array goes as given; an empty array is not filtered here.
        mAccountApi.deleteCommodityTickets(commodityListIds, callback);
    }

    public void deleteConCallChannel(String channelId, Callback.DefaultCallback<DeleteConCallChannelResponse> callback) {
        mAccountApi.deleteConCallChannel(channelId, callback);
    }

    public void deleteGroup(String email, String groupId, String groupName, Callback.DefaultCallback<DeleteGroupResp> callback) {
        mAccountApi.deleteGroup(email, groupId, groupName, callback);
    }

    public void deleteR2MelreZaStore(R2MelreZaStore[] stores, Callback.DefaultCallback<DeleteStoreResponse> callback) {
        // Takes whole store objects, not ids.
        mAccountApi.deleteR2MelreZaStore(stores, callback);
    }

    public void deleteR2dropChatRoom(String cat_id, Callback.DefaultCallback<Object> callback) {
        mAccountApi.deleteR2dropChatRoom(cat_id, callback);
    }

    public void deleteRR2TicketIcon(String ticket_id, Callback.DefaultCallback<DownloadRR2TicketIconResp> callback) {
        mAccountApi.deleteRR2TicketIcon(ticket_id, callback);
    }

    public void deleteS3p2pFiles(String uid, String payment_uid, String is_group_file, String hash_code_og, Callback.DefaultCallback<DeleteS3P2PFilesResp> callback) {
        // is_group_file is a String here, not a boolean, and passes through as such.
        mAccountApi.deleteS3p2pFiles(uid, payment_uid, is_group_file, hash_code_og, callback);
    }

    public void exchangeMonthToWows(boolean is_free, String orderId, int n, Callback.DefaultCallback<ExchangePremiumTicketToVoucherResp> callback) {
        // Forwards is_free, orderId and n in this order.
        mAccountApi.exchangeMonthToWows(is_free, orderId, n, callback);
    }

    public void getAccountAvatarIndex(String uid, Callback.DefaultCallback<GetAccountAvatarIndexResp> callback) {
        mAccountApi.getAccountAvatarIndex(uid, callback);
    }

    public void getAccountMe(Callback.DefaultCallback<GetAccountMeResponse> callback) {
        mAccountApi.getAccountMe(callback);
    }

    public void getAccountsFromShareHDWalletAddress(String address, Callback.DefaultCallback<GetAccountsFromShareHDWalletAddressResp> callback) {
        // Wallet client, so the request follows the R2MelreZa URL when the entrance has one.
        mMelreZaApi.getAccountsFromShareHDWalletAddress(address, callback);
    }

    public void getAuth52Request(String userCid, String requestId, Callback.DefaultCallback<GetR2BoxAuth52RequestResp> callback) {
        // Second-auth client, whose URL comes from the stored entrance, or only from the server
        // setting when none is stored.
        mAuth52Api.getAuth52Request(userCid, requestId, callback);
    }

    public void getAuth52RequestList(int type, int startAt, int limit, Callback.DefaultCallback<GetR2BoxAuth52Resp> callback) {
        // Second-auth client as well; type, startAt and limit go through as ints.
        mAuth52Api.getAuth52RequestList(type, startAt, limit, callback);
    }

    public void getAutoSubscribeRR2List(String[] accounts, Callback.DefaultCallback<GetAutoSubscribeRR2ListResp> callback) {
        mAccountApi.getAutoSubscribeRR2List(accounts, callback);
    }

    public void getAvatar(Callback.DefaultCallback<GetAvatarResp> callback) {
        mAccountApi.getAvatar(callback);
    }

    public void getAvatarList(Callback.DefaultCallback<GetAvatarListResp> callback) {
        mAccountApi.getAvatarList(callback);
    }

    public void getClubMeURL(Callback.DefaultCallback<GetClubMeURLResp> callback) {
        mAccountApi.getClubMeURL(callback);
    }

    public void getConCallChannelList(String[] channels, Callback.DefaultCallback<GetConCallChannelListResponse> callback) {
        mAccountApi.getConCallChannelList(channels, callback);
    }

    public void getCurrencyRate(String currencyEnum, Callback.DefaultCallback<GetCurrencyRateResp> callback) {
        // Served by the wallet client rather than the account client.
        mMelreZaApi.getCurrencyRate(currencyEnum, callback);
    }

    public void getEtherScanRedirect(String clearanceOrder, String indexValue, Callback.DefaultCallback<EtherScanStatusRedirectResp> callback) {
        mAccountApi.getEtherScanRedirect(clearanceOrder, indexValue, callback);
    }

    public void getEtherScanStatus(String clearanceOrder, Callback.DefaultCallback<GetEtherScanStatusResp> callback) {
        mAccountApi.getEtherScanStatus(clearanceOrder, callback);
    }

    public void getFanAvatar(String email, Callback.DefaultCallback<GetAvatarResp> callback) {
        mAccountApi.getFanAvatar(email, callback);
    }

    public void getFileInfos(List<String> fileInfoList, Callback.DefaultCallback<GetFileInfoResp> callback) {
        // Forwards to AccountApi.getFileInfo, singular.
        mAccountApi.getFileInfo(fileInfoList, callback);
    }

    public void getJsonCreateQRCode(double amount, int id, Callback.DefaultCallback<CreateQRCode> callback) {
        mAccountApi.getJsonCreateQRCode(amount, id, callback);
    }

    public void getKYCStatus(Callback.DefaultCallback<GetKYCStatusResp> callback) {
        mAccountApi.getKYCStatus(callback);
    }

    public void getKeyServerCertificate(String role, Long keyId, String token, String account, Callback.DefaultCallback<KeyServerCertificate> callback) {
        // Forwards to AccountApi.getKeyServerCertficate, spelled so; keyId is a boxed Long and is
        // not checked for null here.
        mAccountApi.getKeyServerCertficate(role, keyId, token, account, callback);
    }

    public void getKeys(ArrayList<String> topics, Callback.GetKeysCallback callback) {
        mAccountApi.getKeys(topics, callback);
    }

    public void getMelreZaAddress(Callback.DefaultCallback<GetMelreZaAddressResp> callback) {
        // Wallet client.
        mMelreZaApi.getMelreZaAddress(callback);
    }

    public void getMelreZaAddressCreatePermission(Callback.DefaultCallback<GetMelreZaAddressCreatePermissionResp> callback) {
        // Wallet client, like the other MelreZa address calls.
        mMelreZaApi.getMelreZaAddressCreatePermission(callback);
    }

    public void getMelreZaBindingStatus(String vid, Callback.DefaultCallback<GetMelreZaBindingStatusResp> callback) {
        // Wallet client; vid passes through as given.
        mMelreZaApi.getMelreZaBindingStatus(vid, callback);
    }

    public void getMultiSignStatus(String authId, Callback.DefaultCallback<GetMultiSignStatusResp> callback) {
        // Multi-sign status is asked of the second-auth client, not the wallet client.
        mAuth52Api.getMultiSignStatus(authId, callback);
    }

    public void getMyPairedCards(String email, Callback.DefaultCallback<MyCardPairResponse> callback) {
        mAccountApi.getMyPairedCards(email, callback);
    }

    public void getPermissions(String role, Callback.DefaultCallback<GetPermissionsResp> callback) {
        mAccountApi.getPermissions(role, callback);
    }

    public void getPremiumTicketNotice(Callback.DefaultCallback<GetPremiumTicketNoticeResp> callback) {
        mAccountApi.getPremiumTicketNotice(callback);
    }

    public void getProfile(Callback.GetProfileCallback callback) {
        // Uses GetProfileCallback; the profile asked for is the account's, not an ApiProfile.
        mAccountApi.getProfile(callback);
    }

    public void getQuota(int tree_id, int nodeId, Callback.DefaultCallback<GetQuotaResp> callback) {
        mAccountApi.getQuota(tree_id, nodeId, callback);
    }

    public void getR2BoxCommodityList(String uid, Callback.DefaultCallback<GetR2BoxCommodityResp> callback) {
        mAccountApi.getR2BoxCommodityList(uid, callback);
    }

    public void getR2BoxContent(String uid, String type, boolean need_detail, int page, int count, Callback.DefaultCallback<GetR2BoxContentResp> callback) {
        mAccountApi.getR2BoxContent(uid, type, need_detail, page, count, callback);
    }

    public void getR2BoxTransaction(String uid, String commodity_id, String date, String type, int offset, int startAt, int endAt, Callback.DefaultCallback<GetR2BoxTransactionResp> callback) {
        // Seven filters go through in order; startAt and endAt are ints.
        mAccountApi.getR2BoxTransaction(uid, commodity_id, date, type, offset, startAt, endAt, callback);
    }

    public void getR2DropChatRoomStatus(String cat_id, Callback.DefaultCallback<Object> callback) {
        // Forwards to AccountApi.getChatRoomStatus.
        mAccountApi.getChatRoomStatus(cat_id, callback);
    }

    public void getR2MelreZaStores(String store, String uuid, Callback.DefaultCallback<GetStoreResponse> callback) {
        mAccountApi.getR2MelreZaStores(store, uuid, callback);
    }

    public void getR2SwapBNS(String uid, Callback.DefaultCallback<GetR2SwapBNSResp> callback) {
        mAccountApi.getR2SwapBNS(uid, callback);
    }

    public void getR2UserInfo(String uid, Callback.DefaultCallback<GetR2UserInfo> callback) {
        mAccountApi.getR2UserInfo(uid, callback);
    }

    public void getR2WalletHistory(int started_at, int ended_at, int offset, boolean ascending, String type, Callback.DefaultCallback<GetR2WalletHistoryResp> callback) {
        mAccountApi.getR2WalletHistory(started_at, ended_at, offset, ascending, type, callback);
    }

    public void getRR2Info(Callback.DefaultCallback<GetRR2InfoResp> callback) {
        mAccountApi.getRR2Info(callback);
    }

    public void getRR2QRCode(String rr2_uid, String type, Callback.DefaultCallback<GetQRCodeResp> callback) {
        mAccountApi.getRR2QRCode(rr2_uid, type, callback);
    }

    public void getRR2R2MelreZaStores(String role, Callback.DefaultCallback<GetStoreResponse> callback) {
        mAccountApi.getRR2R2MelreZaStores(role, callback);
    }

    public void getRR2SelfPost(int offset, int start_at, String rr2_uid, Callback.DefaultCallback<GetRR2SelfPostResp> callback) {
        mAccountApi.getRR2SelfPost(offset, start_at, rr2_uid, callback);
    }

    public void getS3p2pFileList(String domain, String group_id, boolean private_only, String email, Callback.DefaultCallback<S3P2PListAllResp> callback) {
        mAccountApi.getS3p2pFileList(domain, group_id, private_only, email, callback);
    }

    public void getSecretTuples(List<GetSecretTuplesFileItem> sha256, Callback.DefaultCallback<GetSecretTuplesResp> callback) {
        mAccountApi.getSecretTuples(sha256, callback);
    }

    public void getStoreNotificationAccounts(int store_id, String store_name, Callback.DefaultCallback<GetStoreNotificationAccountsResp> callback) {
        mAccountApi.getStoreNotificationAccounts(store_id, store_name, callback);
    }

    public void getStoreTxComment(String tx_id, String my_node_id, Callback.DefaultCallback<GetStoreTxCommentResp> callback) {
        mAccountApi.getStoreTxComment(tx_id, my_node_id, callback);
    }

    public void getSubTotal(int tree_id, int my_node_id, Callback.DefaultCallback<GetSubTotalResp> callback) {
        mAccountApi.getSubTotal(tree_id, my_node_id, callback);
    }

    public void getSubTrees(int tree_id, int my_node_id, Callback.DefaultCallback<GetSubTreesResp> callback) {
        mAccountApi.getSubTrees(tree_id, my_node_id, callback);
    }

    public void getSubscribedFans(int offset, Callback.DefaultCallback<GetSubscribedFansResp> callback) {
        mAccountApi.getSubscribedFans(offset, callback);
    }

    public void getSubscribedPost(int offset, int start_at, String tx_fp, Callback.DefaultCallback<GetSubscribedPostResp> callback) {
        mAccountApi.getSubscribedPost(offset, start_at, tx_fp, callback);
    }

    public void getSubscribedPosts(QueryConditions[] conditions, Callback.DefaultCallback<GetSubscribedPostsResp> callback) {
        mAccountApi.getSubscribedPosts(conditions, callback);
    }

    public void getSubscribedRR2List(int offset, Callback.DefaultCallback<GetSubscribedRR2ListResp> callback) {
        mAccountApi.getSubscribedRR2List(offset, callback);
    }

    public void getSubscribedRR2s(String[] uids, Callback.DefaultCallback<GetSubscribedRR2sResp> callback) {
        mAccountApi.getSubscribedRR2s(uids, callback);
    }

    public void getSupportedWallets(Callback.DefaultCallback<GetSupportedWalletsResp> callback) {
        // Wallet client.
        mMelreZaApi.getSupportedWallets(callback);
    }

    public void getTwitterOAuth2URL(Callback.DefaultCallback<GetTwitterOAuth2URLResp> callback) {
        mAccountApi.getTwitterOAuth2URL(callback);
    }

    public void getTwitterUserInfo(String twitter_id, Callback.DefaultCallback<GetUserInfoResp> callback) {
        mAccountApi.getTwitterUserInfo(twitter_id, callback);
    }

    public void getV2OrgTransactions(int start_at, int end_at, boolean list_detail, Callback.DefaultCallback<GetV2OrgTransactionsResp> callback) {
        mAccountApi.getV2OrgTransactions(start_at, end_at, list_detail, callback);
    }

    public void getV2OrgTreeInfo(String about, Callback.DefaultCallback<GetV2OrgTreeInfoResp> callback) {
        mAccountApi.getV2OrgTreeInfo(about, callback);
    }

    public void getVersionLevelInfo(Callback.DefaultCallback<CheckVersionLevelInfoResponse> callback) {
        // Built per call like the entrance client, so the server setting overrides
        // DomainEntrance's version-check URL whenever it is set.
        CheckVersionLevelInfoApi checkVersionLevelInfoApi = new CheckVersionLevelInfoApi();
        // This profile gets no token and stays outside mProfiles.
        checkVersionLevelInfoApi.setProfile(new ApiProfile(RestfulApiConstants.getServerUrl(DomainEntrance.getCheckVersionLevelInfoURL())));
        checkVersionLevelInfoApi.getVersionLevelInfo(callback);
    }

    public void getVipAccounts(Callback.DefaultCallback<GetVipAccounts> callback) {
        mAccountApi.getVipAccounts(callback);
    }

    public void getVipInvitationList(Callback.DefaultCallback<GetVipInvitationList> callback) {
        mAccountApi.getVipInvitationList(callback);
    }

    public void initMelreZaAddress(String phase2_token, String verification_id, Callback.DefaultCallback<InitMelreZaAddressResp> callback) {
        // Wallet client; both values pass through unchanged.
        mMelreZaApi.initMelreZaAddress(phase2_token, verification_id, callback);
    }

    public void invitationRecoveryPin(String email, Callback.DefaultCallback<InvitationRecoveryPinResponse> callback) {
        mAccountApi.invitationRecoveryPin(email, callback);
    }

    public void invite(String to_email, Callback.InviteCallback callback) {
        // Uses InviteCallback instead of DefaultCallback.
        mAccountApi.invite(to_email, callback);
    }

    public void linkToParentX3File(String p2p_file_name, String file_sha, Callback.DefaultCallback<LinkToParentX3FileResp> callback) {
        mAccountApi.linkToParentX3File(p2p_file_name, file_sha, callback);
    }

    public void postLogCall(String receiver, long duration_ms, Callback.PostLogCallback callback) {
        mAccountApi.postLogCall(receiver, duration_ms, callback);
    }

    public void processDeleteR9UserTokenAccount(String password, Callback.DefaultCallback<DeleteR2AccountResp> callback) {
        // The password goes out as given, with no check in this class.
        mAccountApi.processDeleteR9UserTokenAccount(password, callback);
    }

    public void processGetSupportersForUserToken(String nonce, Callback.GetAllSupportsCallback callback) {
        mAccountApi.processGetSupportersForUserToken(nonce, callback);
    }

    public void processMyCardPairStatus(String email, String keyName, Callback.DefaultCallback<MyCardPairStatusResponse> callback) {
        mAccountApi.processMyCardPairStatus(email, keyName, callback);
    }

    public void processSupporterCreditTransfer(String supporterId, Callback.DefaultCallback<R9SupporterCreditTransferResponse> callback) {
        mAccountApi.processSupporterCreditTransfer(supporterId, callback);
    }

    public void r2D2TokenReceiveByQRCode(UploadQRCode uploadQRCode, Callback.DefaultCallback<R2D2TokenReceiveByQRCodeResp> callback) {
        mAccountApi.r2D2TokenReceiveByQRCode(uploadQRCode, callback);
    }

    public void r2D2TokenTransferByCreateQRCode(String notes_2fa, MelreZaBalanceCounts credits, String fromAddress, int expiration_sec, String coin_display_name, Callback.DefaultCallback<CreateQRCode> callback) {
        mAccountApi.r2D2TokenTransferByCreateQRCode(notes_2fa, credits, fromAddress, expiration_sec, coin_display_name, callback);
    }

    public void recoverUserTokenByPins(String[] keypair, Callback.DefaultCallback<RecoverUserTokenByPinsResponse> callback) {
        // The keypair array passes through as given.
        mAccountApi.recoverUserTokenByPins(keypair, callback);
    }

    public void redeemConfirmR2CommodityTicket(String transactionId, boolean confirm, Callback.DefaultCallback<RedeemR2CommodityTicketResp> callback) {
        mAccountApi.redeemConfirmR2CommodityTicket(transactionId, confirm, callback);
    }

    public void redeemQRCodeToSelfTicket(String qrcode, Callback.DefaultCallback<SelfRedeemTicketResp> callback) {
        mAccountApi.redeemQRCodeToSelfTicket(qrcode, callback);
    }

    public void redeemR2CommodityTicket(int commodity_list_id, int counts, String[] deliver_address, String[] phone_numbers, String receiver_name, Callback.DefaultCallback<RedeemR2CommodityTicketResp> callback) {
        mAccountApi.redeemR2CommodityTicket(commodity_list_id, counts, deliver_address, phone_numbers, receiver_name, callback);
    }

    public void redeemR2PremiumTicket(RedeemR2PremiumTicketPayload payload, Callback.DefaultCallback<RedeemR2PremiumTicketResp> callback) {
        mAccountApi.redeemR2PremiumTicket(payload, callback);
    }

    public void redeemType2TicketQrcode(String rr2_uid, int counts, String type, String sub_type, Callback.DefaultCallback<CreateRedeemQRCodeResp> callback) {
        mAccountApi.redeemType2TicketQrcode(rr2_uid, counts, type, sub_type, callback);
    }

    public void replaceVipAccount(String origin_email, String new_email, Callback.DefaultCallback<ReplaceVipAccountResponse> callback) {
        mAccountApi.replaceVipAccount(origin_email, new_email, callback);
    }

    public void requestDeleteR9UserTokenAccount(Callback.DefaultCallback<DeleteR2AccountResp> callback) {
        mAccountApi.requestDeleteR9UserTokenAccount(callback);
    }

    public void responseTransferCredit(String transactionId, boolean accepted, String qrcode, Callback.DefaultCallback<ReceiveCreditResponse> callback) {
        // Forwards to AccountApi.receiveCreditResponse with transactionId, accepted and qrcode in
        // that order.
        mAccountApi.receiveCreditResponse(transactionId, accepted, qrcode, callback);
    }

    public void scanToSubscribeRR2(String qrCode, String rr2Uid, String type, Callback.DefaultCallback<ScanToSubscribeRR2Resp> callback) {
        mAccountApi.scanToSubscribeRR2(qrCode, rr2Uid, type, callback);
    }

    public void sendPushToOOBEAccount(Callback.DefaultCallback<SendPushToOOBEAccountResponse> callback) {
        mAccountApi.sendPushToOOBEAccount(callback);
    }

    public void setAccountAvatarIndex(int index, Callback.DefaultCallback<SetAccountAvatarIndexResp> callback) {
        mAccountApi.setAccountAvatarIndex(index, callback);
    }

    public void setAppInfo(String appVersionId, String appPlatform, Callback.SetAppInfoCallback callback) {
        mAccountApi.setAppInfo(appVersionId, appPlatform, callback);
    }

    public void setAvatar(String avatar_download_url, Callback.DefaultCallback<SetAvatarResp> callback) {
        mAccountApi.setAvatar(avatar_download_url, callback);
    }

    public void setMelreZaBindMode(boolean override, String token, String device_type, String language, String mode, String mail, Callback.DefaultCallback<SetMelreZaBindModeResp> callback) {
        // Wallet client; all six values pass through in order.
        mMelreZaApi.setMelreZaBindMode(override, token, device_type, language, mode, mail, callback);
    }

    public void setPinEulaNotice(boolean pin_eula_notice, Callback.DefaultCallback<PinEulaResponse> callback) {
        mAccountApi.setPinEulaNotice(pin_eula_notice, callback);
    }

    public void setPremiumTicketNotice(boolean flag, Callback.DefaultCallback<SetPremiumTicketNoticeResp> callback) {
        mAccountApi.setPremiumTicketNotice(flag, callback);
    }

    public void setR2PortalPassword(String password, String passwordConfirm, Callback.DefaultCallback<R2PasswordResponse> callback) {
        // Both passwords go out as given; this class does not compare them.
        mAccountApi.setR2PortalPassword(password, passwordConfirm, callback);
    }

    public void setTwitterUserInfo(TwitterData twitterData, Callback.DefaultCallback<SetUserInfoResp> callback) {
        mAccountApi.setTwitterUserInfo(twitterData, callback);
    }

    public void shareFilesTo(List<ShareFile> shareFiles, Callback.DefaultCallback<ShareFilesToResp> callback) {
        mAccountApi.shareFilesTo(shareFiles, callback);
    }

    public void shareHDWalletAddress(MelreZaShareAccount[] accounts, String address, int wallet_id, Callback.DefaultCallback<ShareHDWalletAddressResp> callback) {
        // Wallet client; the accounts array and wallet_id go through unchanged.
        mMelreZaApi.shareHDWalletAddress(accounts, address, wallet_id, callback);
    }

    public void shareRedeemURL(String shareLink, Callback.DefaultCallback<ShareRedeemURLResp> callback) {
        mAccountApi.shareRedeemURL(shareLink, callback);
    }

    public void transferR2CommodityTicket(int commodity_list_id, int amount, String receive_web_user_email, Callback.DefaultCallback<TransferR2CommodityTicketResp> callback) {
        mAccountApi.transferR2CommodityTicket(commodity_list_id, amount, receive_web_user_email, callback);
    }

    public void transferR2CommodityTicketConfirm(int commodity_list_id, String transactionId, Callback.DefaultCallback<TransferR2CommodityTicketConfirmResp> callback) {
        mAccountApi.transferR2CommodityTicketConfirm(commodity_list_id, transactionId, callback);
    }

    public void transferR2PremiumTicket(boolean isScanQR, String barcodeQRcode, String ticketType, String sequenceType, String receive_web_user_email, int quantity, Callback.DefaultCallback<TransferPremiumTicketResp> callback) {
        mAccountApi.transferR2PremiumTicket(isScanQR, barcodeQRcode, ticketType, sequenceType, receive_web_user_email, quantity, callback);
    }

    public void transferR2PremiumTicketCancel(String transaction_id, Callback.DefaultCallback<TransferR2PremiumCancelResp> callback) {
        mAccountApi.transferR2PremiumTicketCancel(transaction_id, callback);
    }

    public void transferR2PremiumTicketConfirm(String transaction_id, String otp, boolean isUseSMS, Callback.DefaultCallback<TransferPremiumTicketConfirmResp> callback) {
        mAccountApi.transferR2PremiumTicketConfirm(transaction_id, otp, isUseSMS, callback);
    }

    public void transferR2PremiumTicketQrcode(boolean isScanQR, String barcodeQRcode, int quantity, String ticketType, String sequenceType, Callback.DefaultCallback<TransferPremiumTicketQrcodeResp> callback) {
        mAccountApi.transferR2PremiumTicketQrcode(isScanQR, barcodeQRcode, quantity, ticketType, sequenceType, callback);
    }

    public void transferR2SwapNFTCancelV2(String transactionId, Callback.DefaultCallback<R2TZSwapCancelV2Resp> callback) {
        mAccountApi.transferR2SwapNFTCancelV2(transactionId, callback);
    }

    public void transferR2SwapNFTConfirmV2(String httpHdwalletToken, String trx_id, Callback.DefaultCallback<R2TZSwapReceiverConfirmV2Resp> callback) {
        mAccountApi.transferR2SwapNFTConfirmV2(httpHdwalletToken, trx_id, callback);
    }

    public void transferR2SwapNFTV2(SwapV2Detail swapGPUSender, SwapV2Detail swapGPUReceiver, Callback.DefaultCallback<R2TZSwapStartV2Resp> callback) {
        mAccountApi.transferR2SwapNFTV2(swapGPUSender, swapGPUReceiver, callback);
    }

    public void transferR2TToken(String fromAddress, String notes_2fa, MelreZaBalanceCounts counts, String receiveEmail, String d2_wallet_coin_name, String type, Callback.DefaultCallback<TransferR2TTokenResp> callback) {
        mAccountApi.transferR2TToken(fromAddress, notes_2fa, counts, receiveEmail, d2_wallet_coin_name, type, callback);
    }

    public void transferR2TTokenCancel(String transactionId, Callback.DefaultCallback<TransferR2TTokenCancelResp> callback) {
        mAccountApi.transferR2TTokenCancel(transactionId, callback);
    }

    public void transferR2TTokenConfirm(String confirmation, String transaction_id, Callback.DefaultCallback<TransferR2TTokenConfirmResp> callback) {
        mAccountApi.transferR2TTokenConfirm(confirmation, transaction_id, callback);
    }

    public void unSubscribeRR2(String subscribe_id, Callback.DefaultCallback<UnSubscribeRR2Resp> callback) {
        mAccountApi.unSubscribeRR2(subscribe_id, callback);
    }

    public void updateConCallChannel(String channel_id, long maxMember, String title, String calleeId, String[] callees, Callback.DefaultCallback<UpdateConCallChannelResponse> callback) {
        // maxMember is a long here and passes through as one.
        mAccountApi.updateConCallChannel(channel_id, maxMember, title, calleeId, callees, callback);
    }

    public void updateDecryptOut(String group_id, boolean decrypt_out, Callback.DefaultCallback<UpdateDecryptOutResp> callback) {
        mAccountApi.updateDecryptOut(group_id, decrypt_out, callback);
    }

    public void updateLikes(boolean bind_line, int relation_count, int total_times, String like_id, Callback.DefaultCallback<UpdateLikesResp> callback) {
        mAccountApi.updateLikes(bind_line, relation_count, total_times, like_id, callback);
    }

    public void updateQuota(int totalQuota, Quota quota, Callback.DefaultCallback<UpdateQuotaResp> callback) {
        mAccountApi.updateQuota(totalQuota, quota, callback);
    }

    public void updateRR2Alias(String alias, Callback.DefaultCallback<UpdateRR2AliasResp> callback) {
        mAccountApi.updateRR2Alias(alias, callback);
    }

    public void updateRegisterUserTokenCompleteStatusToServer(String signUpContactUserToken, Callback.User_Token_Register_Complete_Callback callback) {
        // Uses User_Token_Register_Complete_Callback instead of DefaultCallback.
        mAccountApi.updateRegisterUserTokenCompleteStatusToServer(signUpContactUserToken, callback);
    }

    public void updateRemoveCopy(String group_id, boolean removeCopy, Callback.DefaultCallback<UpdateRemoveCopyResp> callback) {
        mAccountApi.updateRemoveCopy(group_id, removeCopy, callback);
    }

    public void updateStoreName(int walletId, String storeName, MelreZaBalanceCounts melreZaBalanceCounts, Callback.DefaultCallback<UpdateStoreNameResponse> callback) {
        mAccountApi.updateStoreName(walletId, storeName, melreZaBalanceCounts, callback);
    }

    public void updateStoreNotificationAccounts(String[] accounts, int walletId, String currency, Callback.DefaultCallback<UpdateStoreNotificationAccountsResp> callback) {
        mAccountApi.updateStoreNotificationAccounts(accounts, walletId, currency, callback);
    }

    public void updateUserKeys(String publicKey, String key, Callback.DefaultCallback<UpdateUserKeysResponse> callback) {
        mAccountApi.updateUserKeys(publicKey, key, callback);
    }

    public void uploadBulletin(boolean enable, String user_id, String nickname, String avatar_url, Callback.DefaultCallback<UploadBulletinResp> callback) {
        mAccountApi.uploadBulletin(enable, user_id, nickname, avatar_url, callback);
    }

    public void uploadQRCodeDataWithSignature(UploadQRCode uploadQRcode, Callback.DefaultCallback<Object> callback) {
        mAccountApi.uploadQRCodeDataWithSignature(uploadQRcode, callback);
    }

    public void withdrawTokenByMultiSign(MelreZaBalanceCounts counts, String d2_wallet_coin_name, String from, String to, String notes_2fa, Callback.DefaultCallback<WithdrawTokenByMultiSignResp> callback) {
        // Wallet client, like withdrawTokenFromIXPool below.
        mMelreZaApi.withdrawTokenByMultiSign(counts, d2_wallet_coin_name, from, to, notes_2fa, callback);
    }

    public void withdrawTokenFromIXPool(MelreZaBalanceCounts counts, String d2_wallet_coin_name, String from, String to, String notes_2fa, Callback.DefaultCallback<WithdrawTokenFromIXPoolResp> callback) {
        // Wallet client; the arguments keep the same order as in withdrawTokenByMultiSign.
        mMelreZaApi.withdrawTokenFromIXPool(counts, d2_wallet_coin_name, from, to, notes_2fa, callback);
    }
}
