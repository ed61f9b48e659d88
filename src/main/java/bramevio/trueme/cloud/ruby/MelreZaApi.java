/*
 * Wraps the hdwallet REST endpoints for the current user, with the id from getUID() as the path
 * segment of every request. Each public method has a private overload of the same name that builds
 * the request, including a fresh random reqId, and returns a Retrofit Observable from the private
 * Service interface. The public method subscribes on a new thread, observes on the Android main
 * thread, logs success and passes the result to callback.onSucceeded. Failures go to the inherited
 * getOnErrorHandler with a label that names the call. Apart from TAG, the class keeps no fields of
 * its own.
 */
package bramevio.trueme.cloud.ruby;

import android.util.Log;

import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.cloud.ruby.model.GetSupportedWalletsResp;
import bramevio.trueme.cloud.ruby.model.d2.CreateMelreZaAddressPayload;
import bramevio.trueme.cloud.ruby.model.d2.CreateMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaShareAccount;
import bramevio.trueme.cloud.ruby.model.d2.GetAccountsFromShareHDWalletAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindAddressPayload;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindingModeResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindingStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.InitMelreZaAddressPayload;
import bramevio.trueme.cloud.ruby.model.d2.InitMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.SetMelreZaBindModePayload;
import bramevio.trueme.cloud.ruby.model.d2.SetMelreZaBindModeResp;
import bramevio.trueme.cloud.ruby.model.d2.ShareHDWalletAddressPayload;
import bramevio.trueme.cloud.ruby.model.d2.ShareHDWalletAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenByMultiSignPayload;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenByMultiSignResp;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenFromIXPoolPayload;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenFromIXPoolResp;
import bramevio.trueme.model.SharedPrefManager;

import util.AppLogger;

import java.util.UUID;

import retrofit2.http.Body;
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
 * The class is public, but every request method is package-private, so code outside
 * bramevio.trueme.cloud.ruby can hold the type but cannot start requests.
 */
public class MelreZaApi extends ApiBase {
    private static final String TAG = AppLogger.getTagPrefix() + "MelreZaApi";

    /**
     * callback must be non-null, because it is called without a check once the response arrives.
     * Schedulers.newThread() gives the subscription its own thread, so the HTTP call leaves the
     * caller's thread. observeOn then moves delivery of the result to the main thread.
     */
    void createMelreZaAddress(final String d2_wallet_coin_name,
                               final Callback.DefaultCallback<CreateMelreZaAddressResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        createMelreZaAddress(d2_wallet_coin_name)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<CreateMelreZaAddressResp>() {
                    @Override
                    public void call(CreateMelreZaAddressResp result) {
                        Log.i(TAG, "[RestApi] createMelreZaAddress: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] createMelreZaAddress", callback));
    }

    /**
     * Reads the accounts shared under an address. The address goes out as a query parameter of a
     * GET, so Retrofit URL-encodes it rather than putting it in a body.
     */
    void getAccountsFromShareHDWalletAddress(final String address,
                                             final Callback.DefaultCallback<GetAccountsFromShareHDWalletAddressResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getAccountsFromShareHDWalletAddress(address)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountsFromShareHDWalletAddressResp>() {
                    @Override
                    public void call(GetAccountsFromShareHDWalletAddressResp result) {
                        Log.i(TAG, "[RestApi] getAccountsFromShareHDWalletAddress: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getAccountsFromShareHDWalletAddress", callback));
    }

    /**
     * currencyEnum is passed through to the query string unchanged. This class does not check its
     * value.
     */
    void getCurrencyRate(final String currencyEnum,
                         final Callback.DefaultCallback<GetCurrencyRateResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getCurrencyRate(currencyEnum)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetCurrencyRateResp>() {
                    @Override
                    public void call(GetCurrencyRateResp result) {
                        Log.i(TAG, "[RestApi] getCurrencyRate: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getCurrencyRate", callback));
    }

    /**
     * Needs no input besides the callback, because the user is identified only by getUID() in the
     * path. The same threading applies: request on a new thread, result on the main thread.
     */
    void getMelreZaAddress(final Callback.DefaultCallback<GetMelreZaAddressResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getMelreZaAddress()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetMelreZaAddressResp>() {
                    @Override
                    public void call(GetMelreZaAddressResp result) {
                        Log.i(TAG, "[RestApi] getMelreZaAddress: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getMelreZaAddress", callback));
    }

    /**
     * Follows the same flow as getMelreZaAddress but targets create_permission. The callback's
     * type parameter must be GetMelreZaAddressCreatePermissionResp to match.
     */
    void getMelreZaAddressCreatePermission(final Callback.DefaultCallback<GetMelreZaAddressCreatePermissionResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getMelreZaAddressCreatePermission()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetMelreZaAddressCreatePermissionResp>() {
                    @Override
                    public void call(GetMelreZaAddressCreatePermissionResp result) {
                        Log.i(TAG, "[RestApi] getMelreZaAddressCreatePermission: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getMelreZaAddressCreatePermission", callback));
    }

    /**
     * Although the name starts with get, this sends a POST. phase2_token and vid travel in the
     * body together with the reqId.
     */
    void getMelreZaBindAddress(final String phase2_token, final String vid,
                       final Callback.DefaultCallback<GetMelreZaBindAddressResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getMelreZaBindAddress(phase2_token, vid)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetMelreZaBindAddressResp>() {
                    @Override
                    public void call(GetMelreZaBindAddressResp result) {
                        Log.i(TAG, "[RestApi] getMelreZaBindAddress: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getMelreZaBindAddress", callback));
    }

    /**
     * Reads the current bind mode. setMelreZaBindMode writes it through a POST to the same path.
     */
    void getMelreZaBindingMode(final Callback.DefaultCallback<GetMelreZaBindingModeResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getMelreZaBindingMode()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetMelreZaBindingModeResp>() {
                    @Override
                    public void call(GetMelreZaBindingModeResp result) {
                        Log.i(TAG, "[RestApi] getMelreZaBindingMode: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getMelreZaBindingMode", callback));
    }

    /**
     * vid is sent as a query parameter next to reqId. Retrofit leaves a null vid out of the URL
     * entirely instead of sending an empty value.
     */
    void getMelreZaBindingStatus(final String vid,
                            final Callback.DefaultCallback<GetMelreZaBindingStatusResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getMelreZaBindingStatus(vid)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetMelreZaBindingStatusResp>() {
                    @Override
                    public void call(GetMelreZaBindingStatusResp result) {
                        Log.i(TAG, "[RestApi] getMelreZaBindingStatus: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getMelreZaBindingStatus", callback));
    }

    /**
     * Lists the supported wallets. Like every other read here, the request is a GET with only the
     * path id and reqId.
     */
    void getSupportedWallets(final Callback.DefaultCallback<GetSupportedWalletsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        getSupportedWallets()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetSupportedWalletsResp>() {
                    @Override
                    public void call(GetSupportedWalletsResp result) {
                        Log.i(TAG, "[RestApi] getSupportedWallets: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] getSupportedWallets", callback));
    }

    /**
     * phase2_token and verification_id go into the POST body. The private overload stores them
     * under those field names alongside a new reqId.
     */
    void initMelreZaAddress(final String phase2_token, final String verification_id,
                             final Callback.DefaultCallback<InitMelreZaAddressResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        initMelreZaAddress(phase2_token, verification_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<InitMelreZaAddressResp>() {
                    @Override
                    public void call(InitMelreZaAddressResp result) {
                        Log.i(TAG, "[RestApi] initMelreZaAddress: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] initMelreZaAddress", callback));
    }

    /**
     * The private overload copies override, device_type, language, mode and mail into the body.
     * override is a primitive boolean, so the payload always carries a value for it, false
     * included.
     */
    void setMelreZaBindMode(final boolean override, final String token, final String device_type, final String language,
                             final String mode, final String mail,
                             final Callback.DefaultCallback<SetMelreZaBindModeResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        setMelreZaBindMode(override, token, device_type, language, mode, mail)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<SetMelreZaBindModeResp>() {
                    @Override
                    public void call(SetMelreZaBindModeResp result) {
                        Log.i(TAG, "[RestApi] setMelreZaBindMode: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] setMelreZaBindMode", callback));
    }

    /**
     * wallet_id is a primitive int, so it is always present in the payload. The accounts array
     * reference is assigned as given rather than copied.
     */
    void shareHDWalletAddress(final MelreZaShareAccount[] accounts, final String address, int wallet_id,
                              final Callback.DefaultCallback<ShareHDWalletAddressResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        shareHDWalletAddress(accounts, address, wallet_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<ShareHDWalletAddressResp>() {
                    @Override
                    public void call(ShareHDWalletAddressResp result) {
                        Log.i(TAG, "[RestApi] shareHDWalletAddress: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] shareHDWalletAddress", callback));
    }

    /**
     * Routes a withdrawal to withdraw_multi_sign. counts, d2_wallet_coin_name, from, to and
     * notes_2fa all reach the body through the private overload.
     */
    void withdrawTokenByMultiSign(final MelreZaBalanceCounts counts, final String d2_wallet_coin_name,
                                  final String from, final String to, String notes_2fa,
                                  final Callback.DefaultCallback<WithdrawTokenByMultiSignResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        withdrawTokenByMultiSign(counts, d2_wallet_coin_name, from, to, notes_2fa)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<WithdrawTokenByMultiSignResp>() {
                    @Override
                    public void call(WithdrawTokenByMultiSignResp result) {
                        Log.i(TAG, "[RestApi] withdrawTokenByMultiSign: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] withdrawTokenByMultiSign", callback));
    }

    /**
     * Same argument list as withdrawTokenByMultiSign, but this goes to the withdraw endpoint with
     * a WithdrawTokenFromIXPoolPayload.
     */
    void withdrawTokenFromIXPool(final MelreZaBalanceCounts counts, final String d2_wallet_coin_name,
                                 final String from, final String to, String notes_2fa,
                                 final Callback.DefaultCallback<WithdrawTokenFromIXPoolResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler mainScheduler = AndroidSchedulers.mainThread();
        withdrawTokenFromIXPool(counts, d2_wallet_coin_name, from, to, notes_2fa)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<WithdrawTokenFromIXPoolResp>() {
                    @Override
                    public void call(WithdrawTokenFromIXPoolResp result) {
                        Log.i(TAG, "[RestApi] withdrawTokenFromIXPool: success.");
                        callback.onSucceeded(result);
                    }
                }, getOnErrorHandler("[RestApi] withdrawTokenFromIXPool", callback));
    }

    /**
     * Each call draws a new random UUID for reqId. Two calls with the same coin name therefore
     * send two different reqIds.
     */
    private Observable<CreateMelreZaAddressResp> createMelreZaAddress(String d2_wallet_coin_name) {
        final CreateMelreZaAddressPayload payload = new CreateMelreZaAddressPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.d2_wallet_coin_name = d2_wallet_coin_name;

        // getService and getUID() run on the caller's thread, as the Observable is built. The HTTP
        // exchange itself starts only when the public method subscribes.
        return getService(Service.class).createMelreZaAddress(getUID(), payload);
    }

    /**
     * reqId and address both go in the query string, since a GET here carries no body.
     */
    private Observable<GetAccountsFromShareHDWalletAddressResp> getAccountsFromShareHDWalletAddress(String address) {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getAccountsFromShareHDWalletAddress(getUID(), reqId, address);
    }

    private Observable<GetCurrencyRateResp> getCurrencyRate(String currencyEnum) {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getCurrencyRate(getUID(), reqId, currencyEnum);
    }

    /**
     * Only the path id and a fresh reqId identify the request.
     */
    private Observable<GetMelreZaAddressResp> getMelreZaAddress() {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getMelreZaAddress(getUID(), reqId);
    }

    private Observable<GetMelreZaAddressCreatePermissionResp> getMelreZaAddressCreatePermission() {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getMelreZaAddressCreatePermission(getUID(), reqId);
    }

    /**
     * phase2_token and vid are placed in the body unchanged. A null value is kept in the payload
     * object as null.
     */
    private Observable<GetMelreZaBindAddressResp> getMelreZaBindAddress(String phase2_token, String vid) {
        final GetMelreZaBindAddressPayload payload = new GetMelreZaBindAddressPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.phase2_token = phase2_token;
        payload.vid = vid;

        return getService(Service.class).getMelreZaBindAddress(getUID(), payload);
    }

    private Observable<GetMelreZaBindingModeResp> getMelreZaBindingMode() {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getMelreZaBindingMode(getUID(), reqId);
    }

    /**
     * The arguments are passed in the order uid, vid, reqId to match the Service declaration.
     */
    private Observable<GetMelreZaBindingStatusResp> getMelreZaBindingStatus(String vid) {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getMelreZaBindingStatus(getUID(), vid, reqId);
    }

    private Observable<GetSupportedWalletsResp> getSupportedWallets() {
        final String reqId = UUID.randomUUID().toString();
        return getService(Service.class).getSupportedWallets(getUID(), reqId);
    }

    /**
     * reqId lives inside the payload here, as in every POST in this class except
     * shareHDWalletAddress.
     */
    private Observable<InitMelreZaAddressResp> initMelreZaAddress(String phase2_token, String verification_id) {
        final InitMelreZaAddressPayload payload = new InitMelreZaAddressPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.phase2_token = phase2_token;
        payload.verification_id = verification_id;

        return getService(Service.class).initMelreZaAddress(getUID(), payload);
    }

    /**
     * Fills the payload from the arguments. mail and mode are assigned as given, with no checking
     * in this class.
     */
    private Observable<SetMelreZaBindModeResp> setMelreZaBindMode(boolean override, String token, String device_type, String language,
                                                                    String mode, String mail) {
        final SetMelreZaBindModePayload payload = new SetMelreZaBindModePayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.device_type = device_type;
        payload.language = language;
        payload.mode = mode;
        payload.mail = mail;
        payload.override = override;

        return getService(Service.class).setMelreZaBindMode(getUID(), payload);
    }

    /**
     * accounts, address and wallet_id fill the body.
     */
    private Observable<ShareHDWalletAddressResp> shareHDWalletAddress(MelreZaShareAccount[] accounts, String address, int wallet_id) {
        final ShareHDWalletAddressPayload payload = new ShareHDWalletAddressPayload();
        payload.accounts = accounts;
        payload.address = address;
        payload.wallet_id = wallet_id;
        // This reqId is generated after the payload and sent as a query parameter instead of a
        // payload field, unlike the other POSTs here.
        final String reqId = UUID.randomUUID().toString();

        return getService(Service.class).shareHDWalletAddress(getUID(), reqId, payload);
    }

    private Observable<WithdrawTokenByMultiSignResp> withdrawTokenByMultiSign(MelreZaBalanceCounts counts,
                                 String d2_wallet_coin_name, String from, String to, String notes_2fa) {
        final WithdrawTokenByMultiSignPayload payload = new WithdrawTokenByMultiSignPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.counts = counts;
        // A request is built only when SharedPrefManager holds a sign-up contact. Otherwise null
        // is returned in place of an Observable, and reqId and counts have already been set on a
        // payload that is then dropped.
        if(SharedPrefManager.getInstance().loadSignUpContact()==null) {
            return null;
        }
        // The remaining fields are set only after the contact check has passed.
        payload.notes_2fa = notes_2fa;
        payload.d2_wallet_coin_name = d2_wallet_coin_name;
        payload.from = from;
        payload.to = to;

        return getService(Service.class).withdrawTokenByMultiSign(getUID(), payload);
    }

    private Observable<WithdrawTokenFromIXPoolResp> withdrawTokenFromIXPool(MelreZaBalanceCounts counts,
                                 String d2_wallet_coin_name, String from, String to, String notes_2fa) {
        final WithdrawTokenFromIXPoolPayload payload = new WithdrawTokenFromIXPoolPayload();
        payload.reqId = UUID.randomUUID().toString();
        payload.counts = counts;
        // Same contact check as withdrawTokenByMultiSign. The two methods fill their payloads
        // identically and differ only in payload type and endpoint.
        if(SharedPrefManager.getInstance().loadSignUpContact()==null) {
            return null;
        }
        payload.notes_2fa = notes_2fa;
        payload.d2_wallet_coin_name = d2_wallet_coin_name;
        payload.from = from;
        payload.to = to;

        return getService(Service.class).withdrawTokenFromIXPool(getUID(), payload);
    }

    // *** REST APIs ***
    private interface Service {
        // melreZa
        @GET("v1/hdwallet/{id}/supported_wallets")
        Observable<GetSupportedWalletsResp> getSupportedWallets(@Path("id") String uid,
                                                                @Query("reqId") String reqId);

        /**
         * Like the other GETs, this takes the user id in the path and reqId as a query parameter.
         */
        @GET("v1/hdwallet/{id}/create_permission")
        Observable<GetMelreZaAddressCreatePermissionResp> getMelreZaAddressCreatePermission(@Path("id") String uid,
                                                                                                    @Query("reqId") String reqId);

        @GET("v1/hdwallet/{id}/address")
        Observable<GetMelreZaAddressResp> getMelreZaAddress(@Path("id") String uid,
                                                                 @Query("reqId") String reqId);

        /**
         * reqId and d2_wallet_coin_name both travel inside the payload, so nothing is added to the
         * query string.
         */
        @POST("v1/hdwallet/{id}/create-address")
        Observable<CreateMelreZaAddressResp> createMelreZaAddress(@Path("id") String uid,
                                                                    @Body CreateMelreZaAddressPayload createMelreZaAddressPayload);

        @POST("v1/hdwallet/{id}/init-address")
        Observable<InitMelreZaAddressResp> initMelreZaAddress(@Path("id") String uid,
                                                                    @Body InitMelreZaAddressPayload initMelreZaAddressPayload);

        /**
         * The withdraw and withdraw_multi_sign paths take different payload types, although this
         * class fills them with the same fields.
         */
        @POST("v1/hdwallet/{id}/withdraw")
        Observable<WithdrawTokenFromIXPoolResp> withdrawTokenFromIXPool(@Path("id") String uid,
                                                                        @Body WithdrawTokenFromIXPoolPayload withdrawTokenFromIXPoolPayload);

        @POST("v1/hdwallet/{id}/withdraw_multi_sign")
        Observable<WithdrawTokenByMultiSignResp> withdrawTokenByMultiSign(@Path("id") String uid,
                                                                        @Body WithdrawTokenByMultiSignPayload withdrawTokenByMultiSignPayload);

        /**
         * The only endpoint here that takes a query reqId and a request body together.
         */
        @POST("v1/hdwallet/{id}/address_share")
        Observable<ShareHDWalletAddressResp> shareHDWalletAddress(@Path("id") String uid,
                                                                      @Query("reqId") String reqId,
                                                                      @Body ShareHDWalletAddressPayload shareHDWalletAddressPayload);

        @GET("v1/hdwallet/{id}/get_currency_rate")
        Observable<GetCurrencyRateResp> getCurrencyRate(@Path("id") String uid,
                                                            @Query("reqId") String reqId,
                                                            @Query(value = "currencyEnum") String currencyEnum);

        /**
         * This path sits under the address path used by getMelreZaAddress, with shared_accounts
         * appended and the address supplied as a query value.
         */
        @GET("v1/hdwallet/{id}/address/shared_accounts")
        Observable<GetAccountsFromShareHDWalletAddressResp> getAccountsFromShareHDWalletAddress(@Path("id") String uid,
                                                                                                    @Query("reqId") String reqId,
                                                                                                    @Query(value = "address") String address);
        /**
         * GET and POST share the bind_mode path. The GET carries only reqId, while the POST
         * carries the full SetMelreZaBindModePayload.
         */
        @GET("v1/hdwallet/{id}/bind_mode")
        Observable<GetMelreZaBindingModeResp> getMelreZaBindingMode(@Path("id") String uid,
                                                                     @Query("reqId") String reqId);

        /**
         * The order here dictates the argument order at the call site in getMelreZaBindingStatus.
         */
        @GET("v1/hdwallet/{id}/bind_mode_status")
        Observable<GetMelreZaBindingStatusResp> getMelreZaBindingStatus(@Path("id") String uid,
                                                                         @Query("vid") String vid,
                                                                         @Query("reqId") String reqId);

        @POST("v1/hdwallet/{id}/bind_mode")
        Observable<SetMelreZaBindModeResp> setMelreZaBindMode(@Path("id") String uid,
                                                                @Body SetMelreZaBindModePayload payload);

        /**
         * The name starts with get but the request is a POST. phase2_token, vid and reqId all ride
         * in the payload.
         */
        @POST("v1/hdwallet/{id}/melreza_bind_address")
        Observable<GetMelreZaBindAddressResp> getMelreZaBindAddress(@Path("id") String uid,
                                                                @Body GetMelreZaBindAddressPayload payload);
    }
}
