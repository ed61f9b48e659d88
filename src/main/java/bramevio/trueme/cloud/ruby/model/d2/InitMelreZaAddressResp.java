/*
 * Gson reads a JSON reply into these public fields by the keys in @SerializedName, and the
 * constructor's values stay for any key the JSON leaves out.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class InitMelreZaAddressResp {
    /**
     * addresses has no default, so it stays null when the reply has no addresses key.
     */
    @SerializedName("addresses")
    public MelreZaAddress addresses;
    @SerializedName("email")
    public String email;
    @SerializedName("http_hdwallet_token")
    public String http_hdwallet_token;
    @SerializedName("mode")
    public String mode;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_ms")
    public int working_ms;

    public InitMelreZaAddressResp() {
        this.email = "";
        this.http_hdwallet_token = "";
        this.mode = "";
        this.reqId = "";
        this.timestamp = 0;
        this.working_ms = 0;
    }
}
