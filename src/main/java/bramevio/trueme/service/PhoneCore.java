/*
 * Keeps one shared phone core that holds at most one foreground VoipCall and sends call actions to
 * an RtcCallController, which the constructor creates and hands this core. setForegroundCall
 * stores a call only when none is held, and removeForegroundCall takes it back out. answerCall,
 * endCall and sendSpeakerStatus read that call and act only on type 5, while call() starts an
 * outgoing call only when none is held. Signal messages, push handling and token updates go
 * straight to the controller. release shuts the controller down and clears the shared instance, so
 * the next getInstance builds a new core.
 */
package bramevio.trueme.service;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Log;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.rtc.PushSignalService;
import bramevio.trueme.rtc.signal.ISignalMessageHandler;
import bramevio.trueme.rtc.signal.SignalMessage;

import app.notification.BytesFormatter;
import app.util.DebugLog;
import app.util.WalletUtils;

import retrofit2.Callback;

public class PhoneCore
{
    /**
     * Cleared by release, so the next getInstance call builds a new core from the arguments it is
     * then given.
     */
    private static PhoneCore instance;
    private final CallEventListener callbacks;
    private final Context        context;
    /**
     * Package-visible and read directly by the answer, end and speaker paths; setForegroundCall
     * will not overwrite it and call() will not start while it is set.
     */
    VoipCall foregroundCall;
    /**
     * Second monitor that call() holds inside the object's own monitor.
     */
    final Object         lock;
    private RtcCallController engine;

    private PhoneCore(Context context, CallEventListener callbacks)
    {
        foregroundCall = null;
        this.context = context;
        // Sets the AudioManager for BytesFormatter through a static setter, from the context of
        // whichever core is built.
        BytesFormatter.setAudioManager((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.callbacks = callbacks;
        lock = new Object();
        // Created last, so context, callbacks and lock are already set when the controller
        // receives this core.
        engine = new RtcCallController(this);
    }

    public static PhoneCore getInstance(Context context, CallEventListener callbacks)
    {
        // The arguments matter only when no instance exists; later calls return the existing core
        // and ignore the context and callbacks they are given.
        if(instance == null)
        {
            synchronized(PhoneCore.class)
            {
                instance = new PhoneCore(context, callbacks);
            }
        }
        return instance;
    }

    synchronized void answerCall()
    {
        DebugLog.logDebug("#_CasperPhoneCore", "answerCall()");
        VoipCall call = foregroundCall;
        if(call == null)
        {
            Log.w("#_CasperPhoneCore", "answerCall: answer call failed, no fg call");
            return;
        }
        // Only type 5 reaches the engine; any other type falls out of the switch and only logs a
        // warning.
        int type = call.getType();
        switch(type)
        {

            case 5:
                engine.answerRtcCall();
                return;

        }
        DebugLog.logWarnFormat("#_CasperPhoneCore", "answerCall: unhandled type = %d", type);
    }




    synchronized void call(int type, String number, String publicKey)
    {
        synchronized(lock)
        {
            DebugLog.logDebugFormat("#_CasperPhoneCore", "call: type = %d", type);
            // The number and public key must both be non-empty and no foreground call may be held;
            // otherwise the request is only logged. This method does not set the foreground call
            // itself.
            if(!TextUtils.isEmpty(number) && !TextUtils.isEmpty(publicKey))
            {
                if(foregroundCall == null)
                {
                    switch(type)
                    {

                        case 5:
                            engine.makeRtcCall(number, publicKey);
                            return;

                    }
                    DebugLog.logWarnFormat("#_CasperPhoneCore", "call: unhandled type = %d", type);
                } else
                {
                    DebugLog.logError("#_CasperPhoneCore", "call: Cannot make another call");
                    DebugLog.logErrorIfEnabled("#_CasperPhoneCore", (new StringBuilder()).append("call: Cannot make another call, current fg call: ").append(foregroundCall).toString());
                }
            } else
            {
                DebugLog.logError("#_CasperPhoneCore", "call: number and public_key should not be empty");
            }
        }
    }

    CallEventListener getCallbacks()
    {
        return callbacks;
    }

    Context getContext()
    {
        return context;
    }

    synchronized void endCall()
    {
        DebugLog.logDebug("#_CasperPhoneCore", "endCall()");
        VoipCall call = foregroundCall;
        if(call == null)
        {
            // Built only for the warning text and never stored, so foregroundCall stays null.
            call = new VoipCall(0, 2, "dummy", "dummy");
            call.setState(0);
            Log.w("#_CasperPhoneCore", (new StringBuilder()).append("endCall: end call failed, no fg call, ").append(call).toString());
            return;
        }
        int type = call.getType();
        // As in answerCall, only type 5 is ended through the engine; other types are only logged.
        switch(type)
        {

            case 5:
                engine.endRtcCall();
                return;

        }
        DebugLog.logWarnFormat("#_CasperPhoneCore", "endCall: unhandled type = %d", type);
    }


    synchronized void hangUpCall(VoipCall call)
    {
        // Passes the given call rather than the foreground call, with null and 0 for the other two
        // arguments.
        engine.sendCallEndBackup(call, null, 0L);
    }

    public VoipCall getForegroundCall()
    {
        return foregroundCall;
    }

    public PushSignalService getPushSignalService()
    {
        // Returns null when there is no engine.
        PushSignalService pushsignalservice = null;
        if(engine != null)
            pushsignalservice = engine.getPushSignalService();
        return pushsignalservice;
    }

    void handlePushMessage(SignalMessage signalmessage)
    {
        DebugLog.logDebugIfEnabled("#_CasperPhoneCore", "handleExtPush()");
        engine.handleFcmPush(signalmessage);
    }

    public boolean hasForegroundCall()
    {
        return foregroundCall != null;
    }

    String getVoipAccount()
    {
        return SharedPrefManager.getInstance(getContext()).loadVoipAccount();
    }

    public void release()
    {
        Log.i("#_CasperPhoneCore", "phone core release");
        // The engine is shut down before the singleton is dropped; foregroundCall on this object
        // is left unchanged.
        engine.shutdown();
        instance = null;
    }

    public VoipCall removeForegroundCall()
    {
        DebugLog.logDebug("#_CasperPhoneCore", "removeForegroundCall()");
        // Returns the call it removed so the caller can keep using it, or null after logging an
        // error when no call was held.
        VoipCall call = foregroundCall;
        if(call == null)
        {
            DebugLog.logError("#_CasperPhoneCore", "removeForegroundCall: remove failed, not exist");
            return null;
        } else
        {
            foregroundCall = null;
            DebugLog.logDebug("#_CasperPhoneCore", "removeForegroundCall: remove success");
            return call;
        }
    }

    synchronized void sendSpeakerStatus(boolean isLoudspeakerOn)
    {
        DebugLog.logDebug("#_CasperPhoneCore", "sendSpeakerStatusMsg()");
        VoipCall call = foregroundCall;
        if(call == null)
        {
            Log.w("#_CasperPhoneCore", "sendSpeakerStatusMsg: answer call failed, no fg call");
            return;
        }
        int type = call.getType();
        // Only type 5 forwards the speaker flag to the engine.
        switch(type)
        {
            case 5:
                engine.sendSpeakerStatusRtc(isLoudspeakerOn);
                return;

        }
        DebugLog.logWarnFormat("#_CasperPhoneCore", "sendSpeakerStatusMsg: unhandled type = %d", type);
    }

    /**
     * The end reason is kept as the foreground call's state, which the bye message reports.
     */
    void setEndReason(int reason)
    {
        if(foregroundCall != null)
            foregroundCall.setState(reason);
    }

    void setMuted(boolean muted)
    {
        engine.setAudioEnabled(muted);
    }

    public void applyCallEvent(int eventId)
    {
        // Does nothing when no call is held; otherwise VoipCall.applyEvent turns the event into a
        // reason code stored as the call's state.
        if(foregroundCall != null)
            foregroundCall.applyEvent(eventId);
    }

    public boolean setForegroundCall(VoipCall call)
    {
        DebugLog.logDebug("#_CasperPhoneCore", "setForegroundCall()");
        // An existing call is kept and false is returned, so a second call cannot displace the
        // first.
        if(foregroundCall != null)
        {
            DebugLog.logError("#_CasperPhoneCore", "setForegroundCall: set failed, existed");
            return false;
        } else
        {
            foregroundCall = call;
            DebugLog.logDebug("#_CasperPhoneCore", "setForegroundCall: set success");
            return true;
        }
    }

    void updateFakeModeFcmToken(Callback callback)
    {
        DebugLog.logDebugIfEnabled("#_CasperPhoneCore", "updateFakeModeFcmToken()");
        engine.updateFakeModeToken(callback);
    }

    void updateFcmToken(Callback callback)
    {
        DebugLog.logDebugIfEnabled("#_CasperPhoneCore", "updateFcmToken()");
        engine.updateToken(callback);
    }

    /**
     * Always sends with the first flag true, whatever the number.
     */
    synchronized void startSignalCall(String number, String publicKey, ISignalMessageHandler messageHandler, long timeout)
    {
        engine.sendMessageByFcmPush(true, number, publicKey, messageHandler, timeout);
    }

    synchronized void startSignalCallSimple(String number, String publicKey)
    {
        // Passes no handler and a timeout of 0, so the first flag comes from isR2DropContact.
        startSignalCallAuto(number, publicKey, null, 0L );
    }

    /**
     * The first flag is true only for numbers that isR2DropContact accepts, whereas
     * startSignalCall always passes true.
     */
    synchronized void startSignalCallAuto(String number, String publicKey, ISignalMessageHandler messageHandler, long timeout)
    {
        if(WalletUtils.isR2DropContact(number))
            engine.sendMessageByFcmPush(true, number, publicKey, messageHandler, timeout);
        else
            engine.sendMessageByFcmPush(false, number, publicKey, messageHandler, timeout);
    }

}
