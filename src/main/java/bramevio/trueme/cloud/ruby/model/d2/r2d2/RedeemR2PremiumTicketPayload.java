/*
 * Request body in which tag_x3 is a boolean, so it goes out as JSON true or false, unlike the
 * string tag_x3 in the transfer payloads.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class RedeemR2PremiumTicketPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("type")
    public String type;
    @SerializedName("sub_type")
    public String sub_type;
    @SerializedName("counts")
    public int counts;
    @SerializedName("tag_x3")
    public boolean tag_x3;
}
