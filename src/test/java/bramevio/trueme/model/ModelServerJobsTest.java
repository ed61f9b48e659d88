/*
 * Tests RubyCloudManager, SwitchboardManager and HDWalletTransferManager against a LocalServer,
 * with the app signed in as alice before each test. signInAsAlice makes the same API calls in
 * order: entrance, init, token request and key registration. It then installs the access token,
 * saves alice's profile in SharedPrefManager, and starts the VoIP service, which sets up the
 * managers. Other users are created with plain HTTP posts through post and signUp, outside the
 * app's session. The tests read and change the server's state object directly to set licence
 * expiry, revoke a key or deposit funds.
 */
package bramevio.trueme.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import bramevio.trueme.Phone;
import app.contact.CurrentActivityTracker;
import app.database.dao.AccountDao;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.DoRegistrationResponse;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.TokenRegistrationResponse;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.model.models.HDWalletTransferInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.ui.main.AccountDisableActivity;
import bramevio.trueme.ui.main.AccountNotExistActivity;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The model's managers against the server stand-in, signed in as alice the way the setup leaves the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ModelServerJobsTest {
    private static final String ALICE = "alice@example.org";
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY_MS = 86400000L;
    private LocalServer server;
    private Application app;
    private DoRegistrationResponse alice;

    @Before
    public void signInAsAlice() throws Exception {
        // A new server for each test, so accounts, keys and wallets never carry over. Its baseUrl
        // is written into the prefs below.
        server = LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        PinCodeManagerTest.resetSingletons(app);
        // Clears the cached RubyCloudManager and RubyCloudApi so that the getInstance calls below
        // pick up this test's server URL and not an earlier one.
        for (Class<?> cls : new Class<?>[]{RubyCloudManager.class, RubyCloudApi.class}) {
            Field field = cls.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // commit writes synchronously, so the URL is stored before RubyCloudApi.getInstance reads
        // it.
        app.getSharedPreferences(RestfulApiConstants.PREFS_SERVER, Context.MODE_PRIVATE).edit()
                .putString(RestfulApiConstants.KEY_SERVER_URL, server.baseUrl()).commit();
        RubyCloudApi api = RubyCloudApi.getInstance();
        api.reset();
        Phone.Answer<Entrance> entrance = new Phone.Answer<>();
        // Each call is awaited before the next one. The token from the registration request feeds
        // accountDoRegisterR2Key, and the user token created on the server is used for both steps.
        api.getEntrance(ALICE, null, entrance);
        entrance.await();
        api.init();
        String userToken = server.state().createUserToken(ALICE);
        Phone.Answer<TokenRegistrationResponse> request = new Phone.Answer<>();
        api.accountTokenRequestRegistration(userToken, "device-token", "token", request);
        Phone.Answer<DoRegistrationResponse> registration = new Phone.Answer<>();
        api.accountDoRegisterR2Key(request.await().value.token, "04a1b2", userToken, "card-1", "04c3d4",
                "tuple", "trace", "portal-password", registration);
        alice = registration.await().value;
        // This access token authorises every later call in the session. The first test swaps it
        // for an unknown uid to make the server refuse.
        api.setAccessToken(alice);

        RubyCloudInfo info = new RubyCloudInfo();
        info.setUid(alice.uid);
        info.setEmail(ALICE);
        info.setDomainId(alice.domainId);
        SharedPrefManager prefs = SharedPrefManager.getInstance(app);
        prefs.saveRubyCloudInfo(info);
        prefs.saveSignUpContactUserToken(userToken);
        // The saved contact repeats the registration: the uid and domain id come from the
        // response, and the key is the one just registered.
        prefs.saveSignUpContact(new ContactShortcut(ContactShortcut.TYPE_ADD_APPROVE, alice.uid, alice.domainId, ALICE,
                "sip-alice", ALICE, "", "04a1b2", true, "android", "1"));
        prefs.saveVoipAccount("sip-alice");
        // the app's start: CasperAgentManager starts the VoIP service, which sets up the managers
        Phone.startVoipService(app);
    }

    @After
    public void stop() {
        // Clears stored accounts so the next test's sign-in starts empty, and stops the server.
        new AccountDao(app).deleteAll();
        server.stop();
    }

    /** Another user's own call, not this app's session: a plain request to the server. */
    String post(String path, String json) throws Exception {
        // Goes straight to the server's URL rather than through RubyCloudApi, so no session token
        // is sent.
        HttpURLConnection h = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        h.setRequestMethod("POST");
        h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = h.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails the test here, before the body is read.
        assertEquals(200, h.getResponseCode());
        return new String(h.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Another user signs up with a key of their own, on their own phone; returns their uid. */
    String signUp(String email) throws Exception {
        // A regex pulls the token out of the JSON reply: (?s) lets .* cross line breaks, and the
        // group captures everything up to the next quote. If the reply has no token field, the
        // whole body is returned unchanged.
        String token = post("api/accounts/registration/email", "{\"email\":\"" + email + "\"}")
                .replaceFirst("(?s).*\"token\":\"([^\"]+)\".*", "$1");
        post("api/accounts/registration", "{\"token\":\"" + token + "\",\"key\":\"04" + email.length() + "\"}");
        return server.state().account(email).uid;
    }

    /**
     * Waits for the answer and drops its value, for calls whose result is checked afterwards
     * through SharedPrefManager.
     */
    private static <T> void await(Phone.Answer<T> result) throws InterruptedException {
        result.await();
    }

    @Test
    public void theLicenceExpiryComesFromTheServerAndAnUnknownAccountEndsOnItsScreen() throws Exception {
        long expiry = System.currentTimeMillis() + 30 * DAY_MS;
        server.state().setLicenseExpiry(alice.uid, expiry);
        Phone.Answer<Object> updated = new Phone.Answer<>();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(updated);
        await(updated);
        // The stored expiry is the server's value cut to whole seconds: 1700000000123 ms becomes
        // 1700000000000.
        assertEquals(expiry / 1000 * 1000, SharedPrefManager.getInstance().loadAccountExpiredDate().getExpireTime());
        assertFalse(SharedPrefManager.getInstance().loadAccountExpiredDate().isExpired(true));

        server.state().setLicenseExpiry(alice.uid, System.currentTimeMillis() - DAY_MS);
        Phone.Answer<Object> lapsed = new Phone.Answer<>();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(lapsed);
        await(lapsed);
        assertTrue(SharedPrefManager.getInstance().loadAccountExpiredDate().isExpired(true));

        // A live activity is registered as current so the manager has something to start the next
        // screen from. The started intent is then read from that activity's shadow.
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        CurrentActivityTracker.getInstance().setActivity(top);
        AccessToken stranger = new AccessToken();
        // The server does not know this uid, so the call reports an error and the app opens
        // AccountNotExistActivity.
        stranger.uid = "nobody";
        stranger.token = "token";
        RubyCloudApi.getInstance().setAccessToken(stranger);
        Phone.Answer<Object> refused = new Phone.Answer<>();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(refused);
        assertNotNull(refused.await().error);
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(AccountNotExistActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aContactOfTheSameDomainReachesTheContactList() throws Exception {
        for (String friend : new String[]{"bob@example.org", "carol@elsewhere.org"}) {
            // Each new user invites alice. Bob shares alice's example.org domain and carol does
            // not, and only bob is expected to reach the list.
            post("api/accounts/" + signUp(friend) + "/invite/email", "{\"email\":\"" + ALICE + "\"}");
        }

        SwitchboardManager board = SwitchboardManager.getInstance(app);
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read. onFailed leaves it false, so the assertTrue below fails.
        final boolean[] synced = new boolean[1];
        RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                synced[0] = true;
            }

            @Override
            public void onFailed(RestfulError error) {
            }
        });
        Phone.waitFor(() -> synced[0]);
        assertTrue(synced[0]);
        // Contacts can reach the map after the success callback, so the test waits for bob
        // separately.
        Phone.waitFor(() -> board.getContactByMailFromMap("bob@example.org") != null);
        assertNotNull(board.getContactByMailFromMap("bob@example.org"));
        assertEquals(null, board.getContactByMailFromMap("carol@elsewhere.org"));
    }

    @Test
    public void aRevokedKeyDisablesTheAccountAndLeavesItsExpiryUnchanged() throws Exception {
        server.state().setLicenseExpiry(alice.uid, System.currentTimeMillis() + 30 * DAY_MS);
        Phone.Answer<Object> first = new Phone.Answer<>();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(first);
        await(first);
        // Read after the first update, so the final check can show that the second update changed
        // nothing.
        long expiry = SharedPrefManager.getInstance().loadAccountExpiredDate().getExpireTime();

        server.state().revokeKey(ALICE);
        // The expiry is raised to 90 days after the key is revoked. If the stored value is still
        // unchanged at the end, the refused update wrote nothing.
        server.state().setLicenseExpiry(alice.uid, System.currentTimeMillis() + 90 * DAY_MS);
        Activity top = Robolectric.buildActivity(Activity.class).setup().get();
        CurrentActivityTracker.getInstance().setActivity(top);
        // With a null callback there is nothing to await, so the loop below polls for the started
        // screen.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(null);
        Intent next = null;
        // Up to 500 rounds of main-looper idling plus a 10 ms sleep, about 5 seconds in all. If no
        // screen starts, next stays null and the assertion below throws.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            next = shadowOf(top).getNextStartedActivity();
        }
        assertEquals(AccountDisableActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(expiry, SharedPrefManager.getInstance().loadAccountExpiredDate().getExpireTime());
    }

    @Test
    public void aTransferMovesTheAmountToTheReceiverAndKeepsTheRestAsTheBalance() throws Exception {
        server.state().setLicenseExpiry(alice.uid, System.currentTimeMillis() + 30 * DAY_MS);
        // as the splash does after login: the expiry, then the wallet info
        Phone.Answer<Object> updated = new Phone.Answer<>();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(updated);
        await(updated);
        // Reruns the other test's steps, assertions included, to make bob a contact.
        aContactOfTheSameDomainReachesTheContactList(); // bob is a contact now
        server.state().deposit(ALICE, "TT", 50);
        ContactShortcut bob = SwitchboardManager.getInstance().getContactByMailFromMap("bob@example.org");

        // what TransferCoinActivity's send button does for a plain wallet
        TransferCoinActivity screen = Robolectric.buildActivity(TransferCoinActivity.class,
                new Intent(app, TransferCoinActivity.class).putExtra("extra_received_account", bob.getSipAccount())).create().get();
        // Sends 12 to bob, the amount the balance check below depends on.
        HDWalletTransferManager.getInstance().setTransferCoinHDWalletTransferInfo(new HDWalletTransferInfo.MsgHandler(screen),
                bob, 12, "", 2, false, true, false);
        HDWalletTransferManager.getInstance().transferCredit(screen);
        // The test treats canTransfer becoming true as the end of the transfer.
        Phone.waitFor(() -> HDWalletTransferManager.getInstance().getTransferCoinHDWalletTransferInfo().canTransfer);
        // 50 deposited minus 12 sent leaves 38, and a delta of 0 demands that exact value.
        assertEquals(38, SharedPrefManager.getInstance().getTToken(), 0);
        // Checks the receiving side: bob's wallet history on the server names alice as the sender.
        String history = post("v1/r2v2/" + server.state().account("bob@example.org").uid + "/r2_wallet_history", "{}");
        assertTrue(history, history.contains("\"sender\":\"" + ALICE + "\""));
    }
}
