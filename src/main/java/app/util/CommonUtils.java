package app.util;

/**
 * WalletUtils under the name the add-coin screen imports (isNetworkAvailable).
 */
public abstract class CommonUtils extends WalletUtils {
}
