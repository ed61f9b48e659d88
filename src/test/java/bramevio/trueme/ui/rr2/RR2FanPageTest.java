package bramevio.trueme.ui.rr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.models.ContactShortcut;
import com.fiziico.r2.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The fan page of a creator contact, opened from the contact list as it opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class RR2FanPageTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void aCreatorContactOpensItsFanPage() {
        ContactShortcut creator = new ContactShortcut(ContactShortcut.TYPE_RR2, "creator-uid", "0", "Creator",
                "sip-creator", "creator@example.org", "", "04ef", true, "android", "1");
        Intent intent = new Intent()
                .putExtra("bearer_token", "")
                .putExtra("extra_contact_shortcut", new Gson().toJson(creator))
                .putExtra("extra_contact_action", 8);
        RR2ContactActivity fanPage = phone.open(RR2ContactActivity.class, intent);

        assertFalse(fanPage.isFinishing());
        assertEquals("Creator", ((TextView) fanPage.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(fanPage.getString(R.string.label_text_rr2_fan_page_followers, creator.getFanCounts()),
                ((TextView) fanPage.findViewById(R.id.second_line)).getText().toString());
    }
}
