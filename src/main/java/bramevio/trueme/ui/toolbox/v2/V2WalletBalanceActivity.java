/*
 * Shows the user's wallet coins in up to four slots, together with the total balance, and lets the
 * user pick one slot. The picked slot's deposit address and protocol label are shown, can be
 * copied, or are handed to the withdraw, QR-deposit and share screens. Wallet data always comes
 * from the JSON stored in SharedPrefManager and is parsed with Gson each time it is needed.
 * onResume and a balance broadcast both show the total and then post a rebuild message. The
 * handler turns that message into addWalletsList, which sorts the entries, fills the slot rows,
 * unlocks add buttons and auto-selects a slot through selectCoin. Adding a coin goes through
 * MelreZaAddCoinActivity, and its result fills one slot directly.
 */
package bramevio.trueme.ui.toolbox.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddressInfo;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.toolbox.melreza.MelreZaAddCoinActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaAddressQRCodeActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaShareAccountActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaWithDrawActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import broadcast.LocalBroadcastHelper;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * All row, radio and button clicks come through the single onClick, and dialog callbacks arrive
 * through the DialogListener methods, routed by the dialog tag string.
 */
public class V2WalletBalanceActivity extends BasePinCodeActivity implements View.OnClickListener, MessageDialogFragment.DialogListener {
    private static final String logTag = AppLogger.getTagPrefix() + "V2WalletBalanceActivity";

    private TextView protocolText;
    private TextInputLayout inputLayout;
    private LinearLayout containerLayout;
    private Button secondaryButton;
    private Button primaryButton;
    private RadioButton radio1;
    private RadioButton radio2;
    private RadioButton radio3;
    private RadioButton radio4;
    private RelativeLayout addRow1;
    private RelativeLayout addRow2;
    private RelativeLayout addRow3;
    private RelativeLayout addRow4;
    private RelativeLayout coinItem1Layout;
    private RelativeLayout coinItem2Layout;

    TextView addressText;
    TextView totalBalanceText;

    private Button addButton1;
    private Button addButton2;
    private Button addButton3;
    private Button addButton4;
    private RelativeLayout coinRow1;
    private RelativeLayout coinRow2;
    private RelativeLayout coinRow3;
    private RelativeLayout coinRow4;
    /**
     * Holds this fixed literal until selectCoin copies a slot's deposit address into it; it is
     * sent as an extra to the withdraw, QR and share screens.
     */
    private String selectedAddress = "mD2WalletCoinAddress";
    /**
     * Stays null until selectCoin finds an entry for the tapped slot; while it is null, the
     * withdraw and deposit buttons return without starting anything.
     */
    private MelreZaAddressInfo selectedInfo;

    double totalBalance = 0f;

    /**
     * Entries from HDWalletInfo, reordered in place by createdAt in addWalletsList, so array index
     * i is slot i + 1 everywhere selectCoin reads it.
     */
    private MelreZaAddressInfo[] addressInfos;
    /**
     * An errorCode equal to this value makes createFailFragment show the authentication-failure
     * text instead of the bare number.
     */
    private int authFailureCode = 1001;

    /**
     * Read by updateViewState; the handler sets 6 for an error and 5 for finish, and the other
     * cases (1, 2, 7) are only acted on there.
     */
    private int state;
    /**
     * Reset to 0 on each error message and then taken from the message's Integer payload; 10 and
     * authFailureCode map to readable texts.
     */
    private int errorCode;
    /**
     * Per-slot addresses, filled either from the add-coin result extras or from addWalletsList;
     * selectCoin shows the matching one and stores it in selectedAddress.
     */
    private String depositAddress1 = "";
    private String depositAddress2 = "";
    private String depositAddress3 = "";
    private String depositAddress4 = "";
    /**
     * Created in onCreate, before onResume runs refreshBalance and before any broadcast can
     * arrive, since both post to it.
     */
    private ActivityMessageHandler messageHandler;

    /**
     * Action string the receiver's filter is built from; a sender must use exactly this value for
     * the receiver to fire.
     */
    public  static String walletBalanceAction = "BROADCAST_D2_WALLET_GET_BALANCE_ADD_WALLETS";

    // Refreshes the total balance and the wallet list on balance broadcasts
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the one action in the filter is expected, and the equals check keeps any other
            // action from rebuilding the screen.
            String action = intent.getAction();
            if (action.equals(walletBalanceAction)) {
                Gson gson = new Gson();
                HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // In fake mode the total always reads as zero in the stored currency, whatever
                // balance the stored wallet JSON holds.
                if (SharedPrefManager.getInstance().loadIsFakeMode()){
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
                } else {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", hdWalletInfo.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
                }

                // The handler ignores a null obj, so a non-null JSON string has to be attached
                // even though addWalletsList reads prefs itself.
                String addressInfoList = gson.toJson(hdWalletInfo);
                // Dropping any pending rebuild first means several broadcasts in a row leave at
                // most one rebuild in the queue.
                messageHandler.removeMessages(ActivityMessageHandler.MSG_SHOW_ADD_WALLETS_FIX);
                messageHandler.sendMessage(messageHandler.obtainMessage(ActivityMessageHandler.MSG_SHOW_ADD_WALLETS_FIX, addressInfoList));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Clearing FLAG_SECURE lets this window be captured in screenshots and shown in the
        // recent-apps preview.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Register to receive messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts
            // from other apps from reaching the receiver.
            registerReceiver(balanceReceiver, new IntentFilter(walletBalanceAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(balanceReceiver, new IntentFilter(walletBalanceAction));
        }

        // Must come before every findViewById below, or each lookup returns null.
        setContentView(R.layout.v2_wallet_balance_activity_layout);

        View baseLayout = findViewById(R.id.base_container);
        setSnackbarContainer(baseLayout);
        // A Handler made with the no-argument constructor uses the current thread's looper, here
        // the main thread, so handleMessage can update views directly.
        this.messageHandler = new ActivityMessageHandler(this);


        View actionBarLayout = findViewById(R.id.actionbar);
        TextView title = actionBarLayout.findViewById(R.id.title);
        // The title is wired to the same listener as the back arrow, and onClick finishes the
        // screen for both.
        title.setOnClickListener(this);
        title.setText("Select Wallet");
        AppCompatImageView imageView = actionBarLayout.findViewById(R.id.back);
        imageView.setOnClickListener(this);
        imageView.setVisibility(View.VISIBLE);

        radio1 = findViewById(R.id.coin_radio_button_1);
        radio2 = findViewById(R.id.coin_radio_button_2);
        radio3 = findViewById(R.id.coin_radio_button_3);
        radio4 = findViewById(R.id.coin_radio_button_4);

        radio1.setOnClickListener(V2WalletBalanceActivity.this);
        radio2.setOnClickListener(V2WalletBalanceActivity.this);
        radio3.setOnClickListener(V2WalletBalanceActivity.this);
        radio4.setOnClickListener(V2WalletBalanceActivity.this);

        // Each add row stands in a slot until that slot gets a coin; then the row is hidden and
        // the matching coin row is shown.
        addRow1 = findViewById(R.id.coin_radio_button_1_add);
        addRow2 = findViewById(R.id.coin_radio_button_2_add);
        addRow3 = findViewById(R.id.coin_radio_button_3_add);
        addRow4 = findViewById(R.id.coin_radio_button_4_add);

        coinItem1Layout = findViewById(R.id.coin_item_1);
        coinItem2Layout = findViewById(R.id.coin_item_2);

        // Every add row holds a button with the same id, so the lookup is scoped to its row to get
        // the right one.
        addButton1 = addRow1.findViewById(R.id.d2_wallet_balance);
        addButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context myContext = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(myContext, MelreZaAddCoinActivity.class);
                // Request codes 1022 to 1025 tie the four add buttons to slots 1 to 4 in
                // onActivityResult.
                startActivityForResult(intent, 1022);
            }
        });

        // Tapping the row goes through onClick to selectCoin, the same as tapping its radio
        // button.
        coinRow1 = findViewById(R.id.coin_radio_button_1_text);
        coinRow1.setOnClickListener(this);
        ImageView coinType1 = coinRow1.findViewById(R.id.coinType);
        TextView coinName1 = coinRow1.findViewById(R.id.coin_name);
        TextView coinAmounts1 = coinRow1.findViewById(R.id.coin_description);
        TextView coinBalance1 = coinRow1.findViewById(R.id.coin_balance);
        coinType1.setImageResource(R.drawable.usdc_icon);
        // bindCoinItem later replaces the image but never changes visibility, so slots 1 and 2
        // keep their icon hidden while slots 3 and 4 show it.
        coinType1.setVisibility(View.INVISIBLE);

        addButton2 = addRow2.findViewById(R.id.d2_wallet_balance);
        addButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context myContext = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(myContext, MelreZaAddCoinActivity.class);
                startActivityForResult(intent, 1023);
            }
        });

        coinRow2 = findViewById(R.id.coin_radio_button_2_text);
        coinRow2.setOnClickListener(this);
        ImageView coinType2 = coinRow2.findViewById(R.id.coinType);
        TextView coinName2 = coinRow2.findViewById(R.id.coin_name);
        TextView coinAmounts2 = coinRow2.findViewById(R.id.coin_description);
        TextView coinBalance2 = coinRow2.findViewById(R.id.coin_balance);
        coinType2.setImageResource(R.drawable.usdc_icon);
        coinType2.setVisibility(View.INVISIBLE);

        addButton3 = addRow3.findViewById(R.id.d2_wallet_balance);
        addButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context myContext = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(myContext, MelreZaAddCoinActivity.class);
                startActivityForResult(intent, 1024);
            }
        });

        coinRow3 = findViewById(R.id.coin_radio_button_3_text);
        coinRow3.setOnClickListener(this);
        ImageView coinType3 = coinRow3.findViewById(R.id.coinType);
        TextView coinName3 = coinRow3.findViewById(R.id.coin_name);
        TextView coinAmounts3 = coinRow3.findViewById(R.id.coin_description);
        TextView coinBalance3 = coinRow3.findViewById(R.id.coin_balance);
        coinType3.setImageResource(R.drawable.usdc_icon);

        addButton4 = addRow4.findViewById(R.id.d2_wallet_balance);
        addButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context myContext = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(myContext, MelreZaAddCoinActivity.class);
                startActivityForResult(intent, 1025);
            }
        });

        coinRow4 = findViewById(R.id.coin_radio_button_4_text);
        coinRow4.setOnClickListener(V2WalletBalanceActivity.this);
        ImageView coinType4 = coinRow4.findViewById(R.id.coinType);
        TextView coinName4 = coinRow4.findViewById(R.id.coin_name);
        TextView coinAmounts4 = coinRow4.findViewById(R.id.coin_description);
        TextView coinBalance4 = coinRow4.findViewById(R.id.coin_balance);
        coinType4.setImageResource(R.drawable.usdc_icon);

        // Each of these buttons is dispatched by id in onClick.
        findViewById(R.id.copy_add).setOnClickListener(this);
        findViewById(R.id.wallet_share).setOnClickListener(this);
        findViewById(R.id.wallet_link).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.exchange_button).setOnClickListener(this);

        findViewById(R.id.exchange_button).setEnabled(true);
        if (!WalletUtils.isSignUpContactEmail(SharedPrefManager.getInstance().getMelreZaOwner())) {
            findViewById(R.id.wallet_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.wallet_share).setVisibility(View.GONE);
        }


        // Found here so that refreshBalance, which runs from onResume after onCreate, can write
        // the total into it.
        totalBalanceText = findViewById(R.id.coin_balance_total_counts);
        addressText = findViewById(R.id.address);
        protocolText = findViewById(R.id.protocol);

        // At first only the slot 1 add button works. addWalletsList unlocks the later ones as
        // slots fill.
        addButton1.setEnabled(true);
        addButton2.setEnabled(false);
        addButton3.setEnabled(false);
        addButton4.setEnabled(false);

// Gray when disabled, white when enabled

        ColorStateList colorStates = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled}, //disabled
                        new int[]{android.R.attr.state_enabled} //enabled

                },
                new int[]{
                        Color.GRAY  //disabled

                        , Color.WHITE   //enabled

                }
        );

        // The first state spec uses a negated attribute, so it matches any state that lacks
        // state_enabled; a radio turns white once a filled slot calls setEnabled(true) on it.
        radio1.setButtonTintList(colorStates);
        radio2.setButtonTintList(colorStates);
        radio3.setButtonTintList(colorStates);
        radio4.setButtonTintList(colorStates);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent dataIntent) {
        AppLogger.logDebugFormat(logTag, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        // Each case handles one slot: 1022 is slot 1 through 1025 is slot 4, matching the codes
        // the add buttons started with.
        switch (requestCode) {
            case 1022:
                // A cancelled result or missing data leaves the slot as it was, with its add row
                // still showing.
                if (resultCode == Activity.RESULT_OK && dataIntent != null) {
                    AppLogger.logInfo(logTag, "onActivityResult: contact picked");
                    // The coin name is used both for the toast and for binding the row's icon,
                    // name and balance.
                    final String coinAdd = dataIntent.getStringExtra("key_coin_add");
                    // Stored for the slot now, but selectedAddress only picks it up when this slot
                    // is next selected.
                    depositAddress1 = dataIntent.getStringExtra("key_coin_address");
                    showMessage(coinAdd, false);

                    // runOnUiThread runs the block at once when called on the main thread, which
                    // is where results are delivered.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coinRow1.setVisibility(View.VISIBLE);
                            addRow1.setVisibility(View.GONE);
                            radio1.setEnabled(true);
                            // Unlike addWalletsList, this path doesn't change which add buttons
                            // are enabled.
                            bindCoinItem(coinRow1, coinAdd);
                        }
                    });

                }
                break;

            case 1023:
                // Same flow as 1022, for slot 2 and depositAddress2.
                if (resultCode == Activity.RESULT_OK && dataIntent != null) {
                    AppLogger.logInfo(logTag, "onActivityResult: contact picked");
                    final String coinAdd = dataIntent.getStringExtra("key_coin_add");
                    depositAddress2 = dataIntent.getStringExtra("key_coin_address");
                    showMessage(coinAdd, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coinRow2.setVisibility(View.VISIBLE);
                            addRow2.setVisibility(View.GONE);
                            radio2.setEnabled(true);
                            bindCoinItem(coinRow2, coinAdd);
                        }
                    });

                }
                break;
            case 1024:
                // Same flow as 1022, for slot 3 and depositAddress3.
                if (resultCode == Activity.RESULT_OK && dataIntent != null) {
                    AppLogger.logInfo(logTag, "onActivityResult: contact picked");
                    final String coinAdd = dataIntent.getStringExtra("key_coin_add");
                    depositAddress3 = dataIntent.getStringExtra("key_coin_address");
                    showMessage(coinAdd, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coinRow3.setVisibility(View.VISIBLE);
                            addRow3.setVisibility(View.GONE);
                            radio3.setEnabled(true);
                            bindCoinItem(coinRow3, coinAdd);
                        }
                    });
                }
                break;
            case 1025:
                // Same flow as 1022, for slot 4 and depositAddress4.
                if (resultCode == Activity.RESULT_OK && dataIntent != null) {
                    AppLogger.logInfo(logTag, "onActivityResult: contact picked");
                    final String coinAdd = dataIntent.getStringExtra("key_coin_add");
                    depositAddress4 = dataIntent.getStringExtra("key_coin_address");
                    showMessage(coinAdd, false);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coinRow4.setVisibility(View.VISIBLE);
                            addRow4.setVisibility(View.GONE);
                            radio4.setEnabled(true);
                            bindCoinItem(coinRow4, coinAdd);
                        }
                    });
                }
                break;
            default:
                // Any other request code is left to the base class.
                super.onActivityResult(requestCode, resultCode, dataIntent);
                break;
        }
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(logTag, "onCancelButton()");
        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                break;

            default:
                hideDialog();
                break;
        }
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(logTag, "onCancelDialog()");
        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Both the back arrow and the title close the screen.
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(logTag, "onClick(): back button");
                finish();
                break;

            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_1_text:
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_2_text:
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_3_text:
            case R.id.coin_radio_button_4:
            case R.id.coin_radio_button_4_text:
                // The X Point flag stored here decides which slot addWalletsList auto-selects on
                // the next rebuild. Choosing any other coin also clears V2WalletSelected.
                selectCoin(id);
                // selectCoin leaves selectedInfo unchanged when the tapped slot has no entry, so
                // in that case the flag follows the earlier selection.
                if (selectedInfo != null && selectedInfo.d2_wallet_coin_name.equalsIgnoreCase("X Point") ) {
                    SharedPrefManager.getInstance().setV2WalletNotD2(true);
                } else {
                    SharedPrefManager.getInstance().setV2WalletNotD2(false);
                    SharedPrefManager.getInstance().setV2WalletSelected(false);
                }
                break;
            case R.id.copy_add:
                // Copies whatever addressText shows: the last selected deposit address, or empty
                // text if no slot has been selected yet.
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(this.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Address", addressText.getText());
                clipboard.setPrimaryClip(clip);
                showMessageById(R.string.toast_d2_hdwallet_address_copy_to_system_clipboard, false);
                break;
            case R.id.delete_button:
                // Without a network it shows a message and returns before any confirmation dialog
                // is built.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    AppLogger.logError(logTag, "onClick: NO NETWORK");
                    showMessageById(R.string.oobe_email_sign_up_check_network, false);
                    return;
                }
                MessageDialogFragment fragment = createDeleteConfirmFragment(getApplicationContext());
                showDialog(fragment);
                break;
            case R.id.cancel_button:
                // This button opens the withdraw screen for the selected slot; with nothing
                // selected, the tap does nothing.
                if (selectedInfo == null) break;
                Intent intentWithdraw = new Intent(V2WalletBalanceActivity.this,MelreZaWithDrawActivity.class);
                intentWithdraw.putExtra("MelreZaWithDrawActivity.Your.Address",selectedAddress);
                intentWithdraw.putExtra("MelreZaWithDrawActivity.Coin.Name", selectedInfo.d2_wallet_coin_name);
                startActivity(intentWithdraw);
                break;
            case R.id.exchange_button:
                // Opens the QR deposit screen with the selected address and coin name; with
                // nothing selected, the tap does nothing.
                if (selectedInfo == null) break;
                Intent intentDeposit = new Intent(V2WalletBalanceActivity.this,MelreZaAddressQRCodeActivity.class);
                intentDeposit.putExtra("MelreZaAddressQRCodeActivity.Address",selectedAddress);
                intentDeposit.putExtra("MelreZaAddressQRCodeActivity.CoinName", selectedInfo.d2_wallet_coin_name);
                startActivity(intentDeposit);
                break;
            case R.id.wallet_share:
                // Passes the selected address and the selected entry's wallet id to the share
                // screen.
                Intent intent = new Intent(V2WalletBalanceActivity.this,MelreZaShareAccountActivity.class);
                intent.putExtra("MelreZaShareAccountActivity.Address",selectedAddress);
                intent.putExtra("MelreZaShareAccountActivity.Wallet.Id", selectedInfo.wallet_id);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Forwards to the two-argument version with no text, so both confirm paths share one tag
        // switch.
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(logTag, "onDestroy()");
        // Unregister since the activity is about to be closed.
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(balanceReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground, so coming back from the add, withdraw or QR
        // screens rebuilds the list from the stored data.
        AppLogger.logInfo(logTag, "onResume()");
        super.onResume();
        refreshBalance();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(logTag, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(logTag, "onStop()");
        super.onStop();
    }

    @Override
    public void onClickConfirmButton(String tag, String text) {
        AppLogger.logDebugFormat(logTag, "onClickConfirmButton(): tag = %s", tag);
        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                break;

            default:
                super.onClickConfirmButton(tag, text);
                break;
        }
    }

    /**
     * A static class with a weak reference, so a message still in the queue doesn't keep a closed
     * activity from being freed.
     */
    private static class ActivityMessageHandler extends Handler {
        /**
         * 1 redraws the current state, 2 switches to the error state, 3 to the finish state, and 4
         * rebuilds the wallet list.
         */
        static final int MSG_SHOW_IDLE = 1;
        static final int MSG_SHOW_FINISH = 3;
        static final int MSG_SHOW_ERROR = 2;
        static final int MSG_SHOW_ADD_WALLETS_FIX = 4;

        /**
         * A raw reference, so the referent must be cast back to the activity when it is read.
         */
        private WeakReference activityRef;

        ActivityMessageHandler(V2WalletBalanceActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            V2WalletBalanceActivity activity = (V2WalletBalanceActivity) activityRef.get();
            // If the activity has been collected or the message is missing, the message is logged
            // and dropped.
            if (activity == null || msg == null) {
                AppLogger.logWarn(logTag, "MsgHandler: activity or msg is null");
                return;
            }
            // A finishing activity gets no view updates, so late messages are ignored during
            // teardown.
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(logTag, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            AppLogger.logDebugFormat(logTag, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case MSG_SHOW_IDLE:
                    activity.updateViewState();
                    break;

                case MSG_SHOW_ERROR:
                    activity.state = 6;
                    activity.errorCode = 0;
                    if (msg.obj != null) {
                        // The payload must be an Integer; any other type would fail the cast.
                        activity.errorCode = (Integer) msg.obj;
                    }
                    activity.updateViewState();
                    break;

                case MSG_SHOW_ADD_WALLETS_FIX:
                    // A null payload skips the rebuild, which is why every sender attaches a JSON
                    // string.
                    if (msg.obj != null) {
                        activity.addWalletsList((String) msg.obj);
                    }
                    break;

                case MSG_SHOW_FINISH:
                    // State 5 makes updateViewState call finish.
                    activity.state = 5;
                    activity.updateViewState();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the total right away from the stored data, asks the server for an update, and queues a
     * list rebuild. The total is drawn again when the server call succeeds.
     */
    private void refreshBalance() {

        AppLogger.logInfo(logTag, "getTotalBalanceAndAddWallets()");

        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback()
        {
            @Override
            public void onSucceeded(Object obj) {
                // Repeats the same total formatting once the server call reports success, reading
                // the stored JSON again at that point.
                if (SharedPrefManager.getInstance().loadIsFakeMode()){
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
                } else {
                    Gson gson = new Gson();
                    HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", hdWalletInfo.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
                }
            }

            @Override
            public void onFailed(RestfulError error) {

            }
        });

        // Drawn at once so the total isn't blank while the server request is still running.
        if (SharedPrefManager.getInstance().loadIsFakeMode()){
            totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
        } else {
            Gson gson = new Gson();
            HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", hdWalletInfo.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
        }

        Gson gson = new Gson();
        // Parsed again only to build the message payload.
        HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

        // Gson turns a null object into the text "null", so the payload is never null and the
        // handler always runs the rebuild.
        String addressInfoList = gson.toJson(hdWalletInfo);
        // Cancels a rebuild still waiting from a broadcast, so only the newest one runs.
        messageHandler.removeMessages(ActivityMessageHandler.MSG_SHOW_ADD_WALLETS_FIX);
        messageHandler.sendMessage(messageHandler.obtainMessage(ActivityMessageHandler.MSG_SHOW_ADD_WALLETS_FIX, addressInfoList));
    }

    /**
     * The argument only needs to be non-null to get here; the method reads the stored wallet JSON
     * itself.
     */
    private void addWalletsList(String addressInfoList) {

        AppLogger.logDebugIfEnabled(logTag, "addWalletsList()");

        Gson gson = new Gson();
        HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        // If the stored JSON parses to null, addressInfos keeps its earlier value and the rows are
        // rebuilt from that.
        if (hdWalletInfo != null) {
            addressInfos = hdWalletInfo.getAddressInfo();
        }

        // With no entries, the rows, buttons and selection stay as they are.
        if (addressInfos == null) return;

        // Sort by creation time
        Collections.sort(Arrays.asList(addressInfos),new Comparator<MelreZaAddressInfo>() {
            @Override
            public int compare(MelreZaAddressInfo userWalletAddressInfo, MelreZaAddressInfo userWalletAddressInfo2) {
                return Long.compare(userWalletAddressInfo.createdAt, userWalletAddressInfo2.createdAt);
            }
        });

        // Only indexes 0 to 3 have rows; a later entry can still match the selection tests below,
        // but its switch falls to default.
        for (int index = 0; index < addressInfos.length; index++) {
            AppLogger.logDebugIfEnabled(logTag, "addWalletsList: walletsInfo = " + gson.toJson(addressInfos[index]));

            // An entry with an empty coin name is skipped but keeps its index. If index 1 is
            // empty, slot 2 keeps its add row while index 2 still fills slot 3.
            if (!TextUtils.isEmpty(addressInfos[index].d2_wallet_coin_name)) {
                // Filling slot n enables add button n + 1. With two entries, index 0 enables
                // buttons 1 and 2, index 1 enables 3, and button 4 stays disabled.
                if (index == 0) {
                    bindCoinItem(coinRow1, addressInfos[index].d2_wallet_coin_name);
                    depositAddress1 = addressInfos[index].deposit_address;
                    coinRow1.setVisibility(View.VISIBLE);
                    addRow1.setVisibility(View.GONE);
                    radio1.setEnabled(true);
                    addButton1.setEnabled(true);
                    addButton2.setEnabled(true);
                    addButton3.setEnabled(false);
                    addButton4.setEnabled(false);
                }
                if (index == 1) {
                    bindCoinItem(coinRow2, addressInfos[index].d2_wallet_coin_name);
                    depositAddress2 = addressInfos[index].deposit_address;
                    // The slot 2 container is only made visible once slot 2 holds a coin.
                    coinItem2Layout.setVisibility(View.VISIBLE);
                    coinRow2.setVisibility(View.VISIBLE);
                    addRow2.setVisibility(View.GONE);
                    radio2.setEnabled(true);
                    addButton1.setEnabled(true);
                    addButton2.setEnabled(true);
                    addButton3.setEnabled(true);
                    addButton4.setEnabled(false);
                }
                if (index == 2) {
                    bindCoinItem(coinRow3, addressInfos[index].d2_wallet_coin_name);
                    depositAddress3 = addressInfos[index].deposit_address;
                    coinRow3.setVisibility(View.VISIBLE);
                    addRow3.setVisibility(View.GONE);
                    radio3.setEnabled(true);
                    addButton1.setEnabled(true);
                    addButton2.setEnabled(true);
                    addButton3.setEnabled(true);
                    addButton4.setEnabled(true);
                }
                // Slot 4 leaves the add buttons alone, since filling slot 3 has already enabled
                // all four.
                if (index == 3) {
                    bindCoinItem(coinRow4, addressInfos[index].d2_wallet_coin_name);
                    depositAddress4 = addressInfos[index].deposit_address;
                    coinRow4.setVisibility(View.VISIBLE);
                    addRow4.setVisibility(View.GONE);
                    radio4.setEnabled(true);
                }


                // Every matching entry calls selectCoin, so the last match in sorted order wins.
                // If indexes 0 and 2 both name X Point, slot 3 ends up selected.
                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    if ("X Point".equalsIgnoreCase(addressInfos[index].d2_wallet_coin_name)) {
                        switch (index) {
                            case 0:
                                selectCoin(R.id.coin_radio_button_1_text);
                                break;
                            case 1:
                                selectCoin(R.id.coin_radio_button_2_text);
                                break;
                            case 2:
                                selectCoin(R.id.coin_radio_button_3_text);
                                break;
                            case 3:
                                selectCoin(R.id.coin_radio_button_4_text);
                                break;
                            default:
                                break;
                        }
                    }
                }
                else {
                    // In normal mode, the slot picked is the one owned by the stored wallet owner
                    // that is not X Point. getMelreZaOwner() must be non-null here.
                    if ((SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(addressInfos[index].owner)) && !"X Point".equalsIgnoreCase(addressInfos[index].d2_wallet_coin_name)) {
                        // The owner match ignores case; as above, a later matching slot replaces
                        // an earlier one.
                        switch (index) {
                            case 0:
                                selectCoin(R.id.coin_radio_button_1_text);
                                break;
                            case 1:
                                selectCoin(R.id.coin_radio_button_2_text);
                                break;
                            case 2:
                                selectCoin(R.id.coin_radio_button_3_text);
                                break;
                            case 3:
                                selectCoin(R.id.coin_radio_button_4_text);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }


    /**
     * Maps a coin name, ignoring case, to its network label in parentheses. For example,
     * "usdt-TRC20" gives "(" plus the trc20 string plus ")"; BTC and any unlisted name give an
     * empty string.
     */
    private String getProtocolLabel(String forCoinName) {
        String protocol = "";

        if (forCoinName.equalsIgnoreCase("BTC")) {
            protocol =  "";

        } else if (forCoinName.equalsIgnoreCase("ETH")) {
            protocol =  "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";

        } else if (forCoinName.equalsIgnoreCase("USDT-erc20")) {
            protocol =  "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";

        } else if (forCoinName.equalsIgnoreCase("USDT-trc20")  ||  forCoinName.equalsIgnoreCase("USDC-trc20")) {
            protocol = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_trc20) + ")";

        } else if (forCoinName.equalsIgnoreCase("USDT-Omni")) {
            protocol = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_omni) + ")";

        } else if (forCoinName.equalsIgnoreCase("USDC-erc20")) {
            protocol =  "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";

        } else {
            protocol = "";

        }
        return protocol;
    }

    private void bindCoinItem(RelativeLayout itemView, String forCoinName) {
        Gson gson = new Gson();
        // The stored JSON is parsed on each call, so the balance and rate shown reflect what is
        // stored at bind time.
        HDWalletInfo hdWalletInfo = gson.fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        String currencyUnit = SharedPrefManager.getInstance().getCurrency();
        SharedPrefManager.getInstance().loadIsFakeMode();

        ImageView coinType = itemView.findViewById(R.id.coinType);
        TextView coinName = itemView.findViewById(R.id.coin_name);
        TextView coinAmounts = itemView.findViewById(R.id.coin_description);
        TextView coinBalance = itemView.findViewById(R.id.coin_balance);
        TextView coinBalanceUsdtPegUsdDetail = itemView.findViewById(R.id.coin_balance_currency);

        int coinIcon = WalletUtils.getCoinIconResId(forCoinName);
        String coinDisplayName = WalletUtils.getWalletDisplayName(forCoinName);
        // The balance is looked up by the raw coin name, while the converted value below is looked
        // up by the display name.
        double balanceValue = hdWalletInfo.getCoinValue(forCoinName);
        String protocolLabel = getProtocolLabel(forCoinName);
        // Strips the parentheses that getProtocolLabel adds, so the row shows the bare label while
        // protocolText shows it in parentheses.
        protocolLabel = protocolLabel.replace("(", "");
        protocolLabel = protocolLabel.replace(")", "");
        int labelResId = WalletUtils.getUsdtAmountLabelResFor(forCoinName);

        coinType.setImageResource(coinIcon);
        coinName.setText(coinDisplayName);
        coinAmounts.setText("" + protocolLabel);
        // The label resource is a format string, and the formatted amount fills its placeholder.
        coinBalance.setText(getString(labelResId, WalletUtils.formatAmount(forCoinName, balanceValue)));

        // Converts the balance with the stored exchange rate, formats it with the USDT rule, and
        // appends the chosen currency unit.
        coinBalanceUsdtPegUsdDetail.setText(WalletUtils.formatUsdtAmount("USDT", hdWalletInfo.getExchangeRateCoinValue(coinDisplayName, balanceValue)) + " " + currencyUnit);
        coinName.setTextColor(getColor(R.color.white));
        coinAmounts.setTextColor(getColor(R.color.white));
        coinBalance.setTextColor(getColor(R.color.white));
        coinBalanceUsdtPegUsdDetail.setTextColor(getColor(R.color.white));

        // X Point gets a green background and no converted line; TT and USDT-trc20 get the tether
        // background. Other names leave the background and the converted line's visibility as they
        // already were.
        if ("X Point".equalsIgnoreCase(forCoinName)) {
            coinBalance.setText(getString(labelResId, WalletUtils.formatAmount(forCoinName, balanceValue)));
            itemView.setBackground(getDrawable(R.drawable.button_casper_sqare_green));
            coinBalanceUsdtPegUsdDetail.setVisibility(View.GONE);
        } else if ("TT".equalsIgnoreCase(forCoinName)) {
            coinBalance.setText(getString(labelResId, WalletUtils.formatAmount(forCoinName, balanceValue)));
            itemView.setBackground(getDrawable(R.drawable.button_casper_sqare_tether_green));
        } else if ("USDT-trc20".equalsIgnoreCase(forCoinName)) {
            coinBalance.setText(getString(labelResId, WalletUtils.formatAmount(forCoinName, balanceValue)));
            itemView.setBackground(getDrawable(R.drawable.button_casper_sqare_tether_green));
        }
    }

    /**
     * Sets all four checked states explicitly, so exactly one radio is checked after each call.
     */
    private void selectCoin(int id) {

        switch (id) {
            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_1_text:
                radio1.setChecked(true);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                // The length check keeps an empty slot from reading past the array. With two
                // entries, tapping slot 3 checks its radio but keeps the earlier selection and
                // texts.
                if (addressInfos != null && addressInfos.length > 0) {
                    selectedInfo = addressInfos[0];
                    // The address comes from the per-slot field, which is either the add-coin
                    // result extra or the entry's deposit_address.
                    selectedAddress = depositAddress1;
                    protocolText.setText(getProtocolLabel(selectedInfo.d2_wallet_coin_name));
                    addressText.setText(depositAddress1);
                }
                break;
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_2_text:
                radio1.setChecked(false);
                radio2.setChecked(true);
                radio3.setChecked(false);
                radio4.setChecked(false);
                if (addressInfos != null && addressInfos.length > 1) {
                    selectedInfo = addressInfos[1];
                    selectedAddress = depositAddress2;
                    protocolText.setText(getProtocolLabel(selectedInfo.d2_wallet_coin_name));
                    addressText.setText(depositAddress2);
                }
                break;
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_3_text:
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(true);
                radio4.setChecked(false);
                if (addressInfos != null && addressInfos.length > 2) {
                    selectedInfo = addressInfos[2];
                    selectedAddress = depositAddress3;
                    protocolText.setText(getProtocolLabel(selectedInfo.d2_wallet_coin_name));
                    addressText.setText(depositAddress3);
                }
                break;
            case R.id.coin_radio_button_4:
            case R.id.coin_radio_button_4_text:
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(true);
                if (addressInfos != null && addressInfos.length > 3) {
                    selectedInfo = addressInfos[3];
                    selectedAddress = depositAddress4;
                    protocolText.setText(getProtocolLabel(selectedInfo.d2_wallet_coin_name));
                    addressText.setText(depositAddress4);
                }
                break;
        }
    }

    /**
     * Builds a two-button dialog tagged "delete_store_confirm_dialog". No tag switch here lists
     * that tag, so confirming goes to the base class and cancelling only hides the dialog.
     */
    private MessageDialogFragment createDeleteConfirmFragment(Context context) {
        AppLogger.logDebug(logTag, "getDeleteConfirmFragment()");
        // Create the dialog.
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "delete_store_confirm_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_delete_store));
        args.putString("description_text", context.getString(R.string.dialog_message_d2_wallet_delete_store));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Applies the current state field; a state value not listed here leaves the screen unchanged.
     */
    private void updateViewState() {
        AppLogger.logDebug(logTag, "updateUI()");
        switch (state) {
            case 1:
                primaryButton.setEnabled(false);
                secondaryButton.setEnabled(false);
                break;
            case 2:
                secondaryButton.setEnabled(true);
                break;
            case 5:
                finish();
                break;
            case 6:
                primaryButton.setEnabled(false);
                secondaryButton.setEnabled(false);
                // State 6 disables both buttons and then shows the fail dialog built from
                // errorCode.
                showDialog(createFailFragment(this));
                break;
            case 7:
                // State 7 hides the input field and its container.
                inputLayout.setEnabled(false);
                inputLayout.setVisibility(View.GONE);
                containerLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the error dialog from errorCode. Any code without a mapping is shown as its number,
     * so 42 becomes "42"; 10 gives the network text and authFailureCode the authentication text.
     */
    private MessageDialogFragment createFailFragment(Context context) {
        AppLogger.logDebug(logTag, "getFailFragment()");
        String errorMsg = "" + errorCode;
        if (errorCode == 10) {
            errorMsg = getString(R.string.toast_message_check_network_error);
        } else if (errorCode == authFailureCode) {
            errorMsg = getString(R.string.key_error_detail_login_msg_authentication_failure);
        }

        // Create the dialog.
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);
        Bundle args = new Bundle();
        // This tag is one of the two fail tags, so confirming, cancelling or dismissing the dialog
        // all close the screen.
        args.putString("dialog_tag", "delete_store_fail_dialog");
        args.putBoolean("support_description", true);
        String dialogTitle = getString(R.string.button_generate_qrcode);
        // With the flag set, the title's "USDT" is replaced by the xcoin name; a title without
        // "USDT" is left unchanged.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            dialogTitle = dialogTitle.replace("USDT", getString(R.string.xcoin_name));
        }
        args.putString("title_text", dialogTitle);
        // The chosen error text fills the placeholder in the fail message.
        args.putString("description_text", context.getString(R.string.transfer_credits_dialog_fail_message, errorMsg));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }
}
