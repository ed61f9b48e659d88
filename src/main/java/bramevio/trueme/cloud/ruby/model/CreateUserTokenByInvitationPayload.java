/*
 * Gson-mapped request with a reqId and a keypair string array that stays null unless set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class CreateUserTokenByInvitationPayload {
    @SerializedName("reqId")
    public String reqId = "";
    @SerializedName("keypair")
    public String[] keypair;
}
