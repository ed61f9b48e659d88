/*
 * Fills a RecyclerView of contact-list rows, with six item delegates each claiming ContactListItem
 * objects by type code: 0 title, 1 person, 2 call history, 3 divider, 4 group, 5 NFC invitation.
 * Name rows highlight the inherited mSearchText in red. Invitation rows query the cloud channel
 * list for their transaction and then open the join screen or an expire dialog. R9 supporter rows
 * lead to a confirm dialog, a credit transfer and a log entry. All dialogs go through one
 * currentDialog slot: showDialog replaces it on the activity CurrentActivityTracker reports, and
 * the listeners call hideDialog.
 */
package bramevio.trueme.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import util.FileUtils;
import app.contact.CurrentActivityTracker;
import util.AppLogger;
import app.util.NotificationIdHelper;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetConCallChannelListResponse;
import bramevio.trueme.cloud.ruby.model.R9SupporterCreditTransferResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.example.NFCLandingPageActivity;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.NFCEncryptMessage;
import bramevio.trueme.ui.contact.ContactActivity;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.rr2.RR2ContactActivity;

import adapter.BaseRecyclerAdapter;
import recycler.ItemBinder;
import recycler.ItemViewHolder;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import contactlist.ContactListItem;

import java.util.List;
import java.util.Locale;

public class ContactRecyclerViewAdapter extends BaseRecyclerAdapter {
    /**
     * Package-visible so ConCallChannelCallback logs under this same tag.
     */
    static final String TAG = AppLogger.getTagPrefix() + "ContactRecyclerViewAdapter";

    /**
     * The one dialog this adapter tracks on screen; showDialog replaces it and hideDialog
     * dismisses and clears it, so at most one is tracked at a time.
     */
    private MessageDialogFragment currentDialog;

    /**
     * Listener for dialogs that only inform: cancel, outside-cancel and confirm all just dismiss
     * the current dialog. The R9 support success and fail dialogs use it.
     */
    private MessageDialogFragment.DialogListener hideDialogListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            hideDialog();
        }
        @Override
        public void onCancelDialog(String tag) {
            hideDialog();
        }
        @Override
        public void onClickConfirmButton(String dialogTag, String optional) {
            // The two-argument confirm ignores its extra value and routes to the one-argument
            // form, so both confirm paths behave alike; the other two listeners do the same.
            onClickConfirmButton(dialogTag);
        }
        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "mHideDialogListener: onClickConfirmButton()");
            hideDialog();
        }
    };

    /**
     * Listener for the expire and join-fail dialogs. Cancelling only dismisses; confirming also
     * removes the stored invitation. The invitation is read back from the dialog tag, which both
     * builders fill with the message serialized by Gson.
     */
    private MessageDialogFragment.DialogListener exitDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String tag) {
            hideDialog();
        }
        @Override
        public void onCancelDialog(String tag) {
            hideDialog();
        }
        @Override
        public void onClickConfirmButton(String dialogTag, String optional) {
            onClickConfirmButton(dialogTag);
        }
        @Override
        public void onClickConfirmButton(String dialogTag) {
            AppLogger.logDebug(TAG, "ExitDialogListener: onClickConfirmButton()");
            hideDialog();
            // Gson returns null for an empty tag or the JSON literal null, and nothing is deleted
            // then; otherwise only the transaction field of the parsed message is used.
            NFCEncryptMessage nfcEncryptMessage = new Gson().fromJson(dialogTag, NFCEncryptMessage.class);
            if (nfcEncryptMessage != null)
                SharedPrefManager.getInstance().deleteNFCEncryptText("", nfcEncryptMessage.transaction);
        }
    };

    /**
     * Listener for the R9 support request dialog. Its tag is the contact uid set by
     * createR9SupportDialog; confirming dismisses the dialog, sends a supporter credit transfer
     * for that uid, and shows a success or fail dialog from the reply.
     */
    private MessageDialogFragment.DialogListener r9SupportDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String tag) {
            hideDialog();
        }
        @Override
        public void onCancelDialog(String tag) {
            hideDialog();
        }
        @Override
        public void onClickConfirmButton(String dialogTag, String optional) {
            onClickConfirmButton(dialogTag);
        }
        @Override
        public void onClickConfirmButton(String tag) {
            AppLogger.logDebug(TAG, "R9SupportDialogListener: onClickConfirmButton()");
            hideDialog();

            String uid = tag;
            // The callback is raw-typed, so onSucceeded receives Object and casts it to the
            // transfer response before handling it.
            RubyCloudApi.getInstance().processSupporterCreditTransfer(uid,
                    new Callback.DefaultCallback() {
                        @Override
                        public void onSucceeded(Object object) {
                            handleTransferResponse((R9SupporterCreditTransferResponse)object);
                        }

                        public void handleTransferResponse(R9SupporterCreditTransferResponse response) {
                            AppLogger.logDebug(TAG, "processSupporterCreditTransfer: onSucceeded()");
                            AppLogger.logDebugIfEnabled(TAG, "processSupporterCreditTransfer = " + new Gson().toJson(response));

                            // The success dialog is shown before the contact lookups, so it
                            // appears even when the supporter is missing and the method returns
                            // without writing a log.
                            showDialog(createR9SupportSuccessDialog(mContext));
                            // The supporter comes from the in-memory contact map by uid; the owner
                            // is the signed-up contact loaded from shared preferences.
                            ContactShortcut supporter = SwitchboardManager.getInstance()
                                    .getContactFromMap(uid);
                            ContactShortcut owner = SharedPrefManager.getInstance()
                                    .loadSignUpContact();
                            if (supporter == null) {
                                AppLogger.logError(TAG, "processSupporterCreditTransfer: supporter is null");
                                return;
                            }
                            // Records the sent support request between owner and supporter. Once
                            // the log manager posts the entry, it is passed to setLastLogToContact
                            // so the contact list can show it as the latest log.
                            RubyLogManager.getInstance().addSendR9SupportLog(false,
                                    "","",owner, supporter,"", null,
                                    new OnRubyLogCallback() {
                                        @Override
                                        public void onLogList(List logItems) {

                                        }
                                        @Override
                                        public void onPostLog(LogItem logItem) {
                                            AppLogger.logDebugIfEnabled(TAG, "processSupporterCreditTransfer: addSendR9SupportLog.onPostLog, " +
                                                    "getLogItemJsonString = " + logItem.getLogItemJsonString());
                                            SwitchboardManager.getInstance().setLastLogToContact(logItem, true);
                                        }

                                        @Override
                                        public void onDeleteLog(LogItem logItem) {

                                        }
                                    });
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            AppLogger.logError(TAG, "processSupporterCreditTransfer: onFailed()");
                            // The fail dialog is shown first; the error can be null, so its
                            // message is only logged when present.
                            showDialog(createR9SupportFailDialog(mContext));
                            if (error != null)
                                AppLogger.logError(TAG,"processSupporterCreditTransfer: onFailed, error = " + error.getMessage());
                        }
                    });
        }
    };

    /**
     * One delegate per row type. Each isForViewType tests a distinct type code, so at most one
     * delegate matches any row. The call-history and people delegates keep the given context for
     * resources and for starting activities.
     */
    public ContactRecyclerViewAdapter(Context context) {
        super(context);

        addItemViewDelegate(new InvitationItemDelegate());
        addItemViewDelegate(new TitleItemDelegate());
        addItemViewDelegate(new CallHistoryItemDelegate(context));
        addItemViewDelegate(new PeopleItemDelegate(context));
        addItemViewDelegate(new DividerItemDelegate());
        addItemViewDelegate(new GroupItemDelegate());
    }

    /**
     * Removes the row from the backing list and notifies only that position, so the view animates
     * one removal instead of rebinding everything. The emptiness check covers only an empty list;
     * callers must pass a position within range.
     */
    private void removeItemAt(int position) {
        if (!mItems.isEmpty()) {
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Binds type-5 rows that show an NFC invitation. When the message's userJoined is true the row
     * shows OK and No-thanks buttons. Otherwise it shows an arrow, and tapping the text area
     * checks the channel, then opens the landing page or the expire dialog.
     */
    public class InvitationItemDelegate implements ItemBinder {
        @Override public boolean isForViewType(Object data, int position) { return isInvitationType((ContactListItem) data, position); }
        @Override public int getLayoutId() { return R.layout.nfc_fragment_invitation_item; }
        @Override public void onBindViewHolder(ItemViewHolder holder, Object item, int position) { bindInvitationView(holder, (ContactListItem) item, position);}
        public boolean isInvitationType(ContactListItem item, int position) { return item.getType() == 5; }
        public void bindInvitationView(ItemViewHolder holder, ContactListItem item, int position) {
            // The title is set before the null check, so a row without a message still shows its
            // title and gets no listeners.
            holder.setText(R.id.nfc_log_titile, item.getTitle());
            NFCEncryptMessage nfcEncryptMessage = item.getNfcEncryptMessage();
            if (nfcEncryptMessage == null)
                return;

            // The sender is found by the message's from address. When no contact matches, the
            // stored invitation is deleted by both encrypt text and transaction, yet binding
            // continues, so this bind still draws the row.
            ContactShortcut senderContact = SwitchboardManager.getInstance().getContactByMailFromMap(nfcEncryptMessage.from);
            if (senderContact != null)
                holder.setText(R.id.nfc_contact_name, senderContact.getUsername());
            else { // senderContact should not be null.
                AppLogger.logWarn(TAG, "nfcEncryptMessage: senderContact = null");
                SharedPrefManager.getInstance().deleteNFCEncryptText(nfcEncryptMessage.encryptText, nfcEncryptMessage.transaction);
            }

            if(nfcEncryptMessage.userJoined) {
                holder.setVisible(R.id.nfc_no_thank_button, true);
                holder.setVisible(R.id.nfc_ok_button, true);
                holder.setVisible(R.id.nfc_invitation_arrow, false);

                // The OK flow lives in NfcOkClickListener, which holds this adapter, the message
                // and the holder; its reply is handled by ConCallChannelCallback, which calls back
                // into showDialog, openNfcExample and the dialog builders.
                holder.setOnClickListener(R.id.nfc_ok_button, new NfcOkClickListener(ContactRecyclerViewAdapter.this, nfcEncryptMessage, holder));
                holder.setOnClickListener(R.id.nfc_no_thank_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the stored invitation is deleted here; this adapter does not remove
                        // the row itself.
                        SharedPrefManager.getInstance().deleteNFCEncryptText(nfcEncryptMessage.encryptText, nfcEncryptMessage.transaction);
                    }
                });
            }else{
                holder.setVisible(R.id.nfc_no_thank_button, false);
                holder.setVisible(R.id.nfc_ok_button, false);
                holder.setVisible(R.id.nfc_invitation_arrow, true);

                // In this state the whole text container is the tap target, not a button.
                holder.setOnClickListener(R.id.textContainer, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (nfcEncryptMessage == null)
                            return;
                        // Without a transaction the channel cannot be looked up, so the expire
                        // dialog is shown at once and no request is sent.
                        if (TextUtils.isEmpty(nfcEncryptMessage.transaction)) {
                            showDialog(createExpireDialog(mContext, nfcEncryptMessage));
                            return;
                        }

                        // Clears the system notification for this invitation; its id is derived
                        // from the transaction string by NotificationIdHelper.
                        int notificationId = NotificationIdHelper.getNotificationId(nfcEncryptMessage.transaction);
                        SwitchboardManager.getInstance().clearNotificationWithId(notificationId);
                        // Detaches the tap listener before the request, so further taps on this
                        // bound row do not send a second lookup; the next bind of a not-joined row
                        // attaches it again.
                        holder.setOnClickListener(R.id.textContainer, null);

                        // The API takes an array of transactions. Exactly one is sent, and the
                        // reply is read from its first entry.
                        String[] transaction = new String[1];
                        transaction[0] = nfcEncryptMessage.transaction;
                        RubyCloudApi.getInstance().getConCallChannelList(transaction, new Callback.DefaultCallback<GetConCallChannelListResponse>() {
                            @Override
                            public void onFailed(RestfulError error) {
                                AppLogger.logDebug(TAG, "getConCallChannelList: onFailed");
                                showDialog(createJoinFailDialog(mContext, nfcEncryptMessage));
                            }

                            @Override
                            public void onSucceeded(GetConCallChannelListResponse object) {
                                AppLogger.logDebug(TAG, "getConCallChannelList()");
                                AppLogger.logDebugIfEnabled(TAG,"getConCallChannelList: onSucceeded = " + new Gson().toJson(object));

                                // Only a status equal to "valid" in any letter case opens the
                                // landing page. Any other status is treated as expired, and the
                                // stored invitation is deleted by the transaction echoed in the
                                // reply.
                                if (object.list[0].status.equalsIgnoreCase("valid")) {
                                    // The application context is used, so FLAG_ACTIVITY_NEW_TASK
                                    // is required to start an activity from outside an activity;
                                    // CLEAR_TOP drops any activities above an existing landing
                                    // page in its task.
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    Intent intent = new Intent(context, NFCLandingPageActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // Encrypt text, transaction and sender travel under these
                                    // extra keys, which the receiving screen has to look up with
                                    // the same strings.
                                    intent.putExtra("NFCJoinChannelAudioFragment.Encrypt.Text", nfcEncryptMessage.encryptText);

                                    intent.putExtra("NFCJoinChannelAudioFragment.Transaction", nfcEncryptMessage.transaction);
                                    intent.putExtra("NFCJoinChannelAudioFragment.From", nfcEncryptMessage.from);
                                    context.startActivity(intent);
                                } else {
                                    showDialog(createExpireDialog(mContext, nfcEncryptMessage));
                                    SharedPrefManager.getInstance().deleteNFCEncryptText("", object.list[0].transaction);
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Opens the NFC example screen for a valid invitation; ConCallChannelCallback calls it on
     * success. Unlike the landing-page path it passes the encrypt text and, only when non-empty,
     * the alias name, and no transaction or sender. The application context is used, so NEW_TASK
     * is required here as well.
     */
    final void openNfcExample(NFCEncryptMessage nfcEncryptMessage){
        Context context = ApplicationContextHelper.getInstance().getContext();
        Intent intent = new Intent(context, NFCExampleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NFCJoinChannelAudioFragment.Encrypt.Text", nfcEncryptMessage.encryptText);
        if(!TextUtils.isEmpty(nfcEncryptMessage.aliasName)) {
            intent.putExtra("NFCJoinChannelAudioFragment.AliasName.Text", nfcEncryptMessage.aliasName);
        }
        context.startActivity(intent);
    }

    /**
     * Builds the expired-invitation dialog with no cancel button and with exitDialogListener, so
     * confirming deletes the stored invitation. Returns null when the context is null, and
     * showDialog then logs and shows nothing.
     */
    final MessageDialogFragment createExpireDialog(Context context, NFCEncryptMessage nfcEncryptMessage) {
        AppLogger.logDebug(TAG, "getExpireDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(exitDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        // The whole message goes into the tag as Gson JSON; exitDialogListener parses it back to
        // find the transaction to delete.
        args.putString("dialog_tag", new Gson().toJson(nfcEncryptMessage));
        args.putString("title_text", context.getString(R.string.dialog_title_join_room));
        args.putString("description_text", context.getString(R.string.dialog_message_join_room_expired));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Same shape, tag and listener as the expire dialog, so confirming also deletes the stored
     * invitation. Only the description differs: a string resource formatted with 621.
     */
    final MessageDialogFragment createJoinFailDialog(Context context, NFCEncryptMessage nfcEncryptMessage) {
        AppLogger.logDebug(TAG, "getJoinFailDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(exitDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("dialog_tag", new Gson().toJson(nfcEncryptMessage));
        args.putString("title_text", context.getString(R.string.dialog_title_join_room));
        args.putString("description_text", context.getString(R.string.dialog_message_join_agora_room_fail_and_leave_page, 621));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Builds the confirm dialog for an R9 support request. Unlike the other builders it enables
     * the cancel button and stores the contact uid as the tag, which r9SupportDialogListener sends
     * with the transfer.
     */
    private MessageDialogFragment createR9SupportDialog(Context context, String uid) {
        AppLogger.logDebug(TAG, "getR9SupportDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(r9SupportDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("dialog_tag", uid);
        args.putString("title_text", context.getString(R.string.dialog_title_request_r9_supporter_transfer_point));
        args.putString("description_text", context.getString(R.string.dialog_message_request_r9_supporter_transfer_point));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Result dialog after a failed transfer. hideDialogListener only dismisses, and no tag is set
     * because nothing follows confirmation.
     */
    private MessageDialogFragment createR9SupportFailDialog(Context context) {
        AppLogger.logDebug(TAG, "getR9SupportFailDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(hideDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_response_r9_supporter_transfer_point_message));
        args.putString("description_text", context.getString(R.string.dialog_message_response_r9_supporter_transfer_point_message_failed, 621));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Result dialog after a successful transfer, built like the fail dialog but with the success
     * message and no number formatted in.
     */
    private MessageDialogFragment createR9SupportSuccessDialog(Context context) {
        AppLogger.logDebug(TAG, "getR9SupportSuccessDialogFragment()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(hideDialogListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_response_r9_supporter_transfer_point_message));
        args.putString("description_text", context.getString(R.string.toast_message_response_r9_supporter_transfer_point_message_success));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);

        return messageDialogFragment;
    }

    /**
     * Binds type-2 rows, a contact with its latest log entry. It shows the name with the search
     * highlight, an icon from the log subtype, a status line from subtype and read status, time
     * and date, and the unread dot.
     */
    public class CallHistoryItemDelegate implements ItemBinder {
        private Context context;
        public CallHistoryItemDelegate(Context context) { this.context = context; }

        @Override public boolean isForViewType(Object data, int position) { return isCallHistoryType((ContactListItem) data, position); }
        @Override public int getLayoutId() { return R.layout.tab_fragment_call_history_list_item; }
        @Override public void onBindViewHolder(ItemViewHolder holder, Object item, int position) { bindCallHistoryView(holder, (ContactListItem) item, position);}

        public boolean isCallHistoryType(ContactListItem item, int position) { return item.getType() == 2; }

        public void bindCallHistoryView(ItemViewHolder holder, ContactListItem item, int position) {
            LogItem logItem = item.getLogItem();
            ContactShortcut contact = item.getContact();

            // Both the log and the contact are required; if either is missing the method returns
            // before setting any view.
            if(logItem == null || contact == null){
                AppLogger.logError("LogDelegate", "convert: logitem or contact is null");
                return;
            }
            // One dimmed color is shared by the status line, time and date.
            int fontColor = context.getResources().getColor(R.color.white_50);
            // contact name
            String displayName = contact.getUsername();
            // Matching is case-insensitive, with Locale.US lowercasing on both sides. Example:
            // name "Alice" and search "LI" give start 1 and end 3, so "li" is drawn red; with no
            // match start is -1 and the name is set plain.
            if (mSearchText != null && !mSearchText.isEmpty()) {
                int displayNameStart = displayName.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                int displayNameEnd = displayNameStart + mSearchText.length();
                if (displayNameStart != -1) {
                    // spannable
                    Spannable spannableDisplayName = new SpannableString(displayName);
                    // A state list with one empty state set matches every state, so the span
                    // colors the text red whatever state the view is in.
                    ColorStateList ctStatSpan = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.RED});
                    spannableDisplayName.setSpan(new TextAppearanceSpan(null, android.graphics.Typeface.NORMAL, -1, ctStatSpan, null), displayNameStart, displayNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) holder.getView(R.id.contact_name)).setText(spannableDisplayName);
                } else {
                    holder.setText(R.id.contact_name, displayName);
                }
            } else {
                holder.setText(R.id.contact_name, displayName);
            }
            // Subtype
            String filePath = logItem.getFilePath();
            // The MIME type is computed for every row, but only the file subtypes below use it.
            String fileMimeType = FileUtils.getFileMimeTypeFromPath(filePath);
            // First pass: chooses the icon from the subtype, and unknown subtypes hide it. The
            // content switch below replaces some of these icons by read status, so it has to run
            // after this one.
            switch (logItem.getSubtype()) {
                case "text_sent":
                case "decrypted text sent":
                case "text_received":
                case "decrypted text received":
                    holder.setImageResource(R.id.logType, R.drawable.text_dialog);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "file send":
                case "file sent":
                case "file received":
                    String fileType = FileUtils.getFileSubType(context, fileMimeType);
                    // File icons depend on whether the localized file sub-type label contains the
                    // voice or the media label; anything else gets the document icon.
                    if (fileType.contains(context.getString(R.string.ruby_log_subtype_voice))) {
                        holder.setImageResource(R.id.logType, R.drawable.voice_dialog);
                    } else if (fileType.contains(context.getString(R.string.ruby_log_subtype_media))) {
                        holder.setImageResource(R.id.logType, R.drawable.gallery_icon);
                    } else {
                        holder.setImageResource(R.id.logType, R.drawable.document_icon);
                    }
                    holder.setVisible(R.id.logType, true);
                    break;
                case "call in":
                case "call out":
                    holder.setImageResource(R.id.logType, R.drawable.phone_dialog);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "request_store_secure_file_received":
                    // For received secure-file requests, read statuses 111, 112, 114 and 115 pick
                    // an image. Any other status sets no image here, yet the icon is still made
                    // visible.
                    if (logItem.getReadStatus() == 111)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_blue);
                    if (logItem.getReadStatus() == 112)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_gray);
                    if (logItem.getReadStatus() == 115)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_blue);
                    if (logItem.getReadStatus() == 114)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_warrning);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "request_store_secure_file_send":
                    // The sent variant checks 111, 112 and 114 only, and 112 uses the white image
                    // instead of gray.
                    if (logItem.getReadStatus() == 111)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_blue);
                    if (logItem.getReadStatus() == 112)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_white);
                    if (logItem.getReadStatus() == 114)
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_warrning);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "warning_sent":
                case "warning_received":
                    holder.setImageResource(R.id.logType, R.drawable.icon_warning_r);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "contact_sent":
                case "contact_received":
                    holder.setImageResource(R.id.logType, R.drawable.ic_person_midgray_72p);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "r2 box premium sent":
                case "r2 box premium received":
                    holder.setImageResource(R.id.logType, R.drawable.p_1);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "r2 swap nft sent":
                case "r2 swap nft received":
                    holder.setImageResource(R.id.logType, R.drawable.p_1);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "credits sent":
                case "credits received":
                    holder.setImageResource(R.id.logType, R.drawable.tether_1);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "x3 share sent":
                case "x3 share received":
                    holder.setImageResource(R.id.logType, R.drawable.x3_icon);
                    holder.setVisible(R.id.logType, true);
                    break;
                case "r9 supporter credit transfer request sent":
                case "r9 supporter credit transfer request received":
                    holder.setImageResource(R.id.logType, R.drawable.icon_warning_r);
                    holder.setVisible(R.id.logType, true);
                    break;
                default:
                    holder.setVisible(R.id.logType, false);
                    break;
            }
            // convert log duration from second to mm:ss
            String duration;
            // The log content is parsed as whole seconds and formatted. Content that is not an
            // integer throws, and the fallback "00:00" is used; only the two call cases below show
            // the result.
            try {
                duration = WalletUtils.formatDurationTime(Integer.parseInt(logItem.getContent()));
            } catch (Exception e) {
                duration = "00:00";
                Log.w("LogDelegate", "convert: logitem duration is invalid. " + e.toString());
            }
            // Content
            String content = "";
            // Second pass writes the status line; subtypes without a case leave it empty. Some
            // cases also replace the icon set by the first pass.
            switch (logItem.getSubtype()) {
                case "call out":
                    // Empty content picks a message by read status: 8 cancelled, 9 the
                    // expired-callee text, anything else unanswered. Non-empty content shows the
                    // call text with the formatted duration.
                    if (logItem.getContent().isEmpty()) {
                        if (8 == logItem.getReadStatus())
                            content = context.getString(R.string.ruby_log_call_out_cancelled);
                        else if (9 == logItem.getReadStatus())
                            content = context.getString(R.string.error_message_voip_callee_is_expired);
                        else
                            content = context.getString(R.string.history_call_unanswered);
                    } else
                        content = context.getString(R.string.ruby_log_call_made, duration);
                    break;
                case "call in":
                    // Incoming calls mirror the outgoing logic, with status 7 instead of 8
                    // selecting the cancelled text and "missed" as the default.
                    if (logItem.getContent().isEmpty()) {
                        if (7 == logItem.getReadStatus())
                            content = context.getString(R.string.ruby_log_call_in_cancelled);
                        else if (9 == logItem.getReadStatus())
                            content = context.getString(R.string.error_message_voip_caller_is_expired);
                        else
                            content = context.getString(R.string.history_call_miss);
                    } else
                        content = context.getString(R.string.ruby_log_call_received, duration);
                    break;
                case "text_sent":
                case "decrypted text sent":
                    content = context.getString(R.string.ruby_log_message_sent);
                    break;
                case "text_received":
                case "decrypted text received":
                    content = context.getString(R.string.ruby_log_message_received, displayName);
                    break;
                case "file send":
                case "file sent":
                    String sentFileType = FileUtils.getFileSubType(context, fileMimeType);
                    // The file label is appended after a space to the localized sent text; the
                    // received case below also formats the contact name into its text.
                    content = context.getString(R.string.ruby_log_sent) + " " + sentFileType;
                    break;
                case "file received":
                    String receivedFileType = FileUtils.getFileSubType(context, fileMimeType);
                    content = context.getString(R.string.ruby_log_receive, displayName) + " " + receivedFileType;
                    break;
                case "request_store_secure_file_received":
                    // Statuses 111 and 112 set both text and icon here, replacing the first-pass
                    // icon; 112 switches from gray to white.
                    if (logItem.getReadStatus() == 111) {
                        content = context.getString(R.string.contact_list_show_request_store_secure_file_wait_for_receiver_approve);
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 112) {
                        content = context.getString(R.string.contact_list_show_store_secure_file_receiver_approve);
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_white);
                    }
                    break;
                case "contact_sent":
                    content = context.getString(R.string.ruby_log_contact_sent);
                    break;
                case "contact_received":
                    content = context.getString(R.string.ruby_log_contact_received, displayName);
                    break;
                case "r2 box premium sent":
                    // Read status 102 selects the enrolled text with the second tick icon.
                    // Otherwise the sent text gets the first tick, replaced by the cancelled icon
                    // when the status is 104.
                    if (logItem.getReadStatus() == 102) {
                        content = context.getString(R.string.ruby_log_d2_box_r2_premium_transfer_is_enrolled_by_sender);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a2);
                    } else {
                        content = context.getString(R.string.ruby_log_d2_box_r2_premium_transfer_sent);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a1);
                        if (logItem.getReadStatus() == 104)
                            holder.setImageResource(R.id.logType, R.drawable.v2wallet_qr_logo_cancelled);
                    }
                    break;
                case "r2 box premium received":
                    if ((logItem.getReadStatus() == 102)) {
                        content = context.getString(R.string.ruby_log_d2_box_r2_premium_transfer_is_enrolled_by_receiver, displayName);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a2);
                    } else {
                        content = context.getString(R.string.ruby_log_d2_box_r2_premium_transfer_received, displayName);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a1);
                        if (logItem.getReadStatus() == 104)
                            holder.setImageResource(R.id.logType, R.drawable.v2wallet_qr_logo_cancelled);
                    }
                    break;
                case "r2 swap nft sent":
                    // Swap transfers follow the premium-box pattern without the 104 cancelled
                    // icon.
                    if (logItem.getReadStatus() == 102) {
                        content = context.getString(R.string.ruby_log_d2_box_r2_swap_transfer_is_enrolled_by_sender);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a2);
                    } else {
                        content = context.getString(R.string.ruby_log_d2_box_r2_swap_transfer_sent);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a1);
                    }
                    break;
                case "r2 swap nft received":
                    if ((logItem.getReadStatus() == 102)) {
                        content = context.getString(R.string.ruby_log_d2_box_r2_swap_transfer_is_enrolled_by_receiver, displayName);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a2);
                    } else {
                        content = context.getString(R.string.ruby_log_d2_box_r2_swap_transfer_received, displayName);
                        holder.setImageResource(R.id.logType, R.drawable.p_tick_a1);
                    }
                    break;
                case "credits received":
                    // For the "X Point" coin, in any letter case, the word USDT in the localized
                    // text is replaced by the coin name and the icon becomes the coin logo; status
                    // 104 can still override the icon afterwards.
                    if ((logItem.getReadStatus() == 102)) {
                        content = context.getString(R.string.ruby_log_transfer_credits_is_enrolled_by_sender);
                        holder.setImageResource(R.id.logType, R.drawable.tether_2);
                        if("X Point".equalsIgnoreCase(logItem.getCoinName())) {
                            content = content.replace("USDT", context.getString(R.string.xcoin_name));
                            holder.setImageResource(R.id.logType, R.drawable.xcoin_logo);
                        }
                    } else {
                        content = context.getString(R.string.ruby_log_transfer_credits_sent);
                        holder.setImageResource(R.id.logType, R.drawable.tether_1);
                        if("X Point".equalsIgnoreCase(logItem.getCoinName())) {
                            content = content.replace("USDT", context.getString(R.string.xcoin_name));
                            holder.setImageResource(R.id.logType, R.drawable.xcoin_logo_green);
                        }
                        if (logItem.getReadStatus() == 104)
                            holder.setImageResource(R.id.logType, R.drawable.v2wallet_qr_logo_cancelled);
                    }
                    break;
                case "credits sent":
                    // Same pattern as the received case, using the receiver-side enrolled text and
                    // the contact name in the status line.
                    if ((logItem.getReadStatus() == 102)) {
                        content = context.getString(R.string.ruby_log_transfer_credits_is_enrolled_by_receiver, displayName);
                        holder.setImageResource(R.id.logType, R.drawable.tether_2);
                        if("X Point".equalsIgnoreCase(logItem.getCoinName())) {
                            content = content.replace("USDT", context.getString(R.string.xcoin_name));
                            holder.setImageResource(R.id.logType, R.drawable.xcoin_logo);
                        }
                    } else {
                        content = context.getString(R.string.ruby_log_transfer_credits_received, displayName);
                        holder.setImageResource(R.id.logType, R.drawable.tether_1);
                        if("X Point".equalsIgnoreCase(logItem.getCoinName())) {
                            content = content.replace("USDT", context.getString(R.string.xcoin_name));
                            holder.setImageResource(R.id.logType, R.drawable.xcoin_logo_green);
                        }
                        if (logItem.getReadStatus() == 104)
                            holder.setImageResource(R.id.logType, R.drawable.v2wallet_qr_logo_cancelled);
                    }
                    // falls through to the secure file status checks
                case "request_store_secure_file_send":
                    // Statuses 111, 112 and 114 each replace both text and icon; any other status
                    // keeps what was set before.
                    if (logItem.getReadStatus() == 111) {
                        content = context.getString(R.string.contact_list_show_request_store_secure_file_wait_for_receiver_approve);
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_blue);
                    }
                    if (logItem.getReadStatus() == 112) {
                        content = context.getString(R.string.history_message_store_secure_file_receiver_approve,"");
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_white);
                    }
                    if (logItem.getReadStatus() == 114) {
                        content = context.getString(R.string.history_file_request_save_received_expired);
                        holder.setImageResource(R.id.logType, R.drawable.secure_file_2fa_download_warrning);
                    }
                    break;
                case "x3 share sent":
                    if (logItem.getReadStatus() == 102) {
                        content = context.getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender);
                        holder.setImageResource(R.id.logType, R.drawable.x3_icon);
                    } else {
                        content = context.getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_sender);
                        holder.setImageResource(R.id.logType, R.drawable.x3_icon);
                    }
                    break;
                case "x3 share received":
                    if ((logItem.getReadStatus() == 102)) {
                        content = context.getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_receiver);
                        holder.setImageResource(R.id.logType, R.drawable.x3_icon);
                    } else {
                        content = context.getString(R.string.ruby_log_x3_share_transfer_is_confirmed_by_receiver);
                        holder.setImageResource(R.id.logType, R.drawable.x3_icon);
                    }
                    break;
                case "r9 supporter credit transfer request sent":
                    content = context.getString(R.string.main_page_r2_supporter_point_support_sent);
                    break;
                case "r9 supporter credit transfer request received":
                    // Formats the contact's name into the received support message; this contact
                    // was checked non-null at the top.
                    content = context.getString(R.string.main_page_r2_supporter_point_support_received, item.getContact().getUsername());
                    break;
                case "warning_sent":
                    content = context.getString(R.string.ruby_log_warning_sent);
                    break;
                case "warning_received":
                    content = context.getString(R.string.ruby_log_warning_received);
                    break;
            }
            // The status line is always set, even to an empty string, so a recycled view never
            // keeps the previous row's text.
            holder.setText(R.id.logSubtype, content);
            holder.setTextColor(R.id.logSubtype, fontColor);
            // Created time
            long createdTime;
            long callHistoryCreatedTime;
            // A non-zero miss-call time is in seconds and is scaled to milliseconds, e.g. 90
            // becomes 90000; the L suffix keeps the product in long arithmetic. Otherwise the
            // created datetime is passed on unscaled.
            if (logItem.getMissCallTime() != 0){
                callHistoryCreatedTime = logItem.getMissCallTime() * 1000L;
                createdTime = logItem.getMissCallTime() * 1000L;
            } else {
                callHistoryCreatedTime = logItem.getCreatedDatetime();
                createdTime = logItem.getCreatedDatetime();
            }

            holder.setText(R.id.logCreatedTime, WalletUtils.formatTimeHourMinute(callHistoryCreatedTime));
            holder.setTextColor(R.id.logCreatedTime, fontColor);
            {
                // The date line shows "today" or a date, from the same timestamp as the time line.
                holder.setText(R.id.logCreatedDate, WalletUtils.formatDateOrToday(createdTime, context));
                holder.setTextColor(R.id.logCreatedDate, fontColor);
            }
            // The dot shows when the last unread time is at least the last read time, unless both
            // are zero. Example: read 100, unread 200 shows it; read 200, unread 100 hides it;
            // read 100, unread 100 shows it.
            if (contact.getLastHistoryReadTime() > contact.getLastHistoryUnReadTime())
                holder.setVisible(R.id.unRead, false);
            else if (contact.getLastHistoryReadTime() == 0 && contact.getLastHistoryUnReadTime() == 0)
                holder.setVisible(R.id.unRead, false);
            else
                holder.setVisible(R.id.unRead, true);
        }
    }

    /**
     * Binds type-1 rows for one contact. RR2 contacts get a round avatar, an unread dot and a type
     * button that opens RR2ContactActivity, and then return early. Other contacts get a square
     * avatar from request state, R9 support type and group level, and a type button that either
     * edits the contact or forwards the tap.
     */
    public class PeopleItemDelegate implements ItemBinder {
        private Context context;
        private ContactShortcut signUpContact;
        public PeopleItemDelegate(Context context) {
                this.context = context;
                this.signUpContact = SharedPrefManager.getInstance(this.context).loadSignUpContact(); }

        @Override public boolean isForViewType(Object data, int position) { return isPeopleType((ContactListItem) data, position); }
        @Override public int getLayoutId() { return R.layout.tab_fragment_people_list_item; }
        @Override public void onBindViewHolder(ItemViewHolder holder, Object item, int position) { bindPeopleView(holder, (ContactListItem) item, position);}

        public boolean isPeopleType(ContactListItem item, int position) { return item.getType() == 1; }

        public void bindPeopleView(ItemViewHolder holder, ContactListItem item, int position) {
            final ContactShortcut contact = item.getContact();
            // Request and be-requested contacts get full white names, others half-white; the R9
            // supporter branch below can override this color.
            holder.setTextColor(R.id.contact_name, context.getResources().getColor(contact.isTypeRequest() || contact.isTypeBeRequested() ? R.color.white : R.color.white_50));
            // contact name
            String displayName = contact.getUsername();
            if (mSearchText != null && !mSearchText.isEmpty()) {
                int displayNameStart = displayName.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                int displayNameEnd = displayNameStart + mSearchText.length();
                if (displayNameStart != -1) {
                    // spannable
                    Spannable spannableDisplayName = new SpannableString(displayName);
                    ColorStateList ctStatSpan = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.RED});
                    spannableDisplayName.setSpan(new TextAppearanceSpan(null, android.graphics.Typeface.NORMAL, -1, ctStatSpan, null), displayNameStart, displayNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) holder.getView(R.id.contact_name)).setText(spannableDisplayName);
                }else{
                    holder.setText(R.id.contact_name, displayName);
                }
            } else {
                holder.setText(R.id.contact_name, displayName);
            }

            // The x3 marker is only updated for non-RR2 contacts.
            if(!contact.isTypeRR2()){
                if (SwitchboardManager.getInstance().isContainHashX3Group(contact.getEmail()))
                    holder.setVisible(R.id.x3_name, true);
                else
                    holder.setVisible(R.id.x3_name, false);
            }
            if(contact.isTypeRR2()){
                holder.setVisible(R.id.contact_img_circle, true);
                holder.setVisible(R.id.contact_img, false);
                // Avatar order: the decoded RR2 file, or the default RR2 image when the path is
                // empty or cannot be decoded. A cached head image from the uid map, or else from
                // shared preferences, then replaces it, so a cached image wins over the file.
                if(!TextUtils.isEmpty(contact.getRR2FilePath())){
                    Bitmap bitmap = BitmapFactory.decodeFile(contact.getRR2FilePath());
                    if(bitmap != null){
                        holder.setImageBitmap(R.id.contact_img_circle, bitmap);
                    }
                    if(bitmap == null){
                        AppLogger.logDebugIfEnabled(TAG, "bitmap & bitmap3 null = " + contact.getRR2FilePath());
                        // This cast holds only while the resource is a bitmap drawable; a
                        // non-bitmap drawable here would throw ClassCastException.
                        holder.setImageBitmap(R.id.contact_img_circle, ((BitmapDrawable) context.getDrawable(R.drawable.rr2_2_big)).getBitmap());
                    }
                }else{
                    holder.setImageBitmap(R.id.contact_img_circle, ((BitmapDrawable) context.getDrawable(R.drawable.rr2_2_big)).getBitmap());
                }

                Bitmap bitmap = SwitchboardManager.getInstance().getContactRR2HeadImageFromUidMap(contact.getUid());
                if (bitmap != null)
                    holder.setImageBitmap(R.id.contact_img_circle, bitmap);
                else {
                    Bitmap sharedPrefBitmap = SwitchboardManager.getInstance().getContactRR2HeadImageFromSharePref(contact.getUid());
                    if(sharedPrefBitmap != null)
                        holder.setImageBitmap(R.id.contact_img_circle, sharedPrefBitmap);
                }

                // Only RR2 contacts other than the self contact get the unread dot, the casper
                // icon and a long-press that opens RR2ContactActivity with action 5; the self
                // contact gets the secure-call icon and no dot.
                if(!contact.isSelfContact()) {
                    if (contact.getLastHistoryReadTime() > contact.getLastHistoryUnReadTime())
                        holder.setVisible(R.id.unRead, false);
                    else if (contact.getLastHistoryReadTime() == 0 && contact.getLastHistoryUnReadTime() == 0)
                        holder.setVisible(R.id.unRead, false);
                    else
                        holder.setVisible(R.id.unRead, true);
                    holder.setImageResource(R.id.type, R.drawable.bg_spinner_casper);
                    holder.setOnLongClickListener(R.id.type, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Intent intent = new Intent(context, RR2ContactActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("bearer_token", "");
                            // The contact travels as Gson JSON, and the bearer token extra is an
                            // empty string.
                            intent.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                            intent.putExtra("extra_contact_action", 5);
                            context.startActivity(intent);
                            return true;
                        }
                    });
                }else{
                    holder.setVisible(R.id.unRead, false);
                    holder.setImageResource(R.id.type, R.drawable.ic_call_secure);
                }
                holder.setColorFilter(R.id.type, context.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
                // A tap on the type button opens RR2ContactActivity with action 6 for the self
                // contact and 8 for others, tinted white in both cases.
                holder.setOnClickListener(R.id.type, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, RR2ContactActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("bearer_token", "");
                        intent.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
                        if(contact.isSelfContact())
                            intent.putExtra("extra_contact_action", 6);
                        else
                            intent.putExtra("extra_contact_action", 8);
                        context.startActivity(intent);
                    }
                });
                // RR2 rows stop here, so none of the standard bindings below apply to them.
                return;
            }
            // Standard rows never show the unread dot and use the square avatar.
            holder.setVisible(R.id.unRead, false);

            holder.setVisible(R.id.contact_img, true);
            holder.setVisible(R.id.contact_img_circle, false);

            // A request-state contact gets the gray person image, which the R9 and group-level
            // steps below can replace.
            if (contact.isTypeRequest() || contact.isTypeBeRequested()){
                holder.setImageResource(R.id.contact_img, R.drawable.ic_person_midgray_72p);
            }
            // R9 supporter contacts get the blue supporter avatar and the group name color. The
            // name is replaced by the RR2 direct name and then by an edited import name, so the
            // edited name wins when both exist.
            if(contact.isTypeR9Support()) {
                AppLogger.logDebug(TAG, "[R9Support]: convert: contactShortcut = " + contact.getUsername() + " getR9SupportType = " + contact.getR9SupportType());
                holder.setImageResource(R.id.contact_img, R.drawable.ic_person_supporter_blue_72p);
                holder.setTextColor(R.id.contact_name, context.getResources().getColor(R.color.status_bar_background_group));

                String directName = SwitchboardManager.getInstance().getRR2DirectContact(contact.getEmail());
                if (!TextUtils.isEmpty(directName))
                    holder.setText(R.id.contact_name, directName);
                String editedName = SwitchboardManager.getInstance().getImportListEdited(contact.getEmail());
                if (!TextUtils.isEmpty(editedName))
                    holder.setText(R.id.contact_name, editedName);
                // When a stored account expiry exists and isExpired(false) is true, a tap on the
                // support button opens the R9 support dialog for this contact's uid. With no
                // stored expiry the button's visibility and listener are not changed here.
                ExpiredTimeInfo accountExpiredTime = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (accountExpiredTime != null){
                    if(accountExpiredTime.isExpired(false)) {
                        holder.setVisible(R.id.r9SupportButton, false);
                        holder.setOnClickListener(R.id.r9SupportButton, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String uid = item.getContact().getUid();
                                showDialog(createR9SupportDialog(context, uid));
                            }
                        });
                    }else{
                        holder.setVisible(R.id.r9SupportButton, false);
                    }
                }
            }else{
                AppLogger.logDebug(TAG, "[R2Contact]: convert: contactShortcut = " + contact.getUsername() + " getR9SupportType = " + contact.getR9SupportType());
                holder.setImageResource(R.id.contact_img, R.drawable.ic_person_midgray_72p);
                holder.setVisible(R.id.r9SupportButton, false);
                // Non-supporter rows clear the listener, so a recycled supporter view cannot open
                // the support dialog.
                holder.setOnClickListener(R.id.r9SupportButton, null);
            }

            String groupName = contact.getGroupName();
            if (!TextUtils.isEmpty(groupName)) {
                // The text that getNameAfterColon extracts from the group name is parsed as the
                // level and has to be a decimal integer, or Integer.valueOf throws. Levels 1 to 4
                // choose the four ninja images, 0 the first one, and other levels keep the avatar
                // set above.
                int groupLevel = Integer.valueOf(WalletUtils.getNameAfterColon(groupName)).intValue();
                if (groupLevel != 0) {
                    switch (groupLevel) {
                        case 1:
                            holder.setImageBitmap(R.id.contact_img, ((BitmapDrawable) context.getDrawable(R.drawable.b_ninja_2)).getBitmap());
                            break;
                        case 2:
                            holder.setImageBitmap(R.id.contact_img, ((BitmapDrawable) context.getDrawable(R.drawable.p_ninja_2)).getBitmap());
                            break;
                        case 3:
                            holder.setImageBitmap(R.id.contact_img, ((BitmapDrawable) context.getDrawable(R.drawable.ble_ninja_2)).getBitmap());
                            break;
                        case 4:
                            holder.setImageBitmap(R.id.contact_img, ((BitmapDrawable) context.getDrawable(R.drawable.g_ninja_2)).getBitmap());
                            break;
                        default:
                            break;
                    }
                } else {
                    holder.setImageBitmap(R.id.contact_img, ((BitmapDrawable) context.getDrawable(R.drawable.b_ninja_2)).getBitmap());
                }
                // Checked after the switch, so the tree's max depth overrides any level image with
                // its own avatar.
                if (groupLevel == WalletUtils.getV2TreeMaxDepth()) {
                    holder.setImageBitmap(R.id.contact_img, ((BitmapDrawable) context.getDrawable(R.drawable.person_image_a_1)).getBitmap()) ;
                }
            }

            // Be-requested contacts get a dim adding icon. Others get the secure-call icon, red
            // when isTypeValid and dim otherwise.
            if(contact.isTypeBeRequested()){
                holder.setImageResource(R.id.type, R.drawable.ic_adding_next);
                holder.setColorFilter(R.id.type, context.getResources().getColor(R.color.white_30), PorterDuff.Mode.SRC_IN);
            }else{
                holder.setImageResource(R.id.type, R.drawable.ic_call_secure);
                holder.setColorFilter(R.id.type, context.getResources().getColor(contact.isTypeValid() ? R.color.red : R.color.white_30), PorterDuff.Mode.SRC_IN);
            }

            // Other contacts open the contact editor. Be-requested contacts pass the tap to the
            // view two levels up the hierarchy, so the type button acts like a click on that
            // ancestor; nothing happens when it is null.
            if(!contact.isTypeBeRequested())
                holder.setOnClickListener(R.id.type, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ContactActivity.startEditContact(context, contact);
                    }
                });
            else {
                holder.setOnClickListener(R.id.type, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        View view = (View) v.getParent().getParent();
                        if (view == null)
                            return;
                        view.performClick();
                    }
                });
            }
        }

    }

    /**
     * Binds type-0 header rows, setting only the item's title.
     */
    public class TitleItemDelegate implements ItemBinder {
        @Override public boolean isForViewType(Object data, int position) { return isTitleType((ContactListItem) data, position); }
        @Override public int getLayoutId() { return R.layout.tab_fragment_title_item; }
        @Override public void onBindViewHolder(ItemViewHolder holder, Object item, int position) { bindTitleView(holder, (ContactListItem) item, position);}

        public boolean isTitleType(ContactListItem item, int position) {
            return item.getType() == 0;
        }

        public void bindTitleView(ItemViewHolder holder, ContactListItem item, int position) {
            holder.setText(R.id.title_item, item.getTitle());
        }
    }

    /**
     * Binds type-4 group rows, with the same search highlight as contacts and a red secure-call
     * button that opens the group editor. It uses the adapter's mContext rather than a context
     * passed in.
     */
    public class GroupItemDelegate implements ItemBinder {
        @Override public boolean isForViewType(Object data, int position) { return isGroupType((ContactListItem) data, position); }
        @Override public int getLayoutId() { return R.layout.tab_fragment_group_list_item; }
        @Override public void onBindViewHolder(ItemViewHolder holder, Object item, int position) { bindGroupView(holder, (ContactListItem) item, position);}

        public boolean isGroupType(ContactListItem item, int position) {
            return item.getType() == 4;
        }

        public void bindGroupView(ItemViewHolder holder, ContactListItem item, int position) {
            final GroupItem group = item.getGroup();

            holder.setImageResource(R.id.contact_img, R.drawable.group_item_icon);

            // contact name
            String groupName = group.getGroupName();
            if (mSearchText != null && !mSearchText.isEmpty()) {
                int displayNameStart = groupName.toLowerCase(Locale.US).indexOf(mSearchText.toLowerCase(Locale.US));
                int displayNameEnd = displayNameStart + mSearchText.length();
                if (displayNameStart != -1) {
                    // spannable
                    Spannable spannableDisplayName = new SpannableString(groupName);
                    ColorStateList ctStatSpan = new ColorStateList(new int[][]{new int[0]}, new int[]{Color.RED});
                    spannableDisplayName.setSpan(new TextAppearanceSpan(null, android.graphics.Typeface.NORMAL, -1, ctStatSpan, null), displayNameStart, displayNameEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ((TextView) holder.getView(R.id.contact_name)).setText(spannableDisplayName);
                } else {
                    holder.setText(R.id.contact_name, groupName);
                    // The half-white color is set only on the plain-text paths; a highlighted name
                    // keeps whatever text color the view already had.
                    holder.setTextColor(R.id.contact_name, mContext.getResources().getColor(R.color.white_50));
                }
            } else {
                holder.setText(R.id.contact_name, groupName);
                holder.setTextColor(R.id.contact_name, mContext.getResources().getColor(R.color.white_50));
            }

            holder.setImageResource(R.id.type, R.drawable.ic_call_secure);
            holder.setColorFilter(R.id.type, mContext.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_IN);
            holder.setOnClickListener(R.id.type, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    GroupActivity.startEditGroup(mContext, group);
                }
            });
        }
    }

    /**
     * Type-3 rows are a plain divider layout, and nothing is bound to them.
     */
    public class DividerItemDelegate implements ItemBinder {
        @Override public boolean isForViewType(Object data, int position) { return isDividerType((ContactListItem) data, position); }
        @Override public int getLayoutId() { return R.layout.list_item_line_divider; }
        @Override public void onBindViewHolder(ItemViewHolder holder, Object item, int position) { bindDividerView(holder, (ContactListItem) item, position);}

        public boolean isDividerType(ContactListItem item, int position) {
            return item.getType() == 3;
        }

        public void bindDividerView(ItemViewHolder holder, ContactListItem item, int position) {
        }
    }

    /**
     * Dismisses with state loss allowed, so dismissal also works after the activity has saved its
     * state, and clears the slot for the next showDialog. Does nothing when no dialog is tracked.
     */
    private void hideDialog(){
        AppLogger.logDebug(TAG, "hideDialog()");
        if(currentDialog != null){
            currentDialog.dismissAllowingStateLoss();
            currentDialog = null;
        }
    }

    /**
     * Shows the dialog on whatever activity CurrentActivityTracker reports, not on this adapter's
     * context, so dialogs raised from network callbacks appear on the screen in front at that
     * time. That activity has to be a FragmentActivity for the cast. A null dialog, which the
     * builders return for a null context, is logged and ignored.
     */
    final void showDialog(final MessageDialogFragment dialog) {
        AppLogger.logDebug(TAG, "showDialog()");
        if(dialog == null){
            AppLogger.logError(TAG,"showDialog: dialogFragment should not be null");
            return;
        }
        if(currentDialog != null){
            hideDialog();
        }
        CurrentActivityTracker currentActivityTracker = CurrentActivityTracker.getInstance();
        Activity currentActivity = currentActivityTracker.getActivity();
        // The slot is set before show, so a later hideDialog can dismiss this dialog.
        currentDialog = dialog;
        currentDialog.show(((FragmentActivity) currentActivity).getSupportFragmentManager(), null);
    }

    /**
     * Removes the contact's row at once, then clears its last-log entry and asks the log manager
     * to delete every log for its uid. The user's files are deleted only when the log manager
     * calls onDeleteLog.
     */
    public void removeContact(int position, final ContactShortcut contact) {
        removeItemAt(position);

        SwitchboardManager.getInstance(mContext).deleteContactLastLog(contact);
        RubyLogManager.getInstance(mContext).deleteAllLogsByTargetId(contact.getUid(), new OnRubyLogCallback() {
            @Override
            public void onDeleteLog(final LogItem item) {
                // delete relatively users file
                FileUtils.deleteUserFiles(mContext, contact);
            }

            @Override
            public void onPostLog(LogItem item) {

            }

            @Override
            public void onLogList(List logItems) {

            }
        });
    }

}
