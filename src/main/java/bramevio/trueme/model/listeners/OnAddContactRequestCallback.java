/*
 * Callback that receives the ContactShortcut of a contact to invite.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.model.models.ContactShortcut;

public interface OnAddContactRequestCallback {
    void onInviteContact(ContactShortcut contactShortcut);
}
