/*
 * Holds one serializable approval record (emails, status code, uuid, service type, role,
 * timestamps, extra text) and adds static helpers that turn a record and a transaction response
 * item into display strings. Equality and hashing go by the id alone. Two static in-memory sets
 * rely on that id-based equality to track which records are pending and which need a reload. The
 * UI helpers read the signed-up contact from SharedPrefManager to decide whether the current user
 * is the sender.
 */
package bramevio.trueme.database.model;

import android.content.Context;

import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import app.util.WalletUtils;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;

public class R2BoxAuthItem implements Serializable{
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Class constants
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final String                  REJECT_AGREE            = "agree";
    public static final String                  REJECT_DISAGREE         = "disagree";

    public static final String                  UNSPECIFIED_UID    = "-1";

    public static final String SERVICE_TYPE_X3_SECRET_TUPLE             ="x3 secret tuple";
    public static final String SERVICE_TYPE_X3_SUPPORT                  ="x3 support";
    public static final String SERVICE_TYPE_APPROVE                     ="approve";

    // Ruby-R2 2FA approve state
    public static final String                  REJECTED            = "x";        // approve completed but rejected
    public static final String                  AGREE               = "v";        // approve completed and agreed
    public static final String                  ONGOING             = ">";        // approve on going, either agree or rejected
    public static final String                  ERROR               = "e";        // approve status error
    public static final String                  EXPIRED             = "e";        // approve expired

    public static final String                  RECEIVER            = "2fa approver";
    public static final String                  SENDER              = "2fa client";
    public static final String                  QRCODE              = "qr";

    private static final String                 TAG                 = "R2BoxAuthItem";
    /**
     * Starts at 0, and no constructor sets it, so records not yet given an id through setId all
     * compare equal and share one slot in the pending sets.
     */
    private long id;
    private int createdAt                   = 0;
    private String receiverEMail            = "";
    private String senderEMail              = "";
    private String status                   = "";
    private String uuid                     = "";
    private String service_type             = "";
    private String role                     = "";
    private int updateAt                    = 0;
    private int expiredAt                   = 0;
    private String extra                    = "";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // In Memory Pending Set
    //////////////////////////////////////////////////////////////////////////////////////////////
    private static HashSet<R2BoxAuthItem> pendingSet = new HashSet<R2BoxAuthItem>();
    private static HashSet<R2BoxAuthItem> pendingReloadSet = new HashSet<R2BoxAuthItem>();
    /**
     * True for any record whose id matches a member, even if it is a different instance from the
     * one that was added.
     */
    public static boolean isInMemoryPending(R2BoxAuthItem item) {
        return pendingSet.contains(item);
    }
    /**
     * A true flag adds the item and a false flag removes it; adding a second record with an id
     * already present leaves the first instance in the set.
     */
    public static void setInMemoryPending(R2BoxAuthItem item, boolean flag) {
        if(flag)
            pendingSet.add(item);
        else
            pendingSet.remove(item);
    }

    /**
     * Like isInMemoryPending, but checks the separate reload set, so a record can be in either
     * set, both, or neither.
     */
    public static boolean isReloadNeeded(R2BoxAuthItem item) {
        return pendingReloadSet.contains(item);
    }
    /**
     * Same add-or-remove rule as setInMemoryPending, applied to the reload set.
     */
    public static void needReload(R2BoxAuthItem item, boolean flag) {
        if(flag)
            pendingReloadSet.add(item);
        else
            pendingReloadSet.remove(item);
    }

    @Override
    public boolean equals(Object object) {
        // Only the id is compared; two records with id 7 but different status or emails are equal,
        // and anything that is not an R2BoxAuthItem, null included, is unequal.
        boolean sameSame = false;

        if (object instanceof R2BoxAuthItem)
        {
            sameSame = ((R2BoxAuthItem) object).getId() == getId();
        }

        return sameSame;
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the long id, so ids 1 and 4294967297 share a hash
        // yet stay unequal; equal ids always give equal hashes, which keeps this consistent with
        // equals.
        return (int)getId();
    }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // Item Type
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static final int ITEM_TYPE_DIVIDER = 3;
    public static final int ITEM_TYPE_R2BOX_AUTH_ITEM = 4;
    /**
     * Defaults to ITEM_TYPE_R2BOX_AUTH_ITEM; only the int constructor can set another type, such
     * as ITEM_TYPE_DIVIDER for a divider row.
     */
    private int mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;

    public R2BoxAuthItem() {
        super();
    }

    /**
     * Every data field keeps its default (empty strings, zero timestamps, id 0), so an item built
     * here is used only for its type.
     */
    public R2BoxAuthItem(int itemType) {

        mItemType = itemType;
    }

    /**
     * Copies every data field except id and extra, so the copy has id 0 and extra "" and equals
     * the source only when the source id is also 0.
     */
    public R2BoxAuthItem(R2BoxAuthItem opItem) {

        mItemType = -1;
        createdAt = opItem.createdAt;
        expiredAt = opItem.expiredAt;
        receiverEMail = opItem.receiverEMail;
        senderEMail = opItem.senderEMail;
        status = opItem.status;
        uuid = opItem.uuid;
        service_type = opItem.service_type;
        role = opItem.role;
        updateAt = opItem.updateAt;

        mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;
    }

    /**
     * The id is left at 0 and extra is reset to "", so setId must be called before the record can
     * be told apart in equals or the pending sets.
     */
    public R2BoxAuthItem(int createdAt, int expiredAt, String receiverEMail, String senderEMail, String status, String uuid, String service_type, String role, int updateAt) {
        this.extra = "";
        this.createdAt = createdAt;
        this.expiredAt = expiredAt;
        this.receiverEMail = receiverEMail;
        this.senderEMail = senderEMail;
        this.status = status;
        this.uuid = uuid;
        this.service_type = service_type;
        this.role = role;
        this.updateAt = updateAt;

        mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;
    }

    public int getItemType() {
        return mItemType;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Getter Setter
    //////////////////////////////////////////////////////////////////////////////////////////////
    public int getCreatedAt() {
        return createdAt;
    }

    public int getExpiredAt() {
        return expiredAt;
    }

    public String getExtra() {
        return extra;
    }

    public long getId() {
        return id;
    }

    public String getReceiverEMail() {
        return receiverEMail;
    }

    public String getRole() {
        return role;
    }

    public String getSenderEMail() {
        return senderEMail;
    }

    public String getServiceType() {
        return service_type;
    }

    public String getStatus() {
        return status;
    }

    public int getUpdatedAt() { return updateAt; }

    public String getUuid() {
        return uuid;
    }

    public void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    public void setExpiredAt(int expiredAt) {
        this.expiredAt = expiredAt;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReceiverEMail(String receiverEMail) {
        this.receiverEMail = receiverEMail;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setSenderEMail(String senderEMail) {
        this.senderEMail = senderEMail;
    }

    public void setServiceType(String service_type) {
        this.service_type = service_type;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUUId(String uuid) {
        this.uuid = uuid;
    }

    public void setUpdateAt(int updateAt) { this.updateAt = updateAt; }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Static UI & Logic Mapping Functions
    //////////////////////////////////////////////////////////////////////////////////////////////
    public static String getUICategory(
            GetR2BoxTransactionResp.List.Item uiItem
            , final R2BoxAuthItem authObj
            , final Context context) {
        // Both uiItem and context are ignored; the category is just the role string.
        return authObj.getRole();
    }
    public static String getUIContactName(
            GetR2BoxTransactionResp.List.Item uiItem
            , final R2BoxAuthItem authObj
            , final Context context) {
        // The loaded contact is dereferenced only when the sender email is valid, so an invalid
        // sender email never touches it.
        ContactShortcut loginUser = SharedPrefManager.getInstance().loadSignUpContact();

        // the sender check is evaluated but its result does not affect the returned name
        if(WalletUtils.isValidEmail(authObj.getSenderEMail())) {
            loginUser.getEmail ().equalsIgnoreCase (authObj.getSenderEMail ());
        }else {
            WalletUtils.isValidEmail(authObj.getReceiverEMail());
        }

        // A null role throws NullPointerException here instead of returning null, so callers
        // always get a non-null name or an exception.
        Objects.requireNonNull(authObj.getRole());
        return authObj.getRole();
    }
    public static String getUICounts(
            GetR2BoxTransactionResp.List.Item uiItem
            , final R2BoxAuthItem authObj
            , final Context context) {
        // With a valid sender email, the user counts as sender only when it matches the signed-up
        // contact's email, ignoring case. With an invalid sender email, any valid receiver email
        // also sets the flag.
        boolean isSender = false;

        ContactShortcut loginUser = SharedPrefManager.getInstance().loadSignUpContact ();
        // A sender email that fails the validity check sends control to the receiver branch, where
        // the logged-in user is not consulted at all.
        if(WalletUtils.isValidEmail (authObj.getSenderEMail ())) {
            if(loginUser.getEmail ().equalsIgnoreCase (authObj.getSenderEMail ())) {
                isSender = true;
            }
        }else {
            if(WalletUtils.isValidEmail(authObj.getReceiverEMail())) {
                isSender = true;
            }
        }

        // Turns uiItem.counts into text, with a leading minus for the sender: with counts 5, a
        // sender sees "-5" and anyone else sees "5".
        if(isSender) {
            return "-" + String.valueOf(uiItem.counts);
        }else {
            return String.valueOf(uiItem.counts);
        }
    }
}
