/*
 * Creates, on first use, the Retrofit client for the API gateway and shares token handling with
 * the other client bases. build() runs on the first getService call. It takes the interceptor and
 * refresh authenticator from the ApiProfile, adds a certificate pin and the getHttpTimeout value
 * to OkHttp, and always uses the fixed gateway URL, so the profile's server URL is never read.
 * Token lookup goes from the profile to shared preferences, and a token loaded there is cached
 * back into the profile. getOnErrorHandler maps failures to RestfulError and clears the token when
 * the server reports it as incorrect. setProfile has effect on the client only if it is called
 * before the first getService.
 */
package bramevio.trueme.cloud.ruby;

import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.functions.Action1;

abstract class ApiBaseR2drop
{
    static final String HEADER_ACCOUNT_TOKEN = "X-Ruby-Token";

    static final String HEADER_APP_TOKEN = "X-Ruby-App-Token";

    static final String HEADER_ID = "X-Ruby-ID";

    /**
     * Protected so subclasses can return it from an overridden getHttpTimeout; the default here is
     * API_TIMEOUT_SECOND.
     */
    protected static final long REGISTRATION_API_TIMEOUT_SECOND = 30;

    private static final String TAG = "RubyApiBase";

    private static final long API_TIMEOUT_SECOND = 10;

    /**
     * Null until getService first runs build; isInit depends on this.
     */
    private Retrofit mRetrofit = null;

    /**
     * Replaced through setProfile. The interceptor and authenticator created from it are what
     * authenticate each request.
     */
    private ApiProfile mProfile = new ApiProfile();

    private void build()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (mProfile.getInterceptor() != null) {
            builder = builder.addInterceptor(mProfile.getInterceptor());
        }
        if (mProfile.getRefreshAuthenticator() != null) {
            builder = builder.authenticator(mProfile.getRefreshAuthenticator());
        }
        // OkHttp enforces this pin only for the named host; for that host, a chain without a
        // matching SHA-256 hash makes the request fail.
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("api.service.example", "sha256/Oi9u+QibvVJpN0haoE1OVBWcJXU5fz6DFMxoY5OlMao=")
                .build();
        // A subclass can override getHttpTimeout, for example to return 30, and that value is then
        // applied to connect, read and write.
        long timeout = getHttpTimeout();
        OkHttpClient client = builder.connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .certificatePinner(certificatePinner)
                .build();
        // Hard-coded base URL: any server URL set on the profile is ignored by this class.
        String url = "https://api-gateway.service.example";
        DebugLog.logDebugFormatIfEnabled(TAG, "[RestApi] build: r2DropUrl = %s", url);
        GsonConverterFactory factory = GsonConverterFactory.create();
        // The order of converters matters: the empty-body factory must come before Gson so that a
        // zero-length body becomes null instead of a parse error.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(factory)
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .client(client)
                .build();
    }

    /**
     * In-memory token first, then the persisted one. Whatever is found, including null, is stored
     * into the profile, so a preference hit costs one read.
     */
    AccessToken getAccessToken()
    {
        AccessToken token = mProfile.getAccessToken();
        if (token == null) {
            DebugLog.logWarnIfEnabled(TAG, "getAccessToken: Profile [AccessToken] is null");
            token = SharedPrefManager.getInstance().loadRubyAccessToken();
            if (token == null) {
                DebugLog.logWarnIfEnabled(TAG, "getAccessToken: Shared Pref [AccessToken] is null");
            } else {
                DebugLog.logDebugIfEnabled(TAG, "getAccessToken: [AccessToken] loaded from Shared Pref");
            }
        }
        mProfile.setAccessToken(token);
        return token;
    }

    <T> Action1<Throwable> getOnErrorHandler(final String message, final Callback.DefaultCallback<T> callback)
    {
        // Used as the Rx error callback for a request. Every path ends in at most one
        // callback.onFailed and a printed stack trace.
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable e)
            {
                try {
                    RestfulError error = null;
                    // Throws for anything that is not a RetrofitException; the catch then reports
                    // CODE_INTERNAL with the caller-supplied message.
                    RetrofitException ex = (RetrofitException) e;
                    String retrofitErrorMessage = ex.getMessage();
                    DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: message = %s, retrofitErrorMessage = %s",
                            message, retrofitErrorMessage);
                    // Only HTTP-kind failures carry a server body worth parsing; all other kinds
                    // map straight to CODE_NETWORK_ERROR.
                    if (ex.getKind() == RetrofitException.Kind.HTTP) {
                        // Returns null when the body cannot be read as RestfulError, and that case
                        // becomes a network error below.
                        error = ex.getErrorBodyAs(RestfulError.class);
                        if (error != null) {
                            DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: message = %s, ResponseMessage = %s",
                                    message, error.getMessage());
                            // A whole-string, case-insensitive match on this message clears the
                            // token in the RubyCloudApi singleton and in preferences, so the next
                            // getAccessToken finds none.
                            if ("Authentication token incorrect".equalsIgnoreCase(error.getMessage())) {
                                DebugLog.logError(TAG, "[RestApi] Restful access token is invalid, clear Restful [AccessToken]");
                                RubyCloudApi.getInstance().setAccessToken(null);
                                SharedPrefManager.getInstance().clearRubyAccessToken();
                            }
                        }
                        else {
                            DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: message = %s, getErrorBodyAs return null",
                                    message);
                            error = new RestfulError(ex.getMessage(), RestfulError.CODE_NETWORK_ERROR);
                        }
                    } else {
                        error = new RestfulError(ex.getMessage(), RestfulError.CODE_NETWORK_ERROR);
                    }
                    // A null callback is allowed; the error is then only logged.
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    e.printStackTrace();
                }
                catch (Exception ex) {
                    // Reached on the failed cast or on any exception thrown while handling,
                    // including one from callback.onFailed.
                    DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: catch exception, message = %s", message);
                    if (callback != null) {
                        callback.onFailed(new RestfulError(message, RestfulError.CODE_INTERNAL));
                    }
                    ex.printStackTrace();
                }
            }
        };
    }

    <T> T getService(Class<T> service)
    {
        // Lazy build: the profile's state at this first call fixes the interceptor, the
        // authenticator and the timeout for the object's lifetime.
        if (mRetrofit == null) {
            build();
        }
        return mRetrofit.create(service);
    }

    /**
     * Single hook for all three OkHttp timeouts; the default is 10 seconds.
     */
    protected long getHttpTimeout()
    {
        return API_TIMEOUT_SECOND;
    }

    /**
     * Returns the token's uid when a token exists, otherwise the sign-up contact's uid, and ""
     * when neither is stored.
     */
    String getUID()
    {
        String uid = "";
        AccessToken token = getAccessToken();
        if (token == null) {
            // Unlike the other preference reads, this one passes the application context to
            // getInstance.
            ContactShortcut shortcut = SharedPrefManager.getInstance(ApplicationContextHelper.getInstance().getContext())
                    .loadSignUpContact();
            if (shortcut != null) {
                uid = shortcut.getUid();
            }
        }
        else {
            uid = token.uid;
        }
        return uid;
    }

    /**
     * False until getService has built the client, or after setProfile(null).
     */
    protected boolean isInit()
    {
        return (mProfile != null) && (mRetrofit != null);
    }

    /**
     * A non-null token updates the singleton's UID and token and persists it; null clears both the
     * singleton's token and the stored copy.
     */
    void setAccessToken(AccessToken token)
    {
        if (token != null) {
            DebugLog.logDebug(TAG, "setAccessToken: set new [AccessToken]");
            RubyCloudApi.getInstance().setUID(token.uid);
            RubyCloudApi.getInstance().setAccessToken(token);
            SharedPrefManager.getInstance().saveRubyAccessToken(token);
        } else {
            DebugLog.logWarn(TAG, "setAccessToken: clear Restful [AccessToken]");
            RubyCloudApi.getInstance().setAccessToken(null);
            SharedPrefManager.getInstance().clearRubyAccessToken();
        }
    }

    /**
     * Has no effect on a client that is already built, because getService never rebuilds.
     */
    void setProfile(ApiProfile profile)
    {
        mProfile = profile;
    }

    /** Returns null for empty response bodies instead of failing to parse them. */
    private class NullOnEmptyConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // The delegate is the converter after this factory, which is Gson as registered in
            // build.
            final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    // Only an explicit length of 0 yields null; a length of -1 (unknown) still
                    // goes to the delegate.
                    if(body.contentLength() == 0) return null;
                    return delegate.convert(body);
                }
            };
        }
    }
}
