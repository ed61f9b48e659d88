/*
 * Request body carrying a request id, empty by default, and a feature label defaulting to "R2
 * Premium".
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SendPushToOOBEAccountPayload {
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("feature")
    public String feature = "R2 Premium";

}
