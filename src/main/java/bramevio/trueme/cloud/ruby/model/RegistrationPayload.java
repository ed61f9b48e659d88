/*
 * Registration request body built by one of two constructors. The first wraps the card key ID, PIN
 * and secret in CardKeyData, and the second wraps a soft key in SoftKeyData; each leaves the other
 * key object null. Both copy the shared fields the same way. They attach userToken, and options
 * with loadExpiryFromDB set to true, only when userToken is non-empty.
 */
package bramevio.trueme.cloud.ruby.model;

import android.text.TextUtils;

public class RegistrationPayload {

	public String token, key, traceId, device_id, platform, app_version, app_type, password, userToken;
	public SoftKeyData softKeyData;
	public CardKeyData cardKeyData;
	public RegistrationOptions options;

	public RegistrationPayload(String token, String key, String userToken, String cardKeyId, String cardKeyPin, String cardKeySecret, String traceId, String device_id, String platform, String app_version, String app_type, String password) {
		this.token = token;
		this.key = key;
		this.softKeyData = null;
		this.cardKeyData = new CardKeyData(cardKeyId, cardKeyPin, cardKeySecret);
		this.traceId = traceId;
		this.device_id = device_id;
		this.platform = platform;
		this.app_version = app_version;
		this.app_type = app_type;
		this.password = password;

		// With a null or empty userToken, both userToken and options stay null rather than being
		// set to empty values.
		if (!TextUtils.isEmpty(userToken)) {
			this.userToken = userToken;
			this.options = new RegistrationOptions(true);
		}
	}
	public RegistrationPayload(String token, String key, String userToken, String softKey, String traceId, String device_id, String platform, String app_version, String app_type, String password) {
		this.token = token;
		this.key = key;
		this.softKeyData = new SoftKeyData(softKey);
		this.cardKeyData = null;
		this.traceId = traceId;
		this.device_id = device_id;
		this.platform = platform;
		this.app_version = app_version;
		this.app_type = app_type;
		this.password = password;

		if (!TextUtils.isEmpty(userToken)) {
			this.userToken = userToken;
			this.options = new RegistrationOptions(true);
		}

	}

}
