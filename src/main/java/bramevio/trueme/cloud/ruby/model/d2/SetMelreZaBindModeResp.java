/*
 * Gson maps a JSON reply into these fields by their @SerializedName keys; a key absent from the
 * reply leaves the empty string or zero set in the constructor.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class SetMelreZaBindModeResp {
    @SerializedName("email")
    public String email;
    /**
     * expiry is an int, so a JSON number above 2147483647 cannot be read into it.
     */
    @SerializedName("expiry")
    public int expiry;
    @SerializedName("mode")
    public String mode;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("vid")
    public String vid;
    @SerializedName("working_ms")
    public int working_ms;

    public SetMelreZaBindModeResp() {
        this.email = "";
        this.expiry = 0;
        this.mode = "";
        this.reqId = "";
        this.timestamp = 0;
        this.vid = "";
        this.working_ms = 0;
    }
}
