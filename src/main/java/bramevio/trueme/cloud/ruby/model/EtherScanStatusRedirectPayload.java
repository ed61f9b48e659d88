/*
 * Request body holding a clearance order and an index value. A fresh instance sends 0 and an empty
 * string.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

// APIs - GetEtherScanStatusRedirect
public class EtherScanStatusRedirectPayload
{
    @SerializedName("clearanceOrder")
    public int clearanceOrder = 0;

    @SerializedName("indexValue")
    public String indexValue = "";
}
