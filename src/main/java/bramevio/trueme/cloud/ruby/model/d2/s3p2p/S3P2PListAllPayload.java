/*
 * Request body for the list-all call, carrying domain, email and group_id, with private_only
 * defaulting to false.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class S3P2PListAllPayload {

    @SerializedName("domain")
    public String domain;

    @SerializedName("email")
    public String email;

    @SerializedName("group_id")
    public String group_id;

    @SerializedName("private_only")
    public boolean private_only = false;
}
