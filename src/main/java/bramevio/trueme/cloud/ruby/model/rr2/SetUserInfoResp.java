/*
 * Reply that wraps a TwitterData profile under the key "twitter", with a request id, timestamp and
 * working_ms.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class SetUserInfoResp {
	/**
	 * Null when the reply has no twitter object.
	 */
	@SerializedName("twitter")
	public TwitterData twitter;

	@SerializedName("reqId")
	public String reqId = "";
	@SerializedName("timestamp")
	public int timestamp = 0;
	@SerializedName("working_ms")
	public int working_ms = 0;

}
