/*
 * Response with camelCase keys, unlike the snake_case transaction_id in the other V2 swap
 * responses; totalItems and transferExpiry read as 0 when absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class R2TZSwapStartV2Resp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("transactionId")
    public String transactionId;
    @SerializedName("totalItems")
    public int totalItems;
    @SerializedName("transferExpiry")
    public int transferExpiry;
}
