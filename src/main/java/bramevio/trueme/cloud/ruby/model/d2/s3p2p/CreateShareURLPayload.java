/*
 * Request body listing the ShareUrlFile entries for which share URLs are requested.
 */
package bramevio.trueme.cloud.ruby.model.d2.s3p2p;

import com.google.gson.annotations.SerializedName;

public class CreateShareURLPayload {

    @SerializedName("files")
    public ShareUrlFile[] files;

}
