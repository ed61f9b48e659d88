/*
 * Like request body: a type string and a toggle flag, "" and false unless set.
 */
package bramevio.trueme.cloud.ruby.model.rr2;

import com.google.gson.annotations.SerializedName;

public class LikeAction {

    @SerializedName("type")
    public String type = "";

    @SerializedName("toggle")
    public boolean toggle = false;
}
