/*
 * Follows a call from a chat: the chat's call button adds a contact picker dialog, and choosing
 * its first row queues the dialing activity. Building that activity queues a service intent with
 * the dial action, whose extras must match the friend. A Phone helper supplies the signed-in
 * account and the friend. Phone.settle runs after each step so posted work finishes before the
 * next queue is read. ShadowR2KeyCardGatt is installed as a shadow for every test in the class.
 */
package bramevio.trueme.ui.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import app.calllog.ContactPickerFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.HistoryActivity;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class ContactDialingActivityTest {
    /**
     * Kept in a field so tearDown can stop the helper even when an assertion fails partway.
     */
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before Phone.start returned.
        if (phone != null) {
            phone.stop();
        }
    }

    /** The chat's call button, then "call" in the picker, opens the dialing screen, which asks VoipService to dial the contact. */
    @Test
    public void callingFromTheChatDialsTheContactsSipAccount() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, phone.chatWith(friend)).setup().get();
        Phone.settle();
        history.findViewById(R.id.buttonCallSend).performClick();
        Phone.settle();
        ContactPickerFragment picker = null;
        // If several picker fragments are present, the last one in the manager's list is used.
        for (Object f : history.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactPickerFragment) {
                picker = (ContactPickerFragment) f;
            }
        }
        ListView rows = picker.getDialog().findViewById(R.id.picker_list);
        // Clicking position 0 with the adapter's own id for that row acts as a user tap on the
        // first row.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        Phone.settle();

        Intent dialing;
        // Started activities are read in order until the dialing screen turns up, skipping any the
        // chat started earlier. If the queue runs out, dialing is null.
        do {
            dialing = shadowOf(phone.app).getNextStartedActivity();
        } while (dialing != null && !ContactDialingActivity.class.getName().equals(dialing.getComponent().getClassName()));
        Robolectric.buildActivity(ContactDialingActivity.class, dialing).setup();
        Phone.settle();

        Intent dial;
        // The same drain for services: only the intent whose action is voip_dial is compared
        // against the friend's SIP account and public key.
        do {
            dial = shadowOf(phone.app).getNextStartedService();
        } while (dial != null && !"voip_dial".equals(dial.getAction()));
        assertEquals(friend.getSipAccount(), dial.getStringExtra("number"));
        assertEquals(friend.getPublicKey(), dial.getStringExtra("public_key"));
    }
}
