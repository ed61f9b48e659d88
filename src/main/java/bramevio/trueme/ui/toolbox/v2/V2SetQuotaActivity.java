/*
 * Shows a screen for editing one team node's quota and sends the new value to the cloud API.
 * onCreate binds the views first, then reads the node from the intent as JSON, then sets the mode,
 * because setting the mode writes to those views and reads the node. A text watcher re-checks each
 * edit and enables save only for a numeric quota of at least 300000 that differs from the current
 * one. Save hides the button panel, shows the spinner and calls updateQuota. Success broadcasts a
 * refresh and closes the screen; failure brings the panel back, directly or through a dialog. A
 * QR-scan path reaches fillAndSaveContact through the handler.
 */
package bramevio.trueme.ui.toolbox.v2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.v2.Quota;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaResp;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.GsonDeserializer;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class V2SetQuotaActivity extends BasePinCodeActivity implements TextWatcher, View.OnClickListener,
            TextView.OnEditorActionListener, OnSwitchboardListener, MessageDialogFragment.DialogListener {
    private static final String TAG = AppLogger.getTagPrefix() + "V2SetQuotaActivity";
    private boolean inited = false;
    private TextView titleView;
    /**
     * Despite its name, this is the quota field: its text is shown with thousands separators and
     * has its commas removed before it is parsed as an int.
     */
    private EditText nameInput;
    /**
     * Holds the node's email; save stays disabled while it is blank.
     */
    private EditText emailInput;
    private LinearLayout buttonPanel;
    private Button saveButton;
    private ProgressBar progressBar;
    /**
     * Parsed from the intent's JSON extra. It is null when the extra is missing or cannot be
     * parsed, and then no update request is ever sent.
     */
    private V2TreeNodeItem treeItem;
    /**
     * Mode read from the intent: 0 edits the quota, 1 only shows it, and 2 (also used when the
     * extra is missing) leaves the layout as it is.
     */
    private int contactAction;
    private Context context;
    /**
     * Carries QR-scan results back to the activity as messages.
     */
    private ActivityHandler handler;

    private void applyImeOptions(boolean showButtonPanel) {
        //
        // Switch the quota input's IME action between 'Next' and 'Done'.
        //
        int flag;
        // Only the add-mode branch of showButtonPanel calls this, so edit and view modes keep the
        // IME action set in the layout.
        if (showButtonPanel) {
            flag = EditorInfo.IME_ACTION_NEXT;
        } else {
            flag = EditorInfo.IME_ACTION_DONE;
        }
        nameInput.setImeOptions(flag);
    }

    /**
     * Reached from handler message 6 with a scanned email. It puts the email's local part in
     * nameInput and the full email in emailInput, then clicks save, which runs onClick,
     * showButtonPanel(false) and updateQuota in that order.
     */
    private void fillAndSaveContact(String email) {
        AppLogger.logDebug(TAG, "fillDataAndSaveContact()");
        String username = WalletUtils.getLocalPart(email);
        nameInput.setText(username);
        emailInput.setText(email);
        saveButton.performClick();
    }

    private void fillFromTreeItem() {
        if(this.treeItem != null) {
            // A stored quota of 0 counts as unset and shows the default 300000. The text is
            // formatted by addThousandsSeparators, and updateQuota later strips commas before
            // parsing it.
            String quota = WalletUtils.addThousandsSeparators(this.treeItem.getQuota() == 0 ?
                    "300000":
                    String.valueOf(this.treeItem.getQuota()));

            String email = this.treeItem.getEmail();

            this.nameInput.setText(quota);
            this.emailInput.setText(email);
            if(!TextUtils.isEmpty(quota)) {
                // Moves the cursor to the end of the prefilled quota so that typing adds to it
                // instead of starting at position 0.
                this.nameInput.setSelection(this.nameInput.getText().toString().length());
            }
        }
    }

    private void bindViews() {
        View backButton = findViewById(R.id.back);
        // The back button and the title view (R.id.title) both go to onClick, which closes the
        // screen for either one.
        backButton.setOnClickListener(this);

        View titleImage = findViewById(R.id.title);
        titleImage.setOnClickListener(this);


        emailInput = (EditText) findViewById(R.id.email_input_text);
        emailInput.addTextChangedListener(this);
        emailInput.setOnEditorActionListener(this);

        titleView = (TextView) findViewById(R.id.title);
        nameInput = (EditText) findViewById(R.id.name);
        // The hint shows the default quota, formatted and in green, while the field is empty. The
        // focus listener below clears it while the field has focus.
        nameInput.setHint(WalletUtils.addThousandsSeparators("300000"));
        nameInput.setHintTextColor(getColor(R.color.v2_green));
        nameInput.addTextChangedListener(this);
        nameInput.setOnEditorActionListener(this);
        // Turning off long-click and returning false from onCreateActionMode keeps the
        // cut/copy/paste selection menu from opening on the quota field.
        nameInput.setLongClickable(false);
        nameInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When the field gains focus the hint is cleared. When it loses focus the hint is
                // rebuilt from treeItem: a 0 quota gives the formatted default, and any other
                // quota is shown as its plain String.valueOf digits.
                if(hasFocus) {
                    nameInput.setHint("");
                } else if (V2SetQuotaActivity.this.treeItem != null){
                    String quota = V2SetQuotaActivity.this.treeItem.getQuota() == 0 ?
                            WalletUtils.addThousandsSeparators("300000"):
                            String.valueOf(V2SetQuotaActivity.this.treeItem.getQuota());
                    nameInput.setHint(quota);
                }
            }
        });

        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // SRC_IN tints the indeterminate spinner's drawable red.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.RED, PorterDuff.Mode.SRC_IN);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // The node arrives as a JSON string and GsonDeserializer turns it into a
            // V2TreeNodeItem.
            String v2treejson = intent.getStringExtra("extra_v2_tree_item");
            intent.getIntExtra("extra_contact_action", -1);
            if (v2treejson != null) {
                AppLogger.logDebugFormatIfEnabled(TAG, "onCreate(): v2TreeNodeItem = %s", v2treejson);
                this.treeItem = GsonDeserializer.fromJson(v2treejson, V2TreeNodeItem.class);
                if(this.treeItem == null) {
                    AppLogger.logError(TAG, "onCreate(): v2TreeNodeItem is null");
                }
            } else {
                AppLogger.logInfo(TAG, "onCreate(): v2treejson is null");
            }
            // Falls back to 2 when the extra is absent, and initTitleAndMode then changes nothing.
            contactAction = intent.getIntExtra("extra_contact_action", 2);

        } else {
            AppLogger.logError(TAG, "getIntent is null");
        }
    }

    private void initTitleAndMode() {
        // Mode 0 sets the title, prefills the fields and shows the panel with only the quota
        // editable. Mode 1 prefills, locks the quota and hides save. Mode 2 and unknown values
        // change nothing.
        switch (contactAction) {
            case 2:
                break;
            case 0:
                titleView.setText(R.string.page_title_v2_team_set_quota);
                fillFromTreeItem();
                showButtonPanel(true);
                break;
            case 1:
                titleView.setText(R.string.page_title_v2_team_set_quota);
                fillFromTreeItem();
                nameInput.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Passing false hides the panel and shows the spinner while a request is pending; passing true
     * reverses this. Mode 1 matches no case, so only the visibility and button state change.
     */
    private void showButtonPanel(boolean show) {
        AppLogger.logDebugFormat(TAG, "showButtonPanel(): enabled = %b", show);
        switch (contactAction) {
            case 0:
                AppLogger.logDebug(TAG, "showButtonPanel: Edit mode.");
                nameInput.setEnabled(true);
                emailInput.setEnabled(false);
                break;
            case 2:
                AppLogger.logDebug(TAG, "showButtonPanel: Add mode");
                nameInput.setEnabled(show);
                emailInput.setEnabled(show);
                applyImeOptions(show);
                break;
        }

        // Re-checks the enabled state every time so the button matches the current text when the
        // panel comes back.
        updateSaveButtonState();
        if (show) {
            buttonPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void updateQuota() {
        AppLogger.logDebug(TAG, "updateContact()");
        // Stops here if the activity is already closing, so no request is started.
        if (isFinishing()) {
            AppLogger.logError(TAG, "updateContact: activity is finishing");
            return;
        }
        String username = nameInput.getText().toString().trim();
        // Removes the separators so that, for example, "1,250,000" parses as 1250000.
        username = username.replace(",","");
        // The email only gates this branch and is logged; the request itself is built from
        // treeItem.
        String email = emailInput.getText().toString().trim().toLowerCase();
        AppLogger.logDebugFormatIfEnabled(TAG, "updateContact: user name = %s, email = %s", username, email);
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(email)) {
            // Drops any queued handler message with what 1 before the request starts.
            handler.removeMessages(1);

            // With no node supplied there is no node id to send, so no request is made.
            if(treeItem == null) return;

            // The request body pairs the parsed quota with treeItem's node id, parent id and
            // ordinal.
            Quota info = new Quota();
            info.quota = Integer.valueOf(username);
            info.nodeId = this.treeItem.id;
            info.parentId = this.treeItem.parentId;
            info.ordinal = this.treeItem.ordinal;

            // The tree id chooses the tree on the server. onSucceeded casts the response to
            // UpdateQuotaResp and passes it to onQuotaUpdated.
            RubyCloudApi.getInstance().updateQuota(this.treeItem.treeId, info, new Callback.DefaultCallback() {

                public void onQuotaUpdated(UpdateQuotaResp response) {
                    AppLogger.logDebug(TAG, "updateQuota.onSucceeded");
                    AppLogger.logVerbose(TAG, "updateQuota = " + new Gson().toJson(response));
                    // Broadcasts the "V2SubTree" action through the application context so that
                    // receivers can reload the tree, then closes this screen.
                    ApplicationContextHelper.getInstance().getContext().sendBroadcast(new Intent("V2SubTree"));

                    finish();
                }

                @Override
                public void onFailed(RestfulError error) {
                    AppLogger.logDebug(TAG, "updateQuota.onFailed");
                    if (error != null) {
                        AppLogger.logError(TAG, "updateQuota.onFailed: errorMessage = " + error.getMessage());
                    }
                    // Only a quota-exceeding error shows this dialog. Its confirm button calls
                    // showButtonPanel(true), which brings the save panel back.
                    if(RestfulError.isV2QuotaExceeding(error)) {
                        // The panel stays hidden and only the spinner goes away. The panel returns
                        // when the dialog's confirm button calls onClickConfirmButton.
                        showDialog(getGenericFailDialog(error, getString(R.string.xcoin_name), getString(R.string.dialog_message_v2_quota)));
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    } else {
                        // Any other failure, including a null error, brings the panel back at once
                        // so the user can try again.
                        showButtonPanel(true);
                    }
                }

                @Override
                public void onSucceeded(Object response) {
                    onQuotaUpdated((UpdateQuotaResp)response);
                }
            });

        } else {
            AppLogger.logError(TAG, "updateContact: username and email should not be null");
        }
    }


    /**
     * Save is enabled only when the quota parses as an int of at least 300000 and the email is not
     * blank; with a node present the quota must also differ from the node's current value. For
     * example, with a current quota of 300000, "299,999" is too low, "300,000" is unchanged, and
     * "1,000,000" is enabled.
     */
    private void updateSaveButtonState() {
        String username = nameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        // An empty quota disables the button and returns here.
        if(TextUtils.isEmpty(username)) {
            saveButton.setEnabled(false);
            return;
        }

        username = username.replace(",","");

        boolean enabled;
        try {
            // Text that is not a number, or that is larger than the int range (such as
            // "3,000,000,000"), throws NumberFormatException, which is caught below and disables
            // the button.
            enabled = this.treeItem != null ? (Integer.valueOf(username) >= 300000 && Integer.valueOf(username) != this.treeItem.getQuota()) : (Integer.valueOf(username) >= 300000);
        } catch (NumberFormatException e) {
            enabled = false;
        }

        // A blank email disables save even when the quota is valid.
        enabled &= !TextUtils.isEmpty(email);

        AppLogger.logDebugFormatIfEnabled(TAG, "updateButton() enabled: %b", enabled);
        saveButton.setEnabled(enabled);
    }


    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit in either field, because both fields register this activity as
        // their watcher.
        updateSaveButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        // 1013 is the request code used when the scanner is started, both from onClick and after
        // the camera permission is granted. Only an OK result that carries data is handled.
        if (requestCode == 1013 && resultCode == RESULT_OK) {
            if (data != null) {
                AppLogger.logInfo(TAG, "onActivityResult: ADD_CONTACT_QRCODE");
                data.getStringExtra("bar_code");
                String qrCodeValue = data.getStringExtra("QR_code_value");
                AppLogger.logInfo(TAG, "onActivityResult: qrCodeValue: " + qrCodeValue);
                // A valid email becomes message 6, which fills the fields and saves. Any other
                // value becomes a what-1 message that carries the invalid-email text.
                if (WalletUtils.isValidEmail(qrCodeValue)) {
                    handler.sendMessage(handler.obtainMessage(6, qrCodeValue));
                } else {
                    handler.sendMessage(handler.obtainMessage(1, getString(R.string.fail_add_invalid_email)));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_set_quota);
        setSnackbarContainer(findViewById(R.id.base_container));

        // The handler is created before the views are bound, so it already exists when a scan
        // result arrives.
        handler = new ActivityHandler(this);
        context = this;
        bindViews();
        readIntentExtras();
        initTitleAndMode();
    }


    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView view, int action, KeyEvent event) {
        // Masking keeps only the action bits of the IME action code.
        switch (action & EditorInfo.IME_MASK_ACTION) {

            case EditorInfo.IME_ACTION_NEXT: {
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);

                String email = emailInput.getText().toString().trim();
                AppLogger.logDebugFormatIfEnabled(TAG, "email = %s", email);
                // On the email field, Next hides the keyboard when the email is blank. Otherwise
                // it clicks save if save is enabled, and hides the keyboard if it is not.
                if (view == emailInput) {
                    AppLogger.logDebug(TAG, "view is Email Text");
                    if (TextUtils.isEmpty(email)) {
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                    } else {
                        if (saveButton != null) {
                            if (saveButton.isEnabled()) {
                                AppLogger.logDebug(TAG, "SaveButton: performClick");
                                saveButton.performClick();
                            } else {
                                AppLogger.logWarn(TAG, "SaveButton is disable ");
                                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                            }
                        }
                    }
                } else if (view == nameInput) {
                    AppLogger.logDebug(TAG, "view is Name Text");

                    // On the quota field, Next acts only when a node was supplied and the email is
                    // filled, using the same save-or-hide-keyboard logic.
                    if(this.treeItem != null) {
                        if (!TextUtils.isEmpty(email)) {
                            if (saveButton != null) {
                                if (saveButton.isEnabled()) {
                                    AppLogger.logDebug(TAG, "SaveButton: performClick");
                                    saveButton.performClick();
                                } else {
                                    AppLogger.logWarn(TAG, "SaveButton is disable ");
                                    imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Done only logs the state of the save button; nothing is clicked here.
            case EditorInfo.IME_ACTION_DONE: {
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                if (saveButton != null) {
                    if (saveButton.isEnabled()) {
                        AppLogger.logDebug(TAG, "SaveButton: performClick");
                    } else {
                        AppLogger.logWarn(TAG, "SaveButton is disable ");
                    }
                }
                break;
            }
        }
        // Returning false means the event is not consumed, so the system's default handling of the
        // IME action still runs.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AppLogger.logDebugFormat(TAG, "requestCode = %d", requestCode);
        // Builds the list of denied permissions by checking each requested permission again, not
        // by reading grantResults.
        final List<String> notGrantedPermissions = Collections.synchronizedList(new ArrayList<>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permission);
            }
        }
        switch (requestCode) {
            // 1106 is the code used for the camera request in onClick. If every permission is
            // granted the scanner starts; otherwise the app-details settings screen opens and this
            // screen closes.
            case 1106:
                if (notGrantedPermissions.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    Intent intent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                    startActivityForResult(intent, 1013);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", notGrantedPermissions.size());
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
        SwitchboardManager swbm = SwitchboardManager.getInstance(this);
        // Registering in onStart and unregistering in onStop keeps this listener attached only
        // while the screen is visible.
        swbm.registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager swbm = SwitchboardManager.getInstance(this);
        swbm.unregisterOnSwitchboardListener(this);
        super.onStop();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;

            case R.id.save_button:
                AppLogger.logDebug(TAG, "onClick(): save button");
                // Hiding the panel before the request removes the save button, so it cannot be
                // pressed again while the request is pending.
                showButtonPanel(false);
                updateQuota();
                break;

            case R.id.add_contact_qr_code_image:
                AppLogger.logDebug(TAG, "onClick(): qrCode image");
                // If the camera permission is already held the scanner opens at once; otherwise
                // the permission is requested with code 1106, and the scanner starts from
                // onRequestPermissionsResult.
                if (checkSelfSinglePermission(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                    startActivityForResult(intent, 1013);
                } else {
                    requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
                }
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // The one-argument form passes a null value to the two-argument form.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String value) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // Confirming the quota-exceeding dialog brings back the panel that save had hidden, then
        // closes the dialog.
        showButtonPanel(true);
        hideDialog();
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        // Cancelling only closes the dialog; showButtonPanel is not called, so the button panel
        // stays hidden.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a destroyed
     * activity in memory.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference activityRef;

        ActivityHandler(V2SetQuotaActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            V2SetQuotaActivity activity = (V2SetQuotaActivity) activityRef.get();
            if (activity == null || msg == null) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            // Messages that arrive after the activity has started finishing are ignored.
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {

                // Only what 6 (a scanned email) is acted on; any other message is logged and
                // dropped.
                case 6:
                    activity.fillAndSaveContact((String) msg.obj);
                    break;
            }
        }
    }
}
