/*
 * One quota entry per node, holding the node's parent and ordinal with its quota and used amount.
 * The get and update quota bodies all reuse this type.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class Quota {
    @SerializedName("node_id")
    public int nodeId;
    @SerializedName("quota")
    public int quota;
    @SerializedName("used_quota")
    public int usedQuota;
    @SerializedName("ordinal")
    public int ordinal;
    @SerializedName("parent_id")
    public int parentId;
}
