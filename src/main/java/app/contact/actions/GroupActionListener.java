package app.contact.actions;

/**
 * Choices of the group menu of a chat (HistoryGroupMenuFragment).
 */
public interface GroupActionListener {
    void onEditGroupName();

    void onEditGroupMembers();
}
