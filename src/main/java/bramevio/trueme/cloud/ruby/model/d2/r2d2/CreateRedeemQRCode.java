/*
 * Request body that Gson writes to JSON; it has the same five keys as CreateRedeemURL plus
 * timestamp and ttl, and every field starts empty or zero.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class CreateRedeemQRCode {
    @SerializedName("category")
    public String category;
    /**
     * counts here is a plain int, unlike the MelreZaBalanceCounts object that other payloads send
     * under the same key.
     */
    @SerializedName("counts")
    public int counts;
    @SerializedName("rr2_uid")
    public String rr2_uid;
    @SerializedName("sub_type")
    public String sub_type;
    @SerializedName("type")
    public String type;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("ttl")
    public int ttl;

    public CreateRedeemQRCode() {
        this.category = "";
        this.counts = 0;
        this.rr2_uid = "";
        this.sub_type = "";
        this.type = "";
        this.timestamp = 0;
        this.ttl = 0;
    }
}
