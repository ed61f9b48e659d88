package holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The tag of one chat-history row (HistoryActivity's adapter, and the call rows CallInMsg and
 * CallOutMsg build): the row's views, looked up once, and the state of the log item it shows.
 * The fields carry the names their users give them.
 */
public class LogItemViewHolder {
    // Views of the row.
    public View rootView;
    public View convertView;
    public View border;
    public RelativeLayout borderContainer;
    public RelativeLayout logBorderContainer;
    public TextView borderContainerText;
    public TextView borderContainerTextView;
    public ImageView logType;
    public ImageView logTypeIcon;
    public ImageView playIcon;
    public ImageView logStatusIcon;
    public ImageView readAckIcon;
    public ImageView storeIcon;
    public ImageView iconView;
    public ImageView iconImage;
    public ImageView avatarImage;
    public ImageView downloadButton;
    public TextView logSubtype;
    public TextView subtypeText;
    public TextView logGroupName;
    public TextView groupNameText;
    public TextView logCreatedDate;
    public TextView createdDateText;
    public TextView logCreatedTime;
    public TextView createdTimeText;
    public TextView sentFail;
    public TextView sentFailText;
    public TextView receiveFail;
    public TextView receiveFailText;
    public TextView premiumTypeText;
    public TextView contentView;
    public TextView messageView;
    public TextView nameText;
    public TextView titleText;
    public TextView detailText;
    public ProgressBar sendProgress;
    public ProgressBar receiveProgress;
    public View fileProgress;
    public View fileView;
    public View footerView;
    public View statusBadge;
    public View actionButton;
    public View acceptView;
    public View agreeButton;
    public View cancelButton;
    public RepliedItemHolder replied;
    public RepliedItemHolder repliedItem;
    public RepliedItemHolder replyViews;

    // State of the log item the row shows.
    public String messageId;
    public String content;
    public String jsonData;
    public String plainText;
    public String cipherPreview;
    public String decryptedText;
    public String displayText;
    public String originalText;
    public String messageText;
    public String replyText;
    public final TextState textState = new TextState();
    /** Adapter position the row was bound for; -1 before the first bind. */
    public int position = -1;
    public int boundPosition = -1;
    public boolean expanded;
    public boolean replyShown;
    public boolean isDecrypt;
    public boolean loading;
    public boolean imageMissing;
    public boolean needsReload;
    public boolean reloadNeeded;

    /** Text decrypted for the row, kept until the row is bound again. */
    public static class TextState {
        public String text;
    }
}
