/*
 * Gson-mapped reply giving timing, total_files, the aws_s3_bucket, file_infos and a separate
 * remove_copys array of the same S3P2PFileInfo type. Here workingMs is a long.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class S3P2PListAllResp {

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("working_ms")
    public long workingMs;

    @SerializedName("total_files")
    public int totalFiles;

    @SerializedName("aws_s3_bucket")
    public String awsS3Bucket;

    @SerializedName("file_infos")
    public S3P2PFileInfo[] fileInfos;

    @SerializedName("remove_copys")
    public S3P2PFileInfo[] removeCopys;
}
