/*
 * Request body that Gson writes to JSON; its keys and defaults match
 * WithdrawTokenByMultiSignPayload field for field.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class WithdrawTokenFromIXPoolPayload {
    /**
     * counts, notes_2fa and topic_2fa start null, and Gson leaves null fields out of the JSON
     * unless it is set to serialize nulls.
     */
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("notes_2fa")
    public String notes_2fa;
    @SerializedName("topic_2fa")
    public String topic_2fa;
    @SerializedName("d2_wallet_coin_name")
    public String d2_wallet_coin_name;
    @SerializedName("from")
    public String from;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("to")
    public String to;

    public WithdrawTokenFromIXPoolPayload() {
        this.d2_wallet_coin_name = "";
        this.from = "";
        this.reqId = "";
        this.to = "";
    }
}
