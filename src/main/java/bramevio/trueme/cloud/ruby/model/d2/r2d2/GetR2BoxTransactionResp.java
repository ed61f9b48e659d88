/*
 * Response holding a total and an array of records, each with its own array of items; Gson builds
 * the nested static classes from the matching JSON keys.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.BnsExtra;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxTransactionResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("total")
    public int total;
    @SerializedName("timestamp")
    public int timestamp;
    /**
     * List here is the nested class below, not java.util.List, because the nested name shadows it
     * inside this file.
     */
    @SerializedName("list")
    public List[] list;
    public static class List {
        /**
         * createdAt and updatedAt are longs, unlike the int timestamp above, so values beyond the
         * int range fit here.
         */
        @SerializedName("createdAt")
        public long createdAt;
        @SerializedName("updatedAt")
        public long updatedAt;
        @SerializedName("items")
        public Item[] items;
        @SerializedName("receiver_email")
        public String receiver_email;
        @SerializedName("sender_email")
        public String sender_email;
        @SerializedName("status")
        public String status;
        @SerializedName("transaction_id")
        public String transaction_id;
        @SerializedName("transaction_type")
        public String transaction_type;
        @SerializedName("type")
        public String type;
        /**
         * extra uses the BnsExtra type that GetR2WalletHistoryResp rows and R2BoxAuth52List also
         * use.
         */
        @SerializedName("extra")
        public BnsExtra extra;
        public static class Item {
            @SerializedName("counts")
            public int counts;
            @SerializedName("category")
            public String category;
            @SerializedName("type")
            public String type;
            @SerializedName("sub_type")
            public String sub_type;
        }
    }
}
