/*
 * Gson-mapped reply carrying one url string, which is "" when the key is absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class BuyR2DaddyTicketsResp {
    @SerializedName("url")
    public String url = "";

}
