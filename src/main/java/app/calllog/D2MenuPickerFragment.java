/*
 * A dialog fragment that shows a two-entry menu in a ListView and turns a tap into a call on a
 * ContactCallbacks listener. onCreate fills the shared items list through loadItems, and
 * onCreateView binds an adapter that reads that same list. Each entry carries a fixed id (1 for
 * the currency entry, 0 for the sharing-wallet entry). onItemClick switches on that id, not on the
 * row position, then dismisses the dialog. Cancelling the dialog takes a separate route and calls
 * the listener's onShow.
 */
package app.calllog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.contact.actions.ContactCallbacks;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.model.SharedPrefManager;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class D2MenuPickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private static final String logTag = DebugLog.getTagPrefix() + "D2MenuFragment";


    /**
     * Reads the outer fragment's items list directly instead of holding its own copy, so it shows
     * exactly what loadItems added before the view was built.
     */
    private class PickerAdapter extends BaseAdapter {

        /**
         * Caches the two child views of a row so a recycled row does not have to look them up
         * again.
         */
        private class ViewHolder {
            public ImageView icon;
            public TextView label;
        }

        private Context context;

        public PickerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the entry's own id, not its position. Example: position 0 holds the currency
            // entry, so its id is 1, and onItemClick relies on that.
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                // Inflates with no parent; the ListView attaches the returned row itself.
                convertView = View.inflate(context, R.layout.fragment_history_group_picker_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.image);
                holder.label = (TextView) convertView.findViewById(R.id.text);
                // Keeps the holder on the row so the else branch can get it back when the ListView
                // passes the same row in again.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PickerItem item = items.get(position);
            if (holder != null && item != null) {
                if (holder.icon != null) {
                    int iconRes = item.getIconRes();
                    // An iconRes of -1 marks an entry without an icon, and the ImageView is then
                    // left as it is.
                    if (iconRes != -1) {
                        holder.icon.setImageResource(iconRes);
                    }
                }

                if (holder.label != null) {
                    holder.label.setText(item.getLabel());
                }
            }
            return convertView;
        }
    }

    /**
     * Value holder for one menu entry; its fields are set only by the constructor.
     */
    private class PickerItem {
        private String label;
        private int id;
        private int iconRes;

        public PickerItem(int id, String label, int iconRes) {
            this.id = id;
            this.label = label;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public int getId() {
            return id;
        }

        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Wrapped as a synchronized list; the adapter's count, item and id lookups all read it.
     */
    private final List<PickerItem> items = Collections.synchronizedList(new ArrayList<PickerItem>());
    private boolean loaded = false;

    private ContactCallbacks listener;

    /**
     * Adds the entries in display order: the currency entry (id 1) first, with a label from the
     * currency stored in SharedPrefManager, then the sharing-wallet entry (id 0).
     */
    private void loadItems() {
        this.getResources();

        items.add(
                new D2MenuPickerFragment.PickerItem(
                        1,
                        WalletUtils.getCurrencyDisplayNameByRate(SharedPrefManager.getInstance().getCurrency()),
                        R.drawable.swap_currency
                )
        );

        items.add(
                new D2MenuPickerFragment.PickerItem(
                        0,
                        WalletUtils.getLocalizedString(R.string.dialog_title_sharing_wallet),
                        R.drawable.wallet_set)
        );

    }




    /**
     * Runs when the dialog is cancelled rather than closed by a tap on an entry, and reports that
     * through onShow.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog's title area; a theme of 0 keeps the default theme.
        this.setStyle(BaseDialogFragment.STYLE_NO_TITLE, 0);
        loadItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history_picker, container);
        FragmentActivity activity = this.getActivity();
        ListView listView = rootView.findViewById(R.id.picker_list);
        listView.setAdapter(new D2MenuPickerFragment.PickerAdapter(activity));
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Adapter adapter = parent.getAdapter();
        // The adapter's ids are small ints stored as long, so casting them back to int loses
        // nothing.
        int itemId = (int) adapter.getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", itemId);

        // Id 0 calls onHide and id 1 calls onDismiss; any other id calls nothing but still falls
        // through to the dismiss below.
        switch (itemId) {
            case 0:
                // select sharing wallet
                if (listener != null) {
                    listener.onHide();
                }
                break;
            case 1:
                // swap currency
                if (listener != null) {
                    listener.onDismiss();
                }
                break;
        }

        // Dismisses even if the host has already saved its state, so a late tap does not throw.
        this.dismissAllowingStateLoss();
    }

    /**
     * May be left unset; every callback above checks for null first.
     */
    public void setListener(ContactCallbacks listener) {
        this.listener = listener;
    }
}
