/*
 * Request body of an int commodity_list_id, sent as 0 if unset, and a transaction_id string.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferR2CommodityTicketConfirmPayload {
    @SerializedName("commodity_list_id")
    public int commodity_list_id;
    @SerializedName("transaction_id")
    public String transaction_id;
}
