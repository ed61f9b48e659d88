package bramevio.trueme.ui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class ContactIncomingActivityTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    private static Intent nextService(Phone phone, String action) {
        Intent next;
        do {
            next = shadowOf(phone.app).getNextStartedService();
        } while (next != null && !action.equals(next.getAction()));
        return next;
    }

    /** A friend rings: the screen shows the friend, answering asks VoipService to answer, hanging up ends the call and closes it. */
    @Test
    public void answeringAndHangingUpGoThroughVoipService() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        ShadowSettings.setCanDrawOverlays(true);
        // the phone lies locked when the call comes in
        shadowOf((KeyguardManager) phone.app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // what SwitchboardManager.onNotifyIncomingCall does when the friend's call comes in
        SwitchboardManager.getInstance().setRingContact(friend);
        SwitchboardManager.getInstance().setCallingState(2);
        SwitchboardManager.getInstance().showIncomingActivity(SwitchboardManager.getInstance().getCallingContact());
        Intent ringing;
        do {
            ringing = shadowOf(phone.app).getNextStartedActivity();
        } while (ringing != null && !ContactIncomingActivity.class.getName().equals(ringing.getComponent().getClassName()));

        ContactIncomingActivity screen = phone.open(ContactIncomingActivity.class, ringing);
        assertEquals("Friend", ((TextView) screen.findViewById(R.id.contact_name)).getText().toString());

        screen.findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        assertTrue(nextService(phone, "voip_answer") != null);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hang_up_phone_button).getVisibility());

        screen.findViewById(R.id.hang_up_phone_button).performClick();
        Intent end = nextService(phone, "voip_endcall");
        assertEquals(13, end.getIntExtra("end_reason", 0));
        assertEquals(0, SwitchboardManager.getInstance().getCallingState());
        assertTrue(screen.isFinishing());
    }
}
