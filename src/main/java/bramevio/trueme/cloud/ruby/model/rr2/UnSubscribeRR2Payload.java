/*
 * Request body naming the rr2 by its rr2_uid, empty by default.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UnSubscribeRR2Payload {
	@SerializedName("rr2_uid")
	public String rr2_uid = "";
}
