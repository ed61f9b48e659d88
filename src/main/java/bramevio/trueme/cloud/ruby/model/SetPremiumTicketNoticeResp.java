/*
 * Reply that mirrors the notice payload's confirm and reqId and adds an int timestamp, which reads
 * 0 when absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SetPremiumTicketNoticeResp{
  @SerializedName("confirm") public boolean confirm = false;
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("timestamp") public int timestamp = 0;
}
