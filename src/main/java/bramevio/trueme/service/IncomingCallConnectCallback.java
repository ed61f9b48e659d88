/*
 * Continues an incoming call once the per-call signaling connection for its offer has been
 * attempted. On failure it only ends the call. On success it checks record permissions first:
 * without them it sends a bye with call state 20, applies call event 17, ends the call and
 * notifies the user; with them it requests the domain entrance and passes control to
 * EntranceLookupCallback. The controller and the offer are kept here so the later callbacks can
 * reach them.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.Constants;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientConnectionCallback;
import bramevio.trueme.rtc.signal.SignalMessage;

import app.keyserver.PermissionHelper;
import app.util.DebugLog;

class IncomingCallConnectCallback implements VoipSignalingClientConnectionCallback.DefaultCallback {
    final RtcCallController rtcCallController;
    final SignalMessage message;

    IncomingCallConnectCallback(RtcCallController rtcCallController_, final SignalMessage msg) {
        rtcCallController = rtcCallController_;
        message = msg;
    }

    @Override
    public void onFailed(Constants.FAIL_REASON reason, Object data) {
        // Both result paths cast the payload to String, so the connection must report a String or
        // null.
        onConnectFailed(reason, (String) data);
    }

    @Override
    public void onSucceeded(Object data) {
        onConnectSucceeded((String) data);
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: connectToSignalServerForIncomingCall.onStart");
    }
    public void onConnectFailed(Constants.FAIL_REASON reason, String data) {
        DebugLog.logError(RtcCallController.TAG, "handleOfferProxy: connectToSignalServerForIncomingCall.onFailed, reason = " + reason);
        // Nothing is sent to the caller on this path; only the local call is ended.
        rtcCallController.callManager.endCall();
    }

    public void onConnectSucceeded(String data) {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: connectToSignalServerForIncomingCall.onSucceeded");
        // Permissions are checked only after signaling has connected, because the refusal has to
        // be sent as a bye over that connection. When they are granted, the entrance lookup is
        // chained with this object as its source of the controller and the offer.
        if (!PermissionHelper.getInstance().checkRecordPermissions()) {
            // no permission, send bye to caller.
            final VoipCall call = new VoipCall(5, 1, message.to(), message.from(), message.id());
            call.setState(20);
            DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: call.getResult = " + call.getState());
            rtcCallController.signalMessage(rtcCallController.createByeMessage(call));
            rtcCallController.callManager.applyCallEvent(17);
            rtcCallController.callManager.endCall();
            SwitchboardManager.getInstance().showContactIncomingR2CallNotificationWithNoPerms(message.from());
        } else {
            // check the domain entrance to decide on auto login
            RubyCloudManager.getInstance().getDomainEntrance(new EntranceLookupCallback(this));
        }
    }
}
