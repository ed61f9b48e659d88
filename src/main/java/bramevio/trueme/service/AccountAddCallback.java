/*
 * Continues an incoming call from a caller not found in the contact map. After the cloud account
 * add succeeds, the returned contact is inserted or updated through SwitchboardManager, and
 * ContactUpdateCallback then posts the notification. The listener, call and auto-delete-log flag
 * are held only so that later steps can reach them.
 */
package bramevio.trueme.service;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;

class AccountAddCallback implements OnRubyAccountCallback {

    final CallEventListener listener;
    final VoipCall call;
    final boolean autoDeleteLog;

    AccountAddCallback(CallEventListener listener, VoipCall call, boolean autoDeleteLog) {
        this.listener = listener;
        this.call = call;
        this.autoDeleteLog = autoDeleteLog;
    }

    @Override
    public void onFailed(RestfulError error) {
        // Failure and not-found only log, so the incoming call gets no notification on these
        // paths.
        DebugLog.logError(VoipService.logTag, "onCallIncoming: addRubyAccount: onFailed()");
    }

    @Override
    public void onNotFound() {
        DebugLog.logWarn(VoipService.logTag, "onCallIncoming: addRubyAccount: onNotFound()");
    }

    @Override
    public void onSucceeded(ContactShortcut newContact) {
        DebugLog.logInfo(VoipService.logTag, "onCallIncoming: addRubyAccount: onSucceeded()");
        if (newContact != null) {
            SwitchboardManager.getInstance().insertOrUpdate(newContact, new ContactUpdateCallback(this, newContact));
        }
    }
}
