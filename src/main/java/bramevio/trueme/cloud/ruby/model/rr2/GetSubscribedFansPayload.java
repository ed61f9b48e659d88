/*
 * Paging body for the fan list: offset, limit and asc, all sent as 0 or false unless set.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedFansPayload {

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("limit")
    public int limit = 0;

    @SerializedName("asc")
    public boolean asc = false;
}
