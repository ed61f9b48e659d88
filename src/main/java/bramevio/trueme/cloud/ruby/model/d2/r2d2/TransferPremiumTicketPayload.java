package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import com.google.gson.annotations.SerializedName;

public class TransferPremiumTicketPayload {
    @SerializedName("reqId")
    public String reqId;
    @SerializedName("receiverEmail")
    public String receiverEmail;
    @SerializedName("counts")
    public int counts;
    @SerializedName("type")
    public String type;
    @SerializedName("sub_type")
    public String sub_type;
    @SerializedName("rr2_uid")
    public String rr2_uid;
    @SerializedName("tag_x3")
    public String tag_x3;
}
