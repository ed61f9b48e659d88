/*
 * Answers a pending identity request for the user by rejecting it, dismissing it while the
 * identity is locked, or approving it, using extras read from the Intent. Each handler reads
 * PAYLOAD and ENDPOINT. A non-empty ENDPOINT sends the answer through CloudApi's endpoint variant;
 * otherwise authResponse is called with a result string and a third argument. An approval that
 * carries a CHALLENGE is first Base64-decoded and signed with ECDSA by the active key's crypto
 * provider. The signing callback then approves with the hex signature, or falls back to the reject
 * handler on a nonzero state. Cloud results are only logged, and each handler finishes by
 * cancelling notifications on the manager returned by setHighPriorityR2Channel.
 */
package bramevio.trueme.model.identity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import bramevio.trueme.cloud.Callback;
import bramevio.trueme.cloud.CloudApi;
import bramevio.trueme.cloud.Status;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.IxKeyManager;

import app.util.DebugLog;

import app.notification.NotificationHelper;

public class AuthResponseHelper {

    /**
     * The tag starts with DebugLog's shared prefix, so this class's log lines sort with the rest
     * of the app's.
     */
    private static final String TAG = DebugLog.getTagPrefix() + "AuthResponseHelper";

    /* deny identity access */
    public static void onRejectdentityAccess(final Context context, final Intent intent) {
        // Sends a denial for the request described by PAYLOAD, then clears its notification.
        // onApproveIdentityAccess also calls this when signing fails, so a failed signature ends
        // as a rejection.
        final String payload = intent.getStringExtra("PAYLOAD");
        DebugLog.logDebugIfEnabled(TAG, "Payload=" + payload);
        final String endpoint = intent.getStringExtra("ENDPOINT");
        DebugLog.logDebugIfEnabled(TAG, "Endpoint=" + endpoint);

        // A null ENDPOINT and an empty ENDPOINT both select the default authResponse path below.
        if (endpoint != null && !endpoint.equals("")) {
            CloudApi.getInstance().rejectResponseWithEndpoint(endpoint, payload, new Callback.AuthCallback() {
                @Override
                public void onFailed(String message) {
                    DebugLog.logError(TAG,"rejectResponseWithEndpoint onFailed: message=" + message);
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logInfo(TAG, "rejectResponseWithEndpoint success");
                }
            });
        } else {
            // With no endpoint, the denial is sent as result "denied" with "ok" in the third slot.
            // That is the same placeholder approve_helper sends when there was no challenge to
            // sign.
            CloudApi.getInstance().authResponse(payload, "denied", "ok", new Callback.AuthCallback() {
                @Override
                public void onFailed(String message) {
                    DebugLog.logError(TAG,"authResponse onFailed: message=" + message);
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logInfo(TAG, "authResponse success");
                }
            });
        }

        // getIntExtra returns -1 when NOTIFICATION_ID is absent, and -1 then means cancel every
        // notification instead of a single one.
        final int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling is done on the manager returned by setHighPriorityR2Channel, not on the one
        // taken from the system service.
        notificationManager = NotificationHelper.setHighPriorityR2Channel(notificationManager);
        if (notificationId != -1) {
            notificationManager.cancel(notificationId);
        } else {
            notificationManager.cancelAll();
        }
    }

    /* Identity is locked and dismiss*/
    public static void onDismissIdentityLocked(final Context context, final Intent intent) {
        // Sends the same denial as onRejectdentityAccess, but it logs the payload and endpoint
        // through logDebug instead of logDebugIfEnabled, and it ignores NOTIFICATION_ID.
        DebugLog.logDebugIfEnabled(TAG, "Identity Locked and dismiss!");

        final String payload = intent.getStringExtra("PAYLOAD");
        DebugLog.logDebug(TAG, "Payload=" + payload);
        final String endpoint = intent.getStringExtra("ENDPOINT");
        DebugLog.logDebug(TAG, "Endpoint=" + endpoint);

        if (endpoint != null && !endpoint.equals("")) {
            CloudApi.getInstance().rejectResponseWithEndpoint(endpoint, payload, new Callback.AuthCallback() {
                @Override
                public void onFailed(String message) {
                    DebugLog.logError(TAG,"rejectResponseWithEndpoint onFailed: message=" + message);
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logInfo(TAG, "rejectResponseWithEndpoint success");
                }
            });
        } else {
            CloudApi.getInstance().authResponse(payload, "denied", "ok", new Callback.AuthCallback() {
                @Override
                public void onFailed(String message) {
                    DebugLog.logError(TAG,"authResponse onFailed: message=" + message);
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logDebug(TAG, "authResponse success");
                }
            });
        }

        // NOTIFICATION_ID is not read here, so every notification is cancelled regardless of which
        // one led to this call.
        NotificationHelper.setHighPriorityR2Channel(
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /* accept identity access */
    public static void onApproveIdentityAccess(final Context context, final Intent intent) {
        // CHALLENGE decides the approval form. When present, it is signed first and the approval
        // waits for the async callback. When absent, the approval is sent at once with "ok".
        final String challenge = intent.getStringExtra("CHALLENGE");
        if(challenge!= null) {
            DebugLog.logDebug(TAG, "origin challenge:" + challenge);
            byte[] rawChallenge = null;
            try {
                // Base64.DEFAULT decodes the standard alphabet. Malformed input throws
                // IllegalArgumentException, which is caught and logged below.
                rawChallenge = Base64.decode(challenge, Base64.DEFAULT);
                DebugLog.logDebug(TAG, "challenge decoded:" + DataUtil.bytesToHexString(rawChallenge));
            } catch (IllegalArgumentException e) {
                DebugLog.logError(TAG, "bad padding:" + e.getMessage());
            }

            Bundle args = new Bundle();
            args.putByteArray("DATA_SIGN_DIGEST_DATA", rawChallenge);
            // The same data is passed as both digest and plain data.
            args.putByteArray("DATA_SIGN_PLAN_DATA", rawChallenge);
            // NOTE: ECC Sign
            IxKeyManager.getInstance().getActiveKeyProxy().getECCryptoProvider().processCryptoData(
                    "TAG_ECDSA_SIGN",
                    args,
                    new SimpleECCryptoCallback(){
                        @Override
                        public void onECDSASignatureReady(int state, byte[] sig) {
                            // State 0 counts as success, and the signature bytes are turned into a
                            // hex string that becomes the approval's third argument. Any other
                            // state turns the approval into a rejection.
                            if(state == 0) {
                                String signature = DataUtil.bytesToHexString(sig);
                                DebugLog.logDebug(TAG, "signature returned ="+signature);
                                approve_helper(context, intent, signature);
                            } else {
                                DebugLog.logError(TAG, "signature sign failed");
                                onRejectdentityAccess(context,intent);
                            }
                        }
                    });
        } else {
            // With nothing to sign, "ok" takes the place of the signature.
            approve_helper(context, intent, "ok");
        }
    }


    /**
     * Sends the approval and clears the notification. The signature is either the hex ECDSA
     * signature or "ok", depending on whether CHALLENGE was present.
     */
    private static void approve_helper(final Context context, final Intent intent, String signature) {
        final String endpoint = intent.getStringExtra("ENDPOINT");
        final String payload = intent.getStringExtra("PAYLOAD");

        DebugLog.logDebug(TAG, "Endpoint=" + endpoint);
        DebugLog.logDebug(TAG, "Payload=" + payload);


        // On the endpoint path, only the endpoint and payload are sent, so the signature argument
        // goes unused.
        if (endpoint != null && !endpoint.equals("")) {
            CloudApi.getInstance().authResponseWithEndpoint(endpoint, payload, new Callback.AuthCallback() {
                @Override
                public void onFailed(String message) {
                    DebugLog.logError(TAG, "authResponseWithEndpoint onFailed: message=" + message);
                }

                @Override
                public void onSucceeded(Status status) {
                    DebugLog.logInfo(TAG, "authResponseWithEndpoint success");
                }
            });

        } else {
            // The default path reports the result "fingerprint_authenticated" and passes the
            // signature, or "ok", as the third argument.
            CloudApi.getInstance().authResponse(payload, "fingerprint_authenticated", signature,
                    new Callback.AuthCallback() {
                        @Override
                        public void onFailed(String message) {
                            DebugLog.logError(TAG, "authResponse onFailed: message=" + message);
                        }

                        @Override
                        public void onSucceeded(Status status) {
                            DebugLog.logInfo(TAG, "authResponse success");
                        }
                    });
        }



        // Uses the same NOTIFICATION_ID rule as the reject path: -1, meaning the extra is absent,
        // cancels all notifications.
        final int notificationId = intent.getIntExtra("NOTIFICATION_ID", -1);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = NotificationHelper.setHighPriorityR2Channel(notificationManager);
        if (notificationId != -1) {
            notificationManager.cancel(notificationId);
        }
        else{
            notificationManager.cancelAll();
        }
    }

    /**
     * Gives an empty body to each ECCryptoCallback method, so the anonymous subclass in
     * onApproveIdentityAccess only needs to override onECDSASignatureReady.
     */
    private static class SimpleECCryptoCallback implements ECCryptoCallback{
        public void onPublicKeyReady(int status, byte[] key){}
        public void onECDSAVerify(int status, boolean valid){};
        public void onECDSASignatureReady(int status, byte[] sig){};
        public void onECDHSharedSecretReady(int status, byte[] secret, byte[] ephKey){};
    }
}
