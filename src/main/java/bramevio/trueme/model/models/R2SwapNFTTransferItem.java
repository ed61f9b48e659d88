/*
 * Gson-mapped swap transfer record. It carries premium transfer fields, plus a fractional premium
 * count, an integer swap count and a coin name. Two SwapV2Detail objects hold the source and
 * destination sides.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;

import com.google.gson.annotations.SerializedName;

public class R2SwapNFTTransferItem {

    public final static String TAG = "R2SwapNFTTransferItem";
    public final static String R2_SWAP = "R2Swap";

    @SerializedName("status")
    public int status = 0;

    @SerializedName("receiverEmail")
    public String receiverEmail = "";

    @SerializedName("r2PremiumCategory")
    public String r2PremiumCategory = "";

    @SerializedName("r2PremiumType")
    public String r2PremiumType = "";

    @SerializedName("r2PremiumSubtype")
    public String r2PremiumSubtype = "";

    /**
     * A double, so fractional counts such as 1.5 parse without error here, which an int field
     * would not accept.
     */
    @SerializedName("r2PremiumCounts")
    public double r2PremiumCounts = 0;

    @SerializedName("r2SwapCounts")
    public int r2SwapCounts = 0;

    @SerializedName("coin_name")
    public String coin_name = "";

    @SerializedName("r2PremiumTransferTransactionId")
    public String r2PremiumTransferTransactionId = "";

    @SerializedName("r2PremiumTransferTransferExpiry")
    public int r2PremiumTransferTransferExpiry = 0;

    @SerializedName("commodity_list_id")
    public int commodity_list_id = 0;

    @SerializedName("picture_url_small")
    public String picture_url_small = "";

    @SerializedName("rr2_uid")
    public String rr2_uid = "";

    @SerializedName("rr2_store_name")
    public String rr2_store_name = "";

    /**
     * senderUsername, errorCode, source and dest have no SerializedName, so Gson maps them by
     * field name. source and dest stay null when absent.
     */
    public String senderUsername = "";

    public int errorCode = 0;

    public SwapV2Detail source;

    public SwapV2Detail dest;
}
