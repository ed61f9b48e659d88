/*
 * Reply with mode and status strings plus reqId, working_ms and timestamp; absent strings read as
 * empty and absent ints as 0.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetMelreZaBindingModeResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("mode") public String mode = "";
  @SerializedName("status") public String status = "";
  @SerializedName("timestamp") public int timestamp = 0;
}
