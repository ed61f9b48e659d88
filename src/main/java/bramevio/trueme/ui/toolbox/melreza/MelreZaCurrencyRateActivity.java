/*
 * Shows currency rates stored in shared preferences and refreshes them from the server, with
 * swipe-to-refresh and a back button that returns the stored currency. Steps are chained through
 * messages to a main-thread handler: a load with refresh on queues message 8, which starts a sync,
 * and message 6, which redraws the list. The sync runs the request on a one-thread executor, and
 * the response callback saves new rates, then reloads preferences with refresh off, so no second
 * sync follows. Message 6 also re-enables the swipe gesture. The shared currency list is guarded
 * by synchronized blocks and methods.
 */
package bramevio.trueme.ui.toolbox.melreza;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.pager.CurrencyRateAdapter;
import app.notification.NotificationHelper;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import util.AppLogger;
import app.util.WalletUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MelreZaCurrencyRateActivity extends BasePinCodeActivity implements View.OnClickListener
{
    /**
     * Package-private so the callback and task classes log under the same tag.
     */
    static final String TAG = AppLogger.getTagPrefix() + "D2WalletCurrencyRateActivity";

    private FragmentManager fragmentManager;
    private CurrencyRateAdapter currencyRateAdapter;
    private LostFoundDialogPresenter dialogPresenter;
    private MessageHandler handler;
    private RecyclerView historyRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private TextView titleText;

    /**
     * Holds the parsed rates in coin-name order; filled by loadCurrencyListFromPrefs, which also
     * locks on this list, and handed to the adapter by updateListUI.
     */
    private final List currencyList = Collections.synchronizedList(new ArrayList());
    private final List cachedList = Collections.synchronizedList(new ArrayList());

    double amount = 0;

    /**
     * Signals the end of a sync attempt, whether it reached the server, failed, or was skipped.
     */
    interface SyncCallback
    {
        void onComplete();
    }

    int initialIndex = 0;
    int firstIndex = 1;
    int secondIndex = 2;
    int thirdIndex = 0;

    /**
     * Dialog type 4 with actions 24 to 27 only dismisses the dialog, in both onCancel and
     * onConfirm; every other type or action is ignored, and wheel picks do nothing.
     */
    private LostFoundDialogFragment.ActionListener dialogActionListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onCancel(int dialogType, int dialogAction)
        {
            if (dialogType == 4) {
                switch (dialogAction) {
                    case 24:
                        dialogPresenter.dismissDialog();
                        return;
                    case 25:
                        dialogPresenter.dismissDialog();
                        return;
                    case 26:
                        dialogPresenter.dismissDialog();
                        return;
                    case 27:
                        dialogPresenter.dismissDialog();
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onConfirm(int dialogType, int dialogAction, String inputString)
        {
            if (dialogType == 4) {
                switch (dialogAction) {
                    case 24:
                        dialogPresenter.dismissDialog();
                        return;
                    case 25:
                        dialogPresenter.dismissDialog();
                        return;
                    case 26:
                        dialogPresenter.dismissDialog();
                        return;
                    case 27:
                        dialogPresenter.dismissDialog();
                        return;
                    default:
                        return;
                }
            }
        }

        @Override
        public void onPick(int dialogType, int dialogAction, int nWheelIndex)
        {

        }
    };

    /**
     * Fires when the user pulls the list down; it acts only while the layout reports refreshing,
     * and the gesture stays disabled until resumeSwipeRefresh runs after message 6 or 7.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh()
        {
            if (refreshLayout.isRefreshing()) {
                // Block further pulls until the reload has finished
                refreshLayout.setEnabled(false);
                refreshOrInitCurrencyList();
            }
        }
    };

    /**
     * Switches to the empty view, reached through message 9 when updateListUI finds no rates.
     */
    private void showEmptyState()
    {
        TextView emptyContainerView = (TextView) findViewById(R.id.empty_history);
        String emptyHistoryMsg = getString(R.string.empty_point_transfer_history);
        // String.replace swaps every occurrence of USDT in the message for the configured coin
        // name.
        if(SharedPrefManager.getInstance().isV2WalletNotD2())
        {
            String xcoinName =getString(R.string.xcoin_name);
            emptyHistoryMsg =emptyHistoryMsg.replace("USDT",xcoinName);
        }
        emptyContainerView.setText(emptyHistoryMsg);
        View listContainerView = findViewById(R.id.tab_fragment_d2_wallet_history_list);
        if(titleText!=null)
            titleText.setText("Currency");
        emptyContainerView.setVisibility(View.VISIBLE);
        listContainerView.setVisibility(View.GONE);
    }

    /**
     * Shows the list and hides the empty view; the title is set only when stored rates exist.
     */
    private void showListState()
    {
        if(titleText!=null){
            Set contactStringSet = SharedPrefManager.getInstance().loadMelreZaCurrencyRateList();
            if(contactStringSet!=null&&!contactStringSet.isEmpty()){
                titleText.setText("Currency");
            }
        }

        TextView emptyContainerView = (TextView) findViewById(R.id.empty_history);
        String emptyHistoryMsg = getString(R.string.empty_point_transfer_history);
        if(SharedPrefManager.getInstance().isV2WalletNotD2())
        {
            String xcoinName =getString(R.string.xcoin_name);
            emptyHistoryMsg =emptyHistoryMsg.replace("USDT",xcoinName);
        }
        emptyContainerView.setText(emptyHistoryMsg);
        View listContainerView = findViewById(R.id.tab_fragment_d2_wallet_history_list);
        emptyContainerView.setVisibility(View.GONE);
        listContainerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the stored currency's display name on the header button, then reloads with refresh on,
     * which queues a server sync; called from onResume, from a swipe and from a currency-row
     * click.
     */
    private void refreshCurrencyDisplay() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.list_item_r2_credit_have);
        Button currencyText = (Button) layout.findViewById(R.id.d2_wallet_currency);
        String newCurrency = WalletUtils.getCurrencyDisplayNameByRate(SharedPrefManager.getInstance().getCurrency());
        currencyText.setText(newCurrency);
        initCurrencyListFromPrefs(true);
    }

    /**
     * Runs on the looper of the thread that creates it, onCreate's main thread, and holds the
     * activity weakly so queued messages do not keep it alive after it closes.
     */
    private static class MessageHandler extends Handler {
        private WeakReference activityRef;

        MessageHandler(MelreZaCurrencyRateActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MelreZaCurrencyRateActivity activity = (MelreZaCurrencyRateActivity) activityRef.get();
            if (activity == null || msg == null) {
                AppLogger.logWarn(MelreZaCurrencyRateActivity.TAG, "MsgHandler: activity or msg is null");
                return;
            }
            int nId = msg.what;
            // Messages arriving while the activity finishes are logged and dropped, so no UI is
            // touched.
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(MelreZaCurrencyRateActivity.TAG, "MsgHandler: activity is finishing, msg = %d", Integer.valueOf(nId));
                return;
            }
            AppLogger.logDebugFormat(MelreZaCurrencyRateActivity.TAG, "MsgHandler: msg = %d", Integer.valueOf(nId));
            // 6 and 7 fall through to re-enable the swipe refresh
            switch (nId) {
                case 3:
                    activity.initCurrencyListFromPrefs(true);
                    return;
                case 6:
                    activity.updateListUI();
                    break;
                case 7:
                    break;
                case 8:
                    // Starts a server sync; its completion reloads with refresh off, so exactly
                    // one sync follows each refresh-on load and the cycle stops there.
                    activity.syncAndReloadPrefs();
                    return;
                case 9:
                    activity.showEmptyState();
                    return;
                default:
                    return;
            }
            // Reached only from cases 6 and 7, including when updateListUI found an empty list and
            // queued message 9.
            activity.resumeSwipeRefresh();
        }
    }

    /**
     * Rebuilds currencyList from the stored JSON strings, sorts it and queues the follow-up
     * messages; initCurrencyListFromPrefs calls it only when the stored set is non-empty.
     */
    private void loadCurrencyListFromPrefs(boolean bRefresh) {
        SharedPrefManager.getInstance().loadSignUpContact();
        currencyList.clear();

        synchronized (currencyList) {
            Set contactStringSet = SharedPrefManager.getInstance().loadMelreZaCurrencyRateList();
            if (contactStringSet != null && !contactStringSet.isEmpty()) {
                String[] contactStringArray = (String[]) contactStringSet.toArray(new String[contactStringSet.size()]);
                for (int i = 0; i < contactStringArray.length; i++) {
                    // Each stored string is one JSON-encoded rate entry; a fresh Gson parses it
                    // into a CurrencyList.
                    GetCurrencyRateResp.CurrencyList dbContact = new Gson().fromJson(contactStringArray[i], GetCurrencyRateResp.CurrencyList.class);
                    currencyList.add(dbContact);
                }
            }
            int contactCount = 0;
                contactCount = contactStringSet.size();
            AppLogger.logDebugFormat(TAG, "initD2WallteItemListAndRefreshAgain: contact count = %d", Integer.valueOf(contactCount));
            // A Set has no dependable order, so entries are sorted by coin_name with the
            // case-sensitive String.compareTo: BTC, ETH and btc come out in that order because
            // upper-case letters sort before lower-case.
            Collections.sort(currencyList, new Comparator<GetCurrencyRateResp.CurrencyList>() {
                @Override
                public int compare(GetCurrencyRateResp.CurrencyList lhs, GetCurrencyRateResp.CurrencyList rhs) {
                    return lhs.coin_name.compareTo(rhs.coin_name);
                }
            });
            // Message 8 is queued before message 6, so the sync starts before the redraw from
            // stored data; removing pending copies first keeps at most one of each in the queue.
            if (bRefresh) {
                handler.removeMessages(8);
                handler.sendMessage(handler.obtainMessage(8));
            }
            handler.removeMessages(6);
            handler.sendMessage(handler.obtainMessage(6));
        }
    }

    private boolean isActivityFinishing() {
        return isFinishing();
    }

    /**
     * Does nothing before onCreate has set up the swipe layout and handler.
     */
    private void refreshOrInitCurrencyList() {
        AppLogger.logDebug(TAG, "refreshingOrInitContactList()");
        if (refreshLayout == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        refreshCurrencyDisplay();
    }

    /**
     * Stops the spinner, re-enables the gesture disabled in onRefresh and re-registers the
     * listener; skipped once finishing or before the layout exists.
     */
    private void resumeSwipeRefresh() {
        if (isActivityFinishing() || refreshLayout == null) {
            AppLogger.logError(TAG, "resumeSwipeRefresh: activity is finish or mContactSwipeRefreshLayout is null");
            return;
        }
        this.refreshLayout.setRefreshing(false);
        this.refreshLayout.setEnabled(true);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
    }

    private void syncWalletHistory(final boolean bShowToast, final SyncCallback callback) {
        AppLogger.logDebug(TAG, "synWalletHistory()");
        // Without a network no request is made: a message is shown and the callback runs at once
        // on the caller's thread, which reloads the stored list and so ends the refresh.
        if (WalletUtils.isNetworkAvailable(this)) {
            // A new single-thread executor per call; shutdown below lets the queued task finish
            // and then releases the thread.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    AppLogger.logDebug(MelreZaCurrencyRateActivity.TAG, "synWalletHistory: run syncMelreZaHistoryFromServer");
                    // The first argument becomes the callback's toast flag; the two literal flags
                    // are only logged.
                    MelreZaCurrencyRateActivity.this.syncMelreZaHistoryFromServer(bShowToast, false, true, new SyncCallback() {
                        @Override
                        public void onComplete() {
                            if (callback != null) {
                                callback.onComplete();
                            }
                        }
                    });
                }
            });
            executor.shutdown();
            return;
        }
        AppLogger.logWarn(TAG, "synWalletHistory: network is not available");
        showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Requests rates for the stored currency; bRefreshing becomes the toast flag of
     * CurrencyRateCallback, while bFullSync and bShowToast are only logged. From
     * syncAndReloadPrefs, the toast flag is whether the swipe spinner was showing.
     */
    private void syncMelreZaHistoryFromServer(boolean bRefreshing, boolean bFullSync, boolean bShowToast, SyncCallback callback) {
        AppLogger.logInfoFormat(TAG, "syncMelreZaHistoryFromServer: bFullSync = %b, bShowToast = %b", Boolean.valueOf(bFullSync), Boolean.valueOf(bShowToast));
        // When finishing, no request is made, but the callback still runs so the caller's reload
        // happens.
        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "syncMelreZaHistoryFromServer: activity is null or finishing");
            if (callback != null) {
                callback.onComplete();
            }
        } else {
RubyCloudApi.getInstance().getCurrencyRate(SharedPrefManager.getInstance().getCurrency(),new CurrencyRateCallback(this, callback, bRefreshing));
        }
    }

    /**
     * Runs from message 6 on the main thread; it locks the activity, as initCurrencyListFromPrefs
     * does.
     */
    private synchronized void updateListUI() {
        AppLogger.logDebug(TAG, "updateListUI()");
        if (currencyRateAdapter != null && !isActivityFinishing()) {
            // Cleared first so that an empty list leaves no stale rows.
            currencyRateAdapter.clearItems();
            // An empty list queues message 9 to show the empty view instead of the list.
            if (currencyList.size() == 0) {
                handler.removeMessages(9);
                handler.sendMessage(handler.obtainMessage(9));
                return;
            }
            showListState();
            currencyRateAdapter.setItems(currencyList);
            if (isFinishing()) {
                return;
            }
            // runOnUiThread runs the task at once when already on the UI thread, which is the case
            // when called from message 6.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currencyRateAdapter != null) {
                        AppLogger.logDebug(MelreZaCurrencyRateActivity.TAG, "updateListUI: mCreditHistoryRecyclerViewAdapter.notifyDataSetChanged()");
                        currencyRateAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Reloads from preferences; with bRefresh true, a server sync is queued as message 8. It logs
     * but does not stop when the activity is finishing; the handler drops the messages if it is
     * still finishing when they arrive.
     */
    public synchronized void initCurrencyListFromPrefs(boolean bRefresh) {
        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "initD2WallteItemListBySharePref: activity is null or finishing");
        }
        Set contactStringSet = SharedPrefManager.getInstance().loadMelreZaCurrencyRateList();
        // With nothing stored, the list is cleared and message 6 shows the empty view; here 6 is
        // queued before 8, the reverse of loadCurrencyListFromPrefs.
        if (contactStringSet == null || contactStringSet.isEmpty()) {
            currencyList.clear();
            handler.removeMessages(6);
            handler.sendMessage(handler.obtainMessage(6));
            if (bRefresh) {
                handler.removeMessages(8);
                handler.sendMessage(handler.obtainMessage(8));
            }
        } else {
            loadCurrencyListFromPrefs(bRefresh);
        }
    }

    /**
     * Handles message 8: the spinner state at this moment decides whether the result toast is
     * shown.
     */
    public void syncAndReloadPrefs() {
        AppLogger.logDebug(TAG, "syncD2WallteHistoryAndReloadSharePref()");
        syncWalletHistory(this.refreshLayout.isRefreshing(), new SyncCallback() {
            @Override
            public void onComplete() {
                AppLogger.logDebug(MelreZaCurrencyRateActivity.TAG, "synWalletHistory: onSyncDone");
                // Refresh off ends the cycle: this reload queues only message 6, which redraws and
                // re-enables the swipe.
                initCurrencyListFromPrefs(false);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Opens the store screen; on return, onResume reloads the list.
            case R.id.add_store:
                startActivity(new Intent(this, MelreZaCUDPaymentStoreActivity.class));
                return;
            case R.id.back:
                // The settings screen that started this one reads the
                // chosen currency from the result.
                setResult(RESULT_OK, new Intent().putExtra("selected_currency", SharedPrefManager.getInstance().getCurrency()));
                finish();
                return;
            default:
                // a currency row: the adapter stored the picked currency
                refreshCurrencyDisplay();
                return;
        }
    }

    /**
     * Builds the views, handler, dialog presenter and adapter; loading is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // This screen is not shown while a call is in progress
        int nCallStatus = SwitchboardManager.getInstance().getCallingState();
        // Call states 1, 2 and 3 finish the screen before any view is built and let
        // NotificationHelper start the activity for that state.
        if (nCallStatus == 3 || nCallStatus == 2 || nCallStatus == 1) {
            AppLogger.logError(TAG, "in talking state, finished MelreZaCurrencyRateActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
            return;
        }

        setContentView(R.layout.activity_d2_wallet_currency);
        setSnackbarContainer(findViewById(R.id.base_container));
        titleText =(TextView) findViewById(R.id.title);
        findViewById(R.id.back).setOnClickListener(this);
        titleText.setText("Currency");

        // The handler must exist before onResume, whose reload posts messages to it.
        this.handler = new MessageHandler(this);
        this.dialogPresenter = new LostFoundDialogPresenter();
        this.dialogPresenter.setFragmentManager(getSupportFragmentManager());
        this.fragmentManager = getSupportFragmentManager();
        this.currencyRateAdapter = new CurrencyRateAdapter(this, this);

        this.historyRecyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
        RecyclerView.LayoutManager historyRecyclerViewLayoutManager = new LinearLayoutManager(this);
        this.historyRecyclerView.setLayoutManager(historyRecyclerViewLayoutManager);
        this.historyRecyclerView.setAdapter(this.currencyRateAdapter);
        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_swipe_refresh);
        this.refreshLayout.setEnabled(true);
        this.refreshLayout.setOnRefreshListener(this.refreshListener);
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG, "onNewIntent()");
        int nCallStatus = SwitchboardManager.getInstance().getCallingState();
        // Same call-state check as onCreate, for an instance that is already open.
        if (nCallStatus == 3 || nCallStatus == 2 || nCallStatus == 1) {
            AppLogger.logError(TAG, "in talking state, finished MelreZaCurrencyRateActivity");
            finish();
            NotificationHelper.launchActivityByCallStatus();
        }
    }

    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();
        refreshCurrencyDisplay();
    }

    @Override
    public void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
        // Redraws the rows the adapter already holds; onResume runs next and reloads them.
        if (this.currencyRateAdapter != null) {
            this.currencyRateAdapter.notifyDataSetChanged();
        }
    }
}
