/*
 * Shows the stored box tickets and commodities from shared preferences in a list, and refreshes
 * that store from the cloud. onCreate sets the title count and posts MSG_RUN_REFRESH_LIST.
 * MsgHandler, on the main thread, turns each message into a call: initContentList loads the stored
 * JSON into contentList and commodityList, queues a list redraw and, when asked, a server sync.
 * syncAndReloadDb runs runExecutor, which fetches the domain entrance and then syncs tickets and
 * commodities one after the other on a single-thread executor. Its done callback calls
 * initContentList(false), which adds placeholder entries, resets the title and reloads the lists
 * without queueing another sync. A swipe gesture and the "premium_d2box" broadcast both enter this
 * same chain.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.D2BoxTicketsAdapter;

import broadcast.LocalBroadcastHelper;
import app.notification.NotificationHelper;
import app.progress.LostFoundDialogPresenter;
import app.util.CommodityImageDownloader;
import util.FileUtils;
import app.util.LogEx;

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

public class D2BoxTicketsActivity extends BasePinCodeActivity implements View.OnClickListener {
	static final String TAG = LogEx.getLogTagPrefix() + "D2BoxTicketsActivity";

	private SwipeRefreshLayout swipeRefreshLayout;
	private RecyclerView historyRecyclerView;
	/**
	 * Parsed from the EXTRA_SHARE_CONTACT JSON in onCreate, and null when that extra is absent. It
	 * is handed to the adapter and forwarded as JSON to R2SwapTransferNFTActivity.
	 */
	private ContactShortcut shareContact;

	private LostFoundDialogPresenter fragmentHelper;
	private FragmentManager fragmentManager;

	private D2BoxTicketsAdapter ticketsAdapter;

	/**
	 * Filled in loadContentLists and read by the adapter in updateListUI, hence the synchronized
	 * wrappers.
	 */
	private final List<R2BoxContent> contentList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Rebuilt from the commodity preference set by loadContentLists. updateListUI appends it after
     * contentList only outside fake mode and swap mode.
     */
    private final List<R2BoxContent> commodityList = Collections.synchronizedList(new ArrayList<>());
    private final List<Object> reservedList = Collections.synchronizedList(new ArrayList<>());

	private MsgHandler handler;

	/**
	 * Message codes handled by MsgHandler. Each sender calls removeMessages before sendMessage, so
	 * at most one copy of a code waits in the queue and bursts of requests collapse into one.
	 */
	private static final int MSG_RUN_REFRESH_LIST = 0x03;
	private static final int MSG_UPDATE_CONTENT_LIST = 0x06;
	private static final int MSG_RESUME_SWIPE_REFRESHING = 0x07;
	private static final int MSG_REQUEST_REFRESH = 0x08;

	private static final int MSG_ON_EMPTY = 0x09;

	int stateIdle = 0;
	int stateLoading = 0;
	int stateReady = 1;
	int stateDone = 2;
	int stateNone = stateIdle;
    TextView titleView;
    /**
     * Set from EXTRA_M_R2_SWAP. When true, the swap button is hidden, commodities are left out of
     * the list, and the title counts stored content only.
     */
    boolean r2SwapMode = false;

    /**
     * Read from EXTRA_M_R2_SWAP_TOKEN_B and only passed on to the adapter.
     */
    private boolean r2SwapTokenB = false;

	/**
	 * Registered in onCreate. It starts a server sync directly with MSG_REQUEST_REFRESH and skips
	 * the preference reload that MSG_RUN_REFRESH_LIST would do first.
	 */
	private BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("premium_d2box")){
				// Drops any sync request still pending, so several broadcasts in a row cause only
				// one sync.
				handler.removeMessages(MSG_REQUEST_REFRESH);
				handler.sendMessage(handler.obtainMessage(MSG_REQUEST_REFRESH));
			}
		}
	};

	/**
	 * Makes sure the content store holds a "R2 Premium" placeholder. If the stored set is null or
	 * empty, it always adds one. Otherwise it adds one only when no entry exists with tag_x3
	 * false, that category (ignoring case) and an empty rr2_uid.
	 */
	private void addEmptyPremiumTicket() {
		LogEx.dbg(TAG, "addEmptyPremiumTicket()");
		Set<String> contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
		if (contentSet != null && !contentSet.isEmpty()) {
			String[] array = contentSet.toArray(new String[contentSet.size()]);
			boolean needToAddPremiumTicket = true;
			for (int i = 0; i < array.length; i++) {
				R2BoxContent d2BoxContent = new Gson().fromJson(array[i], R2BoxContent.class);
				// Example: a stored entry {category "r2 premium", tag_x3 false, rr2_uid ""} passes
				// all three checks and sets the flag to false, so nothing is added. The same entry
				// with a non-empty rr2_uid does not block the add.
				if (!d2BoxContent.tag_x3){
					if (d2BoxContent.category.equalsIgnoreCase("R2 Premium")) {
						if (TextUtils.isEmpty(d2BoxContent.rr2_uid)){
							needToAddPremiumTicket = false;
						}
					}
				}
			}

			if (!needToAddPremiumTicket)
				return;
		}

		// The placeholder has zero counts and createdAt "0". The string sort in loadContentLists
		// compares createdAt as text, so "0" comes before any value that starts with a higher
		// digit.
		List<R2BoxContent> dbList = new ArrayList<>();
		R2BoxContent d2BoxContent = new R2BoxContent();
		d2BoxContent.category = "R2 Premium";
		d2BoxContent.counts = 0;
		d2BoxContent.sub_counts = 0;
		d2BoxContent.createdAt = "0";
		d2BoxContent.tag_x3 = false;
		dbList.add(d2BoxContent);

		if (dbList.size() > 0) {
			LogEx.dbg(TAG, "addEmpty: addEmptyPremiumTicket");
			SharedPrefManager.getInstance().addR2BoxContentList(dbList.toArray(new R2BoxContent[dbList.size()]));
		}
	}

	/**
	 * Copies each RR2 entry into the content store with its counts set to zero, unless the content
	 * store already holds an entry with the same rr2_uid, type and sub_type (compared ignoring
	 * case). It then recomputes the page title from the stored set sizes.
	 */
	private void addEmptyRR2TicketsAndTitle(){
		List<R2BoxContent> dbList = new ArrayList<>();
		Set<String> contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
		Set<String> d2BoxRR2ContentSet = SharedPrefManager.getInstance().loadR2BoxRR2ContentList();
		// RR2 entries are only looked at when the content set loaded above is non-empty; with an
		// empty content set, nothing is added here.
		if (d2BoxRR2ContentSet != null && !d2BoxRR2ContentSet.isEmpty()) {
			String[] arrayRR2 = d2BoxRR2ContentSet.toArray(new String[d2BoxRR2ContentSet.size()]);
			for (int i = 0; i < arrayRR2.length; i++) {
				try {
					if (TextUtils.isEmpty(arrayRR2[i]))
						continue;
					R2BoxContent rr2Content = new Gson().fromJson(arrayRR2[i], R2BoxContent.class);
					if (rr2Content == null)
						continue;
					LogEx.dbgf(TAG, "addEmptyRR2PremiumTicket[rr2Content]: rr2_store_name = %s, type = %s, subtype = %s, rr2_uid = %s",
							rr2Content.rr2_store_name, rr2Content.type, rr2Content.sub_type, rr2Content.rr2_uid);

					if (contentSet != null && !contentSet.isEmpty()) {
						String[] array = contentSet.toArray(new String[contentSet.size()]);
						boolean needToAddPremiumTicket = true;
						// Each pair of entries is compared on the same three fields in both
						// branches below. The branches differ only in the log message, chosen by
						// whether the stored entry has a non-empty type.
						for (int j = 0; j < array.length; j++) {
							R2BoxContent d2BoxContent = new Gson().fromJson(array[j], R2BoxContent.class);

              if (d2BoxContent != null && !TextUtils.isEmpty(d2BoxContent.type)) {
                if (rr2Content.rr2_uid.equalsIgnoreCase(d2BoxContent.rr2_uid)
                    && rr2Content.type.equalsIgnoreCase(d2BoxContent.type)
                    && rr2Content.sub_type.equalsIgnoreCase(d2BoxContent.sub_type)) {
                  needToAddPremiumTicket = false;

                  LogEx.dbgf(TAG, "type 2 not addEmptyRR2PremiumTicket[d2BoxContent]: rr2_store_name = %s, type = %s, subtype = %s, rr2_uid = %s",
                      d2BoxContent.rr2_store_name, d2BoxContent.type, d2BoxContent.sub_type, d2BoxContent.rr2_uid);
                }
              } else {
                if (rr2Content.rr2_uid.equalsIgnoreCase(d2BoxContent.rr2_uid)
                    && rr2Content.type.equalsIgnoreCase(d2BoxContent.type)
                    && rr2Content.sub_type.equalsIgnoreCase(d2BoxContent.sub_type)) {
                  needToAddPremiumTicket = false;
                  LogEx.dbgf(TAG, "type 1 not addEmptyRR2PremiumTicket[d2BoxContent]: rr2_store_name = %s, type = %s, subtype = %s, rr2_uid = %s",
                      d2BoxContent.rr2_store_name, d2BoxContent.type, d2BoxContent.sub_type, d2BoxContent.rr2_uid);
                }
              }
						}

						// Matching against dbList as well stops two RR2 entries with the same key
						// from both being saved in one pass.
						if (needToAddPremiumTicket) {
							rr2Content.counts = 0;
							rr2Content.sub_counts = 0;
							boolean needToAddRR2Premium = true;
							for (R2BoxContent rr2Premium : dbList) {
								if (rr2Content.rr2_uid.equalsIgnoreCase(rr2Premium.rr2_uid)
										&& rr2Content.type.equalsIgnoreCase(rr2Premium.type)
										&& rr2Content.sub_type.equalsIgnoreCase(rr2Premium.sub_type)){
									needToAddRR2Premium = false;
								}
							}

							if (needToAddRR2Premium){
								dbList.add(rr2Content);
								LogEx.dbgf(TAG, "needToAdd addEmptyRR2PremiumTicket[d2BoxContent]:  rr2_store_name = %s, type = %s, subtype = %s, rr2_uid = %s",
										rr2Content.rr2_store_name, rr2Content.type, rr2Content.sub_type, rr2Content.rr2_uid);
							}
						}
					}
				} catch (Exception ex) {
					// Any exception, such as a null field reached by equalsIgnoreCase, leaves the
					// method at once. Nothing collected in dbList is saved, and the title below is
					// not updated.
					LogEx.e(TAG, "addEmptyRR2PremiumTicket exception, " + ex);
					return;
				}
			}
		}

		if (dbList.size() > 0) {
			LogEx.dbg(TAG, "addEmpty: addEmptyPremiumTicket");
			SharedPrefManager.getInstance().addR2BoxContentList(dbList.toArray(new R2BoxContent[dbList.size()]));
		}

        // 更新頁籤
        Set<String> commoditySet = SharedPrefManager.getInstance().loadR2BoxCommodityList();
        // The content set is reloaded so that the count includes the entries just saved.
        contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
        // Example: 3 stored commodities and 4 content entries outside fake mode give a title count
        // of 7. With no commodities it is 4. With neither, or in fake mode, it falls back to 1.
        if (commoditySet != null && !commoditySet.isEmpty()
                && !SharedPrefManager.getInstance().loadIsFakeMode()) {
            titleView.setText(getString(R.string.page_title_d2_box_with_count, commoditySet.size() + contentSet.size()));
        } else if (contentSet != null && !contentSet.isEmpty()
                && !SharedPrefManager.getInstance().loadIsFakeMode()) {
            titleView.setText(getString(R.string.page_title_d2_box_with_count, contentSet.size()));
        } else {
            titleView.setText(getString(R.string.page_title_d2_box_with_count, 1));
        }

        // Swap mode overrides the count above with the content count alone (4 in the example),
        // because commodities are not listed in that mode.
        if (r2SwapMode) {
            if (contentSet != null && !contentSet.isEmpty()
                    && !SharedPrefManager.getInstance().loadIsFakeMode()) {
                titleView.setText(getString(R.string.page_title_d2_box_with_count, contentSet.size()));
            } else {
                titleView.setText(getString(R.string.page_title_d2_box_with_count, 1));
            }

            findViewById(R.id.r2_swap_button).setVisibility(View.GONE);
        }
	}

	/**
	 * Handles every message on the thread whose Looper it was created on, which is the thread
	 * running onCreate. The WeakReference keeps queued messages from holding the activity alive
	 * after it is destroyed.
	 */
	private static class MsgHandler extends Handler {
		private WeakReference activityRef;

		MsgHandler(D2BoxTicketsActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			D2BoxTicketsActivity activity = (D2BoxTicketsActivity) activityRef.get();
			if (activity == null || msg == null) {
				LogEx.w(TAG, "MsgHandler: activity or msg is null");
				return;
			}

			// Messages that arrive while the activity is finishing are dropped, so no list or
			// network work starts during teardown.
			if (activity.isFinishing()) {
				LogEx.wf(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
				return;
			}

			LogEx.df(TAG, "MsgHandler: msg = %d", msg.what);

			switch (msg.what) {
				// After a redraw, the swipe spinner is always stopped and the gesture re-enabled
				// by falling into the next case.
				case MSG_UPDATE_CONTENT_LIST:
					activity.updateListUI();
					// falls through to resume the swipe refresh
				case MSG_RESUME_SWIPE_REFRESHING:
					activity.resumeSwipeRefresh();
					break;

				// Reloads from preferences and then queues a server sync, because true is passed.
				case MSG_RUN_REFRESH_LIST:
					activity.initContentList(true);
					break;

				case MSG_REQUEST_REFRESH:
					activity.syncAndReloadDb();
					break;

				case MSG_ON_EMPTY:
					activity.onEmptyTask();
					break;
			}
		}
	}

    /**
     * On a pull gesture the layout is disabled until resumeSwipeRefresh turns it back on, so a
     * second pull cannot queue another refresh in the meantime.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setEnabled(false);

                requestRefresh();
            }
        }
    };

	private void onEmptyTask() {
	}

	/**
	 * Rebuilds both in-memory lists from the preference JSON sets, sorts them, and queues
	 * MSG_UPDATE_CONTENT_LIST. Only when syncMode is true does it also queue MSG_REQUEST_REFRESH.
	 * The sync's done callback calls this path with false, which stops the sync from starting
	 * itself again.
	 */
	private void loadContentLists(boolean syncMode) {
		SharedPrefManager.getInstance().loadSignUpContact();

		contentList.clear();
		commodityList.clear();

		synchronized (contentList) {
			Set<String> contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
			if (contentSet != null && !contentSet.isEmpty()) {
				String[] array = contentSet.toArray(new String[contentSet.size()]);
				for (int i = 0; i < array.length; i++) {
					R2BoxContent d2BoxContent = new Gson().fromJson(array[i], R2BoxContent.class);
					contentList.add(d2BoxContent);
				}
				LogEx.df(TAG, "mContentList: syncAndReloadDb = %b, count = %d", syncMode, contentSet.size());
			}
			// Sorts by createdAt ascending as plain strings. Example: "10" sorts before "9", since
			// the comparison is character by character.
			Collections.sort(contentList, new Comparator<R2BoxContent>() {
				public int compareByCreatedAt(R2BoxContent branch1, R2BoxContent branch2) {
					return branch1.createdAt.compareTo(branch2.createdAt);
				}

				@Override
				public int compare(R2BoxContent branch1, R2BoxContent branch2) {
					return compareByCreatedAt(branch1, branch2);
				}
			});
		}

        synchronized (commodityList) {
            Set<String> commoditySet = SharedPrefManager.getInstance().loadR2BoxCommodityList();
            if (commoditySet != null && !commoditySet.isEmpty()) {
                String[] array = commoditySet.toArray(new String[commoditySet.size()]);
                for (int i = 0; i < array.length; i++) {
                    R2BoxContent d2BoxCommodityItem = new Gson().fromJson(array[i], R2BoxContent.class);
                    commodityList.add(d2BoxCommodityItem);
                }
                LogEx.df(TAG, "mCommodityList: syncAndReloadDb = %b, count = %d", syncMode, commoditySet.size());
            }
            Collections.sort(commodityList, new Comparator<R2BoxContent>() {
                public int compareByCommodityId(R2BoxContent branch1, R2BoxContent branch2) {
                    // Returns branch2 minus branch1, so higher ids come first. Example: ids 3 and
                    // 7 are ordered 7, 3.
                    return branch2.commodity_list_id - branch1.commodity_list_id;
                }

                @Override
                public int compare(R2BoxContent branch1, R2BoxContent branch2) {
                    return compareByCommodityId(branch1, branch2);
                }
            });
        }

		handler.removeMessages(MSG_UPDATE_CONTENT_LIST);
		handler.sendMessage(handler.obtainMessage(MSG_UPDATE_CONTENT_LIST));

		// The sync message is queued after the redraw message, so the stored data is shown before
		// the network round trip begins.
		if (syncMode) {
			handler.removeMessages(MSG_REQUEST_REFRESH);
			handler.sendMessage(handler.obtainMessage(MSG_REQUEST_REFRESH));
		}
	}

	private boolean isActivityGone() {
		return (isFinishing());
	}

	/**
	 * Does nothing until onCreate has built both the swipe layout and the handler.
	 */
	private void requestRefresh() {
		LogEx.d(TAG, "refreshingOrInitContentList()");

		if (swipeRefreshLayout == null) {
			return;
		}

		if (handler == null) {
			return;
		}

		handler.removeMessages(MSG_RUN_REFRESH_LIST);
		handler.sendMessage(handler.obtainMessage(MSG_RUN_REFRESH_LIST));
	}

	/**
	 * Ends the spinner and re-attaches the listener. It is reached after every
	 * MSG_UPDATE_CONTENT_LIST and MSG_RESUME_SWIPE_REFRESHING.
	 */
	private void resumeSwipeRefresh() {
		if (isActivityGone() || swipeRefreshLayout == null) {
			LogEx.e(TAG, "resumeSwipeRefresh: activity is finish or mContactSwipeRefreshLayout is null");
			return;
		}

		swipeRefreshLayout.setRefreshing(false);
		swipeRefreshLayout.setEnabled(true);
		swipeRefreshLayout.setOnRefreshListener(refreshListener);
	}

	public interface DoneCallback {
		void onDone();
	}

	/**
	 * Chains three steps: domain entrance, then tickets, then commodities. doneCallback is passed
	 * down to the commodity step. With no network it shows a message and calls doneCallback at
	 * once, without any request.
	 */
	private void runExecutor(final boolean bFullSync, final DoneCallback doneCallback) {
		LogEx.d(TAG, "runExecutor()");

		if (!FileUtils.isNetworkAvailable(this)) {
			LogEx.w(TAG, "runExecutor: network is not available");
			showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false); // 沒有網路
			if (doneCallback != null) doneCallback.onDone();
			return;
		}

		// A pool of one thread runs the ticket task and the commodity task one after the other,
		// never both at the same time.
		final ExecutorService service = Executors.newFixedThreadPool(1);

		final Runnable syncRunnable = new Runnable() {
			@Override
			public void run() {
				LogEx.d(TAG, "runExecutor: run syncD2BoxCommodityFromServer");
				// The first argument of syncCommodityFromServer becomes
				// CommodityCallback.fullSync, which decides the success toast. The other two
				// arguments only reach the log.
				syncCommodityFromServer(bFullSync, false, true, new DoneCallback() {
					@Override
					public void onDone() {
						if (doneCallback != null) doneCallback.onDone();
					}
				});
			}
		};

		final Runnable ticketsRunnable = new TicketsSyncRunnable(this, bFullSync, doneCallback, service, syncRunnable);

		// Only a successful entrance lookup starts the ticket sync; on failure a log line is the
		// only effect here.
		RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
			@Override
			public void onFailed(RestfulError error) {
				LogEx.e(TAG, "runExecutor, getDomainEntrance onFailed()");
			}

			@Override
			public void onSucceeded(Entrance data) {
				LogEx.d(TAG, "runExecutor, getDomainEntrance onSucceeded()");
				service.execute(ticketsRunnable);
			}
		});
	}

	/**
	 * Runs the ticket sync on the executor thread. Its callback then queues the commodity sync on
	 * the same executor and shuts the executor down.
	 */
	private static class TicketsSyncRunnable implements Runnable {
		final D2BoxTicketsActivity activity;
		final boolean fullSync;
		final DoneCallback doneCallback;
		final ExecutorService service;
		final Runnable syncRunnable;

		TicketsSyncRunnable(D2BoxTicketsActivity activity, boolean fullSync, DoneCallback doneCallback, ExecutorService service, Runnable syncRunnable) {
			this.activity = activity;
			this.fullSync = fullSync;
			this.doneCallback = doneCallback;
			this.service = service;
			this.syncRunnable = syncRunnable;
		}

		@Override
		public void run() {
			LogEx.d(TAG, "runExecutor: run syncD2BoxTicketsFromServer");
			activity.syncTicketsFromServer(fullSync, false, true, new TicketsSyncCallback(this));
		}

		private static class TicketsSyncCallback implements DoneCallback {
			final TicketsSyncRunnable runner;

			TicketsSyncCallback(TicketsSyncRunnable runner) {
				this.runner = runner;
			}

			/**
			 * Called on the UI thread by syncTicketsFromServer.
			 */
			@Override
			public void onDone() {
				// Commodity list
				if (runner.doneCallback != null) {
					// The commodity step is queued only when an outer doneCallback exists.
					// syncAndReloadDb always supplies one.
					runner.service.execute(runner.syncRunnable);
				}
				// shutdown() still lets the task just queued run; it only refuses new ones, so the
				// one-thread pool ends once the commodity sync is done.
				runner.service.shutdown();
			}
		}
	}

	/**
	 * bShowToast becomes CommodityCallback.fullSync. If the activity is finishing, doneCallback is
	 * called at once with no request made.
	 */
	private void syncCommodityFromServer(final boolean bShowToast, boolean bFullSync, boolean bShowToast2, final DoneCallback doneCallback) {
		LogEx.info(TAG, "syncD2BoxCommodityFromServer: bFullSync = %b, bShowToast = %b", bFullSync, bShowToast2);

		if (isActivityGone()) {
			LogEx.w(TAG, "syncD2BoxCommodityFromServer: activity is null or finishing");

			if (doneCallback != null) doneCallback.onDone();
			return;
		}

		RubyCloudApi.getInstance().getR2BoxCommodityList("",
				new CommodityCallback(this, doneCallback, bShowToast));
	}

	/**
	 * Receives the commodity list response. It starts image downloads and, on the UI thread,
	 * updates the title and shows the refresh toast when fullSync is set.
	 */
	private static class CommodityCallback implements Callback.DefaultCallback<GetR2BoxCommodityResp> {
		final D2BoxTicketsActivity activity;
		final DoneCallback doneCallback;
		final boolean fullSync;

		CommodityCallback(D2BoxTicketsActivity activity, DoneCallback doneCallback, boolean bFullSync) {
			this.activity = activity;
			this.doneCallback = doneCallback;
			this.fullSync = bFullSync;
		}

		@Override
		public void onFailed(RestfulError error) {
			LogEx.e(TAG, "syncD2BoxCommodityFromServer: onFailed()");

			activity.runOnUiThread(new CommodityFailRunnable(this));
		}

		@Override
		public void onSucceeded(GetR2BoxCommodityResp res) {
			LogEx.d(TAG, "syncD2BoxCommodityFromServer: onSucceeded()");
			LogEx.dbg(TAG, "syncD2BoxCommodityFromServer: res = " + new Gson().toJson(res));

			// A null response, a null list or an empty list calls doneCallback right away.
			// Otherwise doneCallback is handed to the second image downloader below.
			if (res != null && res.list != null && res.list.length > 0) {
				R2BoxContent[] items = res.list;

			  //load small_2fa picture
			  {
          // URL arrays line up with items by index. A slot stays null when an item has no
          // picture_url.
          String[] urlArray = new String[items.length];
          for (int i = items.length - 1; i > -1; i--) {
            if (items[i].picture_url != null) {
              urlArray[i] = items[i].picture_url.small_2fa;
            }
          }
          // First pass over the small_2fa URLs, started with a null callback.
          new CommodityImageDownloader(true, items, null).execute(urlArray);
        }

        // load small picture
        {
          String[] urlArray = new String[items.length];
          for (int i = items.length - 1; i > -1; i--) {
            if (items[i].picture_url != null) {
              urlArray[i] = items[i].picture_url.small;
            }
          }

          // Second pass over the small URLs, the one given the done callback.
          CommodityImageDownloader downloader = new CommodityImageDownloader(false, items, this.doneCallback);
          downloader.execute(urlArray);
        }
			} else {
				if (doneCallback != null) {
					doneCallback.onDone();
				}
			}

			// Posted whether or not the list was empty; the runnable checks the response again
			// itself.
			activity.runOnUiThread(new CommodityUpdateRunnable(this, res));
		}

		private static class CommodityUpdateRunnable implements Runnable {
			final CommodityCallback callback;
			final GetR2BoxCommodityResp resp;

			CommodityUpdateRunnable(CommodityCallback callback, GetR2BoxCommodityResp resp) {
				this.callback = callback;
				this.resp = resp;
			}

			@Override
			public void run() {
				Set<String> contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();

				// update title count
				if (resp != null && resp.list != null && resp.list.length > 0) {
					// Example: 4 stored content entries and 3 returned commodities give 7. In swap
					// mode the count is 4 + 1 = 5.
					callback.activity.titleView.setText(callback.activity.getString(R.string.page_title_d2_box_with_count, (contentSet.size() + resp.list.length)));

					if (callback.activity.r2SwapMode){
						callback.activity.titleView.setText(callback.activity.getString(R.string.page_title_d2_box_with_count, contentSet.size() + 1));
					}
				}

				if (callback.fullSync) {
					callback.activity.showMessageById(R.string.toast_refresh_d2_boxes_success, false);      // 下載完成
				}
			}
		}

		private static class CommodityFailRunnable implements Runnable {
			final CommodityCallback callback;

			CommodityFailRunnable(CommodityCallback callback) {
				this.callback = callback;
			}

			@Override
			public void run() {
				// Both the done callback and the toast depend on doneCallback being non-null.
				if (callback.doneCallback != null) {
					callback.doneCallback.onDone();

					if (callback.fullSync) {
						callback.activity.showMessageById(R.string.toast_refresh_d2_boxes_success, false);      // 下載完成
					}
				}
			}
		}
	}

	/**
	 * None of the boolean arguments change what this method does; two of them only reach the log.
	 * Both outcomes of getR2BoxContent call doneCallback on the UI thread, so the chain goes on
	 * after a failure too.
	 */
	final void syncTicketsFromServer(final boolean bShowToast, boolean bFullSync, boolean bShowToast2, final DoneCallback doneCallback) {
		LogEx.info(TAG, "syncD2BoxTicketsFromServer: bFullSync = %b, bShowToast = %b", bFullSync, bShowToast2);

		if (isActivityGone()) {
			LogEx.w(TAG, "syncD2BoxTicketsFromServer: activity is null or finishing");

			if (doneCallback != null) doneCallback.onDone();
			return;
		}

		RubyCloudManager.getInstance().getR2BoxContent("", new Callback.NormalCallback() {
			@Override
			public void onFail() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (doneCallback != null) {
							doneCallback.onDone();
						}
					}
				});
			}

			@Override
			public void onSucceeded() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (doneCallback != null) {
							doneCallback.onDone();
						}
					}
				});
			}
		});
	}

    // update d2 box ticket list
    private synchronized void updateListUI() {
        // The adapter is refilled with all tickets and then, when allowed, all commodities. The
        // redraw is posted with runOnUiThread.
        LogEx.d(TAG, "updateListUI()");

        if (ticketsAdapter == null || isActivityGone()) {
            return;
        }

        ticketsAdapter.clearItems();

        ticketsAdapter.addItems(contentList); // tickets

        // Commodities are hidden in fake mode and swap mode, which matches the title counts in
        // onCreate and addEmptyRR2TicketsAndTitle.
        if (commodityList.size() != 0
                && !SharedPrefManager.getInstance().loadIsFakeMode()
                && !r2SwapMode) {
            ticketsAdapter.addItems(commodityList); // commodity
        }

        if (!isFinishing()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (ticketsAdapter != null) {
                        LogEx.d(TAG, "updateListUI: mD2BoxTicketsRecyclerViewAdapter.notifyDataSetChanged()");
                        ticketsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

	/**
	 * With syncAndReloadDb false (after a sync), placeholder entries are added and the title is
	 * reset before the lists are read back. With true (first load or swipe), stored data is shown
	 * as it is and a sync is queued.
	 */
	public synchronized void initContentList(boolean syncAndReloadDb) {
		LogEx.d(TAG, "initContentListBySharePref: syncAndReloadDb = " + syncAndReloadDb);

		if (isActivityGone()) {
			LogEx.w(TAG, "initContentListBySharePref: activity is null or finishing");
		}

		if (!syncAndReloadDb) {
			addEmptyPremiumTicket();
			addEmptyRR2TicketsAndTitle();
		}


        // Either non-empty set leads to the same loadContentLists call; the separate commodity
        // check only skips reading the content set.
        Set<String> commoditySet = SharedPrefManager.getInstance().loadR2BoxCommodityList();
        if (commoditySet != null && !commoditySet.isEmpty()) {
            this.loadContentLists(syncAndReloadDb);
            return;
        }

		Set<String> contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
		if (contentSet != null && !contentSet.isEmpty()) {
			LogEx.d(TAG, "initContentListBySharePref: init");
			this.loadContentLists(syncAndReloadDb);
		} else {
			LogEx.d(TAG, "initContentListBySharePref: clear");
			// With no stored content, the ticket list is emptied and redrawn. The sync is still
			// queued, so a fresh install can fill the store from the server.
			contentList.clear();
			handler.removeMessages(MSG_UPDATE_CONTENT_LIST);
			handler.sendMessage(handler.obtainMessage(MSG_UPDATE_CONTENT_LIST));
			if (syncAndReloadDb) {
				handler.removeMessages(MSG_REQUEST_REFRESH);
				handler.sendMessage(handler.obtainMessage(MSG_REQUEST_REFRESH));
			}
		}
	}

	public void syncAndReloadDb() {
		LogEx.d(TAG, "syncAndReloadDB()");

		// bFullSync is whatever isRefreshing() reports when this message is handled, and it
		// decides whether the success toast is shown.
		runExecutor(swipeRefreshLayout.isRefreshing(),
				new DoneCallback() {
					@Override
					public void onDone() {
						LogEx.d(TAG, "syncExecutor: onSyncDone");
						initContentList(false);
					}
				}
		);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the title text and the back button close the screen with RESULT_OK.
            case R.id.title:
            case R.id.back:
                setResult(RESULT_OK);
                finish();

                break;
            // Clicks on d2_box_transaction match no case here and do nothing.
            case R.id.r2_swap_button:{
                Intent intent = new Intent(this, R2SwapTransferNFTActivity.class);
                intent.putExtra("extra_received_contact", new Gson().toJson(this.shareContact));
                startActivity(intent);
            }
            default:
                break;
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogEx.d(TAG, "onCreate()");

		super.onCreate(savedInstanceState);

		// Calling states 1, 2 or 3 close this screen and hand control to NotificationHelper before
		// any view or receiver is set up. onNewIntent makes the same check.
		if (SwitchboardManager.getInstance().getCallingState() == 3 ||
				SwitchboardManager.getInstance().getCallingState() == 2 ||
				SwitchboardManager.getInstance().getCallingState() == 1) {
			LogEx.e(TAG, "in talking state, finished D2BoxTicketsActivity");
			finish();
			NotificationHelper.launchActivityByCallStatus();
			return;
		}

		shareContact = null;

		Intent intent = this.getIntent();
		if (intent != null) {
			// Gson returns null for a null string, so a missing extra leaves shareContact null.
			shareContact = new Gson().fromJson(intent.getStringExtra(EXTRA_SHARE_CONTACT), ContactShortcut.class);
            r2SwapMode = intent.getBooleanExtra(EXTRA_M_R2_SWAP, false);
            r2SwapTokenB = intent.getBooleanExtra(EXTRA_M_R2_SWAP_TOKEN_B, false);
		}

		// From Android 13 (TIRAMISU) the receiver is registered with the Context as not exported.
		// Older versions use LocalBroadcastHelper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(premiumReceiver, new IntentFilter("premium_d2box"), RECEIVER_NOT_EXPORTED);
		} else {
			LocalBroadcastHelper.getInstance(this).registerReceiver(premiumReceiver, new IntentFilter("premium_d2box"));
		}

		setContentView(R.layout.activity_d2_box_ticket);

        // page title
        titleView = findViewById(R.id.title);

        // back button
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.d2_box_transaction).setOnClickListener(this);
        findViewById(R.id.r2_swap_button).setOnClickListener(this);

        // Gives the same title count as addEmptyRR2TicketsAndTitle, so the title is correct before
        // the first reload runs.
        Set<String> commoditySet = SharedPrefManager.getInstance().loadR2BoxCommodityList();
        Set<String> contentSet = SharedPrefManager.getInstance().loadR2BoxContentList();
        if (commoditySet != null && !commoditySet.isEmpty()
                && !SharedPrefManager.getInstance().loadIsFakeMode()) {
            titleView.setText(getString(R.string.page_title_d2_box_with_count, commoditySet.size() + contentSet.size()));
        } else if (contentSet != null && !contentSet.isEmpty()
                && !SharedPrefManager.getInstance().loadIsFakeMode()) {
            titleView.setText(getString(R.string.page_title_d2_box_with_count, contentSet.size()));
        } else {
            titleView.setText(getString(R.string.page_title_d2_box_with_count, 1));
        }

        if (r2SwapMode) {
            if (contentSet != null && !contentSet.isEmpty()
                    && !SharedPrefManager.getInstance().loadIsFakeMode()) {
                titleView.setText(getString(R.string.page_title_d2_box_with_count, contentSet.size()));
            } else {
                titleView.setText(getString(R.string.page_title_d2_box_with_count, 1));
            }

            findViewById(R.id.r2_swap_button).setVisibility(View.GONE);
        }

		// The handler must exist before the post at the end of onCreate. It is also needed before
		// any broadcast reaches premiumReceiver, which uses it without a null check.
		handler = new MsgHandler(this);

		fragmentHelper = new LostFoundDialogPresenter();
		fragmentHelper.setFragmentManager(getSupportFragmentManager());

		fragmentManager = getSupportFragmentManager();

		// r2SwapMode and r2SwapTokenB are fixed at construction, so a later change to these fields
		// does not reach the adapter.
		ticketsAdapter = new D2BoxTicketsAdapter(D2BoxTicketsActivity.this, shareContact, D2BoxTicketsActivity.this, r2SwapMode, r2SwapTokenB);

		historyRecyclerView = (RecyclerView) findViewById(R.id.history_recycler_view);
		LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
		historyRecyclerView.setLayoutManager(mLinearLayoutManager);
		historyRecyclerView.setAdapter(ticketsAdapter);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.history_swipe_refresh);
		swipeRefreshLayout.setEnabled(true);
		swipeRefreshLayout.setOnRefreshListener(refreshListener);

		// Starts the first load: stored data is shown, then a server sync follows.
		handler.removeMessages(MSG_RUN_REFRESH_LIST);
		handler.sendMessage(handler.obtainMessage(MSG_RUN_REFRESH_LIST));
	}

	@Override
	protected void onDestroy() {
		LogEx.d(TAG, "onDestroy()");

		LocalBroadcastHelper.getInstance(this).unregisterReceiver(premiumReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogEx.d(TAG, "onNewIntent()");

		// Only the calling-state check is done here; the new intent's extras are not read.
		if (SwitchboardManager.getInstance().getCallingState() == 3 ||
				SwitchboardManager.getInstance().getCallingState() == 2 ||
				SwitchboardManager.getInstance().getCallingState() == 1) {
			LogEx.e(TAG, "in talking state, finished D2BoxTicketsActivity");
			finish();
			NotificationHelper.launchActivityByCallStatus();
			return;
		}
	}

	@Override
	public void onResume() {
		LogEx.d(TAG, "onResume()");

		super.onResume();
	}

	@Override
	public void onStart() {
		LogEx.d(TAG, "onStart()");

		super.onStart();

		// Rebinds the rows from the adapter's current items without reading preferences again.
		if (ticketsAdapter != null) {
			ticketsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Intent extra keys read in onCreate. EXTRA_SHARE_CONTACT holds a ContactShortcut as JSON; the
	 * two mode keys hold booleans that default to false.
	 */
	public static final String EXTRA_SHARE_CONTACT = "D2BoxTicketsActivity.Share.Contact";
    public static final String EXTRA_M_R2_SWAP = "D2BoxTicketsActivity.Mode.R2_SWAP";
    public static final String EXTRA_M_R2_SWAP_TOKEN_B = "D2BoxTicketsActivity.Mode.R2_SWAP.TOKEN_B";
}
