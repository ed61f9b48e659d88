/*
 * Listener for topic messages, tagged with a boxed success flag that may be null.
 */
package bramevio.trueme.model.listeners.nfc;

public interface NFCSignalingClientSubscriptionDelegate {
    void subscriptionMessageReceived(Boolean success, String topic, String message);
}
