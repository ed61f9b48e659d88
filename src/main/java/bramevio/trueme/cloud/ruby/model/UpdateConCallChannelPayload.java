/*
 * Request body built only through its constructor, with package-private fields; the long at goes
 * out under the key At, and reqID keeps a capital D.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class UpdateConCallChannelPayload{
  public UpdateConCallChannelPayload(String reqID, long at, String action, String role, String[] list){
    this.reqID = reqID;
    this.at = at;
    this.action = action;
    this.role = role;
    this.list = list;
  }

  @SerializedName("reqID") String reqID;
  @SerializedName("At") long at;
  @SerializedName("action") String action;
  @SerializedName("role") String role;
  @SerializedName("list") String[] list;

}
