package app.util;

/**
 * Steps taken when a 2FA request arrives, before it is shown.
 */
public final class TwoFactorHelper {
    private TwoFactorHelper() {
    }

    /**
     * Records the received 2FA request in the analytics log.
     */
    public static void prepareLaunch() {
        FabricEvents.receive2faEvent();
    }
}
