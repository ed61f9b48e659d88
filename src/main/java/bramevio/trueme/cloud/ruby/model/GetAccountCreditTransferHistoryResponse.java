/*
 * Response for one page of an account's credit transfer history. The top level gives the request
 * id, row counts and offset, and rows holds one Row per transfer. Each Row carries sender and
 * receiver identity, credits, timestamps as text and an optional HistoryExtra block with store
 * details. Keys missing from the JSON keep their empty-string or zero defaults, while rows and
 * extra stay null.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetAccountCreditTransferHistory
public class GetAccountCreditTransferHistoryResponse
{
    public static class HistoryExtra
    {
        @SerializedName("store_counts")
        public int store_counts = 0;

        @SerializedName("type")
        public String type = "";

        @SerializedName("store")
        public String store = "";

        @SerializedName("uuid")
        public String uuid = "";
    }

    /**
     * Dates in a row, such as createdAt and transferExpiry, are kept as raw strings; nothing here
     * parses them.
     */
    public static class Row
    {
        @SerializedName("extra")
        public HistoryExtra extra;

        @SerializedName("qrcodeID")
        public String qrcodeID = "";

        // transfer sender info
        @SerializedName("senderID")
        public String senderID = "";

        @SerializedName("senderToken")
        public String senderToken = "";

        @SerializedName("senderEMail")
        public String senderEMail = "";

        @SerializedName("credits")
        public int credits = 0;

        @SerializedName("type")
        public String type = "";

        @SerializedName("status")
        public String status = "";

        @SerializedName("createdAt")
        public String createdAt = "";

        @SerializedName("transferExpiry")
        public String transferExpiry = "";

        @SerializedName("senderExpiredAt")
        public String senderExpiredAt = "";
        @SerializedName("senderCredits")
        public int senderCredits = 0;

        @SerializedName("repliedAt")
        public String repliedAt = "";

        @SerializedName("receiverID")
        public String receiverID = "";

        @SerializedName("receiverToken")
        public String receiverToken = "";

        @SerializedName("receiverEMail")
        public String receiverEMail = "";

        @SerializedName("receiverExpiredAt")
        public String receiverExpiredAt = "";

        @SerializedName("receiverCredits")
        public int receiverCredits = 0;
    }

    @SerializedName("reqID")
    public String reqID = "";

    /**
     * total_rows and current_rows arrive as strings, unlike the int offset, so callers must parse
     * them before doing arithmetic.
     */
    @SerializedName("total_rows")
    public String total_rows = "";

    @SerializedName("current_rows")
    public String current_rows = "";

    @SerializedName("offset")
    public int offset = 0;

    @SerializedName("rows")
    public Row[] rows;
}
