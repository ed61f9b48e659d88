/*
 * Reply for a scratch card transfer; result stays null when absent, and otherwise its counts,
 * type, category and sub_type default to 0 or empty.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class TransferScratchCardToR2PremiumTicketResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("result") public Result result;
  @SerializedName("timestamp") public int timestamp = 0;

  public static class Result{
    @SerializedName("type") public String type = "";
    @SerializedName("counts") public int counts = 0;
    @SerializedName("category") public String category = "";
    @SerializedName("sub_type") public String sub_type = "";
  }
}
