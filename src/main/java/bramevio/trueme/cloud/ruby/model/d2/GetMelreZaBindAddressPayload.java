/*
 * Request body for bound address lookups; fields left at their defaults are still sent, with
 * strings as empty, ints as 0 and asc and detailed as false.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetMelreZaBindAddressPayload{
  /**
   * MelreZaBindAddress reuses these keys, except accountId, reqId, asc, hd_wallet_token and vid,
   * so a change to a shared key may need to be made in both places.
   */
  @SerializedName("limit") public int limit = 0;
  @SerializedName("startAt") public int startAt = 0;
  @SerializedName("accountId") public String accountId = "";
  @SerializedName("device_type") public String device_type = "";
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("asc") public boolean asc = false;
  @SerializedName("endAt") public int endAt = 0;
  @SerializedName("hd_wallet_token") public String hd_wallet_token = "";
  @SerializedName("phase2_token") public String phase2_token = "";
  @SerializedName("detailed") public boolean detailed = false;
  @SerializedName("vid") public String vid = "";
  @SerializedName("mode") public String mode = "";
  @SerializedName("account") public String account = "";
  @SerializedName("mail") public String mail = "";
  @SerializedName("status") public String status = "";
  @SerializedName("deposit_address") public String deposit_address = "";
  @SerializedName("offset") public int offset = 0;
  @SerializedName("wallet_id") public int wallet_id = 0;
  @SerializedName("id") public int id = 0;
}
