/*
 * Request body that Gson turns into JSON under the keys in @SerializedName; every field starts
 * filled, so each key is written even if the caller never sets it.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class SetMelreZaBindModePayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("device_type")
    public String device_type;
    @SerializedName("language")
    public String language;
    @SerializedName("mail")
    public String mail;
    @SerializedName("mode")
    public String mode;
    @SerializedName("override")
    public boolean override;

    public SetMelreZaBindModePayload() {
        this.reqId = "";
        this.device_type = "";
        this.language = "";
        this.mail = "";
        this.mode = "";
        // override starts false, so the JSON carries false unless a caller sets it.
        this.override = false;
    }
}
