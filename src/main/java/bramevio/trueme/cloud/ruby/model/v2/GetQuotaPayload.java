/*
 * Request body of four int keys that point at a quota node within a tree. Any field left unset is
 * sent as 0.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetQuotaPayload {
    @SerializedName("node_id")
    public int nodeId;
    @SerializedName("ordinal")
    public int ordinal;
    @SerializedName("parent_id")
    public int parentId;

    @SerializedName("tree_id")
    public int tree_id;
}
