/*
 * Shows a dialog list of media, document, contact, ticket and transfer choices and sends the
 * tapped choice to a HistoryPickerListener. onCreate reads the mode from the arguments before
 * addItems runs, because mode decides which rows are added. onCreateView binds a ListView to an
 * adapter over the same list. onItemClick turns the row's stored id into one of eight callbacks
 * and then dismisses. In mode 1 every row can appear; in any other mode only the gallery,
 * document, camera and import-gallery rows are added.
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

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.X3Manager;

import app.contact.actions.HistoryPickerListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryPickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener
{
    private static final String logTag = DebugLog.getTagPrefix() + "ContactPickerFragment";

    private HistoryPickerListener listener;
    /**
     * Rows in display order. Ids do not follow display order (7 is added before 6), so onItemClick
     * relies on ids, not positions.
     */
    private final List<PickerItem> items = Collections.synchronizedList(new ArrayList<PickerItem>());
    private boolean ready = false;
    /**
     * The default of 1 is replaced in onCreate by the argument value. A bundle without the key
     * gives 0.
     */
    private int mode = 1;

    private void addItems()
    {
        Resources resources = this.getResources();

        // Read each time the list is built. The X3 row appears only when this is true and mode is
        // 1.
        boolean showX3 = X3Manager.getInstance().showX3(true);

        // Ids 0, 1 and 2 are added in every mode.
        this.items.add(new PickerItem(0, resources.getString(R.string.history_picker_gallery), R.drawable.gallery_icon));
        this.items.add(new PickerItem(1, resources.getString(R.string.history_picker_document), R.drawable.document_icon));
        this.items.add(new PickerItem(2, resources.getString(R.string.history_picker_camera), R.drawable.camera_icon));

        // For example, mode 1 with showX3 false gives ids 0, 1, 2, 4, 5, 7, 6 in that order, and
        // mode 2 gives 0, 1, 2, 4.
        if ((mode == 1) && (showX3))
        {
            this.items.add(new PickerItem(3, resources.getString(R.string.history_picker_x3_document), R.drawable.file_icon_2));
        }

        // The import-gallery row, id 4, is present in every mode.
        this.items.add(new PickerItem(4, resources.getString(R.string.history_picker_import_gallery), R.drawable.btn_c_create));

        if (mode == 1)
        {
            this.items.add(new PickerItem(5, resources.getString(R.string.history_picker_contact), R.drawable.contact_w2));

            // This label comes from WalletUtils rather than from the fragment's own resources.
            this.items.add(new PickerItem(7, WalletUtils.getLocalizedString(R.string.history_picker_r2_ticket), R.drawable.p_1));

            // When isV2WalletNotD2 is true, every occurrence of the fixed currency code in the
            // transfer label is replaced with the localized coin name, and the icon switches to
            // the coin logo. Otherwise the plain label and the other icon are used.
            String b6Text = SharedPrefManager.getInstance().isV2WalletNotD2() ? resources.getString(R.string.button_transfer_credits).replace("USDT", resources.getString(R.string.xcoin_name)) : resources.getString(R.string.button_transfer_credits);
            int b6Icon = SharedPrefManager.getInstance().isV2WalletNotD2() ? R.drawable.xcoin_logo : R.drawable.w_usdt;

            // Id 6 is added after id 7, so the transfer row shows last.
            this.items.add(new PickerItem(6, b6Text, b6Icon));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NO_TITLE, 0);

        // Must run before addItems, which reads mode. getArguments must be non-null here, since
        // there is no check.
        this.mode = this.getArguments().getInt("HistoryActivity.Mode");

        // Runs once per instance, so rows are not duplicated.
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
        // Converts the position to the row's id. For example, in mode 2 position 3 is the
        // import-gallery row with id 4, so onImportGallery runs.
        int index = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", index);

        // Each listed id calls exactly one listener method. Any other id makes no call and only
        // dismisses.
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
            case 1: // Document
            {
                if (this.listener != null)
                {
                    this.listener.onPickDocument();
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
            case 3: // X3 - Document
            {
                if (this.listener != null)
                {
                    this.listener.onPickX3Document();
                }
                break;
            }
            case 4: // IMPORT Media
            {
                if (this.listener != null)
                {
                    this.listener.onImportGallery();
                }
                break;
            }
            case 5: // Contact
            {
                if (this.listener != null)
                {
                    this.listener.onPickContact();
                }
                break;
            }
            case 6: // Transfer Money
            {
                if (this.listener != null)
                {
                    this.listener.onTransferCredits();
                }
                break;
            }
            case 7: // R2 Ticket
            {
                if (this.listener != null)
                {
                    this.listener.onPickR2Ticket();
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
            return HistoryPickerFragment.this.items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return HistoryPickerFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Returns the id given in addItems, so onItemClick sees the same numbering as the
            // switch.
            return HistoryPickerFragment.this.items.get(position).getId();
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

            PickerItem item = HistoryPickerFragment.this.items.get(position);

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
