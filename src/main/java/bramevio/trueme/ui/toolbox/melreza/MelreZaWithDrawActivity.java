/*
 * Collects a destination address and an amount for sending the wallet coin out, checks the amount
 * against the stored credit, and hands the data to an approve or confirm screen. Every edit of
 * either field runs checkInputData. It parses the amount, converts it to coin units when the user
 * types local currency, refreshes the converted-value label and sets mFlowState, then posts
 * UPDATE_UI so the WithDrawHandler applies that state through updateUI. Wallet info is stored as
 * JSON in SharedPrefManager and deserialised with Gson each time it is needed, so balances and
 * rates always come from the last stored copy. onCreate must read the intent extras and create the
 * handler before initViews, because initViews shows the coin name and own address and its setText
 * calls already trigger checkInputData.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;

/**
 * Registers itself as the listener for clicks, for edits and IME actions on both text fields, and
 * for message dialog buttons, so every user event lands in the methods below.
 */
public class MelreZaWithDrawActivity extends BasePinCodeActivity
        implements View.OnClickListener, TextWatcher, TextView.OnEditorActionListener,
        MessageDialogFragment.DialogListener {
    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletWithDrawActivity";
    // request code (and QR reader action) for scanning the friend's address
    private static final int REQUEST_ADDRESS = 1026;
    /**
     * Created in onCreate before initViews; checkInputData posts UPDATE_UI here instead of calling
     * updateUI inline from the text watcher.
     */
    private WithDrawHandler mWithDrawHandler;

    private boolean mIsCreditTransferReadyToFinish = true;

    // header
    private TextView mBalanceDAOView;

    // Form 與 input data
    private TextInputLayout mPointInputLayout;
    /**
     * Amount field whose unit follows mIsCurrencyMode: coin units normally, local currency while
     * currency mode is on.
     */
    private EditText mPointEditText;
    private EditText mFriendAddressEditText;
    /**
     * Shows the typed amount in the other unit: the local-currency value in coin mode, the coin
     * amount plus its currency unit in currency mode.
     */
    private TextView mTwdAmount;
    // Form 與 input data
    private TextView mInputTitleView;
    // button
    private LinearLayout mButtonPanelLayout;
    private Button mSaveBtn;
    private Button mCancelBtn;

    // input data
    private double mCreditPoint = 0.0;
    /**
     * Amount in coin units as derived by checkInputData; the save button sends it onward and the
     * unit toggle converts from it.
     */
    private double mPoint = 0.0;

    /**
     * One of the FlowState constants; updateUI switches on it to decide what to change in the
     * views.
     */
    private int mFlowState;

    // true while the amount is entered in the local currency instead of the coin
    private boolean mIsCurrencyMode = false;
    /**
     * Own address from the launching intent, shown read-only and forwarded to the next screen.
     */
    private String mYourAddress = "";
    /**
     * Destination address, taken from the field only when it is non-empty, or replaced by a
     * scanned QR value.
     */
    private String mFriendAddress = "";

    /**
     * String snapshot of mPoint taken at save time, e.g. mPoint 10.5 becomes "10.5".
     */
    private String mDAOAmounts = "";
    /**
     * Forwarded as the transaction fee extra to the confirm screen only; the approve path does not
     * send it.
     */
    private String mFee = "";
    /**
     * Coin name from the intent; used as the amount hint, as the balance lookup key, and through
     * getCurrencyUnit as the key for exchange rates.
     */
    private String mCoinName = "";

    /**
     * Re-derives the whole form state from both fields; it runs after every edit and after each
     * unit toggle, so any state it sets reflects the current text.
     */
    private void checkInputData() {
        String friendAddress = mFriendAddressEditText.getText().toString().trim();
        // An emptied address field leaves mFriendAddress at its previous value, but the enable
        // check below uses the local friendAddress, so an empty field still disables the button.
        if (!TextUtils.isEmpty(friendAddress)) {
            mFriendAddress = friendAddress;
        }

        String point = mPointEditText.getText().toString().trim();
        double amount = 0.0;
        if (!TextUtils.isEmpty(point)) {
            try {
                // Commas are stripped first, so "1,234.5" parses as 1234.5; a parse failure is
                // logged and leaves amount at 0.
                amount = Double.parseDouble(point.replace(",", ""));
            } catch (Exception ex) {
                AppLogger.logError(TAG, "checkInputData exception: " + ex);
            }
        }
        // In currency mode the typed value is local currency, and dividing by the USDT exchange
        // rate gives coin units, e.g. 300 typed with a rate of 30 gives mPoint 10.
        if (mIsCurrencyMode) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            mPoint = amount / hdWalletInfo.getExchangeRate("USDT");
            // Reassigned so the credit comparison below is made in coin units in both modes.
            amount = mPoint;
            mTwdAmount.setText(WalletUtils.formatUsdtAmount("USDT", mPoint) + " " + WalletUtils.getCurrencyUnit(mCoinName));
        } else {
            mPoint = amount;
            updateTwdValue(mTwdAmount, amount);
        }

        // Credit is reloaded on every edit and negative stored credit is clamped to 0; with no
        // stored info the previous value is kept, initially 0.0, which fails every amount.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            mCreditPoint = expiredTimeInfo.getCreditPoint();
            mCreditPoint = mCreditPoint < 0.0 ? 0.0 : mCreditPoint;
        }

        // amount is in coin units here in both modes. The button is enabled only for 0 < amount <=
        // credit with a non-empty address, so 0, empty and unparseable input all disable it.
        if ((amount > 0.0) && (amount <= mCreditPoint) && !TextUtils.isEmpty(friendAddress)) {
            mFlowState = FlowState.ENABLE_BUTTON;
        } else {
            mFlowState = FlowState.DISABLE_BUTTON;
        }

        // Only the button-state change goes through the handler; the label updates above have
        // already been made directly.
        mWithDrawHandler.sendEmptyMessage(MsgId.UPDATE_UI);
    }

    /**
     * Looks up and wires every view. It relies on mCoinName and mYourAddress already being set,
     * and on the handler already existing, because the address setText below fires the text
     * watcher.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);

        mBalanceDAOView = findViewById(R.id.coin_balance_total_counts);
        TextView smallTitle = findViewById(R.id.title_your_address);
        smallTitle.setText(getString(R.string.label_text_d2_hdwallet_send_out_from_d2, mCoinName));

        // twd amount
        mTwdAmount = findViewById(R.id.trade_counts_twd);
        // Starts the converted label at zero before any amount is typed.
        updateTwdValue(mTwdAmount, 0d);
        mPointEditText = findViewById(R.id.point);
        mPointInputLayout = findViewById(R.id.point_input_layout);
        mPointEditText.addTextChangedListener(this);
        mPointEditText.setOnEditorActionListener(this);
        mPointEditText.setFilters(new InputFilter[] { new BaseAppCompatActivity.DecimalInputFilter(10, 2) });
        mPointEditText.setHint(mCoinName);
        // Long press is disabled and the action-mode callback refuses to start, so no selection
        // menu with copy or paste appears for the amount.
        mPointEditText.setLongClickable(false);
        mPointEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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

        mFriendAddressEditText = findViewById(R.id.friend_address);
        mFriendAddressEditText.addTextChangedListener(this);
        mFriendAddressEditText.setOnEditorActionListener(this);
        // Same blocking for the address field, so an address can only be typed or filled from the
        // QR scanner.
        mFriendAddressEditText.setLongClickable(false);
        mFriendAddressEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        // Button panel
        mButtonPanelLayout = findViewById(R.id.button_panel);
        mButtonPanelLayout.setVisibility(View.VISIBLE);
        mCancelBtn = findViewById(R.id.cancel_button);
        mCancelBtn.setOnClickListener(this);

        mSaveBtn = findViewById(R.id.save_button);

        mSaveBtn.setOnClickListener(this);
        mSaveBtn.setBackground(getResources().getDrawable(R.drawable.button_casper_light_blue));
        // The enabled state set here is immediately replaced, because onCreate sets DISABLE_BUTTON
        // and calls updateUI right after initViews.
        mSaveBtn.setEnabled(true);

        AppLogger.logDebugIfEnabled(TAG, "findView: mYourAddress = " + mYourAddress);
        AppLogger.logDebugIfEnabled(TAG, "findView: mFriendAddress = " + mFriendAddress);

        RelativeLayout relativeLayout = findViewById(R.id.your_address);
        TextView addressView = relativeLayout.findViewById(R.id.d2_wallet_address);
        addressView.setText(mYourAddress);
        // The scan icon opens the QR reader; its result is handled in onActivityResult.
        ImageView scanQRCodeIcon = findViewById(R.id.scan_add);
        scanQRCodeIcon.setOnClickListener(this);
        scanQRCodeIcon.setColorFilter(getResources().getColor(R.color.status_bar_background_group));

        // Fires afterTextChanged, so checkInputData runs once during setup and posts an UPDATE_UI
        // message.
        mFriendAddressEditText.setText(mFriendAddress);

        // onClick handles this view as the switch between coin and local-currency entry.
        findViewById(R.id.copy_add).setOnClickListener(this);

        mInputTitleView = findViewById(R.id.input_title);

        // The header shows the coin name with its formatted balance; it stays as laid out when the
        // stored info deserialises to null.
        HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

        if (hdWallet != null) {
            mBalanceDAOView.setText(
                    mCoinName
                            + " ("
                            + WalletUtils.formatAmountForCurrency("", hdWallet.getCoinBalance(mCoinName))
                            + ")"
            );
        }
    }

    /**
     * Builds the success message dialog. Its tag, "credit_transfer_success_dialog", sends the
     * confirm press to onClickConfirmButton, which hides the dialog and closes the screen.
     */
    private MessageDialogFragment createSuccessDialog(Context context) {
        AppLogger.logDebug(TAG, "getCreditTransferSuccessFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "credit_transfer_success_dialog");
        args.putBoolean("support_description", true);
        String title = getString(R.string.transfer_credits_dialog_title);
        // For this wallet type the literal "USDT" in the title is replaced with the configured
        // coin name string.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            title = title.replace("USDT", getString(R.string.xcoin_name));
        }
        args.putString("title_text", title);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onResume. It first applies the cached credit and balance at once, then asks the
     * server for the latest expiry info and re-reads the cache on success. Button state is not
     * re-evaluated here, so the new credit takes effect at the next edit.
     */
    private void refreshCreditAndBalance() {
        ExpiredTimeInfo info = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (info != null) {
            mCreditPoint = info.getCreditPoint();
            mCreditPoint = mCreditPoint < 0.0 ? 0.0 : mCreditPoint;
            HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWallet != null) {
                mBalanceDAOView.setText(mCoinName + " (" + WalletUtils.formatAmountForCurrency("", hdWallet.getCoinBalance(mCoinName)) + ")");
            }
        }

        // Get account expire date from server.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object data) {
                ExpiredTimeInfo info = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (info != null) {
                    mCreditPoint = info.getCreditPoint();
                    mCreditPoint = mCreditPoint < 0.0 ? 0.0 : mCreditPoint;
                    HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    if (hdWallet != null) {
                        mBalanceDAOView.setText(mCoinName + " (" + WalletUtils.formatAmountForCurrency("", hdWallet.getCoinBalance(mCoinName)) + ")");
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {

            }
        });
    }

    /**
     * Converts a coin amount to the user's currency with getExchangeRateCoinValue, keyed by the
     * coin's currency unit, and appends the currency code from preferences. For example, amount 10
     * with a converted value of 300 shows the formatted 300 followed by that code.
     */
    private void updateTwdValue(TextView view, double amount) {
        HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        String currency = SharedPrefManager.getInstance().getCurrency();
        view.setText(WalletUtils.formatUsdtAmount("USDT", hdWallet.getExchangeRateCoinValue(WalletUtils.getCurrencyUnit(mCoinName), amount)) + " " + currency);
    }

    /**
     * Applies mFlowState to the views. checkInputData and onCreate only reach the two button
     * branches; the dialog and finish branches are reached through handler messages.
     */
    private void updateUI() {
        AppLogger.logDebug(TAG, "updateUI()");
        switch (mFlowState) {
            case FlowState.DISABLE_BUTTON:
                mSaveBtn.setEnabled(false);
                break;
            case FlowState.ENABLE_BUTTON:
                mSaveBtn.setEnabled(true);
                break;
            case FlowState.IN_TRANSFER:
                mPointEditText.setEnabled(false);
                mSaveBtn.setVisibility(View.GONE);
                mCancelBtn.setVisibility(View.INVISIBLE);
                break;
            case FlowState.FINISH_WITHDRAW:
                // Closes the screen without showing the success dialog.
                finish();
                break;
            case FlowState.SHOW_SUCCESS_DIALOG:
                showDialog(createSuccessDialog(this));
                break;
            case FlowState.WITHDRAW_COMPLETE:
                mPointInputLayout.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkInputData();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        if ((requestCode == REQUEST_ADDRESS) && (resultCode == RESULT_OK) && (data != null)) {
            AppLogger.logInfo(TAG, "onActivityResult: REQUEST_ADDRESS");
            final String qrCodeValue = data.getStringExtra("QR_code_value");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFriendAddress = qrCodeValue;
                    mFriendAddressEditText.setText(mFriendAddress);
                }
            });
            AppLogger.logInfo(TAG, "onActivityResult: qrCodeValue: " + qrCodeValue);
        }
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        mIsCreditTransferReadyToFinish = true;
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the entry unit. The mode flag is flipped before setText rewrites the amount,
            // so the checkInputData that setText fires parses the new text in the new unit. Any
            // commas in the formatted text are stripped there before parsing.
            case R.id.copy_add:
                String currency = SharedPrefManager.getInstance().getCurrency();
                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (mIsCurrencyMode) {
                    mIsCurrencyMode = false;
                    if (hdWalletInfo != null) {
                        mBalanceDAOView.setText(mCoinName + " (" + WalletUtils.formatAmountForCurrency("", hdWalletInfo.getCoinBalance(mCoinName)) + ")");
                    }
                    mPointEditText.setHint(mCoinName);
                    // With an empty field there is no setText, and the explicit checkInputData
                    // below still refreshes the state.
                    if (!TextUtils.isEmpty(mPointEditText.getText().toString())) {
                        mPointEditText.setText(WalletUtils.formatUsdtAmount("USDT", mPoint));
                    }
                    updateTwdValue(mTwdAmount, mPoint);
                } else {
                    mIsCurrencyMode = true;
                    // In currency mode the header shows the balance converted to local currency
                    // instead of the coin balance.
                    mBalanceDAOView.setText(getString(
                            R.string.label_text_enter_currency_with_amount,
                            currency,
                            WalletUtils.formatUsdtAmount(
                                    "USDT",
                                    hdWalletInfo.getExchangeRateCoinValue(
                                            WalletUtils.getCurrencyUnit(mCoinName),
                                            hdWalletInfo.getCoinBalance(mCoinName)
                                    )
                            )
                    ));
                    mPointEditText.setHint(WalletUtils.getCurrencyDisplayNameByRate(currency));
                    if (!TextUtils.isEmpty(mPointEditText.getText().toString())) {
                        mPointEditText.setText(WalletUtils.formatUsdtAmount(
                                "USDT",
                                hdWalletInfo.getExchangeRateCoinValue(
                                        WalletUtils.getCurrencyUnit(mCoinName), mPoint
                                )
                        ));
                    }
                    // checkInputData below overwrites this label with the coin amount plus its
                    // currency unit.
                    mTwdAmount.setText(WalletUtils.formatUsdtAmount("USDT", mPoint));
                }
                checkInputData();
                break;
            case R.id.scan_add:
                AppLogger.logDebug(TAG, "onClick(): scan_add button");
                // The scanner receives REQUEST_ADDRESS both as its action extra and as the request
                // code checked in onActivityResult.
                Intent intent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                intent.putExtra("extra_qrcode_action", REQUEST_ADDRESS);
                startActivityForResult(intent, REQUEST_ADDRESS);
                break;
            case R.id.save_button:
                AppLogger.logDebug(TAG, "onClick(): save button");
                // Without a network, a message is shown and nothing is forwarded.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    return;
                }
                mDAOAmounts = String.valueOf(mPoint);
                // Non-owner contacts go to the approval screen, with a request-code extra picked
                // by the wallet-sharing flag. Owners go to the confirm screen, which also receives
                // the fee.
                if (WalletUtils.isSignUpContactNotOwner()) {
                    Intent intentApprove = new Intent(this, MelreZaApproveActivity.class);
                    if (SharedPrefManager.getInstance().isDD2WalletShareDAO()) {
                        intentApprove.putExtra("MelreZaApproveActivity.RequestCode.Activity", 1032);
                    } else {
                        intentApprove.putExtra("MelreZaApproveActivity.RequestCode.Activity", 1028);
                    }
                    intentApprove.putExtra("MelreZaApproveActivity.Your.Address", mYourAddress);
                    intentApprove.putExtra("MelreZaApproveActivity.Friend.Address", mFriendAddress);
                    intentApprove.putExtra("MelreZaApproveActivity.WithDraw.Amounts", mDAOAmounts);
                    intentApprove.putExtra("MelreZaApproveActivity.Coin.Name", mCoinName);
                    startActivity(intentApprove);
                } else {
                    Intent intentConfirm = new Intent(this, MelreZaWithDrawConfirmActivity.class);
                    intentConfirm.putExtra("MelreZaWithDrawConfirmActivity.Your.Address", mYourAddress);
                    intentConfirm.putExtra("MelreZaWithDrawConfirmActivity.Friend.Address", mFriendAddress);
                    intentConfirm.putExtra("MelreZaWithDrawConfirmActivity.WithDraw.Amounts", mDAOAmounts);
                    intentConfirm.putExtra("MelreZaWithDrawConfirmActivity.Transaction.Fee", mFee);
                    intentConfirm.putExtra("MelreZaWithDrawConfirmActivity.Coin.Name", mCoinName);
                    startActivity(intentConfirm);
                }
                // Closes this form after starting the next screen, so going back does not return
                // to it.
                finishIfAlive();
                break;
            case R.id.back:
            // Back and both cancel buttons just close the screen.
            case R.id.cancel_button:
            case R.id.bottom_cancel_button:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Delegates with a null cancel tag, so both confirm callbacks share one routing switch.
        onClickConfirmButton(tag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d2_wallet_withdraw);
        setSnackbarContainer(findViewById(R.id.base_container));
        mIsCreditTransferReadyToFinish = true;
        Intent intent = getIntent();
        if (intent != null) {
            mYourAddress = intent.getStringExtra("MelreZaWithDrawActivity.Your.Address");
            mCoinName = intent.getStringExtra("MelreZaWithDrawActivity.Coin.Name");
        }
        mWithDrawHandler = new WithDrawHandler(this);
        initViews();
        mFlowState = FlowState.DISABLE_BUTTON;
        updateUI();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (view == mPointEditText) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    if (mSaveBtn != null) {
                        if (mSaveBtn.isEnabled()) {
                            AppLogger.logDebug(TAG, "SaveButton: performClick");
                            mSaveBtn.performClick();
                        } else {
                            AppLogger.logWarn(TAG, "SaveButton is disable ");
                            imm.hideSoftInputFromWindow(mPointEditText.getWindowToken(), 0);
                        }
                    }
                    break;
                } else if (view == mFriendAddressEditText) {
                    AppLogger.logDebug(TAG, "view is mFriendAddressEditText");
                    String address = mFriendAddressEditText.getText().toString().trim();
                    // An empty address hides the keyboard without trying to save; a non-empty one
                    // follows the same path as the amount field.
                    if (TextUtils.isEmpty(address)) {
                        imm.hideSoftInputFromWindow(mFriendAddressEditText.getWindowToken(), 0);
                        break;
                    } else {
                        if (mSaveBtn != null) {
                            if (mSaveBtn.isEnabled()) {
                                AppLogger.logDebug(TAG, "SaveButton: performClick");
                                mSaveBtn.performClick();
                            } else {
                                AppLogger.logWarn(TAG, "SaveButton is disable ");
                                imm.hideSoftInputFromWindow(mFriendAddressEditText.getWindowToken(), 0);
                            }
                        }
                    }
                }
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
        // Credit and balance are refreshed every time the screen returns to the foreground.
        refreshCreditAndBalance();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // Registered in onStart and unregistered in onStop, so the manager holds this activity
        // only while it is started.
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
    public void onClickConfirmButton(String dialogTag, String cancelButtonTag) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", dialogTag);
        switch (dialogTag) {
            case "credit_transfer_success_dialog":
                hideDialog();
                finish();
                break;
            case "credit_transfer_fail_dialog":
                mIsCreditTransferReadyToFinish = true;
                hideDialog();
                finish();
                break;
            default:
                super.onClickConfirmButton(dialogTag, cancelButtonTag);
                break;
        }
    }

    /**
     * Static, holding the activity only through a weak reference, so queued messages do not keep a
     * destroyed activity alive. A message that arrives when the activity is gone or finishing is
     * dropped.
     */
    private static class WithDrawHandler extends Handler {
        private WeakReference activityRef;

        WithDrawHandler(MelreZaWithDrawActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MelreZaWithDrawActivity activity = (MelreZaWithDrawActivity) activityRef.get();
            if (activity != null && msg != null) {
                // Stops updateUI from touching views or showing a dialog on a screen that is
                // already closing.
                if (activity.isFinishing()) {
                    AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                    return;
                }
                AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
                switch (msg.what) {
                    case MsgId.UPDATE_UI:
                        activity.updateUI();
                        break;
                    // A success message switches to the success dialog; a failure message goes
                    // straight to closing the screen.
                    case MsgId.CREDIT_TRANSFER_SUCCESS:
                        activity.mFlowState = FlowState.SHOW_SUCCESS_DIALOG;
                        activity.updateUI();
                        break;
                    case MsgId.CREDIT_TRANSFER_FAIL:
                        activity.mFlowState = FlowState.FINISH_WITHDRAW;
                        activity.updateUI();
                        break;
                    default:
                        break;
                }
            } else {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
            }
        }
    }

    /**
     * Values carried in Message.what and switched on in handleMessage.
     */
    private static class MsgId {
        public static final int UPDATE_UI = 1;
        public static final int CREDIT_TRANSFER_SUCCESS = 2;
        public static final int CREDIT_TRANSFER_FAIL = 3;
    }

    /**
     * Plain int states for mFlowState; the values are not contiguous and only matter as distinct
     * cases in updateUI.
     */
    private static class FlowState {
        public static final int DISABLE_BUTTON = 1;
        public static final int ENABLE_BUTTON = 2;
        public static final int IN_TRANSFER = 4;
        public static final int FINISH_WITHDRAW = 5;
        public static final int SHOW_SUCCESS_DIALOG = 6;
        public static final int WITHDRAW_COMPLETE = 7;
    }
}
