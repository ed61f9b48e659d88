/*
 * Models one row of a credit transfer history, or a divider row, and turns a row into the
 * counterpart name and event label the history list shows. getUICreditContactName works out the
 * signed-in wallet email. It reads the receiver side when that email sent the item and the sender
 * side otherwise, switching on the type string. getUICreditType maps the type, and for some types
 * the status, qrcodeID or extra JSON, to a string resource. Two static sets, shared by all
 * instances and held only in memory, mark items as pending or as needing reload, and they match
 * items by id alone through equals and hashCode.
 */
package bramevio.trueme.database.model;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.BnsExtra;
import bramevio.trueme.cloud.ruby.model.GetAccountCreditTransferHistoryResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.WalletUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class CreditItem implements Serializable {
    private static final String CREATED_AT = "createdAt";
    private static final String CREDITS = "credits";
    private static final String EXTRA = "extra";
    /**
     * getItemType returns one of these two values so callers can tell transfer rows from divider
     * rows.
     */
    public static final int ITEM_TYPE_CREDITITEM = 2;
    public static final int ITEM_TYPE_DIVIDER = 3;
    private static final String QR_CDOE_ID = "qrcodeID";
    private static final String RECEIVER_CREDITS = "receiverCredits";
    private static final String RECEIVER_EMAIL = "receiverEMail";
    private static final String RECEIVER_EXPIRED_AT = "receiverExpiredAt";
    private static final String RECEIVER_ID = "receiverID";
    private static final String RECEIVER_TOKEN = "receiverToken";
    private static final String SENDER_CREDITS = "senderCredits";
    private static final String SENDER_EMAIL = "senderEMail";
    private static final String SENDER_EXPIRED_AT = "senderExpiredAt";
    private static final String SENDER_ID = "senderID";
    private static final String SENDER_TOKEN = "senderToken";
    private static final String SQR_COMMENT = "sqr_comment";
    private static final String STATUS = "status";
    private static final String TAG = "CreditItem";
    private static final String TRANSFER_EXPIRY = "transferExpiry";
    private static final String TYPE = "type";
    /**
     * Placeholder held by qrcodeID, senderID and receiverID until real values are set.
     */
    public static final String UNSPECIFIED_UID = "-1";
    private static final String UPDATE_AT = "updateAt";
    /**
     * Items marked pending by setInMemoryPending. The set is static, so a mark made through one
     * object is seen through any other object with the same id, and it lasts only as long as the
     * process.
     */
    private static HashSet<CreditItem> pendingSet = new HashSet<>();
    /**
     * Items flagged by needReload, matched by id in the same way as pendingSet.
     */
    private static HashSet<CreditItem> pendingReloadSet = new HashSet<>();

    /**
     * Returns the name shown for the other party of a transfer. The signed-in email is the stored
     * owner when WalletUtils.isSignUpContactNotOwner() is true, and otherwise the sign-up
     * contact's email. Types that leave the switch by break (QRCode, and r2d2 without "done")
     * continue to the qrcodeID trimming below it, and unlisted types give an empty string.
     */
    public static String getUICreditContactName(CreditItem creditItem, Context context) {
        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        String email = WalletUtils.isSignUpContactNotOwner()
                ? SharedPrefManager.getInstance().getMelreZaOwner()
                : signUpContact.getEmail();
        // The comparison ignores case, so differing letter case in stored emails still marks the
        // user as the sender and selects the receiver-side names.
        if (email.equalsIgnoreCase(creditItem.getSenderEMail())) {
            // The current user sent this item: show the counterpart (receiver).
            switch (creditItem.getType()) {
                // The receiver email is shown in full, or "unknown" when it is empty.
                case "token-withdraw":
                case "usdt-buy":
                case "cybavocb-deposit":
                    if (!TextUtils.isEmpty(creditItem.getReceiverEMail())) {
                        return creditItem.getReceiverEMail();
                    }
                    return "unknown";
                // QRCode rows take their name from qrcodeID, handled after the switch.
                case "QRCode":
                    break;
                case "SQRCode": {
                    // extra holds JSON. When it parses to a BnsExtra the store name is used, while
                    // the empty default makes Gson return null and falls back to qrcodeID.
                    BnsExtra bnsExtra = new Gson().fromJson(creditItem.getExtra(), BnsExtra.class);
                    if (bnsExtra != null) {
                        return bnsExtra.store_name;
                    }
                    if (!creditItem.getQrcodeID().contains("Recharged")) {
                        return creditItem.getQrcodeID();
                    }
                    // Example: "Shop1-Recharged" splits to ["Shop1"], so "Shop1" is returned. A
                    // qrcodeID containing "Recharged" without the leading dash matches no split
                    // point and comes back whole.
                    String[] split = creditItem.getQrcodeID().split("-Recharged");
                    return split[0];
                }
                case "wallet-bind-email":
                case "wallet-bind-account":
                case "vip-reward":
                case "qrcode-init":
                case "vip-init":
                    // These five types all show the same service name resource.
                    return context.getString(R.string.point_transfer_history_cell_name_ix_service);
                case "r2d2":
                    // Only a qrcodeID containing "done" is trimmed here, e.g. "abc-done" gives
                    // "abc". Otherwise break leads to the qrcodeID handling after the switch.
                    if (!creditItem.getQrcodeID().contains("done")) {
                        break;
                    } else {
                        String[] split = creditItem.getQrcodeID().split("-done");
                        return split[0];
                    }
                case "PQRCode":
                    return creditItem.getQrcodeID();
                case "R9Console":
                    // The domain after '@' in the sender email picks the label: the fixed domain
                    // gives the service label, and any other domain is passed as the argument of
                    // the admin label.
                    if (!creditItem.getSenderEMail().split("@")[1].equalsIgnoreCase("company.example")) {
                        return context.getString(R.string.point_transfer_history_cell_event_r9_admin, creditItem.senderEMail.split("@")[1]);
                    }
                    return context.getString(R.string.point_transfer_history_cell_event_ix_service);
                case "transfer":
                    // A transfer whose status is "returned" or "rejected" (ignoring case) shows
                    // the service name. Any other status shows the local part of the receiver
                    // email, or "unknown" when that email is empty.
                    if (!creditItem.getType().equalsIgnoreCase("transfer") || (!creditItem.getStatus().equalsIgnoreCase("returned") && !creditItem.getStatus().equalsIgnoreCase("rejected"))) {
                        if (!TextUtils.isEmpty(creditItem.getReceiverEMail())) {
                            return WalletUtils.getLocalPart(creditItem.getReceiverEMail());
                        }
                        return "unknown";
                    }
                    return context.getString(R.string.point_transfer_history_cell_name_ix_service);
                case "r2tzswap":
                    if (!TextUtils.isEmpty(creditItem.getReceiverEMail())) {
                        // A non-empty receiver email only selects the fixed label; the email
                        // itself is not shown.
                        return "R2 Trust Zone";
                    }
                    return "unknown";
                case "agora-call":
                    return context.getString(R.string.point_transfer_history_cell_name_ix_service);
                default:
                    return "";
            }
            // Reached only by QRCode and by r2d2 without "done"; it uses the same "-Recharged"
            // trimming as the SQRCode fallback.
            if (!creditItem.getQrcodeID().contains("Recharged")) {
                return creditItem.getQrcodeID();
            }
            String[] split = creditItem.getQrcodeID().split("-Recharged");
            return split[0];
        }
        // The user did not send this item, so the sender fields name the counterpart. Each case
        // mirrors the branch above with the sender email in place of the receiver's.
        switch (creditItem.getType()) {
            case "token-withdraw":
            case "usdt-buy":
            case "cybavocb-deposit":
                if (!TextUtils.isEmpty(creditItem.getSenderEMail())) {
                    return creditItem.getSenderEMail();
                }
                return "unknown";
            case "QRCode":
                break;
            case "SQRCode": {
                BnsExtra bnsExtra = new Gson().fromJson(creditItem.getExtra(), BnsExtra.class);
                if (bnsExtra != null) {
                    return bnsExtra.store_name;
                }
                if (!creditItem.getQrcodeID().contains("Recharged")) {
                    return creditItem.getQrcodeID();
                }
                String[] split = creditItem.getQrcodeID().split("-Recharged");
                return split[0];
            }
            case "wallet-bind-email":
            case "wallet-bind-account":
            case "vip-reward":
            case "qrcode-init":
            case "vip-init":
                return context.getString(R.string.point_transfer_history_cell_name_ix_service);
            case "r2d2":
                if (!creditItem.getQrcodeID().contains("done")) {
                    break;
                } else {
                    String[] split = creditItem.getQrcodeID().split("-done");
                    return split[0];
                }
            case "PQRCode":
                return creditItem.getQrcodeID();
            case "R9Console":
                if (!creditItem.getSenderEMail().split("@")[1].equalsIgnoreCase("company.example")) {
                    return context.getString(R.string.point_transfer_history_cell_event_r9_admin, creditItem.senderEMail.split("@")[1]);
                }
                return context.getString(R.string.point_transfer_history_cell_event_ix_service);
            case "transfer":
                if (!creditItem.getType().equalsIgnoreCase("transfer") || (!creditItem.getStatus().equalsIgnoreCase("returned") && !creditItem.getStatus().equalsIgnoreCase("rejected"))) {
                    // The sender email goes to WalletUtils.getLocalPart without the empty check
                    // used in the sender-side branch.
                    return WalletUtils.getLocalPart(creditItem.getSenderEMail());
                }
                return context.getString(R.string.point_transfer_history_cell_name_ix_service);
            case "r2tzswap":
                // Here the fixed label is returned whatever the sender email holds.
                return "R2 Trust Zone";
            case "agora-call":
                return context.getString(R.string.point_transfer_history_cell_name_ix_service);
            default:
                return "";
        }
        // Reached only by QRCode and by r2d2 without "done", with the same trimming as above.
        if (!creditItem.getQrcodeID().contains("Recharged")) {
            return creditItem.getQrcodeID();
        }
        String[] split = creditItem.getQrcodeID().split("-Recharged");
        return split[0];
    }

    /**
     * Returns the event label for a history row, chosen by type. Unlisted types return the raw
     * type string, and "all" returns an empty string.
     */
    public static String getUICreditType(CreditItem creditItem, Context context) {
        switch (creditItem.getType()) {
            case "token-withdraw":
                // A status equal to "cb-aml" (ignoring case) switches to the AML-rejected label.
                // An empty or any other status keeps the withdraw label.
                return TextUtils.isEmpty(creditItem.getStatus()) || !creditItem.getStatus().equalsIgnoreCase("cb-aml") ? context.getString(R.string.history_item_transaction_type_token_withdraw) : context.getString(R.string.history_item_transaction_type_cybavocb_aml_rejected);
            case "QRCode":
                return context.getString(R.string.point_transfer_history_cell_event_qrcode_in);
            case "SQRCode":
                return context.getString(R.string.point_transfer_history_cell_event_store_qrcode);
            case "wallet-bind-email":
                return context.getString(R.string.label_text_d2_wallet_bind_email);
            case "wallet-bind-account":
                return context.getString(R.string.label_text_d2_wallet_bind_account);
            case "usdt-buy":
                return context.getString(R.string.history_item_transaction_type_usdt_buy);
            case "vip-reward":
                return context.getString(R.string.point_transfer_history_cell_event_vip_reward);
            case "all":
                return "";
            case "r2d2":
                // The r2d2 label tries three sources in order: a stored store whose uuid appears
                // in qrcodeID, then store data in extra, then a generic resource.
                Set<String> loadMelreZaStoreList = SharedPrefManager.getInstance().loadMelreZaStoreList();
                if (loadMelreZaStoreList != null && !loadMelreZaStoreList.isEmpty()) {
                    // Each set entry is a JSON string parsed into R2MelreZaStore, and the first
                    // whose uuid is contained in qrcodeID wins. With several matches, the set's
                    // iteration order decides.
                    String[] strArr = new String[loadMelreZaStoreList.size()];
                    loadMelreZaStoreList.toArray(strArr);
                    for (int i = 0; i < strArr.length; i++) {
                        R2MelreZaStore r2MelreZaStore = new Gson().fromJson(strArr[i], R2MelreZaStore.class);
                        if (creditItem.getQrcodeID().contains(r2MelreZaStore.uuid)) {
                            // The store count is padded to four digits, e.g. store_couts 7 and
                            // store "North" give "0007 North" as the format argument.
                            return context.getString(R.string.point_transfer_history_cell_event_d2_wallet_with_store_name, String.format("%04d", Integer.valueOf(r2MelreZaStore.store_couts)) + " " + r2MelreZaStore.store);
                        }
                    }
                }
                // extra is checked for emptiness before parsing, so the default "" never reaches
                // Gson here.
                if (!TextUtils.isEmpty(creditItem.extra)) {
                    GetAccountCreditTransferHistoryResponse.HistoryExtra historyExtra = new Gson().fromJson(creditItem.extra, GetAccountCreditTransferHistoryResponse.HistoryExtra.class);
                    if (historyExtra != null) {
                        return context.getString(R.string.point_transfer_history_cell_event_d2_wallet_with_store_name, String.format("%04d", Integer.valueOf(historyExtra.store_counts)) + " " + historyExtra.store);
                    }
                }
                return context.getString(R.string.notification_title_point_transfer_updated_by_r2d2);
            case "PQRCode":
                return context.getString(R.string.point_transfer_history_cell_event_qrcode_in);
            case "R9Console":
                if (!creditItem.getSenderEMail().split("@")[1].equalsIgnoreCase("company.example")) {
                    return context.getString(R.string.point_transfer_history_cell_event_r9_admin, creditItem.senderEMail.split("@")[1]);
                }
                return context.getString(R.string.point_transfer_history_cell_event_ix_service);
            case "qrcode-init":
                return context.getString(R.string.point_transfer_history_cell_event_qrcode_init);
            case "transfer":
                // A returned or rejected transfer (ignoring case) gets the recycle label; any
                // other status gets the incoming-points label.
                if (creditItem.getType().equalsIgnoreCase("transfer") && (creditItem.getStatus().equalsIgnoreCase("returned") || creditItem.getStatus().equalsIgnoreCase("rejected"))) {
                    return context.getString(R.string.point_transfer_history_cell_event_transfer_points_recycle);
                }
                return context.getString(R.string.point_transfer_history_cell_event_transfer_points_in);
            case "vip-init":
                return context.getString(R.string.point_transfer_history_cell_event_vip_init);
            case "r2tzswap":
                return context.getString(R.string.label_text_r2_swap);
            case "agora-call":
                return context.getString(R.string.point_transfer_history_cell_event_agora_call);
            case "cybavocb-deposit":
                // Same status rule as token-withdraw: "cb-aml" selects the AML-rejected label,
                // anything else the deposit label.
                return TextUtils.isEmpty(creditItem.getStatus()) || !creditItem.getStatus().equalsIgnoreCase("cb-aml") ? context.getString(R.string.history_item_transaction_type_cybavocb_deposit) : context.getString(R.string.history_item_transaction_type_cybavocb_aml_rejected);
            default:
                return creditItem.getType();
        }
    }

    /**
     * True while an item with the same id is in the shared pending set.
     */
    public static boolean isInMemoryPending(CreditItem creditItem) {
        return pendingSet.contains(creditItem);
    }

    public static boolean isReloadNeeded(CreditItem creditItem) {
        return pendingReloadSet.contains(creditItem);
    }

    /**
     * Adds or removes the item in the shared reload set. Adding an id already present leaves the
     * set unchanged, and removing an absent one does nothing.
     */
    public static void needReload(CreditItem creditItem, boolean isNeeded) {
        if (isNeeded) {
            pendingReloadSet.add(creditItem);
        } else {
            pendingReloadSet.remove(creditItem);
        }
    }

    /**
     * Same add/remove rule as needReload, applied to pendingSet.
     */
    public static void setInMemoryPending(CreditItem creditItem, boolean isPending) {
        if (isPending) {
            pendingSet.add(creditItem);
        } else {
            pendingSet.remove(creditItem);
        }
    }

    /**
     * Equality rests only on id, so two objects with the same id count as one item in the static
     * sets even if their other fields differ. Items never given an id all hold 0 and so all equal
     * one another.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CreditItem && ((CreditItem) obj).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        // Narrows id to int, which keeps it consistent with equals: equal ids always give equal
        // hashes.
        return (int) this.getId();
    }

    /**
     * Set only through setId; every constructor leaves it at 0.
     */
    private long id;
    private String qrcodeID = UNSPECIFIED_UID;
    private String senderID = UNSPECIFIED_UID;
    private String senderToken = "";
    private String senderEMail = "";

    private double credits = 0;

    private String type = "";
    private String status = "";
    private long createdAt = 0;
    private long transferExpiry = 0;
    private long senderExpiredAt = 0;
    private int senderCredits = 0;
    private long updateAt = 0;

    private String receiverID = UNSPECIFIED_UID;
    private String receiverToken = "";
    private String receiverEMail = "";
    private long receiverExpiredAt = 0;
    private int receiverCredits = 0;

    /**
     * JSON text read as BnsExtra by getUICreditContactName and as HistoryExtra by getUICreditType;
     * an empty string means no extra data.
     */
    private String extra = "";
    /**
     * Backing field for getComment and setComment.
     */
    private String sqr_comment = "";

    /**
     * Stays ITEM_TYPE_CREDITITEM unless the one-argument constructor passes another kind, such as
     * ITEM_TYPE_DIVIDER.
     */
    private int mItemType = ITEM_TYPE_CREDITITEM;

    public CreditItem() {
    }

    /**
     * Builds a bare row of the given kind, e.g. a divider, with every data field at its default.
     */
    public CreditItem(int item_type) {
        mItemType = item_type;
    }

    /**
     * Fills every transfer field except id, extra and sqr_comment, which keep their defaults until
     * their setters are called.
     */
    public CreditItem(String qrcodeID, String senderID, String senderToken, String senderEMail, double credits, String type, String status, long createdAt,
                      long transferExpiry, long senderExpiredAt, int senderCredits, long updateAt,
                      String receiverID, String receiverToken, String receiverEMail, long receiverExpiredAt, int receiverCredits) {
        this.qrcodeID = qrcodeID;
        this.senderID = senderID;
        this.senderToken = senderToken;
        this.senderEMail = senderEMail;
        this.credits = credits;
        this.type = type;
        this.status = status;
        this.createdAt = createdAt;
        this.transferExpiry = transferExpiry;
        this.senderExpiredAt = senderExpiredAt;
        this.senderCredits = senderCredits;
        this.updateAt = updateAt;
        this.receiverID = receiverID;
        this.receiverToken = receiverToken;
        this.receiverEMail = receiverEMail;
        this.receiverExpiredAt = receiverExpiredAt;
        this.receiverCredits = receiverCredits;

        // Sets the normal row kind, the same value as the field default.
        mItemType = ITEM_TYPE_CREDITITEM;
    }

    public String getComment() {
        return sqr_comment;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public double getCredits() {
        return credits;
    }

    public String getExtra() {
        return extra;
    }

    public long getId() {
        return id;
    }

    public int getItemType() {
        return mItemType;
    }

    public String getQrcodeID() {
        return qrcodeID;
    }

    public int getReceiverCredits() {
        return receiverCredits;
    }

    public String getReceiverEMail() {
        return receiverEMail;
    }

    public long getReceiverExpiredAt() {
        return receiverExpiredAt;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public String getReceiverToken() {
        return receiverToken;
    }

    public int getSenderCredits() {
        return senderCredits;
    }

    public String getSenderEMail() {
        return senderEMail;
    }

    public long getSenderExpiredAt() {
        return senderExpiredAt;
    }

    public String getSenderID() {
        return senderID;
    }

    public String getSenderToken() {
        return senderToken;
    }

    public String getStatus() {
        return status;
    }

    public long getTransferExpiry() {
        return transferExpiry;
    }

    public String getType() {
        return type;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setComment(String comment) {
        this.sqr_comment = comment;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setQrcodeID(String qrcodeID) {
        this.qrcodeID = qrcodeID;
    }

    public void setReceiverCredits(int receiverCredits) {
        this.receiverCredits = receiverCredits;
    }

    public void setReceiverEMail(String receiverEMail) {
        this.receiverEMail = receiverEMail;
    }

    public void setReceiverExpiredAt(long receiverExpiredAt) {
        this.receiverExpiredAt = receiverExpiredAt;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public void setReceiverToken(String receiverToken) {
        this.receiverToken = receiverToken;
    }

    public void setSenderCredits(int senderCredits) {
        this.senderCredits = senderCredits;
    }

    public void setSenderEMail(String senderEMail) {
        this.senderEMail = senderEMail;
    }

    public void setSenderExpiredAt(long senderExpiredAt) {
        this.senderExpiredAt = senderExpiredAt;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public void setSenderToken(String senderToken) {
        this.senderToken = senderToken;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTransferExpiry(long transferExpiry) {
        this.transferExpiry = transferExpiry;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }
}
