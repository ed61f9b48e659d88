/*
 * Gson reply to a store rename, holding the request id and a QR code object.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class UpdateStoreNameResponse {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("qrcode")
    public R2MelreZaQrcode qrcode;
}
