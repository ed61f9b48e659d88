/*
 * Drives sign-up against a local server, starting at the splash screen. The intent the splash
 * starts opens SetupActivity, then the test ticks the target box and enters the address. Sign-up
 * is tapped only once the push token is stored. The assertions then read that token from
 * preferences and the pushes the server queued for the address.
 */
package app.keydevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import bramevio.trueme.Phone;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.PlayServices;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.setup.SetupActivity;
import com.fiziico.r2.R;
import java.util.List;
import java.util.Map;
import localserver.LocalServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-up by e-mail from the app's start: the phone's push token goes with the request, and the page waits for the mail's link. */
@RunWith(RobolectricTestRunner.class)
public class SignUpEmailTest {
    private static final String EMAIL = "new.user@example.com";

    @Test
    public void anEmailSignUpRegistersTheAccountWithThePushTokenAndWaitsForTheLink() throws Exception {
        // From here on only localhost connections go through, so anything the app tries to reach
        // elsewhere is refused.
        LocalOnlyNetwork.install();
        PlayServices.install();
        LocalServer server = LocalServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The app reads its server address from this preference, and commit writes it before
            // returning. The API singleton is reset right after, the same order Phone.serve uses.
            app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                    .putString("server_url", server.baseUrl()).commit();
            RubyCloudApi.getInstance().reset();
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

            Robolectric.buildActivity(SplashActivity.class).setup();
            // Robolectric records the intent the splash starts instead of running it, so the test
            // builds SetupActivity from that intent itself.
            Intent next = shadowOf(app).getNextStartedActivity();
            SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
            // waitFor idles the main looper for up to a minute and returns silently on timeout, so
            // a view that never appears fails on the next line.
            Phone.waitFor(() -> setup.findViewById(R.id.target_check) != null);
            ((CheckBox) setup.findViewById(R.id.target_check)).setChecked(true);
            setup.findViewById(R.id.next_button).performClick();
            Phone.waitFor(() -> setup.findViewById(R.id.mailEditText) != null);
            ((EditText) setup.findViewById(R.id.mailEditText)).setText(EMAIL);
            // the push token the splash asked Play services for
            Phone.waitFor(() -> !app.getSharedPreferences("voip", Context.MODE_PRIVATE).getString("fcmtoken", "").isEmpty());
            // The tap waits until the token is stored so that the request can carry it.
            setup.findViewById(R.id.sign_up).performClick();
            // The view may exist before it is shown, so both checks are needed.
            Phone.waitFor(() -> setup.findViewById(R.id.resend) != null && setup.findViewById(R.id.resend).isShown());

            String token = app.getSharedPreferences("voip", Context.MODE_PRIVATE).getString("fcmtoken", "");
            assertTrue("push token " + token, token.contains(":APA91b"));
            // These are the pushes the server queued for the address: exactly one is expected, and
            // its data must name the registration message.
            List<Map<String, Object>> pushes = server.state().takePushes(EMAIL);
            assertEquals(1, pushes.size());
            assertTrue(String.valueOf(pushes.get(0).get("data")).contains("ext_ruby_register"));
            assertTrue(setup.findViewById(R.id.resend).isShown());
        } finally {
            // Runs even when an assertion fails, so the server does not outlive the test.
            server.stop();
        }
    }
}
