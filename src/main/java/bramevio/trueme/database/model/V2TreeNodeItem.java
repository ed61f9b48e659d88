/*
 * Represents one node of a tree as a serializable list item, either copied field by field from a
 * V2BFSNode or filled in through setters. A node's identity is its integer id alone, because
 * equals and hashCode both use it. Two static sets rely on that identity to track, across every
 * instance, which nodes are pending and which need reloading. Several checks deserialize JSON from
 * SharedPrefManager with Gson on each call and compare a node's level against the user's stored
 * node or tree.
 */
package bramevio.trueme.database.model;

import bramevio.trueme.cloud.ruby.model.v2.V2BFSNode;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.model.SharedPrefManager;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.HashSet;

public class V2TreeNodeItem implements Serializable{

    private static final String TAG = V2TreeNodeItem.class.getSimpleName();

    public static final int ITEM_TYPE_DIVIDER = 3;
    public static final int ITEM_TYPE_R2BOX_AUTH_ITEM = 4;

    /**
     * Process-wide sets shared by all instances. Membership follows equals and hashCode, so a
     * fresh copy with the same id counts as already present.
     */
    private static HashSet<V2TreeNodeItem> pendingSet = new HashSet<>();
    private static HashSet<V2TreeNodeItem> pendingReloadSet = new HashSet<>();

    /**
     * The no-argument constructor assigns this same default, so only the int constructor yields a
     * divider or any other type.
     */
    private int mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;
    
    public int childOobeCounts;
    public int[] childrenId;
    public String coinName;
    public String createdAt;
    public String currencyEquivalent;
    public boolean disable;
    public String email;
    public String code;
    public String extra;
    public int height;
    public int id;
    public boolean isRootNode = false;
    public int level;
    public boolean oobed = false;
    public int ordinal;
    public int parentId;
    public int quota;
    public int quotaUsed;
    public int counts;
    public String r9AccountUuid;
    public int treeId;
    public String updatedAt;
    public String uuid;
    /**
     * When filled by the V2BFSNode constructor, this holds Gson JSON text rather than the raw
     * value, so readers must parse it back.
     */
    public String wallet_address;

    /**
     * Kept apart from id and not part of equals or hashCode. Only the setId(long) overload writes
     * it.
     */
    private long key_id;

    public V2TreeNodeItem() {
        mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;
    }

    public V2TreeNodeItem(int mItemType) {
        this.mItemType = mItemType;
    }

    /**
     * mItemType is set to -1 here but reset to the auth-item type at the end, so the built item is
     * an auth item. The childrenId array reference is shared with the source node, not cloned, and
     * extra starts as an empty string instead of being copied.
     */
    public V2TreeNodeItem(V2BFSNode root) {
        mItemType = -1;
        this.childOobeCounts = root.childOobeCounts;
        this.childrenId = root.childrenId;
        this.coinName = root.coinName;
        this.createdAt = root.createdAt;
        this.currencyEquivalent = root.currencyEquivalent;
        this.disable = root.disable;
        this.email = root.email;
        this.code = root.code;
        this.extra = "";
        this.height = root.height;
        this.id = root.id;
        this.isRootNode = root.isRootNode;
        this.level = root.level;
        this.oobed = root.oobed;
        this.ordinal = root.ordinal;
        this.parentId = root.parentId;
        this.quota = root.quota;
        this.quotaUsed = root.quotaUsed;
        this.counts = root.counts;
        this.r9AccountUuid = root.r9AccountUuid;
        this.treeId = root.treeId;
        this.updatedAt = root.updatedAt;
        this.uuid = root.uuid;
        this.wallet_address = new Gson().toJson(root.wallet_address);
        mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;
    }

    /**
     * The result depends on baseNode and the stored node, not on this instance. If nothing is
     * stored or it parses to null, the code returns true. Example: with a stored level of 1, a
     * baseNode at level 2 gives 1+2>2, which is true, while level 3 gives 3>3, which is false. So
     * only nodes fewer than two levels below the stored node pass.
     */
    public boolean canDownLineQrCodeShow(V2TreeNodeItem baseNode){
        V2TreeNodeItem rootNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
        if (rootNode == null){
            return true;//let qr code show to user
        }else {
            if (rootNode.level + 2> baseNode.level){
                return true;
            }else {
                return false;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so two items that differ in every other field still count as
        // equal.
        if (obj instanceof V2TreeNodeItem && ((V2TreeNodeItem) obj).getId() == (this.getId())) {
            return true;
        }
        return false;
    }

    public int getChildOobeCounts() {
        return childOobeCounts;
    }

    public int[] getChildrenId() {
        return childrenId;
    }

    public String getCode() {
        return code;
    }

    public String getCoinName() {
        return coinName;
    }

    public int getCounts() {
        return counts;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCurrencyEquivalent() {
        return currencyEquivalent;
    }

    public String getEmail() {
        return email;
    }

    public String getExtra() {
        return extra;
    }

    public int getHeight() {
        return height;
    }

    public int getId() {
        return id;
    }

    public int getItemType() {
        return mItemType;
    }

    public long getKeyId() {
        return key_id;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Falls back to a depth of 5 when no tree is stored or the stored text parses to null.
     */
    public int getMaxDepth(){
        V2Tree tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(),V2Tree.class);
        return tree!= null? tree.maxDepth :5;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getParentId() {
        return parentId;
    }

    public int getQuota() {
        return quota;
    }

    public int getQuotaUsed() {
        return quotaUsed;
    }

    public String getR9AccountUuid() {
        return r9AccountUuid;
    }

    public int getTreeId() {
        return treeId;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getUuid() {
        return uuid;
    }

    public String getWallet_address() {
        return wallet_address;
    }

    @Override
    public int hashCode() {
        // Returns the id so that hashing stays consistent with the id-only equals used by the
        // static sets.
        return getId();
    }

    public boolean isDisable() {
        return disable;
    }

    /**
     * This ignores the instance's own fields and looks only at the stored user node. It returns
     * true only when that node exists and its level is above 1.
     */
    public boolean isDownLine(){
        V2TreeNodeItem rootNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
        if (rootNode!=null){
            if (rootNode.level > 1){
                return true;
            }else {
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Looks up the node by id, so any item with the same id matches.
     */
    public static boolean isInMemoryPending(V2TreeNodeItem baseNode){
        return pendingSet.contains(baseNode);
    }

    public static boolean isReloadNeeded(V2TreeNodeItem baseNode){
        return pendingReloadSet.contains(baseNode);
    }

    /**
     * A node counts as at maximum depth when its level equals the stored maxDepth, or else when
     * its level is above 4. Example: with a maxDepth of 6, level 6 matches directly, level 5 still
     * returns true through the second test, and level 4 returns false. With no stored tree, only
     * levels above 4 return true.
     */
    public boolean isMaxDepthChild(){
        boolean isMax = false;
        V2Tree tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(),V2Tree.class);
        if (tree != null && this.level == tree.maxDepth){
            isMax = true;
        }else {
            if (this.level> 4){
                isMax = true;
            }
        }
        return isMax;
    }

    public boolean isOobed() {
        return oobed;
    }

    public boolean isRootNode() {
        return isRootNode;
    }

    /**
     * The flag chooses between adding and removing. Removal matches by id, so it can clear an
     * entry that was added through a different instance.
     */
    public static void needReload(V2TreeNodeItem item, boolean reload) {
        if (reload) {
            pendingReloadSet.add(item);
        } else {
            pendingReloadSet.remove(item);
        }
    }

    public static void setInMemoryPending(V2TreeNodeItem item, boolean pending) {
        if (pending) {
            pendingSet.add(item);
        } else {
            pendingSet.remove(item);
        }
    }

    public void setChildOobeCounts(int childOobeCounts) {
        this.childOobeCounts = childOobeCounts;
    }

    public void setChildrenId(int[] childrenId) {
        this.childrenId = childrenId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    public void setCounts(int counts) {
        this.counts = counts;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setCurrencyEquivalent(String currencyEquivalent) {
        this.currencyEquivalent = currencyEquivalent;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * This overload writes key_id, not id. An int argument resolves to setId(int), so only a long
     * value reaches this one.
     */
    public void setId(long key_id) {
        this.key_id = key_id;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOobed(boolean oobed) {
        this.oobed = oobed;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public void setQuotaUsed(int quotaUsed) {
        this.quotaUsed = quotaUsed;
    }

    public void setR9AccountUuid(String r9AccountUuid) {
        this.r9AccountUuid = r9AccountUuid;
    }

    public void setRootNode(boolean rootNode) {
        isRootNode = rootNode;
    }

    public void setTreeId(int treeId) {
        this.treeId = treeId;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Stores the value exactly as given, without the JSON encoding that the V2BFSNode constructor
     * applies.
     */
    public void setWallet_address(String wallet_address) {
        this.wallet_address = wallet_address;
    }
}
