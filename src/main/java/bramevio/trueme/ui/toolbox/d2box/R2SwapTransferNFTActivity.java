/*
 * Runs a two-sided swap screen: the user picks what leaves their own wallet (side A: X Point, USDT
 * or a ticket), what the receiver gives back (side B) and a receiver contact, then submits the
 * swap through RubyCloudApi.transferR2SwapNFTV2. initViews chooses the starting pair of sides from
 * the stored wallet mode and addresses. After every text change or picker result, checkInputData
 * recomputes uiState and posts it to MsgHandler, which calls updateUI on the main thread. On
 * success the swap record is encrypted for sender and receiver, logged, handed to VoipService, and
 * a success dialog closes the screen. Six side flags, uiState and canTransfer are the shared state
 * that ties these steps together.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Resp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.toolbox.melreza.MelreZaApproveActivity;
import bramevio.trueme.ui.toolbox.v2.R2SwapTokenSelectActivity;
import bramevio.trueme.ui.toolbox.v2.V2TransactionPreview;
import bramevio.trueme.ui.toolbox.v2.V2WalletBalanceActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import callback.EncryptCallback3;
import crypto.FileCryptoManager;
import util.AppLogger;
import app.util.JsonHelper;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance serves as the text watcher for all four inputs, the click listener for every button
 * and the editor-action listener. It also receives the dialog callbacks for the success dialog
 * built by createTransferSuccessFragment.
 */
public class R2SwapTransferNFTActivity extends BasePinCodeActivity implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener,
        MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "R2SwapTransferNFTActivity";
    /**
     * Moves UI work onto the thread that created the handler, which is the main thread because
     * onCreate creates it. Network and crypto callbacks post here instead of touching views
     * themselves. The WeakReference lets a queued message outlive the activity without keeping it
     * in memory. Message codes: 1 re-renders the current uiState, 2 shows success (state 6), 3
     * finishes (state 5), and 4 shows the QR code (state 7).
     */
    private static class MsgHandler extends Handler {
        private WeakReference activityRef;

        MsgHandler(R2SwapTransferNFTActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            // get() returns null once the activity has been collected; the null check below
            // handles that case.
            final R2SwapTransferNFTActivity activity = (R2SwapTransferNFTActivity) activityRef.get();
            if (activity != null && msg != null) {
                // Messages that arrive after finish() are dropped, so views of a closing screen
                // are never changed.
                if (activity.isFinishing()) {
                    AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                    return;
                }
                AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
                switch (msg.what) {
                    // The caller has already stored the new uiState; this code only applies it.
                    case 1:
                        // update UI
                        activity.updateUI();
                        break;
                    // Posted by addTransferLog after the swap log is saved, so the success dialog
                    // appears only after the whole send chain has finished.
                    case 2:
                        activity.uiState = 6;
                        activity.updateUI();
                        break;
                    // Posted when the swap request fails; state 5 closes the screen through
                    // finishIfAlive.
                    case 3:
                        activity.uiState = 5;
                        activity.updateUI();
                        break;
                    // Shows the QR bitmap first and then locks the amount layout. showCreditQrCode
                    // clears qrCode, so a second message 4 only logs an error.
                    case 4:
                        activity.uiState = 7;
                        activity.showCreditQrCode();
                        activity.updateUI();
                        break;
                }
            } else {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
            }
        }
    }

    /**
     * Created in onCreate before initViews and setReceiverName, because checkInputData posts to it
     * and both of those paths can reach checkInputData.
     */
    private MsgHandler handler;
    private TextView titleView;
    private LinearLayout buttonPanel;
    private Button cancelButton, bottomCancelButton;
    private Button saveButton;
    private Button selectContactButton;
    private Button balanceButton;
    private ProgressBar progressBar;
    private ImageView qrCodeImage;
    /**
     * One-shot input for showCreditQrCode, which sets it back to null after drawing it.
     */
    private UploadQRCode qrCode;

    private EditText nameInput;
    private TextInputLayout nameInputLayout;
    /**
     * pointInput holds the side A amount (parsed into pointAmount) or a ticket label. pointInput1
     * holds the side B amount (parsed into transferAmount) or a ticket label.
     */
    private EditText pointInput;
    private TextInputLayout pointInputLayout;
    private EditText pointInput1;
    private TextInputLayout pointInputLayout1;

    /**
     * Each list always holds exactly one element, at index 0. onCreate seeds it from the launch
     * extra, and the ticket picker results replace it. transferNftV2 reads counts and tag_x3 from
     * that element.
     */
    private ArrayList<R2BoxContent> tokenAContentList = new ArrayList<>();
    private ArrayList<R2BoxContent> tokenBContentList = new ArrayList<>();

    private TextView inputTitle;
    private TextView nftInputTitle;
    private ContactShortcut receiverContact;
    /**
     * The ticket chosen for each side. transferNftV2 reads rr2_uid and rr2_store_name from them
     * whenever the matching ticket flag is set. tokenBContent is only assigned by the side B
     * ticket picker result.
     */
    private R2BoxContent tokenAContent;
    private R2BoxContent tokenBContent;
    /**
     * Upper bound for the side A amount in checkInputData. Every load clamps it to at least 0, so
     * a stored -3.5 becomes 0.
     */
    private double creditBalance = 0.0;
    /**
     * Side B amount parsed from pointInput1. When showFiat is on it is converted back to coin
     * units by dividing by the exchange rate.
     */
    private double transferAmount = 0.0;
    private double pointAmount = 0.0;
    private boolean autoDeleteMsg = false;
    private boolean sentForR9Support = false;
    /**
     * Toggled by the copy_add control. It decides whether checkInputData treats the entered amount
     * as fiat.
     */
    private boolean showFiat = false;

    /**
     * Guards against a double submit. transferNftV2 sets it to false and only the success callback
     * sets it back to true.
     */
    private boolean canTransfer = true;
    /**
     * Meaning for updateUI: 1 save disabled, 2 save enabled, 4 submitting, 5 finish, 6 success
     * dialog, 7 QR shown.
     */
    private int uiState;
    private LinearLayout selectPanel;
    private TextView amountTextView;

    private EditText nftNameInput;

    private Button tokenAButton;
    private Button tokenBButton;

    private boolean transferEnabled = true;
    /**
     * Holds "premium_ticket", "promotion_ticket" or a content type taken from the ticket picker.
     * transferNftV2 maps the first two to the sub types "month" and "week".
     */
    private String tokenAPremiumType = "";
    private String tokenBPremiumType = "";
    private String tokenASubType = "";
    private String tokenBSubType = "";

    /**
     * Side flags as transferNftV2 reads them: isXPointA, isUsdtB and isTicketA describe what side
     * A sends. isXPointB, isUsdtA and isTicketB describe side B. The USDT names are crossed:
     * isUsdtB builds a USDT side A and isUsdtA builds a USDT side B. The switches in initViews and
     * onActivityResult keep one flag set per side and never give both sides the same type.
     */
    private boolean isTicketA = false;
    private boolean isTicketB = false;
    private boolean isUsdtB = false;
    private boolean isUsdtA = false;
    private boolean isXPointA = false;
    private boolean isXPointB = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.r2swap_activity_transfer_nft);
        setSnackbarContainer(findViewById(R.id.base_container));

        // Reset on every creation, so a recreated screen can submit again.
        canTransfer = true;

        handler = new MsgHandler(this);
        initViews();
        receiverContact = null;

        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, the string is null and Gson returns a null contact, which leaves
            // the receiver to be picked through the contact picker.
            String json = intent.getStringExtra("extra_received_contact");
            autoDeleteMsg = intent.getBooleanExtra("auto_delete_msg", false);
            sentForR9Support = intent.getBooleanExtra("sent_for_r9_support", false);
            Gson gson = new Gson();
            receiverContact = gson.fromJson(json, ContactShortcut.class);
            // A receiver passed in at launch swaps the lone bottom cancel button for the full
            // button panel.
            if (!TextUtils.isEmpty(json)) {
                bottomCancelButton.setVisibility(View.GONE);
                buttonPanel.setVisibility(View.VISIBLE);
            }
            // false hides the contact picker button, so a receiver passed in at launch can't be
            // changed. If no contact was passed, the method returns early.
            setReceiverName(false);

            // The same JSON is parsed twice, so the two lists hold separate objects. A later
            // change to one side's counts then does not show up on the other side.
            String jsonRR2BoxContent = intent.getStringExtra("R2SwapTransferNFTActivity.R2BoxContent");
            tokenAContent = new R2BoxContent();
            AppLogger.logDebugIfEnabled(TAG, "r2BoxContent = " + gson.toJson(tokenAContent));
            if (tokenAContent == null) {
                AppLogger.logError(TAG, "r2BoxContent is null");
                finishIfAlive();
                return;
            }
            tokenAContentList.add(new Gson().fromJson(jsonRR2BoxContent, R2BoxContent.class));
            tokenBContentList.add(new Gson().fromJson(jsonRR2BoxContent, R2BoxContent.class));
        }
        // Save starts disabled until checkInputData approves the inputs.
        uiState = 1;
        updateUI();
        // A view-only owner still sees the form, but the dialog that opens here ends the screen.
        if (WalletUtils.isViewOnlyOwner()) {
            showDialog(getGenericFailAndFinishDialog(getString(R.string.dialog_title_sharing_wallet),
                    getString(R.string.dialog_message_sharing_wallet_not_owner)));
        }
    }

    /**
     * buttonPanel, bottomCancelButton and saveButton are looked up here. onCreate and updateUI
     * use them, so initViews must run first.
     */
    private void initViews() {
        // Taps on the amount fields open the ticket pickers, but only while their side is a
        // ticket; see onClick.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.point).setOnClickListener(this);
        findViewById(R.id.point1).setOnClickListener(this);

        nameInputLayout = findViewById(R.id.name_input_layout);
        nameInput = findViewById(R.id.name_input_text);
        nameInput.addTextChangedListener(this);
        nameInput.setOnEditorActionListener(this);

        nftNameInput = findViewById(R.id.nft_name_input_text);
        nftNameInput.addTextChangedListener(this);
        nftNameInput.setOnEditorActionListener(this);

        amountTextView = findViewById(R.id.trade_counts_twd);
        // Shows zero converted into the user's currency until an amount is typed.
        setAmountText(amountTextView, 0);

        titleView = findViewById(R.id.title);
        titleView.setText("R2 Swap (A<>B)");

        qrCodeImage = findViewById(R.id.upload_qr_code_image);
        // Hidden until a QR code is drawn by showCreditQrCode.
        qrCodeImage.setVisibility(View.GONE);

        findViewById(R.id.copy_add).setOnClickListener(this);

        selectPanel = findViewById(R.id.select_panel);

        selectContactButton = findViewById(R.id.select_contact);
        selectContactButton.setOnClickListener(this);

        tokenBButton = findViewById(R.id.nft_select_contact2);
        tokenBButton.setOnClickListener(this);

        tokenAButton = findViewById(R.id.nft_select_contact);
        tokenAButton.setOnClickListener(this);

        balanceButton = findViewById(R.id.d2_wallet_balance);
        // Placeholder text until the stored or fetched balance is known.
        balanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), "00.00"));

        findViewById(R.id.d2_wallet_select_arrow).setOnClickListener(this);
        // The arrow is hidden, but its click handler stays registered.
        findViewById(R.id.d2_wallet_select_arrow).setVisibility(View.GONE);
        if (WalletUtils.isSignUpContactNotOwner()) {
            balanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
        } else {
            balanceButton.setBackground(getDrawable(R.drawable.square_black));
        }

        pointInput = findViewById(R.id.point);
        pointInputLayout = findViewById(R.id.point_input_layout);

        inputTitle = findViewById(R.id.input_title);

        pointInput1 = findViewById(R.id.point1);
        pointInputLayout1 = findViewById(R.id.point_input_layout1);
        nftInputTitle = findViewById(R.id.nft_input_title);

        // Loads the credit balance from the stored account info and clamps negatives to 0. If
        // wallet info is also stored, the balance button shows its USDT balance.
        ExpiredTimeInfo expiredInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (expiredInfo != null) {
            creditBalance = expiredInfo.getCreditPoint();
            if (creditBalance < 0.0) {
                creditBalance = 0;
            }
            if (hdWalletInfo != null) {
                balanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
            }
        }

        // In V2 wallet mode the amount hint uses the X Point balance, with "USDT" in the formatted
        // hint replaced by "X Point".
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            String usdtHint = getString(R.string.label_text_enter_usdt_without_amount).replace("USDT", getString(R.string.xcoin_name));
            String xpointHint = getResources().getString(R.string.transfer_credits_input_hint_credit,
                    WalletUtils.formatAmountForCurrency("X Point", hdWalletInfo.getUSDTBalance()));
            xpointHint = xpointHint.replace("USDT", "X Point");
            pointInput.setHint(xpointHint);
        }

        // Chooses the starting pair from two conditions. In V2 mode without a D2 address the pair
        // is X Point to ticket; with a D2 address it is X Point to USDT. In D2 mode without a V2
        // address the pair is USDT to ticket; with a V2 address it is USDT to X Point. Each branch
        // sets one flag per side.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            if (hdWalletInfo == null || !hdWalletInfo.hasD2Address()) {
                isXPointA = true;
                isUsdtB = false;
                isXPointB = false;
                isUsdtA = false;
                isTicketB = true;

                isTicketA = false;
                amountTextView.setText(getString(R.string.label_text_actual_arrival_amount, String.valueOf(0)));
                amountTextView.setVisibility(View.GONE);
                findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
                tokenAButton.setText(getString(R.string.button_v2_wallet));
                tokenAButton.setBackground(getDrawable(R.drawable.square_v2_green_small));

                tokenBButton.setText(getString(R.string.label_text_r2_swap_ticket));
                tokenBButton.setBackground(getDrawable(R.drawable.square_yellow_small));

                pointInput.setHint(WalletUtils.getDefaultCoinHint());
                pointInput1.setHint(getString(R.string.label_text_r2_swap_select_ticket));
                // Not focusable by touch but clickable, so a tap goes to onClick, which opens the
                // ticket picker instead of the keyboard.
                pointInput1.setFocusableInTouchMode(false);
                pointInput1.setClickable(true);
            } else {
                isXPointA = true;
                isUsdtB = false;
                isXPointB = false;
                isUsdtA = true;
                isTicketB = false;

                isTicketA = false;
                amountTextView.setText(getString(R.string.label_text_actual_arrival_amount, String.valueOf(0)));
                amountTextView.setVisibility(View.GONE);
                findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
                tokenAButton.setText(getString(R.string.button_v2_wallet));
                tokenAButton.setBackground(getDrawable(R.drawable.square_v2_green_small));

                tokenBButton.setText(getString(R.string.button_d2_wallet));
                tokenBButton.setBackground(getDrawable(R.drawable.square_tether_small));

                pointInput.setHint(WalletUtils.getDefaultCoinHint());
                pointInput1.setHint(getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name));
            }
        } else {
            if (hdWalletInfo == null || !hdWalletInfo.hasV2Address()) {
                isXPointA = false;
                isUsdtB = true;
                isXPointB = false;
                isUsdtA = false;
                isTicketB = true;

                isTicketA = false;
                tokenAButton.setText(getString(R.string.button_d2_wallet));
                tokenAButton.setBackground(getDrawable(R.drawable.square_tether_small));

                tokenBButton.setText(getString(R.string.label_text_r2_swap_ticket));
                tokenBButton.setBackground(getDrawable(R.drawable.square_yellow_small));

                // These setText calls run before the text watchers are attached further down, so
                // they don't trigger checkInputData.
                pointInput.setText("");
                pointInput1.setText("");

                pointInput.setBackground(getDrawable(R.drawable.square_white_sharp));
                pointInput1.setBackground(getDrawable(R.drawable.square_white_sharp));

                pointInput.setHint(WalletUtils.getDefaultCoinHint());
                pointInput1.setHint(getString(R.string.label_text_r2_swap_select_ticket));
                pointInput1.setFocusableInTouchMode(false);
                pointInput1.setClickable(true);

                if (isUsdtB) {
                    selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));
                }

                if (isXPointA) {
                    selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));
                }
            } else {
                isXPointA = false;
                isUsdtB = true;
                isXPointB = true;
                isUsdtA = false;
                isTicketB = false;

                isTicketA = false;
                ((Button) findViewById(R.id.nft_select_contact)).setBackground(getDrawable(R.drawable.square_tether_small));

                tokenBButton.setText(getString(R.string.button_v2_wallet));
                tokenBButton.setBackground(getDrawable(R.drawable.square_v2_green_small));

                tokenAButton.setText(getString(R.string.button_d2_wallet));
                tokenAButton.setBackground(getDrawable(R.drawable.square_tether_small));

                pointInput.setHint(WalletUtils.getDefaultCoinHint());
                pointInput1.setHint(getString(R.string.xcoin_name));
            }
        }

        // Limits typed amounts through DecimalInputFilter with the arguments 10 and 2. The watcher
        // and editor listener are attached only after the starting text above has been set.
        pointInput.setFilters(new InputFilter[]{new BaseAppCompatActivity.DecimalInputFilter(10, 2)});
        pointInput.addTextChangedListener(this);
        pointInput.setOnEditorActionListener(this);
        /**Disable context**/
        pointInput.setLongClickable(false);
        pointInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }
        });

        // pointInput1 gets the same filter, watcher and blocked selection menu as pointInput.
        pointInput1.setFilters(new InputFilter[]{new BaseAppCompatActivity.DecimalInputFilter(10, 2)});
        pointInput1.addTextChangedListener(this);
        pointInput1.setOnEditorActionListener(this);
        /**Disable context**/
        pointInput1.setLongClickable(false);
        pointInput1.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }
        });

        // Fetches the wallet address info in the background. On success it rebuilds and stores
        // HDWalletInfo and then updates the balance button. The button is read back from
        // preferences inside runOnUiThread, so the view changes on the main thread whatever thread
        // runs the callback.
        RubyCloudApi.getInstance().getMelreZaAddress(new DefaultCallback() {
            @Override
            public void onSucceeded(Object object) {
                AppLogger.logDebug(TAG, "gotoMainActivity: getMelreZaAddress.onSucceeded()");
                GetMelreZaAddressResp getMelreZaAddressResp = (GetMelreZaAddressResp) object;

                AppLogger.logDebugIfEnabled(TAG, "gotoMainActivity: getMelreZaAddress = " + new Gson().toJson(getMelreZaAddressResp));
                if (getMelreZaAddressResp != null && !TextUtils.isEmpty(getMelreZaAddressResp.bind_mode)) {
                    HDWalletInfo hdWalletInfo = new HDWalletInfo();
                    hdWalletInfo.setUIMode(getMelreZaAddressResp.bind_mode,
                            getMelreZaAddressResp.email, getMelreZaAddressResp.addresses);
                    SharedPrefManager.getInstance().setMelreZaInfo(hdWalletInfo);
                    // The cast to long drops the fraction, so a USDT balance of 12.75 is stored as
                    // 12 credit points in the loaded account info object.
                    expiredInfo.setCreditPoint((long) hdWalletInfo.getUSDTBalance());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                            if (hdWalletInfo != null) {
                                balanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                // A failed fetch is only logged; the balance shown from the stored data stays.
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "gotoMainActivity: getMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });


        buttonPanel = findViewById(R.id.button_panel);
        buttonPanel.setVisibility(View.VISIBLE);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        bottomCancelButton = findViewById(R.id.bottom_cancel_button);
        bottomCancelButton.setOnClickListener(this);

        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progress);
        // Tints the indeterminate spinner red; updateUI shows it only while submitting.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Converts a USDT amount into the user's currency with the stored wallet exchange rate,
     * formats it and appends the currency code. Wallet info is read from preferences on every
     * call, so the latest stored rate is used.
     */
    private void setAmountText(TextView textView, double amount) {
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        String currency = SharedPrefManager.getInstance().getCurrency();

        amount = hdWalletInfo.getExchangeRateCoinValue("USDT", amount);
        String s = WalletUtils.formatUsdtAmount("USDT", amount);
        textView.setText(s + " " + currency);
    }

    /**
     * Runs on every onResume. It first shows the cached balance and credit, then asks the server
     * for fresh account data and repeats the same read from preferences in the callback. A server
     * failure leaves the cached values shown.
     */
    private void refreshWalletBalance() {
        Button walletBalanceButton = findViewById(R.id.d2_wallet_balance);

        if (WalletUtils.isSignUpContactNotOwner()) {
            walletBalanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
        } else {
            walletBalanceButton.setBackground(getDrawable(R.drawable.square_black));
        }

        ExpiredTimeInfo expiredInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredInfo != null) {
            creditBalance = expiredInfo.getCreditPoint();
            if (creditBalance < 0.0) {
                creditBalance = 0;
            }

            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo != null) {
                walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
            }
        }

        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new DefaultCallback() {
            @Override
            public void onSucceeded(Object object) {
                ExpiredTimeInfo expiredInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredInfo != null) {
                    creditBalance = expiredInfo.getCreditPoint();
                    if (creditBalance < 0.0) {
                        creditBalance = 0;
                    }

                    HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    if (hdWalletInfo != null) {
                        walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {

            }
        });
    }

    /**
     * The central validation step, run after every text change, picker result, receiver change and
     * unit toggle. It parses both amounts, updates the converted amount line, then sets uiState to
     * 2 (save enabled) or 1 (disabled). It always posts message 1, so updateUI runs later on the
     * handler, not inside this call.
     */
    private void checkInputData() {
        String transferAmountText = pointInput1.getText().toString().trim();

        transferAmount = 0.0;
        if (!TextUtils.isEmpty(transferAmountText)) {
            try {
                // Commas are stripped before parsing, so "1,250.50" gives 1250.5. Text that is not
                // a number, such as a ticket label, fails to parse and leaves the amount at 0.
                transferAmount = Double.parseDouble(transferAmountText.replace(",", ""));
            } catch (Exception e) {
                AppLogger.logError(TAG, "checkInputData exception: " + e);
            }
        }

        // In fiat mode the typed value is turned back into coin units. For example, 300 at a rate
        // of 30 per USDT gives 10.
        if (showFiat) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            transferAmount = transferAmount / hdWalletInfo.getExchangeRate("USDT");
            amountTextView.setText(getString(R.string.label_text_currency_usdt_with_amount,
                    WalletUtils.formatUsdtAmount("USDT", transferAmount)));
        } else {
            setAmountText(amountTextView, transferAmount);
        }

        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            int v2Fee = 0;
            if (hdWalletInfo != null) {
                v2Fee = hdWalletInfo.getOwnerTransactionFee();
            }

            double actualArrivalAmount = 0;
            double receiverAmount = transferAmount;
            double fee = v2Fee;

            // Arrival amount equals amount minus fee, floored to 0 and then truncated to an int
            // for display. With 100 and a fee of 3 it shows 97; with 2 and a fee of 3 it shows 0.
            if (receiverAmount - fee > 0) {
                actualArrivalAmount = receiverAmount - fee;
            }

            amountTextView.setText(getString(R.string.label_text_actual_arrival_amount, WalletUtils.addThousandsSeparators(String.valueOf((int) actualArrivalAmount))));
            amountTextView.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        // nftNameInput is shared by both sides and holds the label from whichever ticket picker
        // ran last. The ticket rules below only need it to be non-empty.
        String nft1Name = nftNameInput.getText().toString().trim();

        // Save can only be enabled when a receiver is set, so the save handlers can read
        // receiverContact without a null check.
        if (receiverContact != null) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            int usdtFee = 0;
            int xPointFee = 0;
            if (hdWalletInfo != null) {
                usdtFee = hdWalletInfo.getOwnerTransactionFee();
                // The X Point fee applies only when side B is X Point; otherwise xPointFee stays 0
                // in the last rule.
                if (isXPointB) {
                    xPointFee = hdWalletInfo.getOwnerTransactionFee("X Point");
                }
            }

            String pointAmountText = pointInput.getText().toString().trim();

            pointAmount = 0.0;
            if (!TextUtils.isEmpty(pointAmountText)) {
                try {
                    pointAmount = Double.parseDouble(pointAmountText.replace(",", ""));
                } catch (Exception e) {
                    AppLogger.logError(TAG, "checkInputData exception: " + e);
                }
            }

            // Ticket on side A: pointInput holds a label that parses to 0, so only the side B
            // amount is checked, and it must be above 0.
            if (isTicketA && !TextUtils.isEmpty(nft1Name)) {
                if (transferAmount > 0) {
                    uiState = 2;
                } else {
                    uiState = 1;
                }
            } else if (isTicketB && !TextUtils.isEmpty(nft1Name)) {
                if (pointAmount > 0 && pointAmount <= creditBalance - usdtFee) {
                    uiState = 2;
                } else {
                    uiState = 1;
                }
            } else if (pointAmount <= creditBalance - usdtFee && transferAmount > xPointFee) {
                uiState = 2;
            } else {
                uiState = 1;
            }
        } else {
            uiState = 1;
        }

        handler.sendEmptyMessage(1);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * All four inputs share this watcher, and calls to setText from code fire it too. That is why
     * picker results and type switches re-validate even without typing.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkInputData();
    }

    /**
     * The button is shown when the receiver came from the picker, so it can be picked again. It is
     * hidden for a receiver passed in at launch. checkInputData runs because having a receiver is
     * a condition for enabling save.
     */
    private void setReceiverName(boolean withSelectButton) {
        AppLogger.logDebug(TAG, "setReceivedName()");
        AppLogger.logDebugIfEnabled(TAG, "setReceivedName: mReceiverContact = " + new Gson().toJson(receiverContact));
        if (receiverContact == null) {
            AppLogger.logError(TAG, "setReceivedName: mReceiverContact is null");
            return;
        }
        nameInput.setText(receiverContact.getUsername());
        nameInputLayout.setVisibility(View.VISIBLE);
        if (withSelectButton) {
            selectContactButton.setVisibility(View.VISIBLE);
        } else {
            selectContactButton.setVisibility(View.INVISIBLE);
        }
        checkInputData();
    }

    /**
     * Writes the side A ticket label into nftNameInput and pointInput and greys the field to mark
     * a ticket. For X3-tagged content the label is replaced with an "X3 Service" prefix. The 1011
     * result handler may overwrite pointInput with the store name afterwards.
     */
    private void setTokenANftName(String nftName, R2BoxContent r2BoxContent) {
        AppLogger.logDebug(TAG, "setTokenANFTName()");
        if (nftNameInput != null){
            nftNameInput.setText(nftName);
        }

        if (pointInput != null) {
            pointInput.setText(getString(R.string.label_text_r2_swap_selected_ticket) + " " + nftName);
            if (r2BoxContent != null && r2BoxContent.tag_x3) {
                pointInput.setText("X3 Service" + " " + nftName);
            }
        }
        pointInput.setBackground(getDrawable(R.drawable.square_grey_sharp));
        checkInputData();
    }

    /**
     * Side B counterpart of setTokenANftName, writing into pointInput1.
     */
    private void setTokenBNftName(String nftName, R2BoxContent r2BoxContent) {
        AppLogger.logDebug(TAG, "setTokenBNFTName()");
        if (nftNameInput != null){
            nftNameInput.setText(nftName);
        }

        if (pointInput1 != null) {
            pointInput1.setText(getString(R.string.label_text_r2_swap_selected_ticket) + " " + nftName);
            if (r2BoxContent != null && r2BoxContent.tag_x3) {
                pointInput1.setText("X3 Service" + " " + nftName);
            }
        }
        pointInput1.setBackground(getDrawable(R.drawable.square_grey_sharp));
        checkInputData();
    }

    /**
     * Builds the QR bitmap from qrCode, scales it to a 125 dp square without filtering and shows
     * it. If no bitmap is produced, the image is hidden. qrCode is cleared afterwards, so each
     * stored code is drawn once.
     */
    private void showCreditQrCode() {
        AppLogger.logDebug(TAG, "showCreditQRCode()");
        if (qrCode == null) {
            AppLogger.logError(TAG, "createQRCode is null");
            return;
        }

        Bitmap qrCodeBitmap = AccountQrCodeManager.getInstance(this).getCreditQrCode(qrCode);
        int size = WalletUtils.dpToPx(125, getApplicationContext());
        if (qrCodeBitmap != null) {
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(qrCodeBitmap, size, size, false);
            qrCodeImage.setImageBitmap(resizedBitmap);
            qrCodeImage.setVisibility(View.VISIBLE);
        } else {
            qrCodeImage.setVisibility(View.GONE);
        }
        qrCode = null;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {

            // The B field opens the ticket picker with the token B mode extra only while side B is
            // a ticket. The result returns as request 1012.
            case R.id.point1:
                if (isTicketB) {
                    intent = new Intent(this, D2BoxTicketsActivity.class);
                    intent.putExtra("D2BoxTicketsActivity.Mode.R2_SWAP", true);
                    intent.putExtra("D2BoxTicketsActivity.Mode.R2_SWAP.TOKEN_B", true);
                    startActivityForResult(intent, 1012);
                }
                break;

            case R.id.back:
            case R.id.cancel_button:
            case R.id.bottom_cancel_button:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;

            // Submit path. When the wallet owner is the sign-up contact and side A is X Point with
            // a stored tree node, a preview screen opens first and the transfer continues from
            // result 1039. Other sign-up-owner cases transfer at once. A different owner opens the
            // approve screen (result 1030), unless the account is view-only.
            case R.id.save_button:
                AppLogger.logDebug(TAG, "onClick(): save button");
                if (!WalletUtils.isNetworkAvailable(this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    break;
                }
                if (WalletUtils.isSignUpContactEmail(SharedPrefManager.getInstance().getMelreZaOwner())) {
                    if (isXPointA) {
                        Gson gson = new Gson();
                        V2TreeNodeItem item = gson.fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                        if (item != null) {
                            intent = new Intent(this, V2TransactionPreview.class);
                            intent.putExtra("extra_v2_tree_item", gson.toJson(item));
                            intent.putExtra("extra_received_account", receiverContact.getEmail());
                            intent.putExtra("extra_v2_credit", pointAmount);
                            intent.putExtra("auto_delete_msg", autoDeleteMsg);
                            intent.putExtra("sent_for_r9_support", sentForR9Support);
                            intent.putExtra("extra_r2_swap_v2", true);
                            startActivityForResult(intent, 1039);
                            // This break leaves the switch, so transferNftV2 is called only after
                            // the preview returns result 1039.
                            break;
                        }
                    }
                    transferNftV2();
                } else {
                    if (!WalletUtils.isViewOnlyOwner()) {
                        intent = new Intent(this, MelreZaApproveActivity.class);
                        intent.putExtra("MelreZaApproveActivity.RequestCode.Activity", 1030);
                        intent.putExtra("MelreZaApproveActivity.WithDraw.Amounts", String.valueOf(transferAmount));
                        intent.putExtra("MelreZaApproveActivity.Coin.Name", "USDT");
                        startActivityForResult(intent, 1030);
                    }
                }
                break;

            case R.id.select_contact:
                intent = new Intent(this, ContactPickerActivity.class);
                intent.putExtra("contact_picker_type", "transfer_credit");
                startActivityForResult(intent, 1002);
                break;

            // The balance screen opens only when both a V2 and a D2 address exist.
            case R.id.d2_wallet_select_arrow:
                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (hdWalletInfo != null && hdWalletInfo.hasV2Address() && hdWalletInfo.hasD2Address()) {
                    startActivity(new Intent(this, V2WalletBalanceActivity.class));
                }
                // falls through to the token A ticket picker

            case R.id.point:
                if (isTicketA) {
                    intent = new Intent(this, D2BoxTicketsActivity.class);
                    intent.putExtra("D2BoxTicketsActivity.Mode.R2_SWAP", true);
                    startActivityForResult(intent, 1011);
                }
                break;
            // Opens the side B type picker and passes the current side B type. Only one side B
            // flag is set at a time, so at most one Type extra is written. The choice returns as
            // request 1038.
            case R.id.nft_select_contact2:
                intent = new Intent(this, R2SwapTokenSelectActivity.class);
                intent.putExtra("R2SwapTokenSelectActivity.TokenA", false);
                intent.putExtra("R2SwapTokenSelectActivity.TokenB", true);

                if (isXPointB) {
                    intent.putExtra("R2SwapTokenSelectActivity.Type", "X Point");
                }

                if (isUsdtA) {
                    intent.putExtra("R2SwapTokenSelectActivity.Type", "USDT");
                }

                if (isTicketB) {
                    intent.putExtra("R2SwapTokenSelectActivity.Type", "Ticket");
                }

                startActivityForResult(intent, 1038);
                break;

            // Side A counterpart, passing the current side A type from isXPointA, isUsdtB or
            // isTicketA. The result returns as request 1037.
            case R.id.nft_select_contact:
                intent = new Intent(this, R2SwapTokenSelectActivity.class);
                intent.putExtra("R2SwapTokenSelectActivity.TokenA", true);
                intent.putExtra("R2SwapTokenSelectActivity.TokenB", false);

                if (isXPointA) {
                    intent.putExtra("R2SwapTokenSelectActivity.Type", "X Point");
                }

                if (isUsdtB) {
                    intent.putExtra("R2SwapTokenSelectActivity.Type", "USDT");
                }

                if (isTicketA) {
                    intent.putExtra("R2SwapTokenSelectActivity.Type", "Ticket");
                }

                startActivityForResult(intent, 1037);
                break;

            // Switches the amount between coin and fiat display. It rewrites the pointInput text
            // and hint for the new unit, then re-runs checkInputData so the amounts and save state
            // match the new unit.
            case R.id.copy_add:
                String currency = SharedPrefManager.getInstance().getCurrency();
                HDWalletInfo hdWalletInfo1 = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (showFiat) {
                    showFiat = false;
                    pointInput.setHint(WalletUtils.getDefaultCoinHint());
                    if (!TextUtils.isEmpty(pointInput.getText().toString())) {
                        pointInput.setText(WalletUtils.formatUsdtAmount("USDT", transferAmount));
                    }
                    setAmountText(amountTextView, transferAmount);
                } else {
                    showFiat = true;
                    pointInput.setHint(WalletUtils.getCurrencyDisplayNameByRate(currency));
                    if (!TextUtils.isEmpty(pointInput.getText().toString())) {
                        double value = hdWalletInfo1.getExchangeRateCoinValue("USDT", transferAmount);
                        pointInput.setText(WalletUtils.formatUsdtAmount("USDT", value));
                    }

                    amountTextView.setText(WalletUtils.formatUsdtAmount("USDT", transferAmount));
                }
                checkInputData();
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            // Looks up the picked contact in the switchboard map by SIP account and shows the full
            // button panel. If pointInput is empty, focus moves there so the user can type the
            // amount next.
            case 1002: // contact picker
                if ((resultCode == RESULT_OK) && (intent != null)) {
                    AppLogger.logInfo(TAG, "onActivityResult: contact picked");
                    pointInputLayout.setErrorEnabled(false);
                    qrCodeImage.setVisibility(View.GONE);
                    buttonPanel.setVisibility(View.VISIBLE);
                    bottomCancelButton.setVisibility(View.GONE);
                    String selectedSipAccount = intent.getStringExtra("selected_sip_account");
                    receiverContact = SwitchboardManager.getInstance(this).getContactBySipAccountFromMap(selectedSipAccount);

                    if (!TextUtils.isEmpty(pointInput.getText().toString().trim())) {
                        pointInput.clearFocus();
                    } else {
                        pointInput.requestFocus();
                    }

                    setReceiverName(true);
                }
                break;
            // Side A ticket result. Position 0 is a premium ticket (type "premium_ticket", later
            // sub type "month"). Position 1 is a promotion ticket ("promotion_ticket", later
            // "week"). Any other position uses the content's own type and sub_type. With a
            // non-empty rr2_uid, the field shows the store name before the label.
            case 1011: // token A ticket picked
                if (resultCode == RESULT_OK && intent != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: nft picked");
                    String jsonRR2BoxContent = intent.getStringExtra("KEY_SELECTED_NFT_R2BOX_CONTENT");
                    Gson gson = new Gson();
                    R2BoxContent r2BoxContent = gson.fromJson(jsonRR2BoxContent, R2BoxContent.class);

                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: nft A r2BoxContent = " + gson.toJson(r2BoxContent));
                    int nftPosition = intent.getIntExtra("KEY_SELECTED_NFT_R2BOX_POSITION", 0);
                    int counts = intent.getIntExtra("KEY_SELECTED_NFT_R2BOX_COUNTS", 0);

                    if (r2BoxContent != null) {
                        if (nftPosition == 0) {
                            setTokenANftName(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, counts), r2BoxContent);
                            tokenAPremiumType = "premium_ticket";

                            if (!TextUtils.isEmpty(r2BoxContent.rr2_uid)) {
                                if (tokenAButton != null) {
                                    pointInput.setText(r2BoxContent.rr2_store_name + " " + getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, counts));
                                }
                            }
                        } else if (nftPosition == 1) {
                            setTokenANftName(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, counts), r2BoxContent);
                            tokenAPremiumType = "promotion_ticket";

                            if (!TextUtils.isEmpty(r2BoxContent.rr2_uid)) {
                                if (tokenAButton != null) {
                                    pointInput.setText(r2BoxContent.rr2_store_name + " " + getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, counts));
                                }
                            }
                        } else {
                            // This label uses the content's own count, which is read before the
                            // count from the extra replaces it below.
                            setTokenANftName(r2BoxContent.counts + " " + r2BoxContent.type, r2BoxContent);
                            tokenAPremiumType = r2BoxContent.type;
                            tokenASubType = r2BoxContent.sub_type;

                            if (!TextUtils.isEmpty(r2BoxContent.rr2_uid)) {
                                if (tokenAButton != null) {
                                    pointInput.setText(r2BoxContent.rr2_store_name + " " + r2BoxContent.counts + " " + r2BoxContent.type);
                                }
                            }
                        }
                        // The count from the extra replaces the content's count before storing, so
                        // transferNftV2 sends the count chosen in the picker. For example, counts
                        // 3 at position 0 sends 3 premium tickets.
                        r2BoxContent.counts = counts;
                        tokenAContent = r2BoxContent;
                        tokenAContentList.set(0, r2BoxContent);
                    }
                }
                break;
            // Side B ticket result, following the same rules as 1011 but writing into pointInput1,
            // tokenBContent and tokenBContentList.
            case 1012: // token B ticket picked
                if (resultCode == RESULT_OK && intent != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: nft picked");
                    String jsonRR2BoxContent = intent.getStringExtra("KEY_SELECTED_NFT_R2BOX_CONTENT");
                    Gson gson = new Gson();
                    R2BoxContent r2BoxContent = gson.fromJson(jsonRR2BoxContent, R2BoxContent.class);

                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: nft B r2BoxContent = " + gson.toJson(r2BoxContent));
                    int nftPosition = intent.getIntExtra("KEY_SELECTED_NFT_R2BOX_POSITION", 0);
                    int counts = intent.getIntExtra("KEY_SELECTED_NFT_R2BOX_COUNTS", 0);

                    if (r2BoxContent != null) {
                        if (nftPosition == 0) {
                            setTokenBNftName(getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, counts), r2BoxContent);
                            tokenBPremiumType = "premium_ticket";

                            if (!TextUtils.isEmpty(r2BoxContent.rr2_uid)) {
                                if (tokenBButton != null) {
                                    pointInput1.setText(r2BoxContent.rr2_store_name + " " + getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, counts));
                                }
                            }
                        } else if (nftPosition == 1) {
                            setTokenBNftName(getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, counts), r2BoxContent);
                            tokenBPremiumType = "promotion_ticket";

                            if (!TextUtils.isEmpty(r2BoxContent.rr2_uid)) {
                                if (tokenBButton != null) {
                                    pointInput1.setText(r2BoxContent.rr2_store_name + " " + getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, counts));
                                }
                            }
                        } else {
                            setTokenBNftName(r2BoxContent.counts + " " + r2BoxContent.type, r2BoxContent);
                            tokenBPremiumType = r2BoxContent.type;
                            tokenBSubType = r2BoxContent.sub_type;

                            if (!TextUtils.isEmpty(r2BoxContent.rr2_uid)) {
                                if (tokenBButton != null) {
                                    pointInput1.setText(r2BoxContent.rr2_store_name + " " + r2BoxContent.counts + " " + r2BoxContent.type);
                                }
                            }
                        }
                        r2BoxContent.counts = counts;
                        tokenBContent = r2BoxContent;
                        tokenBContentList.set(0, r2BoxContent);
                    }
                }
                break;

            // Side A type result. Both fields are reset to a white background first, and the
            // chosen case then re-marks the fields that hold a ticket.
            case 1037: // token A type selected
                if (resultCode == RESULT_OK && intent != null) {
                    String chooseName = intent.getStringExtra("key_coin_swap");
                    pointInput.setBackground(getDrawable(R.drawable.square_white_sharp));
                    pointInput1.setBackground(getDrawable(R.drawable.square_white_sharp));

                    switch (chooseName) {
                        // Only one side may be a ticket. If side B was a ticket, it takes over
                        // side A's coin: USDT A becomes isUsdtA and X Point A becomes isXPointB.
                        // The wallet mode preferences are then written to match side B's coin.
                        case "Ticket":
                            if (isTicketB) {
                                if (isUsdtB) {
                                    isUsdtA = true;
                                }

                                if (isXPointA) {
                                    isXPointB = true;
                                }

                                isTicketB = false;
                            }
                            isTicketA = true;
                            isXPointA = false;
                            isUsdtB = false;

                            tokenAButton.setText(getString(R.string.label_text_r2_swap_ticket));
                            tokenAButton.setBackground(getDrawable(R.drawable.square_yellow_small));
                            pointInput.setText("");
                            pointInput.setHint(getString(R.string.label_text_r2_swap_select_ticket));
                            pointInput1.setText("");

                            if (isUsdtA) {
                                SharedPrefManager.getInstance().setV2WalletNotD2(false);
                                SharedPrefManager.getInstance().setV2WalletSelected(false);

                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                                tokenBButton.setText(getString(R.string.button_d2_wallet));
                                tokenBButton.setBackground(getDrawable(R.drawable.square_tether_small));
                                pointInput1.setHint(getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name));
                            }

                            if (isXPointB) {
                                SharedPrefManager.getInstance().setV2WalletNotD2(true);
                                SharedPrefManager.getInstance().setV2WalletSelected(true);

                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                                tokenBButton.setText(getString(R.string.button_v2_wallet));
                                tokenBButton.setBackground(getDrawable(R.drawable.square_v2_green_small));
                                pointInput1.setHint(getString(R.string.xcoin_name));
                            }

                            // Side A now opens the ticket picker on tap, and side B becomes a
                            // typed amount.
                            pointInput.setFocusableInTouchMode(false);
                            pointInput.setClickable(true);
                            pointInput1.setFocusableInTouchMode(true);
                            pointInput1.setClickable(true);
                            break;
                        // Switches side A to X Point and sets V2 wallet mode. If side B was X
                        // Point, it moves to the coin or ticket side A had before, so the two
                        // sides never match.
                        case "X Point":
                            SharedPrefManager.getInstance().setV2WalletNotD2(true);
                            SharedPrefManager.getInstance().setV2WalletSelected(true);

                            if (isTicketA && isXPointB) {
                                isTicketA = false;
                                isTicketB = true;

                                tokenBButton.setText(getString(R.string.label_text_r2_swap_ticket));
                                tokenBButton.setBackground(getDrawable(R.drawable.square_yellow_small));
                                pointInput1.setText("");
                                pointInput1.setHint(getString(R.string.label_text_r2_swap_select_ticket));
                                pointInput1.setFocusableInTouchMode(false);
                                pointInput1.setClickable(true);
                            }

                            if (isUsdtB && isXPointB) {
                                isTicketB = false;
                                isXPointB = false;
                                isUsdtA = true;

                                tokenBButton.setText(getString(R.string.button_d2_wallet));
                                tokenBButton.setBackground(getDrawable(R.drawable.square_tether_small));
                                pointInput1.setText("");
                                pointInput1.setHint(getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name));
                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                                pointInput1.setFocusableInTouchMode(true);
                                pointInput1.setClickable(true);
                            }

                            isTicketA = false;
                            isXPointA = true;
                            isUsdtB = false;

                            tokenAButton.setText(getString(R.string.button_v2_wallet));
                            tokenAButton.setBackground(getDrawable(R.drawable.square_v2_green_small));
                            pointInput.setText("");
                            pointInput.setHint(WalletUtils.getDefaultCoinHint());
                            selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                            pointInput.setFocusableInTouchMode(true);
                            pointInput.setClickable(true);

                            // A ticket already chosen on side B keeps its grey marker after the
                            // reset above.
                            if (isTicketB && !TextUtils.isEmpty(pointInput1.getText().toString().trim())) {
                                pointInput1.setBackground(getDrawable(R.drawable.square_grey_sharp));
                            }
                            break;
                        // Switches side A to USDT and sets D2 wallet mode. If side B was USDT, it
                        // becomes a ticket when side A was a ticket, or X Point when side A was X
                        // Point.
                        case "USDT-trc20":
                            SharedPrefManager.getInstance().setV2WalletNotD2(false);
                            SharedPrefManager.getInstance().setV2WalletSelected(false);

                            if (isTicketA && isUsdtA) {
                                isTicketA = false;
                                isTicketB = true;

                                tokenBButton.setText(getString(R.string.label_text_r2_swap_ticket));
                                tokenBButton.setBackground(getDrawable(R.drawable.square_yellow_small));
                                pointInput1.setText("");
                                pointInput1.setHint(getString(R.string.label_text_r2_swap_select_ticket));
                                pointInput1.setFocusableInTouchMode(false);
                                pointInput1.setClickable(true);
                            }

                            if (isXPointA && isUsdtA) {
                                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                                // Side B moves to X Point only if a V2 address exists or no wallet
                                // info is stored. Otherwise the handler returns before switching
                                // side A, after the wallet mode preferences above have been
                                // written.
                                if (hdWalletInfo == null || hdWalletInfo.hasV2Address()) {
                                    isTicketB = false;
                                    isXPointB = true;
                                    isUsdtA = false;

                                    tokenBButton.setText(getString(R.string.button_v2_wallet));
                                    tokenBButton.setBackground(getDrawable(R.drawable.square_v2_green_small));
                                    pointInput1.setText("");
                                    pointInput1.setHint(getString(R.string.xcoin_name));
                                    selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                                    pointInput1.setFocusableInTouchMode(true);
                                    pointInput1.setClickable(true);
                                } else {
                                    return;
                                }
                            }

                            isTicketA = false;
                            isXPointA = false;
                            isUsdtB = true;

                            tokenAButton.setText(getString(R.string.button_d2_wallet));
                            tokenAButton.setBackground(getDrawable(R.drawable.square_tether_small));
                            pointInput.setText("");
                            pointInput.setHint(WalletUtils.getDefaultCoinHint());
                            selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                            pointInput.setFocusableInTouchMode(true);
                            pointInput.setClickable(true);

                            if (isTicketB && !TextUtils.isEmpty(pointInput1.getText().toString().trim())) {
                                pointInput1.setBackground(getDrawable(R.drawable.square_grey_sharp));
                            }
                            break;
                    }
                }
                break;
            // The preview screen confirmed, so the swap request is sent now.
            case 1039: // X Point transaction preview confirmed
                AppLogger.logInfo(TAG, "onActivityResult: REQUEST_CODE_R2_SWAP_TOKEN_X_POINT");
                if (resultCode == RESULT_OK && intent != null) {
                    int fee = intent.getIntExtra("KEY_R2_SWAP_V2_FEE", 0);
                    transferNftV2();
                }
                break;
            // Side B type result. Each case stops early if side A already holds the same type, so
            // the two sides never match.
            case 1038: // token B type selected
                if (resultCode == RESULT_OK && intent != null) {
                    String chooseName = intent.getStringExtra("key_coin_swap");

                    switch (chooseName) {
                        // Side B becomes a ticket, so both fields are cleared. Side A keeps its
                        // coin, and the wallet mode preferences and side A button are set again to
                        // match it.
                        case "Ticket":
                            if (isTicketA) {
                                break;
                            }

                            isTicketB = true;
                            isXPointB = false;
                            isUsdtA = false;
                            tokenBButton.setText(getString(R.string.label_text_r2_swap_ticket));
                            tokenBButton.setBackground(getDrawable(R.drawable.square_yellow_small));
                            pointInput.setText("");
                            pointInput1.setText("");
                            pointInput1.setHint(getString(R.string.label_text_r2_swap_select_ticket));

                            if (isUsdtB) {
                                SharedPrefManager.getInstance().setV2WalletNotD2(false);
                                SharedPrefManager.getInstance().setV2WalletSelected(false);

                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));

                                tokenAButton.setText(getString(R.string.button_d2_wallet));
                                tokenAButton.setBackground(getDrawable(R.drawable.square_tether_small));
                                pointInput.setHint(getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name));
                            }

                            if (isXPointA) {
                                SharedPrefManager.getInstance().setV2WalletNotD2(true);
                                SharedPrefManager.getInstance().setV2WalletSelected(true);

                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));
                                tokenAButton.setText(getString(R.string.button_v2_wallet));
                                tokenAButton.setBackground(getDrawable(R.drawable.square_v2_green_small));
                                pointInput.setHint(getString(R.string.xcoin_name));
                            }

                            pointInput.setFocusableInTouchMode(false);
                            pointInput.setClickable(true);
                            pointInput1.setFocusableInTouchMode(true);
                            pointInput1.setClickable(true);
                            break;
                        // Side B becomes X Point with a typed amount. If side A is a ticket that
                        // is already filled, it stays grey.
                        case "X Point":
                            if (isXPointA) {
                                break;
                            }

                            isTicketB = false;
                            isXPointB = true;
                            isUsdtA = false;
                            tokenBButton.setText(getString(R.string.button_v2_wallet));
                            tokenBButton.setBackground(getDrawable(R.drawable.square_v2_green_small));
                            pointInput1.setText("");
                            pointInput1.setHint(getString(R.string.xcoin_name));
                            pointInput1.setFocusableInTouchMode(true);
                            pointInput1.setClickable(true);

                            if (isTicketA) {
                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));
                                if (!TextUtils.isEmpty(pointInput.getText().toString().trim())) {
                                    pointInput.setBackground(getDrawable(R.drawable.square_grey_sharp));
                                }
                            }
                            break;
                        // isUsdtB marks side A as USDT, so the picker cannot give both sides USDT.
                        case "USDT-trc20":
                            if (isUsdtB) {
                                break;
                            }
                            isTicketB = false;
                            isXPointB = false;
                            isUsdtA = true;
                            tokenBButton.setText(getString(R.string.button_d2_wallet));
                            tokenBButton.setBackground(getDrawable(R.drawable.square_tether_small));
                            pointInput1.setText("");
                            pointInput1.setHint(getString(R.string.list_item_text_d2_wallet_add_coin_usdt_name));
                            pointInput1.setFocusableInTouchMode(true);
                            pointInput1.setClickable(true);

                            if (isTicketA) {
                                selectContactButton.setBackground(getDrawable(R.drawable.button_casper_light_blue));
                                if (!TextUtils.isEmpty(pointInput.getText().toString().trim())) {
                                    pointInput.setBackground(getDrawable(R.drawable.square_grey_sharp));
                                }
                            }
                            break;
                    }
                }
                break;

            // The approve screen's result only has its notes logged here.
            case 1030:
                if (resultCode == RESULT_OK && intent != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: REQUEST_GENERATE_QRCODE");
                    String notes = intent.getStringExtra("notes_value");
                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: notes: " + new Gson().toJson(notes));
                }
                break;

            default:
                // Request codes not handled above go to BasePinCodeActivity.
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    /**
     * Looks up the receiver by email in the switchboard map and serializes the swap item to JSON.
     * The JSON is encrypted for two readers, the sign-up contact and the receiver. uidList and
     * keyList are filled in the same order, so each uid pairs with the public key at the same
     * index. Only the success callback continues, to addTransferLog. A missing contact or an
     * encryption failure is only logged.
     */
    private void encryptTransferItem(R2SwapNFTTransferItem item, String uidEmail) {
        AppLogger.logDebug(TAG, "encryptTransferR2SwapNFTItemAndAddLog()");

        ContactShortcut receiverContact = SwitchboardManager.getInstance().getContactByMailFromMap(uidEmail);
        if (receiverContact == null) {
            AppLogger.logError(TAG, "receive text: senderContact is null");
            return;
        }
        final ContactShortcut finalReceiverContact = receiverContact;
        final List<String> uidList = new ArrayList<>();
        final List<byte[]> keyList = new ArrayList<>();

        String encryptText;
        Gson gson = new Gson();
        encryptText = gson.toJson(item);
        ContactShortcut senderContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (senderContact != null) {
            uidList.add(senderContact.getUid());
            // Public keys are stored as hex strings and converted to raw bytes for the crypto
            // call.
            byte[] sig = DataUtil.hexStringToBytes(senderContact.getPublicKey());
            keyList.add(sig);

            uidList.add(finalReceiverContact.getUid());
            sig = DataUtil.hexStringToBytes(finalReceiverContact.getPublicKey());
            keyList.add(sig);

            FileCryptoManager.getInstance().encryptTextWithKeys(encryptText, uidList, keyList, new EncryptCallback3() {
                @Override
                public void onFailed(int errorCode, String reason) {
                    AppLogger.logWarn(TAG, "onFailed: error = " + errorCode + ", reason = " + reason);
                }

                @Override
                public void onTextEncrypted(String cipherText, String ephemeralPublicKey, String contentIv, String encryptedKey) {
                    addTransferLog(senderContact, finalReceiverContact, cipherText, item);
                }
            });
        } else {
            AppLogger.logWarn(TAG, "NPE handle");
        }
    }

    /**
     * Sends the swap request. It needs the sign-up contact, a receiver and stored wallet info, and
     * it returns without changes if any is missing or a request is already in flight. It builds
     * two SwapV2Detail objects: a, which carries what the sender gives along with the wallet token
     * and id, and b, which carries what the receiver gives with the receiver's email and uid. Each
     * object is filled from whichever side flag is set.
     */
    private void transferNftV2() {
        AppLogger.logDebug(TAG, "transferR2SwapNFTV2()");

        ContactShortcut senderContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (senderContact == null) {
            AppLogger.logError(TAG, "receive text: selfContact is null");
            return;
        }

        if (receiverContact == null) {
            AppLogger.logError(TAG, "transferR2SwapNFTV2: mReceiverContact should not be null");
            return;
        }

        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo == null) {
            AppLogger.logError(TAG, "transferR2SwapNFTV2: HDWalletInfo should not be null");
            return;
        }

        // canTransfer is checked and cleared on the main thread before the async call, so a second
        // tap or the preview result can't start a second request.
        if (!canTransfer) {
            return;
        }
        canTransfer = false;

        // State 4 locks the inputs and shows the spinner until the request finishes.
        uiState = 4;
        handler.sendEmptyMessage(1);

        String address = hdWalletInfo.getOwner_USDT_Trc20_Address();
        boolean hasObtainV2Address = hdWalletInfo.hasV2Address();

        SwapV2Detail a = new SwapV2Detail();
        SwapV2Detail b = new SwapV2Detail();

        String subTypeA = "";
        String subTypeB = "";
        // Maps ticket kinds to sub types: "premium_ticket" to "month" and "promotion_ticket" to
        // "week". Any other type sends an empty sub type.
        if ("premium_ticket".equalsIgnoreCase(tokenAPremiumType)) {
            subTypeA = "month";
        }
        if ("promotion_ticket".equalsIgnoreCase(tokenAPremiumType)) {
            subTypeA = "week";
        }
        if ("premium_ticket".equalsIgnoreCase(tokenBPremiumType)) {
            subTypeB = "month";
        }
        if ("promotion_ticket".equalsIgnoreCase(tokenBPremiumType)) {
            subTypeB = "week";
        }

        // X Point amounts are sent with the fee from WalletUtils.calculateTransactionFee added,
        // then floored to cents.
        if (isXPointA) {
            a.httpHdwalletToken = SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken();
            a.blockchain = "X Point";
            a.layer2 = "X Point";
            a.walletId = hdWalletInfo.getOwner_USDT_Trc20_WalletId();
            a.tokenAddress = address;
            a.email = senderContact.getEmail();
            double amount = pointAmount; //add fee
            double fee = WalletUtils.calculateTransactionFee(amount);
            amount += fee;
            a.swapPrice = WalletUtils.buildBalanceCounts("X Point", WalletUtils.floorToCents(amount));
        }
        // USDT side A is sent with no fee added. Blockchain and layer2 are TRX and USDT-trc20, or
        // "TT" for both when the R2 wallet mode preference is set.
        if (isUsdtB) {
            a.httpHdwalletToken = SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken();
            a.blockchain = "TRX";
            if (SharedPrefManager.getInstance().isR2WalletNotD2()) {
                a.blockchain = "TT";
            }

            a.layer2 = "USDT-trc20";
            if (SharedPrefManager.getInstance().isR2WalletNotD2()) {
                a.layer2 = "TT";
            }
            a.walletId = hdWalletInfo.getOwner_USDT_Trc20_WalletId();
            a.tokenAddress = address;
            a.email = senderContact.getEmail();
            a.swapPrice = WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(pointAmount));
        }
        // The ticket count and the X3 tag come from the list element, while the uid and store name
        // come from tokenAContent. tag_x3 is sent as the string "true" or "false".
        if (isTicketA) {
            a.httpHdwalletToken = SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken();
            a.r2premiumCategory = "R2 Premium";
            a.r2premiumType = tokenAPremiumType;
            a.r2premiumSubType = subTypeA;
            a.counts = tokenAContentList.get(0).counts;
            a.rr2Uid = tokenAContent.rr2_uid;
            a.name = tokenAContent.rr2_store_name;
            a.tokenAddress = address;
            a.email = senderContact.getEmail();
            a.tag_x3 = String.valueOf(tokenAContentList.get(0).tag_x3);
        }

        // Side B's X Point amount gets the same fee-inclusive rounding as side A's.
        if (isXPointB) {
            b.blockchain = "X Point";
            b.layer2 = "X Point";
            b.email = receiverContact.getEmail();
            b.uid = receiverContact.getUid();
            double amount = transferAmount; //add fee
            double fee = WalletUtils.calculateTransactionFee(amount);
            amount += fee;
            b.swapPrice = WalletUtils.buildBalanceCounts("X Point", WalletUtils.floorToCents(amount));
        }
        if (isUsdtA) {
            b.blockchain = "TRX";
            b.layer2 = "USDT-trc20";
            b.email = receiverContact.getEmail();
            b.uid = receiverContact.getUid();
            b.swapPrice = WalletUtils.buildBalanceCounts("USDT", WalletUtils.floorToCents(transferAmount));
        }
        if (isTicketB) {
            b.r2premiumCategory = "R2 Premium";
            b.r2premiumType = tokenBPremiumType;
            b.r2premiumSubType = subTypeB;
            b.counts = tokenBContentList.get(0).counts;
            b.rr2Uid = tokenBContent.rr2_uid;
            b.name = tokenBContent.rr2_store_name;
            b.email = receiverContact.getEmail();
            b.uid = receiverContact.getUid();
            b.tag_x3 = String.valueOf(tokenBContentList.get(0).tag_x3);
        }

        // Copies are needed because subTypeA and subTypeB are reassigned above, and Java only lets
        // the anonymous callback capture effectively final locals.
        String finalSubTypeA = subTypeA;
        String finalSubTypeB = subTypeB;
        RubyCloudApi.getInstance().transferR2SwapNFTV2(a, b, new DefaultCallback() {
            @Override
            public void onSucceeded(Object object) {
                AppLogger.logDebug(TAG, "transferR2SwapNFTV2: onSucceeded()");
                R2TZSwapStartV2Resp respose = (R2TZSwapStartV2Resp) object;
                AppLogger.logDebugIfEnabled(TAG, "transferR2SwapNFTV2 = " + new Gson().toJson(respose));

                // Submitting is allowed again only after a success. A failure closes the screen
                // instead.
                canTransfer = true;
                transferEnabled = true;
                // Without a transaction id, nothing is logged and no message is posted.
                if (respose != null && !TextUtils.isEmpty(respose.transactionId)) {
                    R2SwapNFTTransferItem transferNFTItem = new R2SwapNFTTransferItem();

                    transferNFTItem.r2PremiumTransferTransactionId = respose.transactionId;
                    transferNFTItem.status = 1;
                    transferNFTItem.r2SwapCounts = respose.totalItems;
                    transferNFTItem.r2PremiumCounts = transferAmount;
                    transferNFTItem.r2PremiumCategory = "R2Swap";

                    // Ticket details in the record come from whichever side is a ticket; only one
                    // side can be.
                    if (isTicketA) {
                        transferNFTItem.r2PremiumType = tokenAPremiumType;
                        transferNFTItem.r2PremiumSubtype = finalSubTypeA;
                        transferNFTItem.rr2_uid = tokenAContent.rr2_uid;
                        transferNFTItem.rr2_store_name = tokenAContent.rr2_store_name;
                    }

                    if (isTicketB) {
                        transferNFTItem.r2PremiumType = tokenBPremiumType;
                        transferNFTItem.r2PremiumSubtype = finalSubTypeB;
                        transferNFTItem.rr2_uid = tokenBContent.rr2_uid;
                        transferNFTItem.rr2_store_name = tokenBContent.rr2_store_name;
                    }

                    transferNFTItem.r2PremiumTransferTransferExpiry = respose.transferExpiry;
                    transferNFTItem.receiverEmail = receiverContact.getEmail();
                    transferNFTItem.coin_name = b.layer2;

                    // The record's prices are rebuilt from the amounts the user entered, without
                    // the fee added for the request, and labelled with each side's layer2.
                    a.swapPrice = WalletUtils.buildBalanceCounts(a.layer2, WalletUtils.floorToCents(pointAmount));
                    transferNFTItem.source = a;

                    b.swapPrice = WalletUtils.buildBalanceCounts(b.layer2, WalletUtils.floorToCents(transferAmount));
                    transferNFTItem.dest = b;
                    encryptTransferItem(transferNFTItem, receiverContact.getEmail());
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "transferR2SwapNFTV2: onFailed()");
                // Shows the failure text, then message 3 closes the screen.
                showMessage("transferR2SwapNFTV2: onFailed", true);
                handler.sendEmptyMessage(3);
            }
        });
    }
    /**
     * Saves the encrypted swap as a send log. Once the log is posted, it sets that log as the
     * contact's latest. It then builds a JSON message with the command name, ciphertext, sender
     * SIP account, the item JSON, message id and transaction data, and starts VoipService
     * explicitly with it to deliver to the receiver. A "premium_d2box" broadcast asks listeners to
     * refresh, and message 2 shows the success dialog.
     */
    private void addTransferLog(final ContactShortcut senderContact,
                                final ContactShortcut receiverContact,
                                final String encryptedText,
                                final R2SwapNFTTransferItem transferNFTItem) {
        AppLogger.logDebug(TAG, "addTransferR2BoxSwapNFTLogAndSendPush()");

        RubyLogManager.getInstance().addSendR2SwapNFTLog(transferNFTItem.coin_name,
                receiverContact.getAutoDeleteMsgEnable(), senderContact, receiverContact, encryptedText,
                transferNFTItem.r2PremiumTransferTransactionId, transferNFTItem.status,
                new OnRubyLogCallback() {
                    @Override
                    public void onPostLog(LogItem logItem) {
                        AppLogger.logDebug(TAG, "send transfer credit: logItem.id = " + logItem.getId());
                        SwitchboardManager.getInstance().setLastLogToContact(logItem);

                        JSONObject textObject = new JSONObject();
                        JsonHelper.putObject(textObject, "cmd", "ext_d2_box_r2_swap_nft_transfer");
                        JsonHelper.putObject(textObject, "text", encryptedText);
                        JsonHelper.putObject(textObject, "from", senderContact.getSipAccount());
                        JsonHelper.putObject(textObject, "inputString", new Gson().toJson(transferNFTItem));
                        JsonHelper.putObject(textObject, "messageId", logItem.getMessageId());
                        JsonHelper.putInt(textObject, "r2PremiumTransferStatus", transferNFTItem.status);
                        JsonHelper.putObject(textObject, "coin_name", transferNFTItem.coin_name);
                        JsonHelper.putObject(textObject, "r2PremiumTransferTransactionId", transferNFTItem.r2PremiumTransferTransactionId);
                        JsonHelper.putBoolean(textObject, "bAutoDeleteLogPolicyEnabled", receiverContact.getAutoDeleteMsgEnable());

                        // Contacts of the R9 support type get an extra flag in the message.
                        if (receiverContact.isTypeR9Support()) {
                            JsonHelper.putBoolean(textObject, "bSentForSupporter", true);
                        }

                        Intent serviceIntent = new Intent("voip_send_r2_box_premium_transfer");
                        serviceIntent.putExtra("account", receiverContact.getSipAccount());
                        serviceIntent.putExtra("send_text", textObject.toString());
                        serviceIntent.putExtra("log_item", logItem.LogItemToJsonString());
                        // setClass makes the intent explicit, so the send action reaches
                        // VoipService in this app.
                        serviceIntent.setClass(getApplicationContext(), VoipService.class);
                        startService(serviceIntent);

                        Intent refreshIntent = new Intent("premium_d2box");
                        sendBroadcast(refreshIntent);
                        handler.sendEmptyMessage(2);
                    }

                    @Override
                    public void onDeleteLog(LogItem logItem) {

                    }

                    @Override
                    public void onLogList(List<LogItem> logItemList) {
                    }

                });
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Masking drops the IME flag bits, so the comparison only looks at the action itself.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                String name = nameInput.getText().toString().trim();
                String amount = pointInput.getText().toString().trim();
                String v2X3Amount = pointInput1.getText().toString().trim();
                AppLogger.logDebugFormatIfEnabled(TAG, "email = %s", name);

                // Next on the name field with both a name and an amount submits through the save
                // button, but only while checkInputData keeps it enabled. Otherwise the keyboard
                // is hidden.
                if (textView == nameInput) {
                    AppLogger.logDebug(TAG, "view is Email Text");
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(amount)) {
                        inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                        return false;
                    }
                    if ((saveButton != null)) {
                        if (saveButton.isEnabled()) {
                            AppLogger.logDebug(TAG, "SaveButton: performClick");
                            saveButton.performClick();
                        } else {
                            AppLogger.logWarn(TAG, "SaveButton is disable ");
                            inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                        }
                    }
                } else if (textView == pointInput) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                } else if (textView == pointInput1) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    inputMethodManager.hideSoftInputFromWindow(pointInput1.getWindowToken(), 0);
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;
        }
        // Returning false lets the system also apply its default handling for the action.
        return false;
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // The single-argument form passes a null account to the two-argument handler.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String account) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        switch (tag) {
            // The success and failure tags both close the dialog and the screen. Other tags go to
            // the base class.
            case "credit_transfer_success_dialog":
                hideDialog();
                finish();
                break;
            case "credit_transfer_fail_dialog":
                hideDialog();
                finish();
                break;
            default:
                super.onClickConfirmButton(tag, account);
                break;
        }
    }

    /**
     * Builds the success dialog arguments. The description is chosen by precedence: an X Point
     * side B sets the X Point text, a USDT side B (isUsdtA) replaces it, and a ticket side B
     * replaces it again using the side A coin amount. If none matches, the description stays
     * empty. Coin sides report transferAmount and ticket side B reports pointAmount.
     */
    private MessageDialogFragment createTransferSuccessFragment(Context context) {
        AppLogger.logDebug(TAG, "getCreditTransferSuccessFragment()");
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "credit_transfer_success_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_r2_swap));
        String description = isXPointB
                ? context.getString(R.string.dialog_message_r2_swap_success, receiverContact.getUsername(),
                WalletUtils.formatCoinAmount("X Point", transferAmount)).replace("USDT", getString(R.string.xcoin_name)) : "";
        if (isUsdtA) {
            description = context.getString(R.string.dialog_message_r2_swap_success, receiverContact.getUsername(),
                    WalletUtils.formatCoinAmount("USDT", transferAmount));
        }
        if (isTicketB) {
            if (isXPointA) {
                description = context.getString(R.string.dialog_message_r2_swap_token_b_ticket_success,
                        WalletUtils.formatCoinAmount("X Point", pointAmount), "X Point(s)", receiverContact.getUsername());
            }
            if (isUsdtB) {
                description = context.getString(R.string.dialog_message_r2_swap_token_b_ticket_success,
                        WalletUtils.formatCoinAmount("USDT", pointAmount), "USDT(s)", receiverContact.getUsername());
            }
        }
        bundle.putString("description_text", description);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Applies uiState to the views. States 1 and 2 only toggle save and the name field style.
     * State 4 locks pointInput and the name field and shows the spinner. State 5 finishes the
     * screen, state 6 shows the success dialog and state 7 locks the amount layout. Unknown values
     * change nothing.
     */
    private void updateUI() {
        AppLogger.logDebug(TAG, "updateUI()");
        switch (uiState) {
            case 1:
                saveButton.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                nameInput.setBackground(getDrawable(R.drawable.square_grey_sharp));
                break;
            case 2:
                saveButton.setEnabled(true);

                progressBar.setVisibility(View.GONE);
                nameInput.setBackground(getDrawable(R.drawable.square_balck_edge_white_big));
                break;
            case 4:
                pointInput.setEnabled(false);
                nameInput.setEnabled(false);
                saveButton.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.GONE);

                progressBar.setVisibility(View.VISIBLE);
                break;
            case 5:
                finishIfAlive();
                break;
            case 6:
                showDialog(createTransferSuccessFragment(this));

                progressBar.setVisibility(View.GONE);
                break;
            case 7:
                pointInputLayout.setEnabled(false);

                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // Registered in onStart and removed in onStop, so switchboard events only arrive while the
        // screen is visible.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logDebug(TAG, "onResume()");
        // Runs on each return to the screen, including after pickers and the preview, so the
        // balance and credit limit used by checkInputData are refreshed.
        refreshWalletBalance();

    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Any touch hides the soft keyboard if a view has focus, and the event is then dispatched as
     * usual so taps still reach their targets.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }
}
