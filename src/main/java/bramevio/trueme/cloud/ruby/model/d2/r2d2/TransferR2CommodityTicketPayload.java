/*
 * Request body naming a commodity_list_id and counts, both ints sent as 0 if unset, plus a
 * receiverEmail string.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferR2CommodityTicketPayload {
    @SerializedName("commodity_list_id")
    public int commodity_list_id;
    @SerializedName("counts")
    public int counts;
    @SerializedName("receiverEmail")
    public String receiverEmail;
}
