/*
 * Shows a two-row dialog for one file message and reports the choice, together with that message's
 * id and file path, to a ContactPairListener. onCreate reads the path and message id from the
 * arguments and then builds rows 0 and 1. onItemClick maps row 0 to onAccept and row 1 to
 * onReject, passing the stored values, and then dismisses. Either value is null when the arguments
 * lack it, and it is passed on as it is.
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

import app.contact.actions.ContactPairListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LongPressTransmitPickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener
{
    private static final String logTag = DebugLog.getTagPrefix() + "LongPressFileTransmitPickerFragment";

    private ContactPairListener listener;
    private final List<PickerItem> items = Collections.synchronizedList(new ArrayList<PickerItem>());
    private boolean ready = false;
    /**
     * Set once in onCreate and passed unchanged to whichever callback runs.
     */
    private String path, messageId;

    private void addItems()
    {
        Resources resources = this.getResources();

        // Id 0 is the secret-file option, shown with the lock icon.
        this.items.add(new PickerItem(0, resources.getString(R.string.long_press_file_transmit_picker_secret_file), R.drawable.ic_lock_white_48dp));

        // Id 1 is the decrypt option, shown with the unlock icon.
        this.items.add(new PickerItem(1, resources.getString(R.string.long_press_file_transmit_picker_decrypt_google), R.drawable.ic_unlock_white_48dp));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);

        // Requires a non-null arguments bundle. Each value falls back to null when its key is
        // missing.
        this.path = this.getArguments().getString("HistoryActivity.Path", null);
        this.messageId = this.getArguments().getString("HistoryActivity.MessageId", null);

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
        // The tapped row's id. With these two rows, ids equal positions.
        int index = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", index);

        switch (index)
        {
            case 0:
            {
                if (this.listener != null)
                {
                    // Passes the message id first and the path second, in the same order for both
                    // callbacks.
                    this.listener.onAccept(this.messageId, this.path);
                }
                break;
            }
            case 1:
            {
                if (this.listener != null)
                {
                    this.listener.onReject(this.messageId, this.path);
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
    public void setListener(ContactPairListener listener)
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
            return LongPressTransmitPickerFragment.this.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return LongPressTransmitPickerFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the id given in addItems, which is what onItemClick switches on.
            return LongPressTransmitPickerFragment.this.items.get(position).getId();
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

            PickerItem item = LongPressTransmitPickerFragment.this.items.get(position);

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
