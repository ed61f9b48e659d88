/*
 * Runs a two-step PIN entry screen inside a fragment: the user types a four-character code, then
 * types it again to confirm. Typing the fourth character turns on the action button and clicks it
 * at once, so onPinCodeEntered runs with no tap needed. The first entry is held in passcode and
 * the second is compared with it. A match goes to savePinCode, whose branch depends on pinMode
 * from the arguments: save the PIN on the device, send a portal password to the cloud, or delete
 * the account. A mismatch goes to resetInputState, which clears the input and shows a failure
 * dialog.
 */
package app.account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.DeleteR2AccountResp;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class SetPinCodeFragment
        extends BaseFragment
        implements TextWatcher,
                   View.OnClickListener,
                   TextView.OnEditorActionListener,
                   MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "SetPingCodeFragment";

    private TextView titleView;

    private EditText passcodeInput;

    private Button actionButton;

    /**
     * First of the two entries; an empty string means the screen is waiting for the first entry,
     * and it is set back to empty after every second entry.
     */
    private String passcode = "";

    /**
     * Chooses the save branch and the titles. It stays empty if the fragment has no arguments, and
     * then no case in onPinCodeEntered, resetInputState or savePinCode matches.
     */
    private String pinMode = "";

    /**
     * Value the confirmed entry must equal, ignoring case, before account deletion starts; if it
     * is empty the delete branch only resets the input.
     */
    private String deleteAccountPinMode = "";

    private PinCodeManager pinCodeManager;

    private InputMethodManager inputMethodManager;

    /**
     * Created lazily and cached, so the delete callbacks can dismiss the same dialog they did not
     * create.
     */
    private ProgressDialog deleteAccountProgressDialog;

    @Override
    public void onClickConfirmButton(String tag) {
        // The single-argument form forwards with a null value.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String value) {

        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);

        // Only the set-pin failure tag hides the dialog; any other tag, the network error dialog's
        // included, matches no case and is ignored.
        switch (tag) {

            case "set_pin_failed_dialog": {
                hideDialog();
                break;
            }

        }
    }

    @Override
    public void onCancelButton(String tag) {

        DebugLog.logDebug(TAG, "onCancelButton()");

        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {

        DebugLog.logDebug(TAG, "onCancelDialog()");

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Used only by the local PIN save in savePinCode.
        pinCodeManager = PinCodeManager.getInstance(getContext());
    }

    @Override
    public void onStart() {

        DebugLog.logDebug(TAG, "onStart()");

        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentLayout = inflater.inflate(R.layout.fragment_set_pincode, container, false);

        titleView = (TextView) fragmentLayout.findViewById(R.id.title);

        passcodeInput = (EditText) fragmentLayout.findViewById(R.id.passcode);
        passcodeInput.addTextChangedListener(this);
        passcodeInput.setOnEditorActionListener(this);

        actionButton = (Button) fragmentLayout.findViewById(R.id.action);

        passcodeInput.requestFocus();

        // SHOW_FORCED opens the soft keyboard when the view is built; onPause hides it again.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        BaseBundle args = getArguments();
        if (args != null) {

            // -1 marks a missing title, and the layout's own title is then kept.
            int titleResId = args.getInt("title_res_id", -1);
            // Defaults apply only when an arguments bundle exists; with no bundle, pinMode and
            // deleteAccountPinMode keep their empty starting values.
            pinMode = args.getString("extra_set_pin_code_mode", "mode_set_pin_code");
            deleteAccountPinMode = args.getString("extra_mode_delete_account_pin_code_mode", "");

            if (titleResId != -1) titleView.setText(titleResId);
            actionButton.setText(R.string.button_next);
        }


        // The click listener goes on the same action view the field holds, so IME Done and
        // auto-clicks both end in onClick.
        View actionButton = fragmentLayout.findViewById(R.id.action);

        actionButton.setOnClickListener(this);

        return fragmentLayout;
    }

    @Override
    public void onViewCreated(View fragmentLayout, Bundle savedInstanceState) {

        super.onViewCreated(fragmentLayout, savedInstanceState);

    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {

        DebugLog.logDebug(TAG, "onPause()");

        // Hides the keyboard opened in onCreateView so it does not stay up over the next screen.
        inputMethodManager.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);

        super.onPause();
    }

    @Override
    public void onStop() {

        DebugLog.logDebug(TAG, "onStop()");

        super.onStop();
    }

    @Override
    public void onDestroyView() {

        DebugLog.logDebug(TAG, "onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        DebugLog.logDebug(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Do nothing.
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Each edit, including the programmatic clears in onPinCodeEntered and resetInputState,
        // rechecks the length and may submit the code.
        updateActionButtonState();
    }

    @Override
    public void onClick(View view) {

        // Only the action button is handled; it reads the current text and passes it on as one
        // entry.
        switch (view.getId()) {

            case R.id.action: {

                String pinCode = passcodeInput.getText().toString();
                onPinCodeEntered(pinCode);

                break;
            }

        }

    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        // Masking drops IME option flags so only the action code is compared with IME_ACTION_DONE.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {

            case EditorInfo.IME_ACTION_DONE: {

                DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_DONE");

                if (actionButton != null) {

                    if (actionButton.isEnabled()) {

                        DebugLog.logDebug(TAG, "ActionButton: performClick");
                        actionButton.performClick();
                    }
                    else {

                        DebugLog.logWarn(TAG, "ActionButton is disable ");
                    }
                }

                // Done is consumed even when the button is disabled, so the keyboard's default
                // Done handling does not run.
                return true;
            }

            default: {
                break;
            }
        }

        // Other actions return false and the editor handles them as usual.
        return false;
    }

    private void updateActionButtonState() {

        String pinCode = passcodeInput.getText().toString();

        boolean enable = false;
        // Both bounds are 4, so only a length of exactly four enables the button; for example
        // "123" stays disabled and "1234" is enabled.
        if (pinCode.length() >= 4 && pinCode.length() <= 4) {
            enable = true;
        }

        actionButton.setEnabled(enable);

        if (enable) {

            // Submits on the fourth character with no tap. Because the button is enabled first, a
            // later Done press can also click it.
            actionButton.performClick();
        }
    }

    private void onPinCodeEntered(String pinCode) {

        DebugLog.logDebug(TAG, "updateUI()");
        DebugLog.logDebug(TAG, "mPasscode length: " + passcode.length());
        DebugLog.logDebug(TAG, "pinCode length: " + pinCode.length());

        // An empty passcode marks the first entry. For example "1234" is stored here, and a second
        // "1234" then reaches savePinCode while "4321" reaches resetInputState.
        if (passcode.length() == 0) {

            // First time
            passcode = pinCode;

            // Only the title changes here; the delete-account mode shares the password confirm
            // title with the portal mode.
            switch (pinMode) {

                case "mode_set_pin_code": {

                    titleView.setText(R.string.pin_code_confirm_title);
                    break;

                }

                case "mode_set_r2_portal_pincode": {

                    titleView.setText(R.string.password_confirm_title);
                    break;
                }

                case "mode_delete_account_pin_code": {

                    titleView.setText(R.string.password_confirm_title);
                    break;
                }

            }

            actionButton.setText(R.string.button_confirm);
            // Disabling before the clear keeps the button off until four new characters arrive.
            actionButton.setEnabled(false);

            // Clearing fires afterTextChanged with length 0, which keeps the button disabled.
            passcodeInput.setText("");
        }
        else {

            // Second time
            if (passcode.equals(pinCode)) {

                // savePinCode reads the passcode field, so it must run before the field is cleared
                // below.
                savePinCode();
            }
            else {

                resetInputState();
            }

            // Cleared after either outcome so the next entry counts as a first entry again.
            passcode = "";
        }
    }

    /**
     * Has no cancel button; its confirm tag is not handled in onClickConfirmButton.
     */
    private MessageDialogFragment createNetworkErrorDialog(Context context) {

        DebugLog.logDebug(TAG, "getNetworkErrorDialogFragment()");

        MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "network_error_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", getString(R.string.r2_portal_password_title));
        args.putString("description_text", context.getString(R.string.toast_message_check_network_error));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Its tag is the one onClickConfirmButton answers by hiding the dialog.
     */
    private MessageDialogFragment createSetPinFailedDialog(Context context) {

        DebugLog.logDebug(TAG, "getSetPinFailedDialogFragment()");

        MessageDialogFragment dialog = new MessageDialogFragment();

        dialog.setListener(this);

        Bundle args = new Bundle();

        args.putString("dialog_tag", "set_pin_failed_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", getString(R.string.pin_code));
        args.putString("description_text", context.getString(R.string.toast_pin_code_setting_failed));
        args.putString("confirm_button_text", context.getString(R.string.ok));

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Puts the screen back to first-entry state and shows the failure dialog. In the
     * delete-account mode no title case matches, so the confirm title stays shown.
     */
    private void resetInputState() {

        DebugLog.logDebug(TAG, "resetStateForEditText()");

        actionButton.setText(R.string.button_next);
        passcode = "";

        actionButton.setEnabled(false);
        passcodeInput.setText("");

        switch (pinMode) {

            case "mode_set_pin_code": {

                titleView.setText(R.string.pin_code_input_title);
                break;

            }

            case "mode_set_r2_portal_pincode": {

                titleView.setText(R.string.r2_portal_password_title);
                break;
            }

        }

        // The keyboard is hidden before the dialog appears over the screen.
        inputMethodManager.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);

        showDialogFragment(createSetPinFailedDialog(getContext()));
    }

    private void savePinCode() {

        DebugLog.logDebug(TAG, "savePincode()");

        // The network check applies only to the portal mode. When it fails, both the set-pin
        // failure dialog from resetInputState and the network error dialog are shown.
        if (pinMode.equals("mode_set_r2_portal_pincode")) {

            if (WalletUtils.isNetworkAvailable(getContext()) == false) {

                resetInputState();

                showDialogFragment(createNetworkErrorDialog(getContext()));
                return;
            }
        }

        // Captured before the cloud call so the callbacks can finish the same activity; the null
        // checks cover a fragment with no host.
        final Activity hostActivity = getActivity();

        switch (pinMode) {

            case "mode_set_pin_code": {

                // The local save is synchronous: the toast, FabricEvents.pincodeEnableEvent and
                // finishing the activity follow right away.
                pinCodeManager.savePinCode(passcode);
                showToastFromResource(R.string.toast_pin_code_setting_success);

                FabricEvents.pincodeEnableEvent();


                if (hostActivity != null) {

                    hostActivity.finish();
                }
                break;

            }

            case "mode_set_r2_portal_pincode": {

                SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(getContext());
                // The uid comes from the stored sign-up contact and is sent with the new password.
                String uid = sharedPrefManager.loadSignUpContact().getUid();

                RubyCloudManager rubyCloudManager = RubyCloudManager.getInstance(getContext());
                // The activity closes on success and on failure; only the toast text differs.
                rubyCloudManager.setR2PortalPassword(uid, passcode, new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {

                        showToastFromResource(R.string.toast_r2_portal_password_setting_success);

                        if (hostActivity != null) {

                            hostActivity.finish();
                        }

                    }

                    @Override
                    public void onFailed(RestfulError error) {

                        showToastFromResource(R.string.toast_r2_portal_password_setting_failed);

                        if (hostActivity != null) {

                            hostActivity.finish();
                        }
                    }
                });
                break;
            }

            case "mode_delete_account_pin_code": {
                // Blocks an empty entry or an empty expected value from starting deletion.
                if (TextUtils.isEmpty(passcode) || TextUtils.isEmpty(deleteAccountPinMode)) {

                    resetInputState();

                    return;
                }
                // The comparison ignores case, so an expected "abcd" accepts a confirmed "ABCD".
                // Any other entry resets the input and shows the failure dialog.
                if (deleteAccountPinMode.equalsIgnoreCase(passcode)) {
                    // The dialog cannot be cancelled, so it stays up until one of the callbacks
                    // dismisses it.
                    ProgressDialog progressDialog = createDeleteAccountProgressDialog(getContext());
                    progressDialog.show();
                    // Sends the confirmed passcode as the delete request.
                    RubyCloudApi.getInstance().processDeleteR9UserTokenAccount(passcode, new Callback.DefaultCallback<DeleteR2AccountResp>() {
                        @Override
                        public void onSucceeded(DeleteR2AccountResp deleteR9AccountResp) {

                            DebugLog.logInfo(TAG, "processDeleteR9UserTokenAccount: onSucceeded()");
                            DebugLog.logDebugIfEnabled(TAG, "processDeleteR9UserTokenAccount: res = " +
                                    new Gson().toJson(deleteR9AccountResp));
                            if (deleteAccountProgressDialog != null && deleteAccountProgressDialog.isShowing()) {
                                deleteAccountProgressDialog.dismiss();
                            }
                            // The success and failure paths both dismiss the dialog and call
                            // terminateAndReOOBE; on failure the error is only logged.
                            CasperAgentManager.getInstance().terminateAndReOOBE(getActivity());
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logError(TAG, "processDeleteR9UserTokenAccount: onFailed()");
                            if (deleteAccountProgressDialog != null && deleteAccountProgressDialog.isShowing()) {
                                deleteAccountProgressDialog.dismiss();
                            }
                            CasperAgentManager.getInstance().terminateAndReOOBE(getActivity());

                            if (error != null) {
                                DebugLog.logError(TAG, "processDeleteR9UserTokenAccount, error= " + error.getMessage());
                            }
                        }
                    });
                } else {
                    resetInputState();
                }
                break;
            }

        }
    }

    /**
     * Builds the dialog only on the first call and returns the cached one after that. The context
     * argument supplies only the title and message strings, and the dialog itself is built with
     * the host activity.
     */
    public ProgressDialog createDeleteAccountProgressDialog(Context context) {
        if (deleteAccountProgressDialog == null) {
            deleteAccountProgressDialog = new ProgressDialog(getActivity());
            deleteAccountProgressDialog.setTitle(context.getString(R.string.dialog_title_delete_account));
            deleteAccountProgressDialog.setMessage(context.getString(R.string.dialog_message_delete_account));
            deleteAccountProgressDialog.setCancelable(false);
        }
        return deleteAccountProgressDialog;
    }
}
