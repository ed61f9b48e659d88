/*
 * Request body naming a file by group, domain, owner, permission_to, path and hash. The hashCode
 * field is plain data and does not override Object.hashCode().
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class DeleteS3P2PFilesPayload {

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("domain")
    public String domain;

    @SerializedName("owner")
    public String owner;

    @SerializedName("permission_to")
    public String permissionTo;

    @SerializedName("file_path")
    public String filePath;

    @SerializedName("hash_code")
    public String hashCode;
}
