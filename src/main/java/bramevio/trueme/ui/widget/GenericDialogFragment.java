package bramevio.trueme.ui.widget;

/**
 * The generic message dialog: the same dialog and arguments as MessageDialogFragment ("dialog_tag",
 * "title_text", "description_text", "support_cancel_button", "support_bns_button", ...), under the
 * name and listener types its callers use.
 */
public class GenericDialogFragment extends MessageDialogFragment {
    public interface DialogListener extends MessageDialogFragment.DialogListener {
    }

    public interface GenericDialogListener extends DialogListener {
    }
}
