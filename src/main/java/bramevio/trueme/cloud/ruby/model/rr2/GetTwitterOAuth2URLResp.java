/*
 * Response supplying what an OAuth 2.0 authorization request with PKCE needs: state, code,
 * verifier, challenge and method, redirect URI, client id, auth URL and per-platform URL schemes,
 * beside the common envelope.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetTwitterOAuth2URLResp {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("timestamp")
    public int timestamp = 0;

    @SerializedName("working_ms")
    public int working_ms = 0;

    @SerializedName("account_id")
    public String account_id = "";

    @SerializedName("state")
    public String state = "";

    @SerializedName("code")
    public String code = "";

    /**
     * GetTwitterOAuth2BearerTokenPayload has fields of the same names for code and code_verifier.
     */
    @SerializedName("code_verifier")
    public String code_verifier = "";

    @SerializedName("challenge")
    public String challenge = "";

    @SerializedName("method")
    public String method = "";

    @SerializedName("redirect_uri")
    public String redirect_uri = "";

    @SerializedName("twitter_client_id")
    public String twitter_client_id = "";

    @SerializedName("twitter_auth_url")
    public String twitter_auth_url = "";

    /**
     * Separate scheme strings for each platform suffix, both "" when absent.
     */
    @SerializedName("url_scheme_ios")
    public String url_scheme_ios = "";

    @SerializedName("url_scheme_and")
    public String url_scheme_and = "";
}
