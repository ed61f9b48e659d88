/*
 * Takes the amount to pay to a store described by a scanned QR code, checks it against the wallet
 * balance and starts the payment. onCreate reads the store and an optional contact from Intent
 * extras as JSON and builds the views. If the QR code carries a preset amount, it fills in and
 * locks the input. Every edit of the amount or note runs updateAmount, which parses and converts
 * the value, compares it with the balance less the owner fee, sets state and posts message 1 so
 * that updateUi enables or disables the save button. Save either hands the data to
 * HDWalletTransferManager, opens a preview screen for "X Point", or detours through
 * MelreZaApproveActivity with request code 1031 and continues in onActivityResult. Results arrive
 * through ActivityMsgHandler, which moves state to TRANSFERRING (success dialog) or MIDDLE
 * (finish).
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.HDWalletTransferManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.HDWalletTransferInfo;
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
 *
 * 	This page takes the amount to pay to a store QR code
 * 	and starts the transfer once it is confirmed.
 *
 */

public class MelreZaTransferCoinByStoreQrcodeActivity extends BasePinCodeActivity implements
        TextWatcher, View.OnClickListener, TextView.OnEditorActionListener,
        MessageDialogFragment.DialogListener {

    private static final String TAG = DebugLog.getTagPrefix() + "D2WalletTransferCoinByStoreQrcodeActivity";

    private TextView titleText, convertedAmountText;
    private ImageView qrCodeImage;
    private TextInputLayout pointInputLayout;
    private EditText pointInput, noteInput;
    private LinearLayout buttonPanel;
    private Button cancelButton, bottomCancelButton, saveButton;
    /**
     * Created in onCreate before setupViews and before any text is set, because updateAmount posts
     * to it. The same instance is given to HDWalletTransferManager with the transfer data.
     */
    private HDWalletTransferInfo.MsgHandler handler;
    private ProgressBar progressBar;
    /**
     * Holds one of the SpotState values. It is written by updateAmount, onCreate and the message
     * handler, read by updateUi, and passed to the transfer manager when a charge starts.
     */
    private int state;
    /**
     * Parsed from an Intent extra. When it is non-null and of RR2 type, the note field is shown
     * and IME Next on the amount field only hides the keyboard instead of pressing save.
     */
    private ContactShortcut rr2Contact;
    /**
     * Parsed from the launching Intent. Later code reads coin_name, counts and r2d2_store from it
     * directly, so the page expects this extra to be present.
     */
    private MelreZaQRCode store;
    /**
     * When true, the amount field is re-enabled after a preset amount from the QR code has locked
     * it. The preset text is kept.
     */
    private boolean unlockAmount;
    /**
     * When null, the success dialog names store.r2d2_store instead of a username.
     */
    private ContactShortcut recipient;
    private TextView inputTitle;
    /**
     * Spendable balance that updateAmount compares the amount against. It is clamped to zero
     * wherever it is loaded.
     */
    private double creditBalance = 0.0;
    /**
     * Amount in the coin's own unit (USDT-based). In currency mode, updateAmount converts the
     * typed local-currency value into this unit.
     */
    private double amount = 0.0;
    private String note = "";
    /**
     * Passed to the transfer manager with each charge. It is reset to true in onCreate, on the
     * fail dialog's confirm and on any dialog cancel.
     */
    private boolean resetFlag = true;
    /**
     * Toggled by the copy_add view. When true, the amount field is read as the user's local
     * currency rather than USDT.
     */
    private boolean currencyMode = false;

    /**
     * Control view
     */
    private interface SpotState {
        /**
         * FRESH disables save and TYPE_AMOUNT enables it; updateAmount picks between these two
         * after every edit.
         */
        int FRESH = 1;
        int TYPE_AMOUNT = 2;
        int CHECKING = 4;
        /**
         * Handling this state finishes the page.
         */
        int MIDDLE = 5;
        /**
         * Handling this state shows the transfer success dialog.
         */
        int TRANSFERRING = 6;
        /**
         * Disables the whole amount input layout.
         */
        int NO_CREDIT = 7;
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a destroyed
     * page alive. Messages are dropped once the reference is cleared.
     */
    private static class ActivityMsgHandler extends HDWalletTransferInfo.MsgHandler {
        private WeakReference activityRef;

        ActivityMsgHandler(MelreZaTransferCoinByStoreQrcodeActivity activity) {
            super(activity);
            activityRef = new WeakReference(activity);
        }   // ActivityMsgHandler()

        @Override
        public void handleMessage(Message msg) {
            MelreZaTransferCoinByStoreQrcodeActivity activity = (MelreZaTransferCoinByStoreQrcodeActivity) activityRef.get();

            if (activity != null && msg != null) {
                // A finishing activity gets no UI updates, so no dialog is shown on a page that is
                // going away.
                if (activity.isFinishing()) {
                    DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                    return;
                }

                DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);

                // Only message 1 is sent from this class (by updateAmount) and it just redraws
                // with the current state. Message 2 leads to the success dialog and 3 finishes the
                // page. Any other code is ignored.
                switch (msg.what) {
                    case 2:
                        activity.state = SpotState.TRANSFERRING;
                        activity.updateUi();
                        break;

                    case 3:
                        activity.state = SpotState.MIDDLE;
                        activity.updateUi();
                        break;

                    case 1:
                        activity.updateUi();
                        break;
                }
            } else {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
            }
        }
    }

    /**
     *  Update amount
     */
    private void updateAmount() {
        ExpiredTimeInfo expiredTimeInfo = null;
        // The note is re-read here because the note field shares this TextWatcher, so note edits
        // also rerun the whole amount check.
        note = this.noteInput.getText().toString().trim();

        String strPoint = this.pointInput.getText().toString().trim();
        // Reset first, so empty or unparsable input counts as 0 and leaves save disabled.
        this.amount = 0.0;
        if (!TextUtils.isEmpty(strPoint)) {
            try {
                // Commas are stripped because preset amounts are written with thousands
                // separators. For example, "1,234.50" parses to 1234.5.
                this.amount = Double.parseDouble(strPoint.replace(",", ""));
            } catch (Exception e) {
                DebugLog.logError(TAG, "checkInputData exception: " + e);
            }
        }
        if (this.currencyMode) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance()
                    .getMelreZaInfo(), HDWalletInfo.class);
            // Currency mode divides the typed local value by the USDT exchange rate. For example,
            // 300 typed at a rate of 30 gives amount 10, shown as USDT below.
            this.amount = (amount / hdWalletInfo.getExchangeRate("USDT"));
            convertedAmountText.setText(getString(R.string.label_text_currency_usdt_with_amount, WalletUtils.formatUsdtAmount("USDT", amount)));
        } else {
            showConvertedAmount(this.convertedAmountText, amount);
        }

        // For "X Point", the converted-amount line and the currency toggle are hidden. The hidden
        // label holds the integer part only, so 1234.9 becomes 1234 before separators are added.
        if ("X Point".equalsIgnoreCase(store.coin_name)) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance()
                    .getMelreZaInfo(), HDWalletInfo.class);
            int fee = 0;
            if (hdWalletInfo != null) {
                fee = hdWalletInfo.getOwnerTransactionFee();
            }
            convertedAmountText.setText(getString(R.string.label_text_actual_arrival_amount, WalletUtils.addThousandsSeparators(String.valueOf((int) amount))));
            convertedAmountText.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        // The balance starts from the account's credit point and is replaced by the V2 or D2
        // wallet balance when cached wallet info exists. Without expiry info, the previous
        // creditBalance is kept.
        expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            this.creditBalance = expiredTimeInfo.getCreditPoint();
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance()
                    .getMelreZaInfo(), HDWalletInfo.class);
            if (walletInfo != null) {
                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    creditBalance = walletInfo.getV2Balance();
                } else {
                    creditBalance = walletInfo.getD2Balance();
                }
            }
            this.creditBalance = this.creditBalance < 0 ? 0 : this.creditBalance;
        }
        // Save is enabled only for 0 < amount <= balance - fee. With balance 100 and fee 2: 98
        // enables save, 99 and 0 do not.
        if (this.amount <= 0 || this.amount > this.creditBalance) {
            this.state = SpotState.FRESH; // Doesn't enough point to transfer
        } else {
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance()
                    .getMelreZaInfo(), HDWalletInfo.class);
            int fee = 0;
            if (walletInfo != null) {
                fee = walletInfo.getOwnerTransactionFee();
            }
            if (this.amount <= (this.creditBalance - fee)) {
                this.state = SpotState.TYPE_AMOUNT;
            } else {
                this.state = SpotState.FRESH; // save button is disable
            }
        }
        // The handler runs updateUi on its looper after this method returns, so the button state
        // follows the state just chosen.
        handler.sendEmptyMessage(1);
    }

    /**
     * set views
     */
    private void setupViews() {
        View backButton = findViewById(R.id.back);
        TextView storeCounts;

        backButton.setOnClickListener(this);
        storeCounts = (TextView) findViewById(R.id.d2_wallet_store_payment_spot);
        if (store != null) {
            // "%04d" zero-pads the store count to four digits, so 7 becomes "0007", followed by
            // the store name.
            storeCounts.setText(String.format("%04d", store.store_counts) + " " + store.r2d2_store);
        }

        View rBarRoot = findViewById(R.id.actionbar_d2_wallet);
        if (rBarRoot != null) {
            AppCompatImageView rBarImgBackButton = (AppCompatImageView) rBarRoot.findViewById(R.id.back);
            rBarImgBackButton.setImageDrawable(getDrawable(R.drawable.back_blue));
        }
        TextView tvCounts = (TextView) findViewById(R.id.store_counts);
        String countsText = getString(R.string.label_text_d2_wallet_transferring_r2_points);
        // For "X Point", the literal "USDT" in the label is replaced by the xcoin_name string. The
        // page title below gets the same treatment.
        if ("X Point".equalsIgnoreCase(store.coin_name)) {
            countsText = countsText.replace("USDT", getString(R.string.xcoin_name));
        }
        tvCounts.setText(countsText);
        titleText = (TextView) findViewById(R.id.title);

        String titleTxt = getString(R.string.page_title_d2_wallet_transferring_r2_points);
        if ("X Point".equalsIgnoreCase(store.coin_name)) {
            titleTxt = titleTxt.replace("USDT", getString(R.string.xcoin_name));
        }
        this.titleText.setText(titleTxt);

        qrCodeImage = (ImageView) findViewById(R.id.upload_qr_code_image);
        qrCodeImage.setVisibility(View.GONE);

        pointInput = (EditText) findViewById(R.id.point);
        pointInputLayout = (TextInputLayout) findViewById(R.id.point_input_layout);

        findViewById(R.id.copy_add).setOnClickListener(this);

        convertedAmountText = (TextView) findViewById(R.id.trade_counts_twd);
        // Starts the converted line at the local value of 0 before anything is typed.
        showConvertedAmount(convertedAmountText, 0.0);

        inputTitle = (TextView) findViewById(R.id.input_title);
        // The balance title is filled only when both the expiry info and the cached wallet info
        // are present. Otherwise it keeps its layout text.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            this.creditBalance = expiredTimeInfo.getCreditPoint();
            this.creditBalance = this.creditBalance < 0 ? 0 : this.creditBalance;
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance()
                    .getMelreZaInfo(), HDWalletInfo.class);
            if (walletInfo != null) {
                inputTitle.setText(WalletUtils.getUsdtBalanceText(store.coin_name, false));
            }
        }

        // Limits what can be typed into the amount field, which keeps updateAmount's parse mostly
        // on valid numbers.
        pointInput.setFilters(new InputFilter[] {
                new BaseAppCompatActivity.DecimalInputFilter(10, 2) });
        pointInput.setHint(WalletUtils.getAddCoinUsdtName());
        pointInput.addTextChangedListener(this);
        pointInput.setOnEditorActionListener(this);
        // Long-press is disabled and every action-mode callback returns false, so no copy/paste
        // menu opens on the amount. Returning false from onCreateActionMode cancels the mode.
        pointInput.setLongClickable(false);
        pointInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }   // onCreateActionMode()

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }   // onPrepareActionMode()

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }   // onActionItemClicked()

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }   // onDestroyActionMode()
        });

        // Note
        noteInput = (EditText) findViewById(R.id.note_edit_text);
        // Shares the amount field's watcher, so note edits rerun updateAmount and keep the note
        // current.
        noteInput.addTextChangedListener(this);
        noteInput.setOnEditorActionListener(this);
        noteInput.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        noteInput.setHint(R.string.label_text_rr2_fan_page_donate_usdt_comment);
        noteInput.setLongClickable(false);
        // Suppresses the copy/paste menu on the note in the same way as on the amount field.
        noteInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }   // onCreateActionMode()

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }   // onPrepareActionMode()

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }   // onActionItemClicked()

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }   // onDestroyActionMode()
        });

        // The note is offered only when the launching contact is of RR2 type.
        if (rr2Contact != null && rr2Contact.isTypeRR2()) {
            noteInput.setVisibility(View.VISIBLE);
        } else {
            noteInput.setVisibility(View.GONE);
        }

        buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
        buttonPanel.setVisibility(View.VISIBLE);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        bottomCancelButton = (Button) findViewById(R.id.bottom_cancel_button);
        bottomCancelButton.setOnClickListener(this);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        findViewById(R.id.d2_wallet_select_arrow).setOnClickListener(this);
        findViewById(R.id.d2_wallet_select_arrow).setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the indeterminate spinner red.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }   // setupViews()

    /**
     * Builds the success dialog. Its tag "credit_transfer_success_dialog" is matched in
     * onClickConfirmButton, which closes the page on confirm. The message combines the amount
     * formatted for the store's coin with the recipient's username or, without one, the store
     * name.
     */
    private MessageDialogFragment createTransferSuccessDialog(Context context) {
        DebugLog.logDebug(TAG, "getCreditTransferSuccessFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "credit_transfer_success_dialog");
        args.putBoolean("support_description", true);
        args.putString("title_text", context.getString(R.string.transfer_credits_dialog_title));
        args.putString("description_text",
                context.getString(R.string.transfer_credits_dialog_success_message,
                        WalletUtils.formatAmountForCurrency(store.coin_name, amount),
                        recipient != null ? recipient.getUsername() : store.r2d2_store));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(args);
        return fragment;
    }   // createTransferSuccessDialog()

    /**
     * Draws the balance button from cached data first, then asks the server for fresh expiry info
     * and redraws from the cache on success. On failure the cached text stays. The text is set
     * only when both cached records exist.
     */
    private void refreshBalance() {
        Button balanceBtn = (Button) findViewById(R.id.d2_wallet_balance);
        if (WalletUtils.usePurpleBalanceBackground()) {
            balanceBtn.setBackground(getDrawable(R.drawable.sqare_purple));
        } else {
            balanceBtn.setBackground(getDrawable(R.drawable.square_black));
        }
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            this.creditBalance = expiredTimeInfo.getCreditPoint();
            this.creditBalance = creditBalance < 0 ? 0 : creditBalance;
            HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance()
                    .getMelreZaInfo(), HDWalletInfo.class);
            if (walletInfo != null) {
                balanceBtn.setText(getResources().getString(WalletUtils.getUsdtAmountLabelResFor(store.coin_name), WalletUtils.formatAmountForCurrency(store.coin_name, walletInfo.getUSDTBalance())));
            }
        }
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object data) {
                ExpiredTimeInfo info = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (info != null) {
                    MelreZaTransferCoinByStoreQrcodeActivity.this.creditBalance = info.getCreditPoint();
                    MelreZaTransferCoinByStoreQrcodeActivity.this.creditBalance =
                            creditBalance < 0 ? 0 : creditBalance;

                    HDWalletInfo walletInfo = new
                            Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(),
                            HDWalletInfo.class);
                    if (walletInfo != null) {
                        balanceBtn.setText(getResources().getString(WalletUtils.getUsdtAmountLabelResFor(store.coin_name), WalletUtils.formatAmountForCurrency(store.coin_name, walletInfo.getUSDTBalance())));
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {
            }
        });
    }

    /**
     *   Shows the USDT amount converted into the user's currency
     */
    private void showConvertedAmount(TextView view, double amount) {
        // Without cached wallet info, this returns and leaves the view's previous text. Otherwise
        // it shows the amount converted at the USDT rate, followed by the user's currency code.
        HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (walletInfo == null) {
            return;
        }
        String currency = SharedPrefManager.getInstance().getCurrency();
        view.setText(WalletUtils.formatUsdtAmount("USDT", walletInfo
                .getExchangeRateCoinValue("USDT", amount)) + " " + currency);
    }

    /**
     * update page UI
     */
    private void updateUi() {
        DebugLog.logDebug(TAG, "updateUI()");

        // FRESH and TYPE_AMOUNT only toggle the save button. CHECKING locks input and swaps the
        // buttons for the spinner. MIDDLE and TRANSFERRING end the flow.
        switch (state) {
            case SpotState.FRESH:
                saveButton.setEnabled(false);
                progressBar.setVisibility(View.GONE);
                break;

            case SpotState.TYPE_AMOUNT:
                saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;

            case SpotState.CHECKING:
                pointInput.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                break;

            case SpotState.MIDDLE:
                finishIfAlive();
                break;

            case SpotState.TRANSFERRING:
                showDialog(createTransferSuccessDialog(this));
                progressBar.setVisibility(View.GONE);
                break;
            case SpotState.NO_CREDIT:
                pointInputLayout.setEnabled(false);
                progressBar.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }   // updateUi()


    /**
     * Builds a single-button failure dialog whose tag "credit_transfer_fail_dialog" makes confirm
     * reset resetFlag and finish the page.
     */
    public MessageDialogFragment createTransferFailDialog(Context context, String description) {
        DebugLog.logDebug(TAG, "getMelreZaChargeFailFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "credit_transfer_fail_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_charge_qr_code));
        args.putString("description_text",
                        description);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Delegates with a null selected item, so both overloads share the tag handling below.
        onClickConfirmButton(tag, null);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The layout must be set before setupViews looks up views and before the snackbar
        // container is found.
        setContentView(R.layout.activity_transfer_payment_credit);
        super.setSnackbarContainer(findViewById(R.id.base_container));

        resetFlag = true;
        Intent intent = getIntent();
        if (intent != null) {
            String storeJson = intent.getStringExtra(
                    "MelreZaTransferCoinByStoreQrcodeActivity.Store");
            this.unlockAmount = intent.getBooleanExtra("MelreZaTransferCoinByStoreQrcodeActivity.Amount.Unlock", false);
            // Gson returns null for a null JSON string, so a missing extra leaves store or
            // rr2Contact null.
            this.store = new Gson().fromJson(storeJson, MelreZaQRCode.class);
            String rr2ContactJson = intent.getStringExtra("MelreZaTransferCoinByStoreQrcodeActivity.RR2.Contact");
            this.rr2Contact = new Gson().fromJson(rr2ContactJson, ContactShortcut.class);

            DebugLog.logDebugIfEnabled(TAG, "melreZaQRCode = " + new Gson().toJson(this.store));
        }

        // The handler must exist before setupViews registers text listeners and before the preset
        // amount is written, since each of these can reach updateAmount.
        handler = new ActivityMsgHandler(this);
        setupViews();
        // Starts with save disabled until a valid amount is entered.
        state = SpotState.FRESH;
        updateUi();

        if (this.store.counts != null && !TextUtils.isEmpty(this.store.counts.value)) {
            MelreZaBalanceCounts tmp_counts = this.store.counts;
            double tmp_amount = 0.0;
            if (tmp_counts != null) {
                String content_value = this.store.counts.value;
                double exp = this.store.counts.exp;

                // A preset amount is value / 10^exp. For example, value "12345" with exp 2 gives
                // 123.45.
                tmp_amount += Double.valueOf(Double.valueOf(content_value) / Math.pow(10, exp));
            }
            // A zero preset leaves the field editable and empty.
            if (tmp_amount != 0.0) {
                // Writing the text already fires afterTextChanged, which runs updateAmount. The
                // field is then locked and grayed, the currency toggle is hidden, and updateAmount
                // is run once more.
                this.pointInput.setText(WalletUtils.addThousandsSeparators(WalletUtils.formatAmountForCurrency(this.store.coin_name, tmp_amount)));
                this.pointInput.setEnabled(false);
                this.pointInput.setBackgroundColor(getColor(R.color.gray1_5));
                this.amount = tmp_amount;
                this.findViewById(R.id.copy_add).setVisibility(View.GONE);
                this.updateAmount();
            }
        }

        // Re-opens the field even when a preset locked it, and restores its white background.
        if (unlockAmount) {
            this.pointInput.setEnabled(true);
            this.pointInput.setBackgroundColor(getColor(R.color.white));

        }

        // Repeats the "X Point" hiding for the case where no preset amount ran updateAmount.
        if ("X Point".equalsIgnoreCase(store.coin_name)) {
            convertedAmountText.setText(getString(R.string.label_text_actual_arrival_amount,
                    WalletUtils.addThousandsSeparators(String.valueOf((int) amount))));
            convertedAmountText.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        // View-only owners get a dialog from the base class built for failing and finishing, so
        // they cannot pay from here.
        if (WalletUtils.isViewOnlyOwner()) {
            MessageDialogFragment fragment = getGenericFailAndFinishDialog(getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner));
            showDialog(fragment);
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        // Registration is paired with onStop, so switchboard events reach the page only while it
        // is started.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }   // onStop()

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        // Views and listeners are set up once in onCreate; only the balance is refreshed here.
        refreshBalance();
        // Checked on every resume, so the multi-sign dialog reappears whenever the page returns to
        // the foreground in that wallet mode.
        if (SharedPrefManager.getInstance().isDD2WalletShareDAO()) {
            MessageDialogFragment fragment = getGenericFailAndFinishDialog(getString(R.string.dialog_title_d2_wallet_multi_sign), getString(R.string.dialog_message_d2_wallet_multi_sign));
            showDialog(fragment);
        }

    }   // onResume()

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");

        super.onDestroy();
    }   // onDestroy()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            // 1031 must match the request code passed to MelreZaApproveActivity in onClick. Only
            // an OK result that carries data starts the charge.
            case 1031:
                // A cancelled approval, or one without data, does nothing and leaves the page as
                // it was.
                if (resultCode == RESULT_OK && data != null) {
                    DebugLog.logInfo(TAG, "onActivityResult: REQUEST_CHARGE_BY_QRCODE");
                    String notes_value = data.getStringExtra("notes_value");
                    DebugLog.logDebugIfEnabled(TAG, "onActivityResult: notes: " + new Gson().toJson(notes_value));

                    // Amount, note and state are whatever the last updateAmount run left. The
                    // notes returned by the approval screen are passed next to the typed note, and
                    // the charge is started right after.
                    HDWalletTransferManager.getInstance().setMelreZaTransferCoinByStoreQrcodeActivityHDWalletTransferInfo(handler, this.store, this.amount, this.note, notes_value, state, this.resetFlag);
                    // charge point
                    HDWalletTransferManager.getInstance().chargeCreditByQRCode(this);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }   // onActivityResult()

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any touch on the page hides the soft keyboard when a view has focus. The event is still
        // dispatched, so the touched view receives it as usual.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        return super.dispatchTouchEvent(event);
    }   // dispatchTouchEvent()

    @Override
    public void onClickConfirmButton(String tag, String selectedItem) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);

        switch (tag) {
            // Success and failure both close the page after the dialog. Failure also resets
            // resetFlag first.
            case "credit_transfer_success_dialog":
                hideDialog();
                finish();
                break;
            case "credit_transfer_fail_dialog":
                resetFlag = true;
                hideDialog();
                finish();
                break;

            default:
                // Any other tag, such as the base class's own dialogs, is handled by the parent.
                super.onClickConfirmButton(tag, selectedItem);
                break;
        }
    }   // onClickConfirmButton()

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        // Cancelling only resets the flag and closes the dialog; the page stays open.
        resetFlag = true;
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }   // onCancelDialog()

    @Override
    public void afterTextChanged(Editable s) {
        // Fires for both input fields and also for setText calls made in onCreate and onClick, so
        // programmatic changes rerun the amount check too.
        this.updateAmount();
    }   // afterTextChanged();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
            case R.id.bottom_cancel_button:
            case R.id.back:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.copy_add:
                // copy_add switches the amount field between USDT and local currency. In each
                // branch the flag changes before setText, so the watcher parses the rewritten text
                // in the new unit. updateAmount then runs once more at the end.
                String currency = SharedPrefManager.getInstance().getCurrency();
                HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (this.currencyMode) {
                    currencyMode = false;
                    if (walletInfo != null) {
                        // Switching back to USDT writes the current USDT amount into the field, if
                        // it had text, and shows its local value below.
                        inputTitle.setText(WalletUtils.getUsdtBalanceText("", false));
                    }
                    pointInput.setHint(WalletUtils.getAddCoinUsdtName());
                    if (!TextUtils.isEmpty(pointInput.getText().toString())) {
                        pointInput.setText(WalletUtils.formatUsdtAmount("USDT", amount));
                    }
                    showConvertedAmount(convertedAmountText, amount);
                } else if (walletInfo != null) {
                    // Switching to currency mode happens only when cached wallet info exists. The
                    // title then shows the balance in local currency, and the field is rewritten
                    // as the local value of the amount.
                    currencyMode = true;
                    inputTitle.setText(getString(R.string.label_text_enter_currency_with_amount, currency, WalletUtils.formatUsdtAmount("USDT", walletInfo.getExchangeRateCoinValue("USDT", walletInfo.getUSDTBalance()))));
                    pointInput.setHint(WalletUtils.getCurrencyDisplayNameByRate(currency));
                    if (!TextUtils.isEmpty(pointInput.getText().toString())) {
                        pointInput.setText(WalletUtils.formatUsdtAmount("USDT", walletInfo.getExchangeRateCoinValue("USDT", amount)));
                    }
                    convertedAmountText.setText(WalletUtils.formatUsdtAmount("USDT", amount));
                }
                updateAmount();
                break;
            case R.id.d2_wallet_select_arrow:
                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // The balance chooser opens only when the wallet has both a V2 and a D2 address.
                // Otherwise the tap does nothing.
                if (hdWalletInfo != null && hdWalletInfo.hasV2Address() && hdWalletInfo.hasD2Address()) {
                    Intent intent = new Intent(this, V2WalletBalanceActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.save_button:
                DebugLog.logDebug(TAG, "onClick(): save button");

                // Without a network connection, a message is shown and nothing is started.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    this.showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    return;
                }
                // Owners signed up by email transfer straight away. Everyone else goes through
                // MelreZaApproveActivity first, except view-only owners, for whom the button does
                // nothing.
                if (WalletUtils.isSignUpContactEmail(SharedPrefManager.getInstance().getMelreZaOwner())) {
                    if ("X Point".equalsIgnoreCase(store.coin_name)) {
                        // "X Point" payments go to a preview screen carrying the user's tree node,
                        // amount, store and note, then this page finishes. Without a cached node
                        // the tap does nothing.
                        V2TreeNodeItem myNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                        if (myNode != null) {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            Intent intent = new Intent(context, V2TransactionPreview.class);
                            intent.putExtra("extra_v2_tree_item", new Gson().toJson(myNode));
                            intent.putExtra("extra_received_account", "QR Code");
                            intent.putExtra("extra_v2_credit",
                                    amount);
                            intent.putExtra("extra_store", new Gson().toJson(store));
                            intent.putExtra("extra_note", note);
                            // NEW_TASK is needed because the preview is started from the
                            // application context rather than from this activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                            finishIfAlive();
                        }
                        return;
                    }
                    // The direct path passes an empty notes string where the approval path passes
                    // the notes returned by MelreZaApproveActivity.
                    HDWalletTransferManager.getInstance().setMelreZaTransferCoinByStoreQrcodeActivityHDWalletTransferInfo(handler, this.store, this.amount, this.note, "", state, this.resetFlag);
                    // transfer point
                    HDWalletTransferManager.getInstance().chargeCreditByQRCode(this);

                } else if (!WalletUtils.isViewOnlyOwner()) {
                    // starting to charge point
                    Intent intent = new Intent(this, MelreZaApproveActivity.class);
                    intent.putExtra("MelreZaApproveActivity.RequestCode.Activity", 1031);
                    // The amount travels as a string, and the coin is fixed to "USDT" regardless
                    // of store.coin_name.
                    intent.putExtra("MelreZaApproveActivity.WithDraw.Amounts", String.valueOf(this.amount));

                    String coin_name = "USDT";
                    intent.putExtra("MelreZaApproveActivity.Coin.Name", coin_name);
                    startActivityForResult(intent, 1031);
                }
                break;

            default:
                break;
        }
    }   // onClick()

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Masking with IME_MASK_ACTION leaves only the action id, so option flags on the keyboard
        // action do not hide a match.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_DONE:
                DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;

            case EditorInfo.IME_ACTION_NEXT:
                DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // IME Next on the amount field acts like pressing save when save is enabled. For
                // RR2 contacts it only hides the keyboard so the note can still be written. When
                // save is disabled it just hides the keyboard.
                if (view == pointInput) {
                    DebugLog.logDebug(TAG, "view is Name Text");
                    if (saveButton != null) {
                        if (saveButton.isEnabled()) {
                            DebugLog.logDebug(TAG, "SaveButton: performClick");
                            if (rr2Contact != null && rr2Contact.isTypeRR2()) {
                                inputManager.hideSoftInputFromWindow(pointInput.getWindowToken(), 0);
                                break;
                            }
                            saveButton.performClick();
                        } else {
                            DebugLog.logWarn(TAG, "SaveButton is disable ");
                            inputManager.hideSoftInputFromWindow(pointInput.getWindowToken(), 0);
                        }
                    }
                }
                break;
        }

        // Returning false lets the editor's default handling of the action run as well.
        return false;
    }

    /**
     * Left empty; all amount handling happens in afterTextChanged.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }
}
