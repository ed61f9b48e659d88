/*
 * Recharge result with an origin, a number of days, expiredTime as a long and issueTime as a
 * string.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RechargeResponse {

	@SerializedName("origin")
	public String origin;

	@SerializedName("days")
	public int days;

	@SerializedName("expiredTime")
	public long expiredTime;

	@SerializedName("issueTime")
	public String issueTime;
}
