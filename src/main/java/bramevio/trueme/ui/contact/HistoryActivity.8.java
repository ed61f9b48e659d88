package bramevio.trueme.ui.contact;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import callback.EncryptCallback3;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import crypto.FileCryptoManager;
import util.FileUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import util.AppLogger;
import app.util.WalletUtils;
import viewholder.LogItemViewHolder;

/**
 * Shows the message and transfer history with one contact, and handles reply hints, highlighting
 * and encrypted transfers.
 */
public class HistoryActivity extends BasePinCodeActivity
        implements View.OnClickListener, View.OnTouchListener, OnHistoryActivityUpdateListener, OnRubyLogListener {
    static final String TAG9 = AppLogger.getTagPrefix() + "HistoryActivity";

    private ContactShortcut contactShortcut;
    private Context context;

    ListView listView;
    RelativeLayout replyHintContainer;
    ImageView replyHintImage;
    ImageView replyHintFile;
    TextView replyHintText;
    RelativeLayout headerLayout;

    private ContactHistoryAdapter adapter;
    private ContactShortcut shortcut;
    private String targetId;
    private String address;
    /**
     * logItems is a raw List; its elements are cast to LogItem where read.
     */
    private final List logItems;
    private boolean autoDeleteEnabled;
    private String filterText;
    private String pendingReplyId;
    private boolean canProcess;
    private String highlightText;
    private LogItemViewHolder clickedItemTag;
    private LogItem highlightedLogItem;
    private LogItem logItem;
    private Long lastCreatedDatetime;
    private MessageDialogFragment.DialogListener autoDeleteDialogListener;

    /**
     * Stamps the current time as the contact's last history read time and stores it through the
     * switchboard. It only logs a warning when contactShortcut is null.
     */
    private void markContactRead() {
        if (contactShortcut == null) {
            AppLogger.logWarn(TAG9, "setLastHistoryReadTime() mPeerContact is null");
            return;
        }
        AppLogger.logDebug(TAG9,"setLastHistoryReadTime()");
        contactShortcut.setLastHistoryReadTime(System.currentTimeMillis());
        SwitchboardManager.getInstance(HistoryActivity.this).updateContactLastReadTime(contactShortcut,false);
    }

    /**
     * Sends a box premium transfer to the current contact. The item is serialised to JSON with
     * Gson, encrypted, then logged and pushed.
     */
    private void sendBoxPremiumTransfer(R2BoxPremiumTransferItem item) {
        AppLogger.logDebug(TAG9,"encryptTransferR2BoxPremiumItemAndAddLog()");
        // receiverContact is only checked for presence. The transfer is dropped unless the peer is
        // found in the switchboard map by email.
        ContactShortcut receiverContact = SwitchboardManager.getInstance().getContactByMailFromMap(contactShortcut.getEmail());
        if (receiverContact == null) {
            Log.e(TAG9, "receive text: receiverContact is null");
            return;
        }
        List<String> uidList = new ArrayList<>();
        List<byte[]> pubkList = new ArrayList<>();
        String jsonStr = new Gson().toJson(item);

        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null || contactShortcut == null) {
            Log.w(TAG9, "NPE handle");
            return;
        }
        uidList.add(signUpContact.getUid());
        pubkList.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        // uidList and pubkList are parallel: the uid at each index pairs with the key at the same
        // index, sender at 0 and peer at 1. Keep both adds together and in this order.
        uidList.add(contactShortcut.getUid());
        pubkList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));
        // The payload is encrypted to both the own sign-up key and the peer key, so each side can
        // decrypt it. The log entry and push are only produced on success; onFailed only logs, so
        // a failed encryption leaves no trace in the history.
        FileCryptoManager.getInstance().encryptTextWithKeys(jsonStr, uidList, pubkList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String reason) {
                Log.w(TAG9, "onFailed: error = " + error + ", reason = " + reason);
            }


            @Override
            public void onTextEncrypted(String encryptedText, String senderUid, String receiverUid, String messageId) {
                addR2BoxPremiumTransferLogAndPush(signUpContact, contactShortcut, encryptedText, item);
            }
        });
    }

    /**
     * Wires the long press and click on a row's replied-message border. The long press prepares
     * the reply hint; the click opens a file or jumps to the replied message. index re-reads the
     * row through getValidatedLogItem at event time, while logItem is the one captured at bind
     * time. Nothing is wired when the container is null.
     */
    private void setRepliedBorderListeners(final int position, final LogItem logItem, final LogItemViewHolder holder, final int index, final View selectedView, final Handler mHandler, final Runnable mHighlightRunnable) {
        if (holder.replyViews.repliedBorderContainer != null) {
            holder.replyViews.repliedBorderContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppLogger.logDebugFormat(TAG9, "repliedBorderContainer.onLongClick: position = %d", index);
                    LogItem log = getValidatedLogItem(index, false);
                    if (log == null) {
                        AppLogger.logError(TAG9, "getValidatedLogItem is null");
                        return false;
                    }
                    String subType = log.getSubtype();
                    // The subtype must be non-null, because a switch on a null String throws
                    // NullPointerException. Subtypes not listed do nothing, but the press is still
                    // consumed.
                    switch (subType) {
                        case "file send":
                        case "file received":
                            replyHintImage.setVisibility(View.INVISIBLE);
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.VISIBLE);
                            }
                            // The hint text is only filled when the item has a non-empty message
                            // id.
                            filterText = log.getMessageId();
                            if (!TextUtils.isEmpty(filterText)) {
                                if (replyHintText != null) {
                                    replyHintText.setText(holder.messageView.getText());
                                    highlightedLogItem = logItem;
                                }
                            }
                            if (replyHintFile != null) {
                                replyHintFile.setVisibility(View.INVISIBLE);
                            }
                            loadRepliedMsgImage(replyHintFile, replyHintImage, selectedView, logItem, holder, index);

                            break;
                        case "text_sent":
                        case "text_received":
                            setDecryptedMsgMode2(false, false);
                            if (replyHintImage != null) {
                                replyHintImage.setVisibility(View.INVISIBLE);
                            }
                            if (replyHintFile != null) {
                                replyHintFile.setVisibility(View.INVISIBLE);
                            }
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.GONE);
                            }
                            filterText = log.getMessageId();
                            if (!TextUtils.isEmpty(filterText)) {
                                if (replyHintText != null) {
                                    // When the row is decrypted and replies to another message,
                                    // the hint shows the replied-to message instead of this one.
                                    // For a file, the hint shows the image label or the file name;
                                    // otherwise it shows the replied text. filterText and
                                    // highlightedLogItem then point to that message.
                                    if (holder.isDecrypt){
                                        LogItem logItem1 = logItem.getRepliedMessageIdLogItem(logItems);
                                        if (logItem1 != null) {
                                            if (replyHintFile != null) {
                                                replyHintFile.setVisibility(View.GONE);
                                            }
                                            holder.messageView.setText(holder.replyViews.repliedText);
                                            int fileType = WalletUtils.getFileTypeFromPath(logItem1.getFilePath());

                                            if (!TextUtils.isEmpty(logItem1.getFilePath())) {
                                                if (headerLayout != null) {
                                                    headerLayout.setVisibility(View.VISIBLE);
                                                }
                                                // 2 is the image file type
                                                if (fileType == 2){
                                                    replyHintText.setText(R.string.reply_message_name_image_type);
                                                } else {
                                                    replyHintText.setText(logItem1.getFileName());
                                                }
                                            } else {
                                                replyHintText.setText(holder.replyViews.repliedText);
                                            }
                                            loadRepliedMsgImage(replyHintFile, replyHintImage, selectedView, logItem1, holder, index);
                                            filterText = logItem1.getMessageId();
                                            if (!TextUtils.isEmpty(filterText)) {
                                                if (replyHintText != null) {
                                                    highlightedLogItem = logItem1;
                                                }
                                            }
                                        } else {
                                            // The row names a replied message that is not among
                                            // the loaded logItems, so the hint is hidden and
                                            // filterText is cleared.
                                            if (!TextUtils.isEmpty(logItem.getReplidMessageId())) {
                                                if (replyHintContainer != null) {
                                                    replyHintContainer.setVisibility(View.GONE);
                                                    filterText = "";
                                                    replyHintText.setText("");
                                                }
                                            } else {
                                                filterText = logItem.getMessageId();
                                                replyHintText.setText(holder.messageText);
                                                highlightedLogItem = logItem;
                                            }
                                        }
                                    } else {
                                        replyHintText.setText(holder.messageText);
                                        highlightedLogItem = logItem;
                                    }
                                }
                                AppLogger.logDebugIfEnabled(TAG9, "repliedBorderContainer: replyHintText = " + replyHintText.getText().toString());
                                // The refresh only runs when a message id was found. An item with
                                // an empty id leaves the list unrefreshed.
                                adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    // Returning true consumes the long press, so Android does not also deliver the
                    // click listener registered below for the same touch.
                    return true;
                }
            });
            holder.replyViews.repliedBorderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebugFormat(TAG9, "repliedBorderContainer.onClick: position = %d", index);
                    LogItem item = getValidatedLogItem(index, false);
                    if (item == null) {
                        AppLogger.logError(TAG9, "getValidatedLogItem is null");
                        return;
                    }
                    String subType = item.getSubtype();
                    switch (subType) {
                        case "file send":
                        case "file sent":
                            String mimeType = FileUtils.getFileMimeType(item.getFilePath());
                            // For images and PDFs, the linked copy under targetId must exist
                            // before the item opens. If it is missing, a message is shown and
                            // nothing opens. Other MIME types open without this check.
                            if (mimeType.contains("image") || mimeType.contains("pdf")) {
                                String filePathOnKks = FileUtils.createLinkFilePath(getBaseContext(), item.getFilePath(), targetId);
                                File file = new File(filePathOnKks);
                                if (!file.exists()) {
                                    AppLogger.logWarn(TAG9, "logBorderContainer: linkFile does not exist");
                                    showMessageById(R.string.file_no_exist, true);
                                    break;
                                }
                            }
                            onLogItemClick(logItem);
                            break;
                        case "file receiving":
                            AppLogger.logWarn(TAG9, "LOG_SUB_TYPE_FILE_RECEIVING");
                            AppLogger.logWarnIfEnabled(TAG9, "LOG_SUB_TYPE_FILE_RECEIVING onclick, path=" + item.getFilePath());
                            break;
                        case "text_sent":
                        case "text_received":
                            // The row and holder are kept for later use. The reply border click
                            // listener clears them again.
                            HistoryActivity.this.logItem = logItem;
                            clickedItemTag = holder;
                            AppLogger.logDebugIfEnabled(TAG9, "mClickedItemTag.isDecrypt = " + clickedItemTag.isDecrypt);

                            if (clickedItemTag.isDecrypt) {

                                if (!TextUtils.isEmpty(logItem.getReplidMessageId())) {
                                    AppLogger.logDebugIfEnabled(TAG9, "repliedBorderContainer: getRepliedMessageId() = " + logItem.getReplidMessageId());
                                    // The replied message is matched by case-insensitive message
                                    // id. highlightText marks it for the adapter.
                                    for (int i = 0; i < logItems.size(); i++) {
                                        if (((LogItem) logItems.get(i)).getMessageId().equalsIgnoreCase(logItem.getReplidMessageId())) {
                                            AppLogger.logDebugIfEnabled(TAG9, "repliedBorderContainer: smoothScrollToPosition = " + i);
                                            highlightText = logItem.getReplidMessageId();
                                            AppLogger.logDebugIfEnabled(TAG9, "repliedBorderContainer: mRepliedLogItemMessageId = " + highlightText);
                                            adapter.notifyDataSetChanged();
                                            final int finalI = i;
                                            // Selection is posted so it runs after the
                                            // notifyDataSetChanged above has been handled by the
                                            // list.
                                            listView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AppLogger.logDebugIfEnabled(TAG9, "repliedBorderContainer: setSelection = " + finalI);
                                                    listView.setSelection(finalI);
                                                    View view = listView.getChildAt(finalI);
                                                    if (view != null) {
                                                        AppLogger.logDebugIfEnabled(TAG9, "repliedBorderContainer: requestFocus = " + finalI);
                                                        view.requestFocus();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    highlightText = "";
                                    // The callback is removed before posting, so at most one
                                    // pending highlight run is queued.
                                    mHandler.removeCallbacks(mHighlightRunnable);
                                    mHandler.post(mHighlightRunnable);
                                }
                            } else { // isDecrypt false
                                // For an undecrypted row, the highlight keeps its previous value
                                // when there is no replied id, and the highlight runnable runs
                                // either way.
                                if (!TextUtils.isEmpty(logItem.getReplidMessageId())) {
                                    highlightText = logItem.getReplidMessageId();
                                }
                                mHandler.removeCallbacks(mHighlightRunnable);
                                mHandler.post(mHighlightRunnable);
                            }

                            break;
                        case "file received":
                            onLogItemClick(logItem);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Sends a swap NFT transfer the same way as sendBoxPremiumTransfer; only the log and push step
     * differs.
     */
    private void sendSwapNftTransfer(R2SwapNFTTransferItem item) {
        AppLogger.logDebug(TAG9,"encryptTransferR2SwapNFTItemAndAddLog()");
        ContactShortcut receiverContact = SwitchboardManager.getInstance().getContactByMailFromMap(contactShortcut.getEmail());
        if (receiverContact == null) {
            Log.e(TAG9, "receive text: receiverContact is null");
            return;
        }
        List<String> uidList = new ArrayList<>();
        List<byte[]> pubkList = new ArrayList<>();
        String jsonStr = new Gson().toJson(item);

        ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null || contactShortcut == null) {
            Log.w(TAG9, "NPE handle");
            return;
        }
        // The sender goes first, then the peer, so both lists line up index by index.
        uidList.add(signUpContact.getUid());
        pubkList.add(DataUtil.hexStringToBytes(signUpContact.getPublicKey()));

        uidList.add(contactShortcut.getUid());
        pubkList.add(DataUtil.hexStringToBytes(contactShortcut.getPublicKey()));
        FileCryptoManager.getInstance().encryptTextWithKeys(jsonStr, uidList, pubkList, new EncryptCallback3() {
            @Override
            public void onFailed(int error, String reason) {
                Log.w(TAG9, "onFailed: error = " + error + ", reason = " + reason);
            }

            @Override
            public void onTextEncrypted(String encryptedText, String senderUid, String receiverUid, String messageId) {
                addTransferR2SwapNFTItemLogAndSendPush2(signUpContact, contactShortcut, encryptedText, item);
            }
        });
    }

    /**
     * Wires the reply border of a row. A click cancels the shown reply and restores the row; a
     * long press starts a reply to this message. Nothing is wired when the container is null.
     */
    private void setReplyBorderListeners(final LogItem logItem, final LogItemViewHolder holder, final int index) {
        if (holder.replyViews.replyBorderContainer != null) {
            holder.replyViews.replyBorderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebugFormat(TAG9, "replyBorderContainer.onClick: position = %d", index);
                    LogItem item = getValidatedLogItem(index, false);
                    if (item == null) {
                        AppLogger.logError(TAG9, "getValidatedLogItem is null");
                        return;
                    }
                    String subType = item.getSubtype();
                    switch (subType) {
                        case "text_sent":
                        case "text_received":
                            // Closing the reply puts the row back to its plain text at full
                            // opacity. It also clears the highlight and the clicked-row state set
                            // by the replied border click.
                            holder.replyViews.replyBorderContainer.setVisibility(View.GONE);
                            holder.messageView.setText(holder.displayText);
                            holder.messageView.setAlpha(1.0f);
                            highlightText = "";

                            clickedItemTag = null;
                            HistoryActivity.this.logItem = null;
                            lastCreatedDatetime = 0L;
                            break;
                    }
                    // The list is refreshed for any valid row, whatever its subtype.
                    adapter.notifyDataSetChanged();
                }
            });
            holder.replyViews.replyBorderContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppLogger.logDebugFormat(TAG9, "replyBorderContainer.onLongClick: position = %d", index);
                    LogItem item = getValidatedLogItem(index, false);
                    if (item == null) {
                        AppLogger.logError(TAG9, "getValidatedLogItem is null");
                        return false;
                    }
                    String subType = item.getSubtype();
                    switch (subType) {
                        case "text_sent":
                        case "text_received":
                            replyHintImage.setVisibility(View.INVISIBLE);
                            replyHintFile.setVisibility(View.INVISIBLE);
                            setDecryptedMsgMode2(false, false);
                            if (replyHintContainer != null) {
                                replyHintContainer.setVisibility(View.VISIBLE);
                            }
                            if (headerLayout != null) {
                                headerLayout.setVisibility(View.GONE);
                            }
                            // A long press on the reply border always targets this row's own
                            // message, not the one it replies to.
                            filterText = item.getMessageId();
                            if (!TextUtils.isEmpty(filterText)) {
                                if (replyHintText != null) {
                                    replyHintText.setText(holder.messageText);
                                    HistoryActivity.this.highlightedLogItem = logItem;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            break;
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Builds the confirmation dialog for leaving the chat page. It returns null when context is
     * null, so callers must check. The description says that all logs are deleted when
     * autoDeleteEnabled is set, and some logs otherwise.
     */
    private MessageDialogFragment createAutoDeleteLogDialog(Context context) {
        AppLogger.logDebug(TAG9,"getAutoDeleteLogDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG9, "context should not be");
            return null;
        }

        MessageDialogFragment dialog = new MessageDialogFragment();
        // The listener is taken from the field at build time. Assigning autoDeleteDialogListener
        // later does not reach a dialog already built.
        dialog.setListener(autoDeleteDialogListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_leave_chat_room_page));

        if (autoDeleteEnabled) {
            bundle.putString("description_text", context.getString(R.string.dialog_message_leave_chat_room_page_and_delete_all_logs));
        } else {
            bundle.putString("description_text", context.getString(R.string.dialog_message_leave_chat_room_page_and_delete_some_logs));
        }

        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(bundle);

        return dialog;
    }
}
