/*
 * Gson response reporting how many files were handled and the remove_copy result for each file
 * hash.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class UpdateRemoveCopyResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("counts")
    public int counts;

    /**
     * The key text "remove_copys" must match the server's key exactly, or Gson leaves this array
     * null.
     */
    @SerializedName("remove_copys")
    public RemoveCopyDetails[] removeCopys;

    /**
     * This class is not static, so creating one outside Gson needs an enclosing
     * UpdateRemoveCopyResp instance.
     */
    public class RemoveCopyDetails {

        @SerializedName("file_hash")
        public String fileHash;

        @SerializedName("remove_copy")
        public boolean removeCopy;
    }
}
