/*
 * Response to a QR code create call: the new RR2QRCode plus the reqId, timestamp and working_ms
 * envelope that most responses here share.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class CreateQRCodeResp {

    @SerializedName("qrcode")
    public RR2QRCode qrcode;

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;
}
