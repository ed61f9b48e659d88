/*
 * UI notifications: refreshes of the contact list, call history and web portal, calling-state
 * changes as an int, add-account approval failure, and a request to send a secure file to a
 * contact.
 */
package bramevio.trueme.model.listeners;

import bramevio.trueme.model.models.ContactShortcut;

public interface OnSwitchboardListener {
    void onNotifyUpdateContactList();
    void onCallingStateChanged(int state);
    void onNotifyAddAccountApproveFail();
    void onNotifyUpdateCallHistoryList();
    void onNotifyWebPortal();
    void onSendSecureFile(ContactShortcut contactShortcut);
}
