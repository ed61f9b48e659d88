/*
 * Builds or rebinds one outgoing-call row of the history list. The constructor takes a recycled
 * view or inflates a fresh one tagged with a LogItemViewHolder, then setView writes the subtitle
 * from the log item and setOnClick attaches a tap handler that opens the call dialog for the row's
 * contact. The bind-time checks in setOnClick leave the row without a new listener when any of
 * them fails. The tap handler checks the activity, permissions and expiry again before acting, and
 * the adapter reads the row back through getConvertView.
 */
package bramevio.trueme.model.models.history.send;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.HistoryActivity;

import com.fiziico.r2.R;

import util.AppLogger;
import util.FileUtils;

import app.notification.NotificationHelper;

import java.lang.ref.WeakReference;

import holder.LogItemViewHolder;
import holder.RepliedItemHolder;

public class CallOutMsg {
    private final static String TAG = AppLogger.getTagPrefix() + CallOutMsg.class.getSimpleName();
    View mConvertView;

    /**
     * setView and setOnClick both read the view's tag, so a reused view must already carry the
     * holder set by initViewAndSetTag, and a null view is inflated first.
     */
    public CallOutMsg(final Activity activity, View ConvertView, LogItem message, int position) {
        AppLogger.logDebug(TAG, "CallOutMsg()");

        if (ConvertView != null) {
            AppLogger.logDebug(TAG, "CallOutMsg: reuse convertView");
            mConvertView = ConvertView;
        } else {
            mConvertView = initViewAndSetTag(message);
        }

        LogItemViewHolder tag = (LogItemViewHolder) mConvertView.getTag();
        setView(tag, message);
        setOnClick(activity, tag, position);
    }

    /**
     * Inflates the outgoing-call layout without a parent and stores each child view in a new
     * holder, so rebinding a recycled row needs no further findViewById calls. The holder becomes
     * the view tag before the view is returned.
     */
    private View initViewAndSetTag(LogItem message) {
        AppLogger.logDebug(TAG, "initViewAndSetTag()");
        View convertView = View.inflate(ApplicationContextHelper.getInstance().getContext(), R.layout.list_item_history_call_out, null);

        LogItemViewHolder tag = new LogItemViewHolder();
        tag.logBorderContainer = (RelativeLayout) convertView.findViewById(R.id.BorderContainer);
        tag.borderContainerTextView = (TextView) convertView.findViewById(R.id.BorderContainerTextView);
        tag.logType = (ImageView) convertView.findViewById(R.id.logType);
        tag.downloadButton = (ImageView) convertView.findViewById(R.id.downloadButton);
        tag.logSubtype = (TextView) convertView.findViewById(R.id.logSubtype);
        tag.logGroupName = (TextView) convertView.findViewById(R.id.logGroupName);
        tag.logCreatedDate = (TextView) convertView.findViewById(R.id.logCreatedDate);
        tag.logCreatedTime = (TextView) convertView.findViewById(R.id.logCreatedTime);
        tag.sendProgress = (ProgressBar) convertView.findViewById(R.id.sendProgress);
        tag.receiveProgress = (ProgressBar) convertView.findViewById(R.id.receiveProgress);
        tag.sentFail = (TextView) convertView.findViewById(R.id.sentFail);
        tag.receiveFail = (TextView) convertView.findViewById(R.id.receiveFail);

        tag.convertView = convertView;
        tag.position = -1; // default tag.position is -1

        tag.replied = new RepliedItemHolder();
        tag.replied.repliedBorderContainer = (RelativeLayout) convertView.findViewById(R.id.repliedBorderContainer);
        tag.replied.replySubtypeText = (TextView) convertView.findViewById(R.id.replylogSubtype);
        tag.replied.repliedFileTypeIcon = (ImageView) convertView.findViewById(R.id.repliedFileType);
        tag.replied.repliedImageTypeIcon = (ImageView) convertView.findViewById(R.id.repliedImageType);
        tag.replied.replyBorderContainer = (RelativeLayout) convertView.findViewById(R.id.replyBorderContainer);
        tag.replied.stretchLengthText = (TextView) convertView.findViewById(R.id.stretchLength);

        // The id is copied only when the message exists and its id is non-empty; otherwise the
        // holder field is left at its default.
        if (null != message) {
            if (!TextUtils.isEmpty(message.getMessageId())) {
                tag.messageId = message.getMessageId();
            }
        }

        convertView.setTag(tag);
        return convertView;
    }

    /**
     * The side effects below (cancelling a notification, setting the selected position) happen on
     * every bind, even when a later check returns early.
     */
    private void setOnClick(final Activity activity, final LogItemViewHolder tag, final int index) {
        // A weak reference keeps the row's listener from holding the activity strongly; the click
        // handler fetches it again and stops if it has been cleared.
        final WeakReference<HistoryActivity> weakReferenceHistory = new WeakReference<>((HistoryActivity)activity);
        HistoryActivity historyActivity = weakReferenceHistory.get();

        if (historyActivity.getLogItems().isEmpty()) {
            AppLogger.logWarn(TAG, "setOnClick: getLogList is empty");
            return;
        }

        if (historyActivity.getContact() != null) {
            NotificationHelper
                    .getInstance(activity.getApplicationContext())
                    .cancelUserNotificationOnR2(historyActivity.getContact().getEmail());
        }

        // The list position is one less than the index: index 3 reads log item 2, and index 0
        // becomes -1 and is rejected by the range check.
        int position = index - 1;

        if (activity.isFinishing()) {
            AppLogger.logWarn(TAG, "activity is finishing");
            return;
        }

        if (position < 0 || position >= historyActivity.getLogItems().size()) {
            AppLogger.logError(TAG, "position is invalid");
            return;
        }

        // This runs before the null-item and calling-state checks, so the selection changes even
        // when the row ends up without a listener.
        historyActivity.setSelectedPosition(position);

        LogItem item = historyActivity.getLogItems().get(position);

        if (item == null) {
            AppLogger.logErrorFormat(TAG, "item is null", position);
            return;
        }

        final SwitchboardManager switchboardManager = SwitchboardManager.getInstance();
        // calls can only be started while idle
        if (switchboardManager.getCallingState() != 0) {
            AppLogger.logWarn(TAG, "only work in idle mode");
            return;
        }

        // The contact is looked up from the item's target id now and captured by the listener; a
        // null result is let through only when getChatType() returns 2.
        final ContactShortcut contact = switchboardManager.getContactFromMap(item.getTargetId());
        if (historyActivity.getChatType() != 2 && contact == null) {
            AppLogger.logError(TAG, "target contact should not be null");
            return;
        }

        AppLogger.logDebugFormatIfEnabled(TAG, "target contact uid = %s", item.getTargetId());

        if (tag.logBorderContainer != null) {
            tag.logBorderContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogger.logDebug(TAG, "setOnClick: onClick");

                    HistoryActivity historyActivity = weakReferenceHistory.get();

                    // The activity may have been destroyed or be finishing by the time of the tap,
                    // so it is checked again.
                    if (historyActivity == null || historyActivity.isFinishing()) {
                        AppLogger.logWarn(TAG, "setOnClick: activity is null or finishing");
                        return;
                    }

                    String[] permissions = Constants.PHONE_RECORD_PERMISSIONS_LIST;
                    // If the permissions are missing, they are requested with code 1110 and this
                    // tap ends without showing the call dialog.
                    if (!historyActivity.checkSelfGroupPermission(permissions)) {
                        historyActivity.requestGroupPermissionAndStart(permissions, 1110);
                        return;
                    }

                    if (historyActivity.redirectIfExpired()) {
                        return;
                    }

                    SwitchboardManager.getInstance().showContactMakeCallDialog(contact, true);
                }
            });
        } else {
            AppLogger.logDebug(TAG, "setOnClick: tag.logBorderContainer is null");
        }
    }

    /**
     * Read status 8 takes priority, then 9, then empty content, and only after those checks is the
     * content read as a duration, so a cancelled call shows its status text whatever its content
     * holds.
     */
    public void setView(LogItemViewHolder tag, LogItem logitem) {
        if (tag == null || logitem == null) {
            AppLogger.logError(TAG, "setView: tag or logitem is null");
            return;
        }

        AppLogger.logDebug(TAG, "setView()");

        // read status 8: call cancelled, 9: callee expired
        if (8 == logitem.getReadStatus()) {
            tag.logSubtype.setText(R.string.ruby_log_call_out_cancelled);
        } else if (9 == logitem.getReadStatus()) {
            tag.logSubtype.setText(R.string.error_message_voip_callee_is_expired);
        } else if (logitem.getContent().isEmpty()) {
            tag.logSubtype.setText(R.string.history_call_unanswered);
        } else {
            // For content "125" the duration 125 goes to FileUtils.formatDurationTime. Non-integer
            // content throws, the exception is ignored, and logSubtype keeps its earlier text.
            try {
                int duration = Integer.parseInt(logitem.getContent());
                String str_duration = FileUtils.formatDurationTime(duration);
                tag.logSubtype.setText(str_duration);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Returns the bound and tagged row view that the constructor reused or inflated.
     */
    public View getConvertView() {
        return mConvertView;
    }
}
