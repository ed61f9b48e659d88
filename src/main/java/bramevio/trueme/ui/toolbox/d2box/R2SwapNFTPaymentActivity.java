/*
 * Shows one swap of an item or amount for another, read as JSON from the launching intent, and
 * lets the user confirm it once the wallet balance and fees allow. initViews fills the labels from
 * the transfer item. checkInputData turns the shown amount into inputAmount, picks the balance and
 * fee, sets the state field, and posts a message so MessageHandler calls updateUi, which enables
 * or disables the save button. The save button sends an X Point destination to a transaction
 * preview screen. The bns button fetches a record by transaction id and shows it in a dialog.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2SwapBNSResp;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.ui.toolbox.v2.V2TransactionPreview;
import bramevio.trueme.ui.toolbox.v2.V2WalletBalanceActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import util.AppLogger;
import util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.Set;

/**
 * Acts as its own click, editor-action, text-watcher and dialog listener, so every view event and
 * dialog button comes back to the methods below.
 */
public class R2SwapNFTPaymentActivity extends BasePinCodeActivity implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher, MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "R2SwapNFTPaymentActivity";

    private TextView titleText;
    private EditText pointInput;
    private TextInputLayout pointInputLayout;
    /**
     * Spendable balance used by checkInputData; it is negative-clamped to 0 wherever it is loaded,
     * and it keeps its last value when no account expiry info is stored.
     */
    private double creditPoint=0.0;
    private TextView inputTitle;
    private TextView inputTitleSecond;
    private ProgressBar progressBar;
    private TextView tradeCountsText;
    private ImageView qrCodeImage;
    private LinearLayout buttonPanel;
    private Button cancelButton;
    private Button bottomCancelButton;
    private Button saveButton;
    /**
     * Amount parsed from pointInput by checkInputData; it is reset to 0.0 on every check, so
     * unparseable text counts as zero.
     */
    private double inputAmount = 0.0;
    /**
     * Read from the intent extra in onCreate; it decides which of the two fields shows the source
     * and which the destination in initViews, and it disables the X Point preview route on save.
     */
    private boolean isSendMode = false;
    private boolean isReset = true;
    /**
     * Toggled by the copy_add button; while true the input shows the converted value and
     * tradeCountsText shows the raw USDT figure.
     */
    private boolean isUsdtMode = false;
    /**
     * Deserialized in onCreate and read by nearly every method below; its source and dest parts
     * are null-checked in most places, but the item itself is used directly.
     */
    private R2SwapNFTTransferItem transferItem;
    /**
     * Last matching R2 Premium box entry found by checkInputData; it is never cleared, so a match
     * from an earlier call is kept.
     */
    private R2BoxContent premiumContent;

    /**
     * The handler is static and holds the activity only weakly, so queued messages do not keep a
     * destroyed activity reachable; every message is dropped once the activity is gone or
     * finishing.
     */
    private static final class MessageHandler extends Handler {

        private WeakReference activityRef;

        MessageHandler(R2SwapNFTPaymentActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // get() returns null after the activity has been collected, which the next check
            // handles.
            R2SwapNFTPaymentActivity activity = (R2SwapNFTPaymentActivity) activityRef.get();
            if (activity == null || msg == null) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            } else if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // Message codes are separate from the state constants: code 1 only redraws with the
            // current state, while codes 2 and 3 first set a state.
            switch (msg.what) {
                // checkInputData posts code 1 through the STATE_INIT constant, whose value is also
                // 1, so its state choice is only redrawn here.
                case 1:
                    activity.updateUi();
                    break;
                case 2:
                    activity.state = STATE_PROCESSING;
                    activity.updateUi();
                    break;
                // STATE_CHARGING_SUCCESS makes updateUi finish the activity.
                case 3:
                    activity.state = STATE_CHARGING_SUCCESS;
                    activity.updateUi();
                    break;
            }
        }
    }

    /**
     * Screen state read by updateUi; checkInputData sets it to STATE_READY or STATE_INIT, and the
     * handler sets it to the processing and success values.
     */
    private int state;
    private static final int STATE_INIT = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_CHARGING = 4;
    private static final int STATE_CHARGING_SUCCESS = 5;
    private static final int STATE_PROCESSING = 6;
    private static final int STATE_ERROR = 7;


    /**
     * Created in onCreate before the first checkInputData call, which posts to it unconditionally.
     */
    private MessageHandler handler;

    /**
     * Runs after every change to pointInput, including setText calls made by this class once the
     * watcher is attached in initViews.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkInputData();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Only request 1031 is handled here, and only by logging; every other request code goes to the
     * base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case 1031: // charge by QR code
                if (resultCode == Activity.RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: REQUEST_CHARGE_BY_QRCODE");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * The cancel button of a shown dialog only closes the dialog and sets isReset; the activity
     * stays open.
     */
    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        isReset = true;
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Dispatches every view click registered in initViews by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The top back control and the bottom cancel button close the screen without setting a
            // result.
            case R.id.back:
            case R.id.bottom_cancel_button:
                finishIfAlive();
                break;

            // Looks up the record only when the item carries a premium transfer transaction id;
            // otherwise the click does nothing.
            case R.id.bns:
                if (transferItem!=null){
                    if (!TextUtils.isEmpty(transferItem.r2PremiumTransferTransactionId)){
                        String transId = transferItem.r2PremiumTransferTransactionId;
                        // The response is cast to GetR2SwapBNSResp and shown as a dialog; a
                        // failure is only logged, and the user sees nothing.
                        RubyCloudApi.getInstance().getR2SwapBNS(transId, new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {

                            @Override
                            public void onSucceeded(Object response) {
                                handleBnsResponse((GetR2SwapBNSResp) response);
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                AppLogger.logError(TAG, "getR2SwapBNS: onFailed()");
                            }
                        });
                    }
                }
                break;
            // Unlike the back control, this button reports RESULT_OK with an empty intent before
            // closing.
            case R.id.cancel_button:
                AppLogger.logDebug(TAG, "onClick(): back button");
                setResult(Activity.RESULT_OK, new Intent());
                finishIfAlive();
                break;
            // Save runs its checks in a fixed order: network, owner-only account, X Point preview
            // route, then sign-up contact email; each branch that fires returns early.
            case R.id.save_button:
                AppLogger.logDebug(TAG, "onClick(): save button");
                // The network check comes first so the later branches never run offline.
                if (!FileUtils.isNetworkAvailable(this)) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                    return;
                }

                // Owner-only accounts get a failure dialog that, judging by its factory name, also
                // finishes the screen.
                if (FileUtils.isAccountOwnerOnly()) {
                    showDialog(getGenericFailAndFinishDialog(getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner)));
                    return;
                }

                // Only in receive mode with an X Point destination; send mode, or a missing stored
                // tree node, falls through to the checks below.
                if (!isSendMode && transferItem.dest!=null && !TextUtils.isEmpty(transferItem.dest.layer2) && transferItem.dest.layer2.equalsIgnoreCase("X Point")){
                    // The stored tree node JSON is parsed and then serialized again into the
                    // extra, so the preview screen receives it as a JSON string.
                    V2TreeNodeItem myV2TreeItem = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                    if (myV2TreeItem!=null){
                        Intent intent = new Intent(this, V2TransactionPreview.class);
                        intent.putExtra("extra_v2_tree_item", new Gson().toJson(myV2TreeItem));
                        intent.putExtra("extra_received_account", transferItem.dest.email);
                        intent.putExtra("extra_v2_credit", inputAmount);
                        intent.putExtra("extra_r2_swap_v2", true);
                        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target on to
                        // the preview screen, so this screen can finish right away without
                        // breaking the caller's result.
                        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                        startActivity(intent);
                        finishIfAlive();
                        return;
                    }
                }

                // When the stored owner value counts as a sign-up contact email, the screen
                // returns RESULT_OK and closes.
                if (FileUtils.isSignUpContactEmail(SharedPrefManager.getInstance().getMelreZaOwner())) {
                    setResult(Activity.RESULT_OK, new Intent());

                    finishIfAlive();
                    return;
                }

                FileUtils.isViewOnlyOwner();
                break;

            // Switches the input between the USDT figure and its converted value; inputAmount
            // always holds the USDT amount the user sees on entry.
            case R.id.copy_add:

                String currencyFormat = SharedPrefManager.getInstance().getCurrency();

                HDWalletInfo hdInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                // Leaving converted mode: the hint and text go back to USDT, and tradeCountsText
                // goes back to the converted value.
                if (isUsdtMode){

                    //return to default
                    isUsdtMode = false;

                    // setText fires afterTextChanged, so checkInputData parses inputAmount again
                    // from the new text before the next lines read it.
                    pointInput.setHint(FileUtils.getAddCoinUsdtName());
                    if (!TextUtils.isEmpty(pointInput.getText().toString())){
                        pointInput.setText(FileUtils.formatUsdtAmount("USDT", inputAmount));
                    }

                    showConvertedAmount(tradeCountsText, inputAmount);

                }else{
                    // Entering converted mode uses the display name for the stored currency as the
                    // hint.
                    isUsdtMode = true;

                    String coinName = FileUtils.getCurrencyDisplayNameByRate(currencyFormat);

                    pointInput.setHint(coinName);
                    if (!TextUtils.isEmpty(pointInput.getText().toString())){
                        // hdInfo is parsed from stored wallet JSON; the converted value comes from
                        // its exchange rate for USDT.
                        pointInput.setText(FileUtils.formatUsdtAmount("USDT", hdInfo.getExchangeRateCoinValue("USDT", inputAmount)));
                    }

                    // With the converted value in the input, the raw USDT amount moves to the line
                    // below it.
                    tradeCountsText.setText(FileUtils.formatUsdtAmount("USDT", inputAmount));
                }

                // Run again after the swap so the save state reflects the final text in
                // pointInput.
                checkInputData();

                break;
            // Opens the balance screen only when the stored wallet has both a V2 and a D2 address;
            // otherwise the tap is ignored.
            case R.id.d2_wallet_select_arrow:

                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // The wallet JSON is parsed fresh on each tap, so it reflects the latest stored
                // data.
                if (hdWalletInfo!=null && hdWalletInfo.hasV2Address() && hdWalletInfo.hasD2Address()){
                    Intent intent = new Intent(this, V2WalletBalanceActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Writes the USDT amount converted by the stored wallet's exchange rate, followed by the
     * stored currency code, into the given view; initViews calls it with 0 so the line starts at a
     * converted zero.
     */
    private void showConvertedAmount(TextView textView, double d2EntryPaymentPoint){
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        String currencyFormat = SharedPrefManager.getInstance().getCurrency();
        textView.setText(FileUtils.formatUsdtAmount("USDT", hdWalletInfo.getExchangeRateCoinValue("USDT", d2EntryPaymentPoint)) + " " + currencyFormat);

    }

    /**
     * The one-argument form just forwards with null data, so both dialog paths share one switch.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    /**
     * Both transfer dialog tags close the dialog and then the activity; any other tag, including
     * the JSON tag of the BNS dialog, is handled by the base class.
     */
    @Override
    public void onClickConfirmButton(String tag, String data) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);

        switch (tag) {
            case "credit_transfer_fail_dialog":
                isReset = true;
                hideDialog();

                finish();

                break;
            case "credit_transfer_success_dialog":
                hideDialog();

                finish();

                break;
            default:
                super.onClickConfirmButton(tag, data);
                break;
        }
    }


    /**
     * Setup order matters: the intent must be read before initViews uses transferItem, the handler
     * must exist before checkInputData posts to it, and the views must be bound before
     * checkInputData reads pointInput and tradeCountsText.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.r2swap_activity_nft_payment);

        setSnackbarContainer(findViewById(R.id.base_container));

        isReset = true;

        // Extras: the transfer item as JSON and a send-mode flag that defaults to false.
        Intent intent = getIntent();
        if (intent != null) {
            String nftToSwapString = intent.getStringExtra("R2SwapNFTPaymentActivity.NFT");
            isSendMode = intent.getBooleanExtra("R2SwapNFTPaymentActivity.Send", false);
            // Gson returns null for a null JSON string, in which case initViews returns early.
            transferItem = new Gson().fromJson(nftToSwapString, R2SwapNFTTransferItem.class);
            AppLogger.logDebugIfEnabled(TAG, "onCreate: r2SwapNFTTransferItem = " + nftToSwapString);
        }
        handler = new MessageHandler(this);

        initViews();

        // The screen starts with save disabled until checkInputData finds a valid amount or
        // premium match.
        state = STATE_INIT;
        updateUi();

        // First check uses whatever text initViews placed in pointInput, because that text was set
        // before the watcher was attached.
        checkInputData();

        // Asks for box content for the item's uid and checks the input again on success, so a
        // newly stored R2 Premium list can switch the state to ready.
        RubyCloudManager.getInstance().getR2BoxContent(transferItem.rr2_uid, new bramevio.trueme.cloud.ruby.Callback.NormalCallback() {
            @Override
            public void onSucceeded() {
                checkInputData();
            }

            @Override
            public void onFail() {

            }
        });

        // For an X Point coin the arrival line starts at 0 and is hidden, and the currency toggle
        // is made invisible.
        if ("X Point".equalsIgnoreCase(transferItem.coin_name)){
            tradeCountsText.setText(getString(R.string.label_text_actual_arrival_amount, String.valueOf(0)));
            tradeCountsText.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        // Owner-only accounts see the failure dialog as soon as the screen opens, before any tap
        // on save.
        if (FileUtils.isAccountOwnerOnly()) {
            showDialog(getGenericFailAndFinishDialog(getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner)));
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Always returns false, so the system still applies its default handling after this method.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Masking with IME_MASK_ACTION keeps only the action bits of the id, dropping any option
        // flags.
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                // Next on the amount field acts as a save tap when save is enabled; otherwise it
                // only hides the keyboard.
                if (textView == pointInput) {

                    AppLogger.logDebug(TAG, "view is Name Text");

                    if (saveButton != null) {
                        if (saveButton.isEnabled()) {
                            AppLogger.logDebug(TAG, "SaveButton: performClick");
                            saveButton.performClick();
                        } else {
                            AppLogger.logWarn(TAG, "SaveButton is disable ");
                            inputMethodManager.hideSoftInputFromWindow(pointInput.getWindowToken(), 0);
                        }
                    }
                }

                break;
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;
        }
        // Returning false leaves the editor action to the default handling.
        return false;
    }

    /**
     * Balance text is refreshed on every resume, so returning from the balance screen shows
     * current figures.
     */
    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
        refreshBalanceButton();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");

        // Registered in onStart and removed in onStop, so switchboard callbacks arrive only while
        // the screen is visible.
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);

        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");

        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);

        super.onStop();
    }

    /**
     * Recomputes inputAmount and state from the current input text, the stored balances and the
     * premium list, then posts a redraw; it runs on create, after box content loads, on each text
     * change and after the currency toggle.
     */
    private void checkInputData() {
        String inputPoint = pointInput.getText().toString().trim();
        inputAmount = 0.0;

        if (!TextUtils.isEmpty(inputPoint)) {
            try {
                // Comma is removed as a thousands separator, together with the unit names, before
                // parsing.
                final String SPECIAL_CHAR_COMMA = ",";

                // Example: "1,234.50 USDT" becomes "1234.50 " and parses to 1234.5, since
                // Double.parseDouble ignores surrounding whitespace; any other leftover text
                // throws, and the amount stays 0.
                inputPoint = inputPoint
                        .replace("USDT", "")
                        .replace("X Point", "");

                inputPoint = inputPoint
                        .replace(SPECIAL_CHAR_COMMA, "");
                // A parse failure is caught below and only logged, so bad text just means save
                // stays disabled.
                inputAmount = Double.parseDouble(inputPoint);
            } catch (Exception e) {
                AppLogger.logError(TAG, "checkInputData exception: " + e);
            }
        }

        // For an X Point coin the arrival line shows the input minus the owner fee, truncated to
        // an int and clamped at 0: input 50 with fee 3 shows 47, and input 2 with fee 3 shows 0.
        if ("X Point".equalsIgnoreCase(transferItem.coin_name)){
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            int fee = 0;
            if (hdWalletInfo!=null){
                fee = hdWalletInfo.getOwnerTransactionFee();
            }
            double amount = inputAmount - fee;
            if (amount <= 0){
                amount = 0.0;
            }
            tradeCountsText.setText(getString(R.string.label_text_actual_arrival_amount, FileUtils.addThousandsSeparators(String.valueOf((int)amount))));
            tradeCountsText.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }

        ExpiredTimeInfo accountExpiredInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (accountExpiredInfo != null) {
            // Starts from the account credit points, then takes the V2 balance for an X Point
            // destination or the D2 balance for any other destination, when wallet data and a
            // destination exist.
            creditPoint = accountExpiredInfo.getCreditPoint();

            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo!=null){

                if (transferItem.dest!=null){
                    if (!TextUtils.isEmpty(transferItem.dest.layer2) && transferItem.dest.layer2.equalsIgnoreCase("X Point")){
                        creditPoint = hdWalletInfo.getV2Balance();
                    }else {
                        creditPoint = hdWalletInfo.getD2Balance();
                    }
                }
            }
            // Negative balances are treated as 0, so no positive amount passes the check below.
            if (creditPoint < 0) creditPoint = 0;

        }

        // Amount must be positive and within the balance, and then also within the balance minus
        // the fee.
        if (inputAmount > 0 && inputAmount <= creditPoint) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            int fee = 0;
            if (hdWalletInfo!=null){
                fee = hdWalletInfo.getOwnerTransactionFee();
                // The destination's layer2 fee replaces the general owner fee when the destination
                // names one.
                if (transferItem.dest!=null && !TextUtils.isEmpty(transferItem.dest.layer2))
                    fee = hdWalletInfo.getOwnerTransactionFee(transferItem.dest.layer2);
            }

            // Example: balance 100 and fee 2 make 98 ready, while 99 leaves save disabled.
            if (inputAmount <= (creditPoint - fee)) {
                state = STATE_READY;
            } else {
                state = STATE_INIT;
            }
        } else {
            this.state = STATE_INIT;
        }

        // For a premium destination, the balance check is not the last word: a stored R2 Premium
        // entry for the destination email with enough counts makes the state ready anyway.
        if (transferItem.dest!=null && !TextUtils.isEmpty(transferItem.dest.r2premiumSubType)){

            // Entries are stored as JSON strings; each one is parsed and kept only if its category
            // is R2 Premium and its email matches the destination email, ignoring case.
            Set premiumList = SharedPrefManager.getInstance().loadR2BoxContentList();
            if (premiumList != null && !premiumList.isEmpty()) {
                String[] filesJson = (String[]) premiumList.toArray(new String[premiumList.size()]);
                for (int i = 0; i < filesJson.length; i++) {
                    R2BoxContent content = new Gson().fromJson(filesJson[i], R2BoxContent.class);
                    if (!TextUtils.isEmpty(content.category)){
                        if (content.category.equalsIgnoreCase("R2 Premium")){
                            if (content.email.equalsIgnoreCase(transferItem.dest.email)){
                                premiumContent = content;
                            }
                        }
                    }
                }
            }

            if (premiumContent!=null){

                // Month subtype compares the requested count against counts, and week compares it
                // against sub_counts; for example, a request of 2 with counts 3 is ready.
                if ("month".equalsIgnoreCase(transferItem.dest.r2premiumSubType)
                        && transferItem.dest.counts <= premiumContent.counts){
                    state = STATE_READY;
                }
                if ("week".equalsIgnoreCase(transferItem.dest.r2premiumSubType)
                        && transferItem.dest.counts <= premiumContent.sub_counts){
                    state = STATE_READY;
                }
            }

        }

        // Posts message code 1, so updateUi runs on the handler's looper with the state chosen
        // above.
        handler.sendEmptyMessage(STATE_INIT);

    }

    /**
     * Success callback for the bns lookup; logs the response and shows it as a dialog.
     */
    private void handleBnsResponse(GetR2SwapBNSResp response) {
        AppLogger.logDebug(TAG, "getR2SwapBNS: onSucceeded()");

        AppLogger.logDebugIfEnabled(TAG, "getR2SwapBNS = " + new Gson().toJson(response));

        MessageDialogFragment f = createBnsDialogFragment(response);
        showDialog(f);
    }

    /**
     * Binds the views and fills the two display fields from transferItem; it does nothing if the
     * intent held no item, leaving every view field null.
     */
    private void initViews() {

        if (transferItem == null) {
            return;
        }

        findViewById(R.id.back).setOnClickListener(this);
        titleText = findViewById(R.id.title);
        titleText.setText(R.string.page_title_r2_swap);

        // The QR image and the currency toggle start hidden here; onCreate may later change the
        // toggle's visibility for X Point.
        qrCodeImage = findViewById(R.id.upload_qr_code_image);
        qrCodeImage.setVisibility(View.GONE);

        findViewById(R.id.copy_add).setOnClickListener(this);
        findViewById(R.id.copy_add).setVisibility(View.GONE);

        findViewById(R.id.bns).setOnClickListener(this);

        buttonPanel = findViewById(R.id.button_panel);
        buttonPanel.setVisibility(View.VISIBLE);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        bottomCancelButton = findViewById(R.id.bottom_cancel_button);
        bottomCancelButton.setOnClickListener(this);

        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);

        progressBar = findViewById(R.id.progress);
        // Tints the progress spinner red by applying a color filter to its indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);

        TextView category =  findViewById(R.id.lable_text_r2_swap);
        category.setText(R.string.label_text_r2_swap);

        TextView name =  findViewById(R.id.r2_swap_nft_name);

        inputTitle = findViewById(R.id.input_title);
        inputTitleSecond = findViewById(R.id.input_title1);

        pointInput = findViewById(R.id.point);

        pointInputLayout = findViewById(R.id.point_input_layout);
        tradeCountsText = findViewById(R.id.trade_counts_twd);
        showConvertedAmount(tradeCountsText, 0);
        String countsTxt = "";
        String r2premiumCategoryTxt = "";

        // The item label is built by successive overrides, so the last matching rule wins: subtype
        // text, then store name for a uid, then source price, then source uid name, then the X3
        // tag.
        if ("month".equalsIgnoreCase(transferItem.r2PremiumSubtype)){
            r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
            countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, transferItem.r2SwapCounts);
            if (transferItem.source!=null) countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, transferItem.source.counts);
        }
        if ("week".equalsIgnoreCase(transferItem.r2PremiumSubtype)){
            r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
            countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, transferItem.r2SwapCounts);
            if (transferItem.source!=null) countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, transferItem.source.counts);
        }
        // A non-empty uid replaces the label with the store name but keeps the counts text from
        // above.
        if (!TextUtils.isEmpty(transferItem.rr2_uid)){
            r2premiumCategoryTxt = transferItem.rr2_store_name;
        }
        if (transferItem.source != null){

            if (!TextUtils.isEmpty(transferItem.source.layer2)){
                if (transferItem.source.swapPrice != null){
                    r2premiumCategoryTxt = FileUtils.formatAmount(transferItem.source.layer2, FileUtils.getBalanceValue(transferItem.source.swapPrice));
                    countsTxt = FileUtils.getCurrencyUnit(transferItem.source.layer2);
                }
            }


            if (!TextUtils.isEmpty(transferItem.source.rr2Uid)){
                r2premiumCategoryTxt = transferItem.source.name;
                countsTxt = "x " + transferItem.source.counts;
            }

            // The X3 tag replaces only the label part; the counts text stays.
            if (transferItem.source!= null && transferItem.source.tag_x3.equalsIgnoreCase("true")){
                r2premiumCategoryTxt = "X3 Service";
            }

        }
        // This default label is replaced by the mode-specific texts below.
        name.setText(r2premiumCategoryTxt + " " + countsTxt);

        String amountTxt = "";
        // The amount text comes from the coin name and premium counts, and is replaced by the
        // destination's swap price when the destination has a layer2 and a price.
        if (transferItem != null){
            amountTxt = FileUtils.formatAmountForCurrency(transferItem.coin_name, transferItem.r2PremiumCounts) + " " + FileUtils.getCurrencyUnit(transferItem.coin_name);
            pointInput.setText(amountTxt);

            if (!TextUtils.isEmpty(transferItem.dest.layer2)){
                if (transferItem.dest.swapPrice != null){
                    amountTxt = FileUtils.formatAmount(transferItem.dest.layer2, FileUtils.getBalanceValue(transferItem.dest.swapPrice)) + " " + FileUtils.getCurrencyUnit(transferItem.dest.layer2);
                    pointInput.setText(amountTxt);
                }
            }

        }
        // The amount field is display-only; its text is set in code, never typed.
        pointInput.setEnabled(false);
        pointInput.setBackgroundColor(getColor(R.color.gray1_5));

        // Send mode swaps the fields: the input shows the item label, and the name line shows the
        // amount, or the destination premium text when there is one.
        if (isSendMode){
            inputTitle.setText(getString(R.string.label_text_r2_swap_token_a));
            inputTitleSecond.setText(getString(R.string.label_text_r2_swap_token_b));
            pointInput.setText(r2premiumCategoryTxt + " " + countsTxt);
            name.setText(amountTxt);


            if (transferItem.dest != null && !TextUtils.isEmpty(transferItem.dest.r2premiumSubType)){
                if ("month".equalsIgnoreCase(transferItem.dest.r2premiumSubType)){
                    r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
                    countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, transferItem.dest.counts);
                }
                if ("week".equalsIgnoreCase(transferItem.dest.r2premiumSubType)){
                    r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
                    countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, transferItem.dest.counts);
                }

                if (transferItem.dest!= null && transferItem.dest.tag_x3.equalsIgnoreCase("true")){
                    r2premiumCategoryTxt = "X3 Service";
                }
                name.setText(r2premiumCategoryTxt + " " + countsTxt);

            }

        }else{

            // Receive mode keeps the amount in pointInput unless the destination is a premium
            // item, in which case the premium text replaces it.
            if (transferItem.source!=null){

                if ("month".equalsIgnoreCase(transferItem.source.r2premiumSubType)){
                    r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
                    countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, transferItem.source.counts);
                }
                if ("week".equalsIgnoreCase(transferItem.source.r2premiumSubType)){
                    r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
                    countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, transferItem.source.counts);
                }

                if (transferItem.source!= null && transferItem.source.tag_x3.equalsIgnoreCase("true")){
                    r2premiumCategoryTxt = "X3 Service";
                }

                name.setText(r2premiumCategoryTxt + " " + countsTxt);
            }

            if (transferItem.dest != null && !TextUtils.isEmpty(transferItem.dest.r2premiumSubType)){

                if ("month".equalsIgnoreCase(transferItem.dest.r2premiumSubType)){
                    r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
                    countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, transferItem.dest.counts);
                }
                if ("week".equalsIgnoreCase(transferItem.dest.r2premiumSubType)){
                    r2premiumCategoryTxt = getString(R.string.label_text_r2_swap_selected_ticket);
                    countsTxt = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, transferItem.dest.counts);
                }

                if (transferItem.dest!= null && transferItem.dest.tag_x3.equalsIgnoreCase("true")){
                    r2premiumCategoryTxt = "X3 Service";
                }

                pointInput.setText(r2premiumCategoryTxt + " " + countsTxt);

            }

        }


        // Loads and clamps creditPoint; the wallet object parsed here is not used further.
        ExpiredTimeInfo accountExpiredInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (accountExpiredInfo != null) {
            creditPoint = accountExpiredInfo.getCreditPoint();
            if (creditPoint < 0) creditPoint = 0;

            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        }

        // Restyles the top bar's back icon and title when that bar is present in the layout.
        View melreZaActionBar = findViewById(R.id.actionbar_d2_wallet);
        if (melreZaActionBar != null) {
            AppCompatImageView back = melreZaActionBar.findViewById(R.id.back);
            back.setImageDrawable(getDrawable(R.drawable.btn_c_cancel));

            TextView title = melreZaActionBar.findViewById(R.id.title);
            title.setText(R.string.page_title_r2_swap);
        }

        // Filters apply only to later edits, so the texts set above are not passed through this
        // filter.
        pointInput.setFilters(new InputFilter[]{new BaseAppCompatActivity.DecimalInputFilter(10, 2)});
        pointInput.setHint(FileUtils.getAddCoinUsdtName());
        pointInput.addTextChangedListener(this);
        pointInput.setOnEditorActionListener(this);
        // Long click and the selection action mode are both disabled, so no copy or paste menu can
        // appear on the field.
        pointInput.setLongClickable(false);
        // Returning false from onCreateActionMode stops the selection action mode from starting.
        pointInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode actionMode) {

            }
        });

        // When the item's sender username matches the stored sign-up contact email, save is hidden
        // and cancel is shown; otherwise save is shown and cancel is hidden.
        ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
        if (contactShortcut != null && transferItem.senderUsername.equalsIgnoreCase(contactShortcut.getEmail())) {
            saveButton.setVisibility(View.INVISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the BNS record dialog from the response and transferItem; it returns null when the
     * application context is missing.
     */
    private MessageDialogFragment createBnsDialogFragment(GetR2SwapBNSResp item) {

        AppLogger.logDebug(TAG, "getBNSDialogFragment()");

        Context context = ApplicationContextHelper.getInstance().getContext();
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment newFragment = new MessageDialogFragment();
        newFragment.setListener(this);

        // The title and message for the BNS dialog
        Bundle bundle = new Bundle();
        // Keys read by MessageDialogFragment: a description, a BNS button, no cancel button, and
        // an 18-size title.
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putBoolean("support_bns_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_bns_point_history));
        bundle.putInt("title_text_size", 18);

        // Sender and receiver are shown by their local part only.
        String from = FileUtils.getLocalPart(transferItem.senderUsername);
        String to = FileUtils.getLocalPart(transferItem.receiverEmail);
        String bnsId = item.bnsId;
        String bnsLabel = context.getString(R.string.label_text_r2_swap);
        String amount = FileUtils.formatAmountForCurrency(transferItem.coin_name, transferItem.r2PremiumCounts);

        SharedPrefManager.getInstance().loadSignUpContact();

        AppLogger.logDebugIfEnabled(TAG, "getBNSDialogFragment: item = " + new Gson().toJson(item));

        // A receiver equal to the fixed literal is shown as a localized non-contact label instead.
        if (!TextUtils.isEmpty(to)){
            if (to.equalsIgnoreCase("dummy_receiver@app.example")){
                to = context.getString(R.string.history_item_info_bns_non_r2_contact);
            }
        }

        String tradeCountsString = "";
        String tradeCounts = "";

        // The trade-type line is filled only for month or week subtypes; it is empty otherwise.
        if ("month".equalsIgnoreCase(transferItem.r2PremiumSubtype)){
            tradeCountsString = getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, transferItem.r2SwapCounts);
            tradeCounts = tradeCountsString;
        }

        if ("week".equalsIgnoreCase(transferItem.r2PremiumSubtype)){
            tradeCountsString = getString(R.string.cell_text_d2_box_r2_premium_transfer_voucher_week_counts, transferItem.r2SwapCounts);
            tradeCounts = tradeCountsString;
        }

        // the timestamp is shifted by 28800 s (8 hours) before formatting
        String detail = context.getString(R.string.history_item_info_transaction_type, bnsLabel + "\n" +
                context.getString(R.string.history_item_info_local_timestamp, FileUtils.formatDateTimeUtc((item.timestamp + 28800) * 1000L) + "\n" +
                context.getString(R.string.history_item_info_from, "\n" + from) + "\n" +
                context.getString(R.string.history_item_info_to, "\n" + to) + "\n" +
                context.getString(R.string.history_item_info_amount, amount) + "\n" +
                context.getString(R.string.history_item_info_trade_type, tradeCounts) + "\n" +
                context.getString(R.string.history_item_info_bns_id, bnsId + "\n" +
                        context.getString(R.string.history_item_info_bns_index, ""))));


        // The dialog tag is the response JSON, so onClickConfirmButton hands this dialog's confirm
        // button to the base class.
        bundle.putString("dialog_tag", new Gson().toJson(item));
        // The BNS index is passed separately; the index line inside the description is formatted
        // with an empty string.
        bundle.putString("bns_index_text", item.bnsIndex);
        bundle.putInt("description_text_size", 14);
        bundle.putString("description_text", detail);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        newFragment.setArguments(bundle);
        return newFragment;
    }

    /**
     * Colors the balance button by account type and sets its text from stored wallet data, then
     * asks the server for fresh expiry data and redraws the same text on success.
     */
    private void refreshBalanceButton() {
        Button button = findViewById(R.id.d2_wallet_balance);
        // Owner-only accounts get the purple background, all others the black one.
        if (FileUtils.isAccountOwnerOnly())
            button.setBackground(getDrawable(R.drawable.sqare_purple));
        else
            button.setBackground(getDrawable(R.drawable.square_black));

        // Without stored account expiry info, the text is left as it is until the server call
        // succeeds.
        ExpiredTimeInfo accountExpiredInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (accountExpiredInfo != null) {
            creditPoint = accountExpiredInfo.getCreditPoint();
            if (creditPoint < 0) creditPoint = 0;

            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo != null) {
                // The USDT balance is the default text; a destination layer2 replaces it with the
                // V2 balance for X Point or the D2 balance for any other layer.
                button.setText(getResources().getString(FileUtils.getUsdtAmountLabelRes(), FileUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));

                if (transferItem.dest!=null){
                    if (!TextUtils.isEmpty(transferItem.dest.layer2)){
                        if (transferItem.dest.layer2.equalsIgnoreCase("X Point")){
                            button.setText(getResources().getString(FileUtils.getUsdtAmountLabelResFor(transferItem.dest.layer2), FileUtils.formatAmount(transferItem.dest.layer2, hdWalletInfo.getV2Balance())));
                        }else{
                            button.setText(getResources().getString(FileUtils.getUsdtAmountLabelResFor(transferItem.dest.layer2), FileUtils.formatAmountForCurrency("", hdWalletInfo.getD2Balance())));
                        }
                    }
                }

            }
        }

        //update d2 wallet
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object response) {
                // Runs the same stored-data steps as above after the server update, so the button
                // shows the refreshed balances; a failure leaves the earlier text.
                ExpiredTimeInfo accountExpiredInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (accountExpiredInfo != null) {
                    creditPoint = accountExpiredInfo.getCreditPoint();
                    if (creditPoint < 0) creditPoint = 0;

                    HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    if (hdWalletInfo != null) {
                        button.setText(getResources().getString(FileUtils.getUsdtAmountLabelRes(), FileUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));

                        if (transferItem.dest!=null){
                            if (!TextUtils.isEmpty(transferItem.dest.layer2)){
                                if (transferItem.dest.layer2.equalsIgnoreCase("X Point")){
                                    button.setText(getResources().getString(FileUtils.getUsdtAmountLabelResFor(transferItem.dest.layer2), FileUtils.formatAmount(transferItem.dest.layer2, hdWalletInfo.getV2Balance())));
                                }else{
                                    button.setText(getResources().getString(FileUtils.getUsdtAmountLabelResFor(transferItem.dest.layer2), FileUtils.formatAmountForCurrency("", hdWalletInfo.getD2Balance())));
                                }
                            }
                        }

                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {
            }
        });

    }

    /**
     * Applies the state to the views: INIT and READY only toggle save and hide the progress bar,
     * CHARGING_SUCCESS closes the screen, and PROCESSING only hides the progress bar.
     */
    private void updateUi() {
        AppLogger.logDebug(TAG, "updateUI()");

        switch (state) {
            case STATE_INIT:
                saveButton.setEnabled(false);
                progressBar.setVisibility(View.GONE);
                break;
            case STATE_READY:
                saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;
            // Charging locks the input, hides save and shows the progress bar.
            case STATE_CHARGING:
                pointInput.setEnabled(false);
                saveButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case STATE_CHARGING_SUCCESS:
                finishIfAlive();
                break;
            case STATE_ERROR:
                pointInputLayout.setEnabled(false);
                progressBar.setVisibility(View.GONE);
                break;
            // Processing hides the spinner and leaves the button states as they are.
            case STATE_PROCESSING:

                progressBar.setVisibility(View.GONE);
                break;
        }
    }
}
