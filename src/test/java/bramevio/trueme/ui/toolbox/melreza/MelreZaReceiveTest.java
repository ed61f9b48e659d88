/*
 * Checks two ways a bound wallet receives coins, on Robolectric against the test server. The first
 * test reads the wallet's deposit address from the server's HTTP API. It then walks from the
 * wallet home through the balance screen to the receive screen and checks the address, title and
 * QR image shown there. The second test deposits funds, lets the wallet home store the balance,
 * and makes a payment QR for 5. It decodes the rendered bitmap, and a second phone scans that
 * text. The second account's wallet history on the server must then show the transfer, net of the
 * fee.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.main.MainActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Receiving coins by address (the wallet's balance screen opens the receive screen with the address the server gave), and by a payment QR. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaReceiveTest {
    private Phone phone;

    @Before
    public void bindTheWallet() throws Exception {
        // Reuses the helper from MelreZaTransferTest, so each test starts with a wallet already
        // bound on the server.
        phone = MelreZaTransferTest.phoneWithABoundWallet("frank@example.org");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void theReceiveScreenShowsTheWalletsAddressFromTheServerAndItsQrCode() throws Exception {
        // the address the server gives the wallet, as another phone would read it
        String address = Phone.send(phone.server, "GET", "v1/hdwallet/" + phone.server.state().account(phone.email).uid + "/address", null)
                .getAsJsonArray("addresses").get(0).getAsJsonObject().get("deposit_address").getAsString();

        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        home.findViewById(R.id.d2_wallet_balance).performClick();
        // Polled with peek so the intent stays queued for the get on the next line.
        Phone.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent toBalance = shadowOf(home).getNextStartedActivity();
        assertEquals(MelreZaBalanceActivity.class.getName(), toBalance.getComponent().getClassName());

        MelreZaBalanceActivity balance = phone.open(MelreZaBalanceActivity.class, toBalance);
        balance.findViewById(R.id.exchange_button).performClick();
        // Read at once, so the receive button must start its screen within the click.
        Intent toReceive = shadowOf(balance).getNextStartedActivity();
        assertEquals(MelreZaAddressQRCodeActivity.class.getName(), toReceive.getComponent().getClassName());

        MelreZaAddressQRCodeActivity receive = phone.open(MelreZaAddressQRCodeActivity.class, toReceive);
        // The shown address must equal, as text, the one the server gave to other readers.
        assertEquals(address, ((TextView) receive.findViewById(R.id.address)).getText().toString());
        // The title is the formatted resource with the coin name filled in, so this also checks
        // which coin the screen was given.
        assertEquals(receive.getString(R.string.label_text_receive_usdt, "USDT-trc20"),
                ((TextView) receive.findViewById(R.id.title)).getText().toString());
        View qr = receive.findViewById(R.id.upload_qr_code_image);
        // The QR image is waited for because it only becomes visible some time after the screen
        // opens.
        Phone.waitFor(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, qr.getVisibility());
    }

    @Test
    public void aPaymentQrCodeShowsTheSignedTransferThatAnotherAccountThenReceives() throws Exception {
        // The deposit of 20 funds the payment of 5 together with the fee charged on top of it.
        phone.server.state().deposit(phone.email, "USDT-trc20", 20);
        phone.open(MelreZaCoinHistoryActivity.class, new Intent());   // the wallet home stores the wallet's balance
        // Waits until the wallet info stored on the phone shows the deposit, so the pay screen
        // starts from a funded wallet.
        Phone.waitFor(() -> new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class).getD2Balance() >= 20);
        // the account tab's "transfer by QR code" button opens the screen with a plain Intent
        TransferCoinByQRCodeActivity pay = phone.open(TransferCoinByQRCodeActivity.class, new Intent());
        ((EditText) pay.findViewById(R.id.point)).setText("5");
        // The generate button is waited for because the screen enables it only after the amount is
        // entered.
        Phone.waitFor(() -> pay.findViewById(R.id.generate_qrcode).isEnabled());
        pay.findViewById(R.id.generate_qrcode).performClick();
        ImageView qr = pay.findViewById(R.id.upload_qr_code_image);
        TextView transaction = pay.findViewById(R.id.transfer_credit_by_qrcode_uid);
        // Both must be visible before reading, because the code string is taken from the
        // transaction text.
        Phone.waitFor(() -> qr.getVisibility() == View.VISIBLE && transaction.getVisibility() == View.VISIBLE);
        // The pattern keeps only the qr- identifier: for "id qr-ab12 sent" it gives "qr-ab12".
        // With no match the text stays whole, and the next assertion fails.
        String code = transaction.getText().toString().replaceAll(".*(qr-[0-9a-f-]+).*", "$1");
        assertTrue(transaction.getText().toString(), code.startsWith("qr-"));
        // a camera sees the code with the screen's white around it: the bitmap's own quiet zone is one module, too
        // narrow for ZXing to find about one code in ten
        Bitmap qrImage = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // Making the bitmap 40 px wider and taller and drawing at offset 20 gives a 20 px white
        // border on every side.
        Bitmap onScreen = Bitmap.createBitmap(qrImage.getWidth() + 40, qrImage.getHeight() + 40, Bitmap.Config.ARGB_8888);
        onScreen.eraseColor(Color.WHITE);
        new Canvas(onScreen).drawBitmap(qrImage, 20, 20, null);
        // The text the QR encodes, decoded from the padded bitmap; this is what the second phone
        // scans.
        String shown = AccountQrCodeManager.getInstance().scanQRImage(onScreen);

        // gina's phone scans it from its main screen: the amount moves from this wallet to gina's
        Phone gina = phone.otherPhone("gina@example.org");
        // Gina's phone works against the same server, which is why her history is read from
        // phone.server below.
        MainActivity main = gina.open(MainActivity.class, new Intent());
        main.findViewById(R.id.r2_scan).performClick();
        AddCreditOrContactQRCodeReaderActivity scanner = gina.open(AddCreditOrContactQRCodeReaderActivity.class,
                shadowOf(main).getNextStartedActivity());
        gina.scan(scanner, shown);
        // The scanner finishing marks the scan as handled before the server's history is read.
        Phone.waitFor(scanner::isFinishing);
        // Row 0 is taken as this transfer's entry, since gina's account is new.
        JsonObject received = Phone.post(phone.server, "v1/r2v2/" + phone.server.state().account(gina.email).uid
                + "/r2_wallet_history", "{\"type\":\"all\"}").getAsJsonArray("rows").get(0).getAsJsonObject();
        assertEquals(phone.email, received.get("sender").getAsString());
        assertEquals(gina.email, received.get("receiver").getAsString());
        // counts is what the payer paid; gina's row shows it less the fee
        assertEquals(5, received.get("counts").getAsDouble() - received.getAsJsonObject("extra").get("transactionFee").getAsDouble(), 1e-9);
    }
}
