/*
 * Reply after an avatar upload, giving a file_name plus reqId, timestamp and working_ms.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class UploadAvatarResp {

	@SerializedName("file_name")
	public String file_name = "";
	@SerializedName("reqId")
	public String reqId = "";
	@SerializedName("timestamp")
	public int timestamp = 0;
	@SerializedName("working_ms")
	public int working_ms = 0;
}
