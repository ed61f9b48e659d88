/*
 * Holds one row of a box transaction history, such as a transfer, redeem or premium-tier entry,
 * and turns it into the category, contact-name and count strings a list cell shows. The three
 * static getUI methods each take the server's response item, which supplies category, type,
 * sub_type and counts, together with this stored row, which supplies status, transaction type,
 * emails and a JSON extra. They pick a localized string by comparing those values against the
 * class's string constants, most of them case-insensitively. Two static sets, keyed by the row id
 * through equals and hashCode, record which rows are pending in memory and which need a reload.
 */
package bramevio.trueme.database.model;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.cloud.ruby.model.BnsExtra;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxTransactionResp;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.DebugLog;
import app.util.WalletUtils;

import java.io.Serializable;
import java.util.HashSet;

public class R2BoxTransactionItem implements Serializable {
	private final static String TAG = "R2BoxTransactionItem";
	public static final String IX_SERVICE_DOMAIN_NAME = "admin-service.example";
	public static final String IX_SERVICE_ADMIN_EMAIL = "serviceAdmin@" + IX_SERVICE_DOMAIN_NAME;
	public static final String UNSPECIFIED_UID = "-1";
	public static final String PREMIUM_TICKET = "premium_ticket";
	public static final String X3_TICKET = "tag_x3";
	public static final String PROMOTION_TICKET = "promotion_ticket";
	public static final String SCRATCH_CARD = "scratch-card";
	/**
	 * Used as the response item's type value that routes a row to the ticket branches in all three
	 * getUI methods.
	 */
	public static final String RR2_TICKET_PPG = "ppg";
	public static final String CASH_BUY = "cash-buy";
	public static final String REDEEM = "redeem";
	public static final String USDT = "USDT";
	public static final String R2_PREMIUM = "R2 Premium";
	public static final String PremiumT1 = "Premium t1";
	public static final String PremiumT2 = "Premium t2";
	public static final String PremiumT3 = "Premium t3";
	public static final String PremiumT4 = "Premium t4";
	public static final String PremiumT5 = "Premium t5";
	public static final String R9_CONSOLE = "r9console";
	public static final String R2_SWAP = "r2tzswap";
	public static final String R9_CONSOLE_IX_ADMIN = "r9console-ix-admin";
	public static final String R9_CONSOLE_DOMAIN_ADMIN = "r9console-domain-admin";
	public static final String QRCODE_BUY = "QRCode-Buy";
	public static final String USDT_BUY = "USDT-Buy";
	public static final String UPGRADE = "upgrade";
	public static final String TRANSFER = "transfer";
	public static final String TRANSFER_DONE = "transfer: done";
	public static final String TRANSFER_START = "transfer: start";
	public static final String TRANSFER_RETURN = "transfer: return";
	public static final String REWARD = "reward";
	public static final String URL_LINK = "url-link";
	public static final String TRANSACTION_TYPE_QRCODE = "qrcode";
	public static final String DONE = "done";
	public static final String COMMODITY_REDEEM = "commodity_redeemed";
	public static final String START = "start";
	public static final String REJECTED = "rejected";
	public static final String CANCELED = "cancel";
	public static final String RETURNED = "returned";
	public static final String MONTH = "month";
	public static final String WEEK = "week";

	/**
	 * Static, so these sets are shared by every instance and outlive any one list; membership
	 * rests on equals and hashCode, that is on the id alone.
	 */
	private static HashSet<R2BoxTransactionItem> pendingSet = new HashSet<>();
	private static HashSet<R2BoxTransactionItem> pendingReloadSet = new HashSet<>();

	private long createdAt;
	private long id;
	private String items;
	private String receiverEMail;
	private String senderEMail;
	private String status;
	private String transactionID;
	/**
	 * Kept apart from type: type picks the main switch in getUIContactName and getUICounts, while
	 * transaction_type picks sub-cases such as redeem, qrcode or swap.
	 */
	private String transaction_type;
	private String type;
	private long updateAt;
	/**
	 * Filled by the nine-argument constructor from transaction id and status; the other
	 * constructors leave it empty.
	 */
	private String uId;
	/**
	 * Parsed as JSON into BnsExtra by getUICategory; the empty default parses to null there and is
	 * replaced by an empty BnsExtra.
	 */
	private String extra;

	/**
	 * Same defaults as the int constructor, with the row item type; id stays 0, so two rows built
	 * here compare equal until setId is called.
	 */
	public R2BoxTransactionItem() {
		this.createdAt = 0L;
		this.items = "";
		this.receiverEMail = "";
		this.senderEMail = "";
		this.status = "";
		this.transactionID = "";
		this.transaction_type = "";
		this.type = "";
		this.updateAt = 0L;
		this.uId = "";
		this.extra = "";
		this.mItemType = ITEM_TYPE_R2BOX_ITEM;
	}

	/**
	 * Values kept in mItemType to tell a real transaction row from a divider row.
	 */
	public static final int ITEM_TYPE_R2BOX_ITEM = 2;
	public static final int ITEM_TYPE_DIVIDER = 3;
	private int mItemType;

	/**
	 * Looks first for an X3 flag in the parsed extra, then switches on the response item's
	 * category; rows whose category matches no case fall back to this row's own type string.
	 */
	public static String getUICategory(GetR2BoxTransactionResp.List.Item item, R2BoxTransactionItem listItem, Context context) {
		// Gson returns null for empty or null input, which the next check replaces with an empty
		// BnsExtra so that the field reads below never meet a null object.
		BnsExtra bnsExtra = new Gson().fromJson(listItem.getExtra(), BnsExtra.class);
		if (bnsExtra == null) {
			bnsExtra = new BnsExtra();
		}
		DebugLog.logDebugIfEnabled(TAG, "getUICategory: " + "bnsExtra = " + new Gson().toJson(bnsExtra));

		// X3 ticket:
		if (!TextUtils.isEmpty(bnsExtra.tag_x3)
				&& (bnsExtra.tag_x3.equalsIgnoreCase("true"))) {
			// The flag is text, so only "true" in any letter case counts; any other value goes on
			// to the category switch.
			return ("X3 Service");
		}
		switch (item.category) {
			case R2_PREMIUM:
				final String statusString = listItem.status;
				// For ticket items the store name from extra wins; without it the label is built
				// from type and sub_type, for example "ppg" and "month" give "ppg-month".
				if (item.type.equalsIgnoreCase(RR2_TICKET_PPG)) {
					if (!TextUtils.isEmpty(bnsExtra.store_name)) {
						return bnsExtra.store_name;
					}
					return item.type + "-" + item.sub_type;
				} else if (!TextUtils.isEmpty(listItem.getTransactionType())
						&& listItem.getTransactionType().equalsIgnoreCase(R2_SWAP)) {
					// A swap that is returned or cancelled gets the same returned label; any other
					// status gets the done label.
					if (statusString.equalsIgnoreCase(RETURNED)) {
						return context.getString(R.string.d2_box_history_cell_event_category_r2_swap_returned_status);
					} else if (statusString.equalsIgnoreCase(CANCELED)) {
						return context.getString(R.string.d2_box_history_cell_event_category_r2_swap_returned_status);
					} else {
						return context.getString(R.string.d2_box_history_cell_event_category_r2_swap_done_status);
					}
				} else if (statusString.equalsIgnoreCase(RETURNED)) {
					return context.getString(R.string.d2_box_history_cell_event_category_r2_premium_returned_status);
				} else if (statusString.equalsIgnoreCase(REJECTED)) {
					return context.getString(R.string.d2_box_history_cell_event_category_r2_premium_rejected_status);
				} else if (statusString.equalsIgnoreCase(CANCELED)) {
					return context.getString(R.string.d2_box_history_cell_event_category_r2_premium_returned_status);
				}
				// Reached for an empty status or any status not matched above, so a plain done row
				// shows the done label.
				return context.getString(R.string.d2_box_history_cell_event_category_r2_premium_done_status);
			case PremiumT1:
				return (PremiumT1);
			case PremiumT2:
				return (PremiumT2);
			case PremiumT3:
				return (PremiumT3);
			case PremiumT4:
				return (PremiumT4);
			case PremiumT5:
				return (PremiumT5);
			default:
				return listItem.getType();
		}
	}

	/**
	 * Decides whether the signed-up user sent the row, then picks a label, first from transaction
	 * type for ticket items and otherwise from this row's type.
	 */
	public static String getUIContactName(GetR2BoxTransactionResp.List.Item item, R2BoxTransactionItem listItem, Context context) {
		// If the sender email is valid, the user is the sender only when it matches the stored
		// sign-up email, case-insensitively; if the sender email is not valid, a valid receiver
		// email alone marks the row as sent.
		boolean isSender = false; // true-send; false-receive
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		// IX server email
		if (WalletUtils.isValidEmail(listItem.getSenderEMail())) {
			if (contactShortcut.getEmail().equalsIgnoreCase(listItem.getSenderEMail())) {
				isSender = true;
			}
		} else {
			if (WalletUtils.isValidEmail(listItem.getReceiverEMail())) {
				isSender = true;
			}
		}

		final String statusString = listItem.status;

		// Ticket items with a transaction type return from this switch and never reach the type
		// switch below; unknown transaction types show the raw transaction type.
		if (item.type.equalsIgnoreCase(RR2_TICKET_PPG) && !TextUtils.isEmpty(listItem.getTransactionType())) {
			switch (listItem.getTransactionType()) {
				case REDEEM:
					// A status of url-link shows the scan label whatever the direction; otherwise
					// received rows show the scan label and sent rows the plain redeem label.
					if (!TextUtils.isEmpty(listItem.getStatus())
							&& listItem.getStatus().equalsIgnoreCase(URL_LINK)) {
						return context.getString(R.string.label_text_type_2_info_center_redeem_scan);
					} else {
						if (isSender == false) {
							return context.getString(R.string.label_text_type_2_info_center_redeem_scan);
						} else {
							return context.getString(R.string.label_text_type_2_info_center_redeem);
						}
					}
				case TRANSACTION_TYPE_QRCODE:
					return context.getString(R.string.label_text_type_2_info_center_qrcdoe);
				case TRANSFER:
					return context.getString(R.string.label_text_type_2_info_center_transfer);
				case R2_SWAP:
					return context.getString(R.string.label_text_type_2_info_center_r2tzswap);
				case R9_CONSOLE:
				case R9_CONSOLE_IX_ADMIN:
					return context.getString(R.string.d2_box_history_cell_name_r9_console_by_ix_admin);
				default:
					return listItem.getTransactionType();
			}
		}

		// Only status is null-checked below, and only in part; type must not be null here, since
		// switching on a null String throws.
		switch (listItem.getType()) {
			case R2_PREMIUM:
			case TRANSFER:
				if (!TextUtils.isEmpty(listItem.getTransactionType()) &&
						listItem.getTransactionType().equalsIgnoreCase(TRANSACTION_TYPE_QRCODE)) {
					return context.getString(R.string.point_transfer_history_cell_event_qrcode_in);
				}
				// Returned, rejected and cancelled rows all show one shared label before direction
				// is checked; the later two comparisons assume status is not null.
				if ((!TextUtils.isEmpty(statusString) && statusString.equalsIgnoreCase(RETURNED)) ||
						statusString.equalsIgnoreCase(REJECTED) ||
						statusString.equalsIgnoreCase(CANCELED)
				) {
					return context.getString(R.string.d2_box_history_cell_name_transfer_returned_or_rejected);
				}
				// The alias shown is the other party: the receiver for rows the user sent, the
				// sender for rows received.
				if (isSender == true) {
					return SwitchboardManager.getInstance().getContactAliasName(listItem.getReceiverEMail());
				} else {
					return SwitchboardManager.getInstance().getContactAliasName(listItem.getSenderEMail());
				}
			case PremiumT1:
			case PremiumT2:
			case PremiumT3:
			case PremiumT4:
			case PremiumT5:
				// Since && binds tighter than ||, this reads as (non-empty and returned) or
				// rejected; cancelled is not matched here, so a cancelled tier row falls through
				// to the redeem or plain label.
				if (!TextUtils.isEmpty(statusString) && statusString.equalsIgnoreCase(RETURNED)
						|| statusString.equalsIgnoreCase(REJECTED)) {
					return context.getString(R.string.d2_box_history_cell_name_recycle,
							item.category + " " + item.type);
				} else if (!TextUtils.isEmpty(listItem.getTransactionType()) && listItem.getTransactionType().equalsIgnoreCase(REDEEM)) {
					return context.getString(R.string.d2_box_history_cell_name_redeem,
							item.category + " " + item.type);
				} else {
					return item.category + " " + item.type;
				}
			// Sub-type month and week pick two different labels; any other sub-type shows the item
			// type.
			case REDEEM:
				if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(MONTH)) {
					return (context.getString(R.string.d2_box_history_cell_name_redeem_ticket));
				} else if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(WEEK)) {
					return (context.getString(R.string.d2_box_history_cell_name_redeem_voucher));
				}
				return item.type;
			case REWARD:
				return context.getString(R.string.d2_box_history_cell_name_reward_by_vip_invite);
			case UPGRADE:
				return context.getString(R.string.d2_box_history_cell_name_upgrade);
			case CASH_BUY:
				return context.getString(R.string.d2_box_history_cell_name_cash_buy);
			case SCRATCH_CARD:
				return context.getString(R.string.d2_box_history_cell_name_scratch_card);
			case R9_CONSOLE:
			case R9_CONSOLE_IX_ADMIN:
				return context.getString(R.string.d2_box_history_cell_name_r9_console_by_ix_admin);
			case R9_CONSOLE_DOMAIN_ADMIN:
				// Shows the other party's display name, with a transfer-out label when sent and a
				// transfer-in label when received.
				if (isSender) {
					return context.getString(R.string.d2_box_history_cell_name_r9_console_by_domain_admin_transfer_out,
							WalletUtils.getContactDisplayName(listItem.receiverEMail));
				} else {
					return context.getString(R.string.d2_box_history_cell_name_r9_console_by_domain_admin_transfer_in,
							WalletUtils.getContactDisplayName(listItem.senderEMail));
				}
			default:
				return listItem.getType();
		}
	}

	/**
	 * Builds the count text, prefixing "-" when the user sent the row and it was not returned,
	 * rejected or cancelled, since such rows are not shown as outgoing.
	 */
	public static String getUICounts(GetR2BoxTransactionResp.List.Item item, R2BoxTransactionItem listItem, Context context) {
		final String statusString = listItem.status;
		boolean status;
		// Set for returned, rejected or cancelled rows; every signed branch below uses it to drop
		// the minus sign.
		if (!TextUtils.isEmpty(statusString) &&
				(statusString.equalsIgnoreCase(RETURNED)
						|| statusString.equalsIgnoreCase(REJECTED)
						|| statusString.equalsIgnoreCase(CANCELED))) {
			status = true;
		} else {
			status = false;
		}

		boolean isSender = false; // true-send; false-receive
		ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
		// IX server email
		if (WalletUtils.isValidEmail(listItem.getSenderEMail())) {
			if (contactShortcut.getEmail().equalsIgnoreCase(listItem.getSenderEMail())) {
				isSender = true;
			}
		} else {
			if (WalletUtils.isValidEmail(listItem.getReceiverEMail())) {
				isSender = true;
			}
		}

		// Unlike the check above, this calls equalsIgnoreCase on status directly, so status must
		// not be null here.
		if (listItem.getStatus().equalsIgnoreCase(RETURNED)
				|| listItem.getStatus().equalsIgnoreCase(REJECTED)
				|| listItem.getStatus().equalsIgnoreCase(CANCELED)) {
			// Here the type tested against ppg is this row's type, while the guard checks that the
			// item's type is non-empty.
			if (!TextUtils.isEmpty(item.type) && listItem.getType().equalsIgnoreCase(RR2_TICKET_PPG)) {
				return item.counts + " " + item.type;
			}
			if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(MONTH)) {
				return (context.getString(R.string.d2_box_history_cell_r2_premium_transfer_ticket_mount_counts, item.counts));
			} else if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(WEEK)) {
				return (context.getString(R.string.d2_box_history_cell_r2_premium_transfer_voucher_week_counts, item.counts));
			}
		}
		switch (listItem.getType()) {
			case R2_PREMIUM:
			case REDEEM:
			case TRANSFER:
			case R9_CONSOLE_DOMAIN_ADMIN:
				// Example: a sent transfer row, status done, item type ppg, counts 5, gives
				// isSender true and status false, so the result is "-5 ppg"; the same row returned
				// gives "5 ppg".
				if (!TextUtils.isEmpty(item.type) && item.type.equalsIgnoreCase(RR2_TICKET_PPG)) {
					if (!isSender || status) {
						return item.counts + " " + item.type;
					} else {
						return "-" + item.counts + " " + item.type;
					}
				}
				if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(MONTH)) {
					if (!isSender || status) {
						return (context.getString(R.string.d2_box_history_cell_r2_premium_transfer_ticket_mount_counts, item.counts));
					} else {
						return ("-" + context.getString(R.string.d2_box_history_cell_r2_premium_transfer_ticket_mount_counts, item.counts));
					}
				} else if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(WEEK)) {
					if (!isSender || status) {
						return (context.getString(R.string.d2_box_history_cell_r2_premium_transfer_voucher_week_counts, item.counts));
					} else {
						return ("-" + context.getString(R.string.d2_box_history_cell_r2_premium_transfer_voucher_week_counts, item.counts));
					}
				}
				// A row in this group with neither a ticket type nor a month or week sub-type
				// leaves the switch and uses the bare signed count at the end.
				break;
			case CASH_BUY:
			case UPGRADE:
			case SCRATCH_CARD:
			case REWARD:
			case R9_CONSOLE_IX_ADMIN:
				if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(MONTH)) {
					return (context.getString(R.string.d2_box_history_cell_r2_premium_transfer_ticket_mount_counts, item.counts));
				} else if (!TextUtils.isEmpty(item.sub_type) && item.sub_type.equalsIgnoreCase(WEEK)) {
					return (context.getString(R.string.d2_box_history_cell_r2_premium_transfer_voucher_week_counts, item.counts));
				}
				// Rows received from these types carry no sign in the switch; without a month or
				// week sub-type they reach the signed fallback below.
				break;
			case PremiumT1:
			case PremiumT2:
			case PremiumT3:
			case PremiumT4:
			case PremiumT5:
				// Tier rows show the count followed by sub_type; returned, rejected or cancelled
				// rows never get a minus sign.
				if (status) {
					return String.valueOf(item.counts) + " " + item.sub_type;
				} else {
					if (!TextUtils.isEmpty(listItem.getTransactionType()) &&
							listItem.getTransactionType().equalsIgnoreCase(USDT)) {
						// if USDT txn, we don't add "+" or "-" before the value
						return String.valueOf(item.counts) + " " + item.sub_type;
					} else {
						if (isSender == false) {
							return String.valueOf(item.counts) + " " + item.sub_type;
						} else {
							// Example: counts 3, sub_type "t", sent and not returned gives "-3 t".
							return "-" + String.valueOf(item.counts) + " " + item.sub_type;
						}
					}
				}
		}

		// Fallback for any type not handled above, for example counts 10 on a sent done row gives
		// "-10" and on a received row "10".
		if (!isSender || status) {
			return String.valueOf(item.counts);
		} else {
			return "-" + String.valueOf(item.counts);
		}
	}

	/**
	 * Looks up by id through equals and hashCode, so any row object with the same id matches.
	 */
	public static boolean isInMemoryPending(R2BoxTransactionItem item) {
		return pendingSet.contains(item);
	}

	public static boolean isReloadNeeded(R2BoxTransactionItem item) {
		return pendingReloadSet.contains(item);
	}

	/**
	 * Adds the row to the reload set or removes it; removing a row that is not in the set does
	 * nothing.
	 */
	public static void needReload(R2BoxTransactionItem item, boolean need) {
		if (need) {
			pendingReloadSet.add(item);
		} else {
			pendingReloadSet.remove(item);
		}
	}

	/**
	 * The id must be set before adding and must not change while the row is in the set, or the
	 * hash lookup will no longer find it.
	 */
	public static void setInMemoryPending(R2BoxTransactionItem item, boolean pending) {
		if (pending) {
			pendingSet.add(item);
		} else {
			pendingSet.remove(item);
		}
	}

	/**
	 * Identity is the id alone; status, emails and the other fields are ignored, so two rows with
	 * one id are treated as the same row in both static sets.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof R2BoxTransactionItem))
			return false;

		return ((R2BoxTransactionItem) obj).getId() == getId();
	}

	/**
	 * Narrowing the long id to int keeps its low 32 bits; equal ids always give equal hashes,
	 * which keeps this consistent with equals.
	 */
	@Override
	public int hashCode() {
		return (int) getId();
	}

	/**
	 * Same defaults as the no-argument constructor, but the caller picks the item type, for
	 * example the divider value.
	 */
	public R2BoxTransactionItem(int itemType) {
		this.createdAt = 0L;
		this.items = "";
		this.receiverEMail = "";
		this.senderEMail = "";
		this.status = "";
		this.transactionID = "";
		this.transaction_type = "";
		this.type = "";
		this.updateAt = 0L;
		this.uId = "";
		this.extra = "";
		this.mItemType = itemType;
	}

	/**
	 * Builds a row from stored values; the -1 item type is replaced by the row type at the end,
	 * and id is left at 0 for setId.
	 */
	public R2BoxTransactionItem(long createdAt, String items,
			String receiverEMail, String senderEMail, String status,
			String transactionID, String transactionType, String type,
			long updateAt) {
		this.uId = "";
		this.extra = "";
		this.mItemType = -1;
		this.createdAt = createdAt;
		this.items = items;
		this.receiverEMail = receiverEMail;
		this.senderEMail = senderEMail;
		this.status = status;
		this.transactionID = transactionID;
		this.transaction_type = transactionType;
		this.type = type;
		this.updateAt = updateAt;
		// Combines transaction id and status, for example "tx7" and "done" give "tx7-done", so one
		// transaction in two states gets two uIds.
		this.uId = this.transactionID + '-' + this.status;
		this.mItemType = ITEM_TYPE_R2BOX_ITEM;
	}

	public long getCreatedAt() {
		return this.createdAt;
	}

	public String getExtra() {
		return this.extra;
	}

	/**
	 * This value is the only key used by equals and hashCode.
	 */
	public long getId() {
		return this.id;
	}

	public int getItemType() {
		return this.mItemType;
	}

	public String getItems() {
		return this.items;
	}

	public String getReceiverEMail() {
		return this.receiverEMail;
	}

	public String getSenderEMail() {
		return this.senderEMail;
	}

	public String getStatus() {
		return this.status;
	}

	public String getTransactionID() {
		return this.transactionID;
	}

	public String getTransactionType() {
		return this.transaction_type;
	}

	public String getType() {
		return this.type;
	}

	public String getUId() {
		return this.uId;
	}

	public long getUpdatedAt() {
		return this.updateAt;
	}

	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Changing the id of a row already held in either static set makes the set unable to find it.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setItems(String items) {
		this.items = items;
	}

	public void setReceiverEMail(String receiverEMail) {
		this.receiverEMail = receiverEMail;
	}

	public void setSenderEMail(String senderEMail) {
		this.senderEMail = senderEMail;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setTransactionId(String transactionID) {
		this.transactionID = transactionID;
	}

	public void setTransactionType(String transactionType) {
		this.transaction_type = transactionType;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Overwrites the derived uId as given; it is not rebuilt when status or transaction id later
	 * change.
	 */
	public void setUId(String uId) {
		this.uId = uId;
	}

	public void setUpdateAt(long updateAt) {
		this.updateAt = updateAt;
	}
}
