/*
 * Request body sending a request id and a list of channel strings.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetConCallChannelList
public class GetConCallChannelListPayload
{
    /**
     * Keeps the caller's array itself rather than a copy, so later changes to it show up in the
     * payload.
     */
    public GetConCallChannelListPayload(String reqId, String[] list)
    {
        this.reqID = reqId;
        this.list  = list;
    }

    @SerializedName("reqID")
    public String reqID;

    @SerializedName("list")
    public String[] list;
}
