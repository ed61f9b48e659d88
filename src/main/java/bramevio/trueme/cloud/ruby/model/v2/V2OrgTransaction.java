/*
 * One transfer record with the sender and receiver, their domains, counts, expiry, status and
 * timestamps, decoded from the v2org_transactions array.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import com.google.gson.annotations.SerializedName;

public class V2OrgTransaction {
    @SerializedName("sender")
    public String sender;

    @SerializedName("type")
    public String type;

    @SerializedName("sender_domain")
    public String senderDomain;

    @SerializedName("receiver_domain")
    public String receiverDomain;

    @SerializedName("id")
    public int id;

    @SerializedName("receiver")
    public String receiver;

    @SerializedName("counts")
    public int counts;

    @SerializedName("sender_counts")
    public int senderCounts;

    @SerializedName("receiver_counts")
    public double receiverCounts;

    @SerializedName("transfer_expiry")
    public int transferExpiry;

    @SerializedName("status")
    public String status;

    @SerializedName("transaction_id")
    public String transactionId;

    @SerializedName("createdAt")
    public int createdAt;

    @SerializedName("updatedAt")
    public int updatedAt;
}
