/*
 * Response pairing a reqId with a balance object that Gson binds to the MelreZaBalanceCounts type.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class GetR2WalletBalanceResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("balance")
    public MelreZaBalanceCounts balance;
}
