/*
 * Gson model of one shared account entry; view_only defaults to true, is_shared and dao_vault
 * default to false, and updatedAt is an int.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

public class MelreZaShareAccount{
  @SerializedName("account") public String account = "";
  @SerializedName("slot_id") public int slot_id=0;
  @SerializedName("updatedAt") public int updatedAt=0;
  @SerializedName("view_only") public boolean view_only=true;
  @SerializedName("is_shared") public boolean is_shared=false;
  @SerializedName("dao_vault") public boolean dao_vault=false;
}
