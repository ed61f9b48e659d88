package bramevio.trueme.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import app.keydevice.DevicePairFragment;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.PlayServices;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.ui.main.AccountNotExistActivity;
import bramevio.trueme.ui.main.SplashActivity;
import com.fiziico.r2.R;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Setting up again with a user token on a new phone: the re-setup PIN a VIP issued, and a token of no account. */
@RunWith(RobolectricTestRunner.class)
public class ReSetupTest {
    private static final String EMAIL = "returning.user@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @BeforeClass
    public static void localNetworkOnly() {
        LocalOnlyNetwork.install();
    }

    @Before
    public void freshPhone() {
        PlayServices.install();
        server = LocalServer.start();
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void aTokenOfAnAccountWithAPendingPinGoesOnToTheKeyOnlyWithThatPin() {
        String pin = server.state().issueReOobePin(EMAIL);
        String token = server.state().createUserToken(EMAIL);
        SetupActivity setup = signUpWith(token);

        Intent ask = waitForStart(ReOobePinActivity.class);
        assertEquals(token, ask.getStringExtra("token_value"));
        ReOobePinActivity check = Robolectric.buildActivity(ReOobePinActivity.class, ask).setup().get();
        TextView reminder = check.findViewById(R.id.reoobe_pin_reminder);
        String shown = reminder.getText().toString();
        ((EditText) check.findViewById(R.id.reoobe_pin)).setText(pin.equals("000000") ? "111111" : "000000");
        check.findViewById(R.id.button_verify).performClick();
        waitFor(() -> !reminder.getText().toString().equals(shown));
        assertEquals(check.getString(R.string.label_pin_code_verification_error_message_availabe_try, 4), reminder.getText().toString());
        ((EditText) check.findViewById(R.id.reoobe_pin)).setText(pin);
        check.findViewById(R.id.button_verify).performClick();
        waitFor(check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals(token, shadowOf(check).getResultIntent().getStringExtra("token_value"));

        assertFalse(setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        shadowOf(setup).receiveResult(ask, Activity.RESULT_OK, shadowOf(check).getResultIntent());
        waitFor(() -> setup.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        assertTrue("the key card page follows", setup.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DevicePairFragment));
    }

    @Test
    public void aTokenOfNoAccountEndsOnTheAccountNotExistScreen() {
        SetupActivity setup = signUpWith(UUID.randomUUID().toString());

        Intent end = waitForStart(AccountNotExistActivity.class);
        assertTrue(setup.isFinishing());
        AccountNotExistActivity screen = Robolectric.buildActivity(AccountNotExistActivity.class, end).setup().get();
        assertEquals(screen.getString(R.string.account_not_exist), ((TextView) screen.findViewById(R.id.summary)).getText().toString());
        screen.findViewById(R.id.exit_button).performClick();
        assertTrue(screen.isFinishing());
    }

    /** From the app's start on a fresh install: the splash, setup's terms accepted, a user token typed on the sign-up page. */
    private SetupActivity signUpWith(String userToken) {
        Robolectric.buildActivity(SplashActivity.class).setup();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBox) setup.findViewById(R.id.target_check)).setChecked(true);
        setup.findViewById(R.id.next_button).performClick();
        waitFor(() -> setup.findViewById(R.id.mailEditText) != null);
        ((EditText) setup.findViewById(R.id.mailEditText)).setText(userToken);
        // the push token the splash asked Play services for
        waitFor(() -> !app.getSharedPreferences("voip", Context.MODE_PRIVATE).getString("fcmtoken", "").isEmpty());
        setup.findViewById(R.id.sign_up).performClick();
        return setup;
    }

    private Intent waitForStart(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertNotNull(screen.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
