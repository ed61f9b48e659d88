/*
 * Screen for viewing and replacing the two notification accounts of one store, whose name and id
 * come from the launching intent. On create it fetches the store's current accounts and fills two
 * read-only fields, showing a known contact's username or else the raw address. It then looks up
 * each account so that NotifiedAccountUserInfoCallback and ColorUpdateTask can recolour its field.
 * A picker result or a clear icon builds a two-entry list and sends it through updateAccounts. On
 * success that method stores the server's list in serverAccounts and redraws the fields from
 * pickedAccounts; a failure shows a dialog whose confirm resets the third button.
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
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.UpdateStoreNotificationAccountsResp;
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

/**
 * The listener interfaces serve three separate purposes: the back arrow's clicks, the fail
 * dialog's buttons, and the fields' editor actions.
 */
public class MelreZaNotifiedAccountActivity extends BaseAppCompatActivity
        implements View.OnClickListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {

    /**
     * Package-visible so NotifiedAccountUserInfoCallback can log under the same tag.
     */
    static final String TAG = AppLogger.getTagPrefix() + "D2WalletNotifiedAccountActivity";

    /**
     * These are intent extra keys read in onCreate; the store id is read as an int that defaults
     * to 0 when absent.
     */
    public static final String Store_Name = "MelreZaNotifiedAccountActivity.Store.Name";
    public static final String Store_Index = "MelreZaNotifiedAccountActivity.Store.Id";

    /**
     * Stored in the fail dialog's arguments and matched in onClickConfirmButton to recognise that
     * dialog.
     */
    private static final String TAG_VIP_REPLACE_FAIL_DIALOG = "TAG_VIP_REPLACE_FAIL_DIALOG";

    private Button firstPickerButton;
    private Button secondPickerButton;
    /**
     * The third button is enabled by each picker result, and disabled again after a successful
     * update or when the fail dialog is confirmed.
     */
    private Button thirdPickerButton;
    /**
     * Index 0 backs the first field and index 1 the second; the array keeps length 2 and is sent
     * whole to the server, with empty or null entries meaning no account.
     */
    private String[] pickedAccounts = new String[2];
    /**
     * Starts as two nulls and is replaced by the server's accounts array after each fetch or
     * update, so its length then depends on the response; the clear methods branch on that length.
     */
    private String[] serverAccounts = new String[2];
    /**
     * Both are overwritten in onCreate when an intent is present; a missing name extra leaves
     * storeName null.
     */
    private String storeName = "";
    private int storeId = 0;

    /**
     * Package-visible because NotifiedAccountUserInfoCallback and ColorUpdateTask set these fields' text
     * colours.
     */
    EditText inviteCodeInput1;
    EditText inviteCodeInput2;
    private TextInputLayout inviteCodeLayout1;
    private TextInputLayout inviteCodeLayout2;

    /**
     * Cleared by the third button's click and set again when the fail dialog is confirmed; no
     * other code reads it.
     */
    private boolean isReadyToPick = true;

    /**
     * These request codes tell onActivityResult which slot the picked contact belongs to.
     */
    private static final int PICK_STORE_NOTIFY_ACCOUNT1 = 1017;
    private static final int PICK_STORE_NOTIFY_ACCOUNT2 = 1018;

    // Clear first account button
    private void clearFirstAccount() {
        // For example, server ["a","b"] sends ["","b"], while server ["a"] clears both picks and
        // sends an empty array; a length of 0 sends nothing at all.
        if(this.serverAccounts.length > 1) { // have second on server
            pickedAccounts[0] = "";
            pickedAccounts[1] = serverAccounts[1];
            updateAccounts(pickedAccounts);
        } else if(this.serverAccounts.length == 1){
            String[] emptyAccounts = new String[0];
            pickedAccounts[0] = "";
            pickedAccounts[1] = "";
            updateAccounts(emptyAccounts);
        }
    }

    // Clear second account button
    private void clearSecondAccount() {
        // Both branches send the same list: server ["a","b"] or ["a"] both give ["a",""]. An empty
        // server list sends nothing.
        if(this.serverAccounts.length > 1){
            pickedAccounts[0] = serverAccounts[0];
            pickedAccounts[1] = "";
            updateAccounts(pickedAccounts);
        } else if(this.serverAccounts.length == 1){
            // The one account on the server is the first, so it is kept.
            pickedAccounts[0] = serverAccounts[0];
            pickedAccounts[1] = "";
            updateAccounts(pickedAccounts);
        }
    }

    // Builds the dialog shown when updating the notified accounts fails
    private MessageDialogFragment createFailDialog(RestfulError error, String errorCode) {
        AppLogger.logDebug(TAG, "getNofityAccountFailDialog()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        // When the error maps to a specific message, that message is shown. If the lookup returns
        // empty, the generic fail text is formatted with the code instead; for example, code 15104
        // without a mapped message shows the generic text containing "15104".
        String errorMsg = error != null ? RestfulError.getVipInviteErrMsg(error.getErrorCode()) : "";
        // The errorCode argument is used only when no error object is given.
        String code = error != null ? String.valueOf(error.getErrorCode()) : errorCode;
        String popupMsg = TextUtils.isEmpty(errorMsg) ? context.getString(R.string.dialog_message_set_notified_account_email_fail, code) : errorMsg;

        MessageDialogFragment dialog = new MessageDialogFragment();
        // Button presses are routed to this activity's DialogListener methods.
        dialog.setListener(this);
        Bundle args = new Bundle();
        // onClickConfirmButton relies on this tag to reset the Set button; the cancel button is
        // flagged off, but its text is still supplied.
        args.putString("dialog_tag", TAG_VIP_REPLACE_FAIL_DIALOG);
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        args.putString("title_text", context.getString(R.string.dialog_title_set_notified_account_email_fail));
        args.putString("description_text", popupMsg);
        dialog.setArguments(args);
        return dialog;
    }

    // Greys out the account field, then checks the account info
    private void loadAccountInfo(String account, int accountPosition) {
        // The field is greyed before the request, so it stays grey until a response recolours it;
        // a position other than 1 or 2 greys nothing but still sends the lookup.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (accountPosition == 1)
                    inviteCodeInput1.setTextColor (Color.GRAY);
                if (accountPosition == 2)
                    inviteCodeInput2.setTextColor (Color.GRAY);
            }
        });
        // The callback is bound to the position, so only the matching field is recoloured when the
        // result arrives.
        RubyCloudApi.getInstance().getR2UserInfo (account,
                new NotifiedAccountUserInfoCallback(this, accountPosition));
    }

    // Update Notified Account IDs, then reload account info
    private void updateAccounts(String[] accounts) {
        // Callers must fill pickedAccounts (or pass a prepared array) before calling, because the
        // success path redraws both fields from pickedAccounts rather than from the response.
        RubyCloudApi.getInstance().updateStoreNotificationAccounts(accounts, storeId, storeName, new Callback.DefaultCallback<UpdateStoreNotificationAccountsResp>(){
            @Override
            public void onSucceeded(UpdateStoreNotificationAccountsResp response) {
                AppLogger.logDebug(TAG, "updateStoreNotificationAccounts: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "updateStoreNotificationAccounts = " + new Gson().toJson(response));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only serverAccounts takes the server's list; the fields below keep
                        // showing the local picks, and each non-empty pick is checked again so its
                        // colour is refreshed.
                        serverAccounts = response.accounts;
                        if(!TextUtils.isEmpty(pickedAccounts[0])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(pickedAccounts[0]);
                            if(contact != null){
                                inviteCodeInput1.setText(contact.getUsername());
                            } else {
                                inviteCodeInput1.setText(pickedAccounts[0]);
                            }
                            loadAccountInfo(pickedAccounts[0], 1);
                        } else {
                            // An empty pick clears the field and triggers no lookup.
                            inviteCodeInput1.setText("");
                        }
                        if(!TextUtils.isEmpty(pickedAccounts[1])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(pickedAccounts[1]);
                            if(contact != null){
                                inviteCodeInput2.setText(contact.getUsername());
                            } else {
                                inviteCodeInput2.setText(pickedAccounts[1]);
                            }
                            loadAccountInfo(pickedAccounts[1], 2);
                        } else {
                            inviteCodeInput2.setText("");
                        }
                        // After a success the Set button is disabled again until the next pick.
                        thirdPickerButton.setEnabled(false);
                        showMessage(getString(R.string.toast_set_notify_accounts_success), false);
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                // A failure with a null error shows nothing; the field keeps its grey colour from
                // the pick.
                if (error != null) {
                    showDialog(createFailDialog(error, String.valueOf(error.getErrorCode())));
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The network is checked before any state changes, so with no network the picks and fields
        // stay as they were.
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case PICK_STORE_NOTIFY_ACCOUNT1:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                        showMessageById(R.string.toast_message_check_network_error, false);
                        return;
                    }

                    FabricEvents.trustedContactReplaceEvent();

                    // The picker returns the chosen account under this extra; it is shown grey
                    // until the update succeeds and loadAccountInfo recolours it.
                    String selectedAccount = data.getStringExtra("selected_sip_account");
                    pickedAccounts[0] = selectedAccount;
                    ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(selectedAccount);
                    if (contact != null) {
                        inviteCodeInput1.setText(contact.getUsername());
                    } else {
                        inviteCodeInput1.setText(pickedAccounts[0]);
                    }
                    inviteCodeInput1.setTextColor(Color.GRAY);

                    thirdPickerButton.setEnabled(true);
                    // Next Step: to address Account 2
                    if (serverAccounts != null && serverAccounts.length > 1 && !TextUtils.isEmpty(serverAccounts[1])) {
                        pickedAccounts[1] = serverAccounts[1];
                        updateAccounts(pickedAccounts);
                    } else {
                        updateAccounts(pickedAccounts);
                    }
                }
                break;
            case PICK_STORE_NOTIFY_ACCOUNT2:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                        showMessageById(R.string.toast_message_check_network_error, false);
                        return;
                    }

                    FabricEvents.trustedContactReplaceEvent();

                    String selectedAccount = data.getStringExtra("selected_sip_account");
                    pickedAccounts[1] = selectedAccount;
                    ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(selectedAccount);
                    if (contact != null) {
                        inviteCodeInput2.setText(contact.getUsername());
                    } else {
                        inviteCodeInput2.setText(pickedAccounts[1]);
                    }
                    inviteCodeInput2.setTextColor(Color.GRAY);

                    thirdPickerButton.setEnabled(true);
                    // Next Step: to address First Account
                    if (serverAccounts != null && serverAccounts.length > 0 && !TextUtils.isEmpty(serverAccounts[0])) {
                        pickedAccounts[0] = serverAccounts[0];
                        updateAccounts(pickedAccounts);
                    } else {
                        updateAccounts(pickedAccounts);
                    }
                }
                break;
            default:
                // Request codes this screen did not issue are left to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancelButton(String dialogName) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        // Only the cancel button hides the dialog; dismissing it through onCancelDialog just logs.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogName) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Only the back arrow is registered with this listener, and it always returns
            // RESULT_OK.
            case R.id.back:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String dialogName) {
        // This overload passes no text and delegates, so both confirm paths share one switch.
        onClickConfirmButton(dialogName, null);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d2_wallet_notified_account);
        View titleLayout = findViewById(R.id.freemium_actionbar);
        TextView title = titleLayout.findViewById(R.id.title);
        title.setText(R.string.page_title_d2_wallet_store_notifiied_account);
        AppCompatImageView backArrow = titleLayout.findViewById(R.id.back);
        backArrow.setImageResource(R.drawable.back_blue);
        backArrow.setOnClickListener(this);

        Intent intent = getIntent();
        // With no intent, the store stays at its "" and 0 defaults for the fetch below.
        if(intent != null) {
            storeName = intent.getStringExtra(Store_Name);
            storeId = intent.getIntExtra(Store_Index, 0);
        }

        inviteCodeInput1 = findViewById(R.id.vip_invite_code);
        // The fields are disabled, not long-clickable, and refuse selection action modes, so their
        // text cannot be edited or copied by hand; accounts change only through the pickers and
        // the clear icons.
        inviteCodeInput1.setEnabled(false);
        inviteCodeInput1.setTextColor(Color.GRAY);
        inviteCodeInput1.setOnEditorActionListener(this);
        inviteCodeInput1.setLongClickable(false);
        inviteCodeInput1.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false ;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        inviteCodeInput2 = findViewById(R.id.vip_invite_code2);
        inviteCodeInput2.setEnabled(false);
        inviteCodeInput2.setTextColor(Color.GRAY);
        inviteCodeInput2.setOnEditorActionListener(this);
        inviteCodeInput2.setLongClickable(false);
        inviteCodeInput2.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false ;
            }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

        inviteCodeLayout1 = findViewById(R.id.invite_code_input_layout);
        inviteCodeLayout2 = findViewById(R.id.invite_code_input_layout2);
        // The end icon of each input layout clears its own slot on the server.
        inviteCodeLayout1.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFirstAccount();
            }
        });
        inviteCodeLayout2.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSecondAccount();
            }
        });
        firstPickerButton = findViewById(R.id.button_picker_1);
        secondPickerButton = findViewById(R.id.button_picker_2);
        firstPickerButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        firstPickerButton.setEnabled(true);
        secondPickerButton.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        secondPickerButton.setEnabled(true);
        // Fetches the store's current accounts; a failure only logs, leaving both fields empty and
        // grey.
        RubyCloudApi.getInstance().getStoreNotificationAccounts(storeId, storeName, new Callback.DefaultCallback<GetStoreNotificationAccountsResp>(){
            @Override
            public void onSucceeded(GetStoreNotificationAccountsResp response) {
                AppLogger.logDebug(TAG, "getStoreNotificationAccounts: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "getStoreNotificationAccounts = " + new Gson().toJson(response));

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each field is filled only from a non-empty entry, and entries after the
                        // second are ignored.
                        serverAccounts = response.accounts;
                        if(serverAccounts.length > 0 && !TextUtils.isEmpty(serverAccounts[0])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(serverAccounts[0]);
                            if(contact != null){
                                inviteCodeInput1.setText(contact.getUsername());
                            } else {
                                inviteCodeInput1.setText(serverAccounts[0]);
                            }
                        }

                        if(serverAccounts.length > 1 && !TextUtils.isEmpty(serverAccounts[1])) {
                            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(serverAccounts[1]);
                            if(contact != null){
                                inviteCodeInput2.setText(contact.getUsername());
                            } else {
                                inviteCodeInput2.setText(serverAccounts[1]);
                            }
                        }
                        // The colour lookup runs for each of the first two entries that are
                        // present.
                        if (serverAccounts.length > 0) {
                            loadAccountInfo(serverAccounts[0], 1);
                        }
                        if (serverAccounts.length > 1) {
                            loadAccountInfo(serverAccounts[1], 2);
                        }
                    }
                });
            }
            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logDebug(TAG, "getStoreNotificationAccounts: onFailed()");
            }
        });
        firstPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check network before jump to contact picker
                if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }
                // Layout of the list is [server0, server1, picked0, picked1], with unset slots
                // left null. For example, server ["a","b"] and picks ["c",""] give
                // ["a","b","c",null].
                String[] picker1 = new String[4];
                if (serverAccounts != null) {
                    if (serverAccounts.length > 0 && !TextUtils.isEmpty(serverAccounts[0])) {
                        picker1[0] = serverAccounts[0];
                    }
                    if (serverAccounts.length > 1 && !TextUtils.isEmpty(serverAccounts[1])) {
                        picker1[1] = serverAccounts[1];
                    }
                }
                if (pickedAccounts != null) {
                    if (!TextUtils.isEmpty(pickedAccounts[0])) {
                        picker1[2] = pickedAccounts[0];
                    }
                    if (pickedAccounts.length > 1 && !TextUtils.isEmpty(pickedAccounts[1])) {
                        picker1[3] = pickedAccounts[1];
                    }
                }
                Intent intent = new Intent(MelreZaNotifiedAccountActivity.this, ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", false);
                intent.putExtra("extra_freemium_mode", true);
                intent.putExtra("extra_freemium_trust_list", picker1);
                // The request code ties the result to slot 1.
                startActivityForResult(intent, PICK_STORE_NOTIFY_ACCOUNT1);

            }
        });
        secondPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check network before jump to contact picker
                if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                    return;
                }
                // This list is built exactly as the first picker's list, and only the request code
                // below differs.
                String[] picker2 = new String[4];
                if (serverAccounts != null) {
                    if (serverAccounts.length > 0 && !TextUtils.isEmpty(serverAccounts[0])) {
                        picker2[0] = serverAccounts[0];
                    }
                    if (serverAccounts.length > 1 && !TextUtils.isEmpty(serverAccounts[1])) {
                        picker2[1] = serverAccounts[1];
                    }
                }
                if (pickedAccounts != null) {
                    if (!TextUtils.isEmpty(pickedAccounts[0])) {
                        picker2[2] = pickedAccounts[0];
                    }
                    if (pickedAccounts.length > 1 && !TextUtils.isEmpty(pickedAccounts[1])) {
                        picker2[3] = pickedAccounts[1];
                    }
                }
                Intent intent = new Intent(MelreZaNotifiedAccountActivity.this, ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", false);
                intent.putExtra("extra_freemium_mode", true);
                intent.putExtra("extra_freemium_trust_list", picker2);
                startActivityForResult(intent, PICK_STORE_NOTIFY_ACCOUNT2);

            }
        });
        // A click only clears isReadyToPick, and it is ignored while the flag is already false.
        thirdPickerButton = findViewById(R.id.button_picker_3);
        thirdPickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isReadyToPick) {
                    return;
                }
                isReadyToPick = false;
            }
        });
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
    public void onClickConfirmButton(String dialogName, String text) {
        AppLogger.logDebug(TAG, "onClickConfirmButton()");
        switch (dialogName) {
            case TAG_VIP_REPLACE_FAIL_DIALOG: // dialog popup when call set update account API fail.
                hideDialog();
                // reset Set Button
                thirdPickerButton.setEnabled(false);
                // Clearing the flag lets the third button's next click pass its guard again.
                isReadyToPick = true;
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return false;
    }
}
