/*
 * Response echoing the request ID, the original and new emails, and an int timestamp; missing keys
 * leave "" or 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class ReplaceVipAccountResponse {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("origin_email")
    public String origin_email = "";

    @SerializedName("new_email")
    public String new_email = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

}
