/*
 * Response pairing a request ID with a userAgree string and an int timestamp; missing keys leave
 * "" and 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class R9SupporterCreditTransferResponse {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("userAgree")
    public String userAgree = "";

    @SerializedName("timestamp")
    public int timestamp = 0;
    
}
