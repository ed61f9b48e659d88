/*
 * Response pairing the tree's V2Tree record with two V2BFSNode arrays, the bfs_subtotal nodes and
 * the invited ones. A missing key leaves its field null.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetSubTotalResp {
    /**
     * v2 org tree ;
     */
    @SerializedName("v2tree")
    public V2Tree v2tree ;

    @SerializedName("bfs_subtotal")
    public V2BFSNode[] bfs_subtotal ;

    /**
     * 我邀请的节点;
     */
    @SerializedName("my_invited_subtotal")
    public V2BFSNode[] my_invited_subtotal ;
}
