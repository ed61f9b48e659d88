package actions;

import app.contact.actions.HistoryPickerListener;

/**
 * The attachment picker of a chat with a web user (R2DropHistoryActivity). It is shown through
 * SwitchboardManager.showR2DropHistoryPickerDialog like the other chat pickers, and adds the
 * emoticon and GIF choices; that chat offers no X3 documents and no tickets.
 */
public interface OnHistoryPickerListener extends HistoryPickerListener {
    void onEmoticonClick();

    void onGiphyClick();

    @Override
    default void onPickX3Document() {
    }

    @Override
    default void onPickR2Ticket() {
    }
}
