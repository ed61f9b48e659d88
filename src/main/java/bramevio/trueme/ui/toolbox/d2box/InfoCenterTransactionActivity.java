/*
 * Shows a pull-to-refresh list that merges transaction items and info center auth items from the
 * local database, newest first, with divider entries between rows. Every change of state goes
 * through MessageHandler on the main thread. A reload reads both DAO lists through
 * InfoLoadCallback and DaoLoadCallback, buildContentList rebuilds contentList, and update_list_ui
 * hands it to the adapter or shows the empty view. A reload with bDelaySync true schedules a
 * server sync one second later, which runs on a one-thread executor once getDomainEntrance
 * succeeds. The sync's done callback reloads with bDelaySync false, so the cycle stops there.
 * Broadcasts and the onNotify overrides trigger a sync of a single source, and a calling state of
 * 1, 2 or 3 makes the activity finish at once.
 */
package bramevio.trueme.ui.toolbox.d2box;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.models.D2BoxContent;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.InfoCenterTransactionRecyclerViewAdapter;

import app.progress.LostFoundDialogPresenter;
import app.notification.NotificationHelper;
import app.util.DebugLog;
import app.util.WalletUtils;

import broadcast.LocalBroadcastHelper;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InfoCenterTransactionActivity extends BasePinCodeActivity
        implements View.OnClickListener{
    /**
     * Package-visible so that SyncCallback and SyncExecutorTask log under the same tag.
     */
    static final String TAG = DebugLog.getTagPrefix() + "InfoCenterTransactionActivity";
    private SwipeRefreshLayout swipeRefreshLayout;
    private InfoCenterTransactionRecyclerViewAdapter transactionAdapter;
    private RecyclerView recyclerView;
    /**
     * Assigned in onCreate after the receiver is registered and the layout is set; most posting
     * methods use it without a null check, so they rely on onCreate having reached that point.
     */
    MessageHandler handler;
    /**
     * Raw synchronized list that buildContentList rebuilds from scratch: D2BoxContent rows
     * interleaved with one shared divider entry. The fake-mode paths clear it directly, and
     * updateListUi passes this same list object to the adapter.
     */
    private final List contentList = Collections.synchronizedList(new ArrayList<D2BoxContent>());
    int modeNone = 0, modeFull = 0, modeIncremental = (1 << 0), modeRetry = (1 << 1),  modeDefault = modeNone;
    /**
     * Maps the two actions to a sync of one source. Removing a pending message of the same kind
     * before sending means that broadcasts arriving before the handler runs collapse into one
     * sync.
     */
    private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("infoCenter")){
                handler.removeMessages(MessageHandler.sync_info_center);
                handler.sendMessage(handler.obtainMessage(MessageHandler.sync_info_center));
            }
            if (action.equals("d2BoxTransaction")){
                handler.removeMessages(MessageHandler.sync_d2_box);
                handler.sendMessage(handler.obtainMessage(MessageHandler.sync_d2_box));
            }
        }
    };
    /**
     * Disables the layout while the reload runs so that a second pull cannot start another one;
     * resumeSwipeRefresh enables it again when update_list_ui is handled.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (swipeRefreshLayout.isRefreshing()){
                swipeRefreshLayout.setEnabled(false);
                refreshContentList();
            }
        }
    };
    private FragmentManager fragmentManager;
    private LostFoundDialogPresenter progressDialogHelper;
    /**
     * Handles UI messages on the main thread.
     * It is a static class holding the activity through a weak reference.
     */
    static class MessageHandler extends Handler{
        /**
         * Held weakly so that messages delayed by up to one second do not keep a destroyed
         * activity reachable; handleMessage drops them once get() returns null.
         */
        private WeakReference activityRef;
        MessageHandler(InfoCenterTransactionActivity activity){
            activityRef = new WeakReference(activity);
        }
        /**
         * Codes 3 and 6 to 11 are handled; a code with no case reaches the empty default and is
         * ignored.
         */
        static final int reload_db = 3;
        static final int update_list_ui = 6;
        static final int reload_db_retry = 7;
        static final int reload_db_with_sync = 8;
        static final int display_empty_history = 9;
        static final int sync_d2_box = 10;
        static final int sync_info_center = 11;

        @Override
        public void handleMessage(Message msg){
            InfoCenterTransactionActivity activity = (InfoCenterTransactionActivity)activityRef.get();
            if (activity == null || msg == null){
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            // Messages arriving after finish() are dropped, so a sync scheduled just before the
            // user leaves never starts.
            if (activity.isFinishing()){
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                // Pull-to-refresh is enabled again here after a normal reload, so a reload path
                // that ends in update_list_ui unlocks the gesture.
                case update_list_ui: {
                    activity.updateListUi();
                    activity.resumeSwipeRefresh();
                    break;
                }
                // Pass true: load the database first and have buildContentList schedule a server
                // sync. Both onCreate and the pull gesture arrive here through
                // scheduleContentReload.
                case reload_db: {
                    activity.reloadContentFromDb(true);
                    break;
                }
                // Posted one second after a reload with bDelaySync true; the reload at the end of
                // this sync passes false.
                case reload_db_with_sync: {
                    activity.syncAllAndReload();
                    break;
                }
                case display_empty_history: {
                    activity.showEmptyHistory();
                    break;
                }
                case sync_d2_box: {
                    activity.syncD2BoxAndReload();
                    break;
                }
                case sync_info_center: {
                    activity.syncInfoCenterAndReload();
                    break;
                }
                // Only unlocks pull-to-refresh, without touching the list.
                case reload_db_retry: {
                    activity.resumeSwipeRefresh();
                    break;
                }
                default: {

                }
            }
        }
    }

    /**
     * Counterpart of showContentList: shows the empty text and hides the list container. When
     * isV2WalletNotD2 is true, String.replace swaps every "USDT" in the text for the xcoin name,
     * not just the first.
     */
    private void showEmptyHistory(){
        View emptyContainer = findViewById(R.id.history_list);

        TextView emptyHistory = (TextView)findViewById(R.id.empty_history);
        String text = getString(R.string.empty_point_transfer_history);
        if (SharedPrefManager.getInstance().isV2WalletNotD2()){
            text = text.replace("USDT", getString(R.string.xcoin_name));
        }
        emptyHistory.setText(text);
        emptyHistory.setVisibility(View.VISIBLE);

        emptyContainer.setVisibility(View.GONE);
    }
    /**
     * Builds the list entries from the transactions and info center items in the local database.
     *
     * @param bDelaySync whether to schedule a server sync and reload after one second
     */
    final void buildContentList(boolean bDelaySync) {
        SharedPrefManager.getInstance().loadSignUpContact();
        List<R2BoxTransactionItem> r2BoxTransactionItemList = SwitchboardManager.getInstance().getR2BoxTransactionItemList();
        int size = r2BoxTransactionItemList.size();
        DebugLog.logDebugFormat(TAG, "getContentListByDBAndRefreshAgain: d2 box count = %d", size);
        // Cleared before the refill, so rows left from an earlier build never survive.
        contentList.clear();
        if (size > 0){
            // Iterates over a copy, not over SwitchboardManager's list itself; null entries are
            // skipped with a warning and add no row.
            List<R2BoxTransactionItem> tmpList = Collections.synchronizedList(new ArrayList<R2BoxTransactionItem>());
            tmpList.addAll(r2BoxTransactionItemList);
            for (R2BoxTransactionItem t : tmpList){
                if (t == null){
                    DebugLog.logWarn(TAG, "getContentListByDBAndRefreshAgain: content is null");
                    continue;
                }
                // Serialising each item with Gson only feeds the debug log.
                DebugLog.logDebugFormatIfEnabled(TAG, "getContentListByDBAndRefreshAgain: R2BoxTransactionItem = %s", new Gson().toJson(t));
                D2BoxContent d2BoxContent = new D2BoxContent(t);
                contentList.add(d2BoxContent);
            }
        }
        List<R2BoxAuthItem> infoList = SwitchboardManager.getInstance().getInfoCenterList();
        size = infoList.size();
        DebugLog.logDebugFormat(TAG, "getContentListByDBAndRefreshAgain: auth count = %d", size);
        if (size > 0){
            List<R2BoxAuthItem> infoList2 = Collections.synchronizedList(new ArrayList<R2BoxAuthItem>());
            infoList2.addAll(infoList);
            for (R2BoxAuthItem a : infoList2){
                if (a == null){
                    DebugLog.logWarn(TAG, "getContentListByDBAndRefreshAgain: content is null");
                    continue;
                }
                DebugLog.logDebugFormatIfEnabled(TAG, "getContentListByDBAndRefreshAgain: R2BoxAuthItem = %s", new Gson().toJson(a));
                D2BoxContent d2BoxContent2 = new D2BoxContent(a);
                // In fake mode auth items are still wrapped but not added, so only transaction
                // rows remain.
                if (!SharedPrefManager.getInstance().loadIsFakeMode()){
                    contentList.add(d2BoxContent2);
                }
            }
        }
        // sort, newest first
        Collections.sort(contentList, new Comparator<D2BoxContent>() {
            @Override
            public int compare(D2BoxContent lhs, D2BoxContent rhs) {
                return Long.compare(rhs.updateAt, lhs.updateAt);
            }

        });
        // put dividers
        D2BoxContent divider = new D2BoxContent(3);
        // Each insert shifts the later rows right, so stepping by 2 lands between neighbours.
        // [A,B,C] becomes [A,D,B,C] at i=1 and [A,D,B,D,C] at i=3, and the loop stops at i=5
        // because the size is 5.
        for (int i = 1; i < contentList.size(); i+=2){
            contentList.add(i, divider);
        }
        // put a bottom divider
        contentList.add(contentList.size(), divider);
        // Only a reload that starts from the database asks for a server sync; the reload run after
        // the sync passes false, which ends the reload-and-sync cycle.
        if (bDelaySync) {
            // sync with the server and reload after a delay
            handler.removeMessages(MessageHandler.reload_db_with_sync);
            handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.reload_db_with_sync), 1000);
        }
        // Takes the smallest nonzero createdAt among auth items whose status equals ">" ignoring
        // case, if it is below the stored start. For example, with a stored value of 500 and such
        // items at 300 and 0, the 0 is skipped and 300 replaces 500 before the save.
        if (!bDelaySync){
            // move the info center query start back to the oldest pending auth item
            int startTime = (int)SharedPrefManager.getInstance().loadInfoCenterQueryStartTime();
            for (int i = 0; i < contentList.size(); i++) {
                if (((D2BoxContent)contentList.get(i)).r2BoxAuthItem != null){
                    int updateAt = ((D2BoxContent)contentList.get(i)).r2BoxAuthItem.getCreatedAt();
                    if (((D2BoxContent)contentList.get(i)).r2BoxAuthItem.getStatus().equalsIgnoreCase(">")){
                        if (updateAt != 0){
                            if (updateAt < startTime){
                                startTime = updateAt;
                            }
                        }
                    }
                }
            }
            SharedPrefManager.getInstance().saveInfoCenterQueryStartTime(startTime * 1000L); // second to ms
        }
        // Posting through the handler makes updateListUi and resumeSwipeRefresh run on the main
        // thread, whichever thread the DAO callback used to reach this method.
        handler.removeMessages(MessageHandler.update_list_ui);
        handler.sendMessage(handler.obtainMessage(MessageHandler.update_list_ui));
    }

    /**
     * Syncs info center items from the server into the local database.
     */
    private void fetchInfoCenterFromServer(final boolean bUserRefresh, boolean bFullSync, final boolean bShowToast, final SyncDoneCallback callback) {
        DebugLog.logInfoFormat(TAG, "getInfoCenterListFromServer: bFullSync = %b, bShowToast = %b", bFullSync, bShowToast);
        // When finishing, the server call is skipped but the callback still fires, so the chain
        // waiting on it completes.
        if (isActivityFinishing()){
            DebugLog.logWarn(TAG, "getInfoCenterListFromServer: activity is null or finishing");
            if (callback != null){
                callback.onSyncDone();
            }
            return;
        }
        long loadInfoCenterQueryStartTime = SharedPrefManager.getInstance().loadInfoCenterQueryStartTime();
        // A zero start means no query has run yet. The start is seeded with loadReOobeStartTime()
        // times 1000, less 60000, and read back; for example, 1000 gives 940000.
        if (loadInfoCenterQueryStartTime == 0){
            SharedPrefManager.getInstance().saveInfoCenterQueryStartTime(SharedPrefManager.getInstance().loadReOobeStartTime() * 1000L - 60000L);
            loadInfoCenterQueryStartTime = SharedPrefManager.getInstance().loadInfoCenterQueryStartTime();
        }
        // The end is the current epoch time in whole seconds; for example, 12345678 ms becomes
        // 12345.
        long endTime = System.currentTimeMillis()/1000;
        int endTime_int = (int)endTime;

        // SyncCallback gets bUserRefresh as its showToast flag, so the toast appears only for
        // syncs started while the pull indicator was showing.
        RubyCloudManager.getInstance().syncRubyCloudInfoCenter(0, (int)loadInfoCenterQueryStartTime, endTime_int,
        new SyncCallback(this, callback, bUserRefresh));
    }

    /**
     * Syncs D2 box transactions from the server into the local database.
     */
    final void fetchR2BoxTransactionFromServer(final boolean bUserRefresh, boolean bFullSync, final boolean bShowToast, final SyncDoneCallback callback) {
        DebugLog.logInfoFormat(TAG, "getR2BoxTransactionFromServer: bFullSync = %b, bShowToast = %b", bFullSync, bShowToast);
        if (isActivityFinishing()){
            DebugLog.logWarn(TAG, "getR2BoxTransactionFromServer: activity is null or finishing");
            if (callback != null){
                callback.onSyncDone();
            }
            return;
        }
        // Package-visible so that SyncExecutorTask can call it from the executor thread of
        // syncAllInBackground.
        long loadR2BoxTransactionQueryStartTime = SharedPrefManager.getInstance().loadR2BoxTransactionQueryStartTime();
        // Seeded like the info center start, but without the 60000 offset.
        if (loadR2BoxTransactionQueryStartTime == 0){
            SharedPrefManager.getInstance().saveR2BoxTransactionQueryStartTime(SharedPrefManager.getInstance().loadReOobeStartTime() * 1000L);
            loadR2BoxTransactionQueryStartTime = SharedPrefManager.getInstance().loadR2BoxTransactionQueryStartTime();
        }
        int start_time = (int)loadR2BoxTransactionQueryStartTime;
        String password = "";
        String amount = "";
        String from_did = "";
        String to_did = "";
        // Both outcomes post the done callback to the UI thread, so the reload it triggers runs
        // there although this method is called on the executor thread; with a null callback
        // nothing follows.
        RubyCloudManager.getInstance().syncRubyCloudAllR2BoxTransaction(from_did, to_did, password, amount, 0, start_time, 0,
                new OnRubyCloudCallback() {
                    @Override
                    public void onFailed(final RestfulError error) {
                        DebugLog.logError(TAG, "syncRubyCloudAllR2BoxTransaction: onFailed()");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null){
                                    callback.onSyncDone();
                                    if(bUserRefresh) {
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onSucceeded() {
                        DebugLog.logDebug(TAG, "syncRubyCloudAllR2BoxTransaction: onSucceeded()");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null){
                                    callback.onSyncDone();
                                    if(bUserRefresh) {
                                    }
                                }
                            }
                        });

                    }
                });
    }

    /**
     * Marks the end of a sync step: it fires after the server call succeeds or fails, when the
     * activity is finishing, or at once when there is no network.
     */
    interface SyncDoneCallback{
        void onSyncDone();
    }

    /**
     * Mirror of showEmptyHistory: the text is still set, but it stays hidden while the list
     * container is shown.
     */
    private void showContentList() {
        TextView emptyHistory = (TextView)findViewById(R.id.empty_history);
        String text = getString(R.string.empty_point_transfer_history);
        if (SharedPrefManager.getInstance().isV2WalletNotD2()){
            text = text.replace("USDT", getString(R.string.xcoin_name));
        }
        emptyHistory.setText(text);
        emptyHistory.setVisibility(View.GONE);

        View emptyContainer = findViewById(R.id.history_list);
        emptyContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Drops a pending reload before posting, so repeated requests read the database once.
     */
    private void scheduleContentReload() {
        handler.removeMessages(MessageHandler.reload_db);
        handler.sendMessage(handler.obtainMessage(MessageHandler.reload_db));
    }

    private boolean isActivityFinishing(){
        return isFinishing();
    }

    private void refreshContentList() {
        DebugLog.logDebug(TAG, "refreshingOrInitContentList()");

        if (swipeRefreshLayout == null) {
            return;
        }
        if (handler == null) {
            return;
        }

        scheduleContentReload();
    }

    /**
     * Stops the spinner and unlocks the gesture that refreshListener disabled, setting the
     * listener again each time.
     */
    private void resumeSwipeRefresh(){
        if (isActivityFinishing() || swipeRefreshLayout == null){
            DebugLog.logError(TAG, "resumeSwipeRefresh: activity is finish or mContactSwipeRefreshLayout is null");
        } else {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
    }

    /**
     * Without network the callback runs at once on the caller's thread, so the list is reloaded
     * from the database alone.
     */
    private void syncD2BoxInBackground(final boolean bUserRefresh, final SyncDoneCallback callback) {
        DebugLog.logDebug(TAG, "runD2BoxExecutor()");
        if (!WalletUtils.isNetworkAvailable(InfoCenterTransactionActivity.this)){
            DebugLog.logWarn(TAG, "runD2BoxExecutor: network is not available");
            showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
            if (callback != null){
                callback.onSyncDone();
            }
            return;
        }
        // A new one-thread executor for each sync; calling shutdown right after execute lets the
        // queued fetch finish but accepts no further tasks.
        final ExecutorService service = Executors.newFixedThreadPool(1);
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug(TAG, "runD2BoxExecutor: run getR2BoxTransactionFromServer");
                fetchR2BoxTransactionFromServer(bUserRefresh, false, true, new SyncDoneCallback() {
                    @Override
                    public void onSyncDone() {
                        if (callback != null){
                            callback.onSyncDone();
                        }
                    }
                });
            }
        };

        // The fetch starts only after getDomainEntrance succeeds; the failure branch only logs.
        RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance entrance) {
                DebugLog.logDebug(TAG, "runD2BoxExecutor, getDomainEntrance onSucceeded()");
                service.execute(command);
                service.shutdown();
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "runD2BoxExecutor, getDomainEntrance onFailed()");

            }
        });


    }
    /**
     * Syncs D2 box transactions and then info center items from the server.
     */
    private void syncAllInBackground(final boolean bUserRefresh, final SyncDoneCallback callback) {
        DebugLog.logDebug(TAG, "runExecutor()");
        if (!WalletUtils.isNetworkAvailable(InfoCenterTransactionActivity.this)){
            DebugLog.logWarn(TAG, "runExecutor: network is not available");
            showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
            if (callback != null){
                callback.onSyncDone();
            }
            return;
        }
        final ExecutorService service = Executors.newFixedThreadPool(1);

        // Second step; its done callback is the outer callback, which reloads the database.
        final Runnable fetchTask = new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug(TAG, "runExecutor: run getInfoCenterListFromServer");
                fetchInfoCenterFromServer(bUserRefresh, false, true, new SyncDoneCallback() {
                    @Override
                    public void onSyncDone() {
                        if (callback != null){
                            callback.onSyncDone();
                        }
                    }
                });
            }
        };
        // The first step syncs transactions. SyncDoneForwarder then queues fetchTask on the same
        // executor.
        final Runnable command = new SyncExecutorTask(this, bUserRefresh, callback, service, fetchTask);

        RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance entrance) {
                DebugLog.logDebug(TAG, "runExecutor, getDomainEntrance onSucceeded()");
                // No shutdown here: SyncDoneForwarder queues fetchTask on this executor after the
                // transaction sync and then shuts it down itself. An earlier shutdown would make
                // that execute throw RejectedExecutionException.
                service.execute(command);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "runExecutor, getDomainEntrance onFailed()");

            }
        });
    }
    /**
     * Same shape as syncD2BoxInBackground, but the single step is the info center fetch.
     */
    private void syncInfoCenterInBackground(final boolean bUserRefresh, final SyncDoneCallback callback) {
        DebugLog.logDebug(TAG, "runInfoCenterExecutor()");
        if (!WalletUtils.isNetworkAvailable(InfoCenterTransactionActivity.this)){
            DebugLog.logWarn(TAG, "runInfoCenterExecutor: network is not available");
            showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
            if (callback != null){
                callback.onSyncDone();
            }
            return;
        }
        final ExecutorService service = Executors.newFixedThreadPool(1);
        final Runnable command = new Runnable() {
            @Override
            public void run() {
                DebugLog.logDebug(TAG, "runInfoCenterExecutor: run getInfoCenterListFromServer");
                fetchInfoCenterFromServer(bUserRefresh, false, true, new SyncDoneCallback() {
                    @Override
                    public void onSyncDone() {
                        if (callback != null){
                            callback.onSyncDone();
                        }
                    }
                });
            }
        };

        RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance entrance) {
                DebugLog.logDebug(TAG, "runInfoCenterExecutor, getDomainEntrance onSucceeded()");
                service.execute(command);
                service.shutdown();
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "runInfoCenterExecutor, getDomainEntrance onFailed()");

            }
        });
    }
    /**
     * Hands the content list to the adapter, or shows the empty view if there is nothing to show.
     */
    private synchronized void updateListUi() {
        DebugLog.logDebug(TAG, "updateListUI()");

        // Returns quietly before onCreate has built the adapter or once the activity is finishing.
        if (transactionAdapter == null || isActivityFinishing()) {
            return;
        }

        transactionAdapter.reset();

        // An empty list, as left by the fake-mode clears in reloadContentFromDb and onResume,
        // shows the empty view through a message instead of the list.
        if (contentList.size() == 0) {
            handler.removeMessages(MessageHandler.display_empty_history);
            handler.sendMessage(handler.obtainMessage(MessageHandler.display_empty_history));
            return;
        }
        showContentList();

        transactionAdapter.setItems(contentList);

        if (!isFinishing()) {
            // runOnUiThread runs the block at once when the caller is already on the main thread,
            // as it is when called from handleMessage.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (transactionAdapter != null) {
                        DebugLog.logDebug(TAG, "updateListUI: mCreditHistoryRecyclerViewAdapter.notifyDataSetChanged()");

                        transactionAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Loads the transactions and info center items from the local database and rebuilds the list.
     */
    public synchronized void reloadContentFromDb(final boolean bDelaySync) {
        if (isActivityFinishing()){
            DebugLog.logWarn(TAG, "initContentListByDB: activity is null or finishing");
        }
        // In fake mode the database is not read; the list is cleared so that updateListUi shows
        // the empty view.
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            contentList.clear();
            handler.removeMessages(MessageHandler.update_list_ui);
            handler.sendMessage(handler.obtainMessage(MessageHandler.update_list_ui));
            return;
        }
        // Two-stage load: InfoLoadCallback follows the transaction load, then DaoLoadCallback
        // follows the info center load. Each stage decides from SwitchboardManager's lists in
        // memory.
        SwitchboardManager.getInstance().loadR2BoxTransactionDAOList(new InfoLoadCallback(this, bDelaySync));
    }
    /**
     * The pull indicator's state at this moment becomes bUserRefresh for the whole chain; the done
     * callback reloads with false, so no further sync is scheduled.
     */
    public void syncAllAndReload(){
        DebugLog.logDebug(TAG, "syncAndReloadDB()");
        syncAllInBackground(swipeRefreshLayout.isRefreshing(), new SyncDoneCallback() {
            @Override
            public void onSyncDone() {
                DebugLog.logDebug(TAG, "syncExecutor: onSyncDone");
                reloadContentFromDb(false);
            }
        });
    }
    /**
     * Syncs only transactions, then reloads both lists from the database without scheduling
     * another sync.
     */
    public void syncD2BoxAndReload(){
        DebugLog.logDebug(TAG, "syncD2BoxAndReloadDB()");
        syncD2BoxInBackground(swipeRefreshLayout.isRefreshing(), new SyncDoneCallback() {
            @Override
            public void onSyncDone() {
                DebugLog.logDebug(TAG, "runD2BoxExecutor: onSyncDone");
                reloadContentFromDb(false);
            }
        });
    }
    /**
     * Syncs only info center items, then reloads both lists from the database without scheduling
     * another sync.
     */
    public void syncInfoCenterAndReload(){
        DebugLog.logDebug(TAG, "syncInfoCenterAndReloadDB()");
        syncInfoCenterInBackground(swipeRefreshLayout.isRefreshing(), new SyncDoneCallback() {
            @Override
            public void onSyncDone() {
                DebugLog.logDebug(TAG, "runInfoCenterExecutor: onSyncDone");
                reloadContentFromDb(false);
            }
        });
    }

    @Override
    public void onClick(View v){
        int vid = v.getId();
        switch (vid){
            // The back button and the title both close the page with RESULT_OK.
            case R.id.back:
            case R.id.title:{
                setResult(RESULT_OK);
                finish();
                break;
            }
            default:{
                break;
            }
        }
    }
    
    /**
     * Sets up the broadcast receiver, the title, the list and the pull-to-refresh layout,
     * unless a call is in progress.
     *
     * @param savedInstanceState The saved state from other instances.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // For calling states 1, 2 and 3 the page finishes,
        // NotificationHelper.launchActivityByCallStatus() is called, and the return skips all the
        // setup below.
        if (SwitchboardManager.getInstance().getCallingState() == 3 ||
                SwitchboardManager.getInstance().getCallingState() == 2 ||
                SwitchboardManager.getInstance().getCallingState() == 1){
            DebugLog.logError(TAG, "in talking state, finished InfoCenterTransactionActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }
        SharedPrefManager.getInstance().setInfoCenterReddot(false);

        IntentFilter filter = new IntentFilter();
        filter.addAction("infoCenter");
        filter.addAction("d2BoxTransaction");
        // From TIRAMISU on, the receiver is registered on the context with RECEIVER_NOT_EXPORTED,
        // so other apps' broadcasts cannot reach it; older versions register it through
        // LocalBroadcastHelper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(syncReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            LocalBroadcastHelper.getInstance(this).registerReceiver(syncReceiver, filter);
        }

        setContentView(R.layout.activity_d2_box_transaction);
        // Set title

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(WalletUtils.getLocalizedString(R.string.page_title_info_center_history_page));

        findViewById(R.id.back).setOnClickListener(this);
        final View titleTextView = findViewById(R.id.title);
        titleTextView.setOnClickListener(this);


        // Created without a looper argument, so it binds to the looper of the thread running
        // onCreate, the main thread, and every message is handled there.
        handler = new MessageHandler(this);

        progressDialogHelper = new LostFoundDialogPresenter();
        progressDialogHelper.setFragmentManager(getSupportFragmentManager());
        fragmentManager = getSupportFragmentManager();
        transactionAdapter = new InfoCenterTransactionRecyclerViewAdapter(InfoCenterTransactionActivity.this);
        recyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setAdapter(transactionAdapter); // apply adapter to RecyclerView

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_swipe_refresh);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        // First load: reload_db reads the database and then schedules a server sync.
        scheduleContentReload();
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(syncReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.logDebug(TAG, "onNewIntent()");
        // Same call-state check as onCreate, for an intent delivered to the running page.
        if (SwitchboardManager.getInstance().getCallingState() == 3 ||
                SwitchboardManager.getInstance().getCallingState() == 2 ||
                SwitchboardManager.getInstance().getCallingState() == 1){
            DebugLog.logError(TAG, "in talking state, finished InfoCenterTransactionActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
        }
    }

    @Override
    public void onNotifyUpdateInfoCenterList() {
        // Each call removes the pending message and posts it again one second later, so a burst of
        // notifications starts one sync, a second after the last of them.
        handler.removeMessages(MessageHandler.sync_info_center);
        handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.sync_info_center), 1000);
    }

    @Override
    public void onNotifyUpdateR2BoxTransactionList() {
        handler.removeMessages(MessageHandler.sync_d2_box);
        // Same one-second coalescing as onNotifyUpdateInfoCenterList, for the transaction sync.
        handler.sendMessageDelayed(handler.obtainMessage(MessageHandler.sync_d2_box), 1000);
    }

    @Override
    public void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        // Each resume in fake mode clears the list, and updateListUi then shows the empty view.
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            contentList.clear();
            handler.removeMessages(MessageHandler.update_list_ui);
            handler.sendMessage(handler.obtainMessage(MessageHandler.update_list_ui));
        }
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        // Redraws the rows from the adapter's current items when the page becomes visible again.
        if (transactionAdapter != null) {
            transactionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Second load stage, created by InfoLoadCallback.onSucceeded; success and failure take the
     * same path, since both read the lists as they stand in SwitchboardManager.
     */
    static class DaoLoadCallback implements Callback.NormalCallback{
        final InfoLoadCallback infoLoadCallback;
        DaoLoadCallback(InfoLoadCallback infoLoadCallback){
            this.infoLoadCallback = infoLoadCallback;
        }
        @Override
        public void onFail() {
            List<R2BoxTransactionItem> creditList = SwitchboardManager.getInstance().getR2BoxTransactionItemList();
            List<R2BoxAuthItem> infoList = SwitchboardManager.getInstance().getInfoCenterList();
            DebugLog.logDebugFormat(TAG, "loadR2BoxTransactionDAOList: creditList.size = %d", creditList.size());
            DebugLog.logDebugFormat(TAG, "loadInfoCenterDAOList: infoList.size = %d", infoList.size());
            // With both lists empty nothing is built. With delayedReload set, a sync-and-reload is
            // scheduled one second later, so a first open with an empty database still asks the
            // server.
            if (creditList.size() == 0 && infoList.size() == 0){
                if (infoLoadCallback.delayedReload){
                    infoLoadCallback.activity.handler.removeMessages(MessageHandler.reload_db_with_sync);
                    infoLoadCallback.activity.handler.sendMessageDelayed(infoLoadCallback.activity.handler.obtainMessage(MessageHandler.reload_db_with_sync), 1000);
                }
                return;
            }
            infoLoadCallback.activity.buildContentList(infoLoadCallback.delayedReload);
        }

        @Override
        public void onSucceeded() {
            List<R2BoxTransactionItem> creditList = SwitchboardManager.getInstance().getR2BoxTransactionItemList();
            List<R2BoxAuthItem> infoList = SwitchboardManager.getInstance().getInfoCenterList();
            DebugLog.logDebugFormat(TAG, "loadR2BoxTransactionDAOList: creditList.size = %d", creditList.size());
            DebugLog.logDebugFormat(TAG, "loadInfoCenterDAOList: infoList.size = %d", infoList.size());
            if (creditList.size() == 0 && infoList.size() == 0){
                if (infoLoadCallback.delayedReload){
                    infoLoadCallback.activity.handler.removeMessages(MessageHandler.reload_db_with_sync);
                    infoLoadCallback.activity.handler.sendMessageDelayed(infoLoadCallback.activity.handler.obtainMessage(MessageHandler.reload_db_with_sync), 1000);
                }
                return;
            }
            infoLoadCallback.activity.buildContentList(infoLoadCallback.delayedReload);
        }
    }
    /**
     * First load stage: carries the activity and the bDelaySync flag. On success it chains the
     * info center load; on failure it decides at once from the lists in memory.
     */
    static class InfoLoadCallback implements Callback.NormalCallback{
        /**
         * A strong reference, unlike MessageHandler's, so the activity stays reachable until the
         * DAO callbacks finish.
         */
        final InfoCenterTransactionActivity activity;
        final boolean delayedReload;
        InfoLoadCallback(InfoCenterTransactionActivity activity, boolean delayedReload){
            this.activity = activity;
            this.delayedReload = delayedReload;
        }
        @Override
        public void onFail() {
            List<R2BoxTransactionItem> creditList = SwitchboardManager.getInstance().getR2BoxTransactionItemList();
            List<R2BoxAuthItem> infoList = SwitchboardManager.getInstance().getInfoCenterList();
            if (creditList.size() == 0 && infoList.size() == 0){
                if (delayedReload){
                    activity.handler.removeMessages(MessageHandler.reload_db_with_sync);
                    activity.handler.sendMessageDelayed(activity.handler.obtainMessage(MessageHandler.reload_db_with_sync), 1000);
                }
                return;
            }
            activity.buildContentList(delayedReload);
        }

        @Override
        public void onSucceeded() {
            SwitchboardManager.getInstance().loadInfoCenterDAOList(new DaoLoadCallback(this));
        }
    }
}
