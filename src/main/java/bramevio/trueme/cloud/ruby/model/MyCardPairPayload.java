/*
 * Request body with a request id and email, both empty until set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - MyCardPair
public class MyCardPairPayload {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("email")
    public String email = "";
}
