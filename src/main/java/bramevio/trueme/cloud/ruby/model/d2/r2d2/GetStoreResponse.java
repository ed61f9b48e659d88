/*
 * Response whose stores array Gson fills with R2MelreZaStore objects, one per element.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetStoreResponse {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("stores")
    public R2MelreZaStore[] stores;
}
