/*
 * Part of the stand-in for the app's REST servers (see LocalServer).
 */
package localserver;

final class ContentEndpoints {
    private ContentEndpoints() {
    }

    static void register(LocalServer s) {
    }
}
