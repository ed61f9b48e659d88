/*
 * Tests the update check that runs when setup first opens on a fresh install. Each test sets the
 * server's minimum and target version strings for android, launches the splash, and follows it to
 * SetupActivity. A minimum level above the installed 45 ends setup and opens the forced-update
 * screen, whose button leads to the store. A target above 45 with a minimum of 45 shows a
 * dismissable offer that a second run the same day does not show again. Each test gets its own
 * LocalServer, and the static RubyCloudManager.bForceUpgrade is cleared after it.
 */
package bramevio.trueme.ui.fail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;
import bramevio.trueme.Phone;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.setup.SetupActivity;
import com.fiziico.r2.R;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The forced and the optional update: the version levels the server gives against the installed version
 * (versionName "1.0-45-rel", level 45), checked as the setup screen comes up on a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started before and stopped after every test, so no version levels carry over between tests.
     */
    private LocalServer server;

    @BeforeClass
    public static void localNetworkOnly() {
        // Installed once for the class, before any server or activity is created.
        LocalOnlyNetwork.install();
    }

    @Before
    public void serverStandIn() {
        server = LocalServer.start();
        // Points the cloud client at this test's server; commit writes synchronously, so the URL
        // is stored before the shared RubyCloudApi instance is reset.
        app.getSharedPreferences("ruby_cloud_server", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.baseUrl()).commit();
        RubyCloudApi.getInstance().reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void stop() {
        server.stop();
        // bForceUpgrade is static, and a set flag keeps the forced-update screen open, so it is
        // cleared for the tests that follow.
        RubyCloudManager.bForceUpgrade = false;
    }

    @Test
    public void aMinimumLevelAboveTheInstalledOneReplacesTheAppWithTheForcedUpdateScreen() {
        // A minimum of 46 is above the installed level 45, so the forced path is taken.
        server.state().setVersionLevels("android", RestfulApiConstants.getEntranceMode(), "1.0-46-rel", "1.0-47-rel");
        SetupActivity setup = openSetup();

        Intent update = Phone.waitForStart(R2AppNeedForceUpdateActivity.class);
        assertTrue(setup.isFinishing());
        R2AppNeedForceUpdateActivity screen = Robolectric.buildActivity(R2AppNeedForceUpdateActivity.class, update).setup().get();
        assertFalse(screen.isFinishing()); // held open without a key login
        assertEquals(screen.getString(R.string.fail_page_message_r2_app_need_force_update),
                ((TextView) screen.findViewById(R.id.summary)).getText().toString());
        screen.findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    }

    @Test
    public void aTargetLevelAboveTheInstalledOneOffersTheUpdateOnceADay() {
        // A minimum of 45 equals the installed level, so nothing is forced, while a target of 46
        // is above it, so the optional offer appears.
        server.state().setVersionLevels("android", RestfulApiConstants.getEntranceMode(), "1.0-45-rel", "1.0-46-rel");
        SetupActivity setup = openSetup();

        // The offer appears only after the server replies, so the test polls until the latest
        // dialog exists and is showing.
        Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertNotNull(offer.findViewById(R.id.buttonUpdateApp));
        assertFalse(setup.isFinishing());
        offer.findViewById(R.id.buttonCancel).performClick();
        assertFalse(offer.isShowing());

        // back on the screen the same day: the check runs again, the offer does not
        Robolectric.buildActivity(SetupActivity.class).setup();
        // On the second run no dialog shows, so the check's log line is the only sign that it
        // finished; waiting for it keeps the assertions from running too early.
        Phone.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.endsWith("need update, but no need show dialog")));
        // Drains pending main-looper work, so a dialog posted just after the log line would
        // already be the latest before assertSame.
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog still being the first offer object means the second run created no new
        // one.
        assertSame(offer, ShadowDialog.getLatestDialog());
        assertFalse(RubyCloudManager.bForceUpgrade);
    }

    /** The app's start on a fresh install: the splash sends the user to setup. */
    private SetupActivity openSetup() {
        // The splash is built only to record which activity it starts; on a fresh install that
        // must be SetupActivity, which is then built from that very intent.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent setup = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        return Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
    }
}
