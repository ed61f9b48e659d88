/*
 * Two-field Gson record; disable reads as false when its key is absent.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class GetR2UserInfo {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("disable")
    public boolean disable;
}
