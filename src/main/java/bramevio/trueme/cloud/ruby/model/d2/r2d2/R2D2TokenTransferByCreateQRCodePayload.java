/*
 * Request body pairing a MelreZaBalanceCounts credits object with three strings; unlike
 * TransferR2TTokenPayload it has no reqId or receiver e-mail field.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class R2D2TokenTransferByCreateQRCodePayload {
    @SerializedName("credits")
    public MelreZaBalanceCounts credits;
    @SerializedName("fromAddress")
    public String fromAddress;
    @SerializedName("notes_2fa")
    public String notes_2fa;
    @SerializedName("coin_display_name")
    public String coin_display_name;
}
