/*
 * Gson-mapped account record whose JSON keys come from @SerializedName, mostly onto m-prefixed
 * fields. Only group_name ("") and avatar_idx have initial values; other fields stay null or false
 * when their key is absent.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class Account {
    @SerializedName("group_name")
    public String group_name = "";
    /**
     * Defaults to 1, not 0, so an account without this key reads as index 1.
     */
    @SerializedName("avatar_idx")
    public int avatar_idx = 1;
    @SerializedName("code")
    public String code;
    @SerializedName("uid")
    public String mUid;//uid,
    @SerializedName("username")
    public String mUsername;
    @SerializedName("aliasname")
    public String mAliasName;
    @SerializedName("photo")
    public String mPhoto;
    @SerializedName("keyValid")
    public boolean mKeyValid;
    @SerializedName("publicKey")
    public String mPublicKey;
    @SerializedName("email")
    public String mEmail;
    @SerializedName("sipAccount")
    public String mSipAccount;
    @SerializedName("domainId")
    public String mDomainId;
    @SerializedName("app_platform")
    public String mAppPlatform;
    @SerializedName("app_version")
    public String mAppVersion;

}
