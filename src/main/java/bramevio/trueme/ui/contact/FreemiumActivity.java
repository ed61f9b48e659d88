/*
 * Hosts FreeInvitesFragment in its base container, hides the soft keyboard on every touch, and
 * asks for confirmation before leaving through the on-screen back view. Confirming the exit dialog
 * sets RESULT_OK and finishes the activity; cancelling only hides the dialog.
 */
package bramevio.trueme.ui.contact;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import app.util.DebugLog;

import app.calllog.FreeInvitesFragment;
import app.contact.CurrentActivityTracker;

public class FreemiumActivity extends BasePinCodeActivity implements View.OnClickListener {

    private static final String logTag = DebugLog.getTagPrefix() + "FreemiumActivity";

    /**
     * One listener serves the exit dialog; both confirm overloads take the same path and ignore
     * the tag and the extra value.
     */
    private MessageDialogFragment.DialogListener deleteDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String dialogTag) {
            DebugLog.logDebug(logTag, "DeleteDialog: onCancelButton()");
            hideDialog();
        }
        @Override
        public void onCancelDialog(String dialogTag) {
            DebugLog.logDebug(logTag, "DeleteDialog: onCancelDialog()");
        }
        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(logTag, "DeleteDialog: onClickConfirmButton()");
            // The result is set before finish() so the calling activity receives RESULT_OK.
            setResult(RESULT_OK);
            finish();

            // The dialog is hidden after finish() is requested.
            hideDialog();
        }
        @Override
        public void onClickConfirmButton(String dialogTag, String other) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Returns null when context is null or the tracked current activity is missing or finishing.
     * The caller passes the result straight to showDialog.
     */
    private MessageDialogFragment createExitDialogFragment(Context context) {
        DebugLog.logDebug(logTag, "getSendFileDialogFragment()");

        if (context == null) {
            DebugLog.logError(logTag, "context should not be");
            return null;
        }

        // The tracked activity is cast to FragmentActivity; an activity of another type would make
        // this throw a ClassCastException.
        FragmentActivity fragmentActivity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (fragmentActivity == null || fragmentActivity.isFinishing()) {
            DebugLog.logWarn(logTag, "activity is null or finishing");
            return null;
        }

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(deleteDialogListener);
        Bundle bundle = new Bundle();
        // No dialog tag is set, since the listener above ignores the tag.
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_exit_r2_drop_creation_page));
        bundle.putString("description_text", context.getString(R.string.dialog_message_exit_r2_drop_creation_page));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(bundle);
        return messageDialogFragment;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Runs before every touch is dispatched: if any view has focus, the keyboard is hidden,
        // and the event is still passed on unchanged.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // May pass null when createExitDialogFragment finds no usable context or activity.
            showDialog(createExitDialogFragment(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freemium_activity_layout);
        // Snackbars for this screen are shown in the same container that holds the fragment.
        setSnackbarContainer(findViewById(R.id.base_container));

        FreeInvitesFragment freeInvitesFragment = new FreeInvitesFragment();
        new Bundle();
        // Uses replace, so any fragment already in base_container is removed and only this one
        // remains.
        getSupportFragmentManager().beginTransaction().replace(R.id.base_container, freeInvitesFragment).commit();
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(logTag, "onResume()");
        super.onResume();
    }
}
