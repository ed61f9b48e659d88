/*
 * Response with the int total_x_points and a V2OrgTransaction array. The fee section is typed as
 * Object, so Gson fills it with its generic maps, lists or primitives, which callers must convert
 * themselves.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetV2OrgTransactionsResp {
    @SerializedName("total_x_points")
    public int total_x_points;

    @SerializedName("v2org_transactions")
    public V2OrgTransaction[] v2org_transactions;

    @SerializedName("v2org_transaction_fees")
    public Object v2org_transaction_fees;
}
