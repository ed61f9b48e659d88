/*
 * Shows a three-row dialog for choosing gallery, camera or media import, and forwards the tapped
 * row to a HistoryPickerListener. onCreate reads the mode argument and then calls addItems.
 * onCreateView binds a ListView to an adapter over the same items list. onItemClick switches on
 * the row's stored id, calls the listener if one is set, and dismisses.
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

import app.contact.actions.HistoryPickerListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportPickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener
{
    private static final String logTag = DebugLog.getTagPrefix() + "ContactPickerFragment";

    private HistoryPickerListener listener;
    /**
     * Rows in display order, carrying ids 0, 2 and 3 rather than 0, 1 and 2.
     */
    private final List<PickerItem> items = Collections.synchronizedList(new ArrayList<PickerItem>());
    private boolean ready = false;
    private int mode = 1;

    /**
     * Adds a fixed set of three rows; mode does not affect which rows are built.
     */
    private void addItems()
    {
        Resources resources = this.getResources();

        this.items.add(new PickerItem(0, resources.getString(R.string.history_picker_gallery), R.drawable.gallery_icon));
        // Id 2 sits at position 1, and the import row at position 2 has id 3, so ids and positions
        // differ from the second row on.
        this.items.add(new PickerItem(2, resources.getString(R.string.history_picker_camera), R.drawable.camera_icon));
        this.items.add(new PickerItem(3, resources.getString(R.string.history_picker_import_gallery), R.drawable.btn_c_create));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);

        // Requires a non-null arguments bundle. A missing key gives 0.
        this.mode = this.getArguments().getInt("HistoryActivity.Mode");

        this.addItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_history_picker, container);

        FragmentActivity activity = this.getActivity();

        ListView listView = (ListView) view.findViewById(R.id.picker_list);

        listView.setAdapter(new PickerAdapter(activity));
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Uses the row's id, not its position. For example, position 1 gives id 2, so onPickCamera
        // runs.
        int index = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", index);

        // No row carries id 1, and any id without a case only dismisses.
        switch (index)
        {
            case 0: // Gallery
            {
                if (this.listener != null)
                {
                    this.listener.onPickGallery();
                }
                break;
            }
            case 2: // Camera
            {
                if (this.listener != null)
                {
                    this.listener.onPickCamera();
                }
                break;
            }
            // Id 3 here means import, matching the row added with that id in addItems.
            case 3: // IMPORT Media
            {
                if (this.listener != null)
                {
                    this.listener.onImportGallery();
                }
                break;
            }
        }

        // Runs after every tap, whether or not a listener was called, without throwing if the
        // host's state is already saved.
        this.dismissAllowingStateLoss();
    }

    /**
     * Replaces any earlier listener. Passing null turns the callbacks off.
     */
    public void setListener(HistoryPickerListener listener)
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
        private Context context;

        public PickerAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount()
        {
            return ImportPickerFragment.this.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return ImportPickerFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the id given in addItems, which is what onItemClick switches on.
            return ImportPickerFragment.this.items.get(position).getId();
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent)
        {
            // A new row is inflated only when the ListView passes no recycled view. Its child
            // views are cached in the tag for later binds.
            if (itemView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                itemView = inflater.inflate(R.layout.fragment_contact_picker_item, null);

                ViewHolder holder = new ViewHolder();

                holder.icon = (ImageView) itemView.findViewById(R.id.image);
                holder.label = (TextView) itemView.findViewById(R.id.text);

                itemView.setTag(holder);
            }

            // A reused row still carries the holder set when it was first inflated.
            ViewHolder holder = (ViewHolder) itemView.getTag();

            PickerItem item = ImportPickerFragment.this.items.get(position);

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
