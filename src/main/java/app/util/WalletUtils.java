package app.util;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import java.util.ArrayList;

import util.FileUtils;

/**
 * The wallet, account and formatting helpers the screens call. The rules themselves live in
 * util.FileUtils (amounts, dates, file names, e-mail parts, sign-up contact and wallet checks);
 * this class inherits them and adds the names under which some callers know them.
 */
public abstract class WalletUtils extends FileUtils {

    public static String formatCredit(String currency, double amount) {
        return formatAmountForCurrency(currency, amount);
    }

    public static String formatDate(long timestampMs, Context context) {
        return formatDateOrToday(timestampMs, context);
    }

    public static String formatPostDate(long timestampMs, Context context) {
        return formatDateOrToday(timestampMs, context);
    }

    /**
     * timestampSeconds is a server time in seconds, as in X3 file records.
     */
    public static String formatTimestamp(long timestampSeconds) {
        return formatDateTime(timestampSeconds * 1000L);
    }

    public static String formatDuration(int duration) {
        return formatDurationTime(duration);
    }

    public static String getAppVersion() {
        return getAppVersionName();
    }

    /**
     * The hint of an amount field: the coin name of the current wallet.
     */
    public static String getDefaultCoinHint() {
        return getAddCoinUsdtName();
    }

    /**
     * X3 files are stored as "hash>s3p2p_name"; both give the name the user chose.
     */
    public static String getDisplayFileName(String fileName) {
        return getX3FileName(fileName);
    }

    public static String getOriginFileName(String fileName) {
        return getX3FileName(fileName);
    }

    public static String getDomain(String email) {
        return getDomainFromEmail(email);
    }

    public static int getFileType(String path) {
        return getFileTypeFromPath(path);
    }

    public static boolean isAccountDisabledError(int errorCode) {
        return isDisableError(errorCode);
    }

    public static boolean isR2DropPeer(String peer) {
        return isR2DropContact(peer);
    }

    public static ContactShortcut getSelfContact() {
        return loadSignUpContactOrNull();
    }

    /**
     * The group number of the signed-up user ("name:number"), or -1 without one.
     */
    public static int getOwnGroupId() {
        ContactShortcut self = loadSignUpContactOrNull();
        if (self == null || TextUtils.isEmpty(self.getGroupName())) {
            return -1;
        }
        try {
            return Integer.parseInt(getNameAfterColon(self.getGroupName()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Files saved on Android 10 and later go to the shared Pictures collection; before that to
     * Downloads.
     */
    public static boolean isDefaultSaveLocation() {
        return isAndroidQOrLater();
    }

    /**
     * Only the wallet's owner may share it.
     */
    public static boolean canShareWallet(String owner) {
        return isSignUpContactEmail(owner);
    }

    /**
     * A wallet that the signed-up user uses but does not own is a shared one.
     */
    public static boolean isSharingWallet() {
        return isSignUpContactNotOwner();
    }

    public static boolean isSharingWalletNotOwner() {
        return isSignUpContactNotOwner();
    }

    public static boolean usePurpleBalanceBackground() {
        return isSignUpContactNotOwner();
    }

    public static boolean isSignUpContactPhoneNumber(String account) {
        return isSignUpContactEmail(account);
    }

    /**
     * Contacts of other domains in pages of 20, as getUserKeys asks for them.
     */
    public static ArrayList loadUserList(Context context) {
        return getDifferentDomainContacts(context);
    }
}
