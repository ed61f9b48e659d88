package holder;

import android.view.View;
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
    public View repliedFileView;
    public View repliedImageView;
    public View headerView;
    public View selectedIndicator;
    public View secondaryIndicator;
    public TextView textView;
    // The quoted message's text as shown, its plain text and its cipher preview.
    public String repliedText;
    public String replyPlainText;
    public String replyCipherPreview;
}
