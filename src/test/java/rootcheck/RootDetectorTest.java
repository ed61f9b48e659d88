/*
 * Checks RootDetector against Robolectric's package manager. With no extra packages installed, the
 * device counts as not rooted. After one root-management package is installed, that check and
 * isRooted turn true while the dangerous-app check stays false.
 */
package rootcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RootDetectorTest {

    /**
     * Installs a package that carries only its name, which is enough for the detector's
     * package-name lookups to find it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void aCleanDeviceIsNotRooted() {
        assertFalse(new RootDetector(RuntimeEnvironment.getApplication()).isRooted());
    }

    @Test
    public void aRootManagerOrHookingAppMakesTheDeviceRooted() {
        RootDetector detector = new RootDetector(RuntimeEnvironment.getApplication());
        install("com.topjohnwu.magisk");
        // The detector was built before the install, and the test expects it to see the package
        // anyway.
        assertTrue(detector.detectRootManagementApps());
        assertFalse(detector.detectPotentiallyDangerousApps());
        assertTrue(detector.isRooted());
    }
}
