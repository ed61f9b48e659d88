/*
 * Gson entry for one backup target: account, public key and account id, each defaulting to "".
 */
package bramevio.trueme.cloud.ruby.model.enterprise;

import com.google.gson.annotations.SerializedName;

public class R2BackUpList
{
    @SerializedName("account")
    public String account = "";
    @SerializedName("public_key")
    public String public_key = "";
    @SerializedName("account_id")
    public String account_id = "";
}
