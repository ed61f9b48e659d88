/*
 * Request body holding a group_id, the emails to act on, a delete_group flag and a startAt/endAt
 * pair; as primitives, unset flags and times are still sent, as false or 0.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class DeleteGroupMemberPayload {

    @SerializedName("delete_group")
    public boolean deleteGroup;

    @SerializedName("emails")
    public String[] emails;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("endAt")
    public long endAt;

    @SerializedName("startAt")
    public long startAt;
}
