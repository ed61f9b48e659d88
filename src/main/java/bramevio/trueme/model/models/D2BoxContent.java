/*
 * Wraps a transaction record, an authorization record or a divider as one list item, and
 * getItemType tells which of the two record fields is filled. The record constructors copy the
 * record's update time into updateAt. The no-argument constructor yields a divider with no record
 * attached.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;

import util.AppLogger;

public class D2BoxContent  {
    private static final String TAG = AppLogger.getTagPrefix() + "D2BoxContent";

    public static final int ITEM_TYPE_R2BOX_ITEM = 1;
    public static final int ITEM_TYPE_R2BOX_AUTH_ITEM = 2;
    public static final int ITEM_TYPE_DIVIDER = 3;

    private int mItemType;

    public R2BoxTransactionItem r2BoxTransactionItem;
    public R2BoxAuthItem r2BoxAuthItem;
    public int updateAt = 0;

    public D2BoxContent() {
        mItemType = ITEM_TYPE_DIVIDER;
    }

    /**
     * A null item throws NullPointerException at getUpdatedAt. The long update time is narrowed to
     * int, so values above Integer.MAX_VALUE wrap to a different number.
     */
    public D2BoxContent(R2BoxTransactionItem item) {
        mItemType = -1;
        r2BoxTransactionItem = item;
        updateAt = (int)r2BoxTransactionItem.getUpdatedAt();
        mItemType = ITEM_TYPE_R2BOX_ITEM;

    }
    public D2BoxContent(R2BoxAuthItem item) {
        mItemType = -1;
        r2BoxAuthItem = item;
        updateAt = r2BoxAuthItem.getUpdatedAt();
        mItemType = ITEM_TYPE_R2BOX_AUTH_ITEM;
    }

    /**
     * The type is stored as given without checking it against the constants, no record is attached
     * and updateAt stays 0.
     */
    public D2BoxContent(int itemType){
        mItemType = itemType;
    }

    public int getItemType() {
        return mItemType;
    }

    public R2BoxAuthItem getR2BoxAuthItem() {
        return r2BoxAuthItem;
    }

    public R2BoxTransactionItem getR2BoxTransactionItem() {
        return r2BoxTransactionItem;
    }

    /**
     * Neither setter changes mItemType or updateAt, so these can disagree with the record that is
     * attached afterwards.
     */
    public void setR2BoxAuthItem(R2BoxAuthItem r2BoxAuthItem) {
        this.r2BoxAuthItem = r2BoxAuthItem;
    }

    public void setR2BoxTransactionItem(R2BoxTransactionItem r2BoxTransactionItem) {
        this.r2BoxTransactionItem = r2BoxTransactionItem;
    }
}
