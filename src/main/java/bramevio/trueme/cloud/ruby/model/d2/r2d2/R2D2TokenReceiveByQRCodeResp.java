/*
 * Response that carries a transaction_id string alongside its reqId.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class R2D2TokenReceiveByQRCodeResp {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("transaction_id")
    public String transaction_id;
}
