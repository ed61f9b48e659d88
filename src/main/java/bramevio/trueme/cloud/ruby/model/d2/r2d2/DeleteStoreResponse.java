/*
 * Gson reads a reply with timestamp and reqId into this class; reqId starts empty and timestamp
 * starts at zero.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class DeleteStoreResponse {
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("reqId")
    public String reqId;

    public DeleteStoreResponse() {
        this.reqId = "";
    }
}
