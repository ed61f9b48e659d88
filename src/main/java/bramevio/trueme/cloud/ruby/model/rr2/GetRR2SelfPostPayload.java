/*
 * Query body for one's own posts: filter fields for uid, id, iid, subject and status, two pairs of
 * int bounds, and limit, offset and asc paging.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetRR2SelfPostPayload {

    @SerializedName("rr2_uid")
    public String rr2_uid = "";

    @SerializedName("id")
    public int id = 0;

    @SerializedName("iid")
    public int iid = 0;

    @SerializedName("subject")
    public String subject = "";

    @SerializedName("status")
    public String status = "";

    @SerializedName("start_at")
    public int start_at = 0;

    @SerializedName("end_at")
    public int end_at = 0;

    /**
     * A second pair of bounds beside start_at and end_at; like them, both are sent as 0 unless
     * set.
     */
    @SerializedName("expiry_startat")
    public int expiry_startat = 0;

    @SerializedName("expiry_endat")
    public int expiry_endat = 0;

    @SerializedName("limit")
    public int limit = 0;

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("asc")
    public boolean asc = false;
}
