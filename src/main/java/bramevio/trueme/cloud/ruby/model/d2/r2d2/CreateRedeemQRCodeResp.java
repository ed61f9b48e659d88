/*
 * Gson reads a JSON reply into these fields; qrcode comes back as a plain string, and all four
 * fields start empty or zero for keys the reply omits.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class CreateRedeemQRCodeResp {
    @SerializedName("qrcode")
    public String qrcode;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("working_ms")
    public int working_ms;
    @SerializedName("ttl")
    public int ttl;

    public CreateRedeemQRCodeResp() {
        this.qrcode = "";
        this.reqId = "";
        this.working_ms = 0;
        this.ttl = 0;
    }
}
