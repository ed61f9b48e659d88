/*
 * Builds or rebinds one incoming-call row of the history list. The constructor reuses the given
 * recycled view or inflates a new one tagged with a LogItemViewHolder, then setView fills the
 * subtitle and setOnClick attaches a tap handler that offers a call to the row's contact.
 * setOnClick checks its preconditions once at bind time and attaches no listener when any of them
 * fails. The listener re-checks the activity, permissions and expiry at tap time, and the adapter
 * takes the finished row from getConvertView.
 */
package bramevio.trueme.model.models.history.receive;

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

public class CallInMsg {
    private final static String TAG = AppLogger.getTagPrefix() + CallInMsg.class.getSimpleName();
    View mConvertView;

    /**
     * A reused view must already carry the LogItemViewHolder tag that initViewAndSetTag sets,
     * because setView and setOnClick both read that tag.
     */
    public CallInMsg(final Activity activity, View ConvertView, LogItem message, int position) {
        AppLogger.logDebug(TAG, "CallInMsg()");

        if (ConvertView != null) {
            AppLogger.logDebug(TAG, "CallInMsg: reuse convertView");
            mConvertView = ConvertView;
        } else {
            mConvertView = initViewAndSetTag(message);
        }

        LogItemViewHolder tag = (LogItemViewHolder) mConvertView.getTag();
        setView(tag, message);
        setOnClick(activity, tag, position);
    }

    /**
     * Inflates the incoming-call layout with the application context and no parent, and caches
     * each child view in a new holder so that rebinding a recycled row skips the lookups.
     */
    private View initViewAndSetTag(LogItem message) {
        AppLogger.logDebug(TAG, "initViewAndSetTag()");
        View convertView = View.inflate(ApplicationContextHelper.getInstance().getContext(),
                R.layout.list_item_history_call_in, null);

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

        // The message id is copied only for a non-null message with a non-empty id; otherwise the
        // holder keeps its own default.
        if (null != message) {
            if (!TextUtils.isEmpty(message.getMessageId())) {
                tag.messageId = message.getMessageId();
            }
        }

        convertView.setTag(tag);
        return convertView;
    }

    /**
     * Runs on every bind, not only at tap time: it may cancel a notification and change the
     * selected position even when it returns without attaching a listener.
     */
    private void setOnClick(final Activity activity, final LogItemViewHolder tag, final int index) {
        // Held weakly so that the listener stored on the row does not keep the activity reachable;
        // the tap handler reads the reference again and handles the case where it is gone.
        final WeakReference<HistoryActivity> weakReferenceHistory = new WeakReference<>((HistoryActivity) activity);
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

        // The index is one ahead of the list position: index 1 selects the first log item at 0,
        // and index 0 yields -1, which the range check below rejects.
        int position = index - 1;

        if (activity.isFinishing()) {
            AppLogger.logWarn(TAG, "activity is finishing");
            return;
        }

        if (position < 0 || position >= historyActivity.getLogItems().size()) {
            AppLogger.logError(TAG, "position is invalid");
            return;
        }

        // Recorded before the item and calling-state checks, so it is set even when no listener is
        // attached.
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

        // The contact is resolved once here and captured by the listener, so a later change in the
        // map is not seen until the row is bound again. When getChatType() returns 2, a missing
        // contact does not stop binding.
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

                    // A tap can come long after binding, so the activity is checked again here.
                    if (historyActivity == null || historyActivity.isFinishing()) {
                        AppLogger.logWarn(TAG, "setOnClick: activity is null or finishing");
                        return;
                    }

                    String[] permissions = Constants.PHONE_RECORD_PERMISSIONS_LIST;
                    // Without the permissions it requests them with code 1110 and ends this tap,
                    // and no call dialog is shown.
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
     * The checks run in a fixed order: read status 7, then 9, then empty content, and only after
     * that is the content read as a duration. A cancelled call therefore shows its status text
     * whatever its content holds.
     */
    public void setView(LogItemViewHolder tag, LogItem logitem) {
        if (tag == null || logitem == null) {
            AppLogger.logError(TAG, "setView, tag or logitem is null");
            return;
        }

        AppLogger.logDebug(TAG, "setView()");

        // read status 7: call cancelled, 9: caller expired
        if (7 == logitem.getReadStatus()) {
            tag.logSubtype.setText(R.string.ruby_log_call_in_cancelled);
        } else if (9 == logitem.getReadStatus()) {
            tag.logSubtype.setText(R.string.error_message_voip_caller_is_expired);
        } else if (logitem.getContent().isEmpty()) {
            tag.logSubtype.setText(R.string.history_call_miss);
        } else {
            // Content such as "42" is parsed to 42 and passed to FileUtils.formatDurationTime.
            // Content that is not an integer throws, the exception is swallowed, and logSubtype
            // keeps the text it already held.
            try {
                int duration = Integer.parseInt(logitem.getContent());
                String str_duration = FileUtils.formatDurationTime(duration);
                tag.logSubtype.setText(str_duration);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Returns the row view that the constructor reused or inflated, already tagged and bound.
     */
    public View getConvertView() {
        return mConvertView;
    }
}
