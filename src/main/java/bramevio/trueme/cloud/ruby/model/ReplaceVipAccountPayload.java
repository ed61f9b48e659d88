/*
 * Request payload for replacing an account email; origin_email and type have no default and stay
 * null unless set.
 */
package bramevio.trueme.cloud.ruby.model;

import com.google.gson.annotations.SerializedName;

public class ReplaceVipAccountPayload {

    @SerializedName("reqId")
    public String reqId = "";

    @SerializedName("origin_email")
    public String origin_email;

    @SerializedName("new_email")
    public String new_email = "";

    @SerializedName("type")
    public String type;
    
}
