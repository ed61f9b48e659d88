/*
 * Request body naming a single account by its rr2_uid, sent as "" unless set.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedRR2Payload {

    @SerializedName("rr2_uid")
    public String rr2_uid = "";
}
