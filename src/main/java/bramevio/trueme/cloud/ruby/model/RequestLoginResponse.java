/*
 * Login request response with a challenge string and an ID.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RequestLoginResponse {

	@SerializedName("challenge")
	public String challenge;

	@SerializedName("id")
	public String id;
	
}
