/*
 * Request body carrying the p2p_file_name and file_sha pair for the link-to-parent call.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class LinkToParentX3FilePayload {

    @SerializedName("p2p_file_name")
    public String p2p_file_name;

    @SerializedName("file_sha")
    public String file_sha;


}
