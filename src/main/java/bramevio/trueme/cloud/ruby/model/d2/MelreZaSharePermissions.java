/*
 * Gson model behind MelreZaAddress.permissions; because its keys and types match
 * MelreZaShareAccount, the same JSON object can be read into either class.
 */
package bramevio.trueme.cloud.ruby.model.d2;

import com.google.gson.annotations.SerializedName;

/**
 * Same keys and defaults as MelreZaShareAccount, in a different order.
 */
public class MelreZaSharePermissions{
  @SerializedName("account") public String account = "";
  @SerializedName("is_shared") public boolean is_shared=false;
  @SerializedName("slot_id") public int slot_id=0;
  @SerializedName("view_only") public boolean view_only=true;
  @SerializedName("dao_vault") public boolean dao_vault=false;
  @SerializedName("updatedAt") public int updatedAt=0;
}
