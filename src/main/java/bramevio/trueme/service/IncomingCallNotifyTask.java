/*
 * Runs on the main thread to announce an incoming call from a newly added contact. It passes that
 * contact and the auto-delete-log flag read from the message, rather than null and false.
 */
package bramevio.trueme.service;

import bramevio.trueme.model.SwitchboardManager;

class IncomingCallNotifyTask implements Runnable {

    final ContactUpdateCallback contactCallback;

    IncomingCallNotifyTask(ContactUpdateCallback contactCallback) {
        this.contactCallback = contactCallback;
    }

    @Override
    public void run() {
        SwitchboardManager.getInstance(contactCallback.accountCallback.listener.service.getApplicationContext()).onNotifyIncomingCall(contactCallback.accountCallback.call, contactCallback.contact, contactCallback.accountCallback.autoDeleteLog);
    }
}
