/*
 * Wraps one TwitterData object under the data key; null when absent.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class GetTwitterPublicMetricsResp {

    @SerializedName("data")
    public TwitterData data;
}
