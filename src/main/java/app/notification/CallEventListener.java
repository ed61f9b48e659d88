/*
 * Callback contract for a VoIP call's life and its signalling. The request, response and parse
 * methods exchange JSON, while the message callbacks receive the call together with a
 * SignalMessage. onCallStarted and onCallEnded bracket the call.
 */
package app.notification;

import bramevio.trueme.rtc.signal.SignalMessage;
import bramevio.trueme.service.VoipCall;

import org.json.JSONObject;

/**
 * Callbacks for VoIP call and signalling events.
 *
 * 　回调接口，VoIP相关的事件会在这里转信。
 */

public interface CallEventListener {

    void onCallStarted(VoipCall call);

    JSONObject handleRequest(JSONObject signalingWithContext);

    JSONObject handleResponse(JSONObject signalingWithContext);

    void onMessageReceived(VoipCall call, SignalMessage acknowledge);

    void onMessageSent(VoipCall call, SignalMessage acknowledge);

    void onCallEnded(VoipCall call);

    void setMuted(boolean muted);

    JSONObject parseMessage(SignalMessage acknowledge);

}
