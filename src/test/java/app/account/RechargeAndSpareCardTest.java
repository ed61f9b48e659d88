/*
 * Covers the recharge picker and the spare card flow, each opened the way the settings open it.
 * setUp starts the phone and calls Phone.cardVerified, after which the assertions expect the
 * server to list a card named IX-R2-card. pairSpare attaches a second card at the SPARE address,
 * walks the spare-key screen to a confirmed pairing and waits until KeyDeviceManager lists it;
 * both card tests build on it. The server's own card list, read through getkeycards, is compared
 * after pairing and after each unpair.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.callback.RechargeCallback;
import app.progress.LostFoundDialogFragment;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.models.KeyDeviceItem;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import app.keydevice.SpareKeyDeviceFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.toolbox.SpareKeyActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.R2KeyCard;
import r2keycard.ShadowR2KeyCardGatt;

/** Recharge picker and the spare card screen, each opened the way the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
public class RechargeAndSpareCardTest {
    // The address under which pairSpare attaches the spare card to the Gatt shadow.
    private static final String SPARE = "00:11:22:33:44:66";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
        Phone.cardVerified();
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    // Returns the first fragment of the given type in the activity's fragment manager, or null
    // when there is none; unlike the dialog helpers, it does not check isAdded.
    public static <T extends Fragment> T shown(androidx.fragment.app.FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void theRechargePickerOffersScanAndWebsiteAndClosesOnAChoice() {
        ToolboxActivity top = phone.open(ToolboxActivity.class, new Intent());
        // An anonymous RechargeCallback with no overrides; the test checks only the picker, not
        // what the callback receives.
        SwitchboardManager.getInstance(phone.app).showRechargePickerDialog(new RechargeCallback() {
        });
        Phone.settle();
        RechargePickerFragment picker = shown(top, RechargePickerFragment.class);
        ListView choices = picker.getView().findViewById(R.id.picker_list);
        assertEquals(2, choices.getAdapter().getCount());
        // Picks the second of the two choices, after which the picker is expected to be gone.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        Phone.settle();
        assertTrue(shown(top, RechargePickerFragment.class) == null);
    }

    /** The account's cards as the server lists them (getkeycards). */
    private List<String> serverCards() throws Exception {
        // Names are kept in the order of the server's "cards" array, because the tests compare
        // them with list equality.
        List<String> names = new ArrayList<>();
        for (JsonElement card : Phone.post(phone.server, "api/accounts/getkeycards",
                "{\"email\":\"" + phone.email + "\"}").getAsJsonArray("cards")) {
            names.add(card.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /** Settings, the spare-key row: SpareKeyActivity finds card B, the user picks it and confirms. */
    private SpareKeyActivity pairSpare() {
        // Attached before the settings open, so the card is already present when SpareKeyActivity
        // lists devices.
        ShadowR2KeyCardGatt.attach(phone.app, SPARE, new R2KeyCard("IX-R2-spare"));
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        Intent pair = ToolboxTest.clickRow(toolbox, 4);
        assertEquals(SpareKeyActivity.class.getName(), pair.getComponent().getClassName());
        SpareKeyActivity spare = phone.open(SpareKeyActivity.class, pair);
        SpareKeyDeviceFragment page = shown(spare, SpareKeyDeviceFragment.class);
        assertEquals("type_spare_key", page.getArguments().getString("extra_key_client_type"));
        ListView cards = page.getView().findViewById(R.id.devices);
        // The list starts empty, so the test waits for at least one card before counting.
        Phone.waitFor(() -> cards.getAdapter().getCount() > 0);
        Phone.settle();
        assertEquals(1, cards.getAdapter().getCount()); // card A, paired and verified, is not offered
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        page.getView().findViewById(R.id.confirm).performClick();
        Phone.settle(); // the screen takes the confirm a second later
        // Pairing counts as done only once KeyDeviceManager returns the card by name.
        Phone.waitFor(() -> KeyDeviceManager.getInstance().getPairedKeyDeviceByName("IX-R2-spare") != null);
        return spare;
    }

    @Test
    public void aSpareCardPairedFromSettingsHoldsTheAccountKeyAndTheServerListsBothCards() throws Exception {
        pairSpare();
        assertEquals(Arrays.asList("IX-R2-card", "IX-R2-spare"), serverCards());
        KeyDeviceItem card = KeyDeviceManager.getInstance().getPairedKeyDeviceByName("IX-R2-spare");
        // The spare card must be verified and carry the same account public key as the device
        // info, so both cards hold the one account key.
        assertTrue(card.bR2KeyVerified);
        assertEquals(KeyDeviceManager.getInstance().getKeyDeviceInfo().accountKeyPublicKey,
                card.getProtectedAppDataFromHexString().getAccountKeyPublic());
    }

    /** Confirms the unpair dialog the settings screen shows. */
    private static void confirmUnpair(ToolboxActivity toolbox) {
        LostFoundDialogFragment dialog = shown(toolbox, LostFoundDialogFragment.class);
        dialog.getView().findViewById(R.id.yes_text).performClick();
        Phone.settle();
    }

    @Test
    public void theSpareCardAndThenTheLastActiveCardAreUnpairedFromTheirSettingsRows() throws Exception {
        pairSpare().finish();
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        // Row 5 is the spare card's unpair row; it starts no activity and shows the confirmation
        // dialog instead.
        assertNull(ToolboxTest.clickRow(toolbox, 5));
        confirmUnpair(toolbox);
        Phone.waitFor(() -> KeyDeviceManager.getInstance().getPairedKeyDeviceByName("IX-R2-spare") == null);
        assertEquals(Arrays.asList("IX-R2-card"), serverCards());
        confirmUnpair(toolbox); // done: the rows again, now with the last active card's

        // Row 10 unpairs the last active card, which here is IX-R2-card.
        assertNull(ToolboxTest.clickRow(toolbox, 10));
        confirmUnpair(toolbox);
        Phone.waitFor(() -> KeyDeviceManager.getInstance().getPairedKeyDeviceList().length == 0);
        assertEquals(Arrays.asList(), serverCards());
        // Removing the last card starts a service whose "voip_r2_app_exit" extra is 0; the -1
        // default makes a missing extra fail the check.
        Intent exit = shadowOf(phone.app).getNextStartedService();
        assertEquals(0, exit.getIntExtra("voip_r2_app_exit", -1));
    }
}
