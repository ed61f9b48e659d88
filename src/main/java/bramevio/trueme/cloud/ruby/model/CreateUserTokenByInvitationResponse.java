/*
 * Gson-mapped reply with reqId and account strings, a vip_accounts array that is null when absent,
 * and an int timestamp defaulting to 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CreateUserTokenByInvitationResponse {
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("account")
    public String account = "";
    @SerializedName("vip_accounts")
    public String[] vip_accounts;
    @SerializedName("timestamp")
    public int timestamp = 0;
}
