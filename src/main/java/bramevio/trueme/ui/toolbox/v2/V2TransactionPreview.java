/*
 * Screen that previews one credit movement and then carries it out. It reads the amount, note and
 * target from the launching intent, works out a fee from the stored tree settings and fills the
 * summary labels. The save button then does one of four things: returns the fee to the caller,
 * charges a scanned store QR code, transfers credit to a contact, or creates a transfer QR code.
 * Network callbacks report back through a weakly held Handler whose messages set uiState and call
 * updateUI, and the canSubmit flag keeps a second charge or transfer from starting while one runs.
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
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.ChargeByQRCodeResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaPaymentFinishActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinByQRCodeActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.GsonDeserializer;
import app.util.JsonHelper;
import app.util.WalletUtils;
import crypto.FileCryptoManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import callback.EncryptCallback3;

import org.json.JSONObject;

/**
 * Acts as its own text watcher, click listener, IME action listener, switchboard listener and
 * dialog listener, so every widget and dialog event lands in this one class.
 */
public class V2TransactionPreview extends BasePinCodeActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, OnSwitchboardListener, MessageDialogFragment.DialogListener {

    /**
     * Log tag built from the shared debug prefix plus the class name, used by every log call here,
     * including those in the static handler.
     */
    private static final String TAG = DebugLog.getTagPrefix() + V2TransactionPreview.class.getSimpleName();

    private EditText nameEditText;
    private EditText emailEditText;
    private LinearLayout buttonPanel;
    private Button saveButton;
    private ProgressBar progressBar;
    private TextView titleText;

    /**
     * Set only when the intent carries a parseable tree item; its presence turns on the fee
     * calculation and the quota comparison in updateButton.
     */
    private V2TreeNodeItem v2TreeNode;
    /**
     * Contact found for the received account; when non-null and no store QR code was given, save
     * performs a credit transfer to this contact.
     */
    private ContactShortcut receiverContact;
    /**
     * Store QR code parsed from the intent; when non-null it takes priority over every other save
     * path and the amount is charged against it.
     */
    private MelreZaQRCode walletQRCode;

    private TextView sendAmountText;
    private TextView receiveAmountText;
    private TextView totalVolumeText;

    private TextView send2AmountText;
    private TextView receive2AmountText;
    private TextView totalTransactionsText;
    private TextView feeAmountText;

    private TextView xcoinSubtitle;

    /**
     * Passed into the send-credit log entry and the push JSON so the receiver's side can apply its
     * auto-delete policy.
     */
    private boolean autoDeleteMsg = false;
    /**
     * When true, the push JSON is marked as sent for a supporter even if the receiver contact is
     * not of the support type.
     */
    private boolean sentForSupporter = false;

    private int contactAction;      // 2: add, 0: edit mode.

    /**
     * Amount from the intent, default 0; it drives the fee multiplier, the summary labels and the
     * amount sent to every cloud call.
     */
    private double creditAmount = 0;

    /**
     * In swap mode save does no network work and only hands transactionFee back to the caller.
     */
    private boolean isR2Swap = false;

    private String note = "";

    /**
     * Fee computed in readIntentExtras; stays 0 when no tree item or no stored tree is available.
     */
    private int transactionFee = 0;
    private boolean unusedFlag = false;
    /**
     * Guard against double submission: charge and transfer clear it on entry and their callbacks
     * set it back.
     */
    private boolean canSubmit = true;

    /**
     * Created in onCreate before any view or network work, so every callback can post to it.
     */
    private PreviewMessageHandler mMsgHandler;

    /**
     * Read by updateUI: 5 finishes the screen, 6 shows the transfer success dialog, any other
     * value does nothing.
     */
    private int uiState;

    private Context context;

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Handles the keyboard action key for the two text fields; it always returns false, so the
     * system's default handling still runs after this.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Masking with IME_MASK_ACTION strips flag bits so only the action itself is compared.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_NEXT:
                DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                String emailString = emailEditText.getText().toString().trim();
                DebugLog.logDebugFormatIfEnabled(TAG, "email = %s", emailString);
                // From the email field a non-empty address submits through the save button when it
                // is enabled; otherwise the keyboard is just hidden.
                if (v == emailEditText) {
                    DebugLog.logDebug(TAG, "view is Email Text");
                    if (!TextUtils.isEmpty(emailString)) {
                        if (saveButton != null) {
                            if (saveButton.isEnabled()) {
                                DebugLog.logDebug(TAG, "SaveButton: performClick");
                                saveButton.performClick();
                            } else {
                                DebugLog.logWarn(TAG, "SaveButton is disable ");
                                inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                            }
                        }
                    } else { // email is empty
                        inputMethodManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                    }
                } else if (v == nameEditText) {
                    DebugLog.logDebug(TAG, "view is Name Text");
                    // The name field only submits when a tree item was supplied; without one
                    // nothing happens here.
                    if (v2TreeNode != null) {
                        // Returning false with an empty email lets the default NEXT behaviour move
                        // focus on to the next field.
                        if (TextUtils.isEmpty(emailString)) {
                            return false;
                        } else {
                            if (saveButton != null) {
                                if (saveButton.isEnabled()) {
                                    DebugLog.logDebug(TAG, "SaveButton: performClick");
                                    saveButton.performClick();
                                } else {
                                    DebugLog.logWarn(TAG, "SaveButton is disable ");
                                    inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                                }
                            }
                        }
                    }
                }
                break;
            // DONE only logs the save button state; it does not click it.
            case EditorInfo.IME_ACTION_DONE:
                DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                if (saveButton != null) {
                    if (saveButton.isEnabled()) {
                        DebugLog.logDebug(TAG, "SaveButton: performClick");
                    } else {
                        DebugLog.logWarn(TAG, "SaveButton is disable ");
                    }
                }
                break;
            default:
                break;
        }

        // Falling through to false means the editor action is never marked as consumed.
        return false;
    }

    /**
     * Receives the scanner result for request code 1013, the same code used when the reader
     * activity is started from the QR image click and from the permission result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        // Other request codes, and cancelled or empty results, are ignored.
        if (requestCode == 1013) {
            if (resultCode == RESULT_OK && data != null) {
                DebugLog.logInfo(TAG, "onActivityResult: ADD_CONTACT_QRCODE");
                data.getStringExtra("bar_code");
                String qrCodeValue = data.getStringExtra("QR_code_value");
                DebugLog.logInfo(TAG, "onActivityResult: qrCodeValue: " + qrCodeValue);          //  email
                //  check email first
                if (WalletUtils.isValidEmail(qrCodeValue)) {
                    // A valid email is handed to the handler as message 6, which fills the fields
                    // and presses save.
                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(6, qrCodeValue));
                } else {
                    // An invalid scan posts message 4 with the error text instead.
                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(4, getString(R.string.fail_add_invalid_email)));
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Any edit in either field re-evaluates whether the save button may be pressed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        updateButton();
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    /**
     * Routes a confirm press by the dialog's tag string, which must match the tags set by the
     * dialog builders below.
     */
    @Override
    public void onClickConfirmButton(String tag, String extraMsg) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        switch (tag) {
            case "delete_contact_dialog":
                FabricEvents.deleteContactEvent();
                // Hiding the button panel swaps it for the progress bar while the delete runs.
                showButtonPanel(false);

                hideDialog();
                break;
            case "send_account_invitation_mail_dialog":
                // The address is re-validated at confirm time because the field may have changed
                // since the dialog opened.
                String receiverEmail = emailEditText.getText().toString().trim();
                if (WalletUtils.isValidEmail(receiverEmail)) {
                    FabricEvents.sendInvitationMailEvent();
                    showButtonPanel(false);
                    // The valid address is posted to the handler as message 5.
                    mMsgHandler.sendMessage(mMsgHandler.obtainMessage(5, receiverEmail));
                } else {
                    DebugLog.logError(TAG, "onClickConfirmButton: email is invalid");
                }

                hideDialog();
                break;
            // Both generic failure tags and the transfer success and failure tags close the dialog
            // and then finish the screen.
            case "generic_fail_finish_dialog":
            case "generic_fail_dialog":
                hideDialog();
                finish();
                break;
            case "credit_transfer_success_dialog":
                hideDialog();
                finish();
                break;
            case "credit_transfer_fail_dialog":
                hideDialog();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Back and title share one path that finishes the screen; the QR image opens the scanner; save
     * starts the transaction.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // fall-through
            case R.id.title:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.add_contact_qr_code_image:
                DebugLog.logDebug(TAG, "onClick(): qrCode image");
                // With camera permission the scanner opens at once; otherwise the permission is
                // requested with code 1106 and onRequestPermissionsResult opens the scanner later.
                if (checkSelfSinglePermission(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(V2TransactionPreview.this, AddCreditOrContactQRCodeReaderActivity.class);
                    startActivityForResult(intent, 1013);
                } else {
                    requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
                }
                break;
            case R.id.delete_button:
                DebugLog.logDebug(TAG, "onClick(): delete button");
                showDialog(getDeleteContactDialogFragment(this));
                break;
            case R.id.save_button:
                DebugLog.logDebug(TAG, "onClick(): save button");
                // Without a network connection nothing is sent and a snackbar message is shown
                // instead.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    return;
                }

                // Swap mode returns the computed fee under KEY_R2_SWAP_V2_FEE with RESULT_OK and
                // closes, leaving the transfer to the caller.
                if (isR2Swap) {
                    Intent intent = new Intent();
                    intent.putExtra("KEY_R2_SWAP_V2_FEE", transactionFee);
                    setResult(RESULT_OK, intent);
                    finishIfAlive();
                } else {
                    // Charge, transfer and QR creation only run when the stored owner value passes
                    // the signed-up phone number check; otherwise the click does nothing more.
                    if (WalletUtils.isSignUpContactPhoneNumber(SharedPrefManager.getInstance().getMelreZaOwner())) {
                        // Priority order: a store QR code means charge, else a receiver contact
                        // means transfer, else a new QR code is created; each call is passed a
                        // null pin code.
                        if (walletQRCode != null) {                 // charge credit
                            chargeCreditByQRCode(null);
                        } else if (receiverContact != null) {       // transfer credit
                            transferCredit(null);
                        } else {                                    // create qr code
                            generateQRCode(null);
                        }
                    }
                }

                break;
        }
    }

    /**
     * Registers with the switchboard while visible; onStop unregisters the same listener, so the
     * two stay paired.
     */
    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);

        super.onStart();
    }

    /**
     * Unregistering before super.onStop mirrors the registration in onStart.
     */
    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);

        super.onStop();
    }

    /**
     * Only request code 1106 is handled here; others go to the base class after the still-missing
     * permissions have been collected.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);
        // Checks the live permission state of each requested permission rather than grantResults,
        // collecting the ones still not granted.
        final List<String> permissionsList = Collections.synchronizedList(new ArrayList<String>());
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                permissionsList.add(permissions[i]);
        }
        // Any other request code is left to the base activity.
        if (requestCode != 1106) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // With nothing missing the scanner opens with request code 1013, the same as a direct
        // click.
        if (permissionsList.size() == 0) {
            DebugLog.logDebug(TAG, "No any permission need grant");

            Intent intent = new Intent(V2TransactionPreview.this, AddCreditOrContactQRCodeReaderActivity.class);
            startActivityForResult(intent, 1013);

        } else {
            DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", permissionsList.size());
            // If the camera is still denied the app settings page opens and this screen finishes.
            startInstalledAppDetailsActivity();
            finish();
        }
    }

    /**
     * Sets up the layout, handler and views, then reads the intent; the views must exist first
     * because readIntentExtras writes hints and labels into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v2_transaction_preview);

        setSnackbarContainer(findViewById(R.id.base_container));
        // Handler created before any network call so that callbacks can always post to it.
        mMsgHandler = new PreviewMessageHandler(this);
        this.context = this;

        initViews();

        readIntentExtras();
    }

    /**
     * Static handler holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive.
     */
    private static class PreviewMessageHandler extends Handler {
        private WeakReference<V2TransactionPreview> previewRef;

        PreviewMessageHandler(V2TransactionPreview activity) {
            previewRef = new WeakReference<V2TransactionPreview>(activity);
        }

        /**
         * Drops the message when the activity has been collected or is finishing, so no UI is
         * touched after the screen starts closing.
         */
        @Override
        public void handleMessage(Message msg) {
            V2TransactionPreview act = previewRef.get();
            if (act == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            if (act.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // Message 1 redraws with the current state, 2 sets state 6 (success dialog) and 3 sets
            // state 5 (finish); 6 fills the fields from a scanned email.
            switch (msg.what) {
                case 1:
                    act.updateUI();
                    break;
                case 2:
                    act.uiState = 6;
                    act.updateUI();
                    break;
                case 3:
                    act.uiState = 5;
                    act.updateUI();
                    break;
                case 6:
                    act.fillDataAndSaveContact((String) msg.obj);
                    break;
                // Other message codes reach default and do nothing here.
                default:
                    break;
            }
        }
    }

    /**
     * Binds the widgets and listeners; the name field is shown but is neither focusable nor open
     * to text selection.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);

        emailEditText = (EditText) findViewById(R.id.email_input_text);
        // Both fields report text changes and editor actions to this activity.
        emailEditText.addTextChangedListener(this);
        emailEditText.setOnEditorActionListener(this);

        titleText = findViewById(R.id.title);

        sendAmountText = findViewById(R.id.label_text_v2_team_summary_xcoin_send_amount);

        receiveAmountText = findViewById(R.id.label_text_v2_team_summary_xcoin_receive_amount);

        totalVolumeText = findViewById(R.id.label_text_v2_team_summary_xcoin_total_transactiom_volume_amount);

        send2AmountText = findViewById(R.id.label_text_v2_team_summary_xcoin_send_2_amount);

        receive2AmountText = findViewById(R.id.label_text_v2_team_summary_xcoin_receive_2_amount);

        totalTransactionsText = findViewById(R.id.label_text_v2_team_summary_xcoin_total_transactions_amount);

        feeAmountText = findViewById(R.id.label_text_v2_team_summary_xcoin_fee_amount);

        xcoinSubtitle = findViewById(R.id.xcoin_subtitle);

        nameEditText = (EditText) findViewById(R.id.name);
        nameEditText.setHintTextColor(getColor(R.color.v2_green));
        nameEditText.addTextChangedListener(this);
        nameEditText.setOnEditorActionListener(this);
        // Turning off long click and refusing to create the selection action mode stops copy and
        // paste menus on the name field.
        nameEditText.setLongClickable(false);
        nameEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        if (receiverContact != null) {
            nameEditText.setHint(receiverContact.getEmail());
        }
        // With focus disabled the name field cannot be typed into directly; its text only changes
        // in code.
        nameEditText.setFocusable(false);

        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the indeterminate spinner red with SRC_IN so only the drawable's own pixels are
        // coloured.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Reads all transaction inputs from the intent and, when a tree item is present, computes the
     * fee and fills the summary labels.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            String v2TreeString = intent.getStringExtra("extra_v2_tree_item");
            contactAction = intent.getIntExtra("extra_contact_action", -1);
            String receiverAccount = intent.getStringExtra("extra_received_account");
            isR2Swap = intent.getBooleanExtra("extra_r2_swap_v2", false);
            creditAmount = intent.getDoubleExtra("extra_v2_credit", 0);
            // Gson returns null for a null string, so when no store extra is given walletQRCode
            // stays null and save skips the charge path.
            walletQRCode = new Gson().fromJson(intent.getStringExtra("extra_store"), MelreZaQRCode.class);
            note = intent.getStringExtra("extra_note");
            autoDeleteMsg = intent.getBooleanExtra("auto_delete_msg", false);
            sentForSupporter = intent.getBooleanExtra("sent_for_r9_support", false);

            // The receiver is looked up by account in the switchboard's map; a miss leaves
            // receiverContact null.
            receiverContact = SwitchboardManager.getInstance(this).getContactBySipAccountFromMap(receiverAccount);

            // With no known contact the raw account string is shown as the hint.
            if (receiverContact == null) {
                nameEditText.setHint(receiverAccount);
            }

            if (v2TreeString != null) {
                DebugLog.logDebugFormatIfEnabled(TAG, "onCreate(): v2TreeNodeItem = %s", v2TreeString);
                // A null or unparseable tree string leaves v2TreeNode null and skips the fee and
                // label work below.
                v2TreeNode = GsonDeserializer.fromJson(v2TreeString, V2TreeNodeItem.class);

                if (v2TreeNode != null) {
                    // The user's own stored tree supplies the fee per unit and the granularity.
                    V2Tree tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);

                    // Multiplier stays 1 when no tree is stored or its granularity is 0, which
                    // also avoids dividing by zero.
                    int timeMul = 1;
                    if (tree != null) {
                        int tempTransactionFee;
                        int granularity = tree.transaction_fee_granularity;
                        if (granularity != 0) {
                            // One fee unit for each started granularity block: with granularity
                            // 100, an amount of 250 gives floor(2.5)+1 = 3, 99 gives 1 and exactly
                            // 100 gives 2.
                            timeMul = (int) (Math.floor(creditAmount / granularity)) + 1;
                        }

                        // Fee is the per-unit fee times the multiplier, e.g. 10 per unit with
                        // multiplier 3 gives 30.
                        tempTransactionFee = tree.transaction_fee * timeMul;
                        transactionFee = tempTransactionFee;
                    }

                    // The subtitle shows the amount cut to an int before separators are added, so
                    // 1500.9 shows as 1500.
                    xcoinSubtitle.setText(WalletUtils.addThousandsSeparators(String.valueOf((int) creditAmount)));

                    // A single unit shows just the fee value.
                    if (timeMul == 1) {
                        sendAmountText.setText(WalletUtils.addThousandsSeparators(String.valueOf(transactionFee)));
                    }

                    // Multiple units show the breakdown, e.g. fee 30 from 10 per unit becomes "30
                    // (10 X3)"; tree is non-null here because timeMul only rises inside the tree
                    // check.
                    if (timeMul > 1) {
                        sendAmountText.setText(WalletUtils.addThousandsSeparators(String.valueOf(transactionFee)) + " (" + WalletUtils.addThousandsSeparators(String.valueOf(tree.transaction_fee)) + " X" + timeMul + ")");
                    }

                    // Receive total is the int amount plus the fee, e.g. 250.7 with fee 30 shows
                    // 280; in swap mode with a known contact whose email passes the phone number
                    // check the fee is not added.
                    receiveAmountText.setText(WalletUtils.addThousandsSeparators(String.valueOf((int) creditAmount + (isR2Swap && receiverContact != null && WalletUtils.isSignUpContactPhoneNumber(receiverContact.getEmail()) ? 0 : transactionFee))));

                    // When a tree item is present the hint is the raw account even if a contact
                    // was found.
                    nameEditText.setHint(receiverAccount);

                } else {
                    DebugLog.logError(TAG, "onCreate(): v2TreeNodeItem is null");
                }
            } else {
                DebugLog.logInfo(TAG, "onCreate(): v2treejson is null");
            }

            // This later read overwrites the earlier one, so contactAction ends as the extra's
            // value, or 2 when the extra is missing.
            contactAction = intent.getIntExtra("extra_contact_action", 2);

        } else {
            DebugLog.logError(TAG, "getIntent is null");
        }
    }

    /**
     * Switches between the buttons and the progress bar and sets field editability by
     * contactAction; modes other than 2 and 0 leave the fields as they are.
     */
    private void showButtonPanel(boolean shown) {
        DebugLog.logDebugFormat(TAG, "showButtonPanel(): enabled = %b", shown);
        if (2 == contactAction) {
            DebugLog.logDebug(TAG, "showButtonPanel: Add mode");
            nameEditText.setEnabled(shown);
            emailEditText.setEnabled(shown);
            setImeOptionsForNext(shown);
        } else if (contactAction == 0) {
            // Edit mode keeps the name editable and the email locked whatever shown is.
            DebugLog.logDebug(TAG, "showButtonPanel: Edit mode.");
            nameEditText.setEnabled(true);
            emailEditText.setEnabled(false);
        }
        // Button state is recomputed before the panel is shown, so it reflects the current field
        // text.
        updateButton();
        // Visible buttons hide the progress bar and the reverse, so exactly one of the two shows.
        if (shown) {
            buttonPanel.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            buttonPanel.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the panel is shown the name field's key moves to NEXT; otherwise it becomes DONE.
     */
    private void setImeOptionsForNext(boolean show) {
        if (show) {
            nameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            nameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }

    /**
     * Enables save only when the name text is a positive integer and, if a tree item exists,
     * differs from that item's quota.
     */
    private void updateButton() {
        String nameString = nameEditText.getText().toString().trim();
        emailEditText.getText().toString().trim();
        // An empty name returns early, leaving the button in whatever state it had before.
        if (TextUtils.isEmpty(nameString)) {
            return;
        }

        boolean enabled = false;

        try {
            if (v2TreeNode != null) {
                // With a quota of 500, "300" enables the button while "500" and "0" keep it
                // disabled.
                if (Integer.valueOf(nameString) > 0 && Integer.valueOf(nameString) != v2TreeNode.getQuota()) {
                    enabled = true;
                }
            } else {
                // Without a tree item any positive integer enables the button.
                if (Integer.valueOf(nameString) > 0) {
                    enabled = true;
                }
            }
        } catch (NumberFormatException e) {
            // Non-numeric text such as a scanned name lands here and leaves enabled false.
            DebugLog.logWarn(TAG, "updateButton(): name is not a number");
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "updateButton() enabled: %b", enabled);
        // Always applied, so the button also turns off when the text stops qualifying.
        saveButton.setEnabled(enabled);
    }

    /**
     * Charges the amount to the scanned store QR code; on success it opens the payment finish
     * screen and closes this one, on failure it shows an error dialog.
     */
    private void chargeCreditByQRCode(String pinCode) {
        DebugLog.logDebug(TAG, "chargeCreditByQRCode()");

        // A call already running blocks a second submission.
        if (!canSubmit) {
            return;
        }

        canSubmit = false;

        // Message 1 only redraws with the current uiState; it does not change it.
        mMsgHandler.sendEmptyMessage(1);

        String ownerWalletAddress = "";

        // The owner address comes from the stored wallet info and stays empty when none is stored.
        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (info != null) {
            ownerWalletAddress = info.getOwner_USDT_Trc20_Address();
        }

        // The raw amount is sent alongside balance counts built from the floored value with the
        // USDT tag.
        double creditPoint = creditAmount;
        double floorPoint = WalletUtils.floorToCents(creditPoint);
        MelreZaBalanceCounts balanceAmount = WalletUtils.buildBalanceCounts("USDT", floorPoint);

        // Uses the QR code's coin name and uuid; a non-null walletQRCode is required here, which
        // the save click ensures.
        RubyCloudApi.getInstance().chargeAndUnlockByQRCode(false, walletQRCode.coin_name,
                ownerWalletAddress, pinCode,
                note,
                walletQRCode.uuid,
                creditPoint,
                balanceAmount,
                new Callback.DefaultCallback() {
                    // Hands the store and the charge result to the finish screen as JSON, with the
                    // amount and coin name.
                    public void onChargeSucceeded(ChargeByQRCodeResponse res) {
                        DebugLog.logDebug(TAG, "chargeByQRCode.onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "chargeByQRCode: res = " + new Gson().toJson(res));

                        FabricEvents.melreZaPaymentSuccessEvent();

                        Intent intent = new Intent(V2TransactionPreview.this, MelreZaPaymentFinishActivity.class);
                        intent.putExtra("MelreZaPaymentFinishActivity.Store", new Gson().toJson(walletQRCode));
                        intent.putExtra("MelreZaPaymentFinishActivity.Charge", new Gson().toJson(res));
                        intent.putExtra("MelreZaPaymentFinishActivity.Credit", creditAmount);
                        intent.putExtra("MelreZaPaymentFinishActivity.CoinName", walletQRCode.coin_name);
                        // NEW_TASK is added so the finish screen is started as a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // Message 3 sets uiState 5, which finishes this screen once the finish
                        // screen is started.
                        mMsgHandler.sendEmptyMessage(3);

                        // canSubmit is restored only on this success path.
                        canSubmit = true;
                    }

                    // Picks the error dialog: quota exceeded, the single-store error, a generic
                    // one with the error code, or a fixed text when no error object arrives.
                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logDebug(TAG, "chargeByQRCode.onFailed");
                        DebugLog.logDebugIfEnabled(TAG, "chargeByQRCode: error = " + new Gson().toJson(error));

                        if (null != error) {
                            // quota exceeds ?
                            if (RestfulError.isV2QuotaExceeding(error)) {
                                // Quota errors use the generic fail dialog titled with the coin
                                // name.
                                showDialog(getGenericFailDialog(error, getString(R.string.xcoin_name), getString(R.string.dialog_message_v2_quota)));
                            } else {
                                // show error message and not goto next page
                                String message = error.getMessage();
                                String errString;

                                // This server message fragment is matched by substring to choose
                                // the store-specific error text.
                                String key = "charge-by-QRCode:err5, only 1 Store is allowed";
                                if (!TextUtils.isEmpty(message) && message.contains(key)) {
                                    errString = getString(R.string.dialog_message_d2_wallet_charge_qr_code_fail_by_store_name_not_exist);
                                } else {
                                    errString = getString(R.string.dialog_message_d2_wallet_charge_qr_code_fail, String.valueOf(error.getErrorCode()));
                                }
                                // For the X Point coin the USDT wording in the chosen text is
                                // swapped for the coin's display name.
                                if ("X Point".equalsIgnoreCase(walletQRCode.coin_name)) {
                                    errString = errString.replace("USDT", getString(R.string.xcoin_name));
                                }
                                // The charge fail dialog uses the transfer fail tag, so confirming
                                // it finishes the screen.
                                showDialog(getMelreZaChargeFailFragment(getApplicationContext(), errString));
                            }

                        } else {
                            showDialog(getMelreZaChargeFailFragment(getApplicationContext(), "error msg not found"));
                        }
                    }

                    // The default callback delivers a plain Object; it is cast to the charge
                    // response and handled above.
                    @Override
                    public void onSucceeded(Object o) {
                        onChargeSucceeded((ChargeByQRCodeResponse) o);
                    }
                }
        );
    }

    /**
     * Encrypts the transfer record for the sender and the receiver, then records and sends it; on
     * failure the screen shows the error and finishes.
     */
    private void encryptTransferItemAndAddLog(CreditTransferItem creditTransferItem) {
        DebugLog.logDebug(TAG, "encryptTransferItemAndAddLog()");

        List<String> receiverList = null;
        List<byte[]> receiverKeyList = null;

        String creditItemString = creditTransferItem.creditItemToJsonString();
        // The signed-up contact is the sender and its own key is included so the sender can also
        // read the record.
        ContactShortcut senderContact = SharedPrefManager.getInstance(this).loadSignUpContact();

        // Uid list and key list are matched by index, so each uid must be added together with its
        // key in the same order.
        receiverList = new ArrayList<>();
        receiverKeyList = new ArrayList<>();

        receiverList.add(senderContact.getUid());
        receiverKeyList.add(DataUtil.hexStringToBytes(senderContact.getPublicKey()));

        // Requires receiverContact to be non-null, which transferCredit checks before any network
        // call.
        receiverList.add(receiverContact.getUid());
        receiverKeyList.add(DataUtil.hexStringToBytes(receiverContact.getPublicKey()));

        // Both parties' public keys, given as hex strings, are converted to bytes for the crypto
        // manager.
        FileCryptoManager.getInstance(this).encryptTextWithKeys(
                creditItemString, receiverList, receiverKeyList,
                new EncryptCallback3() {

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        DebugLog.logWarn(TAG, "onFailed: error = " + errorCode + ", reason = " + errorMsg);
                        showMessage(errorMsg, true);

                        // Failure posts message 3, so the screen finishes after the message is
                        // shown.
                        mMsgHandler.sendEmptyMessage(3);
                    }

                    @Override
                    public void onTextEncrypted(String encryptedCreditItemString, String ivString, String senderPublicKey, String extraInfo) {
                        // Only the encrypted text is passed on; the iv, sender key and extra info
                        // are not used here.
                        addTransferItemLogAndSendPush(senderContact, receiverContact, encryptedCreditItemString, creditTransferItem);
                    }
                }
        );
    }

    /**
     * Writes the send-credit log entry and, once it is stored, asks the VoIP service to deliver
     * the encrypted transfer to the receiver.
     */
    private void addTransferItemLogAndSendPush(final ContactShortcut senderContact, final ContactShortcut receiverContact, final String encryptedCreditItemString, final CreditTransferItem creditTransferItem) {
        DebugLog.logDebug(TAG, "addTransferItemLogAndSendPush()");
        // The coin name, status and id logged here come from the same item that was encrypted.
        RubyLogManager.getInstance(this).addSendCreditMsgLog(
                creditTransferItem.coin_name, autoDeleteMsg, senderContact, receiverContact, encryptedCreditItemString, creditTransferItem.id, creditTransferItem.status, new OnRubyLogCallback() {
                    @Override
                    public void onPostLog(LogItem logItem) {
                        DebugLog.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                        // The new entry becomes the contact's last log before the push goes out.
                        SwitchboardManager.getInstance(V2TransactionPreview.this).setLastLogToContact(logItem);
                        // Push payload carries the command, the encrypted text, the sender
                        // account, the plain item JSON, the log's message id, status, coin,
                        // transfer id and the auto-delete flag.
                        final JSONObject json = new JSONObject();
                        JsonHelper.putObject(json, "cmd", "ext_r2_credit_transfer");
                        JsonHelper.putObject(json, "text", encryptedCreditItemString);
                        JsonHelper.putObject(json, "from", senderContact.getSipAccount());
                        JsonHelper.putObject(json, "inputString", creditTransferItem.creditItemToJsonString());
                        JsonHelper.putObject(json, "messageId", logItem.getMessageId());
                        JsonHelper.putInt(json, "creditStatus", creditTransferItem.status);
                        JsonHelper.putObject(json, "coin_name", creditTransferItem.coin_name);
                        JsonHelper.putObject(json, "creditTransferId", creditTransferItem.id);
                        JsonHelper.putBoolean(json, "bAutoDeleteLogPolicyEnabled", autoDeleteMsg);

                        // Either the intent flag or a support-type receiver marks the message as
                        // sent for a supporter.
                        if (sentForSupporter || receiverContact.isTypeR9Support()) {
                            JsonHelper.putBoolean(json, "bSentForSupporter", true);
                        }

                        // The action string tells VoipService to send a credit transfer; the
                        // target account is taken from the activity's receiver field.
                        final Intent intent = new Intent("voip_send_credit_transfer");
                        intent.putExtra("account", V2TransactionPreview.this.receiverContact.getSipAccount());
                        intent.putExtra("send_text", json.toString());
                        intent.putExtra("log_item", logItem.LogItemToJsonString());
                        intent.setClass(V2TransactionPreview.this, VoipService.class);
                        // The service is started directly by class, after which the screen reports
                        // success.
                        startService(intent);
                        // Message 2 sets uiState 6, which shows the success dialog.
                        mMsgHandler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onLogList(List logItemList) {
                    }

                    @Override
                    public void onDeleteLog(LogItem logItem) {

                    }
                });
    }

    /**
     * Transfers the amount to the receiver contact's email and, when the server returns a
     * transaction id, encrypts, logs and pushes the transfer record.
     */
    private void transferCredit(final String pinCode) {
        DebugLog.logDebug(TAG, "transferCredit()");
        // Without a receiver there is no one to pay, so nothing is sent and canSubmit is left
        // untouched.
        if (receiverContact == null) {
            DebugLog.logError(TAG, "transferCredit: mReceiverContact should not be null");
            return;
        }

        // Blocks a second transfer while one is running.
        if (!canSubmit) {
            return;
        }

        canSubmit = false;
        // Message 1 redraws with the current uiState before the call starts.
        mMsgHandler.sendEmptyMessage(1);

        // fill info from d2 wallet state, if d2 wallet bind to wallet then coinName = usdttrc20, else = TT
        String coinName = "", ownerWalletAddress = "";
        // With no stored wallet info the coin name and owner address both stay empty.
        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (info != null) {
            ownerWalletAddress = info.getOwner_USDT_Trc20_Address();
            // A bound wallet sends USDT-trc20, an unbound one TT.
            coinName = info.isBind() ? "USDT-trc20" : "TT";
            // In V2 wallet mode the coin becomes X Point with no owner address; this override only
            // applies when wallet info exists.
            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                coinName = "X Point";
                ownerWalletAddress = "";
            }
        }

        // The captured coin name is reused for the record created in the success callback.
        double creditPoint = creditAmount;
        final String transferCoinName = coinName;
        // As in the charge path, balance counts are built from the floored amount with the USDT
        // tag.
        double floorPoint = WalletUtils.floorToCents(creditPoint);
        MelreZaBalanceCounts transferBalance = WalletUtils.buildBalanceCounts("USDT", floorPoint);

        // Sent as a plain transfer to the receiver's email, with the pin code passed in from the
        // caller.
        RubyCloudApi.getInstance().transferR2TToken(
                ownerWalletAddress, pinCode,
                transferBalance,
                receiverContact.getEmail(),
                coinName,
                "transfer",
                new Callback.DefaultCallback() {
                    // Updates the remaining credit, creates the record when a transaction id is
                    // present, or shows the share message when only an auth id comes back.
                    public void onTransferSucceeded(TransferR2TTokenResp transferR2TTokenResp) {
                        DebugLog.logDebug(TAG, "transferCredit.onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "transferCredit: res = " + new Gson().toJson(transferR2TTokenResp));
                        // A null response skips everything except restoring canSubmit.
                        if (transferR2TTokenResp != null) {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            final SharedPrefManager pref = SharedPrefManager.getInstance(context);
                            final ExpiredTimeInfo expiredInfo = pref.loadAccountExpiredDate();
                            final MelreZaBalanceCounts balance = transferR2TTokenResp.balance;
                            // The balance is only used when its value string is non-empty.
                            if (balance != null && !TextUtils.isEmpty(balance.value)) {
                                // The value is scaled down by ten to the exponent, e.g. value
                                // "123450" with exp 2 gives 1234.5, stored below as 1234.
                                final double total_credit_point = (Double.valueOf(transferR2TTokenResp.balance.value) / Math.pow(10, transferR2TTokenResp.balance.exp) + 0);
                                expiredInfo.setCreditPoint((long) total_credit_point);
                                if (!TextUtils.isEmpty(transferR2TTokenResp.transaction_id)) {
                                    // The record holds the floored amount with status 1 and the
                                    // server transaction id as its id.
                                    CreditTransferItem creditTransferItem = new CreditTransferItem(transferR2TTokenResp.transaction_id, WalletUtils.floorToCents(creditAmount), "R2TToken", 1);
                                    creditTransferItem.setCoinName(transferCoinName);
                                    encryptTransferItemAndAddLog(creditTransferItem);
                                }
                            } else if (!TextUtils.isEmpty(transferR2TTokenResp.auth_id)) {
                                showMessage(context.getString(R.string.transfer_credits_dialog_message_apply_for_wallet_share), false);
                            }
                        }

                        // canSubmit comes back on every success outcome, including a null
                        // response.
                        canSubmit = true;
                    }

                    // Any failure shows the generic fail dialog with the error code, then allows
                    // another try.
                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logDebug(TAG, "transferCredit.onFailed");
                        showDialog(getGenericFailDialog(null, getString(R.string.transfer_credits_dialog_title), getString(R.string.transfer_credits_dialog_fail_message_by_not_allow_transfer) + " (" + String.valueOf(error.getErrorCode()) + ")"));

                        canSubmit = true;
                    }

                    // Casts the delivered Object to the transfer response and handles it above.
                    @Override
                    public void onSucceeded(Object o) {
                        onTransferSucceeded((TransferR2TTokenResp) o);
                    }
                }
        );

    }

    /**
     * Builds the success dialog; its tag makes a confirm press finish the screen, and it needs a
     * non-null receiverContact for the username.
     */
    private MessageDialogFragment getCreditTransferSuccessFragment(Context context) {
        DebugLog.logDebug(TAG, "getCreditTransferSuccessFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle data = new Bundle();
        // Tag must match the success case in onClickConfirmButton.
        data.putString("dialog_tag", "credit_transfer_success_dialog");
        data.putBoolean("support_description", true);
        String title = context.getString(R.string.transfer_credits_dialog_title);
        // The message names the formatted amount and the receiver's username.
        String description = context.getString(R.string.transfer_credits_dialog_success_message, WalletUtils.formatAmountForCurrency("USDT", creditAmount), receiverContact.getUsername());

        // In V2 wallet mode the amount is formatted as X Point and any USDT wording is replaced
        // with the coin's display name.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            title = title.replace("USDT", getString(R.string.xcoin_name));
            description = context.getString(R.string.transfer_credits_dialog_success_message, WalletUtils.formatAmountForCurrency("X Point", creditAmount), receiverContact.getUsername()).replace("USDT", getString(R.string.xcoin_name));
        }
        data.putString("title_text", title);
        data.putString("description_text", description);
        data.putString("confirm_button_text", context.getString(R.string.ok));
        data.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(data);

        return fragment;
    }

    /**
     * Builds a one-button charge error dialog with the given text.
     */
    private MessageDialogFragment getMelreZaChargeFailFragment(Context context, String message) {
        DebugLog.logDebug(TAG, "getMelreZaChargeFailFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle data = new Bundle();
        // Shares the transfer fail tag, so confirming it also closes the screen.
        data.putString("dialog_tag", "credit_transfer_fail_dialog");
        data.putBoolean("support_description", true);
        // No cancel button, so confirm is the only way out apart from dismissing.
        data.putBoolean("support_cancel_button", false);
        data.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_charge_qr_code));
        data.putString("description_text", message);
        data.putString("confirm_button_text", context.getString(R.string.ok));
        data.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(data);

        return fragment;
    }

    /**
     * Fills the fields from a scanned email and then submits through the save button.
     */
    private void fillDataAndSaveContact(String qrCodeNameEmail) {
        DebugLog.logDebug(TAG, "fillDataAndSaveContact()");

        // The name becomes the part of the address before the @, the email field gets the full
        // address.
        nameEditText.setText(WalletUtils.getLocalPart(qrCodeNameEmail));
        emailEditText.setText(qrCodeNameEmail);

        // Setting the text above has already run updateButton through the text watcher before this
        // click.
        saveButton.performClick();
    }

    /**
     * Creates a transfer QR code for the amount, valid for 12 hours, then opens the QR display
     * screen or closes with a share message.
     */
    private void generateQRCode(final String pinCode) {
        // fill info from d2 wallet state, if d2 wallet bind to wallet then coinName = usdttrc20, else = TT
        HDWalletInfo info = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        // With no wallet info the owner address is empty and the coin falls back to TT.
        String ownerWalletAddress = info != null ? info.getOwner_USDT_Trc20_Address() : "";
        // Unlike the transfer path, USDT-trc20 also needs the wallet to have an address.
        String bindCoinName = info != null && info.isBind() && info.hasAddress() ? "USDT-trc20" : "TT";
        // V2 wallet mode forces X Point here even when no wallet info is stored.
        String coinName = SharedPrefManager.getInstance().isV2WalletNotD2() ? "X Point" : bindCoinName;

        // 60 × 60 × 12 = 43200 seconds, which is 12 hours.
        int expiredSeconds = 60 * 60 * 12; // set time by second
        ApplicationContextHelper.getInstance().getContext();
        // Balance counts use the floored amount with the USDT tag, as in the other two calls.
        double floorPoint = WalletUtils.floorToCents(creditAmount);
        MelreZaBalanceCounts balanceAmount = WalletUtils.buildBalanceCounts("USDT", floorPoint);
        RubyCloudApi.getInstance().
                r2D2TokenTransferByCreateQRCode(
                        pinCode,
                        balanceAmount,
                        ownerWalletAddress,
                        expiredSeconds,
                        coinName,
                        new Callback.DefaultCallback() {
                            // A signed-up contact that is not the owner only gets the share
                            // message; otherwise the QR code is shown.
                            public void onCreateQRCodeSucceeded(CreateQRCode createQRCode) {
                                DebugLog.logDebug(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onSucceeded()");
                                DebugLog.logDebugIfEnabled(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: CreateQRCode = " + new Gson().toJson(createQRCode));
                                if (WalletUtils.isSignUpContactNotOwner()) {
                                    showMessageById(R.string.transfer_credits_dialog_message_apply_for_wallet_share, true);
                                    finishIfAlive();
                                } else {
                                    // The coin name is written onto the result so the display
                                    // screen shows the coin that was requested.
                                    createQRCode.coin_name = coinName;
                                    Intent intent = new Intent(getApplicationContext(), TransferCoinByQRCodeActivity.class);
                                    intent.putExtra("TransferCoinByQRCodeActivity.Create.Qrcode", new Gson().toJson(createQRCode));
                                    intent.putExtra("TransferCoinByQRCodeActivity.Create.Qrcode.Counts", creditAmount);
                                    // CLEAR_TOP with NEW_TASK is needed because the start goes
                                    // through the application context, not the activity.
                                    int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
                                    intent.addFlags(flag);
                                    // This screen closes right after the QR display screen is
                                    // started.
                                    getApplicationContext().startActivity(intent);
                                    finishIfAlive();
                                }
                            }

                            // A failure with an error object is only logged; a message is shown
                            // only when no error object arrives.
                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onFailed()");
                                if (error != null) {
                                    DebugLog.logError(TAG, "[generate_qrcode] r2D2TokenTransferByCreateQRCode: onFailed, " + error.getMessage());
                                } else {
                                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                                }
                            }

                            // Casts the delivered Object to the QR result and handles it above.
                            @Override
                            public void onSucceeded(Object o) {
                                onCreateQRCodeSucceeded((CreateQRCode) o);
                            }
                        }
                );
    }

    /**
     * Builds the delete confirmation dialog with both buttons; its tag matches the delete case in
     * onClickConfirmButton.
     */
    private MessageDialogFragment getDeleteContactDialogFragment(Context context) {
        DebugLog.logDebug(TAG, "getDeleteContactDialogFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle data = new Bundle();
        data.putString("dialog_tag", "delete_contact_dialog");
        data.putBoolean("support_description", true);
        // Cancel calls onCancelButton, which only hides the dialog.
        data.putBoolean("support_cancel_button", true);
        data.putString("title_text", context.getString(R.string.delete_contact_dialog_title));
        data.putString("description_text", context.getString(R.string.delete_contact_dialog_message));
        data.putString("confirm_button_text", context.getString(R.string.ok));
        data.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(data);

        return fragment;
    }

    /**
     * Acts on uiState after a handler message; the handler skips this once the screen is
     * finishing.
     */
    private void updateUI() {
        DebugLog.logDebug(TAG, "updateUI()");
        switch (uiState) {
            // State 5 closes the screen; it is set by message 3 after a charge success or an
            // encryption failure.
            case 5:
                finishIfAlive();
                break;
            // State 6 is set by message 2 once the transfer push has been handed to the service.
            case 6:
                // show success
                showDialog(getCreditTransferSuccessFragment(this));
                // The spinner is hidden so only the success dialog remains; confirming it finishes
                // the screen.
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
