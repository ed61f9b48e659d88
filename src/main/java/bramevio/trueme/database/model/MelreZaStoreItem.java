/*
 * Holds one store entry, with Gson names for its JSON keys, and can be built by copying the fields
 * of an R2MelreZaStore. mItemType separates normal rows from divider rows. Two static in-memory
 * sets, shared by all instances, mark entries as pending or as needing reload. Since equals is not
 * overridden, these sets match entries by object identity.
 */
package bramevio.trueme.database.model;

import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2StoreExtra;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;

public class MelreZaStoreItem implements Serializable {
    public static final int ITEM_TYPE_CREDITITEM = 2;
    public static final int ITEM_TYPE_DIVIDER = 3;
    @SerializedName("id")
    public int id = 0;
    @SerializedName("login_id")
    public String login_id = "";
    @SerializedName("store")
    public String store = "";
    @SerializedName("type")
    public String type = "r2d2";
    @SerializedName("uuid")
    public String uuid = "";
    /**
     * The JSON key is "store_couts", the same field name R2MelreZaStore uses.
     */
    @SerializedName("store_couts")
    public int store_couts = 0;
    @SerializedName("coin_name")
    public String coin_name = "";
    @SerializedName("extra")
    public D2StoreExtra extra;
    @SerializedName("counts")
    public MelreZaBalanceCounts counts;
    private int mItemType;
    /**
     * Static and held only in memory; an entry stays here until setInMemoryPending removes that
     * same object.
     */
    private static HashSet<MelreZaStoreItem> pendingSet = new HashSet<>();
    private static HashSet<MelreZaStoreItem> pendingReloadSet = new HashSet<>();

    /**
     * The no-argument constructor gives a normal row; Gson uses such a constructor when one
     * exists.
     */
    public MelreZaStoreItem() {
        mItemType = ITEM_TYPE_CREDITITEM;
    }

    public MelreZaStoreItem(int item_type) {
        mItemType = item_type;
    }

    public int getItemType() {
        return mItemType;
    }

    public static boolean isInMemoryPending(MelreZaStoreItem melreZaStoreItem) {
        return pendingSet.contains(melreZaStoreItem);
    }

    public static boolean isReloadNeeded(MelreZaStoreItem melreZaStoreItem) {
        return pendingReloadSet.contains(melreZaStoreItem);
    }

    public static void needReload(MelreZaStoreItem melreZaStoreItem, boolean isNeeded) {
        if (isNeeded) {
            pendingReloadSet.add(melreZaStoreItem);
        } else {
            pendingReloadSet.remove(melreZaStoreItem);
        }
    }

    public static void setInMemoryPending(MelreZaStoreItem melreZaStoreItem, boolean isPending) {
        if (isPending) {
            pendingSet.add(melreZaStoreItem);
        } else {
            pendingSet.remove(melreZaStoreItem);
        }
    }

    public MelreZaStoreItem(R2MelreZaStore r2MelreZaStore) {
        // Set to -1 while the fields are copied, then to ITEM_TYPE_CREDITITEM at the end.
        mItemType = -1;
        this.type = r2MelreZaStore.type;
        this.id = r2MelreZaStore.id;
        this.login_id = r2MelreZaStore.login_id;
        this.store = r2MelreZaStore.store;
        this.uuid = r2MelreZaStore.uuid;
        this.store_couts = r2MelreZaStore.store_couts;
        this.coin_name = r2MelreZaStore.coin_name;
        // A null extra or counts in the source leaves the matching field untouched, and since
        // those fields have no initializer they stay null.
        if (r2MelreZaStore.extra != null) {
            this.extra = r2MelreZaStore.extra;
        }
        if (r2MelreZaStore.counts != null) {
            this.counts = r2MelreZaStore.counts;
        }
        mItemType = ITEM_TYPE_CREDITITEM;
    }
}
