/*
 * Profile fields read from JSON under the same keys as SetUserInfoPayload.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class TwitterData {

	/**
	 * Null when the key is absent, so check it before reading the counts.
	 */
	@SerializedName("public_metrics")
	public TwitterPublicMetrics public_metrics;
	@SerializedName("name")
	public String name = "";
	@SerializedName("verified")
	public boolean verified = false;
	@SerializedName("username")
	public String username = "";

	@SerializedName("id")
	public String id = "";
	/**
	 * A plain string, so Gson does no date parsing on it.
	 */
	@SerializedName("created_at")
	public String created_at = "";
	@SerializedName("profile_image_url")
	public String profile_image_url = "";
}
