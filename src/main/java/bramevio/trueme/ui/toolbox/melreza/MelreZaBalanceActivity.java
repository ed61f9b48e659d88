/*
 * Shows up to four coin rows with their balances, a total balance, and the deposit address of one
 * selected coin, and opens share, QR and withdraw screens for that coin. Wallet data is read as
 * JSON from SharedPrefManager and parsed with Gson into HDWalletInfo. onResume and the add-wallets
 * broadcast both set the total text and post MSG_ADD_WALLETS to ActivityHandler, whose handler
 * calls addWalletsList to sort the address list and fill rows in order. Each add button starts
 * MelreZaAddCoinActivity with its own request code, and onActivityResult binds the returned coin
 * into that row. selectCoin links each radio row to a walletInfos index and a depositAddress
 * field, which the click handlers then read through selectedWallet and selectedAddress.
 */
package bramevio.trueme.ui.toolbox.melreza;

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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddressInfo;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.WalletUtils;

import broadcast.LocalBroadcastHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Acts as its own click listener for the back, copy, share, coin row, exchange and withdraw views.
 * It is also the GenericDialogListener for the fail and delete-confirm dialogs it builds, so every
 * dialog button press comes back to the onClickConfirmButton, onCancelButton and onCancelDialog
 * overrides below.
 */
public class MelreZaBalanceActivity extends BasePinCodeActivity implements View.OnClickListener, GenericDialogFragment.GenericDialogListener {

    private static final String LOG_TAG = AppLogger.getTagPrefix() + "D2WalletBalanceActivity";

    /**
     * uiState values read by updateUI.
     */
    private static final int UI_STATE_IN_MISSING_EMAIL = 7;
    private static final int UI_STATE_IN_PROCESSING = 1; //action in process
    private static final int UI_STATE_IN_CONFIRM = 2;
    /**
     * Set by MSG_FINISH_OUT; updateUI then finishes the activity.
     */
    private static final int UI_STATE_IN_COMPLETE = 5;
    /**
     * Set by MSG_CONFIRM_DONE together with errorCode, so updateUI disables both buttons and shows
     * the fail dialog.
     */
    private static final int UI_STATE_IN_FAIL = 6;
    /**
     * Message codes handled by ActivityHandler.handleMessage. Only MSG_CONFIRM_DONE and
     * MSG_ADD_WALLETS read msg.obj: the first as an Integer error code, the second as a wallet
     * JSON string.
     */
    private static final int MSG_UPDATED_UI = 1;
    private static final int MSG_CONFIRM_DONE = 2;
    private static final int MSG_FINISH_OUT = 3;
    private static final int MSG_ADD_WALLETS = 4;
    /**
     * The receiver is registered in onCreate with a filter on this action, and onReceive checks
     * the action again before acting.
     */
    public static String addWalletsAction = "BROADCAST_D2_WALLET_GET_BALANCE_ADD_WALLETS";
    /**
     * createFailFragment compares errorCode with this value to pick the authentication-failure
     * text. Code 10 picks the network text, and any other code is shown as its plain number.
     */
    private int authErrorCode = 1001;
    /**
     * Read only by updateUI, which hides this layout and inputContainer in
     * UI_STATE_IN_MISSING_EMAIL.
     */
    private TextInputLayout inputLayout;
    private LinearLayout inputContainer;

    /**
     * Both buttons are disabled by updateUI in the processing and fail states; only primaryButton
     * is re-enabled, in the confirm state.
     */
    private Button primaryButton;
    private Button secondaryButton;
    /**
     * Created in onCreate. Wallet-list rebuilds go through it as MSG_ADD_WALLETS instead of
     * running inline.
     */
    private ActivityHandler handler;

    /**
     * Filled from MSG_CONFIRM_DONE's msg.obj. It is reset to 0 first, so a message with no object
     * reports code 0.
     */
    private int errorCode;
    private int uiState;

    /**
     * Each coinN layout shows a filled coin row, and the matching addN layout holds that slot's
     * add button. When a coin is bound to slot N, coinN is made visible and addN is set to GONE.
     */
    private RelativeLayout coin1Layout;
    private RelativeLayout coin2Layout;
    private RelativeLayout coin3Layout;
    private RelativeLayout coin4Layout;
    private RelativeLayout add1Layout;
    private RelativeLayout add2Layout;
    private RelativeLayout add3Layout;
    private RelativeLayout add4Layout;
    /**
     * Enabled as soon as their row receives a coin. The tint list set in onCreate draws them gray
     * while disabled and white while enabled.
     */
    private RadioButton radio1;
    private RadioButton radio2;
    private RadioButton radio3;
    private RadioButton radio4;
    private Button addButton1;
    private Button addButton2;
    private Button addButton3;
    private Button addButton4;
    private TextView protocolText;
    /**
     * Run parallel to walletInfos[0..3] and rows 1 to 4. They are filled by addWalletsList or by
     * onActivityResult, and selectCoin copies one of them into selectedAddress and addressText.
     */
    private String depositAddress1 = "";
    private String depositAddress2 = "";
    private String depositAddress3 = "";
    private String depositAddress4 = "";
    /**
     * Stays null until selectCoin picks a row that has a matching walletInfos entry.
     * addWalletsList auto-selects row 1 only while this is null, so later refreshes keep the
     * user's choice.
     */
    private MelreZaAddressInfo selectedWallet;
    /**
     * Keeps this literal until selectCoin copies a deposit address into it. It is passed as an
     * extra to the share, QR and withdraw screens.
     */
    private String selectedAddress = "mD2WalletCoinAddress";
    /**
     * Holds either the owner or the self address array from HDWalletInfo, sorted in place by
     * addWalletsList. Index i corresponds to row i + 1.
     */
    private MelreZaAddressInfo[] walletInfos;
    TextView totalBalanceText;
    TextView addressText;
    double totalBalanceValue = 0.0;

    /**
     * On the add-wallets broadcast, re-reads the stored wallet JSON, refreshes the total text and
     * queues a list rebuild. This is the same local path getTotalBalanceAndAddWallets follows,
     * without the server call.
     */
    private BroadcastReceiver addWalletsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(addWalletsAction)) {
                HDWalletInfo walletInfoStore = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // When loadIsFakeMode returns true, the total shows a formatted zero no matter
                // what the stored balances are.
                if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
                } else {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", walletInfoStore.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());

                }
                // The handler calls addWalletsList only when msg.obj is non-null, so the
                // serialized store is sent as the payload.
                String json = new Gson().toJson(walletInfoStore);
                // Removing any MSG_ADD_WALLETS still in the queue first means a resume and a
                // broadcast arriving close together lead to one rebuild, not two.
                handler.removeMessages(MSG_ADD_WALLETS);
                handler.sendMessage(handler.obtainMessage(MSG_ADD_WALLETS, json));

            }
        }
    };

    /**
     * Chooses the owner or the self address list depending on isSignUpContactNotOwner, then sorts
     * that list by createdAt and binds indices 0 to 3 to rows 1 to 4. Entries past index 3 are not
     * shown. After each filled row, the add buttons up to and including the next empty slot are
     * enabled. In contact-not-owner mode, the next empty slot's button is disabled instead.
     */
    private void addWalletsList(@NonNull String walletsStr) {
        AppLogger.logDebugIfEnabled(LOG_TAG, "addWalletsList()");
        HDWalletInfo walletInfoStore = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        // When the stored JSON parses to null, walletInfos keeps the array from an earlier call.
        // The early return below happens only when no list has ever been loaded.
        if (walletInfoStore != null) {
            if (WalletUtils.isSignUpContactNotOwner()) {
                walletInfos = walletInfoStore.getOwnerAddressInfo();
            } else {
                walletInfos = walletInfoStore.getSelfAddressInfo();
            }
        }
        if (walletInfos == null) {
            return;
        }
        // A coin name containing "TT" or "USDT-trc20" (case-sensitive) has its createdAt forced to
        // 0, so the ascending sort puts it ahead of every entry with a larger createdAt. This
        // changes the entry objects held in walletInfos.
        for (MelreZaAddressInfo walletsInfo : walletInfos) {
            if (walletsInfo.d2_wallet_coin_name.contains("TT") || walletsInfo.d2_wallet_coin_name.contains("USDT-trc20")) {
                walletsInfo.createdAt = 0;
            }
        }

        // Arrays.asList is backed by the array, so Collections.sort reorders walletInfos itself.
        // The sort is stable, so entries tied at 0 keep their original order. Example: createdAt
        // values [500, trc20 forced to 0, 200] become [0, 200, 500], which puts the trc20 coin in
        // row 1 and the 200 coin in row 2.
        Collections.sort(Arrays.asList(walletInfos), new Comparator<MelreZaAddressInfo>() {
            public int compareByCreatedAt(MelreZaAddressInfo o1, MelreZaAddressInfo o2) {
                return Long.compare(o1.createdAt, o2.createdAt);
            }
            @Override
            public int compare(MelreZaAddressInfo o1, MelreZaAddressInfo o2) {
                return compareByCreatedAt(o1, o2);
            }
        });
        for (int i = 0; i < walletInfos.length; i++) {
            MelreZaAddressInfo walletsInfo = walletInfos[i];
            AppLogger.logDebugIfEnabled(LOG_TAG, "addWalletsList: walletsInfo = " + new Gson().toJson(walletInfos[i]));
            // An entry with an empty name is skipped, but it still uses up its index. A blank name
            // at index 1 leaves row 2 empty, while index 2 still fills row 3.
            if (!TextUtils.isEmpty(walletsInfo.d2_wallet_coin_name)) {
                // With one coin, add buttons 1 and 2 are enabled so the second slot can be filled.
                // Buttons 3 and 4 stay disabled until more rows exist.
                if (i == 0) {
                    bindCoinRow(coin1Layout, walletInfos[i].d2_wallet_coin_name);
                    depositAddress1 = walletInfos[i].deposit_address;
                    coin1Layout.setVisibility(View.VISIBLE);
                    add1Layout.setVisibility(View.GONE);
                    radio1.setEnabled(true);
                    addButton1.setEnabled(true);
                    addButton2.setEnabled(true);
                    addButton3.setEnabled(false);
                    addButton4.setEnabled(false);
                    // In contact-not-owner mode, the next empty slot cannot be added from here.
                    if (WalletUtils.isSignUpContactNotOwner()) {
                        addButton2.setEnabled(false);
                    }
                }

                // With two coins, add button 3 opens for the third slot unless the user is a
                // contact rather than the owner.
                if (i == 1) {
                    bindCoinRow(coin2Layout, walletInfos[i].d2_wallet_coin_name);
                    depositAddress2 = walletInfos[i].deposit_address;
                    coin2Layout.setVisibility(View.VISIBLE);
                    add2Layout.setVisibility(View.GONE);
                    radio2.setEnabled(true);
                    addButton1.setEnabled(true);
                    addButton2.setEnabled(true);
                    addButton3.setEnabled(true);
                    addButton4.setEnabled(false);
                    if (WalletUtils.isSignUpContactNotOwner()) {
                        addButton3.setEnabled(false);
                    }
                }

                // With three coins, all add buttons are enabled; button 4 is turned off again in
                // contact-not-owner mode.
                if (i == 2) {
                    bindCoinRow(coin3Layout, walletInfos[i].d2_wallet_coin_name);
                    depositAddress3 = walletInfos[i].deposit_address;
                    coin3Layout.setVisibility(View.VISIBLE);
                    add3Layout.setVisibility(View.GONE);
                    radio3.setEnabled(true);
                    addButton1.setEnabled(true);
                    addButton2.setEnabled(true);
                    addButton3.setEnabled(true);
                    addButton4.setEnabled(true);
                    if (WalletUtils.isSignUpContactNotOwner()) {
                        addButton4.setEnabled(false);
                    }
                }

                // Every slot is filled here, so the add-button states set at the earlier indices
                // are left unchanged.
                if (i == 3) {
                    bindCoinRow(coin4Layout, walletInfos[i].d2_wallet_coin_name);
                    depositAddress4 = walletInfos[i].deposit_address;
                    coin4Layout.setVisibility(View.VISIBLE);
                    add4Layout.setVisibility(View.GONE);
                    radio4.setEnabled(true);
                }
            }
        }
        // selectCoin checks walletInfos.length, so if no row was bound here, the radio is checked
        // but no wallet or address is chosen.
        if (selectedWallet == null)
            selectCoin(R.id.coin_radio_button_1_text);
    }

    /**
     * Matches the coin name case-insensitively and returns a parenthesised protocol label from
     * string resources, or "" for BTC and any coin not listed. Example: "usdt-trc20" returns "(" +
     * trc20 label + ")". The result is used as the protocol text, and with the parentheses removed
     * as the row description.
     */
    private String getProtocolLabel(@NonNull String walletDisplayName) {
        String str = "";
        if (walletDisplayName.equalsIgnoreCase("BTC")) {
            str = "";
        } else if (walletDisplayName.equalsIgnoreCase("ETH")) {
            str = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";
        } else if (walletDisplayName.equalsIgnoreCase("USDT-erc20")) {
            str = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";
        } else if (walletDisplayName.equalsIgnoreCase("USDT-trc20") || walletDisplayName.equalsIgnoreCase("USDC-trc20")) {
            str = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_trc20) + ")";
        } else if (walletDisplayName.equalsIgnoreCase("USDT-Omni")) {
            str = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_omni) + ")";
        } else if (walletDisplayName.equalsIgnoreCase("USDC-erc20")) {
            str = "(" + getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";
        } else {
            str = "";
        }
        return str;
    }

    /**
     * Registers the receiver, inflates the layout, wires four coin rows with their add buttons and
     * radios, and sets the initial enabled states. Wallet data is not loaded here; onResume starts
     * that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Clearing FLAG_SECURE lets this screen appear in screenshots and in the recent-apps
        // preview.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // From API 33 a flag is required; RECEIVER_NOT_EXPORTED keeps broadcasts from other apps
        // from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(addWalletsReceiver, new IntentFilter(addWalletsAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(addWalletsReceiver, new IntentFilter(addWalletsAction));
        }
        setContentView(R.layout.d2_wallet_balance_activity_layout);

        setSnackbarContainer(findViewById(R.id.base_container));

        handler = new ActivityHandler(this);

        View actionbar = findViewById(R.id.actionbar);
        TextView titlebar = actionbar.findViewById(R.id.title);
        // Shows the default wallet title, which contact-not-owner mode replaces with the local
        // part of the owner's identifier.
        titlebar.setText(WalletUtils.getWalletTitleResId(false));
        if (WalletUtils.isSignUpContactNotOwner()) {
            titlebar.setText(WalletUtils.getLocalPart(SharedPrefManager.getInstance().getMelreZaOwner()));
        }
        AppCompatImageView back = actionbar.findViewById(R.id.back);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);

        radio1 = findViewById(R.id.coin_radio_button_1);
        radio2 = findViewById(R.id.coin_radio_button_2);
        radio3 = findViewById(R.id.coin_radio_button_3);
        radio4 = findViewById(R.id.coin_radio_button_4);
        radio1.setOnClickListener(this);
        radio2.setOnClickListener(this);
        radio3.setOnClickListener(this);
        radio4.setOnClickListener(this);

        add1Layout = findViewById(R.id.coin_radio_button_1_add);
        add2Layout = findViewById(R.id.coin_radio_button_2_add);
        add3Layout = findViewById(R.id.coin_radio_button_3_add);
        add4Layout = findViewById(R.id.coin_radio_button_4_add);
        addButton1 = add1Layout.findViewById(R.id.d2_wallet_balance);
        // Each add button opens the add-coin screen with its own request code: 1022 to 1025 for
        // rows 1 to 4. onActivityResult uses that code to pick the row to fill. The intent is
        // built from the application context but launched from this activity, so the result
        // returns here.
        addButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, MelreZaAddCoinActivity.class);
                MelreZaBalanceActivity.this.startActivityForResult(intent, 1022);
            }
        });
        coin1Layout = findViewById(R.id.coin_radio_button_1_text);
        coin1Layout.setOnClickListener(this);
        ImageView coinImageView = coin1Layout.findViewById(R.id.coinType);
        TextView nameView = coin1Layout.findViewById(R.id.coin_name);
        TextView descriptionView = coin1Layout.findViewById(R.id.coin_description);
        TextView balanceView = coin1Layout.findViewById(R.id.coin_balance);
        // These are the initial row contents; bindCoinRow replaces them once a coin is bound to
        // this row.
        coinImageView.setImageResource(R.drawable.usdc_icon);
        nameView.setText("USDC");
        descriptionView.setText("USD Coin");
        balanceView.setText("00.00");

        addButton2 = add2Layout.findViewById(R.id.d2_wallet_balance);
        addButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, MelreZaAddCoinActivity.class);
                MelreZaBalanceActivity.this.startActivityForResult(intent, 1023);
            }
        });
        coin2Layout = findViewById(R.id.coin_radio_button_2_text);
        coin2Layout.setOnClickListener(this);
        ImageView coinImageView2 = coin2Layout.findViewById(R.id.coinType);
        TextView nameView2 = coin2Layout.findViewById(R.id.coin_name);
        TextView descriptionView2 = coin2Layout.findViewById(R.id.coin_description);
        TextView balanceView2 = coin2Layout.findViewById(R.id.coin_balance);
        coinImageView2.setImageResource(R.drawable.usdc_icon);
        nameView2.setText("USDC");
        descriptionView2.setText("USD Coin");
        balanceView2.setText("160.00");
        addButton3 = add3Layout.findViewById(R.id.d2_wallet_balance);
        addButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, MelreZaAddCoinActivity.class);
                MelreZaBalanceActivity.this.startActivityForResult(intent, 1024);
            }
        });
        coin3Layout = findViewById(R.id.coin_radio_button_3_text);
        coin3Layout.setOnClickListener(this);
        ImageView coinImageView3 = coin3Layout.findViewById(R.id.coinType);
        TextView nameView3 = coin3Layout.findViewById(R.id.coin_name);
        TextView descriptionView3 = coin3Layout.findViewById(R.id.coin_description);
        TextView balanceView3 = coin3Layout.findViewById(R.id.coin_balance);
        coinImageView3.setImageResource(R.drawable.usdc_icon);
        nameView3.setText("USDC");
        descriptionView3.setText("USD Coin");
        balanceView3.setText("160.00");
        addButton4 = add4Layout.findViewById(R.id.d2_wallet_balance);
        addButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, MelreZaAddCoinActivity.class);
                MelreZaBalanceActivity.this.startActivityForResult(intent, 1025);
            }
        });
        coin4Layout = findViewById(R.id.coin_radio_button_4_text);
        coin4Layout.setOnClickListener(this);
        ImageView coinImageView4 = coin4Layout.findViewById(R.id.coinType);
        TextView nameView4 = coin4Layout.findViewById(R.id.coin_name);
        TextView descriptionView4 = coin4Layout.findViewById(R.id.coin_description);
        TextView balanceView4 = coin4Layout.findViewById(R.id.coin_balance);
        coinImageView4.setImageResource(R.drawable.usdc_icon);
        nameView4.setText("USDC");
        descriptionView4.setText("USD Coin");
        balanceView4.setText("160.00");

        // These views route their taps to onClick; exchange_button opens the QR screen and
        // cancel_button opens the withdraw screen.
        findViewById(R.id.copy_add).setOnClickListener(this);
        findViewById(R.id.wallet_share).setOnClickListener(this);
        findViewById(R.id.wallet_link).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.exchange_button).setOnClickListener(this);
        findViewById(R.id.exchange_button).setEnabled(true);
        // The share entry is shown only when canShareWallet accepts the stored owner.
        if (!WalletUtils.canShareWallet(SharedPrefManager.getInstance().getMelreZaOwner())) {
            findViewById(R.id.wallet_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.wallet_share).setVisibility(View.VISIBLE);
        }

        totalBalanceText = findViewById(R.id.coin_balance_total_counts);
        addressText = findViewById(R.id.address);
        protocolText = findViewById(R.id.protocol);
        // Before any wallet data arrives, only row 1's add button is enabled.
        addButton1.setEnabled(true);
        addButton2.setEnabled(false);
        addButton3.setEnabled(false);
        addButton4.setEnabled(false);

        // A ColorStateList uses the first state spec that matches. The negated state_enabled entry
        // matches disabled radios and gives gray; enabled radios skip it and match the white
        // entry.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{android.R.attr.state_enabled}
                },
                new int[]{
                        Color.GRAY,
                        Color.WHITE
                }
        );
        radio1.setButtonTintList(colorStateList);
        radio2.setButtonTintList(colorStateList);
        radio3.setButtonTintList(colorStateList);
        radio4.setButtonTintList(colorStateList);
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(LOG_TAG, "onDestroy()");
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(addWalletsReceiver);
        super.onDestroy();
    }

    /**
     * Runs every time the screen returns to the foreground, including after the add-coin, share,
     * QR and withdraw screens, so balances and rows are rebuilt each time.
     */
    @Override
    public void onResume() {
        AppLogger.logInfo(LOG_TAG, "onResume()");
        super.onResume();
        getTotalBalanceAndAddWallets();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(LOG_TAG, "onStart()");
        super.onStart();

    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(LOG_TAG, "onStop()");
        super.onStop();
    }

    /**
     * Starts a server request and then updates the UI at once from the locally stored JSON: it
     * sets the total and queues MSG_ADD_WALLETS. If the request succeeds, the callback reads the
     * stored JSON again and rewrites the total. On failure, the total from the local read stays as
     * it is.
     */
    private void getTotalBalanceAndAddWallets() {
        AppLogger.logInfo(LOG_TAG, "getTotalBalanceAndAddWallets()");
        DefaultCallback defaultCallback = new DefaultCallback() {
            @Override
            public void onSucceeded(Object obj) {
                if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
                } else {
                    HDWalletInfo walletInfoStore = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", walletInfoStore.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
            }
        };
        // The callback runs after the request completes, so the total may be set twice: first just
        // below, then again on success.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(defaultCallback);
        HDWalletInfo walletInfoStore = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
        } else {
            totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", walletInfoStore.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
        }
        String json = new Gson().toJson(walletInfoStore);
        handler.removeMessages(MSG_ADD_WALLETS);
        handler.sendMessage(handler.obtainMessage(MSG_ADD_WALLETS, json));
    }

    /**
     * Request codes 1022 to 1025 map to rows 1 to 4. Each case stores the returned address in that
     * row's depositAddress field, shows the coin name as a message, then reveals the row and binds
     * it. walletInfos is not changed here. Android calls onActivityResult before onResume, and
     * onResume rebuilds the rows from stored data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(LOG_TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        switch (requestCode) {
            case 1022:
                // A cancelled add or a missing result Intent leaves the
                // row unchanged.
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(LOG_TAG, "onActivityResult: contact picked");
                    String add = data.getStringExtra("key_coin_add");
                    depositAddress1 = data.getStringExtra("key_coin_address");
                    showMessage(add, false);
                    // onActivityResult already runs on the main thread, so runOnUiThread runs this
                    // Runnable right away instead of posting it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin1Layout.setVisibility(View.VISIBLE);
                            add1Layout.setVisibility(View.GONE);
                            radio1.setEnabled(true);
                            bindCoinRow(coin1Layout, add);
                        }
                    });
                }
                break;
            case 1023:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(LOG_TAG, "onActivityResult: contact picked");
                    String add = data.getStringExtra("key_coin_add");
                    depositAddress2 = data.getStringExtra("key_coin_address");
                    showMessage(add, false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin2Layout.setVisibility(View.VISIBLE);
                            add2Layout.setVisibility(View.GONE);
                            radio2.setEnabled(true);
                            bindCoinRow(coin2Layout, add);
                        }
                    });
                }
                break;
            case 1024:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(LOG_TAG, "onActivityResult: contact picked");
                    String add = data.getStringExtra("key_coin_add");
                    depositAddress3 = data.getStringExtra("key_coin_address");
                    showMessage(add, false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin3Layout.setVisibility(View.VISIBLE);
                            add3Layout.setVisibility(View.GONE);
                            radio3.setEnabled(true);
                            bindCoinRow(coin3Layout, add);
                        }
                    });
                }
                break;
            case 1025:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(LOG_TAG, "onActivityResult: contact picked");
                    String add = data.getStringExtra("key_coin_add");
                    depositAddress4 = data.getStringExtra("key_coin_address");
                    showMessage(add, false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin4Layout.setVisibility(View.VISIBLE);
                            add4Layout.setVisibility(View.GONE);
                            radio4.setEnabled(true);
                            bindCoinRow(coin4Layout, add);
                        }
                    });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * implements View.OnClickListener interface
     */

    @Override
    public void onClick(View v) {
        // Radio buttons and coin rows share one selection path; the other ids each open a screen,
        // copy text or show a dialog.
        int id = v.getId();
        switch (id) {
            case R.id.back:
                AppLogger.logDebug(LOG_TAG, "onClick(): back button");
                finish();
                break;
            case R.id.copy_add: {
                // Copies whatever addressText shows, which is the selected row's deposit address,
                // or an empty text before anything is selected.
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Address", addressText.getText());
                clipboard.setPrimaryClip(clip);
                showMessageById(R.string.toast_d2_hdwallet_address_copy_to_system_clipboard, false);
                break;
            }
            case R.id.delete_button:
                // Without a network connection, a message is shown and the confirm dialog is not
                // opened.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    AppLogger.logError(LOG_TAG, "onClick: NO NETWORK");
                    showMessageById(R.string.oobe_email_sign_up_check_network, false);
                    return;
                }
                showDialog(createDeleteConfirmFragment(getApplicationContext()));
                break;
            case R.id.wallet_share: {
                // Passes the selected address and the selected wallet's id to the share screen.
                Intent intent = new Intent(this, MelreZaShareAccountActivity.class);
                intent.putExtra("MelreZaShareAccountActivity.Address", selectedAddress);
                intent.putExtra("MelreZaShareAccountActivity.Wallet.Id", selectedWallet.wallet_id);
                startActivity(intent);
                break;
            }
            // A tap on a radio or on its row text selects the same index.
            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_1_text:
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_2_text:
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_3_text:
            case R.id.coin_radio_button_4:
            case R.id.coin_radio_button_4_text:
                selectCoin(id);
                break;

            case R.id.exchange_button: {
                Intent intent = new Intent(this, MelreZaAddressQRCodeActivity.class);
                intent.putExtra("MelreZaAddressQRCodeActivity.Address", selectedAddress);
                intent.putExtra("MelreZaAddressQRCodeActivity.CoinName", selectedWallet.d2_wallet_coin_name);
                startActivity(intent);
                break;
            }
            case R.id.cancel_button: {
                Intent intent = new Intent(this, MelreZaWithDrawActivity.class);
                intent.putExtra("MelreZaWithDrawActivity.Your.Address", selectedAddress);
                intent.putExtra("MelreZaWithDrawActivity.Coin.Name", selectedWallet.d2_wallet_coin_name);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds the fail dialog. The message comes from errorCode: 10 gives the network text, 1001
     * gives the authentication text, and anything else is shown as its number, so 0 shows "0". The
     * tag "delete_store_fail_dialog" makes confirm, cancel and dismiss all finish the activity.
     */
    private GenericDialogFragment createFailFragment(@NonNull Context context) {
        AppLogger.logDebug(LOG_TAG, "getFailFragment()");
        String errorMsgStr;
        if (this.errorCode == 10) {
            errorMsgStr = this.getString(R.string.toast_message_check_network_error);
        } else if (this.errorCode == this.authErrorCode) {
            errorMsgStr = this.getString(R.string.key_error_detail_login_msg_authentication_failure);
        } else {
            errorMsgStr = String.valueOf(this.errorCode);
        }
        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "delete_store_fail_dialog");
        args.putBoolean("support_description", true);

        String titleText = this.getString(R.string.button_generate_qrcode);
        // When isV2WalletNotD2 is true, every "USDT" in the title is replaced with the xcoin_name
        // string.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            titleText = titleText.replace("USDT", getString(R.string.xcoin_name));
        }
        args.putString("title_text", titleText);
        args.putString("description_text", context.getString(R.string.transfer_credits_dialog_fail_message, errorMsgStr));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The tag "delete_store_confirm_dialog" matches none of the fail tags below. Confirm therefore
     * goes to the base class, cancel only hides the dialog, and dismiss does nothing.
     */
    private GenericDialogFragment createDeleteConfirmFragment(Context context) {
        AppLogger.logDebug(LOG_TAG, "getDeleteConfirmFragment()");

        GenericDialogFragment dialog = new GenericDialogFragment();
        dialog.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "delete_store_confirm_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_delete_store));
        args.putString("description_text", context.getString(R.string.dialog_message_d2_wallet_delete_store));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // The one-argument form forwards with null user input.
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String userInput) {
        AppLogger.logDebugFormat(LOG_TAG, "onClickConfirmButton(): tag = %s", dialogTag);
        // The fail dialogs end the screen whichever button is pressed; any other tag is handled by
        // BasePinCodeActivity.
        switch (dialogTag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                return;
            default:
                super.onClickConfirmButton(dialogTag, userInput);
                return;
        }
    }

    @Override
    public void onCancelButton(String dialogTag) {
        AppLogger.logDebug(LOG_TAG, "onCancelButton()");
        // Cancel on a fail dialog also finishes the activity; for any other dialog it only hides
        // the dialog.
        switch (dialogTag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                return;
            default:
                hideDialog();
                return;
        }
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        AppLogger.logDebug(LOG_TAG, "onCancelDialog()");
        // Dismissing a non-fail dialog does nothing here.
        switch (dialogTag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                return;
            default:
                return;
        }
    }

    /**
     * Keeps only a WeakReference to the activity, so queued messages do not keep it alive. It is
     * created in onCreate with the no-argument Handler constructor, so it is bound to the main
     * looper. Messages are dropped, with a warning, when the activity is gone or finishing.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference activityRef;

        ActivityHandler(MelreZaBalanceActivity instance) {
            activityRef = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            MelreZaBalanceActivity activity = (MelreZaBalanceActivity) activityRef.get();
            if (activity == null || msg == null) {
                AppLogger.logWarn(LOG_TAG, "MsgHandler: activity or msg is null");
            } else if (activity.isFinishing()) {
                AppLogger.logWarnFormat(LOG_TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
            } else {
                AppLogger.logDebugFormat(LOG_TAG, "MsgHandler: msg = %d", msg.what);
                switch (msg.what) {
                    case MSG_UPDATED_UI:
                        activity.updateUI();
                        return;
                    case MSG_CONFIRM_DONE:
                        // A confirm-done message always leads to the fail state; its optional
                        // Integer object becomes errorCode.
                        activity.uiState = UI_STATE_IN_FAIL;
                        activity.errorCode = 0;
                        if (msg.obj != null) {
                            activity.errorCode = (Integer) msg.obj;
                        }
                        activity.updateUI();
                        return;
                    case MSG_FINISH_OUT:
                        activity.uiState = UI_STATE_IN_COMPLETE;
                        activity.updateUI();
                        return;
                    // The payload must be non-null; addWalletsList re-reads the stored wallet JSON
                    // itself.
                    case MSG_ADD_WALLETS:
                        if (msg.obj != null) {
                            activity.addWalletsList((String) msg.obj);
                        }
                    default:
                }
            }
        }
    }

    /**
     * Turns uiState into button, input and dialog changes; a state not listed leaves the UI as it
     * is.
     */
    private void updateUI() {
        AppLogger.logDebug(LOG_TAG, "updateUI()");
        switch (this.uiState) {
            case UI_STATE_IN_PROCESSING:
                this.primaryButton.setEnabled(false);
                this.secondaryButton.setEnabled(false);
                return;
            case UI_STATE_IN_CONFIRM:
                this.primaryButton.setEnabled(true);
                return;
            case UI_STATE_IN_MISSING_EMAIL:
                this.inputLayout.setEnabled(false);
                this.inputLayout.setVisibility(View.GONE);
                this.inputContainer.setVisibility(View.GONE);
                return;
            case UI_STATE_IN_COMPLETE:
                finish();
                return;
            case UI_STATE_IN_FAIL:
                this.primaryButton.setEnabled(false);
                this.secondaryButton.setEnabled(false);
                this.showDialog(createFailFragment(this));
                return;
            default:
                return;
        }
    }

    /**
     * Checks only the chosen radio and clears the other three. selectedWallet, selectedAddress,
     * the protocol text and the address change only when walletInfos has that index. Example: with
     * two wallets, tapping row 3 checks radio 3 but keeps the previous selection and address.
     */
    private void selectCoin(int id) {
        switch (id) {
            case R.id.coin_radio_button_1_text:
            case R.id.coin_radio_button_1:
                radio1.setChecked(true);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(false);
                if (walletInfos != null && walletInfos.length > 0) {
                    selectedWallet = walletInfos[0];
                    selectedAddress = depositAddress1;
                    protocolText.setText(getProtocolLabel(selectedWallet.d2_wallet_coin_name));
                    addressText.setText(depositAddress1);
                }
                break;
            case R.id.coin_radio_button_2_text:
            case R.id.coin_radio_button_2:
                radio1.setChecked(false);
                radio2.setChecked(true);
                radio3.setChecked(false);
                radio4.setChecked(false);
                if (walletInfos != null && walletInfos.length > 1) {
                    selectedWallet = walletInfos[1];
                    selectedAddress = depositAddress2;
                    protocolText.setText(getProtocolLabel(selectedWallet.d2_wallet_coin_name));
                    addressText.setText(depositAddress2);
                }
                break;
            case R.id.coin_radio_button_3_text:
            case R.id.coin_radio_button_3:
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(true);
                radio4.setChecked(false);
                if (walletInfos != null && walletInfos.length > 2) {
                    selectedWallet = walletInfos[2];
                    selectedAddress = depositAddress3;
                    protocolText.setText(getProtocolLabel(selectedWallet.d2_wallet_coin_name));
                    addressText.setText(depositAddress3);
                }
                break;
            case R.id.coin_radio_button_4_text:
            case R.id.coin_radio_button_4:
                radio1.setChecked(false);
                radio2.setChecked(false);
                radio3.setChecked(false);
                radio4.setChecked(true);
                if (walletInfos != null && walletInfos.length > 3) {
                    selectedWallet = walletInfos[3];
                    selectedAddress = depositAddress4;
                    protocolText.setText(getProtocolLabel(selectedWallet.d2_wallet_coin_name));
                    addressText.setText(depositAddress4);
                }
                break;
        }
    }

    /**
     * The second parameter is a coin name, not an array. It is used to look up the icon, the
     * display name, the protocol description and the balance in the stored HDWalletInfo, and the
     * balance is converted with its exchange rate into the saved currency.
     */
    private void bindCoinRow(@NonNull RelativeLayout coinItemLayout, @NonNull String walletInfos) {
        HDWalletInfo walletInfoStore = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        String currency = SharedPrefManager.getInstance().getCurrency();
        SharedPrefManager.getInstance().loadIsFakeMode();

        ImageView coinImageView = coinItemLayout.findViewById(R.id.coinType);
        TextView nameView = coinItemLayout.findViewById(R.id.coin_name);
        TextView descriptionView = coinItemLayout.findViewById(R.id.coin_description);
        TextView balanceView = coinItemLayout.findViewById(R.id.coin_balance);
        TextView balanceCurrencyView = coinItemLayout.findViewById(R.id.coin_balance_currency);
        int coinIcon = WalletUtils.getCoinIconResId(walletInfos);
        String displayName = WalletUtils.getWalletDisplayName(walletInfos);
        // Removes the parentheses from the protocol label, so "(X)" becomes "X"; BTC and coins not
        // listed get an empty description.
        String description = getProtocolLabel(walletInfos).replace("(", "").replace(")", "");
        double amount = walletInfoStore.getCoinValue(walletInfos);

        coinImageView.setImageResource(coinIcon);
        nameView.setText(displayName);
        descriptionView.setText(description);
        balanceView.setText(WalletUtils.formatAmountForCurrency(walletInfos, amount));
        // The second line is the exchange-rate value from getExchangeRateCoinValue, formatted with
        // formatUsdtAmount and followed by the saved currency code.
        balanceCurrencyView.setText(WalletUtils.formatUsdtAmount("USDT", walletInfoStore.getExchangeRateCoinValue(displayName, amount)) + " " + currency);

        // In contact-not-owner mode, a USDT-trc20 row gets a purple background and white text; the
        // balance-currency line uses white_50.
        if (WalletUtils.isSignUpContactNotOwner() && "USDT-trc20".equalsIgnoreCase(walletInfos)) {
            coinItemLayout.setBackground(getDrawable(R.drawable.sqare_purple));
            nameView.setTextColor(getColor(R.color.white));
            descriptionView.setTextColor(getColor(R.color.white));
            balanceView.setTextColor(getColor(R.color.white));
            balanceCurrencyView.setTextColor(getColor(R.color.white_50));
        }
    }
}
