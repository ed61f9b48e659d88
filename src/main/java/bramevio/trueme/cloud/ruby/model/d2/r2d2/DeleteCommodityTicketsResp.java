/*
 * Gson reads a JSON reply into these fields; the constructor sets the ints to zero, but reqId has
 * no default and is null when the reply omits it.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class DeleteCommodityTicketsResp {
    @SerializedName("counts_to_delete")
    public int counts_to_delete;
    @SerializedName("deleted_counts")
    public int deleted_counts;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("timestamp")
    public int timestamp;
    @SerializedName("working_ms")
    public int working_ms;

    public DeleteCommodityTicketsResp() {
        this.counts_to_delete = 0;
        this.deleted_counts = 0;
        this.timestamp = 0;
        this.working_ms = 0;
    }
}
