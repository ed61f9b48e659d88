/*
 * Paging body for the subscribed RR2 list: offset, limit and asc, sent as 0 and false unless set.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedRR2ListPayload {

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("limit")
    public int limit = 0;

    @SerializedName("asc")
    public boolean asc = false;
}
