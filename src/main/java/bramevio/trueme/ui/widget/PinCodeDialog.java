package bramevio.trueme.ui.widget;

/**
 * PIN code dialog: its callers use only its listener, whose callbacks are those of the message
 * dialog (confirm, with or without the entered PIN, cancel, and dismiss).
 */
public class PinCodeDialog {
    public interface DialogListener {
        void onClickConfirmButton(String dialogTag);

        void onClickConfirmButton(String dialogTag, String pinCode);

        void onCancelButton(String dialogTag);

        void onCancelDialog(String dialogTag);
    }
}
