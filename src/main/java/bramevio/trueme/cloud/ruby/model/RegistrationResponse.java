/*
 * Registration response with a SIP account, a verification ID and a challenge string.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponse {

	@SerializedName("sipAccount")
	public String sipAccount;

	@SerializedName("verificationId")
	public String verificationId;

	@SerializedName("challenge")
	public String challenge;

}
