/*
 * Pairs an avatar name with its path, both read from JSON.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class RR2Avatar {

	@SerializedName("name")
	public String name = "";

	@SerializedName("path")
	public String path = "";
}
