/*
 * Shows a wallet settings screen where the user picks one of up to four stored wallet addresses
 * and a display currency. initViews binds the layout, then calls addWalletsList, which parses the
 * wallet JSON kept in SharedPrefManager, sorts the addresses by creation time and fills the first
 * four coin rows, checking the row whose owner matches the saved owner. Tapping a row, its balance
 * button or its radio button writes that address's owner back to SharedPrefManager and leaves
 * exactly one radio button checked. The currency button opens MelreZaCurrencyRateActivity, and
 * onActivityResult shows the returned choice. The uiState field, applied by updateUI from onCreate
 * and from ActivityHandler messages, controls the save button, the cancel button and the progress
 * spinner.
 */
package bramevio.trueme.ui.toolbox.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddressInfo;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaSharePermissions;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCurrencyRateActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * The activity acts as its own click, editor-action, text-change and dialog listener, so every
 * view and dialog callback ends up in one of the methods below. It is registered with
 * SwitchboardManager only between onStart and onStop.
 */
public class V2WalletSettingActivity extends BasePinCodeActivity
        implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, MessageDialogFragment.DialogListener {
        private static final String TAG = DebugLog.getTagPrefix() + "V2WalletSettingActivity";

        /**
         * These values go into uiState and are matched only by equality in updateUI's switch. They
         * are not contiguous, so any new state needs its own case there or updateUI will do
         * nothing for it.
         */
        private static final int UI_STATE_INIT = 1;
        private static final int UI_STATE_READY = 2;
        private static final int UI_STATE_IN_PROGRESS = 4;
        private static final int UI_STATE_COMPLETED = 5;
        private static final int UI_STATE_FAIL = 6;
        private static final int UI_STATE_ACCOUNT_QR = 7;

        /**
         * This request code is passed to startActivityForResult for the currency picker and
         * matched in onActivityResult. Any other request code falls through to the superclass.
         */
        private static final int WALLET_ACTION_CHOOSE_CURRENCY = 1027;

        /**
         * Holds the activity through a WeakReference so a queued message does not keep a destroyed
         * activity reachable. Messages that arrive after the activity is collected or is finishing
         * are logged and dropped.
         */
        private static class ActivityHandler extends Handler {
            /**
             * A raw WeakReference, so get() returns Object and handleMessage has to cast it back
             * to the activity type.
             */
            private WeakReference activityRef;

            ActivityHandler(V2WalletSettingActivity activity) {
                activityRef = new WeakReference(activity);
            }

            @Override
            public void handleMessage(Message msg) {
                V2WalletSettingActivity activity = (V2WalletSettingActivity)activityRef.get();
                if (activity != null && msg != null) {
                    // Skipping the message while finishing stops updateUI from touching views, or
                    // calling finish again, on an activity already on its way out.
                    if (activity.isFinishing()) {
                        DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                        return;
                    }

                    DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
                    switch (msg.what) {
                        case 1:
                            activity.updateUI();
                            break;

                        case 4:
                            // The state is set before showCreditQRCode and updateUI run, so
                            // updateUI sees ACCOUNT_QR and hides the spinner.
                            activity.uiState = UI_STATE_ACCOUNT_QR;
                            activity.showCreditQRCode();
                            activity.updateUI();
                            break;

                        case 2:
                            activity.uiState = UI_STATE_FAIL;
                            activity.updateUI();
                            break;

                        case 3:
                            // COMPLETED makes updateUI call finish(), so this message closes the
                            // screen.
                            activity.uiState = UI_STATE_COMPLETED;
                            activity.updateUI();
                            break;
                    }
                }
                else {
                    DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                }
            }
        }

        /**
         * Created in onCreate before initViews runs, and bound to this activity through a weak
         * reference.
         */
        private V2WalletSettingActivity.ActivityHandler messageHandler;

        /**
         * Starts at its default of zero, which matches no case in updateUI. It is set to
         * UI_STATE_INIT at the end of onCreate, and after that it changes through ActivityHandler.
         */
        private int uiState;
        /**
         * Filled from the stored account expiry info in initViews and clamped at zero. For
         * example, a stored value of -2.5 becomes 0.0.
         */
        private double creditPoint = 0.00d;
        private double lastBalance = 0.00d;

        private TextView titleView;
        private TextView inputTitleView;
        private LinearLayout buttonPanel;
        private Button cancelButton;
        private Button bottomCancelButton;
        private Button saveButton;
        private Button currencyButton;
        private ProgressBar progressBar;
        /**
         * Both flags come from intent extras in onCreate and default to false when the extra is
         * missing.
         */
        private boolean autoDeleteMsg = false;
        private boolean sentForR9Support = false;
        /**
         * showCreditQRCode reads this field and clears it to null when it is set.
         */
        private UploadQRCode creditQRCode;
        /**
         * The rows start as the green variants bound in initViews. addWalletsList may swap rows 2
         * to 4 to the dark variant, so after loading, these fields can point at different views
         * than initViews bound.
         */
        private RelativeLayout coinLayout1;
        private RelativeLayout coinLayout2;
        private RelativeLayout coinLayout3;
        private RelativeLayout coinLayout4;
        private Button balanceButton1;
        private Button balanceButton2;
        private Button balanceButton3;
        private Button balanceButton4;
        /**
         * These radio buttons are kept mutually exclusive by code: setRadioButtonCheck and the
         * balance-button listeners each set all four buttons explicitly.
         */
        private RadioButton radioButton1;
        private RadioButton radioButton2;
        private RadioButton radioButton3;
        private RadioButton radioButton4;

        /**
         * The sorted address array, assigned only at the end of addWalletsList. Array index i maps
         * to row i+1, and it stays null when no wallet info is stored. onClick checks its length
         * before reading any owner.
         */
        private MelreZaAddressInfo[] addressInfos;
        /**
         * Empty until the currency picker returns RESULT_OK with data. It is then set from the
         * "selected_currency" extra.
         */
        private String selectedCurrency = "";

        /**
         * Parses the stored wallet JSON into HDWalletInfo and returns early, leaving addressInfos
         * null, when there is no info or no address array. It sorts the addresses in place and
         * fills rows 1 to 4 from indices 0 to 3. Entries at index 4 and beyond are only logged. It
         * dereferences the row layouts and radio buttons, so it must run after initViews has bound
         * them.
         */
        private void addWalletsList() {
            DebugLog.logInfo(TAG, "addWalletsList()");

            // Gson yields null for a null JSON string, which is why melreZa is checked before its
            // address array is read.
            HDWalletInfo melreZa = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            MelreZaAddressInfo[] walletsInfo = melreZa == null ? null : melreZa.getAddressInfo();
            if (walletsInfo == null) {
                return;
            }

            // sort wallets by createdAt
            MelreZaAddressInfo[] walletAddressInfos = walletsInfo;
            // Arrays.asList is backed by the array, so sorting the list reorders walletsInfo
            // itself. Any pair involving the sign-up contact's email compares as equal. Other
            // pairs go in ascending createdAt order: for example, createdAt values 30, 10 and 20
            // end up as 10, 20, 30. Collections.sort is stable, so entries that compare equal keep
            // their input order.
            Collections.sort(Arrays.asList(walletAddressInfos), new Comparator<MelreZaAddressInfo>() {
                public int compareByCreatedAt(MelreZaAddressInfo wallet1, MelreZaAddressInfo wallet2) {
                    if (WalletUtils.isSignUpContactEmail(wallet1.owner) || WalletUtils.isSignUpContactEmail(wallet2.owner)) {
                        return 0;
                    }
                    // order by createdAt asc
                    return Long.compare(wallet1.createdAt, wallet2.createdAt);
                }

                @Override
                public int compare(MelreZaAddressInfo wallet1, MelreZaAddressInfo wallet2) {
                    return compareByCreatedAt(wallet1, wallet2);
                }
            });

            // The row index equals the array index, so an entry with an empty coin name leaves its
            // row unfilled rather than shifting later entries up. The X Point check below runs
            // after the owner match. When isV2WalletNotD2 is set, it can check a different row
            // than the stored owner selected, and a later row's match overrides an earlier one.
            for (int i = 0; i < walletAddressInfos.length; i++) {
                DebugLog.logInfo(TAG, "addWalletsList: walletsInfo = " + new Gson().toJson(walletAddressInfos[i]));
                if (!TextUtils.isEmpty(walletAddressInfos[i].d2_wallet_coin_name)) {
                    // Row 1 shows itself and hides rows 2 to 4, and each later block reveals its
                    // own row. For example, if entries 0 and 2 have coin names and entry 1 does
                    // not, rows 1 and 3 end up visible and row 2 stays hidden.
                    if (i == 0) {
                        // The owner is captured in an effectively final local so the anonymous
                        // listener below can save it on tap.
                        String owner = walletAddressInfos[i].owner;
                        MelreZaSharePermissions melreZaSharePermissions[] = walletAddressInfos[i].melreZaSharePermissions;
                        // Unlike rows 2 to 4, row 1 never swaps to a dark layout, whatever its
                        // share permission says.
                        if (melreZaSharePermissions != null && melreZaSharePermissions.length > 0) {
                            boolean daoVault = melreZaSharePermissions[0].dao_vault;
                        }

                        // Each row contains its own view with the id d2_wallet_balance, so the
                        // lookup is scoped to the row layout rather than the whole activity.
                        balanceButton1 = (Button) coinLayout1.findViewById(R.id.d2_wallet_balance);
                        // This listener checks the radio buttons and saves the owner directly,
                        // without going through onClick or setRadioButtonCheck.
                        balanceButton1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                radioButton1.setChecked(true);
                                radioButton2.setChecked(false);
                                radioButton3.setChecked(false);
                                radioButton4.setChecked(false);
                                SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            }
                        });

                        // updateBalanceText sets a text only for the sign-up contact's own wallet.
                        // Other rows keep whatever text the layout gives them.
                        updateBalanceText(walletAddressInfos[i], balanceButton1);
                        coinLayout1.setVisibility(View.VISIBLE);
                        radioButton1.setEnabled(true);
                        coinLayout2.setVisibility(View.GONE);
                        coinLayout3.setVisibility(View.GONE);
                        coinLayout4.setVisibility(View.GONE);
                        balanceButton1.setEnabled(true);
                        balanceButton2.setEnabled(true);
                        balanceButton3.setEnabled(false);
                        balanceButton4.setEnabled(false);
                        radioButton1.setEnabled(true);
                        radioButton2.setEnabled(false);
                        radioButton3.setEnabled(false);
                        radioButton4.setEnabled(false);
                        // A case-insensitive match against the stored owner restores the last
                        // choice. If no row matches, this step checks nothing.
                        if (SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(walletAddressInfos[i].owner)) {
                            setRadioButtonCheck(R.id.coin_radio_button_1_text);
                        }
                    }

                    if (i == 1) {
                        String owner = walletAddressInfos[i].owner;
                        MelreZaSharePermissions melreZaSharePermissions[] = walletAddressInfos[i].melreZaSharePermissions;
                        if (melreZaSharePermissions != null && melreZaSharePermissions.length > 0) {
                            if (melreZaSharePermissions[0].dao_vault){
                                // Reassigning the field makes the lookups and visibility calls
                                // below use the dark row. The green row 2 keeps whatever
                                // visibility it already had; for example, it is GONE if entry 0
                                // was filled.
                                coinLayout2 = (RelativeLayout)findViewById(R.id.coin_radio_button_2_text_dark);
                            }
                        }

                        // The button is re-read here because coinLayout2 may now be the dark row,
                        // whose button is a different view from the one bound in initViews.
                        balanceButton2 = (Button) coinLayout2.findViewById(R.id.d2_wallet_balance);
                        balanceButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                radioButton1.setChecked(false);
                                radioButton2.setChecked(true);
                                radioButton3.setChecked(false);
                                radioButton4.setChecked(false);
                                SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            }
                        });

                        updateBalanceText(walletAddressInfos[i], balanceButton2);
                        coinLayout2.setVisibility(View.VISIBLE);
                        radioButton2.setEnabled(true);
                        coinLayout3.setVisibility(View.GONE);
                        coinLayout4.setVisibility(View.GONE);
                        balanceButton1.setEnabled(true);
                        balanceButton2.setEnabled(true);
                        balanceButton3.setEnabled(true);
                        balanceButton4.setEnabled(false);
                        radioButton1.setEnabled(true);
                        radioButton2.setEnabled(true);
                        radioButton3.setEnabled(false);
                        radioButton4.setEnabled(false);
                        // This is the same owner restore as row 1. Because it runs later in the
                        // loop, a match here replaces a check set by an earlier row.
                        if (SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(walletAddressInfos[i].owner)) {
                            setRadioButtonCheck(R.id.coin_radio_button_2_text);
                        }
                    }

                    if (i == 2) {
                        String owner = walletAddressInfos[i].owner;
                        MelreZaSharePermissions melreZaSharePermissions[] = walletAddressInfos[i].melreZaSharePermissions;
                        if (melreZaSharePermissions != null && melreZaSharePermissions.length > 0) {
                            if (melreZaSharePermissions[0].dao_vault){
                                // Same swap as row 2. Once it happens, the field and the balance
                                // button below refer to the dark row 3 for the rest of the
                                // screen's life.
                                coinLayout3 = (RelativeLayout)findViewById(R.id.coin_radio_button_3_text_dark);
                            }
                        }
                        balanceButton3 = (Button) coinLayout3.findViewById(R.id.d2_wallet_balance);
                        balanceButton3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                radioButton1.setChecked(false);
                                radioButton2.setChecked(false);
                                radioButton3.setChecked(true);
                                radioButton4.setChecked(false);
                                SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            }
                        });

                        updateBalanceText(walletAddressInfos[i], balanceButton3);
                        coinLayout3.setVisibility(View.VISIBLE);
                        radioButton3.setEnabled(true);
                        coinLayout4.setVisibility(View.GONE);
                        balanceButton1.setEnabled(true);
                        balanceButton2.setEnabled(true);
                        balanceButton3.setEnabled(true);
                        balanceButton4.setEnabled(false);
                        radioButton1.setEnabled(true);
                        radioButton2.setEnabled(true);
                        radioButton3.setEnabled(true);
                        radioButton4.setEnabled(false);
                        if (SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(walletAddressInfos[i].owner)) {
                            setRadioButtonCheck(R.id.coin_radio_button_3_text);
                        }
                    }

                    // Row 4 is the last row, so this block hides nothing. It enables every balance
                    // button and radio button and shows its own row.
                    if (i == 3) {
                        String owner = walletAddressInfos[i].owner;
                        MelreZaSharePermissions melreZaSharePermissions[] = walletAddressInfos[i].melreZaSharePermissions;
                        if (melreZaSharePermissions != null && melreZaSharePermissions.length > 0) {
                            if (melreZaSharePermissions[0].dao_vault){
                                // Same dark-row swap as rows 2 and 3.
                                coinLayout4 = (RelativeLayout)findViewById(R.id.coin_radio_button_4_text_dark);
                            }
                        }

                        balanceButton4 = (Button) coinLayout4.findViewById(R.id.d2_wallet_balance);
                        balanceButton4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                radioButton1.setChecked(false);
                                radioButton2.setChecked(false);
                                radioButton3.setChecked(false);
                                radioButton4.setChecked(true);
                                SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            }
                        });

                        updateBalanceText(walletAddressInfos[i], balanceButton4);
                        balanceButton1.setEnabled(true);
                        balanceButton2.setEnabled(true);
                        balanceButton3.setEnabled(true);
                        balanceButton4.setEnabled(true);
                        radioButton1.setEnabled(true);
                        radioButton2.setEnabled(true);
                        radioButton3.setEnabled(true);
                        radioButton4.setEnabled(true);
                        coinLayout4.setVisibility(View.VISIBLE);
                        radioButton4.setEnabled(true);
                        if (SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(walletAddressInfos[i].owner)) {
                            setRadioButtonCheck(R.id.coin_radio_button_4_text);
                        }
                    }

                    // set x point selected
                    if ("X Point".equalsIgnoreCase(walletAddressInfos[i].d2_wallet_coin_name)
                            && SharedPrefManager.getInstance().isV2WalletNotD2()) {
                        // checks the row at the wallet's own position
                        switch (i) {
                            // Each case uses the row text id, which setRadioButtonCheck treats the
                            // same as the radio button id for that row.
                            case 0:
                                setRadioButtonCheck(R.id.coin_radio_button_1_text);
                                break;
                            case 1:
                                setRadioButtonCheck(R.id.coin_radio_button_2_text);
                                break;
                            case 2:
                                setRadioButtonCheck(R.id.coin_radio_button_3_text);
                                break;
                            case 3:
                                setRadioButtonCheck(R.id.coin_radio_button_4_text);
                                break;
                        }
                    }
                }
            }
            // Taps on rows are ignored by onClick until this assignment, because the length checks
            // there fail while addressInfos is null.
            addressInfos = walletAddressInfos;
        }

        /**
         * An empty hook, called from afterTextChanged and from onCreate. Logic added here runs on
         * every text change as well as once at startup.
         */
        private void onInputChanged() {
        }

        /**
         * Binds the header, buttons, spinner, coin rows and radio buttons, then fills the rows.
         * The order matters: addWalletsList reads the row and radio fields set here, so it has to
         * be the last call.
         */
        private void initViews() {
            final AppCompatImageView backButton = (AppCompatImageView)findViewById(R.id.back);
            backButton.setImageDrawable(getDrawable(R.drawable.back_blue));
            backButton.setOnClickListener(this);
            titleView = (TextView) findViewById(R.id.title);
            titleView.setText(R.string.page_title_d2_hdwallet_settings);
            inputTitleView = (TextView) findViewById(R.id.input_title);
            inputTitleView.setText("Currency USDT:");
            // The credit point is read only when stored expiry info exists. Otherwise creditPoint
            // keeps its field default of zero.
            final ExpiredTimeInfo timeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
            if (null != timeInfo) {
                creditPoint = timeInfo.getCreditPoint();
                if (creditPoint < 0.00) {
                    creditPoint = 0.00d;
                }

                final HDWalletInfo melreZa = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                if (melreZa != null) {
                    WalletUtils.getUsdtBalanceText("", false);
                }
            }

            buttonPanel = (LinearLayout) findViewById(R.id.button_panel);
            buttonPanel.setVisibility(View.VISIBLE);
            cancelButton = (Button) findViewById(R.id.cancel_button);
            cancelButton.setOnClickListener(this);
            bottomCancelButton = (Button) findViewById(R.id.bottom_cancel_button);
            bottomCancelButton.setOnClickListener(this);
            saveButton = (Button) findViewById(R.id.save_button);
            saveButton.setOnClickListener(this);
            currencyButton = (Button) findViewById(R.id.currency);
            currencyButton.setOnClickListener(this);
            // The label starts from the stored currency. onActivityResult replaces it when the
            // user picks a new one.
            currencyButton.setText(WalletUtils.getCurrencyDisplayNameByRate(SharedPrefManager.getInstance().getCurrency()));
            progressBar = (ProgressBar) findViewById(R.id.progress);
            // SRC_IN keeps the spinner's shape and replaces its
            // color.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.RED,
                    PorterDuff.Mode.SRC_IN);

            // The green row variants are the default. addWalletsList may replace rows 2 to 4 with
            // dark variants looked up by other ids.
            coinLayout1 = (RelativeLayout) findViewById(R.id.coin_radio_button_1_text_green);
            coinLayout2 = (RelativeLayout) findViewById(R.id.coin_radio_button_2_text_green);
            coinLayout3 = (RelativeLayout) findViewById(R.id.coin_radio_button_3_text_green);
            coinLayout4 = (RelativeLayout) findViewById(R.id.coin_radio_button_4_text_green);
            // These first lookups target the green rows. addWalletsList looks the buttons up again
            // inside whichever row it ends up using.
            balanceButton1 = (Button) coinLayout1.findViewById(R.id.d2_wallet_balance);
            balanceButton2 = (Button) coinLayout2.findViewById(R.id.d2_wallet_balance);
            balanceButton3 = (Button) coinLayout3.findViewById(R.id.d2_wallet_balance);
            balanceButton4 = (Button) coinLayout4.findViewById(R.id.d2_wallet_balance);
            radioButton1 = (RadioButton) findViewById(R.id.coin_radio_button_1);
            radioButton2 = (RadioButton) findViewById(R.id.coin_radio_button_2);
            radioButton3 = (RadioButton) findViewById(R.id.coin_radio_button_3);
            radioButton4 = (RadioButton) findViewById(R.id.coin_radio_button_4);
            // Radio button taps go to onClick, which saves an owner only if addressInfos has an
            // entry at that row's index.
            radioButton1.setOnClickListener(this);
            radioButton2.setOnClickListener(this);
            radioButton3.setOnClickListener(this);
            radioButton4.setOnClickListener(this);

            // A ColorStateList uses the first state set that matches. A negative attribute means
            // "state absent", so a disabled button gets GRAY and an enabled one gets WHITE.
            // Reordering these pairs would change which color applies.
            int[][] states = new int[][] {
                    new int[] { -android.R.attr.state_enabled}, // disabled
                    new int[] { android.R.attr.state_enabled}, // enabled
            };

            int[] colors = new int[] {
                    Color.GRAY, // disabled
                    Color.WHITE // enabled
            };

            ColorStateList colorStates = new ColorStateList(states, colors);
            radioButton1.setButtonTintList(colorStates);
            radioButton2.setButtonTintList(colorStates);
            radioButton3.setButtonTintList(colorStates);
            radioButton4.setButtonTintList(colorStates);
            addWalletsList();
        }

        /**
         * Reloads the sign-up contact and wallet info on every call. The text is set only when the
         * wallet's owner equals the contact's email, ignoring case. The amount shown is the wallet
         * info's own USDT balance, formatted with this wallet's coin name and inserted into the
         * default USDT label resource.
         */
        private void updateBalanceText(MelreZaAddressInfo wallet, Button balanceButton) {
            ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
            HDWalletInfo melreZa = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            // only the wallet owned by the sign-up contact's email shows its balance
            if (melreZa != null && contact != null && wallet.owner.equalsIgnoreCase(contact.getEmail())) {
                balanceButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelResDefault(), WalletUtils.formatAmountForCurrency(wallet.d2_wallet_coin_name, melreZa.getSelfUSDTBalance())));
            }
        }

        /**
         * Accepts either a radio button id or a row text id and sets all four buttons, so exactly
         * one ends up checked. An unknown id leaves every button as it was. It does not save the
         * owner; callers do that themselves.
         */
        private void setRadioButtonCheck(int id) {
            DebugLog.logDebug(TAG, "setRadioButtonCheck = " + id);

            switch (id) {
                case R.id.coin_radio_button_1:
                case R.id.coin_radio_button_1_text:
                    radioButton1.setChecked(true);
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(false);
                    radioButton4.setChecked(false);
                    break;

                case R.id.coin_radio_button_2:
                case R.id.coin_radio_button_2_text:
                    radioButton1.setChecked(false);
                    radioButton2.setChecked(true);
                    radioButton3.setChecked(false);
                    radioButton4.setChecked(false);
                    break;

                case R.id.coin_radio_button_3:
                case R.id.coin_radio_button_3_text:
                    radioButton1.setChecked(false);
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(true);
                    radioButton4.setChecked(false);
                    break;

                case R.id.coin_radio_button_4:
                case R.id.coin_radio_button_4_text:
                    radioButton1.setChecked(false);
                    radioButton2.setChecked(false);
                    radioButton3.setChecked(false);
                    radioButton4.setChecked(true);
                    break;
            }
        }

        /**
         * Logs an error and returns when there is no code. Otherwise it clears the field, so a
         * second call in a row takes the error path.
         */
        private void showCreditQRCode() {
            DebugLog.logDebug(TAG, "showCreditQRCode()");
            if (null == creditQRCode) {
                DebugLog.logError(TAG, "createQRCode is null");
                return;
            }

            creditQRCode = null;
        }

        /**
         * Applies uiState to the views. IN_PROGRESS hides the save and cancel buttons, and no
         * other state makes them visible again. READY only enables save, so the button stays
         * hidden after IN_PROGRESS. COMPLETED closes the screen. FAIL and ACCOUNT_QR only hide the
         * spinner, and any other value changes nothing.
         */
        private void updateUI() {
            DebugLog.logDebug(TAG, "updateUI()");
            switch (uiState) {
                case UI_STATE_INIT:
                    saveButton.setEnabled(false);
                    progressBar.setVisibility(View.GONE);
                    break;

                case UI_STATE_READY:
                    saveButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                    break;

                case UI_STATE_IN_PROGRESS:
                    saveButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;

                case UI_STATE_COMPLETED:
                    finish();
                    break;

                case UI_STATE_FAIL:
                    progressBar.setVisibility(View.GONE);
                    break;

                case UI_STATE_ACCOUNT_QR:
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }

        // Implement TextWatcher start
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Only the after-change callback does anything. The two earlier TextWatcher callbacks
            // are deliberately empty.
            onInputChanged();
        }
        // Implement TextWatcher end

        // Implement Activity start
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The layout has to be set before initViews runs its view lookups, and the handler is
            // created first so it exists before any view setup. Setting INIT at the end disables
            // save and hides the spinner, whatever the intent contained. A non-empty received
            // account hides the bottom cancel button and keeps the top button panel showing.
            DebugLog.logDebug(TAG, "onCreate()");
            super.onCreate(savedInstanceState);
            setContentView(R.layout.v2_wallet_setting_activity);
            setSnackbarContainer(findViewById(R.id.base_container));
            messageHandler = new V2WalletSettingActivity.ActivityHandler(this);
            initViews();
            Intent intent = getIntent();
            if (null != intent) {
                String receivedAccount = intent.getStringExtra("extra_received_account");
                autoDeleteMsg = intent.getBooleanExtra("auto_delete_msg", false);
                sentForR9Support = intent.getBooleanExtra("sent_for_r9_support", false);

                if (!TextUtils.isEmpty(receivedAccount)) {
                    bottomCancelButton.setVisibility(View.GONE);
                    buttonPanel.setVisibility(View.VISIBLE);
                }

                onInputChanged();
            }

            uiState = UI_STATE_INIT;
            updateUI();
        }

        @Override
        protected void onStart() {
            DebugLog.logDebug(TAG, "onStart()");
            // Registration here is paired with unregistration in onStop, so switchboard callbacks
            // reach this activity only while it is started.
            SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
            super.onStart();
        }

        @Override
        protected void onStop() {
            DebugLog.logDebug(TAG, "onStop()");
            // Unregistering before super.onStop mirrors the order in onStart, so the listener is
            // gone before the activity is stopped.
            SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
            super.onStop();
        }

        @Override
        public void onDestroy() {
            // Only logs and defers to the superclass. Messages still queued for the handler are
            // then dropped once its weak reference is cleared.
            DebugLog.logDebug(TAG, "onDestroy()");
            super.onDestroy();
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            // Masking with IME_MASK_ACTION strips option flags so only the action id is compared.
            // DONE and NEXT are only logged, and every branch returns false, so the input method's
            // default handling still runs.
            switch (actionId & EditorInfo.IME_MASK_ACTION) {
                case EditorInfo.IME_ACTION_DONE:
                    DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): IME_ACTION_DONE");
                    break;

                case EditorInfo.IME_ACTION_NEXT:
                    DebugLog.logDebug(TAG, "onEditorAction(): IME_ACTION_NEXT");
                    final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    break;

                default:
                    return false;
            }

            return false;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
            // Only the currency request code is handled here. For example, code 1002 from the
            // contact picker goes to the superclass. A selection is applied only with RESULT_OK
            // and non-null data.
            if (requestCode == WALLET_ACTION_CHOOSE_CURRENCY) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    selectedCurrency = data.getStringExtra("selected_currency");
                    // runOnUiThread runs the Runnable at once when already on the UI thread, and
                    // posts it otherwise. The label uses the same display-name lookup as
                    // initViews.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currencyButton.setText(WalletUtils.getCurrencyDisplayNameByRate(selectedCurrency));
                        }
                    });
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Implement View.OnClickListener start
        @Override
        public void onClick(View view) {
            // Dispatches by view id. The back and cancel ids all finish the screen, and the row
            // and radio ids save the matching address owner.
            int id = view.getId();
            Intent intent;
            switch (id) {
                case R.id.back:
                case R.id.cancel_button:
                case R.id.bottom_cancel_button:
                    DebugLog.logDebug(TAG, "onClick(): back button");
                    finish();
                    break;

                case R.id.select_contact:
                    intent = new Intent(this, ContactPickerActivity.class);
                    intent.putExtra("contact_picker_type", "transfer_credit");
                    // This request code is not matched in onActivityResult, so its result goes to
                    // the superclass.
                    startActivityForResult(intent, 1002);
                    break;
                case R.id.coin_radio_button_1_text:
                case R.id.coin_radio_button_1:
                    // Each row checks that addressInfos reaches its index before saving. For
                    // example, with two addresses, tapping row 3 fails the length-greater-than-2
                    // test and does nothing.
                    if (addressInfos != null && addressInfos.length > 0) {
                        SharedPrefManager.getInstance().setMelreZaOwner(addressInfos[0].owner);
                        setRadioButtonCheck(id);
                    }
                    break;

                case R.id.coin_radio_button_2_text:
                case R.id.coin_radio_button_2:
                    if (addressInfos != null && addressInfos.length > 1) {
                        SharedPrefManager.getInstance().setMelreZaOwner(addressInfos[1].owner);
                        setRadioButtonCheck(id);
                    }
                    break;

                case R.id.coin_radio_button_3_text:
                case R.id.coin_radio_button_3:
                    if (addressInfos != null && addressInfos.length > 2) {
                        SharedPrefManager.getInstance().setMelreZaOwner(addressInfos[2].owner);
                        setRadioButtonCheck(id);
                    }
                    break;

                case R.id.coin_radio_button_4_text:
                case R.id.coin_radio_button_4:
                    if (addressInfos != null && addressInfos.length > 3) {
                        SharedPrefManager.getInstance().setMelreZaOwner(addressInfos[3].owner);
                        setRadioButtonCheck(id);
                    }
                    break;

                case R.id.currency:
                    // The result comes back to onActivityResult under
                    // WALLET_ACTION_CHOOSE_CURRENCY.
                    startActivityForResult(new Intent(this, MelreZaCurrencyRateActivity.class), WALLET_ACTION_CHOOSE_CURRENCY);
                    break;
            }
        }
        // Implement View.OnClickListener end

        // Implement MessageDialogFragment.DialogListener start
        @Override
        public void onClickConfirmButton(String tag) {
            // Delegates with a null selected value, so both overloads share the same tag handling.
            onClickConfirmButton(tag, null);
        }

        @Override
        public void onClickConfirmButton(String tag, String selValue) {
            DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
            // A switch on a String calls hashCode on the tag, so the tag must not be null. Both
            // credit transfer tags close the dialog and then the screen, while any other tag only
            // closes the dialog.
            switch (tag) {
                case "credit_transfer_success_dialog":
                case "credit_transfer_fail_dialog":
                    hideDialog();
                    finish();
                    break;

                default:
                    hideDialog();
                    break;
            }
        }

        /**
         * Cancelling the dialog only logs and does not call hideDialog, unlike onCancelButton.
         */
        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(TAG, "onCancelDialog()");
        }

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(TAG, "onCancelButton()");
            hideDialog();
        }
    // Implement MessageDialogFragment.DialogListener end

}
