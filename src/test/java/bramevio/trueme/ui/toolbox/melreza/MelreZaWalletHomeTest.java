/*
 * Opens the wallet's coin history screen on a newly registered phone and drives two of its
 * controls: the balance button and the pull-to-refresh of the history list. What the balance
 * button does depends on the create permission kept in SharedPrefManager. Without it, a
 * MessageDialogFragment tagged "getNoPremiumShow" appears. With it, the screen starts
 * MelreZaActivity. Each test gets its own Phone from the @Before method, and the @After method
 * stops it.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The wallet home, opened as the account tab opens it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaWalletHomeTest {
    private Phone phone;

    @Before
    public void registerAnAccount() throws Exception {
        phone = Phone.start("alice@example.org", -1);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void withoutTheServersCreatePermissionTheBalanceButtonShowsTheNoPremiumDialog() {
        // Nothing in this test sets a licence or writes the stored create permission, so the click
        // has to end in the dialog instead of a started activity.
        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.d2_wallet_balance).performClick();
        Phone.settle();
        MessageDialogFragment dialog = Phone.dialogOf(home);
        assertNotNull(dialog);
        Bundle args = dialog.getArguments();
        // The tag and description are read from the dialog's arguments Bundle; these are what tell
        // this refusal apart from any other MessageDialogFragment.
        assertEquals("getNoPremiumShow", args.getString("dialog_tag"));
        assertEquals(home.getString(R.string.dialog_message_warning_by_no_hdwallet_create_permission_yet),
                args.getString("description_text"));
    }

    @Test
    public void withTheServersCreatePermissionTheBalanceButtonOpensTheWalletCreation() throws Exception {
        // a licence the server knows of gives the permission, which the account tab stores
        phone.server.state().setLicenseExpiry(phone.email, System.currentTimeMillis() + 90L * 24 * 3600 * 1000);
        // The licence expiry set just above is now plus 90L * 24 * 3600 * 1000 = 7,776,000,000 ms;
        // the L keeps the product in long, since it passes int's 2,147,483,647.
        Phone.Answer<GetMelreZaAddressCreatePermissionResp> permission = new Phone.Answer<>();
        RubyCloudApi.getInstance().getMelreZaAddressCreatePermission(permission);
        // The awaited answer's create_permission is written to the preferences before the screen
        // opens, so the balance button finds it when clicked.
        SharedPrefManager.getInstance().setMelreZaCreatePerm(permission.await().value.create_permission);

        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.d2_wallet_balance).performClick();
        Phone.settle();
        // No dialog, and the next started activity must be MelreZaActivity; getNextStartedActivity
        // also takes it off Robolectric's queue.
        assertNull(Phone.dialogOf(home));
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MelreZaActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aPullOnAnEmptyHistoryEndsOnTheEmptyHistoryText() throws Exception {
        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        SwipeRefreshLayout pull = home.findViewById(R.id.history_swipe_refresh);
        // the user pulls the list down: the spinner turns, and at the end of its animation (which Robolectric
        // draws no frame of) the layout calls its listener
        pull.setRefreshing(true);
        // getDeclaredField throws NoSuchFieldException if the library's private field is not named
        // mListener, so this test is tied to that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // While the refresh is running the layout is turned off, so a second pull cannot start
        // another one.
        assertFalse(pull.isEnabled());

        // Once the refresh is over, the spinner stops, the layout is on again, and an account with
        // no coin history shows the empty text.
        Phone.waitFor(() -> !pull.isRefreshing());
        assertFalse(pull.isRefreshing());
        assertTrue(pull.isEnabled());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_history).getVisibility());
    }
}
