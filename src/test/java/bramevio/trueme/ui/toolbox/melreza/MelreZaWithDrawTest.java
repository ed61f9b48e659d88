/*
 * Covers sending coins from a bound wallet to OUTSIDE through four screens: balance, withdraw,
 * confirm and finish. Setup deposits 25.5 USDT-trc20 into the wallet. The tests place the amount,
 * or the amount plus the fee of 1, on either side of that balance. Each screen is opened from the
 * intent the screen before it started, taken from Robolectric's started-activity queue. Results
 * are checked both on screen and in the server's wallet JSON, fetched over HTTP by get.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;


import bramevio.trueme.Phone;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.main.MainActivity;

import com.fiziico.r2.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Sending coins out of the bound wallet to an address outside it, as the wallet's balance screen starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaWithDrawTest {
    /**
     * Typed as the receiver and expected again inside the finish screen's description text.
     */
    private static final String OUTSIDE = "TXq3outsideAddressOfAnExchange9";
    private Phone phone;

    @Before
    public void bindTheWallet() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("gina@example.org");
        // The 25.5 deposited here is the balance every test measures its amounts against.
        phone.server.state().deposit(phone.email, "USDT-trc20", 25.5);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** The withdraw screen, as the balance screen's send button opens it for its first coin. */
    private MelreZaWithDrawActivity openWithdraw() {
        MelreZaBalanceActivity balance = phone.open(MelreZaBalanceActivity.class, new Intent());
        // the app's start after sign-in, which keeps the coins the server supports with their fees
        CasperAgentManager.getInstance().gotoMainActivity(balance, false, null);
        Phone.waitFor(() -> SharedPrefManager.getInstance().getSupportMelreZaInfo() != null);
        // getNextStartedActivity removes MainActivity from the queue, so the call after the click
        // returns the intent for the withdraw screen.
        assertEquals(MainActivity.class.getName(), shadowOf(balance).getNextStartedActivity().getComponent().getClassName());
        balance.findViewById(R.id.cancel_button).performClick();
        Intent toWithdraw = shadowOf(balance).getNextStartedActivity();
        assertEquals(MelreZaWithDrawActivity.class.getName(), toWithdraw.getComponent().getClassName());
        return phone.open(MelreZaWithDrawActivity.class, toWithdraw);
    }

    @Test
    public void aWithdrawalToAnOutsideAddressTakesAmountAndFeeOffTheWalletAndTheFinishScreenShows() throws Exception {
        MelreZaWithDrawActivity withdraw = openWithdraw();
        ((EditText) withdraw.findViewById(R.id.friend_address)).setText(OUTSIDE);
        ((EditText) withdraw.findViewById(R.id.point)).setText("10");
        // The send button turns on only once the address and amount pass the screen's checks, so
        // the test waits for that and does not click at once.
        Phone.waitFor(() -> withdraw.findViewById(R.id.save_button).isEnabled());
        withdraw.findViewById(R.id.save_button).performClick();
        Intent toConfirm = shadowOf(withdraw).getNextStartedActivity();
        assertEquals(MelreZaWithDrawConfirmActivity.class.getName(), toConfirm.getComponent().getClassName());

        MelreZaWithDrawConfirmActivity confirm = phone.open(MelreZaWithDrawConfirmActivity.class, toConfirm);
        confirm.findViewById(R.id.bottom_confirm_button).performClick();
        // peekNextStartedActivity leaves the intent on the queue, so the next line can still take
        // it.
        Phone.waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent toFinish = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MelreZaWithDrawFinishActivity.class.getName(), toFinish.getComponent().getClassName());

        MelreZaWithDrawFinishActivity finish = phone.open(MelreZaWithDrawFinishActivity.class, toFinish);
        assertEquals(finish.getString(R.string.label_text_send_out_usdt_receiver_address, OUTSIDE),
                ((TextView) finish.findViewById(R.id.finish_description)).getText().toString());
        // the wallet on the server: 25.5 less 10 and the coin's fee of 1
        JsonObject wallet = get("v1/hdwallet/" + phone.server.state().account(phone.email).uid + "/address");
        // 25.5 - 10 - 1 = 14.5, which the server's JSON writes as "14500000", six decimal places
        // as whole units.
        assertTrue(wallet.toString(), wallet.toString().contains("\"d2_wallet_coin_name\":\"USDT-trc20\"")
                && wallet.toString().contains("\"value\":\"14500000\""));
    }

    @Test
    public void anAmountAboveTheWalletsBalanceKeepsSendOff() {
        MelreZaWithDrawActivity withdraw = openWithdraw();
        ((EditText) withdraw.findViewById(R.id.friend_address)).setText(OUTSIDE);
        ((EditText) withdraw.findViewById(R.id.point)).setText("25.6");
        Phone.settle();
        assertFalse(withdraw.findViewById(R.id.save_button).isEnabled());
        ((EditText) withdraw.findViewById(R.id.point)).setText("25.5");
        Phone.waitFor(() -> withdraw.findViewById(R.id.save_button).isEnabled());
        assertTrue(withdraw.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void theServersRefusalOfAnAmountWhoseFeeTheBalanceCannotCoverShowsItsErrorAndNothingLeaves() throws Exception {
        // the send button weighs the amount alone; the server adds the fee of 1
        MelreZaWithDrawActivity withdraw = openWithdraw();
        ((EditText) withdraw.findViewById(R.id.friend_address)).setText(OUTSIDE);
        ((EditText) withdraw.findViewById(R.id.point)).setText("25");
        // 25 is within 25.5, so the button turns on, but 25 + 1 = 26 is more than the server can
        // take.
        Phone.waitFor(() -> withdraw.findViewById(R.id.save_button).isEnabled());
        withdraw.findViewById(R.id.save_button).performClick();
        MelreZaWithDrawConfirmActivity confirm = phone.open(MelreZaWithDrawConfirmActivity.class,
                shadowOf(withdraw).getNextStartedActivity());
        confirm.findViewById(R.id.bottom_confirm_button).performClick();
        Phone.waitFor(() -> Phone.dialogOf(confirm) != null);
        // The refusal's code, 4020, is placed into the failure message, and the flow stays on the
        // confirm screen with no finish screen started.
        assertEquals(confirm.getString(R.string.dialog_message_withdraw_token_r2_wallet_fail, 4020),
                Phone.dialogOf(confirm).getArguments().getString("description_text"));
        assertNull(shadowOf(confirm).peekNextStartedActivity());
        // The wallet still reads 25500000, the untouched 25.5.
        assertTrue(get("v1/hdwallet/" + phone.server.state().account(phone.email).uid + "/address").toString()
                .contains("\"value\":\"25500000\""));
    }

    /**
     * Issues a plain GET against the server's baseUrl plus path and parses the whole UTF-8 body as
     * one JSON object. getInputStream throws IOException for an error status, which fails the
     * calling test.
     */
    private JsonObject get(String path) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(phone.server.baseUrl() + path).openConnection();
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
