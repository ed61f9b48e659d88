/*
 * Shows a fixed four-row "about" list and opens a legal web page when one of the last three rows
 * is tapped. onCreate builds the item array once, and onCreateView hands that same array to an
 * AboutAdapter that binds each row's title and optional info text. Row positions, item ids and
 * array indexes are all the same numbers 0 to 3, and the click switch depends on that. Only row 0
 * carries info, the app's version name. The items must exist before the view is created, which the
 * fragment lifecycle's onCreate-then-onCreateView order guarantees.
 */
package app.account;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DebugLog;
import util.FileUtils;

import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;

public class AboutFragment extends BaseFragment {
	
	private static final String TAG =  DebugLog.getTagPrefix() + AboutFragment.class.getSimpleName();
	
	/**
	 * Built once in onCreate and shared by reference with the adapter, so index, position and id
	 * line up.
	 */
	private AboutItem[] items;
	
	private AboutAdapter adapter;
			
	/**
	 * Each index equals the item's id. Only item 0 gets info text, the version string. Items 1 to
	 * 3 pass null, so getView hides their info view with GONE and those rows show the title alone.
	 */
	private AboutItem[] createItems() {
		AboutItem[] items = new AboutItem[4];
        // The version name is looked up for this app's own package, through the fragment's current
        // context.
        String version = FileUtils.getApkVersionName(this.getContext(), this.getContext().getPackageName());
		items[0] = new AboutItem(0, this.getString(R.string.about_r2_apk_version), version);
		items[1] = new AboutItem(1, this.getString(R.string.about_user_terms), null);
		items[2] = new AboutItem(2, this.getString(R.string.about_privacy_policy), null);
		items[3] = new AboutItem(3, this.getString(R.string.about_copyright_notice), null);
		return items;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.logDebug(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		// This must happen before onCreateView, because the adapter is built from this array and
		// is not refilled later.
		this.items = this.createItems();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		ListView topList = (ListView)view.findViewById(R.id.bottom_list);
		this.adapter = new AboutAdapter(this.getActivity(), this.items);
		topList.setAdapter(this.adapter);
		topList.setOnItemClickListener(bottomListClickListener);
		
		return view;
	}

	/**
	 * Logs the tapped position and does nothing else.
	 */
	private AdapterView.OnItemClickListener topListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			DebugLog.logDebugFormat(TAG, "mOnTopListItemClick(): position = %d", position);
		}
	};
	
	/* opens the legal page that belongs to the clicked list item */
	private AdapterView.OnItemClickListener bottomListClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			DebugLog.logDebugFormat(TAG, "mOnBottomListItemClick(): position = %d", position);

			// Position 0, the version row, falls to default and does nothing. Positions 1, 2 and 3
			// each build an ACTION_VIEW intent for a fixed web page and start it from the host
			// activity. For example, tapping the third row (position 2) opens the privacy page.
			switch (position) {
				case 1: {
					String termsUrl = "https://www.vendor.example/legal/terms.html?utm_source=R2App&utm_medium=app&utm_content=about";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
					// Uses getActivity(), so the fragment must still be attached when the click
					// arrives.
					AboutFragment.this.getActivity().startActivity(intent);
				}
			break;
				case 2: {
					String privacyUrl = "https://www.vendor.example/legal/privacy.html?utm_source=R2App&utm_medium=app&utm_content=about";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl));
					AboutFragment.this.getActivity().startActivity(intent);
				}
			break;
				case 3: {
					final String copyrightUrl = "https://www.vendor.example/legal/copyright.html?utm_source=R2App&utm_medium=app&utm_content=about";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(copyrightUrl));
					AboutFragment.this.getActivity().startActivity(intent);
				}
			break;
				default:
					break;
			}
		}
	};

	@Override
	public void onDestroy() {
		DebugLog.logDebug(TAG, "onDestroy()");
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		DebugLog.logDebug(TAG, "onDestroyView()");
		super.onDestroyView();
	}

	/**
	 * A plain adapter over the shared array. getItemId returns the item's own id, which here
	 * equals its position.
	 */
	private class AboutAdapter extends BaseAdapter {
		private Context context;
		private AboutItem[] items;
		
		public AboutAdapter(Context context, AboutItem[] items) {
			this.context = context;
			this.items = items;
		}
		
		@Override
		public AboutItem getItem(int position) {
			return this.items[position];
		}
		
		@Override
		public int getCount() {
			return this.items.length;
		}

		@Override
		public long getItemId(int position) {
			return this.items[position].getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;			
			// A new row is inflated only when there is nothing to recycle. Its two TextViews are
			// then cached in a ViewHolder on the view's tag, so recycled rows skip the
			// findViewById calls.
			if (convertView == null) {
				view = View.inflate(this.context, R.layout.list_item_about, null);
				/* cache view object for better performance */
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView)view.findViewById(R.id.name);
				viewHolder.infoView = (TextView)view.findViewById(R.id.info);				
				view.setTag(viewHolder);
			} else {
				view = convertView;
			}

			// The tag is read for both new and recycled rows. A view without a holder is returned
			// unbound.
			ViewHolder viewHolder = (ViewHolder)view.getTag();
			if (viewHolder != null) {
				String title = this.items[position].getTitle();
				// Both views are always reset, because a recycled row still holds the previous
				// item's text. A null title is blanked and made INVISIBLE, so it keeps its space.
				// A null info view is made GONE and takes no space.
				if (title != null) {
					viewHolder.nameView.setText(title);
					viewHolder.nameView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.nameView.setText("");
					viewHolder.nameView.setVisibility(View.INVISIBLE);
				}
				
				String info = this.items[position].getInfo();
				if (info != null) {
					viewHolder.infoView.setText(info);
					viewHolder.infoView.setVisibility(View.VISIBLE);
				} else {
					viewHolder.infoView.setText("");
					viewHolder.infoView.setVisibility(View.GONE);
				}			
			}
			
			return view;
		}

		private class ViewHolder {
			TextView nameView;
			TextView infoView;
		}		
	}
	
	/**
	 * Holds the id, title and optional info shown by one row.
	 */
	private class AboutItem {
		
		private int id;
		private String title;
		private String info;
		private int selectionState = -1;
		private int expandedState = -1;
		
		public AboutItem(int id, String title, String info){
			this.id = id;
			this.title = title;
			this.info = info;
		}
		
		/**
		* @return the id
		*/
		public int getId() {
			return id;
		}
		
		/**
		* @return the info
		*/
		public String getInfo() {
			return info;
		}

		/**
		* @return the title
		*/
		public String getTitle() {
			return title;
		}		
	}	
}
