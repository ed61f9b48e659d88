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
    public TextView nameText;
    public ProgressBar sendProgress;
    public ProgressBar receiveProgress;
    public View fileProgress;
    public View fileView;
    public View footerView;
    public View acceptView;
    public View agreeButton;
    public View cancelButton;
    public RepliedItemHolder replied;

    // State of the log item the row shows.
    public String messageId;
    /** The row's message text once decrypted (for transfers, its JSON). */
    public String plainText;
    public String cipherPreview;
    /** The quoted (replied-to) message of a reply row. */
    public String replyPlainText;
    public String replyCipherPreview;
    /** Adapter position the row was bound for; -1 before the first bind. */
    public int position = -1;
    public int boundPosition = -1;
    public boolean expanded;
    public boolean isDecrypt;
    public boolean loading;
    public boolean needsReload;
}
