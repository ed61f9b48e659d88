/*
 * Describes one QR code record as Gson reads it from JSON. It holds the code and its PIN, the
 * sender's email and uid, and the status and type. It also holds creation, update and expiry
 * times, a reward day count, and counters for the accounts allowed and the accounts already used.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class RR2QRCode {

	@SerializedName("code")
	public String code = "";

	/**
	 * Times are plain ints, so Gson rejects a JSON number above 2147483647 instead of wrapping it.
	 */
	@SerializedName("createdAt")
	public int createdAt = 0;
	@SerializedName("expiry")
	public int expiry = 0;

	@SerializedName("id")
	public int id = 0;

	/**
	 * Nothing in this class checks used_accounts against this maximum.
	 */
	@SerializedName("max_accounts")
	public int max_accounts = 0;

	@SerializedName("pin_code")
	public String pin_code = "";

	@SerializedName("reward_days")
	public int reward_days = 0;

	@SerializedName("sender_email")
	public String sender_email = "";

	@SerializedName("sender_uid")
	public String sender_uid = "";

	@SerializedName("status")
	public String status = "";

	@SerializedName("type")
	public String type = "";

	@SerializedName("updatedAt")
	public int updatedAt = 0;

	@SerializedName("used_accounts")
	public int used_accounts = 0;
}
