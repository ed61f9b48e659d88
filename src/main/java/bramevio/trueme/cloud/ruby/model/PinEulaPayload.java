/*
 * Request body sending a request id and a flag that starts false.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - PinEulaPayload
public class PinEulaPayload
{
    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("flag")
    public boolean flag = false;
}
