/*
 * Gson response for a push; absent reqId and account stay empty, and an absent vip_accounts stays
 * null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SendPushToOOBEAccountResponse{
    @SerializedName("vip_accounts") public String[] vip_accounts;
    @SerializedName("reqId") public String reqId = "";
    @SerializedName("account") public String account = "";
}
