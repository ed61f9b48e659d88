/*
 * Shows the signed-in user's team tree as two expandable lists, a main list and an invited list,
 * and shows credit quota and team subtotal figures beside them. Node lists come from a local store
 * through SwitchboardManager, and the figures come from RubyCloudApi. MsgHandler sequences the
 * work: onCreate and the invite toggle post a reload for whichever list showInvited selects. A
 * load that finds nodes refreshes the list and schedules a cloud sync one second later, which ends
 * in a reload that schedules no further sync. Both lists share one treeItems list, and subtotals
 * are cached in shared preferences and summed for the balance button.
 */
package bramevio.trueme.ui.toolbox.v2;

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
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import broadcast.LocalBroadcastHelper;
import app.notification.NotificationHelper;
import app.progress.LostFoundDialogPresenter;
import util.AppLogger;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.V2TreeNodeCallBack;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;
import bramevio.trueme.cloud.ruby.model.v2.Quota;
import bramevio.trueme.cloud.ruby.model.v2.V2BFSNode;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnV2TreeCallback;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.InfoCenterTransactionRecyclerViewAdapter;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class V2TreeActivity extends BasePinCodeActivity implements
        View.OnClickListener {

    private static final String TAG = AppLogger.getTagPrefix() + "V2TreeActivity";
    /**
     * Handler code that reloads the list selected by showInvited from the local store, passing
     * true so a sync-and-reload is scheduled one second after a successful load.
     */
    private static final int msgInitContentListByDB = 3;
    /**
     * Handler code posted after every list refresh; it runs refreshListUi and then falls through
     * to the empty-tick case.
     */
    private static final int msgUi = 6;
    private static final int msgEmptyTick = 7;
    /**
     * Handler code that runs syncAndReloadDb. It is posted with a one-second delay after loads and
     * posted at once by the V2SubTree broadcast.
     */
    private static final int msgSyncAndReloadDb = 8;
    /**
     * Handler code that fills the empty-history text view through showEmptyHistoryText.
     */
    private static final int msgShowEmptyHistory = 9;

    private LostFoundDialogPresenter dialogHelper;
    /**
     * Notified in onStart whenever it has been created.
     */
    private InfoCenterTransactionRecyclerViewAdapter treeAdapter;
    private Button balanceButton;
    private FragmentManager fragmentManager;
    private TextView creditsView;
    private ExpandableListView expandableListView;
    private ExpandableListView invitedExpandableListView;
    /**
     * Created lazily on the UI thread inside the store-load callbacks of refreshTreeFromDb, so it
     * stays null until a load returns nodes. Every refresh path checks it for null before use.
     */
    private ChapterExpandableAdapter chapterAdapter;
    /**
     * Invited-list counterpart of chapterAdapter, created lazily inside refreshInvitedTreeFromDb's
     * callbacks and bound to the same treeItems list.
     */
    private ChapterExpandableInvitedAdapter invitedChapterAdapter;
    /**
     * Created in onCreate and bound to the main thread's looper. Every deferred step in this
     * class, including the delayed sync retries, is posted through it.
     */
    private MsgHandler handler;
    /**
     * Backing list shared by both adapters and both refresh methods. Each refresh clears and
     * refills it, so its contents always belong to the last list that was loaded.
     */
    private final List treeItems = Collections.synchronizedList(new ArrayList<>());
    private final List pendingItems = Collections.synchronizedList(new ArrayList<>());

    int statusNone = 0;
    int statusLoading = 0;
    int statusReady = 1;
    int statusError = 2;
    int statusIdle = statusNone;

    /**
     * Picks the visible list: false shows expandableListView and true shows
     * invitedExpandableListView. onClick flips it, and the handler and syncAndReloadDb read it to
     * decide which init method runs.
     */
    private boolean showInvited = false;

    /**
     * Reacts to the V2SubTree action by removing any queued sync-and-reload, including the
     * one-second delayed one, and queuing a new one to run at once. A delayed retry then does not
     * repeat right after.
     */
    private BroadcastReceiver v2SubTreeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("V2SubTree")) {
                handler.removeMessages(msgSyncAndReloadDb);
                handler.sendMessage(handler.obtainMessage(msgSyncAndReloadDb));
            }

        }
    };

    /**
     * Fills the empty-history text view. For V2 wallets that are not D2, every "USDT" in the text
     * is replaced with the xcoin_name string resource.
     */
    private void showEmptyHistoryText() {
        findViewById(R.id.history_list);
        TextView emptyText = findViewById(R.id.empty_history);
        String emptyTextString = getString(R.string.empty_point_transfer_history);
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            emptyTextString = emptyTextString.replace("USDT", getString(R.string.xcoin_name));
        }
        emptyText.setText(emptyTextString);
    }

    /**
     * Rebuilds treeItems from the stored nodes at nextLevel, pushes the list to chapterAdapter,
     * and then asks the store to load level nextLevel + 1. If that load reports nodes, the adapter
     * is created when missing and the group-click, child-click and group-expand listeners are
     * attached. Last, it optionally schedules a sync one second later and posts msgUi.
     */
    private void refreshTreeFromDb(boolean bRefreshAgain, int nextLevel) {
        List<V2TreeNodeItem> v2TreeNodeItems = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nextLevel);
        int size = v2TreeNodeItems.size();
        AppLogger.logDebugFormat(TAG, "getContentListByDBAndRefreshAgain: list count = %d",
                size);

        // The list is cleared before the size check, so an empty store result leaves the list
        // empty and the adapter shows no groups.
        treeItems.clear();
        if (size > 0) {
            // Filtering runs over a separate copy rather than the list the store returned.
            List<V2TreeNodeItem> newItems = Collections.synchronizedList(new ArrayList<>());
            newItems.addAll(v2TreeNodeItems);

            for (V2TreeNodeItem content : newItems) {
                if (content == null) {
                    AppLogger.logWarn(TAG, "getContentListByDBAndRefreshAgain: content is null");
                    continue;
                }

                // Only nodes with a positive parentId go into the main list. The invited path
                // keeps negative parentIds, so a node with parentId 0 appears in neither list.
                if(content.parentId > 0) {
                    treeItems.add(content);
                }
            }
        }
        // Orders oobed nodes before the others and breaks ties by ascending id. For example, ids 5
        // (not oobed), 3 (oobed) and 7 (oobed) sort to 3, 7, 5.
        Collections.sort(treeItems, new Comparator<V2TreeNodeItem>() {
            @Override
            public int compare(V2TreeNodeItem item1, V2TreeNodeItem item2) {
                if (item1.oobed && !item2.oobed) {
                    return -1;
                } else if (!item1.oobed && item2.oobed) {
                    return 1;
                } else {
                    return Long.compare(item1.id, item2.id);
                }
            }
        });
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise. The adapter is only touched there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chapterAdapter != null) {
                    chapterAdapter.updateList(treeItems);
                    chapterAdapter.notifyDataSetChanged();
                }
            }
        });
        // The next-level load only decides whether the adapter and listeners get set up. The
        // adapter itself still shows treeItems, not the nodes this load returns.
        SwitchboardManager.getInstance().loadV2TreeNodeDAOList(nextLevel + 1, new V2TreeNodeCallBack() {
            @Override
            public void onFail() {
                // On failure the adapter is still created, without listeners, when the store
                // already holds nodes for nextLevel.
                List<V2TreeNodeItem> v2TreeNodeItems2 = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nextLevel);
                AppLogger.logDebugFormat(TAG, "loadV2TreeNodeDAOList: v2TreeNodeItems.size = %d, level = %d", v2TreeNodeItems2.size(), nextLevel);
                if(v2TreeNodeItems2.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(chapterAdapter == null) {
                                chapterAdapter = new ChapterExpandableAdapter(treeItems, V2TreeActivity.this);
                                expandableListView.setAdapter(chapterAdapter);
                            }
                        }
                    });

                }
            }

            @Override
            public void onSucceeded(List nodes) {
                AppLogger.logDebug(TAG, "loadV2TreeNodeDAOList: onSucceeded()");
                if(nodes.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is created here when the earlier refresh found it null,
                            // and the following updateList call then syncs it with treeItems.
                            if(chapterAdapter == null) {
                                chapterAdapter = new ChapterExpandableAdapter(treeItems, V2TreeActivity.this);
                                expandableListView.setAdapter(chapterAdapter);
                            }

                            chapterAdapter.updateList(treeItems);
                            chapterAdapter.notifyDataSetChanged();

                            // Opens the QR reader for a node that is not oobed, passing the node
                            // as JSON in "extra_v2_tree_item". FLAG_ACTIVITY_NEW_TASK is needed
                            // because the activity is started from the application context rather
                            // than from this activity.
                            expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                                    V2TreeNodeItem v2TreeNodeItem = (V2TreeNodeItem) chapterAdapter.getGroup(groupPosition);
                                    if(!v2TreeNodeItem.oobed) {
                                        Context context = ApplicationContextHelper.getInstance().getContext();
                                        Intent toIntent = new Intent(context, AddCreditOrContactQRCodeReaderActivity.class);
                                        toIntent.putExtra("extra_v2_tree_item", new Gson().toJson(v2TreeNodeItem));
                                        toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        context.startActivity(toIntent);
                                    }

                                    // Returning true consumes the click, so down-line groups never
                                    // expand. Other groups fall through to the list's normal
                                    // expand handling.
                                    if(v2TreeNodeItem.isDownLine()) {
                                        return true;
                                    }

                                    return false;
                                }
                            });

                            // A child click syncs the clicked group's subtree from the cloud,
                            // using the stored tree id (0 when none is stored) and the group
                            // node's id. On success it loads level nextLevel + 2 and appends those
                            // nodes to treeItems. Returning false leaves the click unconsumed.
                            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                @Override
                                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                                    V2TreeNodeItem v2TreeNodeItem = (V2TreeNodeItem) chapterAdapter.getGroup(groupPosition);
                                    V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
                                    int walletTreeId = 0;
                                    if(v2Tree != null) {
                                        walletTreeId = v2Tree.id;
                                    }

                                    int walletTreeNodeId = 0;
                                    if(v2TreeNodeItem != null) {
                                        walletTreeNodeId = v2TreeNodeItem.id;
                                    }

                                    // The first argument is the group node's oobed flag, whereas
                                    // syncRubyCloudTree always passes false here.
                                    RubyCloudManager.getInstance().syncRubyCloudV2Tree(v2TreeNodeItem.oobed, walletTreeId, walletTreeNodeId, new OnV2TreeCallback() {
                                        @Override
                                        public void onFailed(RestfulError error) {
                                            AppLogger.logError(TAG, "syncRubyCloudV2Tree: onFailed()");
                                        }

                                        @Override
                                        public void onSucceeded(GetSubTreesResp getSubTreesResp) {
                                            AppLogger.logDebug(TAG, "syncRubyCloudV2Tree: onSucceeded()");
                                            SwitchboardManager.getInstance().loadV2TreeNodeDAOList(nextLevel + 2, new V2TreeNodeCallBack() {
                                                @Override
                                                public void onSucceeded(List nodes) {
                                                    AppLogger.logDebug(TAG, "loadV2TreeNodeDAOList: onSucceeded()");
                                                    if(nodes != null && nodes.size() > 0) {
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Appended nodes land after the sorted entries and
                                                                // are not re-sorted.
                                                                treeItems.addAll(nodes);
                                                                chapterAdapter.updateList(treeItems);
                                                            }
                                                        });

                                                    }
                                                }

                                                @Override
                                                public void onFail() {

                                                }
                                            });


                                        }
                                    });

                                    return false;
                                }
                            });

                            // Expanding a group fetches BFS subtotals for that node's tree and id.
                            // It caches every returned node's figure in shared preferences,
                            // records this node's subtotal under its id, and then recomputes the
                            // balance button total from every cached subtotal.
                            expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                                @Override
                                public void onGroupExpand(int groupPosition) {
                                    V2TreeNodeItem v2TreeNodeItem = (V2TreeNodeItem) chapterAdapter.getGroup(groupPosition);
                                    if(v2TreeNodeItem == null) {
                                        return;
                                    }
                                    RubyCloudApi.getInstance().getSubTotal(v2TreeNodeItem.treeId, v2TreeNodeItem.id, new DefaultCallback<GetSubTotalResp>() {

                                        @Override
                                        public void onSucceeded(GetSubTotalResp getSubTotalResp) {
                                            AppLogger.logDebug(TAG, "onGroupExpand: getSubTotal.onSucceeded");
                                            AppLogger.logDebugIfEnabled(TAG, "onGroupExpand: getSubTotal = " + new Gson().toJson(getSubTotalResp));

                                            if(getSubTotalResp != null && getSubTotalResp.bfs_subtotal != null && getSubTotalResp.bfs_subtotal.length > 0) {

                                                // The subtotal stays 0 unless an entry matches this
                                                // node's id with a level above 1, in which case it
                                                // is subtotal plus counts. For example, subtotal 40
                                                // and counts 2 give 42. If several entries match,
                                                // the last one wins.
                                                int subtotal = 0;
                                                for(V2BFSNode v2BFSNode : getSubTotalResp.bfs_subtotal) {
                                                    if (v2BFSNode.node_id == v2TreeNodeItem.id) {
                                                        if(v2BFSNode.level > 1) {
                                                            subtotal = v2BFSNode.subtotal + v2BFSNode.counts;
                                                        }
                                                    }

                                                    // Each BFS entry is written as its own single-key
                                                    // map under the "v2_my_team_subtotal_node" key,
                                                    // valued at subtotal plus counts.
                                                    Map<String, String> subtotalNodeMap = new HashMap<>();
                                                    subtotalNodeMap.put(String.valueOf(v2BFSNode.node_id), String.valueOf(v2BFSNode.subtotal + v2BFSNode.counts));
                                                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(subtotalNodeMap, "pref_v2_tree", "v2_my_team_subtotal_node");
                                                }

                                                // Invited entries store only their counts, under a
                                                // separate preference key.
                                                for(V2BFSNode v2BFSNode : getSubTotalResp.my_invited_subtotal) {
                                                    Map<String, String> subtotalNodeMap = new HashMap<>();
                                                    subtotalNodeMap.put(String.valueOf(v2BFSNode.node_id), String.valueOf(v2BFSNode.counts));
                                                    SharedPrefManager.getInstance().saveStringMapToSharedPreferences(subtotalNodeMap, "pref_v2_tree", "v2_my_team_my_invited_subtotal_node");
                                                }

                                                // This node's subtotal is stored under its id, and
                                                // the map is read back so the total covers every
                                                // node cached under that key, not only this one.
                                                Map<String, String> subtotalMap = new HashMap<>();
                                                subtotalMap.put(String.valueOf(v2TreeNodeItem.id), String.valueOf(subtotal));
                                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(subtotalMap, "pref_v2_tree", "v2_my_team_subtotal");
                                                Map<String, String> subtotalStringMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_subtotal");
                                                if (subtotalStringMap != null) {
                                                    int totalAmount = 0;
                                                    // The loop sums the values as integers. For example,
                                                    // {"12":"42","15":"8"} gives 50, shown with
                                                    // thousands separators, such as "1,250" for 1250.
                                                    for (Map.Entry<String, String> entry : subtotalStringMap.entrySet()) {
                                                        String nodeId = entry.getKey().toString();
                                                        String subTotal = entry.getValue();
                                                        // Empty values are skipped; a non-numeric value
                                                        // makes Integer.valueOf throw NumberFormatException.
                                                        if (!TextUtils.isEmpty(subTotal)) {
                                                            totalAmount += Integer.valueOf(subTotal);
                                                        }
                                                    }
                                                    String balanceText = getString(R.string.v2_team_balance_total_amount, WalletUtils.addThousandsSeparators(String.valueOf(totalAmount)));

                                                    // Special-domain accounts get the word "Total"
                                                    // swapped for a Chinese label.
                                                    if (WalletUtils.isSpecialDomainAccount()) {
                                                        balanceText = balanceText.replace("Total", "總數");
                                                    }
                                                    balanceButton.setText(balanceText);
                                                }

                                            }
                                        }

                                        @Override
                                        public void onFailed(RestfulError error) {
                                            AppLogger.logDebug(TAG, "onGroupExpand: getSubTotal.onFailed");
                                            if (error != null) {
                                                AppLogger.logError(TAG, "onGroupExpand: getSubTotal.onFailed: errorMessage = " + error.getMessage());
                                            }
                                        }
                                    });

                                }
                            });
                        }
                    });
                }
            }
        });
        // Only calls passing true schedule the delayed sync-and-reload. Removing the previous
        // message first keeps at most one pending.
        if(bRefreshAgain) {
            handler.removeMessages(msgSyncAndReloadDb);
            handler.sendMessageDelayed(handler.obtainMessage(msgSyncAndReloadDb), 1000L);
        }

        // The UI message is re-posted after any older copy is removed, so repeated refreshes queue
        // a single msgUi.
        handler.removeMessages(msgUi);
        handler.sendMessage(handler.obtainMessage(msgUi));
    }

    /**
     * Invited-list counterpart of refreshTreeFromDb. It reads the invited store, keeps nodes with
     * a negative parentId, and reloads the invited store at the same nextLevel rather than the
     * level below. Only the group-click listener is attached, so children here trigger no sync and
     * groups no subtotal fetch.
     */
    private void refreshInvitedTreeFromDb(boolean bRefreshAgain, int nextLevel) {
        List<V2TreeNodeItem> invitedV2TreeNodeItems = SwitchboardManager.getInstance().getInvitedV2TreeNodeDAOList();
        int size = invitedV2TreeNodeItems.size();
        AppLogger.logDebugFormat(TAG, "getInvitedContentListByDBAndRefreshAgain: list count = %d",
                size);

        // treeItems is shared with the main list, so loading the invited list replaces the main
        // list's nodes.
        treeItems.clear();
        if (size > 0) {
            List<V2TreeNodeItem> newItems = Collections.synchronizedList(new ArrayList<>());
            newItems.addAll(invitedV2TreeNodeItems);

            for (V2TreeNodeItem content : newItems) {
                if (content == null) {
                    AppLogger.logWarn(TAG, "getInvitedContentListByDBAndRefreshAgain: content is null");
                    continue;
                }

                if(content.parentId < 0) {
                    treeItems.add(content);
                }
            }
        }

        Collections.sort(treeItems, new Comparator<V2TreeNodeItem>() {
            @Override
            public int compare(V2TreeNodeItem item1, V2TreeNodeItem item2) {
                if (item1.oobed && !item2.oobed) {
                    return -1; // position 1 comes before position 2
                } else if (!item1.oobed && item2.oobed) {
                    return 1; // position 2 comes before position 1
                } else {
                    return Long.compare(item1.id, item2.id);
                }
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(chapterAdapter != null) {
                    chapterAdapter.updateList(treeItems);
                    chapterAdapter.notifyDataSetChanged();
                }
            }
        });

        // The invited load uses the same depth the caller passed in, which
        // initInvitedContentListByDb takes from the maximum tree depth.
        SwitchboardManager.getInstance().loadInvitedV2TreeNodeDAOList(nextLevel, new V2TreeNodeCallBack() {
            @Override
            public void onFail() {
                // On failure the invited adapter is created, without listeners, when the store
                // holds main-list nodes at nextLevel.
                List<V2TreeNodeItem> v2TreeNodeItems2 = SwitchboardManager.getInstance().getV2TreeNodeDAOList(nextLevel);
                AppLogger.logDebugFormat(TAG, "loadInvitedV2TreeNodeDAOList: v2TreeNodeItems.size = %d, level = %d", v2TreeNodeItems2.size(), nextLevel);
                if(v2TreeNodeItems2.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(invitedChapterAdapter == null) {
                                invitedChapterAdapter = new ChapterExpandableInvitedAdapter(treeItems, V2TreeActivity.this);
                                invitedExpandableListView.setAdapter(invitedChapterAdapter);
                            }
                        }
                    });

                }
            }

            @Override
            public void onSucceeded(List nodes) {
                AppLogger.logDebug(TAG, "loadInvitedV2TreeNodeDAOList: onSucceeded()");
                if(nodes.size() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(invitedChapterAdapter == null) {
                                invitedChapterAdapter = new ChapterExpandableInvitedAdapter(treeItems, V2TreeActivity.this);
                                invitedExpandableListView.setAdapter(invitedChapterAdapter);
                            }
                            // This adapter takes its data through setNodes instead of updateList.
                            invitedChapterAdapter.setNodes(treeItems);
                            invitedChapterAdapter.notifyDataSetChanged();

                            // Same rule as the main list: non-oobed nodes open the QR reader, and
                            // down-line groups swallow the click so they do not expand.
                            invitedExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                                @Override
                                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                                    V2TreeNodeItem v2TreeNodeItem = (V2TreeNodeItem) invitedChapterAdapter.getGroup(groupPosition);
                                    if(!v2TreeNodeItem.oobed) {
                                        Context context = ApplicationContextHelper.getInstance().getContext();
                                        Intent toIntent = new Intent(context, AddCreditOrContactQRCodeReaderActivity.class);
                                        toIntent.putExtra("extra_v2_tree_item", new Gson().toJson(v2TreeNodeItem));
                                        toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        context.startActivity(toIntent);
                                    }

                                    if(v2TreeNodeItem.isDownLine()) {
                                        return true;
                                    }

                                    return false;
                                }
                            });
                        }
                    });
                }
            }
        });

        // Schedules the same one-second sync-and-reload as the main path when the caller asked for
        // it.
        if(bRefreshAgain) {
            handler.removeMessages(msgSyncAndReloadDb);
            handler.sendMessageDelayed(handler.obtainMessage(msgSyncAndReloadDb), 1000L);
        }

        handler.removeMessages(msgUi);
        handler.sendMessage(handler.obtainMessage(msgUi));
    }



    /**
     * Replaces any queued reload with a fresh one, so a quick double toggle loads the store only
     * once. onCreate and the invite toggle call this.
     */
    private void requestDbReload() {
        handler.removeMessages(msgInitContentListByDB);
        handler.sendMessage(handler.obtainMessage(msgInitContentListByDB));
    }

    private boolean isActivityFinishing() {
        return (V2TreeActivity.this.isFinishing());
    }

    private void onEmptyTick() {

    }

    /**
     * Single-method callback that signals the end of a sync attempt, whether it finished or
     * stopped early.
     */
    private interface onSyncDone {
        void onSyncDone();
    }

    /**
     * Without a network it shows a message and signals completion at once. Otherwise it first
     * requests the org tree info. Only when that succeeds does it run the tree sync on a
     * single-thread executor. If that request fails, the executor is shut down and the callback is
     * not invoked, so no reload follows.
     */
    private void runSyncExecutor(final boolean needClean, final onSyncDone callback) {
        AppLogger.logDebug(TAG, "runExecutor()");


        boolean hasNetwork = WalletUtils.isNetworkAvailable(this);
        if (!hasNetwork) {
            AppLogger.logWarn(TAG, "runExecutor: network is not available");
            showMessage(getResources().getString(R.string.oobe_email_sign_up_check_network), false);
            if (callback != null) {
                callback.onSyncDone();
            }
            return;
        }
        // A new one-thread pool per call. Calling shutdown right after execute still lets the
        // submitted runnable finish, and then releases the thread.
        final ExecutorService service = Executors.newFixedThreadPool(1);
        // The runnable only starts the sync. syncRubyCloudTree delivers completion on the UI
        // thread, and that is where the caller's callback runs.
        final Runnable cloudSyncRunner = new Runnable() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "runExecutor: run syncRubyCloudV2Tree");
                syncRubyCloudTree(needClean, false, true, new onSyncDone() {
                    @Override
                    public void onSyncDone() {
                        if (callback != null) {
                            callback.onSyncDone();
                        }
                    }
                });


            }
        };



        RubyCloudApi.getInstance().getV2OrgTreeInfo("", new DefaultCallback<GetV2OrgTreeInfoResp>() {
            @Override
            public void onSucceeded(GetV2OrgTreeInfoResp getV2OrgTreeInfoResp) {
                AppLogger.logDebug(TAG, "getV2OrgTreeInfo: onSucceeded()");
                AppLogger.logDebugIfEnabled(TAG, "getV2OrgTreeInfo = " + new Gson().toJson(getV2OrgTreeInfoResp));
                service.execute(cloudSyncRunner);
                service.shutdown();
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "getV2OrgTreeInfo: onFailed()");
                service.shutdown();
            }
        });
    }

    /**
     * Returns early, after signalling completion, when the activity is finishing. Otherwise it
     * syncs the user's own tree node from the stored tree and node JSON, with both ids falling
     * back to 0 when nothing is stored. Success and failure both signal completion on the UI
     * thread, and bFullSync and bShowToast are only logged.
     */
    private void syncRubyCloudTree(final boolean needClean, boolean bFullSync, final boolean bShowToast, final onSyncDone callback) {
        AppLogger.logInfoFormat(TAG, "syncRubyCloudV2Tree: bFullSync = %b, bShowToast = %b",
                bFullSync, bShowToast);

        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "syncRubyCloudV2Tree: activity is null or finishing");
            if (callback != null) {
                callback.onSyncDone();
            }
            return;
        }

        V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
        V2TreeNodeItem v2TreeNodeItem = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);

        int walletTreeId = 0;
        if(v2Tree != null) {
            walletTreeId = v2Tree.id;
        }

        int walletTreeNodeId = 0;
        if(v2TreeNodeItem != null) {
            walletTreeNodeId = v2TreeNodeItem.id;
        }

        // Passes false as the first argument; the child-click path instead passes the clicked
        // node's oobed flag.
        RubyCloudManager.getInstance().syncRubyCloudV2Tree(false, walletTreeId, walletTreeNodeId, new OnV2TreeCallback() {
            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "syncRubyCloudV2Tree: onFailed()");
                // Completion is delivered on the UI thread, so the reload chained after it starts
                // from the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSyncDone();
                            if (!needClean) {
                            }
                        }
                    }
                });
            }

            @Override
            public void onSucceeded(GetSubTreesResp getSubTreesResp) {
                AppLogger.logDebug(TAG, "syncRubyCloudV2Tree: onSucceeded()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSyncDone();
                            if (!needClean) {
                            }
                        }
                    }
                });
            }
        });
    }

    private synchronized void refreshListUi() {
        AppLogger.logDebug(TAG, "updateListUI()");

    }


    /**
     * Loads the main list's level from the store and, when it yields nodes, rebuilds the list
     * through refreshTreeFromDb. With bRefreshAgain true, a failed or empty load also schedules a
     * sync-and-reload one second later. A finishing activity is only logged, and loading
     * continues.
     */
    public synchronized void initContentListByDb(boolean bRefreshAgain) {
        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "initContentListByDB: activity is null or finishing");
        }

        // In fake mode no store access happens: the list is cleared and a UI refresh posted.
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            treeItems.clear();
            handler.removeMessages(msgUi);
            handler.sendMessage(handler.obtainMessage(msgUi));
            return;
        }

        V2TreeNodeItem v2TreeNodeItem = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);

        // The level loaded is one below the user's own node. For example, own level 2 loads level
        // 3; with no stored node the default 2 becomes 3.
        int nextLevel = 2;
        if(v2TreeNodeItem != null) {
            nextLevel = v2TreeNodeItem.level;
        }
        nextLevel = nextLevel + 1;

        // An anonymous class can only capture effectively final locals, and nextLevel is
        // reassigned above, so a final copy is taken.
        int finalNextLevel = nextLevel;
        SwitchboardManager.getInstance().loadV2TreeNodeDAOList(nextLevel, new V2TreeNodeCallBack() {
            @Override
            public void onFail() {
                if (bRefreshAgain) {
                    handler.removeMessages(msgSyncAndReloadDb);
                    handler.sendMessageDelayed(handler.obtainMessage(msgSyncAndReloadDb), 1000L);
                }
            }

            @Override
            public void onSucceeded(List list) {
                AppLogger.logDebug(TAG, "loadV2TreeNodeDAOList: onSucceeded()");
                if (list != null && list.size() > 0) {
                    refreshTreeFromDb(bRefreshAgain, finalNextLevel);
                } else {
                    if (bRefreshAgain) {
                        handler.removeMessages(msgSyncAndReloadDb);
                        handler.sendMessageDelayed(handler.obtainMessage(msgSyncAndReloadDb), 1000L);
                    }
                }
            }
        });
    }

    /**
     * Invited-list counterpart of initContentListByDb. It loads the invited store at the maximum
     * tree depth from WalletUtils instead of a level derived from the user's own node.
     */
    public synchronized void initInvitedContentListByDb(boolean bRefreshAgain) {
        if (isActivityFinishing()) {
            AppLogger.logWarn(TAG, "initInvitedContentListByDB: activity is null or finishing");
        }

        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            treeItems.clear();
            handler.removeMessages(msgUi);
            handler.sendMessage(handler.obtainMessage(msgUi));
            return;
        }

        int nextLevel = WalletUtils.getV2TreeMaxDepth();

        SwitchboardManager.getInstance().loadInvitedV2TreeNodeDAOList(nextLevel, new V2TreeNodeCallBack() {
            @Override
            public void onFail() {
                if (bRefreshAgain) {
                    handler.removeMessages(msgSyncAndReloadDb);
                    handler.sendMessageDelayed(handler.obtainMessage(msgSyncAndReloadDb), 1000L);
                }
            }

            @Override
            public void onSucceeded(List list) {
                AppLogger.logDebug(TAG, "loadInvitedV2TreeNodeDAOList: onSucceeded()");
                if (list != null && list.size() > 0) {
                    refreshInvitedTreeFromDb(bRefreshAgain, nextLevel);
                } else {
                    if (bRefreshAgain) {
                        handler.removeMessages(msgSyncAndReloadDb);
                        handler.sendMessageDelayed(handler.obtainMessage(msgSyncAndReloadDb), 1000L);
                    }
                }
            }
        });
    }

    /**
     * Runs one cloud sync and then reloads whichever list is visible with bRefreshAgain false.
     * That final reload schedules no further sync, so each trigger causes at most one sync round.
     */
    public void syncAndReloadDb() {
        AppLogger.logDebug(TAG, "syncAndReloadDB()");

        runSyncExecutor(false, new onSyncDone() {
            @Override
            public void onSyncDone() {
                AppLogger.logDebug(TAG, "syncExecutor: onSyncDone");
                if(!showInvited)
                    initContentListByDb(false);

                if(showInvited)
                    initInvitedContentListByDb(false);
            }
        });
    }

    /**
     * Back and title both close the screen with RESULT_OK. The invite button flips showInvited,
     * swaps which list view is visible, and reloads the newly visible list from the store.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back
                || id == R.id.title) {
            setResult(RESULT_OK);
            finish();
        } else if(id == R.id.v2_team_invite) {

            if(showInvited) {
                showInvited = false;
                expandableListView.setVisibility(View.VISIBLE);
                invitedExpandableListView.setVisibility(View.GONE);
            } else {
                showInvited = true;
                expandableListView.setVisibility(View.GONE);
                invitedExpandableListView.setVisibility(View.VISIBLE);
            }

            requestDbReload();
        }
    }

    /**
     * During calling states 1, 2 or 3 (logged as a talking state) it finishes and hands off
     * through NotificationHelper. Otherwise it clears the info-center red dot, registers the
     * V2SubTree receiver, and builds the balance and credit views from the stored own node. It
     * then fetches subtotals, wires the click targets and the handler, and requests the first
     * reload.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        if(SwitchboardManager.getInstance().getCallingState() == 3
                || SwitchboardManager.getInstance().getCallingState() == 2
                || SwitchboardManager.getInstance().getCallingState() == 1) {
            AppLogger.logError(TAG, "in talking state, finished V2TreeActivity");
            finish();

            NotificationHelper.launchActivityByCallStatus();
            return;
        }

        SharedPrefManager.getInstance().setInfoCenterReddot(false);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("V2SubTree");
        // From API 33 the registration takes an exported flag. RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps away from this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(v2SubTreeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(v2SubTreeReceiver, intentFilter);
        }
        setContentView(R.layout.activity_v2_tree);

        // All balance and credit setup depends on a stored own node. When none is stored,
        // balanceButton and creditsView stay unset, and onResume also returns early for the same
        // missing node.
        V2TreeNodeItem v2TreeNodeItem = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
        if(v2TreeNodeItem != null) {
            // The invite toggle is shown only for nodes that are not at the maximum depth.
            if(!v2TreeNodeItem.isMaxDepthChild()) {
                findViewById(R.id.v2_team_invite).setVisibility(View.VISIBLE);
            }


            balanceButton = findViewById(R.id.d2_wallet_balance);
            // Starts at a total of 0 until cached or fetched subtotals replace it.
            String balanceText = getString(R.string.v2_team_balance_total_amount, String.valueOf(0));
            if (WalletUtils.isSpecialDomainAccount()) {
                balanceText = balanceText.replace("Total", "總數");
            }
            balanceButton.setText(balanceText);

            creditsView = findViewById(R.id.v2_credits);
            // The initial credit figure is the stored node's quota, which onResume's getQuota call
            // and, for level-1 nodes, the subtotal response can replace.
            String creditFormat = getString(R.string.v2_team_balance_credit_amount, WalletUtils.addThousandsSeparators(String.valueOf(v2TreeNodeItem.quota)));

            if (WalletUtils.isSpecialDomainAccount()) {
                creditFormat = creditFormat.replace("credit", "信用");
            }

            creditsView.setText(creditFormat);


            // Levels 1 to 4 each pick a background. The max-depth check runs last, so it overrides
            // the level color.
            if(v2TreeNodeItem.level == 1) {
                balanceButton.setBackground(getDrawable(R.drawable.square_black));
            }

            if(v2TreeNodeItem.level == 2) {
                balanceButton.setBackground(getDrawable(R.drawable.sqare_purple));
            }

            if(v2TreeNodeItem.level == 3) {
                balanceButton.setBackground(getDrawable(R.drawable.square_blue));
            }

            if(v2TreeNodeItem.level == 4) {
                balanceButton.setBackground(getDrawable(R.drawable.square_green));
            }

            if(v2TreeNodeItem.isMaxDepthChild()) {
                balanceButton.setBackground(getDrawable(R.drawable.button_disabled_square));
            }

            // For nodes not at maximum depth, opens the team summary with the node as JSON and a
            // contact action of 1. At maximum depth the button does nothing.
            balanceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!v2TreeNodeItem.isMaxDepthChild()) {

                        Context context = ApplicationContextHelper.getInstance().getContext();
                        Intent toIntent = new Intent(context, V2MyTeamSummary.class);
                        toIntent.putExtra("extra_v2_tree_item", new Gson().toJson(v2TreeNodeItem));
                        toIntent.putExtra("extra_contact_action", 1);
                        toIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(toIntent);

                    }

                }
            });

            // Same subtotal handling as the group-expand listener, applied to the user's own node.
            // A level-1 node also takes its credit figure from its matching BFS entry's quota.
            RubyCloudApi.getInstance().getSubTotal(v2TreeNodeItem.treeId, v2TreeNodeItem.id, new DefaultCallback<GetSubTotalResp>() {

                @Override
                public void onSucceeded(GetSubTotalResp getSubTotalResp) {
                    AppLogger.logDebug(TAG, "onCreate: getSubTotal.onSucceeded");
                    AppLogger.logDebugIfEnabled(TAG, "onCreate: getSubTotal = " + new Gson().toJson(getSubTotalResp));
                    if(getSubTotalResp != null && getSubTotalResp.bfs_subtotal != null && getSubTotalResp.bfs_subtotal.length > 0) {

                        int subtotal = 0;
                        for(V2BFSNode v2BFSNode : getSubTotalResp.bfs_subtotal) {
                            if(v2BFSNode.node_id == v2TreeNodeItem.id) {
                                if(v2BFSNode.level > 1) {
                                    subtotal = v2BFSNode.subtotal + v2BFSNode.counts;
                                }
                            }

                            // Only a level-1 own node has its credit text replaced from the BFS
                            // entry; other levels keep the quota set earlier.
                            if(v2BFSNode.node_id == v2TreeNodeItem.id && v2TreeNodeItem.level == 1) {
                                String creditFormat = getString(R.string.v2_team_balance_credit_amount, WalletUtils.addThousandsSeparators(String.valueOf(v2BFSNode.quota)));

                                if (WalletUtils.isSpecialDomainAccount()) {
                                    creditFormat = creditFormat.replace("credit", "信用");
                                }

                                creditsView.setText(creditFormat);
                            }

                            Map<String, String> subtotalNodeMap = new HashMap<>();
                            subtotalNodeMap.put(String.valueOf(v2BFSNode.node_id), String.valueOf(v2BFSNode.subtotal + v2BFSNode.counts));
                            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(subtotalNodeMap, "pref_v2_tree", "v2_my_team_subtotal_node");
                        }

                        for(V2BFSNode v2BFSNode : getSubTotalResp.my_invited_subtotal) {
                            Map<String, String> subtotalNodeMap = new HashMap<>();
                            subtotalNodeMap.put(String.valueOf(v2BFSNode.node_id), String.valueOf(v2BFSNode.counts));
                            SharedPrefManager.getInstance().saveStringMapToSharedPreferences(subtotalNodeMap, "pref_v2_tree", "v2_my_team_my_invited_subtotal_node");
                        }

                        Map<String, String> subtotalMap = new HashMap<>();
                        subtotalMap.put(String.valueOf(v2TreeNodeItem.id), String.valueOf(subtotal));
                        SharedPrefManager.getInstance().saveStringMapToSharedPreferences(subtotalMap, "pref_v2_tree", "v2_my_team_subtotal");
                        Map<String, String> subtotalStringMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_subtotal");
                        if (subtotalStringMap != null) {
                            int totalAmount = 0;
                            for (Map.Entry<String, String> entry : subtotalStringMap.entrySet()) {
                                String nodeId = entry.getKey().toString();
                                String subTotal = entry.getValue();
                                if (!TextUtils.isEmpty(subTotal)) {
                                    totalAmount += Integer.valueOf(subTotal);
                                }
                            }
                            String balanceText = getString(R.string.v2_team_balance_total_amount, WalletUtils.addThousandsSeparators(String.valueOf(totalAmount)));

                            if (WalletUtils.isSpecialDomainAccount()) {
                                balanceText = balanceText.replace("Total", "總數");
                            }
                            balanceButton.setText(balanceText);
                        }

                    }
                }

                @Override
                public void onFailed(RestfulError error) {
                    AppLogger.logDebug(TAG, "onCreate: getSubTotal.onFailed");
                    if (error != null) {
                        AppLogger.logError(TAG, "onCreate: getSubTotal.onFailed: errorMessage = " + error.getMessage());
                    }
                }
            });
        }


        String title = WalletUtils.getLocalizedString(R.string.page_title_v2_team);
        ((TextView) findViewById(R.id.title)).setText(title);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.title).setOnClickListener(this);
        findViewById(R.id.v2_team_invite).setOnClickListener(this);
        TextView contactName = findViewById(R.id.v2_tree_contact_name);
        if (WalletUtils.isSpecialDomainAccount()) {
            contactName.setText("聯絡人");
        }

        // The handler must exist before requestDbReload below posts the first message.
        handler = new MsgHandler(this);

        dialogHelper = new LostFoundDialogPresenter();
        dialogHelper.setFragmentManager(getSupportFragmentManager());
        fragmentManager = getSupportFragmentManager();

        treeAdapter = new InfoCenterTransactionRecyclerViewAdapter(this);
        expandableListView = findViewById(R.id.expandableListView);
        // Both list views are looked up here. Their adapters are attached later, once a store load
        // reports nodes.
        invitedExpandableListView = findViewById(R.id.invited_expandableListView);

        requestDbReload();
    }

    @Override
    protected void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        LocalBroadcastHelper.getInstance(this).unregisterReceiver(v2SubTreeReceiver);
        super.onDestroy();
    }

    /**
     * Mirrors the onCreate check: unless the calling state is 1, 2 or 3 the new intent is ignored.
     * Otherwise the screen finishes and hands off through NotificationHelper.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        AppLogger.logDebug(TAG, "onNewIntent()");

        if(SwitchboardManager.getInstance().getCallingState() != 3
                && SwitchboardManager.getInstance().getCallingState() != 2
                && SwitchboardManager.getInstance().getCallingState() != 1) {
            return;
        }

        AppLogger.logError(TAG, "in talking state, finished V2TreeActivity");
        finish();

        NotificationHelper.launchActivityByCallStatus();
    }

    /**
     * In fake mode it clears the list and refreshes. Otherwise it fetches the quota for the user's
     * own node and shows the credit of the matching entry. It then recomputes the balance right
     * away from the cached subtotal map, so a total saved on an earlier visit appears before the
     * network replies.
     */
    @Override
    public void onResume() {
        AppLogger.logDebug(TAG, "onResume()");
        super.onResume();

        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            treeItems.clear();
            handler.removeMessages(msgUi);
            handler.sendMessage(handler.obtainMessage(msgUi));
            return;
        }

        V2TreeNodeItem myNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
        if(myNode == null) {
            return;
        }
        RubyCloudApi.getInstance().getQuota(myNode.treeId, myNode.id, new DefaultCallback<GetQuotaResp>() {
            @Override
            public void onSucceeded(GetQuotaResp getQuotaResp) {
                AppLogger.logDebug(TAG, "getQuota.onSucceeded");
                AppLogger.logDebugIfEnabled(TAG, "getQuota = " + new Gson().toJson(getQuotaResp));
                if(getQuotaResp != null && getQuotaResp.quotas != null && getQuotaResp.quotas.length > 0) {
                    for(Quota quota : getQuotaResp.quotas) {
                        // Only the quota entry whose nodeId equals the user's own node id updates
                        // the credit text.
                        if(quota.nodeId == myNode.id) {
                            String creditFormat = getString(R.string.v2_team_balance_credit_amount, WalletUtils.addThousandsSeparators(String.valueOf(quota.quota)));
                            if (WalletUtils.isSpecialDomainAccount()) {
                                creditFormat = creditFormat.replace("credit", "信用");
                            }
                            creditsView.setText(creditFormat);
                        }
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {

                AppLogger.logDebug(TAG, "getQuota.onFailed");
                if (error != null) {
                    AppLogger.logError(TAG, "getQuota.onFailed: errorMessage = " + error.getMessage());
                }
            }
        });


        // Same summing rule as after a subtotal fetch: empty entries are skipped and the rest are
        // added as integers.
        Map<String, String> subtotalStringMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_v2_tree", "v2_my_team_subtotal");
        if (subtotalStringMap != null) {
            int totalAmount = 0;
            for (Map.Entry<String, String> entry : subtotalStringMap.entrySet()) {
                String nodeId = entry.getKey().toString();
                String subTotal = entry.getValue();
                if (!TextUtils.isEmpty(subTotal)) {
                    totalAmount += Integer.valueOf(subTotal);
                }
            }
            String balanceText = getString(R.string.v2_team_balance_total_amount, WalletUtils.addThousandsSeparators(String.valueOf(totalAmount)));

            if (WalletUtils.isSpecialDomainAccount()) {
                balanceText = balanceText.replace("Total", "總數");
            }
            balanceButton.setText(balanceText);
        }
    }

    @Override
    public void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
        // treeAdapter is created in onCreate, which runs before onStart in normal lifecycle order.
        if(treeAdapter != null) {
            treeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onNotifyUpdateInfoCenterList() {

    }

    @Override
    public void onNotifyUpdateR2BoxTransactionList() {

    }

    /**
     * Static, holding only a weak reference, so queued or delayed messages do not keep a destroyed
     * activity reachable. Messages are dropped once the activity is collected or finishing.
     */
    private static class MsgHandler extends Handler {
        private WeakReference activityRef;

        MsgHandler(V2TreeActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            V2TreeActivity activity = (V2TreeActivity) activityRef.get();
            if (activity == null || msg == null) {
                AppLogger.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            if (activity.isFinishing()) {
                AppLogger.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                return;
            }

            AppLogger.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                // Reloads the visible list with bRefreshAgain true, which schedules a
                // sync-and-reload one second after a successful load.
                case msgInitContentListByDB: {
                    if(!activity.showInvited)
                        activity.initContentListByDb(true);

                    if(activity.showInvited)
                        activity.initInvitedContentListByDb(true);
                    break;
                }
                case msgSyncAndReloadDb: {
                    activity.syncAndReloadDb();
                    break;
                }
                case msgUi: {
                    activity.refreshListUi();
                }
                // msgUi falls through to the empty tick
                case msgEmptyTick: {
                    activity.onEmptyTick();
                    break;
                }
                case msgShowEmptyHistory:
                    activity.showEmptyHistoryText();
                    break;
                default:
                    break;
            }
        }
    }


}
