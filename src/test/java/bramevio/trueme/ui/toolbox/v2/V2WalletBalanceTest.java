package bramevio.trueme.ui.toolbox.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCoinHistoryActivity;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The wallet select screen of a wallet with a USDT and a V2 (X Point) coin, opened from the wallet home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class V2WalletBalanceTest {
    private Phone phone;

    @Before
    public void aPhoneWithAV2Wallet() throws Exception {
        // The X Point row's balance is later checked for "1,234", which matches the 1234 passed
        // here.
        phone = V2TransferTest.phoneWithAV2Wallet("hank@example.org", 1234);
    }

    @After
    public void stop() throws Exception {
        // JUnit runs this after each test, even when the test fails.
        phone.stop();
    }

    @Test
    public void theRowsShowTheServersBalancesAndPickingTheUsdtRowLeavesTheV2Wallet() throws Exception {
        // The deposit comes before any screen opens, so the balance screen's read on opening finds
        // 7.25.
        phone.server.state().deposit(phone.email, "USDT-trc20", 7.25);
        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.d2_wallet_select_arrow).performClick();
        // Robolectric only records the started intent; the test opens the activity itself from it
        // below.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(V2WalletBalanceActivity.class.getName(), next.getComponent().getClassName());

        V2WalletBalanceActivity select = phone.open(V2WalletBalanceActivity.class, next);
        // Row 1 is the USDT row and row 2 the X Point row, as the name checks below show.
        View usdt = select.findViewById(R.id.coin_radio_button_1_text), xPoint = select.findViewById(R.id.coin_radio_button_2_text);
        // the screen reads the balances again from the server when it opens
        Phone.waitFor(() -> text(usdt, R.id.coin_balance).contains("7.25"));
        // The waitFor above already holds 7.25, so this check cannot race the server read.
        assertEquals("USDT", text(usdt, R.id.coin_name));
        assertTrue(text(usdt, R.id.coin_balance), text(usdt, R.id.coin_balance).contains("7.25"));
        assertEquals(select.getString(R.string.item_select_wallet_v2), text(xPoint, R.id.coin_name));
        // A contains check lets grouping such as "1,234" pass with any decimals or unit around it.
        assertTrue(text(xPoint, R.id.coin_balance), text(xPoint, R.id.coin_balance).contains("1,234"));
        // the V2 wallet is the one in use, with the address the server gave it
        assertTrue(((RadioButton) select.findViewById(R.id.coin_radio_button_2)).isChecked());
        // The address is fetched through the same cloud API, and awaited, so the screen's text is
        // compared with what the server really holds.
        Phone.Answer<GetMelreZaAddressResp> onServer = new Phone.Answer<>();
        RubyCloudApi.getInstance().getMelreZaAddress(onServer);
        GetMelreZaAddressResp wallet = onServer.await().value;
        // Index 1 of the server's address list is the X Point coin.
        assertEquals("X Point", wallet.addresses[1].d2_wallet_coin_name);
        assertEquals(wallet.addresses[1].deposit_address, ((TextView) select.findViewById(R.id.address)).getText().toString());

        // Clicking the row's text view, not its radio button, is what selects the coin.
        usdt.performClick();
        assertTrue(((RadioButton) select.findViewById(R.id.coin_radio_button_1)).isChecked());
        assertFalse(SharedPrefManager.getInstance().isV2WalletNotD2());
    }

    /**
     * Reads the text of the view with the given id inside a row; that view must be a TextView, or
     * the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
