/*
 * Request body that sends a policy string under a request id; both are empty by default.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SetPremiumTicketPolicyPayload{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("policy") public String policy = "";
}
