/*
 * Reply to a bulletin upload with two numeric ids, id and iid, plus reqId, timestamp and
 * working_ms, each zero or empty if its key is absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UploadBulletinResp {

	@SerializedName("id")
	public int id = 0;

	@SerializedName("iid")
	public int iid = 0;

	@SerializedName("reqId")
	public String reqId = "";

	@SerializedName("timestamp")
	public int timestamp = 0;

	@SerializedName("working_ms")
	public int working_ms = 0;

}
