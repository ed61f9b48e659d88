/*
 * One lookup entry inside GetFileInfoPayload, naming a file by its hash together with group,
 * domain and owner.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetFileInfoRequest {

    @SerializedName("file_hash")
    public String fileHash;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("domain")
    public String domain;

    @SerializedName("owner")
    public String owner;

}
