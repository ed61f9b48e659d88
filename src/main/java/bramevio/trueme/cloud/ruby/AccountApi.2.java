package bramevio.trueme.cloud.ruby;

import android.util.Log;
import bramevio.trueme.cloud.ruby.model.Account;
import bramevio.trueme.cloud.ruby.model.AccountWithUserToken;
import bramevio.trueme.cloud.ruby.model.AllContactsResponse;
import bramevio.trueme.cloud.ruby.model.EtherScanStatusRedirectResp;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.GetAccountCreditTransferHistoryResponse;
import bramevio.trueme.cloud.ruby.model.GetAccountMeResponse;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.GetEtherScanStatusResp;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.DeleteStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.DeleteS3P2PFilesResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetFileInfoResp;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.GetGroupMemberResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadRR2TicketIconResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAutoSubscribeRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetClubMeURLResp;

import app.util.DebugLog;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import rx.Scheduler;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

// Asynchronous wrappers for account, contact, avatar, group and file REST calls: each request runs
// on a new thread and its result is delivered to the callback on the main thread.
class AccountApi extends ApiBase {
    private static final String TAG = DebugLog.getTagPrefix() + "AccountApi";

    /**
     * Each wrapper in this class drops the subscription it creates. A request cannot be cancelled,
     * and its callback runs even if the caller has gone away. Wrappers like this one call callback
     * on success without a null check, so callback must be non-null.
     */
    void deleteGroupMember(String[] emails, String cat_id, boolean isPnR2DropCat, final Callback.DefaultCallback<DeleteGroupMemberResp> callback) {
        // A new thread per request means concurrent calls never queue behind each other. It also
        // means their callbacks can arrive in any order.
        final Scheduler scheduler = Schedulers.newThread();
        // Delivering on the main thread lets callbacks touch views directly. It also means a slow
        // callback delays the UI.
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        deleteGroupMember(emails, cat_id, isPnR2DropCat)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DeleteGroupMemberResp>() {
                               @Override
                               public void call(DeleteGroupMemberResp deleteGroupMemberResp) {
                                   Log.i(TAG, "[RestApi] deleteGroupMember: success.");
                                   callback.onSucceeded(deleteGroupMemberResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteGroupMember", callback));
    }

    void deleteR2MelreZaStore(R2MelreZaStore[] stores, final Callback.DefaultCallback<DeleteStoreResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        deleteR2MelreZaStore(stores)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DeleteStoreResponse>() {
                               @Override
                               public void call(DeleteStoreResponse deleteStoreResponse) {
                                   Log.i(TAG, "[RestApi] deleteR2MelreZaStore: success.");
                                   callback.onSucceeded(deleteStoreResponse);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteR2MelreZaStore", callback));
    }

    /**
     * The response is untyped, so callers receive an Object and must cast it themselves.
     */
    void deleteR2dropChatRoom(String cat_id, final Callback.DefaultCallback<Object> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        deleteR2dropChatRoom(cat_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object object) {
                                   Log.i(TAG, "[RestApi] deleteR2dropChatRoom: success.");
                                   callback.onSucceeded(object);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteR2dropChatRoom", callback));
    }

    void deleteRR2TicketIcon(String ticket_id, final Callback.DefaultCallback<DownloadRR2TicketIconResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        deleteRR2TicketIcon(ticket_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DownloadRR2TicketIconResp>() {
                               @Override
                               public void call(DownloadRR2TicketIconResp downloadRR2TicketIconResp) {
                                   Log.i(TAG, "[RestApi] setAvatar: success.");
                                   callback.onSucceeded(downloadRR2TicketIconResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] setAvatar", callback));
    }

    void deleteS3p2pFiles(String uid, String payment_uid, String is_group_file, String hash_code_og, final Callback.DefaultCallback<DeleteS3P2PFilesResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        deleteS3p2pFiles(uid, payment_uid, is_group_file, hash_code_og)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DeleteS3P2PFilesResp>() {
                               @Override
                               public void call(DeleteS3P2PFilesResp deleteS3P2PFilesResp) {
                                   Log.i(TAG, "[RestApi] deleteS3p2pFiles: success.");
                                   callback.onSucceeded(deleteS3P2PFilesResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] deleteS3p2pFiles", callback));
    }

    void downloadAvatar(String email, final Callback.DefaultCallback<DownloadAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        downloadAvatar(email)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DownloadAvatarResp>() {
                               @Override
                               public void call(DownloadAvatarResp getAvatarListResp) {
                                   Log.i(TAG, "[RestApi] downloadAvatar: success.");
                                   callback.onSucceeded(getAvatarListResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] downloadAvatar", callback));
    }

    void downloadFanAvatar(String email, final Callback.DefaultCallback<DownloadAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        downloadFanAvatar(email)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<DownloadAvatarResp>() {
                               @Override
                               public void call(DownloadAvatarResp getAvatarListResp) {
                                   Log.i(TAG, "[RestApi] downloadFanAvatar: success.");
                                   callback.onSucceeded(getAvatarListResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] downloadFanAvatar", callback));
    }

    void exchangeMonthToWows(boolean is_free, String orderId, int n, final Callback.DefaultCallback<ExchangePremiumTicketToVoucherResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        exchangeMonthToWows(is_free, orderId, n)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<ExchangePremiumTicketToVoucherResp>() {
                               @Override
                               public void call(ExchangePremiumTicketToVoucherResp exchangePremiumTicketToVoucherResp) {
                                   Log.i(TAG, "[RestApi] exchangeMonthToWows: success.");
                                   callback.onSucceeded(exchangePremiumTicketToVoucherResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] exchangeMonthToWows", callback));
    }

    void getAccountAvatarIndex(String uid, final Callback.DefaultCallback<GetAccountAvatarIndexResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getAccountAvatarIndex(uid)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountAvatarIndexResp>() {
                               @Override
                               public void call(GetAccountAvatarIndexResp getAccountAvatarIndexResp) {
                                   Log.i(TAG, "[RestApi] getAccountAvatarIndex: success.");
                                   callback.onSucceeded(getAccountAvatarIndexResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAccountAvatarIndex", callback));
    }

    /**
     * Filter and paging values are forwarded unchanged as strings. Formatting them, such as
     * turning page numbers into text, is up to the caller.
     */
    void getAccountCreditTransferHistoryResponse(String date, String span, String type, String keyword, String currency, String page, String pageSize, final Callback.DefaultCallback<GetAccountCreditTransferHistoryResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // The underlying call is getAccountCreditTransferHistory. This wrapper's longer name is
        // its only entry point here.
        getAccountCreditTransferHistory(date, span, type, keyword, currency, page, pageSize)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountCreditTransferHistoryResponse>() {
                               @Override
                               public void call(GetAccountCreditTransferHistoryResponse response) {
                                   // This wrapper accepts a null callback on success.
                                   // getAllContacts, getAllContactsByUserToken, getAllContactsV2,
                                   // getDomainKey and getJsonCreateQRCode do the same; all the
                                   // others need a non-null callback.
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] getAccountCreditTransferHistoryResponse: success.");
                                       callback.onSucceeded(response);
                                   }
                               }
                           },
                        getOnErrorHandler("getAccountCreditTransferHistoryResponse: failed", callback));
    }

    /**
     * Logs nothing on success. A failure is reported under the label given to getOnErrorHandler,
     * and callback must be non-null.
     */
    void getAccountMe(final Callback.DefaultCallback<GetAccountMeResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getAccountMe()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAccountMeResponse>() {
                               @Override
                               public void call(GetAccountMeResponse getAccountMeResponse) {
                                   callback.onSucceeded(getAccountMeResponse);
                               }
                           },
                        getOnErrorHandler("getAccountMe: failed", callback));
    }

    /**
     * Requests a single page for the current uid, starting at offset, and hands back the raw
     * array. Unlike getAllContactsByUserToken it does not follow further pages; the caller decides
     * whether to ask again.
     */
    void getAllContacts(final List<Account> contacts, final Date createdAt, final int offset, int limit, final Callback.GetAllContactsCallback callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // getUID() is read here on the calling thread, before the request moves to the new thread.
        getAllContacts(getUID(), createdAt, offset, limit)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Account[]>() {
                               @Override
                               public void call(Account[] allAccounts) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] getAllContacts: success.");
                                       callback.onSucceeded(allAccounts);
                                   }
                               }
                           },
                        getOnErrorHandler("[RestApi] getAllContacts", callback));
    }

    /**
     * Pages through every contact of the current uid for userToken, appending each page to
     * accountList and calling back once with the whole list. accountList must be non-null and
     * modifiable. Entries already in it count toward the server total, so a caller normally passes
     * an empty list. The offset argument is used only for the first request; every later page
     * starts at the list size.
     */
    void getAllContactsByUserToken(final List<Account> accountList, final Date createdAt, final String userToken, int offset, final int count, final Callback.GetAllContactsCallback callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        // Each page, including the recursive ones, is requested on a fresh thread. The success
        // action runs on the main thread, so accountList is only ever changed there and needs no
        // locking.
        getAllContactsByUserToken(getUID(), userToken, createdAt, offset, count)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<AccountWithUserToken>() {
                               // Runs on the main thread once per page. A failed page never
                               // reaches here: it goes to the error handler, which ends the paging
                               // and leaves the pages already appended in accountList.
                               @Override
                               public void call(final AccountWithUserToken account) {
                                   // Appending before the size check is what moves the paging
                                   // forward, because the new size becomes the next offset. For
                                   // example, with total 250 and pages of 100, requests go to
                                   // offsets 0, 100 and 200, and the callback fires once with 250
                                   // accounts.
                                   accountList.addAll(Arrays.asList(account.contacts));

                                   // total is read from every response, so the value on the latest
                                   // page decides when paging stops.
                                   if (accountList.size() < account.total) {
                                       // if there're more to retrieve, call this method recursively
                                       getAllContactsByUserToken(accountList, createdAt, userToken, accountList.size(), count, callback);
                                   }
                                   else {
                                       // when all entries are retrieved, callback with the accumulated list
                                       if (callback != null) {
                                           // With a null callback the paging still runs to the
                                           // last page; only the final delivery is skipped.
                                           DebugLog.logInfo(TAG, "[RestApi] getAllContactsByUserToken: success.");
                                           // The callback gets a new array. accountList stays
                                           // filled and is still shared with the caller
                                           // afterwards.
                                           callback.onSucceeded(accountList.toArray(new Account[accountList.size()]));
                                       }
                                  }
                               }
                           },
                        getOnErrorHandler("[RestApi] getAllContactsByUserToken", callback));
    }

    /**
     * Single page only, like getAllContacts, but the result comes back as one response object
     * rather than a bare array. withDetails is forwarded unchanged.
     */
    void getAllContactsV2(Date createdAt, int offset, int limit, boolean withDetails, final Callback.DefaultCallback<AllContactsResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getAllContactsV2(getUID(), createdAt, offset, limit, withDetails)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<AllContactsResponse>() {
                               @Override
                               public void call(AllContactsResponse response) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] Get all contacts v2 success.");
                                       callback.onSucceeded(response);
                                   }
                               }
                           },
                        getOnErrorHandler("Get all contacts v2", callback));
    }

    void getAutoSubscribeRR2List(String[] accounts, final Callback.DefaultCallback<GetAutoSubscribeRR2ListResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getAutoSubscribeRR2List(accounts)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAutoSubscribeRR2ListResp>() {
                               @Override
                               public void call(GetAutoSubscribeRR2ListResp resp) {
                                   Log.i(TAG, "[RestApi] getAutoSubscribeRR2List: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAutoSubscribeRR2List", callback));
    }

    void getAvatar(final Callback.DefaultCallback<GetAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getAvatar()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAvatarResp>() {
                               @Override
                               public void call(GetAvatarResp resp) {
                                   Log.i(TAG, "[RestApi] getAvatar: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAvatar", callback));
    }

    void getAvatarList(final Callback.DefaultCallback<GetAvatarListResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getAvatarList()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAvatarListResp>() {
                               @Override
                               public void call(GetAvatarListResp getAvatarListResp) {
                                   Log.i(TAG, "[RestApi] getAvatarList: success.");
                                   callback.onSucceeded(getAvatarListResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getAvatarList", callback));
    }

    /**
     * Wraps getR2dropChatRoomStatus. As with deleteR2dropChatRoom, the result arrives as a plain
     * Object.
     */
    void getChatRoomStatus(String cat_id, final Callback.DefaultCallback<Object> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getR2dropChatRoomStatus(cat_id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Object>() {
                               @Override
                               public void call(Object object) {
                                   Log.i(TAG, "[RestApi] getChatRoomStatus: success.");
                                   callback.onSucceeded(object);
                               }
                           },
                        getOnErrorHandler("[RestApi] getChatRoomStatus", callback));
    }

    void getClubMeURL(final Callback.DefaultCallback<GetClubMeURLResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getClubMeURL()
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetClubMeURLResp>() {
                               @Override
                               public void call(GetClubMeURLResp getClubMeURLResp) {
                                   Log.i(TAG, "[RestApi] getClubMeURL: success.");
                                   callback.onSucceeded(getClubMeURLResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getClubMeURL", callback));
    }

    void getConCallChannelList(String[] channels, final Callback.DefaultCallback<GetConCallChannelListResponse> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getConCallChannelList(channels)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetConCallChannelListResponse>() {
                               @Override
                               public void call(GetConCallChannelListResponse response) {
                                   Log.i(TAG, "[RestApi] getConCallChannelList: success.");
                                   callback.onSucceeded(response);
                               }
                           },
                        getOnErrorHandler("[RestApi] getConCallChannelList", callback));
    }

    /**
     * The uid comes from getUID() when this method is called, not when the request later runs on
     * the worker thread.
     */
    void getDomainKey(final Callback.GetDomainKeyCallback callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getDomainKey(getUID())
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<Key>() {
                               @Override
                               public void call(Key key) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] Get domain key success.");
                                       callback.onSucceeded(key);
                                   }
                               }
                           },
                        getOnErrorHandler("Get domain key", callback));
    }

    void getEtherScanRedirect(String scan_type, String file_index, final Callback.DefaultCallback<EtherScanStatusRedirectResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getEtherScanRedirect(scan_type, file_index)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<EtherScanStatusRedirectResp>() {
                               @Override
                               public void call(EtherScanStatusRedirectResp resp) {
                                   Log.i(TAG, "[RestApi] getEtherScanRedirect: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getEtherScanRedirect", callback));
    }

    void getEtherScanStatus(String scan_type, final Callback.DefaultCallback<GetEtherScanStatusResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getEtherScanStatus(scan_type)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetEtherScanStatusResp>() {
                               @Override
                               public void call(GetEtherScanStatusResp resp) {
                                   Log.i(TAG, "[RestApi] getEtherScanStatus: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getEtherScanStatus", callback));
    }

    void getFanAvatar(String email, final Callback.DefaultCallback<GetAvatarResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getFanAvatar(email)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetAvatarResp>() {
                               @Override
                               public void call(GetAvatarResp getAvatarResp) {
                                   Log.i(TAG, "[RestApi] getFanAvatar: success.");
                                   callback.onSucceeded(getAvatarResp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getFanAvatar", callback));
    }

    void getFileInfo(List<String> fileInfoList, final Callback.DefaultCallback<GetFileInfoResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getFileInfo(fileInfoList)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetFileInfoResp>() {
                               @Override
                               public void call(GetFileInfoResp resp) {
                                   Log.i(TAG, "[RestApi] getFileInfo: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getFileInfo", callback));
    }

    void getGroupMembers(String cat_id, String checked_at, final Callback.DefaultCallback<GetGroupMemberResp> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getGroupMembers(cat_id, checked_at)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<GetGroupMemberResp>() {
                               @Override
                               public void call(GetGroupMemberResp resp) {
                                   Log.i(TAG, "[RestApi] getGroupMembers: success.");
                                   callback.onSucceeded(resp);
                               }
                           },
                        getOnErrorHandler("[RestApi] getGroupMembers", callback));
    }

    /**
     * Uses the current uid from getUID(), read at call time, together with amount and id. The
     * result is handed over as it arrives.
     */
    void getJsonCreateQRCode(double amount, int id, final Callback.DefaultCallback<CreateQRCode> callback) {
        final Scheduler scheduler = Schedulers.newThread();
        final Scheduler mainScheduler = AndroidSchedulers.mainThread();

        getJsonCreateQRCode(getUID(), amount, id)
                .subscribeOn(scheduler)
                .observeOn(mainScheduler)
                .subscribe(new Action1<CreateQRCode>() {
                               @Override
                               public void call(CreateQRCode createQRCode) {
                                   if (callback != null) {
                                       DebugLog.logInfo(TAG, "[RestApi] Get Json Create QR Code success.");
                                       callback.onSucceeded(createQRCode);
                                   }
                               }
                           },
                        getOnErrorHandler("Get Json Create QR Code", callback));
    }
}
