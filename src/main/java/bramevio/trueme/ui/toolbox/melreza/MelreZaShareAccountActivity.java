/*
 * Screen that shows and edits the (at most two) accounts a wallet address is shared with, each
 * with a view-only flag. onCreate reads the address and wallet id from the intent, loads the
 * current shares into resolvedAccounts and accountInfos, and fills the two read-only fields.
 * Picker results, checkbox clicks and the fields' end icons each rebuild selectedAccounts and call
 * updateShareAccounts, which sends the whole list again rather than a single change. A successful
 * send replaces resolvedAccounts with the server's list and redraws both fields. Each shown
 * account then goes through fetchR2UserInfo, whose callback later recolours its field; API results
 * reach the views only through runOnUiThread.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaShareAccount;
import bramevio.trueme.cloud.ruby.model.d2.GetAccountsFromShareHDWalletAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.ShareHDWalletAddressResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.FabricEvents;
import util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class MelreZaShareAccountActivity extends BaseAppCompatActivity implements View.OnClickListener, MessageDialogFragment.OnDialogListener, TextView.OnEditorActionListener {
    /**
     * Also used by ShareAccountUserInfoCallback, so its log lines carry the same tag.
     */
    static final String TAG = AppLogger.getTagPrefix() + "D2WalletShareAccountActivity";

    /**
     * Accounts for the next update, by slot: index 0 is slot 1 and index 1 is slot 2.
     * updateShareAccounts drops null or empty entries and compacts the rest.
     */
    private String[] selectedAccounts = new String[2];
    /**
     * Accounts the server reports as shared. It starts as two empty slots and is filled by the
     * initial load, then replaced by each successful update's response, so its length and contents
     * follow that response.
     */
    private String[] resolvedAccounts = new String[2];
    /**
     * Per-slot share records. They come from the initial load, which reads their view_only flags,
     * and after each successful update they are overwritten with the entries that were sent.
     */
    private MelreZaShareAccount[] accountInfos = new MelreZaShareAccount[2];
    /**
     * Taken from the intent; getStringExtra returns null when the extra is absent.
     */
    private String walletAddress = "";
    private int walletId = 0;

    /**
     * Package-private so that ShareAccountUserInfoCallback and ColorUpdateRunnable can recolour
     * them.
     */
    EditText inviteCodeEdit1;
    EditText inviteCodeEdit2;
    private TextInputLayout inviteCodeLayout1;
    private TextInputLayout inviteCodeLayout2;
    private CheckBox viewOnlyCheckBox1;
    private CheckBox viewOnlyCheckBox2;

    /**
     * View-only flags sent with slot 1 and slot 2 by updateShareAccounts. They are set from the
     * server on load and from the checkboxes on click.
     */
    private boolean viewOnly1 = false;
    private boolean viewOnly2 = false;

    /**
     * Gates the third button: its click sets this false, and it returns to true when an update
     * succeeds or the failure dialog is confirmed.
     */
    private boolean requestReady = true;

    private Button firstPickerButton;
    private Button secondPickerButton;
    private Button thirdPickerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.d2_wallet_share_account);

        View actionBarLayout = findViewById(R.id.freemium_actionbar);
        TextView title = actionBarLayout.findViewById(R.id.title);
        title.setText(R.string.page_title_d2_wallet_share_account);

        AppCompatImageView backButton = actionBarLayout.findViewById(R.id.back);
        backButton.setImageResource(R.drawable.back_blue);
        backButton.setOnClickListener(this);

        Intent i = getIntent();
        if (i != null) {
            // A missing wallet id defaults to 0.
            walletAddress = i.getStringExtra("MelreZaShareAccountActivity.Address");
            walletId = i.getIntExtra("MelreZaShareAccountActivity.Wallet.Id", 0);
        }

        viewOnlyCheckBox1 = findViewById(R.id.view_only_check_box1);
        viewOnlyCheckBox2 = findViewById(R.id.view_only_check_box2);
        viewOnlyCheckBox1.setOnClickListener(this);
        viewOnlyCheckBox2.setOnClickListener(this);

        inviteCodeEdit1 = (EditText) findViewById(R.id.vip_invite_code);
        // Both fields only display an account. They are filled from the server or the contact
        // picker, never typed into, and start grey until a lookup recolours them.
        inviteCodeEdit1.setEnabled(false);
        inviteCodeEdit1.setTextColor(Color.GRAY);

        inviteCodeEdit1.setOnEditorActionListener(this);
        // Together with the empty action-mode callback below, this keeps the field's text from
        // being selected or copied.
        inviteCodeEdit1.setLongClickable(false);

        // Suppress the text selection action menu.
        inviteCodeEdit1.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        inviteCodeEdit2 = (EditText) findViewById(R.id.vip_invite_code2);
        inviteCodeEdit2.setEnabled(false);
        inviteCodeEdit2.setTextColor(Color.GRAY);

        inviteCodeEdit2.setOnEditorActionListener(this);
        inviteCodeEdit2.setLongClickable(false);

        inviteCodeEdit2.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        inviteCodeLayout1 = (TextInputLayout) findViewById(R.id.invite_code_input_layout);
        inviteCodeLayout2 = (TextInputLayout) findViewById(R.id.invite_code_input_layout2);

        // The icons are crossed: the first field's icon keeps only the second account and the
        // second field's icon keeps only the first, so each icon removes its own field's share.
        inviteCodeLayout1.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySecondWalletAccount();
            }
        });
        inviteCodeLayout2.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyFirstWalletAccount();
            }
        });

        firstPickerButton = (Button) findViewById(R.id.button_picker_1);
        secondPickerButton = (Button) findViewById(R.id.button_picker_2);

        // Both pickers start enabled. Only a failed initial load turns them off.
        firstPickerButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        firstPickerButton.setEnabled(true);
        secondPickerButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        secondPickerButton.setEnabled(true);

        // Loads the current shares. Until this answers, resolvedAccounts holds no accounts, so a
        // pick made earlier is sent without the other slot.
        RubyCloudApi.getInstance().getAccountsFromShareHDWalletAddress(walletAddress, new Callback.DefaultCallback() {
            public void onAccountsFromShareSucceeded(GetAccountsFromShareHDWalletAddressResp response) {
                AppLogger.logDebug(TAG, "getAccountsFromShareHDWalletAddress: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "getAccountsFromShareHDWalletAddress = " + new Gson().toJson(response));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Entries fill slots from index 0. A slot the response does not cover
                        // keeps its earlier value, which is null on first load.
                        for (int index = 0; index < response.accounts.length; ++index) {
                            accountInfos[index] = response.accounts[index];
                        }

                        MelreZaShareAccount[] accounts = response.accounts;
                        for (int index = 0; index < accounts.length; ++index) {
                            resolvedAccounts[index] = accounts[index].account;
                        }

                        // Shows the contact's username when the account matches a known contact,
                        // and otherwise the raw account string.
                        if (! TextUtils.isEmpty(resolvedAccounts[0])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(resolvedAccounts[0]);
                            if (contact != null) inviteCodeEdit1.setText(contact.getUsername());
                            else inviteCodeEdit1.setText(resolvedAccounts[0]);

                            // The checkbox and viewOnly1 both mirror the server's view_only flag,
                            // so a later update resends the same flag unless the user changes it.
                            if (accountInfos[0].view_only) {
                                viewOnly1 = true;
                                viewOnlyCheckBox1.setChecked(true);
                            }
                            else {
                                viewOnly1 = false;
                                viewOnlyCheckBox1.setChecked(false);
                            }

                            // The checkbox is enabled only for a slot that holds an account.
                            viewOnlyCheckBox1.setEnabled(true);
                        }

                        if (resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(resolvedAccounts[1]);
                            if (contact != null) inviteCodeEdit2.setText(contact.getUsername());
                            else inviteCodeEdit2.setText(resolvedAccounts[1]);

                            if (accountInfos[1].view_only) {
                                viewOnly2 = true;
                                viewOnlyCheckBox2.setChecked(true);
                            }
                            else {
                                viewOnly2 = false;
                                viewOnlyCheckBox2.setChecked(false);
                            }
                            viewOnlyCheckBox2.setEnabled(true);
                        }

                        // Runs for both slots, even an empty one, and greys each field before its
                        // lookup answers.
                        fetchR2UserInfo(resolvedAccounts[0], 1);
                        fetchR2UserInfo(resolvedAccounts[1], 2);
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logDebug(TAG, "getAccountsFromShareHDWalletAddress: onFailed()");

                // Without the current shares, any resend would drop them, so changes stay blocked.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firstPickerButton.setEnabled(false);
                        secondPickerButton.setEnabled(false);
                        inviteCodeLayout1.setEndIconVisible(false);
                        inviteCodeLayout2.setEndIconVisible(false);
                    }
                });
            }

            @Override
            public void onSucceeded(Object result) {
                // Casts the generic result and hands it to the typed handler above.
                onAccountsFromShareSucceeded((GetAccountsFromShareHDWalletAddressResp) result);
            }
        });

        firstPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Picking needs the network because each pick is sent at once in onActivityResult.
                if (! FileUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }

                // Four-entry list for the picker: indices 0–1 hold the server's current accounts
                // and 2–3 the pending picks. Empty slots stay null, so the picker sees every
                // account already in use.
                String[] trustContacts = new String[4];
                if (resolvedAccounts != null) {
                    if (resolvedAccounts.length > 0 && ! TextUtils.isEmpty(resolvedAccounts[0])) trustContacts[0] = resolvedAccounts[0];
                    if (resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) trustContacts[1] = resolvedAccounts[1];

                }
                if (selectedAccounts != null) {
                    if (! TextUtils.isEmpty(selectedAccounts[0])) trustContacts[2] = selectedAccounts[0];
                    if (! TextUtils.isEmpty(selectedAccounts[1])) trustContacts[3] = selectedAccounts[1];

                }

                Intent intent = new Intent(MelreZaShareAccountActivity.this, ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", false);
                intent.putExtra("extra_freemium_mode", true);
                intent.putExtra("extra_freemium_trust_list", trustContacts);
                // Request code 1017 sends the pick to slot 1 in onActivityResult; the second
                // button builds the same list but uses 1018 for slot 2.
                startActivityForResult(intent, 1017);
            }
        });

        secondPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (! FileUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }

                String[] trustContacts = new String[4];
                if (resolvedAccounts != null) {
                    if (resolvedAccounts.length > 0 && ! TextUtils.isEmpty(resolvedAccounts[0])) trustContacts[0] = resolvedAccounts[0];
                    if (resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) trustContacts[1] = resolvedAccounts[1];

                }
                if (selectedAccounts != null) {
                    if (! TextUtils.isEmpty(selectedAccounts[0])) trustContacts[2] = selectedAccounts[0];
                    if (! TextUtils.isEmpty(selectedAccounts[1])) trustContacts[3] = selectedAccounts[1];

                }

                Intent intent = new Intent(MelreZaShareAccountActivity.this, ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", false);
                intent.putExtra("extra_freemium_mode", true);
                intent.putExtra("extra_freemium_trust_list", trustContacts);
                // 1018 sends the pick to slot 2 in onActivityResult.
                startActivityForResult(intent, 1018);
            }
        });

        thirdPickerButton = (Button) findViewById(R.id.button_picker_3);
        thirdPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores repeated clicks until requestReady is reset.
                if (! requestReady) {
                    return;
                }

                requestReady = false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case 1017:    // Contact picked for the first account.
                // A cancelled picker or missing data leaves all state unchanged.
                if (resultCode == Activity.RESULT_OK && resultIntent != null) {
                    // The network is checked again because the pick is sent straight away; without
                    // it the pick is discarded.
                    if (! FileUtils.isNetworkAvailable(getApplicationContext())) {
                        showMessageById(R.string.toast_message_check_network_error, false);
                        break;
                    }

                    FabricEvents.trustedContactReplaceEvent();

                    String sipAccount = resultIntent.getStringExtra("selected_sip_account");
                    // Slot 1 now holds the pick. Slot 2 is taken from the server list below so
                    // that the resend keeps it.
                    selectedAccounts[0] = sipAccount;

                    ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(sipAccount);
                    if (contact != null) inviteCodeEdit1.setText(contact.getUsername());
                    else inviteCodeEdit1.setText(selectedAccounts[0]);
                    // The new pick stays grey until a successful update runs the user-info lookup
                    // that may recolour it.
                    inviteCodeEdit1.setTextColor(Color.GRAY);

                    // Turned off again after a successful update or when the failure dialog is
                    // confirmed.
                    thirdPickerButton.setEnabled(true);

                    viewOnlyCheckBox1.setEnabled(true);

                    // Example: the server has [a, b] and c is picked for slot 1, so
                    // selectedAccounts becomes [c, b] and both are sent. With slot 2 empty, only c
                    // is sent, as slot 1.
                    if (resolvedAccounts != null && resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) {
                        selectedAccounts[1] = resolvedAccounts[1];
                        updateShareAccounts(selectedAccounts);
                    }
                    else {
                        updateShareAccounts(selectedAccounts);
                    }
                }
                break;

            case 1018:    // Contact picked for the second account.
                if (resultCode == Activity.RESULT_OK && resultIntent != null) {
                    if (! FileUtils.isNetworkAvailable(getApplicationContext())) {
                        showMessageById(R.string.toast_message_check_network_error, false);
                        break;
                    }

                    FabricEvents.trustedContactReplaceEvent();
                    String sipAccount = resultIntent.getStringExtra("selected_sip_account");
                    // Example: the server has [a, b] and c is picked for slot 2, so
                    // selectedAccounts becomes [a, c].
                    selectedAccounts[1] = sipAccount;

                    ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(sipAccount);
                    if (contact != null) inviteCodeEdit2.setText(contact.getUsername());
                    else inviteCodeEdit2.setText(selectedAccounts[1]);
                    inviteCodeEdit2.setTextColor(Color.GRAY);

                    thirdPickerButton.setEnabled(true);
                    viewOnlyCheckBox2.setEnabled(true);

                    // Keeps the existing slot 1 account. If slot 1 is empty, updateShareAccounts
                    // compacts the list and the slot 2 pick is sent as slot 1 with viewOnly1.
                    if (resolvedAccounts != null && resolvedAccounts.length > 0 && ! TextUtils.isEmpty(resolvedAccounts[0])) {
                        selectedAccounts[0] = resolvedAccounts[0];
                        updateShareAccounts(selectedAccounts);
                    }
                    else {
                        updateShareAccounts(selectedAccounts);
                    }
                }
                break;

            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, resultIntent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(TAG, "onResume()");

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back always reports RESULT_OK, whether or not anything changed.
                setResult(Activity.RESULT_OK);
                finish();
                break;

            case R.id.view_only_check_box1:
                // An empty field means no account in this slot, so the click sends nothing and
                // viewOnly1 keeps its old value.
                if (inviteCodeEdit1 != null && TextUtils.isEmpty(inviteCodeEdit1.getText().toString().trim())) return;
                // The checked state read here already includes this click's toggle.
                if (viewOnlyCheckBox1.isChecked()) viewOnly1 = true;
                else viewOnly1 = false;

                String accountEmail1 = "";
                // A pending pick for slot 1 takes priority over the server's account.
                if (! TextUtils.isEmpty(selectedAccounts[0])) {
                    accountEmail1 = selectedAccounts[0];
                }
                else if (resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[0])) {
                    accountEmail1 = resolvedAccounts[0];
                }

                if (! TextUtils.isEmpty(accountEmail1)) {
                    selectedAccounts[0] = accountEmail1;
                }

                // Resends both slots so that only the flag changes. Example: with server [a, b],
                // unticking slot 1 sends a with viewOnly1 false and b with the unchanged
                // viewOnly2.
                if (resolvedAccounts != null && resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) {
                    selectedAccounts[1] = resolvedAccounts[1];
                    updateShareAccounts(selectedAccounts);
                }
                else {
                    updateShareAccounts(selectedAccounts);
                }
                break;

            case R.id.view_only_check_box2:
                if (inviteCodeEdit2 != null && TextUtils.isEmpty(inviteCodeEdit2.getText().toString().trim())) return;
                if (viewOnlyCheckBox2.isChecked()) viewOnly2 = true;
                else viewOnly2 = false;

                String accountEmail2 = "";
                // A pending pick for slot 2 takes priority over the server's account.
                if (! TextUtils.isEmpty(selectedAccounts[1])) {
                    accountEmail2 = selectedAccounts[1];
                }
                else if (resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) {
                    accountEmail2 = resolvedAccounts[1];
                }

                if (! TextUtils.isEmpty(accountEmail2)) {
                    selectedAccounts[1] = accountEmail2;
                }

                // Keeps the server's slot 1 account so the resend changes only slot 2's flag.
                if (resolvedAccounts != null && resolvedAccounts.length > 0 && ! TextUtils.isEmpty(resolvedAccounts[0])) {
                    selectedAccounts[0] = resolvedAccounts[0];
                    updateShareAccounts(selectedAccounts);
                }
                else {
                    updateShareAccounts(selectedAccounts);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelButton()");

        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String fileName) {
        AppLogger.logDebug(TAG, "onClickConfirmButton()");

        switch (dialogTag) {
            case "TAG_VIP_REPLACE_FAIL_DIALOG":
                // Confirming the failure dialog turns off the third button and allows a new
                // request. The fields keep whatever they showed before the failed send.
                hideDialog();

                thirdPickerButton.setEnabled(false);

                requestReady = true;
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves editor actions to the field's default handling.
        return false;
    }

    /**
     * Builds the dialog shown when a share update fails. Its tag sends the OK press to
     * onClickConfirmButton, and it has a single OK button because support_cancel_button is false.
     */
    private MessageDialogFragment createAccountFailDialog(RestfulError error, String errorCode) {
        AppLogger.logDebug(TAG, "getNofityAccountFailDialog()");

        // Strings come from the application context, not from this activity.
        Context context = ApplicationContextHelper.getInstance().getContext();

        MessageDialogFragment messageDialog = new MessageDialogFragment();
        messageDialog.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_VIP_REPLACE_FAIL_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);

        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        String errorMessage = "";
        if (error != null) {
            // A non-null error overrides the passed errorCode with the server's code, so the
            // argument is only used when error is null.
            errorMessage = RestfulError.getVipInviteErrMsg(error.getErrorCode());
            errorCode = String.valueOf(error.getErrorCode());
        }

        // When getVipInviteErrMsg has no text for the code, falls back to the generic message
        // formatted with errorCode. Every current caller passes an empty errorCode.
        if (TextUtils.isEmpty(errorMessage))
            errorMessage = context.getString(R.string.dialog_message_set_share_wallet_account_email_fail, errorCode);

        args.putString("title_text", context.getString(R.string.dialog_title_set_share_wallet_account_email_fail));
        args.putString("description_text", errorMessage);

        messageDialog.setArguments(args);

        return messageDialog;
    }

    /**
     * Sends the full share list for the wallet. Examples: ["", b] compacts to [b] and is sent as
     * slot 1 with viewOnly1; [a, b] sends a as slot 1 with viewOnly1 and b as slot 2 with
     * viewOnly2; an all-empty input sends an empty array.
     */
    private void updateShareAccounts(String[] emailArray) {
        AppLogger.logDebug(TAG, "updateShareAccounts(), accountList length = " + emailArray.length);

        List<String> accountList = new ArrayList<>();
        for (String item : emailArray) {
            // Dropping empties is what moves a lone slot 2 account into slot 1.
            if (! TextUtils.isEmpty(item)) accountList.add(item);
        }

        String[] accounts = accountList.toArray(new String[accountList.size()]);
        // Starts empty, so with no accounts left the request carries no entries.
        MelreZaShareAccount[] requestAccounts = new MelreZaShareAccount[0];

        // Only the first two compacted accounts are used. The flags follow the position after
        // compacting, not the account's original slot.
        if (accounts.length != 0) {

            MelreZaShareAccount model1 = new MelreZaShareAccount();
            if (! TextUtils.isEmpty(accounts[0])) {
                model1.account = accounts[0];
                model1.is_shared = true;
                model1.dao_vault = true;
                model1.view_only = viewOnly1;
                model1.slot_id = 1;
                requestAccounts = new MelreZaShareAccount[] { model1 };
            }

            // Slot 2 is only ever sent together with slot 1, in that order.
            MelreZaShareAccount model2 = new MelreZaShareAccount();
            if (accounts.length > 1 && ! TextUtils.isEmpty(accounts[1])) {
                model2.account = accounts[1];
                model2.is_shared = true;
                model2.dao_vault = true;
                model2.view_only = viewOnly2;
                model2.slot_id = 2;
                requestAccounts = new MelreZaShareAccount[] { model1, model2 };
            }
        }

        // Effectively-final copy so the anonymous callback can read the request that was sent.
        MelreZaShareAccount[] finalRequestAccounts = requestAccounts;
        RubyCloudApi.getInstance().shareHDWalletAddress(requestAccounts, walletAddress, walletId, new Callback.DefaultCallback() {
            public void onShareHDWalletAddressSucceeded(ShareHDWalletAddressResp response) {
                AppLogger.logDebug(TAG, "shareHDWalletAddress: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "shareHDWalletAddress = " + new Gson().toJson(response));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server's answer becomes the new current list. It may be shorter than
                        // two or null, which the checks below handle.
                        resolvedAccounts = response.accounts;

                        if (resolvedAccounts != null && resolvedAccounts.length > 0 && ! TextUtils.isEmpty(resolvedAccounts[0])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(resolvedAccounts[0]);
                            if (contact != null) inviteCodeEdit1.setText(contact.getUsername());
                            else inviteCodeEdit1.setText(resolvedAccounts[0]);

                            // The slot's record is replaced by the entry that was sent, so its
                            // view_only matches what was requested.
                            if (accountInfos != null && finalRequestAccounts != null && finalRequestAccounts.length > 0
                                    && ! TextUtils.isEmpty(finalRequestAccounts[0].account)) {
                                accountInfos[0] = finalRequestAccounts[0];
                            }

                            // Each account that remains gets a fresh user-info lookup to set its
                            // colour.
                            fetchR2UserInfo(resolvedAccounts[0], 1);
                        }
                        else {
                            // A slot the server no longer reports is cleared, and its checkbox is
                            // unticked and disabled.
                            inviteCodeEdit1.setText("");
                            viewOnlyCheckBox1.setChecked(false);
                            viewOnlyCheckBox1.setEnabled(false);
                        }

                        if (resolvedAccounts != null && resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(resolvedAccounts[1]);
                            if (contact != null) inviteCodeEdit2.setText(contact.getUsername());
                            else inviteCodeEdit2.setText(resolvedAccounts[1]);

                            if (accountInfos != null && finalRequestAccounts != null && finalRequestAccounts.length > 1
                                    && ! TextUtils.isEmpty(finalRequestAccounts[1].account)) {
                                accountInfos[1] = finalRequestAccounts[1];
                            }

                            fetchR2UserInfo(resolvedAccounts[1], 2);
                        }
                        else {
                            inviteCodeEdit2.setText("");
                            viewOnlyCheckBox2.setChecked(false);
                            viewOnlyCheckBox2.setEnabled(false);
                        }

                        // The third button stays off until the next pick.
                        thirdPickerButton.setEnabled(false);
                        showMessage(getString(R.string.toast_d2_wallet_share_accounts_success), false);
                    }
                });

                // A new request is allowed once the update has succeeded; after a failure this
                // happens only when the dialog is confirmed.
                requestReady = true;
            }

            @Override
            public void onFailed(RestfulError error) {
                // On failure resolvedAccounts and the fields keep their previous values; only the
                // dialog is shown.
                showDialog(createAccountFailDialog(error, ""));
            }

            @Override
            public void onSucceeded(Object result) {
                // Casts the generic result and hands it to the typed handler above.
                onShareHDWalletAddressSucceeded((ShareHDWalletAddressResp) result);
            }
        });
    }

    /**
     * Greys the field at once, then requests the recipient's user info. The callback keeps
     * fieldIndex so the answer recolours the same field: 1 for the first field, 2 for the second.
     */
    private void fetchR2UserInfo(String recipient, int fieldIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fieldIndex == 1) inviteCodeEdit1.setTextColor(Color.GRAY);
                if (fieldIndex == 2) inviteCodeEdit2.setTextColor(Color.GRAY);
            }
        });

        // The colour set here stays until ShareAccountUserInfoCallback answers.
        RubyCloudApi.getInstance().getR2UserInfo(recipient, new ShareAccountUserInfoCallback(this, fieldIndex));

    }

    /**
     * Keeps only the slot 1 account and sends it alone with viewOnly1. With no slot 1 account, it
     * sends an empty list.
     */
    private void applyFirstWalletAccount() {
        if (resolvedAccounts != null && resolvedAccounts.length > 0 && ! TextUtils.isEmpty(resolvedAccounts[0])) {
            String account = resolvedAccounts[0];
            // Slot 2 is blanked so that a later checkbox click does not bring the dropped account
            // back from selectedAccounts.
            selectedAccounts[0] = account;
            selectedAccounts[1] = "";
            updateShareAccounts(new String[] { account });
        }
        else {
            selectedAccounts[0] = "";
            selectedAccounts[1] = "";
            updateShareAccounts(new String[] { });
        }
    }

    /**
     * Keeps only the slot 2 account. It is sent alone, so it becomes slot 1 in
     * updateShareAccounts.
     */
    private void applySecondWalletAccount() {
        if (resolvedAccounts != null && resolvedAccounts.length > 1 && ! TextUtils.isEmpty(resolvedAccounts[1])) {
            String account = resolvedAccounts[1];
            selectedAccounts[0] = "";
            selectedAccounts[1] = account;

            // The flag moves with the account, because a lone account is always sent with
            // viewOnly1.
            viewOnly1 = viewOnly2;
            viewOnlyCheckBox1.setChecked(viewOnly1);
            updateShareAccounts(new String[] { account });
        }
        else {
            // With no slot 2 account, both slots are blanked and an empty list is sent.
            selectedAccounts[0] = "";
            selectedAccounts[1] = "";
            updateShareAccounts(new String[] { });
        }
    }
}
