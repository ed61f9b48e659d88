/*
 * Wraps the chat-room REST calls and a challenge-response account login, built on Retrofit
 * services and error handling inherited from ApiBaseR2drop. Each callback-style method subscribes
 * an RxJava observable from AccountService and reports through a Callback: room calls run on a new
 * thread and deliver on the main thread, while login calls run and deliver on new threads. Login
 * goes through loginTask, which runs on AsyncTask.SERIAL_EXECUTOR. If a token is already stored,
 * it reports success straight away. Otherwise it fetches a challenge, has the active key proxy
 * ECDSA-sign it, posts the DER signature as hex, and saves the returned token and license expiry.
 * The worker thread waits up to 15 seconds for that chain, and only the first outcome reaches the
 * caller, posted to the main thread.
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
import bramevio.trueme.cloud.ruby.model.R2dropCreateChatRoomPayload;
import bramevio.trueme.cloud.ruby.model.RequestLoginResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.R2DropCreateChatRoom;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import app.util.DebugLog;

import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

class AccountApiR2drop extends ApiBaseR2drop {
    private static final String TAG = DebugLog.getTagPrefix() + "AccountApiR2drop";

    /**
     * Retrofit builds this interface into a proxy; its paths are relative to the base URL, and
     * each method returns an Observable that sends nothing until it is subscribed.
     */
    private interface AccountService {

        /**
         * Sends the challenge answer as form fields; the only caller here passes the id from the
         * login request as cid and an empty kid.
         */
        @FormUrlEncoded
        @POST("api/accounts/login")
        Observable<AccessToken> login(@Field("uid") String uid, @Field("cid") String cid,
                                      @Field("kid") String kid,
                                      @Field("challengeResponse") String signedChallenge);

        /**
         * The response carries the challenge string to sign and the id that is later sent as cid.
         */
        @GET("api/accounts/login/request")
        Observable<RequestLoginResponse> getLoginRequest(@Query("uid") String uid);


        /**
         * The payload object is serialized by the Retrofit converter as the request body.
         */
        @HTTP(method = "POST", path = "r2drop/api/v1/rooms", hasBody = true)
        Observable<R2DropCreateChatRoom> createR2dropChatRoom(@Body R2dropCreateChatRoomPayload payload);

        /**
         * The response is typed as Object because the caller only needs to know the call
         * succeeded.
         */
        @DELETE("r2drop/api/v1/rooms/{roomID}")
        Observable<Object> deleteR2dropChatRoom(@Path("roomID") String roomId);

        @GET("r2drop/api/v1/rooms/{roomID}")
        Observable<Object> getR2dropChatRoomStatus(@Path("roomID") String roomId);
    }

    /**
     * type becomes the payload's protocol type. The success path calls callback without a null
     * check, so callers must pass one, while errors go through the inherited handler.
     */
    void createR2dropChatRoom(int type, final Callback.DefaultCallback<R2DropCreateChatRoom> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        // subscribeOn decides which thread runs the HTTP call, and observeOn moves the success
        // action to the main thread so the callback may touch UI.
        createR2dropChatRoom(type).subscribeOn(subscribeScheduler).observeOn(observeScheduler)
                .subscribe(new Action1<R2DropCreateChatRoom>() {
                    @Override
                    public void call(R2DropCreateChatRoom r2DropCreateChatRoom) {
                        Log.i(TAG, "[RestApi] createR2dropChatRoom: success.");
                        callback.onSucceeded(r2DropCreateChatRoom);
                    }
                }, getOnErrorHandler("[RestApi] createR2dropChatRoom", callback));
    }

    /**
     * Same threading as createR2dropChatRoom; the server's reply is passed through untyped.
     */
    void deleteR2dropChatRoom(String roomId, final Callback.DefaultCallback<Object> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        deleteR2dropChatRoom(roomId).subscribeOn(subscribeScheduler).observeOn(observeScheduler)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        Log.i(TAG, "[RestApi] deleteR2dropChatRoom: success.");
                        callback.onSucceeded(response);
                    }
                }, getOnErrorHandler("[RestApi] deleteR2dropChatRoom", callback));

    }

    /**
     * Same threading as createR2dropChatRoom; the room status body is handed to the caller
     * uninterpreted.
     */
    void getR2dropChatRoomStatus(String roomId, final Callback.DefaultCallback<Object> callback) {
        Scheduler subscribeScheduler = Schedulers.newThread();
        Scheduler observeScheduler = AndroidSchedulers.mainThread();
        getR2dropChatRoomStatus(roomId).subscribeOn(subscribeScheduler).observeOn(observeScheduler)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        Log.i(TAG, "[RestApi] getR2DropChatRoomStatus: success.");
                        callback.onSucceeded(response);
                    }
                }, getOnErrorHandler("[RestApi] getR2DropChatRoomStatus", callback));
    }

    /**
     * Both the request and the delivery run on new threads, not the main thread, so the signing
     * and the login that follow in loginTask also run off the UI thread.
     */
    private void getLoginRequest(final String uid,
                                 final Callback.DefaultCallback<RequestLoginResponse> callback) {
        Scheduler requestScheduler = Schedulers.newThread();
        Scheduler respondScheduler = Schedulers.newThread();
        getLoginRequest(uid)
                .subscribeOn(requestScheduler)
                .observeOn(respondScheduler)
                .subscribe(new Action1<RequestLoginResponse>() {
                    @Override
                    public void call(RequestLoginResponse response) {
                        // A null callback is tolerated here, so the result is simply dropped.
                        if (callback != null) {
                            DebugLog.logInfo(TAG, "[RestApi] Account request-login success.");
                            callback.onSucceeded(response);
                        }
                    }
                }, getOnErrorHandler("Account request-login", callback));
    }

    /**
     * Checks the signature before any network call; a null or empty value fails at once,
     * synchronously, on the caller's thread.
     */
    private void login(String uid, String cid, String kid, String signedChallenge,
                       final Callback.AccountLoginCallback callback) {
        DebugLog.logDebug(TAG, "login()");
        if (signedChallenge != null && !signedChallenge.isEmpty()) {
            Scheduler requestScheduler = Schedulers.newThread();
            Scheduler respondScheduler = Schedulers.newThread();
            login(uid, cid, kid, signedChallenge)
                    .subscribeOn(requestScheduler)
                    .observeOn(respondScheduler)
                    .subscribe(new Action1<AccessToken>() {
                        @Override
                        public void call(AccessToken accessToken) {
                            // A null token body counts as a failure reported with a default
                            // RestfulError.
                            if (accessToken == null) {
                                DebugLog.logInfo(TAG, "[RestApi] Account login failure.");
                                callback.onFailed(new RestfulError());
                                return;
                            }
                            if (callback != null) {
                                DebugLog.logInfo(TAG, "[RestApi] Account login success.");
                                // The token is stored through the inherited setAccessToken and
                                // also set directly on the RubyCloudApi singleton.
                                setAccessToken(accessToken);
                                RubyCloudApi.getInstance().setAccessToken(accessToken);
                                callback.onSucceeded(accessToken);
                            }
                        }
                    }, getOnErrorHandler("Account login", callback));
            // This return keeps a successfully started request from also hitting the failure
            // report below.
            return;
        }
        DebugLog.logError(TAG, "[RestApi] Account verify failure : "
                + "Parameters is required parameter don't be empty or null");
        callback.onFailed(new RestfulError());
    }

    /**
     * Defaults to reusing an existing token rather than forcing a new challenge login.
     */
    void processLogin(String uid, Callback.LoginReadyCallback callback) {
        processLogin(false, uid, callback);
    }

    void processLogin(boolean bNeedLogin, String uid, Callback.LoginReadyCallback callback) {
        // The serial executor runs concurrent logins one at a time. A second call waits behind the
        // first, which can take up to 15 seconds, and may then find the first call's token and
        // bypass the login.
        new loginTask(bNeedLogin, uid, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    // Logs in with a signed challenge, or skips the login when an access token is already present
    private class loginTask extends AsyncTask<Void, Void, String> {
        /**
         * Receives the final result; set once in the constructor.
         */
        Callback.LoginReadyCallback mCallback;
        String mUid;
        boolean mbNeedLogin = false;
        boolean mbReported; // set by the first outcome reported; a later one (a chain ending after the timeout) is dropped

        loginTask(boolean bNeedLogin, String uid, Callback.LoginReadyCallback callback) {
            mCallback = callback;
            mUid = uid;
            // Passing true forces a fresh challenge login even when a token exists.
            mbNeedLogin = bNeedLogin;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            DebugLog.logInfo(TAG, "processLogin mbNeedLogin: " + mbNeedLogin);
            // On the bypass path, mCallback is invoked directly on the worker thread rather than
            // through callback(). So the result is not posted to the main thread and mbReported
            // stays false.
            if (mbNeedLogin == false && getAccessToken() != null) {
                DebugLog.logInfo(TAG, "loginTask bypass");
                mCallback.onSucceeded();
            } else {
                try {
                    // A count of one, released by whichever of onSucceeded or onFailed fires first
                    // in the chain.
                    final CountDownLatch signal = new CountDownLatch(1);
                    // Calls this task's own two-argument processLogin overload, which runs the
                    // challenge chain, not the outer class's method.
                    processLogin(mUid, new Callback.LoginReadyCallback() {
                        @Override
                        public void onSucceeded() {
                            callback(null);
                            DebugLog.logInfo(TAG, "processLogin finish");
                            signal.countDown();
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            callback(error);
                            signal.countDown();
                        }
                    });
                    // On timeout, an error is reported at once. If the chain finishes later it
                    // still calls callback(), but mbReported makes that late result a no-op.
                    if (signal.await(15, TimeUnit.SECONDS)) {
                        DebugLog.logInfo(TAG, "loginTask finish");
                    } else {
                        DebugLog.logError(TAG, "login task timeout");
                        callback(new RestfulError("timeout"));  // time out
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    callback(new RestfulError("Interrupted"));
                }
            }
            // The return value is ignored; onPostExecute only logs.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            DebugLog.logInfo(TAG, "login task done");
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Every outcome is posted to the main looper, so mbReported is only read and written on
         * one thread and the first posted outcome wins. For example, a timeout error posted at 15
         * seconds and a success posted at 16 seconds lead to just onFailed.
         */
        void callback(final RestfulError error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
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
         * Runs the chain login request, then signature, then login, then saving the token and
         * expiry; any step that fails ends the chain with onFailed.
         */
        void processLogin(final String uid, final Callback.LoginReadyCallback callback) {
            getLoginRequest(uid, new Callback.DefaultCallback<RequestLoginResponse>() {
                @Override
                public void onSucceeded(final RequestLoginResponse response) {
                    final String message = response.challenge;

                    // create opt. parameter for DATA_SIGN_PLAN_DATA
                    Bundle signBundle = new Bundle();
                    // The raw challenge bytes and, below, their SHA-256 digest come from the same
                    // getBytes call, so both use the platform default charset.
                    signBundle.putByteArray("DATA_SIGN_PLAN_DATA", message.getBytes()); // String->Byte[]

                    // create necessary parameter to finish opt. with message digest
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        md.update(message.getBytes());
                        byte[] digestBytes = md.digest();
                        signBundle.putByteArray("DATA_SIGN_DIGEST_DATA", digestBytes);
                    } catch (Exception ex) {
                        DebugLog.logError(TAG, "receiveApproveReply, exception: " + ex.toString());
                    }

                    // perform signing
                    KeyProxyManager.getInstance().getActiveKeyProxy().getECCryptoProvider().
                            processCryptoData("TAG_ECDSA_SIGN",
                                    signBundle, new ECCryptoCallback() {
                                        @Override
                                        public void onPublicKeyReady(int errorCode, byte[] publicKeyBlob) {
                                        }

                                        @Override
                                        public void onECDSASignatureReady(int errorCode, byte[] signatureBlob) {
                                            // Any non-zero error code from the crypto provider is
                                            // treated as a signing failure.
                                            if (errorCode != 0) {
                                                DebugLog.logError(TAG, "lazyLogin() : signature sign failed");
                                                callback.onFailed(new RestfulError("lazyLogin() : signature sign failed"));
                                            } else {
                                                // Converts the raw signature blob to DER; a null
                                                // return means the conversion failed.
                                                byte[] derSignature = Signature.convertToDER(signatureBlob);
                                                if (derSignature == null) {
                                                    DebugLog.logError(TAG, "convertToDER failed");
                                                    callback.onFailed(new RestfulError("lazyLogin() : signature convert failed"));
                                                } else {
                                                    // The hex form of the DER signature is what the
                                                    // server receives as challengeResponse.
                                                    String signatureStr = DataUtil.bytesToHexString(derSignature);
                                                    DebugLog.logDebugIfEnabled(TAG, "signature returned =" + signatureStr);

                                                    login(uid, response.id, "", signatureStr, new Callback.AccountLoginCallback() {
                                                        @Override
                                                        public void onSucceeded(AccessToken responseBody) {
                                                            setAccessToken(responseBody);

                                                            Context context = ApplicationContextHelper.getInstance().getContext();
                                                            ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(context).loadAccountExpiredDate();
                                                            // The license expiry from the new token overwrites
                                                            // the stored expiry, which is saved only when an
                                                            // application context is available.
                                                            expiredTimeInfo.setExpireTime(responseBody.licenseExpiry);
                                                            if (context != null) {
                                                                SharedPrefManager.getInstance(context).saveAccountExpiredDate(expiredTimeInfo);
                                                            }
                                                            callback.onSucceeded();
                                                        }

                                                        @Override
                                                        public void onFailed(RestfulError error) {
                                                            callback.onFailed(error);
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                        @Override
                                        public void onECDHSharedSecretReady(int errorCode, byte[] sharedSecret, byte[] extraData) {
                                        }

                                        @Override
                                        public void onECDSAVerify(int errorCode, boolean verified) {
                                        }
                                    });
                }

                // A failed challenge request ends the chain before any signing is attempted.
                @Override
                public void onFailed(RestfulError error) {
                    callback.onFailed(error);
                }
            });
        }
    }

    /**
     * Builds the request body from the protocol type only.
     */
    private Observable<R2DropCreateChatRoom> createR2dropChatRoom(int protocolType) {
        R2dropCreateChatRoomPayload payload = new R2dropCreateChatRoomPayload(protocolType);
        return getService(AccountService.class).createR2dropChatRoom(payload);
    }

    private Observable<Object> deleteR2dropChatRoom(String roomId) {
        return getService(AccountService.class).deleteR2dropChatRoom(roomId);
    }

    private Observable<Object> getR2dropChatRoomStatus(String roomId) {
        return getService(AccountService.class).getR2dropChatRoomStatus(roomId);
    }

    /**
     * This helper and the other Observable helpers only build the request; nothing is sent until
     * the public wrappers subscribe.
     */
    private Observable<RequestLoginResponse> getLoginRequest(String uid) {
        return getService(AccountService.class).getLoginRequest(uid);
    }

    private Observable<AccessToken> login(String uid, String cid, String kid, String signedChallenge) {
        return getService(AccountService.class).login(uid, cid, kid, signedChallenge);
    }
}
