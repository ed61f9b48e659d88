package bramevio.trueme.model;
import android.content.Context;
import android.text.TextUtils;
import androidx.fragment.app.DialogFragment;
import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.Callback.V2TreeNodeCallBack;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnAddContactRequestCallback;
import bramevio.trueme.model.listeners.OnRubyAccountCallback;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import util.AppLogger;
import app.util.BackgroundExecutor;
import app.util.FabricEvents;
import util.FileUtils;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.database.dao.AccountDao;
import dao.R9AccountDao;
import app.database.dao.CreditDao;
import app.database.dao.InfoCenterDao;
import app.database.dao.R2BoxTransactionDAO;
import app.database.dao.Rr2AccountDao;
import app.database.dao.V2TreeNodeDAO;

/**
 * Keeps in-memory copies of the credit, R2Box transaction, info-center and invited tree-node
 * tables, and listens to the Ruby cloud and account managers once init has run.
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
	private static final String TAG = AppLogger.getTagPrefix() + "SwitchboardManager";

	private Context mContext;
	private int mCallingState ;
	private SharedPrefManager mSharedPrefManager;

	private AccountDao mAccountDAO;
	private Rr2AccountDao mRR2AccountDAO;
	private R9AccountDao mR9AccountDAO;
	private CreditDao mCreditDAO;
	private R2BoxTransactionDAO mR2BoxTransactionDAO;
	private InfoCenterDao mInfoCenterDAO;
	private V2TreeNodeDAO mV2TreeNodeDAO;

	private final List<CreditItem> mCreditItemList = new ArrayList<>();
	private final List<R2BoxTransactionItem> mR2BoxTransactionItemList = new ArrayList<>();
	private final List<R2BoxAuthItem> mInfoCenterList = new ArrayList<>();
	private final List<V2TreeNodeItem> mV2TreeNodeIteminvitedList = new ArrayList<>();


	
	private DialogFragment mDialogFragment;
	private MessageDialogFragment mMessageDialogFragment;



	/**
	 * dismissAllowingStateLoss lets this run even after the host has saved its state. Nulling the
	 * fields makes a second call do nothing.
	 */
	public void hideDialog() {
		if (null != mDialogFragment) {
			mDialogFragment.dismissAllowingStateLoss();
			mDialogFragment = null;
		}

		if (null != mMessageDialogFragment) {
			mMessageDialogFragment.dismissAllowingStateLoss();
			mMessageDialogFragment = null;
		}
	}



	/**
	 * Every DAO field is assigned only here, so the DAO-backed methods below need init to have run
	 * first. The DAOs are created before the listeners are registered and before the first contact
	 * load.
	 */
	public void init(int callingState) {
		AppLogger.logInfoFormat(TAG, "init(): old state = %s, new state = %s",
			getStringByCallingStateId(mCallingState), getStringByCallingStateId(callingState));
		mCallingState = callingState;

		mAccountDAO = new AccountDao(mContext);
		mRR2AccountDAO = new Rr2AccountDao(mContext);
		mR9AccountDAO = new R9AccountDao(mContext);
		mCreditDAO = new CreditDao(mContext);
		mR2BoxTransactionDAO = new R2BoxTransactionDAO(mContext);
		mInfoCenterDAO = new InfoCenterDao(mContext);
		mV2TreeNodeDAO = new V2TreeNodeDAO(mContext);

		// 註冊RubyCloud監聽
		RubyCloudManager.getInstance(mContext).registerRubyCloudListener(this);

		// 註冊RubyAccount監聽
		RubyAccountManager.getInstance(mContext).registerOnRubyAccountListener(this);

		loadContactListByDB();
	}

	/**
	 * A null contact returns before anything is queued, so the callback never fires. The
	 * stored-contact lookup and the DAO read run on the caller's thread; only the write and the
	 * reload run in the background.
	 */
	public void insertOrUpdate(ContactShortcut contact, final NormalCallback callback) {
		AppLogger.logDebug(TAG, "insertOrUpdate()");

		if (contact == null) {
			AppLogger.logError(TAG, "contact should not be null");
			return;
		}

		Context context = ApplicationContextHelper.getInstance().getContext();
		boolean isNeedSupportName;

		// The lookup goes through the in-memory contact map, so it sees the state of the last
		// load, not rows written since.
		final ContactShortcut storeContact = SwitchboardManager.getInstance()
				.getContactByMailFromMap(contact.getEmail());

		if (storeContact == null) {
			isNeedSupportName = true;
			if (contact.isTypeR9Support()) {
				contact.setUsername(context.getString(
						R.string.auto_added_supported_user_default_display_username,
						contact.getUsername()));
				AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: addRubyAccount = " +
						contact.getUsername());
			} else {
				contact.setUsername(contact.getUsername());
				AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: addRubyAccount = " +
						contact.getUsername());
			}

		} else {
			isNeedSupportName = false;
			contact.setLastHistoryReadTime(storeContact.getLastHistoryReadTime());
			contact.setLastHistoryUnReadTime(storeContact.getLastHistoryUnReadTime());
			contact.setGroupName(storeContact.getGroupName());
			contact.setAutoDeleteMsgEnable(storeContact.getAutoDeleteMsgEnable());
			contact.setAutoDeleteMsgTimestamp(storeContact.getAutoDeleteMsgTimestamp());
			if (!TextUtils.isEmpty(storeContact.getLastLagItemJsonString()))
				contact.setLastLagItemJsonString(storeContact.getLastLagItemJsonString());
			contact.setLastLogCreated(storeContact.getLastLogCreated());
		}
		AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: isNeedSupportName = " + isNeedSupportName);

		// The table is chosen by contact type: RR2, then R9 support, then the plain account table.
		// The write at the end of the background task uses the same order, so keep the two in
		// step.
		final AccountItem origin;
		String uid = contact.getUid();
		if (contact.isTypeRR2()) {
			origin = mRR2AccountDAO.getByUid(uid);
		} else if (contact.isTypeR9Support()) {
			origin = mR9AccountDAO.getByUid(uid);
		} else {
			origin = mAccountDAO.findByUid(uid);
		}
		// A stored row of type 0 marks a server import. That type is kept on the new row and,
		// below, so is the stored username.
		final boolean isImportByServer = origin != null && origin.getType() == 0;
		AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: isImportByServer = " + isImportByServer);

		BackgroundExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				AccountItem item = new AccountItem(contact);
				AppLogger.logDebugFormatIfEnabled(TAG, "insertOrUpdate: AccountItem = %s", new Gson().toJson(item));
				if (isImportByServer)
					item.setType(0);
				item.setUid(contact.getUid());
				item.setDomainId(contact.getDomainId());
				// 1.匯入帳號，如果原先本別已經有了就是按照原有暱稱
				// 2.原先沒有，就是使用傳過來的
				if (isImportByServer) {
					item.setUsername(origin.getUsername());
				} else {
					if (isNeedSupportName) {
						item.setUsername(contact.getUsername());
					} else {
						item.setUsername(contact.getUsername());
						// An existing contact whose R9 support type is 1 keeps the username
						// already stored in its row.
						if (contact.getR9SupportType() == 1) {
							item.setUsername(origin.getUsername());
						}
					}
				}
				AppLogger.logDebugIfEnabled(TAG, "insertOrUpdate: AccountItem = " +
						new Gson().toJson(item));
				if (contact.isTypeRR2()) {
					mRR2AccountDAO.insertOrUpdate(item);
				} else if (contact.isTypeR9Support()) {
					mR9AccountDAO.insertOrUpdate(item);
				} else {
					mAccountDAO.insertOrUpdate(item);
				}
				// The callback is handed to the reload, so the caller hears back only after the
				// list is refreshed.
				loadContactListByDB(callback);
			}
		});
	}

	/**
	 * Writes only to the RR2 table, keyed by its own uid method, and always stores an empty photo
	 * string.
	 */
	public void insertOrUpdateByRR2Uid(ContactShortcut contact, final NormalCallback callback) {
		AppLogger.logDebug(TAG, "insertOrUpdateByRR2Uid()");

		if (contact == null) {
			AppLogger.logError(TAG, "contact should not be null");
			return;
		}

		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				AccountItem item = new AccountItem(contact);
				item.setUid(contact.getUid());
				item.setDomainId(contact.getDomainId());
				item.setUsername(contact.getUsername());
				item.setPhotoBitmapString("");
				mRR2AccountDAO.insertOrUpdateByRr2Uid(item);

				loadContactListByDB(callback);
			}
		});
	}

	/**
	 * The checks run in this order: empty email or local part, inviting oneself, already a
	 * contact, invalid email. Each one returns silently, with nothing sent to the server.
	 */
	public void inviteVipContact(String email) {
		AppLogger.logDebug(TAG, "inviteVipContact()");
		AppLogger.logDebugFormatIfEnabled(TAG, "inviteVipContact: email = %s", email);

		String username = FileUtils.getLocalPart(email);
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(email)) {
			AppLogger.logError(TAG, "inviteVipContact: username and email should not be null");
			return;
		}
			AppLogger.logInfo(TAG, "inviteVipContact: Add contact");
			ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
			if (signUpContact != null) {
				String signUpEmail = signUpContact.getEmail();
				if (signUpEmail != null && signUpEmail.equals(email)) {
					AppLogger.logError(TAG, "Failed to add yourself");
					return;
				}
			}

			
			// 下面這幾行是先在本地檢查聯絡人是否已經存在，已存在就不讓他再次申請
			boolean bExistInList = getInstance().getContactByMailFromMap(email) != null;
			if (bExistInList) {
				AppLogger.logDebugFormat(TAG, "bExistInList = %b", bExistInList);
				return;
			}

			boolean bEmailValid = FileUtils.isValidEmail(email);
			if (!bEmailValid) {
				AppLogger.logDebugFormat(TAG, "bEmailValid = %b", bEmailValid);
				return;
			}

			// A contact outside the sign-up domain gets the full email in the default display
			// name; one inside it gets only the local part.
			if (!signUpContact.isSameDomain(email) && username.equalsIgnoreCase(
					FileUtils.getLocalPart(email))) {
				username = email;
			}
			Context context = ApplicationContextHelper.getInstance().getContext();
			final ContactShortcut contact = new ContactShortcut(1, "-1", "0",
				context.getString(
					R.string.request_add_vip_invitation_firend_default_display_username, username),
				"", email, "", "", false,
				"" , "");
			// Not-found and failure are only logged; the caller gets no result either way.
			RubyCloudManager.getInstance().addRubyAccount(contact, new OnRubyAccountCallback() {
				
				@Override
				public void onSucceeded(ContactShortcut contact) {
                    AppLogger.logInfo(TAG, "inviteVipContact: addRubyAccount: onSucceeded()");
					FabricEvents.logInviteVipContact();
					if (contact != null) {
						addContact(contact, new OnAddContactRequestCallback() {

							@Override
							public void onInviteContact(ContactShortcut contact) {
								// Only a contact the server returns with type 1 triggers the
								// add-request command.
								if (contact.getType() == 1) {
									AppLogger.logDebug(TAG, "inviteVipContact: ADD_REQUEST");
									RubyAccountManager.getInstance().sendAddVoipCommand(true, 1,
											contact.getUsername(), contact.getSipAccount(), contact.getEmail());
								}
							}
						});
						
					} else {
						AppLogger.logError(TAG, "inviteVipContact: contact is null");
					}
				}
				
				@Override
				public void onNotFound() {
                    AppLogger.logWarn(TAG, "inviteVipContact: addRubyAccount: onNotFound()");
				}
				
				@Override
				public void onFailed(RestfulError error) {
                    AppLogger.logError(TAG, "inviteVipContact: addRubyAccount: onFailed()");
				}
			});
	}


	/**
	 * Returns false for a null contact, an empty uid or a missing row. The table is chosen by type
	 * as in insertOrUpdate.
	 */
	public boolean isContactAutoDelete(ContactShortcut contact) {
		AppLogger.logDebug(TAG, "isContactAutoDelete()");

		if (contact == null) {
			AppLogger.logDebug(TAG, "isContactAutoDelete: contact is null");
			return false;
		}

		String updateUid = contact.getUid();
		if (TextUtils.isEmpty(updateUid)) {
			AppLogger.logError(TAG, "isContactAutoDelete: updateUid should not be empty");
			return false;
		}

		AccountItem item = null;
		if (contact.isTypeRR2()) {
			item = mRR2AccountDAO.getByUid(updateUid);
		} else if (contact.isTypeR9Support()) {
			item = mR9AccountDAO.getByUid(updateUid);
		} else {
			item = mAccountDAO.findByUid(updateUid);
		}

		if (item == null) {
			AppLogger.logDebug(TAG, "isContactAutoDelete: item is null");
			return false;
		}

		return item.getAutoDeleteMsgEnable();
	}


	/**
	 * Keys match by substring, so any stored key containing target_email counts. Hashes are
	 * compared ignoring case, and the first hit returns true.
	 */
	public boolean isContainHashX3Group(String target_email, final String hash) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String[]> map = mgr.getStringArrayMapFromSharedPreferences(
				"pref_x3_group_info",
				"key_file_x3_group_info_list");
		if (map != null) {
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				String key_email = entry.getKey().toString();
				String[] value_hash = entry.getValue();
				if (!TextUtils.isEmpty(key_email) && key_email.contains(target_email)) {
					AppLogger.logDebugFormatIfEnabled(TAG,
							"getContainHashX3Group: target_email = %s, value = %d",
							target_email, value_hash.length);
					for (String x3_hash : value_hash) {
						if (hash.equalsIgnoreCase(x3_hash)) {
							AppLogger.logDebugFormatIfEnabled(TAG,
									"getContainHashX3Group: hasX3FileHash target_email = %s, value = %d",
									target_email, value_hash.length);
							return true;
						}
					}
				}
			}
		}
		return false;
	}


	/**
	 * True when a group whose key contains da_bao holds a file whose target emails include the
	 * signed-in user's email, ignoring case.
	 */
	public boolean isContainSharedHashX3Group(String da_bao) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String[]> map = mgr.getStringArrayMapFromSharedPreferences(
				"pref_x3_group_info",
				"key_file_x3_group_info_list");
		if (map != null) {
			for (Map.Entry<String, String[]> entry : map.entrySet()) {
				String key_email = entry.getKey().toString();
				String[] value_hash = entry.getValue();
				if (!TextUtils.isEmpty(key_email) && key_email.contains(da_bao)) {
					if (value_hash != null && value_hash.length > 0) {
						for (String x3_hash : value_hash) {
							S3P2PFileInfo info = getX3FileInfoByHash(x3_hash);
							if (info != null && info.target_emails != null) {
								for (String email : info.target_emails) {
									// 这是发给我的包裹
									if (email.equalsIgnoreCase(FileUtils.loadSignUpContactOrNull().getEmail())) {
										AppLogger.logDebugFormatIfEnabled(TAG,
												"isContainSharedHashX3Group: email = %s, value = %d",
												email, value_hash.length);
										return true;
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}


	public boolean isFakeMode() {
		return mSharedPrefManager.loadIsFakeMode();
	}

	
	/**
	 * Matches the whole key ignoring case; the stored value plays no part in the result.
	 */
	public boolean isImportListR9Support(String email) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String> map = mgr.getStringMapFromSharedPreferences(
				"pref_contacts_import",
				"key_r9_support_import_list");
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key_email = entry.getKey().toString();
				String value_email = entry.getValue();
				if (!TextUtils.isEmpty(key_email) && key_email.equalsIgnoreCase(email)) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isLastLogUnRead(LogItem logItem) {
		AppLogger.logDebug(TAG, "isLastLogUnRead()");

		ContactShortcut contact = getContactFromMap(logItem.getTargetId());
		if (contact == null) {
			AppLogger.logError(TAG, "isLastLogUnRead(): contact is null");
			return false;
		}

		// The comparison is >=, so a log created at exactly the contact's last-log time still
		// counts as unread.
		if (logItem.getCreatedDatetime() >= contact.getLastLogCreated()) {
            AppLogger.logDebugIfEnabled(TAG, "logItem.getCreatedDatetime() > contact.getLastLogCreated()");
			return true;
		}

		return false;
	}


	/**
	 * The first key that equals the hash, ignoring case, decides the answer. Its JSON counts as
	 * primary only when its type is "primary", ignoring case.
	 */
	public boolean isPrimaryX3FileInfoByHash(String hash) {
		SharedPrefManager mgr = SharedPrefManager.getInstance();
		Map<String, String> map = mgr.getStringMapFromSharedPreferences(
				"pref_x3_hash_file_info",
				"key_file_x3_hash_info_list_all");
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key_hash = entry.getKey().toString();
				String value_signed_hash_array_list_json_string = entry.getValue();

				if (!TextUtils.isEmpty(key_hash) && key_hash.equalsIgnoreCase(hash)) {
					Gson gson = new Gson();
					S3P2PFileInfo info = gson.fromJson(
							value_signed_hash_array_list_json_string, S3P2PFileInfo.class);

					String p2p_file_info_type = info.type;
					return "primary".equalsIgnoreCase(p2p_file_info_type);
				}

			}
		}
		return false;
	}


	public void loadContactListByDB() {
        loadContactListByDB(null);
    }


	/**
	 * The list is cleared on the caller's thread before the background read, so readers see it
	 * empty until the reload finishes. The callback must be non-null and is called even when there
	 * are no rows.
	 */
	public void loadCreditDAOcreditItemList(final NormalCallback callback) {
		AppLogger.logDebug(TAG, "loadCreditHistoryList()");
		
		mCreditItemList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				List<CreditItem> crefitItemList = mCreditDAO.getAll();
				int creditRowSize = 0;
				if (crefitItemList != null) {
					AppLogger.logDebugFormat(TAG,
						"loadCreditHistoryList: crefitItemList.size = %d",
						crefitItemList.size());
					creditRowSize = crefitItemList.size();
				}
				AppLogger.logDebugFormat(TAG,
					"loadCreditHistoryList: creditRowSize = %d", creditRowSize);
				if (creditRowSize > 0) {
					CreditItem[] creditItemArray = new CreditItem[creditRowSize];
					
					if (crefitItemList != null) {
						mCreditItemList.addAll(crefitItemList);
					}
				}
				callback.onSucceeded();
			}
		});
	}


	/**
	 * The callback runs before the info-center listeners are notified, and both run on the
	 * background thread.
	 */
	public void loadInfoCenterDAOList(final NormalCallback callback) {
		AppLogger.logDebug(TAG, "loadInfoCenterDAOList()");

		mInfoCenterList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<R2BoxAuthItem> itemList = mInfoCenterDAO.getAll();
				int itemRowSize = 0;
				if (itemList != null) {
					AppLogger.logDebugFormat(TAG,
							"loadInfoCenterDAOList: itemList.size = %d",
							itemList.size());
					itemRowSize = itemList.size();
				}
				AppLogger.logDebugFormat(TAG,
						"loadInfoCenterDAOList: itemRowSize = %d", itemRowSize);
				if (itemRowSize > 0) {
					R2BoxAuthItem[] infoItemArray = new R2BoxAuthItem[itemRowSize];

					if (itemList != null) {
						mInfoCenterList.addAll(itemList);
					}
				}
				callback.onSucceeded();
				onNotifyUpdateInfoCenterList();
			}
		});
	}

	/**
	 * Only nodes with a negative parentId are kept. A null or empty result calls onFail, with no
	 * listener notification.
	 */
	public void loadInvitedV2TreeNodeDAOList(final int my_level, final V2TreeNodeCallBack callback) {
		AppLogger.logDebug(TAG, "loadInvitedV2TreeNodeDAOList(), level = " + my_level);

		mV2TreeNodeIteminvitedList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<V2TreeNodeItem> itemList = mV2TreeNodeDAO.getAllRootNodes(my_level);
				if (itemList != null) {
					AppLogger.logDebugFormat(TAG,
							"loadInvitedV2TreeNodeDAOList: itemList.size = %d, level = %d",
							itemList.size(), my_level);
					if (itemList.size() > 0 && itemList != null) {
						for (V2TreeNodeItem item : itemList) {
							if (item.parentId < 0) {
								mV2TreeNodeIteminvitedList.add(item);
							}
						}
						// The callback receives the member list itself, so a later load clears
						// what the caller holds.
						callback.onSucceeded(mV2TreeNodeIteminvitedList);
						onNotifyUpdateV2TreeNodeList();
					} else {
						callback.onFail();
					}
				} else {
					callback.onFail();
				}
			}
		});
	}

	/**
	 * As with the info-center load, the callback comes first, then the transaction-list
	 * notification, both on the background thread.
	 */
	public void loadR2BoxTransactionDAOList(final NormalCallback callback) {
		AppLogger.logDebug(TAG, "loadR2BoxTransactionDAOList()");

		mR2BoxTransactionItemList.clear();
		BackgroundExecutor.getInstance().execute(new Runnable() {

			@Override
			public void run() {
				List<R2BoxTransactionItem> itemList = mR2BoxTransactionDAO.getAll();
				int itemRowSize = 0;
				if (itemList != null) {
					AppLogger.logDebugFormat(TAG,
							"loadR2BoxTransactionDAOList: itemList.size = %d",
							itemList.size());
					itemRowSize = itemList.size();
				}
				AppLogger.logDebugFormat(TAG,
						"loadR2BoxTransactionDAOList: itemRowSize = %d", itemRowSize);
				if (itemRowSize > 0) {
					R2BoxTransactionItem[] r2BoxTransactionItemArray = new R2BoxTransactionItem[itemRowSize];

					if (itemList != null) {
						mR2BoxTransactionItemList.addAll(itemList);
					}
				}
				callback.onSucceeded();
				onNotifyUpdateR2BoxTransactionList();
			}
		});
	}

}
