/*
 * Reply holding a single fan_count value, zero if the key is missing.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UnSubscribeRR2Resp {

	@SerializedName("fan_count")
	public int fan_count = 0;
}
