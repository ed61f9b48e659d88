/*
 * Gson-mapped request pairing a reqId with a reOOBEPin string; both are "" until set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CheckReOobePinPayload {
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("reOOBEPin")
    public String reOOBEPin = "";
}
