/*
 * Response giving new_expiry and timestamp as longs; each reads as 0 when its key is absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class RedeemR2PremiumTicketResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("new_expiry")
    public long new_expiry;
    @SerializedName("timestamp")
    public long timestamp;
}
