/*
 * Request body sending a tree id together with the Quota entries to apply to that tree.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class UpdateQuotaPayload {

    @SerializedName("tree_id")
    public int treeId;

    @SerializedName("quotas")
    public Quota[] quotas;
}
