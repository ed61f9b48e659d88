/*
 * Shows the stored list of payment stores for the wallet, with a balance button, and keeps both
 * refreshed from the server. Each refresh, on resume or on a pull, redraws the cached balance,
 * builds the list from the store JSON kept in SharedPrefManager, and posts message 8 to
 * ActivityHandler, which fetches stores through StoreSyncCallback from a worker thread. That
 * callback rewrites the stored list, and back on the UI thread the SyncDoneListener rebuilds the
 * list without another sync and fetches ticket icons. Message 6 pushes walletStoreItems into the
 * adapter and ends the refresh spinner, while message 9 swaps in the empty view. The list builder
 * and the UI update share walletStoreItems and are both synchronized on the activity.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.notification.NotificationHelper;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.database.model.MelreZaStoreItem;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.toolbox.v2.V2WalletBalanceActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.WalletStoreListAdapter;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MelreZaStoreHistoryActivity extends BasePinCodeActivity implements View.OnClickListener {
    /**
     * Package-private so StoreSyncCallback logs under the same tag.
     */
    static final String LOG_TAG = DebugLog.getTagPrefix() + "D2WalletStoreHistoryActivity";
    /**
     * Rows handed to historyAdapter: the filtered, sorted stores interleaved with header items,
     * rebuilt by initWalletItemList and read by updateListUI.
     */
    private final List walletStoreItems = Collections.synchronizedList(new ArrayList<>());
    private final List backupItems = Collections.synchronizedList(new ArrayList<>());
    /**
     * Last credit point read from the stored expiry info, kept at zero or above; set by
     * refreshWalletBalance.
     */
    double creditPoint = 0;

    private TextView titleView;
    private LostFoundDialogPresenter dialogHelper;
    private ActivityHandler messageHandler;
    private FragmentManager fragmentManager;
    private RecyclerView recyclerView;
    private WalletStoreListAdapter historyAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    int statusNone = 0;
    int statusPending = 1;
    int statusActive = 2;
    int statusDone = 0;

    /**
     * Bound to the thread that creates it, the UI thread in onCreate, and holds the activity only
     * weakly, so queued messages neither keep a destroyed activity alive nor act on one that is
     * finishing.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference activityRef;

        ActivityHandler(MelreZaStoreHistoryActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final MelreZaStoreHistoryActivity activity = (MelreZaStoreHistoryActivity) activityRef.get();

            if (activity == null || msg == null) {
                DebugLog.logWarn(LOG_TAG, "MsgHandler: activity or msg is null");
                return;
            }

            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(LOG_TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(LOG_TAG, "MsgHandler: msg = %d", msg.what);
            // Codes: 3 rebuilds the list and then syncs, 6 redraws the list and ends the refresh,
            // 7 only ends the refresh, 8 syncs from the server and reloads, 9 shows the empty
            // view.
            switch (msg.what) {
                case 3:
                    activity.initWalletItemListFromPref(true);
                    break;
                case 6:
                    activity.updateListUI();
                    // fall through
                case 7:
                    activity.resumeSwipeRefresh();
                    break;
                case 8:
                    activity.syncWalletHistoryAndReloadPref();
                    break;
                case 9:
                    activity.showEmptyHistory();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * For dialog 4, confirming or cancelling any of items 24 to 27 only dismisses the dialog;
     * other dialogs and items, and onPick, do nothing.
     */
    private LostFoundDialogFragment.ActionListener walletCallback = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onConfirm(int whichDialog, int item, String inputText) {
            if (whichDialog == 4) {
                switch (item) {
                    case 24:
                        dialogHelper.dismissDialog();
                        return;
                    case 25:
                        dialogHelper.dismissDialog();
                        return;
                    case 26:
                        dialogHelper.dismissDialog();
                        return;
                    case 27:
                        dialogHelper.dismissDialog();
                        return;
                }
            }
        }

        @Override
        public void onCancel(int whichDialog, int item) {
            if (whichDialog == 4) {
                switch (item) {
                    case 24:
                        dialogHelper.dismissDialog();
                        return;
                    case 25:
                        dialogHelper.dismissDialog();
                        return;
                    case 26:
                        dialogHelper.dismissDialog();
                        return;
                    case 27:
                        dialogHelper.dismissDialog();
                        return;
                }
            }
        }

        @Override
        public void onPick(int dialogType, int dialogStatus, int requestCode) {
        }
    };

    /**
     * For each stored store entry that has extra data, asks ShareFileServiceManager for the icon
     * of its ticket type and subtype, sending the sign-up contact's uid; each finished download is
     * pushed to SwitchboardManager and its file name saved. Does nothing without a sign-up contact
     * or with an empty stored list.
     */
    private void downloadTicketIcons() {
        final ContactShortcut adminContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (adminContact == null) {
            DebugLog.logError(LOG_TAG, "downloadRR2TicketIconV2: selfContact is null");
            return;
        }

        String selfUid = adminContact.getUid();
        // An entry that fails to parse ends the loop here and is only logged; downloads already
        // requested keep running.
        try {
            Gson gson = new Gson();
            Set walletStoreListString = SharedPrefManager.getInstance().loadMelreZaStoreList();
            if (walletStoreListString == null || walletStoreListString.isEmpty()) {
            } else {
                String[] walletStoreList = (String[]) walletStoreListString.toArray(new String[walletStoreListString.size()]);
                for (int i = 0; i < walletStoreList.length; i++) {
                    MelreZaStoreItem item = new MelreZaStoreItem(gson.fromJson(walletStoreList[i], R2MelreZaStore.class));
                    if (item.extra != null) {
                        DebugLog.logDebugFormatIfEnabled(LOG_TAG, "downloadRR2TicketIconV2: type = %s, sub_type = %s ", item.extra.ticket_type, item.extra.ticket_sub_type);
                        ShareFileServiceManager.getInstance().downloadRR2TicketIconV2(selfUid, item.extra.ticket_type, item.extra.ticket_sub_type, new ShareFileServiceManager.DownloadCallback() {
                            @Override
                            public void onDownloadFinish(String filePath) {
                                DebugLog.logDebugIfEnabled(LOG_TAG, "downloadRR2TicketIconV2: onDownloadFinish(), file_path = " + filePath);
                                SwitchboardManager.getInstance().syncContactPPGTicketImageFromUidMap(filePath);
                                SharedPrefManager.getInstance().saveRR2TicketFileName(filePath);
                            }

                            @Override
                            public void onDownloadFail() {
                                DebugLog.logError(LOG_TAG, "downloadRR2TicketIconV2: onDownloadFail()");
                            }

                            @Override
                            public void onDownloadProgress(int percent) {

                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG, "downloadRR2TicketIconV2 error = " + e.toString());
        }
    }

    /**
     * Sets the title count to 0 and hides the recycler container. When isV2WalletNotD2 is true,
     * the USDT wording of the empty text is replaced by the xcoin name.
     */
    private void showEmptyHistory() {
        TextView emptyHistory = findViewById(R.id.empty_history);
        String emptyText = this.getString(R.string.label_text_d2_wallet_store_list_empty);
        if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
            emptyText = emptyText.replace("USDT", getString(R.string.xcoin_name));
        }
        emptyHistory.setText(emptyText);
        View emptyHistoryContainer = findViewById(R.id.tab_fragment_d2_wallet_history_list);
        if (titleView != null) {
            titleView.setText(getString(R.string.page_title_d2_wallet_store_list, 0));
        }
        emptyHistory.setVisibility(View.VISIBLE);
        emptyHistoryContainer.setVisibility(View.GONE);
    }

    /**
     * The title count is the size of the whole stored set, including stores that
     * initWalletItemList filtered out by coin name; with an empty set the title keeps its previous
     * text.
     */
    private void showHistoryList() {
        if (titleView != null) {
            Set walletStoreListString = SharedPrefManager.getInstance().loadMelreZaStoreList();
            if (walletStoreListString != null && !walletStoreListString.isEmpty()) {
                titleView.setText(getString(R.string.page_title_d2_wallet_store_list, walletStoreListString.size()));
            }
        }
        TextView emptyHistory = findViewById(R.id.empty_history);
        String emptyText = this.getString(R.string.label_text_d2_wallet_store_list_empty);
        if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
            emptyText = emptyText.replace("USDT", getString(R.string.xcoin_name));
        }
        emptyHistory.setText(emptyText);
        View historyContainer = findViewById(R.id.tab_fragment_d2_wallet_history_list);
        emptyHistory.setVisibility(View.GONE);
        historyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the cached USDT balance at once and asks the server for fresh expiry data, redrawing
     * on success and keeping the cached text on failure. Without waiting for that reply, it
     * rebuilds the list with a follow-up store sync.
     */
    private void refreshWalletBalance() {
        final Button db = (Button) findViewById(R.id.d2_wallet_balance);
        if (WalletUtils.isSignUpContactNotOwner()) {
            db.setBackground(getDrawable(R.drawable.square_black));
        } else {
            db.setBackground(getDrawable(R.drawable.square_black));
        }
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance(this).loadAccountExpiredDate();
        if (expiredTimeInfo != null) {
            creditPoint = expiredTimeInfo.getCreditPoint();
            // Negative values are clamped, for example -3.5 becomes 0.
            creditPoint = creditPoint < 0 ? 0 : creditPoint;
            // The label uses the wallet info's USDT balance, formatted with an empty currency
            // prefix; if no wallet info parses, the button keeps its old text.
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo != null) {
                db.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getSelfUSDTBalance())));
            }
        }
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object result) {
                // Re-reads the prefs after the server call and repeats the rendering above with
                // whatever values are now stored.
                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredTimeInfo != null) {
                    creditPoint = expiredTimeInfo.getCreditPoint();
                    creditPoint = creditPoint < 0 ? 0 : creditPoint;
                    HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    Button db = (Button) findViewById(R.id.d2_wallet_balance);
                    if (hdWalletInfo != null) {
                        db.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdWalletInfo.getSelfUSDTBalance())));
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {

            }
        });
        // Passing true makes the rebuild queue message 8, so every balance refresh also syncs
        // stores from the server.
        initWalletItemListFromPref(true);
    }

    private boolean isActivityFinishing() {
        return isFinishing();
    }

    /**
     * A store counts as having an sn only when extra exists and its sn is non-empty.
     */
    private static boolean hasSn(MelreZaStoreItem item) {
        return item.extra != null && !TextUtils.isEmpty(item.extra.sn);
    }

    @Override
    public void onClick(View view) {
        // Title and back both close the screen with RESULT_OK.
        switch (view.getId()) {
            case R.id.title:
            case R.id.back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.add_store:
                startActivity(new Intent(this, MelreZaCUDPaymentStoreActivity.class));
                break;
            case R.id.d2_wallet_select_arrow:
                HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                // The balance screen opens only when the wallet info has both a V2 and a D2
                // address; otherwise the tap does nothing.
                if (hdWalletInfo != null && hdWalletInfo.hasV2Address() && hdWalletInfo.hasD2Address()) {

                    startActivity(new Intent(this, V2WalletBalanceActivity.class));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops the spinner and re-enables pull-to-refresh, which onRefresh disabled; skipped once the
     * activity is finishing.
     */
    private void resumeSwipeRefresh() {
        if (!isActivityFinishing() && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        } else {
            DebugLog.logError(LOG_TAG, "resumeSwipeRefresh: activity is finish or mContactSwipeRefreshLayout is null");
        }
    }

    /**
     * Called when a sync attempt ends: directly when it is skipped (no network, activity
     * finishing), or on the UI thread by SyncSuccessTask or SyncFailTask. It is not called when
     * getDomainEntrance fails.
     */
    interface SyncDoneListener {
        void onSyncDone();
    }

    /**
     * showToast travels to StoreSyncCallback and decides whether a result toast appears. The store
     * request runs only after getDomainEntrance succeeds.
     */
    private void syncWalletHistory(final boolean showToast, final SyncDoneListener syncDoneListener) {
        DebugLog.logDebug(LOG_TAG, "synWalletHistory()");
        if (!WalletUtils.isNetworkAvailable(this)) {
            DebugLog.logWarn(LOG_TAG, "synWalletHistory: network is not available");
            showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
            if (syncDoneListener != null) {
                syncDoneListener.onSyncDone();
            }
            return;
        }

        // A new single-thread executor per call; calling shutdown right after execute lets its
        // thread end once the task finishes, and on failure no task is ever submitted.
        final ExecutorService service = Executors.newFixedThreadPool(1);
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug(LOG_TAG, "synWalletHistory: run syncMelreZaHistoryFromServer");
                syncHistoryFromServer(showToast, false, true, new SyncDoneListener() {
                    @Override
                    public void onSyncDone() {
                        if (syncDoneListener != null) {
                            syncDoneListener.onSyncDone();
                        }

                    }
                });
            }
        };

        RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(LOG_TAG, "synWalletHistory, getDomainEntrance onFailed()");
                service.shutdown();
            }

            @Override
            public void onSucceeded(Entrance entrance) {
                DebugLog.logDebug(LOG_TAG, "synWalletHistory, getDomainEntrance onSucceeded()");
                service.execute(task);
                service.shutdown();
            }
        });
    }

    /**
     * bFullSync and showToastFlag are only logged. The request sends two empty strings, and its
     * result goes to StoreSyncCallback together with showToast.
     */
    private void syncHistoryFromServer(final boolean showToast, final boolean bFullSync, final boolean showToastFlag, final SyncDoneListener syncDoneListener) {
        DebugLog.logInfoFormat(LOG_TAG, "syncMelreZaHistoryFromServer: bFullSync = %b, bShowToast = %b", bFullSync, showToastFlag);
        if (isActivityFinishing()) {
            DebugLog.logWarn(LOG_TAG, "syncMelreZaHistoryFromServer: activity is null or finishing");
            if (syncDoneListener != null) {
                syncDoneListener.onSyncDone();
            }
            return;
        }

        RubyCloudApi.getInstance().getR2MelreZaStores("", "", new StoreSyncCallback(this, syncDoneListener, showToast));
    }

    /**
     * Handles message 8. The toast flag is true when a pull started the refresh, because message
     * 6, which stops the spinner, is queued after 8. After the sync the list is rebuilt with
     * showToast false, so no further sync is queued, and ticket icons are fetched.
     */
    public void syncWalletHistoryAndReloadPref() {
        DebugLog.logDebug(LOG_TAG, "syncD2WallteHistoryAndReloadSharePref()");
        syncWalletHistory(swipeRefreshLayout.isRefreshing(), new SyncDoneListener() {
            @Override
            public void onSyncDone() {
                DebugLog.logDebug(LOG_TAG, "synWalletHistory: onSyncDone");
                initWalletItemListFromPref(false);
                downloadTicketIcons();
            }
        });
    }

    /**
     * Synchronized with updateListUI. The finishing check only logs, and the rebuild goes ahead
     * anyway.
     */
    public synchronized void initWalletItemListFromPref(final boolean showToast) {
        if (isActivityFinishing()) {
            DebugLog.logWarn(LOG_TAG, "initD2WallteItemListBySharePref: activity is null or finishing");
        }

        Set walletStoreListString = SharedPrefManager.getInstance().loadMelreZaStoreList();
        if (walletStoreListString != null && !walletStoreListString.isEmpty()) {
            initWalletItemList(showToast);
        } else {
            // With no stored stores the rows are cleared, and message 6 leads updateListUI to show
            // the empty view. Here 6 is queued before 8, the reverse of initWalletItemList, so
            // resumeSwipeRefresh runs before the sync reads isRefreshing.
            walletStoreItems.clear();
            messageHandler.removeMessages(6);
            messageHandler.sendMessage(messageHandler.obtainMessage(6));

            if (showToast) {
                messageHandler.removeMessages(8);
                messageHandler.sendMessage(messageHandler.obtainMessage(8));
            }
        }
    }

    /**
     * Rebuilds walletStoreItems from the stored JSON: it parses each entry, keeps it by coin name,
     * sorts, interleaves header rows, then queues message 8 if showToast is set and always message
     * 6.
     */
    private void initWalletItemList(boolean showToast) {
        ContactShortcut adminContact = SharedPrefManager.getInstance().loadSignUpContact();
        walletStoreItems.clear();
        MelreZaStoreItem item;
        synchronized ( walletStoreItems ) {
            Set walletStoreListString = SharedPrefManager.getInstance().loadMelreZaStoreList();
            if (walletStoreListString !=null && !walletStoreListString.isEmpty()) {
                String[] walletStoreList = (String[]) walletStoreListString.toArray(new String[walletStoreListString.size()]);
                for(int i = 0; i < walletStoreList.length; i++) {
                    Gson gson = new Gson();
                    item = new MelreZaStoreItem(gson.fromJson(walletStoreList[i], R2MelreZaStore.class));
                    // When isV2WalletNotD2 is true, only stores whose coin name is X Point (any
                    // case) are kept; otherwise only the rest are kept.
                    if(SharedPrefManager.getInstance().isV2WalletNotD2()) {
                        if("X Point".equalsIgnoreCase(item.coin_name)) {
                            walletStoreItems.add(item);
                        }
                    } else {
                        if (!"X Point".equalsIgnoreCase(item.coin_name)) {
                            walletStoreItems.add(item);
                        }
                    }
                }
            }
            // Counts the stored set before filtering, for the log only.
            int nContactCount = walletStoreListString.size();

            DebugLog.logDebugFormat(LOG_TAG, "initD2WallteItemListAndRefreshAgain: contact count = %d", nContactCount);
            // If either store has store_couts equal to 1, the two are ordered by store_couts
            // ascending. Otherwise stores with a non-empty sn come before those without, with ties
            // ordered by store_couts. A store with no extra counts as having an empty sn.
            Collections.sort(walletStoreItems, new Comparator<MelreZaStoreItem>() {
                @Override
                public int compare(MelreZaStoreItem contact1, MelreZaStoreItem contact2) {
                    // For example, with counts 1 and 7 the 1 sorts first whatever the sn; with
                    // counts 4 (no sn) and 9 (with sn) the store with the sn comes first.
                    if (contact1.store_couts == 1 || contact2.store_couts == 1) {
                        return Long.compare(contact1.store_couts, contact2.store_couts);
                    }

                    if (hasSn(contact1) && hasSn(contact2)){
                        return Long.compare(contact1.store_couts, contact2.store_couts);
                    }
                    if (!hasSn(contact1) && !hasSn(contact2)) {
                        return Long.compare(contact1.store_couts, contact2.store_couts);
                    }
                    if (!hasSn(contact1) && hasSn(contact2)) {
                        return 1;
                    } else if (hasSn(contact1) && !hasSn(contact2)) {
                        return -1;
                    }
                    return Long.compare(contact1.store_couts, contact2.store_couts);
                }
            });

            // Insert a header item before every store and one at the end
            MelreZaStoreItem toolbarHeader = new MelreZaStoreItem(3);
            // The index moves by 2 because each insert shifts the store one place on: [A, B]
            // becomes [H, A, B], then [H, A, H, B], and the add below gives [H, A, H, B, H]. The
            // same header object fills every slot. If filtering left no stores, the list still
            // holds one header, so updateListUI shows the list rather than the empty view.
            for (int i = 0; i < walletStoreItems.size(); i += 2) {
                walletStoreItems.add(i, toolbarHeader);
            }
            walletStoreItems.add(walletStoreItems.size(), toolbarHeader);

            // Queued before message 6, so the sync reads isRefreshing before resumeSwipeRefresh
            // stops the spinner.
            if (showToast) {
                messageHandler.removeMessages(8);
                messageHandler.sendMessage(messageHandler.obtainMessage(8));
            }

            // Removing any pending copy first keeps one redraw per rebuild.
            messageHandler.removeMessages(6);
            messageHandler.sendMessage(messageHandler.obtainMessage(6));
        }
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Disables the layout so another pull cannot start until resumeSwipeRefresh enables it
            // again.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setEnabled(false);
                refreshWalletList();
            }
        }
    };

    private void refreshWalletList() {
        DebugLog.logDebug(LOG_TAG, "refreshingOrInitContactList()");
        // These checks fail only before onCreate has set the fields.
        if (swipeRefreshLayout == null) return;

        if (messageHandler == null) {
            return;
        }

        refreshWalletBalance();
    }

    /**
     * Reached from message 6 on the UI thread.
     */
    private synchronized void updateListUI() {
        DebugLog.logDebug(LOG_TAG, "updateListUI()");

        if (historyAdapter == null || isActivityFinishing()) {
            return;
        }

        // The adapter is reset before the size check, so an empty list leaves it cleared while
        // message 9 shows the empty view.
        historyAdapter.reset();
        if (walletStoreItems.size() == 0) {
            messageHandler.removeMessages(9);
            messageHandler.sendMessage(messageHandler.obtainMessage(9));
            return;
        }
        showHistoryList();
        historyAdapter.setItems(walletStoreItems);

        if (!isFinishing()) {
            // Already on the UI thread through the handler, so runOnUiThread runs this at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (historyAdapter != null) {
                        DebugLog.logDebug(LOG_TAG, "updateListUI: mCreditHistoryRecyclerViewAdapter.notifyDataSetChanged()");
                        historyAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        DebugLog.logDebug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Calling states 1, 2 and 3 close the screen and hand over to the activity chosen by
        // NotificationHelper. Because finish is called inside onCreate, onStart and onResume are
        // skipped, so refreshWalletBalance never runs without a handler.
        if (SwitchboardManager.getInstance().getCallingState() == 3
                || SwitchboardManager.getInstance().getCallingState() == 2
                || SwitchboardManager.getInstance().getCallingState() == 1
        ) {
            DebugLog.logError(LOG_TAG, "in talking state, finished MelreZaStoreHistoryActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }

        setContentView(R.layout.activity_d2_wallet_store_history);
        setSnackbarContainer(findViewById(R.id.base_container));

        titleView = (TextView) findViewById(R.id.title);
        final View backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(this);
        View titleContainer = findViewById(R.id.title);
        titleContainer.setOnClickListener(this);
        ImageView melreZaStoreAdd = findViewById(R.id.add_store);
        melreZaStoreAdd.setOnClickListener(this);
        melreZaStoreAdd.setColorFilter(getResources().getColor(R.color.status_bar_background_green));
        final View melreZaSelectArrow = findViewById(R.id.d2_wallet_select_arrow);
        melreZaSelectArrow.setOnClickListener(this);
        melreZaSelectArrow.setVisibility(View.VISIBLE);
        // Starts at a count of 0 until showHistoryList sets the stored total.
        titleView.setText(getString(R.string.page_title_d2_wallet_store_list, 0));

        // Created here on the UI thread, before onResume starts the first refresh that posts to
        // it.
        messageHandler = new ActivityHandler(this);
        dialogHelper = new LostFoundDialogPresenter();
        dialogHelper.setFragmentManager(getSupportFragmentManager());

        fragmentManager = getSupportFragmentManager();
        historyAdapter = new WalletStoreListAdapter(this);
        recyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(historyAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_swipe_refresh);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(LOG_TAG, "onStart()");
        super.onStart();
        // Redraws the rows the adapter already holds; the list itself is rebuilt from onResume.
        if (historyAdapter != null) {
            historyAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(LOG_TAG, "onResume()");
        super.onResume();
        // Each return to the screen redraws the balance and starts a store sync.
        refreshWalletBalance();
    }

    // Finish this screen while a call is in progress
    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(LOG_TAG, "onNewIntent()");
        // With no call in progress, the new intent is ignored and the screen stays as it is.
        if (SwitchboardManager.getInstance().getCallingState() == 3
                || SwitchboardManager.getInstance().getCallingState() == 2
                || SwitchboardManager.getInstance().getCallingState() == 1
        ) {
            DebugLog.logError(LOG_TAG, "in talking state, finished MelreZaStoreHistoryActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(LOG_TAG, "onDestroy()");
        // Pending handler messages stay queued; ActivityHandler drops them once the activity is
        // finishing or gone.
        super.onDestroy();
    }
}
