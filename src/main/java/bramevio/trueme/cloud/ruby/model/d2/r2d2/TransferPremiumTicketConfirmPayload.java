/*
 * Request body pairing a transaction_id with a confirmation string; detailed is a primitive, so it
 * is always written, as false unless set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferPremiumTicketConfirmPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("transaction_id")
    public String transaction_id;
    @SerializedName("confirmation")
    public String confirmation;
    @SerializedName("detailed")
    public boolean detailed;
}
