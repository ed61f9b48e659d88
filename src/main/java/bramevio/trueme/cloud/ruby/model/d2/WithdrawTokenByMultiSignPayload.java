/*
 * Request body that Gson writes to JSON, with the same keys and defaults as
 * WithdrawTokenFromIXPoolPayload.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class WithdrawTokenByMultiSignPayload {
    /**
     * counts, notes_2fa and topic_2fa have no default and stay null until set, and by default Gson
     * then omits those keys from the JSON.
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

    public WithdrawTokenByMultiSignPayload() {
        this.d2_wallet_coin_name = "";
        this.from = "";
        this.reqId = "";
        this.to = "";
    }
}
