/*
 * Gson object nested twice in R2TZSwapStartV2Payload, as source and dest; its keys are camelCase
 * except tag_x3.
 */
package bramevio.trueme.cloud.ruby.model.d2.r2d2;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;

import com.google.gson.annotations.SerializedName;

public class SwapV2Detail {
    @SerializedName("blockchain")
    public String blockchain;
    @SerializedName("email")
    public String email;
    @SerializedName("uid")
    public String uid;
    @SerializedName("name")
    public String name;
    @SerializedName("httpHdwalletToken")
    public String httpHdwalletToken;
    /**
     * walletId is an int, as is counts below, so unset ones go out as 0.
     */
    @SerializedName("walletId")
    public int walletId;
    @SerializedName("tokenAddress")
    public String tokenAddress;
    @SerializedName("layer2")
    public String layer2;
    @SerializedName("swapPrice")
    public MelreZaBalanceCounts swapPrice;
    @SerializedName("r2premiumCategory")
    public String r2premiumCategory;
    @SerializedName("r2premiumType")
    public String r2premiumType;
    @SerializedName("r2premiumSubType")
    public String r2premiumSubType;
    @SerializedName("rr2Uid")
    public String rr2Uid;
    /**
     * tag_x3 starts as the string "false", so that text is sent when a caller never sets it; Gson
     * also keeps it when reading JSON that lacks the key, because the class has a no-argument
     * constructor that runs this initializer.
     */
    @SerializedName("tag_x3")
    public String tag_x3 = "false";
    @SerializedName("counts")
    public int counts;
}
