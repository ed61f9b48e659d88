package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import util.FileUtils;
import app.util.DebugLog;
import app.util.WalletUtils;

import com.fiziico.r2.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CallHistoryFragment extends BaseFragment implements OnRubyLogListener, OnSwitchboardListener{
    /**
     * Holds the fragment only weakly, so a queued click message does not keep a destroyed fragment
     * alive. Messages that arrive after it is collected or its activity is gone are dropped.
     */
    private static class CallHistoryHandler extends Handler {
        private WeakReference<CallHistoryFragment> fragmentRef;

        CallHistoryHandler(CallHistoryFragment fragment) {
            fragmentRef = new WeakReference<CallHistoryFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CallHistoryFragment fragment = fragmentRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }

            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg
                        .what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
            case MSG_SEARCH_IMAGE_CLICKED:
                fragment.onSearchImageClicked();
                break;

            case MSG_CLOSE_IMAGE_CLICKED:
                fragment.onCloseImageClicked();
                break;

            default:
                break;
            }
        }
    }

    /**
     * Adapter over filteredLogItems, with the display name for each row taken from filteredNames
     * at the same index. Both lists must stay parallel and equal in size.
     */
    private class LogAdapter extends BaseAdapter {
        private Context context;

        public LogAdapter(Context context) {
            super();
            if (context == null) {
                DebugLog.logError(TAG, "LogAdapter(): argument should not be null");
                return;
            }

            this.context = context;
        }

        private class ViewHolder {
            TextView contactNameView;
            ImageView logTypeIcon;
            ImageView unReadIcon;
            TextView subtypeView;
            TextView timeView;
            TextView dateView;
        }

        @Override
        public LogItem getItem(int position) {
            // Positions outside the filtered list yield null, which getView treats as a row to
            // leave unbound.
            if (position < 0 || position >= filteredLogItems.size()) {
                return null;
            }

            return (LogItem) filteredLogItems.get(position);
        }

        @Override
        public int getCount() {
            return filteredLogItems.size();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, not anything stored in the LogItem.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int textColor;
            ViewHolder holder;
            LogItem logItem;
            ContactShortcut contactShortcut;

            // Row views are recycled. The ViewHolder is created only for newly inflated rows, so
            // every branch below must set each field it touches, or stale values from another row
            // remain.
            if (view == null) {
                view = View.inflate(context, R.layout.tab_fragment_call_history_list_item, null);

                holder = new ViewHolder();
                holder.contactNameView = view.findViewById(R.id.contact_name);
                holder.logTypeIcon = view.findViewById(R.id.logType);
                holder.unReadIcon = view.findViewById(R.id.unRead);
                holder.subtypeView = view.findViewById(R.id.logSubtype);
                holder.timeView = view.findViewById(R.id.logCreatedTime);
                holder.dateView = view.findViewById(R.id.logCreatedDate);
                view.setTag(holder);
            }

            holder = (ViewHolder) view.getTag();
            logItem = getItem(position);
            if (holder == null || logItem == null) {
                return view;
            }

            contactShortcut = switchboardManager.getContactFromMap(logItem.getTargetId());

            textColor = getResources().getColor(R.color.white);
            if (holder.contactNameView != null) {
                // Relies on filteredNames being index-aligned with filteredLogItems.
                // filterLogItems always adds to both together.
                String nameToDisplay = (String) filteredNames.get(position);
                if (currentQuery != null && !currentQuery.isEmpty()) {
                    String queryText = currentQuery;
                    // The match is found case-insensitively, and the first occurrence is the one
                    // highlighted. For example, with name "Alice" and query "LI", start is 1 and
                    // end is 3, so "li" is drawn red.
                    int start = nameToDisplay.toLowerCase(Locale.US)
                            .indexOf(queryText.toLowerCase(Locale.US));
                    int end = start + currentQuery.length();

                    // A name can fail to contain the query here when the lists were filtered with
                    // an older query. In that case the plain name is shown.
                    if (start != -1) {
                        Spannable spanText = new SpannableString(nameToDisplay);
                        // A single state set with no conditions, so the red colour applies in
                        // every view state.
                        ColorStateList redColor = new ColorStateList(new int[][] { new int[] {} }, new int[] { 0xFFFF0000 });
                        TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, Typeface.NORMAL, -1, redColor,
                                null);
                        spanText.setSpan(highlightSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.contactNameView.setText(spanText);
                    } else {
                        holder.contactNameView.setText(nameToDisplay);
                    }
                } else {
                    holder.contactNameView.setText(nameToDisplay);
                }
            }

            String fileSubType;
            String filePath = logItem.getFilePath();
            String fileMimeType = FileUtils.getFileMimeTypeFromPath(filePath);

            if (holder.logTypeIcon != null) {
                // For file entries, the icon follows the localized file subtype. Voice is checked
                // before media, and anything else gets the document icon.
                switch (logItem.getSubtype()) {
                case "file send":
                case "file sent":
                case "file received":
                    fileSubType = FileUtils.getFileSubType(context, fileMimeType);
                    if(fileSubType.contains(context.getString(R.string.ruby_log_subtype_voice))){
                        holder.logTypeIcon.setImageResource(R.drawable.voice_dialog);
                    }else if(fileSubType.contains(context.getString(R.string.ruby_log_subtype_media))){
                        holder.logTypeIcon.setImageResource(R.drawable.gallery_icon);
                    }else{
                        holder.logTypeIcon.setImageResource(R.drawable.document_icon);
                    }
                    holder.logTypeIcon.setVisibility(View.VISIBLE);
                    break;

                case "text_sent":
                case "text_received":
                    holder.logTypeIcon.setImageResource(R.drawable.text_dialog);
                    holder.logTypeIcon.setVisibility(View.VISIBLE);
                    break;

                case "call out":
                case "call in":
                    holder.logTypeIcon.setImageResource(R.drawable.phone_dialog);
                    holder.logTypeIcon.setVisibility(View.VISIBLE);
                    break;

                // Unknown subtypes hide the icon, so a recycled row does not keep another entry's
                // icon.
                default:
                    holder.logTypeIcon.setVisibility(View.GONE);
                }
            }

            if (holder.subtypeView != null) {
                String nameToUse = (String) filteredNames.get(position);
                // For calls, the content is parsed as an integer duration. Empty or non-numeric
                // content keeps "00:00" rather than failing the row.
                String durationString = "00:00";
                try {
                    int duration = Integer.parseInt(logItem.getContent());
                    durationString = WalletUtils.formatDurationTime(duration);
                } catch (Exception ex) {
                    // Ignore
                }

                // Unknown subtypes leave this empty, which clears any text left from a recycled
                // row.
                String text = "";
                switch (logItem.getSubtype()) {
                case "file send":
                case "file sent":
                    fileSubType = FileUtils.getFileSubType(context, fileMimeType);
                    text = getString(R.string.ruby_log_sent) + " " + fileSubType;
                    break;

                case "file received":
                    fileSubType = FileUtils.getFileSubType(context, fileMimeType);
                    text = getString(R.string.ruby_log_receive, nameToUse) + " " + fileSubType;
                    break;

                case "text_sent":
                    text = getString(R.string.ruby_log_message_sent);
                    break;

                case "text_received":
                    text = getString(R.string.ruby_log_message_received, nameToUse);
                    break;

                case "call out":
                    // Empty content means the call has no duration. A read status of 8 selects the
                    // cancelled wording, and any other value shows it as unanswered.
                    if (logItem.getContent().isEmpty()) {
                        if (8 == logItem.getReadStatus()) {
                            text = context.getString(R.string.ruby_log_call_out_cancelled);
                        } else {
                            text = context.getString(R.string.history_call_unanswered);
                        }
                    } else {
                        text = context.getString(R.string.ruby_log_call_made, durationString);
                    }
                    break;

                case "call in":
                    // Same rule for incoming calls, but read status 7 selects the cancelled
                    // wording and any other value shows it as missed.
                    if (logItem.getContent().isEmpty()) {
                        if (7 == logItem.getReadStatus()) {
                            text = context.getString(R.string.ruby_log_call_in_cancelled);
                        } else {
                            text = context.getString(R.string.history_call_miss);
                        }
                    } else {
                        text = context.getString(R.string.ruby_log_call_received, durationString);
                    }
                    break;

                default:
                }
                holder.subtypeView.setText(text);
            }

            if (holder.timeView != null) {
                long time = logItem.getCreatedDatetime();
                holder.timeView.setText(WalletUtils.formatTimeHourMinute(time));
            }

            if (holder.dateView != null) {
                long time = logItem.getCreatedDatetime();
                holder.dateView.setText(WalletUtils.formatDateOrToday(time, context));
                holder.dateView.setTextColor(textColor);
            }

            // The unread marker is hidden when the last read time is later than the last unread
            // time, or when both are 0. Equal non-zero times still show it as unread.
            if (holder.unReadIcon != null && contactShortcut != null) {
                if (contactShortcut.getLastHistoryReadTime() > contactShortcut
                        .getLastHistoryUnReadTime()) {
                    holder.unReadIcon.setVisibility(View.INVISIBLE);
                } else if (contactShortcut.getLastHistoryReadTime() == 0
                        && contactShortcut.getLastHistoryUnReadTime() == 0) {
                    holder.unReadIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.unReadIcon.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }
    }

    private static final String TAG = DebugLog.getTagPrefix() + "TabCallHistoryFragment";
    private static final int MSG_SEARCH_IMAGE_CLICKED = 1;
    private static final int MSG_CLOSE_IMAGE_CLICKED = 2;

    private View actionbarView;
    private LinearLayout titleContainer;
    private LinearLayout searchContainer;
    private SearchView searchView;
    private ListView contactListView;
    private LogAdapter logAdapter;
    /**
     * All three lists are synchronized wrappers. loadLogItems also locks allLogItems while
     * rebuilding it.
     */
    private final List allLogItems = Collections.synchronizedList(new ArrayList<>());
    private final List filteredLogItems = Collections.synchronizedList(new ArrayList<>());
    private final List filteredNames = Collections.synchronizedList(new ArrayList<>());
    private SwitchboardManager switchboardManager;
    private String currentQuery = "";
    private Typeface typeface;
    private CallHistoryHandler handler;

    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "onClick: activity is null or finishing");
                return;
            }

            // Clicks are only handled while no call is in progress.
            if (SwitchboardManager.getInstance(activity).getCallingState() != 0) {
                DebugLog.logWarn(TAG, "onClick: Only click in the idle mode.");
                return;
            }

            switch (v.getId()) {
            case R.id.search_img:
                DebugLog.logDebug(TAG, "onClick: search icon");
                handler.removeMessages(MSG_SEARCH_IMAGE_CLICKED);
                // Removing any pending message first means several taps within 30 ms produce a
                // single action.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SEARCH_IMAGE_CLICKED), 30);
                break;

            case R.id.close_img:
                DebugLog.logDebug(TAG, "onClick: close icon");
                handler.removeMessages(MSG_CLOSE_IMAGE_CLICKED);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_CLOSE_IMAGE_CLICKED), 30);
                break;

            default:
                return;
            }
        }
    };

    private OnRubyLogCallback rubyLogCallback = new OnRubyLogCallback() {
        @Override
        public void onDeleteLog(LogItem deletedLogItem) {
        }

        @Override
        public void onPostLog(LogItem newLogItem) {
        }

        @Override
        public void onLogList(List newLogItemList) {
            DebugLog.logDebug(TAG, "onGetLogList()");
            loadLogItems();
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DebugLog.logDebugFormat(TAG, "LogListViewItemClick: position = %d, id = %d", position, id);
            if (position < 0 || position >= filteredLogItems.size()) {
                DebugLog.logError(TAG, "position is invalid");
                return;
            }
            LogItem logItem = (LogItem) filteredLogItems.get(position);

            if (logItem == null) {
                DebugLog.logErrorFormat(TAG, "logItem is null", position);
                return;
            }

            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                 DebugLog.logWarn(TAG, "activity is null or finishing");
                 return;
            }
            // Opening an unread entry marks it read (0 to 1) and stores it on the contact before
            // the history screen starts, so the unread marker is cleared on return.
            if (logItem.getReadStatus() == 0) {
                logItem.setReadStatus(1);
                switchboardManager.setLastLogToContact(logItem);
            }

            DebugLog.logInfo(TAG, "launch History activity");
            Intent intent = new Intent(activity, HistoryActivity.class);
            intent.putExtra("HistoryActivity.TargetID", logItem.getTargetId());
            activity.startActivity(intent);
        }
    };

    /**
     * Enables or disables the SearchView mode.
     * In SearchView mode the title container is hidden and the SearchView is shown.
     * And vice versa.
     *
     * @param isEnabled A boolean flag to enable SearchView mode or not.
     */
    private void setSearchMode(boolean isEnabled) {
        DebugLog.logDebugFormat(TAG, "enableSearchViewMode(): enabled = %b", isEnabled);
        if (isEnabled) {
            titleContainer.setVisibility(View.GONE);
            searchContainer.setVisibility(View.VISIBLE);
            searchView.setIconified(false);
        }else{
            titleContainer.setVisibility(View.VISIBLE);
            searchContainer.setVisibility(View.GONE);
            // Clearing the text is reported to the query listener, which refilters with an empty
            // query and restores the full list.
            searchView.setQuery("", false);
        }
    }

    private void applyQuery(String newQuery) {
        filterLogItems(newQuery, true);
    }

    /**
     * Rebuilds filteredLogItems and filteredNames from allLogItems, keeping them index-aligned. An
     * empty or null query keeps every item. Otherwise the item is kept only if the contact name
     * contains the query, ignoring case. Contacts without a name are listed and matched as the
     * unknown-user string.
     */
    private void filterLogItems(String query,boolean updateLists){
        DebugLog.logInfoFormat(TAG,"filterLogList: %s, bNeedUpdateList = %b",query,updateLists);
    	currentQuery = query;
        filteredLogItems.clear();
        filteredNames.clear();

    	if (TextUtils.isEmpty(query)) {
            int size = allLogItems.size();
            for (int j = 0; j < size; j++) {
                if (allLogItems.get(j) != null) {
                    LogItem item = (LogItem) allLogItems.get(j);
                    ContactShortcut contactShortcut =
                            switchboardManager.getContactFromMap(item.getTargetId());
                    String name = "";
                    if (contactShortcut != null) {
                        name = contactShortcut.getUsername();
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = getString(R.string.unknown_user);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        filteredLogItems.add(item);
                        filteredNames.add(name);
                    }
                }
            }
        } else {
    		int size = allLogItems.size();
            for (int j = 0; j < size; j++) {
                if (allLogItems.get(j) != null) {
                    LogItem item = (LogItem) allLogItems.get(j);
                    ContactShortcut contactShortcut =
                            switchboardManager.getContactFromMap(item.getTargetId());
                    String name = "";
                    if (contactShortcut != null) {
                        name = contactShortcut.getUsername();
                    }
                    if (TextUtils.isEmpty(name)) {
                        name = getString(R.string.unknown_user);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        if (name.toLowerCase(Locale.US)
                    			.contains(query.toLowerCase(Locale.US))) {
                            filteredLogItems.add(item);
                            filteredNames.add(name);
		                }
    				}
                }
            }

        }

    	Activity activity = getActivity();
        // The adapter is notified on the UI thread only when updateLists is true and the activity
        // is still alive.
        if (activity != null && !activity.isFinishing() && updateLists) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (logAdapter != null) {
                        logAdapter.notifyDataSetChanged();
                    }
                }});
        }
    }

    private void initViews() {
        // setActionbarView must be called before onViewCreated. Otherwise none of the action bar
        // views or the SearchView are set up.
        if (actionbarView == null) {
            return;
        }

        titleContainer = actionbarView.findViewById(R.id.title_container);
        searchContainer = actionbarView.findViewById(R.id.search_container);
        actionbarView.findViewById(R.id.search_img).setOnClickListener(iconClickListener);
        actionbarView.findViewById(R.id.close_img).setOnClickListener(iconClickListener);

        initSearchView();
    }

    private void initSearchView() {
        searchView = actionbarView.findViewById(R.id.search_view);

        // Reaches SearchView's private close button by reflection to disable it and make it
        // transparent, leaving close_img as the only close control. If the field is absent, the
        // error is logged and the search still works.
        try {
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeButton = (ImageView) searchField.get(searchView);
            if (closeButton != null) {
                closeButton.setEnabled(false);
                closeButton.setImageDrawable(getResources().getDrawable(
                        android.R.color.transparent));
            }
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(TAG, "Error finding close button", e);
        }

        // Long-press is disabled on the SearchView's inner text field. If that field cannot be
        // found, the resulting exception is swallowed.
        try {
            int editTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null,
                    null);
            EditText editText = searchView.findViewById(editTextId);
            editText.setLongClickable(false);
        } catch (Exception e) {
            //Ignore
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
            public boolean onSuggestionClick(int position) {
                DebugLog.logDebug(TAG, "SearchView: onSuggestionClick()");
                return false;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                DebugLog.logDebug(TAG, "SearchView: onSuggestionSelect()");
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                DebugLog.logDebug(TAG, "SearchView: onClose()");
                // Cancels the search and return to normal mode.
                setSearchMode(false);
                // Returning false lets SearchView carry out its default close handling after the
                // mode switch.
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
            public boolean onQueryTextChange(String newQuery) {
                // Filters on every keystroke, not just on submit.
                applyQuery(newQuery);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                DebugLog.logDebug(TAG, "SearchView: onQueryTextSubmit: " + query);
                return false;
            }
        });
    }

    private void onCloseImageClicked() {
        DebugLog.logDebug(TAG, "onCloseImageClicked()");

        // The close icon acts in two steps: the first tap clears a non-empty query, and the next
        // tap leaves search mode.
        if (!TextUtils.isEmpty(searchView.getQuery())) {
            // Clears query text.
            searchView.setQuery("", false);
        } else {
            // Ends search mode.
            setSearchMode(false);
        }
    }

    private void onSearchImageClicked() {
        DebugLog.logDebug(TAG, "onSearchImageClicked()");
        setSearchMode(true);
    }

    private void loadLogItems() {
        // Holding the lock on allLogItems keeps the clear, fill and sort from interleaving with
        // another reload.
        synchronized (allLogItems) {
            DebugLog.logDebug(TAG, "setLogList()");
            allLogItems.clear();
            List<ContactShortcut> historyContactList = switchboardManager.getContactList();
            int count = historyContactList.size();
            DebugLog.logDebugFormat(TAG, "setLogList: contact count = %d", count);

            if (count > 0) {
                // Iterates over a copy, so the loop does not walk the manager's list directly.
                List<ContactShortcut> contacts = Collections.synchronizedList(new ArrayList<>());
                contacts.addAll(historyContactList);
                for (ContactShortcut contactShortcut : contacts) {
                    if (contactShortcut == null) {
                        DebugLog.logWarn(TAG, "setLogList: contactShortcut is null");
                        continue;
                    }
                    // Each contact contributes at most one row, built from its last log entry.
                    // Missing or unparsable JSON skips that contact.
                    String lastLogItemString = contactShortcut.getLastLagItemJsonString();
                    if (lastLogItemString != null) {
                        LogItem logItem = LogItem.getLogItemFromJson(lastLogItemString);
                        if (logItem != null) {
                            allLogItems.add(logItem);
                        } else {
                            DebugLog.logError(TAG, "setLogList: logItem is null");
                        }
                    } else {
                        DebugLog.logWarn(TAG, "setLogList: lastLogItemString is null");
                    }
                }

                //sort the logList, newest first
                Collections.sort(allLogItems, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        // The arguments are reversed (o2 before o1), so larger timestamps come
                        // first and the newest entry is at the top.
                        return Long
                                .compare(((LogItem) o2).getCreatedDatetime(), ((LogItem) o1).getCreatedDatetime());
                    }
                });

            } else {
                DebugLog.logDebug(TAG, "setLogList: contactList is empty");
            }
        }

        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// The current query is reapplied so the filtered lists reflect the reloaded
                	// items before the adapter is notified. The list then scrolls back to the
                	// newest entry.
                	applyQuery(currentQuery);

                    if (logAdapter != null) {
                        logAdapter.notifyDataSetChanged();
                        contactListView.smoothScrollToPosition(0);
                    }
                }
            });
        }
    }

    public void setActionbarView(View view) {
        DebugLog.logDebug(TAG, "setActionbarView()");
        if (view == null) {
            DebugLog.logError(TAG, "actionbarView should not be null");
            // Throws rather than just logging, since the search and title controls cannot work
            // without the action bar view.
            throw new RuntimeException("actionbarView should not be null");
        }

        this.actionbarView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        handler = new CallHistoryHandler(this);
        switchboardManager = SwitchboardManager.getInstance(getActivity());
        // Registered here and unregistered in onDestroy, so contact list updates reach the
        // fragment even while its view is stopped.
        switchboardManager.registerOnSwitchboardListener(this);
        typeface = WalletUtils.getDefaultTypeface(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.tab_fragment_call_history, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        RubyLogManager.getInstance(getActivity()).unregisterRubyLogListener(this);
        switchboardManager.unregisterOnSwitchboardListener(this);
        // Drops queued click messages so none run after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        DebugLog.logDebug(TAG, "onDestroyView()");
        super.onDestroyView();
    }

    @Override
    public void onNotifyUpdateContactList() {
        DebugLog.logDebug(TAG, "onNotifyUpdateContactList()");
        loadLogItems();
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
    public void onRubyLogDeleted(LogItem deletedLogItem) {
        DebugLog.logDebug(TAG, "onRubyLogPostLog()");
    }

    @Override
    public void onRubyLogMultipleChanged() {

    }

    @Override
    public void onRubyLogPosted(LogItem result, boolean isRetryMessage) {
        DebugLog.logDebug(TAG, "onRubyLogPosted()");
        // A posted log triggers a full fetch, and the callback rebuilds the list.
        RubyLogManager.getInstance(getActivity()).getAllLogs(rubyLogCallback);
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();

        if (logAdapter != null) {
            // Rebinds visible rows on return, for example to refresh unread markers and date
            // labels.
            logAdapter.notifyDataSetChanged();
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

        initViews();
        // The adapter must exist before loadLogItems so the first load can notify it. The log
        // listener registered here is removed in onDestroy.
        logAdapter = new LogAdapter(getActivity());
        contactListView = view.findViewById(R.id.contact_list);
        contactListView.setAdapter(logAdapter);
        contactListView.setOnItemClickListener(itemClickListener);
        RubyLogManager.getInstance(getActivity()).registerRubyLogListener(this);
        loadLogItems();
    }
}
