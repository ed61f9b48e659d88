package bramevio.trueme.cloud.ruby;

import android.util.Log;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.GetStringTableResponse;
import bramevio.trueme.cloud.ruby.model.GetVipAccounts;
import bramevio.trueme.cloud.ruby.model.GetVipInvitationList;
import bramevio.trueme.cloud.ruby.model.InvitationRecoveryPinResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.WebEntry;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.D2CommodityQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreNotificationAccountsResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreTxCommentResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesFileItem;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetSecretTuplesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.LinkToParentX3FileResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2URLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.QueryConditions;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTotalResp;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTransactionsResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;

import util.AppLogger;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import rx.Observable;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Thin callback adapters over the observable requests of ApiBase. Every method runs its request on
 * a fresh thread from Schedulers.newThread() and delivers the result on the Android main thread,
 * so callbacks may touch views directly. The Subscription returned by subscribe() is dropped, so a
 * caller cannot cancel a request, and the callback still fires after the caller has gone away.
 */
class AccountApi extends ApiBase {

    private static final String TAG = AppLogger.getTagPrefix() + "AccountApi";

    /**
     * Callback must not be null. The success path calls it without a check, so a null callback
     * throws on the main thread once the response arrives. Errors go to getOnErrorHandler under
     * the given label.
     */
    void getSecretTuples(List<GetSecretTuplesFileItem> sha256, final Callback.DefaultCallback<GetSecretTuplesResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        Observable<GetSecretTuplesResp> observable = getSecretTuples(sha256);
        observable.subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSecretTuplesResp>() {
                    @Override
                    public void call(GetSecretTuplesResp resp) {
                        Log.i(TAG, "[RestApi] getSecretTuples: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSecretTuples", callback));
    }

    /**
     * Requests the account for the id getUID() returns at the moment of the call. A null callback
     * is allowed here: success is then ignored.
     */
    void getSelfAccount(final Callback.DefaultCallback<Account> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSelfAccount(getUID())
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<Account>() {
                    @Override
                    public void call(Account value) {
                        // Only this group of methods (self account, store notification accounts,
                        // web lists, invite, post log) tolerates a null callback on success. The
                        // rest call it unconditionally.
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Get self information success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Get self information", callback));
    }

    void getStoreNotificationAccounts(int store_id, String store_name,
                                      final Callback.DefaultCallback<GetStoreNotificationAccountsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getStoreNotificationAccounts(store_id, store_name)
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<GetStoreNotificationAccountsResp>() {
                    @Override
                    public void call(GetStoreNotificationAccountsResp resp) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] getStoreNotificationAccounts");
                            callback.onSucceeded(resp);
                        }

                    }
                }, getOnErrorHandler("[RestApi] getStoreNotificationAccounts", callback));
    }

    /**
     * Callback must not be null. tx_id and my_node_id are passed through unchanged.
     */
    void getStoreTxComment(String tx_id, String my_node_id, final Callback.DefaultCallback<GetStoreTxCommentResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getStoreTxComment(tx_id, my_node_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetStoreTxCommentResp>() {
                    @Override
                    public void call(GetStoreTxCommentResp resp) {
                        Log.i(TAG, "[RestApi] getStoreTxComment: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getStoreTxComment", callback));
    }

    /**
     * Unlike most wrappers here, a reply that parses but carries no table is reported as a
     * failure, not a success.
     */
    void getStringTable(String deploy_stage, final Callback.DefaultCallback<GetStringTableResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getStringTable(deploy_stage)
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<GetStringTableResponse>() {
                    @Override
                    public void call(GetStringTableResponse response) {
                        Log.i(TAG, "[RestApi] getStringTable: success.");
                        // A null response or a null table yields onFailed with RestfulError("data
                        // invalid", 12). Code 12 is the same value every local validation failure
                        // in this class uses. An empty but non-null table still counts as success.
                        if (response != null && response.table != null) {
                            callback.onSucceeded(response);
                        } else {
                            AppLogger.logError(TAG, "getStringTable: table invalid");
                            callback.onFailed(new RestfulError("data invalid", 12));
                        }
                    }
                }, getOnErrorHandler("[RestApi] getStringTable", callback));
    }

    /**
     * Callback must not be null. getSubTotal and getSubTrees take the same tree_id and my_node_id
     * pair.
     */
    void getSubTotal(int tree_id, int my_node_id, final Callback.DefaultCallback<GetSubTotalResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubTotal(tree_id, my_node_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubTotalResp>() {
                    @Override
                    public void call(GetSubTotalResp resp) {
                        Log.i(TAG, "[RestApi] getSubTotal: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubTotal", callback));
    }

    void getSubTrees(int tree_id, int my_node_id, final Callback.DefaultCallback<GetSubTreesResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubTrees(tree_id, my_node_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubTreesResp>() {
                    @Override
                    public void call(GetSubTreesResp resp) {
                        Log.i(TAG, "[RestApi] getSubTrees: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubTrees", callback));
    }

    /**
     * offset is passed through as given; this method does no range checking.
     */
    void getSubscribedFans(int offset, final Callback.DefaultCallback<GetSubscribedFansResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubscribedFans(offset)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedFansResp>() {
                    @Override
                    public void call(GetSubscribedFansResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedFans: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedFans", callback));
    }

    void getSubscribedPost(int offset, int start_at, String tx_fp,
                           final Callback.DefaultCallback<GetSubscribedPostResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubscribedPost(offset, start_at, tx_fp)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedPostResp>() {
                    @Override
                    public void call(GetSubscribedPostResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedPost: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedPost", callback));
    }

    /**
     * conditions is passed through unchanged; null or empty arrays are not checked here.
     */
    void getSubscribedPosts(QueryConditions[] conditions, final Callback.DefaultCallback<GetSubscribedPostsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubscribedPosts(conditions)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedPostsResp>() {
                    @Override
                    public void call(GetSubscribedPostsResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedPosts: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedPosts", callback));
    }

    void getSubscribedRR2(String uid, final Callback.DefaultCallback<GetSubscribedRR2Resp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubscribedRR2(uid)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedRR2Resp>() {
                    @Override
                    public void call(GetSubscribedRR2Resp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedRR2: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedRR2", callback));
    }

    void getSubscribedRR2List(int offset, final Callback.DefaultCallback<GetSubscribedRR2ListResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubscribedRR2List(offset)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedRR2ListResp>() {
                    @Override
                    public void call(GetSubscribedRR2ListResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedRR2List: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedRR2List", callback));
    }

    void getSubscribedRR2s(String[] uids, final Callback.DefaultCallback<GetSubscribedRR2sResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getSubscribedRR2s(uids)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetSubscribedRR2sResp>() {
                    @Override
                    public void call(GetSubscribedRR2sResp resp) {
                        Log.i(TAG, "[RestApi] getSubscribedRR2s: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getSubscribedRR2s", callback));
    }

    void getTwitterOAuth2URL(final Callback.DefaultCallback<GetTwitterOAuth2URLResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getTwitterOAuth2URL()
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetTwitterOAuth2URLResp>() {
                    @Override
                    public void call(GetTwitterOAuth2URLResp resp) {
                        Log.i(TAG, "[RestApi] getTwitterOAuth2URL: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getTwitterOAuth2URL", callback));
    }

    void getTwitterUserInfo(String twitter_id, final Callback.DefaultCallback<GetUserInfoResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getTwitterUserInfo(twitter_id)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetUserInfoResp>() {
                    @Override
                    public void call(GetUserInfoResp resp) {
                        Log.i(TAG, "[RestApi] getTwitterUserInfo: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getTwitterUserInfo", callback));
    }

    /**
     * start_at and end_at are passed through unchecked. Their order and units are whatever the
     * request expects.
     */
    void getV2OrgTransactions(int start_at, int end_at, boolean list_detail,
                              final Callback.DefaultCallback<GetV2OrgTransactionsResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getV2OrgTransactions(start_at, end_at, list_detail)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetV2OrgTransactionsResp>() {
                    @Override
                    public void call(GetV2OrgTransactionsResp resp) {
                        Log.i(TAG, "[RestApi] getV2OrgTransactions: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getV2OrgTransactions", callback));
    }

    void getV2OrgTreeInfo(String about, final Callback.DefaultCallback<GetV2OrgTreeInfoResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getV2OrgTreeInfo(about)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetV2OrgTreeInfoResp>() {
                    @Override
                    public void call(GetV2OrgTreeInfoResp resp) {
                        Log.i(TAG, "[RestApi] getV2OrgTreeInfo: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] getV2OrgTreeInfo", callback));
    }

    /**
     * Success is reported only when the list holds at least two entries. Callers may rely on
     * list[0] and list[1] existing.
     */
    void getVipAccounts(final Callback.DefaultCallback<GetVipAccounts> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getVipAccounts()
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetVipAccounts>() {
                    @Override
                    public void call(GetVipAccounts vip) {
                        Log.i(TAG, "[RestApi] getVipAccounts: success.");
                        // A null reply, a null list, or a list of length 0 or 1 all fail with
                        // RestfulError("data invalid", 12). For example, a list of length 1 fails
                        // and a list of length 2 passes.
                        if (vip != null && vip.list != null && vip.list.length >= 2) {
                            callback.onSucceeded(vip);
                        } else {
                            AppLogger.logError(TAG, "getVipInvitationList: vip list invalid");
                            callback.onFailed(new RestfulError("data invalid", 12));
                        }
                    }
                }, getOnErrorHandler("[RestApi] getVipAccounts", callback));
    }

    /**
     * Success is reported only when the invitation list is non-null and non-empty, so callers may
     * read list[0].
     */
    void getVipInvitationList(final Callback.DefaultCallback<GetVipInvitationList> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getVipInvitationList()
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<GetVipInvitationList>() {
                    @Override
                    public void call(GetVipInvitationList vip_invite) {
                        Log.i(TAG, "[RestApi] getVipInvitationList: success.");
                        // An empty array is treated like a missing one: both fail with
                        // RestfulError("data invalid", 12).
                        if (vip_invite != null && vip_invite.list != null && vip_invite.list.length != 0) {
                            callback.onSucceeded(vip_invite);
                        } else {
                            AppLogger.logError(TAG, "getVipInvitationList: vip list invalid");
                            callback.onFailed(new RestfulError("data invalid", 12));
                        }
                    }
                }, getOnErrorHandler("[RestApi] getVipInvitationList", callback));
    }

    /**
     * Requests the web entries for the id getUID() returns at call time. A null callback is
     * allowed and drops the result.
     */
    void getWebLists(final Callback.GetWebListsCallback callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        getWebLists(getUID())
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<WebEntry[]>() {
                    @Override
                    public void call(WebEntry[] value) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Get web lists success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Get web lists", callback));
    }

    /**
     * The recovery pin is checked in two stages. A missing or zero pin is "data invalid". Any
     * other pin must print as exactly six characters.
     */
    void invitationRecoveryPin(String email, final Callback.DefaultCallback<InvitationRecoveryPinResponse> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        invitationRecoveryPin(email)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<InvitationRecoveryPinResponse>() {
                    @Override
                    public void call(InvitationRecoveryPinResponse resp) {
                        Log.i(TAG, "[RestApi] invitationRecoveryPin: success.");
                        // A pin of 0 is treated the same as a missing response, so 0 can never
                        // reach onSucceeded.
                        if (resp != null && resp.pin != 0) {
                            // The length is that of the decimal text of the number. For example,
                            // 123456 passes and 12345 fails. A pin with a leading zero cannot
                            // pass, because the number 012345 prints as 12345. The two failures
                            // use different messages but the same code 12.
                            if (String.valueOf(resp.pin).length() == 6) {
                                callback.onSucceeded(resp);
                            } else {
                                AppLogger.logError(TAG, "invitationRecoveryPin: Pin length should be 6");
                                callback.onFailed(new RestfulError("pin length should be 6", 12));
                            }
                        } else {
                            AppLogger.logError(TAG, "invitationRecoveryPin: recovery pin invalid");
                            callback.onFailed(new RestfulError("data invalid", 12));
                        }
                    }
                }, getOnErrorHandler("[RestApi] invitationRecoveryPin", callback));
    }

    /**
     * Sends an invitation from the id getUID() returns to to_email. The result is delivered as a
     * model Status. A null callback is allowed and drops the result.
     */
    void invite(final String to_email, final Callback.InviteCallback callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        invite(getUID(), to_email)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<bramevio.trueme.cloud.ruby.model.Status>() {
                    @Override
                    public void call(bramevio.trueme.cloud.ruby.model.Status value) {
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "[RestApi] Invite success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Invite", callback));
    }

    /**
     * Callback must not be null. p2p_file_name and file_sha are passed through unchanged.
     */
    void linkToParentX3File(String p2p_file_name, String file_sha,
                            final Callback.DefaultCallback<LinkToParentX3FileResp> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        linkToParentX3File(p2p_file_name, file_sha)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<LinkToParentX3FileResp>() {
                    @Override
                    public void call(LinkToParentX3FileResp resp) {
                        Log.i(TAG, "[RestApi] linkToParentX3File: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] linkToParentX3File", callback));
    }

    /**
     * Callback must not be null. commodity_list_id and quantities are passed through without range
     * checks.
     */
    void performCommodityQRCode(int commodity_list_id, int quantities,
                                final Callback.DefaultCallback<D2CommodityQRCode> callback) {
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        performCommodityQRCode(commodity_list_id, quantities)
                .subscribeOn(scheduler)
                .observeOn(observe_on)
                .subscribe(new Action1<D2CommodityQRCode>() {
                    @Override
                    public void call(D2CommodityQRCode resp) {
                        Log.i(TAG, "[RestApi] performCommodityQRCode: success.");
                        callback.onSucceeded(resp);
                    }
                }, getOnErrorHandler("[RestApi] performCommodityQRCode", callback));
    }

    /**
     * Posts a log entry of type "call" for the id getUID() returns. The payload holds the receiver
     * account and the duration in milliseconds.
     */
    void postLogCall(String receiver, long duration_ms, final Callback.PostLogCallback callback) {
        // Debug output only; this string is built before the request and does not affect it.
        AppLogger.logDebugIfEnabled(TAG, "[RestApi] postLogCall " + receiver + "/"
                + String.valueOf(duration_ms));
        // The payload is built on the calling thread before the request is scheduled. Only the
        // request itself runs on the new thread.
        JSONObject j = new JSONObject();
        try {
            // Key names must match what the log endpoint reads. Renaming receiverAccount or
            // durationMs changes the payload.
            j.put("receiverAccount", receiver);
            j.put("durationMs", duration_ms);
        } catch (JSONException e) {
            AppLogger.logWarn(TAG, AppLogger.getStackTraceString(e));
        }
        Scheduler scheduler = Schedulers.newThread();
        Scheduler observe_on = AndroidSchedulers.mainThread();
        // "call" is the log type string. The same postLog request could carry other types with
        // other payloads.
        postLog(getUID(), "call", j)
                .subscribeOn(scheduler).observeOn(observe_on)
                .subscribe(new Action1<RubyLog>() {
                    @Override
                    public void call(RubyLog value) {
                        // A null callback is allowed: the post still happens and its result is
                        // discarded.
                        if (callback != null) {
                            AppLogger.logInfo(TAG, "postLogCall: [RestApi] Post log success.");
                            callback.onSucceeded(value);
                        }
                    }
                }, getOnErrorHandler("Post log", callback));
    }

}
