/*
 * Gson mapping for a wallet share QR code response. The top-level qrcode key holds a nested object
 * with account, owner, request and data strings, two int timing values and a balance counts
 * object.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class R2BoxWalletShareQrcode {

    public static final String TAG = "R2BoxWalletShareQrcode";

    /**
     * Null when the JSON has no qrcode key, since this field has no initializer.
     */
    @SerializedName("qrcode")
    public Qrcode qrcode;

    public static class Qrcode {

        @SerializedName("approver_account")
        public String approver_account = "";

        @SerializedName("client_account")
        public String client_account = "";

        @SerializedName("creator_id")
        public String creator_id = "";

        @SerializedName("owner_id")
        public String owner_id = "";

        @SerializedName("reqId")
        public String reqId = "";

        @SerializedName("strData")
        public String strData = "";

        @SerializedName("timestamp")
        public int timestamp = 0;

        @SerializedName("working_ms")
        public int working_ms = 0;

        /**
         * counts has no default, so it stays null when the key is missing, unlike the strings,
         * which start empty.
         */
        @SerializedName("counts")
        public MelreZaBalanceCounts counts;
    }
}
