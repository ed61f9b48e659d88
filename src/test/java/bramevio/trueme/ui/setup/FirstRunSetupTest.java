/*
 * Checks a fresh install from the splash to the sign-up page: the splash starts SetupActivity, and
 * that screen's next button stays disabled until the terms box is checked.
 */
package bramevio.trueme.ui.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.ui.main.SplashActivity;
import com.fiziico.r2.R;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** First run: with no account the splash sends the user to setup, whose terms gate the sign-up page. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunSetupTest {
    @BeforeClass
    public static void localNetworkOnly() {
        // Installed once for the class, before the test runs.
        LocalOnlyNetwork.install();
    }

    @Test
    public void aFreshInstallGoesFromTheSplashToTheTermsAndOnlyAcceptedTermsOpenTheSignUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone is declared to have Bluetooth LE before the splash runs, since the route
        // checked here is taken with that feature present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        Robolectric.buildActivity(SplashActivity.class).setup();
        // With no account, the first screen the splash starts must be setup.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, next).setup().get();
        // Running the main looper's pending work lets the setup screen finish its layout before
        // its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        Button nextButton = setup.findViewById(R.id.next_button);
        // The next button starts disabled; only checking the terms box enables it.
        assertFalse(nextButton.isEnabled());
        ((CheckBox) setup.findViewById(R.id.target_check)).setChecked(true);
        assertTrue(nextButton.isEnabled());

        nextButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both sign-up views exist only once next has moved the setup past the terms.
        assertNotNull(setup.findViewById(R.id.mailEditText));
        assertNotNull(setup.findViewById(R.id.sign_up));
    }
}
