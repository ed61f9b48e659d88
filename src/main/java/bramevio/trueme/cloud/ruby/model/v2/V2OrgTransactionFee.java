/*
 * Per-tree and per-domain totals for transfers, fees, charges, recharges and returns, along with
 * the domain and root admin. All amounts and counts are ints, so a missing key reads as 0.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class V2OrgTransactionFee {
    @SerializedName("v2_tree_id")
    public int treeId;

    @SerializedName("domain")
    public String domain;

    @SerializedName("domain_admin")
    public String domainAdmin;

    @SerializedName("root_admin")
    public String rootAdmin;

    @SerializedName("total_transaction_fee")
    public int totalTransactionFee;

    @SerializedName("transfer_done_amount")
    public int transferDoneAmount;

    @SerializedName("total_transaction_amount")
    public int totalTransactionAmount;

    @SerializedName("total_received_amount")
    public int totalReceivedAmount;

    @SerializedName("total_sent_amount")
    public int totalSentAmount;

    @SerializedName("times_of_transfer_done")
    public int timesOfTransferDone;

    @SerializedName("times_of_total_received_amount")
    public int timesOfTotalReceivedAmount;

    @SerializedName("times_of_total_sent_amount")
    public int timesOfTotalSentAmount;

    @SerializedName("times_of_transaction_fee")
    public int timesOfTransactionFee;

    @SerializedName("times_of_charged")
    public int timesOfCharged;

    @SerializedName("charged_amount")
    public int chargedAmount;

    @SerializedName("times_of_recharged")
    public int timesOfRecharged;

    @SerializedName("recharged_amount")
    public int rechargedAmount;

    @SerializedName("returned_amount")
    public int returnedAmount;

    @SerializedName("number_of_returned")
    public int numberOfReturned;

}
