/*
 * Sends remote authentication commands to the server and reports the outcome through a
 * Callback.AuthCallback. Each public method first checks its key argument, then subscribes to an
 * Observable from the matching protected helper, running the request on a new thread and
 * delivering the result on the Android main thread. The helpers get a proxy from ApiBaseAuth: the
 * account-based calls use the shared base-URL service, while the IMEI-based calls build a service
 * for the given endpoint. Server replies are parsed into Status objects.
 */
package bramevio.trueme.cloud;

import android.util.Log;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AuthApi extends ApiBaseAuth {
    private static final String TAG = "AuthApi";

    /**
     * Endpoints on the configured base server; each sends its arguments as form-encoded fields and
     * emits the parsed Status.
     */
    protected interface AuthService {
        @FormUrlEncoded
        @POST("api/remoteAuthCommands/auth_request")
        Observable<Status> authRequest(@Field("account") String account,
                                       @Field("action") String action,
                                       @Field("message") String message);

        /**
         * Reply path: status and response go as form fields alongside the account.
         */
        @FormUrlEncoded
        @POST("api/remoteAuthCommands/auth_response")
        Observable<Status> authResponse(@Field("account") String account,
                                        @Field("status") String status,
                                        @Field("response") String response);
    }

    /**
     * Endpoints resolved relative to a caller-supplied base URL, each sending only the IMEI field.
     */
    protected interface WebDemoAuthService {
        @FormUrlEncoded
        @POST("call_log/api/users/auth")
        Observable<Status> auth(@Field("IMEI") String IMEI);

        @FormUrlEncoded
        @POST("call_log/api/users/reject")
        Observable<Status> reject(@Field("IMEI") String IMEI);
    }

    /**
     * Posts an auth request for the given account; action and message may be null, in which case
     * Retrofit omits those form fields.
     */
    public static void authRequest(ApiClient client, String account,
                                   String action, String message,
                                   final Callback.AuthCallback callback) {
        // An empty or null account fails synchronously, before any thread is started, with the
        // message passed straight to onFailed.
        if (account == null || account.isEmpty()) {
            Log.e(TAG, "[RestApi] authRequest send failure : "
                    + "account is required parameter, can't be empty or null");
            callback.onFailed("account is required parameter, can't be empty or null");
            return;
        }
        // subscribeOn a new thread keeps the network call off the caller's thread; observeOn the
        // main thread means both callback methods run on the UI thread.
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        // Subscribing is what sends the request, since the Observable from Retrofit is cold and
        // does nothing until here.
        authRequest(client, account, action, message)
                .subscribeOn(scheduler).observeOn(mainScheduler)
                .subscribe(new Action1<Status>() {
                    @Override
                    public void call(Status output) {
                        if (callback != null) {
                            Log.i(TAG, "[RestApi] AuthService authRequest send success");
                            callback.onSucceeded(output);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable caught) {
                        if (callback != null) {
                            // getMessage may be null for some throwables, so onFailed can receive
                            // null.
                            String error = caught.getMessage();
                            Log.e(TAG, "[RestApi] AuthService authRequest send failure : " + error);
                            callback.onFailed(error);
                        }
                    }
                });
    }

    /**
     * Posts the reply to an earlier auth request, carrying the account, a status and a response
     * string; same validation, threading and callback handling as authRequest.
     */
    public static void authResponse(ApiClient client, String account,
                                    String status, String response,
                                    final Callback.AuthCallback callback) {
        if (account == null || account.isEmpty()) {
            Log.e(TAG, "[RestApi] authResponse send failure : "
                    + "account is required parameter, can't be empty or null");
            callback.onFailed("account is required parameter, can't be empty or null");
            return;
        }
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        authResponse(client, account, status, response)
                .subscribeOn(scheduler).observeOn(mainScheduler)
                .subscribe(new Action1<Status>() {
                    @Override
                    public void call(Status output) {
                        if (callback != null) {
                            Log.i(TAG, "[RestApi] AuthService authResponse send success");
                            callback.onSucceeded(output);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable caught) {
                        if (callback != null) {
                            String error = caught.getMessage();
                            Log.e(TAG, "[RestApi] AuthService authResponse send failure : " + error);
                            callback.onFailed(error);
                        }
                    }
                });
    }

    /**
     * Sends the IMEI to the auth path under the given endpoint rather than the base server; a new
     * Retrofit instance is built for the call.
     */
    public static void authResponseWithEndpoint(
            ApiClient client, String endpoint,
            String IMEI, final Callback.AuthCallback callback) {
        // Only the IMEI is checked here; an invalid endpoint throws from Retrofit's builder to the
        // caller instead of reaching onFailed.
        if (IMEI == null || IMEI.isEmpty()) {
            Log.e(TAG, "[RestApi] authResponseWithEndpoint send failure : "
                    + "account is required parameter, can't be empty or null");
            callback.onFailed("account is required parameter, can't be empty or null");
            return;
        }
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        authResponseWithEndpoint(client, endpoint, IMEI)
                .subscribeOn(scheduler).observeOn(mainScheduler)
                .subscribe(new Action1<Status>() {
                    @Override
                    public void call(Status output) {
                        if (callback != null) {
                            Log.i(TAG, "[RestApi] AuthService authResponseWithEndpoint send success");
                            callback.onSucceeded(output);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable caught) {
                        if (callback != null) {
                            String error = caught.getMessage();
                            Log.e(TAG, "[RestApi] AuthService authResponseWithEndpoint send failure : " + error);
                            callback.onFailed(error);
                        }
                    }
                });
    }

    /**
     * Same flow as authResponseWithEndpoint but posts the IMEI to the reject path.
     */
    public static void rejectResponseWithEndpoint(
            ApiClient client, String endpoint,
            String IMEI, final Callback.AuthCallback callback) {
        if (IMEI == null || IMEI.isEmpty()) {
            Log.e(TAG, "[RestApi] rejectResponseWithEndpoint send failure : "
                    + "account is required parameter, can't be empty or null");
            callback.onFailed("account is required parameter, can't be empty or null");
            return;
        }
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        rejectResponseWithEndpoint(client, endpoint, IMEI)
                .subscribeOn(scheduler).observeOn(mainScheduler)
                .subscribe(new Action1<Status>() {
                    @Override
                    public void call(Status output) {
                        if (callback != null) {
                            Log.i(TAG, "[RestApi] AuthService rejectResponseWithEndpoint send success");
                            callback.onSucceeded(output);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable caught) {
                        if (callback != null) {
                            String error = caught.getMessage();
                            Log.e(TAG, "[RestApi] AuthService rejectResponseWithEndpoint send failure : " + error);
                            callback.onFailed(error);
                        }
                    }
                });
    }

    /**
     * Protected helpers return the Observable without subscribing, so callers pick their own
     * schedulers; nothing is sent until subscription.
     */
    protected static Observable<Status> authRequest(
            ApiClient client, String account,
            String action, String message) {
        // Goes through the shared Retrofit, whose base URL is fixed the first time getService
        // runs.
        return getService(client, AuthService.class).authRequest(account, action, message);
    }

    protected static Observable<Status> authResponse(
            ApiClient client, String account,
            String status, String response) {
        return getService(client, AuthService.class).authResponse(account, status, response);
    }

    /**
     * Builds a fresh service for this endpoint on every call, so no state is kept between endpoint
     * requests.
     */
    protected static Observable<Status> authResponseWithEndpoint(
            ApiClient client, String endpoint, String IMEI) {
        return
                getServiceWithEndpoint(client, endpoint, WebDemoAuthService.class)
                        .auth(IMEI);
    }

    protected static Observable<Status> rejectResponseWithEndpoint(
            ApiClient client, String endpoint, String IMEI) {
        return
                getServiceWithEndpoint(client, endpoint, WebDemoAuthService.class)
                        .reject(IMEI);
    }
}
