/*
 * Holds a QR code and its PIN with app type, version, platform, device id, status and type. Its
 * keys match those of ScanToCreateAccountPayload one for one.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class SubscribeRR2Qrcode {

	@SerializedName("app_type")
	public String app_type = "";

	@SerializedName("app_version")
	public String app_version = "";
	@SerializedName("device_id")
	public String device_id = "";

	@SerializedName("pin_code")
	public String pin_code = "";

	@SerializedName("platform")
	public String platform = "";
	@SerializedName("qrcode")
	public String qrcode = "";

	@SerializedName("status")
	public String status = "";
	@SerializedName("type")
	public String type = "";
}
