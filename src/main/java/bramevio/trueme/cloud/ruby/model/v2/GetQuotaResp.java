/*
 * Response whose quotas array holds one Quota per JSON element. It stays null when the key is
 * absent.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class GetQuotaResp {
    @SerializedName("quotas")
    public Quota[] quotas;
}
