/*
 * Gson-mapped reply to a file info query, giving request metadata, a total count and X3FileQuota
 * records in files.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetFileInfoResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("total")
    public int total;

    @SerializedName("files")
    public X3FileQuota[] files;

}
