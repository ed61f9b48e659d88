/*
 * Gson reads a JSON reply holding an array of R2BoxContent under list; list has no default and is
 * null when the reply omits it.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.R2BoxContent;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxCommodityResp {
    @SerializedName("list")
    public R2BoxContent[] list;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;

    public GetR2BoxCommodityResp() {
        this.timestamp = 0;
        this.reqId = "";
    }
}
