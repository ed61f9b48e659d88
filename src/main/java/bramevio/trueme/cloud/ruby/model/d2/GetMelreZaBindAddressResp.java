/*
 * Reply that holds an array of bound address records; melreza_bind_addresses is null when absent.
 * Each MelreZaBindAddress repeats most of the request's keys and adds language,
 * http_hdwallet_token, hdwallet_address, verification_id, aid, createdAt, updatedAt and an
 * expiryAt object.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class GetMelreZaBindAddressResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("working_ms") public int working_ms = 0;
  @SerializedName("melreza_bind_addresses") public MelreZaBindAddress[] melreza_bind_addresses;
  @SerializedName("timestamp") public int timestamp = 0;

  /**
   * Pairs a time string with a valid flag that defaults to true, so an object that lacks valid
   * reads as valid.
   */
  public static class ExpiryAt{
    @SerializedName("time") public String time = "";
    @SerializedName("valid") public boolean valid = true;
  }

  /**
   * Of the request keys, reqId, accountId, asc, hd_wallet_token and vid do not appear here; read
   * verification_id and aid under those names.
   */
  public static class MelreZaBindAddress{
    @SerializedName("limit") public int limit = 0;
    @SerializedName("startAt") public int startAt = 0;
    @SerializedName("device_type") public String device_type = "";
    @SerializedName("detailed") public boolean detailed = false;
    @SerializedName("endAt") public int endAt = 0;
    @SerializedName("phase2_token") public String phase2_token = "";
    @SerializedName("verification_id") public String verification_id = "";
    @SerializedName("mode") public String mode = "";
    @SerializedName("account") public String account = "";
    @SerializedName("mail") public String mail = "";
    @SerializedName("status") public String status = "";
    @SerializedName("deposit_address") public String deposit_address = "";
    @SerializedName("offset") public int offset = 0;
    @SerializedName("wallet_id") public int wallet_id = 0;
    @SerializedName("aid") public String aid = "";
    @SerializedName("id") public int id = 0;
    @SerializedName("language") public String language="";
    @SerializedName("http_hdwallet_token") public String http_hdwallet_token = "";
    @SerializedName("hdwallet_address") public String hdwallet_address = "";
    /**
     * createdAt and updatedAt are strings here, unlike the long createdAt in MelreZaAddress.
     */
    @SerializedName("createdAt") public String createdAt = "";
    /**
     * Stays null when absent, so read expiryAt.valid only after a null check.
     */
    @SerializedName("expiryAt") public ExpiryAt expiryAt;
    @SerializedName("updatedAt") public String updatedAt = "";
  }
}
