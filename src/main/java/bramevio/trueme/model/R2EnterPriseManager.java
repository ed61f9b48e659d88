/*
 * Gives the app one shared helper that opens contact screens and can show a single message dialog
 * over the current activity. gotoRR2ContactActivity checks its inputs, then starts
 * RR2ContactActivity for other contacts or RR2HistoryActivity for the own contact, passing the
 * contact as Gson JSON. showDialog keeps at most one MessageDialogFragment in
 * mMessageDialogFragment and hides the previous one first. Every button or cancel event of the
 * shared listener dismisses it through hideDialog.
 */
package bramevio.trueme.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.contact.CurrentActivityTracker;
import app.util.DebugLog;

import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.RR2HistoryActivity;
import bramevio.trueme.ui.rr2.RR2ContactActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class R2EnterPriseManager {
    private static final String TAG = DebugLog.getTagPrefix() + "R2EnterPriseManager";

    private static R2EnterPriseManager sInstance;

    /**
     * Application context, so no Activity is held by the singleton.
     */
    private Context mContext;

    /**
     * The dialog now showing, or null when none is.
     */
    private MessageDialogFragment mMessageDialogFragment;

    // Dialog click event listener
    private MessageDialogFragment.DialogListener mHideDialogListener = new MessageDialogFragment.DialogListener()
    {
        @Override
        public void onCancelDialog(String dialogTag)
        {
            hideDialog();
        }

        @Override
        public void onCancelButton(String dialogTag)
        {
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag)
        {
            DebugLog.logDebug(TAG, "mHideDialogListener: onClickConfirmButton()");
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String input)
        {
            // The input text is ignored; this variant behaves like the plain confirm.
            onClickConfirmButton(dialogTag);
        }
    };

    private R2EnterPriseManager(Context context)
    {
        if (context == null)
        {
            DebugLog.logError(TAG, "R2EnterPriseManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        mContext = context.getApplicationContext();
    }

    /**
     * Builds a dialog with a description and no cancel button. Button labels come from resources.
     * Returns null when the helper has no context, and showDialog logs and ignores that.
     */
    private MessageDialogFragment getDialogFragment(String message)
    {
        DebugLog.logDebug(TAG, "getDialogFragment()");

        Context context = ApplicationContextHelper.getInstance().getContext();

        if (context == null)
        {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(mHideDialogListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("dialog_tag", "");

        bundle.putString("title_text", "Twitter Verify");
        bundle.putString("description_text", message);

        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(bundle);
        return messageDialogFragment;
    }

    /**
     * On first use this falls back to the helper's application context to create the instance.
     */
    public static R2EnterPriseManager getInstance()
    {
        if (sInstance == null)
        {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }
        else
        {
            return sInstance;
        }
    }

    private void hideDialog()
    {
        DebugLog.logDebug(TAG, "hideDialog()");
        // With no dialog this does nothing. Clearing the field lets the next showDialog skip the
        // hide step.
        if (mMessageDialogFragment != null)
        {
            mMessageDialogFragment.dismissAllowingStateLoss();
            mMessageDialogFragment = null;
        }
    }

    private void showDialog(MessageDialogFragment dialogFragment)
    {
        DebugLog.logDebug(TAG, "showDialog()");

        if (dialogFragment == null)
        {
            DebugLog.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (mMessageDialogFragment != null)
        {
            hideDialog();
        }
        // The tracked top activity is cast to FragmentActivity to get its fragment manager.
        Activity activity = CurrentActivityTracker.getInstance().getActivity();
        mMessageDialogFragment = dialogFragment;
        mMessageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    // Opens the contact page, or the history page for the own contact.
    public void gotoRR2ContactActivity(ContactShortcut contactShortcut, Activity topActivity)
    {

        // A null contact, or a missing or finishing activity, returns without starting anything.
        if (contactShortcut == null)
        {
            return;
        }

        if (topActivity == null || topActivity.isFinishing())
        {
            return;
        }

        if (!contactShortcut.isSelfContact())
        {
            Intent contactIntent = new Intent(topActivity, RR2ContactActivity.class);
            // Only the contact intent adds FLAG_ACTIVITY_NEW_TASK; the history intent does not.
            contactIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contactIntent.putExtra("bearer_token", "");
            contactIntent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
            contactIntent.putExtra("extra_contact_action", 8);
            topActivity.startActivity(contactIntent);
        }
        else
        {
            Intent contactIntent = new Intent(topActivity, RR2HistoryActivity.class);
            contactIntent.putExtra("R2DropHistoryActivity.Mode", 1);
            // The history screen gets the contact's uid as its target, plus the whole contact as
            // JSON.
            contactIntent.putExtra("RR2HistoryActivity.TargetID", contactShortcut.getUid());
            contactIntent.putExtra("RR2HistoryActivity.R2DropContact", new Gson().toJson(contactShortcut));
            topActivity.startActivity(contactIntent);
        }
    }

    public static R2EnterPriseManager getInstance(Context context)
    {
        if (sInstance == null)
        {
            synchronized (R2EnterPriseManager.class)
            {
                sInstance = new R2EnterPriseManager(context);
            }
        }
        return sInstance;
    }
}
