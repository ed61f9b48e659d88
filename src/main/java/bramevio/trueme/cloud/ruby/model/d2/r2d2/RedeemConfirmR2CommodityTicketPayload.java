/*
 * Request body of two strings, a transaction_id and an action, both null unless set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class RedeemConfirmR2CommodityTicketPayload {
    @SerializedName("transaction_id")
    public String transaction_id;
    @SerializedName("action")
    public String action;
}
