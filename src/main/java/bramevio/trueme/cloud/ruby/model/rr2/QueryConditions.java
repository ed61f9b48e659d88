/*
 * Groups query settings sent as JSON. A new instance asks for a limit of 2 with download_request
 * off and an empty rr2_uid, and any of these can be overwritten before sending.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class QueryConditions {

	@SerializedName("download_request")
	public boolean download_request = false;
	@SerializedName("limit")
	public int limit = 2;
	@SerializedName("rr2_uid")
	public String rr2_uid = "";
}
