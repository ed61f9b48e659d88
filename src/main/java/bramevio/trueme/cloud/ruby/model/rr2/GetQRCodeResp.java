/*
 * QR code list response: the common envelope plus an RR2QRCode array, null when the list key is
 * absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetQRCodeResp {
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("list")
    public RR2QRCode[] list;
}
