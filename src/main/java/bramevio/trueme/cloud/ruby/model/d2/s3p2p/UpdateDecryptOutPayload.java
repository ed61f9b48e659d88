/*
 * Request body setting decrypt_out on several files. Each FileItem pairs a Condition with the new
 * boolean; the Condition carries the id, link_id, path, hash, owner, group and bucket.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class UpdateDecryptOutPayload {

    @SerializedName("files")
    public FileItem[] files;

    /**
     * Not the same type as app.filelist.FileItem used by S3P2PFileInfo, though both share a simple
     * name.
     */
    public static class FileItem {

        @SerializedName("condition")
        public Condition condition;

        @SerializedName("decrypt_out")
        public boolean decryptOut;
    }

    public static class Condition {

        @SerializedName("id")
        public int id;

        @SerializedName("link_id")
        public int linkId;

        @SerializedName("path")
        public String path;

        @SerializedName("file_hash")
        public String fileHash;

        @SerializedName("owner")
        public String owner;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("bucket")
        public String bucket;
    }

}
