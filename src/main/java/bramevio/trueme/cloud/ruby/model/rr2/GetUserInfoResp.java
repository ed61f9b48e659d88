/*
 * User info response: an rr2_uid and a nested TwitterData, followed by the common envelope fields;
 * twitter is null when absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetUserInfoResp {

    @SerializedName("rr2_uid")
    public String rr2_uid = "";

    @SerializedName("twitter")
    public TwitterData twitter;

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;
}
