/*
 * Exercises PinCodeActivity in three of its states, each chosen by the "extra_pin_code_state"
 * extra. The set-type states take a PIN typed twice into the passcode field, with Phone.settle
 * after each entry; the verify state takes digits tapped on the keypad. The lock test sets a PIN,
 * resets the check state, enters a decoy after a long press on delete and then the real PIN,
 * checking the preferences and PinCodeManager after each step.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import bramevio.trueme.Phone;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.toolbox.PinCodeActivity;
import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import r2keycard.ShadowR2KeyCardGatt;

/** The PIN screens: set the PIN lock from settings, then unlock with the decoy PIN and with the real one; the portal PIN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class PinScreensTest {
    /**
     * Indexed by digit value, so DIGITS[3] is the button for 3; the order must stay 0 to 9.
     */
    private static final int[] DIGITS = {R.id.pin_code_button_0, R.id.pin_code_button_1, R.id.pin_code_button_2,
            R.id.pin_code_button_3, R.id.pin_code_button_4, R.id.pin_code_button_5, R.id.pin_code_button_6,
            R.id.pin_code_button_7, R.id.pin_code_button_8, R.id.pin_code_button_9};
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /**
     * Each call opens a new PinCodeActivity whose behaviour is selected by the state string.
     */
    private PinCodeActivity pinScreen(String state) {
        return phone.open(PinCodeActivity.class, new Intent().putExtra("extra_pin_code_state", state));
    }

    private static void press(PinCodeActivity screen, String pin) {
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns '7' into 7; any character outside 0 to 9 gives an index outside
            // the array and throws.
            screen.findViewById(DIGITS[digit - '0']).performClick();
        }
        Phone.settle();
    }

    /** Settings' web portal PIN: four digits, typed twice, are saved on the server. */
    @Test
    public void thePortalPinIsSaved() {
        PinCodeActivity set = pinScreen("STATE_SET_R2_PORTAL_PIN_CODE");
        EditText entry = set.findViewById(R.id.passcode);
        // Typed once, settled, then typed again as the confirmation entry.
        entry.setText("2580");
        Phone.settle();
        entry.setText("2580");
        Phone.waitFor(set::isFinishing);
        assertEquals(set.getString(R.string.toast_r2_portal_password_setting_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPinSetInSettingsLocksTheAppAndTheDecoyPinOpensFakeMode() {
        // settings' "set PIN": the PIN, then the same PIN again to confirm
        PinCodeActivity set = pinScreen("STATE_SET_PASS_CODE");
        EditText entry = set.findViewById(R.id.passcode);
        entry.setText("1357");
        Phone.settle();
        entry.setText("1357");
        Phone.settle();
        assertTrue(set.isFinishing());
        assertEquals("1357", SharedPrefManager.getInstance().loadPinCode());

        // back from the background the PIN is asked; a long press on delete makes the next PIN the decoy
        PinCodeManager.getInstance(phone.app).setPinCodeWillCheck();
        PinCodeActivity verify = pinScreen("STATE_VERIFY_PASS_CODE");
        verify.findViewById(R.id.pin_code_button_delete).performLongClick();
        // The decoy differs from the real 1357; it turns fake mode on and is saved as the fake
        // PIN.
        press(verify, "2468");
        assertTrue(SharedPrefManager.getInstance().loadIsFakeMode());
        assertEquals("2468", SharedPrefManager.getInstance().loadFakePinCode());

        PinCodeManager.getInstance(phone.app).setPinCodeWillCheck();
        PinCodeActivity again = pinScreen("STATE_VERIFY_PASS_CODE");
        // The real PIN on a fresh verify screen turns fake mode off again.
        press(again, "1357");
        assertFalse(SharedPrefManager.getInstance().loadIsFakeMode());
        assertEquals(PinCodeManager.PIN_CODE_ALREADY_CHECK, PinCodeManager.getInstance(phone.app).getPingCodeState());
    }
}
