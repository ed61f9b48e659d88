/*
 * Screen where the user enters an amount and turns it into a signed transfer QR code, or hands the
 * amount to another screen that completes the transfer. Each edit re-checks the amount against the
 * stored wallet balance and fee and sets uiState; updateUI turns uiState into button and
 * visibility changes. Results that arrive later, from the signing callback or the transfer
 * manager, come back as messages to MessageHandler, which sets uiState and calls updateUI or
 * showCreditQRCode. If the launching intent carries serialized QR data, onCreate signs it straight
 * away and shows the code. A local broadcast with the action "finish_transfer_credit_qr_code"
 * closes the screen.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.HDWalletTransferManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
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

import app.files.FileManager;
import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.WalletUtils;

import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;

import broadcast.LocalBroadcastHelper;
import keyproxy.KeyProxy;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Transfer credits via QR Code.
 */
public class TransferCoinByQRCodeActivity extends BasePinCodeActivity
        implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, MessageDialogFragment.DialogListener {

    private static final String TAG = AppLogger.getTagPrefix() + "TransferCoinByQRCodeActivity";

    /**
     * Carries async results back to the activity. The activity is held only through a weak
     * reference, so a queued message does not keep a destroyed screen alive. Messages are dropped
     * once the activity is gone or finishing. Message codes: 1 redraws, 2 is a failure with an
     * Integer error code in obj, 3 closes the screen through state 5, and 4 shows the QR code with
     * a Double amount in obj.
     */
    private static class MessageHandler extends HDWalletTransferInfo.MsgHandler {
        private WeakReference activityRef;
        MessageHandler(TransferCoinByQRCodeActivity activity) {
            super(activity);
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            TransferCoinByQRCodeActivity activity = (TransferCoinByQRCodeActivity) activityRef.get();
            if ((activity == null) || (msg == null)) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case 1: // update UI
                    activity.updateUI();
                    break;
                case 2: // failed, obj carries the error code
                    activity.uiState = 6;
                    // Reset first so that a failure sent without obj shows "0" instead of a code
                    // left over from an earlier failure; getFailFragment prints any code other
                    // than 10 and 1001 as a plain number.
                    activity.errorCode = 0;
                    if (msg.obj != null) {
                        // The cast needs obj to be an Integer; the signing callback in
                        // generateQrCode always boxes with Integer.valueOf.
                        activity.errorCode = (int) msg.obj;
                    }
                    activity.updateUI();
                    break;
                case 3:
                    activity.uiState = 5;
                    activity.updateUI();
                    break;
                case 4: // show QR Code, obj carries the amount
                    // A message 4 with no amount is ignored completely: the state is left
                    // unchanged and no redraw happens.
                    if (msg.obj != null) {
                        activity.uiState = 7;
                        // The QR code is drawn before updateUI hides the input panel for state 7.
                        // showCreditQRCode reads uploadQRCode, which the signing callback sets
                        // before it sends this message.
                        activity.showCreditQRCode((double) msg.obj);
                        activity.updateUI();
                    }
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    private RelativeLayout inputTitleLayout;
    private TextView titleView;
    private TextView createdQrCreditView;
    private TextView guideView;
    private TextView uidView;
    private ImageView uploadQrCodeImage;
    private LinearLayout selectPanel;
    private Button cancelButton;
    private TextView inputTitleView;
    private EditText pointInput;
    private TextInputLayout pointInputLayout;
    private TextView warmReminderTextView;

    private Button generateQrCodeButton;
    private Button shareButton;
    private ProgressBar progressBar;
    private Button walletBalanceButton;

    private HDWalletTransferInfo.MsgHandler msgHandler;
    private TextView tradeCountsView;

    private TextView warmReminderTitleView;
    /**
     * Values in use: 1 input not valid or balance too low, 2 amount allowed, 5 close, 6 QR
     * generation failed, 7 QR shown. updateUI does nothing for any other value.
     */
    private int uiState; // 轉點狀態
    private int errorCode;
    /**
     * Serves two purposes. It is sent as the error code when the signed data is not JSON, and
     * getFailFragment matches it to choose the authentication failure message.
     */
    private int authFailureCode = 1001; // 登入驗證失敗
    /**
     * Spendable balance in coin units. Every place that sets it clamps negatives to 0, so an empty
     * or overdrawn wallet keeps every positive amount in state 1.
     */
    private double creditBalance = 0.0d;
    /**
     * Passed to the transfer manager together with the amount; onCreate sets it to true before any
     * click can read it.
     */
    private boolean qrGenerateFlag = true;
    /**
     * Amount in coin units. In currency mode checkInputData divides the typed value by the
     * exchange rate, so this field never holds the currency figure. generateQrCode reads it when
     * signing succeeds.
     */
    private double transferAmount = 0.0d;
    private boolean isCurrencyMode = false;
    /**
     * Set by the signing callback once its data has passed the JSON check. It is consumed and then
     * cleared by the bitmap task in showCreditQRCode.
     */
    private UploadQRCode uploadQRCode;

    /**
     * Closes this screen from elsewhere in the app. onCreate registers it only for the
     * "finish_transfer_credit_qr_code" action, so the check below repeats the filter.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_transfer_credit_qr_code")) {
                TransferCoinByQRCodeActivity.this.finish();
            }
        }
    };

    @Override // TextWatcher
    public void afterTextChanged(Editable s) {
        // Every edit, including the programmatic setText calls in the copy_add toggle, re-runs
        // validation and recomputes uiState.
        checkInputData();
    }

    @Override // TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not used
    }

    @Override // TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not used
    }

    /**
     * Parses the typed amount, refreshes the amount line and the balance, and then picks uiState.
     * For example, with a balance of 100 and an owner fee of 2: an amount of 98 gives state 2, an
     * amount of 99 gives state 1 because the fee no longer fits, and 0 or 101 also give state 1.
     * The result is drawn through handler message 1 rather than a direct call, so it follows the
     * same path as async results and is skipped once the activity is finishing.
     */
    private void checkInputData() {
        String points = pointInput.getText().toString().trim();

        transferAmount = 0.0d;
        if (!TextUtils.isEmpty(points)) {
            try {
                // Thousands separators are removed before parsing, so "1,234.5" becomes 1234.5.
                // Text that cannot be parsed leaves the amount at 0, which ends in state 1.
                transferAmount = Double.parseDouble(points.replace(",", ""));
            } catch (Exception e) {
                AppLogger.logError(TAG, "checkInputData exception: " + e);
            }
        }
        // In currency mode the typed figure is converted to coins by dividing by the USDT exchange
        // rate. Typing 300 at a rate of 30 gives 10 coins, and that coin value is shown in the
        // amount line.
        if (isCurrencyMode) {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            transferAmount /= hdWalletInfo.getExchangeRate("USDT");
            tradeCountsView.setText(getString(R.string.label_text_currency_usdt_with_amount, WalletUtils.formatUsdtAmount("USDT", transferAmount)));
        } else {
            setAmountText(tradeCountsView,  transferAmount);
        }

        // For V2 wallets the amount line shows an arrival figure. It is the whole amount cut to an
        // integer, or 0 when the amount does not exceed the owner fee: 12.9 with a fee of 2 shows
        // "12", and 1.5 with a fee of 2 shows "0". The line and the currency toggle are then
        // hidden, so V2 input is always in coin units.
        if(SharedPrefManager.getInstance().isV2WalletNotD2()){
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            int ownerTransactionFee = 0;
            if(hdWalletInfo != null){
                ownerTransactionFee = hdWalletInfo.getOwnerTransactionFee();
            }

            double arrivalAmount = transferAmount;
            if(!((transferAmount -ownerTransactionFee) > 0)){
                arrivalAmount =0;
            }

            tradeCountsView.setText(getString(R.string.label_text_actual_arrival_amount,
                    WalletUtils.addThousandsSeparators(String.valueOf((int)arrivalAmount))));

            tradeCountsView.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }


        // The balance is updated only when account info is cached; otherwise the previous value is
        // kept. The credit point value is a fallback that the V2 or D2 wallet balance replaces
        // whenever wallet info can be parsed.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditBalance = expiredTimeInfo.getCreditPoint();

            //計算 version2, version1
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if(hdWalletInfo != null){
                if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    creditBalance = hdWalletInfo.getV2Balance();
                }else {
                    creditBalance = hdWalletInfo.getD2Balance();
                }
            }
            creditBalance = creditBalance < 0 ? 0.0f : creditBalance;
        }

        // An amount is allowed only when it is positive and still fits after the owner fee is
        // subtracted from the balance. Without wallet info the fee counts as 0.
        if ((transferAmount <= 0) || (transferAmount > creditBalance)) {
            uiState = 1;
        } else {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            int ownerTransactionFee = hdWalletInfo != null ? hdWalletInfo.getOwnerTransactionFee() : 0 ;
            if (transferAmount <= creditBalance - ownerTransactionFee) {
                uiState = 2;
            } else {
                //餘額不足
                uiState = 1;
            }

        }
        msgHandler.sendEmptyMessage(1);
    }

    /**
     * Looks up the views, wires their listeners and resets them to the input layout. It is called
     * again from onResume, so each resume hides the QR image and uid text, shows the select panel
     * and disables the generate button until the next validation.
     */
    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.d2_wallet_select_arrow).setOnClickListener(this);
        findViewById(R.id.d2_wallet_select_arrow).setVisibility(View.VISIBLE);
        titleView = findViewById(R.id.title);
        createdQrCreditView = findViewById(R.id.createdQRCredit);

        guideView = findViewById(R.id.transfer_credit_by_qrcode_guide);
        // For V2 wallets, "USDT" in the guide text is swapped for the coin name from resources.
        // The title, the reminder and the fail dialog use the same pattern.
        String newReportDescription = SharedPrefManager.getInstance().isV2WalletNotD2() ?
                getString(R.string.page_descrption_generate_qrcode_page).replace("USDT", getString(R.string.xcoin_name))
                : getString(R.string.page_descrption_generate_qrcode_page);
        guideView.setText(newReportDescription);
        guideView.setVisibility(View.GONE);

        String title = getResources().getString(R.string.page_title_convert_usdt_to_qr_code_page);
        String newTitle = SharedPrefManager.getInstance().isV2WalletNotD2() ?
                title.replace("USDT", getString(R.string.xcoin_name))
                : title;
        titleView.setText(newTitle);
        uidView = findViewById(R.id.transfer_credit_by_qrcode_uid);
        uidView.setVisibility(View.GONE);

        uploadQrCodeImage = findViewById(R.id.upload_qr_code_image);
        uploadQrCodeImage.setVisibility(View.GONE);

        selectPanel = findViewById(R.id.select_panel);
        selectPanel.setVisibility(View.VISIBLE);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        warmReminderTitleView = (TextView) findViewById(R.id.title_warm_reminder);
        warmReminderTextView = (TextView) findViewById(R.id.text_warm_reminder);
        String warmReminder = SharedPrefManager.getInstance().isV2WalletNotD2() ?
                getString(R.string.label_convert_usdt_to_qr_code_warm_reminder_message).replace("USDT", getString(R.string.xcoin_name))
                : getString(R.string.label_convert_usdt_to_qr_code_warm_reminder_message);
        warmReminderTextView.setText(warmReminder);

        generateQrCodeButton = findViewById(R.id.generate_qrcode);
        // Enabled only by updateUI in state 2.
        generateQrCodeButton.setEnabled(false);
        generateQrCodeButton.setVisibility(View.VISIBLE);
        generateQrCodeButton.setOnClickListener(this);

        // Shows a placeholder balance until cached or server data replaces it here or in
        // refreshBalance.
        walletBalanceButton = (Button) findViewById(R.id.d2_wallet_balance);
        walletBalanceButton.setText(getString(WalletUtils.getUsdtAmountLabelRes(), "00.00"));
        if (WalletUtils.isSignUpContactNotOwner()) {
            walletBalanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
        } else {
            walletBalanceButton.setBackground(getDrawable(R.drawable.square_black));
        }

        tradeCountsView = (TextView) findViewById(R.id.trade_counts_twd);
        setAmountText(tradeCountsView,  0);
        inputTitleLayout = (RelativeLayout) findViewById(R.id.input_title_layout);
        findViewById(R.id.copy_add).setOnClickListener(this);
        pointInput = (EditText) findViewById(R.id.point);
        pointInputLayout = (TextInputLayout) findViewById(R.id.point_input_layout);
        inputTitleView = (TextView) findViewById(R.id.input_title);

        // With cached account info, the input title and the balance button are filled from the
        // wallet info. Without it, a hint built from creditBalance is set on the input field.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditBalance = expiredTimeInfo.getCreditPoint();
            creditBalance = creditBalance < 0 ? 0.0f : creditBalance;

            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo != null) {
                String amountText = WalletUtils.getUsdtBalanceText("", false);
                inputTitleView.setText(amountText);
            }

            if(hdWalletInfo!= null){
                walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
            }
        } else {
            String hint = getResources().getString(R.string.transfer_credits_input_hint_credit, WalletUtils.formatAmountForCurrency("", creditBalance));
            if (SharedPrefManager.getInstance().isV2WalletNotD2()){
                hint.replace("USDT","X Point");
            }
            pointInput.setHint(hint);
        }
        pointInput.addTextChangedListener(this);
        pointInput.setOnEditorActionListener(this);
        pointInput.setFilters(new InputFilter[]{new BaseAppCompatActivity.DecimalInputFilter(10, 2)});
        // Applied in every case, so it replaces any hint set just above.
        pointInput.setHint(WalletUtils.getAddCoinUsdtName());
        // Long press is disabled, and the selection callback returns false from
        // onCreateActionMode, which cancels the copy and paste action mode. The amount can
        // therefore only be typed.
        pointInput.setLongClickable(false);
        pointInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
                // Do nothing
            }
        });

        shareButton = (Button) findViewById(R.id.bottom_share_button);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        // Tints the spinner red. updateUI hides it in states 2, 6 and 7.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
    }

    private MessageDialogFragment getFailFragment(Context context) {
        // Builds the failure dialog from errorCode: 10 maps to the network error text,
        // authFailureCode to the login failure text, and any other code is shown as a number. The
        // "create_qr_code_fail_dialog" tag makes both the confirm and cancel callbacks close the
        // screen.
        AppLogger.logDebug(TAG, "getFailFragment()");
        String errorString;
        if (errorCode == 10) {
            // 無法連線，請確認網路狀態
            errorString = getString(R.string.toast_message_check_network_error);
        } else if (errorCode == authFailureCode) {
            // 登入驗證失敗
            errorString = getString(R.string.key_error_detail_login_msg_authentication_failure);
        } else {
            errorString = String.valueOf(errorCode);
        }
        MessageDialogFragment mdf = new MessageDialogFragment();
        mdf.setListener(this);
        Bundle b = new Bundle();
        b.putString("dialog_tag", "create_qr_code_fail_dialog");
        b.putBoolean("support_description", true);
        String tile = SharedPrefManager.getInstance().isV2WalletNotD2() ?
                context.getString(R.string.button_generate_qrcode).replace("USDT", getString(R.string.xcoin_name)) :
                context.getString(R.string.button_generate_qrcode);
        b.putString("title_text", tile);
        b.putString("description_text", context.getString(R.string.transfer_credits_dialog_fail_message, errorString));
        b.putString("confirm_button_text", context.getString(R.string.ok));
        b.putString("cancel_button_text", context.getString(R.string.cancel));
        mdf.setArguments(b);
        return mdf;
    }

    private void loadIntentData() {
        // Entry used when a caller already has QR data. The JSON extra becomes a CreateQRCode;
        // Gson returns null for a missing extra, and in that case nothing happens. The amount is
        // read first because the signing callback puts transferAmount into message 4.
        Intent data = getIntent();
        if (data == null) {
            return;
        }
        String jsonCreateQRCode = data.getStringExtra("TransferCoinByQRCodeActivity.Create.Qrcode");
        CreateQRCode createQRCode = new Gson().fromJson(jsonCreateQRCode, CreateQRCode.class);
        if (createQRCode != null) {
            transferAmount = data.getDoubleExtra("TransferCoinByQRCodeActivity.Create.Qrcode.Counts", 0D);
            generateQrCode(createQRCode);
        }
    }

    @Override // DialogListener
    public void onCancelButton(String dialogTag) {
        // Cancelling any dialog closes both the dialog and the screen, whatever its tag.
        AppLogger.logDebug(TAG, "onCancelButton()");
        hideDialog();
        finish();
    }

    @Override // DialogListener
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
        // Dismissing the dialog without pressing a button closes the screen only for the QR
        // failure dialog; other dialogs stay up.
        switch (dialogTag) {
            case "create_qr_code_fail_dialog": // 產生點數轉交 QR Code
                hideDialog();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Back, cancel and the title all close the screen. The arrow opens wallet selection only
        // when the stored wallet has both a V2 and a D2 address; otherwise the click does nothing.
        switch (view.getId()) {
            case R.id.back:
            case R.id.cancel_button:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            case R.id.d2_wallet_select_arrow:
                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (hdWalletInfo == null || !hdWalletInfo.hasV2Address() || !hdWalletInfo.hasD2Address()) {
                    break;
                }
                Intent intent = new Intent(TransferCoinByQRCodeActivity.this, V2WalletBalanceActivity.class);
                startActivity(intent);
                break;
            case R.id.generate_qrcode:
                // Chooses one of three paths. Owners who signed up by email on a V2 wallet go to
                // the transaction preview. Email owners on other wallets go to the transfer
                // manager, whose results come back through msgHandler. Everyone else, unless they
                // are view-only, goes to the approve screen with the amount as a string. A
                // view-only owner who did not sign up by email gets no action.
                if (pointInput == null) {
                    return;
                }
                if (WalletUtils.isSignUpContactEmail(SharedPrefManager.getInstance().getMelreZaOwner())) {
                    if(SharedPrefManager.getInstance().isV2WalletNotD2())  {
                        V2TreeNodeItem v2TreeNodeItem = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
                        if(v2TreeNodeItem != null) {
                            Context context = ApplicationContextHelper.getInstance().getContext();

                            Intent intent2= new Intent(context, V2TransactionPreview.class);
                            intent2.putExtra("extra_v2_tree_item",new Gson().toJson(v2TreeNodeItem));
                            intent2.putExtra("extra_received_account", "QR Code");
                            intent2.putExtra("extra_v2_credit", transferAmount);
                            intent2.putExtra("auto_delete_msg", false);
                            intent2.putExtra("sent_for_r9_support", false);
                            // NEW_TASK is required because the preview is started from the
                            // application context and not from an activity.
                            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent2);
                            finishIfAlive();
                        }
                    }else {
                        // The handler, the amount and the current uiState, which is 2 whenever the
                        // button is enabled, are stored in the manager before generateQrcode is
                        // asked to run.
                        HDWalletTransferManager.getInstance().setTransferCoinByQRCodeHDWalletTransferInfo(msgHandler, transferAmount, "", uiState, qrGenerateFlag);
                        HDWalletTransferManager.getInstance().generateQrcode(this);
                    }
                } else {
                    if (!WalletUtils.isViewOnlyOwner()) {
                        Intent intent2 = new Intent(this, MelreZaApproveActivity.class);
                        intent2.putExtra("MelreZaApproveActivity.RequestCode.Activity", 1029);
                        intent2.putExtra("MelreZaApproveActivity.WithDraw.Amounts", String.valueOf(transferAmount));
                        intent2.putExtra("MelreZaApproveActivity.Coin.Name", "USDT");
                        startActivityForResult(intent2, 1029);
                        finishIfAlive();
                    }
                }
                break;
            case R.id.bottom_share_button: // 產生點數轉出 QR Code
                // The screenshot and share run on the background executor instead of the UI
                // thread.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        String shareText = SharedPrefManager.getInstance().isV2WalletNotD2() ?
                                getString(R.string.page_descrption_generate_qrcode_page).replace("USDT", getString(R.string.xcoin_name))
                                : getString(R.string.page_descrption_generate_qrcode_page);
                        FileManager.getInstance().takeScreenShotAndShare(TransferCoinByQRCodeActivity.this,
                                false,
                                shareText,
                                "",
                                "");
                    }
                });
                break;
            case R.id.copy_add:
                // Switches the input between coin and local currency. The mode flag is flipped
                // before setText, so the afterTextChanged pass already reads the new mode when it
                // converts the text. The explicit checkInputData at the end also covers an empty
                // field, where setText is skipped.
                String currentCurrency = SharedPrefManager.getInstance().getCurrency();
                HDWalletInfo hdWallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (isCurrencyMode) {
                    isCurrencyMode = false;
                    if (hdWallet != null) {
                        inputTitleView.setText(WalletUtils.getUsdtBalanceText("", false));
                    }
                    pointInput.setHint(WalletUtils.getAddCoinUsdtName());
                    if (!TextUtils.isEmpty(pointInput.getText().toString())) {
                        // Back to coin mode: the field is rewritten with the stored coin amount,
                        // which checkInputData took from the currency value.
                        pointInput.setText(WalletUtils.formatUsdtAmount("USDT", transferAmount));
                    }
                    setAmountText(tradeCountsView, transferAmount);
                } else if (hdWallet != null) {
                    // Currency mode is entered only when wallet info exists, because the
                    // conversion and the balance label need it.
                    isCurrencyMode = true;
                    inputTitleView.setText(getString(R.string.label_text_enter_currency_with_amount,
                            currentCurrency,
                            WalletUtils.formatUsdtAmount("USDT", hdWallet.getExchangeRateCoinValue("USDT", hdWallet.getUSDTBalance()))));
                    pointInput.setHint(WalletUtils.getCurrencyDisplayNameByRate(currentCurrency));
                    if (!TextUtils.isEmpty(pointInput.getText().toString())) {
                        pointInput.setText(WalletUtils.formatUsdtAmount("USDT", hdWallet.getExchangeRateCoinValue("USDT", transferAmount)));
                    }
                    tradeCountsView.setText(WalletUtils.formatUsdtAmount("USDT", transferAmount));
                }
                checkInputData();

                break;
            default:
                break;
        }
    }

    @Override // DialogListener
    public void onClickConfirmButton(String dialogTag) {
        // The single-argument form forwards with no input text.
        onClickConfirmButton(dialogTag, null);
    }

    @Override // DialogListener
    public void onClickConfirmButton(String dialogTag, String inputContent) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", dialogTag);
        // The QR failure dialog and the generic fail-and-finish dialog close the screen on
        // confirm; any other tag only hides the dialog.
        switch (dialogTag) {
            case "create_qr_code_fail_dialog": // 產生點數轉交 QR Code
            case "generic_fail_finish_dialog":
                hideDialog();
                finishIfAlive();
                break;
            default:
                hideDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. The handler must exist before a text change or updateUI can send
        // messages. Views must be bound before updateUI disables the generate button in state 1.
        // loadIntentData runs last because its signing result touches the QR views.
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Clearing FLAG_SECURE lets this window appear in screenshots and recent-apps previews.
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_transfer_credit_by_qrcode);
        setSnackbarContainer(findViewById(R.id.base_container));

        // The flag argument exists from API 33. RECEIVER_NOT_EXPORTED restricts delivery to
        // broadcasts sent by this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, new IntentFilter("finish_transfer_credit_qr_code"), RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, new IntentFilter("finish_transfer_credit_qr_code"));
        }
        msgHandler = new MessageHandler(this);
        initViews();
        qrGenerateFlag = true;
        uiState = 1;
        updateUI();
        loadIntentData();

        // V2 wallets start with the arrival line reset to 0 and hidden, and with the currency
        // toggle hidden, the same as checkInputData does after each edit.
        if(SharedPrefManager.getInstance().isV2WalletNotD2()){
            tradeCountsView.setText(getString(R.string.label_text_actual_arrival_amount,
                    String.valueOf(0)));

            tradeCountsView.setVisibility(View.GONE);
            findViewById(R.id.copy_add).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (actionId & EditorInfo.IME_MASK_ACTION){
            case EditorInfo.IME_ACTION_NEXT:
                AppLogger.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (v == pointInput) {
                    AppLogger.logDebug(TAG, "view is Name Text");
                    if (generateQrCodeButton != null) {
                        if (generateQrCodeButton.isEnabled()) {
                            AppLogger.logDebug(TAG, "mGenerateQRCodeButton: performClick");
                            generateQrCodeButton.performClick();
                        } else {
                            AppLogger.logWarn(TAG, "mGenerateQRCodeButton is disable ");
                        }
                    }
                    inputManager.hideSoftInputFromWindow(pointInput.getWindowToken(), 0);
                }
                break;
            case EditorInfo.IME_ACTION_DONE:
                AppLogger.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                break;
            default:
                // Do nothing
                break;
        }
        return false;
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
        initViews();
        refreshBalance();

        if (SharedPrefManager.getInstance().isDD2WalletShareDAO()){
            showDialog(getGenericFailAndFinishDialog(
                    getString(R.string.dialog_title_d2_wallet_multi_sign),
                    getString(R.string.dialog_message_d2_wallet_multi_sign)));
        }
    }

    @Override
    protected void onStart() {
        // Registered in onStart and removed in onStop, so switchboard events reach this screen
        // only while it is visible.
        AppLogger.logDebug(TAG, "onStart()");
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
     * Signs the server-supplied QR payload with the active account key. A SHA-256 digest always
     * has 32 bytes, so an empty digest here can only come from the exception path; empty payload
     * bytes mean an empty strData. Both show the API error message. If no key proxy is active the
     * method returns without any message or state change. The sign callback reports failure as
     * message 2. On success it checks that the payload is JSON and sends message 4, or sends
     * message 2 with authFailureCode when the check fails.
     */
    public void generateQrCode(CreateQRCode createQRCode) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        byte[] digestData;
        String planDataString = createQRCode.strData;
        AppLogger.logDebugIfEnabled(TAG, "[generate_qrcode] createQRCodeJsonString = " + planDataString);
        byte[] planData = planDataString.getBytes();
        AppLogger.logDebugIfEnabled(TAG, "[generate_qrcode] createQRCode planData= " + Arrays.toString(planData));
        try {
            digestData = new byte[0];
            MessageDigest md = MessageDigest.getInstance("SHA-256"); //calculate hash value
            md.update(planData);
            digestData = md.digest();
        } catch (Exception e) {
            digestData = new byte[0];
            AppLogger.logError(TAG, "[generate_qrcode] receiveApproveReply, exception: " + e.toString());
        }
        if (digestData.length == 0) {
            AppLogger.logDebug(TAG, "[generate_qrcode] digestData/planData is null");
            showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
        } else if (planData.length == 0) {
            AppLogger.logDebug(TAG, "[generate_qrcode] digestData/planData is null");
            showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
        } else {
            KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (activeKeyProxy == null) {
                AppLogger.logError(TAG, "[generate_qrcode] activeKeyProxy should not be null");
                return;
            }
            KeyAttacher.signByAccountKey(context, activeKeyProxy, planDataString, KeyProxy.SignatureFormat.RS_FORMAT, new KeyAttacher.SignCallback() {
                @Override
                public void onFailed(int errorCode) {
                    AppLogger.logError(TAG, "[generate_qrcode] signByAccountKey: onFailed()");
                    // The errorCode parameter hides the field with the same name; the signer's
                    // code is what gets forwarded.
                    msgHandler.sendMessage(msgHandler.obtainMessage(2, Integer.valueOf(errorCode)));
                }
                @Override
                public void onSucceeded(String signedSignature) {
                    AppLogger.logDebug(TAG, "[generate_qrcode] signByAccountKey: onSucceeded()");
                    AppLogger.logDebugIfEnabled(TAG, "[generate_qrcode] signByAccountKey, signedSignature = " + signedSignature);
                    UploadQRCode tmpUploadQRCode = new UploadQRCode(createQRCode.strData, signedSignature, createQRCode.coin_name);
                    try {
                        // validate that the data is JSON
                        new JSONObject(createQRCode.strData);
                        // uploadQRCode is set only after the JSON check passes; showCreditQRCode
                        // reads it when message 4 arrives.
                        uploadQRCode = tmpUploadQRCode;
                        AppLogger.logDebugIfEnabled(TAG, "[generate_qrcode] signByAccountKey, uploadQRCode = " + new Gson().toJson(uploadQRCode));
                        // transferAmount is read when signing finishes, not when the request
                        // starts.
                        msgHandler.sendMessage(msgHandler.obtainMessage(4, Double.valueOf(transferAmount)));
                    } catch (Exception e) {
                        AppLogger.logDebug(TAG, "[generate_qrcode] signByAccountKey, exception = " + e);
                        msgHandler.sendMessage(msgHandler.obtainMessage(2, Integer.valueOf(authFailureCode)));
                    }
                }
            });
        }
    }

    // 顯示生成的 QRCode
    private void showCreditQRCode(final double transferCredits) {
        // Sets the amount and title text, using the coin name when the payload's coin is "X
        // Point". It then builds the QR bitmap off the UI thread with an AsyncTask and attaches it
        // on the UI thread. uploadQRCode must be set before the call, because it is read straight
        // away.
        AppLogger.logDebug(TAG, "showCreditQRCode()");
        String tmp = getResources().getString(R.string.label_text_currency_usdt_with_amount, WalletUtils.formatAmountForCurrency("", transferCredits));
        String createdQRCreditText = "X Point".equalsIgnoreCase(uploadQRCode.coin_name) ? tmp.replace("USDT", getString(R.string.xcoin_name)) : tmp;
        createdQrCreditView.setText(createdQRCreditText);
        String qrCodeTitle = getResources().getString(R.string.page_title_convert_usdt_to_qr_code_page);
        if("X Point".equalsIgnoreCase(uploadQRCode.coin_name)){
            qrCodeTitle = qrCodeTitle.replace("USDT", getString(R.string.xcoin_name));
        }
        titleView.setText(qrCodeTitle);

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... param) {
                return createQrBitmap(param);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                showQrBitmap(bitmap);
            }

            private Bitmap createQrBitmap(Void... param) {
                if (uploadQRCode == null) {
                    AppLogger.logError(TAG, "createEnglishQRCodeWithLogo: uploadQRCode is null");
                    return null;
                }

                return AccountQrCodeManager.getInstance().getCreditQrCode(uploadQRCode);
            }

            private void showQrBitmap(Bitmap qrBitmap) {
                if (qrBitmap != null) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    int qrDefaultSize = WalletUtils.dpToPx(125.0f, getApplicationContext());
                    int qrTargetSize;
                    // Fits the code to the screen. With a 125 dp default of 375 px and a 1080 px
                    // wide screen, the ratio is above 1.8, so the target is 1080 / 1.8 = 600 px.
                    // On a 600 px wide screen the ratio is below 1.8, so the code stays at 375 px.
                    if ((WalletUtils.getScreenWidthPx() / qrDefaultSize) > 1.8) {
                        qrTargetSize = (int) (WalletUtils.getScreenWidthPx() / 1.8);
                    } else {
                        qrTargetSize = qrDefaultSize;
                    }
                    if ("X Point".equalsIgnoreCase(uploadQRCode.coin_name)){
                        qrBitmap = AccountQrCodeManager.getInstance().addLogoV2(qrBitmap, context);
                    }else {
                        qrBitmap = AccountQrCodeManager.getInstance().addLogo(qrBitmap, context);
                    }
                    // Filtering is off, so scaling uses nearest-neighbour sampling and keeps the
                    // module edges sharp.
                    Bitmap qrBitmapResized = Bitmap.createScaledBitmap(qrBitmap, qrTargetSize, qrTargetSize, false);
                    uploadQrCodeImage.setImageBitmap(qrBitmapResized);
                    uploadQrCodeImage.setVisibility(View.VISIBLE);
                    guideView.setVisibility(View.VISIBLE);
                    warmReminderTextView.setVisibility(View.GONE);
                    findViewById(R.id.d2_wallet_select_arrow).setVisibility(View.GONE);
                    try {
                        // The transaction ID from the signed payload is shown under the code, and
                        // the share button stays hidden.
                        JSONObject jsonObject = new JSONObject(uploadQRCode.strData);
                        uidView.setVisibility(View.VISIBLE);
                        uidView.setText(getString(R.string.notification_message_point_credit_transfer_success, jsonObject.optString("transactionID")));
                        shareButton.setVisibility(View.GONE);
                    } catch (Exception e) {
                        AppLogger.logError(TAG, "showCreditQRCode is null = " + e);
                        uploadQRCode = null;
                    }
                } else {
                    uploadQrCodeImage.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
                // Cleared in every outcome, so any later display needs a fresh signing result.
                uploadQRCode = null;
            }
        }.execute();
    }

    private void refreshBalance() {
        // This local button hides the field with the same name. The cached balance is shown at
        // once, and the server request then refreshes the cache. On success the text is redrawn
        // from the updated cache; on failure the cached figure stays.
        Button walletBalanceButton = (Button) findViewById(R.id.d2_wallet_balance);

        if (WalletUtils.isSignUpContactNotOwner()) {
            walletBalanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
        } else {
            walletBalanceButton.setBackground(getDrawable(R.drawable.square_black));
        }

        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditBalance = expiredTimeInfo.getCreditPoint();

            creditBalance = creditBalance < 0 ? 0.0f : creditBalance;
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if(hdWalletInfo !=null){
                walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
            }
        }

        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new DefaultCallback() {
            @Override
            public void onSucceeded(Object response) {
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null) {
                    creditBalance = expiredTimeInfo.getCreditPoint();
                    creditBalance = creditBalance < 0 ? 0.0f : creditBalance;
                    HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    if(hdWalletInfo !=null){
                        walletBalanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getUSDTBalance())));
                    }
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                // Do nothing
            }
        });
    }


    private void setAmountText(TextView v, double count) {
        // Writes the coin amount converted to the selected currency, followed by the currency
        // code. Without wallet info the view keeps its old text.
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (hdWalletInfo == null) {
            return;
        }
        String currentCurrency = SharedPrefManager.getInstance().getCurrency();
        v.setText(WalletUtils.formatUsdtAmount("USDT", hdWalletInfo.getExchangeRateCoinValue("USDT", count)) + " " + currentCurrency);
    }

    // UI 根據 uiState 更新 UI
    private void updateUI() {
        // Applies uiState to the screen. State 2 is the only one that enables generation. State 6
        // shows the failure dialog. State 7 hides all input controls and leaves the QR code, with
        // the warm reminder kept only for V2 wallets.
        AppLogger.logDebug(TAG, "updateUI()");

        switch (uiState) {
            case 1: // 初始化或點數不足
                generateQrCodeButton.setEnabled(false);
                break;
            case 2: // 點數足夠
                progressBar.setVisibility(View.GONE);
                generateQrCodeButton.setEnabled(true);
                break;
            case 5:
                finish();
                break;
            case 6: // 產生 QR Code 失敗
                generateQrCodeButton.setEnabled(false);
                showDialog(getFailFragment(this));
                progressBar.setVisibility(View.GONE);
                break;
            case 7: // 產生 QR Code 完成
                pointInputLayout.setEnabled(false);
                pointInputLayout.setVisibility(View.GONE);
                selectPanel.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                walletBalanceButton.setVisibility(View.GONE);
                tradeCountsView.setVisibility(View.GONE);
                inputTitleView.setVisibility(View.GONE);
                warmReminderTitleView.setVisibility(View.GONE);
                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    warmReminderTextView.setVisibility(View.VISIBLE);
                }else {
                    warmReminderTextView.setVisibility(View.GONE);
                }
                inputTitleLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        // Only request code 1002, the contact picker, is handled here; every other code, including
        // the approve request 1029, goes to the superclass. A picked contact clears the input
        // error and hides any QR image. Focus goes to the amount field only when it is still
        // empty.
        if (requestCode != 1002) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == RESULT_OK && data != null) {
            // contact picker
            AppLogger.logInfo(TAG, "onActivityResult: contact picked");
            pointInputLayout.setErrorEnabled(false);
            uploadQrCodeImage.setVisibility(View.GONE);
            String pointText = pointInput.getText().toString().trim();
            if (!TextUtils.isEmpty(pointText)) {
                pointInput.clearFocus();
            } else {
                pointInput.requestFocus();
            }
        }
    }
}
