/*
 * Request body whose one field, commodity_list_ids, stays null until set, and in that case Gson
 * writes an empty object.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class DeleteCommodityTicketsPayload {
    @SerializedName("commodity_list_ids")
    public int[] commodity_list_ids;
}
