package actions;

import app.contact.actions.HistoryPickerListener;

/**
 * The attachment picker shown through SwitchboardManager.showR2DropHistoryPickerDialog (chats with
 * a web user and the bulletin channel). Those chats offer no X3 documents and no tickets; the
 * emoticon and GIF choices are optional.
 */
public interface OnHistoryPickerListener extends HistoryPickerListener {
    default void onEmoticonClick() {
    }

    default void onGiphyClick() {
    }

    @Override
    default void onPickX3Document() {
    }

    @Override
    default void onPickR2Ticket() {
    }
}
