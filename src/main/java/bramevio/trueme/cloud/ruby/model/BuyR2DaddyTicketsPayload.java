/*
 * Gson-mapped purchase request with clientName preset to "r2app-android" and language to "en";
 * commodity_list_id and store_id stay 0 unless set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class BuyR2DaddyTicketsPayload {
    @SerializedName("clientName")
    public String clientName = "r2app-android";
    @SerializedName("language")
    public String language = "en";
    @SerializedName("commodity_list_id")
    public int commodity_list_id = 0;
    @SerializedName("store_id")
    public int store_id = 0;

}
