/*
 * Single-avatar response: the common reqId, timestamp and working_ms envelope wrapping one
 * RR2Avatar, null if the key is absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetAvatarResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("avatar")
    public RR2Avatar avatar;
}
