package app.progress;

/**
 * Holds the listener type that chat screens hand to LostFoundDialogPresenter: the callbacks of
 * LostFoundDialogFragment (cancel, confirm, pick).
 */
public class ContactChatDataLoader {
    public interface OnDataLoadedListener extends LostFoundDialogFragment.ActionListener {
    }
}
