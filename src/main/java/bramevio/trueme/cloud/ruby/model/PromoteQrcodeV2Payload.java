/*
 * Request body for the version-two promote call, giving a type, reward days, max accounts and
 * quota.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - PromoteQrcode (V2)
public class PromoteQrcodeV2Payload
{
    @SerializedName("reqId")
    public String reqId = "";

    /**
     * Defaults to invitation-1, so that type is sent unless changed.
     */
    @SerializedName("type")
    public String type = "invitation-1";

    @SerializedName("reward_days")
    public int reward_days = 0;

    @SerializedName("max_accounts")
    public int max_accounts = 0;

    @SerializedName("quota")
    public int quota = 0;
}
