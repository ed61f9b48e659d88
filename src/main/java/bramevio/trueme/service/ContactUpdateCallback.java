/*
 * Runs after a newly added caller's contact has been stored. On success it resets the listener's
 * session start time and posts IncomingCallNotifyTask, which shows the call with the stored
 * contact and the auto-delete-log flag. It reaches the listener, call and flag through the
 * AccountAddCallback it holds.
 */
package bramevio.trueme.service;

import android.os.Handler;
import android.os.Looper;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;

class ContactUpdateCallback implements Callback.NormalCallback {

    final AccountAddCallback accountCallback;
    final ContactShortcut contact;

    ContactUpdateCallback(AccountAddCallback accountCallback, ContactShortcut contact) {
        this.accountCallback = accountCallback;
        this.contact = contact;
    }

    @Override
    public void onFail() {
        // A failed store only logs, so the incoming call is not announced.
        DebugLog.logWarn(VoipService.logTag, "onCallIncoming: addOrUpdateContact: onFail()");
    }

    @Override
    public void onSucceeded() {
        DebugLog.logWarn(VoipService.logTag, "onCallIncoming: addOrUpdateContact: onSucceeded()");
        accountCallback.listener.sessionStartTime = 0;
        DebugLog.logInfoIfEnabled(VoipService.logTag, "onCallIncoming, " + accountCallback.call);
        DebugLog.logInfoFormat(VoipService.logTag, "Key is range = %b", accountCallback.listener.service.isKeyReady());
        new Handler(Looper.getMainLooper()).post(new IncomingCallNotifyTask(this));
    }
}
