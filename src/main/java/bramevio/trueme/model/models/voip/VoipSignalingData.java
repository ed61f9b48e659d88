/*
 * Mutable holder pairing a channel name with a signaling message string; both fields are public
 * and settable.
 */
package bramevio.trueme.model.models.voip;

public class VoipSignalingData {
    public String channel;
    public String message;

    public VoipSignalingData(String channel, String message) {
        this.channel = channel;
        this.message = message;
    }
}
