/*
 * Request body listing files for secret tuple lookup. The total_files value is sent alongside the
 * array, is set on its own and is not derived from files.length.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class GetSecretTuplesPayload {

    @SerializedName("total_files")
    public int totalFiles;

    @SerializedName("files")
    public GetSecretTuplesFileItem[] files;


    public int getTotalFiles() {
        return totalFiles;
    }

    public void setTotalFiles(int totalFiles) {
        this.totalFiles = totalFiles;
    }

}
