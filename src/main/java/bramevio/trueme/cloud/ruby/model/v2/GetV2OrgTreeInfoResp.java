package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

/**
 * Any field may be null if its key is missing. my_node is a V2BFSNode, not a V2RootNode.
 */
public class GetV2OrgTreeInfoResp {
    /**
     * root node info;
     */
    @SerializedName("root_node")
    public V2RootNode root_node ;

    /**
     * v2 org tree ;
     */
    @SerializedName("v2tree")
    public V2Tree v2tree ;

    /**
     * my node in the v2 org tree;
     */
    @SerializedName("my_node")
    public V2BFSNode my_node;
}
