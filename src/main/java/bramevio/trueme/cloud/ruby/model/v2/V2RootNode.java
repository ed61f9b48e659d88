/*
 * The tree's root node, with much the same data as V2BFSNode but snake_case field names and
 * explicit defaults. Every string starts empty and every number or flag starts at 0 or false, so a
 * key missing from the JSON reads as empty rather than null. wallet_address and children_id have
 * no initializer and stay null.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class V2RootNode {
    @SerializedName("coin_name")
    public String coin_name = "";

    @SerializedName("createdAt")
    public String createdAt = "";

    @SerializedName("updatedAt")
    public String updatedAt = "";

    @SerializedName("currency_equivalent")
    public String currency_equivalent = "";

    @SerializedName("email")
    public String email = "";

    @SerializedName("hmac_sha1")
    public String hmac_sha1 = "";

    @SerializedName("r9_account_uuid")
    public String r9_account_uuid = "";

    @SerializedName("uuid")
    public String uuid = "";

    @SerializedName("wallet_address")
    public V2WalletAddress wallet_address;

    @SerializedName("disable")
    public boolean disable = false;

    @SerializedName("is_root_node")
    public boolean is_root_node = false;

    @SerializedName("height")
    public int height = 0;

    @SerializedName("id")
    public int id = 0;

    @SerializedName("level")
    public int level = 0;

    @SerializedName("ordinal")
    public int ordinal = 0;

    @SerializedName("parent_id")
    public int parent_id = 0;

    @SerializedName("quota")
    public int quota = 0;

    @SerializedName("quota_used")
    public int quota_used = 0;

    @SerializedName("tree_id")
    public int tree_id = 0;

    @SerializedName("children_id")
    public int[] children_id;
}
