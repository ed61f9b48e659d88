/*
 * Drives the wallet's e-mail binding on Robolectric against the test server. The creation screen
 * opens the sign-up screen, the mail address is entered and sent, and the screen then keeps
 * polling the server for the binding's status. The server holds the binding open until the test
 * confirms the mail through the server state, and only then does the finish screen start. runUntil
 * advances the main looper and sleeps in turns, so the screen's delayed polls fire and the
 * server's replies, which arrive in real time, can be handled. The second test then clears the
 * stored wallet and checks that the creation screen, after reading the server again, offers a
 * restore.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.melreza.MelreZaRestoreFragment;

import bramevio.trueme.Phone;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Binding the wallet to an e-mail address: the wallet is made once the link of the server's mail is opened. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaBindByMailTest {
    /**
     * The address bound to the wallet, which differs from the account address the phone starts
     * with.
     */
    private static final String MAIL = "fay.wallet@example.org";
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start("fay@example.org", 90);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Lets the screen's clock run (its status polls are delayed messages) until the condition holds, giving the
     * server's answers real time to come back; at most a minute.
     */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 100 ms and waits 50 ms of wall time, so 1200 rounds
        // give 60 s of real time and 120 s of screen time.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // Checked once more after the loop, so running out of rounds fails the test instead of
        // returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Used by both tests; it leaves the sign-up screen polling the server, with the binding
     * started but not yet confirmed.
     */
    private MelreZaSignUpEmailActivity signUpByMail() throws InterruptedException {
        MelreZaActivity create = phone.open(MelreZaActivity.class, new Intent());
        create.findViewById(R.id.button_bind_email_account).performClick();
        // Read right after the click with no wait, so the bind button must start the sign-up
        // screen within the click itself.
        Intent next = shadowOf(create).getNextStartedActivity();
        assertEquals(MelreZaSignUpEmailActivity.class.getName(), next.getComponent().getClassName());
        MelreZaSignUpEmailActivity signUp = phone.open(MelreZaSignUpEmailActivity.class, next);
        ((EditText) signUp.findViewById(R.id.mailEditText)).setText(MAIL);
        // The click waits until the screen has enabled the button after the text change.
        Phone.waitFor(() -> signUp.findViewById(R.id.sign_up).isEnabled());
        signUp.findViewById(R.id.sign_up).performClick();
        // the server started the binding: the address is locked and only a resend is offered
        runUntil(() -> signUp.findViewById(R.id.resend).isShown());
        assertFalse(signUp.findViewById(R.id.sign_up).isShown());
        assertFalse(signUp.findViewById(R.id.mailEditText).isEnabled());
        return signUp;
    }

    @Test
    public void theWalletIsMadeOnlyAfterTheMailsLinkIsOpened() throws Exception {
        MelreZaSignUpEmailActivity signUp = signUpByMail();
        // the server waits for the mail's link: the screen keeps asking, and nothing is made
        long started = System.currentTimeMillis();
        // Three seconds of polling with no confirmation, so the check below shows that polling
        // alone starts nothing.
        runUntil(() -> System.currentTimeMillis() - started > 3000);
        // peek leaves the queue as it is, so a later getNextStartedActivity still sees the first
        // screen started.
        assertNull(shadowOf(signUp).peekNextStartedActivity());

        assertTrue(phone.server.state().confirmWalletMail(phone.email));
        runUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        Intent finish = shadowOf(signUp).getNextStartedActivity();
        assertEquals(MelreZaCreateFinishActivity.class.getName(), finish.getComponent().getClassName());
        // The extra must be present and true, because the false default makes a missing extra
        // fail.
        assertTrue(finish.getBooleanExtra("MelreZaCreateFinishActivity.Email", false));
        HDWalletInfo wallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        assertTrue(wallet.isBind());
        // The new wallet's first address is on USDT-trc20, the coin that the add-coin test also
        // expects first.
        assertEquals("USDT-trc20", wallet.getAddressInfo()[0].d2_wallet_coin_name);
        assertFalse(SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken().isEmpty());
    }

    @Test
    public void aPhoneThatFindsAMailBoundWalletOnTheServerOffersToRestoreIt() throws Exception {
        MelreZaSignUpEmailActivity signUp = signUpByMail();
        // The result is not asserted here, because the first test already covers the confirmation.
        phone.server.state().confirmWalletMail(phone.email);
        runUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(MelreZaCreateFinishActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());

        // the phone set up anew: no wallet stored, until the app's update reads the one the server holds
        SharedPrefManager.getInstance().clearMelreZaInfo();
        // Only completion is awaited; the answer's value is never read.
        Phone.Answer<Object> updated = new Phone.Answer<>();
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(updated);
        updated.await();
        // With no wallet stored on the phone but one on the server, the creation screen must open
        // in its restore form: the restore title and the restore fragment in its base container.
        MelreZaActivity restore = phone.open(MelreZaActivity.class, new Intent());
        assertEquals(restore.getString(R.string.page_title_restore_d2_hdwallet),
                ((TextView) restore.findViewById(R.id.actionbar).findViewById(R.id.title)).getText().toString());
        Fragment shown = restore.getSupportFragmentManager().findFragmentById(R.id.base_container);
        // String.valueOf puts the fragment found, or null, into the failure message.
        assertTrue(String.valueOf(shown), shown instanceof MelreZaRestoreFragment);
        // The restore fragment carries the same mail bind button, and it again leads to the
        // sign-up screen.
        shown.getView().findViewById(R.id.button_bind_email_account).performClick();
        assertEquals(MelreZaSignUpEmailActivity.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
    }
}
