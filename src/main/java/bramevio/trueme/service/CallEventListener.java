/*
 * Receives call events from the VoIP layer and turns them into SwitchboardManager notifications,
 * each posted as a Runnable to the main looper. Incoming calls are filtered first (fake mode, an
 * NFC call in talk state, an empty number). They are then routed by whether the caller is in the
 * contact map or the message asks for a supporter account to be added first. Answering records a
 * start time that ending turns into the duration sent with the cloud call log.
 */
package bramevio.trueme.service;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.notification.NotificationHelper;
import notification.VoipEventListener;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.NFCCallStatusManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.rtc.signal.SignalMessage;

import app.util.DebugLog;
import app.util.WalletUtils;

import org.json.JSONObject;

class CallEventListener implements VoipEventListener {

    final VoipService service;

    CallEventListener(VoipService service) {
        this.service = service;
    }

    /**
     * Milliseconds when the current call was answered. Incoming and outgoing events and
     * ContactUpdateCallback reset it to 0, so an earlier call's answer time does not feed this
     * call's duration.
     */
    long sessionStartTime;

    @Override
    public void onCallAnswered(VoipCall call) {
        sessionStartTime = System.currentTimeMillis();
        DebugLog.logInfo(VoipService.logTag, "onCallAnswered -> SessionStart " + sessionStartTime);
        DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallAnswered, " + call);

        // Comparing the local account with the call's to-number picks the caller or callee path;
        // the caller tasks pass true to SwitchboardManager and the callee tasks pass false.
        if (service.phoneCore.getVoipAccount().equals(call.getToNumber())) {
            // 我是 caller
            DebugLog.logInfo(VoipService.logTag, "im caller");
            new Handler(Looper.getMainLooper()).post(new CallerAnsweredTask(this, call));
        } else {
            // 我是 callee
            DebugLog.logInfo(VoipService.logTag, "im callee");
            new Handler(Looper.getMainLooper()).post(new CalleeAnsweredTask(this, call));
        }
    }

    long sessionEndTime;

    @Override
    public void onCallEnded(VoipCall call) {
        // The incoming-call notification is cleared first, so it is gone even if a later step
        // throws.
        SwitchboardManager.getInstance().clearIncomingCallNotification();

        // Duration is set only when an answer was recorded. For example, a start of 1000 and an
        // end of 6500 stores 5500 ms through setStartTime, and that value is then sent to
        // postLogCall; otherwise getStartTime keeps whatever the call already held.
        if (sessionStartTime > 0) {
            sessionEndTime = System.currentTimeMillis();
            long sessionTimeDuration = sessionEndTime - sessionStartTime;
            call.setStartTime(sessionTimeDuration);

            DebugLog.logInfo(VoipService.logTag, "onCallEnded -> " +
                "SessionEnd " + sessionEndTime + " (" + call.getStartTime() + " Ms)");
        }
        DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallEnded, " + call);
        DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallEnded, getResult = " + call.getState());

        // notify rubycloud server call ended
        RubyCloudApi.getInstance().postLogCall(call.getFromNumber(), call.getStartTime(), new LogPostCallback(this));

        // The ending tasks run on the main thread after the cloud log request is sent; only the
        // caller task also hangs up the call.
        if (service.phoneCore.getVoipAccount().equals(call.getToNumber())) {
            // 我是 Caller:
            DebugLog.logInfo(VoipService.logTag, "im caller");
            new Handler(Looper.getMainLooper()).post(new CallerEndedTask(this, call));
        } else {
            // 我是 callee
            DebugLog.logInfo(VoipService.logTag, "im callee");
            new Handler(Looper.getMainLooper()).post(new CalleeEndedTask(this, call));
        }

        NotificationHelper.updateServiceNotificationIfOobe();
    }

    @Override
    public void onCallIncoming(VoipCall call, SignalMessage msg) {
        // In fake mode the call is stopped with reason 14 and nothing else runs.
        if (SwitchboardManager.getInstance(service.getApplicationContext()).isFakeMode()) {
            DebugLog.logDebugIfEnabled(VoipService.logTag, "onCallIncoming --- mode return !!! ");
            SwitchboardManager.getInstance(service.getApplicationContext()).stopVoipCall(14);

            return;
        }
        int callStatus = NFCCallStatusManager.getInstance().getCallingState();
        // 3: an NFC call is in talk state
        if (callStatus == 3) {
            DebugLog.logDebug(VoipService.logTag, "launchApp: NFC CallStatus.TALK");
            // The new call is ended with reason 11 and no incoming notification is posted.
            service.phoneCore.setEndReason(11);
            service.phoneCore.endCall();
            return;
        }

        String voipAccount = call.getToNumber();
        // Without a to-number there is nothing to look up, so the event is dropped after logging.
        if (TextUtils.isEmpty(voipAccount)) {
            DebugLog.logDebug(VoipService.logTag, "onCallIncoming  : voipAccount is empty");
            return;
        }

        // This temporary ContactShortcut, built from the account with and without its domain, is
        // the lookup key for the contact map and, when needed, the account to add to the cloud.
        ContactShortcut tmp = new ContactShortcut(
            2,
            "-1",
            "0",
            WalletUtils.getVoipWithoutDomain(voipAccount),
            voipAccount,
            voipAccount,
            "",
            "",
            false,
            "",
            ""
        );

        ContactShortcut contact = SwitchboardManager.getInstance().getContactFromMap(tmp);
        if (contact == null) {
            try {
                DebugLog.logDebugIfEnabled(VoipService.logTag, "onCallIncoming: msg.data = " + msg.data());
                // optBoolean yields false for a missing key, so a message without these fields
                // takes the plain IncomingCallTask path.
                JSONObject jsonObject = new JSONObject(msg.data());
                boolean bSentForSupporter = jsonObject.optBoolean("bSentForSupporter");
                boolean bAutoDeleteLogPolicyEnabled = jsonObject.optBoolean("bAutoDeleteLogPolicyEnabled");
                if (bSentForSupporter) {
                    // Adding the account first defers the notification until AccountAddCallback
                    // and ContactUpdateCallback have both succeeded; if either fails, there is no
                    // notification.
                    RubyCloudManager.getInstance().addRubyAccount(tmp, new AccountAddCallback(this, call, bAutoDeleteLogPolicyEnabled));
                } else {
                    sessionStartTime = 0;
                    DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallIncoming, " + call);
                    DebugLog.logInfoFormat(VoipService.logTag, "Key is range = %b", service.isKeyReady());
                    new Handler(Looper.getMainLooper()).post(new IncomingCallTask(this, call));
                }
            } catch (Exception ex) {
                // A malformed msg.data or a thrown add call is only logged, and no incoming-call
                // notification is posted.
                DebugLog.logWarn(VoipService.logTag, Log.getStackTraceString(ex));
            }
        } else {
            sessionStartTime = 0;
            DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallIncoming, " + call);
            DebugLog.logInfoFormat(VoipService.logTag, "Key is range = %b", service.isKeyReady());
            new Handler(Looper.getMainLooper()).post(new KnownContactIncomingCallTask(this, call));
        }
    }

    @Override
    public void onCallOutgoing(VoipCall call, SignalMessage msg) {
        sessionStartTime = 0;
        DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallOutgoing, " + call);

        boolean bAutoDeleteLogPolicyEnabled = false;

        // Only the auto-delete-log flag is used. If parsing fails it stays false and the
        // notification is still posted.
        try {
            DebugLog.logDebugIfEnabled(VoipService.logTag, "onCallOutgoing: msg.data = " + msg.data());
            JSONObject jsonObject = new JSONObject(msg.data());
            jsonObject.optBoolean("bSentForSupporter");
            bAutoDeleteLogPolicyEnabled = jsonObject.optBoolean("bAutoDeleteLogPolicyEnabled");
        } catch (Exception ex) {
            DebugLog.logWarn(VoipService.logTag, Log.getStackTraceString(ex));
        }

        new Handler(Looper.getMainLooper()).post(new OutgoingCallNotifyTask(this, call, bAutoDeleteLogPolicyEnabled));
    }

    @Override
    public JSONObject onLostAndFoundMessage(JSONObject json) {
        DebugLog.logInfo(VoipService.logTag, "onLostAndFoundMessage() ");
        return null;
    }

    @Override
    public void onVoipReady(boolean ready) {
        DebugLog.logInfo(VoipService.logTag, "onVoipReady() " + ready);
    }

    @Override
    public JSONObject onExtMessage(JSONObject json) {
        DebugLog.logDebug(VoipService.logTag, "onExtMessage()");
        // Ext messages are handled entirely by the service; the reply here is always null.
        service.handleExtMessage(json);
        return null;
    }

    @Override
    public JSONObject onShareFile(SignalMessage msg) {
        if (SwitchboardManager.getInstance(service.getApplicationContext()).isFakeMode()) {
            DebugLog.logDebugIfEnabled(VoipService.logTag, "onShareFile --- mode return !!! ");
            return null;
        }
        // The url is parsed only for the log. A data string that is not valid JSON returns null
        // before the share is handled, while a missing url does not.
        String url = "";
        try {
            JSONObject json = new JSONObject(msg.data());
            url = json.optString("url", null);
            DebugLog.logDebugIfEnabled(VoipService.logTag, "onShareFile url: " + url);
        } catch (Exception ex) {
            DebugLog.logError(VoipService.logTag, Log.getStackTraceString(ex));
            return null;
        }
        ShareFileServiceManager.getInstance().handleShareFile(service, msg);
        return null;
    }
}
