package notification;

import bramevio.trueme.rtc.signal.SignalMessage;
import bramevio.trueme.service.VoipCall;

import org.json.JSONObject;

/**
 * What the call engine reports to the VoIP service: call progress, signalling readiness and the
 * server pushes (ext, lost-and-found, share-file) that arrive on the signalling channel.
 */
public interface VoipEventListener {

    void onCallAnswered(VoipCall call);

    void onCallEnded(VoipCall call);

    void onCallIncoming(VoipCall call, SignalMessage msg);

    void onCallOutgoing(VoipCall call, SignalMessage msg);

    JSONObject onLostAndFoundMessage(JSONObject json);

    void onVoipReady(boolean ready);

    JSONObject onExtMessage(JSONObject json);

    JSONObject onShareFile(SignalMessage msg);
}
