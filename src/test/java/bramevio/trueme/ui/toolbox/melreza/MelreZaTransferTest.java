/*
 * Tests a transfer from a bound wallet to a contact. It drives the transfer screen, then reads
 * both sides. On the sender's side it checks the wallet info kept in preferences, the local credit
 * rows and the home history list. On the receiver's side it reads the balance and history from the
 * test server. phoneWithABoundWallet is public and static and is also called by the store and
 * sharing tests; here the before-hook uses it, and the after-hook stops the phone. call sends JSON
 * requests straight to the server for the receiver's reads and for its withdrawal back.
 * historyTexts lays out the home list so its rows can be read.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.dao.CreditDao;

import bramevio.trueme.Phone;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;
import util.FileUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Sending coins from a wallet bound to the R2 account to a contact, as the contact's chat opens the transfer screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaTransferTest {
    private Phone phone;

    @Before
    public void bindTheWallet() throws Exception {
        phone = phoneWithABoundWallet("dave@example.org");
    }

    /** A signed-in phone whose wallet is bound to its R2 account, as the wallet's create screen binds it. */
    public static Phone phoneWithABoundWallet(String email) throws Exception {
        Phone phone = Phone.start(email, 90);
        // the service the app's start runs, which readies the cloud manager's history store
        Phone.startVoipService(phone.app);
        MelreZaActivity create = phone.open(MelreZaActivity.class, new Intent());
        // The bind button ties the new wallet to the R2 account. The wait ends once any screen has
        // been started, and that screen must be the create-finish screen.
        create.findViewById(R.id.button_bind_r2_account).performClick();
        Phone.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        assertEquals(MelreZaCreateFinishActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
        return phone;
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void theAmountReachesTheContactTheFeeComesOffTheSenderAndBothHistoriesShowIt() throws Exception {
        // Sets up a second signed-up account added as a friend, and deposits 25.5 to this wallet
        // on the server.
        phone.otherPhoneSignsUp("erin@example.org");
        ContactShortcut erin = phone.addFriend("erin");
        phone.server.state().deposit(phone.email, "USDT-trc20", 25.5);

        // Opened the way a chat opens it, with the receiver's SIP account as the only extra.
        TransferCoinActivity transfer = phone.open(TransferCoinActivity.class,
                new Intent().putExtra("extra_received_account", erin.getSipAccount()));
        ((EditText) transfer.findViewById(R.id.point)).setText("10");
        Phone.waitFor(() -> transfer.findViewById(R.id.save_button).isEnabled());
        transfer.findViewById(R.id.save_button).performClick();
        // Success appears as a dialog whose dialog_tag argument names the transfer-success dialog.
        Phone.waitFor(() -> Phone.dialogOf(transfer) != null);
        assertEquals("credit_transfer_success_dialog", Phone.dialogOf(transfer).getArguments().getString("dialog_tag"));

        // the sender's wallet home: the balance less amount and fee (1 USDT-trc20), and the transfer in its history
        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        RecyclerView list = home.findViewById(R.id.history_recycler_view);
        Phone.waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Worked number: 25.5 minus the 10 sent and the fee of 1 leaves 14.5 in the wallet info
        // the app keeps in preferences.
        HDWalletInfo wallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        assertEquals(14.5, wallet.getUSDTBalance(), 1e-9);
        CreditItem sent = null;
        // Goes through every stored credit row and keeps the last one whose receiver email is the
        // contact's. Its extra JSON carries the fee of 1.0, so 10 plus 1 gives the 11 paid.
        for (Object o : new CreditDao(phone.app).getAll()) {
            if ("erin@example.org".equals(((CreditItem) o).getReceiverEMail())) sent = (CreditItem) o;
        }
        assertNotNull(sent);
        assertEquals(11, sent.getCredits(), 1e-9); // what the sender paid
        assertTrue(sent.getExtra(), sent.getExtra().contains("\"transactionFee\":1.0"));
        home.findViewById(R.id.d2_wallet_hide).performClick(); // the eye shows the amounts
        Phone.settle();
        // The newest row shows the 11 paid as a negative amount in the coin's format.
        assertEquals("-" + FileUtils.formatCoinAmount("USDT-trc20", 11), historyTexts(list, R.id.logCredits).get(0));

        // the receiver's side, as the other phone reads it: the amount, and the same transfer in its history
        String erinId = phone.server.state().account("erin@example.org").uid;
        JsonObject balance = call("GET", "v1/r2v2/" + erinId + "/r2_wallet_balance", null);
        // The server returns amounts as a value string plus an exponent. The contact's USDT-trc20
        // balance must carry the value 10000000 for the 10 sent.
        assertTrue(balance.toString(), balance.toString().contains("{\"coin_name\":\"USDT-trc20\",\"counts\":{\"value\":\"10000000\""));
        JsonObject history = call("POST", "v1/r2v2/" + erinId + "/r2_wallet_history", "{\"type\":\"all\"}");
        // The receiver's newest history row must have the same transaction id that the sender's
        // local row stores as its qrcode id.
        assertEquals(sent.getQrcodeID(), history.getAsJsonArray("rows").get(0).getAsJsonObject().get("transaction_id").getAsString());

        // erin's wallet sends 3 back to this wallet's address: its row here shows the amount received, as a withdrawal
        String address = call("GET", "v1/hdwallet/" + phone.server.state().account(phone.email).uid + "/address", null)
                .getAsJsonArray("addresses").get(0).getAsJsonObject().get("deposit_address").getAsString();
        call("POST", "v1/hdwallet/" + erinId + "/withdraw", "{\"d2_wallet_coin_name\":\"USDT-trc20\",\"to\":\"" + address
                + "\",\"counts\":{\"value\":\"3000000\",\"exp\":6}}");
        // Reopened so the home screen loads its history again. The wait is for a second row to
        // appear.
        MelreZaCoinHistoryActivity again = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        RecyclerView rows = again.findViewById(R.id.history_recycler_view);
        Phone.waitFor(() -> rows.getAdapter().getItemCount() > 1);
        // Worked number: 3000000 with exp 6 is 3. The newest row must show 3, titled with the
        // token-withdraw type.
        assertEquals(FileUtils.formatCoinAmount("USDT-trc20", 3), historyTexts(rows, R.id.logCredits).get(0));
        assertEquals(again.getString(R.string.history_item_transaction_type_token_withdraw), historyTexts(rows, R.id.logSubtype).get(0));
    }

    /** What the history list's rows show in one of their views (amount, title), newest first. */
    private static List<String> historyTexts(RecyclerView list, int view) {
        // Lays the list out at 360 by 1280 so its visible rows exist as children, then collects
        // the chosen view's text from each one. Children without that view are skipped, so indexes
        // in the result count only rows that have it.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(view);
            if (text != null) out.add(text.getText().toString());
        }
        return out;
    }

    /** An account's balance of a coin, as its wallet balance answers it. */
    public static double walletBalance(Phone phone, String email, String coin) throws Exception {
        // Looks up the email's uid, requests its balance, and returns value divided by 10 to the
        // power exp for the first row whose coin_name matches. For example, 3000000 with exp 6
        // gives 3.0. NaN means no row has that coin.
        String id = phone.server.state().account(email).uid;
        try (InputStream in = new URL(phone.server.baseUrl() + "v1/r2v2/" + id + "/r2_wallet_balance").openStream()) {
            JsonObject balance = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : balance.getAsJsonArray("balances")) {
                JsonObject row = e.getAsJsonObject();
                if (row.get("coin_name").getAsString().equals(coin)) {
                    JsonObject counts = row.getAsJsonObject("counts");
                    return Double.parseDouble(counts.get("value").getAsString()) / Math.pow(10, counts.get("exp").getAsInt());
                }
            }
        }
        return Double.NaN;
    }

    private JsonObject call(String method, String path, String body) throws Exception {
        // Opens a connection with the given method. With a body, it turns on output, marks the
        // content as JSON and writes the body as UTF-8 before the response is read. getInputStream
        // throws for an error status, so a refused request fails the test.
        HttpURLConnection http = (HttpURLConnection) new URL(phone.server.baseUrl() + path).openConnection();
        http.setRequestMethod(method);
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            http.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = http.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
