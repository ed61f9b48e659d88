/*
 * Shows a title-less action menu for one contact, passed in as JSON arguments, and reports the
 * chosen action to a ContactShortcutListener. onCreate decodes the contact and the call-only flag,
 * then builds entries depending on whether the contact type is valid. onCreateView fills in the
 * name and mail and sets up the edit icon and the list. Each entry carries a fixed id (0 call, 1
 * secure message, 2 join request) that onItemClick maps to one listener method, and every click or
 * edit tap dismisses the dialog.
 */
package app.calllog;

import android.content.Context;
import android.content.res.Resources;
import android.os.BaseBundle;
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

import bramevio.trueme.model.models.ContactShortcut;

import app.contact.actions.ContactShortcutListener;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;
import app.util.GsonDeserializer;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactPickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private final static String logTag = DebugLog.getTagPrefix() + ContactPickerFragment.class.getSimpleName();

    /**
     * Filled once in onCreate and read by the adapter; it holds ContactPickerItem objects.
     */
    private final List items = Collections.synchronizedList(new ArrayList());

    /**
     * Decoded from the extra_contact_shortcut argument; when it is missing, onCreate dismisses the
     * dialog.
     */
    private ContactShortcut contact;
    /**
     * Comes from extra_call_only; it hides the secure-message entry and makes the edit icon
     * invisible.
     */
    private boolean callOnly;
    private ContactShortcutListener listener;

    /**
     * The id, not the list position, decides the action in onItemClick; an iconRes of -1 means no
     * icon.
     */
    private class ContactPickerItem {

        private int id;
        private int iconRes;
        private String title;

        public ContactPickerItem(int nid, String s, int res) {
            super();
            id = nid;
            title = s;
            iconRes = res;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }


    private class ContactPickerAdapter extends BaseAdapter {

        private class ContactPickerViewHolder {

            public ImageView image;
            public TextView text;
        }

        private Context context;

        public int getCount() {
            return items.size();
        }

        public Object getItem(int index) {
            return items.get(index);
        }

        public long getItemId(int index) {
            ContactPickerItem item = (ContactPickerItem) items.get(index);
            return item.getId();
        }

        /**
         * Only a new row is inflated and gets its views cached in the tag; recycled rows reuse
         * that holder. A -1 icon leaves the image unset.
         */
        public View getView(int index, View view, ViewGroup viewgroup) {
            if (view == null) {
                view = View.inflate(context, R.layout.fragment_contact_picker_item, null);
                ContactPickerViewHolder holder = new ContactPickerViewHolder();
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.text = (TextView) view.findViewById(R.id.text);
                view.setTag(holder);
            }
            ContactPickerViewHolder holder = (ContactPickerViewHolder) view.getTag();
            ContactPickerItem item = (ContactPickerItem) items.get(index);
            if (holder != null && item != null) {
                if (holder.image != null)
                    if (item.getIconRes() != -1)
                        holder.image.setImageResource(item.getIconRes());
                if (holder.text != null)
                    holder.text.setText(item.getTitle());
            }
            return view;
        }

        public ContactPickerAdapter(Context ctx) {
            super();
            context = ctx;
        }
    }

    public ContactPickerFragment() {
        super();

        // Stays false unless the arguments read in onCreate set it.
        callOnly = false;
    }

    /**
     * Needs contact to be set. Example: a valid contact with callOnly false gets ids 0 and 1, and
     * with callOnly true only id 0; an invalid type gets only id 2, whatever callOnly is.
     */
    private void buildPickerItems() {

        final Resources res = getResources();

        if (contact.isTypeValid()) {
            DebugLog.logDebug(logTag, "contact type is valid");
            items.add(new ContactPickerItem(0, res.getString(R.string.contact_picker_call_contact), R.drawable.callout_icon));
            if (!callOnly)
                items.add(new ContactPickerItem(1, res.getString(R.string.contact_picker_send_secure_message), R.drawable.sendout_icon));
        } else {
            DebugLog.logDebug(logTag, "contact type is invalid");
            items.add(new ContactPickerItem(2, res.getString(R.string.contact_picker_request_join_friend), R.drawable.ic_add_person));
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        final BaseBundle arguments = getArguments();
        if (arguments != null) {
            final String strContactShortcut = arguments.getString("extra_contact_shortcut");
            if (strContactShortcut != null) {
                // The decoded result is checked for null below before any entries are built.
                contact = GsonDeserializer.fromJson2(strContactShortcut, ContactShortcut.class);
            }

            // A missing flag means false, so both the call and the message entries can appear.
            callOnly = arguments.getBoolean("extra_call_only", false);
            DebugLog.logDebugFormat(logTag, "onCreate(): bCallOnly = %b", callOnly);
        }

        if (contact != null) {
            buildPickerItems();
        } else {
            DebugLog.logError(logTag, "onCreate(): ContactShortcut should not be null. dismiss it");
            // Closes with no entries built, since the dialog has nothing to show without a
            // contact.
            dismissAllowingStateLoss();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_contact_picker, viewGroup);
        final FragmentActivity activity = getActivity();

        TextView txtUserName = (TextView) view.findViewById(R.id.user_name);
        // Reads contact directly, so this relies on onCreate having decoded one.
        txtUserName.setText(contact.getUsername());

        TextView txtMail = (TextView) view.findViewById(R.id.mail);

        ImageView editContactImageView = (ImageView) view.findViewById(R.id.edit_contact);
        editContactImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DebugLog.logDebug(logTag, "editContactImageView: onClick()");

                // Hands the same contact back to the listener and then closes, whether or not a
                // listener is set.
                if (null != listener) {
                    listener.onEditContact(contact);
                }
                dismissAllowingStateLoss();
            }
        });

        // INVISIBLE rather than GONE keeps the icon's space in the layout, so the header does not
        // shift in call-only mode.
        final int visbility = callOnly ? View.INVISIBLE : View.VISIBLE;
        editContactImageView.setVisibility(visbility);

        txtMail.setText(contact.getEmail());

        ListView pickerListView = (ListView) view.findViewById(R.id.picker_list);
        pickerListView.setAdapter(new ContactPickerAdapter(activity));
        pickerListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // Maps the row's item id to the listener: 0 calls, 1 sends a secure message, 2 requests
        // the join. The dialog closes afterwards even when no listener is set.
        final int choice = (int) parent.getAdapter().getItemId(position);
        DebugLog.logDebugFormat(logTag, "onItemClick(): index = %d", choice);

        switch (choice) {
            case 0:
                if (null != listener) {
                    listener.onCallContact(contact);
                }
                break;
            case 1:
                if (null != listener) {
                    listener.onSendSecureMessage(contact);
                }
                break;
            case 2:
                if (null != listener) {
                    listener.onRequestJoinFriend(contact);
                }
                break;
        }

        dismissAllowingStateLoss();
    }

    public void setListener(ContactShortcutListener l) {
        listener = l;
    }


}
