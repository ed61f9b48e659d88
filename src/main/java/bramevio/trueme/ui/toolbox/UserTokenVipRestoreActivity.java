/*
 * Screen for viewing and replacing two trusted accounts. Slot 1 is shown in inviteCodeEdit1 and
 * stored at trustedAccounts[0]; slot 2 is shown in inviteCodeEdit2 and stored at
 * trustedAccounts[1]. onCreate first shows the accounts cached in shared preferences. It then asks
 * the server for the current list, shows each account by contact username where known, caches the
 * list back, and fetches user info so each field's color reflects that account. A picker button
 * opens ContactPickerActivity, and onActivityResult sends the chosen account to replaceVipAccount
 * for that slot. A tap on a field's right-hand icon replaces the slot's account with an empty
 * string. Each replace failure opens the same error dialog.
 */
package bramevio.trueme.ui.toolbox;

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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetVipAccounts;
import bramevio.trueme.cloud.ruby.model.ReplaceVipAccountResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.FabricEvents;
import util.FileUtils;

public class UserTokenVipRestoreActivity extends BaseAppCompatActivity
        implements View.OnClickListener, MessageDialogFragment.DialogListener, TextView.OnEditorActionListener {
    /**
     * Package-visible so R2UserInfoCallback can log under the same tag as this screen.
     */
    static final String logTag = AppLogger.getTagPrefix() + "UserTokenVipRestoreActivity";

    /**
     * These request codes are how onActivityResult tells which slot a picker result belongs to.
     * Any other code is passed on to the superclass.
     */
    private static final int REQUEST_PICK_CONTACT_1 = 1017;
    private static final int REQUEST_PICK_CONTACT_2 = 1018;

    /**
     * Package-visible because R2UserInfoCallback and UserInfoUpdateRunnable recolor these fields
     * directly. The text shown is either a contact username or the raw account string.
     */
    EditText inviteCodeEdit1;
    EditText inviteCodeEdit2;
    private Button pickerButton1, pickerButton2;

    /**
     * Holds account strings, never display names. It is replaced by the server's array when the
     * list arrives, so later writes go into that array. The whole array is sent to the picker as
     * the current trust list.
     */
    private String[] trustedAccounts = new String[2];

    @Override
    public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(logTag, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onCancelDialog(String s) {
        AppLogger.logDebug(logTag, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // Delegates with a null result so both confirm variants are handled in one place.
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String result) {
        AppLogger.logDebug(logTag, "onClickConfirmButton()");
        // Only the tag set by buildVipReplaceFailDialog is acted on. Confirms carrying any other
        // tag do nothing.
        switch (dialogTag) {
            case "TAG_VIP_REPLACE_FAIL_DIALOG":
                hideDialog();
        }
    }


    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Returning false marks the editor action as not consumed, so the field keeps its default
        // IME handling.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.freemium_restore_user_token_fragment);

        View headerBar = findViewById(R.id.freemium_actionbar);

        TextView title = (TextView) headerBar.findViewById(R.id.title);
        title.setText(R.string.page_title_invitation_code_set_trust_key);

        final AppCompatImageView backIcon = (AppCompatImageView) headerBar.findViewById(R.id.back);
        backIcon.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
        backIcon.setOnClickListener(this);

        inviteCodeEdit1 = findViewById(R.id.vip_invite_code);
        // The field starts gray until a user-info reply recolors it. The cached preference value
        // is shown until the server list replaces it.
        inviteCodeEdit1.setEnabled(true);
        inviteCodeEdit1.setTextColor(Color.GRAY);
        inviteCodeEdit1.setText(SharedPrefManager.getInstance().loadVipAccount1());
        inviteCodeEdit1.setOnEditorActionListener(this);
        // Together with the action-mode callback below, this stops the user from selecting text in
        // the field.
        inviteCodeEdit1.setLongClickable(false);

        // disable the copy/paste selection menu
        inviteCodeEdit1.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            // Returning false aborts the action mode before any menu is built. This is what
            // actually suppresses the selection menu.
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        inviteCodeEdit1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event is examined, so one tap sends one request. Every other
                // touch returns false and keeps the field's normal touch behaviour.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a tap on the right-hand drawable clears this slot
                    if (event.getRawX() >= (inviteCodeEdit1.getRight() - inviteCodeEdit1.getCompoundDrawables()[2].getBounds().width())) {

                        // The cached slot-1 account, not the field text, is sent as the account to
                        // replace, because the field may show a username. The empty string is sent
                        // as the new value.
                        RubyCloudApi.getInstance().replaceVipAccount(SharedPrefManager.getInstance().loadVipAccount1(), "", new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object result) {
                                onReplaceSucceeded((ReplaceVipAccountResponse) result);
                            }

                            public void onReplaceSucceeded(final ReplaceVipAccountResponse response) {
                                AppLogger.logDebug(logTag, "replaceVipAccount: onSucceeded()");
                                AppLogger.logDebugIfEnabled(logTag, "replaceVipAccount = " + (new Gson().toJson(response)));

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The array takes whatever new_email the server returns,
                                        // while the field and the cached preference are both
                                        // emptied.
                                        trustedAccounts[0] = response.new_email;
                                        inviteCodeEdit1.setText("");
                                        SharedPrefManager.getInstance().saveVipAccount1("");
                                    }
                                });
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                // show error dialog
                                showDialog(buildVipReplaceFailDialog(error, ""));
                            }
                        });

                        // Consuming the release means the field's own touch handling does not run
                        // for this tap on the icon.
                        return true;
                    }
                }

                return false;
            }
        });

        // Slot 2 is set up the same way as slot 1, using loadVipAccount2, saveVipAccount2 and
        // index 1.
        inviteCodeEdit2 = findViewById(R.id.vip_invite_code2);
        inviteCodeEdit2.setEnabled(true);
        inviteCodeEdit2.setTextColor(Color.GRAY);
        inviteCodeEdit2.setText(SharedPrefManager.getInstance().loadVipAccount2());
        inviteCodeEdit2.setOnEditorActionListener(this);
        inviteCodeEdit2.setLongClickable(false);

        // disable the copy/paste selection menu
        inviteCodeEdit2.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        inviteCodeEdit2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a tap on the right-hand drawable clears this slot
                    if (event.getRawX() >= (inviteCodeEdit2.getRight() - inviteCodeEdit2.getCompoundDrawables()[2].getBounds().width())) {

                        // Same clearing request as slot 1, but it uses the slot-2 cached account
                        // and writes index 1 and the slot-2 preference.
                        RubyCloudApi.getInstance().replaceVipAccount(SharedPrefManager.getInstance().loadVipAccount2(), "", new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object result) {
                                onReplaceSucceeded((ReplaceVipAccountResponse) result);
                            }

                            public void onReplaceSucceeded(final ReplaceVipAccountResponse response) {
                                AppLogger.logDebug(logTag, "replaceVipAccount: onSucceeded()");
                                AppLogger.logDebugIfEnabled(logTag, "replaceVipAccount = " + (new Gson().toJson(response)));

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        trustedAccounts[1] = response.new_email;
                                        inviteCodeEdit2.setText("");
                                        SharedPrefManager.getInstance().saveVipAccount2("");
                                    }
                                });
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                // show error dialog
                                showDialog(buildVipReplaceFailDialog(error, ""));
                            }
                        });

                        return true;
                    }
                }

                return false;
            }
        });

        pickerButton1 = findViewById(R.id.button_picker_1);
        pickerButton2 = findViewById(R.id.button_picker_2);

        // Both pickers are enabled straight away, without waiting for the server list.
        pickerButton1.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        pickerButton1.setEnabled(true);

        pickerButton2.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        pickerButton2.setEnabled(true);

        // On success the server list overrides the cached values shown above. On failure the call
        // is only logged, so the fields keep the cached text, stay gray, and no user info is
        // fetched.
        RubyCloudApi.getInstance().getVipAccounts(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object result) {
                onVipAccountsReceived((GetVipAccounts) result);
            }

            public void onVipAccountsReceived(final GetVipAccounts listMail) {
                AppLogger.logDebug(logTag, "getVipAccounts: onSucceeded()");
                AppLogger.logDebugIfEnabled(logTag, "getVipAccounts = " + (new Gson().toJson(listMail)));

                runOnUiThread(new Runnable() {
                    public void run() {
                        // Takes the server's array as the shared trust list. Indices 0 and 1 are
                        // read next, so the list must hold at least two entries.
                        trustedAccounts = listMail.list;

                        // A known contact is shown by username; otherwise the raw account string
                        // is shown.
                        ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(trustedAccounts[0]);

                        if (contact != null)
                            inviteCodeEdit1.setText(contact.getUsername());
                        else
                            inviteCodeEdit1.setText(trustedAccounts[0]);

                        contact = SwitchboardManager.getInstance().getContactByMailFromMap(trustedAccounts[1]);

                        if (contact != null) {
                            inviteCodeEdit2.setText(contact.getUsername());
                        } else
                            inviteCodeEdit2.setText(trustedAccounts[1]);

                        // The cache stores account strings, not usernames, because later replace
                        // calls read the account from here.
                        SharedPrefManager.getInstance().saveVipAccount1(trustedAccounts[0]);
                        SharedPrefManager.getInstance().saveVipAccount2(trustedAccounts[1]);

                        // Each slot is grayed and then recolored by its own user-info reply.
                        fetchR2UserInfo(trustedAccounts[0], 1);
                        fetchR2UserInfo(trustedAccounts[1], 2);
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logDebug(logTag, "getVipInvitationList: onFailed()");

            }
        });

        pickerButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a network, only a message appears and the picker is not opened.
                if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                } else {
                    // Non-empty cached accounts override the array, so the picker sees the latest
                    // saved values even if the server list has not arrived. An empty cached value
                    // leaves the matching array entry unchanged.
                    String vipAccount1 = SharedPrefManager.getInstance().loadVipAccount1();
                    if (!TextUtils.isEmpty(vipAccount1))
                        trustedAccounts[0] = vipAccount1;

                    String vipAccount2 = SharedPrefManager.getInstance().loadVipAccount2();
                    if (!TextUtils.isEmpty(vipAccount2))
                        trustedAccounts[1] = vipAccount2;

                    Intent it = new Intent(UserTokenVipRestoreActivity.this, ContactPickerActivity.class);
                    it.putExtra("extra_multi_mode", false);
                    it.putExtra("extra_freemium_mode", true);
                    // The picker is opened in single-selection mode and receives both slots'
                    // accounts as the trust list.
                    it.putExtra("extra_freemium_trust_list", trustedAccounts);

                    startActivityForResult(it, REQUEST_PICK_CONTACT_1);
                }
            }
        });

        // Same flow as pickerButton1; only the request code differs, which routes the result to
        // slot 2.
        pickerButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                    showMessageById(R.string.toast_message_check_network_error, false);
                } else {
                    String vipAccount1 = SharedPrefManager.getInstance().loadVipAccount1();
                    if (!TextUtils.isEmpty(vipAccount1))
                        trustedAccounts[0] = vipAccount1;

                    String vipAccount2 = SharedPrefManager.getInstance().loadVipAccount2();
                    if (!TextUtils.isEmpty(vipAccount2))
                        trustedAccounts[1] = vipAccount2;

                    Intent it = new Intent(UserTokenVipRestoreActivity.this, ContactPickerActivity.class);
                    it.putExtra("extra_multi_mode", false);
                    it.putExtra("extra_freemium_mode", true);
                    it.putExtra("extra_freemium_trust_list", trustedAccounts);

                    startActivityForResult(it, REQUEST_PICK_CONTACT_2);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(logTag, "onActivityResult: requestCode = %d, resultCode = %d",
                requestCode, resultCode);

        switch (requestCode) {
            case REQUEST_PICK_CONTACT_1:
                // A cancelled pick or a missing result intent is ignored.
                if (resultCode == Activity.RESULT_OK && data != null) {


                    // The network is checked again on return. Without it, the replace is skipped
                    // and the pick is not kept anywhere.
                    if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                        showMessageById(R.string.toast_message_check_network_error, false);
                    } else {
                        // This event is recorded before the request is sent, so it runs whatever
                        // the request's outcome.
                        FabricEvents.trustedContactReplaceEvent();

                        // The old account comes from the slot-1 cache and the new one from the
                        // picker's selected_sip_account extra. Both are passed to
                        // replaceVipAccount in that order.
                        String vipAccount = SharedPrefManager.getInstance().loadVipAccount1();

                        String originalEmail = data.getStringExtra("selected_sip_account");

                        RubyCloudApi.getInstance().replaceVipAccount(vipAccount, originalEmail, new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object result) {
                                onReplaceSucceeded((ReplaceVipAccountResponse) result);
                            }

                            public void onReplaceSucceeded(final ReplaceVipAccountResponse response) {
                                AppLogger.logDebug(logTag, "replaceVipAccount: onSucceeded()");
                                AppLogger.logDebugIfEnabled(logTag, "replaceVipAccount = " + (new Gson().toJson(response)));

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        // The array, the field and the cache are all updated from
                                        // the server's new_email, not from the value the user
                                        // picked.
                                        trustedAccounts[0] = response.new_email;

                                        ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(response.new_email);

                                        if (contact != null)
                                            inviteCodeEdit1.setText(contact.getUsername());
                                        else
                                            inviteCodeEdit1.setText(trustedAccounts[0]);

                                        SharedPrefManager.getInstance().saveVipAccount1(response.new_email);

                                        // Grays slot 1 again and fetches user info for the new
                                        // account to set its final color.
                                        fetchR2UserInfo(response.new_email, 1);
                                    }
                                });
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                // show error dialog
                                showDialog(buildVipReplaceFailDialog(error, ""));
                            }
                        });
                    }
                }
                break;
            // Mirrors the slot-1 branch, using the slot-2 cache, index 1 and inviteCodeEdit2.
            case REQUEST_PICK_CONTACT_2:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    if (!FileUtils.isNetworkAvailable(getApplicationContext())) {
                        showMessageById(R.string.toast_message_check_network_error, false);
                    } else {

                        FabricEvents.trustedContactReplaceEvent();

                        String vipAccount = SharedPrefManager.getInstance().loadVipAccount2();
                        String originalEmail = data.getStringExtra("selected_sip_account");

                        RubyCloudApi.getInstance().replaceVipAccount(vipAccount, originalEmail, new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object result) {
                                onReplaceSucceeded((ReplaceVipAccountResponse) result);
                            }

                            public void onReplaceSucceeded(final ReplaceVipAccountResponse response) {
                                AppLogger.logDebug(logTag, "replaceVipAccount: onSucceeded()");
                                AppLogger.logDebugIfEnabled(logTag, "replaceVipAccount = " + (new Gson().toJson(response)));

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        trustedAccounts[1] = response.new_email;

                                        ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(response.new_email);

                                        if (contact != null)
                                            inviteCodeEdit2.setText(contact.getUsername());
                                        else
                                            inviteCodeEdit2.setText(trustedAccounts[1]);

                                        SharedPrefManager.getInstance().saveVipAccount2(response.new_email);

                                        fetchR2UserInfo(response.new_email, 2);
                                    }
                                });
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                // show error dialog
                                showDialog(buildVipReplaceFailDialog(error, ""));
                            }
                        });
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the back icon is registered with this listener. Tapping it finishes the screen with
        // RESULT_OK.
        switch (view.getId()) {
            case R.id.back:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(logTag, "onResume()");
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(logTag, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Grays the slot first so an earlier account's color does not linger while the request is
     * pending. runOnUiThread runs the change immediately when already on the UI thread, which is
     * the case for every caller here. The slot values 1 and 2 match SLOT_1 and SLOT_2.
     */
    private void fetchR2UserInfo(final String accessToken, final int slot) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (slot == 1)
                    inviteCodeEdit1.setTextColor(Color.GRAY);

                if (slot == 2)
                    inviteCodeEdit2.setTextColor(Color.GRAY);
            }
        });

        // Callers pass the slot's account string as accessToken. The reply is handled by
        // R2UserInfoCallback, which recolors the same slot.
        RubyCloudApi.getInstance().getR2UserInfo(accessToken, new R2UserInfoCallback(this, slot));
    }

    /**
     * The dialog title is fixed. The description is the message mapped from the error code; if
     * that is empty, it is a fallback string formatted with mailAddress.
     */
    private MessageDialogFragment buildVipReplaceFailDialog(RestfulError error, String mailAddress) {
        AppLogger.logDebug(logTag, "getVipReplaceFailDialog()");

        Context context = ApplicationContextHelper.getInstance().getContext();

        MessageDialogFragment dialog = new MessageDialogFragment();
        // Confirm events return to onClickConfirmButton, which hides the dialog for this tag.
        dialog.setListener(this);

        Bundle args = new Bundle();

        args.putString("dialog_tag", "TAG_VIP_REPLACE_FAIL_DIALOG");

        args.putBoolean("support_description", true);

        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        String serverMessage = "";
        // When there is an error, mailAddress is replaced by the error code. Example: code 500
        // with no mapped message gives the fallback text formatted with "500". With a null error,
        // the fallback uses the caller's mailAddress, and every caller here passes "".
        if (error != null) {
            serverMessage = RestfulError.getVipInviteErrMsg(error.getErrorCode());
            mailAddress = String.valueOf(error.getErrorCode());
        }

        String errorMessage = serverMessage;
        // TextUtils.isEmpty treats both null and "" as empty, so either value from the lookup
        // falls through to the fallback text.
        if (TextUtils.isEmpty(errorMessage))
            errorMessage = context.getString(R.string.dialog_message_replace_vip_account_email_fail, mailAddress);

        args.putString("title_text", context.getString(R.string.dialog_title_replace_vip_account_email_fail));
        args.putString("description_text", errorMessage);

        dialog.setArguments(args);

        return dialog;
    }
}
