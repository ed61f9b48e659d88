/*
 * Holds a single secret string read from the "secret" key.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RecoverySecret {

	@SerializedName("secret")
	public String secret;
	
}
