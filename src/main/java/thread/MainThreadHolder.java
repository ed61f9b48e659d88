package thread;

import android.os.Handler;
import android.os.Looper;

/**
 * One Handler on the main looper, for timeouts that socket threads post and cancel.
 */
public final class MainThreadHolder {
    private static Handler sHandler;

    private MainThreadHolder() {
    }

    public static synchronized Handler getHandler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }
}
