/*
 * Shows a small title-less list menu and forwards the chosen entry to a ContactActionListener.
 * onCreate builds the entries into the synchronized items list, onCreateView binds them through
 * the inner adapter, and onItemClick maps the entry's id to one listener callback before
 * dismissing. Cancelling the dialog is reported through onStart instead. setListener must be
 * called for clicks to reach anyone; with no listener the dialog still dismisses.
 */
package app.calllog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.SharedPrefManager;

import app.contact.actions.ContactActionListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;
import app.util.WalletUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactMenuDialog extends BaseDialogFragment  implements AdapterView.OnItemClickListener
{

    private final static String logTag = DebugLog.getTagPrefix() + "ContactListMenuFragment";

    /**
     * Shared by buildMenuItems and the adapter; it holds ContactMenuItem objects, which the
     * adapter casts back.
     */
    private final List items = Collections.synchronizedList(new ArrayList());
    private boolean initialized = false;

    private ContactActionListener listener;

    /**
     * Menu entry whose id is what onItemClick dispatches on; an iconRes of -1 means no icon.
     */
    private class ContactMenuItem
    {

        private int id;
        private String title;
        private int iconRes;

        public ContactMenuItem(int nid, String s, int res)
        {
            super();
            id = nid;
            title = s;
            iconRes = res;

        }

        public int getIconRes()
        {
            return iconRes;
        }

        public int getId()
        {
            return id;
        }

        public String getTitle()
        {
            return title;
        }
    }

    /**
     * Reads the outer items list directly, so the entries must be built before the list view is
     * attached.
     */
    private class ContactMenuAdapter extends BaseAdapter
    {

        private class ContactMenuViewHolder
        {

            public ImageView image;
            public TextView text;
        }

        private Context context;

        public int getCount()
        {
            return items.size();
        }

        public Object getItem(int index)
        {
            return items.get(index);
        }

        public long getItemId(int index)
        {
            ContactMenuItem item = (ContactMenuItem) items.get(index);
            return item.getId();
        }

        /**
         * Inflates a row only when no recycled view is given and caches its image and text views
         * in the tag, which recycled rows reuse. An icon of -1 skips setImageResource.
         */
        public View getView(int index, View view, ViewGroup viewgroup)
        {
            if (view == null)
            {
                view = View.inflate(context, R.layout.fragment_history_group_picker_item, null);
                ContactMenuViewHolder holder = new ContactMenuViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.text = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            }
            ContactMenuViewHolder holder = (ContactMenuViewHolder) view.getTag();
            ContactMenuItem item = (ContactMenuItem) items.get(index);
            if (holder != null && item != null)
            {
                if (holder.image != null)
                    if (item.getIconRes() != -1)
                        holder.image.setImageResource(item.getIconRes());
                if (holder.text != null)
                    holder.text.setText(item.getTitle());
            }
            return view;
        }

        public ContactMenuAdapter(Context ctx)
        {
            super();
            context = ctx;
        }
    }


    public ContactMenuDialog()
    {
        super();
    }

    private void buildMenuItems()
    {
        getResources();
        items.add(new ContactMenuItem(1, WalletUtils.getLocalizedString(R.string.page_title_no_free_coffee), R.drawable.nfc_dialog_icon));
        items.add(new ContactMenuItem(2, WalletUtils.getLocalizedString(R.string.page_title_invitation_code), R.drawable.invitation_code_oobe));
        final Gson gson = new Gson();
        // The own tree node is stored as JSON; a null node keeps both entries.
        String myNodeString = SharedPrefManager.getInstance().loadMyV2TreeNode();
        V2TreeNodeItem myNodeItem = gson.fromJson(myNodeString, V2TreeNodeItem.class);
        // the invitation code entry is dropped when the own node is already at maximum depth
        if(myNodeItem != null && myNodeItem.isMaxDepthChild()){
            // Index 1 is the entry with id 2, so only the id 1 entry remains.
            items.remove(1);
        }
    }

    /**
     * Back or a touch outside cancels the dialog, and this is reported as onStart, separate from
     * any item choice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        if (null != listener) {
            listener.onStart();
        }
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // STYLE_NO_TITLE drops the dialog title; theme 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        buildMenuItems();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle)
    {
        View view = inflater.inflate(R.layout.fragment_history_picker, viewGroup);
        final FragmentActivity activity = getActivity();
        ListView pickerListView = (ListView) view.findViewById(R.id.picker_list);
        pickerListView.setAdapter(new ContactMenuAdapter(activity));
        pickerListView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(final AdapterView parent, View view, int position, long id) {
        // Dispatches on the entry id, not the row position, so removing the invitation entry does
        // not shift meanings: id 1 always calls onStop and id 2 calls onPause, wherever they sit
        // in the list.
        final int choice = (int)parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", choice);

        switch (choice)
        {

            case 0:
                if (null != listener)
                    listener.onDestroy();
                break;

            case 1:
                if (null != listener) {
                    listener.onStop();
                }
                break;

            case 2:
                if (null != listener)
                    listener.onPause();
                break;

            case 3:
                if (null != listener)
                    listener.onResume();
                break;
        }

        // Every click closes the dialog, also for ids with no case; allowing state loss lets it
        // close even after the host has saved its state.
        dismissAllowingStateLoss();
    }

    public void setListener(ContactActionListener l)
    {
        listener = l;
    }



}
