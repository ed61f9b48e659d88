/*
 * Gson maps this set of store fields; the constructor gives every field a value, so after reading,
 * a key missing from the JSON shows up as zero or an empty string rather than null.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class D2StoreExtra {
    @SerializedName("credits")
    public int credits;
    @SerializedName("created_by")
    public String created_by;
    @SerializedName("sn")
    public String sn;
    @SerializedName("ticket_category")
    public String ticket_category;
    @SerializedName("ticket_type")
    public String ticket_type;
    @SerializedName("ticket_sub_type")
    public String ticket_sub_type;

    public D2StoreExtra() {
        this.credits = 0;
        this.created_by = "";
        this.sn = "";
        this.ticket_category = "";
        this.ticket_type = "";
        this.ticket_sub_type = "";
    }
}
