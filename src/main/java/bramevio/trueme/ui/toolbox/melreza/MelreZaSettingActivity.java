/*
 * Shows the user's stored wallet addresses in up to four selectable slots and saves which one is
 * active. onCreate lays out the screen, and initViews finishes by calling addWalletsList. That
 * method parses the saved wallet JSON, drops duplicate sign-up entries, sorts, trims, and fills
 * each slot through bindWalletButton. It keeps the result in walletAddresses so that onClick can
 * map a tapped radio or balance button to an owner and store it in SharedPrefManager.
 * ActivityHandler turns message codes into uiState values, which updateUI then applies. The
 * switchboard listener is registered in onStart and removed in onStop.
 */
package bramevio.trueme.ui.toolbox.melreza;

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
 * The activity is its own listener for text changes, clicks, editor actions and dialog buttons, so
 * every callback goes through the switch statements in the methods below.
 */
public class MelreZaSettingActivity extends BasePinCodeActivity
        implements TextWatcher, View.OnClickListener,
        TextView.OnEditorActionListener,
        MessageDialogFragment.DialogListener {
    /**
     * The static ActivityHandler reads this tag as well, so it has to stay static.
     */
    private static final String TAG =
            DebugLog.getTagPrefix() + "D2WalletSettingActivity";
    private TextView titleView;
    private TextView inputTitleView;
    private LinearLayout buttonPanel;
    private Button cancelButton;
    private Button bottomCancelButton;
    private Button saveButton;
    private Button currencyButton;
    private ProgressBar progressBar;

    /**
     * Screen state codes read by updateUI (1, 2, 4, 5, 6, 7). onCreate sets 1, and ActivityHandler
     * messages 2, 3 and 4 set 6, 5 and 7.
     */
    private int uiState;
    /**
     * Created in onCreate before initViews. It holds the activity only weakly.
     */
    private ActivityHandler handler;
    /**
     * Holds the account's credit point, which initViews clamps to zero or more.
     */
    private double creditPoint = 0.0;
    private double savedCredit = 0.0;
    /**
     * showCreditQRCode logs an error and returns when this is null. Otherwise it resets the field
     * to null.
     */
    private UploadQRCode qrCode;
    /**
     * Both flags come from intent extras in onCreate and default to false when the extra is
     * absent.
     */
    private boolean autoDeleteMessages = false;
    private boolean sentForR9Support = false;

    private RadioButton coinRadio1;
    private RadioButton coinRadio2;
    private RadioButton coinRadio3;
    private RadioButton coinRadio4;
    /**
     * Holds the currency returned by the picker under request code 1027. It is used only to
     * relabel currencyButton.
     */
    private String selectedCurrency = "";

    /**
     * Placeholder rows shown for slots that have no wallet. addWalletsList hides the add row for
     * each slot it fills and shows the add rows of the slots after it.
     */
    private RelativeLayout addRow1;
    private RelativeLayout addRow2;
    private RelativeLayout addRow3;
    private RelativeLayout addRow4;
    /**
     * These start as the green row variants from initViews. addWalletsList can repoint rows 2 to 4
     * at their dark variants when that slot's wallet has the vault permission.
     */
    private RelativeLayout balanceRow1;
    private RelativeLayout balanceRow2;
    private RelativeLayout balanceRow3;
    private RelativeLayout balanceRow4;
    /**
     * Each button is the d2_wallet_balance child of the matching balance row. It is looked up
     * again whenever its row field is repointed.
     */
    private Button balanceButton1;
    private Button balanceButton2;
    private Button balanceButton3;
    private Button balanceButton4;

    /**
     * The filtered and sorted wallets. Array index i belongs to slot i+1, and onClick relies on
     * that mapping when it stores an owner.
     */
    private MelreZaAddressInfo[] walletAddresses;

    /**
     * Must run after initViews has looked up every row, button and radio, because it dereferences
     * all of them. When parsing yields no object or no address array, it returns early: the slots
     * keep their layout defaults and walletAddresses is left unchanged.
     */
    private void addWalletsList() {
        DebugLog.logDebugIfEnabled(TAG, "addWalletsList()");

        String melreZaData = SharedPrefManager.getInstance().getMelreZaInfo();
        Gson gson = new Gson();
        HDWalletInfo walletData = gson.fromJson(melreZaData, HDWalletInfo.class);
        MelreZaAddressInfo[] walletsInfo = walletData != null ? walletData.getAddressInfo() : null;
        if (walletsInfo == null) {
            return;
        }

        // This count tells the next loop how many sign-up-owned entries exist, so it can keep
        // exactly one of them.
        int signUpContactOwnerCount = 0;
        for (int i= 0; i<walletsInfo.length; i++) {
            if (WalletUtils.isSignUpContactEmail(walletsInfo[i].owner)) {
                signUpContactOwnerCount++;
            }
        }
        // walletsInfo is reassigned from removeAddressAt, and the loop bound re-reads its length
        // on each pass. If removeAddressAt drops the entry at i, the next entry shifts into i and
        // i then moves past it. Example with owners [S, S, A]: i=0 removes the first S, giving [S,
        // A] and a count of 1. After that the count guard stops any further removal, so one S
        // remains.
        for (int i=0; i<walletsInfo.length; i++) {
            // 处理签约账号重复的问题
            if (signUpContactOwnerCount > 1) {
                if (WalletUtils.isSignUpContactEmail(walletsInfo[i].owner)) {
                    walletsInfo = WalletUtils.removeAddressAt(walletsInfo, i);
                    signUpContactOwnerCount--;
                }
            }
        }

        // Arrays.asList returns a list backed by the array, so sorting the list reorders
        // walletsInfo in place. Collections.sort is stable, so entries that compare as 0 keep
        // their relative order.
        Collections.sort(Arrays.asList(walletsInfo), new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareWallets((MelreZaAddressInfo) o1, (MelreZaAddressInfo) o2);
            }

            // Precedence: a wallet whose first share permission has dao_vault set comes first, and
            // wallet1 is checked before wallet2. Next, a sign-up-owned wallet compares equal to
            // its partner. Otherwise createdAt decides in ascending order. Example: createdAt 200
            // against 100 gives a positive result, so the wallet created at 100 sorts earlier.
            public int compareWallets(MelreZaAddressInfo wallet1, MelreZaAddressInfo wallet2) {
                // Check for melreZaSharePermissions[0].dao_vault
                if (wallet1.melreZaSharePermissions != null
                        && wallet1.melreZaSharePermissions.length > 0
                        && wallet1.melreZaSharePermissions[0].dao_vault) {
                    return -1;
                }
                if (wallet2.melreZaSharePermissions != null
                        && wallet2.melreZaSharePermissions.length > 0
                        && wallet2.melreZaSharePermissions[0].dao_vault) {
                    return 1;
                }

                // Check for isSignUpContactEmail(owner)
                if (WalletUtils.isSignUpContactEmail(wallet1.owner)) {
                    // Returning 0 leaves the sign-up wallet where the stable sort finds it,
                    // instead of ordering it by createdAt.
                    return 0;
                }
                if (WalletUtils.isSignUpContactEmail(wallet2.owner)) {
                    return 0;
                }

                // Compare by createdAt
                return Long.compare(wallet1.createdAt, wallet2.createdAt);
            }
        });

        // Only wallets that the sign-up account does not own count toward the trim limit below.
        int otherWalletCount = 0;
        for (int i=0; i<walletsInfo.length; i++) {
            if (!WalletUtils.isSignUpContactEmail(walletsInfo[i].owner)) {
                otherWalletCount++;
            }
        }
        // Keep at most two wallets not owned by the sign-up account, removing from the end
        for (int i=walletsInfo.length-1; i>0; i--) {
            if (otherWalletCount > 2) {
                if (!WalletUtils.isSignUpContactEmail(walletsInfo[i].owner)) {
                    walletsInfo = WalletUtils.removeAddressAt(walletsInfo, i);
                    otherWalletCount--;
                }
            }
        }

        // A slot is filled only when its entry has a non-empty coin name, and the slot is chosen
        // by array index. An entry without a coin name leaves its slot's layout untouched, while
        // later entries still go to their own slots. Entries past index 3 are not shown.
        for (int i=0; i<walletsInfo.length; i++) {
            DebugLog.logDebugIfEnabled(TAG, "addWalletsList: walletsInfo = "
                    + gson.toJson(walletsInfo[i]));
            if (!TextUtils.isEmpty(walletsInfo[i].d2_wallet_coin_name)) {
                // Slot 1 always uses the green row. Filling it hides add row 1, shows add rows 2
                // to 4, enables balance buttons 1 and 2, and enables only radio 1.
                if (i == 0) {
                    boolean shareDao = false;
                    if (walletsInfo[i].melreZaSharePermissions != null
                            && walletsInfo[i].melreZaSharePermissions.length > 0) {
                        shareDao = walletsInfo[i].melreZaSharePermissions[0].dao_vault;
                    }
                    // The row was not repointed, so this returns the same button initViews found.
                    balanceButton1 = balanceRow1.findViewById(R.id.d2_wallet_balance);
                    boolean finalShareDao = shareDao;
                    String owner = walletsInfo[i].owner;
                    // A tap on the balance button selects its radio and stores both the owner and
                    // the share-DAO flag. A tap on the radio itself, in onClick, stores only the
                    // owner.
                    balanceButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            coinRadio1.setChecked(true);
                            coinRadio2.setChecked(false);
                            coinRadio3.setChecked(false);
                            coinRadio4.setChecked(false);
                            SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            SharedPrefManager.getInstance().setMelreZaShareDAO(finalShareDao);
                        }
                    });
                    bindWalletButton(walletsInfo[i], balanceButton1);
                    balanceRow1.setVisibility(View.VISIBLE);
                    addRow1.setVisibility(View.GONE);
                    coinRadio1.setEnabled(true);
                    balanceRow2.setVisibility(View.GONE);
                    addRow2.setVisibility(View.VISIBLE);
                    balanceRow3.setVisibility(View.GONE);
                    addRow3.setVisibility(View.VISIBLE);
                    balanceRow4.setVisibility(View.GONE);
                    addRow4.setVisibility(View.VISIBLE);
                    balanceButton1.setEnabled(true);
                    balanceButton2.setEnabled(true);
                    balanceButton3.setEnabled(false);
                    balanceButton4.setEnabled(false);
                    coinRadio1.setEnabled(true);
                    coinRadio2.setEnabled(false);
                    coinRadio3.setEnabled(false);
                    coinRadio4.setEnabled(false);
                    // Restores an earlier choice. The stored owner is compared case-insensitively,
                    // and the _text id is passed because setRadioButtonCheck treats it the same as
                    // the radio id.
                    if (SharedPrefManager.getInstance().getMelreZaOwner().
                            equalsIgnoreCase(walletsInfo[i].owner)) {
                        this.setRadioButtonCheck(R.id.coin_radio_button_1_text);
                    }
                }
                // Slot 2 follows the same steps as slot 1 but can switch to the dark row. Filling
                // it enables balance buttons up to 3 and radios up to 2.
                if (i == 1) {
                    boolean shareDao = false;
                    if (walletsInfo[i].melreZaSharePermissions != null
                            && walletsInfo[i].melreZaSharePermissions.length > 0) {
                        shareDao = walletsInfo[i].melreZaSharePermissions[0].dao_vault;
                        if (shareDao) {
                            // The row field is repointed here, so the button lookup, click
                            // listener, binding and visibility calls below all apply to the dark
                            // row.
                            balanceRow2 = findViewById(R.id.coin_radio_button_2_text_dark);
                        }
                    }
                    balanceButton2 = balanceRow2.findViewById(R.id.d2_wallet_balance);
                    boolean finalShareDao = shareDao;
                    String owner = walletsInfo[i].owner;
                    balanceButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            coinRadio1.setChecked(false);
                            coinRadio2.setChecked(true);
                            coinRadio3.setChecked(false);
                            coinRadio4.setChecked(false);
                            SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            SharedPrefManager.getInstance().setMelreZaShareDAO(finalShareDao);
                        }
                    });
                    bindWalletButton(walletsInfo[i], balanceButton2);
                    balanceRow2.setVisibility(View.VISIBLE);
                    addRow2.setVisibility(View.GONE);
                    coinRadio2.setEnabled(true);
                    balanceRow3.setVisibility(View.GONE);
                    addRow3.setVisibility(View.VISIBLE);
                    balanceRow4.setVisibility(View.GONE);
                    addRow4.setVisibility(View.VISIBLE);
                    balanceButton1.setEnabled(true);
                    balanceButton2.setEnabled(true);
                    balanceButton3.setEnabled(true);
                    balanceButton4.setEnabled(false);
                    coinRadio1.setEnabled(true);
                    coinRadio2.setEnabled(true);
                    coinRadio3.setEnabled(false);
                    coinRadio4.setEnabled(false);
                    // Because this check runs for each filled slot in turn, the last slot whose
                    // owner matches the stored owner ends up checked.
                    if (SharedPrefManager.getInstance().getMelreZaOwner().
                            equalsIgnoreCase(walletsInfo[i].owner)) {
                        this.setRadioButtonCheck(R.id.coin_radio_button_2_text);
                    }
                }
                // Slot 3 follows the same steps. Filling it leaves only slot 4's add row visible
                // and enables every control except radio 4 and balance button 4.
                if (i == 2) {
                    boolean shareDao = false;
                    if (walletsInfo[i].melreZaSharePermissions != null
                            && walletsInfo[i].melreZaSharePermissions.length > 0) {
                        shareDao = walletsInfo[i].melreZaSharePermissions[0].dao_vault;
                        if (shareDao) {
                            balanceRow3 = findViewById(R.id.coin_radio_button_3_text_dark);
                        }
                    }
                    balanceButton3 = balanceRow3.findViewById(R.id.d2_wallet_balance);
                    boolean finalShareDao = shareDao;
                    String owner = walletsInfo[i].owner;
                    balanceButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            coinRadio1.setChecked(false);
                            coinRadio2.setChecked(false);
                            coinRadio3.setChecked(true);
                            coinRadio4.setChecked(false);
                            SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            SharedPrefManager.getInstance().setMelreZaShareDAO(finalShareDao);
                        }
                    });
                    bindWalletButton(walletsInfo[i], balanceButton3);
                    balanceRow3.setVisibility(View.VISIBLE);
                    addRow3.setVisibility(View.GONE);
                    coinRadio3.setEnabled(true);
                    balanceRow4.setVisibility(View.GONE);
                    addRow4.setVisibility(View.VISIBLE);
                    balanceButton1.setEnabled(true);
                    balanceButton2.setEnabled(true);
                    balanceButton3.setEnabled(true);
                    balanceButton4.setEnabled(false);
                    coinRadio1.setEnabled(true);
                    coinRadio2.setEnabled(true);
                    coinRadio3.setEnabled(true);
                    coinRadio4.setEnabled(false);
                    if (SharedPrefManager.getInstance().getMelreZaOwner().
                            equalsIgnoreCase(walletsInfo[i].owner)) {
                        this.setRadioButtonCheck(R.id.coin_radio_button_3_text);
                    }
                }
                // Slot 4 is the last one, so no later add rows need to be shown. Every balance
                // button and radio becomes enabled.
                if (i == 3) {
                    boolean shareDao = false;
                    if (walletsInfo[i].melreZaSharePermissions != null
                            && walletsInfo[i].melreZaSharePermissions.length > 0) {
                        shareDao = walletsInfo[i].melreZaSharePermissions[0].dao_vault;
                        if (shareDao) {
                            balanceRow4 = findViewById(R.id.coin_radio_button_4_text_dark);
                        }
                    }
                    balanceButton4 = balanceRow4.findViewById(R.id.d2_wallet_balance);
                    boolean finalShareDao = shareDao;
                    String owner = walletsInfo[i].owner;
                    balanceButton4.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            coinRadio1.setChecked(false);
                            coinRadio2.setChecked(false);
                            coinRadio3.setChecked(false);
                            coinRadio4.setChecked(true);
                            SharedPrefManager.getInstance().setMelreZaOwner(owner);
                            SharedPrefManager.getInstance().setMelreZaShareDAO(finalShareDao);
                        }
                    });
                    bindWalletButton(walletsInfo[i], balanceButton4);
                    balanceButton1.setEnabled(true);
                    balanceButton2.setEnabled(true);
                    balanceButton3.setEnabled(true);
                    balanceButton4.setEnabled(true);
                    coinRadio1.setEnabled(true);
                    coinRadio2.setEnabled(true);
                    coinRadio3.setEnabled(true);
                    coinRadio4.setEnabled(true);
                    balanceRow4.setVisibility(View.VISIBLE);
                    addRow4.setVisibility(View.GONE);
                    coinRadio4.setEnabled(true);
                    if (SharedPrefManager.getInstance().getMelreZaOwner().
                            equalsIgnoreCase(walletsInfo[i].owner)) {
                        this.setRadioButtonCheck(R.id.coin_radio_button_4_text);
                    }
                }
            }
        }

        // This is assigned only after filtering and sorting, so the slot order on screen matches
        // the indexes onClick reads.
        walletAddresses = walletsInfo;

    }
    private void refreshInput() {
    }

    /**
     * setContentView must already have run, since everything here is a findViewById lookup. The
     * call to addWalletsList has to stay last because it needs the rows, buttons and radios looked
     * up above.
     */
    private void initViews() {
        AppCompatImageView imageView = findViewById(R.id.back);
        imageView.setImageDrawable(getDrawable(R.drawable.back_blue));
        imageView.setOnClickListener(this);

        titleView = findViewById(R.id.title);
        titleView.setText(R.string.page_title_d2_hdwallet_settings);

        inputTitleView = findViewById(R.id.input_title);
        inputTitleView.setText("Currency USDT:");

        // The credit point is read only when an expiry record exists. Otherwise creditPoint keeps
        // its initial 0.0.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditPoint = expiredTimeInfo.getCreditPoint();
            // Negative values are floored, so -5.0 becomes 0.0 and 12.5 stays 12.5.
            creditPoint = (creditPoint < 0.0) ? 0.0 : creditPoint;
            String melreZaData = SharedPrefManager.getInstance().getMelreZaInfo();
            Gson gson = new Gson();
            HDWalletInfo walletData = gson.fromJson(melreZaData, HDWalletInfo.class);
            if (walletData != null) {
                WalletUtils.getUsdtBalanceText("", false);
            }
        }

        buttonPanel = findViewById(R.id.button_panel);
        buttonPanel.setVisibility(View.VISIBLE);
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);
        bottomCancelButton = findViewById(R.id.bottom_cancel_button);
        bottomCancelButton.setOnClickListener(this);
        saveButton = findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        currencyButton = findViewById(R.id.currency);
        currencyButton.setOnClickListener(this);
        // The label comes from the currency stored in preferences. A result from the picker later
        // replaces it in onActivityResult.
        currencyButton.setText(
                WalletUtils.getCurrencyDisplayNameByRate(SharedPrefManager.getInstance().getCurrency()));

        progressBar = findViewById(R.id.progress);
        // SRC_IN tints the indeterminate spinner red while keeping its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(
                Color.RED,
                PorterDuff.Mode.SRC_IN
        );

        addRow1 = findViewById(R.id.coin_radio_button_1_add);
        addRow2 = findViewById(R.id.coin_radio_button_2_add);
        addRow3 = findViewById(R.id.coin_radio_button_3_add);
        addRow4 = findViewById(R.id.coin_radio_button_4_add);

        // Add rows 2 to 4 are relabeled here. Add row 1 keeps its layout text.
        Button addButton2 = addRow2.findViewById(R.id.d2_wallet_balance);
        addButton2.setText("+ R9 Vault");
        Button addButton3 = addRow3.findViewById(R.id.d2_wallet_balance);
        addButton3.setText("+ R9 Vault");
        Button addButton4 = addRow4.findViewById(R.id.d2_wallet_balance);
        addButton4.setText("+ R9 Vault");

        // The green variants are the default rows. addWalletsList may swap rows 2 to 4 for dark
        // variants.
        balanceRow1 = findViewById(R.id.coin_radio_button_1_text_green);
        balanceRow2 = findViewById(R.id.coin_radio_button_2_text_green);
        balanceRow3 = findViewById(R.id.coin_radio_button_3_text_green);
        balanceRow4 = findViewById(R.id.coin_radio_button_4_text_green);

        balanceButton1 = balanceRow1.findViewById(R.id.d2_wallet_balance);
        balanceButton2 = balanceRow2.findViewById(R.id.d2_wallet_balance);
        balanceButton3 = balanceRow3.findViewById(R.id.d2_wallet_balance);
        balanceButton4 = balanceRow4.findViewById(R.id.d2_wallet_balance);

        coinRadio1 = findViewById(R.id.coin_radio_button_1);
        coinRadio2 = findViewById(R.id.coin_radio_button_2);
        coinRadio3 = findViewById(R.id.coin_radio_button_3);
        coinRadio4 = findViewById(R.id.coin_radio_button_4);
        // Radio taps go to onClick, which stores the owner only if walletAddresses has an entry at
        // that slot's index.
        coinRadio1.setOnClickListener(this);
        coinRadio2.setOnClickListener(this);
        coinRadio3.setOnClickListener(this);
        coinRadio4.setOnClickListener(this);
        // Radios are tinted gray while disabled and white while enabled, matching the per-slot
        // enable rules in addWalletsList.
        ColorStateList colorStateList = new ColorStateList(
                new int[][] {
                        new int[] {-android.R.attr.state_enabled}, // Disabled state
                        new int[]{android.R.attr.state_enabled}, // Enabled state
                },
                new int[] {
                        Color.GRAY, // Disabled color
                        Color.WHITE, // Enabled color
                }
        );
        coinRadio1.setButtonTintList(colorStateList);
        coinRadio2.setButtonTintList(colorStateList);
        coinRadio3.setButtonTintList(colorStateList);
        coinRadio4.setButtonTintList(colorStateList);
        this.addWalletsList();
    }

    /**
     * Re-parses the stored wallet JSON on every call, and leaves the button untouched when parsing
     * yields nothing. A wallet owned by the sign-up contact (matched by email, ignoring case)
     * shows the self USDT balance with the default label. A wallet with the vault permission shows
     * the vault amount string. Any other wallet with a non-empty owner shows the local part of the
     * owner address. The last two cases also get the purple background.
     */
    private void bindWalletButton(MelreZaAddressInfo walletsInfo, Button balanceButton) {
        ContactShortcut signupContact = SharedPrefManager.getInstance().loadSignUpContact();
        String melreZaData = SharedPrefManager.getInstance().getMelreZaInfo();
        Gson gson = new Gson();
        HDWalletInfo walletData = gson.fromJson(melreZaData, HDWalletInfo.class);
        if (walletData != null) {
            if (signupContact != null &&
                    walletsInfo.owner.equalsIgnoreCase(signupContact.getEmail())) {
                balanceButton.setText(getResources().getString(
                        WalletUtils.getUsdtAmountLabelResDefault(),
                        WalletUtils.formatAmountForCurrency("",
                                walletData.getSelfUSDTBalance())
                ));
            } else {
                if (walletsInfo.melreZaSharePermissions != null
                        && walletsInfo.melreZaSharePermissions.length > 0
                        && walletsInfo.melreZaSharePermissions[0].dao_vault) {
                    balanceButton.setText(
                            getResources().getString(R.string.button_r9_vault_usdt_amount,
                            WalletUtils.formatAmountForCurrency("",
                                    walletData.getUSDTBalance())
                    ));
                    balanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
                } else {
                    if (!TextUtils.isEmpty(walletsInfo.owner)) {
                        balanceButton.setText(WalletUtils.getLocalPart(walletsInfo.owner));
                        balanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
                    }
                }
            }
        }
    }

    /**
     * Each radio id and its matching _text id select the same slot. The other three radios are
     * cleared explicitly so that only one stays checked. An id that matches no case changes
     * nothing.
     */
    private void setRadioButtonCheck(int buttonId) {
        DebugLog.logDebug(TAG, "setRadioButtonCheck = " + buttonId);
        switch (buttonId) {
            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_1_text:
                coinRadio1.setChecked(true);
                coinRadio2.setChecked(false);
                coinRadio3.setChecked(false);
                coinRadio4.setChecked(false);
                break;
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_2_text:
                coinRadio1.setChecked(false);
                coinRadio2.setChecked(true);
                coinRadio3.setChecked(false);
                coinRadio4.setChecked(false);
                break;
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_3_text:
                coinRadio1.setChecked(false);
                coinRadio2.setChecked(false);
                coinRadio3.setChecked(true);
                coinRadio4.setChecked(false);
                break;
            case R.id.coin_radio_button_4:
            case R.id.coin_radio_button_4_text:
                coinRadio1.setChecked(false);
                coinRadio2.setChecked(false);
                coinRadio3.setChecked(false);
                coinRadio4.setChecked(true);
                break;
        }
    }

    /**
     * Returns early with an error log when no code is held. Otherwise it clears qrCode, so a
     * second call in a row logs the error.
     */
    private void showCreditQRCode() {
        DebugLog.logDebug(TAG, "showCreditQRCode()");
        if (qrCode == null) {
            DebugLog.logError(TAG, "createQRCode is null");
            return;
        }
        qrCode = null;
    }

    /**
     * State 1 disables save and state 2 enables it, and both hide the progress bar. State 4 hides
     * save and cancel and shows progress. State 5 closes the screen. States 6 and 7 only hide
     * progress. Any other value, including 3, changes nothing.
     */
    private void updateUI() {
        DebugLog.logDebug(TAG, "updateUI()");
        switch (uiState) {
            case 1:
                saveButton.setEnabled(false);
                progressBar.setVisibility(View.GONE);
                break;
            case 2:
                saveButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                break;
            case 4:
                saveButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case 5:
                finish();
                break;
            case 6:
            case 7:
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        refreshInput();
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start,
                                  int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start,
                              int before, int count) {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, " +
                "resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            case 1027:
                if (resultCode == RESULT_OK && data != null) {
                    selectedCurrency = data.getStringExtra("selected_currency");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currencyButton.setText(
                                    WalletUtils.getCurrencyDisplayNameByRate(selectedCurrency));
                        }
                    });
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
            case R.id.cancel_button:
            case R.id.bottom_cancel_button:
                DebugLog.logDebug(TAG, "onClick(): back button");
                finish();
                break;
            // The contact picker is opened in transfer-credit mode, and its result reaches
            // onActivityResult under code 1002.
            case R.id.select_contact:
                Intent intent = new Intent(this, ContactPickerActivity.class);
                intent.putExtra("contact_picker_type", "transfer_credit");
                startActivityForResult(intent, 1002);
                break;
            case R.id.currency: {
                Intent intent1 = new Intent(this, MelreZaCurrencyRateActivity.class);
                startActivityForResult(intent1, 1027);
            }
                break;
            case R.id.coin_radio_button_1:
            case R.id.coin_radio_button_1_text:
            {
                if (walletAddresses != null && walletAddresses.length > 0) {
                    SharedPrefManager.getInstance().setMelreZaOwner(walletAddresses[0].owner);
                    this.setRadioButtonCheck(view.getId());
                }
                break;
            }
            case R.id.coin_radio_button_2:
            case R.id.coin_radio_button_2_text:
            {
                if (walletAddresses != null && walletAddresses.length > 1) {
                    SharedPrefManager.getInstance().setMelreZaOwner(walletAddresses[1].owner);
                    this.setRadioButtonCheck(view.getId());
                }
                break;
            }
            case R.id.coin_radio_button_3:
            case R.id.coin_radio_button_3_text:
            {
                if (walletAddresses != null && walletAddresses.length > 2) {
                    SharedPrefManager.getInstance().setMelreZaOwner(walletAddresses[2].owner);
                    this.setRadioButtonCheck(view.getId());
                }
                break;
            }
            case R.id.coin_radio_button_4:
            case R.id.coin_radio_button_4_text:
            {
                if (walletAddresses != null && walletAddresses.length > 3) {
                    SharedPrefManager.getInstance().setMelreZaOwner(walletAddresses[3].owner);
                    this.setRadioButtonCheck(view.getId());
                }
                break;
            }
        }

    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d2_wallet_setting_activity);
        setSnackbarContainer(findViewById(R.id.base_container));
        handler = new ActivityHandler(this);
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            String recipient = intent.getStringExtra(
                    "extra_received_account");
            autoDeleteMessages = intent.getBooleanExtra(
                    "auto_delete_msg", false);
            sentForR9Support = intent.getBooleanExtra(
                    "sent_for_r9_support", false);

            // A non-empty recipient extra hides the bottom cancel button and keeps the top button
            // panel visible.
            if (!TextUtils.isEmpty(recipient)) {
                bottomCancelButton.setVisibility(View.GONE);
                buttonPanel.setVisibility(View.VISIBLE);
            }
            refreshInput();
        }
        uiState = 1;
        updateUI();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onClickConfirmButton(String tag, String password) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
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

    @Override
    public boolean onEditorAction(TextView view, int actionId,
                                  KeyEvent event) {
        switch (actionId & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_DONE:
                DebugLog.logDebug(TAG, "PhoneNumber: onEditorAction(): " +
                        "IME_ACTION_DONE");
                break;
            case EditorInfo.IME_ACTION_NEXT:
                DebugLog.logDebug(TAG, "onEditorAction(): " +
                        "IME_ACTION_NEXT");
                InputMethodManager imeManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                break;
        }
        return false;
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        super.onStop();
    }

    /**
     * The handler is static and holds a weak reference, so queued messages do not keep a closed
     * activity in memory.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference activityRef;

        ActivityHandler(MelreZaSettingActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MelreZaSettingActivity activity =
                    (MelreZaSettingActivity) activityRef.get();
            // A message that arrives after the activity has been collected is dropped.
            if ((activity == null) || (msg == null)) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            // Messages that arrive while the activity is finishing are ignored, so updateUI never
            // touches a screen that is closing.
            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is " +
                        "finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // Message 1 redraws the current state. Message 2 sets state 6 and message 3 sets state
            // 5, which finishes the activity. Message 4 sets state 7 and runs showCreditQRCode
            // before the redraw. Other codes are ignored.
            switch (msg.what) {
                case 1:
                    activity.updateUI();
                    break;
                case 2:
                    activity.uiState = 6;
                    activity.updateUI();
                    break;
                case 3:
                    activity.uiState = 5;
                    activity.updateUI();
                    break;
                case 4:
                    activity.uiState = 7;
                    activity.showCreditQRCode();
                    activity.updateUI();
                    break;
            }
        }
    }
}
