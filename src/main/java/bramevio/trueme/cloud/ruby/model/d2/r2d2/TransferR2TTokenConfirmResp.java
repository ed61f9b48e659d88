/*
 * Response nesting a ReceivedCounts object, which stays null when the received_counts key is
 * absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferR2TTokenConfirmResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("transaction_id")
    public String transaction_id;
    @SerializedName("received_counts")
    public ReceivedCounts received_counts;

    /**
     * value is a string and exp an int, so the amount arrives as text and any numeric use needs
     * parsing by the caller.
     */
    public static class ReceivedCounts {
        @SerializedName("value")
        public String value;
        @SerializedName("exp")
        public int exp;
    }
}
