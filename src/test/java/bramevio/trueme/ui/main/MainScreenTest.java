/*
 * Robolectric tests that drive a signed-up phone, built by Phone against its own server, through
 * the main screen. A fresh Phone is started before each test and stopped after it. The first test
 * grants tickets, opens MainActivity and waits for the notice dialog. It then confirms the dialog,
 * taps the three tabs, checking through shown which fragment fills the content container, and
 * reads the intent the scan button starts. The second test holds the server's state lock so that a
 * login answer arrives only after the login has already timed out.
 */
package bramevio.trueme.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import app.account.AccountLicenseFragment;
import app.calllog.ContactListFragment;
import app.filelist.FileFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import com.fiziico.r2.R;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import r2keycard.ShadowR2KeyCardGatt;

/** The main screen of a newly signed-up account: its premium-ticket notice, its three tabs and its scan button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MainScreenTest {
    /**
     * Shared by both tests and the shown helper's callers; it is replaced before each test, so no
     * state carries from one test to the next.
     */
    private Phone phone;

    @Before
    public void signedUpPhone() throws Exception {
        // Each test begins from an account already signed up under this address.
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void stop() throws Exception {
        // Runs after each test, including a failing one, so that every phone started in
        // signedUpPhone is stopped.
        phone.stop();
    }

    @Test
    public void theNoticeIsConfirmedOnceAndTheTabsAndTheScanOpenWhatTheyName() {
        // Granted before MainActivity opens, so the notice shown on opening counts 2 tickets, the
        // number the message is checked against.
        phone.server.state().grantTickets(phone.email, 2);
        MainActivity main = phone.open(MainActivity.class, new Intent());
        // The dialog appears asynchronously, so the test waits until the latest dialog both exists
        // and is showing before it reads the dialog.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        // the tickets the account was given
        assertEquals(main.getString(R.string.dialog_message_premium_ticket_notice, 2),
                ((android.widget.TextView) notice.findViewById(R.id.description_text)).getText().toString());
        // The preference flag changes only after the confirmation is handled, so it is waited on
        // rather than read at once.
        notice.findViewById(R.id.confirm_button).performClick();
        Phone.waitFor(() -> !SharedPrefManager.getInstance().isPremiumTicketNoticeNeedToShow());
        assertFalse("the server took the confirmation", SharedPrefManager.getInstance().isPremiumTicketNoticeNeedToShow());

        // Each tap is followed by settle so the fragment transaction commits before shown reads
        // the container.
        main.findViewById(R.id.telephony).performClick();
        Phone.settle();
        assertTrue(shown(main) instanceof ContactListFragment);
        main.findViewById(R.id.file).performClick(); // the contact list's file tab
        Phone.settle();
        assertTrue(shown(main) instanceof FileFragment);
        main.findViewById(R.id.account_license).performClick();
        Phone.settle();
        assertTrue(shown(main) instanceof AccountLicenseFragment);

        // the camera is allowed: the scanner opens for adding a contact or credit
        main.findViewById(R.id.r2_scan).performClick();
        // Robolectric records the started intent instead of launching the scanner, so only that
        // intent is checked.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(AddCreditOrContactQRCodeReaderActivity.class.getName(), scan.getComponent().getClassName());
        // The default 0 makes a missing extra fail this check instead of passing unnoticed.
        assertEquals(1010, scan.getIntExtra("extra_qrcode_action", 0));
    }

    /** The main screen's login, answered only after the login task's 15 s wait: the caller hears the timeout alone. */
    @Test
    public void aLoginAnsweredAfterTheTimeoutIsReportedOnce() {
        // The token before the login; a change in it later shows that the late answer was stored.
        String before = RubyCloudApi.getInstance().getAccessToken().token;
        // Atomic counters, since the callbacks can run on a thread other than the test's.
        AtomicInteger failed = new AtomicInteger();
        AtomicInteger succeeded = new AtomicInteger();
        synchronized (phone.server.state()) { // the server answers nothing while its state is held
            RubyCloudManager.getInstance().login(new OnRubyCloudCallback() {
                @Override
                public void onSucceeded() {
                    succeeded.incrementAndGet();
                }

                @Override
                public void onFailed(RestfulError error) {
                    failed.incrementAndGet();
                }
            });
            // This wait happens while the lock is still held, so the failure it sees can only come
            // from the login's own timeout, not from a server reply.
            Phone.waitFor(() -> failed.get() > 0);
        }
        // the late answer completes the login: its new token is stored before the result goes back
        Phone.waitFor(() -> !before.equals(RubyCloudApi.getInstance().getAccessToken().token));
        // Settling after the token changes gives any second callback time to arrive; the counts
        // then show exactly one failure and no success.
        Phone.settle();
        assertEquals(1, failed.get());
        assertEquals(0, succeeded.get());
    }

    private static Fragment shown(MainActivity main) {
        // The fragment now in the main content container, or null if none has been added.
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
