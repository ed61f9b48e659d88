/*
 * RR2 account summary response: the common envelope plus alias, kyc_status, fan_count, used and
 * maximum account counts, and qrcode_expiry.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetRR2InfoResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("alias")
    public String alias = "";

    @SerializedName("kyc_status")
    public String kyc_status = "";

    @SerializedName("fan_count")
    public int fan_count = 0;

    /**
     * Both counts are plain ints from the server; nothing here checks that used_accounts stays at
     * or below max_accounts.
     */
    @SerializedName("used_accounts")
    public int used_accounts = 0;

    @SerializedName("max_accounts")
    public int max_accounts = 0;

    @SerializedName("qrcode_expiry")
    public int qrcode_expiry = 0;

}
