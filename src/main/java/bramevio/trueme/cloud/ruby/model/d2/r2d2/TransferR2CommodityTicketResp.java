/*
 * Response in which transaction_ids and shared_urls are string arrays but html_urls is a single
 * string, so it can't be indexed like the other two; transfer_expiry reads as 0 if absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferR2CommodityTicketResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("transaction_ids")
    public String[] transaction_ids;
    @SerializedName("html_urls")
    public String html_urls;
    @SerializedName("shared_urls")
    public String[] shared_urls;
    @SerializedName("category")
    public String category;
    @SerializedName("type")
    public String type;
    @SerializedName("sub_type")
    public String sub_type;
    @SerializedName("transfer_expiry")
    public int transfer_expiry;
}
