/*
 * Wraps the key client's asynchronous APIs in two static helpers. preparePublicKeys reads the user
 * public key and then the SE public key, and reports both through PublicKeyCallback. A missing
 * SecurityKey or a missing user key comes back as onKeys(null, null) rather than onFail.
 * prepareForServiceCredential asks the key client for bind info and adds the stored cloud token.
 * It then requests a service credential from the cloud API and reports the first credential, or an
 * error, through CredentialCallback. A null PublicKeyCallback is allowed, but a null
 * CredentialCallback stops the request before it starts.
 */
package app.keyclient;

import android.content.Context;
import android.os.Bundle;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.ServiceCredential;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.models.RubyCloudInfo;

import com.ix.r2.ruby.keyclient.cmd.CmdResultCode;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;

import util.AppLogger;

public abstract class KeyClientBindingHelper {
    private static final String logTag = AppLogger.getTagPrefix() + KeyClientBindingHelper.class.getSimpleName();

    /**
     * onKeys can receive two nulls, meaning no keys are available, and callers must treat that
     * apart from onFail.
     */
    public interface PublicKeyCallback {
        void onKeys(String userKey, String seKey);

        void onFail();
    }

    /**
     * The SE key is requested only after the user key arrives, so a failure on the first read
     * skips the second. When the callback is null the results are only logged.
     */
    public static void preparePublicKeys(KeyClient keyClient, PublicKeyCallback callback) {
        final SecurityKey securityKey = keyClient.getSecurityKey();
        if (securityKey != null) {
            securityKey.getSEUserPublicKey(new SecurityKey.SecurityKeyDataCallback() {
                @Override
                public void onDataReady(final String userPublicKey) {
                    securityKey.getSEPublicKey(new SecurityKey.SecurityKeyDataCallback() {
                        @Override
                        public void onDataReady(String sePublicKey) {
                            if (callback != null)
                                callback.onKeys(userPublicKey, sePublicKey);

                        }

                        @Override
                        public void onDataNotAvailable(int errorType, int error) {
                            AppLogger.logError(logTag, "getSEPublicKey error:" + errorType);
                            if (callback != null)
                                callback.onFail();
                        }
                    });
                }

                @Override
                public void onDataNotAvailable(int errorType, int error) {
                    AppLogger.logError(logTag, "getSEUserPublicKey error:" + errorType);
                    // Only this exact pair of codes counts as "no keys". For example,
                    // FAIL_GENERIC_SE_COMMAND with any other result code goes to onFail.
                    if (errorType == KeyClient.Reason.FAIL_GENERIC_SE_COMMAND &&  error == CmdResultCode.MISSING_USER_PUBLIC_KEY) {
                        // user key is gone: report no keys instead of a failure
                        AppLogger.logError(logTag, "preparePublicKeysOfKeyProxy: user key gone");
                        if (callback != null)
                            callback.onKeys(null, null);
                    } else {
                        if (callback != null)
                            callback.onFail();
                    }
                }
            });
        } else {
            // A client without a SecurityKey is reported the same way as a lost user key, as
            // onKeys(null, null), not as a failure.
            AppLogger.logError(logTag, "getSecurityKey error");
            if (callback != null)
                    callback.onKeys(null, null);
        }
    }

    public interface CredentialCallback {
        void onCredential(ServiceCredential credential);
        void onError();
    }

    /**
     * The callback is checked once at the start because every later path calls it without a null
     * check.
     */
    public static void prepareForServiceCredential(final KeyClient keyClient, final Context context, final CredentialCallback callback) {
        if (callback == null) {
            AppLogger.logError(logTag, "prepareForServiceCredential callback null");
            return;
        }

        keyClient.requestBindInfo(new KeyClient.RequestBindInfoCallback() {
            @Override
            public void onRequestSuccess(Bundle data) {
                // The cloud info is read only when bind info arrives, so the user's cloud login
                // must exist by then. Without it the flow ends in onError.
                RubyCloudInfo cloudInfo = RubyCloudManager.getInstance(context).getRubyCloudInfo();
                if (cloudInfo == null) {
                    AppLogger.logError(logTag, "RubyCloudInfo should not be null");
                    callback.onError();
                    return;
                }

                String userToken = cloudInfo.getToken();

                // Bundle.getString returns null for a missing entry, and such nulls are passed on
                // to the cloud request unchanged.
                String serviceKey = data.getString("BIND_DATA_SERVICE_KEY");
                String userPublicKey = data.getString("BIND_DATA_USER_KEY");
                String sePublicKey = data.getString("BIND_DATA_SE_KEY");

                // Sends the user token, service key and both public keys. The reply reaches
                // onSucceeded as a ServiceCredential array, or onFailed with a RestfulError.
                RubyCloudApi.getInstance().getServiceCredential(userToken, serviceKey, userPublicKey, sePublicKey, "", "", new Callback.DefaultCallback() {

                    // Only the first credential is passed on. An empty array counts as an error,
                    // so the callback always gets either a credential or onError.
                    public void handleCredentials(ServiceCredential[] credentials) {
                        if (credentials.length > 0) {
                            callback.onCredential(credentials[0]);
                        } else {
                            AppLogger.logError(logTag, "RubyCloud getServiceCredential length 0");
                            callback.onError();
                        }
                    }

                    @Override
                    public void onSucceeded(Object result) {
                        handleCredentials((ServiceCredential[]) result);
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        AppLogger.logError(logTag, "RubyCloud getServiceCredential error: " + restfulError.getMessage());
                        callback.onError();
                    }
                });
            }

            @Override
            public void onBindFail(int error) {
                AppLogger.logError(logTag, "prepareForServiceCredential onBindFail");
                callback.onError();
            }
        });
    }
}
