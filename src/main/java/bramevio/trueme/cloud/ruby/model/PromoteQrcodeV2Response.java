/*
 * Version-two response returning request id, type, uuid, email, an int expiry, reward days, max
 * accounts and timestamp. Unlike version one, it has no used_counts or inviter_email fields.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - PromoteQrcode (V2)
public class PromoteQrcodeV2Response
{
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("type")
    public String type = "";

    @SerializedName("uuid")
    public String uuid = "";

    @SerializedName("email")
    public String email = "";

    @SerializedName("expiry")
    public int expiry = 0;

    @SerializedName("reward_days")
    public int reward_days = 0;

    @SerializedName("max_accounts")
    public int max_accounts = 0;

    @SerializedName("timestamp")
    public int timestamp = 0;
}
