package bramevio.trueme.model;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import androidx.fragment.app.DialogFragment;
import bramevio.trueme.cloud.ruby.model.d2.s3p2p.S3P2PFileInfo;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.database.model.CreditItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.database.model.R2BoxAuthItem;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.service.VoipService;

import filelist.FileItem;
import app.util.BackgroundExecutor;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.database.dao.AccountDao;
import app.database.dao.AccountDao2;
import app.database.dao.InfoCenterDao;
import app.database.dao.Rr2AccountDao;

/**
 * 負責管理全域變數
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
	private final static String TAG = DebugLog.getTagPrefix() + "SwitchboardManager";

	/**
	 * A single shared instance holds the cached lists and the current VoIP call state. It is
	 * created once in getInstance.
	 */
	private static SwitchboardManager sInstance;

	// 聯絡人資訊
	private final List<ContactShortcut> mContactList = new ArrayList<>();
	private final List<CreditItem> mCreditItemList = new ArrayList<>();
	private final List<R2BoxTransactionItem> mR2BoxTransactionItemList = new ArrayList<>();
	private final List<R2BoxAuthItem> mInfoCenterList = new ArrayList<>();
	private final List<V2TreeNodeItem> mV2TreeNodeItemRootList = new ArrayList<>();

	private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListPurple = new ArrayList<>();
	private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListBlue = new ArrayList<>();
	private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListGreen = new ArrayList<>();
	private final List<V2TreeNodeItem> mV2TreeNodeItemLevelListWhite = new ArrayList<>();

	private final List<V2TreeNodeItem> mV2TreeNodeIteminvitedList = new ArrayList<>();

	private final List<FileItem> itemsToBatchDownload = new ArrayList<>();

	// 當前通話 voip 資訊
	private ContactShortcut mMakeCallContact;
	private ContactShortcut mRingContact;
	private ContactShortcut mTalkContact;

	// 編輯聯絡人狀態
	private boolean mbEditContactMode = false;

	private boolean mbCallDurationStart = false;
	private long mCallDuration = 0;

	private Context mContext;
	private AccountDao mAccountDAO;
	private Rr2AccountDao mRR2AccountDAO;
	private AccountDao2 mR9AccountDAO;
	private InfoCenterDao mInfoCenterDAO;

	private DialogFragment mDialogFragment;
	private String mEndCallReason;
	private LogItem mCallLogItem;
	private VoipCallEvent mVoipCallEvent;

	/**
	 * 更新聯絡人最後讀取時間 (History Last Read Time)，而這邊需要考慮是否要重新加載聯絡人列表的快取資料
	 * <p>
	 * {@link SwitchboardManager#loadContactListByDB()}
	 * {@link SwitchboardManager#syncContactListCache(ContactShortcut)}
	 * <p>
	 */
	public void updateContactLastReadTime(ContactShortcut contact, boolean bReloadDatabase) {
		if (contact == null) {
			DebugLog.logError(TAG, "updateContactLastReadTime should not be null");
			return;
		}
		DebugLog.logDebugFormat(TAG, "updateContactLastReadTime(): bReloadDatabase = %b", bReloadDatabase);
		final String updateUid = contact.getUid();
		// The database work runs on the background executor, so this method returns before the row
		// is read or written. If no row exists for the uid, nothing is updated or synced.
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				AccountItem item;

				// The DAO is picked by contact type, RR2 first and then R9. The update below must
				// use the same order so the row is written back to the table it came from.
				if (contact.isTypeRR2()) {
					item = mRR2AccountDAO.getByUid(updateUid);
				} else if (contact.isTypeR9Support()) {
					item = mR9AccountDAO.getByUid(updateUid);
				} else {
					item = mAccountDAO.findByUid(updateUid);
				}

				if (item == null) {
					DebugLog.logWarn(TAG, "get item is null");
					return;
				}

				DebugLog.logDebugFormatIfEnabled(TAG, "item.getAutoDeleteMsgEnable = %b", item.getAutoDeleteMsgEnable());

				// The stored read time only moves forward. An older time on the contact never
				// overwrites a newer one in the database.
				if (contact.getLastHistoryReadTime() > item.getLastHistoryReadTime()) {
					item.setLastHistoryReadTime(contact.getLastHistoryReadTime());
				}

				if (contact.isTypeRR2()) {
					if (!mRR2AccountDAO.updateById(item)) {
						DebugLog.logWarn(TAG, "update item fail");
					}
				} else if (contact.isTypeR9Support()) {
					if (!mR9AccountDAO.updateById(item)) {
						DebugLog.logWarn(TAG, "update item fail");
					}
				} else {
					if (!mAccountDAO.update2(item)) {
						DebugLog.logWarn(TAG, "update item fail");
					}
				}

				ContactShortcut updateContactShortcut = new ContactShortcut(item);
				// An empty last-log JSON is not copied. This keeps whatever the new
				// ContactShortcut built from the row.
				if (!TextUtils.isEmpty(item.getLastLagItemJsonString())) {
					updateContactShortcut.setLastLagItemJsonString(item.getLastLagItemJsonString());
				}

				// A full reload rebuilds the whole cached list. Otherwise only this contact's
				// cache entry is synced from the saved row.
				if (bReloadDatabase) {
					loadContactListByDB();
				} else {
					syncContactListCache(updateContactShortcut);
				}
			}
		});
	}

	public void updateEndCallLog(ContactShortcut fromContact, ContactShortcut targetContact, int call_state) {
		// A log is written only for call state 9, and only while mCallLogItem is still null.
		if (9 == call_state) {
			if (mCallLogItem == null) {
				addOutcallLog(fromContact, targetContact, false);
			}
		}
	}

	public void updateInfoCenterDAOItem(final R2BoxAuthItem item) {
		DebugLog.logDebug(TAG, "updateInfoCenterDAOItem()");
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				mInfoCenterDAO.update3(item);
			}
		});
	}

	/**
	 * 指定 context 參數後，就屬於建立 singleton。
	 */
	public static SwitchboardManager getInstance(Context context) {
		// The context is used only when the first instance is created. Later calls ignore their
		// argument and return the existing instance.
		if (sInstance == null) {
			synchronized (SwitchboardManager.class) {
				if (sInstance == null) {
					sInstance = new SwitchboardManager(context);
				}
			}
		}
		return sInstance;
	}

	public ContactShortcut getContactFromMap(ContactShortcut contactShortcut) {
		if (contactShortcut == null) {
			DebugLog.logWarn(TAG, "contactShortcut is null");
			return null;
		}
		// Lookup falls back in a fixed order: uid first, then SIP account, then email. A match at
		// an earlier step hides any later one.
		ContactShortcut accountMapItem = getContactFromMap(contactShortcut.getUid());

		if (accountMapItem == null) {
			DebugLog.logDebug(TAG, "check voip account map");
			accountMapItem = getContactBySipAccountFromMap(contactShortcut.getSipAccount());
		}

		if (accountMapItem == null) {
			DebugLog.logDebug(TAG, "check mail map");
			accountMapItem = getContactByMailFromMap(contactShortcut.getEmail());
		}

		return accountMapItem;
	}

	public List<V2TreeNodeItem> getV2TreeNodeDAOList(int mLevel, int filterParent) {
		List<V2TreeNodeItem> filterList = new ArrayList<>();

		if (mLevel == 1) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemRootList) {
				if (filterParent == v2TreeNodeItem.parentId) {
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 2) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListPurple) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 3) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListBlue) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 4) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListGreen) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else if (mLevel == 5) {
			for (V2TreeNodeItem v2TreeNodeItem : mV2TreeNodeItemLevelListWhite) {
				if (filterParent == v2TreeNodeItem.parentId) {
					DebugLog.logDebugFormatIfEnabled(TAG, "getV2TreeNodeDAOList: level = %d, parentId = %d, v2TreeNodeItem.parentId = %d", mLevel, filterParent, v2TreeNodeItem.getParentId());
					filterList.add(v2TreeNodeItem);
				}
			}
		} else {
			// Levels outside 1 to 5 return null, not an empty list. A valid level with no children
			// returns an empty list.
			return null;
		}

		return filterList;
	}

	/**
	 * 從資料庫加載聯絡人列表到記憶體
	 */
	public void loadContactListByDB(final bramevio.trueme.cloud.ruby.Callback.NormalCallback callback) {
		DebugLog.logDebug(TAG, "loadContactListByDB()");
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				List<ContactShortcut> updateContactShortcutList = new ArrayList<>();
				List<AccountItem> accountItemList = mAccountDAO.getAllByValidType();
				List<AccountItem> accountRR2ItemList = mRR2AccountDAO.getAllByTypeValid3();
				List<AccountItem> accountR9ItemList = mR9AccountDAO.getAllByTypeValid2();
				int accountSize = 0;
				if (accountItemList != null) {
					accountSize = accountItemList.size();
					DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountItemList.size = %d", accountItemList.size());
				}
				if (accountRR2ItemList != null) {
					accountSize += accountRR2ItemList.size();
					DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountRR2ItemList.size = %d", accountRR2ItemList.size());
				}
				if (accountR9ItemList != null) {
					accountSize += accountR9ItemList.size();
					DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountR9ItemList.size = %d", accountR9ItemList.size());
				}
				DebugLog.logDebugFormat(TAG, "loadContactListByDB: getAllByTypeValid, accountSize = %d", accountSize);
				if (accountSize > 0) {
					if (accountItemList != null) {
						// 略過類型為 9 的帳號
						for (AccountItem item : accountItemList) {
							// Type 9 accounts never enter the contact list, whatever other lists
							// hold.
							if (item.getType() == 9) {
								continue;
							}
							updateContactShortcutList.add(new ContactShortcut(item));
						}
					}
					if (accountRR2ItemList != null) {
						// 只加入 R2 聯絡人
						for (AccountItem item : accountRR2ItemList) {
							if (item.isTypeRR2Contact()) {
								updateContactShortcutList.add(new ContactShortcut(item));
							}
						}
					}
					if (accountR9ItemList != null) {
						// 只加入 R9 聯絡人
						for (AccountItem item : accountR9ItemList) {
							if (item.isR9Support()) {
								updateContactShortcutList.add(new ContactShortcut(item));
							}
						}
					}
				}
				// The array is sized by the total row count before filtering. When rows are
				// skipped it is longer than the list, and the extra slots stay null. When all
				// three queries are empty or null, an empty array still goes to initContactList.
				initContactList(updateContactShortcutList.toArray(new ContactShortcut[accountSize]), callback);
			}
		});
	}

	/**
	 * 將通訊紀錄保存至對應聯絡人物件 {@link ContactShortcut}
	 *
	 * @param item            通訊紀錄
	 * @param bReloadDatabase 是否重新加載聯絡人列表的快取資料
	 */
	public void setLastLogToContact(LogItem item, boolean bReloadDatabase) {
		DebugLog.logDebug(TAG, "setLastLogToContact()");

		ContactShortcut contact = getContactFromMap(item.getTargetId());
		// RR2 text logs are looked up in the RR2 map instead. This replaces the contact found by
		// the plain uid lookup above.
		if (item.getSubtype().equalsIgnoreCase("rr2_text_sent") || item.getSubtype().equalsIgnoreCase("rr2_text_received")) {
			contact = getRR2ContactFromMap(item.getTargetId());
		}

		if (contact == null) {
			DebugLog.logError(TAG, "setLastLogToContact(): contact is null");
			return;
		}

		DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: getType = " + contact.getType());

		// Only a log at least as new as the contact's last log replaces the last-log fields. A
		// timestamp equal to the current one also counts as newer.
		if (item.getCreatedDatetime() >= contact.getLastLogCreated()) {
			DebugLog.logWarn(TAG, "setLastLogToContact: logItem.getCreatedDatetime() > contact.getLastLogCreated()");
			// A zero miss-call time means none, so it does not clear an earlier value.
			if (item.getMissCallTime() != 0) {
				contact.setmLastMissCallTime(item.getMissCallTime());
			}
			if (contact.getAutoDeleteMsgEnable()) {
				contact.setAutoDeleteMsgTimestamp(item.getCreatedDatetime());
			}
			contact.setLastLogCreated(item.getCreatedDatetime());
			DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: logItem.getLogItemJsonString() = " + item.getLogItemJsonString());
			if (!TextUtils.isEmpty(item.getLogItemJsonString())) {
				contact.setLastLagItemJsonString(item.getLogItemJsonString());
			}
			if (item.isReceiveLogBySubType() && !item.isManualCallOperation()) {
				DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: contact.setLastHistoryUnReadTime()");
				contact.setLastHistoryUnReadTime(item.getCreatedDatetime());
			}
			updateContact(contact, bReloadDatabase);
		} else {
			// An older log still marks the contact unread if it was received and not a manual call
			// operation. It leaves the last-log fields as they are, and the contact is saved
			// either way.
			if (item.isReceiveLogBySubType() && !item.isManualCallOperation()) {
				DebugLog.logDebugIfEnabled(TAG, "setLastLogToContact: contact.setLastHistoryUnReadTime()");
				contact.setLastHistoryUnReadTime(item.getCreatedDatetime());
			}
			updateContact(contact, bReloadDatabase);
		}

	}

	public void stopVoipCall(int endReason) {
		DebugLog.logDebug(TAG, "stopVoipCall");
		// The end reason travels as the "end_reason" extra on a "voip_endcall" intent. VoipService
		// receives it through startService.
		Intent intent = new Intent("voip_endcall");
		intent.putExtra("end_reason", endReason);
		intent.setClass(mContext, VoipService.class);
		mContext.startService(intent);
	}

	public String getX3FileOwnerHash(String hash_name) {
		DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash: filePath = " + hash_name);
		// Empty input returns "" without reading preferences.
		if (TextUtils.isEmpty(hash_name)) {
			return "";
		}
		String value = "";
		hash_name = WalletUtils.stripNumberSuffix(hash_name);
		Map<String, String> filePathOwnerMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_owner", "key_file_x3_hash_owner_file_path_list");
		if (filePathOwnerMap != null) {
			for (Map.Entry<String, String> entry : filePathOwnerMap.entrySet()) {
				String key = entry.getKey().toString();
				value = entry.getValue();
				key = WalletUtils.stripNumberSuffix(key);
				// Names are compared after stripping the number suffix and the extension. A key
				// matches when its base name is a substring of the given one. The first matching
				// entry in map order wins, and no match gives "".
				if (WalletUtils.getFileNameWithoutExtension(hash_name).contains(WalletUtils.getFileNameWithoutExtension(key))) {
					DebugLog.logDebugIfEnabled(TAG, "getX3FileOwnerHash: value = " + value);
					return value;
				}
			}
		}
		return "";
	}

	public boolean isContainHashX3Group(String target_email) {
		boolean isContain = false;
		Map<String, String[]> mapX3GroupInfoJson = SharedPrefManager.getInstance().getStringArrayMapFromSharedPreferences("pref_x3_group_info", "key_file_x3_group_info_list");
		if (mapX3GroupInfoJson != null) {
			for (Map.Entry<String, String[]> entry : mapX3GroupInfoJson.entrySet()) {
				String key = entry.getKey().toString();
				String[] value = entry.getValue();
				if (!TextUtils.isEmpty(key)) {
					// The email only has to appear somewhere in the key. The group also needs at
					// least one member in its array to count.
					if (key.contains(target_email)) {
						DebugLog.logDebugFormatIfEnabled(TAG, "getContainHashX3Group: target_email = %s, value = %d", target_email, value.length);
						if (value.length > 0) {
							isContain = true;
							break;
						}
					}
				}
			}
		}
		return isContain;
	}

	public S3P2PFileInfo getX3FileInfoByFileNamePrefix(String s3p2p_file_name_with_prefix) {
		DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: s3p2p_file_name_with_prefix = " + s3p2p_file_name_with_prefix);
		if (TextUtils.isEmpty(s3p2p_file_name_with_prefix)) {
			return null;
		}

		S3P2PFileInfo s3p2pFileInfo = new S3P2PFileInfo();
		boolean isFindMatch = false;

		// With the marker, the part before it is the SHA-1 key. For example, "ab12>s3p2p_doc.pdf"
		// matches the stored entry keyed "AB12", since keys compare case-insensitively.
		if (s3p2p_file_name_with_prefix.contains(">s3p2p_")) {
			String[] tmp = s3p2p_file_name_with_prefix.split(">s3p2p_");
			final String hash_sha1 = tmp[0];
			Map<String, String> filePathOwnerMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
			if (filePathOwnerMap != null) {
				for (Map.Entry<String, String> entry : filePathOwnerMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue();
					if (!TextUtils.isEmpty(key)) {
						if (key.equalsIgnoreCase(hash_sha1)) {
							isFindMatch = true;
							S3P2PFileInfo newS3p2pFileInfo = new Gson().fromJson(value, S3P2PFileInfo.class);
							s3p2pFileInfo = newS3p2pFileInfo;
							DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: p2p_file_name = " + s3p2pFileInfo.p2p_file_name);
							DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: hash_sha1 = " + hash_sha1);
							break;
						}
					}
				}
			}
			if (isFindMatch) {
				return s3p2pFileInfo;
			}
		} else {
			// Without the marker, the whole name is searched as a substring of each stored JSON
			// value. The first hit in map iteration order is returned.
			Map<String, String> filePathOwnerMap = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_x3_hash_file_info", "key_file_x3_hash_info_list_all");
			if (filePathOwnerMap != null) {
				for (Map.Entry<String, String> entry : filePathOwnerMap.entrySet()) {
					String key = entry.getKey().toString();
					String value = entry.getValue();
					if (value.contains(s3p2p_file_name_with_prefix)) {
						isFindMatch = true;
						S3P2PFileInfo newS3p2pFileInfo = new Gson().fromJson(value, S3P2PFileInfo.class);
						s3p2pFileInfo = newS3p2pFileInfo;
						DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: p2p_file_name = " + s3p2pFileInfo.p2p_file_name);
						DebugLog.logDebugIfEnabled(TAG, "getX3FileInfoByFileNamePrefix: hash_sha1 = " + s3p2pFileInfo.fileSha1);
						break;
					}
				}
			}
			if (isFindMatch) {
				return s3p2pFileInfo;
			}
		}
		return null;
	}

	public S3P2PFileInfo getX3FileInfoByLinkToHash(String mLinkToHash) {
		S3P2PFileInfo s3p2PFileInfo = null;
		return s3p2PFileInfo;
	}

	public static String getStringByCallingStateId(int call_state) {
		switch (call_state) {
		case 0:
			return "STATE_NONE";
		case 1:
			return "STATE_CALL";
		case 2:
			return "STATE_RING";
		case 3:
			return "STATE_TALK";
		// Unknown call states give an empty string, not a label.
		default:
			return "";
		}
	}

	private static class MsgHandler extends Handler {
		/**
		 * A weak reference lets the handler hold the manager without keeping it alive. Messages
		 * that arrive after the manager is collected are logged and dropped.
		 */
		private WeakReference mWeakReference;

		MsgHandler(SwitchboardManager inst) {
			mWeakReference = new WeakReference(inst);
		}

		public void handleMessage(Message msg) {
			final SwitchboardManager inst = (SwitchboardManager) this.mWeakReference.get();
			if (inst != null && msg != null) {
				DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
				// Only what == 1 does work. 0 and any unknown code are ignored.
				switch (msg.what) {
				case 0:
				default:
					break;
				case 1:
					inst.onGetCallCurrentTimeMillis();
				}
			} else {
				DebugLog.logWarn(TAG, "MsgHandler: SwitchboardManager or msg is null");
			}
		}
	}

	private void setEndCallReason(String reason) {
		mEndCallReason = reason;
	}

	/**
	 * The batch download list is shared. Changes made by any caller are seen by all others.
	 */
	public List<FileItem> getBatchDownloadList() {
		return itemsToBatchDownload;
	}


	public long getCallDuration() {
		return mCallDuration;
	}

	/**
	 * Returns the backing list itself, so callers see and make changes in place.
	 */
	public List<ContactShortcut> getContactList() {
		return mContactList;
	}

	public List<CreditItem> getCreditItemList() {
		return mCreditItemList;
	}

	public DialogFragment getDialog() {
		return mDialogFragment;
	}

	public String getEndCallReason() {
		return mEndCallReason;
	}

	public List<R2BoxAuthItem> getInfoCenterList() {
		return mInfoCenterList;
	}

	public List<V2TreeNodeItem> getInvitedV2TreeNodeDAOList() {
		return mV2TreeNodeIteminvitedList;
	}

	public ContactShortcut getMakeCallContact() {
		return mMakeCallContact;
	}

	public List<R2BoxTransactionItem> getR2BoxTransactionItemList() {
		return mR2BoxTransactionItemList;
	}

	public ContactShortcut getRingContact() {
		return mRingContact;
	}

	public ContactShortcut getTalkContact() {
		return mTalkContact;
	}

	public VoipCallEvent getVoipCallEvent() {
		return mVoipCallEvent;
	}

	/**
	 * 是否為編輯聯絡人模式
	 *
	 * @return 是：進入編輯模式
	 */
	public boolean isEditContact() {
		return mbEditContactMode;
	}

	public boolean isCallDurationStart() {
		return mbCallDurationStart;
	}

}
