/*
 * Gson-mapped reply to a batch download request. It holds the x3_batch_id string together with the
 * request id, timestamp and working_ms timing.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class BatchDownloadResp {

    @SerializedName("x3_batch_id")
    public String x3_batch_id;

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("working_ms")
    public int workingMs;
}
