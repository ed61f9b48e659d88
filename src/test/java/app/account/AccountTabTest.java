/*
 * Drives the account tab of the main screen against server state that each test sets up first,
 * then checks both the stored preferences and the visible text views. Each test seeds the server,
 * opens MainActivity, taps the licence entry and calls Phone.settle before asserting, so the tab
 * reflects what the server returned. A fresh Phone is started before every test and stopped after
 * it, so no account state carries over from one test to the next.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.main.MainActivity;
import com.fiziico.r2.R;

import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The account tab of MainActivity shows the licence, premium role and balance as the server holds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class AccountTabTest {
    /**
     * Created anew in setUp for each test and stopped in tearDown; the tests reach the server
     * state and the owner's email through it.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", -1);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /**
     * A plain findViewById lookup, kept as a helper so the assertions read as fields of the
     * account tab.
     */
    private TextView accountTab(MainActivity main, int id) {
        return main.findViewById(id);
    }

    @Test
    public void theAccountTabShowsTheLicenceTheServerHolds() {
        // Forty days ahead of now: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms. The L on 40 makes the
        // whole product long; in int arithmetic it would pass Integer.MAX_VALUE (2,147,483,647)
        // and wrap.
        long expiry = System.currentTimeMillis() + 40L * 24 * 3600 * 1000;
        phone.server.state().setLicenseExpiry(phone.email, expiry);
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.account_license).performClick();
        Phone.settle();

        // the licence the server holds is stored and shown; the server grants wallet creation, no premium role
        assertFalse(SharedPrefManager.getInstance().loadAccountExpiredDate().isExpired(true));
        TextView expireDate = accountTab(main, R.id.expireDate);
        assertEquals(View.VISIBLE, expireDate.getVisibility());
        // The expected text is built from the same millisecond value, formatted as yyyy/MM/dd in
        // the default time zone, so it matches only if the app formats the date the same way.
        assertEquals(main.getString(R.string.label_user_license_date_string, new SimpleDateFormat("yyyy/MM/dd").format(expiry)),
                expireDate.getText().toString());
        assertTrue(SharedPrefManager.getInstance().isMelreZaHasCreatePerm());
        assertFalse(SharedPrefManager.getInstance().isPremiumRole());
        TextView accountInfo = accountTab(main, R.id.accountInfo);
        assertEquals(View.VISIBLE, accountInfo.getVisibility());
        assertNotEquals(main.getString(R.string.label_user_license_is_pemium), accountInfo.getText().toString());
    }

    /** An account that redeemed months of its premium tickets is shown as premium. */
    @Test
    public void anAccountThatRedeemedMonthsIsPremium() throws Exception {
        // The same forty-day licence as the first test, so the tickets and the redemption are the
        // only difference between the two.
        phone.server.state().setLicenseExpiry(phone.email, System.currentTimeMillis() + 40L * 24 * 3600 * 1000);
        phone.server.state().grantTickets(phone.email, 2);
        // a month redeemed earlier, as the premium screen redeems it
        Phone.post(phone.server, "v1/r2v2/" + phone.server.state().account(phone.email).uid + "/premium_redeem", "{\"counts\":1}");
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.account_license).performClick();
        Phone.settle();

        assertTrue(SharedPrefManager.getInstance().isPremiumRole());
        assertEquals(main.getString(R.string.label_user_license_is_pemium), accountTab(main, R.id.accountInfo).getText().toString());
    }
}
