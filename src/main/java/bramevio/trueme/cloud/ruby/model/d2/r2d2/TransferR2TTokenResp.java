/*
 * Response returning transaction_id and auth_id strings and a balance that Gson binds to
 * MelreZaBalanceCounts, the same type the request sends as counts.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class TransferR2TTokenResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("transaction_id")
    public String transaction_id;
    @SerializedName("auth_id")
    public String auth_id;
    @SerializedName("balance")
    public MelreZaBalanceCounts balance;
}
