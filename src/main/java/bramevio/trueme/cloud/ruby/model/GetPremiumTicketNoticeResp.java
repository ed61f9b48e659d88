/*
 * Response with v1 expiry, upgrade and current ticket counts, a confirm flag, a timestamp and a
 * request id. Keys left out of the JSON read as 0, false or empty.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetPremiumTicketNotice
public class GetPremiumTicketNoticeResp
{
    @SerializedName("v1_expiry")
    public int v1_expiry = 0;

    @SerializedName("upgrade_tickets")
    public int upgrade_tickets = 0;

    @SerializedName("current_tickets")
    public int current_tickets = 0;

    @SerializedName("confirm")
    public boolean confirm = false;

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("reqId")
    public String reqId = "";
}
