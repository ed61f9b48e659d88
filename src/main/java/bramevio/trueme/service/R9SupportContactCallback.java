/*
 * Runs after the support contact has been stored. On success it derives a notification id from the
 * contact's email and asks RubyLogManager to add a received support log, passing
 * R9SupportLogCallback to show the notification once the log is posted.
 */
package bramevio.trueme.service;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;
import app.util.NotificationIdHelper;

class R9SupportContactCallback implements Callback.NormalCallback {

    final AutoAddR9SupportCallback listener;
    final ContactShortcut contact;

    R9SupportContactCallback(AutoAddR9SupportCallback listener, ContactShortcut contact) {
        this.listener = listener;
        this.contact = contact;
    }

    @Override
    public void onFail() {
        // Failure only logs; no log entry or notification follows.
        DebugLog.logWarn(VoipService.logTag, "autoAddR9SupportContact: addOrUpdateContact: onFail()");
    }

    @Override
    public void onSucceeded() {
        int notificationId = NotificationIdHelper.getNotificationId(contact.getEmail());
        RubyLogManager.getInstance(listener.service)
            .addReceiveR9SupportLog(listener.autoDeleteLog,
                "", "", contact, listener.contact, "",
                null, new R9SupportLogCallback(this, notificationId));
    }
}
