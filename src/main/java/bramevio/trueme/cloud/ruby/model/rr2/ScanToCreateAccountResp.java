/*
 * Reply to creating an account from a QR scan. A Cap object holds five capability flags. Beside it
 * sit the fan's email, id and status, the rr2 email and uid, the r9 domain name, uuid and user
 * token id, and a request id, timestamp and working_ms.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class ScanToCreateAccountResp {

	/**
	 * Cap is a non-static inner class, so each instance is tied to an enclosing
	 * ScanToCreateAccountResp object.
	 */
	public class Cap {

		/**
		 * Each flag stays false when its key is missing from the JSON.
		 */
		@SerializedName("canMakeVoiceCall")
		public boolean canMakeVoiceCall = false;
		@SerializedName("canReadBulletin")
		public boolean canReadBulletin = false;
		@SerializedName("canTextMessage")
		public boolean canTextMessage = false;
		@SerializedName("canVieoMessage")
		public boolean canVieoMessage = false;
		@SerializedName("canVoiceMessage")
		public boolean canVoiceMessage = false;

	}

	/**
	 * Null when the reply carries no cap object.
	 */
	@SerializedName("cap")
	public Cap cap;

	@SerializedName("fan_email")
	public String fan_email = "";

	@SerializedName("fan_id")
	public int fan_id = 0;

	@SerializedName("fan_status")
	public String fan_status = "";

	@SerializedName("r9_domain_name")
	public String r9_domain_name = "";

	@SerializedName("r9_domain_uuid")
	public String r9_domain_uuid = "";

	@SerializedName("r9_usertoken_id")
	public String r9_usertoken_id = "";

	@SerializedName("reqId")
	public String reqId = "";

	@SerializedName("rr2EMail")
	public String rr2EMail = "";

	@SerializedName("rr2UID")
	public String rr2UID = "";

	@SerializedName("timestamp")
	public int timestamp = 0;

	/**
	 * An int, so Gson rejects a JSON number above 2147483647.
	 */
	@SerializedName("working_ms")
	public int working_ms = 0;
}
