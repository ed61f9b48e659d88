/*
 * One recharge history entry: a type, a number of days, and expiry and time as longs.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RechargeHistory {

	@SerializedName("type")
	public String type;

	@SerializedName("days")
	public int days;

	@SerializedName("expiry")
	public long expiry;

	@SerializedName("time")
	public long time;
	
}
