/*
 * One file entry in CreateShareURLPayload, named by group_id, path, hash and s3p2p_id. Its code,
 * tll and url keys match CreateShareURLResp.UrlItem.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class ShareUrlFile {

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("file_path")
    public String filePath;

    @SerializedName("file_hash")
    public String fileHash;

    @SerializedName("s3p2p_id")
    public int s3p2pId;

    @SerializedName("code")
    public String code;

    @SerializedName("tll")
    public int tll;

    @SerializedName("url")
    public String url;

}
