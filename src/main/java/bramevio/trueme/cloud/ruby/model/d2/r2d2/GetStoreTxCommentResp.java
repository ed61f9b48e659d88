/*
 * Response returning a single comment string together with its reqId.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetStoreTxCommentResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("comment")
    public String comment;
}
