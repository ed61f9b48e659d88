/*
 * Response echoing the request id and flag with a timestamp. Missing keys read as empty, false or
 * 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - PinEula
public class PinEulaResponse
{
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("flag")
    public boolean flag = false;

    @SerializedName("timestamp")
    public int timestamp = 0;
}
