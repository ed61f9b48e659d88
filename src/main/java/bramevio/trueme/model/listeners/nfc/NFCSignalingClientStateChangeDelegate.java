/*
 * Listener for connect, disconnect and per-topic string message events.
 */
package bramevio.trueme.model.listeners.nfc;

public interface NFCSignalingClientStateChangeDelegate {
    void onConnected();
    void onDisconnect();
    void subscriptionMessageReceived(String topic, String message);
}
