/*
 * Bearer token reply: token_type, access_token, scope and expires_in, the last typed String;
 * Gson's string adapter also accepts a JSON number there.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetTwitterOAuth2BearerTokenResp {

    @SerializedName("token_type")
    public String token_type = "";

    @SerializedName("expires_in")
    public String expires_in = "";

    @SerializedName("access_token")
    public String access_token = "";

    @SerializedName("scope")
    public String scope = "";
}
