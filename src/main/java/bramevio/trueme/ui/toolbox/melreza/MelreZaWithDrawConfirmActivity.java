/*
 * Shows a confirmation screen for sending a coin amount from the user's address to a friend's
 * address, then submits the withdrawal over the network. onCreate reads the addresses, amount and
 * coin name from the launching intent and looks up the fee in stored wallet data, and initViews
 * shows them. A confirm or multi-sign tap posts message 2 or 5 to WithdrawConfirmHandler, which
 * calls submitWithdrawFromIxPool or submitWithdrawByMultiSign on the main thread. Both buttons and
 * both callbacks share the canSubmit flag, which blocks repeat submissions until a request fails.
 * On success the finish screen is opened, a broadcast is sent and this screen closes.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenByMultiSignResp;
import bramevio.trueme.cloud.ruby.model.d2.WithdrawTokenFromIXPoolResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.SupportWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import util.FileUtils;

import java.lang.ref.WeakReference;

public class MelreZaWithDrawConfirmActivity extends BasePinCodeActivity
        implements View.OnClickListener, MessageDialogFragment.DialogListener {
    private static final String TAG = AppLogger.getTagPrefix() + "D2WalletWithDrawConfirmActivity";
    /**
     * Created in onCreate and used by the click handler. It holds this activity only through a
     * weak reference.
     */
    private WithdrawConfirmHandler handler;

    /**
     * onCreate fills the addresses, amount and coin name from intent extras. getStringExtra
     * returns null for an absent extra, so any of these can end up null.
     */
    String yourAddress = "";
    String friendAddress = "";
    String withdrawAmount = "";
    /**
     * Fee text derived in onCreate from the stored support-wallet data. It is shown followed by
     * the display coin name.
     */
    String transactionFee = "";
    String coinName = "";

    /**
     * Cleared when a submission is queued and set again only by a failure callback. After one
     * accepted tap, neither button submits again until a request fails. On success the screen
     * finishes instead.
     */
    private boolean canSubmit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_d2_wallet_withdraw_confirm);
        View container = findViewById(R.id.base_container);
        setSnackbarContainer(container);
        canSubmit = true;
        Intent intent = getIntent();
        if(intent != null) {
            // These extra keys are plain string literals. They must match the keys used by
            // whatever starts this screen.
            yourAddress = intent.getStringExtra("MelreZaWithDrawConfirmActivity.Your.Address");
            friendAddress = intent.getStringExtra("MelreZaWithDrawConfirmActivity.Friend.Address");
            withdrawAmount = intent.getStringExtra("MelreZaWithDrawConfirmActivity.WithDraw.Amounts");
            coinName = intent.getStringExtra("MelreZaWithDrawConfirmActivity.Coin.Name");

            // getTransactionFee is an instance method, so an empty SupportWalletInfo is created
            // just to call it. The fee comes from the array parsed out of the JSON in
            // SharedPrefManager.getSupportMelreZaInfo.
            SupportWalletInfo supportWalletInfo = new SupportWalletInfo();
            SupportWalletInfo[] supportWalletInfoArray = new Gson().fromJson(SharedPrefManager.getInstance().getSupportMelreZaInfo(),
                    SupportWalletInfo[].class);
            // String.valueOf turns the returned fee into the text used in the transaction fee
            // label.
            transactionFee = String.valueOf(supportWalletInfo.getTransactionFee(coinName, supportWalletInfoArray));
        }

        // Created before initViews so the buttons wired there can post to it as soon as they are
        // tapped.
        handler = new WithdrawConfirmHandler(this);

        initViews();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        // The listener is registered here and removed in onStop. It therefore gets switchboard
        // events only between start and stop.
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(this);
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Any of these three ids closes the screen without submitting anything.
            case R.id.back:
            case R.id.cancel_button:
            case R.id.bottom_cancel_button: {
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            }
            // This tap and the multi-sign tap follow the same checks: network, then a stored
            // wallet, then canSubmit.
            case R.id.bottom_confirm_button: {
                AppLogger.logDebug(TAG, "onClick(): save button");
                // When offline, no request is queued. The user sees a network message and can tap
                // again.
                boolean networkAvailable = FileUtils.isNetworkAvailable(this);
                if (!networkAvailable) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                } else {
                    // The stored wallet JSON is parsed only to check that a wallet exists, and the
                    // parsed object is not passed on. With no stored wallet the tap does nothing.
                    HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(),
                            HDWalletInfo.class);
                    if (walletInfo != null) {
                        // canSubmit is checked only after the network and wallet checks pass, so a
                        // blocked tap returns silently.
                        if(!canSubmit) return;
                        canSubmit = false;
                        // Removing any queued message 2 first keeps at most one pending. A delay
                        // of 0 still defers the submit to a later pass of the main looper.
                        handler.removeMessages(2);
                        handler.sendMessageDelayed(handler.obtainMessage(2), 0);
                    }
                }
                break;
            }

            case R.id.bottom_multi_sign_button: {
                AppLogger.logDebug(TAG, "onClick(): bottom_multi_sign_button");
                boolean networkAvailable = FileUtils.isNetworkAvailable(this);
                if (!networkAvailable) {
                    showMessageById(R.string.oobe_email_sign_up_check_network, true);
                } else {
                    HDWalletInfo walletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(),
                            HDWalletInfo.class);
                    if (walletInfo != null) {
                        if(!canSubmit) return;
                        canSubmit = false;
                        // Same pattern as the confirm button, but message 5 leads to
                        // submitWithdrawByMultiSign. Because canSubmit is shared, a pending
                        // confirm also blocks this button.
                        handler.removeMessages(5);
                        handler.sendMessageDelayed(handler.obtainMessage(5), 0);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
    }

    @SuppressLint({"SetTextI18n", "StringFormatMatches"})
    private void initViews() {
        // Only back, confirm and multi-sign get this listener here.
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.bottom_confirm_button).setOnClickListener(this);
        findViewById(R.id.bottom_multi_sign_button).setOnClickListener(this);

        TextView storePaymentSpot = (TextView) findViewById(R.id.d2_wallet_store_payment_spot);
        View titleActionLayout = findViewById(R.id.actionbar_d2_wallet);
        AppCompatImageView backButton = null;
        if (titleActionLayout != null) {
            backButton = (AppCompatImageView) titleActionLayout.findViewById(R.id.back);
        }

        // The same row layout is used for both addresses, so each address TextView is found inside
        // its own container under the shared id d2_wallet_address.
        RelativeLayout yourAddressRelativeLayout = findViewById(R.id.your_address);
        TextView yourAddress = yourAddressRelativeLayout.findViewById(R.id.d2_wallet_address);
        // this.yourAddress is the field; the local TextView with the same name hides it.
        yourAddress.setText(this.yourAddress);

        RelativeLayout friendAddressRelativeLayout = findViewById(R.id.friend_address);
        TextView friendAddress = friendAddressRelativeLayout.findViewById(R.id.d2_wallet_address);
        friendAddress.setText(this.friendAddress);

        TextView transactionFee = findViewById(R.id.transaction_fee);
        // Example: a fee of 0.5 with coin name usdt-trc20 gives the formatted fee label, a space,
        // then USDT.
        transactionFee.setText(getString(R.string.label_text_transaction_fee_without_unit, this.transactionFee) + " " + getDisplayCoinName(coinName));

        TextView tradCountsUSDT = findViewById(R.id.trade_counts_usdt);
        // Double.valueOf throws if withdrawAmount is null or not numeric, which stops onCreate.
        // The parsed amount is formatted for the coin and inserted into the USDT amount label.
        tradCountsUSDT.setText(getString(R.string.label_text_currency_usdt_with_amount, FileUtils.formatAmountForCurrency(coinName, Double.valueOf(withdrawAmount))));
    }

    /**
     * Maps a network-specific coin name to its plain symbol, ignoring case. usdt-erc20, USDT-trc20
     * and USDT-Omni all give USDT, USDC-erc20 gives USDC, and an unlisted name such as LTC comes
     * back unchanged. A null name throws NullPointerException at the first equalsIgnoreCase call.
     */
    private String getDisplayCoinName(String coinName) {
        if (coinName.equalsIgnoreCase("BTC")) {
            return "BTC";
        } else if (coinName.equalsIgnoreCase("ETH")) {
            return "ETH";
        } else if (coinName.equalsIgnoreCase("USDT-erc20")) {
            return "USDT";
        } else if (coinName.equalsIgnoreCase("USDT-trc20")) {
            return "USDT";
        } else if (coinName.equalsIgnoreCase("USDT-Omni")) {
            return "USDT";
        } else if (coinName.equalsIgnoreCase("USDC-erc20")) {
            return "USDC";
        } else {
            return coinName;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String data) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // Both the fail and success dialog tags hide the dialog and then close this screen. Any
        // other tag goes to BasePinCodeActivity.
        switch (tag) {
            case "credit_transfer_fail_dialog": {
                hideDialog();
                finish();
                break;
            }
            case "credit_transfer_success_dialog": {
                hideDialog();
                finish();
                break;
            }
            default: {
                super.onClickConfirmButton(tag, data);
            }
        }
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    ///////////////////////////////////////////////////////////////////////////
    //                   Private Classes
    ///////////////////////////////////////////////////////////////////////////

    // Message 2 withdraws from the IX pool, message 5 withdraws by multi-sign.
    private static class WithdrawConfirmHandler extends Handler {
        /**
         * Weak so a queued message does not keep a finished activity reachable. handleMessage
         * checks for null before using it.
         */
        private WeakReference activityRef;


        WithdrawConfirmHandler(MelreZaWithDrawConfirmActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MelreZaWithDrawConfirmActivity activity = (MelreZaWithDrawConfirmActivity) activityRef.get();
            if (activity != null && msg != null) {
                // Messages that arrive after finish() are dropped, so no request starts for a
                // closing screen.
                if (activity.isFinishing()) {
                    AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                    return;
                }
                AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
                // Any other what value is logged and ignored.
                switch (msg.what) {
                    case 2: {
                        activity.submitWithdrawFromIxPool();
                        break;
                    }
                    case 5:{
                        activity.submitWithdrawByMultiSign();
                        break;
                    }
                }
            } else {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
            }
        }
    }

    private void submitWithdrawFromIxPool() {
        // With an empty amount this returns without a request and without resetting canSubmit, so
        // both buttons stay blocked.
        if (TextUtils.isEmpty(withdrawAmount)) return;

        double withdrawAmountDouble = Double.valueOf(withdrawAmount);
        RubyCloudApi cloudApi = RubyCloudApi.getInstance();
        // The amount goes through FileUtils.floorToCents first and is then combined with the coin
        // name by FileUtils.buildBalanceCounts. The call is asynchronous, and its outcome arrives
        // in the callback below.
        cloudApi.withdrawTokenFromIXPool(FileUtils.buildBalanceCounts(coinName,
                        FileUtils.floorToCents(withdrawAmountDouble)),
                coinName,
                yourAddress,
                friendAddress,
                "",
                new Callback.DefaultCallback<WithdrawTokenFromIXPoolResp>() {
                    @Override
                    public void onSucceeded(WithdrawTokenFromIXPoolResp response) {
                        AppLogger.logDebug(TAG, "withdrawTokenFromIXPool.onSucceeded()");
                        AppLogger.logDebugIfEnabled(TAG, "withdrawTokenFromIXPool = " + new Gson().toJson(response));
                        // A null response leaves canSubmit false and the screen open.
                        if (response != null) {
                            // The intent is built with the application context, but startActivity
                            // is called on this activity.
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            Intent intent = new Intent(context, MelreZaWithDrawFinishActivity.class);
                            intent.putExtra(MelreZaWithDrawFinishActivity.WITH_DRAWFINISH_ACTIVITY_ADDREESS_KEY, friendAddress);
                            // The finish screen needs a non-empty address and a nonzero timestamp,
                            // or it closes at once.
                            intent.putExtra(MelreZaWithDrawFinishActivity.WITH_DRAWFINISH_ACTIVITY_TIMESTAMP_KEY, response.timestamp);
                            startActivity(intent);

                            // Notifies receivers of MelreZaBalanceActivity.addWalletsAction that
                            // a withdrawal went through.
                            context.sendBroadcast(new Intent(MelreZaBalanceActivity.addWalletsAction));

                            finishIfAlive();
                        }
                        handler.removeMessages(2);
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        if (error != null) {
                            // The error code is inserted into the message text of the generic fail
                            // dialog.
                            showDialog(getGenericFailDialog(error,
                                    getString(R.string.dialog_title_withdraw_token_r2_wallet_fail),
                                    getString(R.string.dialog_message_withdraw_token_r2_wallet_fail,
                                            error.getErrorCode())));

                            String errorMessage = error.getMessage();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                AppLogger.logError(TAG,
                                        "withdrawTokenFromIXPool.onFailed: errorMessage = " + errorMessage);
                            }
                        }
                        // Reset on every failure, with or without an error object, so the user can
                        // try again.
                        canSubmit = true;
                        handler.removeMessages(2);
                    }
                });
    }

    private void submitWithdrawByMultiSign() {
        // Mirrors submitWithdrawFromIxPool step for step but calls withdrawTokenByMultiSign with
        // the same arguments. It handles success and failure the same way.
        if (TextUtils.isEmpty(withdrawAmount)) return;

        double withdrawAmountDouble = Double.valueOf(withdrawAmount);
        RubyCloudApi cloudApi = RubyCloudApi.getInstance();
        cloudApi.withdrawTokenByMultiSign(FileUtils.buildBalanceCounts(coinName,
                        FileUtils.floorToCents(withdrawAmountDouble)),
                coinName,
                yourAddress,
                friendAddress,
                "",
                new Callback.DefaultCallback<WithdrawTokenByMultiSignResp>() {
                    @Override
                    public void onSucceeded(WithdrawTokenByMultiSignResp response) {
                        AppLogger.logDebug(TAG, "withdrawTokenByMultiSign.onSucceeded()");
                        AppLogger.logDebugIfEnabled(TAG, "withdrawTokenByMultiSign = " + new Gson().toJson(response));
                        if (response != null) {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            Intent intent = new Intent(context, MelreZaWithDrawFinishActivity.class);
                            intent.putExtra(MelreZaWithDrawFinishActivity.WITH_DRAWFINISH_ACTIVITY_ADDREESS_KEY, friendAddress);
                            intent.putExtra(MelreZaWithDrawFinishActivity.WITH_DRAWFINISH_ACTIVITY_TIMESTAMP_KEY, response.timestamp);
                            startActivity(intent);

                            context.sendBroadcast(new Intent(MelreZaBalanceActivity.addWalletsAction));

                            finishIfAlive();
                        }
                        handler.removeMessages(2);
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        if (error != null) {
                            showDialog(getGenericFailDialog(error,
                                    getString(R.string.dialog_title_withdraw_token_r2_wallet_fail),
                                    getString(R.string.dialog_message_withdraw_token_r2_wallet_fail,
                                            error.getErrorCode())));

                            String errorMessage = error.getMessage();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                AppLogger.logError(TAG,
                                        "withdrawTokenByMultiSign.onFailed: errorMessage = " + errorMessage);
                            }
                        }
                        // As in the pool path, only a failure re-enables the buttons.
                        canSubmit = true;
                        handler.removeMessages(2);
                    }
                });
    }


}
