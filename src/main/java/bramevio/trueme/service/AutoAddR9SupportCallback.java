/*
 * Handles the result of adding a support contact's account to the cloud. On success the returned
 * contact is inserted or updated through SwitchboardManager, and R9SupportContactCallback
 * continues by writing a received log and showing a notification. The original contact and the
 * JSON object are kept for later steps; R9SupportLogCallback deletes that object from the stored
 * push messages once the log is posted.
 */
package bramevio.trueme.service;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.DebugLog;

import org.json.JSONObject;

class AutoAddR9SupportCallback implements OnRubyAccountCallback {

    final VoipService service;
    final boolean autoDeleteLog;
    final ContactShortcut contact;
    final JSONObject object;

    AutoAddR9SupportCallback(VoipService service, boolean autoDeleteLog, ContactShortcut contact, JSONObject object) {
        this.service = service;
        this.autoDeleteLog = autoDeleteLog;
        this.contact = contact;
        this.object = object;
    }

    @Override
    public void onFailed(RestfulError error) {
        DebugLog.logError(VoipService.logTag, "autoAddR9SupportContact: addRubyAccount: onFailed()");
    }

    @Override
    public void onNotFound() {
        DebugLog.logWarn(VoipService.logTag, "autoAddR9SupportContact: addRubyAccount: onNotFound()");
    }

    @Override
    public void onSucceeded(ContactShortcut newContact) {
        DebugLog.logInfo(VoipService.logTag, "autoAddR9SupportContact: addRubyAccount: onSucceeded()");
        if (newContact != null) {
            SwitchboardManager.getInstance().insertOrUpdate(newContact, new R9SupportContactCallback(this, newContact));
        } else {
            // A null result stops the chain here, so no log or notification is created.
            DebugLog.logError(VoipService.logTag, "contact is null");
        }
    }
}
