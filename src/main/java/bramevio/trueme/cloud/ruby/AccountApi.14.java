package bramevio.trueme.cloud.ruby;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import bramevio.trueme.cloud.ruby.Authenication.Signature;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.RequestLoginResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketPayload;
import bramevio.trueme.cloud.ruby.model.TransferScratchCardToR2PremiumTicketResp;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysResponse;
import bramevio.trueme.cloud.ruby.model.UpdateUserKeysStatus;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapCancelV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapReceiverConfirmV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceivePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeReceiveResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferPremiumTicketQrcodeResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2PremiumCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2SwapNFTResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenCancelResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenConfirmResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenReturnPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenReturnResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNamePayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNameResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsPayload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateDecryptOutResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateGroupResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyPayload;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.UpdateRemoveCopyResp;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Payload;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinPayload;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinResp;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaPayload;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ExpiredTimeInfo;

import com.ix.r2.ruby.keyclient.interfaces.ECCryptoCallback;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.IxKeyManager;

import util.AppLogger;

import java.io.File;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

class AccountApi extends ApiBase
{

    private final static String TAG = AppLogger.getTagPrefix() + "AccountApi";

    private interface AccountService
    {
        @PUT( "v1/accounts/{id}/store_name" )
        Observable<UpdateStoreNameResponse> updateStoreName( @Path( "id" ) String id,
                                                             @Body UpdateStoreNamePayload payload );

        /**
         * reqId is sent as a query parameter next to the JSON body.
         */
        @POST( "v1/accounts/{id}/store/notify-contact" )
        Observable<UpdateStoreNotificationAccountsResp> updateStoreNotificationAccounts(@Path("id") String id,
                                                                                        @Body UpdateStoreNotificationAccountsPayload payload,
                                                                                        @Query("reqId") String reqId);

        @GET( "v1/avatar/{id}/upload" )
        Observable<UploadAvatarResp> uploadAvatar( @Path( "id" ) String id, @Query("file") File file, @Query( "reqId" ) String reqId );

        // for concall
        @PUT("v1/concall/transaction/{transaction}")
        Observable<UpdateConCallChannelResponse> updateConCallChannel(@Path("transaction") String transId,
                                                                      @Body UpdateConCallChannelPayload payload);


        @FormUrlEncoded
        @POST("api/accounts/{id}/keys")
        Observable<UpdateUserKeysStatus> updateUserKeys( @Path( "id" ) String id,
                                                         @Field("name") String name,
                                                         @Field("pub") String pub,
                                                         @Field("data") String data,
                                                         @Field("sname") String sname,
                                                         @Field("spub") String spub,
                                                         @Field("sdata") String sdata
                                                         );

        /**
         * This overload differs from the one above only by its parameter count. It targets
         * "keys_v3" and sends a single content string with its signature.
         */
        @FormUrlEncoded
        @PUT("api/accounts/{id}/keys_v3")
        Observable<UpdateUserKeysResponse> updateUserKeys(@Path( "id" ) String id,
                                                          @Field("content") String jsonMSG,
                                                          @Field("signature") String sig);

        @FormUrlEncoded
        @PUT( "api/accounts/{id}/registration/complete" )
        Observable<bramevio.trueme.cloud.ruby.model.Status> updateRegisterUserTokenCompleteStatusToServer(@Path("id") String id,
                                                                            @Field("userToken") String devToken);

        @PUT("v1/bulletin/{id}/like_action")
        Observable<UpdateLikesResp> updateLikes(@Path("id") String bulletinId,
                                                @Query("reqId") String reqId,
                                                @Body UpdateLikesPayload payload);

        @HTTP(method = "DELETE", path = "v1/qrcode/{id}/subscribe_rr2", hasBody = true)
        Observable<UnSubscribeRR2Resp> unSubscribeRR2(@Path("id") String unSubCode,
                                                     @Body UnSubscribeRR2Payload payload,
                                                     @Query("reqId") String reqId);

        @PUT("v1/role/{id}/rr2_alias")
        Observable<UpdateRR2AliasResp> updateRR2Alias(@Path("id") String rr2Code,
                                                      @Query("reqId") String reqId,
                                                      @Query("accountId") String accountId,
                                                      @Body UpdateRR2AliasPayload payload);

        @PUT("v1/s3p2p/{id}/remove_copy")
        Observable<UpdateRemoveCopyResp> updateRemoveCopy(@Path("id") String id,
                                                          @Body UpdateRemoveCopyPayload payload);

        @PUT("v1/s3p2p/{id}/decrypt_out")
        Observable<UpdateDecryptOutResp> updateDecryptOut(@Path("id") String id,
                                                          @Body UpdateDecryptOutPayload payload);

        @POST("v1/s3p2p/group/{id}/update")
        Observable<UpdateGroupResp> updateGroup(@Path("id") String groupId,
                                                @Body UpdateGroupPayload payload);

        @POST("v1/r2v2/recharge-scratch-card/{id}/premium_ticket")
        Observable<TransferScratchCardToR2PremiumTicketResp> transferScratchCardToR2PremiumTicket(@Path("id") String cardPin, @Body TransferScratchCardToR2PremiumTicketPayload payload);
        /**
         * reoobetime is passed as a query parameter, not inside the payload.
         */
        @PUT("v1/r2v2/{id}/r2-transfer-ttoken")
        Observable<TransferR2TTokenResp> transferR2TToken(@Path("id") String r2_code, @Body TransferR2TTokenPayload payload, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/{id}/r2-transfer-ttoken/confirm")
        Observable<TransferR2TTokenConfirmResp> transferR2TTokenConfirm(@Path("id") String tx_id, @Body TransferR2TTokenConfirmPayload payload);
        @POST("v1/r2v2/{id}/r2-transfer-ttoken/return")
        Observable<TransferR2TTokenReturnResp> transferR2TTokenReturn(@Path("id") String tx_id, @Body TransferR2TTokenReturnPayload payload);
        @POST("v1/r2v2/{id}/r2-transfer-ttoken/cancel")
        Observable<TransferR2TTokenCancelResp> transferR2TTokenCancel(@Path("id") String tx_id, @Body TransferR2TTokenCancelPayload payload);
        @POST("v1/r2v2/r2_transfer/{id}/premium_ticket_qrcode")
        Observable<TransferPremiumTicketQrcodeResp> transferR2PremiumTicketQrcode(@Path("id") String tx_id, @Body TransferPremiumTicketQrcodePayload payload);
        @POST("v1/r2v2/r2_transfer/{id}/premium_ticket_qrcode_recive")
        Observable<TransferPremiumTicketQrcodeReceiveResp> transferR2PremiumTicketQrcodeReceive(@Path("id") String tx_id, @Body TransferPremiumTicketQrcodeReceivePayload payload);
        @PUT("v1/r2v2/r2_transfer/{id}/premium_ticket")
        Observable<TransferPremiumTicketConfirmResp> transferR2PremiumTicketConfirm(@Path("id") String tx_id, @Body TransferPremiumTicketConfirmPayload payload);
        @HTTP(method = "DELETE", path = "v1/r2v2/r2_transfer/{id}/cancel_ticket", hasBody = true)
        Observable<TransferR2PremiumCancelResp> transferR2PremiumTicketCancel(@Path("id") String tx_id, @Body TransferR2PremiumCancelPayload payload);
        /**
         * The start, confirm, cancel and their V2 variants all take reqId and reoobetime as query
         * parameters. The path id is an r2 code for start and cancel, and a transaction id for
         * confirm.
         */
        @POST("v1/r2v2/r2tz_swap/{id}/start")
        Observable<TransferR2SwapNFTResp> transferR2SwapNFT(@Path("id") String r2_code, @Body TransferR2SwapNFTPayload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/r2tz_swap/{id}/confirm")
        Observable<TransferR2SwapNFTConfirmResp> transferR2SwapNFTConfirm(@Path("id") String tx_id, @Body TransferR2SwapNFTConfirmPayload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/r2tz_swap/{id}/confirm_v2")
        Observable<R2TZSwapReceiverConfirmV2Resp> transferR2SwapNFTConfirmV2(@Path("id") String tx_id, @Body R2TZSwapReceiverConfirmV2Payload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        /**
         * DELETE with a body. reqId and reoobetime travel as query parameters alongside the
         * payload.
         */
        @HTTP(method = "DELETE", path = "v1/r2v2/r2tz_swap/{id}/cancel", hasBody = true)
        Observable<TransferR2SwapNFTCancelResp> transferR2SwapNFTCancel(@Path("id") String r2_code, @Body TransferR2SwapNFTCancelPayload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        /**
         * Same shape as transferR2SwapNFTCancel but targets cancel_v2 and uses the V2 payload and
         * response types.
         */
        @HTTP(method = "DELETE", path = "v1/r2v2/r2tz_swap/{id}/cancel_v2", hasBody = true)
        Observable<R2TZSwapCancelV2Resp> transferR2SwapNFTCancelV2(@Path("id") String r2_code, @Body R2TZSwapCancelV2Payload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);
        @POST("v1/r2v2/r2tz_swap/{id}/start_v2")
        Observable<R2TZSwapStartV2Resp> transferR2SwapNFTV2(@Path("id") String r2_code, @Body R2TZSwapStartV2Payload payload, @Query("reqId") String reqId, @Query("reoobetime") String reoobeTime);

        @PUT("v1/v2org/{id}/quota")
        Observable<UpdateQuotaResp> updateQuota(@Path("id") String id, @Body UpdateQuotaPayload payload);

        @HTTP(method = "POST", path = "api/accounts/{accountId}/credit-transfer:receive-QR-Code", hasBody = true)
        Observable<Object> uploadQRCodeDataWithSignature(@Path("accountId") String accountId, @Body UploadQRCode payload);

        @POST("v1/bulletin/{id}/upload")
        Observable<UploadBulletinResp> uploadBulletin(@Path("id") String accountId, @Query("reqId") String reqId, @Body UploadBulletinPayload payload);
    }




    /**
     * Runs a challenge-signature login on an AsyncTask worker thread. A login is done only when
     * mbNeedLogin is set or no access token is held. The result goes to mCallback through
     * callback(), which posts to the main thread. The bypass path is different: it calls mCallback
     * directly on the worker thread.
     */
    private class loginTask extends AsyncTask<Void, Void, String>
    {
        Callback.LoginReadyCallback mCallback;
        String mUid;
        boolean mbNeedLogin;
        loginTask(boolean bNeedLogin, String uid, Callback.LoginReadyCallback cb)
        {
            mCallback = cb;
            mUid = uid;
            mbNeedLogin = bNeedLogin;
        }

        /**
         * Posts the outcome to the main looper, so mCallback always runs on the UI thread from
         * this path. A null error means success; any non-null error goes to onFailed.
         */
        void callback(final RestfulError error)
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {

                                     if (error == null)
                                     {
                                         mCallback.onSucceeded();
                                     }
                                     else
                                     {
                                         mCallback.onFailed(error);
                                     }
                                 }
                             }
            );
        }

        /**
         * Four steps run in order: fetch a login challenge, hash it with SHA-256, sign it with the
         * active key's ECDSA provider, then log in with the DER-encoded signature. A failure at
         * any step ends in callback.onFailed, and later steps are skipped.
         */
        void processLogin(final String uid, final Callback.LoginReadyCallback callback)
        {
            getLoginRequest(uid, new Callback.DefaultCallback<RequestLoginResponse>()
            {
                @Override
                public void onFailed(RestfulError error)
                {
                    callback.onFailed(error);
                }

                @Override
                public void onSucceeded(RequestLoginResponse res)
                {
                    String strDataSignPlainData = res.challenge;

                    android.os.Bundle bpack = new android.os.Bundle();

                    // The signer receives both the raw challenge bytes and their SHA-256 digest
                    // under these bundle keys. getBytes() uses the platform default charset, so
                    // the digest depends on it.
                    bpack.putByteArray("DATA_SIGN_PLAN_DATA", strDataSignPlainData.getBytes()   );

                    try
                    {
                        // If SHA-256 is unavailable, the exception is only logged. The bundle then
                        // holds the plain data without the digest, and signing is still attempted.
                        java.security.MessageDigest digest256 = MessageDigest.getInstance("SHA-256");
                        digest256.update(strDataSignPlainData.getBytes());

                        bpack.putByteArray("DATA_SIGN_DIGEST_DATA", digest256.digest() );
                    }
                    catch (Exception ex )
                    {
                        AppLogger.logError(TAG, "receiveApproveReply, exception: " + ex.toString() );
                    }


                    // Only onECDSASignatureReady does anything for the "TAG_ECDSA_SIGN" request.
                    // The other ECCryptoCallback methods are left empty.
                    IxKeyManager.getInstance().getActiveKeyProxy()
                            .getECCryptoProvider().processCryptoData("TAG_ECDSA_SIGN", bpack, new ECCryptoCallback() {

                        @Override
                        public void onPublicKeyReady(int resultCode, byte[] publickey) {
                        }

                        @Override
                        public void onECDSASignatureReady(int resultCode, byte[] signature) {
                            // A resultCode of 0 means the signature was produced. Any other code
                            // fails the login without contacting the server.
                            if (resultCode == 0) {

                                // The provider's raw signature is converted to DER before hex
                                // encoding. A null result means conversion failed, and the login
                                // stops here.
                                byte[] derSig = Signature.convertToDER(signature);
                                if (derSig == null)
                                {
                                    AppLogger.logError(TAG, "convertToDER failed");
                                    callback.onFailed(new RestfulError("lazyLogin() : signature convert failed"));
                                    return;
                                }
                                String strSig = DataUtil.bytesToHexString(derSig);
                                AppLogger.logDebugIfEnabled(TAG, "signature returned ="+ strSig);

                                // res.id is the challenge id from getLoginRequest. It must pair
                                // with the signature over that same challenge.
                                login(uid, res.id, "",  strSig, new Callback.AccountLoginCallback() {

                                    @Override
                                    public void onFailed(RestfulError error) {
                                        callback.onFailed(error);
                                    }

                                    @Override
                                    public void onSucceeded(AccessToken res) {

                                        AppLogger.logDebugIfEnabled(TAG, "AccessToken received");
                                        // The token is stored before the expiry date is saved and
                                        // before onSucceeded. That way callers resuming after
                                        // success already see the new token.
                                        setAccessToken(res);

                                        Context con = ApplicationContextHelper.getInstance().getContext();

                                        // updated user's expired date
                                        ExpiredTimeInfo accountInfo = SharedPrefManager.getInstance(con)
                                                .loadAccountExpiredDate();

                                        // licenseExpiry from the token response replaces the
                                        // stored account expiry time.
                                        String strTime = res.licenseExpiry;
                                        accountInfo.setExpireTime( strTime );

                                        if ( con != null )
                                        {
                                            SharedPrefManager.getInstance(con).
                                                    saveAccountExpiredDate(accountInfo);
                                        }



                                        callback.onSucceeded();
                                    }

                                } );

                            } else {
                                AppLogger.logError(TAG, "lazyLogin() : signature sign failed" );
                                callback.onFailed(new RestfulError("lazyLogin() : signature sign failed"));
                                        }
                                    }

                        @Override
                        public void onECDHSharedSecretReady(int i, byte[] bytes, byte[] bytes1) {

                        }

                        @Override
                        public void onECDSAVerify(int i, boolean b) {

                        }

                    }   );



                }

            });

        }
        @Override
        protected String doInBackground(Void... Void) {

            AppLogger.logInfo(TAG, "processLogin mbNeedLogin: " + mbNeedLogin );
            // A forced login and a missing token both lead to a full login. An existing token is
            // reused only when mbNeedLogin is false.
            if ( mbNeedLogin || ( getAccessToken() == null ) )
            {
                try {
                    // Counted down exactly once, on either success or failure of processLogin.
                    // This lets doInBackground wait for the asynchronous login chain.
                    final CountDownLatch mSignal = new CountDownLatch(1);

                    processLogin(mUid, new Callback.LoginReadyCallback() {

                        @Override
                        public void onFailed(RestfulError error) {
                            loginTask.this.callback(error);
                            mSignal.countDown();
                        }

                        @Override
                        public void onSucceeded() {
                            loginTask.this.callback(null);
                            AppLogger.logInfo(TAG, "processLogin finish");
                            mSignal.countDown();
                        }

                    });
                    // Blocks the worker thread for at most 15 seconds. If the latch is not counted
                    // down in time, a "timeout" error is reported through callback(). The pending
                    // processLogin chain is not cancelled by this wait.
                    if (mSignal.await(15, TimeUnit.SECONDS) ) {
                        AppLogger.logInfo(TAG, "loginTask finish");
                    }
                    else
                    {
                        AppLogger.logError(TAG, "login task timeout");
                        callback(new RestfulError("timeout"));
                    }

                }
                catch (InterruptedException ex)
                {
                    // An interrupt while waiting is reported to mCallback as an "Interrupted"
                    // error.
                    ex.printStackTrace();
                    callback(new RestfulError("Interrupted"));
                }
            }
            else
            {
                AppLogger.logInfo(TAG, "loginTask bypass");
                // This success call runs on the AsyncTask worker thread, not through callback().
                // So callers get onSucceeded on a different thread depending on whether a login
                // was needed.
                mCallback.onSucceeded();
            }


            // The return value is unused; onPostExecute only logs.
            return "";

        }



        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(String Void) {
            AppLogger.logInfo(TAG, "login task done");
        }

        @Override
        protected void onCancelled() {
        }

    }
}
