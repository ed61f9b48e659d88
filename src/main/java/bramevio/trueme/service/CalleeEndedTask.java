/*
 * Runs on the main thread to report the ended call to SwitchboardManager with false, the flag
 * CallEventListener uses for the callee side.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

/**
 * Callee counterpart of CallerEndedTask; it does not call hangUpCall.
 */
class CalleeEndedTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;

    CalleeEndedTask(CallEventListener listener, VoipCall call) {
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext()).onNotifyCallEnded(call, false);
    }
}
