package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.calllog.ContactPickerFragment;
import app.calllog.HistoryPickerFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;

import com.fiziico.r2.R;

import holder.LogItemViewHolder;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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

    /** Waits for the next service intent with the given action. */
    static Intent nextSent(Phone phone, String action) {
        AtomicReference<Intent> sent = new AtomicReference<>();
        Phone.waitFor(() -> {
            for (Intent next; sent.get() == null && (next = shadowOf(phone.app).getNextStartedService()) != null; ) {
                sent.set(action.equals(next.getAction()) ? next : null);
            }
            return sent.get() != null;
        });
        assertNotNull(action, sent.get());
        return sent.get();
    }

    /** The picker's "contact" entry, a contact chosen in ContactPickerActivity: its card goes to the chat partner. */
    @Test
    public void aPickedContactIsSharedWithTheChatPartner() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");
        ContactShortcut other = phone.addFriend("Other");
        HistoryActivity history = open(friend);
        history.findViewById(R.id.buttonFile).performClick();
        Phone.settle();
        HistoryPickerFragment menu = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            menu = f instanceof HistoryPickerFragment ? (HistoryPickerFragment) f : menu;
        }
        ListView entries = menu.getDialog().findViewById(R.id.picker_list);
        int contact = 0;
        while (entries.getAdapter().getItemId(contact) != 5) {
            contact++;
        }
        entries.performItemClick(null, contact, 5);
        ShadowActivity.IntentForResult pick = shadowOf(history).getNextStartedActivityForResult();

        ContactPickerActivity picker = phone.open(ContactPickerActivity.class, pick.intent);
        RecyclerView rows = picker.findViewById(R.id.contact_picker_recycler_view);
        rows.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 360, 640);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("Other".contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.target_text)).getText())) {
                rows.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.buttonSend).performClick();
        shadowOf(history).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        Intent shared = nextSent(phone, "voip_send_share_contact");
        assertEquals(friend.getSipAccount(), shared.getStringExtra("account"));
        JSONObject message = new JSONObject(shared.getStringExtra("send_text"));
        assertEquals("ext_share_contact", message.getString("cmd"));
        assertEquals(other.getSipAccount(), ContactShortcut.getContactShortcutFromJson(message.getString("inputString")).getSipAccount());
        assertFalse(message.getString("text").contains(other.getEmail()));
    }

    /** A long press on a sent message makes the next text a reply to it. */
    @Test
    public void aLongPressedMessageIsRepliedTo() throws Exception {
        phone = Phone.start("me@example.org", 30);
        HistoryActivity history = open(phone.addFriend("Friend"));
        EditText input = history.findViewById(R.id.history_edit_text);
        input.setText("first");
        history.findViewById(R.id.buttonCallSend).performClick();
        String first = new JSONObject(nextSent(phone, "voip_send_text").getStringExtra("send_text")).getString("messageId");
        Phone.settle();

        ListView log = history.findViewById(R.id.logList);
        log.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        log.layout(0, 0, 360, 640);
        LogItemViewHolder row = null;
        for (int i = 0; i < log.getChildCount(); i++) {
            Object tag = log.getChildAt(i).getTag();
            if (tag instanceof LogItemViewHolder && first.equals(((LogItemViewHolder) tag).messageId)) {
                row = (LogItemViewHolder) tag;
            }
        }
        assertTrue(row.borderContainer.performLongClick());
        assertEquals(View.VISIBLE, history.findViewById(R.id.replyHintContainer).getVisibility());
        input.setText("second");
        history.findViewById(R.id.buttonCallSend).performClick();

        JSONObject reply = new JSONObject(nextSent(phone, "voip_send_text").getStringExtra("send_text"));
        assertEquals(first, reply.getString("repliedMessageId"));
        assertFalse(first.equals(reply.getString("messageId")));
    }
}
