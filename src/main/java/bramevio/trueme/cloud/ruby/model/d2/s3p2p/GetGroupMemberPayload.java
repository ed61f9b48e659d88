/*
 * Request body for a member query, with id, group_id and email fields, a member_in_same_group
 * flag, offset/limit paging, a startAt/endAt range, orderKey sorting and countsOnly.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetGroupMemberPayload {

    @SerializedName("id")
    public int id;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("email")
    public String email;

    @SerializedName("member_in_same_group")
    public boolean memberInSameGroup;

    @SerializedName("offset")
    public int offset;

    @SerializedName("limit")
    public int limit;

    @SerializedName("startAt")
    public long startAt;

    @SerializedName("endAt")
    public long endAt;

    @SerializedName("orderKey")
    public String orderKey;

    /**
     * The JSON key is asc even though the Java name is ascending; the annotation keeps the key the
     * server expects.
     */
    @SerializedName("asc")
    public boolean ascending;

    @SerializedName("countsOnly")
    public boolean countsOnly;
}
