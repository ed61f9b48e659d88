/*
 * Gson-mapped reply to a share call, returning request metadata, a total_shares count, the
 * aws_s3_bucket and the ShareFile entries as the server sends them.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class ShareFilesToResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("total_shares")
    public int totalShares;

    @SerializedName("aws_s3_bucket")
    public String awsS3Bucket;

    @SerializedName("share_files")
    public ShareFile[] shareFiles;

}
