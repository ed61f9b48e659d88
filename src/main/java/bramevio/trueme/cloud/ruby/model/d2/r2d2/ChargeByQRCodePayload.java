/*
 * Request body that Gson writes to JSON; every string starts empty except type, and counts, the
 * one field left unset, is null until the caller assigns it.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class ChargeByQRCodePayload {
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("comment")
    public String comment;
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("type")
    public String type;
    @SerializedName("qrcode")
    public String qrcode;
    @SerializedName("coin_name")
    public String coin_name;
    @SerializedName("notes_2fa")
    public String notes_2fa;
    @SerializedName("wallet_address")
    public String wallet_address;

    public ChargeByQRCodePayload() {
        this.comment = "";
        this.reqId = "";
        // type starts as "r2d2", the same value that CreateStoreAndQRCodePayload,
        // ChargeByQRCodeResponse and CreateStoreAndQRCodeResponse start with.
        this.type = "r2d2";
        this.qrcode = "";
        this.coin_name = "";
        this.notes_2fa = "";
        this.wallet_address = "";
    }
}
