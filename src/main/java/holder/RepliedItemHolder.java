package holder;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of a history row that show the message it replies to.
 */
public class RepliedItemHolder {
    public RelativeLayout repliedBorderContainer;
    public RelativeLayout replyBorderContainer;
    public TextView replySubtypeText;
    public TextView stretchLengthText;
    public ImageView repliedFileTypeIcon;
    public ImageView repliedImageTypeIcon;
}
