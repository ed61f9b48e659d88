/*
 * Reply after setting an avatar, giving an icon_file name with a request id, timestamp and
 * working_ms.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class SetAvatarResp {

	@SerializedName("icon_file")
	public String icon_file = "";
	@SerializedName("reqId")
	public String reqId = "";
	@SerializedName("timestamp")
	public int timestamp = 0;
	@SerializedName("working_ms")
	public int working_ms = 0;
}
