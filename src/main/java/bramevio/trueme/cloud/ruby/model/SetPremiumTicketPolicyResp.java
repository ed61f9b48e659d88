/*
 * Reply that repeats the policy payload's two keys and adds an int timestamp, which is 0 when the
 * key is missing.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SetPremiumTicketPolicyResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("policy") public String policy = "";
  @SerializedName("timestamp") public int timestamp = 0;
}
