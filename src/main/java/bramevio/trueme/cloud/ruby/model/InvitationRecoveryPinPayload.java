/*
 * Request body sending an email and a request id. email has no default and stays null until set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - InvitationRecoveryPinPayload
public class InvitationRecoveryPinPayload {

    @SerializedName("email")
    public String email;

    @SerializedName("reqId")
    public String reqId = "";
}
