/*
 * Reply to redeeming a ticket by QR scan. It holds a nested RedeemedTickets object with the
 * ticket's category, type, owner, count, validity and ttl, plus the owner's remaining count, the
 * total redeemed count, a request id and a timestamp.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class ScanQRCodeToRedeemTicketResp {

	public static class RedeemedTickets {

		@SerializedName("category")
		public String category = "";
		@SerializedName("counts")
		public int counts = 0;
		@SerializedName("owner")
		public String owner = "";
		@SerializedName("sub_type")
		public String sub_type = "";
		/**
		 * The JSON key contains a space, so only this explicit name lets Gson match it to the
		 * field.
		 */
		@SerializedName("Valid Date")
		public String validDate = "";
		@SerializedName("timestamp")
		public int timestamp = 0;
		@SerializedName("ttl")
		public int ttl = 0;
		@SerializedName("type")
		public String type = "";

	}

	/**
	 * Stays null when the reply has no redeemed_tickets key, so check it before reading its
	 * fields.
	 */
	@SerializedName("redeemed_tickets")
	public RedeemedTickets redeemed_tickets;

	@SerializedName("reqId")
	public String reqId;
	@SerializedName("left_counts_of_owner")
	public int left_counts_of_owner = 0;
	@SerializedName("timestamp")
	public int timestamp = 0;

	@SerializedName("total_redeemed_count")
	public int total_redeemed_count = 0;

}
