/*
 * Handles two-factor sign-in prompts. It takes incoming requests, either a Voip2faMessage turned
 * into a ConfirmResponse or an ApproveRequest, and shows a notification for each. Tapping an
 * action on that notification sends a broadcast back to the private receiver that init()
 * registers. The receiver then answers the cloud through RubyCloudApi.secondAuthResponse, signing
 * with the account key of the active KeyProxy. When the key client is not logged in, the entry
 * points first call autoLogin and carry on in its callback; if that login fails, they send a
 * CARD_DISCONNECT reply instead. An inner AutoApproveManager keeps a session id per ikey with a
 * sliding expiry, so a repeat ApproveRequest that carries a live session is approved with no user
 * tap.
 */
package bramevio.trueme.model;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import bramevio.trueme.cloud.ruby.Authenication.ApproveRequest;
import bramevio.trueme.cloud.ruby.Authenication.ConfirmResponse;
import bramevio.trueme.cloud.ruby.Authenication.Util;
import bramevio.trueme.cloud.ruby.Authenication.Voip2faMessage;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.NFCWebUser2FAPayLoadInfo;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfo;
import bramevio.trueme.model.models.R2Drop2faPayLoadInfo;
import bramevio.trueme.service.NotificationService;
import bramevio.trueme.ui.main.Account2faActivity;
import bramevio.trueme.ui.main.LandingPageActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.security.impl.SimpleECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.NotificationIdHelper;

import app.notification.NotificationHelper;

import app.keyclient.KeyClientLoginHelper;
import app.keyclient.KeyServerManager;

import crypto.FileCryptoManager;

import broadcast.LocalBroadcastHelper;

import keyproxy.KeyProxy;

import callback.EncryptCallback3;

import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through either getInstance overload. The instance keeps only the application
 * context, because the constructor calls getApplicationContext on whatever context it is given.
 */
public class Ruby2faManager {

    private static final String TAG = DebugLog.getTagPrefix() + "Ruby2faManager";
    /**
     * Kinds passed as the type argument to the show and error methods. TYPE_NEED_PIN_CODE is not
     * passed in by callers here; the two request-notification builders switch to it on their own
     * when the PIN state reads 1, and it then overrides whatever type was asked for.
     */
    private static final int TYPE_CONFIRM_START = 0x01;
    private static final int TYPE_DENY_START = 0x02;
    private static final int TYPE_AUTO_CONFIRM = 0x03;
    private static final int TYPE_KEY_NOT_CONNECTED = 0x04;
    private static final int TYPE_NEED_PIN_CODE = 0x05;
    private static final int TYPE_ACCOUNT_EXPIRED = 0x06;

    /**
     * Created on the first getInstance call and never replaced afterwards.
     */
    private static Ruby2faManager sInstance = null;

    private Context mContext;
    /**
     * Seed for getNotificationId, which is used only for deny notifications. Confirm notifications
     * use string hash codes as their ids instead.
     */
    private int mNotificationId = 1501;
    /**
     * Replaced in the constructor by the manager that NotificationHelper.setHighPriorityR2Channel
     * returns, so every notify and cancel call goes through that one.
     */
    private NotificationManager mNotificationManager;
    /**
     * Set by init() and cleared by deinit(), so the receiver is registered at most once and
     * unregistered only after a registration.
     */
    private boolean mbRegisterReceiver = false;
    /**
     * Built in the constructor as an inner instance, because it reads mContext to load the session
     * expiry.
     */
    private AutoApproveManager mAutoApproveMgr = null;

    /**
     * Runs after a landing-page approval has been sent, and does something only for the "R2Drop
     * Login" service. It compares the room id in the request payload with the room id stored
     * locally. When they match, it asks for the room's status and broadcasts finish_r2_drop_start
     * for an accepted status; every other outcome broadcasts finish_r2_drop_finish. This runs
     * straight after dispatch and does not wait for the cloud reply to the approval.
     */
    private void approveLandingPageR2Drop(ConfirmResponse confirmResponse, final Context context) {

        if (isVoipMessageServiceName(confirmResponse, "R2Drop Login")) {

            String payload = confirmResponse.voip2faMessage.getRequestSignPayload();
            R2Drop2faPayLoadInfo r2Drop2faPayLoadInfo = new R2Drop2faPayLoadInfo(payload);
            String payload_roomID =  r2Drop2faPayLoadInfo.mRoomID;
            String loadR2DropRoomID = SharedPrefManager.getInstance().loadR2DropRoomID();

            // A missing id on either side counts as a mismatch, so the R2Drop flow is ended rather
            // than checked.
            if (TextUtils.isEmpty(loadR2DropRoomID) || TextUtils.isEmpty(payload_roomID)) {
                DebugLog.logError(TAG, "approveLandingPageR2Drop: loadR2DropRoomID/payload_roomID is empty ");
                Intent intent = new Intent("finish_r2_drop_finish");
                context.sendBroadcast(intent);
                return;
            }

            // Room ids are compared without regard to case, so "AB12" and "ab12" match.
            if (loadR2DropRoomID.equalsIgnoreCase(payload_roomID)) {

                // The status check is asynchronous, so each broadcast is sent from this callback,
                // not from the enclosing method.
                R2DropManager.getInstance().getR2DropChatRoomStatus(payload_roomID, new Callback.DefaultCallback<Object>() {
                    @Override
                    public void onFailed(RestfulError re) {
                        Intent intent = new Intent("finish_r2_drop_finish");
                        context.sendBroadcast(intent);
                        if (re != null) {
                            DebugLog.logError(TAG, "getR2DropChatRoomStatus, error= " + re.getMessage());
                        }
                    }

                    @Override
                    public void onSucceeded(Object obj) {
                        try {
                            JSONObject jsonObject = null;
                            jsonObject = new JSONObject(obj.toString());
                            // optInt gives 0 when "status" is absent, and 0 is in the accepted
                            // set, so a reply with no status field starts the flow. For example,
                            // status 6 broadcasts start, while status 4 or 5 broadcasts finish.
                            int status = jsonObject.optInt("status");
                            DebugLog.logDebug(TAG, "getR2DropChatRoomStatus: status = " + status);
                            if (status != 0 && status != 1 && status != 2 && status != 3 && status != 6) {
                                Intent intent = new Intent("finish_r2_drop_finish");
                                context.sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent("finish_r2_drop_start");
                                context.sendBroadcast(intent);
                            }
                        } catch (JSONException je) {
                            DebugLog.logError(TAG, "getR2DropChatRoomStatus: JSONException= " + je);
                            Intent intent = new Intent("finish_r2_drop_finish");
                            context.sendBroadcast(intent);
                        }
                    }
                });
            } else {
                DebugLog.logError(TAG, "approveLandingPageR2Drop: payload_roomID != loadR2DropRoomID");
                Intent intent = new Intent("finish_r2_drop_finish");
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Hex-decodes the given key, puts it in a Bundle under DATA_PUBLIC_KEY, and hands it to the
     * active key server's EC crypto provider with TAG_ECIES_DECRYPT. The result comes only through
     * the callback; the caller reads the shared secret in onECDHSharedSecretReady.
     */
    private void deriveAccountKeyShareSecret(final String cardPublicKey, ECCryptoCallback callback) {
        Context appContext = ApplicationContextHelper.getInstance().getContext();
        Bundle extra = new Bundle();

        extra.putByteArray("DATA_PUBLIC_KEY", DataUtil.hexStringToBytes(cardPublicKey));
        KeyServerManager.getActiveKeyServerProxy(appContext).getECCryptoProvider()
                .processCryptoData("TAG_ECIES_DECRYPT", extra, callback);
    }

    /**
     * Creates the instance on the first call using the given context; later calls ignore the
     * argument. A null context on the first call makes the constructor throw.
     */
    public static Ruby2faManager getInstance(final Context context) {
        if (sInstance == null) {
            synchronized (Ruby2faManager.class) {
                sInstance = new Ruby2faManager(context);
            }
        }
        return sInstance;
    }

    /**
     * -1 is the default notificationId that the receiver reads when the intent has no such extra,
     * so a missing id cancels nothing.
     */
    private void hideReceiveConfirmNotification(int notificationId) {
        if (notificationId == -1) {
            return;
        }
        DebugLog.logDebugFormat(TAG, "hideReceiveConfirmNotification(): notificationId = %d", notificationId);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Does the same as hideReceiveConfirmNotification; only the log line differs. Deny
     * notification ids come from getNotificationId.
     */
    private void hideReceiveDenyNotification(int notificationId) {
        if (notificationId == -1) {
            return;
        }
        DebugLog.logDebugFormat(TAG, "hideReceiveDenyNotification(): notificationId = %d", notificationId);
        mNotificationManager.cancel(notificationId);
    }

    /**
     * Shows the prompt with TYPE_CONFIRM_START. show2faRequestNotification may still turn it into
     * the PIN-unlock variant.
     */
    private void onReceiveRuby2faRequestInternal(ConfirmResponse confirmResponse) {

        if (confirmResponse == null) {
            DebugLog.logWarn(TAG, "onReceiveRuby2faRequestInternal: confirmResponse is null");
            return;
        }
        show2faRequestNotification(confirmResponse, TYPE_CONFIRM_START);

    }

    /**
     * Answers an ApproveRequest. It signs "challenge:YES" or "challenge:NO" with the account key
     * in DER format and posts the packet under approveReq.authId. It returns true once signing has
     * been started, not when the cloud accepts. It returns false, with nothing sent, when there is
     * no active proxy or no public key for the activated device. It returns false after sending a
     * CARD_DISCONNECT reply when the key client is logged out or the challenge is null.
     */
    private boolean receiveApproveReply(String ruby2faType, ApproveRequest approveReq, boolean agree) {
        DebugLog.logDebug(TAG, "receiveApproveReply()");
        DebugLog.logDebugFormatIfEnabled(TAG,
                "receiveApproveReply: ruby_2fa_type ＝%s, agree = %b, approveReq =%s",
                ruby2faType, agree, approveReq);

        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logDebug(TAG, "receiveApproveReply: KeyClient is login");
            Bundle HashData = new Bundle();
            HashData.putByteArray("DATA_SIGN_PLAN_DATA", approveReq.otp.getBytes());

            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(approveReq.otp.getBytes());
                HashData.putByteArray("DATA_SIGN_DIGEST_DATA", md.digest());
            } catch (Exception e) {
                DebugLog.logError(TAG, "receiveApproveReply: exception: " + e.toString());
            }

            String strDisplay = "";
            // The activated key device must have a non-empty userKey. Otherwise the method falls
            // through to the "Can't get user public key" exit without answering the cloud.
            KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance(mContext).getActivatedKeyDevice();
            if (activatedKeyDeviceItem != null) {
                String strPublicKey = activatedKeyDeviceItem.userKey;

                if (strPublicKey != null && !strPublicKey.isEmpty()) {
                    // build signature message
                    final ConfirmResponse confirmResponse = new ConfirmResponse(approveReq, activatedKeyDeviceItem.userKey);
                    confirmResponse.agree = agree;
                    // A rejection drops the stored auto-approve session for this ikey and sends an
                    // empty session. A later request that still carries the old session id then
                    // fails verify() and is shown to the user again.
                    if (!agree) {
                        mAutoApproveMgr.resetSession(approveReq.ikey);
                        confirmResponse.session = "";
                    }

                    strDisplay = agree ? "YES" : "NO";
                    // With no challenge there is nothing to sign, so the cloud gets a
                    // CARD_DISCONNECT reply and the user is told the key is not connected.
                    if (confirmResponse.getChallenge() == null) {
                        DebugLog.logError(TAG, "receiveApproveReply: response.getChallenge is null");
                        response2faError(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
                        showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
                        return false;
                    }
                    // strDisplay is always "YES" or "NO" here, so the suffix branch is taken. For
                    // example, challenge "abc" with agree true is signed as "abc:YES".
                    confirmResponse.setMessage(TextUtils.isEmpty(strDisplay)
                            ? confirmResponse.getChallenge()
                            : confirmResponse.getChallenge() + ":" + strDisplay);

                    // sign with accountKey key
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
                    if (activeKeyProxy == null) {
                        DebugLog.logError(TAG, "receiveApproveReply: activeKeyProxy should not be null");
                        return false;
                    }
                    DebugLog.logDebug(TAG, "receiveApproveReply: signByAccountKey");
                    // Signing reports back through the callback. On success, the signature becomes
                    // signedOtp and the confirm packet is posted; the cloud result is only logged.
                    KeyAttacher.signByAccountKey(context, activeKeyProxy, confirmResponse.getMessage(), KeyProxy.SignatureFormat.DER_FORMAT, new KeyAttacher.SignCallback() {
                        public void onStart() {
                        }

                        @Override
                        public void onSucceeded(final String strSignedSignature) {
                            DebugLog.logDebug(TAG, "signature returned =" + strSignedSignature);
                            confirmResponse.signedOtp = strSignedSignature;

                            String resp = Util.buildConfirmPacket(confirmResponse);
                            RubyCloudApi.getInstance().secondAuthResponse(approveReq.authId, resp, new Callback.SecondAuthResponseCallback() {
                                @Override
                                public void onFailed(RestfulError re) {
                                    DebugLog.logError(TAG, "SecondAuthResponse: onFailed()");
                                }

                                @Override
                                public void onSucceeded(Status status) {
                                    DebugLog.logInfoFormat(TAG, "SecondAuthResponse: onSucceeded(): status = %d, message = %s",
                                            status.status, status.message);
                                }
                            });
                        }

                        @Override
                        public void onFailed(int errorCode) {
                            DebugLog.logError(TAG, "signature sign failed");
                            response2faError(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
                        }
                    });
                    // True means signing was started; the reply itself is sent later, from
                    // onSucceeded or onFailed.
                    return true;
                }
            }

            DebugLog.logError(TAG, "receiveApproveReply: Can't get user public key");
            return false;
        } else {
            // Logged out: the cloud gets an error reply and the user gets a key-not-connected
            // notice for the same request type.
            response2faError(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
            showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
            return false;
        }
    }

    /**
     * Refuses an ApproveRequest with an error code and no signature. TYPE_ACCOUNT_EXPIRED maps to
     * ACCOUNT_LICENSE_EXPIRED and every other type maps to CARD_DISCONNECT. The packet has an
     * empty public key and signature and is posted under approveReq.authId. The cloud result is
     * only logged.
     */
    private void response2faError(final String ruby2faType, final ApproveRequest approveReq, int type) {

        DebugLog.logDebug(TAG, "response2faError()");
        DebugLog.logDebugFormatIfEnabled(TAG,
                "ruby_2fa_type ＝%s, approveReq =%s",
                ruby2faType, approveReq);

        final ConfirmResponse confirmResponse = new ConfirmResponse(approveReq, "");
        confirmResponse.agree = false;
        confirmResponse.error = (type == TYPE_ACCOUNT_EXPIRED) ? "ACCOUNT_LICENSE_EXPIRED" : "CARD_DISCONNECT";
        confirmResponse.signedOtp = "";

        String resp = Util.buildConfirmPacket(confirmResponse);
        RubyCloudApi.getInstance().secondAuthResponse(approveReq.authId, resp, new Callback.SecondAuthResponseCallback() {
            @Override
            public void onFailed(RestfulError re) {
                DebugLog.logError(TAG, "SecondAuthResponse: onFailed()");
            }

            @Override
            public void onSucceeded(Status status) {
                DebugLog.logInfoFormat(TAG, "SecondAuthResponse: onSucceeded(): status = %d, message = %s",
                        status.status, status.message);
            }
        });
    }

    /**
     * Used by the landing-page approve and reject actions. Unlike
     * signByAccountKeyAndResponse2faRequest, it does not sign here; it sets agree and picks a
     * sender by service name, ignoring case. "R2Drop Login" and "Ninja Web User Login" have their
     * own senders, and every other name uses the generic one. It returns true once a sender has
     * been called. When the key client is logged out, it replies CARD_DISCONNECT and shows a
     * key-not-connected notice.
     */
    private boolean response2faRequest(ConfirmResponse confirmResponse, boolean agree) {

        String serviceName = confirmResponse.getServiceName();

        DebugLog.logDebug(TAG, "response2faRequest()");
        DebugLog.logDebugFormatIfEnabled(TAG,
                "serviceName ＝%s, agree = %b,",
                serviceName, agree);

        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logInfoIfEnabled(TAG, "KeyClient is login");

            KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (activeKeyProxy == null) {
                DebugLog.logError(TAG, "signMessageByAccountKey: activeKeyProxy should not be null");
                return false;
            }
            KeyDeviceItem activatedKeyDeviceItem = KeyDeviceManager.getInstance(mContext).getActivatedKeyDevice();
            if (activatedKeyDeviceItem != null) {
                String strPublicKey = activatedKeyDeviceItem.userKey;

                if (strPublicKey != null && !strPublicKey.isEmpty()) {

                    confirmResponse.agree = agree;
                    if (serviceName.equalsIgnoreCase("R2Drop Login")) {
                        sendR2DropSecondAuthResponse(confirmResponse);
                    } else if (serviceName.equalsIgnoreCase("Ninja Web User Login")) {
                        sendNFCSecondAuthResponse(confirmResponse);
                    } else {
                        sendSecondAuthResponse(confirmResponse);
                    }
                    return true;
                }
            }

            DebugLog.logError(TAG, "Can't get user public key");
            return false;
        } else {
            response2faError(confirmResponse, TYPE_KEY_NOT_CONNECTED);
            show2faRequestNotification(confirmResponse, TYPE_KEY_NOT_CONNECTED);
            return false;
        }
    }

    /**
     * Builds the reply for a web-user login. It loads the stored 2FA payload and room info, and
     * sets the room's participant alias from the payload. It then encrypts the room JSON for two
     * recipients: this user and the web requester. The encrypted text goes into
     * responseSign.ninjaPayload before the reply is posted. Every outcome is reported as a
     * broadcast: nfc_invite_web_user_finish on a successful post, and nfc_invite_web_user_error on
     * an encryption, JSON or post failure. With no stored sign-up contact, it only logs and
     * nothing is broadcast.
     */
    private void sendNFCSecondAuthResponse(final ConfirmResponse confirmResponse) {
        String strNFCPayLoad2FA = SharedPrefManager.getInstance().load2faPayLoad();
        DebugLog.logDebug(TAG, "sendNFCSecondAuthResponse(), nfcWebUser2FAPayLoadInfo = " + strNFCPayLoad2FA);
        final NFCWebUser2FAPayLoadInfo nfcWebUser2FAPayLoadInfo = new NFCWebUser2FAPayLoadInfo(strNFCPayLoad2FA);

        final ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self != null) {

            Gson gson = new Gson();
            // The room info comes from the JSON that was stored earlier, and is read back with
            // Gson into the same model class.
            final NoSolveZaVoiceRoomInfo noSolveZaVoiceRoomInfo = gson.fromJson(SharedPrefManager.getInstance().loadNFCRoomInfo(), NoSolveZaVoiceRoomInfo.class);
            noSolveZaVoiceRoomInfo.participantUserRoleAliasName = nfcWebUser2FAPayLoadInfo.mMyAliasName;

            // The two lists are index-aligned: entry i of uids goes with entry i of publicKeys. So
            // the order of adds below pairs each uid with its own key.
            List<String> uids = new ArrayList<>();
            List<byte[]> publicKeys = new ArrayList<>();

            String strNoSolveZaVoiceRoomInfo = gson.toJson(noSolveZaVoiceRoomInfo);
            DebugLog.logDebug(TAG, "sendNFCSecondAuthResponse: NFC RoomInfo = " + strNoSolveZaVoiceRoomInfo);

            uids.add(self.getUid());
            publicKeys.add(DataUtil.hexStringToBytes(self.getPublicKey()));

            // The requester is identified by the payload's request id and gets the web public key
            // from the same payload.
            uids.add(nfcWebUser2FAPayLoadInfo.mReqID);
            publicKeys.add(DataUtil.hexStringToBytes(nfcWebUser2FAPayLoadInfo.mWebPublicKey));

            EncryptCallback3 callback = new EncryptCallback3() {
                @Override
                public void onTextEncrypted(String encryptedText, String encryptedAes, String aesIvSpec, String secretIvSpec) {
                    DebugLog.logInfoIfEnabled(TAG, "sendNFCSecondAuthResponse: onTextEncrypted()");
                    try {
                        JSONObject jsonResp = new JSONObject();
                        jsonResp.put("cmd", "ext_no_free_coffee_invitation");
                        jsonResp.put("text", encryptedText);
                        jsonResp.put("from", self.getSipAccount());
                        jsonResp.put("noSolveZaTransactionId", noSolveZaVoiceRoomInfo.transaction);
                        // Each send gets a fresh random messageId, so two replies are never given
                        // the same id.
                        jsonResp.put("messageId", UUID.randomUUID().toString());
                        confirmResponse.responseSign.ninjaPayload = jsonResp.toString();
                        // The timestamp is set just before posting, after the slower encryption
                        // step has finished.
                        confirmResponse.setTimeStamp();

                        DebugLog.logDebug(TAG, "sendNFCSecondAuthResponse: confirmResponse = " + gson.toJson(confirmResponse));

                        RubyCloudApi.getInstance().secondAuthResponse(confirmResponse, new Callback.SecondAuthResponseCallback() {
                            @Override
                            public void onFailed(RestfulError re) {
                                DebugLog.logError(TAG, "sendNFCSecondAuthResponse: SecondAuthResponse, onFailed() = " + re.getMessage());
                                ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("nfc_invite_web_user_error"));
                            }

                            @Override
                            public void onSucceeded(Status status) {
                                DebugLog.logInfoFormat(TAG, "sendNFCSecondAuthResponse: SecondAuthResponse, onSucceeded(): status = %d, message = %s",
                                        status.status, status.message);
                                ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("nfc_invite_web_user_finish"));
                            }
                        });
                    } catch (Exception e) {
                        DebugLog.logError(TAG, "sendNFCSecondAuthResponse: exception");
                        e.printStackTrace();
                        ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("nfc_invite_web_user_error"));
                    }
                }

                // Encryption failures never reach the cloud; only the error broadcast is sent.
                @Override
                public void onFailed(final int error, final String errorMsg) {
                    DebugLog.logWarn(TAG, "sendNFCSecondAuthResponse: onFailed, error = " + error + ", reason = " + errorMsg);
                    ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("nfc_invite_web_user_error"));
                }
            };

            FileCryptoManager.getInstance().encryptTextWithKeys(strNoSolveZaVoiceRoomInfo, uids, publicKeys, callback);
        } else {
            Log.w(TAG, "NPE handle");
        }
    }

    /**
     * Stamps the time and posts the R2Drop reply. On failure, it clears the stored 2FA payload and
     * broadcasts finish_r2_drop_finish; on success it only logs, because approveLandingPageR2Drop
     * decides whether the flow starts. An exception thrown while posting is caught and logged,
     * with no broadcast.
     */
    private void sendR2DropSecondAuthResponse(final ConfirmResponse confirmResponse) {

        DebugLog.logDebug(TAG, "sendR2DropSecondAuthResponse()");
        try {
            confirmResponse.setTimeStamp();
            RubyCloudApi.getInstance().secondAuthResponse(confirmResponse, new Callback.SecondAuthResponseCallback() {
                @Override
                public void onFailed(RestfulError re) {
                    DebugLog.logError(TAG, "SecondAuthResponse: onFailed() = " + re.getMessage());
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    SharedPrefManager.getInstance().clear2faPayLoad();
                    context.sendBroadcast(new Intent("finish_r2_drop_finish"));
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logInfoFormat(TAG, "SecondAuthResponse: onSucceeded(): status = %d, message = %s",
                            status.status, status.message);
                }
            });
        } catch (Exception e) {
            DebugLog.logError(TAG, "sendR2DropSecondAuthResponse: exception");
            e.printStackTrace();
        }
    }

    /**
     * Generic reply path, used both by the landing page and by signed notification replies. It
     * stamps the time and posts. On success it broadcasts "premium_head"; on failure it only logs.
     */
    private void sendSecondAuthResponse(final ConfirmResponse confirmResponse) {

        DebugLog.logDebug(TAG, "sendSecondAuthResponse()");
        try {
            confirmResponse.setTimeStamp();
            RubyCloudApi.getInstance().secondAuthResponse(confirmResponse, new Callback.SecondAuthResponseCallback() {
                @Override
                public void onFailed(RestfulError re) {
                    DebugLog.logError(TAG, "SecondAuthResponse: onFailed() = " + re.getMessage());
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logInfoFormat(TAG, "SecondAuthResponse: onSucceeded(): status = %d, message = %s",
                            status.status, status.message);
                    ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("premium_head"));

                }
            });
        } catch (Exception e) {
            DebugLog.logError(TAG, "sendSecondAuthResponse: exception");
            e.printStackTrace();
        }
    }

    /**
     * Posts or replaces the notification for a ConfirmResponse. The id is the hash code of the
     * service name, so a second request for the same service replaces the first, and the receiver
     * later cancels by that same id. The builder gets the expired flag only for
     * TYPE_ACCOUNT_EXPIRED. If notifications are disabled for the app, the notification is dropped
     * with only a log line and the request is not answered.
     */
    private void show2faRequestNotification(ConfirmResponse confirmResponse, int type) {

        String serviceName = confirmResponse.getServiceName();
        String serviceType = confirmResponse.getServiceNameString();
        int notificationId = serviceName.hashCode();
        DebugLog.logDebugFormat(TAG, "show2faRequestNotification(): notificationId = %d, serviceName = %s, type = %d", notificationId, serviceName, type);

        NotificationCompat.Builder builder = null;
        if (type == TYPE_ACCOUNT_EXPIRED) {
            builder = NotificationHelper.buildTwoFactorNotification(mContext, serviceType, true);
        } else {
            builder = NotificationHelper.buildTwoFactorNotification(mContext, serviceType, false);
        }

        // A state of 1 forces the PIN-unlock layout, whatever type the caller asked for, including
        // TYPE_KEY_NOT_CONNECTED.
        int pinCodeState = PinCodeManager.getInstance(mContext).getPingCodeState();
        if (pinCodeState == 1) {
            type = TYPE_NEED_PIN_CODE;
        }

        switch (type) {
            case TYPE_ACCOUNT_EXPIRED:
                NotificationHelper.setServiceLaunchIntent(mContext, builder, notificationId);
                NotificationHelper.addConfirmRejectAction(mContext, builder, confirmResponse);
                break;
            case TYPE_KEY_NOT_CONNECTED:
                NotificationHelper.setServiceLaunchIntent(mContext, builder, notificationId);
                NotificationHelper.addConfirmRejectAction(mContext, builder, confirmResponse);
                break;
            case TYPE_NEED_PIN_CODE:
                NotificationHelper.setConfirm2faContentIntent(mContext, builder, confirmResponse);
                NotificationHelper.addLandingPageUnlockAction(mContext, builder, confirmResponse);
                NotificationHelper.addConfirmRejectAction(mContext, builder, confirmResponse);
                break;
            // A plain request gets only a content intent and no action buttons, so the user has to
            // open the confirm screen to answer.
            case TYPE_CONFIRM_START:
                NotificationHelper.setConfirm2faContentIntent(mContext, builder, confirmResponse);
                break;
            default:
                break;
        }

        // Issue the notification
        if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            mNotificationManager.notify(notificationId, builder.build());
        } else {
            DebugLog.logError(TAG, "show2faRequestNotification, notification being disabled");
        }
    }

    /**
     * Same scheme as show2faRequestNotification, but for ApproveRequest prompts, with the hash
     * code of ruby2faType as the id. Requests of the same type therefore replace each other. When
     * the PIN state is 1, even an auto-confirm notice turns into the unlock-and-dismiss layout.
     */
    private void showReceiveApproveRequestNotification(String ruby2faType, ApproveRequest approveReq, int type) {

        int notificationId = ruby2faType.hashCode();
        DebugLog.logDebugFormat(TAG, "showReceiveApproveRequestNotification(): notificationId = %d, ruby_2fa_type = %s, type = %d", notificationId, ruby2faType, type);
        DebugLog.logDebugFormatIfEnabled(TAG, "showReceiveApproveRequestNotification: approveReq = %s", approveReq.toString());

        NotificationCompat.Builder builder = null;
        if (type == TYPE_ACCOUNT_EXPIRED) {
            builder = NotificationHelper.buildTwoFactorNotification(mContext, ruby2faType, true);
        } else {
            builder = NotificationHelper.buildTwoFactorNotification(mContext, ruby2faType, false);
        }

        int pinCodeState = PinCodeManager.getInstance(mContext).getPingCodeState();
        if (pinCodeState == 1) {
            type = TYPE_NEED_PIN_CODE;
        }

        switch (type) {
            case TYPE_ACCOUNT_EXPIRED:
            case TYPE_KEY_NOT_CONNECTED:
                NotificationHelper.setServiceLaunchIntent(mContext, builder, notificationId);
                NotificationHelper.addDismissAction(mContext, builder, ruby2faType, approveReq);
                break;
            // Shown after an auto-approval was already sent, so it offers only the auto-approve
            // acknowledgement action.
            case TYPE_AUTO_CONFIRM:
                NotificationHelper.addAutoApproveAction(mContext, builder, ruby2faType, approveReq);
                break;
            case TYPE_NEED_PIN_CODE:
                NotificationHelper.setApprove2faContentIntent(mContext, builder, ruby2faType, approveReq);
                NotificationHelper.addUnlockAction(mContext, builder, ruby2faType, approveReq);
                NotificationHelper.addDismissAction(mContext, builder, ruby2faType, approveReq);
                break;
            case TYPE_CONFIRM_START:
                NotificationHelper.setApprove2faContentIntent(mContext, builder, ruby2faType, approveReq);
                NotificationHelper.addApproveAction(mContext, builder, ruby2faType, approveReq);
                NotificationHelper.addRejectAction(mContext, builder, ruby2faType, approveReq);
                break;
        }

        // Issue the notification
        if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            mNotificationManager.notify(notificationId, builder.build());
        } else {
            DebugLog.logError(TAG, "showReceiveApproveRequestNotification: notification being disabled");
        }
    }

    /**
     * Shows a notice that a request was denied, with no reply to the cloud. Only TYPE_DENY_START
     * adds the dismiss action; any other type shows a notice with no buttons. The dismiss action
     * carries notificationId, so the receiver can cancel this exact notice.
     */
    private void showReceiveDenyNotification(int notificationId, String ruby2faType, int type) {
        DebugLog.logDebugFormat(TAG, "showReceiveDenyNotification(): notificationId = %d, ruby_2fa_type = %s, type = %d", notificationId, ruby2faType, type);

        NotificationCompat.Builder builder = NotificationHelper.buildTwoFactorNotification(mContext, ruby2faType, false);

        switch (type) {
            case TYPE_DENY_START:
                String cancel = mContext.getString(R.string.notification_action_dismiss);
                NotificationHelper.addDenyDismissAction(mContext, builder, notificationId, ruby2faType, cancel);
                break;
        }

        // Issue the notification
        if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            mNotificationManager.notify(notificationId, builder.build());
        } else {
            DebugLog.logError(TAG, "showReceiveDenyNotification: notification being disabled");
        }
    }

    /**
     * Answers a ConfirmResponse from a notification button. It builds "challenge:YES" or
     * "challenge:NO", starts RS-format signing with the account key, sets agree, and posts through
     * sendSecondAuthResponse. The signing callback fills the signature fields and, for an approved
     * decrypt request, a decrypt result. It returns false with nothing sent when there is no
     * active proxy or activated device. When the key client is logged out, it replies
     * CARD_DISCONNECT and shows a key-not-connected notice.
     */
    private boolean signByAccountKeyAndResponse2faRequest(final ConfirmResponse confirmResponse, boolean agree) {

        String serviceName = confirmResponse.getServiceName();

        DebugLog.logDebug(TAG, "signByAccountKeyAndResponse2faRequest()");
        DebugLog.logDebugFormatIfEnabled(TAG,
                "serviceName ＝%s, agree = %b,",
                serviceName, agree);

        String strDisplay = agree ? "YES" : "NO";

        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logInfoIfEnabled(TAG, "KeyClient is login");

            // strDisplay is always "YES" or "NO", so the signed message is always the challenge
            // plus a colon and that word.
            confirmResponse.setMessage(TextUtils.isEmpty(strDisplay)
                    ? confirmResponse.getChallenge()
                    : confirmResponse.getChallenge() + ":" + strDisplay);

            // sign with accountKey key
            Context context = ApplicationContextHelper.getInstance().getContext();
            KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (activeKeyProxy == null) {
                DebugLog.logError(TAG, "signByAccountKeyAndResponse2faRequest: activeKeyProxy should not be null");
                return false;
            }
            // The activated device supplies the card public key that goes with the signature.
            // Without it, the method stops before signing and sends nothing.
            final KeyDeviceItem activatedKey = KeyDeviceManager.getInstance(context).getActivatedKeyDevice();
            if (activatedKey == null) {
                return false;
            }
            KeyAttacher.signByAccountKey(context, activeKeyProxy, confirmResponse.getMessage(), KeyProxy.SignatureFormat.RS_FORMAT, new KeyAttacher.SignCallback() {
                public void onStart() {
                    DebugLog.logDebug(TAG, "signByAccountKeyAndResponse2faRequest, signByAccountKey onStart");
                }

                @Override
                public void onSucceeded(final String strSignedSignature) {
                    DebugLog.logDebug(TAG, "signByAccountKeyAndResponse2faRequest, signByAccountKey: onSucceeded");
                    DebugLog.logDebugIfEnabled(TAG, "signByAccountKeyAndResponse2faRequest, signByAccountKey: onSucceeded strSignedSignature = " + strSignedSignature);

                    // The same signature string is stored as both the account signature and the
                    // card signature, next to the activated device's userKey.
                    confirmResponse.setAccountSignature(strSignedSignature);
                    confirmResponse.setCardPublicKey(activatedKey.userKey);
                    confirmResponse.setCardSignature(strSignedSignature);

                    // Only an approved decrypt request derives a secret. The challenge is treated
                    // as a hex public key for ECIES decryption, and a status of 0 stores the
                    // shared secret as hex in the decrypt result. Any other status is only logged.
                    if (confirmResponse.isResponseDECRYPTType() && agree) {
                        deriveAccountKeyShareSecret(confirmResponse.getChallenge(), new SimpleECCryptoCallback() {
                            @Override
                            public void onECDHSharedSecretReady(final int status, byte[] publicKey, byte[] sharedSecret) {
                                if (status == 0) {
                                    confirmResponse.setDecryptResult(DataUtil.bytesToHexString(sharedSecret));
                                } else {
                                    DebugLog.logError(TAG, "signByAccountKeyAndResponse2faRequest, deriveAccountKeyShareSecret onFail:" + status);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailed(int errorCode) {
                    DebugLog.logError(TAG, "signByAccountKeyAndResponse2faRequest, signByAccountKey: onFailed, reason = " + errorCode);
                }
            });

            // agree is set and the reply goes through the generic path, whatever the service name,
            // so the R2Drop and web-user senders are used only by the landing-page flow.
            confirmResponse.agree = agree;
            sendSecondAuthResponse(confirmResponse);

            return true;
        } else {
            response2faError(confirmResponse, TYPE_KEY_NOT_CONNECTED);
            show2faRequestNotification(confirmResponse, TYPE_KEY_NOT_CONNECTED);
            return false;
        }
    }

    /**
     * Throws on a null context, so getInstance cannot create an instance without one.
     */
    private Ruby2faManager(final Context context) {
        if (context == null) {
            DebugLog.logError(TAG, "Ruby2faManager(): context should not be null");
            throw (new RuntimeException("context should not be null"));
        }
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager = NotificationHelper.setHighPriorityR2Channel(mNotificationManager);
        mAutoApproveMgr = this.new AutoApproveManager();
    }

    /**
     * Unregisters only when init() registered. The flag is cleared first, so a second call does
     * nothing. Any exception from unregisterReceiver is printed and swallowed.
     */
    public void deinit() {
        DebugLog.logDebug(TAG, "deinit()");
        if (mbRegisterReceiver) {
            mbRegisterReceiver = false;
            try {
                mContext.unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the receiver once, for all eight notification actions. It is registered as not
     * exported, so only broadcasts from this app reach it; the notification PendingIntents built
     * by NotificationHelper must come from this app. Android 13 and later use the platform
     * overload with the export flag; older versions go through ContextCompat.
     */
    public void init() {
        DebugLog.logDebug(TAG, "init()");

        if (!mbRegisterReceiver) {
            mbRegisterReceiver = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_receive_confirm_approve_v2");
            intentFilter.addAction("action_receive_confirm_landing_page");
            intentFilter.addAction("action_receive_confirm_landing_page_approve");
            intentFilter.addAction("action_receive_confirm_landing_page_reject");
            intentFilter.addAction("action_receive_confirm_reject_v2");
            intentFilter.addAction("action_receive_confirm_auto_approve");
            intentFilter.addAction("action_receive_confirm_dismiss");
            intentFilter.addAction("action_receive_deny_dismiss");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(mContext, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        }
    }

    // Case-insensitive match of the VoIP 2FA message's service name.
    public boolean isVoipMessageServiceName(ConfirmResponse confirmResponse, String isServiceName) {
        DebugLog.logDebug(TAG, "isVoipMessageServiceName()");

        // Needs voip2faMessage to be set. An empty service name never matches, even when the
        // argument is empty too.
        String loadService = confirmResponse.voip2faMessage.getServiceName();
        if (TextUtils.isEmpty(loadService) || !loadService.equalsIgnoreCase(isServiceName)) {
            DebugLog.logDebugFormat(TAG, "isVoipMessageServiceName(): false, isServiceName = %s", isServiceName);
            return false;
        }
        return true;
    }

    // True if the VoIP 2FA message's service type contains the given text.
    public boolean isVoipMessageServiceType(ConfirmResponse confirmResponse, String isServiceType) {

        DebugLog.logDebug(TAG, "isVoipMessageServiceType()");
        String serviceType = confirmResponse.voip2faMessage.getServiceType();

        // Unlike the name check, this is a case-sensitive substring test. So a type of "a,b"
        // matches "b", but not "B".
        if (TextUtils.isEmpty(serviceType) || !serviceType.contains(isServiceType)) {
            DebugLog.logDebugFormat(TAG, "isVoipMessageServiceType(): false, isServiceType = %s", isServiceType);
            return false;
        }
        return true;
    }

    /**
     * Entry point for a VoIP 2FA message. The message is rejected, with false, when it is null or
     * invalid, when its response type is neither requestSignAck nor requestDecryptAck, or when its
     * authId or challenge is empty. Otherwise it returns true at once, even when the prompt waits
     * on autoLogin. If that login then fails, the cloud gets CARD_DISCONNECT and the user sees a
     * key-not-connected notice.
     */
    public boolean onReceiveRuby2faRequest(final Voip2faMessage voip2faMessage) {

        DebugLog.logDebug(TAG, "onReceiveRuby2faRequest(): convert Voip2faMessage to ConfirmResponse");
        if (voip2faMessage == null || !voip2faMessage.isValid2faMessage()) {
            DebugLog.logError(TAG, "onReceiveRuby2faRequest: voip2faMessage is empty or invalid");
            return false;
        }

        String serviceName = voip2faMessage.getServiceName();
        final ConfirmResponse confirmResponse = new ConfirmResponse(voip2faMessage);

        // The type is checked on the converted ConfirmResponse, so only sign and decrypt
        // acknowledgements reach the notification path.
        if (!"requestSignAck".equals(confirmResponse.responseType)
                && !"requestDecryptAck".equals(confirmResponse.responseType)) {
            DebugLog.logError(TAG, "onReceiveRuby2faRequest: type is not match");
            return false;
        }

        if (TextUtils.isEmpty(voip2faMessage.getAuthId()) || TextUtils.isEmpty(voip2faMessage.getChallenge())) {
            DebugLog.logError(TAG, "onReceiveRuby2faRequest: argument is empty");
            return false;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "onReceiveRuby2faRequest: serviceName = %s\nvoip2faMessage = %s", serviceName, voip2faMessage);

        // When already logged in, the prompt is shown at once. Otherwise it is shown only after
        // autoLogin succeeds.
        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            onReceiveRuby2faRequestInternal(confirmResponse);
        } else {

            final KeyClientLoginHelper.LoginCallback loginCallback = new KeyClientLoginHelper.LoginCallback() {
                @Override
                public void onConnected() {
                    DebugLog.logDebug(TAG, "onReceiveRuby2faRequest, autoLogin [onConnected]");
                }

                @Override
                public void onSuccess() {
                    DebugLog.logDebug(TAG, "onReceiveRuby2faRequest, autoLogin [onSuccess]");
                    onReceiveRuby2faRequestInternal(confirmResponse);
                }

                @Override
                public void onFail() {
                    DebugLog.logDebug(TAG, "onReceiveRuby2faRequest, autoLogin [onFail]");
                    response2faError(confirmResponse, TYPE_KEY_NOT_CONNECTED);
                    show2faRequestNotification(confirmResponse, TYPE_KEY_NOT_CONNECTED);
                }
            };
            KeyClientLoginHelper.getInstance().autoLogin(true, loginCallback);
        }
        return true;
    }

    /**
     * Entry point for an ApproveRequest. ruby2faType, authId, otp and service must all be
     * non-empty, or it returns false. It returns true once the request is accepted, even when the
     * outcome waits on autoLogin. The same session logic runs either at once or after a successful
     * login. If the login fails, the cloud gets CARD_DISCONNECT and the user sees a
     * key-not-connected notice.
     */
    public boolean requestRuby2faApproveRequest(final String ruby2faType, final ApproveRequest approveReq) {

        DebugLog.logDebug(TAG, "onReceiveRuby2faRequest(): ApproveRequest");
        if (approveReq == null || TextUtils.isEmpty(ruby2faType) || TextUtils.isEmpty(approveReq.authId) || TextUtils.isEmpty(approveReq.otp)
                || TextUtils.isEmpty(approveReq.service)) {
            DebugLog.logWarn(TAG, "requestRuby2faApproveRequest: argument is empty");
            return false;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "ruby_2fa_type = %s\napproveReq = %s", ruby2faType, approveReq.toString());
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logInfoIfEnabled(TAG, "Identity is not in range");

            final KeyClientLoginHelper.LoginCallback loginCallback = new KeyClientLoginHelper.LoginCallback() {
                @Override
                public void onConnected() {
                    DebugLog.logDebug(TAG, "onReceiveRuby2faRequest, autoLogin [onConnected]");
                }

                @Override
                public void onSuccess() {
                    DebugLog.logDebug(TAG, "onReceiveRuby2faRequest, autoLogin [onSuccess]");
                    // A live session that matches the stored one is approved with no user tap. The
                    // auto-confirm notice appears only if receiveApproveReply actually started
                    // signing.
                    if (mAutoApproveMgr.verify(approveReq.ikey, approveReq.session)) {
                        if (receiveApproveReply(ruby2faType, approveReq, true)) {
                            showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_AUTO_CONFIRM);
                        }
                    } else {
                        // When the request has no session, a still-live stored session for this
                        // ikey is reused; otherwise a new one is created. A request that carried a
                        // session which failed verify always gets a new one, replacing the stored
                        // entry.
                        if (approveReq.session == null || approveReq.session.isEmpty()) {
                            String session = mAutoApproveMgr.getSession(approveReq.ikey);
                            if (session == null || session.isEmpty()) {
                                approveReq.session = mAutoApproveMgr.acquire(approveReq.ikey);
                            } else {
                                approveReq.session = session;
                            }
                        } else {
                            approveReq.session = mAutoApproveMgr.acquire(approveReq.ikey);
                        }
                        showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_CONFIRM_START);
                    }
                }

                @Override
                public void onFail() {
                    DebugLog.logDebug(TAG, "onReceiveRuby2faRequest, autoLogin [onFail]");
                    response2faError(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
                    showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_KEY_NOT_CONNECTED);
                }
            };
            KeyClientLoginHelper.getInstance().autoLogin(true, loginCallback);
        } else {
            // Same decision as in onSuccess, taken at once because the key client is already
            // logged in. For example: a first request for ikey K with no session gets a new sid S1
            // and a prompt. A later request carrying S1 within the expiry window is approved
            // automatically and extends the window. After a reject, K's entry is removed, so S1 no
            // longer verifies.
            if (mAutoApproveMgr.verify(approveReq.ikey, approveReq.session)) {
                if (receiveApproveReply(ruby2faType, approveReq, true)) {
                    showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_AUTO_CONFIRM);
                }
            } else {
                if (approveReq.session == null || approveReq.session.isEmpty()) {
                    String session = mAutoApproveMgr.getSession(approveReq.ikey);
                    if (session == null || session.isEmpty()) {
                        approveReq.session = mAutoApproveMgr.acquire(approveReq.ikey);
                    } else {
                        approveReq.session = session;
                    }
                } else {
                    approveReq.session = mAutoApproveMgr.acquire(approveReq.ikey);
                }
                showReceiveApproveRequestNotification(ruby2faType, approveReq, TYPE_CONFIRM_START);
            }
        }
        return true;
    }

    /**
     * Shows only a local deny notice; nothing is sent to the cloud. Each call takes a fresh id
     * from getNotificationId, so consecutive denies stack instead of replacing each other.
     */
    public boolean requestRuby2faDeny(final String ruby2faType) {

        if (TextUtils.isEmpty(ruby2faType)) {
            DebugLog.logWarn(TAG, "onReceiveExtMessageRuby2faDeny: argument is empty");
            return false;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "ruby_2fa_type = %s", ruby2faType);
        int notificationId = getNotificationId();
        showReceiveDenyNotification(notificationId, ruby2faType, TYPE_DENY_START);
        return true;
    }

    /**
     * Shows a notice for a stored file received from a contact. The id is derived from the
     * contact's email, so notices from the same sender replace each other. NotificationService is
     * started first. The notice's content intent targets that service with landing_page_state 3,
     * the sender name and the stored file path.
     */
    public void show2faRequestStoreFileNotification(ContactShortcut contactShortcut, String storedFilePath) {
        String senderName = contactShortcut.getUsername();
        int notificationId = NotificationIdHelper.getNotificationId(contactShortcut.getEmail());

        DebugLog.logDebugFormatIfEnabled(TAG, "show2faRequestStoreFileNotification(): notificationId = %d, path = %s", notificationId, storedFilePath);
        NotificationCompat.Builder builder = NotificationHelper.buildTwoFactorNotification(mContext, senderName, false);

        Intent startServiceIntent = new Intent(mContext, NotificationService.class);
        mContext.startService(startServiceIntent);

        Intent intent = new Intent("com.fiziico.trueme.start_landing_page_activity_from_service");
        intent.putExtra("landing_page_state", 3);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("sender_name", senderName);
        intent.putExtra("secure_file_name", storedFilePath);
        intent.setClass(mContext, NotificationService.class);

        // The request code is the notification id, so each sender gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same sender triggers another notice.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE | Intent.FILL_IN_DATA);
        builder.setContentIntent(pendingIntent);

        // Issue the notification
        if (NotificationManagerCompat.from(mContext).areNotificationsEnabled()) {
            mNotificationManager.notify(notificationId, builder.build());
        } else {
            DebugLog.logError(TAG, "show2faRequestStoreFileNotification, notification being disabled");
        }
    }

    /**
     * Same lazy creation as the overload above, using the context held by
     * ApplicationContextHelper.
     */
    public static Ruby2faManager getInstance() {
        if (sInstance == null) {
            synchronized (Ruby2faManager.class) {
                sInstance = new Ruby2faManager(ApplicationContextHelper.getInstance().getContext());
            }
        }
        return sInstance;
    }

    /**
     * ConfirmResponse counterpart of the ApproveRequest overload. It needs both the response and
     * its voip2faMessage, returning quietly otherwise. It marks the reply declined, sets
     * ACCOUNT_LICENSE_EXPIRED for TYPE_ACCOUNT_EXPIRED and CARD_DISCONNECT for anything else, and
     * posts it. The cloud result is only logged.
     */
    private void response2faError(ConfirmResponse confirmResponse, int type) {

        if (confirmResponse == null) {
            DebugLog.logWarn(TAG, "response2faError(): confirmResponse is null ");
            return;
        }

        if (confirmResponse.voip2faMessage == null) {
            DebugLog.logWarn(TAG, "response2faError(): voip2faMessage is null ");
            return;
        }

        String serviceName = confirmResponse.getServiceName();

        DebugLog.logDebug(TAG, "response2faError()");
        DebugLog.logDebugFormatIfEnabled(TAG,
                "serviceName ＝%s, voip2faMessage =%s",
                serviceName, confirmResponse.voip2faMessage);

        confirmResponse.agree = false;
        confirmResponse.setError((type == TYPE_ACCOUNT_EXPIRED) ? "ACCOUNT_LICENSE_EXPIRED" : "CARD_DISCONNECT");
        RubyCloudApi.getInstance().secondAuthResponse(confirmResponse, new Callback.SecondAuthResponseCallback() {
            @Override
            public void onFailed(RestfulError re) {
                DebugLog.logError(TAG, "SecondAuthResponse: onFailed()");
            }

            @Override
            public void onSucceeded(Status status) {
                DebugLog.logInfoFormat(TAG, "SecondAuthResponse: onSucceeded(): status = %d, message = %s",
                        status.status, status.message);
            }
        });
    }

    /**
     * Handles every notification action. It reads the notification id, the type, an ApproveRequest
     * parcelable and a confirm_response JSON string from the intent. When an ApproveRequest is
     * present, it takes priority and handles the action on its own, even if a confirm_response is
     * also present. Approve and reject actions send a reply only while the key client is logged
     * in. Otherwise the notification is still cancelled and the request is left unanswered.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null) {
                DebugLog.logWarn(TAG, "onReceive: context should not be null");
                return;
            }
            if (intent == null) {
                DebugLog.logWarn(TAG, "onReceive: intent should not be null");
                return;
            }

            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                DebugLog.logWarn(TAG, "onReceive: action should not be empty");
                return;
            }

            DebugLog.logDebugFormatIfEnabled(TAG, "onReceive: action = %s", action);
            // Defaults to -1 when the extra is missing, which the hide methods treat as nothing to
            // cancel.
            final int notificationId = intent.getIntExtra("notificationId", -1);
            DebugLog.logDebugFormat(TAG, "onReceive: notificationId = %d", notificationId);

            final String ruby2faType = intent.getStringExtra("type");
            final ApproveRequest approveReq = (ApproveRequest) intent.getParcelableExtra("approveReq");
            final String response = intent.getStringExtra("confirm_response");
            final ConfirmResponse confirmResponse = ConfirmResponse.getConfirmResponceFromJsonString(response);
            // An action carries either an ApproveRequest or a parsable confirm_response. Without
            // either the notification is removed and nothing else happens.
            if (confirmResponse == null && approveReq == null) {
                DebugLog.logError(TAG, "onReceive: confirmResponse should not be null");
                hideReceiveConfirmNotification(notificationId);
                return;
            }

            // The landing_page_approve and landing_page_reject actions are not handled in this
            // branch. For an ApproveRequest they reach the return and leave the notification in
            // place.
            if (approveReq != null) {

                if ("action_receive_confirm_approve_v2".equals(action)) { // v2
                    DebugLog.logDebug(TAG, "onReceive: Receive Confirm Approve!");
                    FabricEvents.notifyApprove2faEvent();
                    if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                        DebugLog.logDebug(TAG, "APPROVE_V2: Key Client Login");
                        receiveApproveReply(ruby2faType, approveReq, true);
                    } else {
                        DebugLog.logError(TAG, "APPROVE_V2: Key Client Not Login or need pinCode");
                    }
                    hideReceiveConfirmNotification(notificationId);
                } else if ("action_receive_confirm_reject_v2".equals(action)) { // v2
                    DebugLog.logDebug(TAG, "Receive Confirm Reject!");
                    FabricEvents.notifyReject2faEvent();
                    if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                        DebugLog.logDebug(TAG, "REJECT_V2: Key Client Login");
                        receiveApproveReply(ruby2faType, approveReq, false);
                    } else {
                        DebugLog.logError(TAG, "REJECT_V2: Key Client Not Login or need pinCode");
                    }
                    hideReceiveConfirmNotification(notificationId);
                } else if ("action_receive_confirm_landing_page".equals(action)) {
                    DebugLog.logDebug(TAG, "Receive Confirm Account2fa page!, Account2faActivity");

                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                    // receiver context, not from an activity. The activity gets the same id, type
                    // and request so it can answer and cancel later.
                    Intent account2faIntent = new Intent(context, Account2faActivity.class);
                    account2faIntent.putExtra("notificationId", notificationId);
                    account2faIntent.putExtra("type", ruby2faType);
                    account2faIntent.putExtra("approveReq", approveReq);
                    account2faIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(account2faIntent);
                    hideReceiveConfirmNotification(notificationId);
                } else if ("action_receive_confirm_auto_approve".equals(action)) {
                    DebugLog.logDebug(TAG, "Receive Confirm Auth approve!");
                    hideReceiveConfirmNotification(notificationId);
                } else if ("action_receive_confirm_dismiss".equals(action)) {
                    DebugLog.logDebug(TAG, "Receive Confirm Dismiss!");
                    hideReceiveConfirmNotification(notificationId);
                } else if ("action_receive_deny_dismiss".equals(action)) {
                    DebugLog.logDebug(TAG, "Receive Deny Dismiss!");
                    hideReceiveDenyNotification(notificationId);
                }
                return;
            }

            // From here on only the ConfirmResponse is present. The notification buttons sign
            // right away, while the landing-page actions go through response2faRequest.
            if ("action_receive_confirm_approve_v2".equals(action)) {
                DebugLog.logDebug(TAG, "mBroadcastReceiver: Receive Confirm Approve!");
                FabricEvents.notifyApprove2faEvent();
                if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                    DebugLog.logDebug(TAG, "mBroadcastReceiver: APPROVE_V2, Key Client Login");
                    signByAccountKeyAndResponse2faRequest(confirmResponse, true);
                } else {
                    DebugLog.logError(TAG, "mBroadcastReceiver: APPROVE_V2, Key Client Not Login or need pinCode");
                }
                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_confirm_reject_v2".equals(action)) { // v2
                DebugLog.logDebug(TAG, "Receive Confirm Reject!");
                FabricEvents.notifyReject2faEvent();
                if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                    DebugLog.logDebug(TAG, "REJECT_V2: Key Client Login");
                    signByAccountKeyAndResponse2faRequest(confirmResponse, false);
                } else {
                    DebugLog.logError(TAG, "REJECT_V2: Key Client Not Login or need pinCode");
                }
                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_confirm_landing_page".equals(action)) {
                DebugLog.logDebug(TAG, "Receive Confirm landing page!, LandingPageActivity");

                // The landing page gets the raw confirm_response JSON, not the parsed object, plus
                // the service name and state 0.
                Intent intentLandingPage = new Intent(context, LandingPageActivity.class);
                intentLandingPage.putExtra("notificationId", notificationId);
                intentLandingPage.putExtra("landing_page_state", 0);
                intentLandingPage.putExtra("service_name", confirmResponse.getServiceName());
                intentLandingPage.putExtra("confirm_response", response);
                intentLandingPage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentLandingPage);

                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_confirm_landing_page_approve".equals(action)) {
                DebugLog.logDebug(TAG, "Receive Confirm landing page!");
                DebugLog.logDebug(TAG, "mBroadcastReceiver.ACTION_RECEIVE_CONFIRM_LANDING_PAGE_APPROVE");
                // The R2Drop room check runs only when a reply was actually dispatched, that is,
                // when the key client is logged in and a device key exists.
                if (response2faRequest(confirmResponse, true)) {
                    // R2Drop Logic
                    approveLandingPageR2Drop(confirmResponse, context);
                }
                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_confirm_landing_page_reject".equals(action)) {
                DebugLog.logDebug(TAG, "Receive Confirm landing page!");
                DebugLog.logDebug(TAG, "mBroadcastReceiver.ACTION_RECEIVE_CONFIRM_LANDING_PAGE_REJECT");
                if (response2faRequest(confirmResponse, false)) {
                    // R2Drop Logic
                    if (isVoipMessageServiceName(confirmResponse, "R2Drop Login")) {
                        Intent finishIntent = new Intent("finish_r2_drop_finish");
                        context.sendBroadcast(finishIntent);
                    }
                }
                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_confirm_auto_approve".equals(action)) {
                DebugLog.logDebug(TAG, "Receive Confirm Auth approve!");
                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_confirm_dismiss".equals(action)) {
                DebugLog.logDebug(TAG, "Receive Confirm Dismiss!");
                hideReceiveConfirmNotification(notificationId);
            } else if ("action_receive_deny_dismiss".equals(action)) {
                DebugLog.logDebug(TAG, "Receive Deny Dismiss!");
                hideReceiveDenyNotification(notificationId);
            }
        }
    };

    /**
     * Pre-increments, then wraps. From the seed of 1501 the first id is 1502. When the counter
     * reaches 2000 it is reset and 1501 is returned, so ids cycle through 1501 to 1999.
     */
    private int getNotificationId() {
        if (++mNotificationId >= 2000) {
            mNotificationId = 1501;
        }
        return mNotificationId;
    }

    /**
     * Keeps one auto-approve session per ikey, as a pair of session id and deadline in epoch
     * seconds. The deadline slides: every successful getSession or verify pushes it to now plus
     * the configured expiry.
     */
    class AutoApproveManager {

        /**
         * Keyed by ikey. acquire() overwrites the entry, resetSession() removes it, and expired
         * entries stay until they are overwritten.
         */
        protected Map<String, Map.Entry<String, Long>> map = new HashMap<>();
        /**
         * 0 means not loaded yet, so getExpiry keeps retrying the load while it is 0. If the
         * loaded value is also 0, a session is valid only until the current second ends, because
         * the check uses a strict greater-than.
         */
        long expiry = 0;

        /**
         * Always creates a new session id and replaces any earlier session for the ikey. So a
         * previously handed-out id no longer passes verify.
         */
        String acquire(String ikey) {
            getExpiry();
            String sid = Util.acquireId();
            // Deadline is now plus expiry, in seconds. For example, at second 1,000 with an expiry
            // of 300, the session is valid through second 1,300.
            Map.Entry<String, Long> entry = new AbstractMap.SimpleEntry<>(sid, System.currentTimeMillis() / 1000 + expiry);
            map.put(ikey, entry);
            return sid;
        }

        long getExpiry() {
            if (expiry == 0) {
                DomainEntrance domainEntrance = SharedPrefManager.getInstance(mContext).loadDomainEntrance();
                if (domainEntrance != null) {
                    expiry = domainEntrance.get2FASessionExpiry();
                }
            }
            return expiry;
        }

        /**
         * Returns the live session id for the ikey and extends its deadline, or returns an empty
         * string when there is no entry or it has expired. Expired entries are left in place.
         */
        String getSession(String ikey) {
            Map.Entry<String, Long> entry = map.get(ikey);
            if (entry == null) {
                return "";
            }
            long now = System.currentTimeMillis() / 1000;
            // Strict comparison: at exactly the deadline second the session still counts as live.
            if (now > entry.getValue()) {
                return "";
            } else {
                entry.setValue(now + getExpiry());
                return entry.getKey();
            }
        }

        void resetSession(String ikey) {
            map.remove(ikey);
        }

        /**
         * Passes only when an entry exists, its id equals sid, and the deadline has not passed. A
         * pass also extends the deadline, so regular use keeps a session alive.
         */
        boolean verify(String ikey, String sid) {
            Map.Entry<String, Long> entry = map.get(ikey);
            if (entry == null) {
                return false;
            }
            if (!entry.getKey().equals(sid)) {
                return false;
            }

            long now = System.currentTimeMillis() / 1000;
            if (now > entry.getValue()) {
                return false;
            }
            entry.setValue(now + getExpiry());
            return true;
        }

    }
}
