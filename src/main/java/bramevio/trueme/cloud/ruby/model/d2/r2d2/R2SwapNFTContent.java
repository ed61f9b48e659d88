/*
 * One element of the list array in TransferR2SwapNFTPayload, serialized by Gson under each key as
 * written.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class R2SwapNFTContent {
    /**
     * commodity_list_id and counts are primitives, so unset ones are sent as 0 rather than left
     * out.
     */
    @SerializedName("commodity_list_id")
    public int commodity_list_id;
    @SerializedName("counts")
    public int counts;
    @SerializedName("receiverEmail")
    public String receiverEmail;
    @SerializedName("layer2")
    public String layer2;
    @SerializedName("ticket_receiver_address")
    public String ticket_receiver_address;
    @SerializedName("swap_price")
    public MelreZaBalanceCounts swap_price;
    @SerializedName("r2premium_category")
    public String r2premium_category;
    @SerializedName("r2premium_type")
    public String r2premium_type;
    @SerializedName("r2premium_sub_type")
    public String r2premium_sub_type;
    /**
     * tag_x3 is a string here, as in SwapV2Detail, whereas RedeemR2PremiumTicketPayload sends it
     * as a JSON boolean.
     */
    @SerializedName("tag_x3")
    public String tag_x3;
    @SerializedName("rr2_uid")
    public String rr2_uid;
}
