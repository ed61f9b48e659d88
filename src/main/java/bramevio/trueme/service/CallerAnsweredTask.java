/*
 * Runs on the main thread to report the answered call to SwitchboardManager with true, the flag
 * CallEventListener uses when the local account matches the call's to-number.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

class CallerAnsweredTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;

    CallerAnsweredTask(CallEventListener listener, VoipCall call) {
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext())
            .onNotifyCallAnswered(call, true);
    }
}
