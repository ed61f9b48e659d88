/*
 * Request body that Gson writes as JSON; accounts has no default and stays null until set, and by
 * default Gson leaves null fields out of its output.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class ShareHDWalletAddressPayload {
    @SerializedName("accounts")
    public MelreZaShareAccount[] accounts;
    @SerializedName("address")
    public String address;
    @SerializedName("wallet_id")
    public int wallet_id;

    public ShareHDWalletAddressPayload() {
        this.address = "";
        this.wallet_id = 0;
    }
}
