package bramevio.trueme.cloud.ruby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RechargeResponse;
import bramevio.trueme.cloud.ruby.model.RegistrationResponseV2;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's recharge through RubyCloudApi: a credit transfer's code moves its days once, other codes fail. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RechargeByCreditTransferTest {
    private static final long DAY_MS = 86400000L;
    private LocalServer server;

    @Before
    public void pointTheAppAtTheStandIn() {
        server = LocalServer.start();
        Context context = RuntimeEnvironment.getApplication();
        ApplicationContextHelper.getInstance().setContext(context);
        context.getSharedPreferences(RestfulApiConstants.PREFS_SERVER, Context.MODE_PRIVATE).edit()
                .putString(RestfulApiConstants.KEY_SERVER_URL, server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The sender's side, which is not this app's session: a plain call to the server. */
    private String post(String path, String json) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = h.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, h.getResponseCode());
        return new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private <T> Phone.Answer<T> result() {
        return new Phone.Answer<>();
    }

    @Test
    public void aCreditTransferCodeRechargesOnceAndOtherCodesAreRefused() throws Exception {
        post("api/accounts/registration/email", "{\"email\":\"bob@example.org\"}");
        String bob = server.state().account("bob@example.org").uid;
        long bobExpiry = System.currentTimeMillis() + 100 * DAY_MS;
        server.state().setLicenseExpiry(bob, bobExpiry);
        String code = post("api/accounts/" + bob + "/credit-transfer", "{\"credit\":10}").replaceFirst("(?s).*\"id\":\"([^\"]+)\".*", "$1");

        Phone.Answer<Entrance> entrance = result();
        RubyCloudApi.getInstance().getEntrance("alice@example.org", null, entrance);
        entrance.await();
        RubyCloudApi.getInstance().init();
        Phone.Answer<RegistrationResponseV2> request = result();
        RubyCloudApi.getInstance().accountRequestRegistration(false, "alice@example.org", "device-token", "email", request);
        Phone.Answer<DoRegistrationResponse> alice = result();
        RubyCloudApi.getInstance().accountDoRegisterR2Key(request.await().value.token, "04a1b2", null, "card-1", "04c3d4",
                "tuple", "trace", "portal-password", alice);
        RubyCloudApi.getInstance().setAccessToken(alice.await().value);

        Phone.Answer<RechargeResponse> recharged = result();
        RubyCloudApi.getInstance().recharge(code, recharged);
        assertNull(recharged.await().error);
        assertEquals(10, recharged.value.days);
        assertEquals("bob@example.org", recharged.value.origin);
        assertEquals(bobExpiry - 10 * DAY_MS, server.state().licenseExpiry(bob));
        assertTrue(server.state().licenseExpiry("alice@example.org") > System.currentTimeMillis() + 9 * DAY_MS);

        Phone.Answer<RechargeResponse> again = result();
        RubyCloudApi.getInstance().recharge(code, again);
        assertEquals(RestfulError.CODE_RECHARGE_CODE_USED, again.await().error.getErrorCode());
        Phone.Answer<RechargeResponse> forged = result();
        RubyCloudApi.getInstance().recharge("365-days-from-nowhere", forged);
        assertEquals(RestfulError.RECHARGE_CODE_SIGNATURE_INVALID, forged.await().error.getErrorCode());
    }
}
