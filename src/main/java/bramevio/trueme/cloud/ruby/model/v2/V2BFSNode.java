/*
 * One org tree node as it appears in the subtree, subtotal and tree-info responses, with its
 * identity, position, quota, coin and display fields. When a key is absent, Gson leaves ints at 0,
 * booleans at false and objects null, and oobed keeps its false initializer.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class V2BFSNode {
    @SerializedName("wallet_address")
    public V2WalletAddress wallet_address;

    @SerializedName("v2_wallet_address")
    public String v2_wallet_address;

    /**
     * sub tree total counts;
     */
    @SerializedName("subtotal")
    public int subtotal;

    /**
     * children invite counts ;
     */
    @SerializedName("counts")
    public int counts;

    @SerializedName("level")
    public int level;

    @SerializedName("disable")
    public boolean disable;

    @SerializedName("quota")
    public int quota;

    @SerializedName("quota_used")
    public int quotaUsed;

    /**
     * child oobe counts;
     */
    @SerializedName("child_oobe_counts")
    public int childOobeCounts;

    @SerializedName("email")
    public String email;

    @SerializedName("account_id")
    public String account_id;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("r9_account_uuid")
    public String r9AccountUuid;

    @SerializedName("parent_bfs_index")
    public int parent_bfs_index;


    @SerializedName("node_id")
    public int node_id;

    @SerializedName("parent_id")
    public int parentId ;

    @SerializedName("tree_id")
    public int treeId ;

    @SerializedName("coin_name")
    public String coinName ;

    @SerializedName("currency_equivalent")
    public String currencyEquivalent ;

    @SerializedName("is_root_node")
    public boolean isRootNode ;

    @SerializedName("code")
    public String code ;

    @SerializedName("ordinal")
    public int ordinal ;

    @SerializedName("id")
    public int id ;

    @SerializedName("height")
    public int height ;

    @SerializedName("createdAt")
    public String createdAt ;

    @SerializedName("updatedAt")
    public String updatedAt ;

    @SerializedName("children_id")
    public int[] childrenId ;

    @SerializedName("oobed")
    public boolean oobed = false;
}
