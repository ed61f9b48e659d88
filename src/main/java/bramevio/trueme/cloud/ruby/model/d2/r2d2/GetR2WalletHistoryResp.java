/*
 * Response carrying an array of rows that Gson builds into the nested Row class, one per JSON
 * object.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.BnsExtra;

import com.google.gson.annotations.SerializedName;

public class GetR2WalletHistoryResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("rows")
    public Row[] rows;
    public static class Row {
        @SerializedName("transaction_id")
        public String transaction_id;
        @SerializedName("sender")
        public String sender;
        @SerializedName("receiver")
        public String receiver;
        /**
         * counts is a double here, unlike the int counts in the ticket classes, so fractional
         * amounts survive parsing.
         */
        @SerializedName("counts")
        public double counts;
        @SerializedName("type")
        public String type;
        @SerializedName("status")
        public String status;
        /**
         * createdAt and updatedAt are strings, unlike the numeric createdAt in
         * GetR2BoxTransactionResp, so any date parsing falls to the caller.
         */
        @SerializedName("createdAt")
        public String createdAt;
        @SerializedName("updatedAt")
        public String updatedAt;
        @SerializedName("sqr_comment")
        public String sqr_comment;
        @SerializedName("extra")
        public BnsExtra extra;
    }
}
