/*
 * Gson request body that mixes three strings with five primitives; primitives a caller leaves
 * unset are still written, as 0 for the ints and false for ascending, while unset strings stay
 * null.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2WalletHistoryPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("started_at")
    public int started_at;
    @SerializedName("ended_at")
    public int ended_at;
    @SerializedName("offset")
    public int offset;
    @SerializedName("ascending")
    public boolean ascending;
    @SerializedName("type")
    public String type;
    @SerializedName("wallet_address")
    public String wallet_address;
    @SerializedName("wallet_id")
    public int wallet_id;
}
