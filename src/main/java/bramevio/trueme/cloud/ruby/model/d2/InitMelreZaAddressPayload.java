/*
 * Request body with reqId, verification_id and phase2_token, each sent as an empty string when
 * left unset.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class InitMelreZaAddressPayload{
  @SerializedName("reqId") public String reqId="";
  @SerializedName("verification_id") public String verification_id="";
  @SerializedName("phase2_token") public String phase2_token="";
}
