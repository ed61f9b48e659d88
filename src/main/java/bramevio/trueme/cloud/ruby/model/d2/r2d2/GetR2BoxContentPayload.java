/*
 * Request body serialized by Gson with keys as written; need_detail is a primitive, so it is
 * always sent, as false when never set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxContentPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("need_detail")
    public boolean need_detail;
    @SerializedName("type")
    public String type;
    @SerializedName("rr2_uid")
    public String rr2_uid;
}
