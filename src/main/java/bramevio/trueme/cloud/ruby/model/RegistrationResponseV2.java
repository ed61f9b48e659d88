/*
 * Registration response variant holding a SIP account and a token.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class RegistrationResponseV2 {

    @SerializedName("sipAccount")
    public String sipAccount;

    @SerializedName("token")
    public String token;

}
