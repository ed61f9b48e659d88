/*
 * Unit tests of licence expiry in ExpiredTimeInfo and SharedPrefManager, and of
 * SwitchboardManager's contact list, run under a plain Application. setUp resets the singletons
 * through PinCodeManagerTest.resetSingletons so that saved flags and contacts do not carry over
 * between tests. Expiry times are built in seconds from the wall clock.
 */
package bramevio.trueme.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpiryAndContactListTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PinCodeManagerTest.resetSingletons(app);
    }

    /**
     * Whole seconds since the epoch, with milliseconds cut off, because ExpiredTimeInfo is built
     * here from second values.
     */
    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void expiryStartsAfterTheTimeAndFakeModeAlwaysShowsExpired() {
        SharedPrefManager prefs = SharedPrefManager.getInstance(app);
        // 3 × 24 × 3600 = 259200 seconds ahead: not expired, within 7 days, but not within 1 day.
        ExpiredTimeInfo future = new ExpiredTimeInfo(nowSeconds() + 3 * 24 * 3600);
        assertFalse(future.isExpired(false));
        assertTrue(future.isLessThen7Days());
        assertFalse(future.isLessThen1Day());
        // Sixty seconds in the past is enough to count as expired.
        ExpiredTimeInfo past = new ExpiredTimeInfo(nowSeconds() - 60);
        assertTrue(past.isExpired(false));

        // A licence that has run out arms the reminder; an RR2 role is never expired.
        prefs.saveAccountExpiredDate(past);
        // Saving a date in the past sets the highlight value to 1.
        assertEquals(1, prefs.isExpiredHighlightShow());
        assertTrue(prefs.loadAccountExpiredDate().isExpired(true));
        prefs.setRR2Role(true);
        // With the argument true, isExpired also looks at saved state: the RR2 role makes a past
        // date read as not expired.
        assertFalse(prefs.loadAccountExpiredDate().isExpired(true));
        // The role is switched off again so it cannot hide what fake mode does below.
        prefs.setRR2Role(false);

        prefs.saveAccountExpiredDate(future);
        assertFalse(prefs.loadAccountExpiredDate().isExpired(true));
        prefs.saveIsFakeMode(true);
        // Fake mode makes a date three days ahead read as expired.
        assertTrue(prefs.loadAccountExpiredDate().isExpired(true));
    }

    private static ContactShortcut contact(int type, String uid, String publicKey) {
        return new ContactShortcut(type, uid, "0", "user " + uid, "sip" + uid, uid + "@example.test", "", publicKey,
                true, "android", "1");
    }

    /**
     * Blocks until either callback fires, with a 10-second limit. If neither fires in time, await
     * returns false and the test fails.
     */
    private static void insert(ContactShortcut contact) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        SwitchboardManager.getInstance().insertOrUpdate(contact, new Callback.NormalCallback() {
            @Override
            public void onSucceeded() {
                done.countDown();
            }

            @Override
            public void onFail() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void savedContactsReloadAndOnlyUsableOnesAreValid() throws Exception {
        insert(contact(ContactShortcut.TYPE_ADD_APPROVE, "friend", "04ab"));
        insert(contact(ContactShortcut.TYPE_ADD_REQUEST, "asked", "04cd"));
        insert(contact(ContactShortcut.TYPE_ADD_APPROVE, "nokey", ""));

        SwitchboardManager board = SwitchboardManager.getInstance();
        // All three are stored, whatever their type or key.
        assertEquals(3, board.getContactList().size());
        assertEquals("user friend", board.getContactFromMap("friend").getUsername());
        // Only friend is valid: asked has the request type instead of approve, and nokey has an
        // empty key.
        assertEquals(1, board.getValidContactList().size());
        assertEquals("friend", board.getValidContactList().get(0).getUid());
        assertEquals(0, board.getValidContactListExclude(new String[]{"FRIEND@example.test"}).size());

        board.deleteContact(board.getContactFromMap("asked"));
        // deleteContact finishes asynchronously, so the test waits until the contact is gone from
        // the map.
        bramevio.trueme.Phone.waitFor(() -> board.getContactFromMap("asked") == null);
        assertNull(board.getContactFromMap("asked"));
    }
}
