/*
 * Response listing supported wallets with request id, timestamp and working_ms. Each Wallets entry
 * gives decimals, a default flag, id, name, token name, a transaction fee with its fee type, a
 * numeric type and a coin name.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetSupportedWalletsResp

public class GetSupportedWalletsResp {
    public static class Wallets
    {
        @SerializedName("decimals")
        public int decimals = 0;

        /**
         * The JSON key default is a Java keyword, so the field uses another name.
         */
        @SerializedName("default")
        public boolean wallet_default = false;

        @SerializedName("id")
        public int id = 0;

        @SerializedName("name")
        public String name = "";

        @SerializedName("token_name")
        public String token_name = "";

        @SerializedName("transaction_fee")
        public double transaction_fee = 0;

        @SerializedName("transaction_fee_type")
        public String transaction_fee_type = "";

        @SerializedName("type")
        public int type = 0;

        @SerializedName("d2_wallet_coin_name")
        public String d2_wallet_coin_name = "";
    }

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("wallets")
    public Wallets[] wallets;
}
