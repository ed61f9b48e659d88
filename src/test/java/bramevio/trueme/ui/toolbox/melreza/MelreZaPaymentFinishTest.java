package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;
import com.google.gson.JsonObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Paying a merchant's store from its fan page: the store's payment screen, the server's charge, the finish screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaPaymentFinishTest {
    private Phone phone;

    @Before
    public void bindTheWallet() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("ivy@example.org");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void theStoreGetsTheAmountThePayerTheFeeAndTheFinishScreenShowsIt() throws Exception {
        phone.server.state().deposit(phone.email, "USDT-trc20", 30);
        // the merchant's phone opens a USDT store
        phone.otherPhoneSignsUp("mall@example.org");
        String mallId = phone.server.state().account("mall@example.org").uid;
        JsonObject opened = Phone.post(phone.server, "v1/accounts/" + mallId + "/create-store-qrcode",
                "{\"store\":\"Corner Shop\",\"coin_name\":\"USDT-trc20\",\"counts\":{}}");
        assertEquals("Corner Shop", opened.getAsJsonObject("qrcode").get("store").getAsString());

        // the merchant's fan page pays to its first store
        ContactShortcut mall = new ContactShortcut(ContactShortcut.TYPE_ADD_APPROVE, mallId, "0", "mall", "mall@example.org",
                "mall@example.org", "", Phone.SERVICE_KEY, true, "android", "3.0-300-1");
        MelreZaCoinHistoryActivity home = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        AtomicBoolean listed = new AtomicBoolean();
        RR2Manager.getInstance().payToMelreZaQRCode(mall, home, new Callback.NormalCallback() {
            @Override
            public void onSucceeded() {
                listed.set(true);
            }

            @Override
            public void onFail() {
            }
        });
        MelreZaTransferCoinByStoreQrcodeActivity pay = phone.open(MelreZaTransferCoinByStoreQrcodeActivity.class,
                Phone.waitForStart(MelreZaTransferCoinByStoreQrcodeActivity.class));
        assertTrue(listed.get());
        ((EditText) pay.findViewById(R.id.point)).setText("10");
        Phone.waitFor(() -> pay.findViewById(R.id.save_button).isEnabled());
        pay.findViewById(R.id.save_button).performClick();

        MelreZaPaymentFinishActivity finish = phone.open(MelreZaPaymentFinishActivity.class,
                Phone.waitForStart(MelreZaPaymentFinishActivity.class));
        assertEquals("10.00", ((TextView) finish.findViewById(R.id.d2_wallet_transfer_credits)).getText().toString());
        assertEquals("0000 Corner Shop", ((TextView) finish.findViewById(R.id.nfc_finish_description)).getText().toString());
        // amount and the coin's fee (1 USDT-trc20) came off the payer; the amount reached the store's owner
        assertEquals(19, balance(phone.email), 1e-9);
        assertEquals(10, balance("mall@example.org"), 1e-9);
    }

    private double balance(String email) throws Exception {
        return MelreZaTransferTest.walletBalance(phone, email, "USDT-trc20");
    }
}
