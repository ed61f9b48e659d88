/*
 * Wraps three Retrofit endpoints of the registration server: two form posts that start a
 * registration, by e-mail or by user token, and one JSON post that completes it with the account
 * key. Each public method takes its service from ApiBase.getService and passes the resulting
 * Observable to deliver, which runs the request and reports to the caller's callback. Both key
 * registrations build a RegistrationPayload that also carries the device id from shared
 * preferences, the platform "android", the app version name and the type "r2".
 */
package bramevio.trueme.cloud.ruby;

import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.RegistrationPayload;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.model.SharedPrefManager;

import app.util.DebugLog;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import util.FileUtils;

/**
 * Account registration against the entrance's registration URL: request a registration by e-mail
 * or by user token, then register the account key with an R2 card key or a key-server key.
 */
class RegistrationApi extends ApiBase {
    /**
     * Log tag for the success lines written by deliver; it starts with DebugLog's shared prefix.
     */
    private static final String TAG = DebugLog.getTagPrefix() + "RegistrationApi";

    /**
     * Paths have no leading slash, so Retrofit appends them to the base URL's path instead of the
     * host root; this is why the profile URL must end in "/".
     */
    private interface RegistrationService {
        @FormUrlEncoded
        @POST("api/accounts/registration/email")
        Observable<RegistrationResponseV2> requestRegistration(@Field("email") String email,
                                                               @Field("authentication") boolean needAuthentication,
                                                               @Field("deviceToken") String deviceToken,
                                                               @Field("notifyType") String notifyType);

        /**
         * Same form encoding; the user is identified by userToken instead of an e-mail, and no
         * authentication flag is sent.
         */
        @FormUrlEncoded
        @POST("api/accounts/registration/token")
        Observable<TokenRegistrationResponse> requestTokenRegistration(@Field("userToken") String userToken,
                                                                       @Field("deviceToken") String deviceToken,
                                                                       @Field("notifyType") String notifyType);

        /**
         * Not form-encoded: the payload object itself is the body, serialized by the converter of
         * the Retrofit instance.
         */
        @POST("api/accounts/registration")
        Observable<DoRegistrationResponse> doRegistration(@Body RegistrationPayload payload);
    }

    /**
     * Overrides ApiBase's timeout for this client only, so every registration call uses
     * REGISTRATION_API_TIMEOUT_SECOND.
     */
    @Override
    protected long getHttpTimeout() {
        return REGISTRATION_API_TIMEOUT_SECOND;
    }

    void requestRegistration(boolean needAuthentication, String email, String deviceToken, String notifyType,
                             final Callback.DefaultCallback<RegistrationResponseV2> callback) {
        // The service takes the e-mail before the flag, so these two arguments are swapped
        // relative to this method's own order.
        deliver(getService(RegistrationService.class).requestRegistration(email, needAuthentication, deviceToken, notifyType),
                "requestRegistration", callback);
    }

    void requestTokenRegistration(String userToken, String deviceToken, String notifyType,
                                  final Callback.DefaultCallback<TokenRegistrationResponse> callback) {
        deliver(getService(RegistrationService.class).requestTokenRegistration(userToken, deviceToken, notifyType),
                "requestTokenRegistration", callback);
    }

    /**
     * Registers the account key with the card key (name, public key, data) of an R2 card.
     */
    void doRegisterR2Key(String token, String accountKey, String userToken, String cardKeyId, String cardKeyPin,
                         String cardKeySecret, String traceId, String password,
                         final Callback.DefaultCallback<DoRegistrationResponse> callback) {
        // The device id is read from shared preferences at call time, not when the client is
        // built.
        doRegistration(new RegistrationPayload(token, accountKey, userToken, cardKeyId, cardKeyPin, cardKeySecret, traceId,
                SharedPrefManager.getInstance().loadDeviceID(), "android", FileUtils.getAppVersionName(), "r2", password), callback);
    }

    /**
     * Registers the account key with the key tuple held by the key server.
     */
    void doRegisterServerKey(String token, String accountKey, String userToken, String softKey, String traceId,
                             String password, final Callback.DefaultCallback<DoRegistrationResponse> callback) {
        // Uses the shorter RegistrationPayload constructor, where the single softKey takes the
        // place of the three card-key values; the type stays "r2".
        doRegistration(new RegistrationPayload(token, accountKey, userToken, softKey, traceId,
                SharedPrefManager.getInstance().loadDeviceID(), "android", FileUtils.getAppVersionName(), "r2", password), callback);
    }

    private void doRegistration(RegistrationPayload payload, final Callback.DefaultCallback<DoRegistrationResponse> callback) {
        deliver(getService(RegistrationService.class).doRegistration(payload), "doRegistration", callback);
    }

    /** Runs the request on a new thread and hands its answer, or its error, to the callback on the main thread. */
    private <T> void deliver(Observable<T> request, final String name, final Callback.DefaultCallback<T> callback) {
        // subscribeOn runs the blocking HTTP call on a new thread for each request, and observeOn
        // moves both the success and the error callback onto the main thread.
        request.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<T>() {
            @Override
            public void call(T resp) {
                DebugLog.logInfo(TAG, "[RestApi] " + name + ": success.");
                callback.onSucceeded(resp);
            }
        }, getOnErrorHandler("[RestApi] " + name, callback));
    }
}
