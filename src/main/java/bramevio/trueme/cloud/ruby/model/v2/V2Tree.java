/*
 * Tree-level settings: limits, quota figures, fee settings, admin emails and coin naming. isNoFee
 * takes the locally stored sign-up contact and compares its email, ignoring case, first with the
 * tree admin and then with the domain admin. Its answer therefore depends on that contact having
 * been saved beforehand.
 */
package bramevio.trueme.cloud.ruby.model.v2;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.google.gson.annotations.SerializedName;

public class V2Tree {
    @SerializedName("createdAt")
    public int createdAt;

    @SerializedName("updatedAt")
    public long updatedAt;

    @SerializedName("id")
    public int id;

    @SerializedName("nary")
    public int nary;

    @SerializedName("disable")
    public Disable disable;

    @SerializedName("quota")
    public int quota;

    @SerializedName("quota_used")
    public int quotaUsed;

    @SerializedName("received_credits")
    public int receivedCredits;

    @SerializedName("max_depth")
    public int maxDepth;

    @SerializedName("max_children")
    public int maxChildren;

    @SerializedName("tree_name")
    public String treeName;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("domain")
    public String domain;

    @SerializedName("serialized_data")
    public String serializedData;

    @SerializedName("transaction_fees")
    public TransactionFee[] transactionFees;

    @SerializedName("tree_admin")
    public String treeAdmin;

    @SerializedName("domain_admin")
    public String domainAdmin;

    @SerializedName("transaction_fee")
    public int transaction_fee;

    @SerializedName("transaction_fee_granularity")
    public int transaction_fee_granularity;

    @SerializedName("coin_name")
    public String coin_name;

    @SerializedName("currency_equivalent")
    public String currency_equivalent;


    /**
     * 是否免费交易
     */
    public boolean isNoFee() {
        // With no saved contact, the method skips both checks and returns false.
        ContactShortcut shortcut = SharedPrefManager.getInstance().loadSignUpContact();
        if (shortcut != null) {
            // equalsIgnoreCase returns false for a null treeAdmin, so an absent admin key never
            // matches.
            if (shortcut.getEmail().equalsIgnoreCase(treeAdmin)) {
                return true;
            }

            if (shortcut.getEmail().equalsIgnoreCase(domainAdmin)) {
                return true;
            }
        }
        return false;
    }

    public static class Disable {
        @SerializedName("valid")
        public boolean valid;

        @SerializedName("bool")
        public boolean bool;
    }

    public static class TransactionFee {
        @SerializedName("percentage")
        public int percentage;

        @SerializedName("fee")
        public int fee;

        @SerializedName("from")
        public int from;

        @SerializedName("to")
        public int to;
    }
}
