/*
 * Request body with request id, email and key name, each sent as an empty string unless set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - MyCardPairStatusPayload
public class MyCardPairStatusPayload {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("email")
    public String email = "";

    @SerializedName("keyName")
    public String keyName = "";
}
