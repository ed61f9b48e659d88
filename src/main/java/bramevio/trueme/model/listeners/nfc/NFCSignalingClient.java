/*
 * Contract for a topic-based client: connect, check the link, subscribe, publish string messages,
 * close.
 */
package bramevio.trueme.model.listeners.nfc;

public interface NFCSignalingClient {
    public void connect();
    public boolean isConnected();
    public void close();
    public void subscribe(String topic);
    public void publish(String topic, String message);
}
