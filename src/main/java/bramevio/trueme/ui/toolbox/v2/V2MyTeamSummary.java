/*
 * A screen that shows one team node's transaction totals and lets the user view or change that
 * node's quota. onCreate builds the views, decodes the node from the launch intent, starts a
 * summary request and applies a mode: 1 is read-only, 0 is edit, and 2 (the default) is add.
 * Typing in either field re-evaluates whether Save is allowed. Save swaps the buttons for a
 * spinner, parses the quota and sends updateQuota. A success broadcasts a refresh and closes the
 * screen; a failure brings the buttons back. A scanned QR e-mail reaches the same save path
 * through a message handler.
 */
package bramevio.trueme.ui.toolbox.v2;

import android.Manifest;
import android.app.Activity;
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

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsResp;
import bramevio.trueme.cloud.ruby.model.v2.Quota;
import bramevio.trueme.cloud.ruby.model.v2.UpdateQuotaResp;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import util.AppLogger;
import app.util.FabricEvents;
import util.FileUtils;
import app.util.GsonDeserializer;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own text watcher, click listener, editor-action listener, switchboard listener and
 * dialog listener, so every callback shares the fields below.
 */
public class V2MyTeamSummary extends BasePinCodeActivity implements
        TextWatcher,
        View.OnClickListener,
        TextView.OnEditorActionListener,
        OnSwitchboardListener,
        MessageDialogFragment.DialogListener {
    private static final String TAG = AppLogger.getTagPrefix() + "V2MyTeamSummary";

    /**
     * Message codes for messageHandler. The annotation type only groups the constants.
     */
    private @interface MessageWhat {
        int MSG_SHOW_ERROR_MESSAGE = 1;
        int MSG_SEND_INVITATION_MAIL = 5;
        int MSG_V2_SIGNAL_REFRESH_CREDIT = 6;
    }

    /**
     * Handles posted messages on the handler's looper. It keeps only a weak reference, so a queued
     * message does not stop a destroyed activity from being collected.
     */
    private static class MessageHandler extends Handler {
        private WeakReference activityRef;
        MessageHandler(V2MyTeamSummary activity) {
            activityRef = new WeakReference(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // The referent is null once the activity has been collected, and the message is then
            // dropped with a warning.
            V2MyTeamSummary activity =(V2MyTeamSummary)activityRef.get();
            if (activity != null && msg != null) {
                // Messages that arrive after finish() has begun are logged and ignored, so nothing
                // writes to a closing screen.
                if (activity.isFinishing()) {
                    AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                    return;
                }
                AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
                // Only this code leads to an action. The other codes get only the debug log line
                // above.
                if (msg.what == MessageWhat.MSG_V2_SIGNAL_REFRESH_CREDIT) {
                    activity.fillDataAndSaveContact((String)msg.obj);
                }
            } else {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
            }
        }
    }

    private EditText emailInput;
    private EditText nameInput;
    private LinearLayout buttonPanel;
    private Button saveButton;
    /**
     * Created in onCreate before any view or callback can post to it.
     */
    private V2MyTeamSummary.MessageHandler messageHandler;
    /**
     * The node decoded from the launch intent. Its treeId keys the summary response and the
     * updateQuota call, and its quota is the value Save must differ from.
     */
    private V2TreeNodeItem treeItem;
    private ProgressBar progressBar;
    /**
     * Mode from the intent extra: 0 edit, 1 view, 2 add. It is read by applyModeTitle and
     * showButtonPanel.
     */
    private int contactAction;
    private Context context;
    private TextView titleText;
    private TextView xcoinSubtitle;
    /**
     * Flipped by the last-month control. It selects which month start loadTransactionSummary
     * passes to FileUtils.getMonthStartMillis.
     */
    private boolean lastMonthSelected = false;
    private TextView sendAmount;
    private TextView receiveAmount;
    private TextView totalVolumeAmount;
    private TextView send2Amount;
    private TextView receive2Amount;
    private TextView totalTransactionsAmount;
    private TextView feeAmount;

    /**
     * Switches the keyboard action on the quota field between moving on (NEXT) and finishing
     * (DONE). onEditorAction responds differently to each.
     */
    private void setNameImeOptions(boolean enable) {
        if (enable) {
            nameInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Runs from the handler after a valid scanned e-mail. It puts FileUtils.getLocalPart's result
     * into the quota field and the full address into the e-mail field.
     */
    private void fillDataAndSaveContact(String emailAddress) {
        AppLogger.logDebug(TAG, "fillDataAndSaveContact()");
        String displayName = FileUtils.getLocalPart(emailAddress);
        nameInput.setText(displayName);
        emailInput.setText(emailAddress);
        // Goes through the same onClick path as a tap on Save: showButtonPanel(false), then
        // updateContact. If the local part is not a number, updateContact's parse fails and the
        // buttons come back.
        saveButton.performClick();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs after every edit of either field, so Save's enabled state follows the current text.
        updateSaveButtonState();
    }

    private void doNothing() {

    }

    /**
     * Looks up and wires every view. It must run before readIntentExtras, because
     * loadTransactionSummary writes into these TextViews.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.v2_summary_last_month).setOnClickListener(this);

        emailInput = (EditText)findViewById(R.id.email_input_text);
        // The same watcher and editor-action listener serve both fields. Callbacks tell them apart
        // by comparing the view against emailInput and nameInput.
        emailInput.addTextChangedListener(this);
        emailInput.setOnEditorActionListener(this);
        titleText = (TextView) findViewById(R.id.title);
        xcoinSubtitle = (TextView) findViewById(R.id.xcoin_subtitle);
        sendAmount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_send_amount);
        receiveAmount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_receive_amount);
        totalVolumeAmount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_total_transactiom_volume_amount);
        send2Amount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_send_2_amount);
        receive2Amount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_receive_2_amount);
        totalTransactionsAmount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_total_transactions_amount);
        feeAmount = (TextView) findViewById(R.id.label_text_v2_team_summary_xcoin_fee_amount);

        nameInput = (EditText)findViewById(R.id.name);
        nameInput.setHintTextColor(getColor(R.color.v2_green));
        nameInput.addTextChangedListener(this);
        nameInput.setOnEditorActionListener(this);
        // disable long click and the text selection actions
        nameInput.setLongClickable(false);
        // Every callback declines or does nothing, so no selection toolbar (copy, paste and so on)
        // can open on the quota field.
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
        // The placeholder shown until a summary arrives and replaces the hint with the total
        // points.
        nameInput.setHint("0");
        // Not focusable outside edit mode, so there this field cannot take keyboard focus; its
        // hint is used mainly as a display.
        nameInput.setFocusable(false);
        buttonPanel = (LinearLayout)findViewById(R.id.button_panel);
        saveButton = (Button)findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(R.id.progress);
        // Tints the indeterminate spinner. The spinner is shown while a save is in flight.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Builds a confirm/cancel dialog. Its "dialog_tag" value comes back as dialogTag in
     * onClickConfirmButton and onCancelButton, which is how those callbacks route it.
     */
    private MessageDialogFragment createDeleteContactDialog(Context context) {
        AppLogger.logDebug(TAG, "getDeleteContactDialogFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        // The activity receives the button callbacks through this listener.
        messageDialogFragment.setListener(this);

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "delete_contact_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.delete_contact_dialog_title));
        bundle.putString("description_text", context.getString(R.string.delete_contact_dialog_message));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(bundle);

        return messageDialogFragment;
    }

    /**
     * Sets the month subtitle and asks the server for organisation transactions from the chosen
     * month's start until now. On success it fills the seven totals and the quota hint. Calling it
     * again, as the last-month toggle does, simply overwrites the labels with the new response.
     */
    private void loadTransactionSummary() {
        String monthSubtitle;
        // In last-month mode the subtitle uses only the year-month of getMonthStartMillis(true).
        if (lastMonthSelected) {
            String preLastMonthSubtitle = FileUtils.formatYearMonth(FileUtils.getMonthStartMillis(true));
            String lastMonthSubtitle = FileUtils.formatDateYearMonthDay(FileUtils.getMonthStartMillis(false));
            monthSubtitle = getString(R.string.label_text_v2_team_summary_xcoin_subtitle_last_month, preLastMonthSubtitle);
        } else {
            monthSubtitle = getString(R.string.label_text_v2_team_summary_xcoin_subtitle, FileUtils.formatDateYearMonthDay(FileUtils.getMonthStartMillis(false)));
        }
        xcoinSubtitle.setText(monthSubtitle);
        long nowMillis = System.currentTimeMillis();
        long nowSeconds = nowMillis / 1000;
        // Both ends go from milliseconds to whole seconds by integer division, which truncates:
        // 5,999 ms becomes 5 s. The int casts keep the value only while it fits in an int.
        long startSecond = FileUtils.getMonthStartMillis(lastMonthSelected) / 1000;
        RubyCloudApi.getInstance().getV2OrgTransactions((int)startSecond, (int)nowSeconds, true, new Callback.DefaultCallback<GetV2OrgTransactionsResp>() {
            @Override
            public void onSucceeded(GetV2OrgTransactionsResp getV2OrgTransactionsResp) {
                AppLogger.logDebug(TAG, "getV2OrgTransactions.onSucceeded");
                AppLogger.logDebugIfEnabled(TAG, "getV2OrgTransactions = " + (new Gson().toJson(getV2OrgTransactionsResp)));
                // A missing response or fee map leaves every label at its previous text.
                if (getV2OrgTransactionsResp == null || getV2OrgTransactionsResp.v2org_transaction_fees == null) {
                    return;
                }
                try {
                    // The fee map is turned back into JSON and parsed as a JSONObject, so its
                    // entries can be read by string key.
                    String jsonString = (new Gson().toJson(getV2OrgTransactionsResp.v2org_transaction_fees));
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // The map is keyed by the node's treeId as a string. If that key is absent,
                    // getJSONObject throws, the catch below logs it, and no label changes.
                    JSONObject feeJsonObject = jsonObject.getJSONObject(String.valueOf(treeItem.treeId));
                    // optInt yields 0 for a missing or non-numeric field, so absent totals show as
                    // 0 rather than failing.
                    sendAmount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("total_sent_amount"))));
                    receiveAmount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("total_received_amount"))));
                    // Total volume is received plus sent. For example, 800 received and 1200 sent
                    // are shown as the formatted form of 2000.
                    totalVolumeAmount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("total_received_amount") + feeJsonObject.optInt("total_sent_amount"))));
                    send2Amount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("times_of_total_sent_amount"))));
                    receive2Amount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("times_of_total_received_amount"))));
                    // The transaction count is computed the same way from the two "times_of"
                    // counts. For example, 3 sent plus 4 received gives 7.
                    totalTransactionsAmount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("times_of_total_sent_amount") + feeJsonObject.optInt("times_of_total_received_amount"))));
                    feeAmount.setText(FileUtils.addThousandsSeparators(String.valueOf(feeJsonObject.optInt("total_transaction_fee"))));
                    // The summary's total_x_points becomes the placeholder of the quota field,
                    // shown whenever that field is empty.
                    nameInput.setHint(FileUtils.addThousandsSeparators(String.valueOf(getV2OrgTransactionsResp.total_x_points)));
                } catch (Exception ex) {
                    AppLogger.logError(TAG, "getV2OrgTransactions: Exception = " + ex);
                }
            }

            @Override
            public void onFailed(RestfulError restError) {
                // A failure only logs. The labels keep whatever they showed before.
                AppLogger.logDebug(TAG, "getV2OrgTransactions.onFailed");
                if (restError != null) {
                    AppLogger.logError(TAG, "getV2OrgTransactions.onFailed: errorMessage = " + restError.getMessage());
                }
            }
        });
    }

    /**
     * Decodes the node and the mode from the launch intent. A valid node immediately starts the
     * summary request. With no intent at all, contactAction keeps its field default of 0.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            final String v2TreeNodeItemJson = intent.getStringExtra("extra_v2_tree_item");
            int contactMode = intent.getIntExtra("extra_contact_action", -1);
            if (v2TreeNodeItemJson != null) {
                AppLogger.logDebugFormatIfEnabled(TAG, "onCreate(): v2TreeNodeItem = %s", v2TreeNodeItemJson);
                // treeItem stays null if the extra is missing or does not parse. Save then enables
                // on any positive quota, and updateContact stops before calling the server.
                treeItem = GsonDeserializer.fromJson2(v2TreeNodeItemJson, V2TreeNodeItem.class);
                if (treeItem != null) {
                    loadTransactionSummary();
                } else {
                    AppLogger.logError(TAG, "onCreate(): v2TreeNodeItem is null");
                }
            } else {
                AppLogger.logInfo(TAG, "onCreate(): v2treejson is null");
            }
            // defaults to add mode
            contactAction = intent.getIntExtra("extra_contact_action", 2);
        } else {
            AppLogger.logError(TAG, "getIntent is null");
        }
    }

    /**
     * Mode 2 matches neither case, so the title stays as the layout defines it and the buttons are
     * left as inflated.
     */
    private void applyModeTitle() {
        switch (contactAction) {
            case 1:
                titleText.setText(R.string.page_title_v2_team_set_quota);
                doNothing();
                // view mode: quota is read-only
                nameInput.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                break;
            case 0:
                // edit mode
                titleText.setText(R.string.page_title_v2_team_set_quota);
                doNothing();
                showButtonPanel(true);
                // This also makes the field focusable, overriding the setFocusable(false) from
                // initViews, so the quota can be typed in edit mode.
                nameInput.setFocusableInTouchMode(true);
                break;
        }
    }

    /**
     * Toggles between the ready state (buttons shown) and the busy state (spinner shown). It also
     * adjusts field enabling by mode: add mode enables or disables both fields, edit mode always
     * keeps the quota field enabled and the e-mail field disabled, and view mode leaves both
     * untouched.
     */
    private void showButtonPanel(boolean enable) {
        AppLogger.logDebugFormat(TAG, "showButtonPanel(): enabled = %b", enable);
        if (2 == contactAction) {
            AppLogger.logDebug(TAG, "showButtonPanel: Add mode");
            nameInput.setEnabled(enable);
            emailInput.setEnabled(enable);
            setNameImeOptions(enable);
        } else {
            if (contactAction == 0) {
                AppLogger.logDebug(TAG, "showButtonPanel: Edit mode.");
                nameInput.setEnabled(true);
                emailInput.setEnabled(false);
            }
        }

        // Save's state is recomputed every time, so restoring the panel after a failed save
        // re-applies the quota rule.
        updateSaveButtonState();

        if (enable) {
            buttonPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the typed quota for treeItem to the server. It expects showButtonPanel(false) to have
     * been called first, as onClick does, and brings the panel back on parse or server failure.
     */
    private void updateContact(){
        AppLogger.logDebug(TAG, "updateContact()");
        if (isFinishing()) {
            AppLogger.logError(TAG, "updateContact: activity is finishing");
            return;
        }
        // The quota field's trimmed text is the quota. The lowercased e-mail is only logged here.
        String userName = nameInput.getText().toString().trim();
        String emailAddress = emailInput.getText().toString().trim().toLowerCase();
        AppLogger.logDebugFormatIfEnabled(TAG, "updateContact: user name = %s, email = %s", userName, emailAddress);
        if (TextUtils.isEmpty(userName)) {
            AppLogger.logError(TAG, "updateContact: username should not be null");
            return;
        }

        // Set Quota
        messageHandler.removeMessages(MessageWhat.MSG_SHOW_ERROR_MESSAGE);
        // Drops any queued error message before a new save goes out.
        if (treeItem == null) {
            return;
        }
        Quota quotaData = new Quota();
        try {
            // Integer.valueOf rejects text such as "12a", and values beyond int range throw as
            // well. Both lead to the catch below.
            quotaData.quota = Integer.valueOf(userName);
        } catch (NumberFormatException ex) {
            AppLogger.logError(TAG, "updateContact: quota is not a valid number");
            showButtonPanel(true);
            return;
        }
        // The server request carries the node's id, parent and ordinal from treeItem, and the tree
        // id goes in as a separate argument.
        quotaData.nodeId = treeItem.id;
        quotaData.parentId = treeItem.parentId;
        quotaData.ordinal = treeItem.ordinal;
        RubyCloudApi.getInstance().updateQuota(treeItem.treeId, quotaData, new Callback.DefaultCallback<UpdateQuotaResp>() {
            @Override
            public void onSucceeded(UpdateQuotaResp updateQuotaResp) {
                AppLogger.logDebug(TAG, "updateQuota.onSucceeded");
                AppLogger.logDebugIfEnabled(TAG, "updateQuota = " + (new Gson().toJson(updateQuotaResp)));
                // The "V2SubTree" broadcast is sent through the application context rather than
                // this activity, just before the screen closes.
                Context context = ApplicationContextHelper.getInstance().getContext();
                context.sendBroadcast(new Intent("V2SubTree"));
                finish();
            }

            @Override
            public void onFailed(RestfulError restError) {
                // A failure is logged, and the buttons are restored so the user can try again.
                AppLogger.logDebug(TAG, "updateQuota.onFailed");
                if (restError != null) {
                    AppLogger.logError(TAG, "updateQuota.onFailed: errorMessage = " + restError.getMessage());
                }
                showButtonPanel(true);
            }
        });
    }

    /**
     * Enables Save only for a positive integer that differs from the node's current quota. For
     * example, with a stored quota of 50: "60" enables, while "50", "0", "-3" and "abc" disable.
     * Empty input returns early and leaves the button as it was.
     */
    private void updateSaveButtonState() {
        String userName = nameInput.getText().toString().trim();
        String emailText = emailInput.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            return;
        }

        boolean enabled = false;
        try {
            if (treeItem != null) {
                int userInputQuota = Integer.valueOf(userName);
                int treeItemQuota = treeItem.getQuota();
                // Without a node, as in add mode, any positive integer is accepted.
                enabled = userInputQuota > 0 && userInputQuota != treeItemQuota;

            } else { // Add contact.
                int userInputQuota = Integer.valueOf(userName);
                enabled = userInputQuota > 0;
            }
        } catch (NumberFormatException ex) {
            enabled = false;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "updateButton() enabled: %b", enabled);
        saveButton.setEnabled(enabled);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        // 1013 is the request code used when the QR reader is started. Other results,
        // cancellations and results without data are ignored.
        if (requestCode == 1013 && resultCode == Activity.RESULT_OK && data != null) {
            AppLogger.logInfo(TAG,"onActivityResult: ADD_CONTACT_QRCODE");
            data.getStringExtra("bar_code");
            String qrCodeValue = data.getStringExtra("QR_code_value");
            AppLogger.logInfo(TAG, "onActivityResult: qrCodeValue: " + qrCodeValue);
            // The scanned value must pass FileUtils.isValidEmail before it can fill the form.
            // Otherwise an error message code is posted.
            boolean isValidEmailAddress = FileUtils.isValidEmail(qrCodeValue);
            if (!isValidEmailAddress) {
                messageHandler.sendMessage(messageHandler.obtainMessage(MessageWhat.MSG_SHOW_ERROR_MESSAGE, getString(R.string.fail_add_invalid_email)));
                return;
            }
            // Posting to the handler means filling the form and clicking Save run after this
            // callback returns.
            messageHandler.sendMessage(messageHandler.obtainMessage(MessageWhat.MSG_V2_SIGNAL_REFRESH_CREDIT, qrCodeValue));

            return;
        }
    }

    @Override
    public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        // Only the cancel button hides the dialog here. onCancelDialog just logs.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Back and the title both close the screen. The last-month control flips the period and
     * reloads, and Save enters the busy state before updateContact runs.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.v2_summary_last_month:
                if (lastMonthSelected == true) {
                    lastMonthSelected = false;
                } else {
                    lastMonthSelected = true;
                }
                loadTransactionSummary();
                break;
            case R.id.add_contact_qr_code_image:
                AppLogger.logDebug(TAG, "onClick(): qrCode image");
                // With camera permission the scanner starts at once. Otherwise the permission
                // request with code 1106 continues in onRequestPermissionsResult.
                if (checkSelfSinglePermission(Manifest.permission.CAMERA)) {
                    Intent addIntent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                    startActivityForResult(addIntent, 1013);
                } else {
                    requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
                }
                break;
            case R.id.delete_button:
                AppLogger.logDebug(TAG, "onClick(): delete button");
                showDialog(createDeleteContactDialog(this));
                break;
            case R.id.save_button:
                AppLogger.logDebug(TAG, "onClick(): save button");
                showButtonPanel(false);
                updateContact();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards to the two-argument form with no user input.
     */
    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_my_team_summary);

        View containerView = findViewById(R.id.base_container);
        setSnackbarContainer(containerView);

        // The handler is created before initViews and readIntentExtras, so any callback they
        // trigger finds it set.
        messageHandler = new V2MyTeamSummary.MessageHandler(this);
        context = this;
        initViews();

        // Reading the extras must come before applyModeTitle, which branches on contactAction.
        readIntentExtras();
        applyModeTitle();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Returning false in every case leaves the key event to the field's default handling as well.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Masking keeps only the action bits of actionId, dropping any flags combined with it.
        switch (actionId&EditorInfo.IME_MASK_ACTION) {
            // DONE only logs the state of Save. It does not click it.
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                if (saveButton != null) {
                    if (saveButton.isEnabled()) {
                        AppLogger.logDebug(TAG, "SaveButton: performClick");
                    } else {
                        AppLogger.logWarn(TAG, "SaveButton is disable ");
                    }
                }

                break;
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);

                String emailText = emailInput.getText().toString().trim();
                AppLogger.logDebugFormatIfEnabled(TAG, "email = %s", emailText);
                // On the e-mail field, an empty e-mail hides the keyboard. Otherwise an enabled
                // Save is clicked, and a disabled one just hides the keyboard.
                if (v == emailInput) {
                    AppLogger.logDebug(TAG, "view is Email Text");
                    if (TextUtils.isEmpty(emailText)) {
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);

                        return false;
                    }
                    if (saveButton != null) {
                        if (saveButton.isEnabled()) {
                            AppLogger.logDebug(TAG, "SaveButton: performClick");
                            saveButton.performClick();
                        } else {
                            AppLogger.logWarn(TAG, "SaveButton is disable ");
                            imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                        }
                    }

                } else if (v == nameInput) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    // On the quota field, NEXT acts only when a node is loaded and the e-mail
                    // field has text. It then follows the same Save-or-hide rule.
                    if (treeItem != null) {
                        if (TextUtils.isEmpty(emailText)) {
                            return false;
                        }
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
                break;
        }
        return false;
    }

    /**
     * Checks the permissions again instead of reading grantResults, so each one is counted by its
     * current granted state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppLogger.logDebugFormat(TAG, "requestCode = %d", requestCode);
        // Collects every requested permission that is still not granted. Its size decides the 1106
        // branch.
        List unallowedPermissions = Collections.synchronizedList(new ArrayList());
        for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[permissionIndex]) != PackageManager.PERMISSION_GRANTED) {
                unallowedPermissions.add(permissions[permissionIndex]);
            }
        }
        switch (requestCode) {
            case 1106: {
                // With nothing missing, the scanner starts. If anything is still missing,
                // startInstalledAppDetailsActivity runs and this screen finishes.
                if (unallowedPermissions.size() == 0) {
                    AppLogger.logDebug(TAG, "No any permission need grant");
                    Intent addIntent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                    startActivityForResult(addIntent, 1013);
                } else {
                    AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", unallowedPermissions.size());
                    startInstalledAppDetailsActivity();
                    finish();
                }
                break;
            }
            default: {
                // Other request codes are handed to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);
        // The listener is registered here and removed in onStop, so switchboard callbacks arrive
        // only while the screen is started.
        switchboardManager.registerOnSwitchboardListener(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);
        switchboardManager.unregisterOnSwitchboardListener(this);

        super.onStop();
    }

    /**
     * Routes a confirmed dialog by its tag. Both known tags put the screen into the busy state and
     * close the dialog, and unknown tags do nothing.
     */
    @Override
    public void onClickConfirmButton(String dialogTag, String userInput) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", dialogTag);

        switch (dialogTag) {
            case "delete_contact_dialog":
                // Confirming a delete records an analytics event and shows the spinner. No request
                // is made here.
                FabricEvents.contactRemoveEvent();
                showButtonPanel(false);
                hideDialog();
                break;
            case "send_account_invitation_mail_dialog":

                String emailText = emailInput.getText().toString().trim();
                // The invitation goes ahead only for a valid e-mail. Either way the dialog is then
                // hidden.
                if (FileUtils.isValidEmail(emailText)) {
                    FabricEvents.contactInviteStrangerEvent();
                    showButtonPanel(false);
                    messageHandler.sendMessage(messageHandler.obtainMessage(MessageWhat.MSG_SEND_INVITATION_MAIL, emailText));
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
