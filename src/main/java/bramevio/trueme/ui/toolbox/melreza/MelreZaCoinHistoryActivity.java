/*
 * Shows the signed-in user's wallet transfer history as a pull-to-refresh list under a balance
 * header, and routes header taps to the wallet, swap, balance, settings and QR-scan screens. Each
 * resume runs refreshWalletInfo, which redraws the header from cached preferences, starts two
 * server refreshes and calls loadCreditItemsFromDb(true). That load fills creditItems through
 * initCreditItemList, and the MessageHandler then updates the list and, on the first pass only,
 * syncs history from the server and reloads with sync turned off. A local "d2_wallet" broadcast
 * restarts the same load, and message dialogs are answered through the tag-based confirm and
 * cancel callbacks.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.BnsExtra;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.toolbox.d2box.R2SwapTransferNFTActivity;
import bramevio.trueme.ui.toolbox.v2.V2WalletBalanceActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MelreZaCoinHistoryAdapter;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.notification.NotificationHelper;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import util.AppLogger;
import app.util.FabricEvents;
import app.util.WalletUtils;

import broadcast.LocalBroadcastHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the click listener for every header control and as the listener of the message dialogs
 * it builds, so dialog results come back into onClickConfirmButton, onCancelButton and
 * onCancelDialog keyed by the dialog_tag string set when the dialog was built.
 */
public class MelreZaCoinHistoryActivity extends BasePinCodeActivity implements View.OnClickListener, MessageDialogFragment.DialogListener {
    private final static String TAG = AppLogger.getTagPrefix() + "D2WalletCoinHistoryActivity";

    private MelreZaCoinHistoryAdapter historyAdapter;

    private SwipeRefreshLayout historySwipeRefresh;
    private RecyclerView historyRecyclerView;

    private MessageHandler messageHandler;
    private FragmentManager fragmentManager;

    private LostFoundDialogPresenter dialogHelper;
    /**
     * Rows handed to the adapter: filtered credit items sorted newest first, with the
     * CreditItem(3) separator before each row and one after the last. It is a synchronized list
     * because it is rebuilt inside data-load callbacks and read by updateListUI;
     * initCreditItemList clears and refills it in place, so the final reference itself never
     * changes.
     */
    final private List creditItems = Collections.synchronizedList(new ArrayList());
    /**
     * Last credit point read from the stored expiry info; refreshWalletInfo sets it and uses it
     * only to build a debug log line, while the balance labels use the wallet info's USDT balance.
     */
    double creditPoint = 0;

    /**
     * Values for filterMode: 0 keeps every row, 1 keeps rows whose sender ID equals the sign-up
     * uid, 2 keeps the rows whose sender ID differs. filterMode starts at the all mode and is read
     * only in initCreditItemList.
     */
    int filterAllMode = 0;
    int filterSentMode = 1;
    int filterReceivedMode = 2;
    int filterMode = filterAllMode;

    /**
     * Turns each "d2_wallet" broadcast into message 3, which reloads the list from the DB with a
     * server sync. Removing pending 3s before sending means a burst of broadcasts queues at most
     * one reload.
     */
    private BroadcastReceiver walletReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("d2_wallet")) {
                messageHandler.removeMessages(3);
                messageHandler.sendMessage(messageHandler.obtainMessage(3));
            }
        }
    };

    /**
     * Button handler for the LostFoundDialogPresenter dialogs shown with dialog id 4. Confirm and
     * cancel both simply dismiss for choices 24 to 27, which include the recharge (24), network
     * error (26) and no-network (27) dialogs this activity shows; other ids and choices are
     * ignored, and onPick does nothing.
     */
    private LostFoundDialogFragment.ActionListener dialogCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onPick(int dialogId, int choiceId, int pickIndex) {
        }

        @Override
        public void onConfirm(int dialogId, int choiceId, String input) {
            if (dialogId == 4) {
                switch (choiceId) {
                    case 24: {
                        dialogHelper.dismissDialog();
                    }
                    break;
                    case 25: {
                        dialogHelper.dismissDialog();
                    }
                    break;

                    case 26: {
                        dialogHelper.dismissDialog();
                    }
                    break;

                    case 27: {
                        dialogHelper.dismissDialog();
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        @Override
        public void onCancel(int dialogId, int choiceId) {
            if (dialogId == 4) {
                switch (choiceId) {
                    case 24: {
                        dialogHelper.dismissDialog();
                    }
                    break;
                    case 25: {
                        dialogHelper.dismissDialog();
                    }
                    break;
                    case 26: {
                        dialogHelper.dismissDialog();
                    }
                    break;

                    case 27: {
                        dialogHelper.dismissDialog();
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * A new intent reaching an existing instance during a call closes this screen and hands over
     * to whatever launchActivityByCallStatus opens; outside a call the new intent is otherwise not
     * used and the screen stays as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG, "onNewIntent()");

        // Calling states 3, 2 and 1 mean a call is in progress
        if ((SwitchboardManager.getInstance().getCallingState() == 3)
                || (SwitchboardManager.getInstance().getCallingState() == 2)
                || (SwitchboardManager.getInstance().getCallingState() == 1)) {
            AppLogger.logError(TAG, "in talking state, finished MelreZaCoinHistoryActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }
    }

    /**
     * Decides from the current permission state rather than from grantResults: each requested
     * permission is checked again with checkSelfPermission and the missing ones are collected. For
     * request 1106 an empty list starts the QR reader exactly as the scan button does; otherwise
     * the app's system details page opens and this screen closes. Example: permissions {CAMERA}
     * still denied gives a list of size 1 and takes the details path. Other request codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        AppLogger.logDebugFormat(TAG, "requestCode = %d", requestCode);
        List permitNeededList = Collections.synchronizedList(new ArrayList());
        int length = permissions.length;
        for (int i = 0; i < length; i++) {
            if (PackageManager.PERMISSION_GRANTED != androidx.core.content.ContextCompat.checkSelfPermission(this, permissions[i])) {
                permitNeededList.add(permissions[i]);
            }
        }

        switch (requestCode) {
        case 1106:
            if (0 == permitNeededList.size()) {
                AppLogger.logDebug(TAG, "No any permission need grant");
                FabricEvents.accountQrCodeEvent();
                Intent scanIntent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                scanIntent.putExtra("extra_qrcode_action", AddCreditOrContactQRCodeReaderActivity.ACTION_ADD_CREDIT_OR_CONTACT);
                startActivityForResult(scanIntent, 1010);
            } else {
                AppLogger.logWarnFormat(TAG, "some permissions need grant. count = %d", permitNeededList.size());
                startInstalledAppDetailsActivity();
                finish();
            }
            break;

        default: // other requestCodes
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
        }
    }

    /**
     * Swaps the list for the empty-history text. In V2 mode each "USDT" in the message is replaced
     * by the xcoin name string, so the text names the coin that mode lists.
     */
    private void showEmptyView() {
        TextView emptyText = (TextView) findViewById(R.id.empty_history);
        final String emptyPointTransferHistoryText = getString(R.string.empty_point_transfer_history);
        emptyText.setText(SharedPrefManager.getInstance().isV2WalletNotD2() ? emptyPointTransferHistoryText.replace("USDT", getString(R.string.xcoin_name)) :  emptyPointTransferHistoryText);
        emptyText.setVisibility(View.VISIBLE);

        View recyclerView = findViewById(R.id.history_list);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Builds an OK-only message dialog tagged "getNoPremiumShow" and returns it for the caller to
     * show. Confirming it sets the no-wallet-shown pref and hides it, while the cancel button or a
     * cancel of the dialog only hides it. Button labels are read through the application context.
     */
    private MessageDialogFragment createNoPremiumDialog(String title, String message) {
        AppLogger.logDebug(TAG, "getNoPremiumShow()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        // Dialog argument
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "getNoPremiumShow");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        String messageText = TextUtils.isEmpty("") ? message : "";

        bundle.putString("title_text", title);
        bundle.putString("description_text", messageText);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Builds the OK/Cancel confirmation for deleting V2 transactions. Its tag
     * "TAG_V2_TRANSACTION_CANCEL" is what onClickConfirmButton matches to run the delete; the
     * cancel button falls into the default branch of onCancelButton and only hides it.
     */
    private MessageDialogFragment createV2TransactionCancelDialog() {
        AppLogger.logDebug(TAG, "getV2TransactionCancelDialog()");
        // Returns null once the no-wallet dialog has been confirmed, so the delete button passes
        // null to showDialog after that.
        if (SharedPrefManager.getInstance().isNoMelreZaShow()) {
            return null;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);

        // Dialog argument
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "TAG_V2_TRANSACTION_CANCEL");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));

        bundle.putString("title_text", context.getString(R.string.dialog_title_delete_v2_transaction));
        bundle.putString("description_text", context.getString(R.string.dialog_message_delete_v2_transaction));
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Inverse of showEmptyView: sets the same text but hides it and shows the list container;
     * updateListUI calls it right before handing rows to the adapter.
     */
    private void showHistoryList() {
        TextView emptyText = (TextView) findViewById(R.id.empty_history);
        final String emptyPointTransferHistoryText = getString(R.string.empty_point_transfer_history);
        emptyText.setText(SharedPrefManager.getInstance().isV2WalletNotD2() ? emptyPointTransferHistoryText.replace("USDT", getString(R.string.xcoin_name)) :  emptyPointTransferHistoryText);
        emptyText.setVisibility(View.GONE);

        View recyclerView = findViewById(R.id.history_list);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws the header from cached prefs, starts two server requests that update prefs and the
     * header when they answer, and then reloads the list with sync on. It does not wait for either
     * request, so the list load works from whatever is cached at that moment. Called from onResume
     * and from a pull-to-refresh.
     */
    private void refreshWalletInfo() {
        String walletInfoJsonStr =  SharedPrefManager.getInstance().getMelreZaInfo();
        // Gson yields null when the pref holds no JSON, so every read of the cached wallet info in
        // this class is null-checked before use.
        HDWalletInfo melreZaInfo = new Gson().fromJson(walletInfoJsonStr, HDWalletInfo.class);
        if (melreZaInfo != null && melreZaInfo.isBind()) {
            melreZaInfo.hasAddress();
        }

        final Button btnMelreZaBalance = (Button) findViewById(R.id.d2_wallet_balance);
        final Button btnMelreZaBalanceHide = (Button) findViewById(R.id.d2_wallet_balance_hide);
        // Backgrounds depend on two modes: a view-only owner gets purple on both balance buttons;
        // otherwise V2 mode gets green with the delete-transactions button visible, and the other
        // mode gets the tether-green style with that button hidden. The arrow background set first
        // on the plain balance button is always replaced by one of the two branches.
        if (WalletUtils.isViewOnlyOwner()) {
           btnMelreZaBalance.setBackground(getDrawable(R.drawable.button_casper_sqare_purple));
           btnMelreZaBalanceHide.setBackground(getDrawable(R.drawable.button_casper_sqare_purple));
        } else {
            btnMelreZaBalance.setBackground(getDrawable(R.drawable.button_casper_sqare_arrow_tether_green));
            if( SharedPrefManager.getInstance().isV2WalletNotD2()){
                findViewById(R.id.v2_transaction_delete).setVisibility(View.VISIBLE);
                btnMelreZaBalance.setBackground(getDrawable(R.drawable.button_casper_sqare_green));
                btnMelreZaBalanceHide.setBackground(getDrawable(R.drawable.button_casper_sqare_green));
            }else  {
                findViewById(R.id.v2_transaction_delete).setVisibility(View.GONE);
                btnMelreZaBalance.setBackground(getDrawable(R.drawable.button_casper_sqare_tether_green));
                btnMelreZaBalanceHide.setBackground(getDrawable(R.drawable.button_casper_sqare_tether_green));
            }
        }

        // Balance labels and show/hide visibility are updated only when expiry info has been
        // stored; without it the buttons keep the placeholder text from onCreate. The amount shown
        // comes from the cached wallet info, not from creditPoint.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditPoint = expiredTimeInfo.getCreditPoint();
            if (melreZaInfo != null)   {
                btnMelreZaBalance.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", melreZaInfo.getUSDTBalance())));
                btnMelreZaBalanceHide.setText(getString(WalletUtils.getUsdtAmountLabelRes(), getString(R.string.d2_wallet_hidden_amount_string)));
            }
            String formattCreditpoint = WalletUtils.formatUsdtAmount("USDT", creditPoint);
            AppLogger.logDebugIfEnabled(TAG, "r2Credit = " + formattCreditpoint);

            // Exactly one of the two balance buttons is visible: the amount when the show pref is
            // on, the masked amount otherwise.
            if(SharedPrefManager.getInstance().isMelreZaCoinShow()) {
                btnMelreZaBalance.setVisibility(View.VISIBLE);
                findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.GONE);
            } else {
                btnMelreZaBalance.setVisibility(View.GONE);
                findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.VISIBLE);
            }
        }
        // Fetches the wallet's bind mode and addresses. A response with a non-empty bind mode
        // replaces the cached wallet info, which later reads pick up; the header is not redrawn
        // from this callback. The expiry info loaded above gets the USDT balance as its credit
        // point through a long cast, so 12.75 becomes 12.
        RubyCloudApi.getInstance().getMelreZaAddress(new DefaultCallback() {
            public void onAddressResponse(GetMelreZaAddressResp response) {
                AppLogger.logDebug(TAG, "getMelreZaAddress.onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "getMelreZaAddress = " + new Gson().toJson(response));

                if (null != response && !TextUtils.isEmpty(response.bind_mode)) {
                    HDWalletInfo melreZaInfo = new HDWalletInfo();
                    melreZaInfo.setUIMode(response.bind_mode, response.email, response.addresses);
                    SharedPrefManager.getInstance().setMelreZaInfo(melreZaInfo);
                    if (expiredTimeInfo != null) {
                        expiredTimeInfo.setCreditPoint((long) melreZaInfo.getUSDTBalance());
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }

            @Override
            public void onSucceeded(Object response) {
                // Assumes the response is a GetMelreZaAddressResp.
                onAddressResponse((GetMelreZaAddressResp) response);
            }
        });
        // The title is the wallet title resource, or for a view-only owner the local part of the
        // stored owner address; the expiry callback below sets it again the same way.
        TextView walletTitle = (TextView) findViewById(R.id.title);
        walletTitle.setText(getString(WalletUtils.getWalletTitleResId(false)));
        if (WalletUtils.isViewOnlyOwner()) {
            walletTitle.setText(WalletUtils.getLocalPart(SharedPrefManager.getInstance().getMelreZaOwner()));
        }

        // When the expiry time refresh succeeds, prefs are read again and the balance labels,
        // title and show/hide visibility are redrawn, so wallet info stored by the address call
        // can appear without leaving the screen. Failure leaves the header as drawn above.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new DefaultCallback() {
            @Override
            public void onSucceeded(Object obj) {
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null) {
                    creditPoint = expiredTimeInfo.getCreditPoint();
                    String walletInfoJsonStr =  SharedPrefManager.getInstance().getMelreZaInfo();
                    HDWalletInfo melreZaInfo = new Gson().fromJson(walletInfoJsonStr, HDWalletInfo.class);
                    if (melreZaInfo != null) {
                        btnMelreZaBalance.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", melreZaInfo.getUSDTBalance())));
                        btnMelreZaBalanceHide.setText(getString(WalletUtils.getUsdtAmountLabelRes(), getString(R.string.d2_wallet_hidden_amount_string)));
                    }

                    walletTitle.setText(getString(WalletUtils.getWalletTitleResId(false)));

                    if (WalletUtils.isViewOnlyOwner()) {
                        walletTitle.setText(WalletUtils.getLocalPart(SharedPrefManager.getInstance().getMelreZaOwner()));
                    }

                    String formattCredit = WalletUtils.formatUsdtAmount("USDT", creditPoint);
                    AppLogger.logDebugIfEnabled(TAG, "r2Credit = " + formattCredit);
                    if(SharedPrefManager.getInstance().isMelreZaCoinShow()) {
                        btnMelreZaBalance.setVisibility(View.VISIBLE);
                        findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.GONE);
                    } else {
                        btnMelreZaBalance.setVisibility(View.GONE);
                        findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {
            }
        });

        // Reload with bSyncCredit true: cached rows are shown first and one server sync follows
        // through message 8.
        loadCreditItemsFromDb(true);
    }

    /**
     * isActivityFinishing
     *
     * @return {@code true} when activity is finishing
     */
    private boolean isActivityFinishing() {
        return isFinishing();
    }

    /**
     * Creates the dialog presenter on demand; each show*Dialog method calls it when dialogHelper
     * is still null.
     */
    private void initDialogHelper() {
        dialogHelper = new LostFoundDialogPresenter();
        dialogHelper.setFragmentManager(getSupportFragmentManager());
    }

    // Router
    @Override
    public void onClick(View v) {
        // true: open the swap page, false: open the balance page
        boolean openSwap = true;
        // Cases that return handle the tap completely. The balance buttons and the swap button
        // break out of the switch with openSwap set, and the shared routing after the switch then
        // opens the balance page for false or the swap page for true. Back and title finish with
        // RESULT_OK; the three radio buttons do nothing.
        switch (v.getId()) {
        case R.id.back: // pass through
        case R.id.title: {
            setResult(RESULT_OK);
            finish();
        } return;

        case R.id.greenRadioButton: {
        } return;

        case R.id.whiteRadioButton: {
        } return;

        case R.id.blackRadioButton: {
        } return;

        case R.id.d2_wallet_balance:
        case R.id.d2_wallet_balance_hide:
        case R.id.d2y_wallet_button:
            openSwap = false;
            break;

        // With the camera granted, starts the QR reader for adding a credit or contact with
        // request code 1010; otherwise requests the camera with code 1106, which
        // onRequestPermissionsResult handles.
        case R.id.r2_scan_img: {
            if (true == checkSelfSinglePermission(Manifest.permission.CAMERA)) {

                FabricEvents.accountQrCodeEvent();
                Intent scanIntent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                scanIntent.putExtra("extra_qrcode_action", AddCreditOrContactQRCodeReaderActivity.ACTION_ADD_CREDIT_OR_CONTACT);
                startActivityForResult(scanIntent, 1010);
            } else {
                requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
            }
            return;
        }

        // Flips the show-balance pref and swaps both pairs of views to match, then notifies the
        // adapter so its rows are bound again under the new setting. Either icon id runs the same
        // toggle.
        case R.id.d2_wallet_show:
        case R.id.d2_wallet_hide: {
            if(SharedPrefManager.getInstance().isMelreZaCoinShow()) {
                SharedPrefManager.getInstance().setMelreZaCoinShow(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.d2_wallet_show).setVisibility(View.GONE);
                        findViewById(R.id.d2_wallet_hide).setVisibility(View.VISIBLE);
                        findViewById(R.id.d2_wallet_balance).setVisibility(View.GONE);
                        findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.VISIBLE);
                        if(null != historyAdapter) {
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                });
            } else {
                SharedPrefManager.getInstance().setMelreZaCoinShow(true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.d2_wallet_show).setVisibility(View.VISIBLE);
                        findViewById(R.id.d2_wallet_hide).setVisibility(View.GONE);
                        findViewById(R.id.d2_wallet_balance).setVisibility(View.VISIBLE);
                        findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.GONE);
                        if(null != historyAdapter) {
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
        return;

        // Asks for confirmation only; the delete itself runs when onClickConfirmButton receives
        // this dialog's tag.
        case R.id.v2_transaction_delete :{

            MessageDialogFragment dialog = createV2TransactionCancelDialog();

            showDialog(dialog);

            return;
        }
        // Opens the V2 balance page only when the cached wallet has both a V2 and a D2 address;
        // otherwise the tap does nothing.
        case R.id.d2_wallet_select_arrow: {
            String walletInfo = SharedPrefManager.getInstance().getMelreZaInfo();
            HDWalletInfo melreZaInfo = new Gson().fromJson(walletInfo, HDWalletInfo.class);
            if (null != melreZaInfo && melreZaInfo.hasV2Address() && melreZaInfo.hasD2Address()) {
                Intent intent = new Intent(this, V2WalletBalanceActivity.class);
                startActivity(intent);
            }
        } return;

        // Only a sign-up contact email as owner may use swap; anyone else gets the sharing-wallet
        // dialog. Allowed taps break out to the shared routing with openSwap still true.
        case R.id.r2_swap_button: {
            String oobeEmail = SharedPrefManager.getInstance().getMelreZaOwner();

            //
            // Not signUpEmail, can't share
            //
            if (!WalletUtils.isSignUpContactEmail(oobeEmail)) {
                MessageDialogFragment dialog = getGenericFailDialog(null, getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner));
                showDialog(dialog);
                return;
            }
         } break;

        // A cached wallet that is present but not bound gets the need-to-bind dialog; with no
        // cached info or a bound wallet the settings page opens.
        case R.id.wallet_set: {
            String walletInfo = SharedPrefManager.getInstance().getMelreZaInfo();
            HDWalletInfo melreZaInfo = new Gson().fromJson(walletInfo, HDWalletInfo.class);
            if(null != melreZaInfo && !melreZaInfo.isBind()) {
                MessageDialogFragment dialog = getGenericFailDialog(null, getString(R.string.page_title_r2_wallet_page), getString(R.string.dialog_message_need_to_bind_d2_wallet));
                showDialog(dialog);
                return;
            }
            Intent intent = new Intent(this, MelreZaSettingActivity.class);
            startActivity(intent);
        } return;

        default:
            return;
        }

        // Shared routing for the balance and swap buttons. A sharing user who is not the owner is
        // stopped with a dialog, and V2 mode ends the tap with no action. The device token is
        // logged only as set or not set.
        String walletInfo = SharedPrefManager.getInstance().getMelreZaInfo();
        String deviceToken = SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken();
        AppLogger.logDebugIfEnabled(TAG, "melreZaDeviceToken set = " + !TextUtils.isEmpty(deviceToken));
        AppLogger.logDebugIfEnabled(TAG, "melreZaInfo = " + walletInfo);
        if (WalletUtils.isSharingWalletNotOwner()) {
            MessageDialogFragment dialog = getGenericFailDialog(null, getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner));
            showDialog(dialog);
            return;
        }

        if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
            return;
        }
        HDWalletInfo melreZaInfo = new Gson().fromJson(walletInfo, HDWalletInfo.class);
        // A bound wallet with no address, or one in the email re-OOBE state, needs wallet creation
        // first: users with create permission go to MelreZaActivity, others get the no-permission
        // dialog. A bound wallet with an address opens swap or balance per openSwap, but only when
        // isR2WalletNotD2 is false.
        if (null != melreZaInfo && melreZaInfo.isBind()) {

            if (!melreZaInfo.hasAddress() || melreZaInfo.isEmail_ReOobe()) {
                if (!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
                    MessageDialogFragment dialog = createNoPremiumDialog(getString(R.string.page_title_r2_wallet_page), getString(R.string.dialog_message_warning_by_no_hdwallet_create_permission_yet));
                    showDialog(dialog);
                } else {
                    Intent intent = new Intent(this, MelreZaActivity.class);
                    startActivity(intent);
                }
            }else{
                if(!SharedPrefManager.getInstance().isR2WalletNotD2()) {
                    if (openSwap) {
                        Intent intent = new Intent(this, R2SwapTransferNFTActivity.class);
                        startActivity(intent);
                    }else{
                        Intent intent = new Intent(this, MelreZaBalanceActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }else  {    // doesn't have wallet, get wallet

            // No cached info or an unbound wallet goes through the same create-permission check as
            // the bound case without an address.
            if (!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
                MessageDialogFragment dialog = createNoPremiumDialog(getString(R.string.page_title_r2_wallet_page), getString(R.string.dialog_message_warning_by_no_hdwallet_create_permission_yet));
                showDialog(dialog);
            } else {
                Intent intent = new Intent(this, MelreZaActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Single-argument confirms go through the two-argument form with no input text.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String inputText) {
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        // Dispatches on the dialog_tag of the confirmed dialog. "getR2TTokenWalletDialog" repeats
        // the create-permission check from onClick; "getNoPremiumShow" records that the dialog was
        // seen, which makes createV2TransactionCancelDialog return null from then on; unknown tags
        // go to the base class.
        switch (tag) {
        case "getR2TTokenWalletDialog": {
            if (!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
                MessageDialogFragment dialog = createNoPremiumDialog(getString(R.string.page_title_r2_wallet_page), getString(R.string.dialog_message_warning_by_no_hdwallet_create_permission_yet));
                showDialog(dialog);
            } else {
                Intent intent = new Intent(this, MelreZaActivity.class);
                startActivity(intent);
            }
        }
        break;

        case "getNoPremiumShow": {
            SharedPrefManager.getInstance().setNoMelreZaShow(true);
            hideDialog();
        }
        break;

        // Hides the dialog, then deletes all X point transactions. Each onDeleteLog reloads the
        // credit DAO on the UI thread and rebuilds the list without a server sync, whether that
        // reload fails or succeeds; the other log callbacks are ignored.
        case "TAG_V2_TRANSACTION_CANCEL": {
            hideDialog();
            SwitchboardManager.getInstance().deleteAllXPointTransaction(new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {

                }

                @Override
                public void onDeleteLog(LogItem item) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SwitchboardManager.getInstance().loadCreditDAOcreditItemList(new NormalCallback() {
                                @Override
                                public void onFail() {
                                    initCreditItemList(false);
                                }

                                @Override
                                public void onSucceeded() {
                                    initCreditItemList(false);
                                }
                            });
                        }
                    });
                }

                @Override
                public void onLogList(List logDataList) {

                }
            });
            break;
        }
        default: {
            super.onClickConfirmButton(tag, inputText);
        }
        }
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");
        // Every tag, including "getNoPremiumShow", only hides the dialog here; the pref written on
        // confirm is left unchanged.
        switch (tag) {
        case "getNoPremiumShow": {
            hideDialog();
        }
        break;

        default: {
            hideDialog();
        }
        break;
        }
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");
        // Only the no-permission dialog is hidden when cancelled this way; for any other tag this
        // method does nothing.
        switch (tag) {
        case "getNoPremiumShow": {
            hideDialog();
        }
        break;
        default:
            break;
        }
    }

    /**
     * On create activity
     * @param  savedInstanceState saved instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners once; data loading is left to onResume, which calls
        // refreshWalletInfo. The call-state check runs after super.onCreate but before
        // setContentView, so a screen opened during a call finishes without inflating its layout.
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Calling states 3, 2 and 1 mean a call is in progress
        if ((SwitchboardManager.getInstance().getCallingState() == 3)
                || (SwitchboardManager.getInstance().getCallingState() == 2)
                || (SwitchboardManager.getInstance().getCallingState() == 1)) {
            AppLogger.logError(TAG, "in talking state, finished MelreZaCoinHistoryActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }

        setContentView(R.layout.activity_credit_history);

        setSnackbarContainer(findViewById(R.id.base_container));

        // Register the click listener
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.greenRadioButton).setOnClickListener(this);
        findViewById(R.id.whiteRadioButton).setOnClickListener(this);
        findViewById(R.id.blackRadioButton).setOnClickListener(this);

        findViewById(R.id.r2_scan_img).setOnClickListener(this);

        findViewById(R.id.d2_wallet_show).setOnClickListener(this);
        findViewById(R.id.d2_wallet_hide).setOnClickListener(this);

        findViewById(R.id.d2_wallet_select_arrow).setOnClickListener(this);

        findViewById(R.id.wallet_set).setOnClickListener(this);
        findViewById(R.id.v2_transaction_delete).setOnClickListener(this);

        // The settings button is hidden when the cached wallet already has a V2 address.
        String walletInfo = SharedPrefManager.getInstance().getMelreZaInfo();
        HDWalletInfo melreZaInfo = new Gson().fromJson(walletInfo, HDWalletInfo.class);
        if(null != melreZaInfo && melreZaInfo.hasV2Address()) {
            findViewById(R.id.wallet_set).setVisibility(View.GONE);
        }

        TextView walletTitle = (TextView) findViewById(R.id.title);
        walletTitle.setText(getString(WalletUtils.getWalletTitleResId(false)));
        if (WalletUtils.isViewOnlyOwner()) {
            walletTitle.setText(WalletUtils.getLocalPart(SharedPrefManager.getInstance().getMelreZaOwner()));
        }

        // The amount button starts with the placeholder "00.00" in the amount label until
        // refreshWalletInfo fills in the cached balance, while the hide button shows the masked
        // amount string.
        Button btnMelreZaBalance = (Button) findViewById(R.id.d2_wallet_balance);
        btnMelreZaBalance.setText(getString(WalletUtils.getUsdtAmountLabelRes(), "00.00"));
        btnMelreZaBalance.setOnClickListener(this);
        Button btnMelreZaBalanceHide = (Button) findViewById(R.id.d2_wallet_balance_hide);
        btnMelreZaBalanceHide.setText(getString(WalletUtils.getUsdtAmountLabelRes(), getString(R.string.d2_wallet_hidden_amount_string)));
        btnMelreZaBalanceHide.setOnClickListener(this);
        findViewById(R.id.d2y_wallet_button).setOnClickListener(this);

        // Show/hide icons and balance buttons start in step with the show-balance pref; the toggle
        // in onClick keeps them that way.
        if(SharedPrefManager.getInstance().isMelreZaCoinShow()) {
            findViewById(R.id.d2_wallet_show).setVisibility(View.VISIBLE);
            findViewById(R.id.d2_wallet_hide).setVisibility(View.GONE);
            btnMelreZaBalance.setVisibility(View.VISIBLE);
            findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.GONE);
        } else {
            findViewById(R.id.d2_wallet_show).setVisibility(View.GONE);
            findViewById(R.id.d2_wallet_hide).setVisibility(View.VISIBLE);
            btnMelreZaBalance.setVisibility(View.GONE);
            findViewById(R.id.d2_wallet_balance_hide).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.status_go_forward).setVisibility(View.GONE);

        // The handler is built here on the main thread, and the no-argument Handler constructor
        // binds it to the creating thread's looper, so every message below is handled on the main
        // thread.
        messageHandler = new MessageHandler(this);
        dialogHelper = new LostFoundDialogPresenter();
        dialogHelper.setFragmentManager(getSupportFragmentManager());
        fragmentManager = getSupportFragmentManager();

        // Rows reach the adapter only through updateListUI, which hands it creditItems.
        historyAdapter = new MelreZaCoinHistoryAdapter(this);

        // Set the layout manager
        historyRecyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        historyRecyclerView.setLayoutManager(layoutManager);
        historyRecyclerView.setAdapter(historyAdapter);

        // Pull-to-refresh starts enabled; the listener disables it while a refresh runs and
        // resumeSwipeRefresh enables it again.
        historySwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.history_swipe_refresh);
        historySwipeRefresh.setEnabled(true);
        historySwipeRefresh.setOnRefreshListener(refreshListener);

		// From API 33 (TIRAMISU) a context-registered receiver needs an export flag;
		// RECEIVER_NOT_EXPORTED limits the "d2_wallet" action to broadcasts sent from this app.
		// Older releases use the unflagged overload.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(walletReceiver, new IntentFilter("d2_wallet"), RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(walletReceiver, new IntentFilter("d2_wallet"));
		}
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");

        LocalBroadcastHelper.getInstance(this).unregisterReceiver(walletReceiver);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        // Refresh wallet info from server, then update the view
        super.onResume();

        // Every return to the screen redraws the header and reloads the list, including the first
        // start right after onCreate.
        refreshWalletInfo();
    }

    /**
     * On start activity
     */
    @Override
    public void onStart() {
        // Rebinds the current rows on start so changes made while stopped, such as the
        // show-balance pref, appear; no data is loaded here.
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
        if (null != historyAdapter) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh swipe, checkin with history
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Acts only while the layout reports refreshing, then disables the gesture so another
            // pull cannot start a second refresh before resumeSwipeRefresh runs.
            if (historySwipeRefresh.isRefreshing()) {

                // Disable refresh until finish
                historySwipeRefresh.setEnabled(false);
                refreshHistory();
            }
        }
    };

    /**
     * Both fields are set in onCreate, so a refresh arriving before that is dropped; otherwise it
     * runs the same path as onResume.
     */
    private void refreshHistory() {
        AppLogger.logDebug(TAG, "refreshingOrInitContactList()");
        // Null guard
        if (null == historySwipeRefresh) {
            return;
        }

        if (null == messageHandler) {
            return;
        }

        refreshWalletInfo();
    }

    /**
     * Reached through message 8. After the server sync finishes, whether it succeeded or not, the
     * DB is reloaded with bSyncCredit false, so the new rows show without another sync being
     * requested; that stops the load, sync, load cycle after one round.
     */
    public void syncCreditHistoryAfterRefresh() {
        AppLogger.logDebug(TAG, "syncCreditHistoryAfterRefresh()");
        /**
         * Sync credit history, then reload DB credit list and update list view
         */
        syncCreditHistory(new SyncCallback() {
            @Override
            public void onComplete() {
                AppLogger.logDebug(TAG, "synCreditHistory: onSyncDone");
                loadCreditItemsFromDb(false);
            }
        });
    }

    /**
     * Ends the refresh spinner and re-enables pulling, undoing what the refresh listener did. It
     * runs after each list update, since message 6 falls into 7, and after an empty reload through
     * message 7.
     */
    private void resumeSwipeRefresh() {
        if (isActivityFinishing() || (historySwipeRefresh == null)) {
            AppLogger.logError(TAG,
                    "resumeSwipeRefresh: activity is finish or mContactSwipeRefreshLayout is null");
            return;
        }
        historySwipeRefresh.setRefreshing(false);
        historySwipeRefresh.setEnabled(true);
        historySwipeRefresh.setOnRefreshListener(refreshListener);
    }

    /**
     * Rebuilds creditItems from the DAO's cached list: filter, sort newest first, insert
     * separators, then post message 8 (server sync, only when bSyncCredit) and message 6 (update
     * the list and end the refresh). Both posts remove pending copies first, so repeated rebuilds
     * queue at most one of each.
     */
    private void initCreditItemList(boolean bSyncCredit) {
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        List contacts = SwitchboardManager.getInstance().getCreditItemList();
        int count = contacts.size();

        AppLogger.logDebugFormat(TAG, "initCreditItemList: contact count = %d", count);

        // Clear contact item list first
        creditItems.clear();

        // Add contact here
        if (count > 0) {
            // Copies the DAO list and iterates the copy, so the loop works on a fixed set of
            // items.
            List tempContacts = Collections.synchronizedList(new ArrayList());
            tempContacts.addAll(contacts);

            for (CreditItem creditItem : (List<CreditItem>)tempContacts) {
                if (null == creditItem) {
                    AppLogger.logWarn(TAG, "initCreditItemList: creditItem is null");
                    continue;
                }

                // Ownership filter on the sign-up contact's email, compared case-insensitively
                // with sender and receiver: a view-only owner skips every row involving that
                // email, any other user keeps only rows involving it. loadSignUpContact must
                // return a contact with an email here, since both are dereferenced.
                if (WalletUtils.isViewOnlyOwner()) {
                    if (signUpContact.getEmail().equalsIgnoreCase(creditItem.getSenderEMail()) || signUpContact.getEmail().equalsIgnoreCase(creditItem.getReceiverEMail())) {
                        continue;
                    }
                } else {
                    if (signUpContact.getEmail().equalsIgnoreCase(creditItem.getSenderEMail()) || signUpContact.getEmail().equalsIgnoreCase(creditItem.getReceiverEMail())) {

                    } else {
                        continue;
                    }
                }

                // Coin filter on the row's extra JSON: in V2 mode rows whose coin_name is not "X
                // Point" are dropped, otherwise "X Point" rows are dropped; a row whose extra
                // parses to null passes this check. Rows with status "v2wallet-transaction-fee"
                // are dropped in both modes.
                BnsExtra bnsExtra = new Gson().fromJson(creditItem.getExtra(), BnsExtra.class);
                if ((null != bnsExtra && (SharedPrefManager.getInstance().isV2WalletNotD2() ? !"X Point".equalsIgnoreCase(bnsExtra.coin_name) : "X Point".equalsIgnoreCase(bnsExtra.coin_name)))
                        || (!TextUtils.isEmpty(creditItem.getStatus()) && creditItem.getStatus().equalsIgnoreCase("v2wallet-transaction-fee"))) {
                    continue;
                }

                // Direction filter by sender ID against the sign-up uid: received mode keeps rows
                // where they differ, sent mode keeps rows where they match, and the all mode keeps
                // every remaining row.
                if(filterMode == filterReceivedMode) {
                    if (!signUpContact.getUid().equalsIgnoreCase(creditItem.getSenderID())) {
                        creditItems.add(creditItem);
                    }
                } else  if(filterMode == filterSentMode) {
                    if (signUpContact.getUid().equalsIgnoreCase(creditItem.getSenderID())) {
                        creditItems.add(creditItem);
                    }
                } else {
                    creditItems.add(creditItem);
                }
            }
        }

        // Sorts by createdAt descending; rows created at 200 and 100 come out 200 first, then 100.
        Collections.sort(creditItems, new Comparator<CreditItem>() {
            @Override
            public int compare(CreditItem creditItem1, CreditItem creditItem2) {
                return Long.compare(creditItem2.getCreatedAt(), creditItem1.getCreatedAt());
            }
        });

        // Put a separator item before every entry and one at the end
        CreditItem creditItem = new CreditItem(3);
        // One shared separator object is inserted at every even index, stepping by 2 because each
        // insert shifts the rest right. Example: [A, B, C] becomes [S, A, B, C] at i=0, [S, A, S,
        // B, C] at i=2, [S, A, S, B, S, C] at i=4; the size is then 6, the loop ends, and the
        // trailing add gives [S, A, S, B, S, C, S]. With no rows the loop is skipped and the list
        // holds a single separator.
        int i =0;
        for(i = 0; i < creditItems.size(); i+=2)  {
            creditItems.add(i, creditItem);
        }

        creditItems.add(creditItems.size(), creditItem);

        if (bSyncCredit) {
            messageHandler.removeMessages(8);
            messageHandler.sendMessage(messageHandler.obtainMessage(8));
        }

        messageHandler.removeMessages(6);
        messageHandler.sendMessage(messageHandler.obtainMessage(6));
    }

    private interface SyncCallback {
        void onComplete();
    }

    /**
     * Offline, shows a network message and completes at once so the caller still reloads the DB.
     * Online, it first requests the domain entrance, and only that success starts the history sync
     * on a single-thread executor, which is shut down after its one task so the thread ends with
     * it. onFailed of the entrance request only logs and does not call the callback.
     */
    private void syncCreditHistory(
            final SyncCallback callback) {
        AppLogger.logDebug(TAG, "synCreditHistory()");

        if (!WalletUtils.isNetworkAvailable(MelreZaCoinHistoryActivity.this)) {
            AppLogger.logWarn(TAG, "synCreditHistory: network is not available");
            showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
            if (null != callback) {
                callback.onComplete();
            }

            return;
        }

        ExecutorService es = Executors.newFixedThreadPool(1);
        final Runnable getDomainContactTask = new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "synCreditHistory: run getDomainContactTask");
                syncCreditHistoryFromServer(false, true, new SyncCallback() {
                    @Override
                    public void onComplete() {
                        if (null != callback) {
                            callback.onComplete();
                        }
                    }
                });
            }
        };

        RubyCloudManager.getInstance().getDomainEntrance(new DefaultCallback() {
            public void onEntranceResponse(Entrance response) {
                AppLogger.logDebug(TAG, "synCreditHistory, getDomainEntrance onSucceeded()");
                es.execute(getDomainContactTask);
                es.shutdown();
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "synCreditHistory, getDomainEntrance onFailed()");
            }

            /* success callback */
            @Override
            public void onSucceeded(Object response) {
                onEntranceResponse((Entrance) response);
            }
        });
    }

    /**
     * Requests every history record between the saved query start time and now. bFullSync and
     * bShowToast are only logged. The callback completes on the UI thread after success or
     * failure, and immediately when the activity is already finishing.
     */
    private void syncCreditHistoryFromServer(final boolean bFullSync, boolean bShowToast, final SyncCallback callback) {
        AppLogger.logInfoFormat(TAG, "syncCreditHistoryFromServer: bFullSync = %b, bShowToast = %b",
                bFullSync, bShowToast);
        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "syncCreditHistoryFromServer: activity is null or finishing");
            if (null != callback) {
                callback.onComplete();
            }

            return;
        }

        // The start time is kept in milliseconds. Zero means no query was made yet, so the current
        // time is saved and read back, and the first sync covers the window from that moment to
        // now.
        long nQueryStartTime = SharedPrefManager.getInstance().loadCreditHistoryQueryStartTime();
        if (nQueryStartTime == 0) { // never query history
            SharedPrefManager.getInstance().saveCreditHistoryQueryStartTime(System.currentTimeMillis());
            nQueryStartTime = SharedPrefManager.getInstance().loadCreditHistoryQueryStartTime();
        }

        // Both times go to the sync call in Unix seconds, narrowed to int.
        final long nQueryEndTime = System.currentTimeMillis() / 1000L;
        // Both bounds are passed as whole seconds narrowed to int: a start of 5,000 ms becomes 5.
        // The narrowing keeps values unchanged only up to Integer.MAX_VALUE seconds.
        RubyCloudManager.getInstance().syncRubyCloudAllMelreZaHistory((int) (nQueryStartTime / 1000L),
                (int) nQueryEndTime, 0, true, "all",
                new OnRubyCloudCallback() {
                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncCreditHistoryFromServer: onFailed()");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != callback) {
                                    callback.onComplete();
                                }
                            }
                        });
                    }

                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG,
                                "syncRubyCloudAllCreditHistory: onSucceeded()");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != callback) {
                                    callback.onComplete();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Synchronized with updateListUI so two loads don't overlap.
     */
    public synchronized void loadCreditItemsFromDb(final boolean bSyncCredit) {
        // A finishing activity is only logged and the load still runs; the messages it posts are
        // later dropped because handleMessage skips all work once the activity is finishing.
        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "initCreditItemListByDB: activity is null or finishing");
        }

        // Asks the DAO to load its cached list, then reads the result back through
        // getCreditItemList in the callback. With an empty cache and bSyncCredit set, message 8 is
        // posted directly, so a first load with nothing cached still reaches the server.
        SwitchboardManager.getInstance().loadCreditDAOcreditItemList(new NormalCallback() {
            @Override
            public void onFail() {
                // Failure and success are handled the same way: a non-empty cache builds the list,
                // and an empty cache starts a server sync when bSyncCredit is set, or otherwise
                // shows the empty view and ends the refresh.
                if (SwitchboardManager.getInstance().getCreditItemList().size() != 0) {
                    // Init success, then init list UI
                    initCreditItemList(bSyncCredit);
                } else {
                    if (bSyncCredit) {
                        messageHandler.removeMessages(8);
                        messageHandler.sendMessage(messageHandler.obtainMessage(8));
                    } else {
                        messageHandler.removeMessages(9);
                        messageHandler.sendMessage(messageHandler.obtainMessage(9));
                        messageHandler.sendMessage(messageHandler.obtainMessage(7));
                    }
                }
            }

            @Override
            public void onSucceeded() {
                if (SwitchboardManager.getInstance().getCreditItemList().size() != 0) {
                    // Init success, then init list UI
                    initCreditItemList(bSyncCredit);
                } else {
                    if (bSyncCredit) {
                        messageHandler.removeMessages(8);
                        messageHandler.sendMessage(messageHandler.obtainMessage(8));
                    } else {
                        messageHandler.removeMessages(9);
                        messageHandler.sendMessage(messageHandler.obtainMessage(9));
                        messageHandler.sendMessage(messageHandler.obtainMessage(7));
                    }
                }
            }
        });
    }

    /**
     * Replaces any open presenter dialog with the network error dialog (id 4, choice 26), whose
     * text RestfulError.getQrcodeErrMsg derives from errorCode; reached by message 13 carrying the
     * int code in msg.obj.
     */
    private void showNetworkErrorDialog(int errorCode) {
        AppLogger.logDebug(TAG, "updateNoNetworkDialog()");

        if (null == dialogHelper) {
            initDialogHelper();
        }

        dialogHelper.dismissDialog();
        String message = RestfulError.getQrcodeErrMsg(getApplicationContext(), errorCode);
        dialogHelper.showDialog(4, 26, message, dialogCallback);
    }

    /**
     * Same dialog as showNetworkErrorDialog but with a ready-made message; reached by message 14
     * carrying a String in msg.obj.
     */
    private void showNetworkErrorDialogWithMessage(String msg) {
        AppLogger.logDebug(TAG, "updateNoNetworkDialog()");

        if (null == dialogHelper) {
            initDialogHelper();
        }

        dialogHelper.dismissDialog();
        dialogHelper.showDialog(4, 26, msg, dialogCallback);
    }

    /**
     * No-network dialog, id 4 choice 27, shown with no custom text; reached by message 11.
     */
    private void showNoNetworkDialog() {
        AppLogger.logDebug(TAG, "updateNoNetworkDialog()");

        if (null == dialogHelper) {
            initDialogHelper();
        }

        dialogHelper.dismissDialog();
        dialogHelper.showDialog(4, 27, null, dialogCallback);
    }

    /**
     * Recharge dialog, id 4 choice 24; reached by message 10. Dismissing first keeps only one
     * presenter dialog open at a time.
     */
    private void showRechargeDialog() {
        AppLogger.logDebug(TAG, "updateRechargeDialog()");

        if (null == dialogHelper) {
            initDialogHelper();
        }

        dialogHelper.dismissDialog();
        dialogHelper.showDialog(4, 24, null, dialogCallback);
    }

    /**
     * Hands creditItems to the adapter. Fake mode shows the empty view instead and leaves the
     * adapter as it is. Otherwise the adapter is cleared before the size check, so an empty list
     * leaves it cleared behind the empty view.
     */
    private synchronized void updateListUI() {
        AppLogger.logDebug(TAG, "updateListUI()");

        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            messageHandler.removeMessages(9);
            messageHandler.sendMessage(messageHandler.obtainMessage(9));
            return;
        }

        if ((null != historyAdapter) && (!isActivityFinishing())) {
            historyAdapter.clearItems();

            if (creditItems.size() == 0) {
                messageHandler.removeMessages(9);
                messageHandler.sendMessage(messageHandler.obtainMessage(9));
                return;
            }

            showHistoryList();
            historyAdapter.setItems(creditItems);

            if (!isFinishing()) {
                // Posted to the UI thread because updateListUI is reached through the handler and
                // is synchronized with the list loaders.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (null != historyAdapter) {
                            AppLogger.logDebug(TAG, "updateListUI: mCreditHistoryRecyclerViewAdapter.notifyDataSetChanged()");
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Message handler
     */
    private static class MessageHandler extends Handler {
        /**
         * Weak reference of activity
         */
        private WeakReference activityRef;

        /**
         * Initialize message handler
         *
         * @param activity the MelreZaCoinHistoryActivity
         */
        MessageHandler(MelreZaCoinHistoryActivity activity) {
            // Holds the activity only weakly so queued messages do not keep a destroyed activity
            // in memory; handleMessage drops messages once it has been collected.
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final MelreZaCoinHistoryActivity activity = (MelreZaCoinHistoryActivity) activityRef
                    .get();

            if ((null == activity) || (null == msg)) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }

            // Work posted during teardown is skipped here, including list updates from DB
            // callbacks that arrive late.
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d",
                        msg.what);
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // Message codes: 3 reload with sync, 6 update the list then end the refresh, 7 end the
            // refresh, 8 server sync then reload, 9 empty view, 10 and 11 recharge and no-network
            // dialogs, 13 and 14 error dialog from an int code or a String in msg.obj.
            switch (msg.what) {
            case 9: {
                activity.showEmptyView();
            }
            break;

            case 10: {
                activity.showRechargeDialog();
            }
            break;

            case 11: {
                activity.showNoNetworkDialog();
            }
            break;

            case 6: {
                activity.updateListUI();
            }
            // fall through: also resume swipe refresh
            case 7: {
                activity.resumeSwipeRefresh();
            }
            break;

            case 13:
                // msg.obj must hold an Integer for this cast; any other type throws
                // ClassCastException on the main thread.
                activity.showNetworkErrorDialog((int) msg.obj);
                break;
            case 14:
                activity.showNetworkErrorDialogWithMessage((String) msg.obj);
                break;

            case 3:
                activity.loadCreditItemsFromDb(true);
                break;

            case 8: {
                activity.syncCreditHistoryAfterRefresh();
            }
            break;

                default:
                    break;
            }
        }
    }
}
