/*
 * Request body that sends counts as a MelreZaBalanceCounts object and every other field as a
 * string; its recipient key is receiveEmail, not the receiverEmail used by the ticket transfer
 * payloads.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class TransferR2TTokenPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("receiveEmail")
    public String receiveEmail;
    @SerializedName("d2_wallet_coin_name")
    public String d2_wallet_coin_name;
    @SerializedName("type")
    public String type;
    @SerializedName("notes_2fa")
    public String notes_2fa;
    @SerializedName("fromAddress")
    public String fromAddress;
}
