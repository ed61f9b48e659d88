/*
 * Request body for a batch download. It carries the list of file ids plus optional owner and
 * group_id strings, written by Gson under the snake_case keys shown.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BatchDownloadPayload {

    @SerializedName("file_ids")
    public List<Integer> fileIds;

    @SerializedName("owner")
    public String owner;

    @SerializedName("group_id")
    public String group_id;

    public BatchDownloadPayload() {
    }

    public BatchDownloadPayload(List<Integer> fileIds, int expiresInMinutes) {
        this.fileIds = fileIds;
    }
}
