package bramevio.trueme.ui.contact;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.WarningMsg;
import bramevio.trueme.model.models.history.receive.CallInMsg;
import bramevio.trueme.model.models.history.send.CallOutMsg;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;

import app.filelist.FileItem;

import app.util.DebugLog;
import app.util.WalletUtils;
import util.FileUtils;
import crypto.CryptoUtils;
import holder.LogItemViewHolder;
import holder.RepliedItemHolder;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Shows the message history for one target as a list of typed rows. Updates arrive through the
 * listener interfaces it implements.
 */
public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener,
        OnHistoryActivityUpdateListener, OnRubyLogListener {

    static final String TAG9 = DebugLog.getTagPrefix() + "HistoryActivity";

    ListView listView;
    RelativeLayout replyHintContainer;

    /**
     * Each id selects the layout inflated in getView and the binding branch that fills it. Ids
     * must be distinct and below ITEM_VIEW_TYPE_COUNT, because ListView only recycles views
     * between positions of the same type.
     */
    private static final int ITEM_VIEW_TYPE_RECEIVE_CONTACT = 0;
    private static final int ITEM_VIEW_TYPE_SEND_CONTACT = 1;
    private static final int ITEM_VIEW_TYPE_SEND_MEDIA = 2;
    private static final int ITEM_VIEW_TYPE_RECEIVE_MEDIA = 3;
    private static final int ITEM_VIEW_TYPE_SEND_FILE = 4;
    private static final int ITEM_VIEW_TYPE_RECEIVE_FILE = 5;
    private static final int ITEM_VIEW_TYPE_RECEIVE_VOICE = 6;
    private static final int ITEM_VIEW_TYPE_SEND_VOICE = 7;
    private static final int ITEM_VIEW_TYPE_SEND_TEXT = 8;
    private static final int ITEM_VIEW_TYPE_RECEIVE_TEXT = 9;
    private static final int ITEM_VIEW_TYPE_HEADER = 10;
    private static final int ITEM_VIEW_TYPE_SEND_CONTACT2 = 11;
    private static final int ITEM_VIEW_TYPE_RECEIVE_CONTACT2 = 12;
    private static final int ITEM_VIEW_TYPE_SEND_NOTICE_TEXT = 13;
    private static final int ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT = 14;
    private static final int ITEM_VIEW_TYPE_SEND_CREDIT = 15;
    private static final int ITEM_VIEW_TYPE_RECEIVE_CREDIT = 16;
    private static final int ITEM_VIEW_TYPE_DIVIDER = 17;
    private static final int ITEM_VIEW_TYPE_HAVE_READ_ACK = 18;
    private static final int ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST = 19;
    private static final int ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST = 20;
    private static final int ITEM_VIEW_TYPE_SEND_MEDIA_REPLY = 21;
    private static final int ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY = 22;
    private static final int ITEM_VIEW_TYPE_SEND_TEXT_REPLY = 23;
    private static final int ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY = 24;
    private static final int ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE = 26;
    private static final int ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE = 27;
    private static final int ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT = 28;
    private static final int ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT = 29;
    private static final int ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT = 30;
    private static final int ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT = 31;
    private static final int ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT = 32;
    private static final int ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT = 33;
    private static final int ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT = 34;
    private static final int ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT = 35;

    /**
     * ListView requires every value returned by getItemViewType to be below this count. It must
     * therefore stay above the highest id, which is 35. Id 25 is never assigned but is still
     * counted.
     */
    private static final int ITEM_VIEW_TYPE_COUNT = 36;


    private Context context;
    private Activity activity;

    private ContactShortcut shortcut;

    private String targetId;
    private String contactName;
    private String address;

    private final int pageSize;
    private int mode;
    private final List logItems;

    private long autoDeleteTimestamp;
    private boolean autoDeleteEnabled;
    private Long lastCreatedDatetime;

    private HistoryActivity.HistoryAdapter adapter;

    private LogItem logItem;

    private int playingPosition;
    private Animation animation;
    private Rect bounds;
    private MessageDialogFragment.DialogListener cancelListener;
    private String highlightText;
    private String pendingReplyText;
    private String animatedFilePath;
    private LogItem highlightedLogItem;
    private LogItemViewHolder clickedItemTag;

    /**
     * Adapter over logItems with a header at position 0. Each row view carries a LogItemViewHolder
     * whose message id and last bound position decide which work can be skipped on rebind.
     */
    class HistoryAdapter extends BaseAdapter {
        Context context;
        private Handler handler;
        private Runnable runnable;

        @Override
        public int getViewTypeCount() {
            return ITEM_VIEW_TYPE_COUNT;
        }

        @Override
        public LogItem getItem(int i) {
            // Position 0 is the header row, so positions are shifted by one against logItems:
            // position 1 is logItems[0] and position logItems.size() is the last item. Position 0,
            // and any position past the list, returns null. The binding code below treats null as
            // nothing to bind.
            if (i < 1 || i > logItems.size()) {
                return null;
            }
            return (LogItem) logItems.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position itself, so it changes whenever items are inserted above.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View currContentView = convertView;
            boolean needCreateLogItem = true;
            final LogItem item = getItem(position);
            final int viewType = getItemViewType(position);

            LogItemViewHolder tag = null;
            // A null item, such as the header, or an item with no message id always gets a freshly
            // inflated view.
            if (currContentView != null) {
                tag = (LogItemViewHolder) currContentView.getTag();
                // a recycled view is reused only when it already shows the same message
                needCreateLogItem = tag == null || item == null || TextUtils.isEmpty(item.getMessageId()) || !tag.messageId.equalsIgnoreCase(item.getMessageId());
            }
            // Types 0 and 1 take their view from CallInMsg or CallOutMsg, built from the incoming
            // convertView. The switch below has no case for them, so when a new holder is needed
            // it is attached to that helper's view.
            if (viewType == ITEM_VIEW_TYPE_RECEIVE_CONTACT) {
                CallInMsg callIn = new CallInMsg(HistoryActivity.this, convertView, item, position);
                currContentView = callIn.getConvertView();
            } else if (viewType == ITEM_VIEW_TYPE_SEND_CONTACT) {
                CallOutMsg callOut = new CallOutMsg(HistoryActivity.this, convertView, item, position);
                currContentView = callOut.getConvertView();
            }

            if (needCreateLogItem) {
                switch (viewType) {
                    case ITEM_VIEW_TYPE_SEND_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r9_support_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_MEDIA:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_media, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r9_support_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_recieve_media, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_FILE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_file, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_FILE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_recieve_file, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_VOICE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_voice_in, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_VOICE:
                        currContentView =
                                View.inflate(this.context, R.layout.list_item_history_voice_out, null);
                        break;
                    case ITEM_VIEW_TYPE_HEADER:
                        // The header layout depends on whether auto delete is enabled.
                        if (autoDeleteEnabled) {
                            currContentView = View.inflate(this.context, R.layout.list_item_history_auto_delete_header, null);
                        } else {
                            currContentView = View.inflate(this.context, R.layout.list_item_history_header, null);
                        }
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CONTACT2:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_contact, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_CONTACT2:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_contact, null);
                        break;
                    // Notice rows use the plain text layouts and differ only in their binding,
                    // which adds the warning icon.
                    case ITEM_VIEW_TYPE_SEND_NOTICE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CREDIT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_credit, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_CREDIT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_credit, null);
                        break;
                    case ITEM_VIEW_TYPE_DIVIDER:
                        // The divider returns straight away, with no view holder, tag, timestamps
                        // or click handlers.
                        return View.inflate(this.context, R.layout.list_item_history_line_divider, null);
                    case ITEM_VIEW_TYPE_HAVE_READ_ACK:
                        currContentView = View.inflate(this.context, R.layout.list_item_have_read_message_ack, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_store_secure_request, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_recieve_store_secure_request, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_MEDIA_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_file_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_file_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_TEXT_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_text_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_text_reply, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_decrypt_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_decrypt_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_box_premium_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_swap_nft_send_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_swap_nft_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_r2_box_premium_receive_text, null);
                        break;
                    case ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_send_x3_share_text, null);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT:
                        currContentView = View.inflate(this.context, R.layout.list_item_history_receive_x3_share_text, null);
                        break;
                }
                tag = new LogItemViewHolder();

                tag.borderContainer = (RelativeLayout) currContentView.findViewById(R.id.BorderContainer);
                tag.borderContainerText = (TextView) currContentView.findViewById(R.id.BorderContainerTextView);
                tag.logTypeIcon = (ImageView) currContentView.findViewById(R.id.logType);
                tag.downloadButton = (ImageView) currContentView.findViewById(R.id.downloadButton);
                tag.subtypeText = (TextView) currContentView.findViewById(R.id.logSubtype);
                tag.groupNameText = (TextView) currContentView.findViewById(R.id.logGroupName);
                tag.createdDateText = (TextView) currContentView.findViewById(R.id.logCreatedDate);
                tag.createdTimeText = (TextView) currContentView.findViewById(R.id.logCreatedTime);
                tag.sendProgress = (ProgressBar) currContentView.findViewById(R.id.sendProgress);
                tag.receiveProgress = (ProgressBar) currContentView.findViewById(R.id.receiveProgress);
                tag.sentFailText = (TextView) currContentView.findViewById(R.id.sentFail);
                tag.readAckIcon = (ImageView) currContentView.findViewById(R.id.read_ack);
                tag.receiveFailText = (TextView) currContentView.findViewById(R.id.receiveFail);
                tag.rootView = currContentView;
                // No real position is -1, so the first bind of a fresh holder always loads its
                // icons, thumbnails and file names instead of skipping them as already bound.
                tag.boundPosition = -1;

                tag.premiumTypeText = (TextView) currContentView.findViewById(R.id.logPremiumTypeText);
                tag.storeIcon = (ImageView) currContentView.findViewById(R.id.store);
                tag.logStatusIcon = (ImageView) currContentView.findViewById(R.id.logStatus);

                tag.replied = new RepliedItemHolder();
                tag.replied.repliedBorderContainer = (RelativeLayout) currContentView.findViewById(R.id.repliedBorderContainer);
                tag.replied.replySubtypeText = (TextView) currContentView.findViewById(R.id.replylogSubtype);
                tag.replied.repliedFileTypeIcon = (ImageView) currContentView.findViewById(R.id.repliedFileType);
                tag.replied.repliedImageTypeIcon = (ImageView) currContentView.findViewById(R.id.repliedImageType);
                tag.replied.replyBorderContainer = (RelativeLayout) currContentView.findViewById(R.id.replyBorderContainer);
                tag.replied.stretchLengthText = (TextView) currContentView.findViewById(R.id.stretchLength);
                // The message id is recorded only when the item has one. The reuse check above
                // compares a recycled view's holder against the next item by this id.
                if (!(item == null || TextUtils.isEmpty(item.getMessageId()))) {
                    tag.messageId = item.getMessageId();
                }
                currContentView.setTag(tag);
            }
            // The header is inflated again on every call. It never reuses a recycled view, and its
            // layout always follows the current autoDeleteEnabled and TTL.
            if (viewType == ITEM_VIEW_TYPE_HEADER) {
                if (autoDeleteEnabled) {
                    currContentView = View.inflate(this.context, R.layout.list_item_history_auto_delete_header, null);
                } else {
                    currContentView = View.inflate(this.context, R.layout.list_item_history_header, null);
                    // The stored TTL is in seconds, and 0 leaves the layout's own text. A day or
                    // more shows whole days, so 90000 gives "1 day". Under a day it shows h:m:s,
                    // so 3725 gives "01:02:05". Under an hour it shows m:s, so 125 gives "02:05".
                    // Hours never exceed 23 here because whole days were caught first.
                    int ttl = SharedPrefManager.getInstance().loadP2PTTL(); //seconds
                    if (ttl != 0) {
                        int day = ttl / 86400;
                        String timeTextual;
                        if (day >= 1) {
                            timeTextual = String.format("%01d day", day);
                        } else {
                            int hour = ttl / 3600;
                            if (hour >= 1) {
                                int minute = (ttl / 60) % 60;
                                int second = ttl % 60;
                                timeTextual = String.format("%02d:%02d:%02d", hour, minute, second);
                            } else {
                                int minute = (ttl / 60) % 60;
                                int second = ttl % 60;
                                timeTextual = String.format("%02d:%02d", minute, second);
                            }
                        }
                        ((TextView) currContentView.findViewById(R.id.BorderContainerTextView))
                                .setText(HistoryActivity.this
                                        .getString(R.string.history_log_delete_with_time_string, timeTextual));
                    }
                }
            }
            if (!(tag == null || item == null)) {
                final LogItemViewHolder viewHolder = tag;

                DebugLog.logDebug(TAG9, "tag.position = " + position);

                int fileType;
                switch (viewType) {
                    case ITEM_VIEW_TYPE_SEND_MEDIA:
                        viewHolder.playIcon = (ImageView) currContentView.findViewById(R.id.play_icon);
                        String linkFile =
                                FileUtils.createLinkFilePath(getBaseContext(), item.getFilePath(), targetId);

                        // The thumbnail is loaded only when the link file exists. Otherwise the
                        // icon is cleared and the holder is flagged, so a later bind retries.
                        if (new File(linkFile).exists()) {
                            if (!(viewHolder.logTypeIcon == null || viewHolder.boundPosition == position)) {//if position is different, then bitmap has not been loaded yet, so use mosaic first
                                viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                loadImageBitmap2(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                            }
                            // needsReload is set by an earlier bind that found no file. A row
                            // already bound at this same position therefore still loads its bitmap
                            // once the file exists.
                            if (!(viewHolder.logTypeIcon == null || !viewHolder.needsReload)) {
                                DebugLog.logDebug(TAG9, "LOG_TYPE_SEND_MEDIA: bitmap is null");
                                loadImageBitmap2(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                            }
                        } else {
                            DebugLog.logInfoFormat(TAG9, "LOG_TYPE_SEND_MEDIA: linkFile. not exists() position = %d", position);
                            viewHolder.logTypeIcon.setImageBitmap(null);
                            viewHolder.needsReload = true;
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA:
                        viewHolder.playIcon = (ImageView) currContentView.findViewById(R.id.play_icon);
                        fileType = WalletUtils.getFileTypeFromPath(item.getFilePath());

                        boolean isSecure;
                        // Only a received or still-receiving item of file type 2 counts as secure.
                        // Those show the mosaic while loading and whenever the file is missing.
                        // Other types keep whatever icon the loader sets.
                        if ((item.getSubtype().equalsIgnoreCase("file received") || item.getSubtype().equalsIgnoreCase("file receiving")) && fileType == 2) {
                            isSecure = true;
                        } else {
                            isSecure = false;
                        }

                        String secureFile = LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item);
                        if (new File(secureFile).exists()) {
                            // Unlike send media, a row already bound at this position is loaded
                            // again when LogItem.isReloadNeeded reports the item.
                            if (!(viewHolder.logTypeIcon == null || (viewHolder.boundPosition == position && !LogItem.isReloadNeeded(item)))) {//if position is different, then bitmap has not been loaded yet, so use mosaic first
                                if (isSecure) {
                                    viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                    viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                }
                                loadImageBitmap2(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                            }
                        } else {
                            viewHolder.logTypeIcon.setImageBitmap(null);
                            // Both the item and the holder are marked, so the next bind reloads
                            // even if this view stays at the same position.
                            LogItem.needReload(item, true);
                            viewHolder.needsReload = true;
                            if (isSecure) {
                                viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_FILE:
                        if (!(viewHolder.logTypeIcon == null || viewHolder.boundPosition == position)) {
                            viewHolder.logTypeIcon.setImageResource(new FileItem(new File(item.getFilePath())).getThumbnailResource());
                        }
                        if (!(viewHolder.subtypeText == null || viewHolder.boundPosition == position)) {
                            viewHolder.subtypeText.setText(WalletUtils.getFileName2(item.getFilePath()));
                        }

                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            if (TextUtils.isEmpty(item.getReplidMessageId())) {
                                viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.white));
                            }
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_SEND_FILE:
                        if (!(viewHolder.logTypeIcon == null || viewHolder.boundPosition == position)) {
                            viewHolder.logTypeIcon.setImageResource(new FileItem(new File(item.getFilePath())).getThumbnailResource());
                        }
                        if (!(viewHolder.subtypeText == null || viewHolder.boundPosition == position)) {
                            viewHolder.subtypeText.setText(WalletUtils.getFileName2(item.getFilePath()));
                        }

                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        break;
                    case ITEM_VIEW_TYPE_SEND_TEXT:
                    case ITEM_VIEW_TYPE_SEND_TEXT_REPLY:
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            if (viewHolder.logTypeIcon != null) {
                                viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.reply_w));
                            }
                            // Reply rows show their text on a single ellipsized line.
                            viewHolder.subtypeText.setEllipsize(TextUtils.TruncateAt.END);
                            viewHolder.subtypeText.setSingleLine(true);
                        } else {
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_white));
                        }
                        if (viewHolder.replied.stretchLengthText != null) {
                            viewHolder.replied.stretchLengthText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            bindReplyTextItem(item, viewHolder, position);
                            // Only the row whose message matches the activity's selected logItem
                            // toggles the reply border. The border belongs to clickedItemTag, the
                            // holder that was clicked, which need not be this view's holder.
                            // Collapsing it also clears highlightText.
                            if (viewHolder.replied.replyBorderContainer != null && HistoryActivity.this.logItem != null && HistoryActivity.this.logItem.getMessageId().equalsIgnoreCase(item.getMessageId())) {
                                if (HistoryActivity.this.clickedItemTag == null) {
                                    DebugLog.logError(TAG9, "LOG_TYPE_SEND_TEXT, mClickedItemTag is null");
                                } else if (HistoryActivity.this.clickedItemTag.replyShown) {
                                    HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                                    if (viewType == ITEM_VIEW_TYPE_SEND_TEXT_REPLY) {
                                        viewHolder.replied.stretchLengthText.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.GONE);
                                    highlightText = "";
                                }
                            }
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                            break;
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        }
                        bindPlainTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT:
                    case ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY:
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            if (viewHolder.logTypeIcon != null) {
                                viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.reply_g));
                            }
                            viewHolder.subtypeText.setEllipsize(TextUtils.TruncateAt.END);
                            viewHolder.subtypeText.setSingleLine(true);
                        } else {
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_black));
                        }
                        if (viewHolder.replied.stretchLengthText != null) {
                            viewHolder.replied.stretchLengthText.setVisibility(View.GONE);
                        }
                        if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                            bindReplyTextItem(item, viewHolder, position);
                            if (viewHolder.replied.replyBorderContainer != null) {
                                if (HistoryActivity.this.logItem != null && HistoryActivity.this.logItem.getMessageId().equalsIgnoreCase(item.getMessageId())) {
                                    if (HistoryActivity.this.clickedItemTag == null) {
                                        DebugLog.logErrorFormat(TAG9, "LOG_TYPE_RECEIVE_TEXT, position = %d, replyBorderContainer is null", position);
                                    } else if (HistoryActivity.this.clickedItemTag.replyShown) {
                                        HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                                        if (viewType == ITEM_VIEW_TYPE_RECEIVE_TEXT_REPLY) {
                                            viewHolder.replied.stretchLengthText.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        HistoryActivity.this.clickedItemTag.replied.replyBorderContainer.setVisibility(View.GONE);
                                        highlightText = "";
                                    }
                                }
                            } else {
                                DebugLog.logError(TAG9, "LOG_TYPE_RECEIVE_TEXT, replyBorderContainer is null");
                            }
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                            break;
                        }
                        // Group bubbles use white text and a white lock icon. Plain bubbles set
                        // gray3 text and a black icon, so a reused view does not keep the group
                        // colours.
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_white));
                            if (TextUtils.isEmpty(item.getReplidMessageId())) {
                                viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.white));
                            }
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                            viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.ic_lock_unlock_black));
                            viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                            viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.gray3));
                        }
                        bindPlainTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_VOICE:
                        try {
                            // "00:00" is set first, so a failed duration read still shows a zero
                            // duration.
                            viewHolder.subtypeText.setText("00:00");
                            String audioDuration2 = WalletUtils.formatDurationTime(CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item)));
                            viewHolder.subtypeText.setText(audioDuration2);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // animatedFilePath must not be null here, and empty means nothing is
                        // animating. When it matches this item's file, the voice animation is
                        // created again on this row's icon. playingPosition is stored as an index
                        // into logItems, which is the position minus the header.
                        if (!(HistoryActivity.this.animatedFilePath.equals("") || !HistoryActivity.this.animatedFilePath.equals(item.getFilePath()))) {
                            HistoryActivity.this.resetAnimation();
                            HistoryActivity.this.playingPosition = position - 1;
                            HistoryActivity.this.animatedFilePath = item.getFilePath();
                            HistoryActivity.this.animation = HistoryActivity.this.createVoiceAnimation();
                            viewHolder.logTypeIcon.setAnimation(HistoryActivity.this.animation);
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left_group));
                            viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.white));
                            viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_left_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_left));
                        viewHolder.subtypeText.setTextColor(getResources().getColor(R.color.gray3));
                        break;
                    case ITEM_VIEW_TYPE_SEND_VOICE:
                        try {
                            String audioDuration3 = WalletUtils.formatDurationTime(CryptoUtils.getAudioDuration(LogItem.getLogItemFileAbsolutePath(getFilesDir().getPath(), item)));
                            viewHolder.subtypeText.setText(audioDuration3);
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        if (!(HistoryActivity.this.animatedFilePath.equals("") || !HistoryActivity.this.animatedFilePath.equals(item.getFilePath()))) {
                            HistoryActivity.this.resetAnimation();
                            HistoryActivity.this.playingPosition = position - 1;
                            HistoryActivity.this.animatedFilePath = item.getFilePath();
                            HistoryActivity.this.animation = HistoryActivity.this.createVoiceAnimation();
                            viewHolder.logTypeIcon.setAnimation(HistoryActivity.this.animation);
                        }
                        if (!TextUtils.isEmpty(item.getGroupName())) {
                            viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right_group));
                            viewHolder.groupNameText.setText(item.getGroupName());
                            viewHolder.groupNameText.setVisibility(View.VISIBLE);
                            viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_right_group));
                            break;
                        }
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.msg_right));
                        break;
                    case ITEM_VIEW_TYPE_SEND_CONTACT2:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CONTACT2:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_SEND_NOTICE_TEXT:
                        decryptTextContentSafely(viewHolder, item, position);
                        viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.icon_warning_r));
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_NOTICE_TEXT:
                        // An upgrade reminder shows a fixed localized string instead of the
                        // decrypted content.
                        if (WarningMsg.isRemindUpgrade(item.getContent())) {
                            viewHolder.subtypeText.setText(this.context.getString(R.string.history_warning_upgrade));
                        } else {
                            decryptTextContentSafely(viewHolder, item, position);
                        }
                        viewHolder.logTypeIcon.setImageDrawable(getDrawable(R.drawable.icon_warning_r));
                        break;
                    case ITEM_VIEW_TYPE_SEND_CREDIT:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_CREDIT:
                        decryptTextContentSafely(viewHolder, item, position);
                        break;
                    case ITEM_VIEW_TYPE_HAVE_READ_ACK:
                        // This finds the id of the last "received_ack_sent" item in list order.
                        // Only that ack row is shown, and never at position 1, the first row under
                        // the header. The whole list is scanned on every bind of an ack row.
                        long lastId = 0;
                        for (LogItem logItem : (List<LogItem>) HistoryActivity.this.logItems) {
                            if (logItem.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                                lastId = logItem.getId();
                            }
                        }

                        viewHolder.borderContainer.setVisibility(View.GONE);
                        if (item.getId() == lastId && position > 1) {
                            viewHolder.borderContainer.setVisibility(View.VISIBLE);
                        }
                        break;
                    case ITEM_VIEW_TYPE_SEND_STORE_SECURE_REQUEST:
                    case ITEM_VIEW_TYPE_RECEIVED_STORE_SECURE_REQUEST:
                        viewHolder.playIcon = (ImageView) currContentView.findViewById(R.id.play_icon);
                        String secureFilePath = LogItem.getLogItemFileAbsolutePath(HistoryActivity.this.getFilesDir().getPath(), item);
                        fileType = WalletUtils.getFileTypeFromPath(secureFilePath);
                        File file = new File(secureFilePath);

                        // getView runs on the UI thread, where Activity.runOnUiThread executes the
                        // runnable at once. The row is therefore made visible and bindLogItem has
                        // run before the file checks below.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.rootView.setVisibility(View.VISIBLE);
                                HistoryAdapter adapter = HistoryAdapter.this;
                                adapter.bindLogItem(adapter.context, viewHolder, item);
                            }
                        });

                        if (file.exists()) {
                            if (!(viewHolder.logTypeIcon == null || (viewHolder.boundPosition == position && !LogItem.isReloadNeeded(item)))) {//if position is different, then bitmap has not been loaded yet, so use mosaic first
                                if (fileType == 2) {
                                    // When getCreditTransferIdIsMessageIdLogItem finds a related
                                    // item in logItems, the image loads behind the mosaic.
                                    // Otherwise a small gray logo is shown and both the item and
                                    // the holder are flagged, so a later bind tries again.
                                    if (item.getCreditTransferIdIsMessageIdLogItem(item, HistoryActivity.this.logItems) != null) {
                                        viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                        viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                                        loadImageBitmap2(viewHolder.logTypeIcon, currContentView, viewHolder.playIcon, item, position, viewHolder);
                                    } else {
                                        viewHolder.logTypeIcon.setImageBitmap(null);
                                        viewHolder.logTypeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ixf_logo_small_gray));
                                        LogItem.needReload(item, true);
                                        viewHolder.needsReload = true;
                                    }
                                }
                                viewHolder.playIcon.setVisibility(View.VISIBLE);
                            }
                        } else {
                            DebugLog.logDebugIfEnabled(TAG9, "STORE_SECURE_FILE: file is not yet ready");
                            viewHolder.logTypeIcon.setImageBitmap(null);
                            LogItem.needReload(item, true);
                            viewHolder.needsReload = true;
                            if (fileType == 2) {
                                viewHolder.logTypeIcon.setImageResource(R.drawable.mosaic);
                                viewHolder.logTypeIcon.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            }
                        }
                        break;
                    case ITEM_VIEW_TYPE_SEND_MEDIA_REPLY:
                    case ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY:
                        // If the replied-to item is no longer in logItems, the row shows a deleted
                        // notice at half opacity while the reply is expanded. Otherwise it falls
                        // back to its original text.
                        LogItem repLogItem = item.getRepliedMessageIdLogItem(logItems);
                        if (repLogItem != null) {
                            loadRepliedMsgImage(viewHolder.replied.repliedFileTypeIcon, viewHolder.replied.repliedImageTypeIcon, currContentView, repLogItem, viewHolder, position);
                            bindRepliedMediaItem(item, viewHolder, position, WalletUtils.getFileTypeFromPath(repLogItem.getFilePath()));
                        } else if (viewHolder.replyShown) {
                            viewHolder.subtypeText.setText(R.string.error_reply_message_is_deleted);
                            viewHolder.subtypeText.setAlpha(0.5f);
                        } else {
                            viewHolder.subtypeText.setText(viewHolder.originalText);
                            viewHolder.subtypeText.setAlpha(1.0f);
                        }
                        break;
                    case ITEM_VIEW_TYPE_SEND_DECRYPT_SECRET_MESSAGE:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_DECRYPT_SECRET_MESSAGE:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_SEND_R9_SUPPORT_TEXT:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_right));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_R9_SUPPORT_TEXT:
                        viewHolder.borderContainer.setBackground(getResources().getDrawable(R.drawable.bubble_left));
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        // Read statuses 102, 103 and 104 gray out the text.
                        if (item.getReadStatus() == 102 || item.getReadStatus() == 103 || item.getReadStatus() == 104) {
                            viewHolder.subtypeText.setTextColor(Color.GRAY);
                        }
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_SEND_BOX_PREMIUM_TEXT:
                    case ITEM_VIEW_TYPE_SEND_BOX_NFT_SWAP_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        decryptTextContentSafely(viewHolder, item, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_PREMIUM_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        if (item.getReadStatus() == 102 || item.getReadStatus() == 103 || item.getReadStatus() == 104) {
                            viewHolder.subtypeText.setTextColor(Color.GRAY);
                        }
                        decryptTextContentSafely(viewHolder, item, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_BOX_NFT_SWAP_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        decryptTextContentSafely(viewHolder, item, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_SEND_X3_SHARE_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    case ITEM_VIEW_TYPE_RECEIVE_X3_SHARE_TEXT:
                        viewHolder.groupNameText.setVisibility(View.INVISIBLE);
                        bindSelectedTextItem(item, viewHolder, position);
                        currContentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideSoftInputIfFocused();
                                hideReplyPanel();
                            }
                        });
                        break;
                    default:
                        break;
                }
                if (viewHolder.createdDateText != null) {
                    long createdDatetime;
                    // A non-zero missed-call time is in seconds and is scaled to milliseconds to
                    // match getCreatedDatetime. For example, 90 becomes 90000.
                    if (item.getMissCallTime() != 0L) {
                        createdDatetime = item.getMissCallTime() * 1000L;
                    } else {
                        createdDatetime = item.getCreatedDatetime();
                    }
                    viewHolder.createdDateText.setText(WalletUtils.formatDateOrToday(createdDatetime, this.context));
                }
                // The time uses the same source rule as the date above: missed-call time when set,
                // otherwise the creation time.
                if (viewHolder.createdTimeText != null) {
                    long createdDatetime;
                    if (item.getMissCallTime() != 0L) {
                        createdDatetime = item.getMissCallTime() * 1000L;
                    } else {
                        createdDatetime = item.getCreatedDatetime();
                    }
                    viewHolder.createdTimeText.setText(WalletUtils.formatTimeHourMinute(createdDatetime));
                }
                // Only "file send" items set the read-ack icon. It is grey while the credit
                // transfer id is "received_image_ack", and blue otherwise.
                if (viewHolder.readAckIcon != null && "file send".equals(item.getSubtype())) {
                    if (item.getCreditTransferId().equalsIgnoreCase("received_image_ack")) {
                        viewHolder.readAckIcon.setImageResource(R.drawable.msg_ack_grey);
                    } else {
                        viewHolder.readAckIcon.setImageResource(R.drawable.msg_ack_blue);
                    }
                }
                // Receive failure shows for read status 5. It also shows for an item still marked
                // "file receiving" that is no longer pending in memory.
                if (viewHolder.receiveFailText != null) {
                    if (item.getReadStatus() == 5) {
                        viewHolder.receiveFailText.setVisibility(View.VISIBLE);
                    } else if ("file receiving".equals(item.getSubtype()) && !LogItem.isInMemoryPending(item)) {
                        viewHolder.receiveFailText.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.receiveFailText.setVisibility(View.INVISIBLE);
                    }
                }
                if (viewHolder.sentFailText != null) {
                    if (LogItem.isInMemoryPending(item)) {
                        viewHolder.sentFailText.setVisibility(View.INVISIBLE);
                    } else if (item.getReadStatus() == 3) {
                        if (viewHolder.sendProgress != null) {
                            viewHolder.sendProgress.setVisibility(View.VISIBLE);
                        }
                    } else if (item.getReadStatus() != 2) {
                        viewHolder.sentFailText.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.sentFailText.setVisibility(View.INVISIBLE);
                    }
                }
                // This runs after the failure-text block, so it decides the final spinner state.
                // An item pending in memory shows the spinner. Read statuses 2, 3 and 4 hide it,
                // and any other status leaves it as the view had it.
                if (viewHolder.sendProgress != null) {
                    if (LogItem.isInMemoryPending(item)) {
                        viewHolder.sendProgress.setVisibility(View.VISIBLE);
                    } else if (item.getReadStatus() == 3) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (item.getReadStatus() == 2) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    } else if (item.getReadStatus() == 4) {
                        viewHolder.sendProgress.setVisibility(View.INVISIBLE);
                    }
                }
                // The receive spinner shows only while a "file receiving" item is still pending in
                // memory.
                if (viewHolder.receiveProgress != null) {
                    if ("file receiving".equals(item.getSubtype()) && LogItem.isInMemoryPending(item)) {
                        viewHolder.receiveProgress.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.receiveProgress.setVisibility(View.INVISIBLE);
                    }

                }
                // This is stored only after the type-specific binding. The position checks above
                // therefore compare against the position this view showed last time. A view
                // rebound to the same position skips reloading its bitmap and file name.
                viewHolder.boundPosition = position;
                // This replaces any click listener the switch above set on the same view. All of
                // them hide the soft keyboard and the reply panel.
                currContentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideSoftInputIfFocused();
                        hideReplyPanel();
                    }
                });

                bindLogBorderLongClick(item, viewHolder, position, currContentView);
                bindLogBorderClick(item, viewHolder, position, currContentView, this.handler, this.runnable);

                // In mode 2 only the long-click and border-click handlers above are bound. The
                // download, reply-hint, store-request and replied-item handlers are skipped.
                if (HistoryActivity.this.mode != 2) {
                    bindDownloadButton(item, viewHolder, position);
                    bindReplyHintContainer(item, viewHolder, position, currContentView);
                    bindReplyHintImage(item, viewHolder, position);
                    bindReplyHintFile(item, viewHolder, position);
                    bindReplyHintCancel(item, viewHolder, position);

                    // Store requests get a click handler by direction. Sent requests use
                    // receiveStoreSecureFileOnClick2 and received ones use
                    // receiveStoreSecureFileOnClick3.
                    if (item.getSubtype().equalsIgnoreCase("request_store_secure_file_send")) {
                        receiveStoreSecureFileOnClick2(viewHolder, item, position);
                    }
                    if (item.getSubtype().equalsIgnoreCase("request_store_secure_file_received")) {
                        receiveStoreSecureFileOnClick3(viewHolder, item, position);
                    }

                    bindRepliedImageClick(item, viewHolder, position);
                    bindRepliedFileClick(item, viewHolder, position);

                    setReplyBorderListeners(item, viewHolder, position);
                    setRepliedBorderListeners(viewType, item, viewHolder, position, currContentView, this.handler, this.runnable);
                }

                // A message with its own auto-delete timestamp gets a red time, except ack rows.
                // Otherwise, items created at or before the activity's autoDeleteTimestamp are red
                // and the rest are gray at 70% opacity.
                if (item.getAutoDeleteMsgTimestamp() > 0) {
                    if (!item.getSubtype().equalsIgnoreCase("received_ack_sent")) {
                        DebugLog.logDebug(TAG9, "position = " + position + " getAutoDeleteMsgTimestamp = " + item.getAutoDeleteMsgTimestamp());
                        viewHolder.createdDateText.setTextColor(Color.RED);
                        viewHolder.createdTimeText.setTextColor(Color.RED);
                    }
                } else if (autoDeleteTimestamp >= item.getCreatedDatetime()) {
                    DebugLog.logDebug(TAG9, "position = " + position + " mAutoDeleteMsgTimestamp = " + autoDeleteTimestamp);
                    if (!(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                        viewHolder.createdDateText.setTextColor(Color.RED);
                        viewHolder.createdTimeText.setTextColor(Color.RED);
                    }
                } else if (!(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                    viewHolder.createdDateText.setTextColor(Color.GRAY);
                    viewHolder.createdDateText.setAlpha(0.7f);
                    viewHolder.createdTimeText.setTextColor(Color.GRAY);
                    viewHolder.createdTimeText.setAlpha(0.7f);
                }
                // This runs after the colour rules above, so a highlighted message's time always
                // ends up white. highlightText holds a message id, compared case-insensitively.
                if (!TextUtils.isEmpty(HistoryActivity.this.highlightText)) {
                    if (item.getMessageId().equalsIgnoreCase(HistoryActivity.this.highlightText) && !(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                        viewHolder.createdDateText.setTextColor(Color.WHITE);
                        viewHolder.createdTimeText.setTextColor(Color.WHITE);
                    }
                }
                // While the reply hint is visible, the item being replied to gets the same white
                // time as a highlighted one.
                if (HistoryActivity.this.replyHintContainer.getVisibility() == View.VISIBLE &&
                        HistoryActivity.this.highlightedLogItem != null) {
                    if (item.getMessageId().equalsIgnoreCase(HistoryActivity.this.highlightedLogItem.getMessageId()) && !(viewHolder.createdDateText == null || viewHolder.createdTimeText == null)) {
                        viewHolder.createdDateText.setTextColor(Color.WHITE);
                        viewHolder.createdTimeText.setTextColor(Color.WHITE);
                    }
                }
                // Reply expansion is kept on the holder. When expanded, the reply border shows,
                // plus both replied icons for media replies. When collapsed, these are hidden, and
                // plain "text_sent" or "text_received" rows get their original text back at full
                // opacity.
                if (viewHolder.replyShown) {
                    if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                        if (!(viewHolder.replied.replyBorderContainer == null)) {
                            viewHolder.replied.replyBorderContainer.setVisibility(View.VISIBLE);
                        }
                        if (viewType == ITEM_VIEW_TYPE_SEND_MEDIA_REPLY || viewType == ITEM_VIEW_TYPE_RECEIVE_MEDIA_REPLY) {
                            viewHolder.replied.repliedImageTypeIcon.setVisibility(View.VISIBLE);
                            viewHolder.replied.repliedFileTypeIcon.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(item.getReplidMessageId())) {
                        if (viewHolder.replied.repliedImageTypeIcon != null) {
                            viewHolder.replied.repliedImageTypeIcon.setVisibility(View.GONE);
                        }
                        if (viewHolder.replied.repliedFileTypeIcon != null) {
                            viewHolder.replied.repliedFileTypeIcon.setVisibility(View.GONE);
                        }
                    }
                    if (item.getSubtype().equalsIgnoreCase("text_sent") || item.getSubtype().equalsIgnoreCase("text_received")) {
                        if (viewHolder.subtypeText != null) {
                            viewHolder.subtypeText.setText(viewHolder.originalText);
                            viewHolder.subtypeText.setAlpha(1.0f);
                        }
                    }
                    if (!(viewHolder.replied.replyBorderContainer == null)) {
                        viewHolder.replied.replyBorderContainer.setVisibility(View.GONE);
                    }
                }
            }
            return currContentView;
        }
    }
}
