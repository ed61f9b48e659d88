/*
 * Describes a supported wallet coin by name, decimal count and transaction fee, and looks up a fee
 * by coin name in an array of such entries.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class SupportWalletInfo {

    public String d2_wallet_coin_name = "";
    public int decimals = 0;
    public double transaction_fee = 0;

    public SupportWalletInfo(String d2_wallet_coin_name, int decimals, double transaction_fee) {
        this.d2_wallet_coin_name = d2_wallet_coin_name;
        this.decimals = decimals;
        this.transaction_fee = transaction_fee;
    }

    public SupportWalletInfo(){

    }

    /**
     * Returns the fee of the first entry whose name contains coinName as a substring, or 0 when
     * none matches. For example, coinName "X" matches a name "X2", and an empty coinName matches
     * the first entry. list must be non-null because the loop dereferences it. The instance's own
     * fields are not used.
     */
    public double getTransactionFee(String coinName, SupportWalletInfo[] list){

        for(SupportWalletInfo item : list){
            if(item.d2_wallet_coin_name.contains(coinName)){
                return Double.valueOf(item.transaction_fee);
            }
        }

        return 0;
    }

    private static final String TAG = AppLogger.getTagPrefix() + "SupportWalletInfo";
}
