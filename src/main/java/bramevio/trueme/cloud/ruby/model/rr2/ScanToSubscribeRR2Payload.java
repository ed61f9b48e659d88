/*
 * Request body for subscribing by QR scan. It carries the code and an rr2_uid with app type,
 * version, platform, device id, status and type, all empty strings by default.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class ScanToSubscribeRR2Payload {

	@SerializedName("app_type")
	public String app_type = "";
	@SerializedName("app_version")
	public String app_version = "";
	@SerializedName("device_id")
	public String device_id = "";
	@SerializedName("platform")
	public String platform = "";
	@SerializedName("qrcode")
	public String qrcode = "";
	@SerializedName("status")
	public String status = "";
	@SerializedName("type")
	public String type = "";
	@SerializedName("rr2_uid")
	public String rr2_uid = "";
}
