/*
 * Gson reads a JSON reply into these fields; qrcode is a nested R2MelreZaQrcode with no default,
 * so it is null if the key is absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class CreateStoreAndQRCodeResponse {
    @SerializedName("qrcode")
    public R2MelreZaQrcode qrcode;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("type")
    public String type;
    @SerializedName("timestamp")
    public int timestamp;

    public CreateStoreAndQRCodeResponse() {
        this.reqId = "";
        this.type = "r2d2";
        this.timestamp = 0;
    }
}
