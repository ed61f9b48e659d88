/*
 * Response carrying the V2Tree record, the nodes_bfs array, the parent node and the invited nodes.
 * Every field except v2tree is a V2BFSNode or an array of them, and any key missing from the JSON
 * leaves its field null.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetSubTreesResp {
    /**
     * v2 org tree ;
     */
    @SerializedName("v2tree")
    public V2Tree v2tree ;

    /**
     * 广度优先节点数组;
     */
    @SerializedName("nodes_bfs")
    public V2BFSNode[] nodes_bfs ;

    /**
     * 父节点信息
     */
    @SerializedName("parent_node")
    public V2BFSNode parent_node ;

    /**
     * 我邀请的节点;
     */
    @SerializedName("my_invited_nodes")
    public V2BFSNode[] my_invited_nodes ;
}
