/*
 * Robolectric tests of NFCExampleActivity that drive a Phone started for one account, then check
 * both the screen's state and the server's channel list. The two tests start the phone with 30 and
 * with -1 as its second argument, and only the -1 run expects the expired dialog, so that argument
 * sets the licence state the screen reacts to. Each test stores its phone in the field so tearDown
 * can stop it, and channels() asks the same phone's server for its channels.
 */
package bramevio.trueme.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import app.solveza.NoSolveZaFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;

import com.fiziico.r2.R;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class NFCExampleActivityTest {
    /**
     * Stays null if Phone.start throws, which is why tearDown checks it before stopping.
     */
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        // Without this guard, a test that failed before starting a phone would also throw a
        // NullPointerException here and hide the first failure.
        if (phone != null) {
            phone.stop();
        }
    }

    /** The conference entry of the contact list menu: a member count and go open a new channel on the server. */
    @Test
    public void aMemberCountAndGoCreateAConference() throws Exception {
        phone = Phone.start("me@example.org", 30);
        // as ContactListTabFragment's menu starts it
        NFCExampleActivity screen = phone.open(NFCExampleActivity.class, new Intent());

        ((EditText) screen.findViewById(R.id.members)).setText("3");
        // With a valid licence, entering a count is enough to enable go. In the run-out test the
        // same count leaves it disabled.
        assertTrue(screen.findViewById(R.id.go_no_free_coffee_chat).isEnabled());
        screen.findViewById(R.id.go_no_free_coffee_chat).performClick();
        // The click's work finishes asynchronously, so the test waits for the saved room info
        // before it checks the fragment and the server.
        Phone.waitFor(() -> SharedPrefManager.getInstance().loadNFCRoomInfo() != null);

        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.base_container) instanceof NoSolveZaFragment);
        // The request's list is empty, and the assertions read the reply as every channel the
        // server holds. One open channel means the click created exactly one.
        JsonArray list = channels();
        assertEquals(1, list.size());
        assertEquals("open", list.get(0).getAsJsonObject().get("status").getAsString());
        assertNotNull(SharedPrefManager.getInstance().loadNFCRoomInfo());
    }

    /** A run-out licence shows the expired dialog and keeps go disabled for a valid count: no conference is made. */
    @Test
    public void aRunOutLicenceBlocksCreatingAConference() throws Exception {
        phone = Phone.start("me@example.org", -1);
        NFCExampleActivity screen = phone.open(NFCExampleActivity.class, new Intent());

        // The expired dialog appears after start and not at once, so the test waits for it before
        // asserting.
        Phone.waitFor(() -> expiredDialogShown(screen));
        assertTrue(expiredDialogShown(screen));
        ((EditText) screen.findViewById(R.id.members)).setText("3");
        assertFalse(screen.findViewById(R.id.go_no_free_coffee_chat).isEnabled());
        // An empty base_container shows the screen never moved on to the conference fragment.
        assertNull(screen.getSupportFragmentManager().findFragmentById(R.id.base_container));
        assertTrue(channels().isEmpty());
    }

    /**
     * Finds the dialog by a dialog_tag string in a fragment's arguments, not by its
     * fragment-manager tag. Fragments with no arguments are skipped by the null check.
     */
    private static boolean expiredDialogShown(NFCExampleActivity screen) {
        return screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getArguments() != null
                && "TAG_EXPIRED_DIALOG".equals(f.getArguments().getString("dialog_tag")));
    }

    private JsonArray channels() {
        try {
            // Any failure of the request is rethrown as an AssertionError, so it fails the test
            // and callers need no throws clause.
            return Phone.post(phone.server, "v1/concall/list", "{\"list\":[]}").getAsJsonArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
