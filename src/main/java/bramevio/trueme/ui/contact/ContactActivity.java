/*
 * Screen for adding, editing, viewing and deleting one contact. The mode comes from an integer
 * action extra, which the static start helpers put on the intent next to the contact serialized as
 * JSON. onCreate wires the views, reads the intent, then lays out the views for that action. The
 * save button hides the button panel and runs updateContact, which either renames an RR2 alias
 * through the cloud API, renames a stored contact locally, or looks up a new address through
 * RubyCloudManager. Network callbacks post numbered messages to a MessageHandler, and the
 * switchboard listener finishes the screen once contactChanged is set and the contact list
 * changes.
 */
package bramevio.trueme.ui.contact;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.InviteCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateRR2AliasResp;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.RubyAccountManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnAddContactRequestCallback;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.FabricEvents;
import util.FileUtils;
import app.util.GsonDeserializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactActivity
        extends BasePinCodeActivity
        implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, OnSwitchboardListener, MessageDialogFragment.DialogListener {

    //log tag
    private static final String TAG = AppLogger.getTagPrefix() + "ContactActivity";

    /**
     * Request code for the QR reader screen; onActivityResult only acts on a result carrying this
     * code, so both startActivityForResult calls must pass it.
     */
    private final static int ADD_CONTACT_QRCODE =1013;

    /**
     * The CONTACT_ACT_* values are stored in contactAction and passed as the
     * "extra_contact_action" intent extra; updateViewsForAction, showButtonPanel and updateContact
     * each branch on them.
     */
    public static final int CONTACT_ACT_EDIT = 0;
    public static final int CONTACT_ACT_VIEW = 1;
    public static final int CONTACT_ACT_ADD = 2;
    public static final int CONTACT_ACT_ADD_REQUEST = 3;
    public static final int CONTACT_ACT_ADD_NOTIFY = 4;
    public static final int CONTACT_ACT_ADD_HISTORY = 5;
    public static final int CONTACT_ACT_AUTHENTICATOR = 6;
    /**
     * Current mode, one of the CONTACT_ACT_* values; it is set in initDataFromIntent before
     * updateViewsForAction reads it.
     */
    private int contactAction;

    private TextView titleView;
    private EditText nameInput;
    private EditText emailInput;

    /**
     * Holds the delete and save buttons; showButtonPanel swaps it with progressBar so that only
     * one of the two is visible at a time.
     */
    private LinearLayout buttonPanel;
    private Button deleteButton;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Set by delete, add and edit paths; onNotifyUpdateContactList finishes the screen only when
     * this is true, so unrelated contact list updates leave the screen open.
     */
    private boolean contactChanged = false;


    private ImageView qrCodeImage;
    /**
     * Contact being shown or edited; it stays null in plain add mode, which changes how
     * updateSaveButton and the name field's editor action behave.
     */
    private ContactShortcut contactShortcut;


    /**
     * Created in onCreate before any callback can post to it.
     */
    private MessageHandler handler;
    private Context context;


    //single message handler
    private static class MessageHandler extends Handler {
        /**
         * Weak reference so that queued messages do not keep a destroyed activity reachable;
         * handleMessage drops the message once get() returns null.
         */
        private WeakReference activityRef;

        /**
         * The no-argument Handler constructor binds to the looper of the calling thread, which
         * here is the one running onCreate, so every case below runs there whatever thread posted
         * the message.
         */
        MessageHandler(ContactActivity activity) {
            super();
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Either a cleared reference or a finishing activity ends handling early, so late
            // network results never touch views that are going away.
            ContactActivity activity = (ContactActivity)activityRef.get();
            if (activity == null || msg == null) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }

            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // Message codes: 1 shows an error text (obj is a String, may be empty), 2 adds the
            // found contact, 3 offers an invitation, 4 shows a not-found error, 5 sends an
            // invitation mail to the String in obj, and 6 fills the fields from a scanned value
            // and saves.
            switch (msg.what) {
                case 1:
                    activity.showUpdateError((String)msg.obj);
                    break;

                case 2:
                    activity.addContactRequest((ContactShortcut)msg.obj);
                    break;

                case 3:
                    activity.showInvitationDialog((ContactShortcut)msg.obj);
                    break;

                case 4:
                    activity.showNotFoundError((ContactShortcut)msg.obj);
                    break;

                case 5:
                    activity.sendAccountInvitationMail((String)msg.obj);
                    break;

                case 6:
                    activity.fillAndSaveContact((String)msg.obj);
                    break;

                default:
                    break;
            }
        }
    }




    //delete contact
    private void deleteContact() {
        AppLogger.logDebug(TAG, "deleteContact():");
        // Reached from the delete dialog's confirm button; with no contact loaded there is nothing
        // to remove.
        if (contactShortcut == null) {
            AppLogger.logError(TAG, "mContactShortcut is null");
            return;
        }

        // R9 support contacts are blacklisted by uid, and their email-to-name pair is also removed
        // from the import edit list that updateContact writes in edit mode.
        if (contactShortcut.isTypeR9Support()) {
            SharedPrefManager.getInstance().saveR9SupportBlackList(contactShortcut.getUid());

            Map<String, String> importMap = new HashMap<>();
            importMap.put(contactShortcut.getEmail(), contactShortcut.getUsername());
            SharedPrefManager.getInstance().deleteStringMapToSharedPreferences(importMap,
                    "pref_contacts_import", "key_edit_import_list");
        }
        else {
            // Contacts with a group name go to the team blacklist by email; this check comes
            // first, so an import contact that also has a group name lands only in the team
            // blacklist.
            if (!TextUtils.isEmpty(contactShortcut.getGroupName())) {
                SharedPrefManager.getInstance().saveMyTeamBlackList(contactShortcut.getEmail());
            } else if (contactShortcut.isTypeImport()) {
                SharedPrefManager.getInstance().saveImportBlackList(contactShortcut.getEmail());
            }
        }

        // Set before the switchboard call so that the list update that deleteContact may trigger
        // finds it true and finishes the screen.
        contactChanged = true;
        SwitchboardManager.getInstance(this).deleteContact(contactShortcut);
        showMessageById(R.string.toast_contact_deleted, true);
    }


    /**
     * In add mode the name field's IME action is NEXT while input is enabled and DONE while the
     * panel is hidden; onEditorAction handles both.
     */
    private void setImeActionOptions(boolean enable)
    {
        nameInput.setImeOptions(enable ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE);
    }

    /**
     * fill Data And Save Contact
     */
    private void fillAndSaveContact(String qrCodeValue) {
        AppLogger.logDebug(TAG, "fillDataAndSaveContact()");
        // The name comes from FileUtils.getLocalPart and the email is the scanned value unchanged.
        // Setting the text fires afterTextChanged, which refreshes the save button before the
        // click below.
        nameInput.setText(FileUtils.getLocalPart(qrCodeValue));
        emailInput.setText(qrCodeValue);
        // The click goes through onClick, so the scan follows the same path as pressing save:
        // panel hidden, then updateContact.
        saveButton.performClick();
    }

    private void fillContactFields()
    {
        // Called only by updateViewsForAction in modes that show an existing contact; with a null
        // contact the fields keep whatever they already hold.
        if (contactShortcut != null)
        {
            String userName = contactShortcut.getUsername();
            String email = contactShortcut.getEmail();

            nameInput.setText(userName);
            emailInput.setText(email);
            if(!TextUtils.isEmpty(userName))
            {
                // Puts the cursor after the last character so that editing the name starts at its
                // end.
                nameInput.setSelection(nameInput.getText().toString().length());
            }
            if (!TextUtils.isEmpty(userName))
            {
                deleteButton.setEnabled(true);
            }
        }
    }

    /**
     * initViews
     */
    private void initViews() {
        // The back arrow and the title share one click case, and both finish the screen.
        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.title).setOnClickListener(this);

        qrCodeImage = (ImageView) findViewById(R.id.add_contact_qr_code_image);
        qrCodeImage.setOnClickListener(this);

        emailInput = (EditText) findViewById(R.id.email_input_text);
        emailInput.addTextChangedListener(this);
        emailInput.setOnEditorActionListener(this);

        titleView = (TextView) findViewById(R.id.title);

        nameInput = (EditText) findViewById(R.id.name);
        nameInput.addTextChangedListener(this);
        nameInput.setOnEditorActionListener(this);

        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the indeterminate spinner shown while an update is in progress.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, PorterDuff.Mode.SRC_IN);

    }


    /**
     * Builds a confirm/cancel dialog. Its "dialog_tag" value must equal the case label in
     * onClickConfirmButton, because that string picks which action the confirm button runs.
     */
    private MessageDialogFragment getDeleteContactDialog(Context context)
    {
        AppLogger.logDebug(TAG, "getDeleteContactDialogFragment()");
        MessageDialogFragment deleteContactDialog = new MessageDialogFragment();
        deleteContactDialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "delete_contact_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.delete_contact_dialog_title));
        bundle.putString("description_text", context.getString(R.string.delete_contact_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        deleteContactDialog.setArguments(bundle);

        return deleteContactDialog;
    }


    /**
     * Same layout as the delete dialog; the "send_account_invitation_mail_dialog" tag routes the
     * confirm to the invitation branch, which rereads the email field.
     */
    private MessageDialogFragment getSendInvitationDialog(Context context)
    {
        AppLogger.logDebug(TAG, "getSendAccountInvitationMailFragment()");
        MessageDialogFragment invitationMailDialog = new MessageDialogFragment();
        invitationMailDialog.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "send_account_invitation_mail_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.send_account_invitation_mail_dialog_title));
        bundle.putString("description_text", context.getString(R.string.send_account_invitation_mail_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        invitationMailDialog.setArguments(bundle);

        return invitationMailDialog;
    }

    private void initDataFromIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // The JSON is the ContactShortcut that a start helper serialized with Gson; plain add
            // mode sends no contact, so this stays null.
            String contactJson = intent.getStringExtra("extra_contact_shortcut");
            int actionIntent = intent.getIntExtra("extra_contact_action", -1);
            if (contactJson != null) {
                AppLogger.logDebugFormatIfEnabled(TAG, "onCreate(): contactJson = %s", contactJson);

                // A parse that yields null is logged below and leaves the screen without a
                // contact.
                contactShortcut = GsonDeserializer.fromJson2(contactJson, ContactShortcut.class);
                if (contactShortcut != null) {
                    AppLogger.logInfoFormat(TAG, "onCreate(): shortcut index = %d, uid = %s, user name = %s, sip account = %s, alias = %s",
                            contactShortcut.getShortcut(), contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount(), contactShortcut.getAliasName());

                    if (actionIntent == CONTACT_ACT_ADD_REQUEST)
                    {
                        // Marks an incoming add request with type 1 before the map lookup below,
                        // which may replace the object.
                        contactShortcut.setType(1);
                    }


                    // When the switchboard already stores this contact, the stored copy replaces
                    // the one parsed from the intent, so later edits work on the map's instance.
                    ContactShortcut contactInfo = SwitchboardManager.getInstance(getBaseContext()).getContactFromMap(contactShortcut);

                    if(contactInfo != null)
                    {
                        AppLogger.logDebugIfEnabled(TAG, "initData: CONTACT_ACT_EDIT");
                        contactAction = CONTACT_ACT_EDIT;
                        contactShortcut = contactInfo;
                    }


                    if(contactShortcut.isSameDomainUserToken() &&
                            contactShortcut.getType() == 0)
                    {
                        AppLogger.logDebugIfEnabled(TAG, "initData[TYPE_IMPORT]: CONTACT_ACT_EDIT");
                        contactAction = CONTACT_ACT_EDIT;
                        if(!TextUtils.isEmpty(contactShortcut.getGroupName()))
                        {
                            AppLogger.logDebugIfEnabled(TAG, "initData[getGroupName]: CONTACT_ACT_EDIT");
                            contactAction = CONTACT_ACT_EDIT;
                        }
                    }

                    if (contactShortcut.getR9SupportType() == 0)
                    {
                        contactAction = CONTACT_ACT_EDIT;
                    }

                    if (contactShortcut.getR9SupportType() == 1)
                    {
                        contactAction = CONTACT_ACT_EDIT;
                    }


                    // RR2 contacts get a different save button background here; this change to the
                    // view stays in place for the life of the screen.
                    if(contactShortcut.isTypeRR2())
                    {
                        contactAction = CONTACT_ACT_AUTHENTICATOR;
                        saveButton.setBackground(getDrawable(R.drawable.button_casper_sqare_light_blue));
                    }

                    if(actionIntent == CONTACT_ACT_ADD_REQUEST)
                    {
                        contactAction = CONTACT_ACT_ADD_REQUEST;
                    }
                }
                else {
                    AppLogger.logError(TAG, "onCreate(): mContactShortcut is null");
                }
            } else {
                AppLogger.logInfo(TAG, "onCreate(): contactJson is null");
            }
            // The action that updateViewsForAction uses is read from the extra here, and it falls
            // back to CONTACT_ACT_ADD when the extra is absent. It is read whether or not a
            // contact was parsed.
            contactAction = intent.getIntExtra("extra_contact_action", CONTACT_ACT_ADD);
        } else {
            AppLogger.logError(TAG, "getIntent is null");
        }
    }


    /**
     * Starts plain add mode with no contact, so the screen opens with empty fields and the QR
     * image shown.
     */
    public static void startAddContact(Context context) {
        Intent intent = new Intent(context, ContactActivity.class);
        intent.putExtra("extra_contact_action", CONTACT_ACT_ADD);
        context.startActivity(intent);
    }




    /**
     * startEditContact
     */
    public static void startEditContact(Context context, ContactShortcut contactShortcut) {
        // The contact travels as Gson JSON in "extra_contact_shortcut", and initDataFromIntent
        // parses it back. The static start helpers differ only in the action extra.
        Intent intent = new Intent(context, ContactActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(contactShortcut);
        intent.putExtra("extra_contact_shortcut", json);
        intent.putExtra("extra_contact_action",  CONTACT_ACT_EDIT);
        context.startActivity(intent);
    }


    /**
     * startAddRequest
     */
    public static void startAddRequest(Context context, ContactShortcut contactShortcut) {
        Intent intent = new Intent(context, ContactActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(contactShortcut);
        intent.putExtra("extra_contact_shortcut", json);
        intent.putExtra("extra_contact_action", CONTACT_ACT_ADD_REQUEST);
        context.startActivity(intent);
    }

    public static void startViewContact(Context context, ContactShortcut contactShortcut) {
        Intent intent = new Intent(context, ContactActivity.class);
        Gson gson = new Gson();
        String json = gson.toJson(contactShortcut);
        intent.putExtra("extra_contact_shortcut", json);
        intent.putExtra("extra_contact_action", CONTACT_ACT_VIEW);
        context.startActivity(intent);
    }


    /**
     * addContactRequest
     */
    private void addContactRequest(ContactShortcut contact)
    {
        // Runs from message code 2 after RubyCloudManager found the account. The contact passed in
        // is the one the cloud returned, not the one built from the fields.
        AppLogger.logDebug(TAG, "onCheckAccountExist()");
        if(contact == null)
        {
            AppLogger.logError(TAG, "contact should not be null");
            return;
        }

        // Set before adding so that the switchboard's list update, which the add may trigger,
        // finishes the screen.
        contactChanged = true;
        SwitchboardManager.getInstance(this).addContact(contact, new OnAddContactRequestCallback() {
            @Override
            public void onInviteContact(ContactShortcut contact) {
                // Only type 1 contacts, the type that newly built contacts and add requests carry,
                // cause an add command to be sent to the other side.
                if (contact.getType() == 1)
                {
                    AppLogger.logDebug(TAG, "addContact: ADD_REQUEST");
                    RubyAccountManager.getInstance(ContactActivity.this).sendAddVoipCommand(1, contact.getUsername(), contact.getSipAccount(), contact.getEmail());
                }
            }
        });

    }

    /**
     * showNotFoundError
     *
     */
    private void showNotFoundError(ContactShortcut contact)
    {
        AppLogger.logDebug(TAG, "onCheckAccountNotFound()");
        if(contact == null)
        {
            AppLogger.logError(TAG, "contact should not be null");
            return;
        }

        // Runs from message code 4 when the lookup failed or returned nothing; the panel comes
        // back so that the user can retry.
        showButtonPanel(true);
        showMessage(getString(R.string.oobe_email_sign_up_check_network), true);
    }


    private void showInvitationDialog(ContactShortcut contact)
    {
        AppLogger.logDebug(TAG, "onCheckAccountNotFound()");
        if(contact == null)
        {
            AppLogger.logError(TAG, "contact should not be null");
            return;
        }
        // Runs from message code 3 when the address has no account; confirming the dialog leads to
        // message code 5.
        showButtonPanel(true);
        showDialog(getSendInvitationDialog(this));
    }


    /**
     * send account invitation mail
     * @param userInputEmail user input email
     */
    private void sendAccountInvitationMail(String userInputEmail)
    {
        AppLogger.logDebug(TAG, "onSendAccountInvitationMail()");
        // The caller in onClickConfirmButton has already checked the address; this guard only
        // stops an empty value.
        if(TextUtils.isEmpty(userInputEmail))
        {
            AppLogger.logError(TAG, "email not be null");
            return;
        }

        RubyCloudApi.getInstance().invite(userInputEmail, new InviteCallback() {
            @Override
            public void onSucceeded(Status status) {
                AppLogger.logInfo(TAG, "onSendAccountInvitationMail: onSucceeded()");
                // A successful invitation closes the screen without adding any contact.
                finish();
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "onSendAccountInvitationMail: onFailed()");
                // The error toast is queued first; the two error code checks below can then move
                // to account-disabled or account-missing handling through CasperAgentManager.
                handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_send_account_invitation_mail)));
                if(error != null)
                {
                    if (FileUtils.isDisableError(error.getErrorCode()))
                    {
                        CasperAgentManager.getInstance().gotoAccountDisable();
                    }

                    if (FileUtils.isAccountNotExistError(error.getErrorCode()))
                    {
                        CasperAgentManager.getInstance().gotoAccountNotExist();
                    }
                }
            }
        });
    }


    /**
     * Handler for message code 1. An empty text falls back to the network check string, and
     * showing the panel again lets the user edit and retry.
     */
    private void showUpdateError(String errorMessage) {
        String toastMessage = errorMessage;

        if (TextUtils.isEmpty(toastMessage)) {
            AppLogger.logDebug(TAG, "onUpdateContactShowErrorMsg: toastMessage is empty. use default string");
            toastMessage = getString(R.string.oobe_email_sign_up_check_network);
        }

        showButtonPanel(true);
        showMessage(toastMessage, true);
    }


    private void updateViewsForAction() {

        // Sets the title, visible buttons and field state for each mode; every branch except VIEW
        // and ADD_REQUEST calls showButtonPanel(true), which also recomputes the save button.
        switch (contactAction) {
            case CONTACT_ACT_ADD:
            titleView.setText(R.string.add_contact);

            emailInput.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);

            showButtonPanel(true);

            qrCodeImage.setVisibility(View.VISIBLE);
            // Scales the QR icon bitmap to a 50 dp square, with the pixel size taken from
            // FileUtils.dpToPx; the cast assumes the drawable is a BitmapDrawable, and a null
            // drawable leaves the image unset.
            BitmapDrawable drawqr  = (BitmapDrawable) getDrawable(R.drawable.r2qr_icon);
            int size = FileUtils.dpToPx(50f, getApplicationContext());
            if(drawqr != null)
            {
                Bitmap bitmapqr=Bitmap.createScaledBitmap(drawqr.getBitmap(), size, size, false);
                qrCodeImage.setImageBitmap(bitmapqr);
            }

            break;

            case CONTACT_ACT_VIEW://contact
            // View mode is read-only: the name field is disabled and both buttons are hidden.
            titleView.setText(R.string.history_contact_info);
            fillContactFields();
            nameInput.setEnabled(false);
            deleteButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.INVISIBLE);
            break;

            // Add request mode shows the incoming contact and enables save directly; updateContact
            // then takes the add path, because this mode is not in the edit list.
            case CONTACT_ACT_ADD_REQUEST:
            titleView.setText(R.string.add_contact);
            fillContactFields();
            deleteButton.setVisibility(View.GONE);
            saveButton.setEnabled(true);
            qrCodeImage.setVisibility(View.GONE);
            break;
            case CONTACT_ACT_ADD_NOTIFY:
            titleView.setText(R.string.edit_contact);
            fillContactFields();
            showButtonPanel(true);
            deleteButton.setVisibility(View.GONE);

            qrCodeImage.setVisibility(View.INVISIBLE);
            break;
            case CONTACT_ACT_EDIT:
            titleView.setText(R.string.edit_contact);
            fillContactFields();
            showButtonPanel(true);
            deleteButton.setVisibility(View.VISIBLE);
            qrCodeImage.setVisibility(View.INVISIBLE);
            break;

            // RR2 alias mode keeps the button row's space but hides delete; updateContact sends
            // the name to the cloud instead of saving it locally.
            case CONTACT_ACT_AUTHENTICATOR://RR2 alias
            {
                titleView.setText(R.string.edit_contact);
                fillContactFields();
                showButtonPanel(true);
                deleteButton.setVisibility(View.INVISIBLE);
                qrCodeImage.setVisibility(View.INVISIBLE);
                break;
            }

            // History mode shows delete but no save button.
            case CONTACT_ACT_ADD_HISTORY:
            titleView.setText(R.string.edit_contact);
            fillContactFields();
            showButtonPanel(true);
            deleteButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.INVISIBLE);
            default:
                break;
        }
    }


    /**
     * Passing false hides the panel and shows the spinner while a request runs, and passing true
     * restores them. Field editability changes only in ADD and EDIT modes; every other mode keeps
     * the state that updateViewsForAction set.
     */
    private void showButtonPanel(boolean enabled) {
        AppLogger.logDebugFormat(TAG, "showButtonPanel(): enabled = %b", enabled);

        if (CONTACT_ACT_ADD == contactAction)
        {
            AppLogger.logDebug(TAG, "showButtonPanel: Add mode");
            nameInput.setEnabled(enabled);
            emailInput.setEnabled(enabled);
           setImeActionOptions(enabled);
        }
        else if (CONTACT_ACT_EDIT == contactAction) {
            AppLogger.logDebug(TAG, "showButtonPanel: Edit mode.");
            nameInput.setEnabled(true);
            // In edit mode the email is the key that updateContact uses to find the stored
            // contact, so it stays locked while the name is editable.
            emailInput.setEnabled(false);
        }
        // Recomputed each time because re-enabling fields does not fire the text watcher.
        updateSaveButton();

        if (enabled) {
            buttonPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    private void updateContact() {
        AppLogger.logDebug(TAG, "updateContact()");

        // A network callback or a queued message can arrive after finish() has been called.
        if(this.isFinishing())
        {
            AppLogger.logError(TAG, "updateContact: activity is finishing");
            return;
        }

        final String userName = nameInput.getText().toString().trim();
        // The email is trimmed and lower-cased before every comparison and lookup below.
        final String email = emailInput.getText().toString().trim().toLowerCase();

        AppLogger.logDebugFormatIfEnabled(TAG, "updateContact: user name = %s, email = %s", userName, email);
        // The save button is only enabled with both fields filled, but performClick and the editor
        // actions can still reach this point.
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(email)) {
            AppLogger.logError(TAG, "updateContact: username and email should not be null");
            return;
        }

        // Drops any error toast still queued from an earlier attempt, so only the result of this
        // attempt is shown.
        handler.removeMessages(1);

        if (contactAction == CONTACT_ACT_AUTHENTICATOR)
        {
            AppLogger.logDebug(TAG, "updateContact: Edit RR2 contact");
            // Only the typed name is sent; on success the stored username becomes the alias the
            // server returns, which may differ from what was typed.
            RubyCloudApi.getInstance().updateRR2Alias(userName, new DefaultCallback<UpdateRR2AliasResp>() {

                @Override
                public void onSucceeded(UpdateRR2AliasResp data) {
                    AppLogger.logDebug(TAG, "updateRR2Alias.onSucceeded");
                    AppLogger.logDebugIfEnabled(TAG, "updateRR2Alias = " + new Gson().toJson(data));

                    // A reply without an alias changes nothing locally.
                    if (data == null || TextUtils.isEmpty(data.alias))
                    {
                        return;
                    }

                    ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(contactShortcut.getEmail());

                    //email not change or contact is not same
                    if(!email.equals(contactShortcut.getEmail()) || contact == null)
                    {
                        AppLogger.logError(TAG, "email is different or contact is null");
                        handler.sendMessage(handler.obtainMessage(1, getString(R.string.update_contact_fail)));
                        return;
                    }

                    contact.setUsername(data.alias);
                    contactChanged = true;
                    SwitchboardManager.getInstance().setEditContactMode(true);
                    // Edit mode is switched on before updateContact, and contactShortcut then
                    // points at the stored instance so later comparisons in updateSaveButton use
                    // the new name.
                    SwitchboardManager.getInstance().updateContact(contact, false);
                    contactShortcut = contact;

                    showMessageById(R.string.toast_contact_update, true);
                }

                @Override
                public void onFailed(RestfulError error) {
                    AppLogger.logDebug(TAG, "updateRR2Alias.onFailed");
                    if (error != null)
                    {
                        AppLogger.logError(TAG, "updateRR2Alias.onFailed: errorMessage = " + error.getMessage());
                    }
                }
            });
        }
        else if ((contactAction == CONTACT_ACT_EDIT || contactAction == CONTACT_ACT_ADD_NOTIFY || contactAction == CONTACT_ACT_ADD_HISTORY) && contactShortcut != null)
        {
            AppLogger.logDebug(TAG, "updateContact: Edit contact");
            FabricEvents.contactEditEvent();

            ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(contactShortcut.getEmail());

            //email not change or contact is not same
            if(!email.equals(contactShortcut.getEmail()) || contact == null)
            {
                AppLogger.logError(TAG, "email is different or contact is null");
                handler.sendMessage(handler.obtainMessage(1, getString(R.string.update_contact_fail)));
                return;
            }

            contact.setUsername(userName);
            contactChanged = true;
            SwitchboardManager.getInstance().setEditContactMode(true);
            SwitchboardManager.getInstance().updateContact(contact, false);
            contactShortcut = contact;

            //record the edited name in the import list
            Map<String, String> importMap = new HashMap<>();
            // Records the edited name under the email in the import edit list, the same map that
            // deleteContact removes entries from for R9 support contacts.
            importMap.put(contact.getEmail(), userName);
            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(importMap,
                    "pref_contacts_import", "key_edit_import_list");
            // A backup of contacts and groups is made only when the stored wallet info parses and
            // reports a V2 address.
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if(walletInfo != null && walletInfo.hasV2Address())
                SwitchboardManager.getInstance().backUpContactAndGroupToS3File();

            showMessageById(R.string.toast_contact_update, true);

        } else {
            AppLogger.logInfo(TAG, "updateContact: Add contact");

            // The signed-up user's own contact; adding your own email is refused with message code
            // 1.
            final ContactShortcut user = SharedPrefManager.getInstance(this).loadSignUpContact();
            if (user != null){
                String userEmail = user.getEmail();
                if (userEmail != null && userEmail.equals(email)) {
                    AppLogger.logError(TAG, "Failed to add yourself");
                    handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_add_yourself)));
                    return;
                }
            }

            // Add checks run in this order: self, already in the switchboard map, then email
            // format. Each failure posts code 1 with its own text.
            boolean bExistInList = SwitchboardManager.getInstance().getContactByMailFromMap(email) != null;

            AppLogger.logDebugFormat(TAG, "bExistInList = %b", bExistInList);

            if (bExistInList)
            {
                handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_add_existing_contact)));
            }
            else if (!FileUtils.isValidEmail(email))
            {
                //check email invalid
                handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_add_invalid_email)));
            }

            else
            {
                //if not same domain contact, show email
                String contactName = userName;
                // For a contact outside the user's domain whose name equals, ignoring case, what
                // FileUtils.getLocalPart gives for the email, the full email becomes the display
                // name instead.
                if (!user.isSameDomain(email) && userName.equalsIgnoreCase(FileUtils.getLocalPart(email)))
                {
                    contactName = email;
                }

                // New contacts are built with type 1, the value that addContactRequest's callback
                // checks before sending the add command.
                final ContactShortcut newContact = new ContactShortcut(1, "-1", "0", contactName, "", email, "", "", false, "", "");
                // Each outcome posts a message instead of touching views here: not found posts
                // code 3, failure or a null result posts code 4, and success posts code 2 with the
                // contact the cloud returned.
                RubyCloudManager.getInstance().addRubyAccount(newContact, new OnRubyAccountCallback() {
                    @Override
                    public void onNotFound() {
                        AppLogger.logWarn(TAG, "updateContact: addRubyAccount: onNotFound()");
                        handler.sendMessage(handler.obtainMessage(3, newContact));
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "updateContact: addRubyAccount: onFailed()");
                        handler.sendMessage(handler.obtainMessage(4, newContact));
                    }

                    @Override
                    public void onSucceeded(ContactShortcut contact) {
                        AppLogger.logInfo(TAG, "updateContact: addRubyAccount: onSucceeded()");
                        FabricEvents.contactInviteSendEvent();
                        if (contact != null)
                        {
                            handler.sendMessage(handler.obtainMessage(2, contact));
                        }
                        else
                        {
                            AppLogger.logError(TAG, "contact is null");
                            handler.sendMessage(handler.obtainMessage(4, newContact));
                        }
                    }
                });

                // This toast is shown as soon as the request has been issued, before any of the
                // callbacks above have run.
                showMessageById(R.string.toast_contact_reqest_sent, true);
            }
        }
    }

    private void updateSaveButton() {
        boolean enableButton = false;
        // Fields are trimmed, so whitespace-only input counts as empty.
        String userName = nameInput.getText().toString().trim();
        String userEmail = emailInput.getText().toString().trim();
        if(contactShortcut != null)
        {
            // With a loaded contact, save needs a changed, non-empty name and a non-empty email.
            // For example, with a stored name of "Ann", typing "Ann " trims to "Ann" and keeps
            // save disabled, while "Anna" enables it.
            boolean change = !TextUtils.isEmpty(userName) && !TextUtils.equals(userName, contactShortcut.getUsername());
            enableButton = change && !TextUtils.isEmpty(userEmail);
        }
        else
        {
            // Without a contact, the only requirement is that both fields are non-empty.
            enableButton = !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userEmail);
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "updateButton() enabled: %b", enableButton);
        saveButton.setEnabled(enableButton);
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Both fields share this watcher, so any change to either field reevaluates the save
        // button.
        updateSaveButton();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Only a successful result from the QR reader counts; cancelling the scan does nothing.
        if (requestCode == ADD_CONTACT_QRCODE &&
                resultCode == Activity.RESULT_OK) {
            if (data == null)
            {
                return;
            }
            AppLogger.logInfo(TAG, "onActivityResult: ADD_CONTACT_QRCODE");

            data.getStringExtra("bar_code");
            final String qrCodeValue = data.getStringExtra("QR_code_value");
            AppLogger.logInfo(TAG, "onActivityResult: qrCodeValue: " + qrCodeValue);
            // A scanned value that is not a valid email posts message code 1. That code also shows
            // the button panel again, although no request was started.
            if (!FileUtils.isValidEmail(qrCodeValue))
            {
                //check email invalid
                handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_add_invalid_email)));
                return ;
            }
            // Filling and saving goes through the handler, so it runs after this callback returns.
            handler.sendMessage(handler.obtainMessage(6, qrCodeValue));
        }
    }


    @Override
    public void onCancelButton(String messageDialogTag) {

        AppLogger.logDebug(TAG, "onCancelButton()");
        // Only the cancel button closes the dialog here; a dismissal that goes through
        // onCancelDialog is just logged.
        hideDialog();
    }


    @Override
    public void onCancelDialog(String messageDialogTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {

            case R.id.add_contact_qr_code_image:
            AppLogger.logDebug(TAG, "onClick(): qrCode image");
            // With camera permission the scanner opens at once; otherwise the permission is
            // requested with code 1106, and onRequestPermissionsResult opens the scanner once the
            // permission is granted.
            if (checkSelfSinglePermission(Manifest.permission.CAMERA))
            {
                startActivityForResult(new Intent(this, AddCreditOrContactQRCodeReaderActivity.class), ADD_CONTACT_QRCODE);
            }
            else
            {
                requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
            }

            break;

            case R.id.back:
            case R.id.title:
            AppLogger.logDebug(TAG, "onClick(): back button");
            finish();
            break;

            case R.id.delete_button:
            AppLogger.logDebug(TAG, "onClick(): delete button");
            showDialog(getDeleteContactDialog(this));
            break;

            case R.id.save_button:
            AppLogger.logDebug(TAG, "onClick(): save button");
            // The panel is hidden and the spinner shown before the update. Failure paths that post
            // code 1, 3 or 4 bring the panel back through showButtonPanel(true).
            showButtonPanel(false);
            updateContact();
            break;

            default:
            break;
        }
    }


    @Override
    public void onClickConfirmButton(String messageDialogTag) {
        // The dialog's one-argument confirm forwards here with no value, and both branches in the
        // two-argument method ignore that value.
        onClickConfirmButton(messageDialogTag, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);
        setSnackbarContainer(findViewById(R.id.base_container));

        // The handler must exist before initViews wires the listeners, since any callback may post
        // to it.
        handler = new MessageHandler(this);
        context = this;
        // initViews runs first because initDataFromIntent may restyle saveButton, and
        // updateViewsForAction needs both the views and contactAction to be ready.
        initViews();
        initDataFromIntent();
        updateViewsForAction();
    }


    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }


    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // The mask removes the flag bits so that the action can be compared with the IME_ACTION_*
        // constants.
        int iActionId = (actionId & EditorInfo.IME_MASK_ACTION);
        switch (iActionId) {
            case EditorInfo.IME_ACTION_NEXT: {
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                String userEmail = emailInput.getText().toString().trim();
                AppLogger.logDebugFormatIfEnabled(TAG, "email = %s", userEmail);

                //email input: hide the keyboard if empty, otherwise save
                if( textView == emailInput) {
                    AppLogger.logDebug(TAG, "view is Email Text");
                    if(TextUtils.isEmpty(userEmail))
                    {
                        inputMethodManager.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                    }
                    else
                    {
                        if(saveButton != null)
                        {
                            if (saveButton.isEnabled())
                            {
                                AppLogger.logDebug(TAG, "SaveButton: performClick");
                                saveButton.performClick();
                            }
                            else
                            {
                                AppLogger.logWarn(TAG, "SaveButton is disable ");
                                inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                            }
                        }
                    }
                }
                else if( textView == nameInput) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    // On the name field nothing happens in plain add mode, where no contact is
                    // loaded, or when the email is empty; the default NEXT handling then runs
                    // because this method returns false.
                    if(contactShortcut == null || TextUtils.isEmpty(userEmail))
                    {
                        break;
                    }
                    if(saveButton != null)
                    {
                        if (saveButton.isEnabled())
                        {
                            AppLogger.logDebug(TAG, "SaveButton: performClick");
                            saveButton.performClick();
                        }
                        else
                        {
                            AppLogger.logWarn(TAG, "SaveButton is disable ");
                            inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                        }
                    }
                }
                break;
            }

            case EditorInfo.IME_ACTION_DONE: {
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                if(saveButton != null)
                {
                    if (saveButton.isEnabled())
                    {
                        AppLogger.logDebug(TAG, "SaveButton: performClick");
                    }
                    else
                    {
                        AppLogger.logWarn(TAG, "SaveButton is disable ");
                    }
                }
                break;
            }

            default:
            break;
        }
        // Returning false lets the system run its default handling for the action as well, such as
        // moving focus on NEXT or closing the keyboard on DONE.
        return false;
    }


    @Override
    public void onNotifyUpdateContactList() {

        AppLogger.logDebug(TAG, "onNotifyUpdateContactList()");
        // Switchboard list updates that this screen did not cause leave it open.
        if (!contactChanged)
        {
            AppLogger.logWarn(TAG, "No need update contact list");
            return;
        }

        // Drops a queued error toast so that it cannot fire while the screen is closing.
        handler.removeMessages(1);
        finish();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AppLogger.logDebugFormat(TAG, "requestCode = %d", requestCode);
        // The permissions that are still denied are worked out by asking the system again for each
        // requested permission, rather than from grantResults.
        List<String> grantPermissions = Collections.synchronizedList(new ArrayList<String>());
        for(String permission : permissions) {
            int permissionState = ContextCompat.checkSelfPermission(this, permission);
            if(permissionState != PackageManager.PERMISSION_GRANTED) {
                grantPermissions.add(permission);
            }
        }

        switch (requestCode) {
            case 1106:
                // Code 1106 matches the camera request in onClick. When every permission is
                // granted the scanner opens; otherwise the app settings screen opens and this
                // screen closes.
                if (grantPermissions.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    startActivityForResult(new Intent(this, AddCreditOrContactQRCodeReaderActivity.class), ADD_CONTACT_QRCODE);
                }
                else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", grantPermissions.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // Registering here and unregistering in onStop limits list update callbacks to the time
        // the screen is started, so onNotifyUpdateContactList does not run while it is stopped.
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
    public void onClickConfirmButton(String messageDialogTag, String confirmedValue) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", messageDialogTag);
        switch (messageDialogTag) {
            case "delete_contact_dialog":
            FabricEvents.contactRemoveEvent();
            // The panel is hidden before the delete, and the list update that follows can finish
            // the screen because deleteContact sets contactChanged.
            showButtonPanel(false);
            deleteContact();
            hideDialog();
            break;
            case "send_account_invitation_mail_dialog":
            //to invite other account
            String email = emailInput.getText().toString().trim();
            if(FileUtils.isValidEmail(email))
            {
                FabricEvents.contactInviteStrangerEvent();
                showButtonPanel(false);
                handler.sendMessage(handler.obtainMessage(5, email));
            } else {
                AppLogger.logError(TAG, "onClickConfirmButton: email is invalid");
            }
            hideDialog();
            break;

            default:
            break;
        }
    }
}
