package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

/** The QR-code transfer's fields, and the receiver's e-mail. */
public class TransferPremiumTicketPayload extends TransferPremiumTicketQrcodePayload {
    @SerializedName("receiverEmail")
    public String receiverEmail;
}
