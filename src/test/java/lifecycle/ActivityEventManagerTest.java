package lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityEventManagerTest {

    /**
     * The pin-code check hangs on these events: the first started activity brings the app to the
     * foreground, a second one only navigates, and the last one stopped sends it to the background.
     */
    @Test
    public void foregroundNavigateAndBackgroundFollowTheStartedActivities() {
        // A manager of its own, registered as App registers the shared one, so activities that
        // other tests left started do not count here.
        ActivityEventManager manager = new ActivityEventManager();
        Application application = RuntimeEnvironment.getApplication();
        application.registerActivityLifecycleCallbacks(manager.callbacks);
        final List<String> events = new ArrayList<>();
        ActivityEventManager.ActivityEventListener listener = new ActivityEventManager.ActivityEventListener() {
            @Override
            public void onAppToForeground() {
                events.add("foreground");
            }

            @Override
            public void onAppToBackground() {
                events.add("background");
            }

            @Override
            public void onAppToNavigate() {
                events.add("navigate");
            }
        };
        manager.register(listener);
        try {
            assertFalse(manager.isForeground());
            ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
            assertTrue(manager.isAppOnForeground());
            ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
            first.pause().stop();
            assertTrue(manager.isInForeground());
            second.pause().stop();
            assertFalse(manager.isForeground());
            assertEquals(List.of("foreground", "navigate", "background"), events);
        } finally {
            application.unregisterActivityLifecycleCallbacks(manager.callbacks);
        }
    }
}
