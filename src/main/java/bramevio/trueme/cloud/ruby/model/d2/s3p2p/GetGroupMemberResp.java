/*
 * Gson-mapped reply to a member query, giving request metadata, a total and one GroupInfo per row,
 * each pairing an email with its group_id and creation time.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetGroupMemberResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("total")
    public int total;

    @SerializedName("groups")
    public GroupInfo[] groups;


    /**
     * Static nested, so it is created without an enclosing response object.
     */
    public static class GroupInfo {
        @SerializedName("id")
        public int id;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("email")
        public String email;

        @SerializedName("createdAt")
        public long createdAt;
    }
}
