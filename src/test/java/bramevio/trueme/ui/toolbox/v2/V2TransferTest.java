package bramevio.trueme.ui.toolbox.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import bramevio.trueme.Phone;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaTransferTest;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Sending X Points from a V2 wallet to a contact, through the preview that shows the V2 tree's fee. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class V2TransferTest {
    private Phone phone;

    @Before
    public void aPhoneWithAV2Wallet() throws Exception {
        phone = phoneWithAV2Wallet("frank@example.org", 50);
    }

    /**
     * A phone whose bound wallet also holds {@code points} X Points of its V2 org, as the splash, past its gates,
     * reads the wallet and the V2 tree when it opens the main screen.
     */
    static Phone phoneWithAV2Wallet(String email, double points) throws Exception {
        Phone phone = MelreZaTransferTest.phoneWithABoundWallet(email);
        phone.server.state().giveV2Wallet(email);
        phone.server.state().deposit(email, "X Point", points);
        // as DevicePairFragment keeps the card once the server took its keys
        KeyDeviceItem card = KeyDeviceManager.getInstance().getKeyDeviceInfo().activatedKeyDevice;
        card.bR2KeyVerified = true;
        KeyDeviceManager.getInstance().appendPairedKeyDevice(card);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Phone.waitForStart(MainActivity.class);
        Phone.waitFor(() -> SharedPrefManager.getInstance().loadMyV2TreeNode() != null && SharedPrefManager.getInstance().isV2WalletNotD2());
        assertTrue("the wallet is a V2 one", SharedPrefManager.getInstance().isV2WalletNotD2());
        return phone;
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void theContactGetsTheAmountAndTheSenderPaysTheTreesFee() throws Exception {
        phone.otherPhoneSignsUp("gina@example.org");
        ContactShortcut gina = phone.addFriend("gina");

        TransferCoinActivity transfer = phone.open(TransferCoinActivity.class,
                new Intent().putExtra("extra_received_account", gina.getSipAccount()));
        ((EditText) transfer.findViewById(R.id.point)).setText("20");
        Phone.waitFor(() -> transfer.findViewById(R.id.save_button).isEnabled());
        transfer.findViewById(R.id.save_button).performClick();
        V2TransactionPreview preview = phone.open(V2TransactionPreview.class, Phone.waitForStart(V2TransactionPreview.class));
        // the fee of the V2 tree (1 X Point), and the amount with it that leaves the wallet
        assertEquals("1", ((TextView) preview.findViewById(R.id.label_text_v2_team_summary_xcoin_send_amount)).getText().toString());
        assertEquals("21", ((TextView) preview.findViewById(R.id.label_text_v2_team_summary_xcoin_receive_amount)).getText().toString());
        preview.findViewById(R.id.save_button).performClick();
        Phone.waitFor(() -> Phone.dialogOf(preview) != null);
        assertEquals("credit_transfer_success_dialog", Phone.dialogOf(preview).getArguments().getString("dialog_tag"));

        assertEquals(29, xPoints(phone.email), 1e-9);
        assertEquals(20, xPoints("gina@example.org"), 1e-9);
    }

    @Test
    public void theFeeMustFitInTheBalanceOnTheScreenAndOnTheServer() throws Exception {
        phone.otherPhoneSignsUp("gina@example.org");
        ContactShortcut gina = phone.addFriend("gina");
        TransferCoinActivity transfer = phone.open(TransferCoinActivity.class,
                new Intent().putExtra("extra_received_account", gina.getSipAccount()));
        EditText amount = transfer.findViewById(R.id.point);
        // all 50 X Points leave nothing for the fee of 1; 49 do
        amount.setText("50");
        Phone.settle();
        assertFalse(transfer.findViewById(R.id.save_button).isEnabled());
        amount.setText("49");
        Phone.waitFor(() -> transfer.findViewById(R.id.save_button).isEnabled());
        transfer.findViewById(R.id.save_button).performClick();
        V2TransactionPreview preview = phone.open(V2TransactionPreview.class, Phone.waitForStart(V2TransactionPreview.class));

        // the wallet spent elsewhere in the meantime: the server refuses, and the preview says so with the server's code
        phone.server.state().deposit(phone.email, "X Point", -5);
        preview.findViewById(R.id.save_button).performClick();
        Phone.waitFor(() -> Phone.dialogOf(preview) != null);
        assertEquals("generic_fail_dialog", Phone.dialogOf(preview).getArguments().getString("dialog_tag"));
        assertTrue(Phone.dialogOf(preview).getArguments().getString("description_text"), Phone.dialogOf(preview).getArguments().getString("description_text").endsWith("(4020)"));
        assertEquals(45, xPoints(phone.email), 1e-9);
        assertEquals(0, xPoints("gina@example.org"), 1e-9);
    }

    private double xPoints(String email) throws Exception {
        return MelreZaTransferTest.walletBalance(phone, email, "X Point");
    }
}
