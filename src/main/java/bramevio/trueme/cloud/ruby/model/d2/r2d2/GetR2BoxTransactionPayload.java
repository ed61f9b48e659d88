/*
 * Request body in which every field but reqId is a primitive, so fields a caller leaves unset
 * still go out in the JSON as 0 or false; only reqId can be null.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxTransactionPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("appView")
    public boolean appView;
    @SerializedName("startAt")
    public int startAt;
    @SerializedName("endAt")
    public int endAt;
    @SerializedName("limit")
    public int limit;
    @SerializedName("offset")
    public int offset;
    @SerializedName("r9admin")
    public boolean r9admin;
}
