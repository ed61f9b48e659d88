/*
 * Reply that lists MelreZaShareAccount entries; accounts stays null, not empty, when absent, so
 * check it before iterating.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetAccountsFromShareHDWalletAddressResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("accounts") public MelreZaShareAccount[] accounts;
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("timestamp") public int timestamp = 0;
}
