/*
 * Gson reads a JSON reply holding an array of R2BoxAuth52List entries under list, plus fullcounts;
 * list has no default and stays null when the key is absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2BoxAuth52Resp {
    @SerializedName("list")
    public R2BoxAuth52List[] list;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_time_ms")
    public int working_time_ms;
    @SerializedName("fullcounts")
    public int fullcounts;

    public GetR2BoxAuth52Resp() {
        this.reqId = "";
        this.timestamp = 0;
        this.working_time_ms = 0;
        this.fullcounts = 0;
    }
}
