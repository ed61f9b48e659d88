/*
 * Reply to redeeming a ticket without a scan. It holds a nested RedeemedTickets object with the
 * ticket details, an r2box transaction id, the owner's remaining count, the total redeemed count,
 * a request id and a timestamp.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class SelfRedeemTicketResp {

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
		 * The JSON key contains a space, so only this explicit name lets Gson match it.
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
	 * Null when the JSON has no redeemed_tickets object.
	 */
	@SerializedName("redeemed_tickets")
	public RedeemedTickets redeemed_tickets;

	/**
	 * Has no initializer, so it stays null when the key is absent.
	 */
	@SerializedName("reqId")
	public String reqId;

	@SerializedName("r2box_transaction_id")
	public int r2box_transaction_id = 0;

	@SerializedName("left_counts_of_owner")
	public int left_counts_of_owner = 0;

	@SerializedName("timestamp")
	public int timestamp = 0;

	@SerializedName("total_redeemed_count")
	public int total_redeemed_count = 0;

}
