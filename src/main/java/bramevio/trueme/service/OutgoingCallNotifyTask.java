/*
 * Runs on the main thread to report an outgoing call to SwitchboardManager with the
 * auto-delete-log flag from the signal message. The flag is false when that message could not be
 * parsed.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

class OutgoingCallNotifyTask implements Runnable {

    final CallEventListener listener;
    final VoipCall call;
    final boolean autoDeleteLog;

    OutgoingCallNotifyTask(CallEventListener listener, VoipCall call, boolean autoDeleteLog) {
        this.listener = listener;
        this.call = call;
        this.autoDeleteLog = autoDeleteLog;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(listener.service.getApplicationContext()).onNotifyOutgoingCall(call, autoDeleteLog);
    }
}
