/*
 * Gson-mapped record of a premium transfer. Each annotated field reads and writes the JSON key
 * named in its SerializedName. The class has an implicit no-argument constructor, so the field
 * initializers run and keys missing from the JSON leave 0, empty string or false.
 */
package bramevio.trueme.model.models;

import com.google.gson.annotations.SerializedName;

public class R2BoxPremiumTransferItem {

    public final static String TAG = "R2BoxPremiumTransferItem";
    public final static String R2_SWAP = "R2Swap";

    @SerializedName("status")
    public int status = 0;

    @SerializedName("receiverEmail")
    public String receiverEmail = "";

    @SerializedName("r2PremiumCategory")
    public String r2PremiumCategory = "";

    @SerializedName("r2PremiumType")
    public String r2PremiumType = "";

    @SerializedName("r2PremiumSubtype")
    public String r2PremiumSubtype = "";

    @SerializedName("r2PremiumCounts")
    public int r2PremiumCounts = 0;

    @SerializedName("rr2_store_had_image")
    public boolean rr2_store_had_image = false;

    @SerializedName("rr2Email")
    public String rr2Email = "";

    @SerializedName("r2PremiumTransferTransactionId")
    public String r2PremiumTransferTransactionId = "";

    @SerializedName("r2PremiumTransferTransferExpiry")
    public int r2PremiumTransferTransferExpiry = 0;

    @SerializedName("commodity_list_id")
    public int commodity_list_id = 0;

    @SerializedName("picture_url_small")
    public String picture_url_small = "";

    @SerializedName("rr2_store_name")
    public String rr2_store_name = "";

    /**
     * Unlike the other strings, rr2_uid has no initializer and stays null when the key is absent.
     */
    @SerializedName("rr2_uid")
    public String rr2_uid;

    /**
     * senderUsername and errorCode have no SerializedName, so Gson maps them by their field names;
     * they default to empty and 0.
     */
    public String senderUsername = "";

    public int errorCode = 0;
}
