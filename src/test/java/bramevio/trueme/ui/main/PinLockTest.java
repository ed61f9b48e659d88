/*
 * Tests that the PIN check runs when the app returns from the background. Before each test,
 * reflection clears the PinCodeManager and SharedPrefManager singletons and zeroes the activity
 * start counter, so the run behaves like a new process. A single screen is then sent to the
 * background and brought back twice, first with no PIN saved and then with one.
 */
package bramevio.trueme.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.SharedPrefManager;
import java.lang.reflect.Field;
import lifecycle.ActivityEventManager;
import org.junit.Before;
import bramevio.trueme.ui.toolbox.PinCodeActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** PIN lock: leaving the app arms the PIN check, and coming back to a screen asks for the PIN. */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {
    @BeforeClass
    public static void localNetworkOnly() {
        // Installed once for the class, before any test runs.
        LocalOnlyNetwork.install();
    }

    /** A new app process: no PIN manager yet and no screen of earlier tests counted as started. */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> cls : new Class<?>[] {PinCodeManager.class, SharedPrefManager.class}) {
            // Nulling the static instance makes the next getInstance build a new manager;
            // setAccessible is needed because the field is private.
            Field field = cls.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field started = ActivityEventManager.class.getDeclaredField("startedActivities");
        started.setAccessible(true);
        // Zeroing the count makes this test's screen the first started, so pausing and stopping it
        // takes the app to the background.
        started.setInt(ActivityEventManager.getInstance(), 0);
    }

    @Test
    public void comingBackFromTheBackgroundAsksForThePinOnlyWhenOneIsSet() {
        ActivityController<RootDetectedActivity> screen = Robolectric.buildActivity(RootDetectedActivity.class).setup();
        // Pause and stop take the only screen to the background, and restart and resume bring it
        // back.
        screen.pause().stop();
        screen.restart().resume();
        // With no PIN saved, coming back starts nothing.
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // Once a PIN is saved, the same round trip must start the PIN screen in verify state.
        PinCodeManager.getInstance(RuntimeEnvironment.getApplication()).savePinCode("246810");
        screen.pause().stop();
        screen.restart().resume();
        Intent next = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PinCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("STATE_VERIFY_PASS_CODE", next.getStringExtra("extra_pin_code_state"));
    }
}
