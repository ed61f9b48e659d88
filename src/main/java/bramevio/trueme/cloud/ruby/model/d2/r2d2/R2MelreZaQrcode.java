/*
 * Flat Gson record of two strings and an int store_counts, which reads as 0 when absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class R2MelreZaQrcode {
    @SerializedName("uuid")
    public String uuid;
    @SerializedName("r2d2_store")
    public String r2d2_store;
    @SerializedName("store_counts")
    public int store_counts;
}
