/*
 * Drives the RR2 history screen end to end under Robolectric, with the key card's Bluetooth GATT
 * link shadowed by ShadowR2KeyCardGatt. A signed-in Phone is started, and the screen is opened
 * with the extras a contact row builds for the owner's own channel. A post is typed and sent, and
 * the test then checks both the on-screen list and the server's list endpoint for it.
 */
package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class RR2HistoryActivityTest {
    /**
     * Set per test; it stays null if Phone.start throws, which is why tearDown checks it before
     * stopping.
     */
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The own bulletin channel, opened as the contact list opens it: a typed post goes up to the server and shows in the history. */
    @Test
    public void aPostOnTheOwnChannelIsUploadedAndListed() throws Exception {
        phone = Phone.start("owner@example.org", 30);
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        // The channel reuses the signed-up contact's uid, SIP account, e-mail and public key, so a
        // post on it targets the owner's own bulletin list.
        ContactShortcut channel = new ContactShortcut(ContactShortcut.TYPE_RR2, self.getUid(), "0", "Owner",
                self.getSipAccount(), self.getEmail(), "", self.getPublicKey(), true, "android", "3.0-300-1");
        // what ContactListTabFragment's row click builds for the own RR2 contact
        Intent intent = new Intent().putExtra("R2DropHistoryActivity.Mode", 1)
                .putExtra("RR2HistoryActivity.TargetID", channel.getUid())
                .putExtra("RR2HistoryActivity.R2DropContact", new Gson().toJson(channel));
        RR2HistoryActivity history = phone.open(RR2HistoryActivity.class, intent);
        assertFalse(history.isFinishing());
        ListView posts = history.findViewById(R.id.logList);
        // Counted before sending, so the wait and the equality check below measure exactly one new
        // row, whatever the list held when it opened.
        int before = posts.getAdapter().getCount();

        ((EditText) history.findViewById(R.id.history_edit_text)).setText("first bulletin");
        history.findViewById(R.id.buttonCallSend).performClick();
        // Sending completes asynchronously, so Phone.waitFor polls until a row is added. The
        // equality check after it then fails on an extra row rather than on timing.
        Phone.waitFor(() -> posts.getAdapter().getCount() > before);

        assertEquals(before + 1, posts.getAdapter().getCount());
        // Reads the server's copy directly with a POST to the owner's list, identified by the
        // X-Ruby-ID header and carrying an empty JSON object as its body.
        HttpURLConnection list = (HttpURLConnection) new URL(phone.server.baseUrl() + "v1/bulletin/" + self.getUid() + "/list")
                .openConnection();
        list.setRequestMethod("POST");
        list.setRequestProperty("X-Ruby-ID", self.getUid());
        // setDoOutput must be true before getOutputStream is called, or HttpURLConnection refuses
        // to write the request body.
        list.setDoOutput(true);
        list.setRequestProperty("Content-Type", "application/json");
        list.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        // getInputStream throws on an error status, which fails the test here; try-with-resources
        // closes the stream.
        try (InputStream in = list.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("first bulletin"));
        }
    }
}
