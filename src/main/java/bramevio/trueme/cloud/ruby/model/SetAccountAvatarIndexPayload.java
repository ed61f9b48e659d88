/*
 * Request body that sets an avatar index; avatar_idx defaults to 1, not 0.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SetAccountAvatarIndexPayload{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("avatar_idx") public int avatar_idx = 1;
}
