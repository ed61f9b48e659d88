/*
 * Shows a dialog with a list of two group actions, edit group name and edit group members, each
 * with an icon. onCreate fills the items list from resources. MenuAdapter renders that shared
 * list, and onItemClick maps the tapped item's id to the matching GroupActionListener call. Every
 * tap then dismisses the dialog.
 */
package app.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.contact.actions.GroupActionListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryGroupMenuFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + "HistoryGroupMenuFragment";

    /**
     * The id is the key that onItemClick switches on, and it is returned as the adapter's item id.
     */
    private class MenuItem {
        private int iconRes;
        private String title;
        private int id;

        public MenuItem(int id, String title, int iconRes) {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }

        public int getIconRes() {
            return this.iconRes;
        }

        public int getId() {
            return this.id;
        }

        public String getTitle() {
            return this.title;
        }
    }

    /**
     * Reads the enclosing fragment's items list directly, so it shows whatever initMenuItems
     * added.
     */
    private class MenuAdapter extends BaseAdapter {
        private class ViewHolder {
            public ImageView icon;
            public TextView text;
        }

        private Context context;

        public MenuAdapter(Context context) {
            super();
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
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row is inflated once and its views are cached in a ViewHolder stored as the
            // view's tag; recycled rows reuse that holder.
            if (convertView == null) {
                convertView = View.inflate(this.context, R.layout.fragment_history_group_picker_item, null);
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(R.id.image);
                holder.text = (TextView)convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder)convertView.getTag();
            MenuItem item = items.get(position);
            if (holder == null || item == null) {
                return convertView;
            }

            if (holder.icon != null) {
                int iconRes = item.getIconRes();
                // An icon resource of -1 means the image is not set for this row.
                if (iconRes != -1) {
                    holder.icon.setImageResource(iconRes);
                }
            }

            if (holder.text != null) {
                holder.text.setText(item.getTitle());
            }

            return convertView;
        }
    }

    /**
     * A synchronized list, so single add, get and size calls are done under a lock.
     */
    private final List<MenuItem> items = Collections.synchronizedList(new ArrayList<MenuItem>());
    private GroupActionListener listener;
    private boolean loaded = false;

    /**
     * Appends rather than replaces. It runs from onCreate, so each instance gets the two items
     * once, with ids 0 and 1 that must match the cases in onItemClick.
     */
    private void initMenuItems() {
        Resources resources = getResources();
        this.items.add(new MenuItem(0, resources.getString(R.string.group_edit_group_name), R.drawable.edit_icon));
        this.items.add(new MenuItem(1, resources.getString(R.string.group_edit_group_member_list), R.drawable.edit_group_member));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog's title area, leaving only the list.
        setStyle(STYLE_NO_TITLE, 0);
        initMenuItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_picker, container);
        FragmentActivity activity = getActivity();
        ListView listView = (ListView)view.findViewById(R.id.picker_list);
        listView.setAdapter(new MenuAdapter(activity));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Switches on the item id rather than the position, so the action follows the item even if
        // the list order changed.
        int index = (int)adapterView.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(TAG, "onItemClick(): index = %d", index);
        switch (index) {
            case 0:
                // With no listener set, a tap only dismisses the dialog.
                if (this.listener != null) {
                    this.listener.onEditGroupName();
                }
                break;
            case 1:
                if (this.listener != null) {
                    this.listener.onEditGroupMembers();
                }
                break;
            default:
                break;
        }

        // Allows state loss, so the dismissal doesn't throw if the host state has already been
        // saved.
        dismissAllowingStateLoss();
    }

    /**
     * Must be called before the user taps an item; otherwise taps only close the dialog.
     */
    public void setListener(GroupActionListener listener) {
        this.listener = listener;
    }
}
