/*
 * Response to the QR code promote call: its type, the r9usertoken uuid and email, the inviter
 * email, reward days, used counts against max_accounts, and a timestamp. Missing keys leave empty
 * strings or 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - PromoteQrcode
public class PromoteQrcodeResponse
{
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("type")
    public String type = "";

    @SerializedName("r9usertoken_uuid")
    public String r9usertoken_uuid = "";

    @SerializedName("r9usertoken_email")
    public String r9usertoken_email = "";

    @SerializedName("inviter_email")
    public String inviter_email = "";

    @SerializedName("reward_days")
    public int reward_days = 0;

    @SerializedName("used_counts")
    public int used_counts = 0;

    @SerializedName("max_accounts")
    public int max_accounts = 0;

    @SerializedName("timestamp")
    public int timestamp = 0;
}
