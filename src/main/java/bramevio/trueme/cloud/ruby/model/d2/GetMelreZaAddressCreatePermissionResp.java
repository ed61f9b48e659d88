/*
 * Reply of flags read by Gson; each boolean defaults to false, and available_months and timestamp
 * default to 0, so a missing key reads the same as an explicit false or 0.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetMelreZaAddressCreatePermissionResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("is_RR2") public boolean is_RR2 = false;
  @SerializedName("ever_month_redeem") public boolean ever_month_redeem = false;
  @SerializedName("create_permission") public boolean create_permission = false;
  @SerializedName("available_months") public int available_months = 0;
  @SerializedName("timestamp") public int timestamp = 0;
}
