/*
 * Rows are built in two steps: getItemViewType picks a binder index for the item at a position,
 * onCreateViewHolder inflates that binder's layout once per holder and wires its click handlers,
 * and onBindViewHolder fills the holder from the item through the same binder. The adapter's own
 * list and the binder list are shared by all three steps. Binders must be added before rows are
 * shown. The list methods only change the list, so the caller refreshes the view.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import recycler.ItemBinder;
import recycler.ItemViewHolder;

/**
 * A list adapter whose rows come from the ItemBinders added with addDelegate: an item's view type
 * is the index of the first binder that takes it, and that binder's layout and binding make the
 * row. Clicks on a row go to the ContactItemClickListener.
 */
public class BaseRecyclerAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    public interface ContactItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder viewHolder, Object item, int position);

        boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, Object item, int position);
    }

    public Context mContext;
    protected Context context;
    protected List mItems = new ArrayList();
    /**
     * The text a search filters the list by, for rows that highlight it; null when none.
     */
    protected String mSearchText;
    /**
     * A binder's place here is its view type. With binder A at index 0 and B at index 1, an item
     * both accept gets type 0 and is always drawn by A.
     */
    private final List<ItemBinder> delegates = new ArrayList<>();
    private ContactItemClickListener itemClickListener;

    public BaseRecyclerAdapter(Context context) {
        this.mContext = context;
        this.context = context;
    }

    public void addDelegate(ItemBinder delegate) {
        delegates.add(delegate);
    }

    public void addItemViewDelegate(ItemBinder delegate) {
        addDelegate(delegate);
    }

    public void addItemBinder(ItemBinder delegate) {
        addDelegate(delegate);
    }

    /**
     * Like the other aliases, this appends, so earlier binders stay and keep their priority.
     */
    public void setItemBinder(ItemBinder delegate) {
        addDelegate(delegate);
    }

    /**
     * The list passed in must not be the one getItems returns: clearing first would leave nothing
     * to copy and the adapter would end empty.
     */
    public void setItems(List items) {
        mItems.clear();
        mItems.addAll(items);
    }

    public void addItems(List items) {
        mItems.addAll(items);
    }

    public void clear() {
        mItems.clear();
    }

    public void clearItems() {
        clear();
    }

    public void reset() {
        clear();
    }

    public void setFilterKeyword(String searchText) {
        mSearchText = searchText;
    }

    public void setItemClickListener(ContactItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * This is the live list, so changes made through it show on the next bind.
     */
    public List getItems() {
        return mItems;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mItems.get(position);
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.get(i).isForViewType(item, position)) {
                return i;
            }
        }
        // Every item must be accepted by some binder, or laying out the row throws.
        throw new IllegalArgumentException("No ItemBinder for the item at position " + position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(mContext).inflate(delegates.get(viewType).getLayoutId(), parent, false);
        final ItemViewHolder holder = new ItemViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a recycled holder reports its current
                // item; NO_POSITION, seen while the row is being removed, is ignored.
                int position = holder.getAdapterPosition();
                if (itemClickListener != null && position != RecyclerView.NO_POSITION) {
                    itemClickListener.onItemClick(view, holder, mItems.get(position), position);
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                // Without a listener the long click returns false and is not consumed.
                return itemClickListener != null && position != RecyclerView.NO_POSITION
                        && itemClickListener.onItemLongClick(view, holder, mItems.get(position), position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // The holder already carries the type chosen in getItemViewType, so the binder is not
        // searched again.
        delegates.get(holder.getItemViewType()).onBindViewHolder(holder, mItems.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
