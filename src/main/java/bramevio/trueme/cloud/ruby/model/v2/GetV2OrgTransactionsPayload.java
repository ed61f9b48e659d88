/*
 * Request body bounding the query by int start_at and end_at. list_detail is sent as false unless
 * set.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetV2OrgTransactionsPayload {
    @SerializedName("start_at")
    public int start_at;

    @SerializedName("end_at")
    public int end_at;

    @SerializedName("list_detail")
    public boolean list_detail = false;
}
