/*
 * Request body naming a node and a tree by int id. Both start at 0, so unset fields are sent as 0.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetSubTreesPayload {
    @SerializedName("my_node_id")
    public int my_node_id = 0;

    @SerializedName("tree_id")
    public int tree_id = 0;
}
