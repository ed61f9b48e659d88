/*
 * Request body that Gson writes to JSON; every field has a default, so all five keys appear in the
 * output, with empty strings or zero where unset, unless a caller sets a string to null.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class CreateRedeemURL {
    @SerializedName("category")
    public String category;
    @SerializedName("counts")
    public int counts;
    @SerializedName("rr2_uid")
    public String rr2_uid;
    @SerializedName("sub_type")
    public String sub_type;
    @SerializedName("type")
    public String type;

    public CreateRedeemURL() {
        this.category = "";
        this.counts = 0;
        this.rr2_uid = "";
        this.sub_type = "";
        this.type = "";
    }
}
