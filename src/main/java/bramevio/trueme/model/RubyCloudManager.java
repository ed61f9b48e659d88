/*
 * Manages registration, session state and server synchronization with Ruby Cloud through a single
 * shared instance. Each sync method calls RubyCloudApi, filters and maps the response into
 * database items, then writes them through the DAOs on BackgroundExecutor, keeping cursors and
 * small maps in SharedPrefManager. Registration runs in stages: a request by email or user token,
 * a registration command that fills RubyCloudInfo, key registration (R2 key or key server), and
 * onAccountRegistrationSuccess, which stores the access token, cursors and sign-up contact. The
 * cached RubyCloudInfo in mRubyCloudInfo is shared by most methods and is persisted on every
 * change. init() must run before any method that touches a DAO, because the DAO fields stay null
 * until then.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Authenication.ApproveRequest;
import bramevio.trueme.cloud.ruby.Authenication.Signature;
import bramevio.trueme.cloud.ruby.Authenication.Util;
import bramevio.trueme.cloud.ruby.Authenication.Voip2faMessage;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.Callback.CheckExistCallback;
import bramevio.trueme.cloud.ruby.Callback.ContactShortcutCallback;
import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.GetKeysCallback;
import bramevio.trueme.cloud.ruby.Callback.GetProfileCallback;
import bramevio.trueme.cloud.ruby.Callback.LoginReadyCallback;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.Callback.ProtectDataCallBack;
import bramevio.trueme.cloud.ruby.Callback.R2BoxCallback;
import bramevio.trueme.cloud.ruby.Callback.SetAppInfoCallback;
import bramevio.trueme.cloud.ruby.Callback.User_Token_Register_Complete_Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.AuthOP;
import bramevio.trueme.cloud.ruby.model.AuthOpAppendKeyServerKey;
import bramevio.trueme.cloud.ruby.model.CheckExistResponse;
import bramevio.trueme.cloud.ruby.model.CheckVersionLevelInfoResponse;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.R2PasswordResponse;
import bramevio.trueme.cloud.ruby.model.R9Account;
import bramevio.trueme.cloud.ruby.model.RechargeResponse;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysResponse;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2BoxAuth52List;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnV2TreeCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.KeyServerCertificate;
import bramevio.trueme.model.models.KeyServerKeyInfo;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.model.models.SoftKeyItem;
import bramevio.trueme.model.models.UserKeyItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.model.models.VoipSecureFileCommand;
import bramevio.trueme.model.models.fail.FailReasonInfo;
import bramevio.trueme.ui.toolbox.melreza.MelreZaBalanceActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.AccountKeyInfo;
import com.ix.sdk.key.IxKeyManager;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.SerializedKeyProxy;

import app.database.dao.AccountDao;
import app.database.dao.R9AccountDao;
import app.database.dao.CreditDao;
import app.database.dao.InfoCenterDao;
import app.database.dao.R2BoxTransactionDAO;
import app.database.dao.Rr2AccountDao;
import app.database.dao.V2TreeNodeDAO;
import app.keyclient.HostKeyCryptoProviderImpl;
import keyproxy.KeyProxy;
import app.keyserver.KeyServerUpdateKeyHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * A centralized management of Ruby Cloud. (Authentication and Registration)
 */
public class RubyCloudManager {

    private static final String TAG = DebugLog.getTagPrefix() + RubyCloudManager.class.getSimpleName();
    /**
     * Created on the first getInstance call and reused afterwards; the constructor is private, so
     * getInstance is the only way to obtain the manager.
     */
    private static RubyCloudManager sInstance;
    /**
     * Listeners told about contact syncs and registration commands. The list is a synchronized
     * wrapper, so iteration must hold its lock, as both notifying methods do with synchronized
     * (mRubyCloudListeners).
     */
    private final List<OnRubyCloudListener> mRubyCloudListeners = Collections.synchronizedList(new ArrayList<OnRubyCloudListener>());

    private Context mContext;
    /**
     * In-memory copy of the persisted account and registration state. Null means it is not loaded
     * yet; getRubyCloudInfo then reloads it from SharedPrefManager and blanks the session fields.
     */
    private RubyCloudInfo mRubyCloudInfo;
    private AccountDao mAccountDAO;
    private R9AccountDao mR9AccountDAO;
    private Rr2AccountDao mRR2AccountDAO;
    private CreditDao mCreditDAO;
    private R2BoxTransactionDAO mR2BoxTransactionDAO;
    private InfoCenterDao mInfoCenterDAO;
    private V2TreeNodeDAO mV2TreeNodeDAO;
    /**
     * Authentication ids already seen by the Voip2faMessage handler, used to drop a repeated
     * delivery. Hashtable makes each single call synchronized, with the id stored as both key and
     * value.
     */
    private Hashtable<String, String> authRequests = new Hashtable<>();
    /**
     * Set by checkVersionLevelInfoFromServer: true after a forced-update result, false after a
     * normal-update or no-update result; it starts false until a check completes.
     */
    public static boolean bForceUpgrade = false;

    /**
     * Without an instance yet, this falls back to the application context, so callers that hold no
     * Context can still obtain the manager.
     */
    public static RubyCloudManager getInstance() {

        if(sInstance==null) {

            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }
        return sInstance;
    }

    /**
     * The argument is used only for the null check; the stored context is always the application
     * context from ApplicationContextHelper, which keeps the singleton from holding an Activity.
     */
    private RubyCloudManager(Context context) {

        if (context == null) {

            DebugLog.logError(TAG, "RubyCloudManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = ApplicationContextHelper.getInstance().getContext();
    }

    /**
     * Creates every DAO on the application context. Must be called before the sync methods, which
     * use these fields directly on background threads.
     */
    public void init() {

        DebugLog.logInfo(TAG, "init()");

        mAccountDAO = new AccountDao(ApplicationContextHelper.getInstance().getContext());
        mRR2AccountDAO = new Rr2AccountDao(ApplicationContextHelper.getInstance().getContext());
        mR9AccountDAO = new R9AccountDao(ApplicationContextHelper.getInstance().getContext());
        mCreditDAO = new CreditDao(ApplicationContextHelper.getInstance().getContext());
        mR2BoxTransactionDAO = new R2BoxTransactionDAO(ApplicationContextHelper.getInstance().getContext());
        mInfoCenterDAO = new InfoCenterDao(ApplicationContextHelper.getInstance().getContext());
        mV2TreeNodeDAO = new V2TreeNodeDAO(ApplicationContextHelper.getInstance().getContext());

        // Clearing the cache makes the next getRubyCloudInfo reload from preferences, and that
        // reload blanks the token, expiry and key-valid flag.
        mRubyCloudInfo = null;
    }

    /**
     * Only the cached info is dropped; the DAOs and listeners stay, so a later init() is what
     * rebuilds the DAOs.
     */
    public void deinit() {

        DebugLog.logInfo(TAG, "deinit()");

        mRubyCloudInfo = null;
    }

    /**
     * Creates the instance on the first call; later calls ignore the context and return the
     * existing manager.
     */
    public static RubyCloudManager getInstance(Context context) {

        if (sInstance == null) {

            synchronized (RubyCloudManager.class) {

                sInstance = new RubyCloudManager(context);
            }
        }
        return sInstance;
    }

    // r9Support

    public void syncRubyCloudAllR9Supporters(
            final String date,
            final boolean bFullSync,
            final OnRubyCloudCallback callback) {

        // Fetches the R9 supporters for the stored user token and keeps only accounts in the
        // user's own domain that are not the user, not blacklisted and not marked type 0 in the
        // import map. Kept accounts are upserted as type 10 rows. The date argument is only
        // logged.
        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllR9Supporters(): date = %s, bFullSync = %b", date, bFullSync);

        String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllR9Supporters: has userToken = " + !TextUtils.isEmpty(userToken));

        // With no user token there is nothing to query, so the sync reports success rather than
        // failure and callers continue normally.
        if (TextUtils.isEmpty(userToken)) {
            DebugLog.logWarn(TAG, "syncRubyCloudAllR9Supporters: userToken is empty");
            if (callback != null) {
                callback.onSucceeded();
            }
            return;
        }

        // The supporter import map is cleared before the request so it is rebuilt from this
        // response alone; each kept account later adds one email-to-username entry.
        SharedPrefManager.getInstance().clearStringMapFromSharedPreferences("pref_contacts_import", "key_r9_support_import_list");

        RubyCloudApi.getInstance().processGetSupportersForUserToken(userToken, new Callback.GetAllSupportsCallback() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncRubyCloudAllR9Supporters: onFailed()");

                if (error != null) {

                    DebugLog.logError(TAG, "syncRubyCloudAllR9Supporters: onFailed, error = " + error.getMessage());

                    // Disable and not-exist error codes send the app to the matching account
                    // screen before the failure is passed to the caller; other errors only reach
                    // the callback.
                    if (WalletUtils.isDisableError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountDisable();
                    }

                    if (WalletUtils.isAccountNotExistError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountNotExist();
                    }

                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(R9Account[] res) {

                DebugLog.logDebug(TAG, "syncRubyCloudAllR9Supporters: processGetSupportersForUserToken.onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllR9Supporters = " + new Gson().toJson(res));

                // A null body is treated as a failure with a null error, so callers must accept
                // onFailed(null).
                if (res == null) {

                    DebugLog.logError(TAG, "syncRubyCloudAllR9Supporters: accounts is null");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                // The user's own uid, domain id and domain are needed to filter the list; with no
                // sign-up contact the whole sync fails.
                ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();

                if (signUpContact == null) {
                    DebugLog.logWarn(TAG, "syncRubyCloudAllR9Supporters: signUpContact is null");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                final String selfDomain = signUpContact.getEmail().split("@")[1];
                final String selfUid = signUpContact.getUid();
                final String selfDomainId = signUpContact.getDomainId();

                final List<AccountItem> apiItemList = new ArrayList<>();
                final Map<String, AccountItem> itemMap = new HashMap<>();

                for (R9Account account : res) {

                    // Entries with no id and the user's own entry are skipped without logging.
                    if (!TextUtils.isEmpty(account.id) && !account.id.equals(selfUid)) {

                        // An account with no domain id, or with a different one, is excluded and
                        // only logged.
                        if (TextUtils.isEmpty(account.did) || !account.did.equals(selfDomainId)) { // Not in same domain.

                            DebugLog.logWarnFormatIfEnabled(TAG,
                                    "syncRubyCloudAllR9Supporters: add: domain id = %s, uid = %s, user name = %s, email = %s, key valid = %b, alias = %s",
                                    account.did, account.id, account.username, account.email, account.keyValid, account.aliasname);
                            continue;
                        }

                        if (SharedPrefManager.getInstance().isR9SupportBlackList(account.id)) {
                            continue;
                        }

                        ContactShortcut importItem = SwitchboardManager.getInstance().getContactByMailFromMap(account.email);
                        // An email found in the import map with R9 support type 0 is left out of
                        // the R9 list.
                        if (importItem != null && importItem.getR9SupportType() == 0){

                            DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllR9Supporters: isImportListR9Support == 0, account = %s", new Gson().toJson(account));
                            continue;
                        }

                        // Type 10 must match the type passed to insertOrUpdateByUidOnlyType
                        // below.
                        AccountItem item = new AccountItem(10,
                                                           account.id,
                                                           account.did,
                                                           account.username,
                                                           account.sipAccount,
                                                           account.email,
                                                           account.photo,
                                                           account.publicKey,
                                                           account.keyValid,
                                                           account.app_platform,
                                                           account.app_version,
                                                           account.aliasname);
                        // Every new supporter starts with support type 0 and the default contact
                        // picture; for incremental syncs syncR9AccountDBbyDid later replaces the
                        // type with the stored one.
                        item.setR9SupportType(0);
                        item.setPhotoBitmap(WalletUtils.getContactPictureBitmap(mContext));

                        // A non-empty alias replaces the server username, so the alias is what the
                        // list shows.
                        if (!TextUtils.isEmpty(account.aliasname)) {

                            item.setAliasName(account.aliasname);
                            item.setUsername(account.aliasname);
                        }

                        // A one-entry map is written per account into the pref_contacts_import map
                        // that was cleared before the request.
                        Map<String, String> r9SupporterMap = new HashMap<>();
                        r9SupporterMap.put(account.email, account.username);
                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(r9SupporterMap, "pref_contacts_import", "key_r9_support_import_list");

                        itemMap.put(account.id, item);
                        apiItemList.add(item);
                    }
                }

                // The database work runs off the calling thread; the callback is therefore also
                // invoked on the background thread.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {

                        // The merge must run before the upsert: it edits the same AccountItem
                        // objects that apiItemList holds, so stored fields copied here are what
                        // insertOrUpdateByUidOnlyType writes.
                        syncR9AccountDBbyDid(bFullSync, selfDomainId, itemMap, selfDomain);
                        mR9AccountDAO.insertOrUpdateByUidOnlyType(apiItemList, 10);

                        if (callback != null) {
                            callback.onSucceeded();
                        }
                    }
                });
            }
        });
    }

    public void syncRubyCloudAllDomainContacts (
            final String date,
            final boolean bFullSync,
            final OnRubyCloudCallback callback) {

        // Fetches all contacts for the stored user token and keeps accounts of the user's own
        // domain, except the user, blacklisted emails and contacts handled by the R9 sync. It
        // stores them as type 0, builds the My Team group and notifies listeners. The date
        // argument is only logged.
        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllDomainContacts(): date = %s, bFullSync = %b", date, bFullSync);

        String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllDomainContacts: has userToken = " + !TextUtils.isEmpty(userToken));

        if (TextUtils.isEmpty(userToken)) {
            DebugLog.logWarn(TAG, "syncRubyCloudAllDomainContacts: userToken is empty");
            if (callback != null) {
                callback.onSucceeded();
            }
            return;
        }

        // The first argument is passed as null; the user token identifies the account on the
        // server.
        RubyCloudApi.getInstance().getAllContacts(null, userToken, new Callback.GetAllContactsCallback() {

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncRubyCloudAllDomainContacts: getAllContacts.onFailed()");

                if (error != null) {

                    DebugLog.logError(TAG, "syncRubyCloudAllDomainContacts: getAllContacts.onFailed, error = " + error.getMessage());

                    if (WalletUtils.isDisableError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountDisable();
                    }

                    if (WalletUtils.isAccountNotExistError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountNotExist();
                    }

                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(Account[] res) {

                DebugLog.logDebug(TAG, "syncRubyCloudAllDomainContacts: getAllContacts.onSucceeded()");

                if (res == null) {

                    DebugLog.logError(TAG, "syncRubyCloudAllDomainContacts: accounts is null");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();

                if (signUpContact == null) {

                    DebugLog.logWarn(TAG, "syncRubyCloudAllDomainContacts: signUpContact is null");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                final String selfDomain = signUpContact.getEmail().split("@")[1];
                final String selfUid = signUpContact.getUid();
                final String selfDomainId = signUpContact.getDomainId();


                final List<String> groupList = new ArrayList<>();
                final List<AccountItem> apiItemList = new ArrayList<>();
                final Map<String, AccountItem> itemMap = new HashMap<>();

                for (final Account account : res) {

                    // The import blacklist is checked first, before the uid and domain tests, so a
                    // blacklisted email is skipped even if it is the user's own.
                    if(SharedPrefManager.getInstance().isImportBlackList(account.mEmail)){
                        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllDomainContact: isMyTeamBlackList, account = %s", new Gson().toJson(account));
                        continue;
                    }

                    if (!TextUtils.isEmpty(account.mUid) && !account.mUid.equals(selfUid)) {

                        // An account outside the user's domain, or with no domain id, is logged
                        // and skipped.
                        if (TextUtils.isEmpty(account.mDomainId) || !account.mDomainId.equals(selfDomainId)){
                            // Not in same domain.
                            DebugLog.logWarnFormatIfEnabled(TAG, "[TYPE_IMPORT] getAllContacts: add: group_name = %s, uid = %s, user name = %s, email = %s, key valid = %b, alias = %s",
                                    account.group_name, account.mUid, account.mUsername, account.mEmail, account.mKeyValid, account.mAliasName);
                            continue;
                        }

                        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllDomainContact: getAllContacts, account.group_name = %s, account.email = %s", account.group_name, account.mEmail);

                        // The item is built from the server account and forced to type 0, the type
                        // later passed to insertOrUpdateAll.
                        AccountItem item = new AccountItem(account);
                        item.setType(0);
                        item.setPhotoBitmap(WalletUtils.getContactPictureBitmap(mContext));
                        item.setAccountHeadIndex(account.avatar_idx);
                        item.setGroupName(account.group_name);

                        // An email listed in the import map as R9 support belongs to the R9
                        // supporter list, so it is not added as a domain contact.
                        ContactShortcut importItem = SwitchboardManager.getInstance().getContactByMailFromMap(item.getEmail());
                        if (importItem != null && importItem.isTypeR9Support()){

                            DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllDomainContact: isImportListR9Support, account = %s", new Gson().toJson(account));
                            continue;
                        }

                        // for My Team

                        if(!TextUtils.isEmpty(account.group_name)) {

                            // Team members on the My Team blacklist are dropped from the whole
                            // contact list, not just from the group.
                            if(SharedPrefManager.getInstance().isMyTeamBlackList(account.mEmail)) {
                                DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllDomainContact: isMyTeamBlackList, account = %s", new Gson().toJson(account));
                                continue;
                            }

                            // The stored V2 tree node is parsed again for each account; only
                            // whether it exists matters. Each email is added to the group list
                            // once.
                            V2TreeNodeItem mV2TreeRoot = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                            if(mV2TreeRoot != null ) {

                                if(!groupList.contains(account.mEmail)) {

                                    groupList.add(account.mEmail);

                                    DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllDomainContact: level = %s , groupList.account = %s",
                                            WalletUtils.getNameAfterColon(account.group_name), account.mEmail);
                                }

                            }
                        }

                        // The alias is always stored. It becomes the username only for same-domain
                        // user-token items, and an edited name from the import list takes priority
                        // over it.
                        if (!TextUtils.isEmpty(account.mAliasName)) {

                            item.setAliasName(account.mAliasName);
                            if (item.isSameDomainUserToken()) {
                                String v2TreeEdit = SwitchboardManager.getInstance().getImportListEdited(account.mEmail);
                                if (!TextUtils.isEmpty(v2TreeEdit)){
                                    item.setUsername(v2TreeEdit);
                                } else {
                                    item.setUsername(account.mAliasName);
                                }
                            }
                        }

                        itemMap.put(account.mUid, item);
                        apiItemList.add(item);
                    }
                }

                // Database writes, group creation and listener calls run on the background
                // executor; the callback comes last, after listeners have been told.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {

                        DebugLog.logInfoFormat(TAG, "getAllContacts: onSucceeded: bFullSync = %b", bFullSync);

                        // The merge edits the items shared with apiItemList, so stored fields
                        // survive the following insertOrUpdateAll.
                        syncAccountDBbyDid(bFullSync, selfDomainId, itemMap, selfDomain);
                        mAccountDAO.insertOrUpdateAll(apiItemList, 0);

                        // My Team group
                        V2TreeNodeItem mV2TreeRoot = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);

                        // The My Team group is written only when a V2 tree node is stored, at
                        // least one team member was collected and isMyTeamGroupShow() is true.
                        if(mV2TreeRoot != null ) {
                            if(groupList != null && !groupList.isEmpty()){

                                if(SharedPrefManager.getInstance().isMyTeamGroupShow()) {

                                    GroupItem MyTeamGroup = new GroupItem();
                                    MyTeamGroup.setGroupId("_My Team");
                                    MyTeamGroup.setGroupName("My Team");
                                    MyTeamGroup.setAllMembersString(Arrays.toString(groupList.toArray(new String[groupList.size()])));
                                    GroupManager.getInstance(mContext).addOrUpdateGroup(false, MyTeamGroup, null);
                                }
                            }
                        }

                        // Listeners are called while holding the list lock, so registering or
                        // unregistering on another thread waits until all have been called.
                        synchronized (mRubyCloudListeners) {

                            for (OnRubyCloudListener listener : mRubyCloudListeners) {

                                listener.onSyncRubyCloudAllContacts();
                            }
                        }

                        if (callback != null) {
                            callback.onSucceeded();
                        }
                    }
                });
            }
        });
    }

    private void syncR9AccountDBbyDid(final boolean bFullSync, final String selfDomainId, final Map<String, AccountItem> itemMap, final String selfDomain) {

        // Only incremental syncs merge. For a full sync the fresh items replace stored data
        // without the locally kept fields, and stored rows missing from the response are not
        // touched here.
        if (!bFullSync) {

            // Only stored R9 rows of the user's domain are compared, matched by uid through
            // itemMap.
            final List<AccountItem> domainItemList = mR9AccountDAO.getAllByDomainId(selfDomainId, true);

            if (domainItemList != null) {

                DebugLog.logInfoFormat(TAG, "[R9Support]: domainItemList.size = %d", domainItemList.size());
                DebugLog.logInfoFormat(TAG, "[R9Support]: itemMap.size = %d", itemMap.size());

                for(int i = 0; i < domainItemList.size(); i++) {

                    // Rows with no match in the response are left as they are; this method deletes
                    // nothing.
                    AccountItem oriItem = domainItemList.get(i);
                    AccountItem newItem = itemMap.get(oriItem.getUid());

                    if (newItem != null) {
                        // Counters, cached data, file path, avatar, auto-delete setting, type and
                        // last-log values exist only locally, so they are copied from the stored
                        // row onto the fresh item.
                        newItem.setFanCounts(oriItem.getFanCounts());
                        newItem.setTwitterData(oriItem.getTwitterData());
                        newItem.setRR2FilePath(oriItem.getRR2FilePath());
                        newItem.setR9SupportType(oriItem.getR9SupportType());
                        newItem.setAccountHeadIndex(oriItem.getAccountHeadIndex());
                        newItem.setAutoDeleteMsgEnable(oriItem.getAutoDeleteMsgEnable());

                        newItem.setType(oriItem.getType());

                        newItem.setLastLogCreated(oriItem.getLastLogCreated());
                        newItem.setLastLagItemJsonString(oriItem.getLastLagItemJsonString());

                        // A zero time counts as unset, so a stored zero does not overwrite the
                        // value already on the new item.
                        if (oriItem.getLastHistoryReadTime() != 0){
                            newItem.setLastHistoryReadTime(oriItem.getLastHistoryReadTime());
                        }

                        if (oriItem.getLastMsgReceiveTime() != 0){
                            newItem.setLastMsgReceiveTime(oriItem.getLastMsgReceiveTime());
                        }

                        setNewItemUserName(newItem, oriItem, selfDomain);

                        // The support type is reduced to two values: 0 stays 0 and any other
                        // stored value, for example 2 or -1, becomes 1.
                        if (oriItem.getR9SupportType() == 0){

                            newItem.setR9SupportType(0);
                        } else {
                            newItem.setR9SupportType(1);
                        }


                        // This call always sets the username, choosing from the edited import
                        // name, the V2 code or the stored name.
                        setNewItemUserNameImportEdited(newItem, oriItem);


                        DebugLog.logDebugFormatIfEnabled(TAG, "[R9Support][TYPE_IMPORT] newItem = %s, sup = %d",
                                newItem.getUsername(), newItem.getR9SupportType());
                    }
                }
            }
        }
    }

    private void syncAccountDBbyDid(final boolean bFullSync, final String selfDomainId, final Map<String, AccountItem> itemMap, final String selfDomain) {

        // Same merge as the R9 version, but the type is forced to 0, and stored import rows that
        // the server no longer returns are deleted.
        if (!bFullSync) {

            List<AccountItem> domainItemList = mAccountDAO.getAllByDomainId(selfDomainId, true);
            if (domainItemList != null) {

                DebugLog.logInfoFormat(TAG, "[R2Contact]: domainItemList.size = %d", domainItemList.size());
                DebugLog.logInfoFormat(TAG, "[R2Contact]: itemMap.size = %d", itemMap.size());

                for(int i = 0; i < domainItemList.size(); i++) {

                    AccountItem oriItem = domainItemList.get(i);
                    AccountItem newItem = itemMap.get(oriItem.getUid());

                    if (newItem != null) {

                        newItem.setFanCounts(oriItem.getFanCounts());
                        newItem.setTwitterData(oriItem.getTwitterData());
                        newItem.setRR2FilePath(oriItem.getRR2FilePath());
                        newItem.setR9SupportType(oriItem.getR9SupportType());
                        newItem.setAccountHeadIndex(oriItem.getAccountHeadIndex());
                        newItem.setAutoDeleteMsgEnable(oriItem.getAutoDeleteMsgEnable());

                        // The type is fixed at 0 rather than copied, matching the type passed to
                        // insertOrUpdateAll.
                        newItem.setType(0);

                        newItem.setLastLogCreated(oriItem.getLastLogCreated());
                        newItem.setLastLagItemJsonString(oriItem.getLastLagItemJsonString());

                        if (oriItem.getLastHistoryReadTime() != 0){
                            newItem.setLastHistoryReadTime(oriItem.getLastHistoryReadTime());
                        }

                        if (oriItem.getLastMsgReceiveTime() != 0){
                            newItem.setLastMsgReceiveTime(oriItem.getLastMsgReceiveTime());
                        }

                        // The domain-based name is chosen first; setNewItemUserNameImportEdited
                        // then always sets the username again from the edited name, the V2 code or
                        // the stored name.
                        setNewItemUserName(newItem, oriItem, selfDomain);

                        setNewItemUserNameImportEdited(newItem, oriItem);


                    } else {

                        // Stored import rows absent from the response are removed, so a contact
                        // deleted on the server disappears locally; other stored types stay.
                        if (oriItem.isTypeImport()){
                            mAccountDAO.deleteByUid(oriItem.getUid());

                            DebugLog.logDebugIfEnabled(TAG, "[R2Contact][TYPE_IMPORT] delete account = " + oriItem.getUsername());
                        }

                        DebugLog.logDebugFormatIfEnabled(TAG, "[R2Contact][TYPE_IMPORT] oriItem = %s, sup = %d", oriItem.getUsername(), oriItem.getR9SupportType());
                    }
                }
            }
        }
    }

    private void setNewItemUserName(AccountItem newItem, AccountItem oriItem, String selfDomain) {
        if (!TextUtils.isEmpty(newItem.getEmail())){

            if(!TextUtils.isEmpty(newItem.getEmail().split("@")[1])) {

                // The domain comparison ignores case, so "Corp.com" and "corp.com" count as the
                // same domain.
                if (!newItem.getEmail().split("@")[1].equalsIgnoreCase(selfDomain) && newItem.getR9SupportType() <= 0) {

                    if (!TextUtils.isEmpty((newItem.getEmail()))) {
                        DebugLog.logDebugIfEnabled(TAG, "newItem Editable, different domain newItem.getEmail = " + newItem.getEmail());

                        String v2TreeEdit = SwitchboardManager.getInstance().getImportListEdited(newItem.getEmail());
                        if (!TextUtils.isEmpty(v2TreeEdit)){
                            newItem.setUsername(v2TreeEdit);
                        } else {
                            newItem.setUsername(newItem.getEmail());
                        }

                    } else {

                        DebugLog.logWarn(TAG, "newItem getEmail is empty");

                        setNewItemUserNameImportEdited(newItem, oriItem);
                    }

                } else if(!newItem.isEditable()) {

                    // For a non-editable same-domain contact the server alias is used unless an
                    // edited name exists.
                    DebugLog.logDebugIfEnabled(TAG, "newItem not Editable, same domain newItem.getAliasName = " + newItem.getAliasName());

                    String v2TreeEdit = SwitchboardManager.getInstance().getImportListEdited(newItem.getEmail());
                    if (!TextUtils.isEmpty(v2TreeEdit)){
                        newItem.setUsername(v2TreeEdit);
                    } else {
                        newItem.setUsername(newItem.getAliasName());
                    }
                } else {
                    // Editable same-domain contacts keep the name chosen through the import-edit
                    // chain.
                    DebugLog.logDebugIfEnabled(TAG, "newItem Editable, same domain oriItem.getUsername = " + oriItem.getUsername());

                    setNewItemUserNameImportEdited(newItem, oriItem);
                }
            } else {
                // A malformed or missing email falls back to the import-edit chain, which ends
                // with the stored username.
                DebugLog.logWarn(TAG, "newItem getEmail[1] is null");

                setNewItemUserNameImportEdited(newItem, oriItem);
            }
        } else {
            DebugLog.logWarn(TAG, "newItem Email is null");

            setNewItemUserNameImportEdited(newItem, oriItem);
        }
    }

    /**
     * Name priority: edited import-list name, then V2 tree code, then the stored username. For
     * example, with no edit and a V2 code "A17" the username becomes "A17"; with neither, the
     * stored name is kept.
     */
    private void setNewItemUserNameImportEdited(AccountItem newItem, AccountItem oriItem) {

        String v2TreeEdit = SwitchboardManager.getInstance().getImportListEdited(newItem.getEmail());
        if (!TextUtils.isEmpty(v2TreeEdit)){
            newItem.setUsername(v2TreeEdit);
        } else {
            // if v2Code not null, set username is code

            String v2code = SwitchboardManager.getInstance().getV2CodeListEdited(newItem.getEmail());

            DebugLog.logDebugFormatIfEnabled(TAG, "setNewItemUserNameImportEdited: account = %s , v2code = %s", newItem.getEmail(), v2code);

            // The V2 code comes from the map that syncRubyCloudV2Tree fills with email-to-code
            // pairs.
            if (!TextUtils.isEmpty(v2code)){
                newItem.setUsername(v2code);
            } else {
                newItem.setUsername(oriItem.getUsername());
            }
        }
    }

    // r2Contact

    public void getDomainEntrance(String strDomain, String userToken, final DefaultCallback<Entrance> callback) {

        // Looks up the service endpoints either by domain or by user token; at least one must be
        // given. On success RubyCloudApi is re-initialised before the entrance is handed to the
        // callback.
        DebugLog.logDebug(TAG, "getDomainEntrance()");

        // Both arguments empty is reported as a failure with a null error, without calling the
        // server.
        if( TextUtils.isEmpty(strDomain) && TextUtils.isEmpty(userToken)) {
            DebugLog.logError(TAG, "getDomainEntrance: domain, userToken should not be both empty");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        RubyCloudApi.getInstance().getEntrance(strDomain, userToken, new DefaultCallback<Entrance>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "getDomainEntrance: onFailed()");

                if (error != null) {

                    // Disable and not-exist errors send the app to the matching account screen
                    // before the caller hears of the failure.
                    if (WalletUtils.isDisableError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountDisable();
                    }

                    if (WalletUtils.isAccountNotExistError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountNotExist();
                    }
                }

                if (callback != null) {

                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(Entrance entrance) {

                DebugLog.logDebug(TAG, "getDomainEntrance: onSucceeded()");

                // An entrance counts as usable only when all four endpoint lists are present and
                // non-empty; otherwise the caller gets onFailed(null).
                if (entrance != null && entrance.restful  != null && !entrance.restful.isEmpty()
                                     && entrance.signaling != null && !entrance.signaling.isEmpty()
                                     && entrance.signalingRestful != null && !entrance.signalingRestful.isEmpty()
                                     && entrance.audioRelay != null && !entrance.audioRelay.isEmpty()) {

                    if (callback != null) {

                        // RubyCloudApi.init() runs only when a callback is supplied, and before
                        // that callback sees the entrance.
                        RubyCloudApi.getInstance().init();
                        callback.onSucceeded(entrance);
                    }

                } else {
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                }
            }
        });
    }

    public void getDomainEntrance(DefaultCallback<Entrance> callback) {

        // Prefers the stored user token; without it, falls back to the sign-up contact's email as
        // the domain argument.
        String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        if (!TextUtils.isEmpty(userToken)) {
            getDomainEntrance(null, userToken, callback);

        } else {
            ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();

            if (signUpContact == null) {
                DebugLog.logWarn(TAG, "getDomainEntrance: signUpContact should not be null");
                // Both missing-contact and empty-email cases report a RestfulError with code 2 and
                // the message "signup contact invalid".
                RestfulError restfulError = new RestfulError("signup contact invalid", 2);
                if (callback != null) {
                    callback.onFailed(restfulError);
                }
                return;
            }

            String signUpContactEmail = signUpContact.getEmail();

            if (TextUtils.isEmpty(signUpContactEmail)) {
                DebugLog.logWarn(TAG, "getDomainEntrance: signUpContactEmail should not be empty");

                RestfulError restfulError = new RestfulError("signup contact invalid", 2);

                callback.onFailed(restfulError);
                return;
            }

            // The whole email is passed as the domain argument with a null token.
            getDomainEntrance(signUpContactEmail, null, callback);
        }
    }

    public void syncRubyCloudAllMelreZaHistory(
            final int started_at,
            final int ended_at,
            final int page_size,
            final boolean ascending,
            final String type,
            final OnRubyCloudCallback callback) {

        // Pages through wallet history. Each page that yields rows newer than the stored cursor is
        // inserted, the cursor moves forward, and the method calls itself with the new start. It
        // stops when a page yields nothing new or the callback is null.
        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: started_at = %d", started_at);

        // started_at and ended_at are seconds; page_size on the first call comes from the caller.
        RubyCloudApi.getInstance().getR2WalletHistory(started_at, ended_at, page_size, ascending, type, new DefaultCallback<GetR2WalletHistoryResp>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncRubyCloudAllMelreZaHistory: getR2WalletHistory onFailed()");

                if (error != null) {
                    DebugLog.logError(TAG, "syncRubyCloudAllMelreZaHistory: getR2WalletHistory, error =" + error.getMessage());
                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(final GetR2WalletHistoryResp res) {

                DebugLog.logDebug(TAG, "syncRubyCloudAllMelreZaHistory onSucceeded()");

                // A response with no rows counts as success and ends the paging.
                if (res != null && res.rows == null) {

                    DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: res.rows = null");
                    callback.onSucceeded();
                    return;
                }

                // The cursor is in milliseconds and is compared with parsed updatedAt values.
                final long startTime = SharedPrefManager.getInstance().loadCreditHistoryQueryStartTime();

                final List<CreditItem> apiItemList = new ArrayList<>();

                for (int i = 0; i < res.rows.length; i++) {

                    GetR2WalletHistoryResp.Row row = res.rows[i];

                    if (row != null) {

                        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: row = %s", new Gson().toJson(row));

                        try {

                            // A new formatter is made for each row because SimpleDateFormat is not
                            // thread-safe. The pattern reads ISO-8601 UTC text with milliseconds
                            // and a literal 'Z'.
                            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));

                            // A missing timestamp stays 0. A missing updatedAt therefore sorts
                            // before any positive cursor, and the row is skipped.
                            long rowCreateAt = 0l;
                            if (row.createdAt != null) {

                                Date date = df.parse(row.createdAt);
                                rowCreateAt = date.getTime();
                            }

                            long rowUpdateAt = 0;
                            if (row.updatedAt != null) {

                                Date date = df.parse(row.updatedAt);
                                rowUpdateAt = date.getTime();
                            }

                            // Rows not updated since the cursor are skipped, which keeps already
                            // stored rows out of the insert.
                            if (rowUpdateAt < startTime) {

                                DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: row.updatedAt < startTime");
                                DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: startTime = " + startTime);
                                DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: row.updatedAt = " + rowUpdateAt);
                                continue;
                            }

                            // Only transaction id, sender, counts, type, status, the two times and
                            // receiver come from the row; the other arguments are fixed empties or
                            // zeros.
                            CreditItem item = new CreditItem(row.transaction_id, "", "", row.sender, row.counts,
                                    row.type, row.status, rowCreateAt,0,0,0,rowUpdateAt,"","", row.receiver, 0, 0);

                            item.setComment(row.sqr_comment);

                            // Extra data is stored as its Gson JSON text, and only when the server
                            // sent it.
                            if (row.extra != null) {

                                item.setExtra(new Gson().toJson(row.extra));
                            }

                            apiItemList.add(item);

                        } catch (ParseException e) {
                            DebugLog.logError(TAG, "syncRubyCloudAllMelreZaHistory: ParseException = " + e.toString());
                        }
                    }
                }

                if (!apiItemList.isEmpty()) {

                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {

                            DebugLog.logInfoIfEnabled(TAG, "syncRubyCloudAllMelreZaHistory: apiItemList = " + apiItemList.size());

                            boolean bDBResult = mCreditDAO.insertAll(apiItemList);

                            // On a successful insert the cursor moves to the last kept row plus
                            // one second, e.g. an updateAt of 5,000 ms gives a new start of 6,000
                            // ms. If insertAll returns false the cursor stays, and the next
                            // request uses the old start.
                            if(bDBResult) {

                                CreditItem lastItem = apiItemList.get(apiItemList.size() - 1);

                                SharedPrefManager.getInstance().saveCreditHistoryQueryStartTime(lastItem.getUpdateAt() + 1000L);
                            }

                            if (callback != null) {

                                // The next page starts at the saved cursor in seconds and ends
                                // now. The page size is one more than the rows just stored, e.g.
                                // 20 rows gives 21.
                                final int started_at = (int) (SharedPrefManager.getInstance().loadCreditHistoryQueryStartTime() / 1000L);
                                final int ended_at = (int) (System.currentTimeMillis() / 1000);
                                final int page_size =  apiItemList.size() + 1;

                                syncRubyCloudAllMelreZaHistory(started_at, ended_at, page_size, ascending, type, callback);
                            }
                        }
                    });

                } else {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                }
            }
        });
    }

    // R2Box

    public void syncRubyCloudAllR2BoxTransaction(
            final String type,
            final String sub_type,
            final String ticket_type,
            final String category,
            final int page_num,
            final int started_at,
            final int ended_at,
            final OnRubyCloudCallback callback) {

        // Pages through R2Box transactions the same way as the wallet history: kept rows are
        // inserted, the cursor advances, and the method calls itself until a page yields nothing
        // new.
        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: started_at = %d", started_at);

        RubyCloudApi.getInstance().getR2BoxTransaction(type, sub_type, ticket_type, category, page_num, started_at, ended_at, new DefaultCallback<GetR2BoxTransactionResp>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncRubyCloudAllR2BoxTransaction: getR2BoxTransaction onFailed()");

                if (error != null) {
                    DebugLog.logError(TAG, "syncRubyCloudAllR2BoxTransaction: getR2BoxTransaction, error =" + error.getMessage());
                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(final GetR2BoxTransactionResp res) {

                DebugLog.logDebug(TAG, "syncRubyCloudAllR2BoxTransaction onSucceeded()");
                DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: res = %s", new Gson().toJson(res));

                if (res != null) {

                    DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: reqID = %s, total = %d, timestamp = %d",
                            res.reqId, res.total, res.timestamp);
                }

                // A response without a list counts as success and ends the paging.
                if (res != null && res.list == null) {

                    DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: res.list = null");
                    callback.onSucceeded();
                    return;
                }

                final long startTime = SharedPrefManager.getInstance().loadR2BoxTransactionQueryStartTime();

                final List<R2BoxTransactionItem> apiItemList = new ArrayList<>();

                for (int i = 0; i < res.list.length; i++) {

                    GetR2BoxTransactionResp.List row = res.list[i];

                    if (row != null) {

                        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: row = %s", new Gson().toJson(row));

                        // Rows whose updatedAt is below the stored cursor are dropped as already
                        // synced.
                        if (row.updatedAt < startTime) {

                            DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: row.updatedAt < startTime");
                            continue;
                        }

                        // Rows without an items list are skipped, so every stored transaction has
                        // items text.
                        if (row.items == null) {

                            DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: row.items = null");
                            continue;
                        }

                        // The items are stored as one JSON string in the row.
                        String items = new Gson().toJson(row.items);

                        R2BoxTransactionItem item = new R2BoxTransactionItem(row.createdAt, items, row.receiver_email, row.sender_email,
                                row.status, row.transaction_id, row.transaction_type, row.type, row.updatedAt);

                        // The row's extra data is serialized as JSON when the row has a receiver
                        // email.
                        if (row.receiver_email != null) {
                            item.setExtra(new Gson().toJson(row.extra));
                        }

                        apiItemList.add(item);
                    }
                }

                if (!apiItemList.isEmpty()) {

                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {

                            DebugLog.logInfoIfEnabled(TAG, "syncRubyCloudAllR2BoxTransaction: apiItemList = " + apiItemList.size());

                            // insertOnly writes the new rows; the cursor moves only when it
                            // reports success.
                            boolean bResult = mR2BoxTransactionDAO.insertOnly(apiItemList);

                            if (bResult){

                                R2BoxTransactionItem lastItem = apiItemList.get(apiItemList.size() - 1);

                                // The row's updatedAt is multiplied by 1000 and one second is
                                // added, e.g. 1,000 becomes 1,001,000.
                                SharedPrefManager.getInstance().saveR2BoxTransactionQueryStartTime(lastItem.getUpdatedAt() * 1000L + 1000L);
                            }

                            if (callback != null) {

                                // The next call uses the saved cursor and apiItemList.size() + 1
                                // as its paging arguments.
                                final int started_at = (int) SharedPrefManager.getInstance().loadR2BoxTransactionQueryStartTime();
                                final int ended_at = (int) System.currentTimeMillis() / 1000;
                                final int page_size =  apiItemList.size() + 1;

                                syncRubyCloudAllR2BoxTransaction(type, sub_type, ticket_type, category, page_size, started_at, ended_at, callback);
                            }
                        }
                    });

                } else {
                    if (callback != null) {
                        callback.onSucceeded();
                    }
                }
            }
        });
    }

    public void getR2BoxContent(String strDomain, NormalCallback callback) {

        // The start comes from the credit-history cursor. When that is 0, the R2Box ticket cursor
        // is set to the current time and read back as the start.
        long startTime = SharedPrefManager.getInstance().loadCreditHistoryQueryStartTime();

        if (startTime == 0) {

            long startDate = System.currentTimeMillis();
            DebugLog.logDebug(TAG, "syncD2BoxTicketsFromServer: startTime = " + startDate);

            SharedPrefManager.getInstance().saveR2BoxTicketQueryStartTime(startDate);

            startTime = SharedPrefManager.getInstance().loadR2BoxTicketQueryStartTime();
        }

        // The end of the query window is now, in seconds.
        final long endTime = System.currentTimeMillis() / 1000L;
        UUID.randomUUID().toString();

        getAllR2Box(strDomain, (int)startTime, (int)endTime, callback);
    }

    public void parseR2Box(GetR2BoxContentResp res, R2BoxCallback callback){

        // The saved R2Box content list is cleared first, so after this call it holds only this
        // response's items, or nothing.
        SharedPrefManager.getInstance().clearR2BoxContentList();

        final List<R2BoxContent> apiItemList = new ArrayList<>();

        try {

            // All three parsers start from the same seconds value. Each one increments its own
            // copy (a long is passed by value), so createdAt values from different parsers can
            // repeat.
            final long timeStamp = System.currentTimeMillis()/1000;

            // Own tickets come first, then X3 tickets, then RR2 tickets, and the saved array keeps
            // that order.
            List<R2BoxContent> listSelf = parseSelfPremiumTickets(res, timeStamp);
            apiItemList.addAll(listSelf);

            List<R2BoxContent> listX3 = parseX3PremiumTickets(res, timeStamp);
            apiItemList.addAll(listX3);

            final List<R2BoxContent> listRR2 = parseRR2PremiumTickets(res, timeStamp);
            apiItemList.addAll(listRR2);

            if (apiItemList.size() > 0) {

                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: all contents size = " + apiItemList.size());

                SharedPrefManager.getInstance().saveR2BoxContentList(apiItemList.toArray(new R2BoxContent[apiItemList.size()]));
            }

        } catch (Exception e) {
            // A parse failure is only printed; the callback below is still told of success.
            e.printStackTrace();
        }

        // The callback always gets onSucceeded, whatever the parsers found.
        if (callback != null) {

            callback.onSucceeded();
        }

    }

    public ArrayList<R2BoxContent> parseSelfPremiumTickets(GetR2BoxContentResp res, long timeStamp) {

        // Builds the user's own ticket totals from the response entry keyed by the user's email.
        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: parseSelfPremiumTickets()");

        // Self Premium Tickets
        final List<R2BoxContent> apiItemList = new ArrayList<>();

        double rr2month = 0;
        double rr2week = 0;

        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();

        try {

            // res.list is turned into JSON text and reparsed with org.json so entries can be
            // looked up by email key. A missing key throws and leaves the list empty.
            JSONObject mainObject = new JSONObject(new Gson().toJson(res.list));
            JSONObject userOnject = mainObject.getJSONObject(signUpContact.getEmail());

            // Whether the key exists is decided by searching the Gson serialization of the
            // JSONObject for the key name.
            if (new Gson().toJson(userOnject).contains("premium_ticket")) {

                JSONObject premium_ticket = userOnject.getJSONObject("premium_ticket");

                if (premium_ticket != null) {

                    // optDouble returns NaN for a missing key, and NaN survives the sum; (int) NaN
                    // is 0. So premium month 2 plus promotion month 1 gives 3, but a missing week
                    // on either side gives a week count of 0.
                    double month = premium_ticket.optDouble("month");
                    rr2month += month;

                    double week = premium_ticket.optDouble("week");
                    rr2week += week;
                }
            }

            if (new Gson().toJson(userOnject).contains("promotion_ticket")) {

                JSONObject promotion_ticket = userOnject.getJSONObject("promotion_ticket");

                if (promotion_ticket != null) {

                    double month = promotion_ticket.optDouble("month");
                    rr2month += month;

                    double week = promotion_ticket.optDouble("week");
                    rr2week += week;
                }
            }

            // self count
            R2BoxContent selfContent = new R2BoxContent();

            // A single own item is always made with createdAt "0" and tag_x3 false, when parsing
            // reaches this point.
            selfContent.category = "R2 Premium";
            selfContent.counts = (int) rr2month;
            selfContent.sub_counts = (int) rr2week;
            selfContent.createdAt = "0";

            selfContent.email = signUpContact.getEmail();
            selfContent.tag_x3 = false;

            apiItemList.add(selfContent);

            DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: self contents size = " + apiItemList.size());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return (ArrayList<R2BoxContent>) apiItemList;
    }

    public ArrayList<R2BoxContent> parseX3PremiumTickets(GetR2BoxContentResp res, long timeStamp) {

        // Builds one item per email_list entry tagged "tag_x3:", with months from the premium
        // ticket and weeks from the last week value read.
        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: parseX3PremiumTickets()");

        final List<R2BoxContent> apiItemList = new ArrayList<>();
        final List<R2BoxContent> apiItemListX3 = new ArrayList<>();

        SharedPrefManager.getInstance().loadSignUpContact();

        // New X3 format Tickets
        try {
            // Entries are looked up in a JSON copy of res.list; a missing key throws out of the
            // loop, and the items built so far are still returned.
            JSONObject mainObject = new JSONObject(new Gson().toJson(res.list));

            for (String email : res.email_list) {

                JSONObject userOnject = mainObject.getJSONObject(email);

                // Only entries whose key contains "tag_x3:" produce items; other entries are
                // looked up but ignored here.
                if (email.contains("tag_x3:")) {

                    // The totals restart for each entry, so one user's tickets never add to
                    // another's.
                    double rr2month = 0;
                    double rr2week = 0;

                    if (new Gson().toJson(userOnject).contains("premium_ticket")) {

                        JSONObject premium_ticket = userOnject.getJSONObject("premium_ticket");

                        if (premium_ticket != null) {

                            double month = premium_ticket.optDouble("month");
                            rr2month += month;

                            double week = premium_ticket.optDouble("week");
                            // Week counts are assigned, not added, so a promotion week replaces a
                            // premium week.
                            rr2week = week;
                        }
                    }

                    if (new Gson().toJson(userOnject).contains("promotion_ticket")) {

                        JSONObject promotion_ticket = userOnject.getJSONObject("promotion_ticket");

                        if (promotion_ticket != null) {

                            double week = promotion_ticket.optDouble("week");
                            rr2week = week;
                        }
                    }

                    R2BoxContent content = new R2BoxContent();

                    content.category = "R2 Premium";
                    content.counts = (int) rr2month;
                    content.sub_counts = (int) rr2week;

                    // Each X3 item takes the current timestamp, which then goes up by one, so
                    // items get distinct createdAt values in list order.
                    content.createdAt = String.valueOf(timeStamp);

                    content.email = email;
                    if(content.email .contains(":")){

                        if (email.split(":").length > 0) {
                            content.email = email.split(":")[1];
                        }
                    }

                    content.tag_x3 = true;

                    timeStamp++;
                    apiItemList.add(content);

                    if (email.contains("tag_x3:")) {

                        apiItemListX3.add(content);
                    }

                    // The X3 list saved so far is written after each matching entry, each time
                    // with all items collected up to that point.
                    if (apiItemListX3.size() > 0) {

                        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: contents_x3 size = " + apiItemListX3.size());

                        SharedPrefManager.getInstance().addR2BoxX3ContentList(apiItemListX3.toArray(new R2BoxContent[apiItemListX3.size()]));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return (ArrayList<R2BoxContent>) apiItemList;
    }

    public ArrayList<R2BoxContent> parseRR2PremiumTickets(GetR2BoxContentResp res, long timeStamp) {

        // Builds one item per email_list entry other than the user's own plain entry and the X3
        // entries. It reads store name, self-redeem and direct-contact flags, ticket type, end
        // time and counts, and may start an auto-download of the ticket.
        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: parseRR2PremiumTickets()");

        final List<R2BoxContent> apiItemList = new ArrayList<>();
        final List<R2BoxContent> apiItemListRR2 = new ArrayList<>();

        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();

        // New format Tickets
        try {
            // Entries are read from a JSON copy of res.list keyed by the full email_list string.
            JSONObject mainObject = new JSONObject(new Gson().toJson(res.list));

            for (String email : res.email_list) {

                // Precedence is (own email and no ':') or "tag_x3:", so a prefixed entry that
                // contains the user's own address is still processed.
                if (email.contains(signUpContact.getEmail()) && !email.contains(":") || email.contains("tag_x3:")) { // skip own entry and x3 tickets
                    continue;
                }

                JSONObject userOnject = mainObject.getJSONObject(email);

                // ppg
                String rr2storeName = "";
                // The store name is read only when the serialized entry mentions "rr2_store";
                // otherwise it stays "".
                if (new Gson().toJson(userOnject).contains("rr2_store")) {
                    JSONObject rr2_store = userOnject.getJSONObject("rr2_store");

                    if (rr2_store != null) {

                        rr2storeName = rr2_store.getString("name");
                    }
                }

                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: rr2Store = " + rr2storeName);

                // ppg self redeem
                if(userOnject.optBoolean("self_redeem")){

                    Map<String, String> ppgSelfRedeem = new HashMap<>();
                    if (email.split(":").length > 0) {

                        ppgSelfRedeem.put(email.split(":")[1], "self_redeem");
                    } else {
                        ppgSelfRedeem.put(email, "self_redeem");
                    }
                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(ppgSelfRedeem, "pref_rr2_content", "ppg_self_redeem");
                }

                // direct contact
                String aliasName = "";
                // An alias is read only when the entry mentions it, and a direct contact is
                // recorded only when both the flag and the alias are present.
                if (new Gson().toJson(userOnject).contains("rr2_alias_name")) {
                    aliasName = userOnject.getString("rr2_alias_name");
                }

                if(userOnject.optBoolean("direct_contact_rr2") && !TextUtils.isEmpty(aliasName)){

                    Map<String, String> directContact = new HashMap<>();
                    if (email.split(":").length > 0) {

                        directContact.put(email.split(":")[1], aliasName);
                    } else {
                        directContact.put(email, aliasName);
                    }
                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(directContact, "pref_rr2_content", "rr2_direct_contact");
                }

                // Missing type, sub_type or endAt read as "" or 0, and those values leave the
                // item's fields unset further down.
                String ticketName = userOnject.optString("type");

                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: ticketName = " + ticketName);

                String subType = userOnject.optString("sub_type");

                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: subType = " + subType);

                // Counts are reset for each entry before the nested walk below fills them.
                int endAt = userOnject.optInt("endAt");

                double rr2month = 0;
                double rr2week = 0;

                // Walks a three-level map. For each top-level entry, its children are scanned
                // until one whose JSON contains "count"; that child's map is read two levels
                // deeper. For {A:{B:{C:{count:3, month:2}}}} the walk reads C's values: a key
                // containing "count" sets the week value to 3, any other key sets the month value
                // to 2. Later matches overwrite earlier ones.
                Iterator iterator0 = ((Map) new Gson().fromJson(new Gson().toJson(userOnject), HashMap.class)).entrySet().iterator();
                nextEntry:
                while (iterator0.hasNext()) {

                    Map.Entry entry0 = (Map.Entry) iterator0.next();
                    String key0 = entry0.getKey().toString();
                    Object value0 = entry0.getValue();
                    DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: key = " + key0.toString());
                    DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: value = " + value0.toString());

                    // only the first child whose JSON holds a count is read
                    Iterator iterator1 = ((Map) new Gson().fromJson(new Gson().toJson(value0), HashMap.class)).entrySet().iterator();
                    String key1;
                    String value1;
                    Object countObject;
                    // If no child holds a count, the labelled continue moves on to the next
                    // top-level entry without touching the counts or the ticket name.
                    do {
                        if (!iterator1.hasNext()) {
                            continue nextEntry;
                        }

                        Map.Entry entry1 = (Map.Entry) iterator1.next();
                        key1 = entry1.getKey().toString();
                        value1 = new Gson().toJson(entry1.getValue());
                        countObject = entry1.getValue();
                        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: key2 = " + key1.toString());
                        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: value2 = " + value1.toString());
                    } while (!value1.contains("count"));

                    // Gson reads JSON numbers as Double, which is why values are parsed with
                    // Double.valueOf and then truncated to int.
                    HashMap<String, Object> countTree = new Gson().fromJson(new Gson().toJson(countObject), HashMap.class);
                    for (Map.Entry entry22 : countTree.entrySet()) {

                        String key2 = entry22.getKey().toString();
                        String value2 = new Gson().toJson(entry22.getValue());
                        Object value22 = entry22.getValue();
                        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: key3 = " + key2.toString());
                        DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: value3 = " + value2.toString());

                        HashMap<String, Object> transactionTree = new Gson().fromJson(new Gson().toJson(value22), HashMap.class);

                        for (Map.Entry coutnEntry : transactionTree.entrySet()) {

                            String key4 = coutnEntry.getKey().toString();

                            String value4 = new Gson().toJson(coutnEntry.getValue());

                            // The key decides the target: any key containing "count" fills the
                            // week value and every other key fills the month value, so the last
                            // key seen wins.
                            if (key4.contains("count")) {
                                rr2week = Double.valueOf(value4).intValue();
                            } else {
                                rr2month = Double.valueOf(value4).intValue();
                            }
                            DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: key4 = " + key4);
                            DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: value4 = " + value4.toString());
                        }
                    }

                    // The ticket name becomes the key of the child that held the counts, replacing
                    // the "type" value read earlier.
                    ticketName = key1;
                }
                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: rr2month = " + rr2month);
                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: rr2week = " + rr2week);

                // Counts truncate toward zero, e.g. 2.9 becomes 2.
                R2BoxContent contentRR2 = new R2BoxContent();

                contentRR2.category = "R2 Premium";
                contentRR2.counts = (int) rr2month;
                contentRR2.sub_counts = (int) rr2week;
                contentRR2.createdAt =  String.valueOf(timeStamp);
                contentRR2.rr2_store_name = rr2storeName;

                // A zero end time, or an empty type or sub type, leaves those item fields unset.
                if (endAt != 0) {
                    contentRR2.endAt = endAt;
                }

                if (!TextUtils.isEmpty(ticketName)) {
                    contentRR2.type = ticketName;
                }

                if (!TextUtils.isEmpty(subType)) {
                    contentRR2.sub_type = subType;
                }

                // The shown email is the text after the first ':', while rr2Email keeps the full
                // prefixed key for later lookups.
                if (email.split(":").length > 0) {
                    contentRR2.email = email.split(":")[1];
                } else {
                    contentRR2.email = email;
                }

                contentRR2.rr2Email = email;
                contentRR2.tag_x3 = false;

                if(new Gson().toJson(userOnject).contains("rr2_uid")) {

                    // With an rr2_uid, a type 11 contact is built with "rr2:" stripped from the
                    // email, and an automatic ticket download is started. Both callbacks are
                    // empty, so its outcome does not affect parsing.
                    contentRR2.rr2_uid = userOnject.getString("rr2_uid");

                    ContactShortcut rr2Contact = new ContactShortcut(11, contentRR2.rr2_uid, "0",
                            WalletUtils.getLocalPart(email.replace("rr2:", "")),
                            email.replace("rr2:", ""),
                            email.replace("rr2:", ""), "", "", false, "android", WalletUtils.getAppVersionName());

                    RR2Manager.getInstance().fanAutoDownloadRR2Ticket(rr2Contact, contentRR2.type, contentRR2.sub_type, new ContactShortcutCallback() {
                        @Override
                        public void onSucceeded(ContactShortcut contact) {

                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }

                if(new Gson().toJson(userOnject).contains("subscribed")) {

                    contentRR2.subscribed = userOnject.getBoolean("subscribed");
                }

                // The timestamp goes up once per kept entry, so createdAt values stay distinct
                // within this parser.
                timeStamp++;
                apiItemList.add(contentRR2);
                // Entries prefixed "rr2:", or entries with a type, go to the saved RR2 list;
                // untyped entries appear only in the returned list.
                if (email.contains("rr2:")) {
                    apiItemListRR2.add(contentRR2);

                    DebugLog.logDebugFormatIfEnabled(TAG, "getAllR2Box[rr2:]: rr2Email = %s, type = %s, subtype = %s, rr2_uid = %s",
                            contentRR2.rr2Email, contentRR2.type, contentRR2.sub_type, contentRR2.rr2_uid);

                } else if (!TextUtils.isEmpty(contentRR2.type)){

                    DebugLog.logDebugFormatIfEnabled(TAG, "getAllR2Box[type2]: rr2Email = %s, type = %s, subtype = %s, rr2_uid = %s",
                            contentRR2.rr2Email, contentRR2.type, contentRR2.sub_type, contentRR2.rr2_uid);

                    apiItemListRR2.add(contentRR2);

                } else {

                    DebugLog.logDebugFormatIfEnabled(TAG, "getAllR2Box[no type]: rr2Email = %s, type = %s, subtype = %s, rr2_uid = %s",
                            contentRR2.rr2Email, contentRR2.type, contentRR2.sub_type, contentRR2.rr2_uid);

                }
            }

            // The RR2 list is saved once after the loop, and only when it is not empty.
            if (apiItemListRR2.size() > 0) {

                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: contents_rr2 size = " + apiItemListRR2.size());

                boolean addR2BoxRR2Content = SharedPrefManager.getInstance().addR2BoxRR2ContentList(apiItemListRR2.toArray(new R2BoxContent[apiItemListRR2.size()]));

                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: addR2BoxRR2Content = " + addR2BoxRR2Content);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return (ArrayList<R2BoxContent>) apiItemList;
    }

    public void getAllR2Box(String strDomain, int startTime, int endTime, final NormalCallback callback) {

        // Fetches all R2Box content for the window and parses it. Both server failure and parse
        // outcome are reported to the caller as onSucceeded, so the caller cannot tell them apart.
        RubyCloudApi.getInstance().getR2BoxContent(strDomain, "", false, startTime, endTime, new DefaultCallback<GetR2BoxContentResp>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncD2BoxTicketsFromServer: onFailed()");

                if (callback != null) {

                    callback.onSucceeded();
                }
            }

            @Override
            public void onSucceeded(final GetR2BoxContentResp res) {

                DebugLog.logDebug(TAG, "getAllR2Box: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getAllR2Box: res = " + new Gson().toJson(res));

                // parseR2Box always calls onSucceeded, so the onFail branch here is not reached
                // from this call.
                parseR2Box(res, new R2BoxCallback() {
                    @Override
                    public void onSucceeded() {

                        if (callback != null) {

                            callback.onSucceeded();
                        }
                    }

                    @Override
                    public void onFail() {

                        if (callback != null) {

                            callback.onSucceeded();
                        }
                    }
                });
            }
        });
    }

    public void checkVersionLevelInfoFromServer() {

        // Compares the middle part of dash-separated version strings, which must have exactly
        // three parts. App "2.5-41-r" gives 41; minimum "x-40-y" gives 40; target "x-45-y" gives
        // 45. That is a normal update, not a forced one. A string of any other shape leaves its
        // level at 0.
        DebugLog.logDebug(TAG, "getVersionLevelInfo: checkVersionLevelInfoFromServer()");

        RubyCloudApi.getInstance().getVersionLevelInfo(new DefaultCallback<CheckVersionLevelInfoResponse>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "getVersionLevelInfo: onFailed()");

                if (error != null) {
                    DebugLog.logError(TAG, "getVersionLevelInfo, error = " + error.getMessage());
                }
            }

            @Override
            public void onSucceeded(CheckVersionLevelInfoResponse res) {

                DebugLog.logDebug(TAG, "getVersionLevelInfo: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getVersionLevelInfo: onSucceeded = " + new Gson().toJson(res));

                // The levels default to 0, so a missing or malformed server level never asks for
                // an update.
                int miniumAPIlevel=0;
                int targetAPIlevel =0;
                int api_level = 0;

                try {

                    Context context = ApplicationContextHelper.getInstance().getContext();
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // The app's own level comes from its versionName through the package manager;
                    // if the package is not found, the check ends with no change.
                    if(info.versionName.split("-").length == 3 &&
                            !TextUtils.isEmpty((info.versionName.split("-")[1]))) {

                        api_level = Integer.valueOf(info.versionName.split("-")[1]);
                    }

                    miniumAPIlevel = 0;
                    if(res.miniumAPIlevel.split("-").length == 3 &&
                            !TextUtils.isEmpty((res.miniumAPIlevel.split("-")[1]))) {

                        miniumAPIlevel = Integer.valueOf(res.miniumAPIlevel.split("-")[1]);
                    }

                    targetAPIlevel = 0;
                    if(res.targetAPIlevel.split("-").length == 3 &&
                            !TextUtils.isEmpty((res.targetAPIlevel.split("-")[1]))) {

                        targetAPIlevel = Integer.valueOf(res.targetAPIlevel.split("-")[1]);
                    }


                }catch (PackageManager.NameNotFoundException e){
                    e.printStackTrace();
                    return;
                }

                boolean bForceUp, bNormalUp;
                // A forced update is needed when the minimum exceeds the app level, a normal one
                // when the target exceeds it; the forced branch is tested first and wins.
                bForceUp = (miniumAPIlevel > api_level) ? true : false;
                bNormalUp = (targetAPIlevel > api_level) ? true : false;

                DebugLog.logDebugFormat(TAG, "getVersionLevelInfo: onSucceeded: miniumAPIlevel = %d, targetAPIlevel = %d", miniumAPIlevel, targetAPIlevel);
                DebugLog.logDebugFormat(TAG, "getVersionLevelInfo: onSucceeded: bForceUpdateApp = %b, bUpdateApp = %b", bForceUp, bNormalUp);

                // Force update app by server
                if (bForceUp) {

                    DebugLog.logWarn(TAG, "getVersionLevelInfo: need force update");

                    // The static flag is set before the force-update screen opens, so code started
                    // by that screen can see it.
                    bForceUpgrade = true;

                    CasperAgentManager.getInstance().gotoR2AppNeedForceUpdateActivity();

                    // Both update branches clear the R2Box transaction cursor, so the next
                    // transaction sync starts from its beginning.
                    SharedPrefManager.getInstance().clearR2BoxTransactionQueryStartTime();

                }
                else if (bNormalUp) {

                    bForceUpgrade = false;

                    // The update dialog is throttled by isNeedShowR2UpdateDialog, and the check
                    // time is saved just before it is shown.
                    if (SharedPrefManager.getInstance().isNeedShowR2UpdateDialog()) {
                        DebugLog.logWarn(TAG, "getVersionLevelInfo: need update and show dialog");

                        SharedPrefManager.getInstance().setRubyR2ApiLevelLastCheckTime(System.currentTimeMillis());

                        CasperAgentManager.getInstance().showR2AppNeedUpdateDialog();

                    } else {
                        DebugLog.logDebug(TAG, "getVersionLevelInfo: need update, but no need show dialog");
                    }

                    SharedPrefManager.getInstance().clearR2BoxTransactionQueryStartTime();

                } else {

                    DebugLog.logDebug(TAG, "getVersionLevelInfo: no need update");
                    bForceUpgrade = false;
                }
            }
        });
    }

    public void getUserKeys(final ArrayList<ArrayList<ContactShortcut>> groupContactLists, final GetKeysCallback callback) {

        // Starts the key refresh at group 0; groups are queried one after another, never in
        // parallel.
        DebugLog.logDebug(TAG, "getUserKeys()");

        getKeys(0, groupContactLists, callback);
    }


    private void getKeys(
            final int queryUserListIndex,
            final ArrayList<ArrayList<ContactShortcut>> groupContactLists,
            final GetKeysCallback callback) {

        // Refreshes keys for one group and then calls itself for the next. groupContactLists must
        // contain at least one group, since group 0 is read unconditionally.
        DebugLog.logDebugFormat(TAG, "getKeys: queryUserListIndex = %d", queryUserListIndex);

        // The total is taken on every call, so groups added to the outer list while a refresh is
        // running are also queried.
        final int fQueryUserListCount = groupContactLists.size();

        final ArrayList<String> userList = new ArrayList<>();
        final ArrayList<ContactShortcut> outputTmpList = new ArrayList<>();
        // Null contacts and contacts with no uid are left out of the request.
        outputTmpList.addAll(groupContactLists.get(queryUserListIndex));

        for (ContactShortcut contactShortcut : outputTmpList) {

            if (contactShortcut == null) {

                DebugLog.logWarn(TAG, "getKeys: contactShortcut is null");
                continue;
            }

            String value = contactShortcut.getUid();

            if (!TextUtils.isEmpty(value)) {

                userList.add(value);
            }
        }

        // A failure on any group stops the walk and reports that error; groups already processed
        // keep their updates.
        RubyCloudApi.getInstance().getKeys(userList, new GetKeysCallback() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "getKeys: getKeys.onFailed()");

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(Key[] res) {

                DebugLog.logDebug(TAG, "getKeys: getKeys.onSucceeded()");

                // With three groups the indexes run 0, 1, 2; after group 2 the next index is 3,
                // which reaches the total and finishes.
                int userListIndex = queryUserListIndex + 1;
                int totalUserListCount = fQueryUserListCount;

                if (res == null) {

                    DebugLog.logError(TAG, "getKeys: getKeys.onSucceeded, res should not be null");

                    if (callback != null) {
                        callback.onFailed(new RestfulError("res should not be null"));
                    }
                    return;
                }

                ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
                if (signUpContact == null) {

                    DebugLog.logWarn(TAG, "getKeys: getKeys.onSucceeded, signUpContact is null");

                    if (callback != null) {
                        callback.onFailed(new RestfulError("signUpContact is null"));
                    }
                    return;
                }

                final String selfUid = signUpContact.getUid();

                for (int i = 0; i < res.length; i++) {

                    // Only other users are updated; entries the switchboard map does not know are
                    // skipped.
                    if (!TextUtils.isEmpty(res[i].uid) && !res[i].uid.equals(selfUid)) {

                        // The cached contact object is updated in place and then handed to
                        // updateContact with false as the second argument.
                        ContactShortcut contactShortcut = SwitchboardManager.getInstance().getContactFromMap(res[i].uid);
                        if (contactShortcut == null) {

                            DebugLog.logError(TAG, "getKeys: getKeys.onSucceeded, contact is null");
                            continue;
                        }

                        contactShortcut.setKeyValid(res[i].keyValid);
                        contactShortcut.setPublicKey(res[i].publicKey);

                        contactShortcut.setAppPlatform(res[i].appPlatform);
                        contactShortcut.setAppVersion(res[i].appVersion);
                        contactShortcut.setAccountHeadIndex(res[i].avatar_idx);

                        DebugLog.logDebugFormatIfEnabled(TAG, "getKeys: getKeys.onSucceeded, email = %s, appPlatform = %s, appVersion = %s",
                                (contactShortcut.getEmail()), res[i].appPlatform, res[i].appVersion);

                        SwitchboardManager.getInstance().updateContact(contactShortcut, false);
                    }
                }

                DebugLog.logDebugFormat(TAG, "getKeys: getKeys.onSucceeded, userListIndex = %d, totalUserListCount = %d", userListIndex, totalUserListCount);

                // On finish the contact list is reloaded from the database, and the callback
                // receives only the last group's keys.
                if (userListIndex >= totalUserListCount) {

                    DebugLog.logDebug(TAG, "getKeys: getKeys.onSucceeded, finish");

                    SwitchboardManager.getInstance().loadContactListByDB();

                    if (callback != null) {

                        callback.onSucceeded(res);
                    }
                }
                else {

                    DebugLog.logDebug(TAG, "getKeys: getKeys.onSucceeded, need getKeys again");
                    getKeys(userListIndex, groupContactLists, callback);
                }
            }
        });
    }

    public void syncRubyCloudInfoCenter(int indexTimes,
            final int started_at,
            final int ended_at,
            final OnRubyCloudCallback callback){

        // Fetches the Auth52 request list once, stores new rows, and moves the info-center cursor
        // to the newest createdAt. Unlike the other syncs it does not page.
        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter(), started_at = %d", started_at);

        RubyCloudApi.getInstance().getAuth52RequestList(indexTimes, started_at, ended_at, new DefaultCallback<GetR2BoxAuth52Resp>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncRubyCloudInfoCenter: getAuth52RequestList onFailed()");

                if (error != null) {
                    DebugLog.logError(TAG, "syncRubyCloudInfoCenter: getAuth52RequestList, error =" + error.getMessage());
                }

                if (callback != null) {

                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(final GetR2BoxAuth52Resp res) {

                DebugLog.logDebug(TAG, "syncRubyCloudInfoCenter onSucceeded()");

                // fullcounts and timestamp are only logged.
                if (res != null && res.fullcounts > 0) {

                    DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter: fullcounts = %d, timestamp = %d", res.fullcounts, res.timestamp);
                }

                if (res != null && res.list == null) {

                    DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudInfoCenter: res.list = null");
                    callback.onSucceeded();
                    return;
                }

                final List<R2BoxAuthItem> apiItemList = new ArrayList<>();

                // Tracks the largest createdAt in seconds, which becomes the next cursor.
                int maxCreatedAt = 0;

                for (int i = 0; i < res.list.length; i++) {

                    R2BoxAuth52List row = res.list[i];

                    if (row != null) {

                        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter: row = %s", new Gson().toJson(row));

                        // createdAt is passed as both the first and the last constructor argument.
                        R2BoxAuthItem item = new R2BoxAuthItem(row.createdAt, row.expiredAt,
                                row.receiver_email, row.sender_email,
                                row.status, row.uuid, row.service_type,
                                row.role,
                                row.createdAt);

                        DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter: x3_type_name = %s", row.x3_type_name);

                        if (row.extra != null) {

                            // Top-level X3, P2P and batch fields are copied into extra before it
                            // is serialized, so the stored JSON carries them.
                            row.extra.x3_file_size = row.x3_file_size;
                            row.extra.x3_file_name = row.x3_file_name;
                            row.extra.p2p_file_name = row.p2p_file_name;

                            // The assignment runs first and its result is tested, so caller and
                            // receiver take the row's 2FA values, or fall back to sender and
                            // receiver email when those are empty.
                            if(TextUtils.isEmpty(row.extra.x3_2fa_caller = row.x3_2fa_caller)){
                                row.extra.x3_2fa_caller = row.sender_email;
                            }
                            if(TextUtils.isEmpty(row.extra.x3_2fa_receiver = row.x3_2fa_receiver)){
                                row.extra.x3_2fa_receiver = row.receiver_email;
                            }
                            row.extra.x3_type_name = row.x3_type_name;

                            row.extra.x3Batch = row.x3Batch;
                            item.setExtra(new Gson().toJson(row.extra));
                        }

                        // Rows arrive in any order, so the maximum is tracked, not the last row.
                        if (row.createdAt > maxCreatedAt) {
                            DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter(), row.createdAt = %d", (long) row.createdAt);
                            DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter(), row.createdAt = %s", WalletUtils.formatDateTime((long)row.createdAt * 1000));
                            maxCreatedAt = row.createdAt;
                        }

                        apiItemList.add(item);
                    }
                }

                if (!apiItemList.isEmpty()) {

                    // An effectively final copy of the maximum is needed for use inside the
                    // Runnable.
                    final int saveQueryStartTime = maxCreatedAt;

                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {

                            DebugLog.logInfoIfEnabled(TAG, "syncRubyCloudInfoCenter: apiItemList = " + apiItemList.size());

                            // The cursor is saved only when insertOnly reports success.
                            boolean bResult = mInfoCenterDAO.insertOnly(apiItemList);

                            if (bResult) {

                                // The cast to long comes before multiplying, because seconds
                                // around 1,700,000,000 times 1000 would overflow an int.
                                SharedPrefManager.getInstance().saveInfoCenterQueryStartTime((long)saveQueryStartTime * 1000L);

                                DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter(), saveQueryStartTime = %d", ((long)saveQueryStartTime * 1000) / 1000);
                                DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudInfoCenter(), saveQueryStartTime = %s", WalletUtils.formatDateTime((long)saveQueryStartTime * 1000));
                            }

                            // The callback is told of success once; no further page is requested
                            // from here.
                            if (callback != null) {

                                final int started_at = (int) SharedPrefManager.getInstance().loadInfoCenterQueryStartTime();
                                final int ended_at = (int) System.currentTimeMillis() / 1000;

                                callback.onSucceeded();
                            }
                        }
                    });

                } else {

                    if (callback != null) {
                        callback.onSucceeded();
                    }
                }
            }
        });
    }

    // Sync all V2Tree information by myV2Tree
    public void syncRubyCloudV2Tree(final boolean oobed, int usage_value, int usage_day, final OnV2TreeCallback callback) {

        // Downloads the V2 subtree, stores the caller's own tree and own node, records
        // email-to-code pairs in the pref_v2_tree map, and upserts nodes. usage_value and
        // usage_day are passed straight to the server.
        RubyCloudApi.getInstance().getSubTrees(usage_value, usage_day, new DefaultCallback<GetSubTreesResp>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "syncRubyCloudV2Tree: getSubTrees, onFailed()");

                if (error != null) {
                    DebugLog.logError(TAG, "syncRubyCloudV2Tree: getSubTrees, error =" + error.getMessage());
                }

                if (callback != null) {

                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(final GetSubTreesResp res) {

                DebugLog.logDebug(TAG, "syncRubyCloudV2Tree: getSubTrees, onSucceeded()");

                // The tree value is saved whenever present, even if the node list is missing.
                if (res != null && res.v2tree != null) {

                    SharedPrefManager.getInstance().saveMyV2Tree(res.v2tree);
                }

                // Without a BFS node list the method reports success at once, and invited and
                // parent nodes are not processed.
                if (res != null && res.nodes_bfs == null) {

                    DebugLog.logDebugIfEnabled(TAG, "syncRubyCloudV2Tree: res.list = null");
                    callback.onSucceeded(res);
                    return;
                }

                final List<V2TreeNodeItem> apiItemList = new ArrayList<>();

                // When oobed is false every BFS node is stored and its code recorded; when oobed
                // is true only nodes flagged oobed are stored, and no codes are recorded.
                if (res.nodes_bfs != null) {

                    for (int i = 0; i < res.nodes_bfs.length; i++) {

                        if (res.nodes_bfs[i] != null) {

                            V2TreeNodeItem v2TreeNodeItem = new V2TreeNodeItem(res.nodes_bfs[i]);

                            if (!oobed) {

                                apiItemList.add(v2TreeNodeItem);

                                Map<String, String> v2TreeCodeList = new HashMap<>();
                                v2TreeCodeList.put(v2TreeNodeItem.getEmail(), v2TreeNodeItem.code);
                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(v2TreeCodeList, "pref_v2_tree", "key_v2_tree_code_list");

                                DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudV2Tree[nodes_bfs]: v2TreeNodeItem.email = %s, v2TreeNodeItem.code = %s",
                                        v2TreeNodeItem.getEmail(), v2TreeNodeItem.code);
                            } else if(oobed && v2TreeNodeItem.oobed) {

                                // In oobed mode, nodes not flagged oobed are skipped, though they
                                // can still be saved as the user's own node below.
                                apiItemList.add(v2TreeNodeItem);
                            }

                            // Get & Set mV2TreeRoot
                            ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
                            // The node matching the sign-up email, ignoring case, is saved as the
                            // user's own node; syncRubyCloudAllDomainContacts reads it back to
                            // decide about My Team.
                            if (signUpContact != null && signUpContact.getEmail().equalsIgnoreCase(v2TreeNodeItem.email)) {

                                SharedPrefManager.getInstance().saveMyV2TreeNode(v2TreeNodeItem);
                            }
                        }
                    }
                }

                // Get all user V2Tree Invite Node
                if (res.my_invited_nodes != null) {

                    // Invited nodes are always stored and their codes recorded, whatever the oobed
                    // mode.
                    for (int j = 0; j < res.my_invited_nodes.length; j++) {

                        if (res.my_invited_nodes[j] != null) {

                            V2TreeNodeItem v2TreeNodeItem = new V2TreeNodeItem(res.my_invited_nodes[j]);

                            Map<String, String> v2TreeCodeList = new HashMap<>();
                            v2TreeCodeList.put(v2TreeNodeItem.getEmail(), v2TreeNodeItem.code);
                            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(v2TreeCodeList, "pref_v2_tree", "key_v2_tree_code_list");

                            DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudV2Tree[my_invited_nodes]: v2TreeNodeItem.code = %s, v2TreeNodeItem.counts = %d",
                                    v2TreeNodeItem.getCode(), v2TreeNodeItem.counts);

                            apiItemList.add(v2TreeNodeItem);
                        }
                    }
                }

                // Get user parent_node V2Tree
                if (res.parent_node != null) {

                    // The parent node only contributes its code to the map; it is not written to
                    // the node table.
                    V2TreeNodeItem v2TreeNodeItem = new V2TreeNodeItem(res.parent_node);

                    Map<String, String> v2TreeCodeList = new HashMap<>();
                    v2TreeCodeList.put(v2TreeNodeItem.getEmail(), v2TreeNodeItem.code);
                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(v2TreeCodeList, "pref_v2_tree", "key_v2_tree_code_list");

                    DebugLog.logDebugFormatIfEnabled(TAG, "syncRubyCloudV2Tree[parent_node]: v2TreeNodeItem.email = %s, v2TreeNodeItem.code = %s",
                            v2TreeNodeItem.getEmail(), v2TreeNodeItem.code);
                }

                // When nothing was collected, the callback still receives the response, but on the
                // calling thread rather than the executor.
                if (!apiItemList.isEmpty()) {

                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {

                            DebugLog.logInfoIfEnabled(TAG, "syncRubyCloudV2Tree: getSubTrees, apiItemList = " + apiItemList.size());

                            mV2TreeNodeDAO.insertOrUpdateAll(apiItemList);

                            if (callback != null) {

                                callback.onSucceeded(res);
                            }
                        }
                    });

                } else {

                    if (callback != null) {
                        callback.onSucceeded(res);
                    }
                }
            }
        });

    }

    public void clearAuthentication() {

        // Ends the session and removes the stored account: cached and persisted info, sign-up
        // contact and user token.
        DebugLog.logWarn(TAG, "clearAuthentication()");

        // Logging out first blanks the session fields and persists them, and the persisted info is
        // then cleared anyway.
        if (isLogin()) {

            DebugLog.logWarn(TAG, "clearAuthentication: Logout Ruby Cloud Service");
            logout();
        }

        mRubyCloudInfo = null;
        SharedPrefManager.getInstance().clearRubyCloudInfo();

        SharedPrefManager.getInstance().clearSignUpContact();
        SharedPrefManager.getInstance().clearSignUpContactUserToken();
    }

    private void logout() {

        // Blanks only the copy held in RubyCloudInfo; RubyCloudApi's access token, which isLogin
        // reads, is not changed here.
        DebugLog.logWarn(TAG, "logout()");

        RubyCloudInfo info = getRubyCloudInfo();

        if (info == null) {

            DebugLog.logError(TAG, "logout: info should not be null, return");
            return;
        }

        info.setToken("");
        info.setExpiry(0);
        info.setKeyValid(false);

        setRubyCloudInfo(info);
    }

    private void setRubyCloudInfo(RubyCloudInfo rubyCloudInfo) {

        // Null is ignored, so neither the cache nor the stored copy is ever set to null here;
        // clearing goes through clearRubyCloudInfo.
        if (rubyCloudInfo == null) {

            DebugLog.logError(TAG, "setRubyCloudInfo: info should not be null");
            return;
        }

        // Memory and preferences are updated together so the next reload returns the same fields.
        mRubyCloudInfo = rubyCloudInfo;

        SharedPrefManager.getInstance().saveRubyCloudInfo(rubyCloudInfo);
    }

    public RubyCloudInfo getRubyCloudInfo() {

        // After init, deinit or clearAuthentication the next call reloads from preferences and
        // blanks and re-saves the token, expiry and key-valid flag. A registration token survives
        // only while the cached copy is kept.
        if (mRubyCloudInfo == null) {
            mRubyCloudInfo = SharedPrefManager.getInstance().loadRubyCloudInfo();

            if (mRubyCloudInfo != null) {

                // a cached session is not reused
                mRubyCloudInfo.setToken("");
                mRubyCloudInfo.setExpiry(0);
                mRubyCloudInfo.setKeyValid(false);
                // Saving the blanked copy makes the stored state agree with memory.
                setRubyCloudInfo(mRubyCloudInfo);

            } else {

                DebugLog.logDebug(TAG, "getRubyCloudInfo: load info from cache fail");
            }
        }
        return mRubyCloudInfo;
    }

    public boolean isLogin() {

        // Login state comes from RubyCloudApi's access token, which must have both a token and a
        // uid.
        AccessToken accessToken = RubyCloudApi.getInstance().getAccessToken();
        if (accessToken != null && !TextUtils.isEmpty(accessToken.token) && !TextUtils.isEmpty(accessToken.uid)) {
            return true;
        }
        return false;
    }

    public boolean isEnterpriseUser() {

        // Any domain id other than "0" counts as enterprise, including a null one, because
        // "0".equals(null) is false.
        String domainID = SharedPrefManager.getInstance().loadRubyCloudDomainId();

        return !"0".equals(domainID);
    }

    public boolean isOOBECompleted() {

        // OOBE counts as done when info is present and its uid is not "-1"; a null uid also counts
        // as done.
        RubyCloudInfo info = getRubyCloudInfo();
        if (info != null && !"-1".equals(info.getUid())) {
            return true;
        }
        return false;
    }


    public void onReceiveExtMessageRubyRegistration(
            final VoipRubyRegistrationCommand command) {

        // Stores a registration command's token, trace id, challenge, R2 keys and role in
        // RubyCloudInfo, persists it, and passes the command to every listener.
        DebugLog.logDebug(TAG, "onReceiveExtMessageRubyRegistration()");

        // Both token and challenge are required; if either is empty the command is dropped and no
        // listener is told.
        if (TextUtils.isEmpty(command.token) || TextUtils.isEmpty(command.challenge)) {

            DebugLog.logError(TAG, "onReceiveExtMessageRubyRegistration: argument should not be null or empty");
            return;
        }

        // Only whether a token is present is logged, never the token itself.
        DebugLog.logDebugFormatIfEnabled(TAG, "token set = %b"+"\n"+"challenge = %s", !TextUtils.isEmpty(command.token), command.challenge);

        RubyCloudInfo info = getRubyCloudInfo();

        if (info == null) {

            DebugLog.logError(TAG, "onReceiveExtMessageRubyRegistration: ruby cloud info should not be null");
            return;
        }

        // These fields are copied onto whatever info is cached, so the email and SIP account set
        // during the registration request are kept.
        info.setToken(command.token);
        info.setRegistrationTraceId(command.traceId);
        info.setChallenge(command.challenge);

        info.setR2KeyArray(command.r2KeyArray);
        info.setRole(command.role);

        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: token set = %b", !TextUtils.isEmpty(command.token));
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: traceId = %s", command.traceId);
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: challenge = %s", command.challenge);
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: r2Keys = %s", command.r2Keys);

        DebugLog.logDebugFormatIfEnabled(TAG, "  sipAccount = %s", info.getSipAccount());
        DebugLog.logDebugFormatIfEnabled(TAG, "  token set = %b", !TextUtils.isEmpty(info.getToken()));
        DebugLog.logDebugFormatIfEnabled(TAG, "  traceId = %s", info.getRegistrationTraceId());
        DebugLog.logDebugFormatIfEnabled(TAG, "  challenge = %s", info.getChallenge());

        // The key array is only logged; nothing else reads it in this method.
        UserKeyItem[] r2KeyArray = info.getR2KeyArray();
        if (r2KeyArray != null) {

            for (int i = 0, n = r2KeyArray.length; i < n; i++) {

                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] name = %s", i, r2KeyArray[i].name);
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] userKey = %s", i, r2KeyArray[i].userKey);
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] tupleString = %s", i, r2KeyArray[i].tupleString);

                if (r2KeyArray[i].accountTuple != null) {

                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mR2KeyPublicKey = %s", i, r2KeyArray[i].accountTuple.mR2UserKeyPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mAccountKeyPublicKey = %s", i, r2KeyArray[i].accountTuple.mAccountKeyPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mEphemeralPublicKey = %s", i, r2KeyArray[i].accountTuple.mEphemeralPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mEncryptedAccountKey = %s", i, r2KeyArray[i].accountTuple.mEncryptedAccountKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mVector = %s", i, r2KeyArray[i].accountTuple.mVector);
                }
            }
        }

        // The info is persisted before listeners are called, so they read the new token and
        // challenge.
        setRubyCloudInfo(info);

        synchronized (mRubyCloudListeners) {
            for (OnRubyCloudListener listener : new ArrayList<>(mRubyCloudListeners)) { // a listener may leave (its page closes) while told

                listener.onVoipRubyRegistrationCommandReceived(command);
            }
        }
    }

    public void onReceiveExtMessageRubyRegistrationRegenerate(
            VoipRubyRegistrationCommand command, ProtectDataCallBack callback) {

        // Stores the command exactly like onReceiveExtMessageRubyRegistration, but instead of
        // notifying listeners it starts a key-server session that reports to the given callback.
        DebugLog.logInfo(TAG, "onReceiveExtMessageRubyRegistrationRegenerate()");

        if (TextUtils.isEmpty(command.token) || TextUtils.isEmpty(command.challenge)) {

            DebugLog.logError(TAG, "onReceiveExtMessageRubyRegistrationRegenerate: argument should not be null or empty");
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "token set = %b"+"\n"+"challenge = %s", !TextUtils.isEmpty(command.token), command.challenge);

        RubyCloudInfo info = getRubyCloudInfo();

        if (info == null) {

            DebugLog.logError(TAG, "onReceiveExtMessageRubyRegistrationRegenerate: ruby cloud info should not be null");
            return;
        }

        // The fields and their persistence match the normal registration handler, so later key
        // registration reads the same token and trace id.
        info.setToken(command.token);
        info.setRegistrationTraceId(command.traceId);
        info.setChallenge(command.challenge);

        info.setR2KeyArray(command.r2KeyArray);
        info.setRole(command.role);

        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistrationRegenerate: token set = %b", !TextUtils.isEmpty(command.token));
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistrationRegenerate: traceId = %s", command.traceId);
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistrationRegenerate: challenge = %s", command.challenge);
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistrationRegenerate: r2Keys = %s", command.r2Keys);

        DebugLog.logDebugFormatIfEnabled(TAG, "  sipAccount = %s", info.getSipAccount());
        DebugLog.logDebugFormatIfEnabled(TAG, "  token set = %b", !TextUtils.isEmpty(info.getToken()));
        DebugLog.logDebugFormatIfEnabled(TAG, "  traceId = %s", info.getRegistrationTraceId());
        DebugLog.logDebugFormatIfEnabled(TAG, "  challenge = %s", info.getChallenge());

        UserKeyItem[] r2KeyArray = info.getR2KeyArray();
        if (r2KeyArray != null) {

            for (int i = 0, n = r2KeyArray.length; i < n; i++) {

                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] name = %s", i, r2KeyArray[i].name);
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] userKey = %s", i, r2KeyArray[i].userKey);
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] tupleString = %s", i, r2KeyArray[i].tupleString);

                if (r2KeyArray[i].accountTuple != null) {

                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mR2KeyPublicKey = %s", i, r2KeyArray[i].accountTuple.mR2UserKeyPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mAccountKeyPublicKey = %s", i, r2KeyArray[i].accountTuple.mAccountKeyPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mEphemeralPublicKey = %s", i, r2KeyArray[i].accountTuple.mEphemeralPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mEncryptedAccountKey = %s", i, r2KeyArray[i].accountTuple.mEncryptedAccountKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mVector = %s", i, r2KeyArray[i].accountTuple.mVector);
                }
            }
        }

        setRubyCloudInfo(info);

        // The session runs only before OOBE completes, with key-server permission, a certificate
        // and a soft-key tuple; otherwise it returns without calling the callback.
        startKeyServerSession(command, callback);
    }

    private void startKeyServerSession(VoipRubyRegistrationCommand command, ProtectDataCallBack callback) {

        // Prepares and starts a key-server re-OOBE. Every precondition failure returns silently,
        // and the callback is only ever reached through onKeyServerPerformDone.
        DebugLog.logInfo(TAG, "startKeyServerSession: mbRegenerateAccountKey");

        // An already completed OOBE stops the session at once.
        if (getInstance().isOOBECompleted()) {

            DebugLog.logWarn(TAG, "startKeyServerSession: app is OOBE completed");
            return;
        }

        // The key-server URL and permission come from the domain entrance saved in preferences.
        DomainEntrance entrance = SharedPrefManager.getInstance().loadDomainEntrance();

        if (entrance == null) {

            DebugLog.logError(TAG, "startKeyServerSession: domainEntrance should not be null");
            return;
        }

        if (!entrance.hasKeyServerAccessPermission()) {

            DebugLog.logError(TAG, "startKeyServerSession: no KeyServer access permission");

            return;
        }

        String keyServerURL = entrance.getKeyServerURL();

        if (TextUtils.isEmpty(keyServerURL)) {

            DebugLog.logError(TAG, "startKeyServerSession: keyServerURL should not be empty");
            return;
        }

        DebugLog.logDebugFormat(TAG, "startKeyServerSession: keyServerURL = %s", keyServerURL);

        String certificate = command.certificate;
        if (TextUtils.isEmpty(certificate)) {
            DebugLog.logError(TAG, "startKeyServerSession: certificate should not be empty");
            return;
        }

        // The certificate supplies the email, timestamp and signature that later identify the
        // account to the key server.
        KeyServerCertificate keyServerCertificate = new KeyServerCertificate(command.certificate);

        String email = keyServerCertificate.getEmail();
        long timestamp = keyServerCertificate.getTimestamp();
        String signature = keyServerCertificate.getSignature();

        if (TextUtils.isEmpty(email)) {

            DebugLog.logError(TAG, "startKeyServerSession: email should not be empty");
            return;
        }

        if (TextUtils.isEmpty(signature)) {

            DebugLog.logError(TAG, "startKeyServerSession: signature should not be empty");
            return;
        }

        String protoBufferDataHexString;
        // The soft key's tuple string is the protected app data in hex; without it no re-OOBE
        // runs.
        SoftKeyItem softKey = command.softKey;

        if (softKey != null) {
            protoBufferDataHexString = softKey.tupleString;
        } else {
            protoBufferDataHexString = null;
        }

        // Only a non-empty tuple starts the re-OOBE.
        if (!TextUtils.isEmpty(protoBufferDataHexString)) {

            DebugLog.logDebug(TAG, "startKeyServerSession: find keyServer protoBufferDataHexString, run ReOOBE");
            startKeyServerREOOBE(keyServerURL, email, timestamp, signature, protoBufferDataHexString, command, callback);
        }

        return;
    }

    private void startKeyServerREOOBE(
            final String keyServerURL,
            final String email,
            final long timestamp,
            final String signature,
            String protoBufferDataHexString,
            final VoipRubyRegistrationCommand voipCommand,
            final ProtectDataCallBack callback) {

        // Configures the key manager for the key server, discovers a key-server proxy, and re-runs
        // OOBE against it with the protected data. Success continues in onKeyServerPerformDone;
        // failure is only logged.
        DebugLog.logInfo(TAG, "startKeyServerREOOBE()");

        // The OOBE check is repeated because this method can also be reached without going through
        // startKeyServerSession's check.
        if (getInstance().isOOBECompleted()) {

            DebugLog.logWarn(TAG, "startKeyServerREOOBE: app is OOBE completed");
            return;
        }

        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: keyServerURL = " + keyServerURL);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: email = " + email);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: timestamp = " + timestamp);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: signature = " + signature);
        DebugLog.logDebugIfEnabled(TAG, "startKeyServerREOOBE: protoBufferDataHexString = " + protoBufferDataHexString);

        // A tuple that cannot be parsed ends the attempt before any key-manager state is changed.
        final KeyProxy.ProtectedAppData keyProxyProtectedAppData = KeyServerUpdateKeyHelper.getInstance().parseProtectedAppData(protoBufferDataHexString);

        if (keyProxyProtectedAppData == null) {

            DebugLog.logError(TAG, "startKeyServerREOOBE: keyProxyProtectedAppData should not be null");
            return;
        }

        // The crypto provider, key-server URL and account must be set before discovery starts,
        // since discovery and re-OOBE use them.
        HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
        IxKeyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);

        // enableKeyServer(true, keyServerURL) switches the manager to this URL, and setAccount
        // names the certificate email as the account.
        IxKeyManager.getInstance().enableKeyServer(true, keyServerURL);
        IxKeyManager.getInstance().setAccount(email);

        // Discovery can report a proxy through onDiscovered; start and finish are only logged.
        KeyProxy.DiscoveryCallback keyServerDiscoveryCallback = new KeyProxy.DiscoveryCallback() {

            @Override
            public void onDiscovered(final KeyProxy discoveredKeyProxy) {

                DebugLog.logDebug(TAG, "startKeyServerREOOBE: startDiscover, onDiscovered");

                String key_server_name = discoveredKeyProxy.getName();

                DebugLog.logDebugFormat(TAG, "startKeyServerREOOBE: startDiscover, onDiscovered, key server name = %s", key_server_name);

                // The serialized proxy carries the certificate values: name is the email,
                // timestamp is the certificate time, and id is the signature.
                SerializedKeyProxy.Builder builder = new SerializedKeyProxy.Builder();

                builder.setName(email);
                builder.setTimestamp(timestamp);
                builder.setId(signature);

                SerializedKeyProxy discoveredSerializedKeyProxy = builder.build();

                Context context = ApplicationContextHelper.getInstance().getContext();

                // performReOOBE receives the discovered proxy, the serialized proxy and the parsed
                // protected data, and reports progress through the listener below.
                KeyAttacher.performReOOBE(context, discoveredKeyProxy, discoveredSerializedKeyProxy,  keyProxyProtectedAppData, new KeyAttacher.KeyAttachListener() {

                    @Override
                    public void onAttaching(){

                        DebugLog.logDebug(TAG, "startKeyServerREOOBE: performReOOBE, onAttaching");
                    }

                    @Override
                    public void onAttached() {

                        DebugLog.logDebug(TAG, "startKeyServerREOOBE: performReOOBE, onAttached");
                    }

                    @Override
                    public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData protectedAppData) {

                        DebugLog.logDebug(TAG, "startKeyServerREOOBE: performReOOBE, onOOBEDone");

                        // Only a completed OOBE continues; the callback stays unused on every
                        // other path.
                        onKeyServerPerformDone(keyServerURL, discoveredKeyProxy, bindInfo, keyDataBlob, protectedAppData, voipCommand, callback);
                    }

                    @Override
                    public void onOOBEFail(int error) {

                        // A re-OOBE failure is logged with its code, and the callback is not
                        // called.
                        DebugLog.logErrorFormat(TAG, "startKeyServerREOOBE: performReOOBE, onOOBEFail, error = %d", error);
                    }
                });
            }

            @Override
            public void onDiscoverStart() {

                DebugLog.logDebug(TAG, "startKeyServerREOOBE: startDiscover, onDiscoverStart");
            }

            @Override
            public void onDiscoverFinished() {

                DebugLog.logDebug(TAG, "startKeyServerREOOBE: startDiscover, onDiscoverFinished");
            }
        };

        IxKeyManager.getInstance().startDiscovery(KeyProxy.KeyProxyType.KEY_SERVER, keyServerDiscoveryCallback);
    }

    private void onKeyServerPerformDone(
            String keyServerURL,
            KeyProxy discoveredKeyProxy,
            KeyProxy.BindInfo bindInfo,
            KeyProxy.KeyDataBlob keyDataBlob,
            final KeyProxy.ProtectedAppData protectedAppData,
            final VoipRubyRegistrationCommand voipCommand,
            final ProtectDataCallBack callback) {

        // Records the key-server account as the activated key device, registers it with Ruby Cloud
        // in OOBE mode, and on success saves the OOBE data and hands the protected data to the
        // callback.
        DebugLog.logInfoFormat(TAG, "onKeyServerPerformDone: discoveredKeyProxy name = %s", discoveredKeyProxy.getName());

        String certificate = voipCommand.certificate;

        // The certificate email is used as the account email sent with the key-server
        // registration.
        KeyServerCertificate certObject = new KeyServerCertificate(certificate);

        String domainName = certObject.getEmail();

        if (TextUtils.isEmpty(domainName)) {

            DebugLog.logError(TAG, "onKeyServerPerformDone: email should not be empty");
            return;
        }

        // The protected data returned by re-OOBE must be an AccountKeyInfo; its account name is
        // used as the account public key and its key tuple as the encrypted tuple.
        AccountKeyInfo keyInfo = (AccountKeyInfo) protectedAppData;

        String accountKeyPublickey = keyInfo.getAccountName();
        String encryptedaccountKeyTupleString = keyInfo.getKeyTuple();

        DebugLog.logDebugFormatIfEnabled(TAG, "onKeyServerPerformDone: keyserver_accountKeyPublicKey = %s", accountKeyPublickey);
        DebugLog.logDebugFormatIfEnabled(TAG, "onKeyServerPerformDone: keyserver_encryptedAccountKeyTupleString = %s", encryptedaccountKeyTupleString);

        // The protected data is re-encoded to a string; that string is what registerForKeyServer
        // sends as the account key tuple.
        String keyProxyDataString = KeyServerUpdateKeyHelper.getInstance().encodeProtectedAppData(protectedAppData);

        KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();
        keyDeviceInfo.accountKeyPublicKey = accountKeyPublickey;

        // The activated device is named "key_server" and holds the public key, tuple, protected
        // data and key blob as hex.
        KeyDeviceItem activatedKeyDevice = new KeyDeviceItem("key_server", null, null);

        activatedKeyDevice.userKey = accountKeyPublickey;
        activatedKeyDevice.tupleString = encryptedaccountKeyTupleString;
        activatedKeyDevice.setProtectedAppDataToHexString(keyInfo);
        activatedKeyDevice.setSerializedKeyProxyToHexString(keyDataBlob);

        // The device info is saved before registration, since the success handler reads it back.
        KeyDeviceManager.getInstance().setKeyDeviceInfo(keyDeviceInfo);
        KeyDeviceManager.getInstance().setActivatedKeyDevice(activatedKeyDevice);

        final KeyServerKeyInfo keyServerKeyInfo = new KeyServerKeyInfo();

        keyServerKeyInfo.eMailAccount = domainName;
        keyServerKeyInfo.accountKeyPublicKey = accountKeyPublickey;
        keyServerKeyInfo.accountKeyTumple = keyProxyDataString;

        // OOBE mode is true, so an already completed account is cleared before the new
        // registration is sent.
        getInstance().registerForKeyServer(true, keyServerKeyInfo, new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {

                DebugLog.logInfo(TAG, "onKeyServerPerformDone: registerForKeyServer.onSucceeded()");

                KeyDeviceInfo keyDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();

                // Without an activated device the success path stops, and the callback is not
                // called.
                if (keyDeviceInfo == null || keyDeviceInfo.activatedKeyDevice == null) {
                    DebugLog.logError(TAG, "onKeyServerPerformDone: register.clearR2KeyFromRubyServer.onSucceeded, activatedKeyDevice should not be null");
                    return;
                }

                try {
                    // The key-server URL and encrypted tuple are saved as JSON with "url" and
                    // "data" keys.
                    JSONObject oobeDataObject = new JSONObject();
                    oobeDataObject.put("url", keyServerURL);
                    oobeDataObject.put("data", encryptedaccountKeyTupleString);

                    SharedPrefManager.getInstance().saveKeyServerOOBEData(oobeDataObject.toString());

                } catch (Exception e) {
                    DebugLog.logError(TAG, "onKeyServerPerformDone: oobeDataObject exception: " + e.toString());
                }

                KeyDeviceInfo readDeviceInfo = KeyDeviceManager.getInstance().getKeyDeviceInfo();

                if (readDeviceInfo != null && readDeviceInfo.activatedKeyDevice != null) {

                    // The device is marked verified and chosen as the last selected device before
                    // the callback receives the protected data.
                    readDeviceInfo.activatedKeyDevice.bR2KeyVerified = true;

                    KeyDeviceManager.getInstance().setActivatedKeyDevice(readDeviceInfo.activatedKeyDevice);
                    SharedPrefManager.getInstance().setLastSelectedDeviceName(readDeviceInfo.activatedKeyDevice.getName());

                    callback.onSucceeded(protectedAppData);

                } else {

                    DebugLog.logError(TAG, "onKeyServerPerformDone: onKeyServerPerformDone: register.clearR2KeyFromRubyServer.onSucceeded, activatedKeyDevice should not be null");
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                // A registration failure is only logged through FailReasonInfo(100); the callback
                // is not called.
                FailReasonInfo failReasonInfo = new FailReasonInfo(100);
                failReasonInfo.setRestfulError(error);

                DebugLog.logError(TAG, "onKeyServerKeyReadyToRegister: registerForKeyServer.onFailed: errorCode = " + failReasonInfo.getRestfulErrorCode()
                        + ", errorMessage = " + failReasonInfo.getRestfulErrorMessage());
            }
        });
    }

    public void onReceiveExtMessageSecureFile(VoipSecureFileCommand fileCommand) {

        DebugLog.logDebug(TAG, "onReceiveExtMessageSecureFile()");

        // A null command is ignored.
        if (fileCommand == null) {

            DebugLog.logError(TAG, "onReceiveExtMessageSecureFile: fileCommand should not be null");
            return;
        }

        // The download itself is handed to SecureFileManager with the sender uid, URL and file
        // name.
        SecureFileManager.getInstance().receiveSecureFile(fileCommand.getUid(), fileCommand.getUrl(), fileCommand.getFilename());
    }

    public void onReceiveExtMessageRuby2faApproveRequest(String requestId, String approveRequestString) {

        DebugLog.logDebug(TAG, "onReceiveExtMessageRuby2faApproveRequest(): approveRequestString");

        // The packet string is parsed and passed on with its request id; parsing and approval are
        // left to Util and Ruby2faManager.
        ApproveRequest approveRequestObject = Util.parseApprovePacket(approveRequestString);

        Ruby2faManager.getInstance(mContext).requestRuby2faApproveRequest(requestId, approveRequestObject);
    }


    public void onReceiveExtMessageRuby2faDeny(String requestId) {

        DebugLog.logInfo(TAG, "onReceiveExtMessageRuby2faDeny()");

        // The deny is forwarded by request id only.
        Ruby2faManager.getInstance(mContext).requestRuby2faDeny(requestId);
    }

    public void onReceiveExtMessageRuby2faApproveRequest(Voip2faMessage exMessage) {
        DebugLog.logInfo(TAG, "onReceiveExtMessageRuby2faApproveRequest(): Voip2faMessage, 2FA+");

        // The first message with an id is recorded and handled; a second with the same id is
        // dropped and the id forgotten, so a third would be handled again. Messages without an id
        // are always handled.
        String authId = exMessage.getAuthId();
        if(authId != null) {
            if(authRequests.containsKey(authId)) {
                DebugLog.logDebug(TAG, "onReceiveExtMessageRuby2faApproveRequest, duplicated");
                authRequests.remove(authId);
                return;
            }
            authRequests.put(authId, authId);
        }

        Ruby2faManager.getInstance(mContext).onReceiveRuby2faRequest(exMessage);
    }

    public boolean login(final OnRubyCloudCallback callback) {

        DebugLog.logDebug(TAG, "login()");

        if (callback == null) {

            DebugLog.logError(TAG, "login: callback should not be null");
            return false;
        }

        // mRubyCloudInfo is read directly, not through getRubyCloudInfo, so it must already be
        // loaded before login is called.
        RubyCloudApi.getInstance().setUID(mRubyCloudInfo.getUid());

        // The true argument and the uid set just above are passed to lazyLogin; the result arrives
        // later through LoginReadyCallback.
        RubyCloudApi.getInstance().lazyLogin(true, new LoginReadyCallback() {
            @Override
            public void onSucceeded() {

                DebugLog.logDebug(TAG, "login: onSucceeded()");

                if (callback != null) {
                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                if (error != null) {
                    DebugLog.logError(TAG, "login: onFailed(): " + error.getMessage());
                } else {
                    DebugLog.logError(TAG, "login: onFailed()");
                }

                if (callback != null) {

                    // The server error is replaced by a generic RestfulError, so callers do not
                    // see the original code.
                    RestfulError restfulError = new RestfulError("login: lazyLogin onFailed");
                    callback.onFailed(restfulError);
                }
            }
        });
        // true only means the request was started; success or failure comes through the callback.
        return true;
    }

    public void registerRubyCloudListener(OnRubyCloudListener rubyCloudListener) {

        DebugLog.logDebug(TAG, "registerRubyCloudListener()");

        // A listener already in the list is not added twice, so one unregister call removes it.
        if (!mRubyCloudListeners.contains(rubyCloudListener)) {
            mRubyCloudListeners.add(rubyCloudListener);
        }
    }

    public void unregisterRubyCloudListener(OnRubyCloudListener rubyCloudListener) {

        DebugLog.logDebug(TAG, "unregisterRubyCloudListener()");

        // Removing a listener that was never registered has no effect.
        mRubyCloudListeners.remove(rubyCloudListener);
    }

    public void addRubyAccount(final ContactShortcut contact, final OnRubyAccountCallback callback) {

        DebugLog.logDebug(TAG, "addRubyAccount()");

        // Checks the email with the server and, if the account exists under the same email, builds
        // a contact from the server data while keeping the caller's type, name and R9 support
        // type. An empty email returns without calling the callback.
        if (TextUtils.isEmpty(contact.getEmail())) {

            DebugLog.logError(TAG, "addRubyAccount: argument is invalid");
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "addRubyAccount: contact: type = %d, user name = %s, email = %s",
                contact.getType(), contact.getUsername(), contact.getEmail());

        // The server answers not found, failure or success; not found is passed straight to the
        // caller.
        RubyCloudApi.getInstance().checkExist(contact.getEmail(), new CheckExistCallback() {
            @Override
            public void onNotFound() {

                DebugLog.logWarn(TAG, "addRubyAccount: checkExist: onNotFound()");

                if (callback != null) {
                    callback.onNotFound();
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "addRubyAccount: checkExist: onFailed()");

                if (error != null) {

                    if (WalletUtils.isDisableError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountDisable();
                    }

                    if (WalletUtils.isAccountNotExistError(error.getErrorCode())){
                        CasperAgentManager.getInstance().gotoAccountNotExist();
                    }
                }

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(CheckExistResponse res) {

                DebugLog.logDebug(TAG, "addRubyAccount: checkExist: onSucceeded()");
                DebugLog.logDebug(TAG, "addRubyAccount: checkExist = " + new Gson().toJson(res));

                // A response without an account email counts as a failure with a null error.
                if (res.account == null || TextUtils.isEmpty(res.account.mEmail)) {

                    DebugLog.logWarn(TAG, "account is null or email is empty");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                String email = res.account.mEmail.toLowerCase();
                final String cEmail = contact.getEmail().toLowerCase();

                DebugLog.logWarnIfEnabled(TAG, "accountEmail is " + email);
                DebugLog.logWarnIfEnabled(TAG, "contactEmail is " + cEmail);

                // A server account under a different email is rejected, so the contact never
                // points at another user.
                if(!cEmail.equals(email)) {
                    DebugLog.logWarn(TAG, "email is different");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                // Ids, SIP account, photo, key and app data come from the server; type and
                // username come from the caller.
                final ContactShortcut account = new ContactShortcut(contact.getType(), res.account.mUid, res.account.mDomainId,
                        contact.getUsername(), res.account.mSipAccount, email, res.account.mPhoto,
                        res.account.mPublicKey, res.account.mKeyValid, res.account.mAppPlatform, res.account.mAppVersion);

                // The shortcut number is the current contact count, e.g. 5 existing contacts gives
                // shortcut 5.
                account.setShortcut(SwitchboardManager.getInstance(mContext).getContactList().size());
                account.setPictureBitmap(WalletUtils.getContactPictureBitmap(mContext));

                account.setAccountHeadIndex(res.account.avatar_idx);
                account.setGroupName(res.account.group_name);

                account.setR9SupportType(contact.getR9SupportType());

                // A code returned by the server replaces the caller's username.
                if(!TextUtils.isEmpty(res.code))
                account.setUsername(res.code);

                if (callback != null) {
                    callback.onSucceeded(account);
                }
            }
        });
    }

    public void getJsonCreateQRCode(double credits, int expireAt, final DefaultCallback<CreateQRCode> callback) {

        // Asks the server for a QR code for the given credits and expiry, and passes the result
        // through unchanged.
        DebugLog.logDebugFormat(TAG, "getJsonCreateQRCode(), credits = %d, expireSeconds = %d", credits, expireAt);

        RubyCloudApi.getInstance().getJsonCreateQRCode(credits, expireAt, new DefaultCallback<CreateQRCode>() {

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "getJsonCreateQRCode: onFailed(): " + error.getMessage());

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(CreateQRCode res) {

                DebugLog.logInfo(TAG, "getJsonCreateQRCode: onSucceeded()");

                if (callback != null) {
                    callback.onSucceeded(res);
                }
            }
        });
    }

    public void recharge(String code, final DefaultCallback<RechargeResponse> callback) {

        // A plain pass-through: the caller receives the server's response or error unchanged.
        RubyCloudApi.getInstance().recharge(code, new DefaultCallback<RechargeResponse>() {
            @Override
            public void onSucceeded(RechargeResponse res) {

                if (callback != null) {
                    callback.onSucceeded(res);
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void setR2PortalPassword(String email, final String password, final OnRubyCloudCallback callback) {

        DebugLog.logInfo(TAG, "setR2PortalPassword()");

        RubyCloudApi.getInstance().setR2PortalPassword(email, password, new DefaultCallback<R2PasswordResponse>() {

            @Override
            public void onSucceeded(R2PasswordResponse res) {

                DebugLog.logInfo(TAG, "setR2PortalPassword: onSucceeded()");

                // The password is stored locally only after the server accepts it, so both sides
                // hold the same value.
                SharedPrefManager.getInstance(mContext).saveR2PortalPassword(password);

                if (callback != null) {

                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "setR2PortalPassword: onFailed(): " + error.getMessage());

                if (callback != null) {

                    callback.onFailed(error);
                }
            }
        });
    }

    public void uploadQRCodeDataWithSignature(UploadQRCode uploadQRCode, final OnRubyCloudCallback callback) {
        DebugLog.logInfo(TAG, "uploadQRCodeDataWithSignature()");

        // The QR data and its signature go to the server as one object; the response body is
        // ignored.
        RubyCloudApi.getInstance().uploadQRCodeDataWithSignature(uploadQRCode, new DefaultCallback<Object>() {
            @Override
            public void onSucceeded(Object res) {

                DebugLog.logInfo(TAG, "uploadQRCodeDataWithSignature: onSucceeded()");

                if (callback != null) {
                    callback.onSucceeded();
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "uploadQRCodeDataWithSignature: onFailed(): " + error.getMessage());

                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public void updateLatestAccountProfile() {

        DebugLog.logDebug(TAG, "updateLatestAccountProfile()");

        // The profile is fetched only after OOBE; a failure or a null profile is only logged and
        // nothing is saved.
        if (!isOOBECompleted()) {

            DebugLog.logWarn(TAG, "updateLatestAccountProfile: No Authentication, no need");
            return;
        }

        RubyCloudApi.getInstance().getProfile(new GetProfileCallback() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "updateLatestAccountProfile: getProfile.onFailed()");

                if (error != null) {

                    DebugLog.logError(TAG, "updateLatestAccountProfile: getProfile.onFailed(), error.code = " + error.getErrorCode());
                }
            }

            @Override
            public void onSucceeded(Profile userProfile) {

                DebugLog.logDebug(TAG, "updateLatestAccountProfile: getProfile.onSucceeded()");

                if (userProfile == null) {

                    DebugLog.logError(TAG, "updateLatestAccountProfile: getProfile.onSucceeded, userProfile should not be null");
                    return;
                }

                // The new profile replaces the stored one in preferences.
                SharedPrefManager.getInstance().saveUserProfile(userProfile);
            }
        });
    }

    public void updateLatestExpireTimeFromServer(final Callback.DefaultCallback callback) {

        DebugLog.logDebug(TAG, "updateLatestExpireTimeFromServer()");

        // Without a completed OOBE the method returns and the callback is never called.
        if (!isOOBECompleted()) {

            DebugLog.logWarn(TAG, "updateLatestExpireTimeFromServer: No Authentication");
            return;
        }

        RubyCloudApi.getInstance().getAccountMe(new Callback.DefaultCallback<GetAccountMeResponse>() {
            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "updateLatestExpireTimeFromServer: getAccountMe.onFailed(), error = " + error.getMessage());

                if (WalletUtils.isDisableError(error.getErrorCode())){
                    CasperAgentManager.getInstance().gotoAccountDisable();
                }

                if (WalletUtils.isAccountNotExistError(error.getErrorCode())){
                    CasperAgentManager.getInstance().gotoAccountNotExist();
                }

                if (callback != null) {

                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(GetAccountMeResponse res) {

                DebugLog.logDebug(TAG, "updateLatestExpireTimeFromServer: getAccountMe.onSucceeded()");

                if (res == null) {
                    return;
                }

                // The server time is saved before the key check, so it is stored even for a
                // disabled account.
                SharedPrefManager.getInstance().saveServerTime(res.timestamp);

                // An invalid key sends the app to the disabled-account screen and ends here
                // without calling the callback.
                if (res.keyValid == false) {

                    CasperAgentManager.getInstance().gotoAccountDisable();
                    return;
                }

                // X3 support is updated only when the server includes the x3 block.
                if (res.x3 != null){
                    SharedPrefManager.getInstance().setX3Support(res.x3.accountX3Support);
                }

                final Context context = ApplicationContextHelper.getInstance().getContext();

                SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(context);

                // The stored expiry record is loaded, its expiry replaced by the license expiry,
                // and saved again.
                ExpiredTimeInfo info = sharedPrefManager.loadAccountExpiredDate();

                info.setExpireTime(res.licenseExpiry);

                sharedPrefManager.saveAccountExpiredDate(info);

                final ExpiredTimeInfo expiredInfo = info;

                // The address lookup is chained after the expiry update; its failure is still
                // reported to the caller as success with null.
                RubyCloudApi.getInstance().getMelreZaAddress(new DefaultCallback<GetMelreZaAddressResp>(){
                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG, "updateLatestExpireTimeFromServer: getMelreZaAddress.onFailed(), error = " + error.getMessage());

                        if (callback != null) {

                            callback.onSucceeded(null);
                        }

                    }

                    @Override
                    public void onSucceeded(GetMelreZaAddressResp res) {

                        DebugLog.logDebug(TAG, "updateLatestExpireTimeFromServer: getMelreZaAddress.onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "updateLatestExpireTimeFromServer: getMelreZaAddress, res = " + new Gson().toJson(res));

                        // Wallet info is saved and the broadcast sent only when both the callback
                        // and the response are present.
                        if (callback != null && res != null) {

                            HDWalletInfo info = new HDWalletInfo();
                            info.setUIMode(res.bind_mode, res.email, res.addresses);
                            SharedPrefManager.getInstance().setMelreZaInfo(info);

                            // The credit point is set on the in-memory expiry record from the
                            // wallet balance, truncated to long.
                            expiredInfo.setCreditPoint((long) info.getUSDTBalance());

                            // The broadcast lets MelreZaBalanceActivity react to the new wallet
                            // addresses.
                            Intent intent = new Intent(MelreZaBalanceActivity.addWalletsAction);
                            context.sendBroadcast(intent);

                            callback.onSucceeded(null);
                        }
                    }
                });
            }
        });
    }

    public void updateR2UserKeysToServer (
            AuthOP addAuthOP,
            AuthOP deleteAuthOP,
            final OnRubyCloudCallback callback) {

        DebugLog.logDebug(TAG, "updateR2UserKeysToServer()");

        // Builds a JSON array of key operations (add first, then delete), signs its SHA-256 digest
        // with the active key proxy's ECDSA key, and sends the array text with the DER signature
        // in hex. On success the license expiry is saved and the valleTro configuration is
        // cleared.
        JsonArray AuthOPArray = new JsonArray();

        // Each operation is added only when given; a serialization error fails the whole update
        // before anything is signed.
        if (addAuthOP != null) {

            DebugLog.logDebug(TAG, "updateR2UserKeysToServer: addAuthOP");

            try {

                String addAuthOPJsonString = new Gson().toJson(addAuthOP);
                AuthOPArray.add(new JsonParser().parse(addAuthOPJsonString).getAsJsonObject());

            } catch (Exception e) {

                DebugLog.logError(TAG, "updateR2UserKeysToServer: addAuthOP, exception, " + e.toString());

                if (callback != null) {
                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: addAuthOP, exception"));
                }

                return;
            }
        }

        if (deleteAuthOP != null) {

            DebugLog.logDebug(TAG, "updateR2UserKeysToServer: deleteAuthOP");

            try {

                String deleteAuthOPJsonString = new Gson().toJson(deleteAuthOP);
                AuthOPArray.add(new JsonParser().parse(deleteAuthOPJsonString).getAsJsonObject());

            } catch (Exception e) {

                DebugLog.logError(TAG, "updateR2UserKeysToServer: deleteAuthOP, exception, " + e.toString());

                if (callback != null) {
                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: deleteAuthOP, exception"));
                }

                return;
            }
        }

        if (AuthOPArray.isJsonNull()) {

            DebugLog.logError(TAG, "updateR2UserKeysToServer: AuthOP Array should not be empty");

            if (callback != null) {
                callback.onFailed(new RestfulError("updateR2UserKeysToServer: AuthOP Array should not be empty"));
            }

            return;
        }

        // This exact text is both hashed and sent, so the signature covers the body the server
        // receives.
        String jsonArrayContentString = AuthOPArray.toString();

        DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: jsonArrayContentString = " + jsonArrayContentString);

        // getBytes() uses the platform's default charset.
        byte[] data = jsonArrayContentString.getBytes();

        // The signer gets both the plain bytes and the digest, under "DATA_SIGN_PLAN_DATA" and
        // "DATA_SIGN_DIGEST_DATA".
        Bundle params = new Bundle();
        params.putByteArray("DATA_SIGN_PLAN_DATA", data);

        byte[] digest = null;

        try {

            // SHA-256 is requested through the standard MessageDigest provider; any exception
            // fails the update.
            MessageDigest shaDigest = MessageDigest.getInstance("SHA-256");
            shaDigest.update(data);

            digest = shaDigest.digest();
            params.putByteArray("DATA_SIGN_DIGEST_DATA", digest);

        } catch (Exception e) {

            DebugLog.logError(TAG, "updateR2UserKeysToServer: digest exception, " + e.toString());

            if (callback != null) {
                callback.onFailed(new RestfulError("updateR2UserKeysToServer: digest exception"));
            }

            return;
        }

        // The active key proxy holds the account key; without it, or without its EC provider, the
        // update fails before any network call.
        KeyProxy indexKeyProxy = IxKeyManager.getInstance().getActiveKeyProxy();

        if (indexKeyProxy == null) {

            DebugLog.logError(TAG, "updateR2UserKeysToServer: activeKeyProxy should not be null");

            if (callback != null) {
                callback.onFailed(new RestfulError("updateR2UserKeysToServer: activeKeyProxy should not be null"));
            }

            return;
        }

        ECCryptoProvider eccryptoProvider = indexKeyProxy.getECCryptoProvider();

        if (eccryptoProvider == null) {

            DebugLog.logError(TAG, "updateR2UserKeysToServer: eccryptoProvider should not be null");

            if (callback != null) {
                callback.onFailed(new RestfulError("updateR2UserKeysToServer: eccryptoProvider should not be null"));
            }

            return;

        }

        // Only the signature callback does work; the public-key, shared-secret and verify
        // callbacks only log.
        eccryptoProvider.processCryptoData("TAG_ECDSA_SIGN", params, new ECCryptoCallback() {
            @Override
            public void onPublicKeyReady(int status, byte[] publicKey) {

                DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onPublicKeyReady()");
            }

            @Override
            public void onECDHSharedSecretReady(int status, byte[] secret, byte[] vector) {

                DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onECDHSharedSecretReady()");
            }

            @Override
            public void onECDSASignatureReady(int status, byte[] signature) {

                DebugLog.logDebug(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady()");

                // A non-zero status is a signing failure and is reported before the signature is
                // used.
                if (status != 0) {

                    DebugLog.logErrorFormat(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature fail, status = %d", status);

                    if (callback != null) {
                        callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature fail"));
                    }

                    return;
                }

                if (signature == null)  {

                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature should not be nul");

                    if (callback != null) {
                        callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature should not be nul"));
                    }

                    return;
                }

                // The signer's raw signature is converted to DER; a failed conversion ends the
                // update.
                byte[] signatureDER = Signature.convertToDER(signature);

                if (signatureDER == null) {

                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, convertToDER failed");

                    if (callback != null) {
                        callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, convertToDER failed"));
                    }

                    return;
                }

                // The DER bytes are sent as a hex string named challengeResponse.
                String challengeResponse = DataUtil.bytesToHexString(signatureDER);

                if (TextUtils.isEmpty(challengeResponse)) {

                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, challengeResponse should not be empty");

                    if (callback != null) {
                        callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, challengeResponse should not be empty"));
                    }

                    return;
                }

                DebugLog.logDebugFormatIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, challengeResponse = %s", challengeResponse);

                // The same JSON text that was signed is sent with its signature.
                RubyCloudApi.getInstance().updateUserKeys(jsonArrayContentString, challengeResponse, new DefaultCallback<UpdateUserKeysResponse>() {

                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, RubyCloudApi updateUserKeys onFailed");

                        if (callback != null) {
                            callback.onFailed(error);
                        }

                        return;
                    }

                    @Override
                    public void onSucceeded(UpdateUserKeysResponse res) {

                        DebugLog.logDebug(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, RubyCloudApi updateUserKeys onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: res = " + new Gson().toJson(res));

                        if (res == null) {

                            DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, res should not be null");

                            if (callback != null) {
                                callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, res should not be null"));
                            }

                            return;
                        }

                        // The returned license expiry is saved only when a stored expiry record
                        // exists; otherwise a warning is logged.
                        ExpiredTimeInfo oldExpiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();

                        if (oldExpiredTimeInfo != null) {

                            oldExpiredTimeInfo.setExpireTime(res.licenseExpiry);
                            SharedPrefManager.getInstance().saveAccountExpiredDate(oldExpiredTimeInfo);

                        } else {

                            DebugLog.logWarn(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, ExpiredTimeInfo should not null");
                        }

                        // The valleTro screen configuration is cleared once the keys are updated.
                        SharedPrefManager.getInstance().clearValleTroScreenAllConfigurations();

                        // The callback is told of success only after the expiry is saved and the
                        // configuration cleared.
                        if (callback != null) {

                            callback.onSucceeded();
                        }
                    }
                });
            }

            @Override
            public void onECDSAVerify(int status, boolean verifyResult) {

                DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSAVerify()");
            }
        });
    }

    public void registerForR2Key(boolean isOobeMode, KeyDeviceInfo deviceInfo, final OnRubyCloudCallback callback) {

        DebugLog.logDebugFormat(TAG, "registerForR2Key(): bOobeMode = %b", isOobeMode);

        // Registers the R2 key device's account key. Invalid device info returns without calling
        // the callback; other failures go through onAccountRegistrationFail.
        if (deviceInfo.activatedKeyDevice == null || TextUtils.isEmpty(deviceInfo.accountKeyPublicKey)) {

            DebugLog.logError(TAG, "registerForR2Key: keyDeviceInfo argument is invalid");
            return;
        }

        RubyCloudInfo info = getRubyCloudInfo();
        if (info == null) {

            DebugLog.logError(TAG, "registerForR2Key: rubyInfo should not be null");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        // Token and trace id are read before any clearing, so the pending registration values
        // survive clearAuthentication.
        final String token = info.getToken();
        final String traceId = info.getRegistrationTraceId();

        // In OOBE mode a previously completed account is wiped first, so the new registration does
        // not mix with old sign-up data.
        if (isOobeMode && isOOBECompleted()) {

            DebugLog.logWarn(TAG, "registerForR2Key: Oobe Mode. clear older authenticate");
            clearAuthentication();
            // the registration under way (its e-mail, sip account and token, read above) stays for its answer
            setRubyCloudInfo(info);
        }

        // The account key comes from the device info; name, user key and tuple come from the
        // activated device.
        final String accountKeyPublicKey = deviceInfo.accountKeyPublicKey;

        final String userKeyName = deviceInfo.activatedKeyDevice.getName();
        final String userKeyPublic = deviceInfo.activatedKeyDevice.userKey;
        final String userKeyData = deviceInfo.activatedKeyDevice.tupleString;

        DebugLog.logDebugFormatIfEnabled(TAG, "registerForR2Key: token set = %b", !TextUtils.isEmpty(token));
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForR2Key: trace id = %s", traceId);
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForR2Key: accountKeyPublicKey = %s", accountKeyPublicKey);

        DebugLog.logDebugFormatIfEnabled(TAG, "registerForR2Key: userKeyName = %s", userKeyName);
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForR2Key: userKeyPublic = %s", userKeyPublic);
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForR2Key: userKeyData = %s", userKeyData);

        // A random password is generated on every call but used only when none is stored; it is
        // then saved so both registration paths reuse it.
        String ramdomR2PortalPassword = WalletUtils.generateRandomCodeString();

        String portalPassword = SharedPrefManager.getInstance().loadR2PortalPassword();
        if (TextUtils.isEmpty(portalPassword)) {

            SharedPrefManager.getInstance().saveR2PortalPassword(ramdomR2PortalPassword);
            portalPassword = ramdomR2PortalPassword;
        }

        // The sign-up user token is sent along; it may be empty, and onAccountRegistrationSuccess
        // checks it.
        String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        // Both outcomes go to the shared registration handlers, which apply the same OOBE-mode
        // rules.
        RubyCloudApi.getInstance().accountDoRegisterR2Key(token, accountKeyPublicKey, userToken, userKeyName, userKeyPublic,
                userKeyData, traceId, portalPassword, new DefaultCallback<DoRegistrationResponse>() {

                    @Override
                    public void onSucceeded(DoRegistrationResponse res) {

                        DebugLog.logDebug(TAG, "registerForR2Key: accountDoRegisterR2Key.onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "registerForR2Key = " + new Gson().toJson(res));
                        onAccountRegistrationSuccess(isOobeMode, accountKeyPublicKey, res, callback);
                    }

                    @Override
                    public void onFailed(RestfulError error) {

                        DebugLog.logError(TAG, "registerForR2Key: accountDoRegisterR2Key.onFailed()");
                        onAccountRegistrationFail(isOobeMode, error, callback);
                    }
                });
    }

    public void registerForKeyServer(boolean bOobeMode, KeyServerKeyInfo keyServerKeyInfo, final OnRubyCloudCallback callback) {

        DebugLog.logDebugFormat(TAG, "registerForKeyServer(): bOobeMode = %b", bOobeMode);

        // A missing tuple or public key fails at once with a null error.
        if ((keyServerKeyInfo.accountKeyTumple == null) || TextUtils.isEmpty(keyServerKeyInfo.accountKeyPublicKey)) {

            DebugLog.logError(TAG, "registerForKeyServer: keyDeviceInfo argument is invalid");

            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        // The info is fetched before any clearing, and this local object keeps supplying token and
        // trace id even if the cache is cleared below.
        RubyCloudInfo info = getRubyCloudInfo();

        if (info == null) {

            DebugLog.logError(TAG, "registerForKeyServer: rubyInfo should not be null");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }

        // This path does not write the info back after clearing, unlike registerForR2Key.
        if (bOobeMode && isOOBECompleted()) {

            DebugLog.logWarn(TAG, "registerForKeyServer: Oobe Mode. clear older authenticate first");
            clearAuthentication();
        }

        // Token and trace id come from the registration command stored earlier in RubyCloudInfo.
        final String token = info.getToken();
        final String traceId = info.getRegistrationTraceId();
        final String accountKeyPublicKey = keyServerKeyInfo.accountKeyPublicKey;
        final String accountMail = keyServerKeyInfo.eMailAccount;
        final String accountKeyTuple = keyServerKeyInfo.accountKeyTumple;

        DebugLog.logDebugFormatIfEnabled(TAG, "registerForKeyServer: token set = %b", !TextUtils.isEmpty(token));
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForKeyServer: trace id = %s", traceId);
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForKeyServer: accountKeyPublicKey = %s", accountKeyPublicKey);
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForKeyServer: eMailAccount = %s", accountMail);
        DebugLog.logDebugFormatIfEnabled(TAG, "registerForKeyServer: accountKeyTumple = %s", accountKeyTuple);

        // Same password rule as the R2 key path: a stored password is reused, otherwise a random
        // one is saved and sent.
        String random_portalPassword = WalletUtils.generateRandomCodeString();

        String portalPassword = SharedPrefManager.getInstance().loadR2PortalPassword();
        if (TextUtils.isEmpty(portalPassword)) {
            SharedPrefManager.getInstance().saveR2PortalPassword(random_portalPassword);
            portalPassword = random_portalPassword;
        }

        String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        // The key-server tuple is sent in place of the user key name, key and data used by the R2
        // key path.
        RubyCloudApi.getInstance().accountDoRegisterServerKey(token, accountKeyPublicKey, userToken, accountKeyTuple,
                traceId, portalPassword, new DefaultCallback<DoRegistrationResponse>() {

            @Override
            public void onSucceeded(DoRegistrationResponse res) {

                DebugLog.logDebug(TAG, "registerForKeyServer: accountDoRegisterServerKey.onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "registerForKeyServer = " + new Gson().toJson(res));

                onAccountRegistrationSuccess(bOobeMode, accountKeyPublicKey, res, callback);
            }

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "registerForKeyServer: accountDoRegisterServerKey.onFailed()");
                onAccountRegistrationFail(bOobeMode, error, callback);
            }
        });
    }

    public void updateUserKeyServerKey (AuthOpAppendKeyServerKey appendKeyServerKey, OnRubyCloudCallback callback){

        DebugLog.logDebug(TAG, "updateUserKeyServerKey()");

        // The operation is serialized once, and the same string is both signed and sent.
        String appendKeyServerKeyString = new Gson().toJson(appendKeyServerKey);

        DebugLog.logDebugIfEnabled(TAG, "updateUserKeyServerKey: content = " + appendKeyServerKeyString);

        Context context = ApplicationContextHelper.getInstance().getContext();

        // Signing needs the active key proxy; without one the callback fails and nothing is sent.
        KeyProxy currentKeyProxy = IxKeyManager.getInstance().getActiveKeyProxy();

        if (currentKeyProxy == null) {

            DebugLog.logError(TAG, "updateUserKeyServerKey: activeKeyProxy should not be null");

            if (callback != null) {
                callback.onFailed(new RestfulError("updateUserKeyServerKey: activeKeyProxy should not be null"));
            }

            return;
        }

        DebugLog.logDebug(TAG, "updateUserKeyServerKey: signByAccountKey");

        // The account key signs the JSON string in DER format; the signature arrives as a string
        // in onSucceeded.
        KeyAttacher.signByAccountKey(context, currentKeyProxy, appendKeyServerKeyString, KeyProxy.SignatureFormat.DER_FORMAT, new KeyAttacher.SignCallback() {

            public void onStart() {

                DebugLog.logDebug(TAG, "updateUserKeyServerKey: signByAccountKey.onStart");
            }

            @Override
            public void onSucceeded(String strSignedSignature) {

                DebugLog.logDebug(TAG, "updateUserKeyServerKey: signByAccountKey.onSucceeded");
                DebugLog.logDebugIfEnabled(TAG, "updateUserKeyServerKey: signByAccountKey.onSucceeded, strSignedSignature = " + strSignedSignature);

                // The signed JSON and its signature are appended on the server; its status body is
                // not inspected.
                RubyCloudApi.getInstance().appendKeyServerKey(
                        appendKeyServerKeyString, strSignedSignature, new DefaultCallback<Status>() {

                            @Override
                            public void onFailed(RestfulError error) {

                                DebugLog.logError(TAG, "updateUserKeyServerKey: appendKeyServerKey.onFailed()");

                                if (callback != null) {
                                    callback.onFailed(error);
                                }
                            }

                            @Override
                            public void onSucceeded(Status res) {

                                DebugLog.logDebug(TAG, "updateUserKeyServerKey: appendKeyServerKey.onSucceeded()");

                                if (callback != null) {
                                    callback.onSucceeded();
                                }
                            }
                        }
                );
            }

            @Override
            public void onFailed(int errorCode) {

                DebugLog.logError(TAG, "updateUserKeyServerKey: signByAccountKey.onFailed");

                if (callback != null) {
                    callback.onFailed(new RestfulError("updateUserKeyServerKey: signByAccountKey fail"));
                }
            }
        });
    }

    private void onAccountRegistrationSuccess(boolean bOobeMode, String userDevicePublicKey, DoRegistrationResponse res, OnRubyCloudCallback callback) {

        DebugLog.logDebug(TAG, "onAccountRegistrationSuccess()");

        // A response with no token is treated as a failed registration, which in OOBE mode clears
        // stored authentication.
        if (TextUtils.isEmpty(res.token)) {

            DebugLog.logError(TAG, "onAccountRegistrationSuccess: registrationResponse.token should not be empty");
            onAccountRegistrationFail(bOobeMode, null, callback);
            return;
        }

        // The cached or reloaded info must exist to receive the new session fields.
        RubyCloudInfo rubyInfo = getRubyCloudInfo();

        if (rubyInfo == null) {

            DebugLog.logError(TAG, "onAccountRegistrationSuccess: rubyInfo should not be null");
            onAccountRegistrationFail(bOobeMode, null, callback);
            return;
        }

        final long registrationTimestamp = res.timestamp;

        // A new random device id is created and saved on every successful registration.
        String deviceID = UUID.randomUUID().toString();
        SharedPrefManager.getInstance().saveDeviceID(deviceID);

        // The re-OOBE, credit-history and ticket cursors all restart at the registration time in
        // milliseconds, e.g. 1,000 s becomes 1,000,000 ms, so later syncs skip older records.
        SharedPrefManager.getInstance().saveReOobeStartTime(registrationTimestamp * 1000);

        SharedPrefManager.getInstance().saveCreditHistoryQueryStartTime(registrationTimestamp * 1000);

        SharedPrefManager.getInstance().saveR2BoxTicketQueryStartTime(registrationTimestamp * 1000);

        // RubyCloudApi keeps the response as its access token, which is what isLogin checks.
        RubyCloudApi.getInstance().setAccessToken(res);

        // Setting the uid ends the "-1" state, so isOOBECompleted returns true from here on.
        rubyInfo.setUid(res.uid);
        rubyInfo.setToken(res.token);
        rubyInfo.setExpiry(res.expiry);

        rubyInfo.setKeyValid(res.mKeyValid);

        rubyInfo.setDomainId(res.domainId);
        rubyInfo.setPublicKey(userDevicePublicKey);

        // The info is persisted before saveSignUpContactInfo, which reads it back through
        // getRubyCloudInfo.
        setRubyCloudInfo(rubyInfo);

        DebugLog.logDebug(TAG, "onAccountRegistrationSuccess: Update access token into Ruby Cloud Info");

        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountRegistrationSuccess: info uid = %s", rubyInfo.getUid());
        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountRegistrationSuccess: info token set = %b", !TextUtils.isEmpty(rubyInfo.getToken()));
        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountRegistrationSuccess: info expiry = %d", rubyInfo.getExpiry());
        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountRegistrationSuccess: info mKeyValid = %b", rubyInfo.isKeyValid());
        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountRegistrationSuccess: info domainId = %s", rubyInfo.getDomainId());
        DebugLog.logDebugFormatIfEnabled(TAG, "onAccountRegistrationSuccess: info accountKey = %s", rubyInfo.getPublicKey());

        // The sign-up contact and domain id are rebuilt from the new uid, domain id and key.
        saveSignUpContactInfo();

        {
            // The license expiry from the registration response replaces the stored one.
            ExpiredTimeInfo info = SharedPrefManager.getInstance().loadAccountExpiredDate();
            info.setExpireTime(res.licenseExpiry);

            SharedPrefManager.getInstance().saveAccountExpiredDate(info);
        }

        // With a user token the server must confirm the token is used, and the callback is
        // answered from that step; without one success is reported at once.
        String token = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        if (!TextUtils.isEmpty(token)) {
            DebugLog.logDebug(TAG, "onAccountRegistrationSuccess: update UserToken Complete Status to server");
            updateRegisterUserTokenCompleteStatusToServer(bOobeMode, token, callback);
        } else {
            if (callback != null) {
                callback.onSucceeded();
            }
        }
    }

    private void onAccountRegistrationFail(boolean bOobeMode, RestfulError error, OnRubyCloudCallback callback) {

        DebugLog.logDebugFormat(TAG, "onAccountRegistrationFail(): bOobeMode = %b", bOobeMode);

        // Defaults for the log only: code 1 and "Unknown error" are not passed to the callback,
        // which receives the original error, possibly null.
        String errorMessage = "Unknown error";
        int errorCode = 1;

        if (error != null) {

            errorCode = error.getErrorCode();
            errorMessage = error.getMessage();
        }

        DebugLog.logError(TAG, "onAccountRegistrationFail: errorCode = " + errorCode + ", errorMessage = " + errorMessage);

        // In OOBE mode a failed registration clears all authentication and sign-up data.
        if (bOobeMode) {

            clearAuthentication();
        }

        // The callback is called without a null check, so callers of this path must pass one.
        callback.onFailed(error);
    }

    private void updateRegisterUserTokenCompleteStatusToServer(final boolean bOobeMode, final String userToken, final OnRubyCloudCallback callback) {

        DebugLog.logDebug(TAG, "updateRegisterUserTokenCompleteStatusToServer()");

        // Reports the user token as used; the caller's callback is answered from this step.
        RubyCloudApi.getInstance().updateRegisterUserTokenCompleteStatusToServer(userToken, new User_Token_Register_Complete_Callback() {

            @Override
            public void onSucceeded(Status res) {

                DebugLog.logDebug(TAG, "updateRegisterUserTokenCompleteStatusToServer.onSucceeded()");

                callback.onSucceeded();
            }

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "updateRegisterUserTokenCompleteStatusToServer.onFailed(), error = " + error.getMessage());

                // A failure here goes through the registration-failure path with a null error, so
                // in OOBE mode the account just registered is cleared locally.
                onAccountRegistrationFail(bOobeMode, null, callback);
            }
        });
    }

    private void saveSignUpContactInfo() {

        DebugLog.logInfo(TAG, "saveSignUpContactInfo()");

        // Builds and saves the sign-up contact from the current info, or clears it when OOBE is
        // not complete.
        RubyCloudInfo info = getRubyCloudInfo();

        // Only a completed account, whose uid is not "-1", gets a sign-up contact.
        if (info != null && !"-1".equals(info.getUid())) {

            // The contact is type 2, named after the email's local part, and marked key valid with
            // the current app version.
            final ContactShortcut signUpContact = new ContactShortcut(2, info.getUid(), info.getDomainId(),
                    getMailWithoutDomain(info.getEmail()), info.getSipAccount(), info.getEmail(), "", info.getPublicKey(), true, "android", WalletUtils.getAppVersionName());

            // A fixed drawable is used as the contact picture.
            signUpContact.setPictureBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_person_red));

            DebugLog.logInfoFormatIfEnabled(TAG, "signUpContact: uid = %s, sipAccount = %s, file public Key = %s", signUpContact.getUid(), signUpContact.getSipAccount(), signUpContact.getPublicKey());

            SharedPrefManager.getInstance().saveSignUpContact(signUpContact);

            FabricEvents.validDomainState = FabricEvents.isValidFirebaseDomain();

            DebugLog.logInfoFormatIfEnabled(TAG, "signUpContact: domain id = %s", info.getDomainId());

            // The domain id is also saved on its own, because isEnterpriseUser reads it from
            // there.
            SharedPrefManager.getInstance().saveRubyCloudDomainId(info.getDomainId());

        } else {
            DebugLog.logDebug(TAG, "clearSignUpContact");

            // Without a completed account, both the contact and the user token are removed.
            SharedPrefManager.getInstance().clearSignUpContact();
            SharedPrefManager.getInstance().clearSignUpContactUserToken();
        }
    }

    private String getMailWithoutDomain(String mail) {

        // Returns the trimmed text before the first '@': "Amy.Lee @corp.com" gives "Amy.Lee".
        // Empty input gives "".
        if (TextUtils.isEmpty(mail)) {

            DebugLog.logError(TAG, "getMailWithoutDomain: mail should not be null");
            return "";
        }

        // The array is empty only when the mail is all '@' characters, such as "@", because split
        // drops trailing empty strings; "@x" gives "".
        String[] separated = mail.split("@");
        if (separated.length == 0) {

            DebugLog.logError(TAG, "getMailWithoutDomain: separated array is empty");
            return "";
        }

        return separated[0].trim();
    }

    public void registerTokenByExtMessage(

            final TokenRegistrationResponse res,
            boolean isUpgradeAccount,
            String signupUserToken) {

        DebugLog.logDebug(TAG, "registerTokenByExtMessage()");

        // An upgrade starts from a fresh RubyCloudInfo; otherwise the cached info is updated in
        // place.
        RubyCloudInfo info;
        if (isUpgradeAccount == true) {
            info = new RubyCloudInfo();
        } else {
            info = getRubyCloudInfo();
        }

        // The account name is used as both email and SIP account, and the registration token as
        // both verification id and token.
        info.setEmail(res.account);
        info.setSipAccount(res.account);
        info.setVerificationId(res.token);

        info.setToken(res.token);

        info.setRegistrationTraceId(res.traceId);
        info.setChallenge(res.challenge);

        info.setR2KeyArray(res.r2Keys);
        info.setRole(res.role);

        setRubyCloudInfo(info);

        // The user token from the response wins; the caller's token is saved only when the
        // response has none.
        if (!TextUtils.isEmpty(res.userToken)) {

            DebugLog.logDebug(TAG, "saveSignUpContactUserToken(res.userToken)");
            SharedPrefManager.getInstance().saveSignUpContactUserToken(res.userToken);

        } else {

            DebugLog.logDebug(TAG, "saveSignUpContactUserToken(userToken)");
            SharedPrefManager.getInstance().saveSignUpContactUserToken(signupUserToken);
        }

        // The VoIP account takes the SIP account, and its branch is reset to null.
        SharedPrefManager.getInstance().saveVoipAccount(info.getSipAccount());
        SharedPrefManager.getInstance().saveVoipAccountBranch(null);

        SharedPrefManager.getInstance().saveRubyCloudRegisterMailVid(info.getVerificationId());

        String token = res.token;
        String challenge = res.challenge;
        UserKeyItem[] r2Keys = res.r2Keys;

        SoftKeyItem softKey = res.softKey;
        // The certificate object is serialized to JSON, the form KeyServerCertificate parses
        // later.
        String certificate = new Gson().toJson(res.certificate);
        String traceId = res.traceId;

        String role = res.role;

        // The response is rebuilt as a registration command so the normal handler stores it and
        // notifies listeners.
        VoipRubyRegistrationCommand command = new VoipRubyRegistrationCommand(token, challenge, r2Keys, softKey, certificate, traceId, role);

        // The handler sets token and challenge again on the same cached info and returns early if
        // either is empty.
        onReceiveExtMessageRubyRegistration(command);


    }

    public void regenerateTokenByExtMessage(
            final TokenRegistrationResponse res,
            boolean isUpgradeAccount,
            String signupUserToken,
            ProtectDataCallBack callback) {

        DebugLog.logDebug(TAG, "regenerateTokenByExtMessage()");

        // Same storing steps as registerTokenByExtMessage, but it ends in the regenerate handler
        // so a key-server re-OOBE can follow.
        RubyCloudInfo info;
        if (isUpgradeAccount == true) {
            info = new RubyCloudInfo();
        } else {
            info = getRubyCloudInfo();
        }

        info.setEmail(res.account);
        info.setSipAccount(res.account);
        info.setVerificationId(res.token);

        info.setToken(res.token);

        info.setRegistrationTraceId(res.traceId);
        info.setChallenge(res.challenge);

        info.setR2KeyArray(res.r2Keys);
        info.setRole(res.role);

        setRubyCloudInfo(info);

        if (!TextUtils.isEmpty(res.userToken)) {

            DebugLog.logDebug(TAG, "saveSignUpContactUserToken(res.userToken)");
            SharedPrefManager.getInstance().saveSignUpContactUserToken(res.userToken);

        } else {

            DebugLog.logDebug(TAG, "saveSignUpContactUserToken(userToken)");
            SharedPrefManager.getInstance().saveSignUpContactUserToken(signupUserToken);
        }

        SharedPrefManager.getInstance().saveVoipAccount(info.getSipAccount());
        SharedPrefManager.getInstance().saveVoipAccountBranch(null);

        SharedPrefManager.getInstance().saveRubyCloudRegisterMailVid(info.getVerificationId());

        String token = res.token;
        String challenge = res.challenge;
        UserKeyItem[] r2Keys = res.r2Keys;

        SoftKeyItem softKey = res.softKey;
        String certificate = new Gson().toJson(res.certificate);
        String traceId = res.traceId;

        String role = res.role;

        VoipRubyRegistrationCommand command = new VoipRubyRegistrationCommand(token, challenge, r2Keys, softKey, certificate, traceId, role);

        // The callback is handed on, and only a successful key-server registration calls it.
        onReceiveExtMessageRubyRegistrationRegenerate(command, callback);
    }


    public void regenerateProtectDataByReOOBE(final Callback.ProtectDataCallBack callback) {

        DebugLog.logInfo(TAG, "regenerateProtectDataByReOOBE()");

        // The push device token is read from the "voip" preferences under "fcmtoken".
        SharedPreferences deviceTokenCache = ApplicationContextHelper.getInstance().getContext().getSharedPreferences("voip", Context.MODE_PRIVATE);

        // Without a device token the method stops and the callback is not called.
        String deviceToken = deviceTokenCache.getString("fcmtoken", null);

        if (TextUtils.isEmpty(deviceToken)) {

            DebugLog.logError(TAG, "regenerateProtectDataByReOOBE: Can't get deviceToken");
            return;
        }

        // Without a stored user token the method stops as well, again without calling the
        // callback.
        final String userToken = SharedPrefManager.getInstance().loadSignUpContactUserToken();

        if (TextUtils.isEmpty(userToken)) {

            DebugLog.logError(TAG, "regenerateProtectDataByReOOBE: Can't get userToken");
            return;
        }

        String regNotifyType = "android";

        // OOBE mode is requested, and the platform is sent as "android".
        RubyCloudManager.getInstance().requestAccountRegistrationByToken(true, userToken, deviceToken, regNotifyType, new DefaultCallback<TokenRegistrationResponse>() {

            @Override
            public void onSucceeded(TokenRegistrationResponse res) {

                DebugLog.logInfo(TAG, "requestAccountRegistrationByToken: onSucceeded");
                DebugLog.logDebugIfEnabled(TAG, "requestAccountRegistrationByToken = " + new Gson().toJson(res));
                // The response is treated as an upgrade, so a fresh RubyCloudInfo receives the new
                // registration data.
                RubyCloudManager.getInstance().regenerateTokenByExtMessage(res, true, userToken, callback);
            }

            @Override
            public void onFailed(RestfulError error) {

                // A request failure is only logged, and the callback is not called.
                DebugLog.logError(TAG, "requestAccountRegistrationByToken() onFailed");
                if (error != null) {
                    DebugLog.logError(TAG, "requestAccountRegistrationByToken: onFailed, error = " + error.getMessage());
                }
            }
        });
    }

    public void requestAccountRegistrationByEmail(
            final boolean bOobeMode,
            final boolean isNeedAuthentication,
            String accountMail,
            String deviceToken,
            String regNotifyType,
            final OnRubyCloudCallback callback) {

        DebugLog.logDebugFormat(TAG, "accountRequestRegistration(): bOobeMode = %b", bOobeMode);

        // A callback is required, since every outcome is reported through it.
        if (callback == null) {

            DebugLog.logError(TAG, "accountRequestRegistration: callback should not be null");
            return;
        }

        // An empty email fails with a null error before any request.
        if (TextUtils.isEmpty(accountMail)) {

            DebugLog.logError(TAG, "accountRequestRegistration: email should not be empty");
            callback.onFailed(null);
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "accountRequestRegistration: request email = %s", accountMail);

        // isNeedAuthentication, email, device token and notify type are passed to the server
        // unchanged.
        RubyCloudApi.getInstance().accountRequestRegistration(isNeedAuthentication, accountMail, deviceToken, regNotifyType, new DefaultCallback<RegistrationResponseV2>() {

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "accountRequestRegistration: onFailed()");

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(RegistrationResponseV2 res) {

                DebugLog.logInfo(TAG, "accountRequestRegistration: onSucceeded()");

                if (res == null) {

                    DebugLog.logError(TAG, "res should not be null");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                // A usable response needs both a SIP account and a token; otherwise the caller
                // gets onFailed(null).
                if (TextUtils.isEmpty(res.sipAccount) || TextUtils.isEmpty(res.token)) {

                    DebugLog.logError(TAG, "sip account or token should not be empty");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                DebugLog.logDebugFormatIfEnabled(TAG, "valid sipAccount = %s", res.sipAccount);
                DebugLog.logDebugFormatIfEnabled(TAG, "valid signaling token = %b", res.token);

                // OOBE mode starts from a fresh info, so nothing from an earlier account is
                // carried into the new one.
                RubyCloudInfo info;
                if (bOobeMode) {
                    info = new RubyCloudInfo();
                } else {
                    info = getRubyCloudInfo();
                }

                // The token is kept as the verification id; the session token is set later from
                // the registration command.
                info.setEmail(accountMail);
                info.setSipAccount(res.sipAccount);
                info.setVerificationId(res.token);

                setRubyCloudInfo(info);

                // The VoIP account, an empty branch and the verification id are saved for the
                // later steps.
                SharedPrefManager.getInstance().saveVoipAccount(info.getSipAccount());
                SharedPrefManager.getInstance().saveVoipAccountBranch(null);

                SharedPrefManager.getInstance().saveRubyCloudRegisterMailVid(info.getVerificationId());

                if (callback != null) {
                    callback.onSucceeded();
                }
            }
        });
    }

    public void requestAccountRegistrationByToken(
            boolean bOobeMode,
            String userToken,
            String deviceToken,
            String regNotifyType,
            final DefaultCallback<TokenRegistrationResponse> callback) {

        DebugLog.logDebugFormat(TAG, "requestAccountRegistrationByToken(): bOobeMode = %b", bOobeMode);

        // A callback is required, since the response is only passed on through it.
        if (callback == null) {

            DebugLog.logError(TAG, "requestAccountRegistrationByToken: callback should not be null");
            return;
        }

        // An empty user token fails with a null error before any request; bOobeMode is only
        // logged.
        if (TextUtils.isEmpty(userToken)) {

            DebugLog.logError(TAG, "requestAccountRegistrationByToken: userToken should not be empty");
            callback.onFailed(null);
            return;
        }


        DebugLog.logDebugFormatIfEnabled(TAG, "requestAccountRegistrationByToken: request userToken set = %b", !TextUtils.isEmpty(userToken));

        // The user token, device token and notify type go to the server unchanged.
        RubyCloudApi.getInstance().accountTokenRequestRegistration(userToken, deviceToken, regNotifyType, new DefaultCallback<TokenRegistrationResponse>() {

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "accountTokenRequestRegistration: onFailed()");

                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSucceeded(TokenRegistrationResponse res) {

                DebugLog.logDebug(TAG, "accountTokenRequestRegistration: onSucceeded()");

                // A null response counts as a failure with a null error.
                if (res == null) {

                    DebugLog.logError(TAG, "accountTokenRequestRegistration: res should not be null");
                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSucceeded(res);
                }
            }
        });
    }

    public void updateLatestAppInfoToServer() {

        DebugLog.logDebug(TAG, "updateLatestAppInfoToServer()");

        // The app version is reported only after OOBE and while RubyCloudApi holds a login.
        if (!isOOBECompleted()) {

            DebugLog.logWarn(TAG, "updateLatestAppInfoToServer: No Authentication");
            return;
        }

        if (!isLogin()) {

            DebugLog.logWarn(TAG, "updateLatestAppInfoToServer: Restful server is not login");
            return;
        }

        // The last version reported is kept in preferences and compared with the running app
        // version.
        String ori_app_version = SharedPrefManager.getInstance().getRubyR2AppVersion();
        String app_version = WalletUtils.getAppVersionName();

        DebugLog.logDebug(TAG, "updateLatestAppInfoToServer: ori_app_version = " + ori_app_version + ", app_version = " + app_version);

        // A version equal to the last one reported, ignoring case, is not sent again; an empty
        // stored value always triggers the request.
        if (!TextUtils.isEmpty(ori_app_version) && ori_app_version.equalsIgnoreCase(app_version)) {

            DebugLog.logDebug(TAG, "updateLatestAppInfoToServer: app version is updated to server, return");
            return;
        }

        // The version and the platform "android" are sent; the stored value changes only after
        // success, so a failed send is retried on the next call.
        RubyCloudApi.getInstance().setAppInfo(app_version, "android", new SetAppInfoCallback() {

            @Override
            public void onFailed(RestfulError error) {

                DebugLog.logError(TAG, "updateLatestAppInfoToServer: setAppInfo.onFailed(), error = " + error.getMessage());

                return;
            }

            @Override
            public void onSucceeded(Status res) {

                // Saving the version here makes the next call see it as reported and skip the
                // request.
                DebugLog.logDebug(TAG, "updateLatestAppInfoToServer: setAppInfo.onSucceeded(), app_version = " + app_version);

                // save RubyR2AppVersion to shared preference.

                SharedPrefManager.getInstance().setRubyR2AppVersion(app_version);
            }
        });
    }
}
