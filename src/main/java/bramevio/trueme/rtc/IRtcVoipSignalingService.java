/*
 * Contract for sending signaling messages with an immediacy flag, a result handler and a
 * time-to-live, and for registering device tokens in normal and fake mode, with each token update
 * reported through a Retrofit Callback.
 */
package bramevio.trueme.rtc;

import bramevio.trueme.rtc.signal.ISignalMessageHandler;
import bramevio.trueme.rtc.signal.SignalMessage;

import retrofit2.Callback;

public interface IRtcVoipSignalingService {
    void sendTo(boolean isImmediately, SignalMessage signalMessage, ISignalMessageHandler handler, long timeToLive);

    void updateDeviceToken(String clientId, String vidToken, Callback<String> deviceTokenUpdateHandler);

    void updateFakeModeDeviceToken(String clientId, String vidToken, Callback<String> deviceTokenUpdateHandler);
}
