package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.service.VoipService;

import com.fiziico.r2.R;
import com.google.gson.Gson;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Receiving coins by address: the wallet's balance screen opens the receive screen with the address the server gave. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaReceiveTest {
    private Phone phone;

    @Before
    public void bindTheWallet() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("frank@example.org");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void theReceiveScreenShowsTheWalletsAddressFromTheServerAndItsQrCode() throws Exception {
        // the address the server gives the wallet, as another phone would read it
        HttpURLConnection http = (HttpURLConnection) new URL(phone.server.baseUrl() + "v1/hdwallet/"
                + phone.server.state().account(phone.email).uid + "/address").openConnection();
        String address;
        try (InputStream in = http.getInputStream()) {
            address = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("addresses").get(0).getAsJsonObject().get("deposit_address").getAsString();
        }

        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.d2_wallet_balance).performClick();
        Phone.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent toBalance = shadowOf(home).getNextStartedActivity();
        assertEquals(MelreZaBalanceActivity.class.getName(), toBalance.getComponent().getClassName());

        MelreZaBalanceActivity balance = phone.open(MelreZaBalanceActivity.class, toBalance);
        balance.findViewById(R.id.exchange_button).performClick();
        Intent toReceive = shadowOf(balance).getNextStartedActivity();
        assertEquals(MelreZaAddressQRCodeActivity.class.getName(), toReceive.getComponent().getClassName());

        MelreZaAddressQRCodeActivity receive = phone.open(MelreZaAddressQRCodeActivity.class, toReceive);
        assertEquals(address, ((TextView) receive.findViewById(R.id.address)).getText().toString());
        assertEquals(receive.getString(R.string.label_text_receive_usdt, "USDT-trc20"),
                ((TextView) receive.findViewById(R.id.title)).getText().toString());
        View qr = receive.findViewById(R.id.upload_qr_code_image);
        Phone.waitFor(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, qr.getVisibility());
    }

    @Test
    public void aPaymentQrCodeShowsTheSignedTransferThatAnotherAccountThenReceives() throws Exception {
        phone.server.state().deposit(phone.email, "USDT-trc20", 20);
        phone.otherPhoneSignsUp("gina@example.org");
        phone.open(MelreZaCoinHistoryActivity.class, new Intent());   // the wallet home stores the wallet's balance
        Phone.waitFor(() -> new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class).getD2Balance() >= 20);
        // the account tab's "transfer by QR code" button opens the screen with a plain Intent
        TransferCoinByQRCodeActivity pay = phone.open(TransferCoinByQRCodeActivity.class, new Intent());
        ((EditText) pay.findViewById(R.id.point)).setText("5");
        Phone.waitFor(() -> pay.findViewById(R.id.generate_qrcode).isEnabled());
        pay.findViewById(R.id.generate_qrcode).performClick();
        View qr = pay.findViewById(R.id.upload_qr_code_image);
        TextView transaction = pay.findViewById(R.id.transfer_credit_by_qrcode_uid);
        Phone.waitFor(() -> qr.getVisibility() == View.VISIBLE && transaction.getVisibility() == View.VISIBLE);
        String code = transaction.getText().toString().replaceAll(".*(qr-[0-9a-f-]+).*", "$1");
        assertTrue(transaction.getText().toString(), code.startsWith("qr-"));

        // the other phone scans it: the amount moves from this wallet to gina's
        String gina = phone.server.state().account("gina@example.org").uid;
        JsonObject received = Phone.post(phone.server, "v1/r2v2/qrcode/" + gina + "/receive?reoobetime=0",
                "{\"strData\":\"{\\\"transactionID\\\":\\\"" + code + "\\\"}\",\"coin_name\":\"USDT-trc20\"}");
        assertEquals(received.toString(), "5000000", received.getAsJsonObject("counts").get("value").getAsString());
    }
}
