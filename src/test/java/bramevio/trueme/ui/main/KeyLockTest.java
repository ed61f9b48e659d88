package bramevio.trueme.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import app.keydevice.DevicePairFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.ui.setup.RestoreActivity;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.KeyProxyManager;
import com.ix.sdk.key.R2KeyProxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import r2keycard.ShadowR2KeyCardGatt;

/**
 * The key card unlocks the app from the splash (and on a key-server domain backs its account key up there), the screens
 * lock again when the card leaves, and a card whose pairing was not verified leads to the restore with a spare card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class KeyLockTest {
    private Phone phone;

    @Before
    public void signedUpPhone() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void theSplashLogsInWithThePairedCardAndOpensTheMainScreen() {
        Phone.cardVerified();
        // the app let go of the card, as when its last run ended
        KeyClientManager.getKeyClientInstance().disconnect();
        waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent main = waitForStart(MainActivity.class);
        assertNotNull("the main screen opens", main);
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
        assertTrue(splash.isFinishing());
        // a domain without key-server access backs nothing up
        assertFalse(main.hasExtra("extra_backup_key_to_key_server_success"));
    }

    /** On a domain licensed for the key server, the splash's login backs the card's account key up to the key server. */
    @Test
    public void theLoginOfALicensedKeyServerDomainBacksTheAccountKeyUp() {
        phone.server.state().grantKeyServerAccess("example.org");
        phone.server.state().grantKeyServerCertificate(phone.email);
        Phone.cardVerified();
        KeyClientManager.getKeyClientInstance().disconnect();
        waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent main = waitForStart(MainActivity.class);
        assertNotNull("the main screen opens", main);
        assertTrue("backed up", main.getBooleanExtra("extra_backup_key_to_key_server_success", false));
    }

    @Test
    public void theScreensGiveWayToTheSplashWhenTheCardLeaves() {
        // as DevicePairFragment hooks the card's link to the proxy before pairing
        ((R2KeyProxy) KeyProxyManager.getInstance().getActiveKeyProxy()).registerDetachCallback();
        MainActivity main = phone.open(MainActivity.class, new Intent());
        assertFalse(main.isFinishing());

        ShadowR2KeyCardGatt.outOfReach("00:11:22:33:44:55"); // the card leaves the phone's reach
        assertNotNull("the splash asks for the card again", waitForStart(SplashActivity.class));
        assertFalse(KeyProxyManager.getInstance().isActiveKeyProxyLogin());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aCardWhosePairingWasNotVerifiedOffersTheRestoreWithASpareCard() {
        KeyClientManager.getKeyClientInstance().disconnect();
        waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View spare = splash.findViewById(R.id.spare_key_button);
        waitFor(spare::isShown);
        spare.performClick();
        Intent restore = waitForStart(RestoreActivity.class);
        assertNotNull("the restore opens", restore);
        KeyDeviceItem card = new Gson().fromJson(restore.getStringExtra("extra_restore_account_key"), KeyDeviceItem.class);
        assertEquals("IX-R2-card", card.getName());
        assertFalse(KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        RestoreActivity restoring = Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();
        waitFor(() -> restoring.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DevicePairFragment));
        assertTrue("the spare card's pairing page", restoring.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof DevicePairFragment));
    }

    private Intent waitForStart(Class<? extends Activity> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper, its clock going on (the app's key steps wait on it), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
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
