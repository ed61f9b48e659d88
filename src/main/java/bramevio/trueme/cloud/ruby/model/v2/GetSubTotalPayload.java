/*
 * Request body naming a node and a tree by int id. Both are sent as 0 unless set.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetSubTotalPayload {
    @SerializedName("my_node_id")
    public int my_node_id;
    @SerializedName("tree_id")
    public int tree_id;
}
