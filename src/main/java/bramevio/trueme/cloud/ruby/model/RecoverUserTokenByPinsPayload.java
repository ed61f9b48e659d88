/*
 * Request payload holding a request ID and an array of keypair strings that stays null unless set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RecoverUserTokenByPinsPayload {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("keypair")
    public String[] keypair;
    
}
