/*
 * Request body carrying only the scanned QR code string. It stays null until set, and default Gson
 * then leaves the key out of the JSON.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class ScanQRCodeToRedeemTicketPayload {

	@SerializedName("qrcode")
	public String qrcode;

}
