/*
 * Request body holding just the QR code string, empty unless set.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class SelfRedeemTicketPayload {

	@SerializedName("qrcode")
	public String qrcode = "";
}
