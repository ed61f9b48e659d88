/*
 * Response with a numeric pin, pin_expiry, nextPinTime, timestamp and request id. Only pin and
 * reqId have explicit defaults.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - InvitationRecoveryPin
public class InvitationRecoveryPinResponse {

    @SerializedName("pin")
    public int pin = 0;

    @SerializedName("pin_expiry")
    public int pin_expiry;

    @SerializedName("nextPinTime")
    public int nextPinTime;

    @SerializedName("timestamp")
    public int timestamp;

    @SerializedName("reqId")
    public String reqId = "";
}
