package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

/**
 * Only the caller side runs hangUpCall, and only after SwitchboardManager has been told the
 * call ended.
 */
class CallerEndedTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;

    CallerEndedTask(CallEventListener listener, VoipCall call) {
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext()).onNotifyCallEnded(call, true);
        listener.service.phoneCore.hangUpCall(call);
    }
}
