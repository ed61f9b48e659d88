/*
 * Runs on the main thread to announce a call from a caller found in the contact map; like
 * IncomingCallTask, it passes a null contact and false.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

class KnownContactIncomingCallTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;

    KnownContactIncomingCallTask(CallEventListener listener, VoipCall call) {
        this.listener = listener;
        this.call = call;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext()).onNotifyIncomingCall(call, null, false);
    }
}
