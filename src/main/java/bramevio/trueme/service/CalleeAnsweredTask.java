/*
 * Runs on the main thread to tell SwitchboardManager the call was answered, passing false to mark
 * this side as the callee.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

class CalleeAnsweredTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;

    CalleeAnsweredTask(CallEventListener listener, VoipCall call) {
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext()).onNotifyCallAnswered(call, false);
    }
}
