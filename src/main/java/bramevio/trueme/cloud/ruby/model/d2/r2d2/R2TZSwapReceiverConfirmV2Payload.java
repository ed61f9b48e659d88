/*
 * Request body of two strings, http_hdwallet_token and transaction_id, serialized under those
 * exact keys.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class R2TZSwapReceiverConfirmV2Payload {
    @SerializedName("http_hdwallet_token")
    public String http_hdwallet_token;
    @SerializedName("transaction_id")
    public String transaction_id;
}
