/*
 * Tests setup by user token against a LocalServer that each test starts fresh. Before each test,
 * the VIP state is reset, Play services is installed, the server's URL is written into the
 * ruby_cloud_server preferences and RubyCloudApi is reset. Each test reaches the sign-up page
 * through openSignUp or signUpWith, then waits on the fragments SetupActivity shows or on the
 * activities it starts. Activity results are handed back to setup with receiveResult, because
 * Robolectric only records the started activities. The post helper talks straight to the server,
 * standing in for other phones, to register VIPs, fetch invitation codes and create an account.
 */
package bramevio.trueme.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidkeystore.AndroidKeyStoreStandIn;
import app.keydevice.DevicePairFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.PlayServices;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.VipManager;
import bramevio.trueme.ui.widget.MessageFragment;
import bramevio.trueme.ui.main.AccountNotExistActivity;
import bramevio.trueme.ui.main.SplashActivity;
import com.fiziico.r2.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Setting up with a user token: on a domain licensed for the cloud key server, and again on a new phone with the
 * re-setup PIN a VIP issued, the token given back by two VIPs' codes (a wrong one named), and a token of no account.
 */
@RunWith(RobolectricTestRunner.class)
public class ReSetupTest {
    /**
     * Its example.com domain is the domain the first two tests grant key-server access to.
     */
    private static final String EMAIL = "returning.user@example.com";
    /**
     * VIP1 and VIP2 are registered only in the invitation test, which vouches for a user with one
     * code from each.
     */
    private static final String VIP1 = "first.vip@example.com";
    private static final String VIP2 = "second.vip@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server for each test, stopped after it.
     */
    private LocalServer server;

    @BeforeClass
    public static void localNetworkOnly() {
        LocalOnlyNetwork.install();
    }

    @Before
    public void freshPhone() {
        // VipManager keeps the chosen VIP in a static field that the invitation test reads, so it
        // must be cleared before each test.
        VipManager.getInstance().resetOobeVipState(); // a new phone's process: no VIP step taken
        PlayServices.install();
        server = LocalServer.start();
        // commit writes the preference synchronously, so the URL is stored before the API is
        // reset.
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        // Reset after the URL is written, so the API's next request uses this test's server.
        RubyCloudApi.getInstance().reset();
        // Bluetooth LE is declared present, as for a first run.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void stop() {
        // Stops this test's server so each test starts a new one.
        server.stop();
    }

    /** On a domain licensed for the key server, the account's key-server certificate registers it with the key server. */
    @Test
    public void aKeyServerDomainsSetupRegistersWithTheKeyServerWithTheAccountsCertificate() {
        AndroidKeyStoreStandIn.install(); // the phone's key store, which keeps the host key
        // The domain access and the certificate are granted before the token is made, so the
        // sign-up finds both.
        server.state().grantKeyServerAccess("example.com");
        server.state().grantKeyServerCertificate(EMAIL);
        SetupActivity setup = signUpWith(server.state().createUserToken(EMAIL));

        // The congratulation fragment appears asynchronously, so the test waits for it before
        // asserting.
        Phone.waitFor(() -> setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageFragment));
        assertTrue("the congratulation", setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MessageFragment));
        // The activated key device must be of the key-server type, not the key card.
        assertTrue(KeyDeviceManager.getInstance().getActivatedKeyDevice().isKeyServerType());
    }

    /** Without the account's certificate the key server refuses the setup, and it turns to the key card. */
    @Test
    public void aKeyServerSetupWithoutTheAccountsCertificateTurnsToTheKeyCard() {
        AndroidKeyStoreStandIn.install();
        // Only domain access is granted; with no certificate, setup falls back to pairing a key
        // card.
        server.state().grantKeyServerAccess("example.com");
        SetupActivity setup = signUpWith(server.state().createUserToken(EMAIL));

        Phone.waitFor(() -> setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        assertTrue("the key card page", setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        // No key device was activated.
        assertEquals(null, KeyDeviceManager.getInstance().getActivatedKeyDevice());
    }

    @Test
    public void aTokenOfAnAccountWithAPendingPinGoesOnToTheKeyOnlyWithThatPin() {
        // The PIN is issued before the token, so the token belongs to an account that already has
        // a pending PIN.
        String pin = server.state().issueReOobePin(EMAIL);
        String token = server.state().createUserToken(EMAIL);
        SetupActivity setup = signUpWith(token);

        // Setup asks for the PIN in a separate screen and passes the token along in the intent.
        Intent ask = Phone.waitForStart(ReOobePinActivity.class);
        assertEquals(token, ask.getStringExtra("token_value"));
        ReOobePinActivity check = Robolectric.buildActivity(ReOobePinActivity.class, ask).setup().get();
        TextView reminder = check.findViewById(R.id.reoobe_pin_reminder);
        // Kept so that a change in the reminder shows the failed attempt has been handled.
        String shown = reminder.getText().toString();
        ((EditText) check.findViewById(R.id.reoobe_pin)).setText(pin.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.button_verify).performClick();
        Phone.waitFor(() -> !reminder.getText().toString().equals(shown));
        // One wrong try leaves 4, the number the reminder must show.
        assertEquals(check.getString(R.string.label_pin_code_verification_error_message_availabe_try, 4), reminder.getText().toString());
        ((EditText) check.findViewById(R.id.reoobe_pin)).setText(pin);
        check.findViewById(R.id.button_verify).performClick();
        Phone.waitFor(check::isFinishing);
        // The right PIN finishes the screen with RESULT_OK and the same token.
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals(token, shadowOf(check).getResultIntent().getStringExtra("token_value"));

        // Before the result is delivered, setup has not moved on to the key card.
        assertFalse(setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        // The recorded result is handed back to setup, which only then goes on to the key card.
        shadowOf(setup).receiveResult(ask, Activity.RESULT_OK, shadowOf(check).getResultIntent());
        Phone.waitFor(() -> setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        assertTrue("the key card page follows", setup.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DevicePairFragment));
    }

    @Test
    public void aTokenOfNoAccountEndsOnTheAccountNotExistScreen() {
        // A random token that names no account on the server.
        SetupActivity setup = signUpWith(UUID.randomUUID().toString());

        Intent end = Phone.waitForStart(AccountNotExistActivity.class);
        // Setup closes itself once it starts the account-not-exist screen.
        assertTrue(setup.isFinishing());
        AccountNotExistActivity screen = Robolectric.buildActivity(AccountNotExistActivity.class, end).setup().get();
        assertEquals(screen.getString(R.string.account_not_exist), ((TextView) screen.findViewById(R.id.summary)).getText().toString());
        screen.findViewById(R.id.exit_button).performClick();
        // The exit button closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void twoVipsPinsGiveBackTheTokenOfTheUserTheyVouchedForAndTheSetupGoesOnWithIt() throws Exception {
        for (String vip : new String[] {VIP1, VIP2}) {
            // Each VIP registers by e-mail, as its own phone would.
            post("api/accounts/registration/email", "{\"email\":\"" + vip + "\"}");
        }
        // The server creates the vouched-for account from one code of each VIP and answers with
        // its token.
        String userToken = post("api/accounts/create-by-invitation",
                "{\"keypair\":[\"" + inviteCode(VIP1) + "\",\"" + inviteCode(VIP2) + "\"]}").get("account").getAsString();

        SetupActivity setup = openSignUp();
        // The VIP button starts the recovery screen, whose result carries the token.
        setup.findViewById(R.id.vip_button).performClick();
        Intent recovery = Phone.waitForStart(FreemiumOobeActivity.class);
        FreemiumOobeActivity pins = Robolectric.buildActivity(FreemiumOobeActivity.class, recovery).setup().get();
        // a right first code and a wrong second one: the second is named
        ((EditText) pins.findViewById(R.id.vip_invite_code)).setText(inviteCode(VIP1));
        ((EditText) pins.findViewById(R.id.vip_invite_code2)).setText("ffffffff");
        pins.findViewById(R.id.button_verify).performClick();
        Phone.waitFor(() -> Phone.dialogOf(pins) != null);
        // The description begins with a line break.
        assertEquals("\n" + pins.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_invalid),
                Phone.dialogOf(pins).getArguments().getString("description_text"));
        // Confirming the dialog dismisses it, so the corrected code can be sent.
        Phone.dialogOf(pins).getView().findViewById(R.id.confirm_button).performClick();

        ((EditText) pins.findViewById(R.id.vip_invite_code2)).setText(inviteCode(VIP2));
        pins.findViewById(R.id.button_verify).performClick();
        Phone.waitFor(pins::isFinishing);
        Intent result = shadowOf(pins).getResultIntent();
        assertEquals(userToken, result.getStringExtra("token_value"));
        // The first VIP is kept in VipManager's static field.
        assertEquals(VIP1, VipManager.oobe_vip_account_1);

        // The result is handed back to setup, which goes on to the key card.
        shadowOf(setup).receiveResult(recovery, Activity.RESULT_OK, result);
        Phone.waitFor(() -> setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        assertTrue("the key card page follows", setup.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DevicePairFragment));
    }

    /** From the app's start on a fresh install: the splash, then setup's terms accepted. */
    private SetupActivity openSignUp() {
        // With no account, the splash starts setup, and that recorded intent opens it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) setup.findViewById(R.id.target_check)).setChecked(true);
        setup.findViewById(R.id.next_button).performClick();
        // The terms are accepted; the sign-up page's e-mail field shows once next has been
        // handled.
        Phone.waitFor(() -> setup.findViewById(R.id.mailEditText) != null);
        // the push token the splash asked Play services for
        Phone.waitFor(() -> !app.getSharedPreferences("voip", Context.MODE_PRIVATE).getString("fcmtoken", "").isEmpty());
        // Returned on the sign-up page, with the push token already saved.
        return setup;
    }

    /** The sign-up page with a user token typed. */
    private SetupActivity signUpWith(String userToken) {
        SetupActivity setup = openSignUp();
        ((EditText) setup.findViewById(R.id.mailEditText)).setText(userToken);
        setup.findViewById(R.id.sign_up).performClick();
        return setup;
    }

    /** A new VIP invitation code of the account, as its phone asks the server for one. */
    private String inviteCode(String vip) throws Exception {
        // Each call makes a new code.
        return post("api/accounts/" + vip + "/vip-invite-code", "{}").get("key").getAsString();
    }

    private JsonObject post(String path, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        // The body is written as UTF-8 JSON.
        http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // For an error status, getInputStream throws an IOException, so a server refusal fails the
        // test.
        try (InputStream in = http.getInputStream()) {
            // The reply must be a JSON object; any other JSON throws.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
