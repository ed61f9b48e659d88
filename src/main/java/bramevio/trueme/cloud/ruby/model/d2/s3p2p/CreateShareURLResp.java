/*
 * Gson-mapped reply to a share URL request: request metadata plus one UrlItem per returned URL,
 * each echoing the file path, hash, group_id and s3p2p_id.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class CreateShareURLResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("urls")
    public UrlItem[] urls;


    /**
     * Static nested, so it is built without an enclosing CreateShareURLResp instance; its seven
     * keys match ShareUrlFile's one for one.
     */
    public static class UrlItem {

        @SerializedName("url")
        public String url;

        @SerializedName("tll")
        public int tll;

        @SerializedName("file_path")
        public String filePath;

        @SerializedName("code")
        public String code;

        @SerializedName("file_hash")
        public String fileHash;

        @SerializedName("group_id")
        public String groupId;

        @SerializedName("s3p2p_id")
        public int s3p2pId;

    }


}
