/*
 * Request body with a nested Logistic_info, which Gson writes as an object under the logistic_info
 * key.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class RedeemR2CommodityTicketPayload {
    @SerializedName("commodity_list_id")
    public int commodity_list_id;
    @SerializedName("counts")
    public int counts;
    @SerializedName("logistic_info")
    public Logistic_info logistic_info;
    public static class Logistic_info {
        /**
         * deliver_address and phone_numbers are string arrays, so several entries of each can be
         * sent, while receiver_name is a single string.
         */
        @SerializedName("deliver_address")
        public String[] deliver_address;
        @SerializedName("phone_numbers")
        public String[] phone_numbers;
        @SerializedName("receiver_name")
        public String receiver_name;
    }
}
