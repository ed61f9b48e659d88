/*
 * Gson model of a balance: value is a string, valid defaults to true and exp defaults to 0.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class MelreZaBalanceCounts{
  @SerializedName("value") public String value = "";
  @SerializedName("valid") public boolean valid=true;
  @SerializedName("exp") public int exp = 0;
}
