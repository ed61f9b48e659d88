/*
 * Builds and holds the Retrofit client for one backend and manages the access token that its
 * requests use. The first getService call runs build(), which reads the current ApiProfile once.
 * It adds the profile's interceptor and refresh authenticator, a certificate pin and the timeout
 * from getHttpTimeout, and uses the profile's server URL or a built-in default. The token is
 * looked up in the profile first and then in shared preferences. getOnErrorHandler turns Rx errors
 * into RestfulError callbacks and clears the stored token when the server rejects it. Because
 * build runs only once, setProfile must be called before the first getService.
 */
package bramevio.trueme.cloud.ruby;

import android.text.TextUtils;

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

abstract class ApiBaseAuth52
{
  static final String HEADER_ACCOUNT_TOKEN = "X-Ruby-Token";

  static final String HEADER_APP_TOKEN = "X-Ruby-App-Token";

  static final String HEADER_ID = "X-Ruby-ID";

  /**
   * Longer timeout kept protected so a subclass can return it from getHttpTimeout; this base class
   * itself returns API_TIMEOUT_SECOND.
   */
  protected static final long REGISTRATION_API_TIMEOUT_SECOND = 30;

  private static final String TAG = "ApiBaseAuth52";

  private static final long API_TIMEOUT_SECOND = 10;

  /**
   * Stays null until the first getService call, so isInit reports false until then.
   */
  private Retrofit mRetrofit = null;

  /**
   * The default profile has an empty server URL, so build falls back to the built-in host unless
   * setProfile supplies one.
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
    // OkHttp checks the pin only on connections to the listed host name; there a certificate in
    // the chain must match the hash or the call fails with an SSL error.
    CertificatePinner certificatePinner = new CertificatePinner.Builder().add("api.service.example", "sha256/Oi9u+QibvVJpN0haoE1OVBWcJXU5fz6DFMxoY5OlMao=").build();
    // Virtual call: the one value, 10 seconds here, is used for the connect, read and write
    // timeouts alike.
    long timeout = getHttpTimeout();
    OkHttpClient client = builder.connectTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS).certificatePinner(certificatePinner).build();
    // TextUtils.isEmpty is true for both null and "", so either one selects the default host.
    String url = TextUtils.isEmpty(mProfile.getServerUrl()) ? "https://auth52.service.example" : mProfile.getServerUrl();
    DebugLog.logDebugFormatIfEnabled(TAG, "[RestApi] build: Auth52 = %s", url);
    GsonConverterFactory factory = GsonConverterFactory.create();
    // NullOnEmptyConverterFactory is added before Gson, so it sees each response body first and
    // hands any non-empty body on to Gson.
    mRetrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(new NullOnEmptyConverterFactory()).addConverterFactory(factory).addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create()).client(client).build();
  }

  /**
   * Returns the in-memory token or, if that is null, the one persisted in shared preferences. The
   * result is written back into the profile, so later calls skip the preference read. While no
   * token exists at all, every call reads preferences again.
   */
  AccessToken getAccessToken()
  {
    AccessToken token = mProfile.getAccessToken();
    if (token == null) {
      DebugLog.logWarnIfEnabled(TAG, "getAccessToken: Profile [AccessToken] is null");
      token = SharedPrefManager.getInstance().loadRubyAccessToken();
      if (token == null) {
        DebugLog.logWarnIfEnabled(TAG, "getAccessToken: Shared Pref [AccessToken] is null");
      }
      else {
        DebugLog.logDebugIfEnabled(TAG, "getAccessToken: [AccessToken] loaded from Shared Pref");
      }
    }
    mProfile.setAccessToken(token);
    return token;
  }

  <T> Action1<Throwable> getOnErrorHandler(final String message, final Callback.DefaultCallback<T> callback)
  {
    // The returned action is meant as an Rx onError handler. It calls callback.onFailed exactly
    // once, with either a parsed, network or internal error.
    return new Action1<Throwable>()
    {
      public void call(Throwable e)
      {
        try {
          RestfulError error = null;
          // Any Throwable that is not a RetrofitException throws ClassCastException here; the
          // catch below then reports it as CODE_INTERNAL using the caller's message.
          RetrofitException ex = (RetrofitException)e;
          String retrofitErrorMessage = ex.getMessage();
          DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: message = %s, retrofitErrorMessage = %s", new Object[] { message, retrofitErrorMessage });
          if (ex.getKind() == RetrofitException.Kind.HTTP) {
            // Parses the HTTP error body as RestfulError; a null result, for example from an
            // unparseable body, falls through to a network error.
            error = ex.getErrorBodyAs(RestfulError.class);
            if (error != null) {
              DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: message = %s, ResponseMessage = %s", new Object[] { message, error
                .getMessage() });
              // The comparison ignores case but must match the whole string. The token is cleared
              // both in the RubyCloudApi singleton and in preferences, so getAccessToken cannot
              // reload it later.
              if ("Authentication token incorrect".equalsIgnoreCase(error.getMessage())) {
                DebugLog.logError(TAG, "[RestApi] Restful access token is invalid, clear Restful [AccessToken]");
                RubyCloudApi.getInstance().setAccessToken(null);
                SharedPrefManager.getInstance().clearRubyAccessToken();
              }
            } else {
              DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: message = %s, getErrorBodyAs return null", new Object[] { message });
              error = new RestfulError(ex.getMessage(), RestfulError.CODE_NETWORK_ERROR);
            }
          } else {
            // Every non-HTTP kind of failure is reported as CODE_NETWORK_ERROR carrying the
            // exception message.
            error = new RestfulError(ex.getMessage(), RestfulError.CODE_NETWORK_ERROR);
          }
          if (callback != null) {
            callback.onFailed(error);
          }
          e.printStackTrace();
        }
        catch (Exception ex) {
          DebugLog.logErrorFormat(TAG, "[RestApi] getOnErrorHandler: catch exception, message = %s", new Object[] { message });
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
    // Only the first call builds the client; later profile changes do not rebuild it.
    if (mRetrofit == null) {
      build();
    }
    return mRetrofit.create(service);
  }

  /**
   * Override this to change all three timeouts at once.
   */
  protected long getHttpTimeout()
  {
    return API_TIMEOUT_SECOND;
  }

  /**
   * Resolves the user id in this order: the access token's uid, then the uid of the saved sign-up
   * contact, then "". Like getAccessToken, it can cache a token loaded from preferences into the
   * profile.
   */
  String getUID()
  {
    String uid = "";
    AccessToken token = getAccessToken();
    if (token == null) {
      ContactShortcut shortcut = SharedPrefManager.getInstance(ApplicationContextHelper.getInstance().getContext()).loadSignUpContact();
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
   * True only once getService has built the client and the profile has not been set to null.
   */
  protected boolean isInit()
  {
    return (mProfile != null) && (mRetrofit != null);
  }

  /**
   * Goes through the RubyCloudApi singleton instead of mProfile, and persists the token so that
   * getAccessToken can reload it after memory is cleared.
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

  void setProfile(ApiProfile profile)
  {
    mProfile = profile;
  }

  /** Returns null for empty response bodies instead of failing to parse them. */
  private class NullOnEmptyConverterFactory extends Converter.Factory
  {
    private NullOnEmptyConverterFactory() {}

    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
      // The delegate is the next matching factory after this one, which is the Gson converter in
      // build.
      final Converter delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
      return new Converter<ResponseBody, Object>()
      {
        public Object convert(ResponseBody body) throws IOException
        {
          // contentLength is 0 for a known-empty body and -1 when the length is unknown; only the
          // 0 case returns null, and -1 still reaches Gson.
          if (body.contentLength() == 0) {
            return null;
          }
          return delegate.convert(body);
        }
      };
    }
  }
}
