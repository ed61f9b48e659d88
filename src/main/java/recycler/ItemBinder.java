package recycler;

/**
 * One kind of row of a BaseRecyclerAdapter: which items it shows, its layout, and how it binds
 * an item to the row's views.
 */
public interface ItemBinder {
    boolean isForViewType(Object item, int position);

    void onBindViewHolder(ItemViewHolder holder, Object item, int position);

    int getLayoutId();
}
