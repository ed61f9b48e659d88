/*
 * Handles the result of the auto login that EntranceLookupCallback starts for an incoming offer,
 * reaching the offer and the controller through entranceLookup.incomingCallback. onConnected tells
 * the caller that ringing has started by sending offer_ack, so onSuccess runs handleOffer with
 * noSendAck set to true and no second ack goes out. onFail turns the offer into a VoipCall, sends
 * a bye for it, ends the call and shows a notification about the failed auto login.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.rtc.signal.EventCode;
import bramevio.trueme.rtc.signal.SignalMessage;

import app.keyclient.KeyClientLoginHelper;
import app.util.DebugLog;
import app.util.WalletUtils;

class AutoLoginResultCallback implements KeyClientLoginHelper.LoginCallback {
    final EntranceLookupCallback entranceLookup;

    AutoLoginResultCallback(EntranceLookupCallback lookup) {
        entranceLookup = lookup;
    }

    @Override
    public void onSuccess() {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: KeyClientLoginHelper autoLogin, onSuccess()");
        // true is noSendAck, because onConnected already sent the offer_ack for this offer.
        entranceLookup.incomingCallback.rtcCallController.handleOffer(entranceLookup.incomingCallback.message, true);
    }

    @Override
    public void onFail() {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: KeyClientLoginHelper autoLogin, onFail()");

        // The call is built from the offer the same way handleOffer builds it (direction 1, ids
        // taken from the message), but here it only serves to address the bye; state 11 is set
        // before createByeMessage builds its VoipReason from the call.
        final VoipCall call = new VoipCall(5, 1, entranceLookup.incomingCallback.message.to(), entranceLookup.incomingCallback.message.from(), entranceLookup.incomingCallback.message.id());
        call.setState(11);
        entranceLookup.incomingCallback.rtcCallController.signalMessage(entranceLookup.incomingCallback.rtcCallController.createByeMessage(call));
        entranceLookup.incomingCallback.rtcCallController.callManager.endCall();
        SwitchboardManager.getInstance().showContactIncomingR2CallNotificationWithAutoLoginFail(entranceLookup.incomingCallback.message.from());
    }

    @Override
    public void onConnected() {
        DebugLog.logDebug(RtcCallController.TAG, "handleOfferProxy: KeyClientLoginHelper autoLogin, onConnected()");
        // bContact is sent as the quoted text "true" or "false", and the ack keeps the offer's id
        // so the caller can match it.
        String message = "{\"message\":\"start ringing\",\"bContact\":\"" + WalletUtils.isFromContact(entranceLookup.incomingCallback.message.from(), entranceLookup.incomingCallback.rtcCallController.callManager.getContext()) + "\"}";
        // send offer_ack to the caller
        SignalMessage replyMsg =new SignalMessage(SignalMessage.Type.resp,  entranceLookup.incomingCallback.message.to(), entranceLookup.incomingCallback.message.from(), EventCode.offer_ack, message, entranceLookup.incomingCallback.message.id());
        entranceLookup.incomingCallback.rtcCallController.signalMessage(replyMsg);
    }
}
