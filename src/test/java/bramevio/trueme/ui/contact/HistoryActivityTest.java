package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.calllog.ContactPickerFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class HistoryActivityTest {
    Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    HistoryActivity open(ContactShortcut friend) throws Exception {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, phone.chatWith(friend)).setup().get();
        Phone.settle();
        assertFalse(history.isFinishing());
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // the services the screen started on its own
        }
        return history;
    }

    static Intent nextSent(Phone phone) {
        Intent sent;
        do {
            sent = shadowOf(phone.app).getNextStartedService();
        } while (sent != null && sent.getAction() == null);
        return sent;
    }

    /** A typed text goes to VoipService for the contact's SIP account, encrypted, and the box is cleared. */
    @Test
    public void aTypedTextIsSentEncryptedToTheContact() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        HistoryActivity history = open(friend);
        EditText input = history.findViewById(R.id.history_edit_text);
        input.setText("hello friend");

        history.findViewById(R.id.buttonCallSend).performClick();
        Phone.settle();

        Intent sent = nextSent(phone);
        assertEquals("voip_send_text", sent.getAction());
        assertEquals(friend.getSipAccount(), sent.getStringExtra("account"));
        JSONObject message = new JSONObject(sent.getStringExtra("send_text"));
        assertEquals("ext_send_text", message.getString("cmd"));
        assertFalse(message.getString("text").contains("hello friend"));
        assertEquals("", input.getText().toString());
    }

    static Fragment dialogOn(HistoryActivity history) {
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            if (f.isAdded()) {
                return f;
            }
        }
        return null;
    }

    /** With an empty box the button calls; a licence that has run out shows the expiry dialog instead of the call picker. */
    @Test
    public void aRunOutLicenceStopsTheCallButton() throws Exception {
        phone = Phone.start("me@example.org", -1);
        assertFalse(phone.licenceOk());
        HistoryActivity history = open(phone.addFriend("Friend"));

        history.findViewById(R.id.buttonCallSend).performClick();
        Phone.settle();

        assertFalse(dialogOn(history) instanceof ContactPickerFragment);
        assertTrue(history.getSupportFragmentManager().getFragments().size() > 0);
        assertNull(nextSent(phone));
    }
}
