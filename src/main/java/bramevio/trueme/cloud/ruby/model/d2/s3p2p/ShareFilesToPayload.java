/*
 * Request body that sends the ShareFile entries in share_files from the given source group and
 * domain.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class ShareFilesToPayload {

    @SerializedName("source_group_id")
    public String sourceGroupId;

    @SerializedName("source_domain")
    public String sourceDomain;

    @SerializedName("share_files")
    public ShareFile[] shareFiles;

}
