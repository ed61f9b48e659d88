package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class CreateMelreZaAddressPayload{
  @SerializedName("reqId") public String reqId="";
  /**
   * Same key as the coin name in MelreZaAddress.
   */
  @SerializedName("d2_wallet_coin_name") public String d2_wallet_coin_name="";
}
