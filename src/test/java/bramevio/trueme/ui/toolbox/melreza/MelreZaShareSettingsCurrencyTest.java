/*
 * Drives the app's screens for a bound wallet's sharing, settings and currency picking under
 * Robolectric, and checks each result against the test server's JSON answers. Each test builds its
 * phone with the transfer test's bound-wallet helper and stores it in the shared field, and the
 * after-hook stops it. walletMenu goes from the main screen's account tab to the wallet menu's
 * picker and returns the intent that the picked entry started; the test then opens that intent
 * itself. get and held read server state over plain HTTP. The share tests poll held through
 * Phone.waitFor, so they wait for the screen's own request to reach the server before they assert.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.calllog.D2MenuPickerFragment;
import app.util.WalletUtils;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.main.MainActivity;

import com.fiziico.r2.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/** The bound wallet's sharing, its settings and its currency, each opened as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaShareSettingsCurrencyTest {
    /**
     * Each test assigns this first, because the after-hook stops whatever phone it holds.
     */
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** The account tab of the main screen, with its wallet menu's entry {@code id} picked: what it started. */
    private Intent walletMenu(long id) {
        // Each call opens a new main screen. Phone.settle after each click lets the tab switch and
        // the menu dialog finish before the next view is looked up.
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.account_license).performClick();
        Phone.settle();
        main.findViewById(R.id.d2_icon).performClick();
        Phone.settle();
        D2MenuPickerFragment menu = null;
        // Keeps the last D2MenuPickerFragment in the fragment list. With one menu shown, that is
        // the one just opened.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            menu = f instanceof D2MenuPickerFragment ? (D2MenuPickerFragment) f : menu;
        }
        ListView entries = menu.getDialog().findViewById(R.id.picker_list);
        int row = 0;
        // Finds the row by adapter item id rather than by position, so the order of entries in the
        // menu does not matter. The tests use entry 0 for the share screen and entry 1 for the
        // currency rates.
        while (entries.getAdapter().getItemId(row) != id) {
            row++;
        }
        // Passes the id along with the row, so the list's click listener gets the same id the
        // adapter reports.
        entries.performItemClick(null, row, id);
        // The menu starts the next screen from the main activity, so the intent is read from the
        // main screen's shadow and is not opened here.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Sends a GET to the server's base URL plus the path, reads the whole body as UTF-8 and parses
     * it. A body that is not a JSON object makes getAsJsonObject throw.
     */
    private JsonObject get(String path) throws Exception {
        try (InputStream in = new URL(phone.server.baseUrl() + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void theWalletSharedWithAContactFromTheAccountTabReachesItsWalletListAndItsViewOnlyFlagTheServer() throws Exception {
        // Sets up the wallet owner and a second signed-up account that is also a friend, so the
        // contact picker has a row to pick.
        phone = MelreZaTransferTest.phoneWithABoundWallet("owner@example.org");
        phone.otherPhoneSignsUp("erin@example.org");
        phone.addFriend("Erin");

        Intent open = walletMenu(0);
        assertEquals(MelreZaShareAccountActivity.class.getName(), open.getComponent().getClassName());
        // Opened with the menu's own intent, which carries the wallet's address under the extra
        // read further down.
        MelreZaShareAccountActivity share = phone.open(MelreZaShareAccountActivity.class, open);
        share.findViewById(R.id.button_picker_1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        ContactPickerActivity picker = phone.open(ContactPickerActivity.class, pick.intent);
        RecyclerView rows = picker.findViewById(R.id.contact_picker_recycler_view);
        // A RecyclerView has no child views until it is measured and laid out. A fixed 360 by 640
        // box gives the first contact row a child that can be clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 360, 640);
        rows.getChildAt(0).performClick();
        picker.findViewById(R.id.buttonSend).performClick();
        // Hands the picker's result code and intent back to the share screen as if the picker had
        // finished. This is what leads the share screen to send the share.
        shadowOf(share).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        EditText slot1 = share.findViewById(R.id.vip_invite_code);
        String address = open.getStringExtra("MelreZaShareAccountActivity.Address");
        // Polls until the server lists an account for the address. The field shows the friend's
        // display name, while the server keeps the account's email.
        Phone.waitFor(() -> held(address) != null);
        assertEquals("Erin", slot1.getText().toString());
        assertEquals("erin@example.org", held(address).get("account").getAsString());
        assertFalse(held(address).get("view_only").getAsBoolean());
        // the contact's wallet list holds the owner's wallet, with the share
        JsonObject shared = null;
        // Reads the contact's own address list. The entry whose owner is this phone's account is
        // the shared wallet: it must carry the same deposit address, and its first permission must
        // have dao_vault set to true.
        for (JsonElement e : get("v1/hdwallet/erin@example.org/address").getAsJsonArray("addresses")) {
            if (phone.email.equals(e.getAsJsonObject().get("owner").getAsString())) shared = e.getAsJsonObject();
        }
        assertNotNull(shared);
        assertEquals(address, shared.get("deposit_address").getAsString());
        assertTrue(shared.getAsJsonArray("permissions").get(0).getAsJsonObject().get("dao_vault").getAsBoolean());

        ((CheckBox) share.findViewById(R.id.view_only_check_box1)).performClick();
        Phone.waitFor(() -> held(address).get("view_only").getAsBoolean());
        assertTrue(held(address).get("view_only").getAsBoolean());
        assertEquals("erin@example.org", held(address).get("account").getAsString());
    }

    @Test
    public void removingTheOnlySharedAccountEmptiesItsFieldAndThePickerStillOpens() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("owner@example.org");
        phone.otherPhoneSignsUp("erin@example.org");
        Intent open = walletMenu(0);
        String address = open.getStringExtra("MelreZaShareAccountActivity.Address");
        // shared with erin on an earlier visit
        Phone.post(phone.server, "v1/hdwallet/" + phone.email + "/address_share", "{\"address\":\"" + address
                + "\",\"accounts\":[{\"account\":\"erin@example.org\",\"view_only\":false,\"dao_vault\":true}]}");
        // Opened after the share already exists on the server, so the field is filled from what
        // the server returns. This test adds no friend, and the field shows the email itself.
        MelreZaShareAccountActivity share = phone.open(MelreZaShareAccountActivity.class, open);
        EditText slot1 = share.findViewById(R.id.vip_invite_code);
        assertEquals("erin@example.org", slot1.getText().toString());

        // its remove icon: the server's answer holds no account
        share.findViewById(R.id.invite_code_input_layout).findViewById(R.id.text_input_end_icon).performClick();
        // Waits for the field to clear. Then it checks that the server holds no share and that the
        // picker button still starts the contact picker with the only slot empty.
        Phone.waitFor(() -> slot1.length() == 0);
        assertNull(held(address));
        assertEquals("", slot1.getText().toString());
        share.findViewById(R.id.button_picker_1).performClick();
        assertEquals(ContactPickerActivity.class.getName(),
                shadowOf(share).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** The first account the server holds the address as shared with, or null. */
    private JsonObject held(String address) {
        // Any request or parse failure becomes an AssertionError, so callers need no checked
        // exception. An empty accounts array returns null, which the removal test asserts.
        try {
            // Returns only the first account. Each test creates a single share, so that is the one
            // being checked.
            JsonArray accounts = get("v1/hdwallet/" + phone.email + "/address/shared_accounts?address=" + address).getAsJsonArray("accounts");
            return accounts.size() == 0 ? null : accounts.get(0).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSettingsListTheOwnWalletWithItsBalanceAndPickingItMakesItTheWalletInUse() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("owner@example.org");
        // Gives the account 25.5 of the coin on the server. The settings row must show this amount
        // through the app's USDT label and the currency formatter.
        phone.server.state().deposit(phone.email, "USDT-trc20", 25.5);
        // Clears the stored wallet owner, so that picking the own wallet below is what sets it to
        // this account's email.
        SharedPrefManager.getInstance().setMelreZaOwner("");

        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.wallet_set).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(MelreZaSettingActivity.class.getName(), open.getComponent().getClassName());
        MelreZaSettingActivity settings = phone.open(MelreZaSettingActivity.class, open);

        // The own-wallet row is the one inside coin_radio_button_1_text_green. Clicking its
        // balance button checks the first radio button, stores this account as owner and leaves
        // the DAO-share preference false.
        Button own = settings.findViewById(R.id.coin_radio_button_1_text_green).findViewById(R.id.d2_wallet_balance);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.coin_radio_button_1_text_green).getVisibility());
        assertEquals(settings.getString(WalletUtils.getUsdtAmountLabelResDefault(), WalletUtils.formatAmountForCurrency("", 25.5)),
                own.getText().toString());
        own.performClick();
        assertTrue(((RadioButton) settings.findViewById(R.id.coin_radio_button_1)).isChecked());
        assertEquals(phone.email, SharedPrefManager.getInstance().getMelreZaOwner());
        assertFalse(SharedPrefManager.getInstance().isDD2WalletShareDAO());

        settings.findViewById(R.id.currency).performClick();
        ShadowActivity.IntentForResult currency = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(MelreZaCurrencyRateActivity.class.getName(), currency.intent.getComponent().getClassName());
        // Delivers to the settings screen the result the rate screen returns: RESULT_OK with JPY
        // as selected_currency. The currency button then shows that currency's display name.
        shadowOf(settings).receiveResult(currency.intent, Activity.RESULT_OK, new Intent().putExtra("selected_currency", "JPY"));
        assertEquals(WalletUtils.getCurrencyDisplayNameByRate("JPY"), ((Button) settings.findViewById(R.id.currency)).getText().toString());
    }

    @Test
    public void aCurrencyPickedFromTheAccountTabShowsTheServersRatesAndTheBalanceInIt() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("owner@example.org");
        phone.server.state().deposit(phone.email, "USDT-trc20", 25.5);

        Intent open = walletMenu(1);
        assertEquals(MelreZaCurrencyRateActivity.class.getName(), open.getComponent().getClassName());
        MelreZaCurrencyRateActivity rates = phone.open(MelreZaCurrencyRateActivity.class, open);
        RecyclerView list = rates.findViewById(R.id.history_recycler_view);
        // The 4000-pixel-tall layout leaves room for many rows, so the EUR row can be found by its
        // tag among the children. The wait is for the adapter to hold 17 items.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 17);
        TextView eur = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            eur = "EUR".equals(list.getChildAt(i).getTag()) ? (TextView) list.getChildAt(i) : eur;
        }
        // Before any pick, the EUR row shows no USDT rate text.
        assertFalse(eur.getText().toString().contains("USDT"));
        eur.performClick();

        String rate = "USDT " + WalletUtils.formatAmount("", 0.92);
        // Measures and lays the list out again on every poll, so the children are rebound to the
        // adapter's current data. The poll ends when the EUR row shows the server's rate of 0.92,
        // formatted after "USDT ".
        Phone.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 360, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if ("EUR".equals(list.getChildAt(i).getTag()) && ((TextView) list.getChildAt(i)).getText().toString().contains(rate)) return true;
            }
            return false;
        });
        assertEquals(WalletUtils.getCurrencyDisplayNameByRate("EUR"), ((Button) rates.findViewById(R.id.d2_wallet_currency)).getText().toString());
        rates.findViewById(R.id.back).performClick();
        // The back button finishes the screen with EUR as selected_currency, which is the result
        // the settings screen reads.
        assertEquals("EUR", shadowOf(rates).getResultIntent().getStringExtra("selected_currency"));

        // the wallet's balance screen shows the balance in the picked currency at the server's rate
        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.d2_wallet_balance).performClick();
        Intent balance = shadowOf(home).getNextStartedActivity();
        assertEquals(MelreZaBalanceActivity.class.getName(), balance.getComponent().getClassName());
        MelreZaBalanceActivity screen = phone.open(MelreZaBalanceActivity.class, balance);
        TextView inEur = screen.findViewById(R.id.coin_radio_button_1_text).findViewById(R.id.coin_balance_currency);
        // Worked number: 25.5 at the rate of 0.92 is 23.46. It is formatted by formatUsdtAmount
        // and followed by " EUR".
        assertEquals(WalletUtils.formatUsdtAmount("USDT", 25.5 * 0.92) + " EUR", inEur.getText().toString());
    }
}
