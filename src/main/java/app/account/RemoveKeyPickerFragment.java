/*
 * Shows a dialog listing stored paired-card records so the user can pick one card to remove or
 * replace. onCreate loads the paired card-type key devices. onCreateView first reads
 * removePickerType from the arguments, then sets the dialog text, builds and sorts the items in
 * initSourcePickerList, and binds a RemoveKeyAdapter over the shared list. A click sends the
 * chosen row's name to the RemoveKeyCallback, if one was set, and closes the dialog. Type 11 means
 * replace: it selects different wording and limits which unmatched cards appear.
 */
package app.account;

import android.content.Context;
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

import app.callback.RemoveKeyCallback;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;

import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.KeyDeviceItem;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class RemoveKeyPickerFragment extends BaseDialogFragment {
	
	private static final String TAG =  DebugLog.getTagPrefix() + RemoveKeyPickerFragment.class.getSimpleName();

	/**
	 * Set in onCreate. If it is null, initSourcePickerList returns at once and the list stays
	 * empty.
	 */
	private KeyDeviceItem[] keyDevices;
	/**
	 * A raw synchronized list shared by the adapter and the click listener, which both index it by
	 * list position.
	 */
	private final List items = Collections.synchronizedList(new ArrayList());
	private boolean loaded = false;
	private RemoveKeyCallback listener;
	/**
	 * Defaults to 1 and may be overwritten from the arguments. The value 11 selects the replace
	 * wording and the stricter filter.
	 */
	private int removePickerType;
	/**
	 * Holds the names of the loaded key devices. Each stored card's name is checked against it.
	 */
	private ArrayList<String> sourceNames;

	/**
	 * Fields start at their defaults here, and real configuration comes through the arguments
	 * bundle.
	 */
	public RemoveKeyPickerFragment(){
		removePickerType = 1;
		sourceNames = new ArrayList<String>();
	}	
	
	/**
	 * Each stored card record gives at most one row. A card whose name matches a device name
	 * becomes a type 0 row labelled with that name. Otherwise it becomes a type 1 row with a
	 * formatted message, but only under two conditions. First, the picker is not in replace mode,
	 * or there is at most one device. Second, an activated device exists whose name differs from
	 * the card's, ignoring case. For example, with devices A and B, stored cards A and C,
	 * activated device A and type 1, the rows are "A" (type 0) and the message built for C (type
	 * 1). With type 11, only "A" appears.
	 */
	private void initSourcePickerList() {
        DebugLog.logDebug(TAG, "initSourcePickerList()");
		if(keyDevices == null) {
			DebugLog.logError(TAG, "mPairedKeyList is null");
			return;
		}	        

		// Returns before any names or rows are added, which leaves the picker empty.
		if (RubyCloudManager.getInstance(this.getContext()).getRubyCloudInfo() == null) {
			DebugLog.logError(TAG, "RubyCloudInfo should not be null");
			return;
		}

		for(int i = 0; i < keyDevices.length; i++) {
			sourceNames.add(keyDevices[i].getName());
		}

		Set<String> pairedCardList = SharedPrefManager.getInstance().loadMyPairedCardList();
		if(pairedCardList == null || pairedCardList.isEmpty()) {
			return;
		}
		// Set iteration order decides each record's index i. That index is kept as the row's
		// position and survives the sort below.
		String[] data = pairedCardList.toArray(new String[pairedCardList.size()]);
		DebugLog.logDebug(TAG, "initSourcePickerList: data.size = " + data.length);

		for(int i = 0; i < data.length; i++) {
			// Each stored entry is a JSON string parsed into a Card with Gson, and only its name
			// field is used here.
			MyCardPairResponse.Card card = new Gson().fromJson(data[i], MyCardPairResponse.Card.class);

			DebugLog.logDebugIfEnabled(TAG, "initSourcePickerList: card.name = " + new Gson().toJson(card));
			if(sourceNames.contains(card.name)) {
				// Positions start at 1 because i starts at 0.
				items.add(new RemoveKeyItem(i+1, card.name, R.drawable.restore, 0));				
			} else {
				// Skips unmatched cards in replace mode (type 11) whenever more than one device is
				// loaded.
				if(removePickerType != 11 || keyDevices.length <= 1) {
					KeyDeviceItem activatedCard = KeyDeviceManager.getInstance().getActivatedKeyDevice();
					if(activatedCard != null && !activatedCard.getName().equalsIgnoreCase(card.name)) {
						// The card name is inserted into a formatted string resource. That
						// formatted text, not the bare card name, becomes this row's name.
						items.add(new RemoveKeyItem(i+1, getString(R.string.dialog_message_unused_r2_card, card.name), R.drawable.restore, 1));					
					}
				}				
			}
		}

		/* names without "(" and names with "(" are each sorted by name; mixed pairs are ordered by type */
		Collections.sort(items, new Comparator<RemoveKeyItem>() {			
			@Override
			public int compare(RemoveKeyItem item1, RemoveKeyItem item2) {
				// For example, "B" against "A" gives a positive value, so "A" sorts first. A pair
				// where only one name contains "(" is ordered by type, so a type 0 row comes
				// before a type 1 row, and equal types return 0.
				if (!item1.getName().contains("(") && !item2.getName().contains("(")) {
					return item1.getName().compareTo(item2.getName());
				} else {
					if (item1.getName().contains("(") && item2.getName().contains("(")) {
						return item1.getName().compareTo(item2.getName());
					} else {
						return item1.getType() - item2.getType();
					}
				}				
			}
		});		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setStyle(STYLE_NO_TITLE, 0);
		// Read once per instance; initSourcePickerList returns early if this is null.
		this.keyDevices = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(false, true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_remove_key_picker, container);
		final FragmentActivity activity = this.getActivity();
		
		// Must run before initSourcePickerList, whose filter depends on removePickerType. When a
		// bundle exists without the key, getInt returns 0 and replaces the default of 1.
		Bundle args = this.getArguments();
		if (args != null) {
			this.removePickerType = args.getInt("remove_picker_type");
		}

		TextView titleText = (TextView) view.findViewById(R.id.title_text);
		TextView bodyText = (TextView) view.findViewById(R.id.body_text);
		// Type 11 uses the replace title and message. Any other value, including 0 from a bundle
		// without the key, uses the unpair wording.
		if (removePickerType == 11) {
			titleText.setText(getContext().getResources().getString(R.string.pair_multiple_keys_replace_dialog_title));
			bodyText.setText(getContext().getResources().getString(R.string.pair_multiple_keys_replace_dialog_message));
		} else {
			titleText.setText(getContext().getResources().getString(R.string.unpair_multiple_keys_dialog_title));
			bodyText.setText(getContext().getResources().getString(R.string.unpair_multiple_keys_dialog_message));
		}

		// Runs only after removePickerType has been read, because the filter inside depends on it.
		this.initSourcePickerList();
    	ListView listView = (ListView)view.findViewById(R.id.picker_list);
        RemoveKeyAdapter adapter = new RemoveKeyAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// With no listener set, the click only closes the dialog. Otherwise the row's name
				// is passed on, which for type 1 rows is the formatted message text.
				if(listener != null){
					DebugLog.logDebugFormat(TAG, "onItemClick(): position = %d", position);
					// The list position matches the adapter's position because both read the same
					// sorted list.
					String removeKey = ((RemoveKeyItem)items.get(position)).name;
					DebugLog.logDebugFormatIfEnabled(TAG, "onItemClick(): removeKey = %s", removeKey);				
					listener.onKeySelected(removeKey);
				}
		       	dismissAllowingStateLoss();
			}
		});
		return view;
	}	

	/**
	 * Stored only in a field, so it must be set on this instance before a row is clicked.
	 */
	public void setListener(RemoveKeyCallback listener) {
		this.listener = listener;
	}
	
	private class RemoveKeyAdapter extends BaseAdapter {
        private Context context;
        
        public RemoveKeyAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
        	return RemoveKeyPickerFragment.this.items.size();
        }

        @Override
        public Object getItem(int position) {
			return RemoveKeyPickerFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
			RemoveKeyItem item = (RemoveKeyItem)RemoveKeyPickerFragment.this.items.get(position);
            // Returns the row's stored 1-based record index, not its position in the sorted list.
            return item.getPosition();            
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            
            if (convertView == null) {
                view = View.inflate(this.context, R.layout.fragment_backup_restore_picker_item, null);
                // cache view object for better performance
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView)view.findViewById(R.id.image);
                // The icon is hidden when the row is inflated and nothing here shows it again. The
                // image set below keeps its space but stays invisible.
                viewHolder.icon.setVisibility(View.INVISIBLE);
                viewHolder.text = (TextView)view.findViewById(R.id.text);

                // attach view holder object to the tag
                view.setTag(viewHolder);                
            } else {
                view = convertView;
            }
            
            ViewHolder viewHolder = (ViewHolder)view.getTag();    // get view holder from the view tag
            RemoveKeyItem item = (RemoveKeyItem)RemoveKeyPickerFragment.this.items.get(position);

            if (viewHolder != null && item != null) {
                if (viewHolder.icon != null) {
                    int iconRes = item.getIcon();
                    if (iconRes != -1) {
                        viewHolder.icon.setImageResource(iconRes);
                    }
                }
                if (viewHolder.text != null) {
                    viewHolder.text.setText(item.getName());
					// Every row's text is drawn in the cyan color resource, whatever its type.
					viewHolder.text.setTextColor(context.getResources().getColor(R.color.cyan));
                }
            }
            
            return view;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView  text;
        }		
	}	
	
	/**
	 * One row: position is the record's 1-based index, and type is 0 when the card matches a
	 * loaded device name and 1 otherwise. The sort orders by type only for mixed pairs.
	 */
	private class RemoveKeyItem {
		
		private int position;
		private String name;
		private int icon;
		private int type;
		
		public RemoveKeyItem(int position, String name, int icon, int type){
			this.position = position;
			this.name = name;
			this.icon = icon;
			this.type = type;
		}
		
		/**
		* @return the icon
		*/
		public int getIcon() {
			return icon;
		}
		/**
		* @return the position
		*/
		public int getPosition() {
			return position;
		}
		
		/**
		* @return the name
		*/
		public String getName() {
			return name;
		}		

		public int getType() {
			return type;
		}
	}		
}
