/*
 * Lets a user recover an account token by entering two pins. Each edit copies the pin into
 * VipManager and enables the verify button only while both trimmed pins are non-empty. Verify
 * checks the network, the pins and a one-request gate, then calls RubyCloudApi. On success it
 * stores the returned VIP accounts and hands the token back to the host activity as its result. On
 * failure it shows a dialog whose buttons reopen the gate for another try. A switchboard listener
 * is registered in onCreate and removed in onDestroy.
 */
package app.keydevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import bramevio.trueme.cloud.ruby.model.RecoverUserTokenByPinsResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.VipManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

public class FreeInviteRecoveryFragment extends BaseFragment  implements OnSwitchboardListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {
    private static final String logTag = DebugLog.getTagPrefix() + "FreeInviteRecoverySignUpFragment";

    private EditText pin1Input, pin2Input;
    private Button verifyButton;

    /**
     * True means a new recovery request may start; false means one is outstanding. The flag is
     * reset to true on success, by the failure dialog's buttons and on each onViewCreated.
     */
    private boolean requestInProgress = true;

    private void hideKeyboard()
    {
        Context context = ApplicationContextHelper.getInstance().getContext();

        if (!TextUtils.isEmpty(pin1Input.getText().toString())  && !TextUtils.isEmpty(pin1Input.getText().toString()) ) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(pin1Input.getWindowToken(), 0);
            inputMethodManager.hideSoftInputFromWindow(pin2Input.getWindowToken(), 0);
        }
    }

    private void submitRecovery()
    {
        String pin1 = pin1Input.getText().toString().trim();
        String pin2 = pin2Input.getText().toString().trim();
       // Only the network check gives feedback; empty pins or a request already outstanding return
       // without any message.
       if (! WalletUtils.isNetworkAvailable(getContext())) {
            showToastFromResource(R.string.toast_message_check_network_error);
            return;
        }
        else if (TextUtils.isEmpty(pin1) ) {
            return;
        }
        else if (TextUtils.isEmpty(pin2) ) {
            return;
        }
        else if (!requestInProgress) {
            return;
        }

        // Closed before the call, so repeated taps do nothing until a result or dialog reopens the
        // gate.
        requestInProgress  = false;

        String[] pins = new String[] {pin1, pin2};
        RubyCloudApi.getInstance().recoverUserTokenByPins(pins, new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object response) {
                        DebugLog.logDebug(logTag, "recoverUserTokenByPins: onSucceeded()");
                        // The response carries the user token, so its content is not logged
                        DebugLog.logDebugIfEnabled(logTag, "recoverUserTokenByPins: response received");

                        // Reopened before the activity check, so the gate is open even when the
                        // fragment has already been detached.
                        requestInProgress = true;

                        Activity activity = getActivity();
                        if (null != activity) {
                            // The result handling sets the activity result and finishes it, so it
                            // is posted to the main thread whichever thread delivers the callback.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RecoverUserTokenByPinsResponse data = (RecoverUserTokenByPinsResponse) response;
                                    // Accounts are copied only when the array exists and its first
                                    // two entries are both non-empty; otherwise VipManager keeps
                                    // its earlier values.
                                    if (data.vip_accounts != null && !TextUtils.isEmpty(data.vip_accounts[0]) && !TextUtils.isEmpty(data.vip_accounts[1])) {
                                        VipManager.getInstance().oobe_vip_account_1 = data.vip_accounts[0];
                                        VipManager.getInstance().oobe_vip_account_2 = data.vip_accounts[1];
                                    }

                                    VipManager.getInstance().oobe_vip_recover_pin = true;

                                    SharedPrefManager.getInstance().saveVipAccount1("");
                                    SharedPrefManager.getInstance().saveVipAccount2("");
                                    FabricEvents.oobeRecoverSuccessEvent();

                                    // The caller receives data.account under the "token_value"
                                    // extra together with RESULT_OK.
                                    Intent intent = new Intent();
                                    intent.putExtra("token_value",data.account);
                                    activity.setResult(Activity.RESULT_OK, intent);
                                    activity.finish();
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logDebug(logTag, "recoverUserTokenByPins: onFailed()");
                        // The gate stays closed here and is reopened only when the user confirms
                        // or cancels the dialog. The error code for the text is taken from
                        // restfulError.
                        showDialogFragment(buildRecoverFailDialog(restfulError, ""));
                    }
                });
    }

    /**
     * Applies the same trimmed non-empty rule as submitRecovery, so an enabled button means both
     * pins pass that check; the network and gate checks still apply.
     */
    private void updateVerifyButton()
    {
        String pin1 = pin1Input.getText().toString().trim();
        String pin2 = pin2Input.getText().toString().trim();

        if (TextUtils.isEmpty(pin1) || TextUtils.isEmpty(pin2)) {
            verifyButton.setEnabled(false);
        }
        else {
            verifyButton.setEnabled(true);
        }
    }

    /**
     * The description is chosen in three steps. The base text comes from the error's code. For the
     * pin-invalid code, it is replaced by per-pin lines parsed from the error message. If it is
     * still empty, a generic text formatted with the error code is used.
     */
    private MessageDialogFragment buildRecoverFailDialog(RestfulError restfulError, String serverErrorCode)
    {
        DebugLog.logDebug(logTag, "getRecoverUserTokenByPinsFailDialog()");

        Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        // onClickConfirmButton matches this tag to reopen the request gate.
        args.putString("dialog_tag", "getCreateUserTokenByInvitationFailDialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        String confirmButtonText = context.getString(R.string.ok);
        String cancelButtonText = context.getString(R.string.cancel);

        args.putString("confirm_button_text", confirmButtonText);
        args.putString("cancel_button_text", cancelButtonText);

        String errorCode = serverErrorCode;
        String description = "";
        if (restfulError != null) {
            int errorId = restfulError.getErrorCode();
            description = RestfulError.getVipInviteErrMsg(errorId);
            errorCode = String.valueOf(restfulError.getErrorCode());

            // 13420: the error message holds a JSON description of which pin failed
            if (restfulError.getErrorCode() == RestfulError.RECOVER_ACCOUNT_BY_PIN_CODES_FAIL_BY_PIN_INVALID) {
                Gson gson = new Gson();
                // If parsing yields null or no vipPairError, the description from
                // getVipInviteErrMsg is kept.
                RestfulError.VipError error = gson.fromJson(restfulError.getMessage(), RestfulError.VipError.class);
                if (error != null && error.vipPairError != null) {
                    String pin1Message = "";
                    // Each later check overwrites the earlier one, so NotFound wins over Invalid,
                    // which wins over Expired. For example, vip1Expired plus vip1NotFound shows
                    // the invalid text, which NotFound and Invalid share.
                    if (error.vipPairError.vip1Expired)
                        pin1Message = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin1_code_expired);

                    if (error.vipPairError.vip1Invalid)
                        pin1Message = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin1_code_invalid);

                    if (error.vipPairError.vip1NotFound)
                        pin1Message = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin1_code_invalid);

                    String pin2Message = "";
                    if (error.vipPairError.vip2Expired)
                        pin2Message = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_expired);

                    if (error.vipPairError.vip2Invalid)
                        pin2Message = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_invalid);

                    if (error.vipPairError.vip2NotFound)
                        pin2Message = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_invalid);

                    // One line per pin; a pin with no flag set contributes a blank line.
                    description = pin1Message + "\n" + pin2Message;
                }
            }
        }

        // Used when no specific text was found; for example, an error code of 500 is inserted as
        // "500" into the generic message.
        if (TextUtils.isEmpty(description))
            description = context.getString(R.string.dialog_message_register_user_token_by_invitation_pin_code_fail, errorCode);

        args.putString("title_text", context.getString(R.string.dialog_title_register_user_token_by_invitation_pin_code_fail));
        args.putString("description_text", description);

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelButton()");
        // Cancelling the dialog also reopens the gate so the pins can be resubmitted.
        requestInProgress  = true;
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // The plain confirm path carries no entered text, so it forwards null.
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String text) {
        DebugLog.logDebug(logTag, "onClickConfirmButton()");

        switch (dialogTag)
        {
            case "input_check_dialog":
            case "getCreateUserTokenByInvitationFailDialog":
                // Confirming the failure dialog reopens the gate so the user can edit the pins and
                // retry.
                requestInProgress  = true;
                hideDialog();
                break;
            case "back_key_dialog":
                hideDialog();
                // Confirming the back-key dialog closes the host activity as well as the dialog.
                finishHostActivity();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");

        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistration in onDestroy; both use getActivity() to
        // reach the manager.
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logInfo(logTag,"onCreateView()");
        return inflater.inflate(R.layout.freemium_signup_fragment_invite_recovery, container, false);
    }

    @Override
    public void onDestroy()
    {
        DebugLog.logDebug(logTag, "onDestroy()");

        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logInfo(logTag,"onViewCreated()");
        super.onDestroyView();
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Once both pins are filled, NEXT hides the keyboard and consumes the action; otherwise
        // returning false lets the system move focus as usual.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (!TextUtils.isEmpty(pin1Input.getText().toString()) && !TextUtils.isEmpty(pin2Input.getText().toString()) ) {
                hideKeyboard();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        DebugLog.logInfo(logTag,"onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(logTag,"onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(logTag,"onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // A freshly created view starts with the gate open, whatever happened to a previous view.
        requestInProgress  = true;
        pin1Input = (EditText)view.findViewById(R.id.vip_invite_code);
        // The text is restored before the watcher is attached, so restoring does not trigger it.
        // Later edits write back to VipManager, which lets the pins survive view recreation.
        pin1Input.setText(VipManager.getInstance().oobe_vip_pin_1);
        pin1Input.setOnEditorActionListener(this);
        pin1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                VipManager.oobe_vip_pin_1 = s.toString();
                updateVerifyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pin2Input = (EditText)view.findViewById(R.id.vip_invite_code2);
        pin2Input.setText(VipManager.getInstance().oobe_vip_pin_2);
        pin2Input.setOnEditorActionListener(this);
        pin2Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                VipManager.oobe_vip_pin_2 = s.toString();
                updateVerifyButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        verifyButton = (Button) view.findViewById(R.id.button_verify);
        verifyButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        // Starts disabled; the updateVerifyButton call at the end then recomputes the state from
        // any restored pins.
        verifyButton.setEnabled(false);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRecovery();
            }
        });

        updateVerifyButton();
    }
}
