/*
 * Request body of three strings; Gson leaves any that the JSON lacks null, and any a caller never
 * sets stays null.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetStorePayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("store")
    public String store;
    @SerializedName("uuid")
    public String uuid;
}
