/*
 * Public key record for one account uid: key text, app platform and version, a validity flag and
 * an avatar index.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// Public key record of an account
public class Key
{
    @SerializedName("uid")
    public String uid;

    @SerializedName("publicKey")
    public String publicKey;

    @SerializedName("app_platform")
    public String appPlatform;

    @SerializedName("app_version")
    public String appVersion;

    @SerializedName("keyValid")
    public boolean keyValid;

    /**
     * Defaults to 1 when the JSON omits avatar_idx, matching GetAccountAvatarIndexResp.
     */
    @SerializedName("avatar_idx")
    public int avatar_idx = 1;
}
