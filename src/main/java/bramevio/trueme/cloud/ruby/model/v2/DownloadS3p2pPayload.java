/*
 * Holds string fields that Gson writes out under their snake_case keys. The field named hashCode
 * does not clash with Object.hashCode(), because Java keeps fields and methods in separate
 * namespaces.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class DownloadS3p2pPayload {
    @SerializedName("hash_code")
    public String hashCode;
    @SerializedName("file_path")
    public String filePath;
    @SerializedName("domain")
    public String domain;
    @SerializedName("owner")
    public String owner;
    @SerializedName("permission_to")
    public String permissionTo;
    @SerializedName("group_id")
    public String groupId;
    @SerializedName("x3_batch_id")
    public String x3_batch_id;
}
