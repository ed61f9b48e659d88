/*
 * Body for exchanging an OAuth 2.0 authorization code for a bearer token: client_id, code,
 * code_verifier, grant_type and redirect_uri, each sent as "" unless set.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetTwitterOAuth2BearerTokenPayload {

    @SerializedName("client_id")
    public String client_id = "";

    @SerializedName("code")
    public String code = "";

    @SerializedName("code_verifier")
    public String code_verifier = "";

    @SerializedName("grant_type")
    public String grant_type = "";

    @SerializedName("redirect_uri")
    public String redirect_uri = "";
}
