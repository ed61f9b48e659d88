/*
 * Gson-mapped bag of optional extra details, grouped by purpose. One group holds BNS identifiers
 * and an activation email. Another holds wallet transfer data: wallet id, sender and receiver
 * addresses, and the fee. A third holds store credits and sharing. The rest cover x3 and p2p file
 * data, 2FA caller and receiver, ticket classification, an rr2 uid and a nested x3 batch. Every
 * scalar field has an initial value, so a payload that fills only one group still yields "" or 0
 * for the others.
 */
package bramevio.trueme.cloud.ruby.model;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2BoxAuth52List;

import com.google.gson.annotations.SerializedName;

public class BnsExtra {
    /**
     * JSON keys "BNSID" and "BNSIndex" are mapped onto the lower-case field names bNSID and
     * bNSIndex.
     */
    @SerializedName("BNSID")
    public String bNSID = "";
    @SerializedName("coin_name")
    public String coin_name = "";
    @SerializedName("BNSIndex")
    public String bNSIndex = "";
    @SerializedName("activateEmail")
    public String activateEmail = "";
    @SerializedName("walletID")
    public int walletID = 0;
    @SerializedName("senderAddress")
    public String senderAddress = "";
    /**
     * transactionFee and received_credits are double, so fractional amounts keep their decimals; a
     * JSON integer such as 5 reads as 5.0.
     */
    @SerializedName("transactionFee")
    public double transactionFee = 0;
    @SerializedName("receiverAddress")
    public String receiverAddress = "";
    @SerializedName("store_name")
    public String store_name = "";
    @SerializedName("received_credits")
    public double received_credits = 0;
    @SerializedName("share_to_account")
    public String share_to_account = "";
    @SerializedName("x3_file_name")
    public String x3_file_name = "";
    @SerializedName("p2p_file_name")
    public String p2p_file_name = "";
    /**
     * A string holding "false" by default, not a boolean, so it is serialised as JSON text and
     * must be compared as text.
     */
    @SerializedName("tag_x3")
    public String tag_x3 = "false";
    @SerializedName("x3_file_size")
    public int x3_file_size = 0;
    @SerializedName("x3_2fa_caller")
    public String x3_2fa_caller = "";
    @SerializedName("x3_2fa_receiver")
    public String x3_2fa_receiver = "";
    @SerializedName("x3_type_name")
    public String x3_type_name = "";
    @SerializedName("service_type")
    public String service_type = "";
    /**
     * counts here is a String, unlike the MelreZaBalanceCounts object under the same "counts" key
     * in Auth52payload.
     */
    @SerializedName("counts")
    public String counts = "";
    @SerializedName("ticket_category")
    public String ticket_category = "";
    @SerializedName("ticket_type")
    public String ticket_type = "";
    @SerializedName("ticket_sub_type")
    public String ticket_sub_type = "";
    @SerializedName("ticket_counts")
    public String ticket_counts = "";
    @SerializedName("rr2_uid")
    public String rr2_uid = "";
    /**
     * The only nested object in this class; it stays null when "x3_batch" is absent.
     */
    @SerializedName("x3_batch")
    public R2BoxAuth52List.X3Batch x3Batch ;
}
