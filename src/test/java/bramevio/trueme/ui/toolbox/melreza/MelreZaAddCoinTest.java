/*
 * Runs on Robolectric against the test server that Phone starts. Setup starts a phone for an
 * account, binds a new wallet from the creation screen and checks that the finish screen was
 * started, so the test begins with a bound wallet that holds one address. The test then adds a
 * coin through the add-coin screen's confirm dialog. It checks the outcome three ways: the
 * server's address list, the result the screen sets for its caller, and the wallet info kept in
 * shared preferences.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Adding a coin to a bound wallet: the server creates the coin's address, the screen hands it back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaAddCoinTest {
    /**
     * Made fresh for each test in setup and stopped in teardown; every step reaches the app and
     * the server through it.
     */
    private Phone phone;

    @Before
    public void registerAndBind() throws Exception {
        phone = Phone.start("carol@example.org", 90);
        // the wallet creation screen binds the wallet to the R2 account
        MelreZaActivity create = phone.open(MelreZaActivity.class, new Intent());
        create.findViewById(R.id.button_bind_r2_account).performClick();
        Phone.settle();
        // Robolectric's getNextStartedActivity returns null when nothing was started, so a bind
        // that did not reach the finish screen fails here with a NullPointerException rather than
        // a plain assertion.
        assertEquals(MelreZaCreateFinishActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void confirmingAServerSupportedCoinCreatesItsAddress() throws Exception {
        MelreZaAddCoinActivity addCoin = phone.open(MelreZaAddCoinActivity.class, new Intent());
        // row 2 is ETH, which the server supports; the list of supported wallets enabled its add button
        addCoin.findViewById(R.id.coin_add_item_2).findViewById(R.id.coin_add).performClick();
        Phone.settle();
        // The loop keeps the last MessageDialogFragment in the manager's list, so it relies on the
        // add click showing exactly one such dialog.
        MessageDialogFragment confirm = null;
        for (Fragment f : addCoin.getSupportFragmentManager().getFragments()) {
            if (f instanceof MessageDialogFragment) confirm = (MessageDialogFragment) f;
        }
        assertNotNull(confirm);
        confirm.getView().findViewById(R.id.confirm_button).performClick();
        // Settling here gives the add request, which the confirm starts, time to finish before the
        // server is asked for the addresses below.
        Phone.settle();

        Phone.Answer<GetMelreZaAddressResp> onServer = new Phone.Answer<>();
        // The server is asked directly, not through the screen, so this check does not depend on
        // what the screen shows.
        RubyCloudApi.getInstance().getMelreZaAddress(onServer);
        GetMelreZaAddressResp wallet = onServer.await().value;
        // Index 1 because index 0 holds the address made when the wallet was bound.
        assertEquals("ETH", wallet.addresses[1].d2_wallet_coin_name);
        String created = wallet.addresses[1].deposit_address;
        // Only non-emptiness is checked, because the address value comes from the server.
        assertFalse(created.isEmpty());
        // The result code and both extras are what the calling screen reads back, and the address
        // extra must match the server's exactly.
        assertEquals(Activity.RESULT_OK, shadowOf(addCoin).getResultCode());
        assertEquals("ETH", shadowOf(addCoin).getResultIntent().getStringExtra("key_coin_add"));
        assertEquals(created, shadowOf(addCoin).getResultIntent().getStringExtra("key_coin_address"));
        HDWalletInfo stored = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        // the binding's first address (USDT-trc20), then the added coin
        assertEquals(2, stored.getAddressInfo().length);
        assertEquals("ETH", stored.getAddressInfo()[1].d2_wallet_coin_name);
    }
}
