/*
 * Checks the app-wide gates run through CasperAgentManager and the fail screens. A screen opened
 * without a key login finishes and returns to the splash unless bForceUpgrade is set. The
 * risky-network and account-disabled calls each start their block screen once, and start nothing
 * while that screen is on top. A package the root check recognises sends the splash to the root
 * block, and isTopActivity tells the resumed screen from an unattached one. The root scan result
 * lives in the CasperAgentManager singleton, so the rooted test clears the instance; bForceUpgrade
 * is static and cleared after every test.
 */
package bramevio.trueme.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.ui.fail.R2AppNeedForceUpdateActivity;
import com.fiziico.r2.R;
import bramevio.trueme.LocalOnlyNetwork;
import bramevio.trueme.Phone;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import r2keycard.ShadowR2KeyCardGatt;

/** The gates every screen carries (the key re-lock, the forced update, the risky-network block) and the end screens. */
@RunWith(RobolectricTestRunner.class)
public class GatesTest {
    @BeforeClass
    public static void localNetworkOnly() {
        // Installed once for the class, before any test builds an activity.
        LocalOnlyNetwork.install();
    }

    @After
    public void noForcedUpgrade() {
        // The first test sets this static flag, and left set it would keep gate screens open in
        // later tests.
        RubyCloudManager.bForceUpgrade = false;
    }

    @Test
    public void aScreenResumedWithoutKeyLoginGoesBackToTheSplashUnlessTheForcedUpdateHoldsIt() {
        // No Phone is started here, so there is no key login: the screen finishes during setup and
        // starts the splash.
        R2AppNeedForceUpdateActivity screen = Robolectric.buildActivity(R2AppNeedForceUpdateActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        // The static flag alone keeps the forced-update screen open, still without any login.
        RubyCloudManager.bForceUpgrade = true;
        R2AppNeedForceUpdateActivity held = Robolectric.buildActivity(R2AppNeedForceUpdateActivity.class).setup().get();
        assertFalse(held.isFinishing());
        assertEquals(held.getString(R.string.fail_page_message_r2_app_need_force_update),
                ((TextView) held.findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void aRiskyNetworkOpensTheBlockScreenOnceAndNothingCoversIt() {
        // AccountNotExistActivity is built only to be the resumed screen on top when the gate is
        // called.
        AccountNotExistActivity top = Robolectric.buildActivity(AccountNotExistActivity.class).setup().get();
        CasperAgentManager.getInstance().gotoRiskNetwork(top);
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(RootDetectedActivity.class.getName(), next.getComponent().getClassName());

        RootDetectedActivity block = Robolectric.buildActivity(RootDetectedActivity.class, next).setup().get();
        assertEquals(block.getString(R.string.mitm_detected_error_string),
                ((TextView) block.findViewById(R.id.summary)).getText().toString());
        assertFalse(block.isFinishing());
        // With the block screen on top, neither gate starts anything new, so the block is covered
        // neither by itself nor by the disable screen.
        CasperAgentManager.getInstance().gotoRiskNetwork(block);
        CasperAgentManager.getInstance().gotoAccountDisable();
        assertNull(shadowOf(block).getNextStartedActivity());
    }

    @Test
    @Config(shadows = ShadowR2KeyCardGatt.class)
    public void aRootedPhoneOpensTheRootBlockFromTheAppsStart() throws Exception {
        Phone phone = Phone.start("owner@example.org", 30);
        try {
            // Registering this package on the shadow package manager is what makes the device scan
            // report ROOTED below.
            PackageInfo rootManager = new PackageInfo();
            rootManager.packageName = "com.topjohnwu.magisk";
            shadowOf(phone.app.getPackageManager()).installPackage(rootManager);
            Robolectric.buildActivity(SplashActivity.class).setup();
            Intent block = Phone.waitForStart(RootDetectedActivity.class);
            // The root block carries extra_error_status 0; the -1 default is returned only if the
            // extra is missing.
            assertEquals(0, block.getIntExtra("extra_error_status", -1));
            assertEquals(CasperAgentManager.DEVICE_ROOT_STATE.ROOTED, CasperAgentManager.getInstance().getDeviceRootState());
        } finally {
            phone.stop();
            Field scanned = CasperAgentManager.class.getDeclaredField("mInstance"); // the next test's phone is not rooted
            scanned.setAccessible(true);
            // Setting the static mInstance field to null makes the next getInstance build a new
            // manager, so later tests start without the ROOTED result.
            scanned.set(null, null);
        }
    }

    @Test
    public void theTopCheckFindsTheScreenOnTop() {
        AccountNotExistActivity top = Robolectric.buildActivity(AccountNotExistActivity.class).setup().get();
        // The resumed activity counts as top; an activity made with new and never attached does
        // not.
        assertTrue(CasperAgentManager.getInstance().isTopActivity(top));
        assertFalse(CasperAgentManager.getInstance().isTopActivity(new AccountDisableActivity()));
    }

    @Test
    public void aDisabledAccountReplacesTheScreensWithTheDisableScreenOnceAndItsExitEndsTheTask() {
        AccountNotExistActivity top = Robolectric.buildActivity(AccountNotExistActivity.class).setup().get();
        // With AccountNotExistActivity resumed on top, the disable call finishes it and starts
        // AccountDisableActivity.
        CasperAgentManager.getInstance().gotoAccountDisable();
        assertTrue(top.isFinishing());
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(AccountDisableActivity.class.getName(), next.getComponent().getClassName());

        AccountDisableActivity disabled = Robolectric.buildActivity(AccountDisableActivity.class, next).setup().get();
        // With no Phone started, the summary must show the non-domain disabled-account message.
        assertEquals(disabled.getString(R.string.account_disabled_non_domain),
                ((TextView) disabled.findViewById(R.id.summary)).getText().toString());
        // A second disable call while the disable screen is on top must start nothing.
        CasperAgentManager.getInstance().gotoAccountDisable();
        assertNull(shadowOf(disabled).getNextStartedActivity());
        // The exit button finishes the disable screen itself.
        disabled.findViewById(R.id.exit_button).performClick();
        assertTrue(disabled.isFinishing());
    }
}
