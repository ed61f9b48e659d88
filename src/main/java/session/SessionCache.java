package session;

import bramevio.trueme.model.RubyCloudManager;

/**
 * The signed-in Ruby Cloud session of this device: its login, cached cloud info and sign-up contact.
 */
public class SessionCache {

    /**
     * Logs out of the cloud when logged in and drops the cached session.
     */
    public static void clear() {
        RubyCloudManager.getInstance().clearAuthentication();
    }
}
