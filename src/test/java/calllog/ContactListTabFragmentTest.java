package calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;


import bramevio.trueme.Phone;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.contact.ContactActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.main.MainActivity;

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
public class ContactListTabFragmentTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The contacts tab of the main screen lists a saved contact; tapping its row opens the chat with it. */
    @Test
    public void aContactOnTheContactsTabOpensItsChat() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut friend = phone.addFriend("Friend");

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(phone.app, MainActivity.class)).setup().get();
        Phone.settle();
        View row = Phone.contactRow(main, "Friend");
        assertNotNull("the contact's row", row);
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // the screens the main screen opened on its own
        }

        row.performClick();

        Intent chat = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.getUid(), chat.getStringExtra("HistoryActivity.TargetID"));
    }

    /** The contacts tab's add icon scans a contact's account code: the add-contact screen opens on it, and saving adds the contact. */
    @Test
    public void theAddIconAddsTheContactWhoseCodeItScans() throws Exception {
        phone = Phone.start("me@example.org", 30);
        phone.otherPhoneSignsUp("pal@example.org");
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.add_account_img).performClick();
        AddCreditOrContactQRCodeReaderActivity scanner = phone.open(AddCreditOrContactQRCodeReaderActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        phone.scan(scanner, "pal@example.org");

        ContactActivity add = phone.open(ContactActivity.class, Phone.waitForStart(ContactActivity.class));
        add.findViewById(R.id.save_button).performClick();
        // the server found the account, and the phone's contact list holds it
        Phone.waitFor(() -> SwitchboardManager.getInstance().getContactByMailFromMap("pal@example.org") != null);
        assertEquals(phone.server.state().account("pal@example.org").uid,
                SwitchboardManager.getInstance().getContactByMailFromMap("pal@example.org").getUid());
    }
}
