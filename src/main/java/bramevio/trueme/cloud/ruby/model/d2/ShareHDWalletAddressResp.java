/*
 * Gson reads a JSON reply into these fields; accounts is not set in the constructor, so it is null
 * rather than an empty array when the reply has no accounts key.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class ShareHDWalletAddressResp {
    @SerializedName("accounts")
    public String[] accounts;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_ms")
    public int working_ms;

    public ShareHDWalletAddressResp() {
        this.reqId = "";
        this.timestamp = 0;
        this.working_ms = 0;
    }
}
