/*
 * Holds an action string and an updatedAt number, both read from JSON by Gson.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class MyLike {

	@SerializedName("action")
	public String action = "";

	@SerializedName("updatedAt")
	public int updatedAt = 0;
}
