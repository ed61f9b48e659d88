/*
 * Checks how the pin-code manager counts wrong entries, how a right pin resets that count, and how
 * the decoy pin works, under Robolectric. Each test first clears three singletons so that no
 * stored pin, retry count or fake-mode flag carries over from an earlier test. The setup then
 * saves the real pin "1111" and arms the check before any verify call.
 */
package bramevio.trueme.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinCodeManagerTest {
    private Application app;
    private PinCodeManager pin;

    /**
     * Sets the context helper to this app, then uses reflection to null the static sInstance field
     * of the pin, preference and switchboard managers, so their next getInstance builds a new
     * object. Throws NoSuchFieldException if one of these classes has no such field.
     */
    static void resetSingletons(Application app) throws Exception {
        ApplicationContextHelper.getInstance().setContext(app);
        for (Class<?> cls : new Class<?>[]{PinCodeManager.class, SharedPrefManager.class, SwitchboardManager.class}) {
            Field field = cls.getDeclaredField("sInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetSingletons(app);
        pin = PinCodeManager.getInstance(app);
        pin.savePinCode("1111");
        // Puts the manager in the will-check state that the verify calls in every test start from.
        pin.setPinCodeWillCheck();
    }

    @Test
    public void theSixthWrongPinInARowResetsTheCountAndAsksTheServiceToExit() {
        // Each of the first five misses raises the count by one, from 1 up to 5, and starts no
        // service.
        for (int i = 1; i <= 5; i++) {
            assertFalse(pin.verifyPinCode("0000"));
            assertEquals(i, pin.getRetryTimes());
        }
        // Confirms no service has started yet, so the intent taken after the sixth miss is the one
        // that miss caused.
        assertTrue(shadowOf(app).getNextStartedService() == null);
        assertFalse(pin.verifyPinCode("0000"));
        assertEquals(0, pin.getRetryTimes());
        Intent exit = shadowOf(app).getNextStartedService();
        assertEquals("voip_fcm_invalid_token_update", exit.getAction());
        assertEquals(1, exit.getIntExtra("voip_r2_app_exit", 0));
    }

    @Test
    public void aRightPinClearsEarlierMistakes() {
        pin.verifyPinCode("0000");
        pin.verifyPinCode("0000");
        // Two misses leave the count at 2, and the right pin brings it back to 0 and marks the pin
        // as already checked.
        assertTrue(pin.verifyPinCode("1111"));
        assertEquals(0, pin.getRetryTimes());
        assertEquals(PinCodeManager.PIN_CODE_ALREADY_CHECK, pin.getPingCodeState());
    }

    @Test
    public void theDecoyPinOpensFakeModeAndTheRealPinLeavesIt() {
        pin.setFakeMode();
        // The next pin entered becomes the decoy pin.
        assertTrue(pin.verifyPinCode("2222"));
        assertTrue(SharedPrefManager.getInstance().loadIsFakeMode());
        assertEquals("2222", SharedPrefManager.getInstance().loadFakePinCode());

        // Re-arms the check, because the decoy entry has left the manager in another state;
        // entering the real pin then clears the fake-mode flag.
        pin.setPinCodeWillCheck();
        assertTrue(pin.verifyPinCode("1111"));
        assertFalse(SharedPrefManager.getInstance().loadIsFakeMode());

        // Saving the decoy as the real pin removes the decoy.
        pin.savePinCode("2222");
        // Once the decoy becomes the real pin, the stored decoy reads back empty.
        assertEquals("", SharedPrefManager.getInstance().loadFakePinCode());
    }
}
