/*
 * Handles the domain-entrance lookup made after an incoming call's signaling has connected, and
 * chooses how the offer is accepted. If a key-proxy login is active and either the proxy is not of
 * type KEY_SERVER or the entrance has keyServer set, the offer goes straight to handleOffer, which
 * sends the ack itself. Otherwise it starts an auto login through AutoLoginResultCallback, which
 * needs a context. A failed lookup or a missing context answers the caller with a bye and ends the
 * call.
 */
package bramevio.trueme.service;

import android.os.Looper;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;

import com.ix.sdk.key.KeyProxyManager;

import app.keyclient.KeyClientLoginHelper;
import keyproxy.KeyProxy;
import app.util.DebugLog;

class EntranceLookupCallback implements Callback.DefaultCallback {
    final IncomingCallConnectCallback incomingCallback;

    EntranceLookupCallback(IncomingCallConnectCallback incomingConnect) {
        incomingCallback = incomingConnect;
    }

    @Override
    public void onSucceeded(Object data) {
        // The lookup is expected to deliver an Entrance; any other payload type throws
        // ClassCastException on this cast.
        onEntranceReceived((Entrance) data);
    }

    @Override
    public void onFailed(final RestfulError error) {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: getDomainEntrance.onFailed");
        final VoipCall call = new VoipCall(5, 1, incomingCallback.message.to(), incomingCallback.message.from(), incomingCallback.message.id());
        // State 11 is set before the bye here. The missing-context path below sends its bye with
        // the call's initial state instead.
        call.setState(11);
        incomingCallback.rtcCallController.signalMessage(incomingCallback.rtcCallController.createByeMessage(call));
        incomingCallback.rtcCallController.callManager.endCall();
    }

    public void onEntranceReceived(Entrance e) {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: getDomainEntrance.onSucceeded");
        // When a login is active, the checks below either hand the offer to handleOffer or fall
        // through to the auto-login path when the proxy is KEY_SERVER and keyServer is off.
        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: connectToSignalServerForIncomingCall.onSucceeded: KeyClient is login");
            if (KeyProxyManager.getInstance().getActiveKeyProxy().getType() != KeyProxy.KeyProxyType.KEY_SERVER) {
                // handleOffer will send offer ack itself.
                incomingCallback.rtcCallController.handleOffer(incomingCallback.message, false);
                return;
            }
            if (e.setting.keyServer) {
                // handleOffer will send offer ack itself.
                incomingCallback.rtcCallController.handleOffer(incomingCallback.message, false);
                return;
            }
        }
        if (incomingCallback.rtcCallController.callManager.getContext() != null) {
            // autoLogin runs on the current thread, and a Looper is prepared for it if there is
            // none; Looper.prepare throws when the thread already has one, which is why the check
            // comes first.
            if (Looper.myLooper() == null) {
                DebugLog.logWarn(RtcCallController.TAG, "handleOfferProxy: Looper.prepare");
                Looper.prepare();
            }
            KeyClientLoginHelper.getInstance().autoLogin(false, new AutoLoginResultCallback(this));
        } else {
            DebugLog.logError(RtcCallController.TAG, "handleOfferProxy: connectToSignalServerForIncomingCall.onSucceeded, core.ctx() null");
            // bye call.
            final VoipCall call = new VoipCall(5, 1, incomingCallback.message.to(), incomingCallback.message.from(), incomingCallback.message.id());
            incomingCallback.rtcCallController.signalMessage(incomingCallback.rtcCallController.createByeMessage(call));
            incomingCallback.rtcCallController.callManager.endCall();
        }
    }
}
