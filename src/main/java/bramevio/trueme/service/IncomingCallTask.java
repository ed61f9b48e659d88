/*
 * Runs on the main thread to announce an incoming call from an unknown caller not sent for a
 * supporter, with no contact and auto-delete off.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

class IncomingCallTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;

    IncomingCallTask(CallEventListener listener, VoipCall call) {
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext()).onNotifyIncomingCall(call, null, false);
    }
}
