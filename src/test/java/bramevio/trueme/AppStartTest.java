/*
 * Checks the state App's start-up leaves once Robolectric has created the application.
 */
package bramevio.trueme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import bramevio.trueme.model.ApplicationContextHelper;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** App start-up, as the manifest names it: context helper, Firebase with the local project's settings, Crashlytics. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Runs once before any test, so any connection Firebase or Crashlytics makes to another host
     * is refused locally.
     */
    @BeforeClass
    public static void localNetworkOnly() {
        LocalOnlyNetwork.install();
    }

    @Test
    public void startUpSavesTheContextAndStartsFirebaseWithTheLocalProject() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // assertSame checks that it is the very same instance, not just an equal object.
        assertSame(app, ApplicationContextHelper.getInstance().getContext());
        assertTrue(FirebaseApp.getInstance().getOptions().getProjectId().equals("trueme-local"));
        assertNotNull(FirebaseCrashlytics.getInstance());
    }
}
