/*
 * Gson-mapped reply to file deletion, returning request metadata, the total_files count, the
 * aws_s3_bucket name and one S3P2PFileInfo per file.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class DeleteS3P2PFilesResp {
    @SerializedName("reqId")
    public String reqId;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("total_files")
    public int totalFiles;

    @SerializedName("aws_s3_bucket")
    public String awsS3Bucket;

    @SerializedName("files")
    public S3P2PFileInfo[] files;

}
