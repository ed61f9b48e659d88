/*
 * Hosts PremiumFragment full-screen and asks for confirmation before leaving. onCreate inflates
 * the layout, copies the launching intent's extras into a fresh Bundle under the same keys, hands
 * it to the fragment as arguments and places the fragment in base_container. A click on the back
 * or title view builds a MessageDialogFragment through getSendFileDialogFragment. That dialog's
 * buttons report to the shared dialogListener field: confirming ends the activity with RESULT_OK,
 * and cancelling only hides the dialog.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.contact.CurrentActivityTracker;
import app.premium.exchange.PremiumFragment;
import util.AppLogger;

import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

public class PremiumActivity extends BasePinCodeActivity
        implements View.OnClickListener {
    private static final String LOG_TAG =
            AppLogger.getTagPrefix() + PremiumActivity.class.getSimpleName();

    @Override protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(LOG_TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.freemium_activity_layout);

        setSnackbarContainer(findViewById(R.id.base_container));

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment premiumFragment = new PremiumFragment();

        Intent intent = getIntent();
        // Without an intent the fragment is still shown, but it receives no arguments at all.
        if (intent != null) {
            Bundle args = new Bundle();
            String r2BoxContentData = intent.getStringExtra("PremiumActivity.R2BoxContent");
            String r2BoxShareContact = intent.getStringExtra("PremiumActivity.R2Box.Share.Contact");
            boolean r2Swap = intent.getBooleanExtra("PremiumActivity.R2Swap", false);
            boolean r2SwapExToB = intent.getBooleanExtra("PremiumActivity.R2Swap.TokenB", false);
            // The two flags are written only when true, so a false extra leaves the key absent; a
            // reader that defaults to false gets the same answer either way.
            if (r2Swap) {
                args.putBoolean("PremiumActivity.R2Swap", true);
            }
            if (r2SwapExToB) {
                args.putBoolean("PremiumActivity.R2Swap.TokenB", true);
            }
            // The strings are copied even when the extra was missing, in which case the stored
            // value is null.
            args.putString("PremiumActivity.R2Box.Share.Contact", r2BoxShareContact);
            args.putString("PremiumActivity.R2BoxContent", r2BoxContentData);
            premiumFragment.setArguments(args);
        }

        // replace() removes any fragment already in base_container, such as one restored after
        // recreation, before adding this new instance.
        fragmentManager.beginTransaction()
                .replace(R.id.base_container, premiumFragment)
                .commit();
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(LOG_TAG, "onResume()");

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            // Back and title share one path: both ask for confirmation instead of leaving
            // directly.
            case R.id.back:
            case R.id.title:
                MessageDialogFragment dialogFragment = getSendFileDialogFragment(this);
                showDialog(dialogFragment);
                break;
        }
    }

    /**
     * Shared by every dialog built in getSendFileDialogFragment. Confirm sets RESULT_OK and
     * finishes the activity. The cancel button only hides the dialog and leaves the user on the
     * page. A dismissal by other means only logs.
     */
    private MessageDialogFragment.DialogListener dialogListener = new MessageDialogFragment.DialogListener() {
        @Override public void onCancelButton(String dialogTag) {
            AppLogger.logDebug(LOG_TAG, "DeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override public void onCancelDialog(String dialogTag) {
            AppLogger.logDebug(LOG_TAG, "DeleteDialog: onCancelDialog()");
        }

        @Override public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(LOG_TAG, "DeleteDialog: onClickConfirmButton()");
            setResult(Activity.RESULT_OK);
            finish();
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String inputValue) {
            // The input-taking variant ignores inputValue and behaves exactly like a plain
            // confirm.
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Returns null when context is null, or when the activity reported by CurrentActivityTracker
     * is null or finishing. Otherwise it returns an unshown dialog whose title, message and button
     * labels are resolved from context at build time.
     */
    private MessageDialogFragment getSendFileDialogFragment(Context context) {
        AppLogger.logDebug(LOG_TAG, "getSendFileDialogFragment()");

        // safety check
        if (context == null) {
            AppLogger.logError(LOG_TAG, "context should not be");
            return null;
        }

        // The cast assumes the tracked activity is a FragmentActivity; any other Activity type
        // would throw ClassCastException here.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            AppLogger.logWarn(LOG_TAG, "activity is null or finishing");
            return null;
        }

        // build dialog fragment
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        // Button callbacks go to dialogListener, so its confirm path is what finishes this
        // activity.
        dialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_exit_r2_drop_creation_page));
        args.putString("description_text", context.getString(R.string.dialog_message_exit_r2_drop_creation_page));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
}
