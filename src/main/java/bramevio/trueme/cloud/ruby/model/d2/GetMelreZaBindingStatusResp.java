/*
 * Reply that reports a binding's status and mode for an email, along with phase2_token and vid;
 * its phase2_token key also appears in InitMelreZaAddressPayload, and absent keys read as empty
 * strings or 0.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetMelreZaBindingStatusResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("email") public String email = "";
  @SerializedName("status") public String status = "";
  @SerializedName("mode") public String mode = "";
  /**
   * phase2_token and vid use the same keys as GetMelreZaBindAddressPayload.
   */
  @SerializedName("phase2_token") public String phase2_token = "";
  @SerializedName("timestamp") public int timestamp = 0;
  @SerializedName("vid") public String vid = "";

}
