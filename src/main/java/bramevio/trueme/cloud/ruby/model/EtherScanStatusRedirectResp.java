/*
 * Response holding a single url, which stays empty when the JSON has no url key.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetEtherScanStatusRedirect
public class EtherScanStatusRedirectResp
{
    @SerializedName("url")
    public String url = "";
}
