/*
 * Request body that Gson writes to JSON; every string starts empty and type starts as "r2d2",
 * while counts has no default and is left out of the JSON until set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class CreateStoreAndQRCodePayload {
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("coin_name")
    public String coin_name;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("type")
    public String type;
    @SerializedName("login_id")
    public String login_id;
    @SerializedName("store")
    public String store;
    @SerializedName("company")
    public String company;
    /**
     * storeManagers is one string field, not an array, so the JSON carries a single string under
     * this key.
     */
    @SerializedName("storeManagers")
    public String storeManagers;

    public CreateStoreAndQRCodePayload() {
        this.coin_name = "";
        this.reqId = "";
        this.type = "r2d2";
        this.login_id = "";
        this.store = "";
        this.company = "";
        this.storeManagers = "";
    }
}
