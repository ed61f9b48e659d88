/*
 * Gson request body that names a file by path, SHA-1 and group, together with an AES content key
 * string.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class X3DecryptContentKeyPayload{

    @SerializedName("file_path")
    public String filePath;

    @SerializedName("file_sha1")
    public String fileSha1;

    @SerializedName("group_id")
    public String groupId;

    @SerializedName("aes_content_key")
    public String aes_content_key;

}
