/*
 * Shows a small dialog listing two recharge options, each with an icon and a title. onCreate
 * removes the dialog title bar and fills the shared item list. onCreateView inflates the picker
 * layout, binds a RechargeAdapter that reads that list directly, and registers the fragment itself
 * as the click listener. A click logs the chosen item's id and dismisses the dialog.
 */
package app.account;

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

import app.callback.RechargeCallback;
import app.pager.BaseDialogFragment;
import app.util.DebugLog;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RechargePickerFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
	
	private static final String TAG =  DebugLog.getTagPrefix() + "ContactPickerFragment";

	/**
	 * A raw synchronized list, read directly by the adapter. It is filled only in onCreate, with
	 * ids 0 and 1 at positions 0 and 1.
	 */
	private final List items = Collections.synchronizedList(new ArrayList());
	private boolean loaded = false;
	
	public void setCallback(RechargeCallback callback) {
	}	
	
	private void initItems() {
        Resources res = this.getResources();
    	// Titles come from string resources, which works here because onCreate runs once the
    	// fragment is attached.
    	this.items.add(new RechargeItem(0, res.getString(R.string.license_scan_recharge_qr_code), R.drawable.qr_code));
    	this.items.add(new RechargeItem(1, res.getString(R.string.license_goto_recharge_website), R.drawable.learn_m));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme 0 keeps the dialog's default theme and only drops the title bar.
		this.setStyle(STYLE_NO_TITLE, 0);
        this.initItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With the two-argument inflate, the layout is attached to container when container is
		// non-null, and the call then returns the container rather than the inflated root.
		View view = inflater.inflate(R.layout.fragment_history_picker, container);
		final FragmentActivity activity = this.getActivity();
		
    	ListView listView = (ListView)view.findViewById(R.id.picker_list);
        RechargeAdapter adapter = new RechargeAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// The index comes from the adapter's getItemId, that is the RechargeItem id: 0 for the
		// QR-code row and 1 for the website row. It is only logged before the dialog closes.
		int index = (int)adapterView.getAdapter().getItemId(position);
		DebugLog.logDebugFormat(TAG, "onItemClick(): index = %d", index);
		// The dismiss goes through even after the host has saved its state. That dismissal is then
		// not part of the saved state.
		this.dismissAllowingStateLoss();
	}

	/**
	 * Reads the outer fragment's list on every call, so it sees the items without keeping a copy.
	 */
	private class RechargeAdapter extends BaseAdapter {
		
        private Context context;
        
        public RechargeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return RechargePickerFragment.this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return RechargePickerFragment.this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The cast is needed because the list is raw and returns Object.
            RechargeItem item = (RechargeItem)RechargePickerFragment.this.items.get(position);
            return item.getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            
            // New rows cache their icon and text views in a ViewHolder on the tag. Recycled rows
            // reuse that holder.
            if (convertView == null) {
                view = View.inflate(this.context, R.layout.fragment_recharge_picker_item, null);
                // cache view object for better performance
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView)view.findViewById(R.id.image);
                viewHolder.text = (TextView)view.findViewById(R.id.text);

                // attach view holder object to the tag
                view.setTag(viewHolder);
            } else {
                view = convertView;
            }
            
            ViewHolder viewHolder = (ViewHolder)view.getTag();    // get view holder from the view tag
            RechargeItem item = (RechargeItem)RechargePickerFragment.this.items.get(position);
            if (viewHolder != null && item != null) {
                if (viewHolder.icon != null) {
                    int iconRes = item.getIconRes();
                    // An icon value of -1 means no icon, and then setImageResource is skipped, so
                    // a recycled row keeps whatever image it last showed. Both items here supply
                    // real drawables.
                    if (iconRes != -1) {
                        viewHolder.icon.setImageResource(iconRes);
                    }
                }
                if (viewHolder.text != null) {
                    viewHolder.text.setText(item.getTitle());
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
	 * Holds the id, title and drawable resource for one recharge option.
	 */
	private class RechargeItem {
		
		private int id;
		private String title;
		private int iconRes;
		
		public RechargeItem(int id, String title, int iconRes){
			this.id = id;
			this.title = title;
			this.iconRes = iconRes;
		}
		
		/**
		* @return the iconRes
		*/
		public int getIconRes() {
			return iconRes;
		}
		/**
		* @return the id
		*/
		public int getId() {
			return id;
		}
		/**
		* @return the title
		*/
		public String getTitle() {
			return title;
		}		
	}		
}
