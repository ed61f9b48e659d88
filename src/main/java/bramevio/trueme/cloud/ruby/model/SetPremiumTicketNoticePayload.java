/*
 * Request body with a confirm flag, false unless set, and a request id.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SetPremiumTicketNoticePayload{
  @SerializedName("confirm") public boolean confirm = false;
  @SerializedName("reqId") public String reqId = "";
}
