/*
 * Response with a valid flag, timestamp and request id. A reply missing valid reads as false.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - MyCardPairStatus
public class MyCardPairStatusResponse {

    @SerializedName("valid")
    public boolean valid = false;

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("reqId")
    public String reqId = "";
}
