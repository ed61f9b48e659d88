/*
 * Create-QR-code request body; both strings start as "" so Gson always emits them.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class CreateQrcodePayload {
    @SerializedName("pin_code")
    public String pin_code = "";

    @SerializedName("type")
    public String type = "";
}
