/*
 * Gson fills these fields from a JSON reply by their @SerializedName keys; the constructor sets
 * every string to empty and every int to zero, so missing keys leave nulls only in balance and
 * participants.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class WithdrawTokenByMultiSignResp {
    @SerializedName("auth_id")
    public String auth_id;
    @SerializedName("balance")
    public MelreZaBalanceCounts balance;
    @SerializedName("charge_token_type")
    public String charge_token_type;
    @SerializedName("client_account")
    public String client_account;
    @SerializedName("ikey")
    public String ikey;
    @SerializedName("ix_transaction_id")
    public String ix_transaction_id;
    /**
     * mfa_issuedAt, pending_time and timestamp are ints, so each holds at most 2147483647, and a
     * larger JSON number fails to parse instead of wrapping around.
     */
    @SerializedName("mfa_issuedAt")
    public int mfa_issuedAt;
    @SerializedName("participants")
    public String[] participants;
    @SerializedName("pending_time")
    public int pending_time;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_ms")
    public int working_ms;

    public WithdrawTokenByMultiSignResp() {
        this.auth_id = "";
        this.charge_token_type = "";
        this.client_account = "";
        this.ikey = "";
        this.ix_transaction_id = "";
        this.mfa_issuedAt = 0;
        this.pending_time = 0;
        this.reqId = "";
        this.timestamp = 0;
        this.working_ms = 0;
    }
}
