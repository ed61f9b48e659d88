/*
 * Reply with an alias string and a request id, both empty by default.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UpdateRR2AliasResp {

	@SerializedName("alias")
	public String alias = "";
	@SerializedName("reqId")
	public String reqId = "";
}
