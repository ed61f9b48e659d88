/*
 * Interface of four callbacks, each passed a ContactShortcut: call, edit, join-friend request and
 * secure message.
 */
package app.contact.actions;

import bramevio.trueme.model.models.ContactShortcut;

public interface ContactShortcutListener {
    void onCallContact(ContactShortcut shortcut);
    void onEditContact(ContactShortcut shortcut);
    void onRequestJoinFriend(ContactShortcut shortcut);
    void onSendSecureMessage(ContactShortcut shortcut);
}
