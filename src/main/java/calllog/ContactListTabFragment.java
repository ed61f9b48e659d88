/*
 * Shows the contact tab: it builds one sectioned list of pending NFC invitations, contact
 * requests, recent messages, contacts, groups and grouped contacts, and feeds it to a RecyclerView
 * adapter. Rebuilds run initContactItems on the main thread, mostly by way of a weakly referenced
 * Handler. Broadcasts, manager callbacks, sync completions and toolbar taps first remove a pending
 * message of the same kind, so a burst collapses into one rebuild. Pull-to-refresh, resume and
 * calling-state changes start server syncs and missed-call fetches, each ending in a delayed
 * rebuild. setActionBarView must be called before the view is created, and onCreate must run
 * before anything is posted to the handler.
 */
package calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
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
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.contact.actions.ContactActionListener;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.NotificationIdHelper;
import app.util.WalletUtils;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyAccountManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnGroupListener;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.listeners.OnV2TreeCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.NFCEncryptMessage;
import bramevio.trueme.model.models.VoipAddAccountCommand;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.contact.ContactActivity;
import bramevio.trueme.ui.contact.FreemiumActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.contact.R2DropActivity;
import bramevio.trueme.ui.contact.RR2HistoryActivity;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.rr2.RR2ContactActivity;
import bramevio.trueme.ui.toolbox.v2.V2TreeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.ContactRecyclerViewAdapter;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import adapter.BaseRecyclerAdapter;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.sdk.key.KeyProxyManager;


import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import contactlist.ContactListItem;

/**
 * Implements the dialog button callbacks of MessageDialogFragment plus the switchboard and group
 * listener interfaces; onCreate registers the fragment with both managers and onDestroy removes it
 * again, so the notify callbacks below only arrive between those two calls.
 */
public class ContactListTabFragment extends BaseFragment implements MessageDialogFragment.DialogListener, OnSwitchboardListener, OnGroupListener {
    static final String TAG = DebugLog.getTagPrefix() + "TabContactListFragment";

    /**
     * Message codes handled by ContactListHandler. Every send in this class is preceded by
     * removeMessages for the same code, so at most one message of each kind waits in the queue and
     * a later send replaces an earlier one, including its delay.
     */
    static private final int MSG_SEARCH_IMAGE_CLICKED = 1;
    static private final int MSG_CLOSE_IMAGE_CLICKED = 2;
    static private final int MSG_UPDATE_CONTACT_LIST = 3;
    static private final int MSG_SCROLL_TO_LAST_CONTACT = 4;
    static private final int MSG_ADD_GROUP_IMAGE_CLICKED = 5;
    static private final int MSG_INIT_RECYCLER = 6;
    static private final int MSG_RESUME_SWIPE_REFRESH = 7;
    static private final int MSG_SYNC_CONTACTS = 8;

    /**
     * Fetched in onCreate; supplies the contact list, the calling state and the uid-to-contact map
     * used by the rebuild, and receives this fragment as its listener until onDestroy.
     */
    private SwitchboardManager switchboardManager;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the looper
     * of the thread that ran onCreate; posting to it moves work from network callbacks onto that
     * thread. Code that can run earlier must tolerate null, as refreshOrInitContactList does.
     */
    private ContactListHandler messageHandler;

    /**
     * Holds the fragment only through a WeakReference, so queued or delayed messages do not keep a
     * destroyed fragment reachable. A message that arrives after the fragment was collected, or
     * while its activity is gone or finishing, is logged and dropped instead of touching views.
     */
    static private class ContactListHandler extends Handler {
        private WeakReference mFragment;

        ContactListHandler(ContactListTabFragment fragment) {
            mFragment = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ContactListTabFragment fragment = (ContactListTabFragment) mFragment.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", Integer.valueOf(msg.what));
            switch (msg.what) {
            case MSG_SEARCH_IMAGE_CLICKED:
                fragment.onSearchImageClicked();
                break;
            case MSG_CLOSE_IMAGE_CLICKED:
                fragment.onCloseImageClicked();
                break;
            case MSG_UPDATE_CONTACT_LIST:
                fragment.initContactItems();
                break;
            case MSG_SCROLL_TO_LAST_CONTACT:
                fragment.scrollToLastContact();
                break;
            case MSG_ADD_GROUP_IMAGE_CLICKED:
                fragment.openGroupPicker();
                break;
            // MSG_INIT_RECYCLER falls through into MSG_RESUME_SWIPE_REFRESH, so every adapter
            // reload also stops the pull-to-refresh spinner and re-enables the gesture; a rebuild
            // therefore ends any refresh that is still showing.
            case MSG_INIT_RECYCLER:
                fragment.refreshRecycler();
                // falls through
            case MSG_RESUME_SWIPE_REFRESH:
                fragment.resumeSwipeRefresh();
                break;
            // Sync without the closing toast; with false, syncContactAfterRefresh also posts an
            // immediate local rebuild before the server sync starts.
            case MSG_SYNC_CONTACTS:
                fragment.syncContactAfterRefresh(false);
                break;
            }
        }
    }

    /**
     * Account of the signed-up user, loaded in onCreate from SharedPrefManager; used for the
     * picker's email extra, for avatar tinting in ContactAdapter and for the reject command built
     * in onCancelButton.
     */
    private ContactShortcut signUpContact;
    /**
     * Contact behind the approve or invite dialog; the two dialog-creating methods set it and the
     * dialog button handlers read it, so only the contact of the most recently created dialog is
     * kept.
     */
    private ContactShortcut pendingContact;
    private final int pageSize;
    private LinearLayout searchContainer;
    private LinearLayout titleContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private SearchView searchView;
    private ListView contactListView;
    private ContactAdapter contactAdapter;
    private ContactRecyclerViewAdapter recyclerAdapter;
    private View actionBarView;
    private ImageView warningCancelImage;
    private RelativeLayout highlightLayout;
    private TextView warningTitle;
    /**
     * Flattened rows the recycler adapter shows, cleared and rebuilt from scratch by
     * initContactItems. The synchronized wrapper guards single calls only; a whole rebuild stays
     * consistent because initContactItems and refreshRecycler are both synchronized on the
     * fragment.
     */
    private final List displayItems;
    /**
     * Working lists refilled on each rebuild: contacts who asked to be added, outgoing requests
     * together with rejected contacts, and recent log items within their time window. recentLogs
     * is also read by checkMissCalls when offline.
     */
    private final List beRequestedList;
    private final List requestList;
    private final List recentLogs;
    /**
     * Backs ContactAdapter and the ListView click listener by position; initContactItems fills a
     * local list of the same name rather than this field.
     */
    private final List contactShortcuts;
    /**
     * Display names read by ContactAdapter at the same positions as contactShortcuts, so both
     * lists must stay the same length or getView reads past the end.
     */
    private final List contactNames;
    /**
     * Groups whose names match the search keyword, or every group when the keyword is empty;
     * refilled by each rebuild.
     */
    private final List groupItems;
    /**
     * Always stored lowercased with Locale.US by filterContacts, which lets the rebuild compare it
     * against lowercased names; empty means no filtering.
     */
    private String searchKeyword;
    /**
     * When true, MSG_SCROLL_TO_LAST_CONTACT scrolls the ListView to its last row after rebuilding;
     * both notify callbacks reset it to false before posting.
     */
    private boolean pendingScrollToLast;
    /**
     * Tracks the r2 menu arrow: true with rotation 0 while the menu dialog is open, false with
     * rotation 180 otherwise. Only the main thread reads and writes it.
     */
    private boolean menuExpanded;
    private ImageView r2IconMenu;
    /**
     * Created in the constructor, registered in onCreate and unregistered in onDestroy; reacts to
     * the nfc_update_contact_list action.
     */
    private BroadcastReceiver nfcUpdateReceiver;
    private View.OnClickListener toolbarClickListener;
    private ContactActionListener contactMenuListener;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    /**
     * Transactions the server reported as valid on the last NFC broadcast; initContactItems shows
     * only stored NFC messages whose transaction equals one of them, ignoring case, and hides the
     * whole NFC section while it is empty.
     */
    private List validTransactions;
    private AdapterView.OnItemClickListener itemClickListener;

    /**
     * Completion hook for the sync helpers; each branch they show calls onSyncDone whether its
     * step succeeded, failed or was skipped, so a waiting caller is not left without a completion
     * on a failed step.
     */
    interface SyncCallback {
        void onSyncDone();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them. All
     * listeners are built here, so they exist before onCreate registers the receiver and
     * onViewCreated attaches them to views.
     */
    public ContactListTabFragment(){
        pageSize = 50;
        searchKeyword = "";
        pendingScrollToLast = false;
        menuExpanded = false;
        validTransactions = new ArrayList();
        displayItems = Collections.synchronizedList(new ArrayList());
        beRequestedList = Collections.synchronizedList(new ArrayList());
        requestList = Collections.synchronizedList(new ArrayList());
        recentLogs = Collections.synchronizedList(new ArrayList());
        contactShortcuts = Collections.synchronizedList(new ArrayList());
        contactNames = Collections.synchronizedList(new ArrayList());
        groupItems = Collections.synchronizedList(new ArrayList());
        // On the NFC update broadcast, reads the stored encrypted NFC messages (JSON strings),
        // asks the server which of their transactions are still valid, removes stored messages
        // whose transaction is not valid and then posts a rebuild so the NFC section reflects the
        // answer.
        nfcUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("nfc_update_contact_list")) {
                    Set sets = SharedPrefManager.getInstance().loadNFCEncryptText();
                    if (sets != null && !sets.isEmpty()) {
                        DebugLog.logDebug(ContactListTabFragment.TAG, "loadNFCEncryptText: broadcastReceiver sets = " + sets.size());
                        String[] arrPreferences = (String[]) sets.toArray(new String[sets.size()]);
                        List transactionTexts = new ArrayList();
                        // A message with an empty transaction is skipped; if no message has one,
                        // validTransactions is still cleared below, but no server call is made and
                        // no rebuild is posted.
                        for (int i = 0; i < arrPreferences.length; i++) {
                            NFCEncryptMessage message = (new Gson()).fromJson(arrPreferences[i], NFCEncryptMessage.class);
                            if (!TextUtils.isEmpty(message.transaction)) {
                                transactionTexts.add(message.transaction);
                            }
                        }

                        // Cleared before the request is sent, so a rebuild running before the
                        // response arrives shows no NFC section rather than stale matches.
                        ContactListTabFragment.this.validTransactions.clear();
                        if (transactionTexts.size() > 0) {
                            RubyCloudApi.getInstance().getConCallChannelList((String[]) transactionTexts.toArray(new String[transactionTexts.size()]), new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
                                public void handleChannelList(GetConCallChannelListResponse response) {
                                    DebugLog.logDebug(ContactListTabFragment.TAG, "getConCallChannelList()");
                                    DebugLog.logDebugIfEnabled(ContactListTabFragment.TAG, "getConCallChannelList: onSucceeded = " + (new Gson()).toJson(response));
                                    // A null or empty list posts no rebuild. Otherwise each entry
                                    // with status valid (any case) is kept, every other status
                                    // removes that transaction's stored message, and then one
                                    // rebuild is posted.
                                    if (response.list != null && response.list.length > 0) {
                                        for (int i = 0; i < response.list.length; ++i) {
                                            if (response.list[i].status.equalsIgnoreCase("valid")) {
                                                ContactListTabFragment.this.validTransactions.add(response.list[i].transaction);
                                            } else {
                                                String tmpArray = "";
                                                SharedPrefManager.getInstance().deleteNFCEncryptText(tmpArray, response.list[i].transaction);
                                            }
                                        }

                                        // Removing pending copies first means several triggers
                                        // in a row cause a single rebuild.
                                        ContactListTabFragment.this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                                        ContactListTabFragment.this.messageHandler.sendEmptyMessage(MSG_UPDATE_CONTACT_LIST);
                                    }

                                }

                                @Override
                                public void onFailed(RestfulError restfulError) {
                                    // On failure validTransactions stays empty, so the rebuild
                                    // posted here shows no NFC section.
                                    DebugLog.logDebug(ContactListTabFragment.TAG, "getConCallChannelList: onFailed");
                                    ContactListTabFragment.this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                                    ContactListTabFragment.this.messageHandler.sendEmptyMessage(MSG_UPDATE_CONTACT_LIST);
                                }

                                @Override
                                public void onSucceeded(Object response) {
                                    this.handleChannelList((GetConCallChannelListResponse) response);
                                }
                            });
                        }
                    } else {
                        // No stored messages: validTransactions is left as it was and a rebuild is
                        // posted at once; the rebuild itself skips the NFC section because the
                        // stored set is empty.
                        DebugLog.logDebug(ContactListTabFragment.TAG, "loadNFCEncryptText: broadcastReceiver sets = 0");
                        ContactListTabFragment.this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                        ContactListTabFragment.this.messageHandler.sendEmptyMessage(MSG_UPDATE_CONTACT_LIST);
                    }

                }
            }
        };
        // Shared by the toolbar icons that initActionBarViews wires up. Clicks are ignored while
        // the activity is gone or finishing and whenever the switchboard's calling state is
        // anything other than 0.
        toolbarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = ContactListTabFragment.this.getActivity();
                if (activity == null || activity.isFinishing()) {
                    DebugLog.logWarn(ContactListTabFragment.TAG, "onClick: activity is null or finishing");
                    return;
                }
                if (SwitchboardManager.getInstance(activity).getCallingState() != 0) {
                    DebugLog.logWarn(ContactListTabFragment.TAG, "onClick: Only click in the idle mode.");
                    return;
                }
                switch (v.getId()) {
                case R.id.search_img:
                    DebugLog.logDebug(ContactListTabFragment.TAG, "onClick: search icon");
                    ContactListTabFragment.this.messageHandler.removeMessages(MSG_SEARCH_IMAGE_CLICKED);
                    // The 30 ms delay combined with the prior removeMessages turns a quick double
                    // tap on the icon into a single entry into search mode.
                    ContactListTabFragment.this.messageHandler.sendMessageDelayed(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_SEARCH_IMAGE_CLICKED), 30L);
                    break;
                case R.id.close_img:
                    DebugLog.logDebug(ContactListTabFragment.TAG, "onClick: close icon");
                    ContactListTabFragment.this.messageHandler.removeMessages(MSG_CLOSE_IMAGE_CLICKED);
                    // Same debounce as the search icon; the handler then runs the two-step close
                    // in onCloseImageClicked.
                    ContactListTabFragment.this.messageHandler.sendMessageDelayed(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_CLOSE_IMAGE_CLICKED), 30L);
                    break;
                case R.id.add_group_img:
                    DebugLog.logDebug(ContactListTabFragment.TAG, "onClick: add_group_img");
                    ContactListTabFragment.this.messageHandler.removeMessages(MSG_ADD_GROUP_IMAGE_CLICKED);
                    // Posts the group picker and then falls through with no break, so this icon
                    // also toggles the r2 menu arrow and may open the menu dialog.
                    ContactListTabFragment.this.messageHandler.sendMessage(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_ADD_GROUP_IMAGE_CLICKED));
                    // falls through
                case R.id.r2_icon:
                    DebugLog.logDebug(ContactListTabFragment.TAG, "onClick: r2_icon");
                    // Tapping while expanded only turns the arrow back to collapsed; tapping while
                    // collapsed expands it and opens the menu dialog with contactMenuListener,
                    // whose callbacks collapse it again.
                    if (menuExpanded) {
                        menuExpanded = false;
                        r2IconMenu.setRotation(180);
                    } else {
                        menuExpanded = true;
                        r2IconMenu.setRotation(0);
                        SwitchboardManager.getInstance().showContactListMenuDialog(contactMenuListener);
                    }
                    break;
                case R.id.import_img:
                    DebugLog.logDebug(ContactListTabFragment.TAG, "onClick: import icon");
                    // Takes the swipe-refresh path when the spinner is showing and a plain local
                    // rebuild otherwise; the icon itself is hidden by initActionBarViews.
                    refreshOrInitContactList();
                    break;
                case R.id.add_account_img:
                    DebugLog.logDebug(ContactListTabFragment.TAG, "onClick: add account icon");
                    // Opens the QR reader for result 1013 with action extra 1010 only when camera
                    // permission is granted; otherwise the permission is requested under code 1106
                    // and nothing opens on this tap.
                    if (ContactListTabFragment.this.checkSinglePermissionGranted("android.permission.CAMERA")) {
                        Intent addAccountIntent = new Intent(ContactListTabFragment.this.getContext(), AddCreditOrContactQRCodeReaderActivity.class);
                        addAccountIntent.putExtra("extra_qrcode_action", 1010);
                        ContactListTabFragment.this.startActivityForResult(addAccountIntent, 1013);
                    } else {
                        ContactListTabFragment.this.requestSinglePermission("android.permission.CAMERA", 1106);
                    }
                }

            }
        };
        // Handed to showContactListMenuDialog. Every callback returns the arrow to collapsed; all
        // but onStart first check that the activity is still usable and open one screen, and log a
        // warning otherwise.
        contactMenuListener = new ContactActionListener() {
            @Override
            public void onStart() {
                menuExpanded = false;
                r2IconMenu.setRotation(180);
            }

            @Override
            public void onStop() {
                Activity activity = ContactListTabFragment.this.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    FabricEvents.nfcCallEntryEvent();
                    activity.startActivity(new Intent(ContactListTabFragment.this.getActivity(), NFCExampleActivity.class));
                    menuExpanded = false;
                    r2IconMenu.setRotation(180);
                } else {
                    DebugLog.logWarn(ContactListTabFragment.TAG, "onClick: activity is null or finishing");
                }

            }

            @Override
            public void onPause() {
                Activity activity = ContactListTabFragment.this.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(new Intent(ContactListTabFragment.this.getActivity(), FreemiumActivity.class));
                    menuExpanded = false;
                    r2IconMenu.setRotation(180);
                } else {
                    DebugLog.logWarn(ContactListTabFragment.TAG, "onClick: activity is null or finishing");
                }

            }

            @Override
            public void onResume() {
                Activity activity = ContactListTabFragment.this.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.startActivity(new Intent(activity, V2TreeActivity.class));
                    menuExpanded = false;
                    r2IconMenu.setRotation(180);
                } else {
                    DebugLog.logWarn(ContactListTabFragment.TAG, "onClick: activity is null or finishing");
                }

            }

            @Override
            public void onDestroy() {
                Activity activity = ContactListTabFragment.this.getActivity();
                if (activity != null && !activity.isFinishing()) {
                    FabricEvents.r2dropEnterEvent();
                    activity.startActivity(new Intent(ContactListTabFragment.this.getActivity(), R2DropActivity.class));
                    menuExpanded = false;
                    r2IconMenu.setRotation(180);
                } else {
                    DebugLog.logWarn(ContactListTabFragment.TAG, "onClick: activity is null or finishing");
                }

            }
        };
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Acts only while the spinner is actually showing. Disabling the layout blocks a
                // second pull until resumeSwipeRefresh re-enables it after the next adapter reload
                // or the end of the sync.
                if (ContactListTabFragment.this.swipeRefreshLayout.isRefreshing()) {
                    ContactListTabFragment.this.swipeRefreshLayout.setEnabled(false);
                    ContactListTabFragment.this.refreshOrInitContactList();
                    // Also fetches missed calls without asking for a second list refresh, since
                    // refreshOrInitContactList already syncs; the call-log event is still posted.
                    ContactListTabFragment.this.checkMissCalls(false, true);
                }
            }
        };
        // Serves the ListView, which onViewCreated hides. Positions index contactShortcuts,
        // out-of-range positions and null entries are logged, and a tap opens History only for a
        // valid contact while the calling state is 0.
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                DebugLog.logDebugFormatIfEnabled(ContactListTabFragment.TAG, "ContactListItemClick: position = %d, id = %d", Integer.valueOf(position), Long.valueOf(id));
                if (position >= 0 && position < ContactListTabFragment.this.contactShortcuts.size()) {
                    ContactShortcut contact = (ContactShortcut) ContactListTabFragment.this.contactShortcuts.get(position);
                    if (contact == null) {
                        DebugLog.logErrorFormat(ContactListTabFragment.TAG, "contact is null", Integer.valueOf(position));
                    } else {
                        DebugLog.logDebugFormatIfEnabled(ContactListTabFragment.TAG, "contact name = %s", contact.getUsername());
                        if (ContactListTabFragment.this.switchboardManager.getCallingState() == 0 && contact.isTypeValid()) {
                            Intent intent = new Intent(view.getContext(), HistoryActivity.class);
                            intent.putExtra("HistoryActivity.TargetID", contact.getUid());
                            view.getContext().startActivity(intent);
                        } else {
                            DebugLog.logWarn(ContactListTabFragment.TAG, "only work in idle mode");
                        }
                    }
                } else {
                    DebugLog.logError(ContactListTabFragment.TAG, "position is invalid");
                }

            }
        };
    }

    /**
     * Does nothing unless the key proxy is logged in. Offline, it stores the newest incoming call
     * from recentLogs as the next start time; online, it fetches missed calls since the stored
     * time. In both cases it stamps the query time, which onResume uses to limit checks to one per
     * five minutes.
     */
    private void checkMissCalls(boolean refreshContactList, boolean needPostCalllogEvent) {
        DebugLog.logDebugIfEnabled(TAG, "checkMissCallFromServer()");
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logWarn(TAG, "checkMissCallFromServer: ActiveKeyProxy Not Login");
        } else {
            if (!WalletUtils.isNetworkAvailable(this.getContext())) {
                // recentLogs is sorted newest first by initContactItems, so the first call in
                // match (case-insensitive) is the latest one. Example: a log created at 5,000,000
                // ms becomes 5,000 s and is saved as 5,010.
                for (int j = 0; j < this.recentLogs.size(); ++j) {
                    if (((LogItem) this.recentLogs.get(j)).getSubtype().equalsIgnoreCase("call in")) {
                        long lastMiscallTimeStamp = ((LogItem) this.recentLogs.get(j)).getCreatedDatetime() / 1000L;
                        SharedPrefManager.getInstance(this.getContext()).saveLastMissCallCreateTime(lastMiscallTimeStamp + 10L);
                        break;
                    }
                }
            } else {
                // Another 10 s is added on load, so with 5,010 saved the fetch starts at 5,020 s.
                // Times here are seconds, matching the seconds clock used in
                // fetchMissCallsFromServer.
                long missCallStartTime = SharedPrefManager.getInstance(this.getContext()).loadLastMissCallCreateTime() + 10L;
                this.fetchMissCallsFromServer(missCallStartTime, refreshContactList, needPostCalllogEvent);
            }

            SharedPrefManager.getInstance(this.getContext()).saveLastQueryMissCallFromServer(System.currentTimeMillis());
        }
    }

    /**
     * Starts the contact picker in multi-select group-creation mode for result 1002;
     * onActivityResult keeps that code away from the superclass. An empty email is sent when no
     * sign-up contact was loaded.
     */
    private void openGroupPicker() {
        Intent intent = new Intent(this.getContext(), ContactPickerActivity.class);
        intent.putExtra("extra_create_group", true);
        intent.putExtra("extra_multi_mode", true);
        intent.putExtra("my_email", this.signUpContact != null ? this.signUpContact.getEmail() : "");
        this.startActivityForResult(intent, 1002);
    }

    /**
     * Swaps the title bar for the search bar and back. Entering disables pull-to-refresh so a pull
     * cannot start a sync mid-search; leaving clears the query without submitting and re-enables
     * refresh through resumeSwipeRefresh.
     */
    private void setSearchMode(boolean searchMode) {
        DebugLog.logDebugFormat(TAG, "enableSearchViewMode(): enabled = %b", Boolean.valueOf(searchMode));
        if (searchMode) {
            this.titleContainer.setVisibility(View.GONE);
            this.searchContainer.setVisibility(View.VISIBLE);
            this.searchView.setIconified(false);
            this.swipeRefreshLayout.setEnabled(false);
        } else {
            this.titleContainer.setVisibility(View.VISIBLE);
            this.searchContainer.setVisibility(View.GONE);
            // When the query was not empty, clearing it fires onQueryTextChange, which resets the
            // keyword and rebuilds the list.
            this.searchView.setQuery("", false);
            this.resumeSwipeRefresh();
        }

    }

    /**
     * Lowercases the keyword with Locale.US so it matches the lowercased names in
     * initContactItems, passes it to the recycler adapter and rebuilds synchronously on the
     * calling thread. scrollToLastContact passes the current keyword back in, which amounts to a
     * plain rebuild.
     */
    private void filterContacts(String keyword) {
        this.searchKeyword = keyword.toLowerCase(Locale.US);
        this.recyclerAdapter.setFilterKeyword(this.searchKeyword);
        this.initContactItems();
    }

    /**
     * Builds, but does not show, a two-button dialog tagged approve_contact_dialog for a contact
     * who asked to be added; the tag is what onClickConfirmButton and onCancelButton switch on.
     * Sets pendingContact as a side effect, so creating another dialog before this one is answered
     * changes which contact the buttons act on.
     */
    private MessageDialogFragment createApproveDialog(Context context, ContactShortcut newContact) {
        DebugLog.logDebug(TAG, "getBeRequestDialogFragment()");
        this.pendingContact = newContact;
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "approve_contact_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", newContact.getEmail());
        args.putString("description_text", context.getString(R.string.notification_add_account_request_key_valid, newContact.getUsername()));
        args.putString("confirm_button_text", context.getString(R.string.notification_action_approve));
        args.putString("cancel_button_text", context.getString(R.string.notification_action_reject));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Same layout as the approve dialog but tagged invite_contact_dialog, offering to resend an
     * invitation; confirming sends a join request for pendingContact, cancelling only hides the
     * dialog.
     */
    private MessageDialogFragment createInviteDialog(Context context, ContactShortcut newContact) {
        DebugLog.logDebug(TAG, "getInvaiteDialogFragment()");
        this.pendingContact = newContact;
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(this);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "invite_contact_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", newContact.getEmail());
        args.putString("description_text", context.getString(R.string.dialog_description_resend_invitation_friend_message));
        args.putString("confirm_button_text", context.getString(R.string.notification_action_invite));
        args.putString("cancel_button_text", context.getString(R.string.notification_action_cancel));
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Asks for call history between fromTime and now, both in seconds, with 50 as the third
     * argument. Outside fake mode the results go into the call log through the switchboard; when
     * refreshContactList is set, a sync is posted after success and after failure alike, while
     * fake mode posts none.
     */
    private void fetchMissCallsFromServer(long fromTime, final boolean refreshContactList, final boolean needPostCalllogEvent) {
        long now = System.currentTimeMillis() / 1000L;
        DebugLog.logDebugIfEnabled(TAG, "getMissCallFromServer: startTime = " + fromTime);
        DebugLog.logDebugIfEnabled(TAG, "getMissCallFromServer: currentTime = " + now);
        RubyCloudApi.getInstance().getPhoneCallHistory(fromTime, now, 50, new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
            public void handleCallHistory(PhoneCallHistory[] history) {
                if (SharedPrefManager.getInstance(ContactListTabFragment.this.getActivity()).loadIsFakeMode()) {
                    DebugLog.logDebugIfEnabled(ContactListTabFragment.TAG, "getMissCallFromServer: do nothing in fake mode ");
                } else {
                    // Arrays.asList is backed by the array, so this sorts history itself into
                    // ascending createdAt order before it is logged and stored.
                    Collections.sort(Arrays.asList(history), new Comparator() {
                        public int compareHistory(PhoneCallHistory history, PhoneCallHistory history2) {
                            return Long.compare(history.createdAt, history2.createdAt);
                        }

                        @Override
                        public int compare(Object x0, Object x1) {
                            return this.compareHistory((PhoneCallHistory) x0, (PhoneCallHistory) x1);
                        }
                    });

                    for (int i = 0; i < history.length; ++i) {
                        DebugLog.logDebugIfEnabled(ContactListTabFragment.TAG, "MissCaller:" + history[i].caller);
                        // createdAt is in seconds; multiplying by 1000 gives the milliseconds the
                        // formatter takes, e.g. 5,020 becomes 5,020,000.
                        DebugLog.logDebugIfEnabled(ContactListTabFragment.TAG, "MissCall_Time:" + WalletUtils.formatTimeHourMinute(history[i].createdAt * 1000L));
                    }

                    // needPostCalllogEvent passes straight through: onResume and the refresh
                    // listener send true, calling-state changes send false.
                    SwitchboardManager.getInstance(ContactListTabFragment.this.getContext()).addMissCallLogItemtoDB(history, needPostCalllogEvent);
                    if (refreshContactList) {
                        // The sync is posted to the handler so it starts on the handler's
                        // thread rather than in the network callback.
                        ContactListTabFragment.this.messageHandler.removeMessages(MSG_SYNC_CONTACTS);
                        // Posted rather than called directly, so the sync starts on the handler's
                        // thread; the prior removeMessages merges repeated fetch results into one
                        // sync.
                        ContactListTabFragment.this.messageHandler.sendMessageDelayed(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_SYNC_CONTACTS), 0L);
                    }
                }

            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logErrorIfEnabled(ContactListTabFragment.TAG, restfulError.getMessage());
                if (refreshContactList) {
                    ContactListTabFragment.this.messageHandler.removeMessages(MSG_SYNC_CONTACTS);
                    ContactListTabFragment.this.messageHandler.sendMessageDelayed(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_SYNC_CONTACTS), 0L);
                }

            }

            @Override
            public void onSucceeded(Object response) {
                this.handleCallHistory((PhoneCallHistory[]) response);
            }
        });
    }

    /**
     * Does nothing when setActionBarView was not called first, which leaves titleContainer,
     * searchContainer, searchView and r2IconMenu null. Otherwise wires the toolbar icons to
     * toolbarClickListener, tints the menu arrow white, sets it collapsed, hides the import icon
     * and then prepares the search view.
     */
    private void initActionBarViews() {
        if (this.actionBarView != null) {
            this.titleContainer = (LinearLayout) this.actionBarView.findViewById(R.id.title_container);
            this.searchContainer = (LinearLayout) this.actionBarView.findViewById(R.id.search_container);
            this.actionBarView.findViewById(R.id.search_img).setOnClickListener(this.toolbarClickListener);
            this.actionBarView.findViewById(R.id.close_img).setOnClickListener(this.toolbarClickListener);
            this.actionBarView.findViewById(R.id.r2_icon).setOnClickListener(this.toolbarClickListener);
            Context mContext = ApplicationContextHelper.getInstance().getContext();
            this.r2IconMenu = (ImageView) this.actionBarView.findViewById(R.id.r2_icon_menu);
            this.r2IconMenu.setColorFilter(mContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
            // 180 is the collapsed position that menuExpanded false stands for; it must match the
            // initial false value set in the constructor.
            this.r2IconMenu.setRotation(180);
            this.actionBarView.findViewById(R.id.import_img).setOnClickListener(this.toolbarClickListener);
            this.actionBarView.findViewById(R.id.import_img).setVisibility(View.GONE);
            this.actionBarView.findViewById(R.id.add_account_img).setOnClickListener(this.toolbarClickListener);
            this.initSearchView();
        }
    }

    /**
     * Adjusts platform SearchView internals and attaches listeners. Only onClose and
     * onQueryTextChange change state; the other listeners log and return false so SearchView keeps
     * its default handling.
     */
    private void initSearchView() {
        this.searchView = (SearchView) this.actionBarView.findViewById(R.id.search_view);

        // Disable and blank out the SearchView's built-in close button
        try {
            // Reads the private mCloseButton field by reflection; if the platform class has no
            // such field or it holds something other than an ImageView, the exception is logged
            // and the stock button stays as it is.
            Field searchField = SearchView.class.getDeclaredField("mCloseButton");
            searchField.setAccessible(true);
            ImageView closeBtn = (ImageView) searchField.get(this.searchView);
            if (closeBtn != null) {
                closeBtn.setEnabled(false);
                closeBtn.setImageDrawable(this.getResources().getDrawable(android.R.color.transparent));
            }
        } catch (Exception e) {
            DebugLog.logErrorWithThrowable(TAG, "Error finding close button", e);
        }

        try {
            // Looks up the platform id search_src_text by name; if the id or the view is missing,
            // the resulting exception is swallowed and the edit field keeps its default
            // background.
            int searchSrcTextId = this.searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            EditText searchEditText = (EditText) this.searchView.findViewById(searchSrcTextId);
            searchEditText.setBackgroundResource(R.drawable.search_view_bottom_line);
        } catch (Exception e) {
        }

        this.searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onClick()");
            }
        });
        this.searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onSearchClick()");
            }
        });
        this.searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionClick(int position) {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onSuggestionClick()");
                return false;
            }

            @Override
            public boolean onSuggestionSelect(int position) {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onSuggestionSelect()");
                return false;
            }
        });
        this.searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onClose()");
                // Returning false after leaving search mode lets SearchView carry out its own
                // close handling as well.
                ContactListTabFragment.this.setSearchMode(false);
                return false;
            }
        });
        this.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onFocusChange has Focus: " + hasFocus);
            }
        });
        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                DebugLog.logDebug(ContactListTabFragment.TAG, "SearchView: onQueryTextSubmit: " + query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs a full synchronous rebuild on every keystroke, including the change fired
                // when the query is cleared programmatically.
                ContactListTabFragment.this.filterContacts(newText);
                return false;
            }
        });
    }

    /**
     * Two-step close: a tap with a non-empty query clears it, which already resets the filter
     * through onQueryTextChange; a tap on an empty query leaves search mode.
     */
    private void onCloseImageClicked() {
        DebugLog.logDebug(TAG, "onCloseImageClicked()");
        if (!TextUtils.isEmpty(this.searchView.getQuery())) {
            this.searchView.setQuery("", false);
        } else {
            this.setSearchMode(false);
        }

    }

    private void onSearchImageClicked() {
        DebugLog.logDebug(TAG, "onSearchImageClicked()");
        this.setSearchMode(true);
    }

    /**
     * No-op before onViewCreated or before the handler exists. While the spinner shows it starts
     * the full server sync with a toast at the end; otherwise it replaces any queued rebuild with
     * an immediate local one.
     */
    private void refreshOrInitContactList() {
        DebugLog.logDebug(TAG, "refreshingOrInitContactList()");
        if (this.swipeRefreshLayout != null) {
            if (this.messageHandler == null) {
                return;
            }

            if (this.swipeRefreshLayout.isRefreshing()) {
                this.syncContactAfterRefresh(true);
            } else {
                this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                this.messageHandler.sendMessage(this.messageHandler.obtainMessage(MSG_UPDATE_CONTACT_LIST));
            }
        }

    }

    /**
     * Stops the spinner, re-enables pulling and reattaches refreshListener; skipped with an error
     * log when the activity is unavailable or the swipe layout is not built yet.
     */
    private void resumeSwipeRefresh() {
        if (!this.isActivityUnavailable() && this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
            this.swipeRefreshLayout.setEnabled(true);
            this.swipeRefreshLayout.setOnRefreshListener(this.refreshListener);
        } else {
            DebugLog.logError(TAG, "resumeSwipRefresh: activity is finish or mContactSwipRefreshLayout is null");
        }

    }

    /**
     * Rebuilds with the current keyword, then scrolls the ListView only when pendingScrollToLast
     * is set and contactShortcuts has at least one entry. onNotifyGroupListUpdated clears the flag
     * before posting this, so from there it only rebuilds.
     */
    private void scrollToLastContact() {
        DebugLog.logDebug(TAG, "scrollToLastContact()");
        this.filterContacts(this.searchKeyword);
        if (this.pendingScrollToLast) {
            int lastIndex = this.contactShortcuts.size() - 1;
            if (lastIndex >= 0) {
                this.contactListView.smoothScrollToPosition(lastIndex);
            }
        }

    }

    /**
     * Without network it shows a toast on the UI thread and reports done at once. Otherwise it
     * first requests the domain entrance and, on success or failure alike, queues the chained sync
     * on a fresh single-thread executor, so the steps run one after another off the caller's
     * thread.
     */
    private void syncContacts(final SyncCallback callback) {
        DebugLog.logDebug(TAG, "synContactFragment()");
        if (!WalletUtils.isNetworkAvailable(this.getActivity())) {
            DebugLog.logWarn(TAG, "synContactFragment: network is not available");
            if (this.getActivity() != null) {
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactListTabFragment.this.showToastFromResource(R.string.oobe_email_sign_up_check_network);
                    }
                });
            }

            if (callback != null) {
                callback.onSyncDone();
            }

        } else {
            // A new one-thread pool for each call; baseRunnable, the last link, shuts it down when
            // it starts, and ExecutorService.shutdown still lets already queued work finish while
            // refusing new submissions.
            final ExecutorService service = Executors.newFixedThreadPool(1);
            final Runnable baseRunnable = new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment: run syncNonDomainContacts");
                    service.shutdown();
                    ContactListTabFragment.this.syncNonDomainContacts(new SyncCallback() {
                        @Override
                        public void onSyncDone() {
                            if (callback != null) {
                                callback.onSyncDone();
                            }

                        }
                    });
                }
            };

            // Chain: R9 supporters -> domain contacts -> non-domain contacts
            final Runnable runnable = new DomainSyncRunnable(this, service, baseRunnable);
            final Runnable syncR9SupportFromServerTask = new R9SyncRunnable(this, service, runnable);
            RubyCloudManager.getInstance().getDomainEntrance(new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
                public void handleEntrance(Entrance entrance) {
                    DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment, getDomainEntrance onSucceeded()");
                    service.execute(syncR9SupportFromServerTask);
                }

                @Override
                public void onFailed(RestfulError restfulError) {
                    DebugLog.logError(ContactListTabFragment.TAG, "synContactFragment, getDomainEntrance onFailed()");
                    service.execute(syncR9SupportFromServerTask);
                }

                @Override
                public void onSucceeded(Object response) {
                    this.handleEntrance((Entrance) response);
                }
            });
        }
    }

    /**
     * Offline it shows a toast and reports done immediately. Online it runs one non-full R9
     * supporter sync on its own one-thread executor, shut down right after the task is queued so
     * the pool's thread ends once that task finishes.
     */
    private void syncR9Contacts(final SyncCallback callback) {
        DebugLog.logDebug(TAG, "synR9ContactFragment()");
        if (!WalletUtils.isNetworkAvailable(this.getActivity())) {
            DebugLog.logWarn(TAG, "synR9ContactFragment: network is not available");
            if (this.getActivity() != null) {
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ContactListTabFragment.this.showToastFromResource(R.string.oobe_email_sign_up_check_network);
                    }
                });
            }

            if (callback != null) {
                callback.onSyncDone();
            }

        } else {
            final ExecutorService service = Executors.newFixedThreadPool(1);
            service.execute(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebug(ContactListTabFragment.TAG, "synContactFragment: run getDomainContactTask");
                    ContactListTabFragment.this.syncR9Supporters(false, true, new SyncCallback() {
                        @Override
                        public void onSyncDone() {
                            if (callback != null) {
                                callback.onSyncDone();
                            }

                        }
                    });
                }
            });
            service.shutdown();
        }
    }

    /**
     * Package-private link in the sync chain. Refreshes the RR2 contact list, then, if a V2 tree
     * is stored, syncs that tree first and syncs all domain contacts whatever the tree result was;
     * with no stored tree it goes straight to the domain contacts. bShowToast is only logged.
     */
    final void syncDomainContacts(final boolean bFullSync, final boolean bShowToast, final SyncCallback callback) {
        DebugLog.logInfoFormat(TAG, "syncDomainContactFromServer: bFullSync = %b, bShowToast = %b", Boolean.valueOf(bFullSync), Boolean.valueOf(bShowToast));
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            RR2Manager.getInstance().updateRR2ContactList();
            String myV2TreeString = SharedPrefManager.getInstance().loadMyV2Tree();
            Gson gson = new Gson();
            // Gson returns null for a null stored string, which selects the branch without a tree
            // sync.
            V2Tree v2Tree = gson.fromJson(myV2TreeString, V2Tree.class);
            if (v2Tree != null) {
                RubyCloudManager.getInstance().syncRubyCloudV2Tree(false, v2Tree.id, 0, new OnV2TreeCallback() {
                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(ContactListTabFragment.TAG, "syncRubyCloudV2Tree: onFailed()");
                        RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, bFullSync, new OnRubyCloudCallback() {
                            @Override
                            public void onSucceeded() {
                                DebugLog.logDebug(ContactListTabFragment.TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                                if (callback != null) {
                                    callback.onSyncDone();
                                }

                            }

                            @Override
                            public void onFailed(RestfulError restfulError) {
                                DebugLog.logError(ContactListTabFragment.TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                                if (callback != null) {
                                    callback.onSyncDone();
                                }

                            }
                        });
                    }

                    @Override
                    public void onSucceeded(GetSubTreesResp getSubTreesResp) {
                        DebugLog.logDebug(ContactListTabFragment.TAG, "syncRubyCloudV2Tree: onSucceeded()");
                        RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, bFullSync, new OnRubyCloudCallback() {
                            @Override
                            public void onSucceeded() {
                                DebugLog.logDebug(ContactListTabFragment.TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                                if (callback != null) {
                                    callback.onSyncDone();
                                }

                            }

                            @Override
                            public void onFailed(RestfulError restfulError) {
                                DebugLog.logError(ContactListTabFragment.TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                                if (callback != null) {
                                    callback.onSyncDone();
                                }

                            }
                        });
                    }
                });
            } else {
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, bFullSync, new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        DebugLog.logDebug(ContactListTabFragment.TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                        if (callback != null) {
                            callback.onSyncDone();
                        }

                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(ContactListTabFragment.TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                        if (callback != null) {
                            callback.onSyncDone();
                        }

                    }
                });
            }
        } else {
            DebugLog.logWarn(TAG, "syncDomainContactFromServer: activity is null or finishing");
            if (callback != null) {
                callback.onSyncDone();
            }

        }
    }

    /**
     * Fetches keys for the contacts WalletUtils.getDifferentDomainContacts returns; an empty
     * result or an unusable activity reports done without any request.
     */
    private void syncNonDomainContacts(final SyncCallback callback) {
        DebugLog.logDebug(TAG, "syncNonDomainContacts()");
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            ArrayList differentDomainUser = WalletUtils.getDifferentDomainContacts(this.getContext());
            if (differentDomainUser.size() == 0) {
                DebugLog.logDebug(TAG, "syncNonDomainContacts: differentDomainUser is empty");
                if (callback != null) {
                    callback.onSyncDone();
                }

            } else {
                RubyCloudManager.getInstance().getUserKeys(differentDomainUser, new bramevio.trueme.cloud.ruby.Callback.GetKeysCallback() {
                    @Override
                    public void onSucceeded(Key[] response) {
                        DebugLog.logDebug(ContactListTabFragment.TAG, "syncNonDomainContacts: getUserKeys.onSucceeded()");
                        if (callback != null) {
                            callback.onSyncDone();
                        }

                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(ContactListTabFragment.TAG, "syncNonDomainContacts: getUserKeys.onFailed(), error = " + restfulError.getMessage());
                        if (callback != null) {
                            callback.onSyncDone();
                        }

                        // The callback has already fired; a failure whose message contains
                        // Certificate pinning failure then hands the activity to
                        // CasperAgentManager.gotoRiskNetwork and finishes the activity if it is
                        // not finishing yet.
                        if (restfulError.getMessage().contains("Certificate pinning failure")) {
                            DebugLog.logError(ContactListTabFragment.TAG, "syncNonDomainContacts: getUserKeys.onFailed, Certificate pinning failure");
                            CasperAgentManager.getInstance().gotoRiskNetwork(ContactListTabFragment.this.getActivity());
                            if (!ContactListTabFragment.this.getActivity().isFinishing()) {
                                ContactListTabFragment.this.getActivity().finish();
                            }
                        }

                    }
                });
            }
        } else {
            DebugLog.logWarn(TAG, "syncNonDomainContacts: activity is null or finishing");
            if (callback != null) {
                callback.onSyncDone();
            }
        }

    }

    /**
     * Package-private link in the sync chain; runs the R9 supporter sync with the given full-sync
     * flag and reports done on success, on failure, or at once when the activity is unusable.
     * bShowToast is only logged.
     */
    final void syncR9Supporters(final boolean bFullSync, final boolean bShowToast, final SyncCallback callback) {
        DebugLog.logInfoFormat(TAG, "syncR9SupportFromServer: bFullSync = %b, bShowToast = %b", Boolean.valueOf(bFullSync), Boolean.valueOf(bShowToast));
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            RubyCloudManager.getInstance().syncRubyCloudAllR9Supporters(null, bFullSync, new OnRubyCloudCallback() {
                @Override
                public void onSucceeded() {
                    DebugLog.logDebug(ContactListTabFragment.TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onSucceeded()");
                    if (callback != null) {
                        callback.onSyncDone();
                    }

                }

                @Override
                public void onFailed(RestfulError restfulError) {
                    DebugLog.logError(ContactListTabFragment.TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onFailed()");
                    if (callback != null) {
                        callback.onSyncDone();
                    }

                }
            });
        } else {
            DebugLog.logWarn(TAG, "syncR9SupportFromServer: activity is null or finishing");
            if (callback != null) {
                callback.onSyncDone();
            }

        }
    }

    /**
     * Synchronized like initContactItems, so the adapter is never reloaded while displayItems is
     * half rebuilt. The adapter is cleared and refilled from displayItems, and
     * notifyDataSetChanged is posted to the UI thread. Skipped before onViewCreated or once the
     * activity is unavailable.
     */
    private synchronized void refreshRecycler() {
        if (this.recyclerAdapter != null && !this.isActivityUnavailable()) {
            this.recyclerAdapter.clear();
            this.recyclerAdapter.setItems(this.displayItems);
            Activity activity = this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (ContactListTabFragment.this.recyclerAdapter != null) {
                            ContactListTabFragment.this.recyclerAdapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        }

    }

    /**
     * Shows the expiry banner when the stored expiry info asks for a hint. The banner and its
     * close icon are made visible only while the highlight counter is above 0; closing hides them,
     * sets the counter to 0 and saves the info again, so later calls do not show it. The warning
     * text is set whenever a hint is due, even while the banner stays hidden.
     */
    private void updateExpiredHint() {
        final ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this.getContext()).loadAccountExpiredDate();
        int expiredHighlightShow = SharedPrefManager.getInstance().isExpiredHighlightShow();
        if (expiredTimeInfo != null && expiredTimeInfo.needShowHint()) {
            if (expiredHighlightShow > 0) {
                this.highlightLayout.setVisibility(View.VISIBLE);
                this.warningCancelImage.setVisibility(View.VISIBLE);
                this.warningCancelImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactListTabFragment.this.highlightLayout.setVisibility(View.GONE);
                        ContactListTabFragment.this.warningCancelImage.setVisibility(View.GONE);
                        SharedPrefManager.getInstance().setExpiredHightlightShow(0);
                        SharedPrefManager.getInstance().saveAccountExpiredDate(expiredTimeInfo);
                    }
                });
            }

            this.warningTitle.setText(ExpiredTimeInfo.getWarningMsgId(this.getContext(), expiredTimeInfo));
        } else {
            this.highlightLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Rebuilds displayItems from the switchboard's contacts and the group manager's groups,
     * filtered by searchKeyword, then posts MSG_INIT_RECYCLER so the adapter reloads. Rows come in
     * fixed order: NFC invitations, requests, recent messages, then a contacts header followed by
     * own RR2, other RR2, R9 support, groups, grouped contacts by depth and ungrouped contacts.
     */
    public synchronized void initContactItems() {
        this.displayItems.clear();
        List contactShortcutList = this.switchboardManager.getContactList();
        // Other code that synchronizes on this same list object waits until the rebuild ends, so
        // the list is read in one consistent state.
        synchronized (contactShortcutList) {
            List contactList = GroupManager.getInstance(this.getContext()).getContactList();
            DebugLog.logDebug(TAG, "initContactItemList()");
            this.beRequestedList.clear();
            this.requestList.clear();
            this.recentLogs.clear();
            this.groupItems.clear();
            Set strSet = SharedPrefManager.getInstance().loadNFCEncryptText();
            // The NFC section needs both stored messages and at least one server-validated
            // transaction; its header counts every stored message, matched or not.
            if (strSet != null && !strSet.isEmpty() && this.validTransactions.size() != 0) {
                this.displayItems.add(new ContactListItem(this.getResources().getString(R.string.tab_contact_section_title_no_free_coffee_invivation, new Object[]{strSet.size()})));
                String[] arrPreferences = (String[]) strSet.toArray(new String[strSet.size()]);

                NFCEncryptMessage message;
                for (int i = 0; i < arrPreferences.length; i++) {
                    message = (new Gson()).fromJson(arrPreferences[i], NFCEncryptMessage.class);
                    // A message is added once per matching transaction, so a transaction reported
                    // valid twice shows its message twice.
                    for (String validTransaction : (List<String>) this.validTransactions) {
                        DebugLog.logDebugFormatIfEnabled(TAG, "validTransaction = %s, loadNFCEncryptText: message = %s", validTransaction, message.transaction);
                        if (validTransaction.equalsIgnoreCase(message.transaction)) {
                            this.displayItems.add(new ContactListItem(this.getResources().getString(R.string.no_free_coffee_ending_page_middle_label_title), message));
                        }
                    }
                }
            }

            int i;
            String displayName;
            if (contactList.size() > 0) {
                // Iteration runs over a copy of the group manager's list, so later changes to that
                // list do not disturb this loop.
                List groupShortcutList = Collections.synchronizedList(new ArrayList());
                groupShortcutList.addAll(contactList);
                for (GroupItem groupItem : (List<GroupItem>) groupShortcutList) {
                    // A group with an empty name passes any keyword, since only non-empty names
                    // are tested against it; null entries are logged and skipped.
                    if (groupItem == null) {
                        DebugLog.logWarn(TAG, "initContactItemList: groupItem is null");
                    } else if (TextUtils.isEmpty(this.searchKeyword) || TextUtils.isEmpty(groupItem.getGroupName()) || groupItem.getGroupName().toLowerCase(Locale.US).contains(this.searchKeyword)) {
                        this.groupItems.add(groupItem);
                    }
                }
            }

            int contactSize = contactShortcutList.size();
            DebugLog.logDebugFormat(TAG, "initContactItemList: contact count = %d", contactSize);
            if (contactSize > 0) {
                List contactShortcutListSynced = Collections.synchronizedList(new ArrayList());
                contactShortcutListSynced.addAll(contactShortcutList);
                for (ContactShortcut contactShortcut : (List<ContactShortcut>) contactShortcutListSynced) {
                    if (contactShortcut == null) {
                        DebugLog.logWarn(TAG, "initContactItemList: contactShortcut is null");
                        continue;
                    }

                    // Filtering rule used throughout: an empty keyword or an empty username
                    // matches; otherwise the lowercased username must contain the keyword.
                    // Example: keyword ma keeps Main Office and drops Desk.
                    if (TextUtils.isEmpty(this.searchKeyword) || TextUtils.isEmpty(contactShortcut.getUsername()) || contactShortcut.getUsername().toLowerCase(Locale.US).contains(this.searchKeyword)) {
                        if (contactShortcut.isTypeBeRequested()) {
                            DebugLog.logDebug(TAG, "initContactItemList: contactShortcut TypeRequested");
                            this.beRequestedList.add(contactShortcut);
                        }

                        // Rejected contacts share the outgoing request list; tapping either kind
                        // later opens the invite dialog.
                        if (contactShortcut.isTypeRequest() || contactShortcut.isTypeReject()) {
                            DebugLog.logDebug(TAG, "initContactItemList: contactShortcut isTypeRequest");
                            this.requestList.add(contactShortcut);
                        }

                        String lastLogItemJson = contactShortcut.getLastLagItemJsonString();
                        if (TextUtils.isEmpty(lastLogItemJson)) {
                            DebugLog.logDebug(TAG, "initContactItemList: lastLogItemString is null");
                        } else {
                            LogItem tmpLogItem = LogItem.getLogItemFromJson(lastLogItemJson);
                            // RR2 contacts and logs without a type never enter the recent list,
                            // and an unparsable log is only logged.
                            if (tmpLogItem != null && !TextUtils.isEmpty(tmpLogItem.getType()) && !contactShortcut.isTypeRR2()) {
                                int p2pTTL = SharedPrefManager.getInstance().loadP2PTTL();
                                // Unread logs always show; read ones only within the TTL (12 hours when no TTL is set)
                                if (p2pTTL == 0) {
                                    // A last read time earlier than the last unread time marks an
                                    // unread history, which is shown regardless of age.
                                    if (contactShortcut.getLastHistoryReadTime() < contactShortcut.getLastHistoryUnReadTime()) {
                                        this.recentLogs.add(tmpLogItem);
                                    } else if (System.currentTimeMillis() - tmpLogItem.getCreatedDatetime() < 43200000L) {
                                        this.recentLogs.add(tmpLogItem);
                                    }
                                } else if (contactShortcut.getLastHistoryReadTime() < contactShortcut.getLastHistoryUnReadTime()) {
                                    this.recentLogs.add(tmpLogItem);
                                } else if (System.currentTimeMillis() - tmpLogItem.getCreatedDatetime() < (long) p2pTTL * 1000L) {
                                    this.recentLogs.add(tmpLogItem);
                                }
                            } else {
                                DebugLog.logWarn(TAG, "initContactItemList: logItem is null");
                            }
                        }
                    }
                }

                // Newest first; checkMissCalls relies on this order when it scans for the latest
                // incoming call.
                Collections.sort(this.recentLogs, new Comparator() {
                    public int compareLogItems(LogItem lhs, LogItem rhs) {
                        return Long.compare(rhs.getCreatedDatetime(), lhs.getCreatedDatetime());
                    }

                    @Override
                    public int compare(Object x0, Object x1) {
                        return this.compareLogItems((LogItem) x0, (LogItem) x1);
                    }
                });
                if (this.beRequestedList.size() > 0 || this.requestList.size() > 0) {
                    // One header for both request kinds, counting every entry of both lists, while
                    // rows whose contact is null or has no username are skipped below.
                    this.displayItems.add(new ContactListItem(this.getResources().getString(R.string.contact_title_contact_request, new Object[]{this.beRequestedList.size() + this.requestList.size()})));

                    ContactShortcut contactShortcut;
                    for (i = 0; i < this.beRequestedList.size(); ++i) {
                        contactShortcut = (ContactShortcut) this.beRequestedList.get(i);
                        if (contactShortcut != null && !TextUtils.isEmpty(contactShortcut.getUsername())) {
                            this.displayItems.add(new ContactListItem(contactShortcut));
                        }
                    }

                    for (i = 0; i < this.requestList.size(); ++i) {
                        contactShortcut = (ContactShortcut) this.requestList.get(i);
                        if (contactShortcut != null && !TextUtils.isEmpty(contactShortcut.getUsername())) {
                            this.displayItems.add(new ContactListItem(contactShortcut));
                        }
                    }
                }

                DebugLog.logDebug(TAG, "initContactItemList: mLogList size = " + this.recentLogs.size());
                if (this.recentLogs.size() > 0) {
                    this.displayItems.add(new ContactListItem(this.getResources().getString(R.string.contact_title_recent_message, new Object[]{this.recentLogs.size()})));

                    for (i = 0; i < this.recentLogs.size(); ++i) {
                        LogItem logItem = (LogItem) this.recentLogs.get(i);
                        // A row needs the contact in the switchboard map; missing and R2Drop
                        // contacts are left out although the header counted their logs. Each shown
                        // log is followed by an empty separator item.
                        ContactShortcut contactShortcut = this.switchboardManager.getContactFromMap(logItem.getTargetId());
                        if (contactShortcut != null && !contactShortcut.isTypeR2Drop()) {
                            this.displayItems.add(new ContactListItem(contactShortcut, logItem));
                            this.displayItems.add(new ContactListItem());
                        }
                    }

                    // Drop the trailing separator
                    this.displayItems.remove(this.displayItems.size() - 1);
                }

                // This local list, not the field of the same name, collects the plain contacts:
                // matching the keyword, having a username, and not an incoming request, outgoing
                // request, rejection or R2Drop entry.
                List contactShortcuts = Collections.synchronizedList(new ArrayList());
                ContactShortcut contactShortcut;
                if (contactShortcutList.size() != 0) {
                    for (i = 0; i < contactShortcutList.size(); ++i) {
                        if (contactShortcutList.size() == 0) {
                            DebugLog.logDebug(TAG, "initContactItemList: contactList zero");
                            break;
                        }

                        contactShortcut = (ContactShortcut) contactShortcutList.get(i);
                        if ((TextUtils.isEmpty(this.searchKeyword) || TextUtils.isEmpty(contactShortcut.getUsername()) || contactShortcut.getUsername().toLowerCase(Locale.US).contains(this.searchKeyword)) && contactShortcut != null && !contactShortcut.isTypeBeRequested() && !contactShortcut.isTypeRequest() && !contactShortcut.isTypeReject() && !contactShortcut.isTypeR2Drop() && !TextUtils.isEmpty(contactShortcut.getUsername())) {
                            contactShortcuts.add(contactShortcut);
                        }
                    }
                }

                // The contacts header counts every plain contact, while the loops below list only
                // those of a given kind, each in its own pass over the same list.
                this.displayItems.add(new ContactListItem(this.getResources().getString(R.string.contact_title_contact, new Object[]{contactShortcuts.size()})));
                // The user's own RR2 entry comes first, and only when the RR2 role has been
                // restored and fake mode is off.
                if (RR2Manager.getInstance().isSelfRR2RoleRestored() && !SharedPrefManager.getInstance().loadIsFakeMode()) {
                    for (i = 0; i < contactShortcuts.size(); ++i) {
                        if (((ContactShortcut) contactShortcuts.get(i)).isTypeRR2() && ((ContactShortcut) contactShortcuts.get(i)).isSelfContact()) {
                            this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                        }
                    }
                }

                for (i = 0; i < contactShortcuts.size(); ++i) {
                    if (((ContactShortcut) contactShortcuts.get(i)).isTypeRR2() && !((ContactShortcut) contactShortcuts.get(i)).isSelfContact()) {
                        this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                    }
                }

                for (i = 0; i < contactShortcuts.size(); ++i) {
                    // R9 support contacts follow the RR2 entries, ahead of the groups.
                    if (((ContactShortcut) contactShortcuts.get(i)).isTypeR9Support()) {
                        this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                    }
                }

                if (this.groupItems.size() > 0) {
                    for (i = 0; i < this.groupItems.size(); ++i) {
                        GroupItem groupItem = (GroupItem) this.groupItems.get(i);
                        if (groupItem != null && !TextUtils.isEmpty(groupItem.getGroupName())) {
                            this.displayItems.add(new ContactListItem(groupItem));
                        }
                    }
                }

                // Grouped contacts are listed by tree depth, shallowest first
                for (i = 0; i < contactShortcuts.size(); ++i) {
                    if (((ContactShortcut) contactShortcuts.get(i)).getGroupName() != null && !TextUtils.isEmpty(((ContactShortcut) contactShortcuts.get(i)).getGroupName())) {
                        displayName = WalletUtils.getNameAfterColon(((ContactShortcut) contactShortcuts.get(i)).getGroupName());
                        // The value getNameAfterColon returns is parsed with Integer.valueOf, so a
                        // non-numeric value throws NumberFormatException and aborts the rebuild;
                        // depth 1 and anything lower are listed here.
                        if (!TextUtils.isEmpty(displayName) && Integer.valueOf(displayName) <= 1) {
                            this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                        }
                    }
                }

                // Middle depths from 2 up to one below getV2TreeMaxDepth; with a maximum of 4 this
                // covers 2 and 3 and depth 4 comes from the next loop. Depths above the maximum
                // are never listed.
                for (int depth = 2; depth < WalletUtils.getV2TreeMaxDepth(); ++depth) {
                    for (int j = 0; j < contactShortcuts.size(); ++j) {
                        if (contactShortcuts.get(j) != null && !TextUtils.isEmpty(((ContactShortcut) contactShortcuts.get(j)).getGroupName())) {
                            displayName = WalletUtils.getNameAfterColon(((ContactShortcut) contactShortcuts.get(j)).getGroupName());
                            if (!TextUtils.isEmpty(displayName) && Integer.valueOf(displayName) == depth) {
                                this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(j)));
                            }
                        }
                    }
                }

                for (i = 0; i < contactShortcuts.size(); ++i) {
                    if (contactShortcuts.get(i) != null && !TextUtils.isEmpty(((ContactShortcut) contactShortcuts.get(i)).getGroupName())) {
                        displayName = WalletUtils.getNameAfterColon(((ContactShortcut) contactShortcuts.get(i)).getGroupName());
                        if (!TextUtils.isEmpty(displayName) && Integer.valueOf(displayName) == WalletUtils.getV2TreeMaxDepth()) {
                            this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                        }
                    }
                }

                for (i = 0; i < contactShortcuts.size(); ++i) {
                    // Ungrouped contacts whose username contains the
                    // request_add_vip_invitation_firend_default_display_username_check_prefix
                    // string come before the other ungrouped contacts.
                    if (TextUtils.isEmpty(((ContactShortcut) contactShortcuts.get(i)).getGroupName()) && ((ContactShortcut) contactShortcuts.get(i)).getUsername().contains(this.getString(R.string.request_add_vip_invitation_firend_default_display_username_check_prefix))) {
                        this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                    }
                }

                for (i = 0; i < contactShortcuts.size(); ++i) {
                    // Remaining ungrouped contacts, leaving out R9 support and RR2 entries, which
                    // were listed in their own passes above.
                    if (TextUtils.isEmpty(((ContactShortcut) contactShortcuts.get(i)).getGroupName()) && !((ContactShortcut) contactShortcuts.get(i)).getUsername().contains(this.getString(R.string.request_add_vip_invitation_firend_default_display_username_check_prefix)) && !((ContactShortcut) contactShortcuts.get(i)).isTypeR9Support() && !((ContactShortcut) contactShortcuts.get(i)).isTypeRR2()) {
                        this.displayItems.add(new ContactListItem((ContactShortcut) contactShortcuts.get(i)));
                    }
                }
            } else {
                DebugLog.logDebug(TAG, "initContactItemList: contactList is empty");
            }

            // Posting MSG_INIT_RECYCLER, instead of calling refreshRecycler directly, lets
            // several rebuilds in a row feed the adapter once.
            this.messageHandler.removeMessages(MSG_INIT_RECYCLER);
            this.messageHandler.sendEmptyMessage(MSG_INIT_RECYCLER);
        }

    }

    /**
     * Must be called before onViewCreated, which reads actionBarView to wire the toolbar and
     * search view; a null view is rejected with a RuntimeException.
     */
    public void setActionBarView(View actionBarView) {
        DebugLog.logDebug(TAG, "setActionbarView()");
        if (actionBarView == null) {
            DebugLog.logError(TAG, "actionbarView should not be null");
            throw new RuntimeException("actionbarView should not be null");
        } else {
            this.actionBarView = actionBarView;
        }
    }

    /**
     * bShowToast true is the swipe-refresh path: no immediate rebuild, and when the chained sync
     * ends a toast is shown and the spinner released. With false a local rebuild comes first. The
     * chained sync and the R9 sync run side by side; each completion replaces any pending rebuild
     * with one a second later, so two close completions give a single rebuild.
     */
    public void syncContactAfterRefresh(final boolean bShowToast) {
        DebugLog.logDebug(TAG, "syncContactAfterRefresh()");
        if (!bShowToast) {
            this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
            this.messageHandler.sendMessage(this.messageHandler.obtainMessage(MSG_UPDATE_CONTACT_LIST));
        }

        this.syncContacts(new SyncCallback() {
            @Override
            public void onSyncDone() {
                DebugLog.logDebug(ContactListTabFragment.TAG, "syncContactAfterRefresh: synContactFragment.onSyncDone");
                if (bShowToast) {
                    Activity activity = ContactListTabFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ContactListTabFragment.this.showToast(ContactListTabFragment.this.getString(R.string.import_contacts));
                            }
                        });
                    }

                    ContactListTabFragment.this.messageHandler.removeMessages(MSG_RESUME_SWIPE_REFRESH);
                    ContactListTabFragment.this.messageHandler.sendEmptyMessage(MSG_RESUME_SWIPE_REFRESH);
                }

                ContactListTabFragment.this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                ContactListTabFragment.this.messageHandler.sendMessageDelayed(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_UPDATE_CONTACT_LIST), 1000L);
            }
        });
        this.syncR9Contacts(new SyncCallback() {
            @Override
            public void onSyncDone() {
                DebugLog.logDebug(ContactListTabFragment.TAG, "syncContactAfterRefresh: synR9ContactFragment.onSyncDone");
                ContactListTabFragment.this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                ContactListTabFragment.this.messageHandler.sendMessageDelayed(ContactListTabFragment.this.messageHandler.obtainMessage(MSG_UPDATE_CONTACT_LIST), 1000L);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.logDebugFormat(TAG, "onActivityResult: requestCode = %d, resultCode = %d", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
        // Results for the group picker, request code 1002, are consumed here without further
        // action; every other request code goes to BaseFragment.
        if (requestCode != 1002) {
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public void onCallingStateChanged(int callingState) {
        super.onCallingStateChanged(callingState);
        DebugLog.logDebugIfEnabled(TAG, "Call state:" + callingState);
        // Calling states 1 and 2 start a missed-call check that refreshes the list afterwards
        // without posting the call-log event.
        if (callingState == 1 || callingState == 2) {
            this.checkMissCalls(true, false);
        }

    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebugFormat(TAG, "onCancelButton(): tag = %s", tag);
        // Invite cancel only hides the dialog. Approve cancel rejects pendingContact: a reject
        // command built with 3 as its first argument and the pending and signed-up contacts'
        // details is sent, and the add-account notification keyed by the pending contact's email
        // is dismissed.
        switch (tag) {
        case "invite_contact_dialog":
            this.hideDialog();
            break;
        case "approve_contact_dialog":
            FabricEvents.contactRejectLandingPageEvent();
            int rejectNotificationId = NotificationIdHelper.getNotificationId(this.pendingContact.getEmail());
            VoipAddAccountCommand rejectCommand = new VoipAddAccountCommand(3, this.pendingContact.getUsername(), this.pendingContact.getSipAccount(), this.pendingContact.getEmail(), this.signUpContact.getUsername(), this.signUpContact.getSipAccount(), this.signUpContact.getEmail(), this.pendingContact.getContactShortcutJsonString(), false);
            RubyAccountManager.getInstance(this.getContext()).receiveAddAccountReject(rejectCommand);
            RubyAccountManager.getInstance(this.getContext()).hideReceiveAddAccountNotification(rejectNotificationId);
            this.hideDialog();
            break;
        }

    }

    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String tag) {
        // Buttons without a value go through the two-argument handler with a null value.
        this.onClickConfirmButton(tag, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        // The handler is created right after super.onCreate, before the receiver and listeners are
        // registered and before the first rebuild is posted; onDestroy undoes each registration.
        super.onCreate(savedInstanceState);
        this.messageHandler = new ContactListHandler(this);
        if (this.getActivity() != null) {
            // Android 13 and later take a flags argument on registerReceiver; older releases use
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.getActivity().registerReceiver(this.nfcUpdateReceiver, new IntentFilter("nfc_update_contact_list"), 4);
            } else {
                this.getActivity().registerReceiver(this.nfcUpdateReceiver, new IntentFilter("nfc_update_contact_list"));
            }
        }

        this.switchboardManager = SwitchboardManager.getInstance(this.getContext());
        this.switchboardManager.registerOnSwitchboardListener(this);
        GroupManager.getInstance(this.getContext()).registerOnGroupListener(this);
        this.signUpContact = SharedPrefManager.getInstance(this.getActivity()).loadSignUpContact();
        this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
        this.messageHandler.sendEmptyMessage(MSG_UPDATE_CONTACT_LIST);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_fragment_contact_list, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        // Unregisters what onCreate registered, then drops every message queued so far, so no
        // delayed rebuild or sync already in the queue runs on a destroyed fragment.
        if (this.getActivity() != null) {
            this.getActivity().unregisterReceiver(this.nfcUpdateReceiver);
        }

        this.switchboardManager.unregisterOnSwitchboardListener(this);
        GroupManager.getInstance(this.getContext()).unregisterOnGroupListener(this);
        this.messageHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onNotifyAddAccountApproveFail() {
        // The toast is posted to the UI thread, so this callback can be made from any thread.
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ContactListTabFragment.this.showToastFromResource(R.string.toast_approve_account_fail);
                }
            });
        }

    }

    @Override
    public void onNotifyGroupListUpdated() {
        DebugLog.logDebug(TAG, "onNotifyGroupListUpdated()");
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            GroupManager.getInstance(this.getContext()).getContactList().size();
            // Leaves edit mode and posts MSG_SCROLL_TO_LAST_CONTACT with pendingScrollToLast
            // cleared, so the handler rebuilds without scrolling.
            this.pendingScrollToLast = false;
            this.switchboardManager.setEditContactMode(false);
            this.messageHandler.removeMessages(MSG_SCROLL_TO_LAST_CONTACT);
            this.messageHandler.sendEmptyMessage(MSG_SCROLL_TO_LAST_CONTACT);
        } else {
            DebugLog.logWarn(TAG, "activity is null or finishing");
        }

    }

    @Override
    public void onNotifyUpdateContactList() {
        DebugLog.logDebug(TAG, "onNotifyUpdateContactList()");
        Activity activity = this.getActivity();
        if (activity != null && !activity.isFinishing()) {
            // Rebuilds one second after the last update in a burst, and only when the switchboard
            // holds contacts; an emptied list posts no rebuild, leaving the old rows on screen
            // until another trigger.
            int contactCount = this.switchboardManager.getContactList().size();
            this.pendingScrollToLast = false;
            this.switchboardManager.setEditContactMode(false);
            if (contactCount != 0) {
                this.messageHandler.removeMessages(MSG_UPDATE_CONTACT_LIST);
                this.messageHandler.sendMessageDelayed(this.messageHandler.obtainMessage(MSG_UPDATE_CONTACT_LIST), 1000L);
            }
        } else {
            DebugLog.logWarn(TAG, "activity is null or finishing");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        // Checks missed calls, with a list refresh and the call-log event, only when more than
        // 300,000 ms (five minutes) passed since the last query: 400,000 ms ago qualifies, 200,000
        // ms does not. The expiry banner is updated on every resume.
        long period = SharedPrefManager.getInstance(this.getContext()).loadLastQueryMissCallFromServer();
        if (System.currentTimeMillis() - period > 300000L) {
            DebugLog.logDebugIfEnabled("onResume()", "> 5 min");
            this.checkMissCalls(true, true);
        } else {
            DebugLog.logDebugIfEnabled("onResume()", "< 5 min");
        }

        this.updateExpiredHint();
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        // Redraws both adapters from their current data; no list is rebuilt here.
        if (this.contactAdapter != null) {
            this.contactAdapter.notifyDataSetChanged();
        }

        if (this.recyclerAdapter != null) {
            this.recyclerAdapter.notifyDataSetChanged();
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
        // Requires setActionBarView beforehand. Builds the hidden ListView path and the visible
        // RecyclerView path, then triggers the first load through refreshOrInitContactList.
        this.initActionBarViews();
        this.highlightLayout = (RelativeLayout) view.findViewById(R.id.highlight_msg);
        this.warningTitle = (TextView) view.findViewById(R.id.tv_warning_title);
        this.warningCancelImage = (ImageView) view.findViewById(R.id.img_warning_cancel);
        this.swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.contact_swipe_refresh);
        this.swipeRefreshLayout.setEnabled(true);
        this.swipeRefreshLayout.setOnRefreshListener(this.refreshListener);
        this.contactAdapter = new ContactAdapter(this.getActivity());
        this.contactListView = (ListView) view.findViewById(R.id.contact_list);
        this.contactListView.setAdapter(this.contactAdapter);
        this.contactListView.setOnItemClickListener(this.itemClickListener);
        this.recyclerAdapter = new ContactRecyclerViewAdapter(this.getActivity());
        // Called before setAdapter, because RecyclerView.Adapter refuses a stable-id change once
        // it has registered observers.
        this.recyclerAdapter.setHasStableIds(true);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.contact_recycler_view);
        RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        // Keeps up to 10 recycled views of view type 0 in a pool owned by this RecyclerView.
        recycledViewPool.setMaxRecycledViews(0, 10);
        this.recyclerView.setRecycledViewPool(recycledViewPool);
        // All item animations are turned off, so the full notifyDataSetChanged after each rebuild
        // redraws rows without animation.
        this.recyclerView.getItemAnimator().setChangeDuration(0L);
        this.recyclerView.getItemAnimator().setAddDuration(0L);
        this.recyclerView.getItemAnimator().setMoveDuration(0L);
        this.recyclerView.getItemAnimator().setRemoveDuration(0L);
        ((SimpleItemAnimator)this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        LinearLayoutManager manager = new LinearLayoutManager(this.getActivity());
        this.recyclerView.setLayoutManager(manager);
        this.recyclerView.setAdapter(this.recyclerAdapter);
        // Rows are ContactListItem objects; their item type decides what a tap or long press does.
        this.recyclerAdapter.setItemClickListener(new BaseRecyclerAdapter.ContactItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder, Object object, final int position) {
                this.handleItemClick(view, viewHolder, (ContactListItem) object, position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder, Object object, final int position) {
                return this.handleItemLongClick(view, viewHolder, (ContactListItem) object, position);
            }

            // Type 2 rows carry a log: an unread one is marked read and saved back before History
            // opens. Type 1 contacts that are valid or R9 support open History with the support
            // type; otherwise requests and rejections open the invite dialog, incoming requests
            // the approve dialog, and RR2 contacts the RR2 screens. Type 4 opens group History in
            // mode 2; other types do nothing.
            public void handleItemClick(View itemView, RecyclerView.ViewHolder viewHolder, ContactListItem contactListItem, final int position) {
                if (contactListItem.getItemType() == 2) {
                    LogItem updatedLog = contactListItem.getLogItem();
                    if (updatedLog.getReadStatus() == 0) {
                        updatedLog.setReadStatus(1);
                        ContactListTabFragment.this.switchboardManager.setLastLogToContact(updatedLog);
                    }
                }

                Activity activity;
                Intent intent;
                if (contactListItem.getItemType() == 2) {
                    activity = ContactListTabFragment.this.getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        DebugLog.logInfo(ContactListTabFragment.TAG, "launch History activity");
                        intent = new Intent(activity, HistoryActivity.class);
                        intent.putExtra("HistoryActivity.TargetID", contactListItem.getContactShortcut().getUid());
                        activity.startActivity(intent);
                    } else {
                        DebugLog.logWarn(ContactListTabFragment.TAG, "activity is null or finishing");
                    }
                } else {
                    Intent intent2;
                    if (contactListItem.getItemType() == 1) {
                        ContactShortcut contactShortcut = contactListItem.getContactShortcut();
                        if (!contactShortcut.isTypeValid() && !contactShortcut.isTypeR9Support()) {
                            if (contactShortcut.isTypeReject() || contactShortcut.isTypeRequest()) {
                                MessageDialogFragment dialogFragment = ContactListTabFragment.this.createInviteDialog(ContactListTabFragment.this.getContext(), contactShortcut);
                                ContactListTabFragment.this.showDialogFragment(dialogFragment);
                            } else if (contactShortcut.isTypeBeRequested()) {
                                MessageDialogFragment beRequestDialogFragment = ContactListTabFragment.this.createApproveDialog(ContactListTabFragment.this.getContext(), contactShortcut);
                                ContactListTabFragment.this.showDialogFragment(beRequestDialogFragment);
                            } else if (contactShortcut.isTypeRR2()) {
                                if (!contactShortcut.isSelfContact()) {
                                    intent = new Intent(ContactListTabFragment.this.getContext(), RR2ContactActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("bearer_token", "");
                                    // The contact travels as Gson JSON with extra_contact_action
                                    // 8; the long press sends 5 to the same screen.
                                    intent.putExtra("extra_contact_shortcut", (new Gson()).toJson(contactShortcut));
                                    intent.putExtra("extra_contact_action", 8);
                                    ContactListTabFragment.this.startActivity(intent);
                                } else {
                                    // The user's own RR2 entry opens RR2 history in mode 1 instead
                                    // of the contact screen, and only while the activity is
                                    // usable.
                                    activity = ContactListTabFragment.this.getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        intent2 = new Intent(ContactListTabFragment.this.getActivity(), RR2HistoryActivity.class);
                                        intent2.putExtra("R2DropHistoryActivity.Mode", 1);
                                        intent2.putExtra("RR2HistoryActivity.TargetID", contactShortcut.getUid());
                                        intent2.putExtra("RR2HistoryActivity.R2DropContact", (new Gson()).toJson(contactShortcut));
                                        activity.startActivity(intent2);
                                    }
                                }
                            } else {
                                DebugLog.logError(ContactListTabFragment.TAG, "contact type is invalid");
                            }
                        } else {
                            activity = ContactListTabFragment.this.getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                DebugLog.logInfo(ContactListTabFragment.TAG, "launch History activity");
                                intent = new Intent(activity, HistoryActivity.class);
                                intent.putExtra("HistoryActivity.TargetID", contactListItem.getContactShortcut().getUid());
                                intent.putExtra("HistoryActivity.R9Support.Type", contactShortcut.getR9SupportType());
                                activity.startActivity(intent);
                            } else {
                                DebugLog.logWarn(ContactListTabFragment.TAG, "activity is null or finishing");
                            }
                        }
                    } else if (contactListItem.getItemType() == 4) {
                        activity = ContactListTabFragment.this.getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            DebugLog.logInfo(ContactListTabFragment.TAG, "launch History activity");
                            intent2 = new Intent(activity, HistoryActivity.class);
                            intent2.putExtra("HistoryActivity.TargetID", contactListItem.getGroupItem().getGroupId());
                            intent2.putExtra("HistoryActivity.Mode", 2);
                            activity.startActivity(intent2);
                        } else {
                            DebugLog.logWarn(ContactListTabFragment.TAG, "activity is null or finishing");
                        }
                    }
                }

            }

            // Returns true when it handled the press. Type 2 rows ask for confirmation and then
            // remove the contact at the pressed position through the adapter. Type 1 valid
            // contacts open the editor and non-self RR2 contacts the RR2 screen with action 5; own
            // RR2 entries and other contact types return false. Type 4 opens the group editor.
            public boolean handleItemLongClick(View itemView, RecyclerView.ViewHolder viewHolder, final ContactListItem contactListItem, final int position) {
                if (contactListItem.getItemType() == 2) {
                    FabricEvents.longPressDialogListEvent();
                    (new AlertDialog.Builder(ContactListTabFragment.this.getContext())).setTitle(R.string.delete_history_dialog_title).setMessage(R.string.delete_history_dialog_message).setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DebugLog.logDebug(ContactListTabFragment.TAG, "onItemLongClick : ok");
                            ContactListTabFragment.this.recyclerAdapter.removeContact(position, contactListItem.getContactShortcut());
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DebugLog.logDebug(ContactListTabFragment.TAG, "onItemLongClick : cancel");
                        }
                    }).show();
                    return true;
                } else {
                    if (contactListItem.getItemType() == 1) {
                        FabricEvents.longPressContactListEvent();
                        ContactShortcut contactShortcut = contactListItem.getContactShortcut();
                        if (contactShortcut.isTypeValid()) {
                            ContactActivity.startEditContact(ContactListTabFragment.this.getContext(), contactShortcut);
                            return true;
                        }

                        if (contactShortcut.isTypeRR2()) {
                            if (!contactShortcut.isSelfContact()) {
                                Intent intent = new Intent(ContactListTabFragment.this.getContext(), RR2ContactActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("bearer_token", "");
                                intent.putExtra("extra_contact_shortcut", (new Gson()).toJson(contactShortcut));
                                intent.putExtra("extra_contact_action", 5);
                                ContactListTabFragment.this.startActivity(intent);
                                return true;
                            }
                        } else {
                            DebugLog.logError(ContactListTabFragment.TAG, "contact type is invalid");
                        }
                    } else if (contactListItem.getItemType() == 4) {
                        GroupActivity.startEditGroup(ContactListTabFragment.this.getContext(), contactListItem.getGroupItem());
                        return true;
                    }

                    return false;
                }
            }
        });
        // The ListView stays hidden; the RecyclerView is the visible list.
        this.contactListView.setVisibility(View.GONE);
        // The swipe layout exists now, so this replaces the rebuild queued in onCreate, if it has
        // not run yet, with a new one.
        this.refreshOrInitContactList();
    }

    @Override
    public void onClickConfirmButton(String tag, String value) {
        // Dispatches on the dialog tag. The expired dialog clears its show flag; invite sends a
        // join request for pendingContact; approve builds the add-account command for
        // pendingContact, sends the approval and dismisses the notification keyed by its email.
        // Unknown tags are ignored.
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);
        switch (tag) {
        case "TAG_EXPIRED_DIALOG":
            this.hideDialog();
            SharedPrefManager.getInstance().setExpiredHintDialogShow(0);
            break;
        case "invite_contact_dialog":
            FabricEvents.contactInviteSendEvent();
            this.switchboardManager.RequestJoinFriend(this.pendingContact);
            this.hideDialog();
            break;
        case "approve_contact_dialog":
            FabricEvents.contactApproveLandingPageEvent();
            int notificationId = NotificationIdHelper.getNotificationId(this.pendingContact.getEmail());
            VoipAddAccountCommand approveCommand = RubyAccountManager.getInstance(this.getContext()).getAddAccountCommand(this.pendingContact);
            RubyAccountManager.getInstance(this.getContext()).sendAddAccountApprove(approveCommand);
            RubyAccountManager.getInstance(this.getContext()).hideReceiveAddAccountNotification(notificationId);
            this.hideDialog();
            break;
        }

    }

    /**
     * Adapter for the hidden ListView, reading contactShortcuts and contactNames at the same
     * position.
     */
    private class ContactAdapter extends BaseAdapter {
        private Context context;

        public ContactAdapter(Context context) {
            if (context == null) {
                DebugLog.logError(ContactListTabFragment.TAG, "ContactAdapter(): argument should not be null");
            } else {
                this.context = context;
            }
        }

        @Override
        public ContactShortcut getItem(int position) {
            // Out-of-range positions return null instead of throwing.
            return position >= 0 && position < ContactListTabFragment.this.contactShortcuts.size() ? (ContactShortcut) ContactListTabFragment.this.contactShortcuts.get(position) : null;
        }

        @Override
        public int getCount() {
            return ContactListTabFragment.this.contactShortcuts.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DebugLog.logDebug(ContactListTabFragment.TAG, "getView() position: " + position);
            if (convertView == null) {
                convertView = View.inflate(this.context, R.layout.tab_fragment_people_list_item, (ViewGroup) null);
                ViewHolder holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.contact_img);
                holder.nameText = (TextView) convertView.findViewById(R.id.contact_name);
                holder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);
            }

            ViewHolder tempHolder = (ViewHolder) convertView.getTag();
            final ContactShortcut contact = (ContactShortcut) ContactListTabFragment.this.contactShortcuts.get(position);
            if (tempHolder != null && contact != null) {
                Bitmap avatarImage;
                if (tempHolder.avatar != null) {
                    avatarImage = contact.getPictureBitmap();
                    if (avatarImage != null) {
                        tempHolder.avatar.setImageBitmap(avatarImage);
                        // Another contact's picture is tinted white_50 only when a sign-up uid is
                        // known and differs from this contact's uid.
                        if (ContactListTabFragment.this.signUpContact != null && !TextUtils.isEmpty(ContactListTabFragment.this.signUpContact.getUid()) && !ContactListTabFragment.this.signUpContact.getUid().equals(contact.getUid())) {
                            tempHolder.avatar.setColorFilter(ContactListTabFragment.this.getResources().getColor(R.color.white_50), PorterDuff.Mode.SRC_IN);
                        } else {
                            tempHolder.avatar.setColorFilter(ContactListTabFragment.this.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        tempHolder.avatar.setImageResource(R.drawable.ic_person_blue);
                        if (ContactListTabFragment.this.signUpContact != null && !TextUtils.isEmpty(ContactListTabFragment.this.signUpContact.getUid()) && !ContactListTabFragment.this.signUpContact.getUid().equals(contact.getUid())) {
                            // Other contacts' default icon uses text_color_primary_casper, or
                            // white_30 when they rejected the request.
                            tempHolder.avatar.setColorFilter(ContactListTabFragment.this.getResources().getColor(!contact.isTypeReject() ? R.color.text_color_primary_casper : R.color.white_30), PorterDuff.Mode.SRC_IN);
                        } else {
                            tempHolder.avatar.setColorFilter(ContactListTabFragment.this.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
                        }
                    }
                }

                if (tempHolder.nameText != null) {
                    tempHolder.nameText.setTextColor(ContactListTabFragment.this.getResources().getColor(!contact.isTypeReject() ? R.color.white_50 : R.color.white_50));
                    String displayName = (String) ContactListTabFragment.this.contactNames.get(position);
                    if (ContactListTabFragment.this.searchKeyword != null && !ContactListTabFragment.this.searchKeyword.isEmpty()) {
                        // Highlight the matched part of the name in red
                        int startIndex = displayName.toLowerCase(Locale.US).indexOf(ContactListTabFragment.this.searchKeyword.toLowerCase(Locale.US));
                        // Example: name Main Office with keyword off gives startIndex 5 and
                        // endIndex 8, so Off is colored; endIndex is computed before the -1 check
                        // but only used after it.
                        int endIndex = startIndex + ContactListTabFragment.this.searchKeyword.length();
                        if (startIndex != -1) {
                            Spannable highlight = new SpannableString(displayName);
                            ColorStateList colorStateList = new ColorStateList(new int[][]{new int[0]}, new int[]{-65536});
                            TextAppearanceSpan highlightSpan = new TextAppearanceSpan(null, 0, -1, colorStateList, null);
                            highlight.setSpan(highlightSpan, startIndex, endIndex, 33);
                            tempHolder.nameText.setText(highlight);
                        } else {
                            tempHolder.nameText.setText(displayName);
                        }
                    } else {
                        tempHolder.nameText.setText(displayName);
                    }
                }

                if (tempHolder.typeIcon != null) {
                    // Incoming requests show the adding icon in white_30; everyone else gets the
                    // secure-call icon, red when the contact is valid and white_30 otherwise.
                    if (contact.isTypeBeRequested()) {
                        tempHolder.typeIcon.setImageResource(R.drawable.ic_adding_next);
                        tempHolder.typeIcon.setColorFilter(ContactListTabFragment.this.getResources().getColor(R.color.white_30), PorterDuff.Mode.SRC_IN);
                    } else {
                        tempHolder.typeIcon.setImageResource(R.drawable.ic_call_secure);
                        tempHolder.typeIcon.setColorFilter(ContactListTabFragment.this.getResources().getColor(contact.isTypeValid() ? R.color.red : R.color.white_30), PorterDuff.Mode.SRC_IN);
                    }
                }

                // Tapping the type icon opens the contact editor for the contact of this row,
                // captured when the view was bound.
                tempHolder.typeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactActivity.startEditContact(v.getContext(), contact);
                    }
                });
            }

            return convertView;
        }

        /**
         * Views cached in each row's tag so getView skips findViewById when a row is reused.
         */
        private class ViewHolder {
            ImageView avatar;
            ImageView typeIcon;
            TextView nameText;

            private ViewHolder() {
            }
        }
    }
}
