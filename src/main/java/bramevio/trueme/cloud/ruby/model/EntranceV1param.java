/*
 * Request body for the version-one entrance call. The constructor stores the email and app token
 * and attaches a new Version block whose fields are filled as it is created, so Gson can serialize
 * the object at once.
 */
package bramevio.trueme.cloud.ruby.model;

import bramevio.trueme.cloud.ruby.RestfulApiConstants;

import com.google.gson.annotations.SerializedName;

import app.util.WalletUtils;

// APIs - Entrance (v1)
public class EntranceV1param
{
    @SerializedName("email")
    String email;

    /**
     * The Java field is appToken, but Gson reads and writes it under the JSON key token.
     */
    @SerializedName("token")
    String appToken;

    @SerializedName("version")
    public Version version;


    public EntranceV1param(String email, String apptoken)
    {
        this.email     = email;
        this.appToken   = apptoken;
        this.version    = new Version();
    }


    public static class Version
    {
        @SerializedName("app_type")
        public String app_type   = "r2";

        @SerializedName("app_platform")
        public String app_platform   = "android";

        @SerializedName("app_version")
        public String app_version   = WalletUtils.getAppVersionName();

        @SerializedName("language")
        public String language   = "all";

        /**
         * Read from RestfulApiConstants each time a Version is created, not once per class.
         */
        @SerializedName("type")
        public String type = RestfulApiConstants.getEntranceMode();
    }
}
