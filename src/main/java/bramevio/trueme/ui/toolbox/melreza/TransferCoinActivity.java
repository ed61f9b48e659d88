/*
 * Shows a form for sending a wallet amount to a contact and starts the transfer. onCreate builds
 * the views, reads any receiver preset in the launching intent and starts in state 1, which leaves
 * the send button disabled. Each edit of the amount or name runs checkInputData. It turns the
 * input into a coin amount, reloads the balance from the stored wallet JSON, sets state to 1 or 2,
 * and posts message 1 so TransferHandler calls updateUI. The send button either opens a preview or
 * approval screen or hands the handler to HDWalletTransferManager. Progress messages 2, 3 and 4
 * then drive state to 6, 5 or 7.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.HDWalletTransferManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.HDWalletTransferInfo;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.toolbox.v2.V2TransactionPreview;
import bramevio.trueme.ui.toolbox.v2.V2WalletBalanceActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;

/**
 * This class lets user transfer credit to another contact.
 */
public class TransferCoinActivity extends BasePinCodeActivity implements
        TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, MessageDialogFragment.DialogListener {
    private static final String TAG = DebugLog.getTagPrefix() + "TransferCoinActivity";

    /**
     * Screen state read by updateUI: 1 not ready, 2 ready to transfer, 4 transferring, 5 finish, 6
     * transferred, 7 QR code shown. checkInputData writes 1 or 2, and TransferHandler writes 5, 6
     * or 7.
     */
    private int state;
    /**
     * When true, the amount field holds a value in the user's currency, and checkInputData divides
     * it by the USDT exchange rate to get coin units. The copy_add view toggles it.
     */
    private boolean usdtMode = false;

    private ViewHolder views;

    /**
     * Given to HDWalletTransferManager with each transfer so that progress comes back to this
     * screen as messages. checkInputData also posts message 1 through it to refresh the buttons.
     */
    public HDWalletTransferInfo.MsgHandler handler;  // UI handler.

    /**
     * Null until it is found from the intent extra or the contact picker; while it is null,
     * checkInputData keeps state at 1.
     */
    private ContactShortcut receiverContact; // Contact which we transfer credit to

    /**
     * Upper limit for a valid amount, always clamped to zero or more; once expired-time info
     * exists it is replaced by the stored V2 or D2 balance.
     */
    private double creditBalance = 0.0;
    /**
     * Always in coin units once checkInputData has run, even in usdtMode; 0.0 when the field is
     * empty or cannot be parsed.
     */
    private double transferAmount = 0.0; // Amount of credit we transfer to user

    /**
     * Sent with every transfer request. This class never changes notifyEnabled; the other two
     * flags come from intent extras.
     */
    private boolean notifyEnabled = true;
    private boolean autoDeleteMsg = false;
    private boolean sentForSupport = false;

    /**
     * showCreditQRCode does nothing while this is null, and it resets it to null after drawing, so
     * each code is drawn at most once.
     */
    private UploadQRCode creditQrCode; // QR code for user who receives credit.

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfer_credit);
        setSnackbarContainer(findViewById(R.id.base_container));

        // Must exist before readIntentExtras, because setReceivedName calls checkInputData, which
        // posts through this handler.
        handler = new TransferHandler(this);

        views = new ViewHolder();

        initViews();
        // Runs after initViews because it writes to the button panels and the name field.
        readIntentExtras();

        updateV2UI();

        // At creation the amount field is empty, so checkInputData would also give 1. Its posted
        // message 1 later reruns updateUI with this value.
        state = 1;
        updateUI();

        // Shared-DAO wallets and view-only owners get a blocking dialog instead of the form; the
        // shared-DAO check is tested first when both apply.
        if ( SharedPrefManager.getInstance().isDD2WalletShareDAO() == true ) {

            String title = getString( R.string.dialog_title_d2_wallet_multi_sign );
            String bodyText = getString( R.string.dialog_message_d2_wallet_multi_sign );
            showDialog(getGenericFailAndFinishDialog(title, bodyText));
            return;
        }else if (WalletUtils.isViewOnlyOwner()) {
            String title = getString( R.string.dialog_title_sharing_wallet );
            String bodyText = getString( R.string.dialog_message_sharing_wallet_not_owner );
            showDialog(getGenericFailAndFinishDialog(title, bodyText));
            return;
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");

        // Paired with the unregister in onStop, so the switchboard listener is active only while
        // the screen is visible.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logDebug(TAG, "onResume()");

        // Runs on every resume, so the balance is refreshed after returning from the picker,
        // approval or balance screens.
        refreshBalance();
        updateV2UI();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");

        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both the amount field and the name field have this watcher, so any edit recomputes the
        // amount and the ready state.
        checkInputData();
    }


    private void checkInputData() {
        // Commas are removed before parsing, so "1,234.5" becomes 1234.5. Text that still fails to
        // parse is logged and leaves the amount at 0.0.
        String creditString = views.amountInput.getText().toString().trim();

        transferAmount = 0.0;
        if (!TextUtils.isEmpty(creditString)) {
            try {
                transferAmount = Double.parseDouble(creditString.replace(",",""));
            } catch (Exception ex) {
                DebugLog.logError(TAG, "checkInputData exception: " + ex);
            }
        }

        // In currency mode the typed value is converted to coins. For example, 300 typed with a
        // USDT exchange rate of 30 gives a transferAmount of 10, and the label shows the coin
        // amount.
        if (usdtMode) {
            Gson gson = new Gson();
            HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            transferAmount = transferAmount / hdWalletInfo.getExchangeRate("USDT");
            views.tradeCountsTwd.setText(getString(R.string.label_text_currency_usdt_with_amount, WalletUtils.formatUsdtAmount("USDT", transferAmount)));
        } else {
            showAmountText(views.tradeCountsTwd, transferAmount);
        }

        // V2 wallets compute what the receiver gets: the amount minus the owner fee, floored at 0
        // and truncated to int. For example, 150 with a fee of 20 shows "130", and 10 with a fee
        // of 20 shows "0". The label and the copy_add toggle are then hidden.
        if (SharedPrefManager.getInstance().isV2WalletNotD2() == true) {

            Gson gson = new Gson();
            HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            int deductedTransactionFee = 0;

            if ( hdWalletInfo != null ) {
                deductedTransactionFee = hdWalletInfo.getOwnerTransactionFee();
            }

            double actualArrivalAmount= transferAmount - deductedTransactionFee > 0 ? transferAmount - deductedTransactionFee : 0;
            views.tradeCountsTwd.setText( getString(R.string.label_text_actual_arrival_amount, WalletUtils.addThousandsSeparators( String.valueOf( (int)(actualArrivalAmount)))));
            views.tradeCountsTwd.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        // Get account creditBalance from ExpiredTime SharedPreference
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        // Without expired-time info, creditBalance keeps its earlier value. With it, the stored V2
        // or D2 wallet balance overrides the credit point whenever wallet info exists.
        if (expiredTimeInfo != null) {
            creditBalance = expiredTimeInfo.getCreditPoint();

            Gson gson = new Gson();
            HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            if ( hdWalletInfo != null ) {

                if ( SharedPrefManager.getInstance().isV2WalletNotD2() == true ) {

                    creditBalance = hdWalletInfo.getV2Balance();
                }else {
                    creditBalance = hdWalletInfo.getD2Balance();
                }
            }

            creditBalance = creditBalance < 0.0 ? 0.0 : creditBalance;
        }

        // 1: not ready, 2: ready to transfer
        if (receiverContact == null) {
            state = 1;
        } else if (transferAmount > 0 && transferAmount <= creditBalance) {

            Gson gson = new Gson();
            HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            int deductedTransactionFee = 0;

            if ( hdWalletInfo != null ) {
                deductedTransactionFee = hdWalletInfo.getOwnerTransactionFee();
            }

            if ( transferAmount <= creditBalance - deductedTransactionFee ) {
                state = 2;
            } else {
                state = 1;
            }
        } else {
            state = 1;
        }

        // The refresh goes through the handler rather than calling updateUI directly, so it is
        // dropped once the activity is finishing.
        handler.sendEmptyMessage(1);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // The receiver extra is looked up in the switchboard contact map. If no contact is
            // found, receiverContact stays null and setReceivedName returns early.
            String receivedAccount = intent.getStringExtra("extra_received_account");
            autoDeleteMsg = intent.getBooleanExtra("auto_delete_msg", false);
            sentForSupport = intent.getBooleanExtra("sent_for_r9_support", false);
            receiverContact = SwitchboardManager.getInstance(this).getContactBySipAccountFromMap(receivedAccount);

            // A preset receiver swaps the lone bottom cancel button for the full button panel.
            if (!TextUtils.isEmpty(receivedAccount)) {
                views.bottomCancelButton.setVisibility(View.GONE);
                views.buttonPanel.setVisibility(View.VISIBLE);
            }

            // Passing false hides the select panel, so the receiver cannot be changed from here.
            setReceivedName( false );
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch on the screen hides the soft keyboard of the focused view, and then the event
        // is dispatched as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every back or cancel control, including tapping the title, just closes the screen.
            case R.id.back:
            case R.id.title:
            case R.id.cancel_button:
            case R.id.bottom_cancel_button:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.select_contact:
                // The picker result comes back in onActivityResult under request code 1002, where
                // the receiver is replaced.
                Intent intent = new Intent(TransferCoinActivity.this, ContactPickerActivity.class);
                intent.putExtra("contact_picker_type", "transfer_credit");
                startActivityForResult(intent, 1002);
                break;
            case R.id.save_button:
                DebugLog.logDebug(TAG, "onClick(): save button");

                // Without a network, a message is shown and nothing else happens.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    break;
                }

                // Email-registered owners send directly: V2 through the preview screen, D2 through
                // HDWalletTransferManager with empty notes. Other owners go through
                // MelreZaApproveActivity first, and the transfer starts from onActivityResult
                // with its notes.
                boolean isEmail = WalletUtils.isSignUpContactEmail( SharedPrefManager.getInstance().getMelreZaOwner() );
                if ( isEmail == true ) {

                    // The V2 path needs the stored tree node; if it does not parse, the click has
                    // no effect. The preview is started from the application context, which is why
                    // FLAG_ACTIVITY_NEW_TASK is added. This screen then closes.
                    if ( SharedPrefManager.getInstance().isV2WalletNotD2() == true ) {

                        String v2TreeNodeStr = SharedPrefManager.getInstance().loadMyV2TreeNode();
                        Gson gson = new Gson();
                        V2TreeNodeItem v2TreeNodeItem = gson.fromJson(v2TreeNodeStr, V2TreeNodeItem.class);

                        if ( v2TreeNodeItem != null ) {

                            Context context = ApplicationContextHelper.getInstance().getContext();

                            Intent transactionIntent = new Intent(context, V2TransactionPreview.class);
                            transactionIntent.putExtra( "extra_v2_tree_item", gson.toJson(v2TreeNodeItem));
                            // For V2 the receiver is identified by email, and the amount goes as a
                            // double in coin units.
                            transactionIntent.putExtra( "extra_received_account", receiverContact.getEmail() );
                            transactionIntent.putExtra( "extra_v2_credit", transferAmount);
                            transactionIntent.putExtra( "auto_delete_msg", autoDeleteMsg);
                            transactionIntent.putExtra("sent_for_r9_support", sentForSupport);
                            transactionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(transactionIntent);

                            finishIfAlive();
                        }
                    }else {
                        // Direct D2 transfer with empty notes and the current state; progress
                        // returns through handler.
                        HDWalletTransferManager.getInstance().setTransferCoinHDWalletTransferInfo( handler, receiverContact, transferAmount, "", state, autoDeleteMsg, notifyEnabled, sentForSupport);
                        HDWalletTransferManager.getInstance().transferCredit(TransferCoinActivity.this);
                    }
                }else {

                    // For view-only owners the save click does nothing here. Other owners approve
                    // first; the amount goes as a string and 1030 is sent both as an extra and as
                    // the request code.
                    if ( WalletUtils.isViewOnlyOwner() == false ) {

                        Intent approveIntent = new Intent(TransferCoinActivity.this, MelreZaApproveActivity.class);
                        approveIntent.putExtra("MelreZaApproveActivity.WithDraw.Amounts", String.valueOf(transferAmount));
                        approveIntent.putExtra("MelreZaApproveActivity.Coin.Name", "USDT");
                        approveIntent.putExtra("MelreZaApproveActivity.RequestCode.Activity", 1030);
                        startActivityForResult(approveIntent, 1030);
                    }
                }
                break;
            // Opens the balance screen only when the stored wallet has both a V2 and a D2 address;
            // otherwise the tap is ignored.
            case R.id.d2_wallet_select_arrow:
                Gson gson = new Gson();
                HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                if ( hdWalletInfo != null ) {

                    boolean hasV2 = hdWalletInfo.hasV2Address();
                    boolean hasD2 = hdWalletInfo.hasD2Address();

                    if ( hasV2 == true && hasD2 == true ) {
                        // Both of D2 and V2
                        Intent balanceIntent = new Intent(TransferCoinActivity.this, V2WalletBalanceActivity.class);
                        startActivity(balanceIntent);
                        return;
                    }
                }
                break;
            // Toggles between coin entry and currency entry, rewriting the field so that
            // transferAmount, which is always in coins, is kept.
            case R.id.copy_add:
                String currency = SharedPrefManager.getInstance().getCurrency();
                Gson gson2 = new Gson();
                HDWalletInfo hdWalletInfo2 = gson2.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                // Leaving currency mode writes the coin amount back into the field; the hint and
                // title return to their coin text.
                if (usdtMode) {
                    usdtMode = false;

                    if ( hdWalletInfo2 != null ) {
                        views.inputTitle.setText(WalletUtils.getUsdtBalanceText("", false));
                    }

                    views.amountInput.setHint(WalletUtils.getAddCoinUsdtName());

                    if (!TextUtils.isEmpty(views.amountInput.getText().toString())) {
                        views.amountInput.setText(WalletUtils.formatUsdtAmount("USDT", transferAmount));
                    }

                    showAmountText(views.tradeCountsTwd, transferAmount);
                } else if ( hdWalletInfo2 != null ) {
                    usdtMode = true;

                    views.inputTitle.setText(getString(R.string.label_text_enter_currency_with_amount, currency, WalletUtils.formatUsdtAmount("USDT", hdWalletInfo2.getExchangeRateCoinValue("USDT", hdWalletInfo2.getUSDTBalance()))));

                    views.amountInput.setHint(WalletUtils.getCurrencyDisplayNameByRate(currency));

                    if (!TextUtils.isEmpty(views.amountInput.getText().toString())) {
                        views.amountInput.setText(WalletUtils.formatUsdtAmount("USDT", hdWalletInfo2.getExchangeRateCoinValue("USDT", transferAmount)));
                    }

                    views.tradeCountsTwd.setText(WalletUtils.formatUsdtAmount("USDT", transferAmount));
                }

                // Needed because setText is skipped when the field is empty, and the labels still
                // have to be recomputed for the new mode.
                checkInputData();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            // Approval result: the notes from the approval screen are stored with the transfer
            // info, and the transfer starts. A cancelled or empty result leaves the form as it
            // was.
            case 1030:
                if ((resultCode == RESULT_OK) && (data != null))  {
                    DebugLog.logInfo(TAG, "onActivityResult: REQUEST_GENERATE_QRCODE");

                    String notes = data.getStringExtra("notes_value");
                    Gson gson = new Gson();
                    DebugLog.logDebugIfEnabled(TAG, "onActivityResult: notes: " + gson.toJson(notes));
                    // Store HDWalletTransferInfo in transferring state
                    HDWalletTransferManager.getInstance().setTransferCoinHDWalletTransferInfo(
                            handler, receiverContact, transferAmount, notes, state,
                            autoDeleteMsg, notifyEnabled , sentForSupport);

                    // Start transfer credit service
                    HDWalletTransferManager.getInstance().transferCredit(TransferCoinActivity.this);
                }
                break;
            case 1002:
                // A picked contact clears any amount error, hides the QR code and shows the button
                // panel. Focus moves to the amount field only when it is still empty.
                if ((resultCode == RESULT_OK) && (data != null)) {
                    DebugLog.logInfo(TAG, "onActivityResult: contact picked");
                    views.amountInputLayout.setErrorEnabled(false);

                    views.qrCodeImage.setVisibility(View.GONE);
                    views.buttonPanel.setVisibility(View.VISIBLE);
                    views.bottomCancelButton.setVisibility(View.GONE);

                    String sipAccount = data.getStringExtra("selected_sip_account");
                    receiverContact = SwitchboardManager.getInstance(TransferCoinActivity.this).getContactBySipAccountFromMap(sipAccount);
                    if (!TextUtils.isEmpty(views.amountInput.getText().toString().trim())) {
                        views.amountInput.clearFocus();
                    } else {
                        views.amountInput.requestFocus();
                    }
                    // Passing true keeps the select panel visible so the receiver can be changed
                    // again; it also reruns checkInputData.
                    setReceivedName( true );
                }
                break;
            default:
                // Other request codes go to BasePinCodeActivity.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void initViews() {

        views.warmReminderTitle = (TextView)findViewById(R.id.title_warm_reminder);
        views.warmReminderText = (TextView)findViewById(R.id.text_warm_reminder_1);
        views.nameInputLayout = (TextInputLayout) findViewById(R.id.name_input_layout);
        views.buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        views.cancelButton = (Button) findViewById(R.id.cancel_button);
        views.bottomCancelButton = (Button) findViewById(R.id.bottom_cancel_button);
        views.saveButton = (Button) findViewById(R.id.save_button);
        views.titleText = (TextView) findViewById(R.id.title);
        views.qrCodeImage = (ImageView) findViewById(R.id.upload_qr_code_image);
        views.selectPanel = (LinearLayout) findViewById(R.id.select_panel);
        views.selectContact = (Button) findViewById(R.id.select_contact);
        views.amountInput = (EditText) findViewById(R.id.point);
        views.amountInputLayout = findViewById(R.id.point_input_layout);
        views.inputTitle = findViewById(R.id.input_title);
        views.progress = (ProgressBar) findViewById(R.id.progress);
        // Tints the progress spinner red.
        views.progress.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        views.nameInput = (EditText) findViewById(R.id.name_input_text);

        // The name field gets the same watcher and editor listener as the amount field.
        bindEditText(views.nameInput);

        views.tradeCountsTwd = findViewById(R.id.trade_counts_twd);
        // Shows 0 converted to the user's currency; the label stays empty when no wallet info is
        // stored.
        showAmountText(views.tradeCountsTwd, 0.0);

        views.walletBalanceButton = (Button) findViewById(R.id.d2_wallet_balance);
        // Placeholder until the stored or fetched balance is shown.
        views.walletBalanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), "00.00"));

        // The button background depends on whether the sign-up contact is not the owner;
        // refreshBalance applies the same rule.
        if ( WalletUtils.isSignUpContactNotOwner() == true ) {
            views.walletBalanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
        }else {
            views.walletBalanceButton.setBackground(getDrawable(R.drawable.square_black));
        }

        // Get account creditBalance from ExpiredTime SharedPreference
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();

        Gson gson = new Gson();
        HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

        // With expired-time info, the title and balance button come from stored wallet info;
        // without it, only a hint with the stored USDT balance is set.
        if (expiredTimeInfo != null) {


            creditBalance = expiredTimeInfo.getCreditPoint();

            creditBalance = creditBalance < 0 ? 0 : creditBalance;

            if ( hdWalletInfo != null ) {

                // inputTitle is Amounts to be transferred
                views.inputTitle.setText(WalletUtils.getUsdtBalanceText("", false));
            }

            if ( hdWalletInfo != null ) {

                views.walletBalanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
            }
        }else {

            if ( hdWalletInfo != null ) {

                String hint = getResources().getString(R.string.transfer_credits_input_hint_credit, WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance()));
                if (SharedPrefManager.getInstance().isV2WalletNotD2() == true) {
                    hint.replace( "USDT", "X Point");
                }
                views.amountInput.setHint( hint );
            }
        }

        views.amountInput.setFilters(new InputFilter[] {new BaseAppCompatActivity.DecimalInputFilter(10, 2)});
        views.amountInput.addTextChangedListener(this);
        views.amountInput.setOnEditorActionListener(this);
        views.amountInput.setHint(WalletUtils.getAddCoinUsdtName());
        // Turning off long click, and returning false from onCreateActionMode, stops the selection
        // action mode, so no copy or paste menu appears on the amount field.
        views.amountInput.setLongClickable(false);
        views.amountInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        // Fetches the wallet addresses. A response with a non-empty bind_mode replaces the stored
        // wallet info. It also sets the credit point of the local expired-time object, truncated
        // to long (12.9 becomes 12).
        RubyCloudApi.getInstance().getMelreZaAddress(new Callback.DefaultCallback() {

            @Override
            public void onSucceeded(Object object) {

                GetMelreZaAddressResp resp = (GetMelreZaAddressResp) object;
                onWalletAddressLoaded(resp);
            }

            public void onWalletAddressLoaded(GetMelreZaAddressResp resp) {

                DebugLog.logDebug(TAG, "gotoMainActivity: getMelreZaAddress.onSucceeded()");

                Gson gson = new Gson();
                DebugLog.logDebugIfEnabled(TAG, "gotoMainActivity: getMelreZaAddress = " + gson.toJson(resp));
                if (resp != null) {

                    if (!TextUtils.isEmpty(resp.bind_mode)) {

                        HDWalletInfo hdWalletInfo = new HDWalletInfo();
                        hdWalletInfo.setUIMode(resp.bind_mode, resp.email, resp.addresses);

                        SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);

                        if (expiredTimeInfo != null) {
                            expiredTimeInfo.setCreditPoint((long)hdWalletInfo.getUSDTBalance());
                        }

                        // The view updates go through runOnUiThread, so they run on the main
                        // thread whatever thread the callback arrives on.
                        runOnUiThread( new Runnable() { public void run() {

                            Gson gson = new Gson();
                            // Reads the wallet info back from preferences, so the title and button
                            // show what was just stored.
                            final HDWalletInfo hdWalletInfo = gson.fromJson( SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class );

                            if ( hdWalletInfo != null ) {

                                views.inputTitle.setText(WalletUtils.getUsdtBalanceText("", false));
                                views.walletBalanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
                            }
                        }
                        });
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                // A failed fetch is only logged; the screen keeps the cached values.
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "gotoMainActivity: getMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });

        // V2 wallets hide the arrival label and the currency toggle and show the owner fee text
        // instead; updateV2UI repeats this.
        if ( SharedPrefManager.getInstance().isV2WalletNotD2() == true ) {

            views.tradeCountsTwd.setText( getString(R.string.label_text_actual_arrival_amount, String.valueOf( 0 )));
            views.tradeCountsTwd.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);

            if ( hdWalletInfo != null ) {

                int deductedTransactionFee = hdWalletInfo.getOwnerTransactionFee();

                views.warmReminderText.setText( getString(R.string.label_text_xcoin_transaction_fee, String.valueOf( deductedTransactionFee), getString(R.string.xcoin_name)));
            }

            views.warmReminderTitle.setVisibility(View.GONE);
            views.warmReminderText.setVisibility(View.VISIBLE);
        }

        // Runs after the V2 block and hides both reminder views again. updateV2UI, called later in
        // onCreate and in every onResume, shows the fee text once more for V2.
        showDefaultPanels();
        bindClickListeners();
    }

    /**
     * The dialog's tag, "credit_transfer_success_dialog", is matched in onClickConfirmButton,
     * which closes the screen.
     */
    private MessageDialogFragment getCreditTransferSuccessFragment(Context context) {

        DebugLog.logDebug(TAG, "getCreditTransferSuccessFragment()");

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener( this );

        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "credit_transfer_success_dialog");
        bundle.putBoolean("support_description", true);

        String dialogTitle = context.getString(R.string.transfer_credits_dialog_title);
        String dialogMessage = context.getString(R.string.transfer_credits_dialog_success_message,
                WalletUtils.formatAmountForCurrency("", transferAmount), receiverContact.getUsername());

        // For V2 wallets, every "USDT" in the title and message is replaced by the xcoin name.
        if ( SharedPrefManager.getInstance().isV2WalletNotD2() == true ) {
            dialogTitle =  dialogTitle.replace("USDT", getString(R.string.xcoin_name));
            dialogMessage = dialogMessage.replace("USDT", getString(R.string.xcoin_name));
        }

        bundle.putString("title_text", dialogTitle);
        bundle.putString("description_text", dialogMessage);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        dialogFragment.setArguments(bundle);

        return dialogFragment;
    }

    /**
     * First shows the balance from preferences, then asks the server for the latest expire time,
     * and shows the balance again once it succeeds.
     */
    private void refreshBalance() {

        // Looked up directly rather than through views; it is the same d2_wallet_balance button.
        Button walletBalanceButton = (Button) findViewById(R.id.d2_wallet_balance);

        if ( WalletUtils.isSignUpContactNotOwner() == true ) {
            walletBalanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
        }else {
            walletBalanceButton.setBackground(getDrawable(R.drawable.square_black));
        }

        // creditBalance is reset to the clamped credit point only here; checkInputData may later
        // replace it with the V2 or D2 balance.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditBalance = expiredTimeInfo.getCreditPoint();
            creditBalance = creditBalance < 0 ? 0 : creditBalance;

            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo != null) {
                walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
            }
        }

        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {

                    // Rereads preferences after the server call, assuming the update stored newer
                    // values there.
                    @Override
                    public void onSucceeded(Object object) {
                        // refresh balance on wallet button
                        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                        if (expiredTimeInfo != null) {

                            creditBalance = expiredTimeInfo.getCreditPoint();
                            creditBalance = creditBalance < 0 ? 0 : creditBalance;

                            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                            if (hdWalletInfo != null) {
                                walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                    }
                }
        );
    }

    /**
     * Shows a coin amount converted to the user's currency, followed by the currency code. Nothing
     * is shown when no wallet info is stored.
     */
    private void showAmountText(TextView tradeCounts, double amountUSDT) {
        Gson gson = new Gson();
        HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if ( hdWalletInfo == null ) {
            return;
        }
        String currency = SharedPrefManager.getInstance().getCurrency();
        tradeCounts.setText(WalletUtils.formatUsdtAmount("USDT" ,hdWalletInfo.getExchangeRateCoinValue("USDT", amountUSDT)) + " " + currency);
    }



    /**
     * Attach the text watcher and editor action listener to the EditText.
     */
    private void bindEditText(EditText editText) {
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(this);
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Masking keeps only the action bits of actionId, so extra option flags do not stop the
        // switch from matching.
        int imeActionId = actionId & EditorInfo.IME_MASK_ACTION;
        switch (imeActionId) {
            case EditorInfo.IME_ACTION_NEXT: {
                final String logTag = TAG;
                DebugLog.logDebug(logTag, "onEditorAction(): IME_ACTION_NEXT");

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);

                String name = views.nameInput.getText().toString().trim();
                String point = views.amountInput.getText().toString().trim();

                DebugLog.logDebugFormatIfEnabled(logTag, "email = %s", name);
                // Next on the name field taps the save button only when both fields are filled and
                // save is enabled; otherwise it just hides the keyboard.
                if (view == views.nameInput) {

                    DebugLog.logDebug(logTag, "view is Email Text");
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(point)) {

                        inputMethodManager.hideSoftInputFromWindow(views.nameInput.getWindowToken(), 0);
                        break;
                    }
                    // click save button if it exists
                    if (views.saveButton != null) {
                        if (views.saveButton.isEnabled()) {
                            // click button if it is enabled.
                            DebugLog.logDebug(logTag, "SaveButton: performClick");
                            views.saveButton.performClick();
                        } else {
                            // hide soft input
                            DebugLog.logWarn(logTag, "SaveButton is disable ");
                            inputMethodManager.hideSoftInputFromWindow(views.nameInput.getWindowToken(), 0);
                        }
                    }
                } else if (view == views.amountInput) {
                    DebugLog.logDebug(logTag, "view is Name Text");
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(point)) {

                        inputMethodManager.hideSoftInputFromWindow(views.amountInput.getWindowToken(), 0);
                        break;
                    }
                    if (views.saveButton != null) {
                        if (views.saveButton.isEnabled()) {
                            DebugLog.logDebug(logTag, "SaveButton: performClick");
                            inputMethodManager.hideSoftInputFromWindow(views.amountInput.getWindowToken(), 0);
                        } else {
                            DebugLog.logWarn(logTag, "SaveButton is disable ");
                            inputMethodManager.hideSoftInputFromWindow(views.amountInput.getWindowToken(), 0);
                        }
                    }
                }
                break;
            }
            case EditorInfo.IME_ACTION_DONE: {
                final String logTag = TAG;
                DebugLog.logDebug(logTag, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;
            }
            default:
                break;
        }
        // Returning false lets the system also perform its default handling of the action.
        return false;
    }

    private void bindClickListeners() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.d2_wallet_select_arrow).setOnClickListener(this);
        findViewById(R.id.copy_add).setOnClickListener(this);
        findViewById(R.id.select_panel).setOnClickListener(this);
        findViewById(R.id.select_contact).setOnClickListener(this);
        findViewById(R.id.save_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.bottom_cancel_button).setOnClickListener(this);
    }


    // Show the receiver's name and, if editable, the select panel for changing it
    private void setReceivedName(boolean edit) {
        final String logTag = TAG;
        DebugLog.logDebug(logTag, "setReceivedName()");

        // With no receiver, the name field and the ready state stay as they are.
        if (receiverContact == null) {
            DebugLog.logError(logTag, "setReceivedName: mReceiverContact is null");
            return;
        }

        views.nameInput.setText(receiverContact.getUsername());
        views.nameInputLayout.setVisibility(View.VISIBLE);

        if (edit) {
            views.selectPanel.setVisibility(View.VISIBLE);
        } else {
            views.selectPanel.setVisibility(View.GONE);
        }

        // Reruns validation, because a new receiver can change state between 1 and 2.
        checkInputData();
    }

    /**
     * Sets the first-screen visibilities: QR code and reminder texts hidden, the wallet arrow and
     * button panel shown.
     */
    private void showDefaultPanels() {
        findViewById(R.id.d2_wallet_select_arrow).setVisibility(View.VISIBLE);
        findViewById(R.id.upload_qr_code_image).setVisibility(View.GONE);
        findViewById(R.id.button_panel).setVisibility(View.VISIBLE);
        findViewById(R.id.title_warm_reminder).setVisibility(View.GONE);
        findViewById(R.id.text_warm_reminder_1).setVisibility(View.GONE);
    }

    private void showCreditQRCode() {
        final String logTag = TAG;
        DebugLog.logDebug(logTag, "showCreditQRCode()");

        if (creditQrCode == null) {
            DebugLog.logError(logTag, "createQRCode is null");
            return;
        }

        // Show CreditQRCODE on UI.
        Bitmap qrCodeBitmap = AccountQrCodeManager.getInstance(this).getCreditQrCode(creditQrCode);
        // The QR code is drawn as a 125 dp square converted to pixels for this screen.
        int dimensionPixelSize = WalletUtils.dpToPx(125, getApplicationContext());

        if (qrCodeBitmap != null) {
            // Scaling without filtering copies pixels without blending, so the QR modules keep
            // hard edges.
            qrCodeBitmap = Bitmap.createScaledBitmap(qrCodeBitmap, dimensionPixelSize, dimensionPixelSize, false);
            views.qrCodeImage.setImageBitmap(qrCodeBitmap);
            views.qrCodeImage.setVisibility(View.VISIBLE);
        } else {
            views.qrCodeImage.setVisibility(View.GONE);
        }

        creditQrCode = null;
    }

    private void updateUI() {
        DebugLog.logDebug(TAG, "updateUI()");

        // Values other than 1, 2, 4, 5, 6 and 7 change nothing.
        switch (state) {
            case 1: {
                // not ready
                views.saveButton.setEnabled(false);
                views.progress.setVisibility(View.GONE);
                break;
            }
            case 2: {
                // ready to transfer
                views.saveButton.setEnabled(true);
                views.progress.setVisibility(View.GONE);
                break;
            }
            case 4: {
                // Disable UI interface while transferring
                views.amountInput.setEnabled(false);
                views.nameInput.setEnabled(false);

                views.saveButton.setVisibility(View.GONE);
                views.cancelButton.setVisibility(View.GONE);
                views.progress.setVisibility(View.VISIBLE);
                break;
            }
            case 5: {
                finishIfAlive();
                break;
            }
            case 6: {
                // transferred
                showDialog(getCreditTransferSuccessFragment( TransferCoinActivity.this ) );
                views.progress.setVisibility(View.GONE);
                break;
            }
            case 7: {
                // QR code shown
                views.amountInputLayout.setEnabled(false);
                views.progress.setVisibility(View.GONE);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the text and colours that depend on the wallet type; it runs in onCreate and each
     * onResume, after initViews.
     */
    private void updateV2UI() {

        DebugLog.logDebug(TAG, "updateV2UI()");

        Gson gson = new Gson();
        HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

        String titleString = getString(R.string.page_title_send_usdt_page);
        // For V2 wallets, the "USDT" in the page title is replaced by the xcoin name.
        if ( SharedPrefManager.getInstance().isV2WalletNotD2() == true ) {
            titleString = titleString.replace("USDT", getString(R.string.xcoin_name));
        }

        views.titleText.setText( titleString );
        views.inputTitle.setText(WalletUtils.getUsdtBalanceText("", false));
        views.amountInput.setHint(WalletUtils.getAddCoinUsdtName());

        if ( SharedPrefManager.getInstance().isV2WalletNotD2() == true ) {

            views.selectContact.setBackground( getDrawable( R.drawable.button_casper_green));

            views.tradeCountsTwd.setText( getString(R.string.label_text_actual_arrival_amount, String.valueOf( 0 )));
            views.tradeCountsTwd.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);

            // The fee text is filled only when wallet info is stored; the reminder view is shown
            // either way.
            if ( hdWalletInfo != null ) {

                int deductedTransactionFee = hdWalletInfo.getOwnerTransactionFee();

                views.warmReminderText.setText( getString(R.string.label_text_xcoin_transaction_fee, String.valueOf( deductedTransactionFee), getString(R.string.xcoin_name)));
            }

            views.warmReminderTitle.setVisibility(View.GONE);
            views.warmReminderText.setVisibility(View.VISIBLE);
        }else {

            // Non-V2 wallets use the other button colour and hide both reminder views.
            views.selectContact.setBackground( getDrawable( R.drawable.button_casper_tether_green));

            views.warmReminderTitle.setVisibility(View.GONE);
            views.warmReminderText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String info) {
        final String logTag = TAG;
        DebugLog.logDebugFormat(logTag, "onClickConfirmButton(): tag = %s", tag);
        // The success, failure and generic-fail dialogs all close the screen; other tags go to
        // BasePinCodeActivity.
        switch (tag) {
            case "generic_fail_finish_dialog":
            case "credit_transfer_success_dialog": {

                hideDialog();
                finish();
                break;
            }
            case "credit_transfer_fail_dialog": {

                hideDialog();
                finish();
                break;
            }
            default: {

                super.onClickConfirmButton(tag, info);
                break;
            }
        }
    }

    @Override
    public void onCancelButton(String tag) {
        final String logTag = TAG;
        DebugLog.logDebug(logTag, "onCancelButton()");
        // Cancel only closes the dialog and keeps the screen open.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        final String logTag = TAG;
        DebugLog.logDebug(logTag, "onCancelDialog()");
    }

    /**
     * Holds the views looked up once in initViews, so later code does not repeat findViewById.
     */
    private static class ViewHolder {
        private Button saveButton;                  // Click to start transferring credit to user
        private Button cancelButton;
        private Button bottomCancelButton;
        private Button selectContact;
        private Button walletBalanceButton;
        private EditText amountInput;               // Use for input amount for transferring credit
        private EditText nameInput;
        private TextView titleText;
        private TextView tradeCountsTwd;
        private TextView warmReminderTitle;
        private TextView warmReminderText;
        private TextView inputTitle;
        private ImageView qrCodeImage;              // Use for display QR code of receiver
        private LinearLayout buttonPanel;
        private LinearLayout selectPanel;
        private ProgressBar progress;
        private TextInputLayout amountInputLayout;
        private TextInputLayout nameInputLayout;
    }

    /**
     * Receives progress messages on behalf of the activity. checkInputData only ever sends code 1,
     * so codes 2, 3 and 4 come from whoever holds the handler.
     */
    private static class TransferHandler extends HDWalletTransferInfo.MsgHandler {
        /**
         * A weak reference, so pending messages do not keep a closed activity in memory.
         */
        private WeakReference activityRef;

        TransferHandler(TransferCoinActivity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            TransferCoinActivity activity = (TransferCoinActivity) activityRef.get();
            // Messages for a collected or finishing activity are dropped, so no dialog or view
            // change happens after finish.
            if ((activity == null) || (msg == null)) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

            switch (msg.what) {

                // Redraws with whatever state checkInputData last set.
                case 1: {
                    // update UI
                    activity.updateUI();
                    break;
                }
                case 2: {

                    // Transfer succeeded: state 6 shows the success dialog.
                    activity.state = 6;
                    activity.updateUI();
                    break;
                }
                case 3: {

                    // State 5 closes the screen.
                    activity.state = 5;
                    activity.updateUI();
                    break;
                }
                case 4: {

                    // The QR code is drawn before updateUI disables the amount layout for state 7.
                    activity.state = 7;
                    activity.showCreditQRCode();
                    activity.updateUI();
                    break;
                }
                default:
                    break;
            }
        }
    }
}
