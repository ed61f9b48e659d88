/*
 * Runs one call's signaling over a VoipSignalingClient and picks channels by role: each channel is
 * the signaling UUID plus a suffix. The caller subscribes to callee-side channels and publishes
 * caller-side ones, and the callee does the reverse. connect subscribes the role's channels and
 * then opens the client, whose events come back through the delegate methods at the end. For the
 * caller, a state machine moves from offerCreated to waitOfferAck on connect, and to waitForAnswer
 * when an offerack message arrives. While it waits for that ack, outgoing messages are queued and
 * then flushed in order, and every received message is handed to the subscription delegate along
 * with the role.
 */
package bramevio.trueme.model;

import bramevio.trueme.model.listeners.voip.VoipSignalingClient;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientConnectionCallback;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientStateChangeDelegate;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientSubscriptionDelegate;
import bramevio.trueme.model.models.voip.VoipSignalingData;

import util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class VoipSignalingManager implements VoipSignalingClientStateChangeDelegate {
    private static final String TAG = AppLogger.getTagPrefix() + "VoipSignalingManager";

    /**
     * Only the caller moves through these states; the callee stays at none.
     */
    private enum SIGNAL_STATE {
        none,
        CALLER_offerCreated,
        CALLER_waitOfferAck,
        CALLER_waitForAnswer
    }

    private SIGNAL_STATE signalCallerState = SIGNAL_STATE.none;
    /**
     * Holds the caller's messages published while it waits for the offer ack, in publish order.
     */
    private final List<VoipSignalingData> signalingQueue = new ArrayList<>();
    private String signalingUUID;

    private Boolean isCaller;
    private VoipSignalingClientSubscriptionDelegate subscriptionDelegate;

    private VoipSignalingClientConnectionCallback.DefaultCallback connectCallback;
    /**
     * Set only in onConnected and never cleared here, so onDisconnect can tell whether a
     * connection ever succeeded.
     */
    private boolean connected;

    private VoipSignalingClient signalingClient;

    //region private functions
    private String getMessageCode(String channel) {
        // The channel must split into exactly two parts on underscores: "abc_offerack" gives
        // "offerack". A UUID containing an underscore yields three or more parts and a null code,
        // which no message code comparison matches.
        String[] spiltInfos = channel.split("_");
        if (spiltInfos.length != 2) {
            AppLogger.logErrorFormat(TAG, "getMessageCode: channel info is invalid, length = %d", spiltInfos.length);
            return null;
        }

        return spiltInfos[1];
    }

    private void publish(String channel, String data) {
        AppLogger.logDebug(TAG, "publish()");
        // A publish while disconnected is only logged; the message still goes on to the queue or
        // the client below.
        if (!isConnected()) {
            AppLogger.logErrorFormat(TAG, "publish: signaling client (websocket) is not connected yet, channel: %s", channel);
        }

        // During waitOfferAck the caller's messages are held back, and subscriptionMessageReceived
        // sends them once the ack arrives.
        if (isCaller && signalCallerState == SIGNAL_STATE.CALLER_waitOfferAck) {
            AppLogger.logWarnFormat(TAG, "publish: signaling client (websocket) is connected, but it needs queue message of this channel %s", channel);
            VoipSignalingData item = new VoipSignalingData(channel, data);
            signalingQueue.add(item);
            return;
        }

        signalingClient.publish(channel, data);
    }

    private void subscribe(String channel) {
        AppLogger.logDebugFormatIfEnabled(TAG, "subscribe(): channel = %s", channel);
        signalingClient.subscribe(channel);
    }
    //endregion

    //region public functions
    public VoipSignalingManager(String signalingUUID, Boolean isCaller,
                                VoipSignalingClientSubscriptionDelegate delegate) {
        this.signalingUUID = signalingUUID;
        this.isCaller = isCaller;

        // A caller starts in offerCreated, and connect moves it on.
        if (isCaller)
            signalCallerState = SIGNAL_STATE.CALLER_offerCreated;

        this.subscriptionDelegate = delegate;
        // The client gets this manager as its delegate, so connection events and channel messages
        // arrive at the overridden methods below.
        signalingClient = new VoipSocketIOSignalingClient(signalingUUID, this);
    }

    public void close() {
        AppLogger.logDebug(TAG, "close()");
        signalingClient.close();
    }

    public void connect(final VoipSignalingClientConnectionCallback.DefaultCallback callback) {
        AppLogger.logDebug(TAG, "connect()");
        // A stored callback marks that connect already ran, so a second call returns without
        // subscribing or connecting again.
        if (connectCallback != null) {
            AppLogger.logError(TAG, "connect: this function should not be called twice");
            return;
        }

        this.connectCallback = callback;
        if (isCaller) {
            // Entering waitOfferAck before connecting means every publish from here until the
            // offerack is queued.
            signalCallerState = SIGNAL_STATE.CALLER_waitOfferAck;

            // Subscriptions are registered before the client connects, so their listeners are in
            // place when messages start arriving.
            subscribe(signalingUUID + "_calleebye");  //callerByeSubscription
            subscribe(signalingUUID + "_offerack");  //offerAckSubscription
            subscribe(signalingUUID + "_answer");  //answerSubscription
            subscribe(signalingUUID + "_calleeicedcandidate");  //calleeIceCandidateSubscription
            subscribe(signalingUUID + "_calleespeakerstatus");  //calleeSpeakerStatusSubscription
        }

        if (!isCaller) {
            subscribe(signalingUUID + "_callerbye");  //calleeByeSubscription
            subscribe(signalingUUID + "_answerack");  //answerAckSubscription
            subscribe(signalingUUID + "_callericedcandidate");  //callerIceCandidateSubscription
            subscribe(signalingUUID + "_callerspeakerstatus");  //callerSpeakerStatusSubscription
        }

        // Completion is reported later through onConnected or onDisconnect, which call the stored
        // callback.
        signalingClient.connect();
    }

    public boolean isConnected() {

        return signalingClient.isConnected();
    }

    public void signalAck(String channel, String data) {
        AppLogger.logDebug(TAG, "signalAck()");

        // The channel is used as given, unlike the other signal methods, which add a role-based
        // suffix.
        publish(channel, data);
    }

    public void signalAnswer(String signalingUUID, String data) {
        AppLogger.logDebug(TAG, "signalAnswer()");

        // Only the callee sends an answer; on the caller side the call is logged and dropped.
        if (!isCaller) {
            publish(signalingUUID + "_answer", data);
        } else {
            AppLogger.logWarn(TAG, "signalAnswer: it should be callee");
        }
    }

    public void signalBye(String signalingUUID, String data) {
        AppLogger.logDebug(TAG, "signalBye()");

        if (isCaller) {
            publish(signalingUUID + "_callerbye", data);
            // Resetting to none after the publish means later caller messages are sent directly
            // rather than queued.
            signalCallerState = SIGNAL_STATE.none;
        } else {
            publish(signalingUUID + "_calleebye", data);
        }
    }

    public void signalIcedCandidate(String signalingUUID, String iceCandidate) {
        AppLogger.logDebug(TAG, "signalIcedCandidate()");

        // Each side publishes on its own role's channel, which is the one the other side
        // subscribed to in connect.
        if (isCaller) {
            publish(signalingUUID + "_callericedcandidate", iceCandidate);
        } else {
            publish(signalingUUID + "_calleeicedcandidate", iceCandidate);
        }
    }

    public void signalSpeaker(String channel, String data) {
        AppLogger.logDebugFormat(TAG, "signalSpeaker(): channel = %s, speaker = %s", channel, data);

        if (isCaller) {
            // Here the parameter is a channel prefix: prefix "abc" on the caller side publishes on
            // "abc_callerspeakerstatus".
            publish(channel + "_callerspeakerstatus", data);
        } else {
            publish(channel + "_calleespeakerstatus", data);
        }
    }
    //endregion

    //region VoipSignalingClientStateChangeDelegate
    @Override
    public void onConnected() {
        AppLogger.logDebug(TAG, "VoipSignalingClientStateChangeDelegate: onConnected()");
        // Set before the callback runs, so a later onDisconnect is treated as a real disconnect
        // rather than a failed connect.
        connected = true;
        if (connectCallback != null) {
            connectCallback.onSucceeded(null);
        }
    }

    @Override
    public void onDisconnect() {
        AppLogger.logWarn(TAG, "VoipSignalingClientStateChangeDelegate: onDisconnect()");
        if (isCaller) {
            // Resetting the caller state means messages published after a disconnect are passed to
            // the client rather than queued.
            signalCallerState = SIGNAL_STATE.none;
        }
        // A connect error or timeout also arrives here: before any connect it is the connect's failure.
        if (connectCallback != null && !connected) {
            connectCallback.onFailed(null, null);
        }
    }

    @Override
    public void subscriptionMessageReceived(String channel, String message) {
        AppLogger.logDebugFormatIfEnabled(TAG, "VoipSignalingClientStateChangeDelegate: subscriptionMessageReceived, channel: %s, message: %s", channel, message);

        if (isCaller) {
            // Only the caller inspects a message itself, and only an offerack changes its state.
            String messageCode = getMessageCode(channel);
            if ("offerack".equalsIgnoreCase(messageCode)) {
                AppLogger.logDebugIfEnabled(TAG, "VoipSignalingClientStateChangeDelegate: received offerack");
                // The state must change before the flush. publish re-queues while the state is
                // waitOfferAck, so flushing first would append the messages back onto the list
                // being walked, and the clear below would discard them.
                signalCallerState = SIGNAL_STATE.CALLER_waitForAnswer;

                // The size is read once, and each queued message goes out in its original order.
                int size = signalingQueue.size();
                for (int index = 0; index < size; index++) {
                    VoipSignalingData item = signalingQueue.get(index);
                    publish(item.channel, item.message);
                }
                signalingQueue.clear();
            }
        }

        // Every message, offerack included, is forwarded with the role; the delegate is called
        // without a null check.
        subscriptionDelegate.subscriptionMessageReceived(isCaller, channel, message);
    }
    //endregion
}
