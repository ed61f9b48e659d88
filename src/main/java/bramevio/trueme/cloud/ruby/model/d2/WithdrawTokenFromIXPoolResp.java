/*
 * Gson reads a JSON reply into these fields; its keys are a subset of those in
 * WithdrawTokenByMultiSignResp, without auth_id, client_account, ikey, mfa_issuedAt and
 * participants.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class WithdrawTokenFromIXPoolResp {
    /**
     * balance is the only field without a default, so it is null when the reply omits it.
     */
    @SerializedName("balance")
    public MelreZaBalanceCounts balance;
    @SerializedName("charge_token_type")
    public String charge_token_type;
    @SerializedName("ix_transaction_id")
    public String ix_transaction_id;
    @SerializedName("pending_time")
    public int pending_time;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_ms")
    public int working_ms;

    public WithdrawTokenFromIXPoolResp() {
        this.charge_token_type = "";
        this.ix_transaction_id = "";
        this.pending_time = 0;
        this.reqId = "";
        this.timestamp = 0;
        this.working_ms = 0;
    }
}
