/*
 * Response whose list stays a raw Gson JsonObject, so callers read its keys themselves, while
 * email_list binds to a string array.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.JsonObject;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxContentResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("list")
    public JsonObject list;
    @SerializedName("email_list")
    public String[] email_list;
}
