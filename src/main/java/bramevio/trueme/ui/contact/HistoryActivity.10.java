package bramevio.trueme.ui.contact;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.fiziico.r2.R;
import log.LogItemViewHolder;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.util.DebugLog;
import app.util.WalletUtils;
import java.util.List;

public class HistoryActivity extends BasePinCodeActivity
        implements View.OnClickListener, View.OnTouchListener,
        OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG = DebugLog.getTagPrefix() + "HistoryActivity";
    ListView listView;
    private ContactHistoryAdapter adapter;
    private ContactShortcut contactShortcut;
    private int itemCount;
    /**
     * Raw list; entries are cast to LogItem when read.
     */
    private final List logItems;
    private GroupItem groupItem;
    RelativeLayout replyHintContainer;
    ImageView replyHintCancel;
    private String filterText, replyMessageId;
    TextView replyHintText;
    RelativeLayout headerLayout;
    ImageView replyHintFile;
    ImageView replyHintImage;
    private LogItem logItem;
    /**
     * Item currently shown in the reply hint bar; null when no reply is active.
     */
    private LogItem highlightedLogItem;
    /**
     * Message id of the row to emphasize after a jump; empty after cancelling.
     */
    private String highlightText;
    private MessageDialogFragment.DialogListener dialogListener;
    private CreditTransferItem creditTransferItem;
    private MessageDialogFragment.DialogListener chatDialogListener;
    private MessageDialogFragment.DialogListener confirmListener;
    private LostFoundDialogPresenter dialogPresenter;
    private LostFoundDialogFragment.ActionListener downloadCallback;

    /**
     * Identical to createDiscardTransactionDialog except for dialog_tag. The tag is the only thing
     * that tells the two apart once dialogListener receives them.
     */
    private MessageDialogFragment createDiscardR2PremiumTransactionDialog(Context context) {
        DebugLog.logDebug(TAG, "getDiscardR2PremiumTransactionFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_DISCARD_R2_PREMIUM_TRANSACTION_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_discard_transaction));
        args.putString("description_text", context.getString(R.string.dialog_message_discard_transaction));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Cancelling the reply clears every piece of reply state and redraws the list. The logItem and
     * holder parameters are not used, and position is only logged.
     */
    private void bindReplyHintCancel(LogItem logItem, LogItemViewHolder holder, int position) {
        if (replyHintCancel != null) {
            replyHintCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintCancel.onClick: position = %d", position);
                    HistoryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.GONE);
                                filterText = "";
                                setDecryptedMsgMode(false, true);
                                // highlightText is cleared only while a highlighted item exists.
                                // This check must stay before highlightedLogItem is nulled on the
                                // next line, or highlightText would never be reset.
                                if (highlightedLogItem != null) {
                                    highlightText = "";
                                }
                                highlightedLogItem = null;
                                if (replyHintText != null)
                                    replyHintText.setText("");
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }
    }

    private MessageDialogFragment createDiscardTransactionDialog(Context context) {
        DebugLog.logDebug(TAG, "getDiscardTransactionFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_DISCARD_TRANSACTION_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_discard_transaction));
        args.putString("description_text", context.getString(R.string.dialog_message_discard_transaction));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Tapping the hint bar scrolls the list to the message being replied to.
     */
    private void bindReplyHintContainer(LogItem logItem, LogItemViewHolder holder, int position, View convertView) {
        if (replyHintContainer != null) {
            replyHintContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintContainer.onClick: position = %d", position);
                    // A click whose view is this row's replyHintCancel is ignored here, so
                    // cancelling does not also trigger a jump.
                    if (view == convertView.findViewById(R.id.replyHintCancel)) {
                        return;
                    }
                    if (highlightedLogItem != null) {
                        // Jump to the replied message in the list.
                        int i = 0;
                        // The loop does not stop at the first match. Each row whose id matches,
                        // ignoring case, posts its own selection. The posts run in order, so the
                        // last matching row is the one left selected.
                        for (i = 0; i < logItems.size(); i++) {
                            if (((LogItem) logItems.get(i)).getMessageId().equalsIgnoreCase(highlightedLogItem.getMessageId())) {
                                DebugLog.logDebugIfEnabled(TAG, "replyHintContainer: smoothScrollToPosition = " + i);
                                highlightText = highlightedLogItem.getMessageId();
                                int index = i;
                                // Posted so the selection runs after the current click handling,
                                // and after the refresh requested just below. getChildAt indexes
                                // visible children, so it can return null, which is checked.
                                listView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listView.setSelection(index);
                                        View v = listView.getChildAt(index);
                                        if (v != null) {
                                            v.requestFocus();
                                        }
                                    }
                                });
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else {
                        DebugLog.logWarn(TAG, "replyHintContainer: mLongClickedReplyLogItem is null");
                    }
                }
            });
        }
    }

    /**
     * Shares the tag "TAG_EXPIRED_DIALOG" with createExpiredRequestDownloadDialog. Neither shows a
     * cancel button, so the cancel text stored in the arguments is not displayed.
     */
    private MessageDialogFragment createExpiredR2CallDialog(Context context) {
        DebugLog.logDebug(TAG, "getExpiredR2CallFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_no_r2_point_and_make_call_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_no_r2_point_and_make_call_fail));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Opens the replied-to item, not this row's item. The holder passed along is the one from the
     * row that last bound the listener.
     */
    private void bindReplyHintFile(LogItem logItem, LogItemViewHolder holder, int position) {
        if (replyHintFile != null) {
            replyHintFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintFile.onClick: position = %d", position);
                    if (highlightedLogItem != null) {
                        openLogItem(highlightedLogItem, holder);
                    }
                }
            });
        }
    }

    private MessageDialogFragment createExpiredRequestDownloadDialog(Context context) {
        DebugLog.logDebug(TAG, "getExpiredRequestDownloadFragment()");
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(dialogListener);
        Bundle args = new Bundle();
        args.putString("dialog_tag", "TAG_EXPIRED_DIALOG");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_no_r2_point_and_request_save_file_to_r2_folder_fail));
        args.putString("description_text", context.getString(R.string.dialog_message_no_r2_point_and_request_save_file_to_r2_folder_fail));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Same as the file preview: the image preview also opens the replied-to item.
     */
    private void bindReplyHintImage(LogItem logItem, LogItemViewHolder holder, int position) {
        if (replyHintImage != null) {
            replyHintImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "replyHintImage.onClick: position = %d", position);
                    if (highlightedLogItem != null) {
                        openLogItem(highlightedLogItem, holder);
                    }
                }
            });
        }
    }

    /**
     * Returns null when context is null, so callers must handle a missing dialog. groupItem must
     * already be set. Deleted count at or above the member count picks the all-removed message;
     * for example 3 of 3 gives all-removed and 1 of 3 gives some-removed. Unlike the other
     * dialogs, no dialog_tag is set.
     */
    private MessageDialogFragment createGroupMemberDeletedDialog(Context context) {
        DebugLog.logDebug(TAG, "getGroupMemberDeletedDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(confirmListener);
        int memberNumber = groupItem.getMemberNumber();
        int numberOfMemberDeleted = groupItem.getNumberOfMemberDeleted();
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.group_warning_dialog_title));
        if (numberOfMemberDeleted >= memberNumber) {
            args.putString("description_text", context.getString(R.string.group_all_members_removed_dialog_message));
        } else {
            args.putString("description_text", context.getString(R.string.group_some_members_removed_dialog_message));
        }
        args.putString("confirm_button_text", context.getString(R.string.dialog_button_edit_group_member));
        args.putString("cancel_button_text", context.getString(R.string.dialog_button_delete_group));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Rebinds the download button for this row. The item is re-read by position and must pass
     * validation before anything happens. The subtype comes from that re-read item, while the file
     * path, read status and the item handed to the dialog come from the logItem captured when the
     * row was bound.
     */
    private void bindDownloadButton(LogItem logItem, LogItemViewHolder holder, int position) {
        if (holder.downloadButton != null) {
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DebugLog.logDebugFormat(TAG, "downloadButton.onClick: position = %d", position);
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        DebugLog.logError(TAG, "getValidatedLogItem is null");
                        return;
                    }

                    // Tapping while the file is still arriving, or when its read status is 5, does
                    // nothing. This guard only applies when the row has a fileProgress view;
                    // without one the tap falls through to the subtype switch.
                    if (null != holder.fileProgress
                            && (logItem.getReadStatus() == 5
                            || "file receiving".equals(logItem.getSubtype()))) {
                        DebugLog.logDebug(TAG, "downloadButton.onClick, receiving or receives fail");
                        return;
                    }

                    // Only "file received" rows react. Every other subtype, including "file send",
                    // ignores the tap.
                    switch (item.getSubtype()) {
                        case "file received":
                            // for this file type, check whether the account has expired first
                            if (WalletUtils.getFileTypeFromPath(logItem.getFilePath()) != 4) {
                                ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                                // A missing expiry record counts as not expired, so the confirm
                                // dialog is shown.
                                if (expiredTimeInfo != null && expiredTimeInfo.isExpired(true)) {
                                    showMessageDialog(createExpiredRequestDownloadDialog(getApplicationContext()));
                                } else {
                                    // Stores the row's item in the field before the confirm dialog
                                    // opens. The field keeps the last item a download was
                                    // confirmed for until the next tap replaces it.
                                    HistoryActivity.this.logItem = logItem;
                                    dialogPresenter.showConfirmDialog(7, 33, logItem.getLogItemJsonString(), downloadCallback);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * The member count is formatted into the message, so a group of 4 members shows 4. groupItem
     * must be non-null.
     */
    private MessageDialogFragment createGroupNfcDialog(Context context) {
        DebugLog.logDebug(TAG, "getGroupNFCFragment()");
        int count = groupItem.getAllMemberStringArray().length;
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(chatDialogListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_r2_group_start_new_nfc_confirm));
        args.putString("description_text", context.getString(R.string.dialog_message_r2_group_start_new_nfc_confirm, count));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Long-pressing a row turns it into the reply target shown in the hint bar. Returning false
     * leaves the long press unconsumed. That happens only for an invalid position or a file of
     * type 4. Every other case returns true, even unknown subtypes that change nothing.
     */
    private void bindLogBorderLongClick(LogItem logItem, LogItemViewHolder holder, int position, View convertView) {
        if (holder.logBorderContainer != null) {
            holder.logBorderContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    DebugLog.logDebugFormat(TAG, "logBorderContainer.onLongClick: position = %d", position);
                    LogItem item = getValidatedLogItem(position, false);
                    if (item == null) {
                        DebugLog.logError(TAG, "getValidatedLogItem is null");
                        return false;
                    }

                    switch (item.getSubtype()) {
                        case "file send":
                        case "file received": {
                            int mFileType = WalletUtils.getFileTypeFromPath(logItem.getFilePath());
                            if (mFileType == 4) {
                                return false;
                            }

                            // Decrypted-message mode is switched off for any non-type-4 file. This
                            // happens even when the read-status check below then refuses to show
                            // the hint bar.
                            setDecryptedMsgMode(false, false);

                            // Items with read status 3, or still pending in memory, cannot become
                            // a reply target.
                            if (logItem.getReadStatus() != 3 && !LogItem.isInMemoryPending(logItem)) {
                                if (replyHintContainer != null)
                                    replyHintContainer.setVisibility(View.VISIBLE);
                                if (headerLayout != null)
                                    headerLayout.setVisibility(View.VISIBLE);

                                // set message id
                                filterText = item.getMessageId();
                                // The item is highlighted only when it has a non-empty message id
                                // and the hint text view exists. filterText is overwritten either
                                // way.
                                if (!(TextUtils.isEmpty(filterText)) && replyHintText != null)
                                    highlightedLogItem = logItem;

                                // For type 2 files, a fixed label replaces the file name in the
                                // hint.
                                if (mFileType == 2)
                                    replyHintText.setText(R.string.reply_message_name_image_type);
                                else
                                    replyHintText.setText(logItem.getFileName());

                                // load image file
                                loadRepliedMsgImage(replyHintFile, replyHintImage, convertView, logItem, holder, position);
                            }
                            break;
                        }
                        // Text replies hide the file and image previews and the header. File
                        // replies show the header instead.
                        case "text_sent":
                        case "text_received": {
                            setDecryptedMsgMode(false, false);

                            if (replyHintImage != null)
                                replyHintImage.setVisibility(View.GONE);
                            if (replyHintFile != null)
                                replyHintFile.setVisibility(View.GONE);

                            if (replyHintContainer != null)
                                replyHintContainer.setVisibility(View.VISIBLE);
                            if (headerLayout != null)
                                headerLayout.setVisibility(View.GONE);

                            // set message id
                            filterText = item.getMessageId();
                            if (!(TextUtils.isEmpty(filterText))) {
                                if (replyHintText != null) {
                                    replyHintText.setText(holder.replyText);
                                    highlightedLogItem = logItem;
                                }
                                DebugLog.logDebugIfEnabled(TAG, "logBorderContainer: replyHintText = " + replyHintText.getText().toString());

                                // The list is refreshed here only when a message id was set. The
                                // file branch never refreshes the list.
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
    }

}
