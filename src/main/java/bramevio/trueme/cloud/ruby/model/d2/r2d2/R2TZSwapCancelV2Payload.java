/*
 * Single-field request body carrying a transaction_id string.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class R2TZSwapCancelV2Payload {
    @SerializedName("transaction_id")
    public String transaction_id;
}
