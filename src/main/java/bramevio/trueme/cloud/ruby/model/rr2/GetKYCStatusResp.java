/*
 * KYC status response: the common envelope plus the account's is_RR2 flag, alias, email, kyc_id,
 * kyc_status string and two int times.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetKYCStatusResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("is_RR2")
    public boolean is_RR2 = false;

    @SerializedName("alias")
    public String alias = "";

    @SerializedName("email")
    public String email = "";

    @SerializedName("kyc_id")
    public int kyc_id = 0;

    @SerializedName("kyc_status")
    public String kyc_status = "";

    /**
     * Snake-case keys here, where most types in this package use createdAt and updatedAt; the JSON
     * names must match exactly.
     */
    @SerializedName("created_at")
    public int created_at = 0;

    @SerializedName("updated_at")
    public int updated_at = 0;
}
