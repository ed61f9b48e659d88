/*
 * Request body naming a sender_email and a transaction_id; detailed is a primitive boolean, so it
 * is always written, as false unless set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferR2TTokenReturnPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("sender_email")
    public String sender_email;
    @SerializedName("transaction_id")
    public String transaction_id;
    @SerializedName("detailed")
    public boolean detailed;
}
