package bramevio.trueme.cloud.ruby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.RechargeResponse;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.DomainEntrance;

import app.util.WalletUtils;

import java.io.IOException;

import localserver.LocalServer;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** RubyCloudApi against the server stand-in that the app's server setting names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RubyCloudApiTest {
    /**
     * The account that register() creates; the recharge and wallet checks look it up again on the
     * server.
     */
    private static final String EMAIL = "alice@example.org";
    /**
     * 24 × 60 × 60 × 1000 milliseconds, used to turn credit days into licence-expiry offsets.
     */
    private static final long DAY_MS = 86400000L;
    private LocalServer server;

    @Before
    public void pointTheAppAtTheStandIn() {
        // stop() stops this server after every test, so each test talks only to the server
        // returned here.
        server = Phone.serve();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Entrance, then the clients built on its URLs, as RubyCloudManager.getDomainEntrance does. */
    private void entrance() throws Exception {
        Phone.Answer<Entrance> entrance = new Phone.Answer<>();
        RubyCloudApi.getInstance().getEntrance(EMAIL, null, entrance);
        // await blocks until the callback has answered, so the entrance is stored before init
        // runs.
        assertNotNull(entrance.await().value);
        // init builds the clients from the stored entrance URLs, so it has to follow the answer
        // above.
        RubyCloudApi.getInstance().init();
    }

    private DoRegistrationResponse register() throws Exception {
        entrance();
        Phone.Answer<RegistrationResponseV2> request = new Phone.Answer<>();
        // The token in this answer is what links the request to the registration call below.
        RubyCloudApi.getInstance().accountRequestRegistration(false, EMAIL, "device-token", "email", request);
        assertNull(request.await().error);
        Phone.Answer<DoRegistrationResponse> registration = new Phone.Answer<>();
        RubyCloudApi.getInstance().accountDoRegisterR2Key(request.value.token, "04a1b2", null, "card-1", "04c3d4",
                "tuple", "trace", "portal-password", registration);
        assertNull(registration.await().error);
        return registration.value;
    }

    @Test
    public void entranceAndRegistrationReachTheServerOfTheSetting() throws Exception {
        DoRegistrationResponse token = register();
        DomainEntrance stored = SharedPrefManager.getInstance().loadDomainEntrance();
        assertTrue(stored.getRestfulURL(), server.baseUrl().startsWith(stored.getRestfulURL()));
        assertEquals(server.state().account(EMAIL).uid, token.uid);
        assertTrue(token.isNewAccount);
    }

    @Test
    public void aCallCarriesTheAccountHeadersOfTheTokenSet() throws Exception {
        DoRegistrationResponse registered = register();
        RubyCloudApi.getInstance().setAccessToken(registered);
        Phone.Answer<GetAccountMeResponse> me = new Phone.Answer<>();
        RubyCloudApi.getInstance().getAccountMe(me);
        assertNull(me.await().error);
        assertTrue(me.value.keyValid);

        // The same uid with a wrong token isolates the token check from the account lookup.
        AccessToken stale = new AccessToken();
        stale.uid = registered.uid;
        stale.token = "stale";
        RubyCloudApi.getInstance().setAccessToken(stale);
        Phone.Answer<GetAccountMeResponse> refused = new Phone.Answer<>();
        RubyCloudApi.getInstance().getAccountMe(refused);
        // A wrong token is not a disabled account: the server says "Authentication token incorrect" (501),
        // and the app drops the token it held.
        assertEquals(RestfulError.CODE_TOKEN_INCORRECT, refused.await().error.getErrorCode());
        // After the 501 answer the client holds no token at all, so later calls go out without
        // account headers.
        assertNull(RubyCloudApi.getInstance().getAccessToken());
    }

    /** The app's recharge: a credit transfer's code moves its days once, other codes fail. */
    @Test
    public void aCreditTransferCodeRechargesOnceAndOtherCodesAreRefused() throws Exception {
        // The sender's side, which is not this app's session: plain calls to the server.
        Phone.post(server, "api/accounts/registration/email", "{\"email\":\"bob@example.org\"}");
        // Bob exists only on the server side, registered by a plain POST.
        String bob = server.state().account("bob@example.org").uid;
        long bobExpiry = System.currentTimeMillis() + 100 * DAY_MS;
        // Bob gets 100 days, so the 10-day transfer below leaves him 90.
        server.state().setLicenseExpiry(bob, bobExpiry);
        // The transfer's id is the recharge code that the app later redeems.
        String code = Phone.post(server, "api/accounts/" + bob + "/credit-transfer", "{\"credit\":10}").get("id").getAsString();
        // register() runs after Bob's setup, so the app's session belongs to EMAIL and not to Bob.
        RubyCloudApi.getInstance().setAccessToken(register());

        Phone.Answer<RechargeResponse> recharged = new Phone.Answer<>();
        RubyCloudApi.getInstance().recharge(code, recharged);
        assertNull(recharged.await().error);
        assertEquals(10, recharged.value.days);
        assertEquals("bob@example.org", recharged.value.origin);
        // Bob loses exactly 10 × 86400000 ms from his expiry.
        assertEquals(bobExpiry - 10 * DAY_MS, server.state().licenseExpiry(bob));
        // A bound of 9 days, not 10, leaves slack for the time that passes during the test.
        assertTrue(server.state().licenseExpiry(EMAIL) > System.currentTimeMillis() + 9 * DAY_MS);

        Phone.Answer<RechargeResponse> again = new Phone.Answer<>();
        RubyCloudApi.getInstance().recharge(code, again);
        // A code that has already been redeemed is refused by its own code, separate from a code
        // no transfer ever issued.
        assertEquals(RestfulError.CODE_RECHARGE_CODE_USED, again.await().error.getErrorCode());
        Phone.Answer<RechargeResponse> forged = new Phone.Answer<>();
        RubyCloudApi.getInstance().recharge("365-days-from-nowhere", forged);
        assertEquals(RestfulError.RECHARGE_CODE_SIGNATURE_INVALID, forged.await().error.getErrorCode());
    }

    private RestfulError walletAddressWith(String walletUrl, DoRegistrationResponse registered) throws Exception {
        Entrance entrance = new Entrance();
        // Setting is an inner class, so it needs the entrance as its outer instance.
        entrance.setting = entrance.new Setting();
        entrance.restful = server.baseUrl();
        entrance.r2Wallet = walletUrl;
        SharedPrefManager.getInstance().saveDomainEntrance(new DomainEntrance(entrance));
        RubyCloudApi.getInstance().init();
        RubyCloudApi.getInstance().setAccessToken(registered);
        Phone.Answer<GetMelreZaAddressResp> address = new Phone.Answer<>();
        RubyCloudApi.getInstance().getMelreZaAddress(address);
        address.await();
        if (address.error == null) {
            assertEquals(EMAIL, address.value.email);
        }
        return address.error;
    }

    @Test
    public void theWalletClientTakesTheWalletUrlElseTheRestfulOne() throws Exception {
        DoRegistrationResponse registered = register();
        // An empty wallet URL makes the wallet client fall back to the RESTful URL, so the call
        // succeeds.
        assertNull(walletAddressWith("", registered));
        // A wallet URL of its own wins: nothing listens there any more, so the call gets no answer.
        LocalServer stopped = LocalServer.start();
        // Starting and stopping a server yields a URL where nothing listens; the call then fails
        // with the network code 10.
        stopped.stop();
        assertEquals(10, walletAddressWith(stopped.baseUrl(), registered).getErrorCode());
    }

    private static RestfulError errorOf(Throwable failure) {
        // The one-element array lets the anonymous callback hand out its result; it is read as
        // soon as call returns, so the result is there only if the handler reports during call.
        final RestfulError[] out = new RestfulError[1];
        new AccountApi().getOnErrorHandler("test", new Callback.DefaultCallback<Object>() {
            @Override
            public void onSucceeded(Object o) {
            }

            @Override
            public void onFailed(RestfulError reason) {
                out[0] = reason;
            }
        }).call(failure);
        return out[0];
    }

    private static Throwable httpFailure(int status, String body) {
        // The Gson converter lets asRetrofitException parse the error body; nothing ever connects
        // to this base URL.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://127.0.0.1/")
                .addConverterFactory(GsonConverterFactory.create()).build();
        // Builds a non-2xx response whose JSON body is the text under test.
        Response<Object> response = Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body));
        return RetrofitException.asRetrofitException(new HttpException(response), retrofit);
    }

    @Test
    public void serverErrorsBecomeRestfulErrorCodes() {
        // A nested error object wins over the outer code: account disabled and account not exist.
        RestfulError disabled = errorOf(httpFailure(403, "{\"code\":1,\"error\":{\"message\":\"disabled\",\"code\":401}}"));
        assertTrue(WalletUtils.isDisableError(disabled.getErrorCode()));
        // A flat body with no nested error object keeps its own code, here 404.
        RestfulError missing = errorOf(httpFailure(404, "{\"message\":\"no such account\",\"code\":404}"));
        assertTrue(WalletUtils.isAccountNotExistError(missing.getErrorCode()));
        assertFalse(WalletUtils.isDisableError(missing.getErrorCode()));
        // A plain-text error value keeps the outer code; a body that is not JSON gives code 2.
        assertEquals(777, errorOf(httpFailure(400, "{\"error\":\"reoobe\",\"code\":777}")).getErrorCode());
        assertEquals(2, errorOf(httpFailure(500, "not json")).getErrorCode());
        // No answer at all (network) gives code 10.
        assertEquals(10, errorOf(RetrofitException.asRetrofitException(new IOException("down"), null)).getErrorCode());
    }
}
