/*
 * Response carrying a request ID, an account, a vip_accounts array that stays null when absent,
 * and an int timestamp.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RecoverUserTokenByPinsResponse {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("account")
    public String account = "";

    @SerializedName("vip_accounts")
    public String[] vip_accounts;

    @SerializedName("timestamp")
    public int timestamp = 0;
    
}
