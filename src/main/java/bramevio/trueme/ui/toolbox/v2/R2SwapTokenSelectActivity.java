/*
 * Lets the user pick the token to swap and returns that choice to the calling screen as a
 * "key_coin_swap" extra through setResult, then finishes. Each onResume reads the cached wallet
 * JSON from SharedPrefManager, shows the total balance and posts the data to a weakly referenced
 * Handler. The Handler then calls addWalletsList, which reveals and binds rows for "X Point" and
 * "USDT-trc20"/"TT" wallets. A broadcast receiver for balanceAction runs the same display-and-post
 * path, and results from the add-coin screen reveal row 4. The Handler also drives a small state
 * machine through updateUI for card authentication messages, which ends in finishing the screen or
 * in a failure dialog.
 */
package bramevio.trueme.ui.toolbox.v2;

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
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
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

import com.fiziico.r2.R;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import broadcast.LocalBroadcastHelper;
import util.AppLogger;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Serves as both the view click listener and the MessageDialogFragment listener, so view taps and
 * dialog button callbacks all come back to this instance. Dialog callbacks are routed by the
 * dialog tag string.
 */
public class R2SwapTokenSelectActivity extends BasePinCodeActivity implements View.OnClickListener, MessageDialogFragment.DialogListener {
    /**
     * The static MessageHandler also reads this tag, so it must stay static.
     */
    private static final String TAG = AppLogger.getTagPrefix() + "R2SwapTokenSelectActivity";

    /**
     * Public and static so that senders can build a matching Intent. onCreate registers
     * balanceReceiver with an IntentFilter on exactly this action.
     */
    public static String balanceAction = "BROADCAST_D2_WALLET_GET_BALANCE_ADD_WALLETS";

    /**
     * Created in onCreate. It receives MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED from the
     * receiver and from getTotalBalanceAndAddWallets, plus the card authentication messages.
     */
    private MessageHandler messageHandler;
    /**
     * Compared against errorCode in getFailFragment to choose the authentication-failure text.
     */
    private int authFailureCode = 1001;
    /**
     * Read by updateUI, which acts on the values 1, 2, 5, 6 and 7 and ignores any other value.
     * MessageHandler sets it to 6 on authentication failure and to 5 on success before it calls
     * updateUI.
     */
    private int state;

    /**
     * The primary and secondary buttons are touched only in updateUI, where states 1 and 6 disable
     * them and state 2 re-enables the primary one.
     */
    private Button primaryButton;
    private Button secondaryButton;
    /**
     * updateUI state 7 disables and hides this input, together with contentLayout.
     */
    private TextInputLayout tokenInputLayout;

    /**
     * Each "add" row holds one of these buttons. Buttons 1 to 3 return a fixed coin name and close
     * the screen. Button 4 opens the add-coin screen with request code 1025.
     */
    private Button coin1BalanceButton;
    private Button coin2BalanceButton;
    private Button coin3BalanceButton;
    private Button coin4BalanceButton;

    private LinearLayout contentLayout;

    TextView totalBalanceText;
    TextView addressText;
    private TextView protocolText;

    /**
     * Filled from HDWalletInfo.getAddressInfo in addWalletsList. If the cached info is null, the
     * earlier array is kept. The array is sorted in place by createdAt, because Arrays.asList is
     * backed by it.
     */
    private MelreZaAddressInfo[] walletInfos;
    /**
     * onClick reads this for the share, exchange and withdraw intents. The exchange and withdraw
     * cases return early when it is null.
     */
    private MelreZaAddressInfo selectedWalletInfo;
    /**
     * Set by MSG_AUTHENTICATE_CARD_FAILED from msg.obj, or 0 when no obj is given. getFailFragment
     * turns it into the failure text.
     */
    private int errorCode;

    /**
     * Radios 1, 2 and 3 map to "X Point", "USDT-trc20" and "Ticket" in selectCoin. Radio 4 reaches
     * selectCoin's default case, which sets no result.
     */
    private RadioButton coin1Radio;
    private RadioButton coin2Radio;
    private RadioButton coin3Radio;
    private RadioButton coin4Radio;

    /**
     * An add row is hidden (GONE) once its matching coin row is filled, either by addWalletsList
     * or by an add-coin result.
     */
    private RelativeLayout coin1AddRow;
    private RelativeLayout coin2AddRow;
    private RelativeLayout coin3AddRow;
    private RelativeLayout coin4AddRow;

    /**
     * Coin rows are filled by bindCoinRow with icon, name, protocol and balance. Each one is also
     * a click target that goes to selectCoin.
     */
    private RelativeLayout coin1Row;
    private RelativeLayout coin2Row;
    private RelativeLayout coin3Row;
    private RelativeLayout coin4Row;

    /**
     * Deposit addresses, taken either from the wallet list or from a returned "key_coin_address"
     * extra. They start empty, so an address is never null before a wallet is found. It can still
     * be null if the result extra is missing.
     */
    private String coin1Address = "";
    private String coin2Address = "";
    private String coin3Address = "";
    private String coin4Address = "";
    /**
     * onClick sends this as the address extra to the share, QR-code and withdraw screens.
     */
    private String walletAddress = "mD2WalletCoinAddress";

    double amount = 0.0;

    /**
     * Read from the launch intent extras in onCreate. They default to false when the extra or the
     * intent is absent.
     */
    private boolean tokenA = false;
    private boolean tokenB = false;

    /**
     * Runs the same refresh as getTotalBalanceAndAddWallets whenever the balance broadcast
     * arrives. It re-parses the cached wallet JSON, updates the total and posts the snapshot to
     * the handler so the wallet rows are rebuilt.
     */
    private BroadcastReceiver balanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(R2SwapTokenSelectActivity.balanceAction)) {
                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                // Fake mode always shows a zero total, whatever balance is stored.
                if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
                } else {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", hdWalletInfo.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());                }

                // The snapshot is turned back into a String because handleMessage casts msg.obj to
                // String before it calls addWalletsList.
                Gson gson = new Gson();
                String result = gson.toJson(hdWalletInfo);

                // Removing any queued rebuild first leaves at most one pending rebuild, so a burst
                // of broadcasts rebinds the rows once.
                messageHandler.removeMessages(MessageHandler.MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED);
                messageHandler.sendMessage(
                        messageHandler.obtainMessage(MessageHandler.MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED, result));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Clearing FLAG_SECURE lets this screen's content appear in screenshots and in the
        // recent-apps preview.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Android 13 (TIRAMISU) added the flags argument. RECEIVER_NOT_EXPORTED keeps broadcasts
        // from other apps from reaching this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(balanceReceiver, new IntentFilter(balanceAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(balanceReceiver, new IntentFilter(balanceAction));
        }

        // Inflate this activity layout
        this.setContentView(R.layout.r2swap_token_select_activity_layout);
        // Messages from showMessage and showMessageById are anchored to this container.
        this.setSnackbarContainer(this.findViewById(R.id.base_container));

        // Created before onResume posts to it; getTotalBalanceAndAddWallets and the receiver both
        // assume it is non-null.
        this.messageHandler = new MessageHandler(this);

        // Both the title and the back icon route to the back/title case in onClick, which finishes
        // the screen without setting a result.
        View actionBar = this.findViewById(R.id.actionbar);

        TextView mTitleView = (TextView) actionBar.findViewById(R.id.title);
        mTitleView.setOnClickListener(this);
        mTitleView.setText("Select Token Type");

        AppCompatImageView back = (AppCompatImageView) actionBar.findViewById(R.id.back);
        back.setImageDrawable(this.getDrawable(R.drawable.back_blue));
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);

        // Stays "" when there is no launch intent. getStringExtra can still return null, and the
        // isEmpty check below covers that case.
        String type = "";

        Intent intent = this.getIntent();
        if (intent != null) {
            tokenA = intent.getBooleanExtra("R2SwapTokenSelectActivity.TokenA", false);
            tokenB = intent.getBooleanExtra("R2SwapTokenSelectActivity.TokenB", false);

            type = intent.getStringExtra("R2SwapTokenSelectActivity.Type");
        }

        coin1Radio = (RadioButton) this.findViewById(R.id.coin_radio_button_1);
        coin2Radio = (RadioButton) this.findViewById(R.id.coin_radio_button_2);
        coin3Radio = (RadioButton) this.findViewById(R.id.coin_radio_button_3);
        coin4Radio = (RadioButton) this.findViewById(R.id.coin_radio_button_4);

        coin1Radio.setOnClickListener(this);
        coin2Radio.setOnClickListener(this);
        coin3Radio.setOnClickListener(this);
        coin4Radio.setOnClickListener(this);

        // Radio 1 stays hidden until addWalletsList finds an "X Point" wallet and makes it
        // visible.
        coin1Radio.setVisibility(View.INVISIBLE);

        // The isEmpty guard is needed because a switch on a null String throws
        // NullPointerException. "USDT" preselects radio 2, "X Point" radio 1 and "Ticket" radio 3.
        // Any other value leaves every radio unchecked.
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "USDT":
                    coin1Radio.setChecked(false);
                    coin2Radio.setChecked(true);
                    coin3Radio.setChecked(false);
                    break;
                case "X Point":
                    coin1Radio.setChecked(true);
                    coin2Radio.setChecked(false);
                    coin3Radio.setChecked(false);
                    break;
                case "Ticket":
                    coin1Radio.setChecked(false);
                    coin2Radio.setChecked(false);
                    coin3Radio.setChecked(true);
                    break;
                default:
                    break;
            }
        }

        this.coin1AddRow = (RelativeLayout) this.findViewById(R.id.coin_radio_button_1_add);
        this.coin2AddRow = (RelativeLayout) this.findViewById(R.id.coin_radio_button_2_add);
        this.coin3AddRow = (RelativeLayout) this.findViewById(R.id.coin_radio_button_3_add);
        this.coin4AddRow = (RelativeLayout) this.findViewById(R.id.coin_radio_button_4_add);

        // Tapping this button returns "X Point" straight away without going through selectCoin, so
        // the radio checks are left as they were.
        this.coin1BalanceButton = (Button) this.coin1AddRow.findViewById(R.id.d2_wallet_balance);
        coin1BalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("key_coin_swap", "X Point");
                setResult(RESULT_OK, intent);
                finishIfAlive();
            }
        });

        // Row 1 starts invisible with a green background and no icon. addWalletsList shows it only
        // when an "X Point" wallet exists.
        this.coin1Row = (RelativeLayout) this.findViewById(R.id.coin_radio_button_1_text);
        this.coin1Row.setBackground(this.getDrawable(R.drawable.square_v2_green_small));
        this.coin1Row.setOnClickListener(this);
        ImageView coinA = (ImageView) this.coin1Row.findViewById(R.id.coinType);
        TextView coinName = (TextView) this.coin1Row.findViewById(R.id.coin_name);
        TextView coinDescription = (TextView) this.coin1Row.findViewById(R.id.coin_description);
        TextView coinBalance = (TextView) this.coin1Row.findViewById(R.id.coin_balance);
        this.coin1Row.setVisibility(View.INVISIBLE);
        coinA.setImageResource(R.drawable.usdc_icon);

        coinA.setVisibility(View.GONE);

        // Returns "USDT-trc20", the same value that selectCoin returns for radio 2.
        this.coin2BalanceButton = (Button) this.coin2AddRow.findViewById(R.id.d2_wallet_balance);
        coin2BalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("key_coin_swap", "USDT-trc20");
                setResult(RESULT_OK, intent);
                finishIfAlive();
            }
        });

        this.coin2Row = (RelativeLayout) this.findViewById(R.id.coin_radio_button_2_text);
        this.coin2Row.setBackground(this.getDrawable(R.drawable.square_tether_small));
        this.coin2Row.setOnClickListener(this);

        // The coinName, coinDescription and coinBalance locals are reassigned for each row. After
        // each block they point at that row's views only.
        ImageView coinB = (ImageView) this.coin2Row.findViewById(R.id.coinType);
        coinName = (TextView) this.coin2Row.findViewById(R.id.coin_name);
        coinDescription = (TextView) this.coin2Row.findViewById(R.id.coin_description);
        coinBalance = (TextView) this.coin2Row.findViewById(R.id.coin_balance);

        coinB.setImageResource(R.drawable.usdc_icon);
        coinB.setVisibility(View.GONE);

        coinName.setTextColor(this.getColor(R.color.white));
        coinBalance.setTextColor(this.getColor(R.color.white));

        this.coin3BalanceButton = (Button) this.coin3AddRow.findViewById(R.id.d2_wallet_balance);
        coin3BalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("key_coin_swap", "Ticket");
                setResult(RESULT_OK, intent);
                finishIfAlive();
            }
        });

        // Unlike rows 1 and 2, row 3 is visible from the start and shows a fixed label.
        // addWalletsList never binds it.
        this.coin3Row = (RelativeLayout) this.findViewById(R.id.coin_radio_button_3_text);
        this.coin3Row.setBackground(this.getDrawable(R.drawable.square_yellow_small));
        this.coin3Row.setOnClickListener(this);
        ImageView coinC = (ImageView) this.coin3Row.findViewById(R.id.coinType);
        TextView coinNameC = (TextView) this.coin3Row.findViewById(R.id.coin_name);
        TextView coinBalanceC = (TextView) this.coin3Row.findViewById(R.id.coin_balance);
        this.coin3Row.setVisibility(View.VISIBLE);
        coinC.setImageResource(R.drawable.swap_currency);

        coinC.setVisibility(View.GONE);
        coinBalanceC.setTextColor(this.getColor(R.color.white));

        coinBalanceC.setText(this.getString(R.string.label_text_r2_swap_ticket));


        // Request code 1025 is matched in onActivityResult. There it reveals row 4 and binds it to
        // the coin that the add-coin screen returns.
        this.coin4BalanceButton = (Button) this.coin4AddRow.findViewById(R.id.d2_wallet_balance);
        coin4BalanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = ApplicationContextHelper.getInstance().getContext();
                Intent intent = new Intent(context, MelreZaAddCoinActivity.class);
                startActivityForResult(intent, 1025);
            }
        });

        // Row 4 shows fixed USDC text until a 1025 result rebinds it through bindCoinRow.
        this.coin4Row = (RelativeLayout) this.findViewById(R.id.coin_radio_button_4_text);
        this.coin4Row.setOnClickListener(this);
        ImageView coinD = (ImageView) this.coin4Row.findViewById(R.id.coinType);
        coinName = (TextView) this.coin4Row.findViewById(R.id.coin_name);
        coinDescription = (TextView) this.coin4Row.findViewById(R.id.coin_description);
        coinBalance = (TextView) this.coin4Row.findViewById(R.id.coin_balance);

        coinD.setImageResource(R.drawable.usdc_icon);

        coinName.setText("USDC");
        coinDescription.setText("USD Coin");
        coinBalance.setText("160.00");

        // All of these buttons share the activity-wide onClick switch.
        this.findViewById(R.id.copy_add).setOnClickListener(this);
        this.findViewById(R.id.wallet_share).setOnClickListener(this);
        this.findViewById(R.id.wallet_link).setOnClickListener(this);
        this.findViewById(R.id.cancel_button).setOnClickListener(this);
        this.findViewById(R.id.exchange_button).setOnClickListener(this);

        this.findViewById(R.id.exchange_button).setEnabled(true);
        this.findViewById(R.id.wallet_share).setVisibility(View.GONE);

        this.totalBalanceText = (TextView) this.findViewById(R.id.coin_balance_total_counts);
        this.addressText = (TextView) this.findViewById(R.id.address);
        this.protocolText = (TextView) this.findViewById(R.id.protocol);

        // At the start only the first add button is enabled. The other three stay disabled, so
        // taps on them do nothing.
        coin1BalanceButton.setEnabled(true);
        coin2BalanceButton.setEnabled(false);
        coin3BalanceButton.setEnabled(false);
        coin4BalanceButton.setEnabled(false);

        // Define the color states
        ColorStateList colorStateList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled }, // disabled
                        new int[] { android.R.attr.state_enabled }   // enabled
                },
                new int[] {
                        Color.GRAY,  // disabled color (gray)
                        Color.WHITE  // enabled color (white)
                }
        );

        // Apply the color state list to the radio buttons
        coin1Radio.setButtonTintList(colorStateList);
        coin2Radio.setButtonTintList(colorStateList);
        coin3Radio.setButtonTintList(colorStateList);
        coin4Radio.setButtonTintList(colorStateList);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_4:
            case R.id.coin_radio_button_1_text:
            case R.id.coin_radio_button_2_text:
            case R.id.coin_radio_button_3_text:
            case R.id.coin_radio_button_4_text:
                this.selectCoin(v.getId(), true);

                if (selectedWalletInfo != null) {
                    selectedWalletInfo.d2_wallet_coin_name.equalsIgnoreCase("X Point");
                }

                break;
            case R.id.copy_add:
                // Copies the text currently shown in addressText under the clip label "Address",
                // then shows a confirmation message.
                ClipboardManager clipboard = (ClipboardManager)
                        this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Address", addressText.getText());
                clipboard.setPrimaryClip(clip);

                this.showMessageById(R.string.toast_d2_hdwallet_address_copy_to_system_clipboard, false);

                break;
            case R.id.delete_button:
                // Checks the network before showing the delete confirmation. Its tag,
                // "delete_store_confirm_dialog", is not handled here, so the confirm button goes
                // to super.onClickConfirmButton and cancel just hides the dialog.
                if (!WalletUtils.isNetworkAvailable(this)) {
                    AppLogger.logError(TAG, "onClick: NO NETWORK");
                    this.showMessageById(R.string.oobe_email_sign_up_check_network, false);
                    return;
                }

                this.showDialog(this.getDeleteConfirmFragment(this.getApplicationContext()));
                break;
            case R.id.wallet_share:
                // Passes walletAddress and the selected wallet id to the share screen. onCreate
                // hides this button.
                Intent intent = new Intent(this, MelreZaShareAccountActivity.class);
                intent.putExtra("MelreZaShareAccountActivity.Address", walletAddress);
                intent.putExtra("MelreZaShareAccountActivity.Wallet.Id", selectedWalletInfo.wallet_id);
                startActivity(intent);

                break;
            case R.id.exchange_button:
                // Sends walletAddress and the selected coin name to the QR-code screen. It does
                // nothing until a wallet is selected.
                if (selectedWalletInfo == null) break;
                intent = new Intent(this, MelreZaAddressQRCodeActivity.class);
                intent.putExtra("MelreZaAddressQRCodeActivity.Address", walletAddress);
                intent.putExtra("MelreZaAddressQRCodeActivity.CoinName", selectedWalletInfo.d2_wallet_coin_name);
                startActivity(intent);

                break;
            case R.id.cancel_button:
                if (selectedWalletInfo == null) break;
                // Sends the same address and coin name to the withdraw screen, with the same null
                // guard.
                intent = new Intent(this, MelreZaWithDrawActivity.class);
                intent.putExtra("MelreZaWithDrawActivity.Your.Address", walletAddress);
                intent.putExtra("MelreZaWithDrawActivity.Coin.Name", selectedWalletInfo.d2_wallet_coin_name);
                startActivity(intent);

                break;
            case R.id.back:
            case R.id.title:
                AppLogger.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        AppLogger.logInfo(TAG, "onResume()");
        super.onResume();

        getTotalBalanceAndAddWallets();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");

        LocalBroadcastHelper.getInstance(this).unregisterReceiver(balanceReceiver);

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            case 1022:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: contact picked");

                    String coin = data.getStringExtra("key_coin_swap");
                    coin1Address = data.getStringExtra("key_coin_address");

                    this.showMessage(coin, false);
                    // onActivityResult is delivered on the main thread, so runOnUiThread runs this
                    // Runnable right away instead of queuing it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin1Row.setVisibility(View.VISIBLE);
                            coin1AddRow.setVisibility(View.GONE);
                            coin1Radio.setEnabled(true);

                            // bindCoinRow looks up the returned coin's balance in the cached
                            // HDWalletInfo and styles the row for that coin.
                            bindCoinRow(coin1Row, coin);
                        }
                    });
                }

                break;

            case 1023:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: contact picked");

                    String coin = data.getStringExtra("key_coin_swap");
                    coin2Address = data.getStringExtra("key_coin_address");
                    this.showMessage(coin, false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin2Row.setVisibility(View.VISIBLE);
                            coin2AddRow.setVisibility(View.GONE);
                            coin2Radio.setEnabled(true);

                            bindCoinRow(coin2Row, coin);
                        }
                    });
                }

                break;
            case 1024:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: contact picked");

                    String coin = data.getStringExtra("key_coin_swap");
                    coin3Address = data.getStringExtra("key_coin_address");
                    this.showMessage(coin, false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin3Row.setVisibility(View.VISIBLE);
                            coin3AddRow.setVisibility(View.GONE);
                            coin3Radio.setEnabled(true);

                            bindCoinRow(coin3Row, coin);
                        }
                    });
                }

                break;
            case 1025:
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: contact picked");

                    String coin = data.getStringExtra("key_coin_swap");
                    coin4Address = data.getStringExtra("key_coin_address");
                    this.showMessage(coin, false);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coin4Row.setVisibility(View.VISIBLE);
                            coin4AddRow.setVisibility(View.GONE);
                            coin4Radio.setEnabled(true);

                            bindCoinRow(coin4Row, coin);
                        }
                    });
                }

                break;

            // Parses the selected R2BoxContent from JSON. When parsing gives a content object, it
            // copies the counts extra onto it, defaulting to 0. Gson returns null when the JSON
            // string extra is null, which is why the null check is there.
            case 1011:
            case 1012:
                // NFT picked
                if (resultCode == RESULT_OK && data != null) {
                    AppLogger.logInfo(TAG, "onActivityResult: nft picked");

                    String jsonString = data.getStringExtra("KEY_SELECTED_NFT_R2BOX_CONTENT");
                    R2BoxContent r2BoxContent = new Gson().fromJson(jsonString, R2BoxContent.class);
                    AppLogger.logDebugIfEnabled(TAG, "onActivityResult: nft r2BoxContent = " + new Gson().toJson(r2BoxContent));

                    data.getIntExtra("KEY_SELECTED_NFT_R2BOX_POSITION", 0);
                    int counts = data.getIntExtra("KEY_SELECTED_NFT_R2BOX_COUNTS", 0);

                    if (r2BoxContent != null) {
                        r2BoxContent.counts = counts;
                    }
                }
                break;
            // Unknown request codes go to the base class so that its own result handling still
            // runs.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Rebuilds the visible coin rows from the cached wallet info and ignores its argument. Wallets
     * are walked in creation order, and later matches rebind the same row. For example, a
     * USDT-trc20 wallet with createdAt 100 and a TT wallet with createdAt 200 both go to row 2; TT
     * is bound last, so coin2Address ends as TT's deposit address.
     */
    private void addWalletsList(String message) {
        AppLogger.logDebugIfEnabled(TAG, "addWalletsList()");

        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

        if (hdWalletInfo != null) {
            this.walletInfos = hdWalletInfo.getAddressInfo();
        }

        // If nothing was ever loaded, it returns without touching any row.
        if (this.walletInfos == null) {
            return;
        }

        // Sort by creation time
        List<MelreZaAddressInfo> sortingList = Arrays.asList(this.walletInfos);
        Collections.sort(sortingList, new Comparator<MelreZaAddressInfo>() {
            @Override
            public int compare(MelreZaAddressInfo d1, MelreZaAddressInfo d2) {
                // Long.compare avoids the overflow that subtracting two large timestamps could
                // cause.
                return Long.compare(d1.createdAt, d2.createdAt);
            }
        });

        for (int i = 0; i < walletInfos.length; i++) {
            AppLogger.logDebugIfEnabled(TAG, "addWalletsList: walletsInfo = " + new Gson().toJson(this.walletInfos[i]));

            // Entries without a coin name are skipped. This also keeps equalsIgnoreCase from being
            // called on null below.
            if (TextUtils.isEmpty(this.walletInfos[i].d2_wallet_coin_name)) {
                continue;
            }

            // An "X Point" wallet fills row 1, makes radio 1 visible and enables all four radios,
            // including radios whose rows are still empty.
            if (this.walletInfos[i].d2_wallet_coin_name.equalsIgnoreCase("X Point")) {
                bindCoinRow(coin1Row, this.walletInfos[i].d2_wallet_coin_name);
                coin1Address = this.walletInfos[i].deposit_address;
                coin1Row.setVisibility(View.VISIBLE);
                coin1AddRow.setVisibility(View.GONE);
                coin1Radio.setEnabled(true);

                coin1Radio.setVisibility(View.VISIBLE);
                coin2Radio.setEnabled(true);
                coin3Radio.setEnabled(true);
                coin4Radio.setEnabled(true);
            }
            // "USDT-trc20" and "TT" wallets share row 2, and matching ignores case.
            if (this.walletInfos[i].d2_wallet_coin_name.equalsIgnoreCase("USDT-trc20") ||
                this.walletInfos[i].d2_wallet_coin_name.equalsIgnoreCase("TT")) {
                bindCoinRow(coin2Row, this.walletInfos[i].d2_wallet_coin_name);
                coin2Address = this.walletInfos[i].deposit_address;
                coin2Row.setVisibility(View.VISIBLE);
                coin2AddRow.setVisibility(View.GONE);
                coin2Radio.setEnabled(true);

                coin2Radio.setVisibility(View.VISIBLE);
                coin1Radio.setEnabled(true);
                coin3Radio.setEnabled(true);
                coin4Radio.setEnabled(true);
            }
        }
    }

    /**
     * Returns the protocol label wrapped in parentheses, matching coin names without regard to
     * case. ETH, USDT-erc20 and USDC-erc20 give the erc20 label; USDT-trc20 and USDC-trc20 give
     * trc20; USDT-Omni gives omni. BTC and any unlisted name give "".
     */
    private String getProtocolLabel(String coinName) {
        String protocol = "";

        if (coinName.equalsIgnoreCase("BTC")) {
            protocol = "";
        } else {
            if (coinName.equalsIgnoreCase("ETH")) {
                protocol = "(" + this.getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";
            } else if (coinName.equalsIgnoreCase("USDT-erc20")) {
                protocol = "(" + this.getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";
            } else if (coinName.equalsIgnoreCase("USDT-trc20") || coinName.equalsIgnoreCase("USDC-trc20")) {
                protocol = "(" + this.getString(R.string.list_item_text_d2_wallet_add_coin_protocol_trc20) + ")";
            } else if (coinName.equalsIgnoreCase("USDT-Omni")) {
                protocol = "(" + this.getString(R.string.list_item_text_d2_wallet_add_coin_protocol_omni) + ")";
            } else if (coinName.equalsIgnoreCase("USDC-erc20")) {
                protocol = "(" + this.getString(R.string.list_item_text_d2_wallet_add_coin_protocol_erc20) + ")";
            }
        }

        return protocol;
    }

    @Override
    public void onClickConfirmButton(final String tag) {
        this.onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(final String tag, final String inputText) {
        // Either failure-dialog tag hides the dialog and finishes the screen. Every other tag,
        // such as the delete confirmation, goes to the base class.
        AppLogger.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);

        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                this.hideDialog();
                this.finish();
                break;
            default:
                super.onClickConfirmButton(tag, inputText);
                break;
        }
    }

    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(TAG, "onCancelButton()");

        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                this.hideDialog();
                this.finish();
                break;
            default:
                this.hideDialog();
                break;
        }
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(TAG, "onCancelDialog()");

        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                this.hideDialog();
                this.finish();
                break;
            default:
                break;
        }
    }

    private void updateUI() {
        // Applies this.state. State 1 disables both buttons and state 2 re-enables the primary
        // one. State 5 finishes the screen. State 6 disables both buttons and shows the failure
        // dialog built from errorCode. State 7 hides the token input and the content layout.
        AppLogger.logDebug(TAG, "updateUI()");

        switch (this.state) {
            case 1:
                this.primaryButton.setEnabled(false);
                this.secondaryButton.setEnabled(false);

                break;
            case 2:
                this.primaryButton.setEnabled(true);
                break;
            case 5:
                this.finish();
                break;
            case 6:
                // Error occurred
                this.primaryButton.setEnabled(false);
                this.secondaryButton.setEnabled(false);
                this.showDialog(this.getFailFragment(this));
                break;
            case 7:
                this.tokenInputLayout.setEnabled(false);
                this.tokenInputLayout.setVisibility(View.GONE);
                this.contentLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private MessageDialogFragment getDeleteConfirmFragment(Context context) {
        // The dialog reports back with the tag "delete_store_confirm_dialog". Its OK and Cancel
        // buttons come from the support flags and button texts set here.
        AppLogger.logDebug(TAG, "getDeleteConfirmFragment()");
        String tag = "delete_store_confirm_dialog";
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);
        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", tag);
        arguments.putBoolean("support_description", true);
        arguments.putBoolean("support_cancel_button", true);
        arguments.putString("title_text", context.getString(R.string.dialog_title_d2_wallet_delete_store));
        arguments.putString("description_text", context.getString(R.string.dialog_message_d2_wallet_delete_store));
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(arguments);

        return messageDialogFragment;
    }

    private MessageDialogFragment getFailFragment(Context context) {
        // Builds the failure dialog. errorCode 10 gives the network error text and authFailureCode
        // gives the authentication text. Any other code is shown as its number, so 42 puts "42"
        // into the fail message. Its tag makes every button, and a dismissal, finish the screen.
        AppLogger.logDebug(TAG, "getFailFragment()");
        String failureReason;

        if (this.errorCode == 10) {
            failureReason = this.getString(R.string.toast_message_check_network_error);
        } else if (this.errorCode == authFailureCode) {
            failureReason = this.getString(R.string.key_error_detail_login_msg_authentication_failure);
        } else {
            failureReason = String.valueOf(this.errorCode);
        }

        String tag = "delete_store_fail_dialog";
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);
        Bundle arguments = new Bundle();
        arguments.putString("dialog_tag", tag);
        arguments.putBoolean("support_description", true);
        String buttonString = this.getString(R.string.button_generate_qrcode);
        // In V2 wallet mode, every "USDT" in the title string is replaced by the xcoin_name
        // string. Otherwise the title is used unchanged.
        buttonString = SharedPrefManager.getInstance().isV2WalletNotD2() ? buttonString.replace("USDT", this.getString(R.string.xcoin_name)) : buttonString;
        arguments.putString("title_text", buttonString);
        arguments.putString("description_text", context.getString(R.string.transfer_credits_dialog_fail_message, failureReason));
        arguments.putString("confirm_button_text", context.getString(R.string.ok));
        arguments.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(arguments);

        return messageDialogFragment;
    }

    private void getTotalBalanceAndAddWallets() {
        // Shows the cached total right away and starts a server call. On success the call rewrites
        // the total from whatever the cache holds then; on failure it leaves the shown value as it
        // was. The cached snapshot is then posted to the Handler to rebuild the rows.
        AppLogger.logInfo(TAG, "getTotalBalanceAndAddWallets()");

        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object o) {
                if (SharedPrefManager.getInstance().loadIsFakeMode()) {
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
                } else {
                    HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", hdWalletInfo == null ? 0.0 : hdWalletInfo.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {

            }
        });

        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

        // Fake mode, or having no cached wallet info, shows a zero total so there is no null
        // dereference.
        if (SharedPrefManager.getInstance().loadIsFakeMode() || hdWalletInfo == null) {
            totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency());
        } else {
            totalBalanceText.setText(WalletUtils.formatAmountForCurrency("", hdWalletInfo.getTotalBalance()) + " " + SharedPrefManager.getInstance().getCurrency());
        }

        Gson gson = new Gson();
        // Gson serializes a null object to the text "null", so msg.obj is never null here.
        // addWalletsList then sees null info and keeps the earlier wallet list.
        String result = gson.toJson(hdWalletInfo);

        // Drops any queued rebuild from the receiver or an earlier resume, so only this latest
        // snapshot is applied.
        messageHandler.removeMessages(MessageHandler.MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED);
        messageHandler.sendMessage(
                messageHandler.obtainMessage(MessageHandler.MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED, result));
    }

    private void bindCoinRow(RelativeLayout coinLayout, String coinName) {
        // Fills one coin row from the cached wallet info. The balance comes from getCoinValue, and
        // the converted amount comes from getExchangeRateCoinValue, keyed by display name and
        // followed by the currency. The protocol label is shown without its parentheses. Text is
        // set to white, and each of the three known coins gets its own background.
        HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
        String currency = SharedPrefManager.getInstance().getCurrency();
        SharedPrefManager.getInstance().loadIsFakeMode();

        ImageView coin = (ImageView) coinLayout.findViewById(R.id.coinType);
        TextView coinName1 = (TextView) coinLayout.findViewById(R.id.coin_name);
        TextView coinDescription1 = (TextView) coinLayout.findViewById(R.id.coin_description);
        TextView coinBalance1 = (TextView) coinLayout.findViewById(R.id.coin_balance);
        TextView balanceCurrency = (TextView) coinLayout.findViewById(R.id.coin_balance_currency);
        int iconResId = WalletUtils.getCoinIconResId(coinName);
        String walletName = WalletUtils.getWalletDisplayName(coinName);
        String protocol = this.getProtocolLabel(coinName);
        protocol = protocol.replace("(", "").replace(")", "");
        double balance = hdWalletInfo.getCoinValue(coinName);

        coin.setImageResource(iconResId);
        coinName1.setText(walletName);
        coinDescription1.setText(protocol);
        coinBalance1.setText(this.getString(WalletUtils.getUsdtAmountLabelResFor(coinName), WalletUtils.formatAmount(coinName,balance)));
        balanceCurrency.setText(WalletUtils.formatUsdtAmount("USDT",hdWalletInfo.getExchangeRateCoinValue(walletName,balance))+" " + currency);
        coinName1.setTextColor(this.getColor(R.color.white));
        coinDescription1.setTextColor(this.getColor(R.color.white));
        coinBalance1.setTextColor(this.getColor(R.color.white));
        balanceCurrency.setTextColor(this.getColor(R.color.white));
        // For "X Point" the converted-currency line is hidden, so only the coin balance shows.
        if ("X Point".equalsIgnoreCase(coinName)) {
            coinBalance1.setText(this.getString(WalletUtils.getUsdtAmountLabelResFor(coinName), WalletUtils.formatAmount(coinName,balance)));
            coinLayout.setBackground(this.getDrawable(R.drawable.button_casper_sqare_green));
            balanceCurrency.setVisibility(View.GONE);
        } else if ("TT".equalsIgnoreCase(coinName)) {
            coinBalance1.setText(this.getString(WalletUtils.getUsdtAmountLabelResFor(coinName), WalletUtils.formatAmount(coinName,balance)));
            coinLayout.setBackground(this.getDrawable(R.drawable.button_casper_sqare_tether_green));
        } else  if ("USDT-trc20".equalsIgnoreCase(coinName)) {
            coinBalance1.setText(this.getString(WalletUtils.getUsdtAmountLabelResFor(coinName), WalletUtils.formatAmount(coinName,balance)));
            coinLayout.setBackground(this.getDrawable(R.drawable.button_casper_sqare_tether_green));
        }
    }

    /**
     * Checks exactly one of the four radios, puts the matching coin name in the result Intent and
     * finishes the screen only when isFinish is true. For example, tapping row 2's text checks
     * radio 2 and returns "USDT-trc20". The result is set before finishIfAlive so that the caller
     * receives it. Ids for radio or row 4 fall to the default case and do nothing.
     */
    private void selectCoin(int id, boolean isFinish) {
        Intent intent = new Intent();

        switch (id) {
            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_1_text:
                coin1Radio.setChecked(true);
                coin2Radio.setChecked(false);
                coin3Radio.setChecked(false);
                coin4Radio.setChecked(false);

                intent.putExtra("key_coin_swap", "X Point");

                setResult(RESULT_OK, intent);
                if (isFinish) {
                    this.finishIfAlive();
                }
                break;
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_2_text:
                coin1Radio.setChecked(false);
                coin2Radio.setChecked(true);
                coin3Radio.setChecked(false);
                coin4Radio.setChecked(false);

                intent.putExtra("key_coin_swap", "USDT-trc20");

                setResult(RESULT_OK, intent);
                if (isFinish) {
                    this.finishIfAlive();
                }
                break;
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_3_text:
                coin1Radio.setChecked(false);
                coin2Radio.setChecked(false);
                coin3Radio.setChecked(true);
                coin4Radio.setChecked(false);

                intent.putExtra("key_coin_swap", "Ticket");

                setResult(RESULT_OK, intent);
                if (isFinish) {
                    this.finishIfAlive();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Static, holding the activity through a WeakReference, so queued messages do not keep a
     * destroyed activity in memory. It is built in onCreate on the main thread, so it uses that
     * thread's Looper, and all handling runs on the UI thread.
     */
    private static class MessageHandler extends Handler {

        // Define the request and response codes
        static final int MSG_SWIPE_COMPLETED = 1;
        static final int MSG_AUTHENTICATE_CARD_FAILED = 2;
        static final int MSG_AUTHENTICATE_CARD_SUCCEEDED = 3;

        /**
         * Sent by getTotalBalanceAndAddWallets and the balance receiver, with the wallet JSON as
         * obj.
         */
        static final int MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED = 4;

        // Member variables
        private WeakReference activityRef;

        /**
         * Constructs a MessageHandler
         */
        MessageHandler(R2SwapTokenSelectActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // get() returns null once the activity has been garbage-collected, and the check below
            // then drops the message.
            R2SwapTokenSelectActivity activity = (R2SwapTokenSelectActivity) this.activityRef.get();

            if (activity == null || msg == null) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }

            // Messages that arrive while the activity is finishing are dropped, so no UI is
            // updated after finish.
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                // obj carries the snapshot as JSON, but addWalletsList rereads shared prefs
                // itself. A null obj skips the rebuild.
                case MSG_GET_BALANCE_ADD_WALLETS_TASK_SUCCEEDED:
                    if (msg.obj != null) {
                        activity.addWalletsList((String) msg.obj);
                    }
                    break;
                // Reapplies the current state without changing it.
                case MSG_SWIPE_COMPLETED:
                    activity.updateUI();
                    break;
                // Switches to the failure state. obj, when present, must be an Integer error code
                // because it is unboxed with an int cast. Without an obj the code stays 0, and the
                // dialog then shows "0" as the reason.
                case MSG_AUTHENTICATE_CARD_FAILED:
                    activity.state = 6;
                    activity.errorCode = 0;

                    if (msg.obj != null) {
                        activity.errorCode = (int) msg.obj;
                    }

                    activity.updateUI();
                    break;
                // State 5 makes updateUI finish the screen.
                case MSG_AUTHENTICATE_CARD_SUCCEEDED:
                    activity.state = 5;
                    activity.updateUI();
                    break;
                default:
                    break;
            }
        }
    }
}
