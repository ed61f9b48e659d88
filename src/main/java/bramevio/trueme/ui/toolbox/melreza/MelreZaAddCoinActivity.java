/*
 * Lets the user add a coin (BTC, ETH, or USDT/USDC on TRC-20 or ERC-20) to the locally stored
 * wallet and returns the chosen coin and its new deposit address to the calling screen. In
 * onResume the screen fetches the list of server-supported wallets and rebinds six fixed rows
 * against it. A row's add button gets a click listener only if its coin appears in that list and
 * not in the stored wallet info. A click opens a confirmation dialog whose tag is the coin type.
 * Confirming requests a new address, appends it to the stored HDWalletInfo, sets the result and
 * finishes. Two boolean flags stop duplicate dialogs and duplicate address requests.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetSupportedWalletsResp;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.CreateMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddress;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.SupportWalletInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.CommonUtils;
import app.util.LogUtil;

import java.util.ArrayList;

/**
 * The confirmation dialog reports back to this activity through the DialogListener methods.
 * Coin-type tags are handled here, and any tag not matched in onClickConfirmButton falls through
 * to BasePinCodeActivity.
 */
public class MelreZaAddCoinActivity
        extends BasePinCodeActivity
        implements View.OnClickListener,
        MessageDialogFragment.DialogListener {

    private static final String logTag = LogUtil.getTagPrefix() + "D2WalletAddCoinActivity";

    /**
     * Despite its name, true means no address request is in flight and a new one may start.
     * onClickConfirmButton sets it to false before calling addCoinAndFinish, and both of that
     * request's callbacks set it back to true.
     */
    private boolean isCreatingAddress = true;

    // "Create New Wallet" dialog
    private boolean canShowConfirmDialog = true;

    /**
     * Runs only from onClickConfirmButton after the isCreatingAddress guard. On success it
     * persists the new address and finishes with RESULT_OK. On failure it shows an error dialog
     * and the screen stays open.
     */
    private void addCoinAndFinish(final String coinType) {
        LogUtil.debug(logTag, "addCoinAndFinish: coinType = " + coinType);

        // If there is no network, the method returns before any request is made. isCreatingAddress
        // has already been set to false by the caller and is not reset on this path.
        if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
            showMessageById(R.string.toast_message_check_network_error, false);
            return;
        }

        RubyCloudApi.getInstance().createMelreZaAddress(coinType, new Callback.DefaultCallback() {

            // Merges the server response into the stored wallet JSON. If the response is
            // incomplete, nothing is saved and no result is set, but the in-flight flag is still
            // cleared.
            private void handleWalletAddressCreated(CreateMelreZaAddressResp resp) {
                LogUtil.debug(logTag, "createMelreZaAddress.onSucceeded()");
                LogUtil.verbose(logTag, "createMelreZaAddress = " + new Gson().toJson(resp));

                // All three checks must pass: the response exists, it carries an address object,
                // and it has a non-empty mode string. Otherwise the stored wallet and the activity
                // result stay untouched.
                if (resp != null &&
                        resp.addresses != null &&
                        !TextUtils.isEmpty(resp.mode)) {

                    // Use resp to update HDWalletInfo
                    final HDWalletInfo hdWalletinfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

                    // Builds a copy one slot longer than the current address array, because Java
                    // arrays cannot grow. For example, with 2 stored addresses the new array has
                    // length 3: indices 0 and 1 are copied and the new address goes into index 2.
                    final int oldAddressCount = hdWalletinfo.getAddressInfo().length;
                    final MelreZaAddress newAddresses[] = new MelreZaAddress[oldAddressCount + 1];
                    for (int i=0; i<oldAddressCount; ++i) {
                        newAddresses[i] = hdWalletinfo.getAddress()[i];
                    }
                    // The new address always goes last, so existing entries keep their positions.
                    newAddresses[oldAddressCount] = resp.addresses;

                    // Writes the mode, email and expanded address array back into the object. The
                    // next line persists it, so later calls to getMelreZaInfo include the new
                    // coin.
                    hdWalletinfo.setUIMode(resp.mode, resp.email, newAddresses);
                    SharedPrefManager.getInstance().setMelreZaInfo(hdWalletinfo);

                    // Hand the new coin and its address back to the caller
                    final Intent result = new Intent();
                    // The caller reads the added coin under "key_coin_add" and its deposit address
                    // under "key_coin_address".
                    result.putExtra("key_coin_add", coinType);
                    result.putExtra("key_coin_address", resp.addresses.deposit_address);
                    setResult(RESULT_OK, result);

                    // Reached only when the response passed the checks above, so a failed or
                    // partial response leaves the user on this screen.
                    finishIfAlive();
                }

                // Cleared on both the valid and the incomplete response path, so the user can
                // confirm again.
                isCreatingAddress = true;
            }

            @Override
            public void onSucceeded(Object what) {
                // The response object is cast unchecked. Any other result type would throw a
                // ClassCastException here.
                handleWalletAddressCreated((CreateMelreZaAddressResp)what);
            }

            @Override
            public void onFailed(RestfulError error) {
                // A null error shows no dialog. The flag below is still reset.
                if (error != null) {
                    showDialog(
                            getGenericFailDialog(
                                    error,
                                    getString(R.string.dialog_title_create_new_supported_hdwallet_fail),
                                    getString(R.string.dialog_message_create_new_supported_hdwallet_fail, error.getErrorCode()))
                    );

                    final String errorMsg = error.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        final String messageFormat = "createMelreZaAddress.onFailed: errorMessage = ";
                        LogUtil.error(logTag, messageFormat + errorMsg);
                    }
                }

                // Resetting here lets the user retry after a failed request.
                isCreatingAddress = true;
            }
        });
    }

    /**
     * Fills row 1 with the BTC icon and labels. Each bind method follows this same pattern for its
     * own row, and the coin key it checks matches a case in onClickConfirmButton. With an empty
     * list (as in onCreate) the row is drawn but its button gets no listener.
     */
    private void bindBtcItem(final String supportCoinList) {
        final RelativeLayout addCoinItem = findViewById(R.id.coin_add_item_1);

        final ImageView coinIcon = (ImageView)addCoinItem.findViewById(R.id.coinType);
        final TextView coinName = (TextView)addCoinItem.findViewById(R.id.coin_name);
        final TextView coinDesc = (TextView)addCoinItem.findViewById(R.id.coin_description);
        final TextView coinProt = (TextView)addCoinItem.findViewById(R.id.coin_protocol);
        coinIcon.setImageResource(R.drawable.btc_icon);
        coinName.setText("BTC");
        coinDesc.setText("BitCoin");
        coinProt.setText("");

        final ImageView addButton = (ImageView)addCoinItem.findViewById(R.id.coin_add);
        // contains does a plain text match against the JSON of the supported wallets. On the empty
        // string passed from onCreate it is false.
        LogUtil.verbose(logTag, "findViewItem1: " + supportCoinList.contains("BTC"));
        final String currentCoinList = SharedPrefManager.getInstance().getMelreZaInfo();
        // The add button is enabled only when the coin text appears in the supported-wallet JSON
        // and does not appear in the stored wallet JSON. A coin already added therefore keeps no
        // listener here.
        if (!TextUtils.isEmpty(supportCoinList) && supportCoinList.contains("BTC") && !currentCoinList.contains("BTC")) {
            addButton.setImageResource(R.drawable.add_blue);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
                        LogUtil.error(logTag, "onClick: NO NETWORK");
                        showMessageById(R.string.oobe_email_sign_up_check_network, false);
                        return;
                    }
                    // The network is checked before the dialog so that an offline user gets a
                    // message instead of a confirmation. onClickConfirmButton checks it again
                    // before the request.
                    showDialog(createConfirmDialog("BTC"));
                }
            });
        }
    }

    /**
     * Row 2, ETH with ERC-20 protocol text. The key checked against the supported and stored lists
     * is "ETH".
     */
    private void bindEthItem(final String supportCoinList) {
        final RelativeLayout addCoinItem = findViewById(R.id.coin_add_item_2);

        final ImageView coinIcon = (ImageView)addCoinItem.findViewById(R.id.coinType);
        final TextView coinName = (TextView)addCoinItem.findViewById(R.id.coin_name);
        final TextView coinDesc = (TextView)addCoinItem.findViewById(R.id.coin_description);
        final TextView coinProt = (TextView)addCoinItem.findViewById(R.id.coin_protocol);
        coinIcon.setImageResource(R.drawable.eth_icon);
        coinName.setText("ETH");
        coinDesc.setText("Ethereum");
        coinProt.setText("ERC-20");

        final ImageView addButton = (ImageView)addCoinItem.findViewById(R.id.coin_add);
        LogUtil.verbose(logTag, "findViewItem2: " + supportCoinList.contains("ETH"));
        final String currentCoinList = SharedPrefManager.getInstance().getMelreZaInfo();
        // Same rule as the BTC row, using the "ETH" key.
        if (!TextUtils.isEmpty(supportCoinList) && supportCoinList.contains("ETH") && !currentCoinList.contains("ETH")) {
            addButton.setImageResource(R.drawable.add_blue);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
                        LogUtil.error(logTag, "onClick: NO NETWORK");
                        showMessageById(R.string.oobe_email_sign_up_check_network, false);
                        return;
                    }
                    showDialog(createConfirmDialog("ETH"));
                }
            });
        }
    }

    /**
     * Row 3, USDT on TRC-20. The key is "USDT-trc20", which is also the dialog tag and the
     * coinType sent to the server.
     */
    private void bindUsdtTrc20Item(final String supportCoinList) {
        final RelativeLayout addCoinItem = findViewById(R.id.coin_add_item_3);

        final ImageView coinIcon = (ImageView)addCoinItem.findViewById(R.id.coinType);
        final TextView coinName = (TextView)addCoinItem.findViewById(R.id.coin_name);
        final TextView coinDesc = (TextView)addCoinItem.findViewById(R.id.coin_description);
        final TextView coinProt = (TextView)addCoinItem.findViewById(R.id.coin_protocol);
        coinIcon.setImageResource(R.drawable.tether_icon);
        coinName.setText("USDT");
        coinDesc.setText("Tether");
        coinProt.setText("TRC-20");

        final ImageView addButton = (ImageView)addCoinItem.findViewById(R.id.coin_add);
        LogUtil.verbose(logTag, "findViewItem3: " + supportCoinList.contains("USDT-trc20"));
        final String currentCoinList = SharedPrefManager.getInstance().getMelreZaInfo();
        // The lowercase suffix must match the text in the supported-wallet JSON and the case label
        // in onClickConfirmButton.
        if (!TextUtils.isEmpty(supportCoinList) && supportCoinList.contains("USDT-trc20") && !currentCoinList.contains("USDT-trc20")) {
            addButton.setImageResource(R.drawable.add_blue);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
                        LogUtil.error(logTag, "onClick: NO NETWORK");
                        showMessageById(R.string.oobe_email_sign_up_check_network, false);
                        return;
                    }
                    showDialog(createConfirmDialog("USDT-trc20"));
                }
            });
        }
    }

    /**
     * Row 4, USDT on ERC-20, keyed by "USDT-erc20".
     */
    private void bindUsdtErc20Item(final String supportCoinList) {
        final RelativeLayout addCoinItem = findViewById(R.id.coin_add_item_4);

        final ImageView coinIcon = (ImageView)addCoinItem.findViewById(R.id.coinType);
        final TextView coinName = (TextView)addCoinItem.findViewById(R.id.coin_name);
        final TextView coinDesc = (TextView)addCoinItem.findViewById(R.id.coin_description);
        final TextView coinProt = (TextView)addCoinItem.findViewById(R.id.coin_protocol);
        coinIcon.setImageResource(R.drawable.tether_icon);
        coinName.setText("USDT");
        coinDesc.setText("Tether");
        coinProt.setText("ERC-20");

        final ImageView addButton = (ImageView)addCoinItem.findViewById(R.id.coin_add);
        LogUtil.verbose(logTag, "findViewItem4: " + supportCoinList.contains("USDT-erc20"));
        final String currentCoinList = SharedPrefManager.getInstance().getMelreZaInfo();
        if (!TextUtils.isEmpty(supportCoinList) && supportCoinList.contains("USDT-erc20") && !currentCoinList.contains("USDT-erc20")) {
            addButton.setImageResource(R.drawable.add_blue);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
                        LogUtil.error(logTag, "onClick: NO NETWORK");
                        showMessageById(R.string.oobe_email_sign_up_check_network, false);
                        return;
                    }
                    showDialog(createConfirmDialog("USDT-erc20"));
                }
            });
        }
    }

    /**
     * Row 5, USDC on TRC-20, keyed by "USDC-trc20".
     */
    private void bindUsdcTrc20Item(final String supportCoinList) {
        final RelativeLayout addCoinItem = findViewById(R.id.coin_add_item_5);

        final ImageView coinIcon = (ImageView)addCoinItem.findViewById(R.id.coinType);
        final TextView coinName = (TextView)addCoinItem.findViewById(R.id.coin_name);
        final TextView coinDesc = (TextView)addCoinItem.findViewById(R.id.coin_description);
        final TextView coinProt = (TextView)addCoinItem.findViewById(R.id.coin_protocol);
        coinIcon.setImageResource(R.drawable.usdc_icon);
        coinName.setText("USDC");
        coinDesc.setText("USD Coin");
        coinProt.setText("TRC-20");

        final ImageView addButton = (ImageView)addCoinItem.findViewById(R.id.coin_add);
        LogUtil.verbose(logTag, "findViewItem5: " + supportCoinList.contains("USDC-trc20"));
        final String currentCoinList = SharedPrefManager.getInstance().getMelreZaInfo();
        if (!TextUtils.isEmpty(supportCoinList) && supportCoinList.contains("USDC-trc20") && !currentCoinList.contains("USDC-trc20")) {
            addButton.setImageResource(R.drawable.add_blue);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
                        LogUtil.error(logTag, "onClick: NO NETWORK");
                        showMessageById(R.string.oobe_email_sign_up_check_network, false);
                        return;
                    }
                    showDialog(createConfirmDialog("USDC-trc20"));
                }
            });
        }
    }

    /**
     * Row 6, USDC on ERC-20, keyed by "USDC-erc20".
     */
    private void bindUsdcErc20Item(final String supportCoinList) {
        final RelativeLayout addCoinItem = findViewById(R.id.coin_add_item_6);

        final ImageView coinIcon = (ImageView)addCoinItem.findViewById(R.id.coinType);
        final TextView coinName = (TextView)addCoinItem.findViewById(R.id.coin_name);
        final TextView coinDesc = (TextView)addCoinItem.findViewById(R.id.coin_description);
        final TextView coinProt = (TextView)addCoinItem.findViewById(R.id.coin_protocol);
        coinIcon.setImageResource(R.drawable.usdc_icon);
        coinName.setText("USDC");
        coinDesc.setText("USD Coin");
        coinProt.setText("ERC-20");

        final ImageView addButton = (ImageView)addCoinItem.findViewById(R.id.coin_add);
        LogUtil.verbose(logTag, "findViewItem6: " + supportCoinList.contains("USDC-erc20"));
        final String currentCoinList = SharedPrefManager.getInstance().getMelreZaInfo();
        if (!TextUtils.isEmpty(supportCoinList) && supportCoinList.contains("USDC-erc20") && !currentCoinList.contains("USDC-erc20")) {
            addButton.setImageResource(R.drawable.add_blue);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!CommonUtils.isNetworkAvailable(ApplicationContextHelper.getInstance().getContext())) {
                        LogUtil.error(logTag, "onClick: NO NETWORK");
                        showMessageById(R.string.oobe_email_sign_up_check_network, false);
                        return;
                    }
                    showDialog(createConfirmDialog("USDC-erc20"));
                }
            });
        }
    }

    /**
     * Builds a two-button confirmation dialog whose tag is the coin type, so the confirm callback
     * knows which coin to create. It returns null while another confirmation is pending.
     */
    private MessageDialogFragment createConfirmDialog(String coinType) {
        LogUtil.debug(logTag, "getCreateNewWalletPopmenuDialog()");
        final Context context = ApplicationContextHelper.getInstance().getContext();

        // This guard plus the flag set below allow one dialog at a time. The flag is reset by
        // onCancelButton or onClickConfirmButton.
        if (!canShowConfirmDialog)
            return null;

        canShowConfirmDialog = false;
        final MessageDialogFragment frag = new MessageDialogFragment();
        frag.setListener(this);

        final Bundle args = new Bundle();
        // The coin type is the dialog tag. onClickConfirmButton switches on these same strings to
        // start the address request.
        args.putString("dialog_tag", coinType);
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString(
                "title_text",
                context.getString(R.string.dialog_title_create_new_wallet_double_confirm));
        args.putString(
                "description_text",
                context.getString(R.string.dialog_message_create_new_wallet_double_confirm, coinType));
        args.putString(
                "confirm_button_text",
                context.getString(R.string.ok));
        args.putString(
                "cancel_button_text",
                context.getString(R.string.cancel));

        frag.setArguments(args);
        return frag;
    }

    /**
     * The cancel button re-enables confirmation dialogs. For the two store-failure tags it also
     * closes the screen; for every other tag it only hides the dialog.
     */
    @Override
    public void onCancelButton(String tag) {
        LogUtil.debug(logTag, "onCancelButton()");

        canShowConfirmDialog = true;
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

    /**
     * Handles dismissal without a button. Only the two store-failure tags act here, by closing the
     * screen; any other tag is ignored, and canShowConfirmDialog is not changed.
     */
    @Override
    public void onCancelDialog(String tag) {
        LogUtil.debug(logTag, "onCancelDialog()");

        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                break;
        }
    }

    /**
     * Only the back button is handled. It finishes with RESULT_OK but no data, so the caller gets
     * neither "key_coin_add" nor "key_coin_address".
     */
    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.back) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The single-argument form forwards with a null password to the two-argument form, so both
     * paths share one dispatcher.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    /**
     * Dispatches confirm clicks by dialog tag. Store-failure tags close the screen, the six coin
     * tags start address creation, and any other tag goes to the superclass.
     */
    @Override
    public void onClickConfirmButton(String tag, String passwd) {

        LogUtil.logFormat(logTag, "onClickConfirmButton(): tag = %s", tag);

        // Re-enabled before the network check, so a confirmed dialog never leaves the flag stuck
        // at false.
        canShowConfirmDialog = true;

        // This check runs before the switch. Without network, no branch runs, including the
        // store-failure tags and the superclass fallback.
        if (!CommonUtils.isNetworkAvailable(this)) {
            LogUtil.error(logTag, "getCreateNewWalletPopmenuDialog: NO NETWORK");
            showMessageById(R.string.oobe_email_sign_up_check_network, false);
            return;
        }

        switch (tag) {
            case "update_store_fail_dialog":
            case "delete_store_fail_dialog":
                hideDialog();
                finish();
                break;

            case "BTC":
            case "ETH":
            case "USDT-trc20":
            case "USDT-erc20":
            case "USDC-trc20":
            case "USDC-erc20":
                // While a request is in flight the flag is false, so repeated confirms are ignored
                // until a callback resets it.
                if (!isCreatingAddress) return;
                isCreatingAddress = false;
                addCoinAndFinish(tag);
                break;

            default:
                // Tags not handled here, together with the password, go to BasePinCodeActivity.
                super.onClickConfirmButton(tag, passwd);
                break;
        }
    }

    /**
     * Inflates the layout, wires the back button to this listener, and draws all six rows in their
     * empty-list state. The rows become clickable only after onResume gets the supported wallets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.debug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d2_wallet_add_coin_activity);

        setSnackbarContainer(findViewById(R.id.base_container));

        final View actionBar = findViewById(R.id.actionbar);
        ((TextView) actionBar.findViewById(R.id.title)).setText(R.string.page_title_pointer_history_page);
        final AppCompatImageView backImageView = actionBar.findViewById(R.id.back);
        backImageView.setImageResource(R.drawable.back_blue);
        backImageView.setOnClickListener(this);
        backImageView.setVisibility(View.VISIBLE);

        // An empty list sets icons and labels but attaches no click listener to any row.
        bindBtcItem("");
        bindEthItem("");
        bindUsdtTrc20Item("");
        bindUsdtErc20Item("");
        bindUsdcTrc20Item("");
        bindUsdcErc20Item("");

        // Both flags start in the state that allows a dialog and a request.
        isCreatingAddress = true;
        canShowConfirmDialog = true;
    }

    @Override
    protected void onDestroy() {
        LogUtil.debug(logTag, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Fetches the supported wallets on every resume, so the rows reflect the server list each time
     * the screen returns to the front.
     */
    @Override
    protected void onResume() {
        LogUtil.debug(logTag, "onResume()");
        super.onResume();
        // The callback saves the supported-wallet info and then rebinds the rows on the UI thread.
        RubyCloudApi.getInstance().getSupportedWallets(new Callback.DefaultCallback() {
            private void handleSupportedWallets(GetSupportedWalletsResp resp) {
                LogUtil.debug(logTag, "getSupportedWallets.onSucceeded()");
                LogUtil.verbose(logTag, "getSupportedWallets = " + new Gson().toJson(resp));

                // A null response or an empty wallet array leaves the rows as they are and saves
                // nothing.
                if (resp == null || resp.wallets.length == 0)
                    return;

                // The wallets array is serialized to JSON text. The bind methods search this text
                // for each coin's key.
                final String supportCoinList = new Gson().toJson(resp.wallets);
                ArrayList<SupportWalletInfo> supportWalletInfoList = new ArrayList<>();

                // Each wallet is reduced to its coin name, decimals and transaction fee, and the
                // list is saved as JSON in shared preferences.
                for (GetSupportedWalletsResp.Wallets wallet : resp.wallets) {
                    supportWalletInfoList.add(new SupportWalletInfo(wallet.d2_wallet_coin_name, wallet.decimals, wallet.transaction_fee));
                }

                // Save Supported d2 wallet info list
                SharedPrefManager.getInstance().setSupportMelreZaInfo(new Gson().toJson(supportWalletInfoList));

                // The bind methods change views, so they are posted to the UI thread instead of
                // running directly in the callback.
                MelreZaAddCoinActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bindBtcItem(supportCoinList);
                        bindEthItem(supportCoinList);
                        bindUsdtTrc20Item(supportCoinList);
                        bindUsdtErc20Item(supportCoinList);
                        bindUsdcTrc20Item(supportCoinList);
                        bindUsdcErc20Item(supportCoinList);
                    }
                });
            }

            @Override
            public void onSucceeded(Object what) {
                // The response object is cast unchecked, as in the address request callback.
                handleSupportedWallets((GetSupportedWalletsResp)what);
            }

            @Override
            public void onFailed(RestfulError error) {
                // A failed fetch shows the same create-wallet failure dialog used for address
                // creation. The rows keep their previous binding.
                if (error != null) {
                    showDialog(
                            getGenericFailDialog(
                                    error,
                                    getString(R.string.dialog_title_create_new_supported_hdwallet_fail),
                                    getString(R.string.dialog_message_create_new_supported_hdwallet_fail, error.getErrorCode()))
                    );

                    final String errorMsg = error.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        final String messageFormat = "getSupportedWallets.onFailed: errorMessage = ";
                        LogUtil.error(logTag, messageFormat + errorMsg);
                    }
                }
            }
        });
    }
}
