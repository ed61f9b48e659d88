/*
 * QR code model filled by its constructor, which stores counts by reference. balanced_points lacks
 * SerializedName, so Gson still reads and writes it under its field name, and it starts at 0.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class MelreZaQRCode{
  @SerializedName("coin_name") public String coin_name;
  @SerializedName("counts") public MelreZaBalanceCounts counts;
  @SerializedName("r2d2_store") public String r2d2_store;
  @SerializedName("store_counts") public int store_counts;
  @SerializedName("uuid") public String uuid;
  public int balanced_points = 0;

  public MelreZaQRCode(String uuid, String r2D2Store, int store_counts, MelreZaBalanceCounts counts, String coin_name){
    this.uuid = uuid;
    this.r2d2_store = r2D2Store;
    this.store_counts = store_counts;
    this.counts = counts;
    this.coin_name = coin_name;
  }
}
