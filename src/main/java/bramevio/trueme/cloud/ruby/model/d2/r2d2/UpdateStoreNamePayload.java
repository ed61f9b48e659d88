/*
 * Gson request body for a store rename: request id, type, balance counts, the new store name and a
 * numeric id, which reads as 0 when the JSON omits it.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class UpdateStoreNamePayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("type")
    public String type;
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("store")
    public String store;
    @SerializedName("id")
    public int id;
}
