/*
 * Receives requests to sync all cloud contacts, along with incoming VoIP registration commands.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.model.models.VoipRubyRegistrationCommand;

public interface OnRubyCloudListener {

    void onSyncRubyCloudAllContacts();

    void onVoipRubyRegistrationCommandReceived(VoipRubyRegistrationCommand cmd);
}
