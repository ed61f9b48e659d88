/*
 * Gson-mapped object with the same keys and defaults as CreateCommodityQRCodePayload;
 * CreateCommodityQRCodeResp holds one under its qrcode key.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class D2CommodityQRCode {
    @SerializedName("type")
    public String type;
    @SerializedName("commodity_list_id")
    public int commodity_list_id;
    @SerializedName("quantities")
    public int quantities;
    @SerializedName("r2d2_store_id")
    public int r2d2_store_id;
    /**
     * expiry_epoch is an int, so it holds at most 2147483647, and a larger JSON number fails to
     * parse.
     */
    @SerializedName("expiry_epoch")
    public int expiry_epoch;

    public D2CommodityQRCode() {
        this.type = "r2_commodity_list";
        this.commodity_list_id = 0;
        this.quantities = 0;
        this.r2d2_store_id = 0;
        this.expiry_epoch = 0;
    }
}
