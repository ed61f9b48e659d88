/*
 * Response whose bnsIndex arrives as a string, not a number, and whose timestamp is a long.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2SwapBNSResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("bnsId")
    public String bnsId;
    @SerializedName("bnsIndex")
    public String bnsIndex;
    @SerializedName("timestamp")
    public long timestamp;
}
