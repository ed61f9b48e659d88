/*
 * Gson response that echoes the updated group's numeric id and group_id along with request
 * metadata.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class UpdateGroupResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("id")
    public int id;

    @SerializedName("group_id")
    public String groupId;

    /**
     * Here members is a count, whereas UpdateGroupPayload sends members as a string array.
     */
    @SerializedName("members")
    public int members;
}
