/*
 * Request body carrying only an alias string.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UpdateRR2AliasPayload {

	@SerializedName("alias")
	public String alias = "";
}
