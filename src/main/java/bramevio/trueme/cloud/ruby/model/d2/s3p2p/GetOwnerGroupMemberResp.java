/*
 * Gson-mapped reply listing groups. Each Group carries its own record fields plus a nested Member
 * array, so one reply returns both groups and their memberships. The total field is read as sent
 * and does not depend on the array length.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetOwnerGroupMemberResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("total")
    public int total;

    @SerializedName("groups")
    public Group[] groups;


    /**
     * A non-static inner class, unlike GroupInfo in GetGroupMemberResp, whose four keys Member
     * below repeats exactly.
     */
    public class Group {

        @SerializedName("id")
        public int id;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("group_name")
        public String groupName;

        @SerializedName("class")
        public String groupClass;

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

        @SerializedName("members")
        public Member[] members;
    }

    public class Member {

        @SerializedName("id")
        public int id;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("email")
        public String email;

        @SerializedName("createdAt")
        public long createdAt;
    }

    /**
     * The additionalProp1 key is read into AdditionalProp, which has no fields, so anything under
     * that key is dropped on parsing.
     */
    public class Extra {
        @SerializedName("additionalProp1")
        public AdditionalProp additionalProp1;
    }

    public class AdditionalProp {
    }


}
