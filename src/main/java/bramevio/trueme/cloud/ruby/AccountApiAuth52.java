/*
 * Wraps one cloud service's account and auth52 REST endpoints behind callback methods, and runs a
 * login that signs a challenge. Each callback method builds an Rx Observable from the Retrofit
 * AccountService, subscribes on a fresh thread and passes the result to a callback, with errors
 * sent to the inherited error handler. Login runs as a chain: fetch a challenge for the uid, hash
 * it with SHA-256, have the active key sign it with ECDSA, and convert the signature to DER hex.
 * That hex is then posted to get an AccessToken, which is stored here and in RubyCloudApi.
 * processLogin queues this chain as a loginTask on the serial AsyncTask executor, which blocks its
 * worker for up to 15 seconds and reports the first outcome on the main thread.
 */
package bramevio.trueme.cloud.ruby;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import bramevio.trueme.cloud.ruby.Authenication.Signature;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.RequestLoginResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetMultiSignStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52RequestPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52RequestResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxAuth52Resp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3AuthRequestPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.X3AuthRequestResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ExpiredTimeInfo;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.IxKeyManager;

import app.util.DebugLog;

import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Uses the base class for getService, getUID, the access-token accessors and getOnErrorHandler.
 * Every auth52 endpoint URL built here uses getUID() as its {id} path segment.
 */
class AccountApiAuth52 extends ApiBaseAuth52 {

    private static final String TAG = DebugLog.getTagPrefix() + "AccountApiAuth52";

    //region Retrofit Interface
    private interface AccountService {
        //region login
        @GET("api/accounts/login/request")
        Observable<RequestLoginResponse> getLoginRequest(@Query("uid") String uid);

        /**
         * Form-encoded POST. In the login chain, challengeResponse carries the hex DER signature,
         * cid carries the challenge id, and kid is sent empty.
         */
        @FormUrlEncoded
        @POST("api/accounts/login")
        Observable<AccessToken> login(@Field("uid") String uid,
                                             @Field("cid") String cid,
                                             @Field("kid") String kid,
                                             @Field("challengeResponse") String challengeResponse);
        //endregion

        //region GetRequestList
        @POST("auth52/{id}/request_list/v2")
        Observable<GetR2BoxAuth52Resp> getAuth52RequestList(@Path("id") String userCid,
                                                            @Body GetR2BoxAuth52Payload payload);
        //endregion

        //region getAuth52Request
        @POST("auth52/{id}/auth_request")
        Observable<GetR2BoxAuth52RequestResp> getAuth52Request(@Path("id") String userCid,
                                                               @Body GetR2BoxAuth52RequestPayload payload);
        //endregion

        //region getMultiSignStatus
        @GET("auth52/{id}/info_center/multi_sign")
        Observable<GetMultiSignStatusResp> getMultiSignStatus(@Path("id") String userCid,
                                                              @Query("reqId") String requestId,
                                                              @Query("authId") String authId);
        //endregion

        //region GetX3Auth52Request
        @POST("auth52/{id}/request")
        Observable<X3AuthRequestResp> getX3Auth52Request(@Path("id") String userCid,
                                                         @Body X3AuthRequestPayload payload);
        //endregion
    }
    //endregion

    private void getLoginRequest(final String uid, final Callback.DefaultCallback<RequestLoginResponse> callback) {
        // Both the request and its delivery run on new threads, unlike the auth52 calls below, so
        // the success callback runs on a worker thread and not on the main thread.
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = Schedulers.newThread();

        getLoginRequest(uid)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<RequestLoginResponse>() {
                    @Override
                    public void call(RequestLoginResponse response) {
                        // With a null callback the response is dropped, but errors still go to the
                        // inherited handler with that same callback.
                        if (callback != null) {
                            DebugLog.logInfo(TAG, "[RestApi] Account request-login success.");
                            callback.onSucceeded(response);
                        }
                    }
                }, getOnErrorHandler("[RestApi] Account request-login", callback));
    }

    /**
     * cid is the id returned with the challenge, and challengeReponse is the signature over that
     * challenge.
     */
    private void login(final String uid, String cid, String kid, String challengeReponse ,final Callback.AccountLoginCallback callback) {
        DebugLog.logDebug(TAG, "login()");

        // A null or empty signature fails at once with a blank RestfulError and no network call is
        // made. Here callback is dereferenced without a null check, so callers must pass one.
        if (challengeReponse == null || challengeReponse.isEmpty()) {
            DebugLog.logError(TAG, "[RestApi] Account verify failure : " +
                    "Parameters is required parameter don't be empty or null");
            callback.onFailed(new RestfulError());
            return;
        }

        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = Schedulers.newThread();

        login(uid, cid, kid, challengeReponse)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<AccessToken>() {
                    @Override
                    public void call(AccessToken result) {
                        // A null body counts as failure even though the request itself completed.
                        if (result == null) {
                            DebugLog.logInfo(TAG, "[RestApi] Account login failure.");
                            callback.onFailed(new RestfulError());
                        } else {
                            if (callback != null) {
                                DebugLog.logInfo(TAG, "[RestApi] Account login success.");
                                // The token is stored twice, in this instance (read by
                                // getAccessToken in loginTask) and in the RubyCloudApi singleton,
                                // both before the callback fires, so the caller already sees it
                                // set.
                                setAccessToken(result);
                                RubyCloudApi.getInstance().setAccessToken(result);
                                callback.onSucceeded(result);
                            }
                        }
                    }
                }, getOnErrorHandler("[RestApi] Account login", callback));
    }

    //region GetRequestList
    void getAuth52RequestList(int type, int startAt, final int limit, final Callback.DefaultCallback<GetR2BoxAuth52Resp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        // The response is delivered on the Android main thread, so callback code may touch UI;
        // only the network work runs on the new thread.
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        getAuth52RequestList(type, startAt, limit)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<GetR2BoxAuth52Resp>() {
                    @Override
                    public void call(GetR2BoxAuth52Resp getR2BoxAuth52Resp) {
                        Log.i(TAG, "[RestApi] getAuth52RequestList: success.");
                        callback.onSucceeded(getR2BoxAuth52Resp);

                    }
                }, getOnErrorHandler("[RestApi] getAuth52RequestList", callback));
    }
    //endregion

    void getAuth52Request(String userCid, String requestId, final Callback.DefaultCallback<GetR2BoxAuth52RequestResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        // userCid becomes the first argument of the private overload, which puts it in the
        // payload's status field, while the URL id comes from getUID().
        getAuth52Request(userCid, requestId)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<GetR2BoxAuth52RequestResp>() {
                    @Override
                    public void call(GetR2BoxAuth52RequestResp getR2BoxAuth52RequestResp) {
                        Log.i(TAG, "[RestApi] getAuth52Request: success.");
                        callback.onSucceeded(getR2BoxAuth52RequestResp);
                    }
                }, getOnErrorHandler("[RestApi] getAuth52Request", callback));
    }

    /**
     * Each call polls once; a new random reqId is generated per call, so two polls for the same
     * authId never share a reqId.
     */
    void getMultiSignStatus(String authId, final Callback.DefaultCallback<GetMultiSignStatusResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        getMultiSignStatus(authId)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<GetMultiSignStatusResp>() {
                    @Override
                    public void call(GetMultiSignStatusResp res) {
                        Log.i(TAG, "[RestApi] getMultiSignStatus: success.");
                        callback.onSucceeded(res);
                    }
                }, getOnErrorHandler("[RestApi] getMultiSignStatus", callback));
    }

    /**
     * userCid goes in the request body as payload.id, while the path segment still uses getUID().
     */
    void getX3Auth52Request(X3AuthRequestPayload.AuthRequest authRequest, String userCid, final Callback.DefaultCallback<X3AuthRequestResp> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();

        getX3Auth52Request(authRequest, userCid)
                .subscribeOn(subscribeScheduler)
                .observeOn(observeScheduler)
                .subscribe(new Action1<X3AuthRequestResp>() {
                    @Override
                    public void call(X3AuthRequestResp res) {
                        Log.i(TAG, "[RestApi] getX3Auth52Request: success.");
                        callback.onSucceeded(res);
                    }
                }, getOnErrorHandler("[RestApi] getX3Auth52Request", callback));
    }

    //region Private Methods
    ///////////////////////////////////////////////////////////////////////////
    // Private Methods
    ///////////////////////////////////////////////////////////////////////////

    //region Retrofit Private Methods
    private Observable<GetR2BoxAuth52Resp> getAuth52RequestList(int type, int startAt, final int limit) {
        // The payload takes startAt from the caller and fixes limit and offset at 0; type is not
        // sent.
        GetR2BoxAuth52Payload payload = new GetR2BoxAuth52Payload();
        payload.startAt = startAt;
        payload.limit = 0;
        payload.offset = 0;

        return getService(AccountService.class).getAuth52RequestList(getUID(), payload);
    }

    private Observable<GetR2BoxAuth52RequestResp> getAuth52Request(String status, String uuid) {
        GetR2BoxAuth52RequestPayload payload = new GetR2BoxAuth52RequestPayload();
        payload.status = status;
        payload.uuid = uuid;

        return getService(AccountService.class).getAuth52Request(getUID(), payload);
    }

    private Observable<RequestLoginResponse> getLoginRequest(String uid) {
        return getService(AccountService.class).getLoginRequest(uid);
    }

    private Observable<GetMultiSignStatusResp> getMultiSignStatus(String authId) {
        // UUID.randomUUID gives a random version 4 id in its 36-character string form.
        String id = UUID.randomUUID().toString();
        return getService(AccountService.class).getMultiSignStatus(getUID(), id, authId);
    }

    private Observable<X3AuthRequestResp> getX3Auth52Request(X3AuthRequestPayload.AuthRequest authRequest, String userCid) {
        X3AuthRequestPayload payload = new X3AuthRequestPayload();
        payload.id = userCid;
        // The version string is fixed to auth52 for every X3 request built here.
        payload.version = "auth52";
        payload.authReq = authRequest;

        return getService(AccountService.class).getX3Auth52Request(getUID(), payload);
    }

    private Observable<AccessToken> login(String uid, String cid, String kid, String challengeReponse) {
        return getService(AccountService.class).login(uid, cid , kid, challengeReponse);
    }
    //endregion

    //endregion

    private class loginTask extends AsyncTask<Void, Void, String> {

        /**
         * Receives the final outcome. On the login path it is posted to the main thread; on the
         * bypass path it is called directly on the worker thread.
         */
        Callback.LoginReadyCallback mCallback;
        /**
         * When true, the challenge login runs even if an access token is already held.
         */
        boolean mbNeedLogin;
        String mUid;
        boolean mbReported; // set by the first outcome reported; a later one (a chain ending after the timeout) is dropped

        /**
         * Posts the outcome to the main looper, with null meaning success. mbReported is only read
         * and set inside these posted runnables, which all run on the main thread, so the
         * check-and-set needs no lock. Example: the chain succeeds at 17 s, after the 15 s timeout
         * has posted its error; the timeout runnable runs first, so the later success runnable
         * returns without calling mCallback.
         */
        void callback(final RestfulError error) {
            Handler mainThread = new Handler(Looper.getMainLooper());
            mainThread.post(new Runnable() {
                @Override
                public void run() {
                    if (mbReported) {
                        return;
                    }
                    mbReported = true;
                    if (error == null) {
                        mCallback.onSucceeded();
                    } else {
                        mCallback.onFailed(error);
                    }
                }
            });
        }

        /**
         * Inner chain: request a challenge, sign it with the active key, then log in. A failure at
         * each step is forwarded to callback.onFailed, and only the full path reaches onSucceeded.
         */
        void processLogin(final String uid, final Callback.LoginReadyCallback callback) {
            getLoginRequest(uid, new Callback.DefaultCallback<RequestLoginResponse>() {
                        @Override
                        public void onFailed(RestfulError error) {
                            callback.onFailed(error);
                        }

                        @Override
                        public void onSucceeded(final  RequestLoginResponse response) {
                            // The same getBytes() conversion of the challenge feeds both the plain
                            // data and the digest, so the two entries describe identical bytes.
                            String data = response.challenge;
                            Bundle bndl = new Bundle();
                            bndl.putByteArray("DATA_SIGN_PLAN_DATA", data.getBytes());
                            try {
                                // The SHA-256 digest of those bytes is added next to the plain
                                // data. If digesting throws, the catch only logs, and the signer
                                // receives the bundle without the digest entry.
                                MessageDigest instance = MessageDigest.getInstance("SHA-256");
                                instance.update(data.getBytes());
                                byte[] hashPlainData = instance.digest();
                                bndl.putByteArray("DATA_SIGN_DIGEST_DATA", hashPlainData);
                            } catch (Exception e) {
                                DebugLog.logError(TAG, "receiveApproveReply, exception: " + e.toString());
                            }

                            // Signing is asynchronous: the provider answers through
                            // onECDSASignatureReady, and the other three callback methods do
                            // nothing here.
                            IxKeyManager.getInstance().getActiveKeyProxy().getECCryptoProvider()
                                    .processCryptoData("TAG_ECDSA_SIGN", bndl, new ECCryptoCallback() {
                                @Override
                                public void onPublicKeyReady(int result, byte[] pubKey) {}

                                @Override
                                public void onECDSASignatureReady(int result, byte[] signature) {
                                    // A result of 0 is treated as a valid signature; any other
                                    // value fails the login without a network call.
                                    if (result == 0) {
                                        // The raw signature from the key is re-encoded as DER, and
                                        // null means it could not be converted.
                                        byte[] sign = Signature.convertToDER(signature);
                                        if (sign == null) {
                                            DebugLog.logError(TAG, "convertToDER failed");
                                            callback.onFailed(new RestfulError("lazyLogin() : signature convert failed"));
                                            return;
                                        }

                                        // The DER bytes are sent as a hex string in the
                                        // challengeResponse field.
                                        String realSignature = DataUtil.bytesToHexString(sign);
                                        DebugLog.logDebugIfEnabled(TAG, "signature returned =" + realSignature);

                                        // The challenge response id is sent as cid, and kid is
                                        // left empty.
                                        login(uid, response.id, "", realSignature,
                                                new Callback.AccountLoginCallback() {
                                                    @Override
                                                    public void onFailed(RestfulError error) {
                                                        callback.onFailed(error);
                                                    }

                                                    @Override
                                                    public void onSucceeded(AccessToken result) {
                                                        // login() has already stored this token. Storing it
                                                        // again here keeps this instance's copy set before
                                                        // the expiry update and before onSucceeded releases
                                                        // the waiting latch.
                                                        setAccessToken(result);

                                                        //update AccountExpiredDate
                                                        Context ctx = ApplicationContextHelper.getInstance()
                                                                .getContext();
                                                        // The saved expiry record is loaded and given the
                                                        // token's licenseExpiry, then written back only when
                                                        // an application context is available.
                                                        ExpiredTimeInfo info =
                                                                SharedPrefManager.getInstance(ctx)
                                                                        .loadAccountExpiredDate();
                                                        info.setExpireTime(result.licenseExpiry);
                                                        if (ctx != null) {
                                                            SharedPrefManager.getInstance(ctx)
                                                                    .saveAccountExpiredDate(info);
                                                        }

                                                        // Success is reported only after the expiry has been
                                                        // handled, so the waiting loginTask is not released
                                                        // before then.
                                                        callback.onSucceeded();
                                                    }
                                                }
                                        );
                                    } else {
                                        DebugLog.logError(TAG, "lazyLogin() : signature sign failed");
                                        callback.onFailed(new RestfulError(
                                                "lazyLogin() : signature sign failed"));
                                    }

                                }

                                @Override
                                public void onECDHSharedSecretReady(int result, byte[] secret, byte[] aes256Key) {
                                }

                                @Override
                                public void onECDSAVerify(int result, boolean isValid) {
                                }
                            });
                        }
                    }
            );
        }


        /**
         * need=true forces a fresh challenge login. The task keeps its callback and uid for
         * doInBackground.
         */
        loginTask(boolean need, String uid, Callback.LoginReadyCallback callback) {
            mCallback = callback;
            mUid = uid;
            mbNeedLogin = need;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {

            DebugLog.logInfo(TAG, "processLogin mbNeedLogin: " + mbNeedLogin);

            // A login runs when it is forced or when no access token is held yet; otherwise
            // success is reported at once.
            if (mbNeedLogin || getAccessToken() == null)
            {
                try {
                    // The latch turns the asynchronous chain into a blocking wait on this worker
                    // thread. Because the executor is serial, the next queued login starts only
                    // after this one ends or times out.
                    final CountDownLatch signal = new CountDownLatch(1);
                    processLogin(mUid, new Callback.LoginReadyCallback() {
                        @Override
                        public void onFailed(RestfulError error) {
                            callback(error);
                            signal.countDown();
                        }

                        @Override
                        public void onSucceeded() {
                            callback(null);
                            DebugLog.logInfo(TAG, "processLogin finish");
                            signal.countDown();
                        }
                    });

                    // The whole chain gets up to 15 seconds. On timeout an error is reported, but
                    // the chain keeps running and may still store a token later; mbReported drops
                    // its late outcome.
                    if (signal.await(15, TimeUnit.SECONDS)) {
                        DebugLog.logInfo(TAG, "loginTask finish");
                    } else {
                        DebugLog.logError(TAG, "login task timeout");
                        callback(new RestfulError("timeout"));
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupted wait is reported as a failure, and mbReported keeps a later
                    // chain result from also being delivered.
                    callback(new RestfulError("Interrupted"));
                }
            }
            else
            {
                DebugLog.logInfo(TAG, "loginTask bypass");
                // This path calls mCallback directly on the background thread rather than through
                // callback(), so it is neither posted to the main thread nor marked in mbReported.
                mCallback.onSucceeded();
            }

            // The returned string only reaches onPostExecute, which ignores it.
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            DebugLog.logInfo(TAG, "login task done");
        }

        @Override
        protected void onCancelled(){
        }
    }

    /**
     * Default entry point: it logs in only if no access token is held.
     */
    void processLogin(String uid, Callback.LoginReadyCallback callback)
    {
        processLogin(false, uid, callback);
    }

    /**
     * SERIAL_EXECUTOR runs tasks one at a time in submission order. Since each task blocks for up
     * to 15 s, a second call waits behind the first and then sees any token the first one stored.
     */
    void processLogin(boolean need, String uid, Callback.LoginReadyCallback callback)
    {
        (new loginTask(need, uid, callback))
                .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

}
