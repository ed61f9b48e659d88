/*
 * Flat Gson-mapped QR code record; because expiry is an int, a missing expiry key reads as 0, not
 * null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class PromoteQRCode {
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("email")
    public String email;
    @SerializedName("type")
    public String type;
    @SerializedName("expiry")
    public int expiry;
}
