/*
 * Gson reads a JSON reply here; qrcode is a nested D2CommodityQRCode with no default, so it stays
 * null when the key is missing.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class CreateCommodityQRCodeResp {
    @SerializedName("qrcode")
    public D2CommodityQRCode qrcode;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    /**
     * The timing key is working_time_ms here, not the working_ms used by several other replies.
     */
    @SerializedName("working_time_ms")
    public int working_time_ms;

    public CreateCommodityQRCodeResp() {
        this.reqId = "";
        this.timestamp = 0;
        this.working_time_ms = 0;
    }
}
