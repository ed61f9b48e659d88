package bramevio.trueme.ui.toolbox.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.Phone;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaTransferTest;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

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
        assertNotNull("the main screen opens", started(phone, MainActivity.class));
        run(() -> SharedPrefManager.getInstance().loadMyV2TreeNode() != null && SharedPrefManager.getInstance().isV2WalletNotD2());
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
        Intent previewIntent = started(phone, V2TransactionPreview.class);
        assertNotNull("the preview opens", previewIntent);

        V2TransactionPreview preview = phone.open(V2TransactionPreview.class, previewIntent);
        // the fee of the V2 tree (1 X Point), and the amount with it that leaves the wallet
        assertEquals("1", ((TextView) preview.findViewById(R.id.label_text_v2_team_summary_xcoin_send_amount)).getText().toString());
        assertEquals("21", ((TextView) preview.findViewById(R.id.label_text_v2_team_summary_xcoin_receive_amount)).getText().toString());
        preview.findViewById(R.id.save_button).performClick();
        Phone.waitFor(() -> dialogOf(preview) != null);
        assertEquals("credit_transfer_success_dialog", dialogOf(preview).getArguments().getString("dialog_tag"));

        assertEquals(29, xPoints(phone.email), 1e-9);
        assertEquals(20, xPoints("gina@example.org"), 1e-9);
    }

    /** The account's X Points, as its wallet balance answers them. */
    private double xPoints(String email) throws Exception {
        String id = phone.server.state().account(email).uid;
        try (InputStream in = new URL(phone.server.baseUrl() + "v1/r2v2/" + id + "/r2_wallet_balance").openStream()) {
            JsonObject balance = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : balance.getAsJsonArray("balances")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("coin_name").getAsString().equals("X Point")) {
                    JsonObject counts = row.getAsJsonObject("counts");
                    return Double.parseDouble(counts.get("value").getAsString()) / Math.pow(10, counts.get("exp").getAsInt());
                }
            }
        }
        return Double.NaN;
    }

    static MessageDialogFragment dialogOf(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment) return (MessageDialogFragment) f;
        }
        return null;
    }

    /** The intent of the next start of {@code screen}, the main looper's clock going on until it comes. */
    static Intent started(Phone phone, Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        run(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, its clock going on (the app's key steps wait on it), until the condition holds. */
    static void run(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
