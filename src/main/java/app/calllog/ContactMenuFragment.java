/*
 * Shows an untitled two-row dialog list and reports the tapped row to a ContactToggleListener as
 * either confirm or cancel. onCreate fills the items list. onCreateView binds a ListView to an
 * adapter that reads that same list. onItemClick maps the row's stored id to a callback and then
 * dismisses the dialog. A listener must be set through setListener before the tap, or the tap only
 * closes the dialog.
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

import app.contact.actions.ContactToggleListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactMenuFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener
{
    private static final String logTag = DebugLog.getTagPrefix() + "ContactListMenuFragment";

    /**
     * Receives the outcome of a tap. It may stay null, in which case taps only dismiss the dialog.
     */
    private ContactToggleListener listener;
    /**
     * Backing data for the adapter, shown in insertion order. Each row's id, not its position,
     * decides the action in onItemClick.
     */
    private final List<PickerItem> items = Collections.synchronizedList(new ArrayList<PickerItem>());
    private boolean ready = false;

    /**
     * Builds the rows: id 0 selects a contact and id 1 shares a link to a web user. It runs from
     * onCreate so that getResources is available.
     */
    private void addItems()
    {
        Resources resources = this.getResources();

        this.items.add(new PickerItem(0, resources.getString(R.string.dialog_action_button_select_r2_contact), R.drawable.nfc_r2));
        this.items.add(new PickerItem(1, resources.getString(R.string.dialog_action_button_share_url_to_web_user), R.drawable.nfc_non_r2));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the dialog title bar, and theme 0 keeps the default theme for
        // that style.
        this.setStyle(STYLE_NO_TITLE, 0);

        // Called once per fragment instance, so rows are added only once.
        this.addItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_history_picker, container);

        FragmentActivity activity = this.getActivity();

        ListView listView = (ListView) view.findViewById(R.id.picker_list);

        // The adapter reads the fragment's items list directly, so the rows match what addItems
        // added.
        listView.setAdapter(new PickerAdapter(activity));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Uses the row's stored id rather than the click position, so the action stays tied to the
        // entry. For example, position 1 yields id 1, which calls onCancel.
        int index = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", index);

        // Ids other than 0 and 1 make no callback and only dismiss.
        switch (index)
        {
            case 0:
            {
                if (this.listener != null)
                {
                    // Id 0, the select-contact row, reports confirm.
                    this.listener.onConfirm();
                }
                break;
            }
            case 1:
            {
                if (this.listener != null)
                {
                    // Id 1, the share-link row, reports cancel.
                    this.listener.onCancel();
                }
                break;
            }
        }

        // Runs after every tap, whether or not a listener was called. The state-loss variant does
        // not throw if the host has already saved its state.
        this.dismissAllowingStateLoss();
    }

    /**
     * Replaces any earlier listener. Passing null turns the callbacks off.
     */
    public void setListener(ContactToggleListener listener)
    {
        this.listener = listener;
    }

    /**
     * One list row: the id that onItemClick switches on, the label text, and a drawable resource
     * id where -1 means the image is not set.
     */
    private class PickerItem
    {
        private int id;
        private String title;
        private int iconRes;

        public PickerItem(int id, String title, int iconRes)
        {
            this.id = id;
            this.title = title;
            this.iconRes = iconRes;
        }

        public int getIconRes()
        {
            return this.iconRes;
        }

        public int getId()
        {
            return this.id;
        }

        public String getTitle()
        {
            return this.title;
        }
    }

    /**
     * Adapter over the outer fragment's items list, where each position indexes that list
     * directly.
     */
    private class PickerAdapter extends BaseAdapter
    {
        /**
         * Used only to obtain a LayoutInflater for new rows.
         */
        private Context context;

        public PickerAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return ContactMenuFragment.this.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return ContactMenuFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the entry's own id, so the id onItemClick reads is the one given in
            // addItems.
            return ContactMenuFragment.this.items.get(position).getId();
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent)
        {
            // A new row is inflated only when the ListView passes no recycled view. Its child
            // views are cached in the tag so later binds skip findViewById.
            if (itemView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                // The null parent means the row is not attached here; the ListView adds it itself.
                itemView = inflater.inflate(R.layout.fragment_history_group_picker_item, null);

                ViewHolder holder = new ViewHolder();

                holder.icon = (ImageView) itemView.findViewById(R.id.image);
                holder.label = (TextView) itemView.findViewById(R.id.text);

                itemView.setTag(holder);
            }

            // A reused row still carries the holder set when it was first inflated.
            ViewHolder holder = (ViewHolder) itemView.getTag();

            PickerItem item = ContactMenuFragment.this.items.get(position);

            if ((holder != null) && (item != null))
            {
                if (holder.icon != null)
                {
                    int icon = item.getIconRes();
                    // A value of -1 leaves the ImageView unchanged.
                    if (icon != -1)
                    {
                        holder.icon.setImageResource(icon);
                    }
                }

                if (holder.label != null)
                {
                    holder.label.setText(item.getTitle());
                }
            }

            return itemView;
        }

        /**
         * Caches a row's icon and label views. Either may be null if the layout lacks that id,
         * which getView checks.
         */
        private class ViewHolder
        {
            public ImageView icon;
            public TextView label;
        }
    }
}
