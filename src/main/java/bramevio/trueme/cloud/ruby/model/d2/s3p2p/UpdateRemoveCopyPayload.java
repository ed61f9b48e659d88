/*
 * Gson request body listing files; each entry pairs a match condition with the remove_copy value
 * to set.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class UpdateRemoveCopyPayload {

    @SerializedName("files")
    public FileDetails[] files;

    public static class FileDetails {

        @SerializedName("condition")
        public Condition condition;

        @SerializedName("remove_copy")
        public boolean removeCopy;
    }

    /**
     * Identifies the target file by id, link, group, bucket, path, owner and hash. Unset ints
     * serialize as 0, and null strings are left out under Gson's default settings.
     */
    public static class Condition {

        @SerializedName("id")
        public int id;

        @SerializedName("link_id")
        public int linkId;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("bucket")
        public String bucket;

        @SerializedName("path")
        public String path;

        @SerializedName("owner")
        public String owner;

        @SerializedName("file_hash")
        public String fileHash;
    }
}
