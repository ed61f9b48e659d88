/*
 * Gson-mapped request with reqId starting as "" and type preset to "invitation-2", sent as given
 * unless changed.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CreateInvitionCodePayload {
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("type")
    public String type = "invitation-2";
}
