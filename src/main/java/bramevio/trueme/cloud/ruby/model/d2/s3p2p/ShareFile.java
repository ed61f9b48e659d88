/*
 * One share entry, sent in ShareFilesToPayload and returned in ShareFilesToResp. It names a file
 * by path and hash, with target group or email, expiredAt, link_id and a receiver X3SecretTuple.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class ShareFile {

    @SerializedName("file_path")
    public String filePath;

    @SerializedName("hash")
    public String hash;

    @SerializedName("is_owner")
    public boolean isOwner;

    @SerializedName("expiredAt")
    public long expiredAt;

    @SerializedName("target_group_id")
    public String targetGroupId;

    @SerializedName("target_email")
    public String targetEmail;

    @SerializedName("receiver_secret_tuple")
    public X3SecretTuple x3SecretTuple;

    @SerializedName("is_p2p_share")
    public boolean isP2pShare = false;

    @SerializedName("link_id")
    public int linkId;

}
