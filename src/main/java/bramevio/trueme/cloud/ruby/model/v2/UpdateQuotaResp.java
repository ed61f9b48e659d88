/*
 * Response returning the updated Quota entries, plus the int my_quota and my_used_quota totals.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class UpdateQuotaResp {
    @SerializedName("quotas")
    public Quota[] quotas;

    @SerializedName("my_quota")
    public int my_quota;
    @SerializedName("my_used_quota")
    public int my_used_quota;
}
