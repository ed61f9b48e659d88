/*
 * Query body for subscribed posts: a time range, status, an sn_start and sn_end range, and limit,
 * offset and asc paging.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedPostPayload {

    @SerializedName("start_at")
    public int start_at = 0;

    @SerializedName("end_at")
    public int end_at = 0;

    @SerializedName("status")
    public String status = "";

    /**
     * Integer bounds sent alongside start_at and end_at; both are 0 unless set.
     */
    @SerializedName("sn_start")
    public int sn_start = 0;

    @SerializedName("sn_end")
    public int sn_end = 0;

    @SerializedName("limit")
    public int limit = 0;

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("asc")
    public boolean asc = false;
}
