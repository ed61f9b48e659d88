/*
 * Reply that lists alias, uid and url entries; the nested List class shadows java.util.List inside
 * this file, so List[] here is an array of entries.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class UpdateConCallChannelResponse{
  public UpdateConCallChannelResponse(String reqID, List[] list){
    this.reqID = reqID;
    this.list = list;
  }

  public static class List{
    @SerializedName("alias") public String alias = "";
    @SerializedName("uid") public String uid = "";
    @SerializedName("url") public String url = "";
  }

  @SerializedName("reqID") public String reqID;
  @SerializedName("list") public List[] list;
}
