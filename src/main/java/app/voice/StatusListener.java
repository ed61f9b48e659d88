/*
 * Listener for status text updates and for failures carrying a numeric reason and a message.
 */
package app.voice;

public interface StatusListener {
    void onStatus(String status);
    void onFailed(int reason, String message);
}
