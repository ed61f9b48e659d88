/*
 * A single lazily created instance keeps one count of started activities, fed only by the
 * callbacks object it hands out, and that count alone decides both the foreground answer and which
 * listener event fires. Listeners sit in a copy-on-write list, so a listener may register or
 * unregister from inside an event without disturbing the loop that is calling it. The count is a
 * plain int with no locking.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import util.AppLogger;

/**
 * Tells whether the app is in the foreground, from the activity lifecycle callbacks that App
 * registers (getCallbacks), and tells registered listeners when the app comes to the foreground
 * (its first activity starts), goes to the background (its last started activity stops) or
 * navigates (another activity starts while it is in the foreground).
 */
public class ActivityEventManager {
    private static final String TAG = AppLogger.getTagPrefix() + "ActivityEventManager";
    private static ActivityEventManager instance;

    public interface ActivityEventListener {
        void onAppToForeground();

        void onAppToBackground();

        default void onAppToNavigate() {
        }
    }

    private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities;

    /**
     * Only starts and stops matter; the other lifecycle methods are left empty. Example: A starts
     * (count 1, foreground), B starts (count 2, navigate), A stops (1, nothing), B stops (0,
     * background).
     */
    final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            startedActivities++;
            // The step from 0 to 1 is the only foreground event; every later start while the count
            // is above zero reports navigation instead.
            if (startedActivities == 1) {
                AppLogger.logDebug(TAG, "app to foreground: " + activity.getClass().getSimpleName());
                for (ActivityEventListener listener : listeners) {
                    listener.onAppToForeground();
                }
            } else {
                for (ActivityEventListener listener : listeners) {
                    listener.onAppToNavigate();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Keeps the count from going negative when a stop arrives without a counted start;
            // such a stop leaves it at 0, so the background event below fires again.
            if (startedActivities > 0) {
                startedActivities--;
            }
            if (startedActivities == 0) {
                AppLogger.logDebug(TAG, "app to background: " + activity.getClass().getSimpleName());
                for (ActivityEventListener listener : listeners) {
                    listener.onAppToBackground();
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    /**
     * Synchronized so callers racing on first use still share one instance and one count.
     */
    public static synchronized ActivityEventManager getInstance() {
        if (instance == null) {
            instance = new ActivityEventManager();
        }
        return instance;
    }

    public static Application.ActivityLifecycleCallbacks getCallbacks() {
        return getInstance().callbacks;
    }

    /**
     * Called by the main screen before it starts; the callbacks themselves are registered by App.
     */
    public void init() {
        // Changes no state; it only logs the count the callbacks have built so far.
        AppLogger.logDebugFormat(TAG, "init(): started activities = %d", startedActivities);
    }

    public void register(ActivityEventListener listener) {
        // A listener registered twice is kept once, so it gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(ActivityEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * True from the first counted start to the matching last stop; false before the callbacks have
     * seen any start.
     */
    public boolean isForeground() {
        return startedActivities > 0;
    }

    /**
     * Same answer as isForeground, under another name that callers use.
     */
    public boolean isInForeground() {
        return isForeground();
    }

    public boolean isAppOnForeground() {
        return isForeground();
    }
}
