package contactlist;

import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NFCEncryptMessage;

/**
 * One row of the contact list. The constructor used sets the row type that the list's binders
 * test: 0 section title, 1 contact, 2 recent message of a contact, 3 divider, 4 group,
 * 5 conference invitation.
 */
public class ContactListItem {
    private final int type;
    private String title;
    private ContactShortcut contact;
    private LogItem logItem;
    private GroupItem group;
    private NFCEncryptMessage nfcEncryptMessage;

    /** A divider row. */
    public ContactListItem() {
        this.type = 3;
    }

    /** A section title row. */
    public ContactListItem(String title) {
        this.type = 0;
        this.title = title;
    }

    /** A contact row. */
    public ContactListItem(ContactShortcut contact) {
        this.type = 1;
        this.contact = contact;
    }

    /** A recent-message row: the contact and its latest log. */
    public ContactListItem(ContactShortcut contact, LogItem logItem) {
        this.type = 2;
        this.contact = contact;
        this.logItem = logItem;
    }

    /** A group row. */
    public ContactListItem(GroupItem group) {
        this.type = 4;
        this.group = group;
    }

    /** A conference invitation row. */
    public ContactListItem(String title, NFCEncryptMessage nfcEncryptMessage) {
        this.type = 5;
        this.title = title;
        this.nfcEncryptMessage = nfcEncryptMessage;
    }

    public int getType() {
        return type;
    }

    public int getItemType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ContactShortcut getContact() {
        return contact;
    }

    public ContactShortcut getContactShortcut() {
        return contact;
    }

    public LogItem getLogItem() {
        return logItem;
    }

    public GroupItem getGroup() {
        return group;
    }

    public GroupItem getGroupItem() {
        return group;
    }

    public NFCEncryptMessage getNfcEncryptMessage() {
        return nfcEncryptMessage;
    }
}
