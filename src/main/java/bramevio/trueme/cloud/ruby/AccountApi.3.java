package bramevio.trueme.cloud.ruby;

import android.util.Log;
import app.util.DebugLog;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketPolicyResp;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.PhoneCallHistory;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.RechargeHistory;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.RubyLog;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2SwapBNSResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2UserInfo;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletBalanceResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2WalletHistoryResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetOwnerGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PListAllResp;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetKYCStatusResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2InfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostResp;
import bramevio.trueme.cloud.ruby.model.v2.GetQuotaResp;
import bramevio.trueme.model.models.KeyServerCertificate;

import java.util.ArrayList;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Thin callback adapters over the same-named Observable overloads from ApiBase. Every method
 * follows one pattern: the request is subscribed on a fresh thread and results and errors are
 * delivered on the Android main thread, so callbacks may touch views but must not block. The
 * Subscription returned by subscribe is discarded, so a started call cannot be cancelled from
 * here.
 */
class AccountApi extends ApiBase {
	private final static String TAG = DebugLog.getTagPrefix() + "AccountApi";

	/**
	 * No null check on callback here: a null callback fails inside the success action. Only
	 * getKeyServerCertficate, getKeyStatus, getKeys, getLogs, getPhoneCall, getProfile and
	 * getRechargeHistory guard with callback != null; every other method needs a non-null
	 * callback.
	 */
	void getKYCStatus(final Callback.DefaultCallback<GetKYCStatusResp> callback) {
		// Schedulers.newThread() gives each subscription its own thread rather than a pooled one,
		// so concurrent calls each start a thread.
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		// observeOn(mainThread) is what moves delivery to the UI thread; without it onSucceeded
		// and the error handler would run on the worker thread.
		getKYCStatus()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetKYCStatusResp>() {
					@Override
					public void call(GetKYCStatusResp getKYCStatusResp) {
						Log.i(TAG, "[RestApi] getKYCStatus: success.");
						callback.onSucceeded(getKYCStatusResp);
					}
				}, getOnErrorHandler("[RestApi] getKYCStatus", callback));
	}

	/**
	 * Success is dropped when callback is null. The error label here lacks the "[RestApi]" prefix
	 * that most other handlers use, so log searches by that prefix miss it.
	 */
	void getKeyServerCertficate(final String role, final Long keyId,
								final String token, final String account,
								final Callback.DefaultCallback<KeyServerCertificate> callback) {

		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getKeyServerCertficate(role, keyId, token, account)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<KeyServerCertificate>() {
					@Override
					public void call(KeyServerCertificate keyServerCertificate) {
						if (callback != null){
							Log.i(TAG, "[RestApi] Append KeyServer Key.");
							callback.onSucceeded(keyServerCertificate);
						}
					}
				},getOnErrorHandler("Append KeyServer Key",callback));

	}

	/**
	 * Unlike the other methods, failures do not go through getOnErrorHandler: the throwable is
	 * discarded and the callback receives an empty RestfulError. Callers therefore cannot tell one
	 * kind of failure from another. The uid comes from getUID(), not from a parameter.
	 */
	void getKeyStatus(final String topic, final Callback.GetKeyStatusCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getKeyStatus(getUID(), topic)
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<Key>() {
				@Override
				public void call(Key key) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get key status success.");
						callback.onSucceeded(key);
					}
				}
			}, new Action1<Throwable>() {
				@Override
				public void call(Throwable throwable) {
					// The same message is logged on both branches; only whether onFailed is called
					// differs.
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get key failure.");
						// A fresh RestfulError with no arguments. The original throwable is
						// neither logged nor passed on.
						callback.onFailed(new RestfulError());
					} else
						DebugLog.logInfo(TAG, "[RestApi] Get key failure.");
				}
			});
	}

	/**
	 * The topics list is handed to the request as given. The result arrives as an array. With a
	 * null callback the success is dropped.
	 */
	void getKeys(final ArrayList<String> topics, final Callback.GetKeysCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getKeys(getUID(), topics)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<Key[]>() {
					@Override
					public void call(Key[] keys) {
						if (callback != null) {
							DebugLog.logInfo(TAG, "[RestApi] Get keys success.");
							callback.onSucceeded(keys);
						}
					}
				}, getOnErrorHandler("Get keys", callback));
	}

	/**
	 * cursor is forwarded unchanged to page through the logs of the uid from getUID().
	 */
	void getLogs(String cursor, final Callback.GetLogsCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getLogs(getUID(), cursor)
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<RubyLog[]>() {
				@Override
				public void call(RubyLog[] rubyLogs) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get logs success.");

						// This normalisation runs only when a callback exists, so with a null
						// callback the logs are neither adjusted nor delivered. rubyLogs is used
						// without a null check; a null array throws before onSucceeded.
						for (int i = 0; i < rubyLogs.length; i++) {
							RubyLog log = rubyLogs[i];
							// createdAt is copied into created in place, on the main thread,
							// before delivery, so receivers can read created. The explicit long
							// cast drops any fractional part if createdAt is a floating type, e.g.
							// 1.9 becomes 1.
							log.created = (long) log.createdAt;
						}

						callback.onSucceeded(rubyLogs);
					}
				}
			}, getOnErrorHandler("Get logs", callback));
	}

	void getMyPairedCards(String email, final Callback.DefaultCallback<MyCardPairResponse> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getMyPairedCards(email)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<MyCardPairResponse>() {
					@Override
					public void call(MyCardPairResponse myCardPairResponse) {
						Log.i(TAG, "[RestApi] getMyPairedCards: success.");
						callback.onSucceeded(myCardPairResponse);
					}
				}, getOnErrorHandler("[RestApi] getMyPairedCards", callback));
	}

	void getOwnerGroupMember(String email, String groupId, final Callback.DefaultCallback<GetOwnerGroupMemberResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getOwnerGroupMember(email, groupId)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetOwnerGroupMemberResp>() {
					@Override
					public void call(GetOwnerGroupMemberResp getOwnerGroupMemberResp) {
						Log.i(TAG, "[RestApi] getOwnerGroupMember: success.");
						callback.onSucceeded(getOwnerGroupMemberResp);
					}
				}, getOnErrorHandler("[RestApi] getOwnerGroupMember", callback));
	}

	void getPermissions(String role, final Callback.DefaultCallback<GetPermissionsResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getPermissions(role)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetPermissionsResp>() {
					@Override
					public void call(GetPermissionsResp getPermissionsResp) {
						Log.i(TAG, "[RestApi] getPermissions: success.");
						callback.onSucceeded(getPermissionsResp);
					}
				}, getOnErrorHandler("[RestApi] getPermissions", callback));
	}

	/**
	 * start, end and count go to the request as given, together with getUID(). No range or
	 * ordering check is made here.
	 */
	void getPhoneCall(long start, long end, long count, final Callback.DefaultCallback<PhoneCallHistory[]> callback) {
		// Logged before subscribing, so the query window appears in the log even when the request
		// fails.
		DebugLog.logDebug(TAG, "getPhoneCall(): start = " + start + ", end = " + end +
			", count = " + count);

		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getPhoneCall(getUID(), start, end, count)
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<PhoneCallHistory[]>() {
				@Override
				public void call(PhoneCallHistory[] phoneCallHistories) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] getPhoneCall: Get phone call history success.");
						callback.onSucceeded(phoneCallHistories);
					}
				}
			}, getOnErrorHandler("[RestApi] getPhoneCall: Get phone call history fail", callback));
	}

	void getPremiumTicketNotice(final Callback.DefaultCallback<GetPremiumTicketNoticeResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getPremiumTicketNotice()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetPremiumTicketNoticeResp>() {
					@Override
					public void call(GetPremiumTicketNoticeResp getPremiumTicketNoticeResp) {
						Log.i(TAG, "[RestApi] getPremiumTicketNotice: success.");
						callback.onSucceeded(getPremiumTicketNoticeResp);
					}
				}, getOnErrorHandler("[RestApi] getPremiumTicketNotice", callback));
	}

	void getPremiumTicketPolicy(final Callback.DefaultCallback<GetPremiumTicketPolicyResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getPremiumTicketPolicy()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetPremiumTicketPolicyResp>() {
					@Override
					public void call(GetPremiumTicketPolicyResp getPremiumTicketPolicyResp) {
						Log.i(TAG, "[RestApi] getPremiumTicketPolicy: success.");
						callback.onSucceeded(getPremiumTicketPolicyResp);
					}
				}, getOnErrorHandler("[RestApi] getPremiumTicketPolicy", callback));
	}

	/**
	 * With a null callback the success is dropped. Errors still go to getOnErrorHandler with that
	 * same null callback.
	 */
	void getProfile(final Callback.GetProfileCallback callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		/* Get profile */
		getProfile()
			.subscribeOn(scheduler_newThread)
			.observeOn(scheduler_mainThread)
			.subscribe(new Action1<Profile>() {
				@Override
				public void call(Profile profile) {
					if (callback != null) {
						DebugLog.logInfo(TAG, "[RestApi] Get profile success.");
						callback.onSucceeded(profile);
					}
				}
			}, getOnErrorHandler("Get profile", callback));
	}

	/**
	 * tree_id and nodeId are passed through without validation.
	 */
	void getQuota(int tree_id, int nodeId, final Callback.DefaultCallback<GetQuotaResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getQuota(tree_id, nodeId)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetQuotaResp>() {
					@Override
					public void call(GetQuotaResp getQuotaResp) {
						Log.i(TAG, "[RestApi] getQuota: success.");
						callback.onSucceeded(getQuotaResp);
					}
				}, getOnErrorHandler("[RestApi] getQuota", callback));
	}

	// region [R2-D2 Wallet]
	void getR2BoxCommodityList(String uid, final Callback.DefaultCallback<GetR2BoxCommodityResp> callback) {
		// The R2 box and store calls take uid as an argument instead of reading getUID(), so the
		// caller decides which uid is queried.
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2BoxCommodityList(uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2BoxCommodityResp>() {
					@Override
					public void call(GetR2BoxCommodityResp getR2BoxCommodityResp) {
						Log.i(TAG, "[RestApi] getR2BoxCommodityList: success.");
						callback.onSucceeded(getR2BoxCommodityResp);
					}
				}, getOnErrorHandler("[RestApi] getR2BoxCommodityList", callback));
	}

	void getR2BoxContent(String uid, String type, boolean need_detail, int page, int count, final Callback.DefaultCallback<GetR2BoxContentResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2BoxContent(uid, type, need_detail, page, count)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2BoxContentResp>() {
					@Override
					public void call(GetR2BoxContentResp getR2BoxContentResp) {
						Log.i(TAG, "[RestApi] getR2BoxContent: success.");
						callback.onSucceeded(getR2BoxContentResp);
					}
				}, getOnErrorHandler("[RestApi] getR2BoxContent", callback));
	}

	/**
	 * commodity_id, date, type, offset, startAt and endAt go to the request unchanged. No check
	 * here that startAt precedes endAt.
	 */
	void getR2BoxTransaction(String uid, String commodity_id, String date, String type, int offset, int startAt, int endAt, final Callback.DefaultCallback<GetR2BoxTransactionResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2BoxTransaction(uid, commodity_id, date, type, offset, startAt, endAt)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2BoxTransactionResp>() {
					@Override
					public void call(GetR2BoxTransactionResp getR2BoxTransactionResp) {
						Log.i(TAG, "[RestApi] getR2BoxTransaction: success.");
						callback.onSucceeded(getR2BoxTransactionResp);
					}
				}, getOnErrorHandler("[RestApi] getR2BoxTransaction", callback));
	}

	void getR2MelreZaStores(String store, String uuid, final Callback.DefaultCallback<GetStoreResponse> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2MelreZaStores(store, uuid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetStoreResponse>() {
					@Override
					public void call(GetStoreResponse getStoreResponse) {
						Log.i(TAG, "[RestApi] getR2MelreZaStores: success.");
						callback.onSucceeded(getStoreResponse);
					}
				}, getOnErrorHandler("[RestApi] getR2MelreZaStores", callback));
	}
	// endregion [R2-D2 Wallet]

	void getR2SwapBNS(String uid, final Callback.DefaultCallback<GetR2SwapBNSResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2SwapBNS(uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2SwapBNSResp>() {
					@Override
					public void call(GetR2SwapBNSResp getR2SwapBNSResp) {
						Log.i(TAG, "[RestApi] getR2SwapBNS: success.");
						callback.onSucceeded(getR2SwapBNSResp);
					}
				}, getOnErrorHandler("[RestApi] getR2SwapBNS", callback));
	}

	/**
	 * This is the only adapter that rejects a null payload itself. A null response becomes
	 * onFailed with RestfulError("data invalid", 12) instead of onSucceeded(null).
	 */
	void getR2UserInfo(String uid, final Callback.DefaultCallback<GetR2UserInfo> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2UserInfo(uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2UserInfo>() {
					@Override
					public void call(GetR2UserInfo getR2VIPListResp) {
						// Logged before the null check, so "success" appears in the log even on
						// the invalid-data path.
						Log.i(TAG, "[RestApi] getR2UserInfo: success.");
						if (null == getR2VIPListResp) {
							DebugLog.logError(TAG, "getR2UserInfo: vip list invalid");
							// The code is a fixed literal here, so any caller that matches on it
							// depends on this value staying the same.
							callback.onFailed(new RestfulError("data invalid", 12));
						} else
							callback.onSucceeded(getR2VIPListResp);
					}
				}, getOnErrorHandler("[RestApi] getR2UserInfo", callback));
	}

	void getR2WalletBalance(final Callback.DefaultCallback<GetR2WalletBalanceResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2WalletBalance()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2WalletBalanceResp>() {
					@Override
					public void call(GetR2WalletBalanceResp getR2WalletBalanceResp) {
						Log.i(TAG, "[RestApi] getR2WalletBalance: success.");
						callback.onSucceeded(getR2WalletBalanceResp);
					}
				}, getOnErrorHandler("[RestApi] getR2WalletBalance", callback));
	}

	/**
	 * started_at and ended_at are ints and are passed as given, together with offset, ascending
	 * and type. Nothing here checks their order. There is no uid argument and no getUID() call,
	 * unlike the R2 box methods.
	 */
	void getR2WalletHistory(int started_at, int ended_at, int offset, boolean ascending, String type, final Callback.DefaultCallback<GetR2WalletHistoryResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getR2WalletHistory(started_at, ended_at, offset, ascending, type)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetR2WalletHistoryResp>() {
					@Override
					public void call(GetR2WalletHistoryResp getR2WalletHistoryResp) {
						Log.i(TAG, "[RestApi] getR2WalletHistory: success.");
						callback.onSucceeded(getR2WalletHistoryResp);
					}
				}, getOnErrorHandler("[RestApi] getR2WalletHistory", callback));
	}

	// region [RR2] API
	void getRR2Info(final Callback.DefaultCallback<GetRR2InfoResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getRR2Info()
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetRR2InfoResp>() {
					@Override
					public void call(GetRR2InfoResp getRR2InfoResp) {
						Log.i(TAG, "[RestApi] getRR2Info: success.");
						callback.onSucceeded(getRR2InfoResp);
					}
				}, getOnErrorHandler("[RestApi] getRR2Info", callback));
	}

	/**
	 * rr2_uid and type are forwarded unchanged. The callback must be non-null.
	 */
	void getRR2QRCode(String rr2_uid, String type, final Callback.DefaultCallback<GetQRCodeResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getRR2QRCode(rr2_uid, type)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetQRCodeResp>() {
					@Override
					public void call(GetQRCodeResp getQRCodeResp) {
						Log.i(TAG, "[RestApi] getRR2QRCode: success.");
						callback.onSucceeded(getQRCodeResp);
					}
				}, getOnErrorHandler("[RestApi] getRR2QRCode", callback));
	}

	void getRR2R2MelreZaStores(String role, final Callback.DefaultCallback<GetStoreResponse> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getRR2R2MelreZaStores(role)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetStoreResponse>() {
					@Override
					public void call(GetStoreResponse getStoreResponse) {
						Log.i(TAG, "[RestApi] getRR2R2MelreZaStores: success.");
						callback.onSucceeded(getStoreResponse);
					}
				}, getOnErrorHandler("[RestApi] getRR2R2MelreZaStores", callback));
	}

	/**
	 * offset, start_at and rr2_uid are forwarded unchanged. Paging state is the caller's to keep.
	 */
	void getRR2SelfPost(int offset, int start_at, String rr2_uid, final Callback.DefaultCallback<GetRR2SelfPostResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getRR2SelfPost(offset, start_at, rr2_uid)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<GetRR2SelfPostResp>() {
					@Override
					public void call(GetRR2SelfPostResp getRR2SelfPostResp) {
						Log.i(TAG, "[RestApi] getRR2SelfPost: success.");
						callback.onSucceeded(getRR2SelfPostResp);
					}
				}, getOnErrorHandler("[RestApi] getRR2SelfPost", callback));
	}
	// endregion [RR2] API

	void getRechargeHistory(final Callback.DefaultCallback<RechargeHistory[]> callback) {
		// Uses getUID() rather than a uid argument. With a null callback the success is dropped,
		// while errors still reach getOnErrorHandler.
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getRechargeHistory(getUID())
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<RechargeHistory[]>() {
					@Override
					public void call(RechargeHistory[] rechargeHistories) {
						if (callback != null) {
							DebugLog.logInfo(TAG, "[RestApi] Get recharge history success.");
							callback.onSucceeded(rechargeHistories);
						}
					}
				}, getOnErrorHandler("Get recharge history", callback));
	}

	/**
	 * private_only and email are forwarded as given together with domain and group_id. The
	 * callback must be non-null.
	 */
	void getS3p2pFileList(String domain, String group_id, boolean private_only, String email, final Callback.DefaultCallback<S3P2PListAllResp> callback) {
		Scheduler scheduler_newThread = Schedulers.newThread();
		Scheduler scheduler_mainThread = AndroidSchedulers.mainThread();

		getS3p2pFileList(domain, group_id, private_only, email)
				.subscribeOn(scheduler_newThread)
				.observeOn(scheduler_mainThread)
				.subscribe(new Action1<S3P2PListAllResp>() {
					@Override
					public void call(S3P2PListAllResp s3P2PListAllResp) {
						Log.i(TAG, "[RestApi] getS3p2pFileList: success.");
						callback.onSucceeded(s3P2PListAllResp);
					}
				}, getOnErrorHandler("[RestApi] getS3p2pFileList", callback));
	}

}
