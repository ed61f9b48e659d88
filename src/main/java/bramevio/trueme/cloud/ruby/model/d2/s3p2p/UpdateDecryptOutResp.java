/*
 * Gson-mapped response holding request metadata and an array that gives, for each file hash, its
 * decrypt-out flag. The JSON keys come from the annotations, not from the Java field names.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class UpdateDecryptOutResp {

    @SerializedName("reqId")
    public String reqId;

    @SerializedName("working_ms")
    public int workingMs;

    @SerializedName("timestamp")
    public long timestamp;

    @SerializedName("counts")
    public int counts;

    @SerializedName("decrypt_outs")
    public DecryptOutItem[] decryptOuts;

    /**
     * Each item pairs one file hash with the decrypt-out value the server reports for it.
     */
    public static class DecryptOutItem {

        @SerializedName("file_hash")
        public String fileHash;

        @SerializedName("decrypt_out")
        public boolean decryptOut;
    }
}
