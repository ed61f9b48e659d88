/*
 * Gson-mapped reply giving request metadata and two FileDetails records, primary_file and
 * linked_file. Each has a path, link_id, hmac_sha1, ownership, bucket and flags. Unlike most
 * replies here, createdAt and updatedAt are read as strings rather than long values.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class LinkToParentX3FileResp {

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("primary_file")
    public FileDetails primaryFile;

    @SerializedName("linked_file")
    public FileDetails linkedFile;



    /**
     * A non-static inner class; id and link_id are ints, so a key missing from the JSON leaves
     * them at 0.
     */
    public class FileDetails {

        @SerializedName("id")
        public int id;

        @SerializedName("path")
        public String path;

        @SerializedName("link_id")
        public int linkId;

        @SerializedName("type")
        public String type;

        @SerializedName("hmac_sha1")
        public String hmacSha1;

        @SerializedName("domain")
        public String domain;

        @SerializedName("owner")
        public String owner;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("bucket")
        public String bucket;

        @SerializedName("disable")
        public boolean disable;

        @SerializedName("ikey")
        public String ikey;

        @SerializedName("createdAt")
        public String createdAt;

        @SerializedName("updatedAt")
        public String updatedAt;

        @SerializedName("extra")
        public ExtraDetails extra;

        @SerializedName("decrypt_out")
        public boolean decryptOut;

        @SerializedName("mobile_preview")
        public MobilePreview mobilePreview;

        @SerializedName("ixf_header")
        public String ixfHeader;
    }

    public class MobilePreview {

        @SerializedName("preview")
        public boolean preview;

        /**
         * The key is matched verbatim against the server's JSON, so respelling it would leave
         * fileExtension null.
         */
        @SerializedName("file_extenstion")
        public String fileExtension;
    }

    public class ExtraDetails {
        /**
         * Declared as Object, so Gson fills it with maps, lists, strings, doubles or booleans,
         * depending on the JSON found there.
         */
        @SerializedName("additionalProp1")
        public Object additionalProp1;
    }



}
