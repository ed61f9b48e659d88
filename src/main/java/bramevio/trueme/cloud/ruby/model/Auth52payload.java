/*
 * Gson-mapped payload combining request identifiers (reqId, auth_id, transaction_id), a type
 * string, account and address fields, coin and receiver names, and nested counts, balance and
 * reject objects. String fields start as "" and ints as 0. strData and the three nested objects
 * have no initial value and stay null when their key is absent, so readers must check them before
 * use.
 */
package bramevio.trueme.cloud.ruby.model;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class Auth52payload {
    @SerializedName("timestamp")
    public int timestamp = 0;
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("type")
    public String type = "";
    /**
     * counts and balance share the MelreZaBalanceCounts type but come from separate keys.
     */
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("auth_id")
    public String auth_id = "";
    @SerializedName("ikey")
    public String ikey = "";
    @SerializedName("balance")
    public MelreZaBalanceCounts balance;
    @SerializedName("strData")
    public String strData;
    @SerializedName("fromAddress")
    public String fromAddress = "";
    @SerializedName("client_account")
    public String client_account = "";
    @SerializedName("approver_account")
    public String approver_account="";
    /**
     * Nested Auth52reject record; null when the JSON has no "reject" key.
     */
    @SerializedName("reject")
    public Auth52reject reject;
    @SerializedName("mfa_issuedAt")
    public int mfa_issuedAt = 0;
    @SerializedName("transaction_id")
    public String transaction_id = "";
    @SerializedName("coin_name")
    public String coin_name = "";
    @SerializedName("target_receiver")
    public String target_receiver = "";
}
