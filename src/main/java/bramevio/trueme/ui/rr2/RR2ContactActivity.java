/*
 * Implements a screen that shows, adds, renames or deletes an RR2 contact, with the mode chosen by
 * an integer action read from the launching intent. onCreate binds the views, parses the contact
 * JSON and action, then sets widget visibility for that mode; action 8 instead replaces the layout
 * with a fan page fragment. Save, delete, QR scan and invitation flows call cloud or manager
 * singletons, and several post their results as numbered messages to a weak-referenced Handler
 * that updates the UI. The activity listens to the switchboard only between onStart and onStop,
 * and once it has changed the contact list it finishes on the next list-update notification.
 */
package bramevio.trueme.ui.rr2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.contact.TabHeadFragment;
import app.pager.TitledFragmentStatePagerAdapter;
import app.rr2.fanpage.RR2FanPageFragment;
import util.AppLogger;
import app.util.FabricEvents;
import util.FileUtils;
import app.util.GsonDeserializer;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.InviteCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;
import bramevio.trueme.cloud.ruby.model.rr2.UnSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasResp;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyAccountManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnAddContactRequestCallback;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.LockableViewPager;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity is its own listener for text edits, clicks, IME actions, switchboard updates, pager
 * changes and dialog buttons, so each callback below must check which view or dialog tag fired it.
 */
public class RR2ContactActivity extends BasePinCodeActivity
        implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, OnSwitchboardListener, ViewPager.OnPageChangeListener, MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "RR2ContactActivity";


    // Set when this screen changed the contact list; the next list update then finishes the activity.
    private boolean contactChanged = false;

    /**
     * Shown, together with twitterIcon, once getTwitterUserInfo returns a non-empty username; the
     * text is the username prefixed with "@".
     */
    private TextView twitterIdText;
    private ImageView twitterIcon;
    private RelativeLayout twitterButton;

    private EditText nameInput;
    private EditText emailInput;
    private LinearLayout buttonPanel;
    private Button deleteButton;
    private Button saveButton;
    private ProgressBar progressBar;
    private ImageView qrCodeImage;

    /**
     * Mode code from the "extra_contact_action" extra, defaulting to 6. It picks the widget layout
     * in updateViewsForMode, the request sent in updateContact, and whether onResume builds the
     * pager (5, 6 and 7).
     */
    private int contactAction;
    /**
     * Parsed from the "extra_contact_shortcut" JSON extra; null when the extra is absent or does
     * not parse. After a successful rename it is replaced by the updated contact taken from the
     * switchboard map.
     */
    private ContactShortcut contactShortcut;
    /**
     * Holds one TabHeadFragment page per account head; built in updatePager and locked against
     * swiping.
     */
    private LockableViewPager viewPager;

    /**
     * Pager page to show; starts at 1, follows onPageSelected, and is reloaded from
     * SharedPrefManager at the end of each onResume.
     */
    private int accountHeadIndex = 1;
    private Context context;
    /**
     * Taken from the "bearer_token" extra in loadIntentData; getStringExtra gives null when that
     * extra is absent.
     */
    private String bearerToken = "";

    /**
     * Moves results back onto the thread that created it and dispatches them by message code.
     * Codes: 1 show error text, 2 add a found contact, 3 offer an invitation dialog, 4 show a
     * not-found message, 5 send the invitation mail, 6 fill the fields from a scanned email and
     * save.
     */
    private static class MessageHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued; a
         * cleared reference makes the handler drop the message.
         */
        private WeakReference activityRef;

        MessageHandler(RR2ContactActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            RR2ContactActivity activity = (RR2ContactActivity) this.activityRef.get();
            // Messages that arrive after the activity is gone are logged and dropped, not handled.
            if (activity == null || message == null) {
                AppLogger.logWarn(RR2ContactActivity.TAG, "MsgHandler: activity or msg is null");
            } else if (activity.isFinishing()) {
                AppLogger.logWarnFormat(RR2ContactActivity.TAG, "MsgHandler: activity is finishing, msg = %d", message.what);
            } else {
                AppLogger.logDebugFormat(RR2ContactActivity.TAG, "MsgHandler: msg = %d", message.what);
                // Each code casts message.obj to the type its sender put there: a String for 1, 5
                // and 6, and a ContactShortcut for 2, 3 and 4.
                switch (message.what) {
                    case 1:
                        activity.showUpdateContactError((String) message.obj);
                        return;
                    case 2:
                        activity.addContactIfAccountExists((ContactShortcut) message.obj);
                        return;
                    case 3:
                        activity.showAccountNotFoundDialog((ContactShortcut) message.obj);
                        return;
                    case 4:
                        activity.showAccountNotFoundMessage((ContactShortcut) message.obj);
                        return;
                    case 5:
                        activity.sendAccountInvitationMail((String) message.obj);
                        return;
                    case 6:
                        activity.fillDataAndSaveContact((String) message.obj);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Created in onCreate on the main thread, so it binds to the main looper and runs every posted
     * message there.
     */
    private MessageHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_rr2_or_twitter_contact);
        // base_container is also the target that showFanPageFragment replaces in action 8.
        setSnackbarContainer(findViewById(R.id.base_container));

        handler = new MessageHandler(this);
        context = this;

        // The order matters: initViews must bind the fields first, because loadIntentData sets a
        // listener on twitterButton and updateViewsForMode changes the views for the action that
        // loadIntentData has just read.
        initViews();
        loadIntentData();
        updateViewsForMode();

    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // Only actions 5, 6 and 7 get the account head pager. It is rebuilt on every resume so its
        // pages are created again from the current contactShortcut.
        if (6 == contactAction || 7 == contactAction || 5 == contactAction) {
            updatePager();
        }
        // This runs after updatePager, so the pager opens on the index kept from the last page
        // selection or resume. On the first resume that index is 1.
        accountHeadIndex = SharedPrefManager.getInstance().getAccountHeadIndex();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");

        // Registration is paired with unregistration in onStop, so onNotifyUpdateContactList only
        // reaches a started activity.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebugFormat(TAG, "requestCode = %d", Integer.valueOf(requestCode));
        // Permissions are checked again here, not read from grantResults, and any that are still
        // not granted are collected.
        List<String> deniedList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            // A result other than 0 (PackageManager.PERMISSION_GRANTED) counts as denied.
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permission) != 0) {
                deniedList.add(permission);
            }
        }
        switch (requestCode) {
            // 1106 is the camera request made from the QR image click. When nothing is denied, the
            // reader starts with the same 1013 code that onActivityResult expects.
            case 1106:
                if (deniedList.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    startActivityForResult(new Intent(this, AddCreditOrContactQRCodeReaderActivity.class), 1013);
                    return;
                }
                AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", Integer.valueOf(deniedList.size()));
                // If any permission is still denied, the activity calls
                // startInstalledAppDetailsActivity and closes instead of retrying.
                startInstalledAppDetailsActivity();
                finish();
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", Integer.valueOf(requestCode), Integer.valueOf(resultCode));


        // 1013 is the request code used when starting the QR reader from
        // onClick and from the permission result.
        if (requestCode == 1013 && resultCode == RESULT_OK && data != null) {
            AppLogger.logInfo(TAG, "onActivityResult: ADD_CONTACT_QRCODE");
            data.getStringExtra("bar_code");
            // The scanned text is read from the "QR_code_value" extra and treated as an email
            // address.
            String qrCodeString = data.getStringExtra("QR_code_value");
            AppLogger.logInfo(TAG, "onActivityResult: qrCodeValue: " + qrCodeString);

            // Validate Email
            if (FileUtils.isValidEmail(qrCodeString)) {
                // A valid email goes through message 6, which fills both fields and clicks save,
                // so a scan alone can start an add request.
                handler.sendMessage(handler.obtainMessage(6, qrCodeString));
            } else {
                // An invalid scan posts message 1, which shows the error and brings the button
                // panel back.
                handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_add_invalid_email)));
            }

        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit in either field recomputes whether save is enabled.
        updateSaveButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Masks the action bits off the IME options.
        int imeAction = actionId & EditorInfo.IME_MASK_ACTION;
        String email;

        switch (imeAction) {
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                email = emailInput.getText().toString().trim();
                AppLogger.logDebugFormatIfEnabled(TAG, "email = %s", email);
                // From the email field, NEXT either closes the keyboard (empty email or save
                // disabled) or submits by clicking save.
                if (v == emailInput) {
                    AppLogger.logDebug(TAG, "view is Email Text");
                    if (TextUtils.isEmpty(email)) {
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                        break;
                    } else if (saveButton != null) {
                        if (saveButton.isEnabled()) {
                            AppLogger.logDebug(TAG, "SaveButton: performClick");
                            saveButton.performClick();
                            break;
                        }
                        AppLogger.logWarn(TAG, "SaveButton is disable ");
                        // The name field's window token is used to hide the keyboard; both fields
                        // are in the same window.
                        imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                        break;
                    }
                } else if (v == nameInput) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    if (contactShortcut != null) {
                        if (TextUtils.isEmpty(email)) {
                            break;
                        } else if (saveButton != null) {
                            if (saveButton.isEnabled()) {
                                AppLogger.logDebug(TAG, "SaveButton: performClick");
                                saveButton.performClick();
                                break;
                            }
                            AppLogger.logWarn(TAG, "SaveButton is disable ");
                            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                            break;
                        }
                    }
                }
                break;
            // DONE only logs whether save is enabled; it does not click it.
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                if (saveButton != null) {
                    if (saveButton.isEnabled()) {
                        AppLogger.logDebug(TAG, "SaveButton: performClick");
                    } else {
                        AppLogger.logWarn(TAG, "SaveButton is disable ");
                    }
                }
        }
        // Returning false leaves the action unconsumed, so the editor still runs its default
        // handling, such as moving focus on NEXT.
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Remembers the chosen page so the next updatePager opens on it, until onResume reloads
        // the stored index.
        accountHeadIndex = position;
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // Single-argument form delegates with a null cancel tag; only dialogTag selects the
        // action.
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        // Cancel closes the dialog without restoring the button panel; the panel was already shown
        // again before either dialog opened.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add_contact_qr_code_image:
                AppLogger.logDebug(TAG, "onClick(): qrCode image");
                // With camera permission the QR reader starts at once; without it, the permission
                // request leads to onRequestPermissionsResult with code 1106.
                if (checkSelfSinglePermission("android.permission.CAMERA")) {
                    startActivityForResult(new Intent(this, AddCreditOrContactQRCodeReaderActivity.class), 1013);
                    return;
                } else {
                    requestPermissionAndStart("android.permission.CAMERA", 1106);
                    return;
                }
            // Tapping the title or the back view both just close the screen.
            case R.id.title:
            case R.id.back:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                return;
            case R.id.delete_button:
                AppLogger.logDebug(TAG, "onClick(): delete button");
                // Delete only opens a confirmation dialog; the removal happens in
                // onClickConfirmButton for "delete_contact_dialog".
                showDialog(createDeleteContactDialog(this));
                return;
            case R.id.save_button:
                AppLogger.logDebug(TAG, "onClick(): save button");
                // The panel is hidden and the progress bar shown before the request. Error paths
                // (messages 1, 3 and 4) show the panel again, and success paths close or update
                // the screen.
                showButtonPanel(false);
                updateContact();
                return;
            default:
                return;
        }
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String cancelTag) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", dialogTag);

        String email;
        // The case strings must match the "dialog_tag" values set in createDeleteContactDialog and
        // createSendInvitationMailDialog.
        switch (dialogTag) {
            case "send_account_invitation_mail_dialog":
                // The address is read again from the field, not from the contact that was not
                // found, and checked once more before the invite is sent.
                email = emailInput.getText().toString().trim();
                if (FileUtils.isValidEmail(email)) {
                    FabricEvents.contactInviteSendEvent();
                    showButtonPanel(false);
                    // The invite is sent through message 5 so it runs on the handler's thread
                    // after the dialog closes.
                    handler.sendMessage(handler.obtainMessage(5, email));
                } else {
                    // With an invalid email the dialog still closes, and no request is sent.
                    AppLogger.logError(TAG, "onClickConfirmButton: email is invalid");
                }
                hideDialog();
                return;
            case "delete_contact_dialog":
                FabricEvents.contactRemoveEvent();
                showButtonPanel(false);
                // deleteRR2Contact removes the contact locally before the server call, so the
                // list-update notification can finish this screen.
                deleteRR2Contact();
                hideDialog();
                return;
            default:
                return;
        }
    }

    /**
     * The name comes from FileUtils.getLocalPart(email) and the email from the scan. performClick
     * then goes through onClick's save branch, so the panel hides and updateContact runs with the
     * current contactAction.
     */
    private void fillDataAndSaveContact(String email) {
        AppLogger.logDebug(TAG, "fillDataAndSaveContact()");
        nameInput.setText(FileUtils.getLocalPart(email));
        emailInput.setText(email);
        saveButton.performClick();
    }

    /**
     * Reached through message 2 when addRubyAccount finds the account; the found contact, not the
     * one built locally, is added.
     */
    private void addContactIfAccountExists(final ContactShortcut contact) {
        AppLogger.logDebug(TAG, "onCheckAccountExist()");
        if (contact == null) {
            AppLogger.logError(TAG, "contact should not be null");
            return;
        }

        // Set before the request so the list-update notification that follows closes the screen.
        contactChanged = true;
        final RR2ContactActivity activity = this;
        SwitchboardManager.getInstance(this).addContact(contact, new OnAddContactRequestCallback() {
            @Override
            public void onInviteContact(ContactShortcut contact) {
                // Only type 1 contacts trigger sendAddVoipCommand, with the contact's username,
                // SIP account and email.
                if (contact.getType() == 1) {
                    AppLogger.logDebug(TAG, "addContact: ADD_REQUEST");
                    RubyAccountManager.getInstance(activity).sendAddVoipCommand(1,
                            contact.getUsername(), contact.getSipAccount(), contact.getEmail());
                }
            }
        });
    }

    /**
     * Message 4 path: the lookup failed or returned no contact, so the panel comes back with the
     * network-check text.
     */
    private void showAccountNotFoundMessage(ContactShortcut contact) {
        AppLogger.logDebug(TAG, "onCheckAccountNotFound()");
        if (contact == null) {
            AppLogger.logError(TAG, "contact should not be null");
            return;
        }
        showButtonPanel(true);
        showMessage(getString(R.string.oobe_email_sign_up_check_network), true);
    }

    /**
     * Message 3 path: no account exists for the address, so the panel comes back and the user is
     * offered an invitation mail.
     */
    private void showAccountNotFoundDialog(ContactShortcut contact) {
        AppLogger.logDebug(TAG, "onCheckAccountNotFound()");
        if (contact == null) {
            AppLogger.logError(TAG, "contact should not be null");
            return;
        }
        showButtonPanel(true);
        showDialog(createSendInvitationMailDialog(this));
    }

    private void sendAccountInvitationMail(String email) {
        AppLogger.logDebug(TAG, "onSendAccountInvitationMail()");
        // An empty address is logged and no request is made.
        if (TextUtils.isEmpty(email)) {
            AppLogger.logError(TAG, "email not be null");
        } else {
            RubyCloudApi.getInstance().invite(email, new InviteCallback() {
                @Override
                public void onSucceeded(Status status) {
                    AppLogger.logInfo(RR2ContactActivity.TAG, "onSendAccountInvitationMail: onSucceeded()");
                    // A sent invitation closes the screen.
                    finish();
                }

                @Override
                public void onFailed(RestfulError error) {
                    AppLogger.logError(RR2ContactActivity.TAG, "onSendAccountInvitationMail: onFailed()");
                    // The failure message is posted before the error codes are checked, so the
                    // error toast is queued even if the app then moves to an account screen.
                    handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_send_account_invitation_mail)));
                    if (error != null) {
                        // The error code is checked against both conditions independently, so in
                        // principle both navigation calls can run for one error.
                        if (FileUtils.isDisableError(error.getErrorCode())) {
                            CasperAgentManager.getInstance().gotoAccountDisable();
                        }
                        if (FileUtils.isAccountNotExistError(error.getErrorCode())) {
                            CasperAgentManager.getInstance().gotoAccountNotExist();
                        }
                    }
                }
            });
        }
    }

    private void showUpdateContactError(String errMessage) {
        String toastMessage;
        // A null or empty error text falls back to the network-check string.
        if (TextUtils.isEmpty(errMessage)) {
            AppLogger.logDebug(TAG, "onUpdateContactShowErrorMsg: toastMessage is empty. use default string");
            toastMessage = getString(R.string.oobe_email_sign_up_check_network);
        } else {
            toastMessage = errMessage;
        }
        // Showing the panel again also turns the inputs back on in add mode, so the user can
        // change the values and retry.
        showButtonPanel(true);
        showMessage(toastMessage, true);
    }

    private void updateContact() {
        AppLogger.logDebug(TAG, "updateContact()");
        // A save started while the activity is closing is ignored.
        if (isFinishing()) {
            AppLogger.logError(TAG, "updateContact: activity is finishing");
            return;
        }

        final String name = nameInput.getText().toString().trim();
        // Only the email is lowercased; the name keeps its case. The email is the value used in
        // the requests and in the comparison below.
        final String email = emailInput.getText().toString().trim().toLowerCase();

        AppLogger.logDebugFormatIfEnabled(TAG, "updateContact: user name = %s, email = %s", name, email);
        // Both fields must be non-empty; otherwise the method returns and the panel hidden by
        // onClick stays hidden.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email)) {
            AppLogger.logError(TAG, "updateContact: username and email should not be null");
            return;
        }
        // Drops error messages still queued from an earlier attempt so they cannot appear over
        // this new request.
        handler.removeMessages(1);
        // Action 6 renames and actions 2 and 3 add. For any other action the method returns here
        // without a request and without restoring the button panel.
        if (6 == contactAction) {
            AppLogger.logDebug(TAG, "updateContact: Edit RR2 contact");
            RubyCloudApi.getInstance().updateRR2Alias(name, new DefaultCallback() {
                    public void handleAliasUpdateResponse(UpdateRR2AliasResp resp) {
                        AppLogger.logDebug(TAG, "updateRR2Alias.onSucceeded");
                        AppLogger.logDebugIfEnabled(TAG, "updateRR2Alias = " + (new Gson()).toJson(resp));

                        if (resp != null) {
                            try {
                                // An empty alias in the response is treated as no change, and
                                // nothing is shown.
                                if (!TextUtils.isEmpty(resp.alias)) {
                                    // The contact is looked up in the switchboard map by the uid
                                    // of the loaded contact, so the map entry is updated, not a
                                    // copy.
                                    ContactShortcut rr2Contact = SwitchboardManager.getInstance()
                                            .getRR2ContactFromMap(contactShortcut.getUid());
                                    // The comparison is exact, so the rename only applies when the
                                    // stored email equals the trimmed, lowercased input text.
                                    if (email.equals(contactShortcut.getEmail()) && rr2Contact != null) {
                                        rr2Contact.setUsername(resp.alias);
                                        contactChanged = true;
                                        // Edit mode is set before updateContact, and
                                        // contactChanged is set before it, so the resulting list
                                        // notification closes this screen.
                                        SwitchboardManager.getInstance().setEditContactMode(true);
                                        SwitchboardManager.getInstance().updateContact(rr2Contact, false);
                                        // The field now points at the updated map entry, so later
                                        // username comparisons in updateSaveButtonState use the
                                        // new alias.
                                        contactShortcut = rr2Contact;

                                        showMessageById(R.string.toast_contact_update, true);
                                    } else {
                                        AppLogger.logError(TAG, "email is different or contact is null");
                                        handler.sendMessage(handler.obtainMessage(1, getString(R.string.update_contact_fail)));
                                    }
                                }
                            } catch (Exception e) {
                                // Any exception while applying the alias, such as a null
                                // contactShortcut, is reported as message 1 with the update-failed
                                // text.
                                handler.sendMessage(handler.obtainMessage(1, getString(R.string.update_contact_fail)));
                            }

                        }
                    }
                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logDebug(TAG, "updateRR2Alias.onFailed");
                        if (error != null) {
                            AppLogger.logError(TAG, "updateRR2Alias.onFailed: errorMessage = " + error.getMessage());
                        }
                    }

                    @Override
                    public void onSucceeded(Object result) {
                        // The result is cast straight to UpdateRR2AliasResp, so the callback must
                        // deliver that type.
                        handleAliasUpdateResponse((UpdateRR2AliasResp) result);
                    }
                });
        } else if (2 == contactAction || 3 == contactAction) {
            AppLogger.logDebug(TAG, "updateContact: Add contact");
            // The locally built contact has type 1, uid "-1", the entered name and the lowercased
            // email; it is what messages 3 and 4 carry when no server contact is returned.
            final ContactShortcut newContact = new ContactShortcut(1, "-1", "0", name, "", email, "", "", false, "", "");
            // Each outcome becomes a handler message: found goes to 2, not found to 3, and both
            // failure and a null result go to 4.
            RubyCloudManager.getInstance().addRubyAccount(newContact, new OnRubyAccountCallback() {
                @Override
                public void onNotFound() {
                    handler.sendMessage(handler.obtainMessage(3, newContact));
                }

                @Override
                public void onFailed(RestfulError error) {
                    handler.sendMessage(handler.obtainMessage(4, newContact));
                }

                @Override
                public void onSucceeded(ContactShortcut contact) {
                    if (contact != null) {
                        handler.sendMessage(handler.obtainMessage(2, contact));
                    } else {
                        handler.sendMessage(handler.obtainMessage(4, newContact));
                    }
                }
            });
        }


    }

    /**
     * The dialog carries the "delete_contact_dialog" tag, and its confirm button goes back to
     * onClickConfirmButton through setListener(this).
     */
    private MessageDialogFragment createDeleteContactDialog(Context context) {
        AppLogger.logDebug(TAG, "getDeleteContactDialogFragment()");
        MessageDialogFragment df = new MessageDialogFragment();
        df.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "delete_contact_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.delete_contact_dialog_title));
        bundle.putString("description_text", context.getString(R.string.delete_contact_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        df.setArguments(bundle);
        return df;
    }

    /**
     * Same layout as the delete dialog, but tagged "send_account_invitation_mail_dialog" so
     * confirm leads to the invite path.
     */
    private MessageDialogFragment createSendInvitationMailDialog(Context context) {
        AppLogger.logDebug(TAG, "getSendAccountInvitationMailFragment()");
        MessageDialogFragment df = new MessageDialogFragment();
        df.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "send_account_invitation_mail_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.send_account_invitation_mail_dialog_title));
        bundle.putString("description_text", context.getString(R.string.send_account_invitation_mail_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        df.setArguments(bundle);
        return df;
    }

    private void deleteRR2Contact() {
        AppLogger.logDebug(TAG, "deleteRR2Contact():");
        // Without a loaded contact nothing is deleted, and the progress bar shown by the caller
        // stays visible.
        if (contactShortcut == null) {
            AppLogger.logError(TAG, "mContactShortcut is null");
        } else {
            // Set first so the switchboard update caused by the local delete finishes this
            // activity.
            contactChanged = true;
            SwitchboardManager.getInstance(this).deleteRR2Contact(contactShortcut);

            // The server unsubscribe runs after the local removal and does not roll it back on
            // failure; onFailed only logs.
            RubyCloudApi.getInstance().unSubscribeRR2(contactShortcut.getUid(), new DefaultCallback() {
                public void handleUnsubscribeResponse(UnSubscribeRR2Resp resp) {
                    AppLogger.logDebug(TAG, "unSubscribeRR2.onSucceeded");
                    AppLogger.logDebugIfEnabled(TAG, "unSubscribeRR2 = " + (new Gson()).toJson(resp));

                    if (resp != null) {
                        // The uid is only stored in the RR2 blacklist once the server returns a
                        // response object.
                        SharedPrefManager.getInstance().saveRR2BlackList(contactShortcut.getUid());
                        // The toast is posted to the UI thread because this callback's thread is
                        // not fixed here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageById(R.string.toast_contact_deleted, true);
                            }
                        });
                    }
                }
                @Override
                public void onFailed(RestfulError error) {
                    AppLogger.logDebug(TAG, "unSubscribeRR2.onFailed");
                    if (error != null) {
                        AppLogger.logError(TAG, "unSubscribeRR2.onFailed: errorMessage = " + error.getMessage());
                    }
                }

                @Override
                public void onSucceeded(Object result) {
                    handleUnsubscribeResponse((UnSubscribeRR2Resp) result);
                }
            });
        }
    }

    /**
     * Binds every view and registers this activity as the click, text and IME listener for the
     * inputs and buttons. It must run before any code that reads these fields.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        twitterIdText = (TextView) findViewById(R.id.twitter_id);
        twitterIcon = (ImageView) findViewById(R.id.twitter_icon);
        twitterButton = (RelativeLayout) findViewById(R.id.twitter_button);
        viewPager = (LockableViewPager) findViewById(R.id.viewPager);

        qrCodeImage = (ImageView) findViewById(R.id.add_contact_qr_code_image);
        qrCodeImage.setOnClickListener(this);

        emailInput = (EditText) findViewById(R.id.email_input_text);
        emailInput.addTextChangedListener(this);
        emailInput.setOnEditorActionListener(this);

        nameInput = (EditText) findViewById(R.id.name);
        nameInput.addTextChangedListener(this);
        nameInput.setOnEditorActionListener(this);

        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the progress spinner red by applying a SRC_IN colour filter to its indeterminate
        // drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            String contactJson = intent.getStringExtra("extra_contact_shortcut");
            // This first read defaults to -1 and is only used to tell whether action 3 was
            // requested. For example, with no extra the type is -1 while contactAction below
            // becomes 6.
            int type = intent.getIntExtra("extra_contact_action", -1);
            if (contactJson != null) {
                AppLogger.logDebugFormatIfEnabled(TAG, "onCreate(): contactJson = %s", contactJson);
                contactShortcut = GsonDeserializer.fromJson2(contactJson, ContactShortcut.class);
                if (contactShortcut != null) {
                    AppLogger.logInfoFormatIfEnabled(TAG, "onCreate(): shortcut index = %d, uid = %s, user name = %s, sip account = %s, alias = %s",
                            contactShortcut.getShortcut(), contactShortcut.getUid()
                            , contactShortcut.getUsername(), contactShortcut.getSipAccount(), contactShortcut.getAliasName());
                    // For action 3 the parsed contact is switched to type 1.
                    if (type == 3) {
                        contactShortcut.setType(1);
                    }
                } else {
                    AppLogger.logError(TAG, "onCreate(): mContactShortcut is null");
                }
            } else {
                AppLogger.logInfo(TAG, "onCreate(): contactJson is null");
            }

            // The same extra is read again with default 6, so a missing action behaves as a
            // rename.
            contactAction = intent.getIntExtra("extra_contact_action", 6);
            bearerToken = intent.getStringExtra("bearer_token");
            // Action 8 shows the fan page instead of the contact form and returns early, so the
            // Twitter lookup and Twitter button listener below are not set up.
            if (8 == contactAction) {
                ArrayList<BulletinInfo> twitterMapList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(contactShortcut.getUid());
                if (twitterMapList != null) {
                    // Up to two bulletins are passed as JSON: two or more gives items 0 and 1, one
                    // gives item 0 and "", and an empty or null list gives "" for both.
                    if (twitterMapList.size() > 1) {
                        showFanPageFragment(contactJson, (new Gson()).toJson(SwitchboardManager.getInstance()
                                        .getContactListRR2BulletinMap(contactShortcut.getUid()).get(0)),
                                (new Gson()).toJson(SwitchboardManager.getInstance()
                                        .getContactListRR2BulletinMap(contactShortcut.getUid()).get(1)));
                    } else if (twitterMapList.size() == 1) {
                        showFanPageFragment(contactJson, (new Gson()).toJson(SwitchboardManager.getInstance()
                                        .getContactListRR2BulletinMap(contactShortcut.getUid()).get(0)),
                                "");
                    } else {
                        showFanPageFragment(contactJson, "", "");
                    }
                } else {
                    showFanPageFragment(contactJson, "", "");
                }
                return;
            }
        } else {
            AppLogger.logError(TAG, "getIntent is null");
        }

        // Asks the cloud for the contact's Twitter data by uid; only the success path with a
        // non-empty username changes the UI.
        RubyCloudApi.getInstance().getTwitterUserInfo(contactShortcut.getUid(), new DefaultCallback() {
            public void handleUserInfoResponse(GetUserInfoResp resp) {
                AppLogger.logDebug(TAG, "getTwitterUserInfo.onSucceeded");
                AppLogger.logDebugIfEnabled(TAG, "getTwitterUserInfo = " + (new Gson()).toJson(resp));

                if (resp != null) {
                    TwitterData twitter = resp.twitter;
                    if (twitter != null && !TextUtils.isEmpty(twitter.username)) {
                        // The username is shown with an "@" prefix, and both the text and the icon
                        // become visible.
                        twitterIdText.setText("@" + resp.twitter.username);
                        twitterIdText.setVisibility(View.VISIBLE);
                        twitterIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logDebug(TAG, "getTwitterUserInfo.onFailed");
                if (error != null) {
                    AppLogger.logError(TAG, "getTwitterUserInfo.onFailed: errorMessage = " + error.getMessage());
                }
            }

            @Override
            public void onSucceeded(Object result) {
                // The result is cast straight to GetUserInfoResp before handling.
                handleUserInfoResponse((GetUserInfoResp) result);
            }
        });

        // The Twitter button opens RR2Manager's Twitter OAuth2 URL, with this activity as the
        // context.
        if (twitterButton != null) {
            final Activity activity = this;
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RR2Manager.getInstance().openTwitterOAuth2URL(activity);
                }
            });
        }
    }

    /**
     * Builds an RR2FanPageFragment from the contact JSON and up to two bulletin JSON strings, and
     * replaces base_container with it, which covers the contact form.
     */
    private void showFanPageFragment(String contactJson, String bulletinJson1, String bulletinJson2) {
        Fragment fragment = new RR2FanPageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("RR2FanPageFragment.RR2Contact", contactJson);
        bundle.putString("RR2FanPageFragment.BulletinInfo", bulletinJson1);
        bundle.putString("RR2FanPageFragment.BulletinInfo2", bulletinJson2);
        fragment.setArguments(bundle);
        // commit() schedules the transaction asynchronously, so the fragment appears after
        // onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.base_container, fragment).commit();
    }

    /**
     * Rebuilds the adapter from scratch on each call. The four pages differ only by their
     * "extra_contact" index 0 to 3, and each carries the same contact JSON.
     */
    private void updatePager() {
        AppLogger.logDebug(TAG, "updatePager()");
        if (viewPager == null) {
            AppLogger.logError(TAG, "mCardViewPager is null");
            return;
        }
        TitledFragmentStatePagerAdapter pagerAdapter = new TitledFragmentStatePagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < 4; i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("extra_contact", i);
            bundle.putString("extra_rr2_head", (new Gson()).toJson(contactShortcut));
            Fragment fragment = new TabHeadFragment();
            fragment.setArguments(bundle);
            pagerAdapter.addFragment(fragment, "");
        }


        // With an offscreen limit of 4, all four pages stay created, since no more than three
        // others are ever off screen.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(accountHeadIndex);
        viewPager.addOnPageChangeListener(this);
        viewPager.setVisibility(View.VISIBLE);
        // Swipe is locked, so the page changes only through setCurrentItem calls.
        viewPager.setSwipeLocked(true);
    }

    /**
     * Adjusts the widgets for contactAction. Any value not listed, such as 8, leaves the layout as
     * inflated.
     */
    private void updateViewsForMode() {
        switch (contactAction) {
            case 0:// Edit mode
                fillContactFields();
                showButtonPanel(true);
                // Modes 0 and 1 hide the QR image with INVISIBLE, which keeps its space in the
                // layout.
                qrCodeImage.setVisibility(View.INVISIBLE);
                break;
            // Mode 1 is view-only: the name is locked and both buttons are removed.
            case 1:
                fillContactFields();
                nameInput.setEnabled(false);
                deleteButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                qrCodeImage.setVisibility(View.INVISIBLE);
                break;
            case 2:// Add mode
                emailInput.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.GONE);
                showButtonPanel(true);
                qrCodeImage.setVisibility(View.VISIBLE);
                // The QR icon is scaled to a 50 dp square with filtering off; if the drawable is
                // null, the image view keeps its layout image.
                BitmapDrawable imageBitmap = (BitmapDrawable) getDrawable(R.drawable.r2qr_icon);
                int imageSize = FileUtils.dpToPx(50.0F, getApplicationContext());
                if (imageBitmap != null) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(imageBitmap.getBitmap(), imageSize, imageSize, false);
                    qrCodeImage.setImageBitmap(bitmap);
                }
                break;
            // Mode 3 enables save directly after the fields are filled. Any later text edit
            // recomputes it through updateSaveButtonState.
            case 3:
                fillContactFields();
                deleteButton.setVisibility(View.GONE);
                saveButton.setEnabled(true);
                qrCodeImage.setVisibility(View.GONE);
                break;
            case 4:
                fillContactFields();
                showButtonPanel(true);
                deleteButton.setVisibility(View.GONE);
                qrCodeImage.setVisibility(View.INVISIBLE);
                break;
            // Mode 5 offers delete only; save is gone and fillContactFields locks the name.
            case 5:
                fillContactFields();
                showButtonPanel(true);
                deleteButton.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.GONE);
                qrCodeImage.setVisibility(View.INVISIBLE);
                break;
            // Mode 6 is the rename mode used by updateContact. Delete stays INVISIBLE so it still
            // takes up space, and save gets the light blue background.
            case 6:
                fillContactFields();
                showButtonPanel(true);
                deleteButton.setVisibility(View.INVISIBLE);
                qrCodeImage.setVisibility(View.INVISIBLE);
                saveButton.setBackground(getDrawable(R.drawable.button_casper_sqare_light_blue));
                break;
            // Mode 7 reuses the name field for a Twitter id hint; fillContactFields does not fill
            // the name in this mode.
            case 7:
                nameInput.setHint(getString(R.string.label_hint_rr2_contact_input_twitter_id));
                fillContactFields();
                showButtonPanel(true);
                deleteButton.setVisibility(View.INVISIBLE);
                qrCodeImage.setVisibility(View.INVISIBLE);
                saveButton.setBackground(getDrawable(R.drawable.button_casper_sqare_light_blue));
                break;
            default:
                break;
        }
    }


    /**
     * Fills the email for any loaded contact, but the name only in modes 6 and 5. Each setText
     * also runs afterTextChanged, so the save button state is recomputed.
     */
    private void fillContactFields() {
        if (contactShortcut != null) {
            String user_name = contactShortcut.getUsername();
            String email = contactShortcut.getEmail();

            if (6 == contactAction)
                nameInput.setText(user_name);
            else if (5 == contactAction){
                nameInput.setText(user_name);
                nameInput.setEnabled(false);
            }
            emailInput.setText(email);

            // Puts the cursor after the existing name so typing appends to it.
            if (!TextUtils.isEmpty(user_name))
                nameInput.setSelection(nameInput.getText().toString().length());

            // Delete is only enabled when the contact has a username; visibility is set separately
            // per mode.
            if (!TextUtils.isEmpty(user_name))
                deleteButton.setEnabled(true);
        }
    }

    private void setNextImeAction(boolean value) {
        // 5 and 6 are EditorInfo.IME_ACTION_NEXT and IME_ACTION_DONE, so the name field offers
        // NEXT while editable and DONE while a request is running.
        nameInput.setImeOptions(value ? 5 : 6);
    }

    /**
     * Switches between the button panel and the progress bar; in modes 2 and 0 it also sets which
     * inputs may be edited.
     */
    private void showButtonPanel(boolean show) {
        AppLogger.logDebugFormat(TAG, "showButtonPanel(): enabled = %b", Boolean.valueOf(show));

        // In add mode the inputs are locked while a request is running (show false) and unlocked
        // when the panel returns.
        if (2 == contactAction) {
            AppLogger.logDebug(TAG, "showButtonPanel: Add mode");
            nameInput.setEnabled(show);
            emailInput.setEnabled(show);
            setNextImeAction(show);
        } else if (contactAction == 0) {
            AppLogger.logDebug(TAG, "showButtonPanel: Edit mode.");
            nameInput.setEnabled(true);
            emailInput.setEnabled(false);
        }
        // Recomputes save from the current text so a restored panel never shows a stale enabled
        // state.
        updateSaveButtonState();


        if (show) {
            buttonPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateSaveButtonState() {
        boolean valid = false;
        String _name = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        if (contactShortcut != null) {
            // With a loaded contact, the name must differ from the stored username. For example,
            // stored "Ann" with typed "Ann" leaves save disabled, while "Anna" with a non-empty
            // email enables it. Without a contact, any non-empty name and email are enough.
            if (!TextUtils.isEmpty(_name) && !TextUtils.equals(_name, contactShortcut.getUsername()) && !TextUtils.isEmpty(email)) {
                valid = true;
            }
        } else if (!TextUtils.isEmpty(_name) && !TextUtils.isEmpty(email)) {
            valid = true;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "updateButton() enabled: %b", Boolean.valueOf(valid));
        saveButton.setEnabled(valid);
    }

    @Override
    public void onNotifyUpdateContactList() {
        AppLogger.logDebug(TAG, "onNotifyUpdateContactList()");
        // Only a change started on this screen (add, rename or delete) closes it. Queued error
        // messages are dropped first so no toast appears while closing.
        if (contactChanged) {
            handler.removeMessages(1);
            finish();
            return;
        }
        AppLogger.logWarn(TAG, "No need update contact list");
    }

}
