/*
 * Fetches an Entrance from the cloud by POSTing JSON to the relative path v3, sending either a
 * user-token body or a domain body, and returns the result through a callback. The public overload
 * builds the Observable and runs the request on a new thread. Success is delivered on the Android
 * main thread, and failures go to the error handler inherited from ApiBase.
 */
package bramevio.trueme.cloud.ruby;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.EntranceV1param;
import bramevio.trueme.cloud.ruby.model.EntranceV2param;

import util.AppLogger;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class EntranceApi extends ApiBase {
    private static final String TAG = AppLogger.getTagPrefix() + "RubyCloudApi";

    /**
     * Success is logged and forwarded only when callback is non-null, but a null callback still
     * sends the request. The label and the callback are both handed to getOnErrorHandler for the
     * failure path.
     */
    void getDomainEntrance(final String domain, String userToken, String lang, final Callback.DefaultCallback<Entrance> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getDomainEntrance(domain, userToken, lang).subscribeOn(scheduler).observeOn(mainScheduler).subscribe(new Action1<Entrance>() {
            @Override
            public void call(Entrance result) {
                if (callback != null) {
                    AppLogger.logDebug(EntranceApi.TAG, "[RestApi] getDomainEntrance: success.");
                    callback.onSucceeded(result);
                }
            }
        }, getOnErrorHandler("[RestApi] getDomainEntrance", callback));
    }

    /**
     * A non-empty userToken takes priority. For token "abc", the body is EntranceV2param and
     * domain is ignored. For a null or "" token, domain is sent in EntranceV1param. lang goes into
     * both bodies.
     */
    private Observable<Entrance> getDomainEntrance(String domain, String userToken,  String lang) {
        if (!TextUtils.isEmpty(userToken)) {
            return getService(EntranceServiceV3.class).getDomainEntranceByUserToken(new EntranceV2param(userToken,  lang));
        } else {
            return getService(EntranceServiceV3.class).getDomainEntranceByDomain(new EntranceV1param(domain,  lang));
        }
    }

    /**
     * Supplies ENTRANCE_API_TIMEOUT_SECOND as this API's HTTP timeout.
     */
    @Override
    protected long getHttpTimeout() {
        return ENTRANCE_API_TIMEOUT_SECOND;
    }

    interface EntranceServiceV1 {
        @Headers({"Content-Type: application/json"})
        @POST("v3")
        Observable<Entrance> getDomainEntranceByDomain(@Body EntranceV1param param);

        @Headers({"Content-Type: application/json"})
        @POST("v3")
        Observable<Entrance> getDomainEntranceByUserToken(@Body EntranceV2param param);
    }

    /**
     * Retrofit interface used by the private getDomainEntrance. Both methods POST JSON to the same
     * path v3 and differ only in body type.
     */
    interface EntranceServiceV3 {
        @Headers({"Content-Type: application/json"})
        @POST("v3")
        Observable<Entrance> getDomainEntranceByDomain(@Body EntranceV1param param);

        @Headers({"Content-Type: application/json"})
        @POST("v3")
        Observable<Entrance> getDomainEntranceByUserToken(@Body EntranceV2param param);
    }
}
