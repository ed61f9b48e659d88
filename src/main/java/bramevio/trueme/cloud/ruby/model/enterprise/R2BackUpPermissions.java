/*
 * Gson permission set for one account in a domain and group: three feature flags, a p2p TTL,
 * decrypt-out and fake-mode settings, and a list of backup targets.
 */
package bramevio.trueme.cloud.ruby.model.enterprise;

import com.google.gson.annotations.SerializedName;

public class R2BackUpPermissions
{
    @SerializedName("account")
    public String account = "";
    @SerializedName("domain")
    public String domain = "";

    @SerializedName("group")
    public String group = "";
    @SerializedName("batch_push")
    public boolean batch_push = false;
    @SerializedName("tag_x3")
    public boolean tag_x3 = false;
    @SerializedName("p2p_backup")
    public boolean p2p_backup = false;

    @SerializedName("permissions_ext")
    public PermissionsExt permissions_ext;

    @SerializedName("permissions")
    public Permissions permissions;
    /**
     * Stays null when absent, so check it before iterating.
     */
    @SerializedName("backup_list")
    public R2BackUpList [] backup_list;

    /**
     * This class is not static, unlike Permissions, and p2p_ttl stays 0 when the key is missing.
     */
    public class PermissionsExt
    {
        @SerializedName("p2p_ttl")
        public int p2p_ttl = 0;
    }
    public static class Permissions
    {
        /**
         * These settings are strings that default to "disable", not booleans.
         */
        @SerializedName("decrypt_out")
        public String decrypt_out = "disable";
        @SerializedName("fake_mode")
        public String fake_mode = "disable";
    }
}
