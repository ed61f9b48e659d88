/*
 * Response reporting doneClearanceOrder and an on_chain flag, with a request id and timestamp.
 * Missing keys keep 0, false or empty.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetEtherScanStatus
public class GetEtherScanStatusResp
{
    @SerializedName("doneClearanceOrder")
    public int doneClearanceOrder = 0;

    @SerializedName("on_chain")
    public boolean on_chain = false;

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("reqId")
    public String reqId = "";
}
