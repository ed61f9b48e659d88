/*
 * Immutable holder for a channel, a subscription message string and a caller flag; the flag is a
 * boxed Boolean, so it may be null.
 */
package bramevio.trueme.model.models.voip;

public class VoipSubscriptionMessage {

    public final Boolean isCaller;
    public final String channel;
    public final String subscriptionMessage;

    public VoipSubscriptionMessage(final Boolean isCaller, final String channel, final String subscriptionMessage) {
        this.isCaller = isCaller;
        this.channel = channel;
        this.subscriptionMessage = subscriptionMessage;
    }
}
