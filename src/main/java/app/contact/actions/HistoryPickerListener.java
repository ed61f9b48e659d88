package app.contact.actions;

/**
 * Choices of the attachment pickers of a chat (HistoryPickerFragment, ImportPickerFragment).
 */
public interface HistoryPickerListener {
    void onPickGallery();

    void onPickDocument();

    void onPickCamera();

    void onPickX3Document();

    void onImportGallery();

    void onPickContact();

    void onTransferCredits();

    void onPickR2Ticket();
}
