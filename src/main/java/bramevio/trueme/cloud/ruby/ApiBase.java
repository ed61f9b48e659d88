/*
 * Base for the cloud API clients. The first getService call lazily builds a single Retrofit
 * instance from the current ApiProfile, with an optional interceptor and authenticator, shared
 * timeouts, a pinned certificate, Gson conversion and an Rx error-wrapping adapter. It keeps the
 * access token in step across the profile, the RubyCloudApi singleton and shared preferences,
 * falling back from one to the next when reading. getOnErrorHandler turns Retrofit failures and
 * JSON error bodies into RestfulError values for callbacks, and clears the stored token when the
 * server reports it as incorrect.
 */
package bramevio.trueme.cloud.ruby;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;

import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.functions.Action1;

abstract class ApiBase {
    private static final String TAG = "RubyApiBase";

    protected static final long ENTRANCE_API_TIMEOUT_SECOND = 10L;
    protected static final long REGISTRATION_API_TIMEOUT_SECOND = 30L;

    private static final long API_TIMEOUT_SECOND = 60L;

    static final String HEADER_ACCOUNT_TOKEN = "X-Ruby-Token";
    static final String HEADER_APP_TOKEN = "X-Ruby-App-Token";
    static final String HEADER_DEVICE_TOKEN = "X-Ruby-Hdwallet-Token";
    static final String HEADER_APP_TYPE = "X-Ruby-App-Type";
    static final String HEADER_ID = "X-Ruby-ID";

    /**
     * Stays null until the first getService call and is never rebuilt afterwards.
     */
    private Retrofit mRetrofit = null;
    private ApiProfile mProfile = new ApiProfile();

    /**
     * Only true once getService has triggered build.
     */
    protected boolean isInit() {
        return mProfile != null && mRetrofit != null;
    }

    /**
     * Replacing the profile after build leaves the existing Retrofit instance on the old URL,
     * interceptor and authenticator, though token reads use the new profile.
     */
    void setProfile(ApiProfile profile) {
        mProfile = profile;
    }

    private void build() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (mProfile.getInterceptor() != null) {
            builder = builder.addInterceptor(mProfile.getInterceptor());
        }
        if (mProfile.getRefreshAuthenticator() != null) {
            builder = builder.authenticator(mProfile.getRefreshAuthenticator());
        }
        // Pins one host to one SHA-256 public-key hash, so connections to that host fail unless
        // the server's chain contains a matching key; other hosts are not pinned.
        CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.cloudservice.example", "sha256/Oi9u+QibvVJpN0haoE1OVBWcJXU5fz6DFMxoY5OlMao=").build();

        // All three timeouts come from getHttpTimeout, which is read only here, so a subclass
        // override takes effect only if it is in place before the first getService.
        builder.connectTimeout(getHttpTimeout(), TimeUnit.SECONDS).
                readTimeout(getHttpTimeout(), TimeUnit.SECONDS).
                writeTimeout(getHttpTimeout(), TimeUnit.SECONDS)
                .certificatePinner(certificatePinner);
        OkHttpClient client = builder.build();

        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create();

        // Retrofit requires the server URL to be absolute and end with a slash; otherwise build
        // throws, because the service paths are relative.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(mProfile.getServerUrl())
                .addConverterFactory(gsonConverterFactory)
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .client(client)
                .build();
    }

    /**
     * 60 seconds unless a subclass overrides it.
     */
    protected long getHttpTimeout() {
        return API_TIMEOUT_SECOND;
    }

    /**
     * A non-null token also updates the UID on RubyCloudApi and is persisted; null clears both
     * RubyCloudApi and preferences. mProfile itself is not written here.
     */
    void setAccessToken(AccessToken accessToken) {
        if (accessToken != null) {
            DebugLog.logDebug(TAG, "setAccessToken: set new [AccessToken]");
            RubyCloudApi.getInstance().setUID(accessToken.uid);
            RubyCloudApi.getInstance().setAccessToken(accessToken);
            SharedPrefManager.getInstance().saveRubyAccessToken(accessToken);
        } else {
            DebugLog.logWarn(TAG, "setAccessToken: clear Restful [AccessToken]");
            RubyCloudApi.getInstance().setAccessToken(null);
            SharedPrefManager.getInstance().clearRubyAccessToken();
        }
    }

    /**
     * Tries the profile first, then shared preferences, and caches whatever it finds back into the
     * profile, possibly null.
     */
    AccessToken getAccessToken() {
        AccessToken accessToken = mProfile.getAccessToken();
        if (accessToken == null) {
            DebugLog.logWarnIfEnabled(TAG, "getAccessToken: Profile [AccessToken] is null");
            accessToken = SharedPrefManager.getInstance().loadRubyAccessToken();
            if (accessToken == null) {
                DebugLog.logWarnIfEnabled(TAG, "getAccessToken: Shared Pref [AccessToken] is null");
            } else {
                DebugLog.logDebugIfEnabled(TAG, "getAccessToken: [AccessToken] loaded from Shared Pref");
            }
        }
        mProfile.setAccessToken(accessToken);
        return accessToken;
    }

    /**
     * Prefers the token's uid, falls back to the saved sign-up contact, and returns an empty
     * string when neither exists.
     */
    String getUID() {
        String uID = "";
        AccessToken accessToken = getAccessToken();
        if (accessToken == null) {
            ContactShortcut me = SharedPrefManager.getInstance(ApplicationContextHelper.getInstance().getContext()).loadSignUpContact();
            if (me != null) {
                uID = me.getUid();
            }
        } else {
            uID = accessToken.uid;
        }
        return uID;
    }

    <T> T getService(final Class<T> service) {
        // Builds lazily so the profile can be set before the first request; later calls reuse the
        // same instance.
        if (mRetrofit == null) {
            build();
        }
        return mRetrofit.create(service);
    }

    <T> Action1<Throwable> getOnErrorHandler(final String message,
                                             final Callback.DefaultCallback<T> callback) {
        // The returned action is used as the onError consumer of a subscription, and every path
        // ends in at most one onFailed call.
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: e = %s", message, e.getLocalizedMessage());
                try {
                    // Any error that is not a RetrofitException throws ClassCastException here,
                    // and the catch below reports it as CODE_INTERNAL with the caller's message.
                    RetrofitException error = (RetrofitException) e;
                    Response response = error.getResponse();
                    // No HTTP response means the request never got a reply, so it is reported as a
                    // network error.
                    if (response == null) {
                        DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: error.getResponse is null", message);
                        if (callback != null) {
                            callback.onFailed(new RestfulError(error.getMessage(), RestfulError.CODE_NETWORK_ERROR));
                        }
                        return;
                    }

                    if (error.getKind() == null) {
                        DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: error.getKind is null", message);
                        if (callback != null) {
                            callback.onFailed(new RestfulError(error.getMessage(), RestfulError.CODE_NETWORK_ERROR));
                        }
                        return;
                    }

                    if (response.errorBody() == null) {
                        DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: error.getResponse.errorBody is null", message);
                        if (callback != null) {
                            callback.onFailed(new RestfulError(error.getMessage(), RestfulError.CODE_NETWORK_ERROR));
                        }
                        return;
                    }

                    // The error body can be read only once, so it is kept as a string for logging
                    // and parsing.
                    String errorBodyString = response.errorBody().string();
                    DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: response.code = %d", message, response.code());
                    DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: errorBodyString = %s", message, errorBodyString);

                    // A non-JSON body throws here and ends up in the catch as CODE_INTERNAL.
                    JSONObject errorBody = new JSONObject(errorBodyString);
                    String errorValue = errorBody.optString("error");
                    int outterErrorCode = errorBody.optInt("code");
                    errorBody.optInt("status");
                    DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: errorBody = %s", message, errorBody.toString());

                    String errorMsg;
                    int errorCode, errorStatus;

                    // When "error" holds a nested object, its message, code and status replace the
                    // outer ones. For {"error":{"message":"m","code":5}} the caller gets
                    // RestfulError("m", 5). For {"message":"m","code":7} it gets RestfulError("m",
                    // 7). A plain-text "error" is reported below with the outer code.
                    if (!TextUtils.isEmpty(errorValue) && errorValue.contains("{")) {
                        JSONObject errorObj = new JSONObject(errorValue);
                        errorMsg = errorObj.optString("message");
                        errorCode = errorObj.optInt("code");
                        errorStatus = errorObj.optInt("status");
                        DebugLog.logErrorFormat(TAG, " %s, getOnErrorHandler: errorValue = %s", message, errorObj.toString());
                    } else {
                        errorMsg = errorBody.optString("message");
                        errorCode = errorBody.optInt("code");
                        errorStatus = 0;
                    }

                    // The match ignores case. Clearing here makes the next getAccessToken fall
                    // through to preferences, which are now empty as well.
                    if ("Authentication token incorrect".equalsIgnoreCase(errorMsg)) {
                        DebugLog.logErrorFormat(TAG, "%s, Restful access token is invalid, clear Restful [AccessToken]", message);
                        RubyCloudApi.getInstance().setAccessToken(null);
                        SharedPrefManager.getInstance().clearRubyAccessToken();
                    }

                    if (callback != null) {
                        // A plain-text error goes out with the outer code, so
                        // {"error":"bad","code":3} yields RestfulError("bad", 3). An error
                        // containing braces uses the parsed message and code.
                        if (!TextUtils.isEmpty(errorValue)) {
                            if (!errorValue.contains("{") && !errorValue.contains("}")) {
                                callback.onFailed(new RestfulError(errorValue, outterErrorCode));
                            } else {
                                DebugLog.logErrorFormat(TAG, "%s, getOnErrorHandler: errorMsg = %s, errorCode = %d, errorStatus = %d", message, errorMsg, errorCode, errorStatus);
                                callback.onFailed(new RestfulError(errorMsg, errorCode));
                            }
                        } else if (!TextUtils.isEmpty(errorMsg)) {
                            callback.onFailed(new RestfulError(errorMsg, errorCode));
                        } else {
                            // Both texts are empty here, so {"code":9} yields RestfulError("", 9)
                            // because optString returns an empty string for a missing key.
                            callback.onFailed(new RestfulError(errorValue, outterErrorCode));
                        }
                    } else {
                        // Without a callback, the failure is only printed.
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    DebugLog.logErrorFormat(TAG, "getOnErrorHandler: catch exception, message = %s", message);
                    DebugLog.logErrorFormat(TAG, "getOnErrorHandler: catch exception, ex = %s", ex.toString());
                    ex.printStackTrace();
                    if (callback != null) {
                        callback.onFailed(new RestfulError(message, RestfulError.CODE_INTERNAL));
                    }
                }
            }
        };
    }
}
