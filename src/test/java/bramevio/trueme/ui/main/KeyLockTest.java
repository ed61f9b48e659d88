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
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import bramevio.trueme.PlayServices;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import callback.DecryptCallback2;
import com.google.gson.JsonParser;
import crypto.FileCryptoManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import app.keyclient.KeyClientLoginHelper;
import app.keydevice.SignUpEmailFragment;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.ui.widget.MessageFragment;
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
 * lock again when the card leaves, and a card whose pairing was not verified is restored with the splash's spare key,
 * through to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowR2KeyCardGatt.class, ShadowR2KeyCardGatt.Advertising.class})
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

    /** A component registered for the auto login hears its outcome, as the direct caller does. */
    @Test
    public void aRegisteredAutoLoginCallbackHearsTheAutoLoginSucceed() {
        Phone.cardVerified();
        // as the card's pairing page keeps it
        SharedPrefManager.getInstance().setLastSelectedDeviceName(
                KeyDeviceManager.getInstance().getKeyDeviceInfo().activatedKeyDevice.getName());
        KeyClientManager.getKeyClientInstance().disconnect();
        waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        List<String> direct = new ArrayList<>();
        List<String> registered = new ArrayList<>();
        KeyClientLoginHelper.LoginCallback listener = heard(registered);
        KeyClientLoginHelper.getInstance().registerAutoLoginCallback(listener);
        KeyClientLoginHelper.getInstance().autoLogin(true, heard(direct));
        waitFor(() -> direct.contains("success") || direct.contains("fail"));
        KeyClientLoginHelper.getInstance().unregisterAutoLoginCallback(listener);
        assertEquals(List.of("connected", "success"), direct);
        assertEquals(direct, registered);
    }

    /** An auto login whose domain entrance cannot be fetched ends in a failure the caller hears. */
    @Test
    public void anAutoLoginWithoutTheDomainEntranceFails() {
        KeyClientManager.getKeyClientInstance().disconnect();
        waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());
        phone.server.stop();

        List<String> direct = new ArrayList<>();
        KeyClientLoginHelper.getInstance().autoLogin(true, heard(direct));
        waitFor(() -> !direct.isEmpty());
        assertEquals(List.of("fail"), direct);
    }

    private static KeyClientLoginHelper.LoginCallback heard(List<String> events) {
        return new KeyClientLoginHelper.LoginCallback() {
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onFail() { events.add("fail"); }
            @Override public void onSuccess() { events.add("success"); }
        };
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

    /** The page of the given type the screen shows last, or null. */
    private static <T> T shown(FragmentActivity screen, Class<T> type) {
        T last = null;
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed()) last = type.cast(f);
        }
        return last;
    }

    /** Picks the first card the pairing page lists and confirms it. */
    private static void pickCard(DevicePairFragment page) {
        ListView cards = page.getView().findViewById(R.id.devices);
        waitFor(() -> cards.getAdapter().getCount() > 0);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        page.getView().findViewById(R.id.confirm).performClick();
    }

    /** Presses the button of the message page the screen shows once it has the given tag. */
    private static void confirmPage(FragmentActivity screen, String tag) {
        waitFor(() -> shown(screen, MessageFragment.class) != null);
        assertEquals(tag, shown(screen, MessageFragment.class).getArguments().getString("tag"));
        shown(screen, MessageFragment.class).getView().findViewById(R.id.positive_button).performClick();
    }

    @Test
    public void aCardWhosePairingWasNotVerifiedIsRestoredAsTheSpareKeyFromTheSplashToTheMainScreen() throws Exception {
        PlayServices.install(); // the push token the splash asks for, which the restore's e-mail sign-up sends
        ContactShortcut friend = phone.addFriend("Friend");
        String sealed = Phone.sealedBy(friend, "minutes of the board meeting");
        KeyClientManager.getKeyClientInstance().disconnect();
        waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        View spare = splash.findViewById(R.id.spare_key_button);
        waitFor(spare::isShown);
        spare.performClick();
        Intent restore = waitForStart(RestoreActivity.class);
        KeyDeviceItem card = new Gson().fromJson(restore.getStringExtra("extra_restore_account_key"), KeyDeviceItem.class);
        assertEquals("IX-R2-card", card.getName());

        // the card, on the spare key's link, logs in and pairs again
        RestoreActivity restoring = Robolectric.buildActivity(RestoreActivity.class, restore).setup().get();
        waitFor(() -> shown(restoring, DevicePairFragment.class) != null);
        DevicePairFragment page = shown(restoring, DevicePairFragment.class);
        pickCard(page);
        confirmPage(restoring, "tag_pair_success");

        // the account's e-mail sign-up, whose message brings the account's cards
        waitFor(() -> shown(restoring, SignUpEmailFragment.class) != null);
        restoring.findViewById(R.id.sign_up).performClick();
        String sip = RubyCloudManager.getInstance().getRubyCloudInfo().getSipAccount();
        List<Map<String, Object>> pushes = new ArrayList<>();
        waitFor(() -> pushes.addAll(phone.server.state().takePushes(sip)));
        for (Map<String, Object> push : pushes) {
            // what VoipService hands on when the e-mail's registration message arrives
            String r2Keys = JsonParser.parseString((String) push.get("data")).getAsJsonObject().get("r2Keys").toString();
            RubyCloudManager.getInstance().onReceiveExtMessageRubyRegistration(new VoipRubyRegistrationCommand(
                    (String) push.get("token"), (String) push.get("challenge"), r2Keys, "", "", "trace", "r2"));
        }

        // the card set up again with the account key it holds
        waitFor(() -> shown(restoring, DevicePairFragment.class) != page);
        pickCard(shown(restoring, DevicePairFragment.class));
        confirmPage(restoring, "tag_congratulation");
        Intent next = waitForStart(MainActivity.class);
        assertNotNull("the main screen opens", next);
        assertTrue(KeyProxyManager.getInstance().isActiveKeyProxyLogin());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Phone.settle();
        assertNotNull("the account's contact", Phone.contactRow(main, "Friend"));
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        AtomicReference<String> read = new AtomicReference<>();
        FileCryptoManager.getInstance().decryptText(sealed, self.getUid(), self.getPublicKey(), new DecryptCallback2() {
            @Override
            public void onText(String plain) {
                read.set(plain);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                read.set("failed " + errorCode);
            }
        });
        waitFor(() -> read.get() != null);
        assertEquals("minutes of the board meeting", read.get());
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
