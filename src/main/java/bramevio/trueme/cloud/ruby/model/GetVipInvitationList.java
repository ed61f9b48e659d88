/*
 * Response with a list of invitation strings, a request id and a timestamp. A missing list leaves
 * null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetVipInvitationList
public class GetVipInvitationList
{
    @SerializedName("list")
    public String[] list;

    @SerializedName("reqId")
    public String reqId  = "";

    @SerializedName("timestamp")
    public int timestamp;
}
