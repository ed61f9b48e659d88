/*
 * Gson-mapped reply to group deletion, holding request metadata, a total count and the group_ids
 * string array.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class DeleteGroupResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("total")
    public int total;

    @SerializedName("group_ids")
    public String[] groupIds;
}
