/*
 * Gson maps one item to and from JSON keys; only commodity_list_id, quantity and key_server_only
 * get defaults, so the strings, price and pictures_url stay null until set or read.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class D2BoxCommodityPayItemInfo {
    @SerializedName("category")
    public String category;
    @SerializedName("pictures_url")
    public PicturesUrl pictures_url;
    @SerializedName("price")
    public MelreZaBalanceCounts price;
    @SerializedName("request_type")
    public String request_type;
    @SerializedName("sub_type")
    public String sub_type;
    @SerializedName("type")
    public String type;
    @SerializedName("commodity_list_id")
    public int commodity_list_id;
    @SerializedName("quantity")
    public int quantity;
    /**
     * key_server_only starts true, so a JSON object without this key leaves it true.
     */
    @SerializedName("key_server_only")
    public boolean key_server_only;
    @SerializedName("order_no")
    public String order_no;

    /**
     * Static nested class with no constructor; its three strings stay null unless the JSON
     * supplies them.
     */
    public static class PicturesUrl {
        @SerializedName("large")
        public String large;
        @SerializedName("medium")
        public String medium;
        @SerializedName("small")
        public String small;
    }

    public D2BoxCommodityPayItemInfo() {
        this.commodity_list_id = 0;
        this.quantity = 0;
        this.key_server_only = true;
    }
}
