/*
 * Single-field Gson record holding a url_link string.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class ShareRedeemURL {
    @SerializedName("url_link")
    public String url_link;
}
