package app.pager;

import androidx.fragment.app.DialogFragment;

/**
 * Common base of the app's picker and message dialogs.
 */
public class BaseDialogFragment extends DialogFragment {
}
