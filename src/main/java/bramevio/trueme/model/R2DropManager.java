/*
 * Holds the app's cloud account state as a lazily created singleton and routes account, key and
 * chat-room requests to RubyCloudApi, wrapping each asynchronous callback with logging before
 * handing the result to the caller. Account details live in a RubyCloudInfo that is cached in
 * mRubyCloudInfo and written to SharedPrefManager by every setRubyCloudInfo call; after init or
 * deinit empty the cache, getRubyCloudInfo reloads it from preferences with token, expiry and key
 * validity reset. Registration runs in two steps: requestAccountRegistrationByEmail stores the
 * email, SIP account and verification id, and a later registration command passed to
 * onReceiveExtMessageRubyRegistration adds the token, challenge and key array and is relayed to
 * registered listeners. Both key-update methods sign their payload through the active KeyProxy
 * before uploading, and incoming 2FA and secure-file messages are handed on to Ruby2faManager and
 * SecureFileManager.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.Authenication.ApproveRequest;
import bramevio.trueme.cloud.ruby.Authenication.Signature;
import bramevio.trueme.cloud.ruby.Authenication.Util;
import bramevio.trueme.cloud.ruby.Authenication.Voip2faMessage;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.AuthOP;
import bramevio.trueme.cloud.ruby.model.AuthOpAppendKeyServerKey;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysResponse;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.R2DropCreateChatRoom;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.model.models.UserKeyItem;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.model.models.VoipSecureFileCommand;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.KeyAttacher;

import app.util.DebugLog;
import app.util.WalletUtils;
import app.database.dao.AccountDao;
import keyproxy.KeyProxy;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class R2DropManager
{
    private static final String TAG = DebugLog.getTagPrefix() + "R2DropManager";

    /**
     * Single shared instance, created on the first getInstance call and then returned by every
     * later call.
     */
    private static R2DropManager sInstance = null;

    /**
     * Listeners told about incoming registration commands; the synchronized wrapper guards single
     * add, remove and contains calls, but iteration must still hold the list's lock, as
     * onReceiveExtMessageRubyRegistration does.
     */
    private final List<OnRubyCloudListener> mRubyCloudListeners =
            Collections.synchronizedList(new ArrayList<OnRubyCloudListener>());

    /**
     * In-memory copy of the persisted account info; null means "not loaded yet", and
     * getRubyCloudInfo fills it from SharedPrefManager on demand.
     */
    private RubyCloudInfo mRubyCloudInfo = null;

    /**
     * Application context taken from ApplicationContextHelper, used for resources and for reaching
     * Ruby2faManager.
     */
    private Context mContext = null;

    /**
     * Created by init; stays null until init has been called.
     */
    private AccountDao mAccountDAO = null;

    /**
     * 2FA auth ids already seen by the Voip2faMessage handler; key and value are both the auth id,
     * so the table works as a set.
     */
    private Hashtable<String, String> authRequests = new Hashtable<String, String>();

    /**
     * Returns the existing instance, or creates one using the application context from
     * ApplicationContextHelper when none exists yet.
     */
    public static R2DropManager getInstance()
    {
        R2DropManager instance = sInstance;
        if (instance == null)
        {
            Context context = ApplicationContextHelper.getInstance().getContext();
            return getInstance(context);
        }
        return instance;
    }

    /**
     * The argument only has to be non-null; the stored context is always the one from
     * ApplicationContextHelper, not the argument itself.
     */
    private R2DropManager(Context context)
    {
        if (context == null)
        {
            DebugLog.logError(TAG, "RubyCloudManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        mContext = ApplicationContextHelper.getInstance().getContext();
    }

    /**
     * Fetches public keys batch by batch: it requests the uids of userList[queryUserListIndex],
     * copies the returned key data onto the matching contacts, then calls itself with the next
     * index until every batch has been processed. The caller's callback gets onFailed once for the
     * first failure and onSucceeded once after the last batch. An empty userList makes
     * userList.get(0) throw IndexOutOfBoundsException, because the index is used before any size
     * check.
     */
    private void getKeys(final int queryUserListIndex,
                         final ArrayList<ArrayList<ContactShortcut>> userList,
                         final Callback.GetKeysCallback callback)
    {
        DebugLog.logDebugFormat(TAG, "getKeys: queryUserListIndex = %d", queryUserListIndex);
        if (!isLogin())
        {
            DebugLog.logWarn(TAG, "getKeys: Restful API not login");
            callback.onFailed(new RestfulError("Restful API not login"));
            return;
        }
        // Captured once, so the recursion stops at the batch count seen when this call started.
        final int totalUserListCount = userList.size();
        ArrayList<String> uids = new ArrayList<String>();
        ArrayList<ContactShortcut> shortcuts = new ArrayList<ContactShortcut>();
        // Works on a copy of the batch, so the loop below is not affected by changes made to the
        // caller's inner list.
        shortcuts.addAll(userList.get(queryUserListIndex));
        for (ContactShortcut contactShortcut : shortcuts)
        {
            if (contactShortcut == null)
            {
                DebugLog.logWarn(TAG, "getKeys: contactShortcut is null");
                continue;
            }
            String uid = contactShortcut.getUid();
            // Contacts without a uid are dropped from the request; a batch may therefore send an
            // empty uid list.
            if (!TextUtils.isEmpty(uid))
            {
                uids.add(uid);
            }
        }
        // Each batch is a separate server round trip; the next batch starts only from inside this
        // success callback, so batches are sent one at a time and in order.
        RubyCloudApi.getInstance().getKeys(uids,
                new Callback.GetKeysCallback()
                {
                    @Override
                    public void onSucceeded(Key[] res)
                    {
                        DebugLog.logDebug(TAG, "getKeys: getKeys.onSucceeded()");
                        // Index of the batch to query next; for example, after batch 0 of 3 it is
                        // 1, and after batch 2 it is 3, which ends the recursion.
                        final int userListIndex = queryUserListIndex + 1;
                        if (res == null)
                        {
                            DebugLog.logError(TAG, "getKeys: getKeys.onSucceeded, res should not be null");
                            callback.onFailed(new RestfulError("res should not be null"));
                            return;
                        }

                        String signUpContactUid = null;
                        // The signed-up user's own uid is needed so the loop below can skip the
                        // account's own key; without a stored sign-up contact the whole request
                        // fails.
                        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
                        if (signUpContact == null)
                        {
                            DebugLog.logWarn(TAG, "getKeys: getKeys.onSucceeded, signUpContact is null");
                            callback.onFailed(new RestfulError("signUpContact is null"));
                            return;
                        }
                        else
                        {
                            signUpContactUid = signUpContact.getUid();
                        }
                        // Keys with an empty uid, or with the sign-up contact's own uid, are
                        // skipped and leave no contact changed.
                        for (Key key : res)
                        {
                            if (TextUtils.isEmpty(key.uid))
                            {
                                continue;
                            }
                            else if (key.uid.equals(signUpContactUid))
                            {
                                continue;
                            }
                            // Only contacts already present in SwitchboardManager's map are
                            // updated; keys for unknown uids are logged and ignored.
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactFromMap(key.uid);
                            if (contact == null)
                            {
                                DebugLog.logError(TAG, "getKeys: getKeys.onSucceeded, contact is null");
                                continue;
                            }
                            contact.setKeyValid(key.keyValid);
                            contact.setPublicKey(key.publicKey);
                            contact.setAppPlatform(key.appPlatform);
                            contact.setAppVersion(key.appVersion);

                            DebugLog.logDebugFormatIfEnabled(TAG, "getKeys: getKeys.onSucceeded, email = %s, appPlatform = %s, appVersion = %s"
                                    , contact.getEmail(), key.appPlatform, key.appVersion);
                            // Each matched contact is written back one at a time before the next
                            // key is handled.
                            SwitchboardManager.getInstance().updateContact(contact, false);
                        }
                        DebugLog.logDebugFormat(TAG, "getKeys: getKeys.onSucceeded, userListIndex = %d, totalUserListCount = %d"
                                , userListIndex, totalUserListCount);
                        // With three batches the calls run with index 0, 1 and 2; after the
                        // response for index 2, userListIndex is 3, which equals
                        // totalUserListCount, so the else branch finishes.
                        if (userListIndex < totalUserListCount)
                        {
                            DebugLog.logDebug(TAG, "getKeys: getKeys.onSucceeded, need getKeys again");
                            getKeys(userListIndex, userList, callback);
                        }
                        else
                        {
                            DebugLog.logDebug(TAG, "getKeys: getKeys.onSucceeded, finish");
                            // load contact shortcut list again
                            SwitchboardManager.getInstance().loadContactListByDB();

                            // The result handed on is only the key array from the last batch; keys
                            // from earlier batches reach the caller only through the updated
                            // contacts.
                            callback.onSucceeded(res);
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error)
                    {
                        DebugLog.logError(TAG, "getKeys: getKeys.onFailed()");
                        callback.onFailed(error);
                    }
                });
    }

    private String getMailWithoutDomain(String mail)
    {
        if (TextUtils.isEmpty(mail))
        {
            DebugLog.logError(TAG, "getMailWithoutDomain: mail should not be null");
            return "";
        }
        String[] strList = mail.split("@");
        // String.split drops trailing empty strings, so an input made only of "@" characters, such
        // as "@", yields an empty array and takes this branch.
        if (strList.length == 0)
        {
            DebugLog.logError(TAG, "getMailWithoutDomain: separated array is empty");
            return "";
        }
        strList[0] = strList[0].trim();
        return strList[0];
    }

    /**
     * Marks the session as ended by clearing token, expiry and key validity in the stored info,
     * which setRubyCloudInfo also writes to preferences; the rest of the account info is kept.
     */
    private void logout()
    {
        DebugLog.logWarn(TAG, "logout()");
        RubyCloudInfo info = getRubyCloudInfo();
        if (info == null)
        {
            DebugLog.logError(TAG, "logout: info should not be null, return");
            return;
        }
        // Same reset as getRubyCloudInfo applies to freshly loaded info: empty token, zero expiry,
        // key not valid.
        info.setToken("");
        info.setExpiry(0);
        info.setKeyValid(false);
        setRubyCloudInfo(info);
    }

    /**
     * Logs the failure and passes the original error, possibly null, to the callback; in OOBE mode
     * it also wipes all stored authentication first, so a failed first-time registration leaves no
     * partial account behind.
     */
    private void onAccountRegistrationFail(boolean bOobeMode, RestfulError error
            , OnRubyCloudCallback callback)
    {
        DebugLog.logDebugFormat(TAG, "onAccountRegistrationFail(): bOobeMode = %b", bOobeMode);
        // Fallback values used only for the log line when no error object is given; the callback
        // still receives null in that case.
        int errorCode = 1;
        String errorMessage = "Unknown error";
        if (error != null)
        {
            errorCode = error.getErrorCode();
            errorMessage = error.getMessage();
        }
        DebugLog.logError(TAG, "onAccountRegistrationFail: errorCode = " + errorCode
                + ", errorMessage = " + errorMessage);

        // Cleared before the callback runs, so the caller already sees the emptied state when
        // onFailed is called.
        if (bOobeMode)
        {
            clearAuthentication();
        }
        callback.onFailed(error);
    }

    /**
     * Stores the account owner as the sign-up contact, built from the current RubyCloudInfo; when
     * there is no info or the uid is the "-1" marker, the stored sign-up contact and its user
     * token are cleared instead.
     */
    private void saveSignUpContactInfo()
    {
        DebugLog.logInfo(TAG, "saveSignUpContactInfo()");
        RubyCloudInfo info = getRubyCloudInfo();
        // "-1" is the uid that isOOBECompleted also treats as "registration not finished".
        if (info == null || "-1".equals(info.getUid()))
        {
            DebugLog.logDebug(TAG, "clearSignUpContact");
            SharedPrefManager.getInstance().clearSignUpContact();
            SharedPrefManager.getInstance().clearSignUpContactUserToken();
            return;
        }

        // save signUpContact
        ContactShortcut signUpContact = new ContactShortcut(2,
                info.getUid(), info.getDomainId(), getMailWithoutDomain(info.getEmail()), info.getSipAccount(),
                info.getEmail(), "", info.getPublicKey(), true, "android", WalletUtils.getAppVersion());

        // The contact gets the bundled ic_person_red image as its picture; its display name is the
        // email's local part from getMailWithoutDomain, and platform and version come from this
        // app.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_person_red);
        signUpContact.setPictureBitmap(bitmap);
        DebugLog.logInfoFormatIfEnabled(TAG, "signUpContact: uid = %s, sipAccount = %s, file public Key = %s",
                signUpContact.getUid(), signUpContact.getSipAccount(), signUpContact.getPublicKey());
        SharedPrefManager.getInstance().saveSignUpContact(signUpContact);
        DebugLog.logInfoFormatIfEnabled(TAG, "signUpContact: domain id = %s", info.getDomainId());
        // The domain id is also stored on its own, in addition to being part of the saved contact.
        SharedPrefManager.getInstance().saveRubyCloudDomainId(info.getDomainId());
    }

    /**
     * Updates the in-memory copy and persists it in one step; a null argument is ignored, so
     * neither the cache nor preferences can be set to null through this method.
     */
    private void setRubyCloudInfo(RubyCloudInfo info)
    {
        if (info == null)
        {
            DebugLog.logError(TAG, "setRubyCloudInfo: info should not be null");
            return;
        }
        mRubyCloudInfo = info;
        SharedPrefManager.getInstance().saveRubyCloudInfo(info);
    }

    /**
     * Removes all locally held account state: the in-memory info, the persisted info and the
     * sign-up contact with its user token. Listeners are not notified.
     */
    public void clearAuthentication()
    {
        DebugLog.logWarn(TAG, "clearAuthentication()");
        // logout runs first and saves a reset copy of the info; the clear calls below then delete
        // the persisted entries, so nothing of the account remains in preferences.
        if (isLogin())
        {
            DebugLog.logWarn(TAG, "clearAuthentication: Logout Ruby Cloud Service");
            logout();
        }
        mRubyCloudInfo = null;
        SharedPrefManager.getInstance().clearRubyCloudInfo();
        SharedPrefManager.getInstance().clearSignUpContact();
        SharedPrefManager.getInstance().clearSignUpContactUserToken();
    }

    /**
     * Thin pass-through to RubyCloudApi; success and failure are logged and handed on unchanged to
     * the caller's callback.
     */
    public void createR2dropChatRoom(int type, final Callback.DefaultCallback<R2DropCreateChatRoom> callback)
    {
        DebugLog.logDebug(TAG, "createR2dropChatRoom()");
        RubyCloudApi.getInstance().createR2dropChatRoom(type, new Callback.DefaultCallback<R2DropCreateChatRoom>()
        {
            @Override
            public void onFailed(RestfulError error)
            {
                DebugLog.logError(TAG, "createR2dropChatRoom.onFailed(), error = " + error.getMessage());
                callback.onFailed(error);
            }

            @Override
            public void onSucceeded(R2DropCreateChatRoom response)
            {
                DebugLog.logDebug(TAG, "createR2dropChatRoom: onSucceeded()");
                callback.onSucceeded(response);
            }
        });
    }

    /**
     * Only drops the cached info; persisted data stays, and the next getRubyCloudInfo call reloads
     * it with the session fields reset.
     */
    public void deinit()
    {
        DebugLog.logInfo(TAG, "deinit()");
        mRubyCloudInfo = null;
    }

    /**
     * Pass-through to RubyCloudApi for removing a chat room by id; the response object is
     * forwarded untouched.
     */
    public void deleteR2dropChatRoom(String id, final Callback.DefaultCallback<Object> callback)
    {
        DebugLog.logDebug(TAG, "deleteR2dropChatRoom()");
        RubyCloudApi.getInstance().deleteR2dropChatRoom(id, new Callback.DefaultCallback<Object>()
        {
            @Override
            public void onFailed(RestfulError error)
            {
                DebugLog.logError(TAG, "deleteR2dropChatRoom.onFailed(), error = " + error.getMessage());
                callback.onFailed(error);
            }

            @Override
            public void onSucceeded(Object response)
            {
                DebugLog.logDebug(TAG, "deleteR2dropChatRoom: onSucceeded()");
                callback.onSucceeded(response);
            }
        });
    }

    /**
     * Pass-through that forwards the server's status response for the given chat id without
     * interpreting it.
     */
    public void getR2DropChatRoomStatus(String chatId, final Callback.DefaultCallback<Object> callback)
    {
        DebugLog.logDebug(TAG, "getR2DropChatRoomStatus()");
        RubyCloudApi.getInstance().getR2DropChatRoomStatus(chatId, new Callback.DefaultCallback<Object>()
        {
            @Override
            public void onFailed(RestfulError error)
            {
                DebugLog.logError(TAG, "getR2DropChatRoomStatus.onFailed(), error = " + error.getMessage());
                callback.onFailed(error);
            }

            @Override
            public void onSucceeded(Object response)
            {
                DebugLog.logDebug(TAG, "getR2DropChatRoomStatus: onSucceeded()");
                callback.onSucceeded(response);
            }
        });
    }

    /**
     * Returns the cached info, loading it from SharedPrefManager the first time. Loaded info
     * always has token, expiry and key validity reset and is saved back that way, so a stored
     * session token is never reused after a reload; null is returned when nothing is stored.
     */
    public RubyCloudInfo getRubyCloudInfo()
    {
        if (mRubyCloudInfo == null)
        {
            mRubyCloudInfo = SharedPrefManager.getInstance().loadRubyCloudInfo();
            if (mRubyCloudInfo != null)
            {
                // Reset before use, so code reading the info after a restart sees no session until
                // a new login or registration command sets one.
                mRubyCloudInfo.setToken("");
                mRubyCloudInfo.setExpiry(0);
                mRubyCloudInfo.setKeyValid(false);
                setRubyCloudInfo(mRubyCloudInfo);
            }
            else
            {
                DebugLog.logDebug(TAG, "getRubyCloudInfo: load info from cache fail");
            }
        }
        return mRubyCloudInfo;
    }

    /**
     * Entry point for key lookup; starts the batch recursion in getKeys at batch 0.
     */
    public void getUserKeys(ArrayList<ArrayList<ContactShortcut>> userList,
                            Callback.GetKeysCallback callback)
    {
        DebugLog.logDebug(TAG, "getUserKeys()");
        getKeys(0, userList, callback);
    }

    /**
     * Must run before anything that uses mAccountDAO; also empties the info cache so the next read
     * comes from preferences.
     */
    public void init()
    {
        DebugLog.logInfo(TAG, "init()");
        mAccountDAO = new AccountDao(ApplicationContextHelper.getInstance().getContext());
        mRubyCloudInfo = null;
    }

    /**
     * Decided only by the access token held in RubyCloudApi, not by the token stored in
     * RubyCloudInfo; both the token string and its uid must be non-empty.
     */
    public boolean isLogin()
    {
        AccessToken token = RubyCloudApi.getInstance().getAccessToken();
        return (token != null && !TextUtils.isEmpty(token.token) &&
                !TextUtils.isEmpty(token.uid));
    }

    /**
     * True once stored info exists whose uid is not the "-1" marker; this call may load and reset
     * the info as getRubyCloudInfo does.
     */
    public boolean isOOBECompleted()
    {
        RubyCloudInfo info = getRubyCloudInfo();
        return (info != null && !"-1".equals(info.getUid()));
    }

    /**
     * Starts an asynchronous login and returns at once: true means the request was issued, false
     * means no callback was given. The result arrives later through the callback.
     */
    public boolean login(final OnRubyCloudCallback callback)
    {
        DebugLog.logDebug(TAG, "login()");
        if (callback == null)
        {
            DebugLog.logError(TAG, "login: callback should not be null");
            return false;
        }
        // Reads the field directly rather than through getRubyCloudInfo, so the info must already
        // be loaded before login is called.
        RubyCloudApi.getInstance().setUID(mRubyCloudInfo.getUid());
        RubyCloudApi.getInstance().lazyLogin(true, new Callback.LoginReadyCallback()
        {
            @Override
            public void onFailed(RestfulError e)
            {
                if (e != null)
                {
                    DebugLog.logError(TAG, "login: onFailed(): " + e.getMessage());
                }
                else
                {
                    DebugLog.logError(TAG, "login: onFailed()");
                }
                // The caller receives a new generic error, not the one from lazyLogin; details of
                // the original failure appear only in the log.
                callback.onFailed(new RestfulError("login: lazyLogin onFailed"));
            }

            @Override
            public void onSucceeded()
            {
                DebugLog.logDebug(TAG, "login: onSucceeded()");
                callback.onSucceeded();
            }
        });
        // Returned before lazyLogin has finished; it says nothing about whether login succeeded.
        return true;
    }

    /**
     * Parses the approval packet text and hands the parsed request to Ruby2faManager together with
     * its auth id; no duplicate check is made here.
     */
    public void onReceiveExtMessageRuby2faApproveRequest(String authId, String approveRequestString)
    {
        DebugLog.logDebug(TAG, "onReceiveExtMessageRuby2faApproveRequest(): approveRequestString");
        ApproveRequest ar = Util.parseApprovePacket(approveRequestString);

        Ruby2faManager.getInstance(mContext).requestRuby2faApproveRequest(authId, ar);
    }

    /**
     * Forwards a deny message for the given auth id straight to Ruby2faManager.
     */
    public void onReceiveExtMessageRuby2faDeny(String authId)
    {
        DebugLog.logInfo(TAG, "onReceiveExtMessageRuby2faDeny()");
        Ruby2faManager.getInstance(mContext).requestRuby2faDeny(authId);
    }

    /**
     * Applies a registration command pushed from the VoIP channel: token, trace id, challenge, key
     * array and role are copied into the stored info, persisted, and then reported to every
     * registered listener.
     */
    public void onReceiveExtMessageRubyRegistration(VoipRubyRegistrationCommand registrationCommand)
    {
        DebugLog.logDebug(TAG, "onReceiveExtMessageRubyRegistration()");
        // Both token and challenge are required; without either, the command is dropped and
        // listeners are not told.
        if (TextUtils.isEmpty(registrationCommand.token) ||
                TextUtils.isEmpty(registrationCommand.challenge))
        {
            DebugLog.logError(TAG, "onReceiveExtMessageRubyRegistration: argument should not be null or empty");
            return;
        }
        // the token is a credential, so only a mask is logged
        DebugLog.logDebugFormatIfEnabled(TAG, "token = %s\nchallenge = %s",
                "***", registrationCommand.challenge);

        // If no account info exists yet, the command is discarded, since there is nothing to
        // attach the token to.
        RubyCloudInfo info = getRubyCloudInfo();
        if (info == null)
        {
            DebugLog.logError(TAG, "onReceiveExtMessageRubyRegistration: ruby cloud info should not be null");
            return;
        }
        // The token set here is the registration token from the command; it overwrites any token
        // already held in the info.
        info.setToken(registrationCommand.token);
        info.setRegistrationTraceId(registrationCommand.traceId);
        info.setChallenge(registrationCommand.challenge);
        info.setR2KeyArray(registrationCommand.r2KeyArray);
        info.setRole(registrationCommand.role);

        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: token = %s",
                "***");
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: traceId = %s",
                registrationCommand.traceId);
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: challenge = %s",
                registrationCommand.challenge);
        DebugLog.logInfoFormatIfEnabled(TAG, "onReceiveExtMessageRubyRegistration: r2Keys = %s",
                registrationCommand.r2Keys);

        DebugLog.logDebugFormatIfEnabled(TAG, "  sipAccount = %s", info.getSipAccount());
        DebugLog.logDebugFormatIfEnabled(TAG, "  token = %s", "***");
        DebugLog.logDebugFormatIfEnabled(TAG, "  traceId = %s", info.getRegistrationTraceId());
        DebugLog.logDebugFormatIfEnabled(TAG, "  challenge = %s", info.getChallenge());
        // Debug-only dump of each key item; the inner block runs only for items that carry an
        // account tuple.
        UserKeyItem[] r2KeyArray = info.getR2KeyArray();
        if (r2KeyArray != null)
        {
            int size = r2KeyArray.length;
            for (int i = 0; i < size; i++)
            {
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] name = %s", i, r2KeyArray[i].name);
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] userKey = %s", i, r2KeyArray[i].userKey);
                DebugLog.logDebugFormatIfEnabled(TAG, "  r2Key[%d] tupleString = %s", i, r2KeyArray[i].tupleString);
                if (r2KeyArray[i].accountTuple != null)
                {
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mR2KeyPublicKey = %s", i,
                            r2KeyArray[i].accountTuple.mR2UserKeyPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mAccountKeyPublicKey = %s", i,
                            r2KeyArray[i].accountTuple.mAccountKeyPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mEphemeralPublicKey = %s", i,
                            r2KeyArray[i].accountTuple.mEphemeralPublicKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mEncryptedAccountKey = %s", i,
                            r2KeyArray[i].accountTuple.mEncryptedAccountKey);
                    DebugLog.logDebugFormatIfEnabled(TAG, "     r2Key[%d] mVector = %s", i,
                            r2KeyArray[i].accountTuple.mVector);
                }
            }
        }
        // Persisted before listeners are called, so a listener that reads getRubyCloudInfo already
        // sees the new values.
        setRubyCloudInfo(info);

        // notify listeners
        synchronized (mRubyCloudListeners)
        {
            // Listeners run while the list's lock is held; a listener that registers or
            // unregisters on another thread waits until the loop ends, and changing the list from
            // inside the callback on this thread would make the iterator throw
            // ConcurrentModificationException.
            for (OnRubyCloudListener listener : mRubyCloudListeners)
            {
                listener.onVoipRubyRegistrationCommandReceived(registrationCommand);
            }
        }
    }

    /**
     * Forwards an incoming secure-file notice to SecureFileManager with the sender uid, download
     * url and file name; a null command is only logged.
     */
    public void onReceiveExtMessageSecureFile(VoipSecureFileCommand fileCommand)
    {
        DebugLog.logDebug(TAG, "onReceiveExtMessageSecureFile()");
        if (fileCommand == null)
        {
            DebugLog.logError(TAG, "onReceiveExtMessageSecureFile: fileCommand should not be null");
            return;
        }
        SecureFileManager.getInstance().receiveSecureFile(
                fileCommand.getUid(), fileCommand.getUrl(), fileCommand.getFilename());
    }

    /**
     * Creates the singleton on first use; the constructor throws a RuntimeException when context
     * is null. Once created, the context argument is ignored.
     */
    public static R2DropManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            synchronized (R2DropManager.class)
            {
                sInstance = new R2DropManager(context);
            }
        }
        return sInstance;
    }

    public void registerRubyCloudListener(OnRubyCloudListener listener)
    {
        DebugLog.logDebug(TAG, "registerRubyCloudListener()");
        if (!mRubyCloudListeners.contains(listener))
        {
            mRubyCloudListeners.add(listener);
        }
    }

    /**
     * First registration step: asks the server to register the email, then stores the returned SIP
     * account and verification token. In OOBE mode a brand-new info object replaces the stored
     * one; otherwise the existing info is updated and must already exist, since its setters are
     * called without a null check.
     */
    public void requestAccountRegistrationByEmail(final boolean bOobeMode,
                                                  boolean email2fa,
                                                  final String email,
                                                  String phoneNumber,
                                                  String languageCode,
                                                  final OnRubyCloudCallback callback)
    {
        DebugLog.logDebugFormat(TAG, "accountRequestRegistration(): bOobeMode = %b", bOobeMode);
        if (callback == null)
        {
            DebugLog.logError(TAG, "accountRequestRegistration: callback should not be null");
            return;
        }
        // An empty email fails with a null error, so callers must handle onFailed(null).
        if (TextUtils.isEmpty(email))
        {
            DebugLog.logError(TAG, "accountRequestRegistration: email should not be empty");
            callback.onFailed(null);
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "accountRequestRegistration: request email = %s", email);
        RubyCloudApi.getInstance().accountRequestRegistration(email2fa, email, phoneNumber, languageCode,
                new Callback.DefaultCallback<RegistrationResponseV2>()
                {
                    @Override
                    public void onFailed(RestfulError error)
                    {
                        DebugLog.logError(TAG, "accountRequestRegistration: onFailed()");
                        callback.onFailed(error);
                    }

                    @Override
                    public void onSucceeded(RegistrationResponseV2 res)
                    {
                        DebugLog.logInfo(TAG, "accountRequestRegistration: onSucceeded()");
                        // A missing response or one lacking a SIP account or token is treated as
                        // failure, again with a null error.
                        if (res == null)
                        {
                            DebugLog.logError(TAG, "res should not be null");
                            callback.onFailed(null);
                            return;
                        }
                        if (TextUtils.isEmpty(res.sipAccount) || TextUtils.isEmpty(res.token))
                        {
                            DebugLog.logError(TAG, "sip account or token should not be empty");
                            callback.onFailed(null);
                            return;
                        }
                        else
                        {
                            DebugLog.logDebugFormatIfEnabled(TAG, "valid sipAccount = %s", res.sipAccount);
                            DebugLog.logDebugFormatIfEnabled(TAG, "valid signaling token = %b", res.token);
                        }
                        RubyCloudInfo info;
                        // OOBE mode starts from an empty RubyCloudInfo, so fields from a previous
                        // account, such as uid or keys, are not carried over.
                        if (bOobeMode)
                        {
                            info = new RubyCloudInfo();
                        }
                        else
                        {
                            info = getRubyCloudInfo();
                        }
                        info.setEmail(email);
                        info.setSipAccount(res.sipAccount);
                        info.setVerificationId(res.token);
                        setRubyCloudInfo(info);

                        // The SIP account and verification id are also stored under their own
                        // preference keys, and the account branch is reset to null for the new
                        // account.
                        SharedPrefManager.getInstance().saveVoipAccount(info.getSipAccount());
                        SharedPrefManager.getInstance().saveVoipAccountBranch(null);
                        SharedPrefManager.getInstance().saveRubyCloudRegisterMailVid(info.getVerificationId());
                        callback.onSucceeded();
                    }
                });
    }

    /**
     * Removing a listener that was never registered has no effect.
     */
    public void unregisterRubyCloudListener(OnRubyCloudListener listener)
    {
        DebugLog.logDebug(TAG, "unregisterRubyCloudListener()");
        mRubyCloudListeners.remove(listener);
    }

    /**
     * Fetches the current profile from the server and stores it in preferences; it is skipped when
     * registration is not complete.
     */
    public void updateLatestAccountProfile()
    {
        DebugLog.logDebug(TAG, "updateLatestAccountProfile()");
        if (!isOOBECompleted())
        {
            DebugLog.logWarn(TAG, "updateLatestAccountProfile: No Authentication, no need");
            return;
        }
        RubyCloudApi.getInstance().getProfile(new Callback.GetProfileCallback()
        {
            // Failures are only logged; there is no callback, so callers are not told whether the
            // profile was refreshed.
            @Override
            public void onFailed(RestfulError error)
            {
                DebugLog.logError(TAG, "updateLatestAccountProfile: getProfile.onFailed()");
                if (error != null)
                {
                    DebugLog.logError(TAG, "updateLatestAccountProfile: getProfile.onFailed(), error.code = " + error.getErrorCode());
                }
            }

            @Override
            public void onSucceeded(Profile userProfile)
            {
                DebugLog.logDebug(TAG, "updateLatestAccountProfile: getProfile.onSucceeded()");
                if (userProfile == null)
                {
                    DebugLog.logError(TAG, "updateLatestAccountProfile: getProfile.onSucceeded, userProfile should not be null");
                    return;
                }
                SharedPrefManager.getInstance().saveUserProfile(userProfile);
            }
        });
    }

    /**
     * Builds a JSON array from the add and delete operations, signs its bytes with the active key,
     * and uploads the array with the hex-encoded DER signature. Steps: serialize, SHA-256 digest,
     * ECDSA sign through the ECCryptoProvider, DER conversion, hex encoding, server call. Each
     * failing step reports one onFailed and stops; on success the license expiry is updated and
     * valleTro screen settings are cleared before onSucceeded.
     */
    public void updateR2UserKeysToServer(AuthOP addAuthOP, AuthOP deleteAuthOP
            , final OnRubyCloudCallback callback)
    {
        DebugLog.logDebug(TAG, "updateR2UserKeysToServer()");
        // Order in the array is fixed: the add operation, if any, comes first, then the delete
        // operation; for example, both present gives "[{add…},{delete…}]".
        JsonArray jsonArray = new JsonArray();
        if (addAuthOP != null)
        {
            DebugLog.logDebug(TAG, "updateR2UserKeysToServer: addAuthOP");
            try
            {
                String addAuthOPJson = new Gson().toJson(addAuthOP);
                JsonObject jsonObject = new JsonParser().parse(addAuthOPJson).getAsJsonObject();
                jsonArray.add(jsonObject);
            }
            catch (Exception e)
            {
                DebugLog.logError(TAG, "updateR2UserKeysToServer: addAuthOP, exception, " + e.toString());
                callback.onFailed(new RestfulError("updateR2UserKeysToServer: addAuthOP, exception"));
                return;
            }
        }
        if (deleteAuthOP != null)
        {
            DebugLog.logDebug(TAG, "updateR2UserKeysToServer: deleteAuthOP");
            try
            {
                String deleteAuthOPJson = new Gson().toJson(deleteAuthOP);
                JsonObject jsonObject = new JsonParser().parse(deleteAuthOPJson).getAsJsonObject();
                jsonArray.add(jsonObject);
            }
            catch (Exception e)
            {
                DebugLog.logError(TAG, "updateR2UserKeysToServer: deleteAuthOP, exception, " + e.toString());
                callback.onFailed(new RestfulError("updateR2UserKeysToServer: deleteAuthOP, exception"));
                return;
            }
        }
        // With both operations null there is nothing to sign, so the request fails before touching
        // the key.
        if (jsonArray.size() == 0)
        {
            DebugLog.logError(TAG, "updateR2UserKeysToServer: AuthOP Array should not be empty");
            callback.onFailed(new RestfulError("updateR2UserKeysToServer: AuthOP Array should not be empty"));
            return;
        }

        // This exact string is both signed and sent, so the signature covers exactly the bytes the
        // server receives.
        final String jsonArrayContentString = jsonArray.toString();
        DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: jsonArrayContentString = " + jsonArrayContentString);

        // The bundle carries both the raw bytes and their SHA-256 digest under the keys the
        // provider reads for an ECDSA sign request.
        byte[] plainData = jsonArrayContentString.getBytes();
        Bundle extra = new Bundle();
        extra.putByteArray("DATA_SIGN_PLAN_DATA", plainData);
        try
        {
            // SHA-256 is a standard JCA algorithm, so the catch handles the unusual case of it
            // being unavailable.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(plainData);
            extra.putByteArray("DATA_SIGN_DIGEST_DATA", digest.digest());
        }
        catch (Exception e)
        {
            DebugLog.logError(TAG, "updateR2UserKeysToServer: digest exception, " + e.toString());
            callback.onFailed(new RestfulError("updateR2UserKeysToServer: digest exception"));
            return;
        }
        // Signing needs the currently active key; without one the update fails immediately.
        KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (keyProxy == null)
        {
            DebugLog.logError(TAG, "updateR2UserKeysToServer: activeKeyProxy should not be null");
            callback.onFailed(new RestfulError("updateR2UserKeysToServer: activeKeyProxy should not be null"));
            return;
        }
        ECCryptoProvider eccryptoProvider = keyProxy.getECCryptoProvider();
        if (eccryptoProvider == null)
        {
            DebugLog.logError(TAG, "updateR2UserKeysToServer: eccryptoProvider should not be null");
            callback.onFailed(new RestfulError("updateR2UserKeysToServer: eccryptoProvider should not be null"));
            return;
        }
        // The sign request is asynchronous; only onECDSASignatureReady continues the flow, while
        // the other three callbacks below just log.
        eccryptoProvider.processCryptoData("TAG_ECDSA_SIGN", extra, new ECCryptoCallback()
        {
            @Override
            public void onECDHSharedSecretReady(int status, byte[] sharedSecretData, byte[] extra)
            {
                DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onECDHSharedSecretReady()");
            }

            @Override
            public void onECDSASignatureReady(int status, byte[] signature)
            {
                DebugLog.logDebug(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady()");
                // A non-zero status is treated as a signing failure and stops the upload.
                if (status != 0)
                {
                    DebugLog.logErrorFormat(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature fail, status = %d", status);
                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature fail"));
                    return;
                }
                if (signature == null)
                {
                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature should not be nul");
                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, signature should not be nul"));
                    return;
                }
                // The raw signature from the provider is converted to DER before encoding; a null
                // result ends the request with a failure.
                byte[] derFormatSignature = Signature.convertToDER(signature);
                if (derFormatSignature == null)
                {
                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, convertToDER failed");
                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, convertToDER failed"));
                    return;
                }

                // The DER bytes become a hex string, which is what the server receives as the
                // challenge response.
                String challengeResponse = DataUtil.bytesToHexString(derFormatSignature);
                if (TextUtils.isEmpty(challengeResponse))
                {
                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, challengeResponse should not be empty");
                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, challengeResponse should not be empty"));
                    return;
                }
                DebugLog.logDebugFormatIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, challengeResponse = %s",
                        challengeResponse);

                // Sends the original JSON string and its signature; this callback chain is what
                // finally completes the caller's request.
                RubyCloudApi.getInstance().updateUserKeys(jsonArrayContentString, challengeResponse,
                        new Callback.DefaultCallback<UpdateUserKeysResponse>()
                        {
                            @Override
                            public void onFailed(RestfulError error)
                            {
                                DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, RubyCloudApi updateUserKeys onFailed");
                                callback.onFailed(error);
                            }

                            @Override
                            public void onSucceeded(UpdateUserKeysResponse res)
                            {
                                DebugLog.logDebug(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, RubyCloudApi updateUserKeys onSucceeded");
                                if (res == null)
                                {
                                    DebugLog.logError(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, res should not be null");
                                    callback.onFailed(new RestfulError("updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, res should not be null"));
                                    return;
                                }
                                // The new license expiry is stored only when an expiry record
                                // already exists; otherwise it is just logged and the update still
                                // counts as successful.
                                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                                if (expiredTimeInfo != null)
                                {
                                    expiredTimeInfo.setExpireTime(res.licenseExpiry);
                                    SharedPrefManager.getInstance().saveAccountExpiredDate(expiredTimeInfo);
                                }
                                else
                                {
                                    DebugLog.logWarn(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSASignatureReady, ExpiredTimeInfo should not null");
                                }
                                // valleTro screen configurations are cleared on every successful
                                // update, before the caller is told.
                                SharedPrefManager.getInstance().clearValleTroScreenAllConfigurations();
                                callback.onSucceeded();
                            }
                        });
            }

            @Override
            public void onECDSAVerify(int status, boolean verifyed)
            {
                DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onECDSAVerify()");
            }

            @Override
            public void onPublicKeyReady(int status, byte[] publicKeyData)
            {
                DebugLog.logDebugIfEnabled(TAG, "updateR2UserKeysToServer: processCryptoData.onPublicKeyReady()");
            }
        });
    }

    /**
     * Serializes a single append-key-server-key operation to JSON, signs it with the active
     * account key in DER format via KeyAttacher, and sends the JSON with the signature string to
     * the server. Failure of any step reaches the callback once as onFailed.
     */
    public void updateUserKeyServerKey(AuthOpAppendKeyServerKey appendKeyServerKeyAuthOP
            , final OnRubyCloudCallback callback)
    {
        DebugLog.logDebug(TAG, "updateUserKeyServerKey()");
        // Kept final because the same serialized text must be sent later, inside the signing
        // callback, exactly as it was signed.
        final String content = new Gson().toJson(appendKeyServerKeyAuthOP);
        DebugLog.logDebugIfEnabled(TAG, "updateUserKeyServerKey: content = " + content);
        Context context = ApplicationContextHelper.getInstance().getContext();
        KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyProxy == null)
        {
            DebugLog.logError(TAG, "updateUserKeyServerKey: activeKeyProxy should not be null");
            callback.onFailed(new RestfulError("updateUserKeyServerKey: activeKeyProxy should not be null"));
            return;
        }
        DebugLog.logDebug(TAG, "updateUserKeyServerKey: signByAccountKey");
        // Signing runs asynchronously; the server request is made only from onSucceeded, so no
        // upload happens if signing fails.
        KeyAttacher.signByAccountKey(
                context,
                activeKeyProxy,
                content,
                KeyProxy.SignatureFormat.DER_FORMAT,
                new KeyAttacher.SignCallback()
                {
                    public void onStart()
                    {
                        DebugLog.logDebug(TAG, "updateUserKeyServerKey: signByAccountKey.onStart");
                    }

                    @Override
                    public void onSucceeded(String strSignedSignature)
                    {
                        DebugLog.logDebug(TAG, "updateUserKeyServerKey: signByAccountKey.onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "updateUserKeyServerKey: signByAccountKey.onSucceeded, strSignedSignature = " + strSignedSignature);
                        // The content passed here is the same string that was signed, paired with
                        // the signature KeyAttacher produced.
                        RubyCloudApi.getInstance().appendKeyServerKey(content, strSignedSignature, new Callback.DefaultCallback<Status>()
                        {
                            @Override
                            public void onFailed(RestfulError error)
                            {
                                DebugLog.logError(TAG, "updateUserKeyServerKey: appendKeyServerKey.onFailed()");
                                callback.onFailed(error);
                            }

                            @Override
                            public void onSucceeded(Status status)
                            {
                                DebugLog.logDebug(TAG, "updateUserKeyServerKey: appendKeyServerKey.onSucceeded()");
                                callback.onSucceeded();
                            }
                        });
                    }

                    @Override
                    public void onFailed(int result)
                    {
                        DebugLog.logError(TAG, "updateUserKeyServerKey: signByAccountKey.onFailed");
                        // Only a generic error reaches the caller; the numeric result code from
                        // KeyAttacher is not passed on.
                        callback.onFailed(new RestfulError("updateUserKeyServerKey: signByAccountKey fail"));
                    }
                });
    }

    /**
     * Handles an incoming 2FA approval message, skipping a repeat of an auth id that was just
     * seen, and passes the message to Ruby2faManager.
     */
    public void onReceiveExtMessageRuby2faApproveRequest(Voip2faMessage v2mbody)
    {
        DebugLog.logInfo(TAG, "onReceiveExtMessageRuby2faApproveRequest(): Voip2faMessage, 2FA+");

        String authId = v2mbody.getAuthId();
        if (authId != null)
        {
            // The second arrival of an auth id is dropped and also removes the id, so a third
            // arrival is processed again: first put, second removed and ignored, third put and
            // forwarded.
            if (authRequests.containsKey(authId))
            {
                DebugLog.logDebug(TAG, "onReceiveExtMessageRuby2faApproveRequest, duplicated");
                authRequests.remove(authId);
                return;
            }
            else
            {
                authRequests.put(authId, authId);
            }
        }

        // Messages without an auth id bypass the duplicate check and are always forwarded.
        Ruby2faManager.getInstance(mContext).onReceiveRuby2faRequest(v2mbody);
    }
}
