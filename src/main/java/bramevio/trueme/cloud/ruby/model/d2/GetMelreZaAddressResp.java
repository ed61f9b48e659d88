package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetMelreZaAddressResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("email") public String email = "";
  /**
   * Null, not empty, when absent; contrast the single address in CreateMelreZaAddressResp.
   */
  @SerializedName("addresses") public MelreZaAddress[] addresses;
  @SerializedName("bind_mode") public String bind_mode = "";
  @SerializedName("timestamp") public int timestamp = 0;

}
