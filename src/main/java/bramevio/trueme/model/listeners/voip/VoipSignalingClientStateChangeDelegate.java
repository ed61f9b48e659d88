/*
 * Listener for connect, disconnect and per-topic string message events.
 */
package bramevio.trueme.model.listeners.voip;

public interface VoipSignalingClientStateChangeDelegate {
    void onConnected();
    void onDisconnect();
    void subscriptionMessageReceived(String topic, String message);
}
