/*
 * Store record that Gson builds from JSON, nesting a D2StoreExtra under extra and a
 * MelreZaBalanceCounts under counts.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class R2MelreZaStore {
    @SerializedName("id")
    public int id;
    @SerializedName("login_id")
    public String login_id;
    @SerializedName("store")
    public String store;
    @SerializedName("type")
    public String type;
    @SerializedName("uuid")
    public String uuid;
    /**
     * store_couts is bound through its SerializedName, so the Java name can change freely but the
     * key string must match the JSON exactly.
     */
    @SerializedName("store_couts")
    public int store_couts;
    @SerializedName("coin_name")
    public String coin_name;
    @SerializedName("extra")
    public D2StoreExtra extra;
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
}
