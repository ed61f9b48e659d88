/*
 * A screen where the user enters a number and asks the server for a promotion QR code. In V2
 * wallet mode the number is a quota, and otherwise it is a people count. onViewCreated sets up the
 * input and the button, and onTextChanged enables the button only for input that passes the
 * current mode's rule. A tap goes to GenerateClickListener, which ends in one of the dialogs built
 * here. Confirming the generate dialog calls createPromoteQRCodeV2, and the result either opens
 * FreeInviteQRCodeActivity or shows a failure dialog. The shared submitAllowed flag blocks a
 * second request until a dialog is answered or the request succeeds. The fragment registers with
 * SwitchboardManager in onCreate and unregisters in onDestroy.
 */
package app.calllog;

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

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.PromoteQRCode;
import bramevio.trueme.cloud.ruby.model.PromoteQrcodeV2Response;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.setup.FreeInviteQRCodeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import org.json.JSONObject;

public class FreeInviteCodeFragment extends BaseFragment implements OnSwitchboardListener
        , TextWatcher, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {

    private static final String logTag = DebugLog.getTagPrefix() + "FreeInviteCodeFragment";

    /**
     * Public and read by onClickConfirmButton; null until onViewCreated runs.
     */
    public EditText codeInput;
    private TextInputLayout inputLayout;
    private Button generateButton;

    /**
     * Package-private so GenerateClickListener can check it and clear it on each tap. It is set
     * back to true by the dialog confirm and cancel handlers and by a successful response.
     */
    boolean submitAllowed = true;
    /**
     * Set to true only after a successful response while the fragment still has an activity.
     */
    public boolean codeGenerated = false;

    //region Dialogs --
    final MessageDialogFragment buildExpiredDialog(Context context){
        DebugLog.logDebug(logTag, "getExpiredFragment()");
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        args.putString("title_text", context.getString(R.string.dialog_title_generate_marketing_qr_code_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_generate_marketing_qr_code_fail_by_accout_expired));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Builds the dialog whose confirm starts the server request. Its tag must match the
     * "generate_confirm_dialog" case.
     */
    final MessageDialogFragment buildGenerateConfirmDialog(Context context){
        DebugLog.logDebug(logTag, "getGenerateConfirmFragment()");
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "generate_confirm_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("title_text", context.getString(R.string.dialog_title_generate_marketing_qr_code_confirm));
        // The description comes from getVipStringOrDefault rather than from the passed context,
        // unlike the other texts.
        args.putString("description_text", WalletUtils.getVipStringOrDefault(R.string.dialog_message_generate_marketing_qr_code_confirm));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        dialog.setArguments(args);

        return dialog;
    }


    // create permission deny dialog
    final MessageDialogFragment buildPermDenyDialog(Context context){
        DebugLog.logDebug(logTag, "getPermDenyDialogFragment()");

        // Returns null without building a dialog when there is no context to read strings from.
        if (context == null){
            DebugLog.logError(logTag, "context should not be");
            return null;
        }

        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "perm_deny_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text", context.getString(R.string.grant_dangerous_permissions_storage));
        // The confirm button reads as settings because its handler opens the app settings after
        // closing the dialog.
        args.putString("confirm_button_text", context.getString(R.string.button_settings));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        dialog.setArguments(args);

        return dialog;
    }

    //==========================================================================
    //  This dialog is mainly used to show an error message.
    //==========================================================================
    private MessageDialogFragment buildVipCreateFailDialog(RestfulError error, String availableInviteNumber){
        DebugLog.logDebug(logTag, "getVipCreateKeyFailFragment()");

        // Takes its context from ApplicationContextHelper instead of the fragment, because it is
        // called from the request callback and does not need the fragment to be attached.
        Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "vip_create_fail_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        String desc = "";
        String number = "";

        if (error == null) {
            number = availableInviteNumber;
        }
        else
        {
            desc = RestfulError.getVipInviteErrMsg(error.getErrorCode());
            number = String.valueOf(error.getErrorCode());

            if (error.getErrorCode() == 13807)
            {
                FabricEvents.inviteGenerateUpperboundEvent();
                try {
                    String errorMessage = error.getMessage();

                    JSONObject jsonObject = new JSONObject(errorMessage);
                    // next_available_time is read as seconds and converted to milliseconds in long
                    // arithmetic, e.g. 1700000000 becomes 1700000000000. A missing key gives
                    // optInt's 0.
                    long timestamp = jsonObject.optInt("next_available_time") * 1000L;
                    desc = context.getString(R.string.dialog_message_generate_marketing_qr_code_fail_by_max_count, WalletUtils.formatDateTime(timestamp));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        // An empty description falls back to the generic message formatted with number. Example:
        // an error code with no mapped text shows the generic message with that code.
        desc = TextUtils.isEmpty(desc) ? context.getString(R.string.dialog_message_generate_marketing_qr_code_fail, number) : desc;

        args.putString("title_text", context.getString(R.string.dialog_title_generate_marketing_qr_code_fail));
        args.putString("description_text", desc);

        dialog.setArguments(args);

        return dialog;
    }

    //endregion

    //==========================================================================
    // Base Fragment life cycle
    //==========================================================================
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);

        // initialize switchboard
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(getActivity());
        // Must be paired with the unregister call in onDestroy so the manager does not keep this
        // fragment after it is destroyed.
        switchboardManager.registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        DebugLog.logInfo(logTag, "onCreateView()");

        // Both layouts must contain every view id that onViewCreated looks up.
        if (SharedPrefManager.getInstance().isV2WalletNotD2())
            return inflater.inflate(R.layout.v2_fragment_invite_code, container, false);
        else
            return inflater.inflate(R.layout.freemium_fragment_invite_code, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy()");

        // unregister as one of the listener on switchboard
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(getActivity());
        switchboardManager.unregisterOnSwitchboardListener(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logInfo(logTag, "onViewCreated()");
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        DebugLog.logInfo(logTag, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logInfo(logTag, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DebugLog.logInfo(logTag, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Reset on each new view so a recreated screen accepts a tap even if an earlier request
        // left the flag cleared.
        submitAllowed = true;

        TextView noSolveZaHint = (TextView)view.findViewById(R.id.no_free_coffee_hint);
        noSolveZaHint.setText(WalletUtils.getVipStringOrDefault(R.string.label_text_generate_marketing_qr_code_help_message));

        codeInput = (EditText) view.findViewById(R.id.vip_invite_code);
        inputLayout = (TextInputLayout) view.findViewById(R.id.invite_code_input_layout);
        codeInput.setEnabled(true);

        if (SharedPrefManager.getInstance().isV2WalletNotD2())
        {
            codeInput.setHint("300000");
        }

        codeInput.addTextChangedListener(this);
        codeInput.setOnEditorActionListener(this);

        // Turning off long-click and returning false from onCreateActionMode blocks the copy and
        // paste menu, so the number can only be typed.
        codeInput.setLongClickable(false);
        codeInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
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

        // Only outside V2 mode: the hint is cleared while the field has focus and restored when it
        // loses focus, so V2 keeps its formatted hint.
        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!SharedPrefManager.getInstance().isV2WalletNotD2())
                {
                    if (hasFocus) {
                        codeInput.setHint("");
                    }
                    else {
                        codeInput.setHint(getString(R.string.input_text_generate_marketing_qr_code_number_of_people_placeholder));
                    }
                }
            }
        });
        generateButton = (Button) view.findViewById(R.id.generate_button);
        generateButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        // Starts disabled; outside V2 mode only onTextChanged enables it, once the input is valid.
        generateButton.setEnabled(false);

        // In V2 mode the button starts enabled because an empty field is sent as the minimum quota
        // of 300000. A stored tree node with a level above 2 locks the field, so only that minimum
        // can be sent.
        if (SharedPrefManager.getInstance().isV2WalletNotD2())
        {
            codeInput.setHint(WalletUtils.addThousandsSeparators("300000"));
            generateButton.setEnabled(true);

            TextView textView = view.findViewById(R.id.hint_1);
            textView.setText(getString(R.string.label_text_v2_invites_quota));

            // The node is stored as JSON in SharedPrefManager; Gson yields null when nothing is
            // stored, and the lock is then skipped.
            V2TreeNodeItem myV2Node = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
            if ( (null != myV2Node) && (myV2Node.level > 2) )
            {
                codeInput.setEnabled(false);
            }
        }
        else
        {
            codeInput.setHint(getString(R.string.input_text_generate_marketing_qr_code_number_of_people_placeholder));
        }

        // The tap logic lives in GenerateClickListener, which shares submitAllowed and the dialog
        // builders with this fragment.
        generateButton.setOnClickListener(new GenerateClickListener(this));
    }

    @Override
    public void afterTextChanged(Editable s)
    {

    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Commas are stripped so the thousands-formatted V2 input can be parsed. Integer.valueOf
        // requires what remains to be a decimal int.
        String input = codeInput.getText().toString().trim().replace(",","");
        if (SharedPrefManager.getInstance().isV2WalletNotD2())
        {
            if (!TextUtils.isEmpty(input))
            {
                V2TreeNodeItem myTreeNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                if (null != myTreeNode)
                {
                    // V2 rule: enabled only for values from 300000 up to the remaining quota,
                    // quota minus quotaUsed. Example: quota 1000000 with 400000 used leaves
                    // 600000, so 500000 enables the button while 200000 or 700000 disables it.
                    if (Integer.valueOf(input) > 0 &&
                            Integer.valueOf(input) >= 300000 &&
                            Integer.valueOf(input) <= (myTreeNode.getQuota() - myTreeNode.getQuotaUsed()))
                    {
                        generateButton.setEnabled(true);
                    }
                    else
                    {
                        generateButton.setEnabled(false);
                    }
                }
                else
                {
                    // Without a stored tree node there is no remaining quota to check against, so
                    // any typed value keeps the button disabled.
                    generateButton.setEnabled(false);
                }
            }
            else
            {
                // An empty V2 field is allowed because the confirm handler raises the quota to
                // 300000.
                generateButton.setEnabled(true);
            }
        }
        else
        {
            if (!TextUtils.isEmpty(input))
            {
                // Outside V2 mode only a single digit from 1 to 9 passes. Example: "5" enables the
                // button, while "0" and "12" disable it.
                if (Integer.valueOf(input) > 0 && input.length() < 2)
                    generateButton.setEnabled(true);
                else
                    generateButton.setEnabled(false);
            }
            else
            {
                generateButton.setEnabled(false);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
            // Returning false leaves the keyboard action to the default handling.
            return false;
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String data) {
        DebugLog.logDebug(logTag, "onClickConfirmButton()");

        // Defaults sent to the server unless a branch below changes them: one person and a quota
        // of 0.
        int peopleCount = 1;
        int quota = 0;
        // Switches on the dialog_tag strings set by the builders above; back_key_dialog closes the
        // dialog and finishes the host activity.
        switch (dialogTag) {
            case "TAG_EXPIRED_DIALOG":
                submitAllowed = true;
                hideDialog();
                break;

            case "generate_confirm_dialog":
                hideDialog();
                if (null == codeInput)
                    return;

                // Blocks further taps until the request ends: a success sets the flag back at the
                // end of its callback, and a failure shows a dialog whose confirm resets it.
                submitAllowed = false;
                int currentTime = (int)System.currentTimeMillis() / 1000;
                // V2 mode sends the typed quota, raised to at least 300000, and keeps peopleCount
                // at 1. Example: an empty field or 1000 both send 300000.
                if (SharedPrefManager.getInstance().isV2WalletNotD2())
                {
                    if (!TextUtils.isEmpty(codeInput.getText().toString().trim()))
                        quota = Integer.valueOf(codeInput.getText().toString().trim());
                    if (quota < 300000)
                        quota = 300000;
                }
                else if (!TextUtils.isEmpty(codeInput.getText().toString().trim()))
                    peopleCount = Integer.valueOf(codeInput.getText().toString().trim());
                else
                {
                    quota = 0;
                    peopleCount = 0;
                }

                // Sends quota, an empty string, peopleCount and 7. The callback's generic
                // onSucceeded forwards to onPromoteSucceeded.
                RubyCloudApi.getInstance().createPromoteQRCodeV2(quota, "",
                        peopleCount, 7, new Callback.DefaultCallback() {
                    public void onPromoteSucceeded(PromoteQrcodeV2Response promoteQrcodeResponse) {
                        DebugLog.logDebug(logTag, "createInvitationCode: onSucceeded()");

                        DebugLog.logDebugIfEnabled(logTag, "createInvitationCode = " + new Gson().toJson(promoteQrcodeResponse));

                        if (promoteQrcodeResponse != null) {
                            // Copies four fields of the response into a PromoteQRCode and passes
                            // it as JSON under the extra key that FreeInviteQRCodeActivity is
                            // started with.
                            PromoteQRCode code = new PromoteQRCode();
                            code.email = promoteQrcodeResponse.email;
                            code.expiry = promoteQrcodeResponse.expiry;
                            code.type = promoteQrcodeResponse.type;
                            code.uuid = promoteQrcodeResponse.uuid;

                            Intent intent = new Intent(getActivity(), FreeInviteQRCodeActivity.class);
                            intent.putExtra("FreeInviteQRCodeActivity.Qrcode", new Gson().toJson(code));
                            startActivity(intent);
                        }

                        if (null != getActivity()) {
                            codeGenerated = true;
                            // The button update is posted with runOnUiThread so it runs on the
                            // main thread whatever thread the callback uses.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    generateButton.setEnabled(true);
                                }
                            });
                        }

                        submitAllowed = true;
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logDebug(logTag, "createInvitationCode: onFailed()");

                        // Passes the error with an empty number; the number is used only when
                        // error is null.
                        showDialogFragment(buildVipCreateFailDialog(error, ""));
                    }

                    @Override
                    public void onSucceeded(Object result) {
                        onPromoteSucceeded((PromoteQrcodeV2Response) result);
                    }

                });
                break;

            case "vip_create_fail_dialog":
                submitAllowed = true;
                hideDialog();
                break;

            case "perm_deny_dialog":
                submitAllowed = true;
                hideDialog();
                // Sends the user to the app settings, where storage access can be granted.
                openAppSettings();
                break;

            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;

        }
    }

    /**
     * Any cancel button, whatever its tag, closes the dialog and allows a new tap.
     */
    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelButton()");
        hideDialog();
        submitAllowed = true;
    }

    /**
     * Cancelling a dialog without a button only logs and leaves submitAllowed unchanged.
     */
    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelDialog()");
    }

}
