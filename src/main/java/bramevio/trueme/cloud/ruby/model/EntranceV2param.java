/*
 * Request body for the version-two entrance call. It has the same shape as the version-one body,
 * but carries a user token where that one carries an email. A new Version block is built in the
 * constructor, so it is filled per instance.
 */
package bramevio.trueme.cloud.ruby.model;

import bramevio.trueme.cloud.ruby.RestfulApiConstants;

import com.google.gson.annotations.SerializedName;

import app.util.WalletUtils;

// APIs - Entrance (v2)
public class EntranceV2param {

    @SerializedName("userToken")
    String userToken;

    @SerializedName("token")
    String appToken;

    @SerializedName("version")
    public Version version;


    public EntranceV2param(String userToken, String apptoken) {
        this.userToken = userToken;
        this.appToken  = apptoken;
        this.version = new Version();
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
         * Filled from RestfulApiConstants when the Version is created, so a later change in
         * entrance mode only shows in bodies built after it.
         */
        @SerializedName("type")
        public String type = RestfulApiConstants.getEntranceMode();
    }
}
