/*
 * Request body with email and accountid; only accountid starts empty, so email is null and Gson
 * leaves it out until it is set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxCommodityPayload {
    @SerializedName("email")
    public String email;
    @SerializedName("accountid")
    public String accountid;

    public GetR2BoxCommodityPayload() {
        this.accountid = "";
    }
}
