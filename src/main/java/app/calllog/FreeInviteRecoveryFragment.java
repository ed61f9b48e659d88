/*
 * Lets the user choose one contact from the VIP invitation list and request a recovery PIN for
 * that contact. The picker button fetches the list from RubyCloudApi and opens
 * ContactPickerActivity with request code 1002. onActivityResult resolves the returned SIP account
 * to a contact, stores the account in selectedSipAccount, shows the username and enables the
 * generate button. The generate button sends invitationRecoveryPin for that account; on success it
 * clears the field and opens FreeRecoverPinFinishActivity with the response as JSON. canGenerate
 * blocks a second request while one is pending, and it stays false after a failure until the user
 * confirms or cancels the failure dialog.
 */
package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetVipInvitationList;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.contact.FreeRecoverPinFinishActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

/**
 * Implements the text and editor listener interfaces with empty or pass-through methods; the real
 * input path is the picker result, and dialog button taps come back through the DialogListener
 * methods, keyed by dialog tag.
 */
public class FreeInviteRecoveryFragment extends BaseFragment implements OnSwitchboardListener, TextWatcher, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {
    private static final String TAG = DebugLog.getTagPrefix() + "FreeInviteRecoveryFragment";
    private EditText contactInput;
    private TextInputLayout inputLayout;
    private Button pickerButton;
    Button generateButton;
    /**
     * True when no PIN request is pending. It is cleared just before a request is sent, set back
     * on success, and set back on failure only when the user confirms or cancels the failure
     * dialog.
     */
    private boolean canGenerate = true;

    /**
     * Empty until a contact is picked; while it is empty, tapping generate sends nothing and
     * canGenerate keeps its value.
     */
    private String selectedSipAccount = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Pairs with the unregister call in onDestroy, so the listener is registered for the
        // fragment's whole lifetime and not just while a view exists.
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreateView()");
        return inflater.inflate(R.layout.freemium_fragment_invite_recovery, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        // Reset for each new view, so a view rebuilt while a request was still pending does not
        // start out with generate blocked.
        canGenerate = true;

        contactInput = (EditText) view.findViewById(R.id.vip_recover_contact);
        inputLayout = (TextInputLayout) view.findViewById(R.id.vip_recover_input_layout);

        // The field is filled only from the picker result. With long-click off and an action mode
        // callback that refuses to start, its text can't be typed, selected or pasted.
        contactInput.setEnabled(false);
        contactInput.addTextChangedListener(this);
        contactInput.setOnEditorActionListener(this);
        contactInput.setLongClickable(false);
        contactInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false cancels the selection action mode, so no copy or paste toolbar
                // ever appears.
                return false;
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        pickerButton = (Button) view.findViewById(R.id.picker_button);
        pickerButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        pickerButton.setEnabled(true);
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network only a toast is shown, and no list request is made.
                if (!WalletUtils.isNetworkAvailable(FreeInviteRecoveryFragment.this.getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                // The list request runs asynchronously; success opens the picker, and failure
                // shows a dialog whose confirm button sets canGenerate back to true.
                RubyCloudApi.getInstance().getVipInvitationList(new Callback.DefaultCallback<GetVipInvitationList>() {
                    @Override
                    public void onSucceeded(GetVipInvitationList _body) {
                        handleVipInvitationList(_body);
                    }
                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logDebug(TAG, "getVipInvitationList: onFailed()");
                        // Passing an empty string means that when error is null the fallback
                        // message is formatted with an empty code.
                        showDialogFragment(showInviteListFailDialog(error, ""));
                    }

                    public void handleVipInvitationList(GetVipInvitationList _body) {
                        DebugLog.logDebug(TAG, "getVipInvitationList: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getVipInvitationList = " + new Gson().toJson(_body));
                        // The list may arrive after the fragment has detached; then the picker is
                        // not opened.
                        if (getActivity() == null) {
                            return;
                        }
                        String[] inviteList = _body.list;
                        Intent intent = new Intent(getContext(), ContactPickerActivity.class);
                        // The picker is started in single-selection freemium mode and is given the
                        // fetched invitation list as a string array.
                        intent.putExtra("extra_multi_mode", false);
                        intent.putExtra("extra_freemium_mode", true);
                        intent.putExtra("extra_freemium_list", inviteList);
                        // The request code 1002 must match the case in onActivityResult, or the
                        // picked contact is ignored.
                        startActivityForResult(intent, 1002);
                    }
                });
            }
        });

        generateButton = (Button) view.findViewById(R.id.button_generate);
        generateButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        // Stays disabled until onActivityResult accepts a picked contact, and it is disabled again
        // after a successful request.
        generateButton.setEnabled(false);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!WalletUtils.isNetworkAvailable(FreeInviteRecoveryFragment.this.getContext())) {
                    showToastFromResource(R.string.toast_message_check_network_error);
                    return;
                }
                // This is checked after the network check, so a tap while offline shows the toast
                // even when a request is already pending.
                if (!canGenerate) return;
                if (!TextUtils.isEmpty(selectedSipAccount)) {
                    FabricEvents.recoverGenerateEvent();
                    // Cleared before the call is sent, so further taps are ignored until the
                    // request ends.
                    canGenerate = false;
                    RubyCloudApi.getInstance().invitationRecoveryPin(selectedSipAccount, new Callback.DefaultCallback<InvitationRecoveryPinResponse>() {
                        @Override
                        public void onSucceeded(InvitationRecoveryPinResponse _body) {
                            handlePinResponse(_body);
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logDebug(TAG, "invitationRecoveryPin: onFailed()");
                            // canGenerate stays false here. It becomes true again through
                            // onClickConfirmButton (tag vip_pin_generate_fail_dialog) or through
                            // onCancelButton.
                            showDialogFragment(showGeneratePinFailDialog(error, ""));
                        }

                        public void handlePinResponse(InvitationRecoveryPinResponse _body) {
                            DebugLog.logDebug(TAG, "invitationRecoveryPin: onSucceeded()");
                            // The response carries the recovery PIN, so its content is not logged
                            DebugLog.logDebugIfEnabled(TAG, "invitationRecoveryPin received");
                            if (getActivity() != null) {
                                // The view changes and the activity start are posted to the UI
                                // thread. If the fragment has detached, they are skipped entirely.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        contactInput.setText("");
                                        generateButton.setEnabled(false);

                                        Intent intent = new Intent(getContext(), FreeRecoverPinFinishActivity.class);
                                        // The whole response is serialised with Gson under the key
                                        // "MelreZaPaymentFinishActivity.PIN". The finish activity
                                        // must read the same key and parse the same JSON shape.
                                        intent.putExtra("MelreZaPaymentFinishActivity.PIN", new Gson().toJson(_body));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                            }
                            // This runs whether or not an activity was attached. It can run before
                            // the posted Runnable, so generate becomes allowed again even when no
                            // screen was opened.
                            canGenerate = true;
                        }
                    });
                }
            }
        });
    }

    /**
     * These TextWatcher callbacks are empty; the field's text is only ever set in code.
     */
    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Only the picker request 1002 is handled. Other request codes, a non-OK result or null
        // data change nothing.
        switch (requestCode) {
            case 1002: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG, "onActivityResult: contact picked");

                    String sipAccount = data.getStringExtra("selected_sip_account");
                    // The returned account is looked up in SwitchboardManager's contact map. If no
                    // contact is found, the earlier selection and button state stay as they were.
                    ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(sipAccount);
                    if (contact == null) {
                        DebugLog.logInfo(TAG, "onActivityResult: contact is null");
                        return;
                    }
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The account, the displayed username and the enabled button are
                                // updated together in one UI-thread Runnable, so generate is only
                                // enabled once an account is stored.
                                selectedSipAccount = sipAccount;
                                contactInput.setText(contact.getUsername());
                                generateButton.setEnabled(true);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String response) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        // The three failure-dialog tags re-allow generating and close the dialog.
        // "back_key_dialog" closes the dialog and finishes the host activity. Any other tag is
        // ignored.
        switch (tag) {
            case "generate_pin_dialog":
            case "vip_pin_generate_fail_dialog":
            case "TAG_GET_VIP_LIST_FAIL_DIALOG":
                canGenerate = true;
                hideDialog();
                break;
            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelButton(String _dialogTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        canGenerate = true;
        hideDialog();
    }

    @Override
    public void onCancelDialog(String _dialogTag) {
        // Only logs, so canGenerate keeps its current value when a dialog is dismissed without a
        // button.
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onDestroyView() {
        DebugLog.logInfo(TAG, "onViewCreated()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        DebugLog.logInfo(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Returning false leaves the editor action to the default handling.
        return false;
    }

    /**
     * Builds the dialog without showing it; the caller passes it to showDialogFragment. The text
     * from getVipInviteErrMsg is used when it is non-empty. Otherwise the generic string is
     * formatted with the error code, so an unmapped code 42 gives the fallback text formatted with
     * "42".
     */
    private MessageDialogFragment showGeneratePinFailDialog(RestfulError error, String errObjeMessage) {
        DebugLog.logDebug(TAG, "getGenerateRecoveryPinCodeFailDialog()");
        // Uses the application context, so the strings still resolve if the fragment has detached
        // before the callback arrives.
        Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "vip_pin_generate_fail_dialog");
        args.putBoolean("support_description", true);
        // Only the confirm button is shown, so in practice this dialog reaches
        // onClickConfirmButton with its tag.
        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        String errMsg = "";
        if (error != null) {
            errMsg = RestfulError.getVipInviteErrMsg(error.getErrorCode());
            errObjeMessage = String.valueOf(error.getErrorCode());
        }
        String message = (TextUtils.isEmpty(errMsg)) ? context.getString(R.string.dialog_title_invitation_code_recovery_key_generate_pin_code_fail, errObjeMessage) : errMsg;
        args.putString("title_text", context.getString(R.string.dialog_title_invitation_code_recovery_key));
        args.putString("description_text", message);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Same construction as the PIN failure dialog, but with its own tag and fallback string.
     * Confirming it sets canGenerate back to true as well.
     */
    private MessageDialogFragment showInviteListFailDialog(RestfulError error, String errObjeMessage) {
        DebugLog.logDebug(TAG, "getInviteListFailDialog()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_GET_VIP_LIST_FAIL_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        String errMsg = "";
        if (error != null) {
            errMsg = RestfulError.getVipInviteErrMsg(error.getErrorCode());
            errObjeMessage = String.valueOf(error.getErrorCode());
        }
        // If the code has no mapped text, the select-account failure string is formatted with the
        // error code, or with "" when error is null.
        String message = (TextUtils.isEmpty(errMsg)) ? context.getString(R.string.dialog_title_invitation_code_recovery_key_select_account_fail, errObjeMessage) : errMsg;
        args.putString("title_text", context.getString(R.string.dialog_title_invitation_code_recovery_key));
        args.putString("description_text", message);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }
}
