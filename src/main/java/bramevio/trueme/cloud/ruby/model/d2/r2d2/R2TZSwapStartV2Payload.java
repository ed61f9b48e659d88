/*
 * Request body nesting two SwapV2Detail objects, source and dest, beside a long r2appRebootTime.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class R2TZSwapStartV2Payload {
    @SerializedName("r2appRebootTime")
    public long r2appRebootTime;
    @SerializedName("source")
    public SwapV2Detail source;
    @SerializedName("dest")
    public SwapV2Detail dest;
}
