/*
 * Reply that echoes reqId and avatar_idx from the payload and adds a timestamp; an absent
 * avatar_idx reads as 1.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class SetAccountAvatarIndexResp{
  @SerializedName("reqId") public String reqId = "";
  @SerializedName("avatar_idx") public int avatar_idx = 1;
  @SerializedName("timestamp") public int timestamp = 0;

}
