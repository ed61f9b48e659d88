/*
 * Shows the switchboard's contacts as a searchable, tappable list in a tab, with action-bar icons
 * for search, adding a contact and importing contacts. filterContactList copies the manager's
 * contacts into two parallel lists, contacts and contactNames, and ContactAdapter reads both by
 * the same position. That rebuild runs when the view is created, when the search text changes and
 * when the manager reports a contact-list update. Action-bar clicks are posted to MsgHandler with
 * a short delay and then handled on the fragment. setActionbarView must be called before
 * onViewCreated, or the search and icon views are never wired, and taps only act while the calling
 * state is idle.
 */
package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.ContactActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import app.util.DebugLog;
import app.util.WalletUtils;

import com.fiziico.r2.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Registered as a switchboard listener from onCreate until onDestroy, so contact-list updates and
 * approval failures arrive through the OnSwitchboardListener callbacks below for the fragment's
 * whole life, not only while its view exists.
 */
public class PeopleTabFragment extends BaseFragment implements OnSwitchboardListener {
    private static final String TAG = DebugLog.getTagPrefix() + "TabPeopleFragment";

    private SwitchboardManager switchboardManager;


    /**
     * Contacts list related fields
     */
    private ContactAdapter contactAdapter;
    /**
     * Filtered contacts in display order. Index i here and in contactNames refer to the same
     * entry, because filterContactList clears and appends to both together. Item clicks and the
     * adapter both index into this list.
     */
    private final List<ContactShortcut> contacts = Collections.synchronizedList(new ArrayList<ContactShortcut>());
    /**
     * Usernames of the entries in contacts, kept at matching positions; getView reads the
     * displayed text from here.
     */
    private final List<String> contactNames = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Current search text, stored lowercased by filterContactList and reused to refilter on list
     * updates and to find the highlight range in getView. The empty starting value means no
     * filter.
     */
    private String lastFilter = "";
    /**
     * Loaded once in onCreate, and its uid decides which row gets the owner tint. If it is null or
     * its uid is empty, every row is tinted as the owner.
     */
    private ContactShortcut signUpContact; //current login contact

    /**
     * Search view related fields
     */
    private View actionbarView;
    private LinearLayout titleContainer;
    private LinearLayout searchContainer;
    private SearchView searchView;

    /**
     * Created in onCreate and emptied in onDestroy; clickListener posts its search toggles here
     * instead of acting on them directly.
     */
    private MsgHandler handler;

    /**
     * UI lists view related
     */
    private ListView contactListView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private boolean addPairingContactPending = false;

    /**
     * Shared by the four action-bar icons wired in initActionbarViews, with the view id picking
     * the action. Nothing happens when the activity is gone or a call is in progress.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "onClick: activity is null or finishing");
                return;
            }
            // 0 is the idle calling state
            if (SwitchboardManager.getInstance(activity).getCallingState() != 0) {
                DebugLog.logWarn(TAG, "onClick: Only click in the idle mode.");
                return;
            }
            switch (view.getId()) {
                case R.id.add_account_img:
                    DebugLog.logDebug(TAG, "onClick: add account icon");
                    ContactActivity.startAddContact(getActivity());
                    break;
                case R.id.search_img:
                    DebugLog.logDebug(TAG, "onClick: search icon");
                    // Removing any pending message first makes rapid taps collapse into one: two
                    // taps 10 ms apart leave a single message that fires 30 ms after the second
                    // tap.
                    handler.removeMessages(1);
                    handler.sendMessageDelayed(handler.obtainMessage(1), 30);
                    break;
                case R.id.close_img:
                    DebugLog.logDebug(TAG, "onClick: close icon");
                    handler.removeMessages(2);
                    handler.sendMessageDelayed(handler.obtainMessage(2), 30);
                    break;
                case R.id.import_img:
                    DebugLog.logDebug(TAG, "onClick: import icon");
                    // Passes bFullSync false and asks for the start and failure toasts;
                    // non-enterprise users get only a log line.
                    if (RubyCloudManager.getInstance().isEnterpriseUser()) {
                        syncContactFromServer(false, true);
                    } else {
                        DebugLog.logWarn(TAG, "onClick: Only enterprise user could sync all contacts and web pages");
                    }
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Pull-to-refresh starts the same sync as the import icon, then hides the spinner at once, so
     * the spinner does not wait for either server callback.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (swipeRefreshLayout.isRefreshing()) {
                syncContactFromServer(false, true);
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * The position indexes the filtered contacts list, so it is range-checked before use, and the
     * call dialog opens only in the idle calling state.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {

            DebugLog.logDebugFormat(TAG, "ContactListItemClick: position = %d, id = %d", i, l);
            if (i < 0 || i >= contacts.size()) {
                DebugLog.logError(TAG, "position is invalid");
                return;
            }
            ContactShortcut contact = contacts.get(i);
            if (contact == null) {
                DebugLog.logErrorFormat(TAG, "contact is null", i);
                return;
            }

            DebugLog.logDebugFormatIfEnabled(TAG, "contact name = %s", contact.getUsername());
            if (switchboardManager.getCallingState() == 0) {
                switchboardManager.showContactMakeCallDialog(contact, false);
            } else {
                DebugLog.logWarn(TAG, "only work in idle mode");
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        handler = new MsgHandler(this);
        switchboardManager = SwitchboardManager.getInstance(getActivity());
        switchboardManager.registerOnSwitchboardListener(this);
        //Get current login contact
        signUpContact = SharedPrefManager.getInstance(getActivity()).loadSignUpContact();
    }

    @Override
    public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_fragment_people, container, false);

        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");

        // Unregistering and dropping queued handler messages keeps switchboard callbacks and
        // delayed search toggles from reaching a destroyed fragment.
        switchboardManager.unregisterOnSwitchboardListener(this);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(TAG, "onDestroyView()");

        super.onDestroyView();
    }

    @Override
    public void onNotifyAddAccountApproveFail() {
        showToastFromResource(R.string.toast_approve_account_fail);
    }

    @Override
    public void onNotifyUpdateContactList() {
        DebugLog.logDebug(TAG, "onNotifyUpdateContactList()");
        final Activity activity = this.getActivity();
        if (null == activity || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        DebugLog.logDebugFormat(TAG, "contact number = %d, isEditContact: %b, mbAddPairingContact = %b",
          switchboardManager.getContactList().size(), switchboardManager.isEditContact(), addPairingContactPending);
        addPairingContactPending = false;
        switchboardManager.setEditContactMode(false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                filterContacts(lastFilter);
                if (addPairingContactPending) {
                    int pos = contacts.size() - 1;
                    if (pos >= 0) {
                        contactListView.smoothScrollToPosition(pos);
                    }
                }
            }
        });
    }

    @Override
    public void onPause() {
        DebugLog.logDebug(TAG, "onPause()");

        super.onPause();
    }


    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        // contactAdapter exists only once onViewCreated has run; when it does, the rows are
        // redrawn from the current lists.
        if (contactAdapter != null) {
            contactAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initActionbarViews();


        swipeRefreshLayout = view.findViewById(R.id.contact_swipe_refresh);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        contactAdapter = new ContactAdapter(getActivity());
        contactListView = (ListView) view.findViewById(R.id.contact_list);
        contactListView.setAdapter(contactAdapter);
        contactListView.setOnItemClickListener(itemClickListener);
        filterContacts(lastFilter);
    }


    /**
     * Must be called before onViewCreated. A null view is rejected with a RuntimeException rather
     * than stored.
     */
    public void setActionbarView(View actionbarView) {
        DebugLog.logDebug(TAG, "setActionbarView()");
        if (actionbarView == null) {
            DebugLog.logError(TAG, "actionbarView should not be null");
            throw new RuntimeException("actionbarView should not be null");
        }
        this.actionbarView = actionbarView;
    }

    /**
     * Runs up to two independent requests: the domain contact sync for enterprise users, then a
     * key fetch for the locally stored user list for any user. Both success callbacks only log.
     * bShowToast controls the start toast and the domain-sync failure toast, but the key-fetch
     * failure toast is shown either way.
     */
    private void syncContactFromServer(boolean bFullSync, final boolean bShowToast) {
        DebugLog.logInfoFormat(TAG, "syncContactFromServer: bFullSync = %b, bShowToast = %b", bFullSync, bShowToast);
        final Activity activity = this.getActivity();
        if (null == activity || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "syncContactFromServer: activity is null or finishing");
            return;
        }
        if (bShowToast) {
            showToastFromResource(R.string.import_contacts);
        }
        if (RubyCloudManager.getInstance().isEnterpriseUser()) {
            RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, bFullSync, new OnRubyCloudCallback() {
                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "syncContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    if (bShowToast) {
                        showToastFromResource(R.string.import_contacts_fail);
                    }
                }

                @Override
                public void onSucceeded() {
                    DebugLog.logInfo(TAG, "syncContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                }
            });
        }
        // The key fetch is skipped when the stored user list is null or empty.
        ArrayList userList = WalletUtils.loadUserList(getContext());
        if (userList != null && userList.size() > 0) {
            RubyCloudManager.getInstance().getUserKeys(userList, new Callback.GetKeysCallback() {
                @Override
                public void onSucceeded(Key[] keys) {
                    DebugLog.logDebug(TAG, "syncContactFromServer: getUserKeys onSucceeded()");
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "syncContactFromServer: getUserKeys onFailed()");
                    showToastFromResource(R.string.import_different_domain_contacts_fail);
                }
            });
        } else {
            DebugLog.logDebug(TAG, "syncContactFromServer: userLists is empty");
        }
    }

    /**
     * Returns without wiring anything when no action bar view was set, and the search view field
     * then stays null.
     */
    private void initActionbarViews() {
        if (actionbarView == null) {
            return;
        }

        titleContainer = (LinearLayout) actionbarView.findViewById(R.id.title_container);
        searchContainer = (LinearLayout) actionbarView.findViewById(R.id.search_container);

        View view = actionbarView.findViewById(R.id.search_img);
        view.setOnClickListener(clickListener);

        view = actionbarView.findViewById(R.id.close_img);
        view.setOnClickListener(clickListener);

        view = actionbarView.findViewById(R.id.import_img);
        view.setOnClickListener(clickListener);
        // The import icon gets a listener but is hidden, so while it stays hidden the sync is
        // reached through pull-to-refresh.
        view.setVisibility(View.GONE);

        view = actionbarView.findViewById(R.id.add_account_img);
        view.setOnClickListener(clickListener);

        initSearchView();
    }

    /**
     * Styles the search view and hooks its listeners. Only the close and query-change listeners
     * change state; the other listeners just log.
     */
    private void initSearchView() {
        // Init action bar search views
        searchView = actionbarView.findViewById(R.id.search_view);
        // Reads the SearchView's private close-button field by reflection. If that field is absent
        // on the running platform, the exception is caught and logged and the button keeps its
        // default look.
        try {
            // Disable and hide the search view X button.
            Field closeButtonField = SearchView.class.getDeclaredField("mCloseButton");
            closeButtonField.setAccessible(true);
            ImageView closeButton = (ImageView) closeButtonField.get(searchView);
            if (closeButton != null) {
                closeButton.setEnabled(false);
                closeButton.setImageDrawable(getResources().getDrawable(android.R.color.transparent));
            }
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(TAG, "Error finding close button", e);
        }

        //Change search view's underline color
        try {
            // getIdentifier returns 0 when the name is not found. findViewById then yields null,
            // and the resulting exception falls into the empty catch below.
            int id = searchView.getContext()
              .getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText editText = searchView.findViewById(id);
            editText.setBackgroundResource(R.drawable.search_view_bottom_line);
        } catch (Exception e) {
            // Keep the default underline if the text field can't be styled.
        }

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logDebug(TAG, "SearchView: onClick()");
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logDebug(TAG, "SearchView: onSearchClick()");
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                DebugLog.logDebug(TAG, "SearchView: onSuggestionSelect()");
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                DebugLog.logDebug(TAG, "SearchView: onSuggestionClick()");
                return false;
            }
        });
        // Leaves search mode when the search view closes; returning false lets SearchView run its
        // own close handling too.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                DebugLog.logDebug(TAG, "SearchView: onClose()");
                setSearchViewMode(false);
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DebugLog.logDebug(TAG, "SearchView: onFocusChange has Focus: " + hasFocus);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                DebugLog.logDebug(TAG, "SearchView: onQueryTextSubmit: " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on every keystroke. Clearing the query, including the clear done by
                // setSearchViewMode(false), arrives here as an empty string and restores the full
                // list.
                filterContacts(newText);
                return false;
            }
        });
    }

    /**
     * Switches the action bar between the title and the search field. It needs titleContainer,
     * searchContainer and searchView from initActionbarViews.
     */
    private void setSearchViewMode(boolean enable) {
        DebugLog.logDebugFormat(TAG, "enableSearchViewMode(): enabled = %b", enable);
        if (enable) {
            // toggle view
            titleContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            // expand the edit text of the search view.
            searchView.setIconified(false);
        } else {
            titleContainer.setVisibility(View.VISIBLE);
            searchContainer.setVisibility(View.GONE);
            // Passing false for submit only replaces the text; the list refilter comes through
            // onQueryTextChange.
            searchView.setQuery("", false);
        }
    }

    /**
     * Always asks for an adapter refresh after filtering.
     */
    private void filterContacts(String filter) {
        filterContactList(filter, true);
    }

    /**
     * Rebuilds contacts and contactNames from the manager's list, skipping null entries and
     * entries with an empty username. With a filter, matching is a case-insensitive substring test
     * in the US locale: filter "An" becomes "an", so "Joanna" ("joanna") is kept and "Bob" is not.
     * Both lists are filled even when the activity is gone; only the adapter notification is
     * skipped then.
     */
    private void filterContactList(String filter, boolean bNeedUpdateList) {
        DebugLog.logInfoFormat(TAG, "filterContactList: %s, bNeedUpdateList = %b", filter, bNeedUpdateList);
        lastFilter = filter.toLowerCase(Locale.US);
        List<ContactShortcut> tmpContactList = switchboardManager.getContactList();
        contacts.clear();
        contactNames.clear();
        if (TextUtils.isEmpty(filter)) {
            // Holds the manager list's lock while iterating, so code that also synchronizes on
            // that list cannot change it mid-loop.
            synchronized (tmpContactList) {
                for (ContactShortcut item : tmpContactList) {
                    if (item != null && !TextUtils.isEmpty(item.getUsername())) {
                        contacts.add(item);
                        contactNames.add(item.getUsername());
                    }
                }
            }
        } else {
            synchronized (tmpContactList) {
                for (ContactShortcut item : tmpContactList) {
                    if (item != null && !TextUtils.isEmpty(item.getUsername())
                      && item.getUsername().toLowerCase(Locale.US).contains(lastFilter)) {
                        contacts.add(item);
                        contactNames.add(item.getUsername());
                    }
                }
            }
        }
        final Activity activity = this.getActivity();
        if (null == activity || activity.isFinishing()) {
            return;
        }
        if (bNeedUpdateList) {
            // runOnUiThread runs the notification at once when already on the UI thread and posts
            // it otherwise.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null != contactAdapter) {
                        contactAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Static, and holds the fragment only through a weak reference, so a queued message does not
     * keep the fragment reachable. Once the fragment is collected or its activity is unavailable,
     * the message is dropped.
     */
    private static class MsgHandler extends Handler {
        private WeakReference fragmentRef;

        MsgHandler(PeopleTabFragment fragment) {
            fragmentRef = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PeopleTabFragment fragment = (PeopleTabFragment) fragmentRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            // 1: search button, 2: clear search
            switch (msg.what) {
                case 2:
                    fragment.onCloseImageClicked();
                    break;
                case 1:
                    fragment.onSearchImageClicked();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Closes in two steps: a tap with query text only clears the text, and a tap with an empty
     * query leaves search mode.
     */
    private void onCloseImageClicked() {
        DebugLog.logDebug(TAG, "onCloseImageClicked()");
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            searchView.setQuery("", false);

        } else {
            setSearchViewMode(false);
        }
    }

    private void onSearchImageClicked() {
        DebugLog.logDebug(TAG, "onSearchImageClicked()");
        setSearchViewMode(true);
    }

    /**
     * Reads the outer fragment's contacts and contactNames directly, so it shows whatever
     * filterContactList last built; positions are list indexes and also serve as item ids.
     */
    private class ContactAdapter extends BaseAdapter {

        private Context context;

        public ContactAdapter(Context context) {

            if (null == context) {
                DebugLog.logError(TAG, "ContactAdapter(): argument should not be null");
                return;
            }
            this.context = context;
        }

        /**
         * Returns null for an out-of-range position instead of throwing.
         */
        public ContactShortcut getItem(int position) {
            if (position < 0 || position >= contacts.size()) {
                return null;
            }
            return contacts.get(position);
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.tab_fragment_people_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.contactImage = (ImageView) convertView.findViewById(R.id.contact_img);
                holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            ContactShortcut contact = contacts.get(position);
            if (holder == null || contact == null) {
                return convertView;
            }

            if (holder.contactImage != null) {
                Bitmap bitmap = contact.getPictureBitmap();
                // The tint rule is the same with or without a picture: the signed-up contact's
                // row, or every row when no signed-up uid is known, is red; other rows are
                // white_30 when rejected and the primary text color otherwise.
                if (bitmap != null) {
                    holder.contactImage.setImageBitmap(bitmap);
                    //Set default filter mode
                    if (signUpContact == null || TextUtils.isEmpty(signUpContact.getUid())
                      || signUpContact.getUid().equals(contact.getUid())) {
                        //The Account owner icon color is always red
                        holder.contactImage.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                    } else {
                        holder.contactImage.setColorFilter(getResources().getColor(contact.isTypeReject() ?
                          R.color.white_30 : R.color.text_color_primary_casper), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    //Set default image.
                    holder.contactImage.setImageResource(R.drawable.ic_person_blue);
                    //Set default filter mode
                    if (signUpContact == null || TextUtils.isEmpty(signUpContact.getUid())
                      || signUpContact.getUid().equals(contact.getUid())) {
                        //The Account owner icon color is always red
                        holder.contactImage.setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                    } else {
                        holder.contactImage.setColorFilter(getResources().getColor(contact.isTypeReject() ?
                          R.color.white_30 : R.color.text_color_primary_casper), PorterDuff.Mode.SRC_IN);
                    }
                }
            }

            if (holder.contactName != null) {
                holder.contactName.setTextColor(getResources().getColor(contact.isTypeReject() ?
                  R.color.white_30 : R.color.text_color_primary_casper));
                // Taken from contactNames at the same position as the contact, which matches
                // because both lists are built together.
                String contactName = contactNames.get(position);
                if (lastFilter == null || lastFilter.isEmpty()) {
                    holder.contactName.setText(contactName);
                } else {
                    // lastFilter is already lowercase, and only its first match is highlighted.
                    // For the name "Joanna" and the filter "an", start is 2 and end is 4, so
                    // characters 2 and 3 ("an") turn red.
                    int start = contactName.toLowerCase(Locale.US).indexOf(lastFilter.toLowerCase(Locale.US));
                    int end = start + lastFilter.length();
                    if (start != -1) {
                        Spannable spannableText = new SpannableString(contactName);
                        // A single empty state set makes the color apply in every view state;
                        // 0xFFFF0000 is opaque red.
                        ColorStateList highlightColor = new ColorStateList(new int[][]{new int[]{}}, new int[]{0xFFFF0000});
                        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, highlightColor, null);
                        spannableText.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.contactName.setText(spannableText);
                    } else {
                        holder.contactName.setText(contactName);
                    }
                }
            }

            if (holder.typeIcon != null) {
                holder.typeIcon.setImageResource(R.drawable.ic_call_secure);
                // Valid contacts get a red secure-call icon, and all others get white_30.
                holder.typeIcon.setColorFilter(getResources().getColor(contact.isTypeValid() ?
                  R.color.red : R.color.white_30), PorterDuff.Mode.SRC_IN);
            }


            return convertView;
        }

        /**
         * Child views are looked up once per inflated row and kept in the row's tag, so recycled
         * rows skip findViewById.
         */
        private class ViewHolder {
            ImageView contactImage;
            TextView contactName;
            ImageView typeIcon;
        }
    }

}
