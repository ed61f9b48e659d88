/*
 * Contract for a key-backed identity provider. It exposes a name, a key string and an access
 * token, plus lifecycle commands (bind OTP generation, init, bind, auth, login and reset) that
 * report back asynchronously with an int status. It also offers discovery start and stop calls
 * that return a boolean, and an EC crypto provider. The STATE_ constants, numbered 0 to 4, are
 * what getState is compared against. The ACTION_ and EVENT_ strings each equal their constant's
 * name.
 */
package bramevio.trueme.model.identity;

import android.content.Context;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoProvider;

public interface IdentityProvider {

    //IdentityProvider Instance Name
    String getName();

    //Identity Key Management
    String getKey();
    void setKey(String key);

    //Access Token Management
    void setAccessToken(String token);

    //Identity Lifecycle Management
    void genBindOTP(IdentityProviderCmdResultCallback callback);
    void init(IdentityProviderCmdResultCallback callback);

    void bind(String otp, IdentityProviderCmdResultCallback callback);
    void auth(IdentityProviderCmdResultCallback callback);
    void login(IdentityProviderCmdResultCallback callback);
    void reset(Context context, IdentityProviderCmdResultCallback callback);

    //Device Management
    boolean startIdentityProviderDiscovery(Context context);

    boolean stopIdentityProviderDiscovery(Context context);

    public interface IdentityProviderCmdResultCallback {
        /**
         * The status is a plain int. The STATUS_ codes declared below are 0 for success, 1 for
         * failure and 2 for approval required.
         */
        void onResult(int status);
    }
    ECCryptoProvider getECCryptoProvider();

    //internal state
    int STATE_NOT_INITIALIZED = 0;
    int STATE_INITIALIZED = 1;
    int STATE_REQUIRED_BINDING = 2;
    int STATE_BINDED = 3;
    int STATE_LOGIN = 4;           //logged in

    int getState();

    int STATUS_SUCCESS = 0;
    int STATUS_FAILURE = 1;
    int STATUS_REQUIRE_APPROVE = 2;


    public static final String ACTION_IDENTITY_START = "ACTION_IDENTITY_START";
    public static final String ACTION_IDENTITY_APPROVE = "ACTION_IDENTITY_APPROVE";
    public static final String ACTION_IDENTITY_LOCKED_DISMISS = "ACTION_IDENTITY_LOCKED_DISMISS";
    public static final String ACTION_IDENTITY_REJECT = "ACTION_IDENTITY_REJECT";
    public static final String EVENT_IDENTITY_IN_RANGE = "EVENT_IDENTITY_IN_RANGE";
    public static final String EVENT_IDENTITY_OUT_OF_RANGE = "EVENT_IDENTITY_OUT_OF_RANGE";
}
