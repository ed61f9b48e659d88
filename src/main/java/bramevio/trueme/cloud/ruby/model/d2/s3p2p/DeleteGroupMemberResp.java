/*
 * Gson-mapped reply to a member deletion: request metadata, a deleted_counts number and one
 * DeletedGroup per entry in deleted_groups, each with name, class, creator, disable flag and
 * timestamps.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class DeleteGroupMemberResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    /**
     * Read as its own value from the reply, not worked out from the length of deletedGroups.
     */
    @SerializedName("deleted_counts")
    public int deletedCounts;

    @SerializedName("deleted_groups")
    public DeletedGroup[] deletedGroups;

    public class DeletedGroup {

        @SerializedName("id")
        public int id;

        @SerializedName("group_name")
        public String groupName;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("class")
        public String classType;

        @SerializedName("extra")
        public Extra extra;

        @SerializedName("creator")
        public String creator;

        @SerializedName("disable")
        public boolean disable;

        @SerializedName("updatedAt")
        public long updatedAt;

        @SerializedName("createdAt")
        public long createdAt;
    }

    /**
     * Has no fields, so any keys inside the extra object are dropped on parsing.
     */
    public class Extra {
    }


}
