/*
 * Response carrying a clubme_url string beside the common envelope; the URL reads as "" when the
 * key is absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetClubMeURLResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("clubme_url")
    public String clubme_url = "";
}
