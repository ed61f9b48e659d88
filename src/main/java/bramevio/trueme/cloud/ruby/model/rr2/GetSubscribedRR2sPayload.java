/*
 * Request body listing account uids; rr2_list stays null until assigned.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetSubscribedRR2sPayload {

    @SerializedName("rr2_list")
    public String[] rr2_list;
}
