/*
 * Holds a wallet's list of per-coin address records and derives from it a UI binding state,
 * ownership checks, balances, fees and deposit addresses. setUIMode is the entry point: it
 * replaces the address array, compares the server mode and email with state kept from earlier
 * calls, and updates preference flags in SharedPrefManager. isBind and isReplace read the state
 * that setUIMode leaves, so they must be called after it. Most queries scan mAddress and match
 * entries by a coin-name substring or an exact name. They then gate each entry on ownership,
 * either against the stored owner through getCurrentOwner or against the sign-up contact's email.
 * Balances turn each entry's decimal string into value / 10^exp; which coins count depends on the
 * V2-wallet flag, and a fake-mode flag forces several balances to zero.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.ExchangeRateList;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddress;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddressInfo;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaSharePermissions;
import bramevio.trueme.model.SharedPrefManager;

import com.google.gson.Gson;

import util.AppLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Instances are also stored as JSON in preferences and read back with Gson in setUIMode, so the
 * instance fields below form that stored shape; Gson skips the static constants.
 */
public class HDWalletInfo {
    private static final String TAG = AppLogger.getTagPrefix() + "HDWalletInfo";

    /**
     * UI state written by setUIMode; it starts as "init", so isBind returns false until setUIMode
     * stores another value.
     */
    private String mMode_UI = D2_WALLET_MODE_UI_INIT;
    /**
     * Address records as last set by convertMelreZaAddressToInfo; null until then. Most readers
     * check for null first, but getOwnerAddressInfo, getSelfAddressInfo, getDAOAddressInfo, getExp
     * and getCurrentOwnerViewOnly do not.
     */
    private MelreZaAddressInfo[] mAddress;
    /**
     * The first non-empty email seen by setUIMode; a later, different email marks a server-side
     * email change instead of replacing this value.
     */
    private String mEmail = "";

    /**
     * Copied from the stored JSON record when the mode is "email"; it gates the TT-only path in
     * getSelfUSDTBalance.
     */
    private boolean mEmail_ReOobe = false;

    /**
     * Server-side mode values compared case-insensitively in setUIMode; the four status values are
     * not read anywhere in this class.
     */
    public static final String D2_WALLET_MODE_INIT = "init";
    public static final String D2_WALLET_MODE_TT = "TT";
    public static final String D2_WALLET_MODE_EMAIL = "email";
    public static final String D2_WALLET_MODE_ACCOUNT = "account";
    public static final String D2_WALLET_MODE_STATUS_START = "start";
    public static final String D2_WALLET_MODE_STATUS_ACTIVE = "active";
    public static final String D2_WALLET_MODE_STATUS_REVOKED = "revoked";
    public static final String D2_WALLET_MODE_STATUS_TIMEOUT = "timeout";

    /**
     * States held in mMode_UI. UI_INIT has the same text as D2_WALLET_MODE_INIT, and setUIMode
     * also stores the plain "TT" mode value here, which isBind treats as unbound.
     */
    public static final String D2_WALLET_MODE_UI_INIT = "init";
    public static final String D2_WALLET_MODE_UI_EMAIL_REGISTERED = "email_registered";
    public static final String D2_WALLET_MODE_UI_ACCOUNT_REGISTERED = "account_registered";
    public static final String D2_WALLET_MODE_UI_SERVER_SIDE_WALLET_MODE_CHANGED = "server_side_wallet_mode_changed";
    public static final String D2_WALLET_MODE_UI_SERVER_SIDE_EMAIL_CHANGED = "server_side_email_changed";

    /**
     * Names matched against each entry's d2_wallet_coin_name, by contains() in the balance lookups
     * and by equalsIgnoreCase() in the fee, address and wallet-id lookups.
     */
    public static final String D2_WALLET_COIN_NAME_TT = "TT";
    public static final String D2_WALLET_COIN_NAME_ETH = "ETH";
    public static final String D2_WALLET_COIN_NAME_BTC = "BTC";
    public static final String D2_WALLET_COIN_NAME_TRX = "TRX";
    public static final String D2_WALLET_COIN_NAME_V2 = "X Point";
    public static final String D2_WALLET_COIN_NAME_USDT_Omni = "USDT-Omni";
    public static final String D2_WALLET_COIN_NAME_USDT_erc20 = "USDT-erc20";
    public static final String D2_WALLET_COIN_NAME_USDT_trc20 = "USDT-trc20";
    public static final String D2_WALLET_COIN_NAME_USDC_erc20 = "USDC-erc20";
    public static final String D2_WALLET_COIN_NAME_USDC_trc20 = "USDC-trc20";


    /**
     * Returns the live array rather than a copy, so a caller's changes to it show up in every
     * later query.
     */
    public MelreZaAddressInfo[] getAddressInfo() {
        return mAddress;
    }

    /**
     * Wraps each info record in a new MelreZaAddress, keeping the same order; the result is null
     * when no array is set and zero-length when the array is empty.
     */
    public MelreZaAddress[] getAddress() {
        if (mAddress == null) {
            return null;
        } else {
            int length = mAddress.length;
            MelreZaAddress[] result_melreZaAddress = new MelreZaAddress[length];
            for (int i = 0; i < length; i++) {
                result_melreZaAddress[i] = new MelreZaAddress(mAddress[i]);
            }

            return result_melreZaAddress;
        }
    }

    /**
     * Allocates a new array of the input's length and wraps each input record. A null input throws
     * while the length is read, before mAddress is reassigned. The lock is taken on the new array,
     * which is the same object that getUSDTBalance later locks.
     */
    public MelreZaAddressInfo[] convertMelreZaAddressToInfo(MelreZaAddress[] melreZaAddressArray) {
        mAddress = new MelreZaAddressInfo[melreZaAddressArray.length];
        AppLogger.logDebugIfEnabled(TAG, "mAddress = " + mAddress.length);
        synchronized (mAddress) {
            for (int i = 0; i < melreZaAddressArray.length; i++) {
                mAddress[i] = new MelreZaAddressInfo(melreZaAddressArray[i]);
            }
            return mAddress;
        }
    }

    /**
     * The addresses are replaced first, so the hasV2Address call further down already sees the new
     * list. dAddressArray must be non-null, because its length is logged before anything else
     * runs.
     */
    public void setUIMode(String mode, String email, MelreZaAddress[] dAddressArray) {
        AppLogger.logDebugFormatIfEnabled(TAG, "setUIMode: mode = %s, email = %s, address = %d", mode, email, dAddressArray.length);
        convertMelreZaAddressToInfo(dAddressArray);
        // Runs only when an earlier call has left a non-init state. In that case a server now
        // reporting "init", or sending no addresses, marks the wallet mode as changed. On the
        // first call mMode_UI is still "init", so this block is skipped.
        if (!mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_INIT)) {
            if (mode.equalsIgnoreCase(D2_WALLET_MODE_INIT)) {
                mMode_UI = D2_WALLET_MODE_UI_SERVER_SIDE_WALLET_MODE_CHANGED;
            }
            if (dAddressArray.length == 0) {
                mMode_UI = D2_WALLET_MODE_UI_SERVER_SIDE_WALLET_MODE_CHANGED;
            }
        }
        if (!TextUtils.isEmpty(mEmail)) {
            if (!email.equalsIgnoreCase(mEmail)) {
                mMode_UI = D2_WALLET_MODE_UI_SERVER_SIDE_EMAIL_CHANGED;
            }
        } else {
            mEmail = email;
        }

        // After a server-side change has been recorded, this branch skips every other mode update.
        // Nothing in this class resets mMode_UI, so the change state persists for the object's
        // life and isReplace stays true.
        if (mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_UI_SERVER_SIDE_WALLET_MODE_CHANGED) ||
                mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_UI_SERVER_SIDE_EMAIL_CHANGED)) {
            AppLogger.logDebugIfEnabled(TAG, "setUIMode: Mode Change");
        } else {
            // The R2 flag ends up true for "TT" and "init" and false for every other mode; the
            // "init" block below runs afterwards and sets it back to true.
            if (mode.equalsIgnoreCase(D2_WALLET_MODE_TT)) {
                mMode_UI = D2_WALLET_MODE_TT;
                SharedPrefManager.getInstance().setR2WalletNotD2(true);
            } else {
                SharedPrefManager.getInstance().setR2WalletNotD2(false);
            }
            if (mode.equalsIgnoreCase(D2_WALLET_MODE_INIT)) {
                mMode_UI = D2_WALLET_MODE_UI_INIT;
                SharedPrefManager.getInstance().setR2WalletNotD2(true);
            }

            // Switch to the V2 wallet when the user owns a V2 address and has selected it.
            if (hasV2Address()) {
                // This step only ever sets the V2 flag to true; nothing here clears it, so a true
                // value from an earlier call persists.
                if (SharedPrefManager.getInstance().isV2WalletSelected()) {
                    SharedPrefManager.getInstance().setV2WalletNotD2(true);
                }
            }

            // Email registration is the only mode that reads the previously stored record, and it
            // does so to keep the re-OOBE flag across refreshes.
            if (mode.equalsIgnoreCase(D2_WALLET_MODE_EMAIL)) {
                mMode_UI = D2_WALLET_MODE_UI_EMAIL_REGISTERED;

                // Carry over the re-OOBE flag from the stored wallet info, defaulting to true.
                HDWalletInfo tempHDWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // Gson's fromJson returns null for a null or empty string, so a missing stored
                // record takes the true default.
                if (tempHDWalletInfo != null) {
                    mEmail_ReOobe = tempHDWalletInfo.mEmail_ReOobe;
                } else {
                    mEmail_ReOobe = true;
                }
            }
            if (mode.equalsIgnoreCase(D2_WALLET_MODE_ACCOUNT)) {
                mMode_UI = D2_WALLET_MODE_UI_ACCOUNT_REGISTERED;
            }
        }
    }

    /**
     * True for the email-registered, account-registered and both server-side change states; false
     * only for "init" and "TT".
     */
    public boolean isBind() {
        // need to be call after setUIMode
        return !mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_UI_INIT) && !mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_TT);
    }

    /**
     * True only for the two server-side change states, which setUIMode never overwrites once they
     * are set.
     */
    public boolean isReplace() {
        return mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_UI_SERVER_SIDE_WALLET_MODE_CHANGED) ||
                mMode_UI.equalsIgnoreCase(D2_WALLET_MODE_UI_SERVER_SIDE_EMAIL_CHANGED);
    }

    public boolean isEmail_ReOobe() {
        return mEmail_ReOobe;
    }

    public void setEmail_ReOobe(boolean email_ReOobe) {
        mEmail_ReOobe = email_ReOobe;
    }

    /**
     * False both when no array has been set and when the server sent an empty list.
     */
    public boolean hasAddress() {
        if (mAddress == null) {
            return false;
        }

        return mAddress.length != 0;
    }

    /**
     * Example: with a stored owner "Alice.eth", the input "alice.ETH" returns true. An empty or
     * null name on either side returns false, so nothing counts as owned until an owner is stored.
     * The preference is read before the argument is checked.
     */
    public boolean getCurrentOwner(String ENS) {
        String OwnerEns = SharedPrefManager.getInstance().getMelreZaOwner();
        if (TextUtils.isEmpty(ENS)) {
            return false;
        }
        if (TextUtils.isEmpty(OwnerEns)) {
            return false;
        }

        if (OwnerEns.equalsIgnoreCase(ENS)) {
            return true;
        }
        return false;
    }

    /**
     * The first owned entry that has permissions decides, using only its first permission.
     * mAddress must be non-null. Returns true when no owned entry has permissions.
     */
    public boolean getCurrentOwnerViewOnly() {
        for (int i = 0; i < mAddress.length; i++) {
            if (getCurrentOwner(mAddress[i].owner)) {
                if (mAddress[i].melreZaSharePermissions != null && mAddress[i].melreZaSharePermissions.length > 0) {
                    return mAddress[i].melreZaSharePermissions[0].view_only;
                }
            }
        }
        return true;
    }

    /**
     * Returns true when some entry's deposit address equals addressString ignoring case and the
     * stored owner is the sign-up contact's email.
     */
    public boolean isSelfAddress(String addressString) {
        if (mAddress == null) {
            return false;
        }

        ContactShortcut mSelfInfo = SharedPrefManager.getInstance().loadSignUpContact();
        if (mSelfInfo == null) {
            return false;
        }

        int length = mAddress.length;
        MelreZaAddress[] result_melreZaAddress = new MelreZaAddress[length];
        for (int i = 0; i < length; i++) {
            result_melreZaAddress[i] = new MelreZaAddress(mAddress[i]);
            // The owner check takes the sign-up email, not this entry's owner, so it gives the
            // same answer for every entry; each entry's deposit_address must be non-null when it
            // is reached.
            if (getCurrentOwner(mSelfInfo.getEmail())) {
                if (result_melreZaAddress[i].deposit_address.equalsIgnoreCase(addressString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when some entry named with "X Point" has a non-empty deposit address and is owned by
     * the sign-up email; false when no array or contact is set.
     */
    public boolean hasV2Address() {
        if (mAddress == null) {
            return false;
        }

        ContactShortcut mSelfInfo = SharedPrefManager.getInstance().loadSignUpContact();
        if (mSelfInfo == null) {
            return false;
        }

        for (int i = 0; i < mAddress.length; i++) {
            // Both the coin name and the contact's email must be non-null here, because contains()
            // and equalsIgnoreCase() are called on them.
            if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_V2) && !TextUtils.isEmpty(mAddress[i].deposit_address)) {
                if (mSelfInfo.getEmail().equalsIgnoreCase(mAddress[i].owner)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The substring "USDT" matches the Omni, erc20 and trc20 variants alike, but not the USDC
     * names; otherwise this applies the same ownership and non-empty-address tests as
     * hasV2Address.
     */
    public boolean hasD2Address() {
        if (mAddress == null) {
            return false;
        }

        ContactShortcut mSelfInfo = SharedPrefManager.getInstance().loadSignUpContact();
        if (mSelfInfo == null) {
            return false;
        }

        for (int i = 0; i < mAddress.length; i++) {
            if (mAddress[i].d2_wallet_coin_name.contains("USDT") && !TextUtils.isEmpty(mAddress[i].deposit_address)) {
                if (mSelfInfo.getEmail().equalsIgnoreCase(mAddress[i].owner)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Keeps entries owned by the stored owner, leaving out any name containing "TT" or "X Point".
     * mAddress and the stored owner must both be non-null; the result is an empty array when
     * nothing matches.
     */
    public MelreZaAddressInfo[] getOwnerAddressInfo() {
        List<MelreZaAddressInfo> tempMelreZaAddressInfo = new ArrayList<>();
        for (int i = 0; i < mAddress.length; i++) {
            if (!mAddress[i].d2_wallet_coin_name.contains("TT")) {
                if (!mAddress[i].d2_wallet_coin_name.contains("X Point")) {
                    if (SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(mAddress[i].owner)) {
                        tempMelreZaAddressInfo.add(mAddress[i]);
                    }
                }
            }
        }

        return tempMelreZaAddressInfo.toArray(new MelreZaAddressInfo[tempMelreZaAddressInfo.size()]);
    }

    /**
     * The same filter as getOwnerAddressInfo, but ownership is tested against the sign-up
     * contact's email; returns null, not an empty array, when no contact is stored.
     */
    public MelreZaAddressInfo[] getSelfAddressInfo() {
        ContactShortcut mSelfInfo = SharedPrefManager.getInstance().loadSignUpContact();
        if (mSelfInfo == null) {
            return null;
        }

        List<MelreZaAddressInfo> tempMelreZaAddressInfo = new ArrayList<>();
        for (int i = 0; i < mAddress.length; i++) {
            if (!mAddress[i].d2_wallet_coin_name.contains("TT")) {
                if (!mAddress[i].d2_wallet_coin_name.contains("X Point")) {
                    if (mSelfInfo.getEmail().equalsIgnoreCase(mAddress[i].owner)) {
                        tempMelreZaAddressInfo.add(mAddress[i]);
                    }
                }
            }
        }

        return tempMelreZaAddressInfo.toArray(new MelreZaAddressInfo[tempMelreZaAddressInfo.size()]);
    }

    /**
     * Collects non-TT entries owned by the stored owner that grant the signed-in user a DAO-vault
     * permission; returns null when no contact is stored.
     */
    public MelreZaAddressInfo[] getDAOAddressInfo() {
        ContactShortcut mSelfInfo = SharedPrefManager.getInstance().loadSignUpContact();
        if (mSelfInfo == null) {
            return null;
        }

        List<MelreZaAddressInfo> tempMelreZaAddressInfo = new ArrayList<>();
        for (int i = 0; i < mAddress.length; i++) {
            if (!mAddress[i].d2_wallet_coin_name.contains("TT")) {
                if (SharedPrefManager.getInstance().getMelreZaOwner().equalsIgnoreCase(mAddress[i].owner)) {
                    // An entry is added once for each matching permission, so one that lists the
                    // user twice appears twice. For owned entries, melreZaSharePermissions must be
                    // non-null.
                    for (int x = 0; x < mAddress[i].melreZaSharePermissions.length; x++) {
                        MelreZaSharePermissions tempMelreZaSharePermissions = mAddress[i].melreZaSharePermissions[x];

                        if (tempMelreZaSharePermissions.dao_vault) {
                            if (tempMelreZaSharePermissions.account.equalsIgnoreCase(mSelfInfo.getEmail())) {
                                tempMelreZaAddressInfo.add(mAddress[i]);
                            }
                        }
                    }
                }
            }
        }

        return tempMelreZaAddressInfo.toArray(new MelreZaAddressInfo[tempMelreZaAddressInfo.size()]);
    }

    /**
     * Sums each owned coin's balance times its exchange rate. Example: value "1500000" with exp 6
     * gives 1.5; a rate of "725" with exp 2 gives 7.25; the entry adds 10.875.
     */
    public double getTotalBalance() {
        double totalBalance = 0;
        if (mAddress == null) {
            return 0;
        }

        for (int i = 0; i < mAddress.length; i++) {
            if (!TextUtils.isEmpty(mAddress[i].value)) {
                if (getCurrentOwner(mAddress[i].owner)) {
                    // The exact name "X Point" is left out. A coin with no stored rate gets a rate
                    // of 0 from getExchangeRate, so it adds nothing.
                    if (!mAddress[i].d2_wallet_coin_name.equalsIgnoreCase("X Point")) {
                        double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                        double value = getExchangeRate(mAddress[i].d2_wallet_coin_name);
                        totalBalance += (balance * value);
                    }
                }
            }
        }

        return totalBalance;
    }

    /**
     * Returns the balance of the first owned entry whose name contains coinName and whose value is
     * non-empty; it does not sum. Passing "USDT" picks whichever USDT variant comes first in the
     * array.
     */
    public double getCoinValue(String coinName) {
        double coinValue = 0;
        if (mAddress == null) {
            return 0;
        }

        for (MelreZaAddressInfo tempMelreZaAddressInfo : mAddress) {
            if (tempMelreZaAddressInfo.d2_wallet_coin_name.contains(coinName)) {
                if (getCurrentOwner(tempMelreZaAddressInfo.owner)) {
                    if (!TextUtils.isEmpty(tempMelreZaAddressInfo.value)) {
                        double balance = Double.valueOf(tempMelreZaAddressInfo.value) / Math.pow(10, tempMelreZaAddressInfo.exp);
                        coinValue += balance;
                        return coinValue;
                    }
                }
            }
        }

        return coinValue;
    }

    /**
     * Fake mode and a missing array both give 0 before any name is checked.
     */
    public double getCoinBalance(String coinName) {

        if (SharedPrefManager.getInstance().loadIsFakeMode()) return 0;

        double coinBalance = 0;
        if (mAddress == null) {
            return 0;
        }

        // Names containing "USDT-trc20", "TT" or "X Point" are answered by getUSDTBalance, so
        // which entries count then depends on the V2 flag rather than on coinName.
        if (coinName.contains(D2_WALLET_COIN_NAME_USDT_trc20) ||
                coinName.contains(D2_WALLET_COIN_NAME_TT) ||
                coinName.contains(D2_WALLET_COIN_NAME_V2)) {
            return getUSDTBalance();
        } else {
            // Takes only the first owned, valued entry whose name contains coinName, then stops;
            // the result is 0 when none matches.
            for (int i = 0; i < mAddress.length; i++) {
                if (mAddress[i].d2_wallet_coin_name.contains(coinName)) {
                    if (!TextUtils.isEmpty(mAddress[i].value)) {
                        if (getCurrentOwner(mAddress[i].owner)) {
                            double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                            coinBalance += balance;
                            break;
                        }
                    }
                }
            }
            return coinBalance;
        }
    }

    /**
     * In V2 mode this returns the first valued "X Point" balance; otherwise it returns the owned
     * TT, USDT-trc20 and USDT-erc20 balances added together.
     */
    public double getUSDTBalance() {

        if (SharedPrefManager.getInstance().loadIsFakeMode()) return 0;

        double usdtBalance = 0;
        if (mAddress == null) {
            return 0;
        }
        // This holds the lock of the array current at entry, the same object
        // convertMelreZaAddressToInfo locks while filling a new array.
        synchronized (mAddress) {
            if (mAddress != null) {
                boolean isV2WalletNotD2 = SharedPrefManager.getInstance().isV2WalletNotD2();

                // The V2 path does not check ownership and counts only the first matching entry.
                if (isV2WalletNotD2) {
                    for (int i = 0; i < mAddress.length; i++) {
                        if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_V2)) {
                            if (!TextUtils.isEmpty(mAddress[i].value)) {
                                double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                                usdtBalance += balance;
                                break;
                            }
                        }
                    }
                } else {
                    // Example: an owned TT entry of 2.0 and an owned USDT-erc20 entry of 3.5 give
                    // 5.5; an entry whose owner does not match the stored owner adds nothing.
                    for (int i = 0; i < mAddress.length; i++) {
                        if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_TT)) {
                            if (!TextUtils.isEmpty(mAddress[i].value) && getCurrentOwner(mAddress[i].owner)) {
                                double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                                usdtBalance += balance;
                            }
                        }

                        if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_USDT_trc20)) {
                            if (!TextUtils.isEmpty(mAddress[i].value) && getCurrentOwner(mAddress[i].owner)) {
                                double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                                usdtBalance += balance;
                            }
                        }

                        if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_USDT_erc20)) {
                            if (!TextUtils.isEmpty(mAddress[i].value) && getCurrentOwner(mAddress[i].owner)) {
                                double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                                usdtBalance += balance;
                            }
                        }
                    }
                }
            }
        }
        return usdtBalance;
    }

    /**
     * Like getUSDTBalance, but ownership is tested against the sign-up contact's email. It returns
     * 0 in fake mode or when no array or contact is set.
     */
    public double getSelfUSDTBalance() {

        if (SharedPrefManager.getInstance().loadIsFakeMode()) return 0;

        double usdtBalance = 0;
        if (mAddress == null) {
            return 0;
        }

        ContactShortcut mSelfInfo = SharedPrefManager.getInstance().loadSignUpContact();
        if (mSelfInfo == null) {
            return 0;
        }

        boolean isV2WalletNotD2 = SharedPrefManager.getInstance().isV2WalletNotD2();

        if (isV2WalletNotD2) {
            for (int i = 0; i < mAddress.length; i++) {
                if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_V2)) {
                    if (!TextUtils.isEmpty(mAddress[i].value)) {
                        if (mSelfInfo.getEmail().equalsIgnoreCase(mAddress[i].owner)) {
                            double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                            usdtBalance += balance;
                            break;
                        }
                    }
                }
            }
        } else {
            // A bound wallet with addresses and the re-OOBE flag set counts only the first
            // self-owned, valued TT entry.
            if (isBind() && hasAddress() && isEmail_ReOobe()) {
                for (int i = 0; i < mAddress.length; i++) {
                    if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_TT)) {
                        if (!TextUtils.isEmpty(mAddress[i].value)) {
                            if (mSelfInfo.getEmail().equalsIgnoreCase(mAddress[i].owner)) {
                                double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                                usdtBalance += balance;
                                break;
                            }
                        }
                    }
                }
            } else {
                // Both branches break on their first hit, so array order decides the result. A
                // valued TT entry is taken with no owner check, while a USDT-trc20 entry must
                // belong to the sign-up email; USDT-erc20 entries are never counted here.
                for (int i = 0; i < mAddress.length; i++) {
                    if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_TT)) {
                        if (!TextUtils.isEmpty(mAddress[i].value)) {
                            double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                            usdtBalance += balance;
                            break;
                        }
                    }

                    if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_USDT_trc20)) {
                        if (!TextUtils.isEmpty(mAddress[i].value)) {
                            if (mSelfInfo.getEmail().equalsIgnoreCase(mAddress[i].owner)) {
                                double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                                usdtBalance += balance;
                                break;
                            }
                        }
                    }
                }
            }

        }
        return usdtBalance;
    }

    /**
     * TT entries are added whatever their owner, but the USDT-trc20 and USDT-erc20 entries count
     * only when getCurrentOwner accepts their owner.
     */
    public double getD2Balance() {

        if (SharedPrefManager.getInstance().loadIsFakeMode()) return 0;

        double d2Balance = 0;
        if (mAddress == null) {
            return 0;
        }

        for (int i = 0; i < mAddress.length; i++) {
            if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_TT)) {
                if (!TextUtils.isEmpty(mAddress[i].value)) {
                    double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                    d2Balance += balance;
                }
            }

            if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_USDT_trc20)) {
                if (!TextUtils.isEmpty(mAddress[i].value) && getCurrentOwner(mAddress[i].owner)) {
                    double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                    d2Balance += balance;
                }
            }

            if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_USDT_erc20)) {
                if (!TextUtils.isEmpty(mAddress[i].value) && getCurrentOwner(mAddress[i].owner)) {
                    double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                    d2Balance += balance;
                }
            }
        }
        return d2Balance;
    }

    /**
     * Returns the balance of the first "X Point" entry with a non-empty value, with no ownership
     * check.
     */
    public double getV2Balance() {

        if (SharedPrefManager.getInstance().loadIsFakeMode()) return 0;

        double v2Balance = 0;
        if (mAddress == null) {
            return 0;
        }

        for (int i = 0; i < mAddress.length; i++) {
            if (mAddress[i].d2_wallet_coin_name.contains(D2_WALLET_COIN_NAME_V2)) {
                if (!TextUtils.isEmpty(mAddress[i].value)) {
                    double balance = Double.valueOf(mAddress[i].value) / Math.pow(10, mAddress[i].exp);
                    v2Balance += balance;
                    break;
                }
            }
        }

        return v2Balance;
    }

    /**
     * Computes the stored rate as counts.value / 10^counts.exp; a missing list, missing counts or
     * empty value gives 0. Example: "725" with exp 2 gives 7.25.
     */
    public double getExchangeRate(String coinName) {
        double value = 0;
        ExchangeRateList tempExchangeRateList = SharedPrefManager.getInstance().loadMelreZaCurrencyRate(coinName);
        if (tempExchangeRateList == null) {
            return 0;
        }

        if (tempExchangeRateList.counts == null) {
            return 0;
        }

        if (TextUtils.isEmpty(tempExchangeRateList.counts.value)) {
            return 0;
        }

        int exp = tempExchangeRateList.counts.exp;
        value += Double.valueOf(tempExchangeRateList.counts.value) / Math.pow(10, exp);

        AppLogger.logDebugIfEnabled(TAG, "getExchangeRate = " + value);

        return value;
    }

    /**
     * Returns rate times amount, e.g. a rate of 7.25 and an amount of 2 give 14.5. Without a
     * stored rate it returns getCoinValue(coinName), the held balance, and ignores amount.
     */
    public double getExchangeRateCoinValue(String coinName, double amount) {
        double value = 0;
        ExchangeRateList tempExchangeRateList = SharedPrefManager.getInstance().loadMelreZaCurrencyRate(coinName);
        if (tempExchangeRateList == null) {
            return getCoinValue(coinName);
        }

        if (tempExchangeRateList.counts == null) {
            return getCoinValue(coinName);
        }

        if (TextUtils.isEmpty(tempExchangeRateList.counts.value)) {
            return getCoinValue(coinName);
        }

        int exp = tempExchangeRateList.counts.exp;
        value += Double.valueOf(tempExchangeRateList.counts.value) / Math.pow(10, exp);

        value = (value * amount);
        return value;
    }

    /**
     * Each entry is tested by name first, then by the USDT-to-TT rule. Example: entries [TT exp 6,
     * USDT-trc20 exp 8] with "USDT-trc20" return 6, because the TT entry is reached first.
     * mAddress must be non-null; an empty or null coinName gives 0.
     */
    public int getExp(String coinName) {
        int exp = 0;

        if (TextUtils.isEmpty(coinName)) {
            return 0;
        }

        for (MelreZaAddressInfo tempMelreZaAddressInfo : mAddress) {
            if (tempMelreZaAddressInfo.d2_wallet_coin_name.contains(coinName)) {
                exp = tempMelreZaAddressInfo.exp;
                return exp;
            }

            if (coinName.contains("USDT")) {
                // USDT coins also take the exponent of the TT entry
                if (tempMelreZaAddressInfo.d2_wallet_coin_name.contains("TT")) {
                    exp = tempMelreZaAddressInfo.exp;
                    return exp;
                }
            }
        }

        return exp;
    }

    /**
     * Returns the fee of the first entry that fits the current wallet type, or 0 when none fits.
     */
    public int getOwnerTransactionFee() {
        if (mAddress == null) {
            return 0;
        }

        int length = mAddress.length;
        MelreZaAddress[] result_melreZaAddress = new MelreZaAddress[length];
        for (int i = 0; i < length; i++) {
            result_melreZaAddress[i] = new MelreZaAddress(mAddress[i]);

            // The V2 flag is read again on each pass; in V2 mode only an owned entry named exactly
            // "X Point" matches.
            if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_V2.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                    if (getCurrentOwner(mAddress[i].owner)) {
                        return result_melreZaAddress[i].transaction_fee;
                    }
                }
            } else {
                if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_USDT_trc20.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                    if (getCurrentOwner(mAddress[i].owner)) {
                        return result_melreZaAddress[i].transaction_fee;
                    }
                }

                // A TT entry returns its fee without an owner check. Whichever comes first in the
                // array, an owned USDT-trc20 entry or any TT entry, supplies the fee.
                if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_TT.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                    return result_melreZaAddress[i].transaction_fee;
                }
            }
        }

        return 0;
    }

    /**
     * fromCoinName chooses which exact name is searched: "X Point" and "USDT-trc20" need an owned
     * entry, "TT" does not. Any other name gives 0.
     */
    public int getOwnerTransactionFee(String fromCoinName) {
        if (mAddress == null) {
            return 0;
        }

        int length = mAddress.length;
        MelreZaAddress[] result_melreZaAddress = new MelreZaAddress[length];
        for (int i = 0; i < length; i++) {
            result_melreZaAddress[i] = new MelreZaAddress(mAddress[i]);

            if (D2_WALLET_COIN_NAME_V2.equalsIgnoreCase(fromCoinName) && D2_WALLET_COIN_NAME_V2.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                if (getCurrentOwner(mAddress[i].owner)) {
                    return result_melreZaAddress[i].transaction_fee;
                }
            }

            if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_USDT_trc20.equalsIgnoreCase(fromCoinName)
                    && D2_WALLET_COIN_NAME_USDT_trc20.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                if (getCurrentOwner(mAddress[i].owner)) {
                    return result_melreZaAddress[i].transaction_fee;
                }
            }

            if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_TT.equalsIgnoreCase(fromCoinName)
                    && D2_WALLET_COIN_NAME_TT.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                return result_melreZaAddress[i].transaction_fee;
            }
        }
        return 0;
    }

    /**
     * Returns null when no array is set and an empty string when nothing matches. The chosen entry
     * follows the same rules as getOwnerTransactionFee(): an owned "X Point" entry in V2 mode,
     * otherwise the first owned USDT-trc20 entry or any TT entry.
     */
    public String getOwner_USDT_Trc20_Address() {
        String txAddress = "";

        if (mAddress == null) {
            return null;
        }

        {
            int length = mAddress.length;
            MelreZaAddress[] result_melreZaAddress = new MelreZaAddress[length];
            for (int i = 0; i < length; i++) {
                result_melreZaAddress[i] = new MelreZaAddress(mAddress[i]);

                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_V2.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                        if (getCurrentOwner(mAddress[i].owner)) {
                            return result_melreZaAddress[i].deposit_address;
                        }
                    }
                } else {
                    if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_USDT_trc20.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                        if (getCurrentOwner(mAddress[i].owner)) {
                            return result_melreZaAddress[i].deposit_address;
                        }
                    }

                    if (result_melreZaAddress[i] != null && "TT".equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                        return result_melreZaAddress[i].deposit_address;
                    }
                }
            }
        }

        return txAddress;
    }

    /**
     * Same selection as the address lookup, except that no TT entry is used outside V2 mode; gives
     * 0 when no array is set or nothing matches.
     */
    public int getOwner_USDT_Trc20_WalletId() {
        int walletId = 0;

        if (mAddress == null) {
            return 0;
        }

        {
            int length = mAddress.length;
            MelreZaAddress[] result_melreZaAddress = new MelreZaAddress[length];
            for (int i = 0; i < length; i++) {
                result_melreZaAddress[i] = new MelreZaAddress(mAddress[i]);

                if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                    if (result_melreZaAddress[i] != null && "X Point".equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                        if (getCurrentOwner(mAddress[i].owner)) {
                            return result_melreZaAddress[i].wallet_id;
                        }
                    }
                } else {
                    if (result_melreZaAddress[i] != null && D2_WALLET_COIN_NAME_USDT_trc20.equalsIgnoreCase(result_melreZaAddress[i].d2_wallet_coin_name)) {
                        if (getCurrentOwner(mAddress[i].owner)) {
                            return result_melreZaAddress[i].wallet_id;
                        }
                    }
                }
            }
        }

        return walletId;
    }
}
