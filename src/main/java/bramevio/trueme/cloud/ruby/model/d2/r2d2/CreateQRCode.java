/*
 * Gson maps this holder for counts, strData and coin_name; only coin_name gets a default, so
 * counts and strData are null until set.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class CreateQRCode {
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    @SerializedName("strData")
    public String strData;
    @SerializedName("coin_name")
    public String coin_name;

    public CreateQRCode() {
        this.coin_name = "";
    }
}
