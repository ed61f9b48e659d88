/*
 * One record with string parties and status, int times, and an optional x3Batch whose fileList
 * Gson builds into nested FileItem objects.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.BnsExtra;

import com.google.gson.annotations.SerializedName;

public class R2BoxAuth52List {
    /**
     * createdAt and expiredAt are ints, so a missing key reads as 0 rather than null.
     */
    @SerializedName("createdAt")
    public int createdAt;
    @SerializedName("expiredAt")
    public int expiredAt;
    @SerializedName("receiver_email")
    public String receiver_email;
    @SerializedName("sender_email")
    public String sender_email;
    @SerializedName("status")
    public String status;
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("service_type")
    public String service_type;
    @SerializedName("role")
    public String role;
    @SerializedName("extra")
    public BnsExtra extra;
    @SerializedName("p2p_file_name")
    public String p2p_file_name;
    /**
     * x3_file_size is the only numeric field among the x3_ entries; when its key is absent it
     * reads as 0.
     */
    @SerializedName("x3_file_size")
    public int x3_file_size;
    @SerializedName("x3_file_name")
    public String x3_file_name;
    @SerializedName("x3_2fa_caller")
    public String x3_2fa_caller;
    @SerializedName("x3_2fa_receiver")
    public String x3_2fa_receiver;
    @SerializedName("x3_type_name")
    public String x3_type_name;
    /**
     * x3Batch stays null when the JSON has no x3Batch key, so check it before reading fileList.
     */
    @SerializedName("x3Batch")
    public X3Batch x3Batch;
    public static class X3Batch {
        @SerializedName("fileList")
        public FileItem[] fileList;
        public static class FileItem {
            @SerializedName("p2pFileName")
            public String p2pFileName;
            @SerializedName("fileName")
            public String fileName;
            @SerializedName("owner")
            public String owner;
        }
    }
}
