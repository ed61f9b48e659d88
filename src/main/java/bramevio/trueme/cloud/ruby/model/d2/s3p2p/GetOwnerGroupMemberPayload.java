/*
 * Request body with the same keys as GetGroupMemberPayload minus member_in_same_group: id,
 * group_id, email, offset/limit paging, startAt/endAt, orderKey/asc sorting and countsOnly.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetOwnerGroupMemberPayload {

    @SerializedName("id")
    public int id;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("email")
    public String email;

    @SerializedName("offset")
    public int offset;

    /**
     * As primitives, offset and limit are always sent, so leaving them unset sends 0 for both.
     */
    @SerializedName("limit")
    public int limit;

    @SerializedName("startAt")
    public long startAt;

    @SerializedName("endAt")
    public long endAt;

    @SerializedName("orderKey")
    public String orderKey;

    @SerializedName("asc")
    public boolean asc;

    @SerializedName("countsOnly")
    public boolean countsOnly;

}
