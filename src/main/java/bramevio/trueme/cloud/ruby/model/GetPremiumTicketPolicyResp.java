/*
 * Response carrying policy text with its timestamp and request id, each defaulting to empty or
 * zero.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetPremiumTicketPolicy
public class GetPremiumTicketPolicyResp
{
    @SerializedName("policy")
    public String policy = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("reqId")
    public String reqId = "";
}
