/*
 * Response nesting a Qrcode object with signature and transfer strings; qrcode stays null if its
 * key is absent, so check it before reading.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferPremiumTicketQrcodeResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("qrcode")
    public Qrcode qrcode;
    public static class Qrcode {
        @SerializedName("signature")
        public String signature;
        @SerializedName("transfer")
        public String transfer;
    }
}
