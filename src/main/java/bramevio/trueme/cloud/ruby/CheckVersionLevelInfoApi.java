/*
 * Asks the server for API level and version information and delivers the response to a callback on
 * the Android main thread. The private method builds the Retrofit call with platform "android" and
 * a deploy stage of "prod" or "dev". The public method subscribes on a new thread and turns a null
 * response into a failure. Other errors go to the handler that ApiBase builds from the label and
 * callback.
 */
package bramevio.trueme.cloud.ruby;

import bramevio.trueme.cloud.ruby.model.CheckVersionLevelInfoResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;

import app.util.DebugLog;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class CheckVersionLevelInfoApi extends ApiBase{

    private final static String TAG = DebugLog.getTagPrefix() + "CheckVersionLevelInfoApi";

    /**
     * The callback may be null; results are then only logged.
     */
    void getVersionLevelInfo(final Callback.DefaultCallback<CheckVersionLevelInfoResponse> callback) {
        Scheduler _IoScheduler;
        Scheduler _UiScheduler;

        // A fresh thread per call runs the network request, and observeOn moves result delivery to
        // the main thread.
        _IoScheduler = Schedulers.newThread();
        _UiScheduler = AndroidSchedulers.mainThread();

        getVersionLevelInfo()
                .subscribeOn(_IoScheduler)
                .observeOn(_UiScheduler)
                .subscribe(new Action1<CheckVersionLevelInfoResponse>() {
                    @Override
                    public void call(CheckVersionLevelInfoResponse response) {

                        // A null response is reported through onFailed with a RestfulError rather
                        // than passed on as a success.
                        if(response == null){
                            DebugLog.logError(TAG,"[RestApi] getVersionLevelInfo: response should not be null");
                            if(callback!=null){
                                callback.onFailed(new RestfulError("[RestApi] getVersionLevelInfo: response should not be null"));
                            }
                        }else{
                            if(callback!=null){

                                DebugLog.logDebug(TAG,"[RestApi] getVersionLevelInfo: success");
                                callback.onSucceeded(response);
                            }
                        }
                    }
                },getOnErrorHandler("[RestApi] getVersionLevelInfo",callback));
    }

    private Observable<CheckVersionLevelInfoResponse> getVersionLevelInfo(){
        // The stage is "dev" unless RestfulApiConstants reports a production entrance token.
        String deployStage = "dev";

        if (RestfulApiConstants.isEntranceTokenProd()) {
            deployStage = "prod";
        }
        // Produces, for example, GET api/APILevelVersionV2?app_platform=android&deploy_stage=prod;
        // the request runs when the returned Observable is subscribed.
        return getService(Service.class).getVersionLevelInfo("android",deployStage);
    }

    /**
     * Retrofit endpoint definition that getService turns into a working client.
     */
    private interface Service {
        @GET("api/APILevelVersionV2")
        Observable<CheckVersionLevelInfoResponse> getVersionLevelInfo(@Query("app_platform") String platform,
                                                                      @Query("deploy_stage") String deployStage);

    }
}
