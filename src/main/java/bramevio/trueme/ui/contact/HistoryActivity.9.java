package bramevio.trueme.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnHistoryActivityUpdateListener;
import bramevio.trueme.model.listeners.OnRubyLogListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.CreditDialogExraInfo;
import bramevio.trueme.model.models.CreditTransferItem;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.toolbox.d2box.R2SwapNFTPaymentActivity;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import util.AppLogger;

import app.notification.NotificationHelper;
import java.io.File;
import java.util.List;

import app.history.LogItemViewHolder;
import app.progress.ContactChatDataLoader;
import app.progress.LostFoundDialogPresenter;
import util.FileUtils;
import app.util.WalletUtils;

public class HistoryActivity extends BasePinCodeActivity implements View.OnClickListener, View.OnTouchListener,
        OnHistoryActivityUpdateListener, OnRubyLogListener {

    static final String TAG9 = AppLogger.getTagPrefix() + "HistoryActivity";

    private CreditTransferItem creditTransferItem;
    private LogItem logItem;
    private LogItemViewHolder clickedItemTag;
    private LostFoundDialogPresenter actionDispatcher;
    private Animation animation;
    private ContactShortcut contactShortcut;
    private Context context;
    private ContactHistoryAdapter adapter;
    private ContactShortcut shortcut;
    private String targetId;
    private String address;
    private R2SwapNFTTransferItem swapNftItem;
    private R2BoxPremiumTransferItem premiumTransferItem;
    public int mode;
    /**
     * This list reference is final; adapter positions minus one index into it.
     */
    private final List<LogItem> logItems;
    private int selectedPosition;
    private boolean autoDeleteEnabled;
    private long autoDeleteTimestamp;
    private Long lastCreatedDatetime;
    private String lastText;
    private boolean isPlaying;
    private int playingPosition;
    private String animatedFilePath;
    private boolean canProcess;
    private String highlightText;
    private MessageDialogFragment.DialogListener deleteAllListener;
    private MessageDialogFragment.DialogListener cancelListener;
    private ContactChatDataLoader.OnDataLoadedListener logRequest;
    private ContactChatDataLoader.OnDataLoadedListener actionRequestListener;

    /**
     * Attaches the tap handler for a log row's border. What happens on tap depends on the item's
     * subtype. Text taps hand off to the given runnable through the handler, and other types open
     * files, dialogs or activities.
     */
    private void bindLogBorderClick(final LogItem boundItem, final LogItemViewHolder tag, final int position, final View view, final Handler logBrIniPguHandler,
                                    final Runnable runnable) {
        // Call log entries get no border click listener at all. The method returns before the
        // listener is attached.
        if (boundItem.getSubtype().equalsIgnoreCase("call in")
                || boundItem.getSubtype().equalsIgnoreCase("call out")) {
            return;
        }

        final View logBorderContainer = tag.border;

        // A holder without a border view gets no listener.
        if (logBorderContainer != null) {
            logBorderContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A tap first cancels the user notification for this contact's email, even
                    // when the tap is later rejected.
                    if (contactShortcut != null) {
                        NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
                        notificationHelper.cancelUserNotification(contactShortcut.getEmail());
                    }
                    // The bound position is one higher than the index into logItems, so one is
                    // subtracted first. Position 0 becomes -1 and is rejected by the range check
                    // below.
                    final int realPosition = position - 1;
                    AppLogger.logDebugFormat(TAG9, "logBorderContainer.onClick: position = %d", realPosition);

                    if (isFinishing()) {
                        AppLogger.logWarn(TAG9, "activity is finishing");
                        return;
                    }

                    if (realPosition < 0 || realPosition >= logItems.size()) {
                        AppLogger.logError(TAG9, "position is invalid");
                        return;
                    }

                    selectedPosition = realPosition;
                    // The item is read from the current list when the click happens, but the
                    // switch below acts on boundItem, which was captured at bind time. The contact
                    // check and the trailing animation step use item.
                    final LogItem item = logItems.get(realPosition);

                    if (item == null) {
                        AppLogger.logErrorFormat(TAG9, "item is null", realPosition);
                        return;
                    }

                    SwitchboardManager switchManager = SwitchboardManager.getInstance(HistoryActivity.this);
                    // Nothing on the border acts unless the switchboard's calling state is 0.
                    if (switchManager.getCallingState() != 0) {
                        AppLogger.logWarn(TAG9, "only work in idle mode");
                        return;
                    }
                    ContactShortcut contact = switchManager.getContactFromMap(item.getTargetId());

                    // A missing contact is tolerated only in mode 2. Every other mode stops here.
                    if (mode != 2 && contact == null) {
                        AppLogger.logError(TAG9, "target contact should not be null");
                        return;
                    }

                    AppLogger.logDebugFormatIfEnabled(TAG9, "target contact uid = %s", item.getTargetId());
                    AppLogger.logDebugFormatIfEnabled(TAG9, "logBorderContainer.onClick: item.getSubtype() = %s",
                            item.getSubtype());

                    // The coin label stays "USDT" unless the transfer's coin_name is "X Point" in
                    // any case.
                    String coinName = "USDT";
                    // A switch on a String throws NullPointerException when the subtype is null.
                    switch (item.getSubtype()) {
                        case "file receiving":
                            AppLogger.logWarn(TAG9, "LOG_SUB_TYPE_FILE_RECEIVING");
                            //If receiving file progressing. Do nothing
                            AppLogger.logWarnIfEnabled(TAG9, "LOG_SUB_TYPE_FILE_RECEIVING onclick, path=" + item.getFilePath());
                            break;
                        case "x3 share sent":
                        case "decrypted text received":
                        case "x3 share received":
                        case "decrypted text sent":
                            // The four x3 and decrypted-text subtypes share this one branch.
                            if (mode == 1
                                    && tag.content.equalsIgnoreCase(getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender))) {
                                AppLogger.logInfo(TAG9, "LOG_SUB_TYPE_X3_SHARE onclick");
                                Intent fileModeIntent = new Intent(context, FileModeActivity.class);
                                // File mode 25 is passed together with the contact as JSON. This
                                // branch runs only in mode 1 and only when the row text matches
                                // the sender-confirmed string.
                                fileModeIntent.putExtra("extra_file_mode", 25);
                                fileModeIntent.putExtra("extra_contact_shortcut", new Gson().toJson(contactShortcut));
                                startActivity(fileModeIntent);
                            }
                            break;
                        case "file send":
                        case "file sent": {
                            String mineType = FileUtils.getFileMimeType(item.getFilePath());
                            // Only image and pdf files need their link file to exist. Other sent
                            // files go straight to onLogItemClick.
                            if (mineType.contains("image") || mineType.contains("pdf")) {

                                File linkFile = new File(FileUtils.createLinkFilePath(getBaseContext(),
                                        item.getFilePath(), targetId));
                                if (!linkFile.exists()) {
                                    AppLogger.logWarn(TAG9, "logBorderContainer: linkFile does not exist");
                                    showMessageById(R.string.file_no_exist, true);
                                    // This break leaves the switch, so onLogItemClick is skipped.
                                    // The audio and refresh step after the switch still runs.
                                    break;
                                }
                            }
                            onLogItemClick(boundItem);
                            break;
                        }
                        // Received files open without the link-file check that sent images and
                        // pdfs go through.
                        case "file received":
                            onLogItemClick(boundItem);
                            break;
                        case "r2 box premium sent": {
                            premiumTransferItem = new Gson().fromJson(tag.content, R2BoxPremiumTransferItem.class);
                            logItem = boundItem;
                            // Any dialog the dispatcher has open is dismissed first. The discard
                            // dialog below is shown by the activity, not the dispatcher.
                            actionDispatcher.dismissDialog2();

                            LogItem pairedLogItem = boundItem.getReceivedCreditTransferIdIsLogItem(boundItem, logItems);
                            // The discard dialog appears only when no paired log item is found and
                            // the read status is not 104.
                            if (pairedLogItem == null && boundItem.getReadStatus() != 104) {
                                // show dialog to discard old transactions
                                showDialog2(createDiscardR2PremiumTransactionDialog(getApplicationContext()));
                            }
                            break;
                        }
                        case "text_sent":
                        case "text_received":
                            // Text items that carry a replied-message id do nothing here. Removing
                            // the runnable before posting it means quick repeated taps leave only
                            // one run queued.
                            if (TextUtils.isEmpty(boundItem.getReplidMessageId())) {
                                logItem = boundItem;
                                clickedItemTag = tag;
                                logBrIniPguHandler.removeCallbacks(runnable);
                                logBrIniPguHandler.post(runnable);
                            }
                            break;
                        case "r2 box premium received":
                            premiumTransferItem = new Gson().fromJson(tag.content, R2BoxPremiumTransferItem.class);
                            // The dialog opens only for status 1 and a read status other than 102,
                            // 103 or 104. Any of those read statuses ends the click silently.
                            if (premiumTransferItem.status != 1 ||
                                    boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                break;
                            }
                            premiumTransferItem.senderUsername = contactShortcut.getUsername();
                            logItem = boundItem;
                            actionDispatcher.dismissDialog2();
                            actionDispatcher.showDialog9(5, 44, new Gson().toJson(premiumTransferItem), logRequest);
                            break;
                        case "credits sent": {
                            // This uses the same gate as a received premium transfer: status 1,
                            // and read status not 102, 103 or 104.
                            creditTransferItem = new CreditTransferItem(tag.content);
                            if (creditTransferItem.status != 1 ||
                                    boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                break;
                            }

                            logItem = boundItem;
                            if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                                coinName = getString(R.string.xcoin_name);
                            }

                            CreditDialogExraInfo extra = new CreditDialogExraInfo(
                                    WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit)
                                            + " " + coinName,
                                    contactShortcut.getUsername());
                            actionDispatcher.dismissDialog2();
                            actionDispatcher.showDialog9(5, 28,
                                    extra.creditDialogExraInfoJsonObjectToJsonString(),
                                    logRequest);
                            break;
                        }
                        case "credits received": {
                            creditTransferItem = new CreditTransferItem(tag.content);
                            logItem = boundItem;
                            if ("X Point".equalsIgnoreCase(creditTransferItem.coin_name)) {
                                coinName = getString(R.string.xcoin_name);
                            }

                            new CreditDialogExraInfo(
                                    WalletUtils.formatAmount(creditTransferItem.coin_name, creditTransferItem.credit)
                                            + " " + coinName,
                                    contactShortcut.getUsername());
                            actionDispatcher.dismissDialog2();
                            LogItem pairedLogItem = boundItem.getReceivedCreditTransferIdIsLogItem(boundItem, logItems);
                            // The discard dialog for credits uses the same rule: no paired item,
                            // and read status not 104.
                            if (pairedLogItem == null && boundItem.getReadStatus() != 104) {
                                // show dialog to discard old transactions
                                showDialog2(createDiscardTransactionDialog(getApplicationContext()));
                            }
                            break;
                        }
                        case "r2 swap nft sent": {
                            swapNftItem = new Gson().fromJson(tag.content, R2SwapNFTTransferItem.class);
                            if (swapNftItem.status != 1) {
                                break;
                            }

                            // An expired read status shows the generic fail dialog instead of
                            // opening payment.
                            if (boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                showDialog2(getGenericFailDialog2(null,
                                        getString(R.string.label_text_r2_swap),
                                        getString(R.string.ruby_log_d2_box_r2_swap_expired)));
                                break;
                            }

                            // Without a saved sign-up contact the sent swap stops with no message.
                            // The sender name comes from the owner's email here, but from the
                            // contact's username for received swaps.
                            ContactShortcut contactShortcutOwner = SharedPrefManager.getInstance(context).loadSignUpContact();
                            if (contactShortcutOwner == null) {
                                break;
                            }

                            swapNftItem.senderUsername = contactShortcutOwner.getEmail();
                            logItem = boundItem;
                            Intent payIntent = new Intent(context, R2SwapNFTPaymentActivity.class);
                            payIntent.putExtra("R2SwapNFTPaymentActivity.NFT", new Gson().toJson(swapNftItem));
                            payIntent.putExtra("R2SwapNFTPaymentActivity.Send", true);
                            // Request code 1033 marks the sent swap. The received swap uses 1034.
                            startActivityForResult(payIntent, 1033);
                            break;
                        }
                        case "contact_sent": {
                            // Both contact cases parse the row text as a contact. A sent contact
                            // is opened for viewing, and a received one as an add request.
                            ContactShortcut sentContact = ContactShortcut.getContactShortcutFromJson(tag.content);

                            ContactActivity.startViewContact(context, sentContact);
                            break;
                        }
                        case "r2 swap nft received": {
                            swapNftItem = new Gson().fromJson(tag.content, R2SwapNFTTransferItem.class);
                            if (swapNftItem.status != 1) {
                                break;
                            }

                            if (boundItem.getReadStatus() == 102 ||
                                    boundItem.getReadStatus() == 103 ||
                                    boundItem.getReadStatus() == 104) {
                                showDialog2(getGenericFailDialog2(null,
                                        getString(R.string.label_text_r2_swap),
                                        getString(R.string.ruby_log_d2_box_r2_swap_expired)));
                                break;
                            }

                            swapNftItem.senderUsername = contactShortcut.getUsername();
                            logItem = boundItem;
                            // A sharing wallet cannot pay a received swap. By this point logItem
                            // has already been set to this item.
                            if (WalletUtils.isSharingWallet()) {
                                showDialog2(getGenericFailDialog2(null,
                                        getString(R.string.dialog_title_sharing_wallet),
                                        getString(R.string.dialog_message_sharing_wallet_not_owner)));
                                break;
                            }
                            Intent payIntent = new Intent(context, R2SwapNFTPaymentActivity.class);
                            payIntent.putExtra("R2SwapNFTPaymentActivity.NFT", new Gson().toJson(swapNftItem));
                            payIntent.putExtra("R2SwapNFTPaymentActivity.Send", false);
                            startActivityForResult(payIntent, 1034);
                            break;
                        }
                        case "contact_received": {
                            ContactShortcut receivedContact = ContactShortcut.getContactShortcutFromJson(tag.content);

                            ContactActivity.startAddRequest(context, receivedContact);
                            break;
                        }
                        case "r9 supporter credit transfer request received":
                            // The supporter request dialog opens only while the read status is not
                            // 102, 103 or 104.
                            if (boundItem.getReadStatus() != 102 &&
                                    boundItem.getReadStatus() != 103 &&
                                    boundItem.getReadStatus() != 104) {
                                logItem = boundItem;
                                actionDispatcher.dismissDialog2();
                                actionDispatcher.showDialog9(5, 41, "", logRequest);
                            }
                            break;
                        default:
                            break;
                    }

                    // Text items skip the audio step and lastCreatedDatetime, but both branches
                    // refresh the adapter.
                    if (!item.getSubtype().equals("text_sent")
                            && !item.getSubtype().equals("text_received")) {
                        int audioFileType = WalletUtils.getFileTypeFromPath(item.getFilePath());
                        // file type 4 is audio: start the voice animation on the first audio item
                        if (audioFileType == 4 && isPlaying && playingPosition == -1) {
                            playingPosition = realPosition;
                            animatedFilePath = item.getFilePath();
                            // This view is the onClick parameter, which hides the outer row view,
                            // so the lookup searches only inside the clicked border container.
                            final ImageView imageDrawable = (ImageView) view.findViewById(R.id.logType);
                            animation = createVoiceAnimation();
                            imageDrawable.setAnimation(animation);
                        }
                        // The created time of the tapped non-text item is stored whatever its
                        // subtype.
                        lastCreatedDatetime = item.getCreatedDatetime();
                        adapter.notifyDataSetChanged();
                    } else {
                        AppLogger.logWarn(TAG9, "LOG_SUB_TYPE_TEXT onclick");
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Builds the confirm dialog for deleting all logs. It returns null when context is null, so
     * callers must check. The listener is whatever deleteAllListener holds at the moment of
     * creation.
     */
    private MessageDialogFragment createDeleteAllLogDialog(Context context) {
        AppLogger.logDebug(TAG9, "getDeleteAllLogDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG9, "context should not be");
            return null;
        }

        MessageDialogFragment alertDialogFragment = new MessageDialogFragment();
        alertDialogFragment.setListener(deleteAllListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("title_text", context.getString(R.string.delete_all_logs_dialog_title));
        args.putString("description_text", context.getString(R.string.delete_all_logs_dialog_message));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }


    /**
     * Opens the message that this row replies to. Nothing happens when the replied item is not in
     * logItems or when getValidatedLogItem rejects the position. Before opening, highlightText is
     * cleared.
     */
    private void bindRepliedFileClick(final LogItem item, final LogItemViewHolder tag, final int position) {
        final View repliedFileView = tag.replyViews.repliedFileView;
        if (repliedFileView != null) {
            repliedFileView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.logDebugFormat(TAG9, "repliedFileType.onClick: position = %d", position);
                    LogItem repliedItem = item.getRepliedMessageIdLogItem(logItems);
                    if (repliedItem != null) {
                        // The validated item is used only as a gate; the replied item is what gets
                        // opened.
                        LogItem validatedItem = getValidatedLogItem(position, false);
                        if (validatedItem == null) {
                            AppLogger.logError(TAG9, "getValidatedLogItem is null");
                            return;
                        }
                        // Highlighting is reset so the opened message does not keep an earlier
                        // search highlight.
                        highlightText = "";
                        openLogItem(repliedItem, tag);
                    }
                }
            });
        }
    }

    /**
     * Builds the audio permission dialog, whose confirm button is labelled for settings. It
     * returns null on a null context, and it binds the cancelListener value present at creation.
     */
    final MessageDialogFragment createDenyDialog(Context context) {
        AppLogger.logDebug(TAG9, "getDenyDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG9, "context should not be");
            return null;
        }

        MessageDialogFragment alertDialogFragment = new MessageDialogFragment();
        alertDialogFragment.setListener(cancelListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);

        args.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text", context.getString(R.string.grant_dangerous_permissions_audio));
        args.putString("confirm_button_text", context.getString(R.string.button_settings));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        alertDialogFragment.setArguments(args);
        return alertDialogFragment;
    }


    /**
     * This does the same as the replied-file handler, but for the replied image view.
     */
    private void bindRepliedImageClick(final LogItem item, final LogItemViewHolder tag, final int position) {
        final View repliedImageView = tag.replyViews.repliedImageView;
        if (repliedImageView != null) {
            repliedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.logDebugFormat(TAG9, "repliedImageType.onClick: position = %d", position);
                    LogItem repliedItem = item.getRepliedMessageIdLogItem(logItems);
                    if (repliedItem != null) {
                        LogItem validatedItem = getValidatedLogItem(position, false);
                        if (validatedItem == null) {
                            AppLogger.logError(TAG9, "getValidatedLogItem is null");
                            return;
                        }
                        highlightText = "";
                        openLogItem(repliedItem, tag);
                    }
                }
            });
        }
    }

}
