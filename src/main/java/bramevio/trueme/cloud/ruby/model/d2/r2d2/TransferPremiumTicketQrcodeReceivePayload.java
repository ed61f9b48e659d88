/*
 * Request body whose signature and transfer strings use the same keys as
 * TransferPremiumTicketQrcodeResp.Qrcode; its subtype key has no underscore, unlike sub_type in
 * the other ticket payloads.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferPremiumTicketQrcodeReceivePayload {
    @SerializedName("signature")
    public String signature;
    @SerializedName("transfer")
    public String transfer;
    @SerializedName("rr2_uid")
    public String rr2_uid;
    @SerializedName("type")
    public String type;
    @SerializedName("subtype")
    public String subtype;
    @SerializedName("counts")
    public int counts;
}
