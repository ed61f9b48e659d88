package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class CreateMelreZaAddressResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("email") public String email = "";
  /**
   * A single MelreZaAddress despite the plural key; GetMelreZaAddressResp uses an array.
   */
  @SerializedName("addresses") public MelreZaAddress addresses;
  @SerializedName("mode") public String mode = "";
  @SerializedName("timestamp") public int timestamp = 0;
}
