/*
 * Drives a recycler list of voice-room rows, each a NoSolveZaVoiceRoomInfoWithUserItem, where the
 * inner binder sets each row's icon, status text, labels and invite or delete buttons from three
 * things: whether the signed-up user is the room moderator, the row position compared with
 * item.counts, and whether a user record is present. Tapping invite or delete builds a
 * MessageDialogFragment whose dialog_tag argument holds the whole row as Gson JSON, and the
 * matching listener parses its dialogTag back into a row on confirm, so no row is kept in a field.
 * Confirming an invite either encrypts the room info for the sender and an R2 contact and passes
 * it to VoipService, or re-shares a web link through the system chooser. Confirming a kickout
 * sends a kickout signal and, when a user record exists, starts VoipService with a leave record.
 * Only one dialog is tracked at a time in dialogFragment: showDialog dismisses the previous one
 * before showing the next, and every listener callback dismisses it.
 */
package bramevio.trueme.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.NFCSignalingManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NoSolveZaUserItem;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfo;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfoWithUserItem;
import bramevio.trueme.service.VoipService;

import adapter.BaseRecyclerAdapter;
import recycler.ItemBinder;
import recycler.ItemViewHolder;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.util.DebugLog;

import crypto.FileCryptoManager;

import callback.EncryptCallback3;

import app.contact.CurrentActivityTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoSolveZaListWidget extends BaseRecyclerAdapter {
    private static final String TAG = "i";

    /**
     * Holds the dialog currently shown by this adapter, or null. showDialog replaces it and
     * dismissDialog clears it, so at most one of these dialogs is tracked at once.
     */
    private MessageDialogFragment dialogFragment;
    /**
     * Handles the resend-invite dialog built by createInviteDialog. On confirm it rebuilds the row
     * from the JSON tag and chooses an R2 invitation or a web re-share.
     */
    private MessageDialogFragment.DialogListener inviteListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(TAG, "InviteDialogListener: onClickConfirmButton()");
            dismissDialog();
            // The tag is the row JSON written by the create methods. A null result from fromJson
            // ends the confirm with nothing sent.
            NoSolveZaVoiceRoomInfoWithUserItem roomInfo = new Gson().fromJson(dialogTag, NoSolveZaVoiceRoomInfoWithUserItem.class);
            if (roomInfo != null) {
                NFCSignalingManager.getInstance();
                // An R2 participant uid takes priority over a web uid, and the web path is tried
                // only when the R2 uid is empty. A contact lookup miss gives null, which
                // sendInvitation turns into a logged early return.
                if (!TextUtils.isEmpty(roomInfo.participantR2UserUid)) {
                    ContactShortcut targetContact = SwitchboardManager.getInstance().getContactFromMap(roomInfo.participantR2UserUid);
                    sendInvitation(roomInfo, targetContact);
                } else if (!TextUtils.isEmpty(roomInfo.participantWebUserUid)) {
                    ApplicationContextHelper.getInstance().getContext();
                    boolean isStandardUrl = false;
                    for (String userRoleName : Constants.USER_ROLE_NAME_LIST) {
                        if (userRoleName.equalsIgnoreCase(roomInfo.participantUserRoleName)) {
                            isStandardUrl = true;
                            break;
                        }
                    }
                    // A web participant is not messaged directly. The invite is a re-share of the
                    // row's userItem web URL, and a row without that URL does nothing here.
                    inviteWebUser(roomInfo);
                }
            }
        }

        // The text-input variant ignores the entered text and runs the plain confirm, and the
        // other two listeners do the same.
        @Override
        public void onClickConfirmButton(String dialogTag, String etOutput) {
            onClickConfirmButton(dialogTag);
        }
    };
    /**
     * Handles the delete dialog built by createKickoutDialog. On confirm it signals the room to
     * remove the participant and, when the row has a user record, also records the departure
     * through VoipService.
     */
    private MessageDialogFragment.DialogListener kickoutListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(TAG, "KickoutDialogListener: onClickConfirmButton()");
            dismissDialog();
            NoSolveZaVoiceRoomInfoWithUserItem roomInfo = new Gson().fromJson(dialogTag, NoSolveZaVoiceRoomInfoWithUserItem.class);
            if (roomInfo != null) {
                NFCSignalingManager n = NFCSignalingManager.getInstance();
                // If the signaling singleton is null, the kickout is dropped and nothing is
                // logged.
                if (n != null) {
                    // With a user record, the kickout carries that user's Agora uid and
                    // identifiers. Otherwise the else branch sends uid 0L and empty strings, so
                    // only the two role names identify the participant. 0L is also the value
                    // bindItem reads as not joined.
                    if (isUserItemPresent(roomInfo)) {
                        long agoraUid = roomInfo.userItem.agoraJoinedUid;
                        DebugLog.logDebugIfEnabled(TAG, "roomInfo.userItem.webUserUid = " + roomInfo.userItem.webUserUid);
                        DebugLog.logDebugIfEnabled(TAG, "roomInfo.userItem.webUrlString = " + roomInfo.userItem.webUrlString);
                        DebugLog.logDebugIfEnabled(TAG, "roomInfo.userItem.r2UserUid = " + roomInfo.userItem.r2UserUid);
                        n.sendNoSolveZaKickoutParticipantMsg(
                                agoraUid,
                                roomInfo.participantUserRoleName,
                                roomInfo.participantUserRoleAliasName,
                                roomInfo.userItem.webUserUid,
                                roomInfo.userItem.webUrlString,
                                roomInfo.userItem.r2UserUid
                        );

                        // The leave record is built after the signal has already gone out. A
                        // JSONException only logs a warning and does not undo the kickout message.
                        try {
                            ApplicationContextHelper appHelper = ApplicationContextHelper.getInstance();
                            Context context = appHelper.getContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("cmd", "backup_nfc");
                            jsonObject.put("counts", -1);
                            jsonObject.put("roomInfoType", "nfc_entry");
                            jsonObject.put("nfcStatus", "kickout");
                            jsonObject.put("cat", "p2pbackup");
                            jsonObject.put("role", "Participant");
                            // The display name prefers a fixed web-user string resource when the
                            // participant came from the web, then the alias, then the role name.
                            if(!TextUtils.isEmpty(roomInfo.participantWebUserUid)){
                                String displayName = context.getString(R.string.no_free_coffee_web_user_item_display_name);
                                jsonObject.put("displayName", displayName);
                            }else if(!TextUtils.isEmpty(roomInfo.participantUserRoleAliasName)) {
                                jsonObject.put("displayName", roomInfo.participantUserRoleAliasName);
                            } else{
                                jsonObject.put("displayName", roomInfo.participantUserRoleName);
                            }
                            jsonObject.put("channel", roomInfo.channel);
                            // messageId reuses the room transaction id, the same value
                            // sendInvitation sends as noSolveZaTransactionId.
                            jsonObject.put("messageId", roomInfo.transaction);
                            // toString runs before inputString is added, so inputString holds a
                            // string copy of every field put above it, and send_text then carries
                            // that copy nested inside the full object.
                            jsonObject.put("inputString", jsonObject.toString());

                            Intent intent = new Intent("voip_no_free_coffee_leave");
                            intent.putExtra("account", SharedPrefManager.getInstance().loadSignUpContact().getEmail());
                            intent.putExtra("send_text", jsonObject.toString());
                            intent.putExtra("log_item", "logItem");
                            intent.setClass(context, VoipService.class);
                            context.startService(intent);
                        } catch (JSONException e) {
                            DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                        }

                    } else {
                        n.sendNoSolveZaKickoutParticipantMsg(0L,
                                                roomInfo.participantUserRoleName,
                                                roomInfo.participantUserRoleAliasName,
                                                "",
                                                "",
                                                "");
                    }
                }
            }
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String etOutput) {
            onClickConfirmButton(dialogTag);
        }
    };
    /**
     * Every callback of this listener does nothing except dismiss the current dialog.
     */
    private MessageDialogFragment.DialogListener webUserErrorListener = new MessageDialogFragment.DialogListener() {
        @Override
        public void onCancelButton(String tag) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(TAG, "WebUserErrorDialogListener: onClickConfirmButton()");
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String etOutput) {
            onClickConfirmButton(dialogTag);
        }
    };

    /**
     * Installs one binder for all rows. The binder keeps the context for strings, colors and
     * dialog creation.
     */
    public NoSolveZaListWidget(Context context) {
        super(context);
        setItemBinder(new NoSolveZaItemBinder(context));
    }

    /**
     * An inner class, so its click handlers can reach the adapter's showDialog, dialog builders
     * and listeners.
     */
    public class NoSolveZaItemBinder implements ItemBinder {
        private Context context;
        public NoSolveZaItemBinder(Context context) {
            this.context = context;
        }
        @Override
        public int getLayoutId() { return R.layout.nfc_fragment_contact_list_item; }
        @Override
        public boolean isForViewType(Object item, int position) {
            // The cast requires every list item to be a NoSolveZaVoiceRoomInfoWithUserItem; any
            // other type throws ClassCastException here.
            return isItemEnabled((NoSolveZaVoiceRoomInfoWithUserItem) item, position);
        }
        @Override
        public void onBindViewHolder(ItemViewHolder holder, Object item, int position) {
            bindItem(holder, (NoSolveZaVoiceRoomInfoWithUserItem) item, position);
        }
        /**
         * Always true, so every row is accepted by isForViewType and uses the same layout.
         */
        public boolean isItemEnabled(final NoSolveZaVoiceRoomInfoWithUserItem item, int position) {
            return true;
        }
        /**
         * Sets the row in passes: network circle, mute icon, self marker, moderator button set,
         * join icon and status (which can override buttons and the mute icon), type label and
         * name, name and status visibility against counts, and finally the click handlers. Later
         * passes overwrite earlier ones, so reordering them changes what shows.
         */
        public void bindItem(ItemViewHolder viewHolder, final NoSolveZaVoiceRoomInfoWithUserItem item, int position) {
            // A null row, or one with no moderator uid, returns before any view is set and leaves
            // the holder's views as they were.
            if (item == null) {
                return;
            }

            if (TextUtils.isEmpty(item.moderatorR2UserUid)) {
                return;
            }

            ContactShortcut signUpedContact = SharedPrefManager.getInstance().loadSignUpContact();
            // Compares uids ignoring case. Only when this is true can any pass below show
            // inviteContact or deleteContact.
            boolean isMeModerator =
                    item.moderatorR2UserUid.equalsIgnoreCase(signUpedContact.getUid());
            // The circle is shown only for a row inside counts that has a user record, a nonzero
            // Agora uid and no mute. A muted joined user, a row outside counts or a row without a
            // user record keeps whatever circle state the holder had while the flag is true.
            if (item.networkQualityBlueCircle) {
                if (position < item.counts && isUserItemPresent(item)) {
                    if(item.userItem.agoraJoinedUid != 0L) {
                        if (item.userItem.bAgoraMuted == false) {
                            viewHolder.setVisible(R.id.nfc_user_network_quality_circle, true);
                        }
                    } else{
                        viewHolder.setVisible(R.id.nfc_user_network_quality_circle, false);
                    }
                }
            } else {
                viewHolder.setVisible(R.id.nfc_user_network_quality_circle, false);
            }

            // Without a user record the mute icon is left untouched here; the join-state pass
            // hides it later.
            if (isUserItemPresent(item)) {
                if (item.userItem.bAgoraMuted == true) {
                    viewHolder.setVisible(R.id.mute_icon, true);
                } else {
                    viewHolder.setVisible(R.id.mute_icon, false);
                }
            }

            // A self row shows the dot in place of the type label.
            boolean isSelf = item.isSelf;
            if (isSelf) {
                viewHolder.setVisible(R.id.selfDot, true);
                viewHolder.setVisible(R.id.userType, false);
            } else {
                viewHolder.setVisible(R.id.selfDot, false);
                viewHolder.setVisible(R.id.userType, true);
            }

            // Position 0 is treated as the moderator's own row and gets no buttons. Rows at or
            // past counts are empty slots: with counts 3, positions 0 to 2 are real rows and
            // position 3 onward shows only deleteFake.
            if (isMeModerator) {
                if (position < item.counts) {
                    if (position == 0) { // self
                        viewHolder.setVisible(R.id.inviteContact, false);
                        viewHolder.setVisible(R.id.deleteContact, false);
                        viewHolder.setVisible(R.id.inviteGroupContact, false);
                        viewHolder.setVisible(R.id.deleteFake, false);
                    } else {
                        if (isUserItemPresent(item)) {
                            // A nonzero Agora uid means the user is in the call, so only delete is
                            // offered.
                            if(item.userItem.agoraJoinedUid != 0L) {
                                viewHolder.setVisible(R.id.inviteContact, false);
                                viewHolder.setVisible(R.id.deleteContact, true);
                                viewHolder.setVisible(R.id.deleteFake, false);
                                viewHolder.setVisible(R.id.inviteGroupContact, false);
                            }else if(TextUtils.isEmpty(item.userItem.webUrlString)
                                    && TextUtils.isEmpty(item.userItem.webUserUid)) {
                                viewHolder.setVisible(R.id.deleteContact, true);
                                viewHolder.setVisible(R.id.deleteFake, false);
                                if ("r2_group".equalsIgnoreCase(item.roomType)) {
                                    viewHolder.setVisible(R.id.inviteContact, true);
                                } else {
                                    viewHolder.setVisible(R.id.inviteContact, true);
                                    viewHolder.setVisible(R.id.inviteGroupContact, false);
                                }
                            } else { // 由 WEB 進來
                                // A web user who joined after the invite and then left gets delete
                                // only. Before any join, invite (a link re-share) and delete are
                                // both shown.
                                if (item.userItem.bAgoraJoinedAfterInvited) {
                                    viewHolder.setVisible(R.id.inviteContact, false);
                                    viewHolder.setVisible(R.id.deleteContact, true);
                                    viewHolder.setVisible(R.id.deleteFake, false);
                                    viewHolder.setVisible(R.id.inviteGroupContact, false);

                                } else {
                                    viewHolder.setVisible(R.id.inviteContact, true);
                                    viewHolder.setVisible(R.id.deleteContact, true);
                                    viewHolder.setVisible(R.id.deleteFake, false);
                                    viewHolder.setVisible(R.id.inviteGroupContact, false);
                                }
                            }
                        } else {
                            // Without a user record, first only deleteFake is shown. If an R2 or
                            // web uid was already invited, delete and invite are added and
                            // deleteFake stays visible.
                            viewHolder.setVisible(R.id.deleteContact, false);
                            viewHolder.setVisible(R.id.inviteContact, false);
                            viewHolder.setVisible(R.id.deleteFake, true);
                            viewHolder.setVisible(R.id.inviteGroupContact, false);
                            if (!TextUtils.isEmpty(item.participantR2UserUid)
                                    || !TextUtils.isEmpty(item.participantWebUserUid)) { // 有請過，給 + 鍵
                                viewHolder.setVisible(R.id.deleteContact, true);
                                viewHolder.setVisible(R.id.inviteContact, true);
                            }
                        }
                    }
                } else {
                    viewHolder.setVisible(R.id.deleteContact, false);
                    viewHolder.setVisible(R.id.inviteContact, false);
                    viewHolder.setVisible(R.id.deleteFake, true);
                    viewHolder.setVisible(R.id.inviteGroupContact, false);
                }
            } else {
                viewHolder.setVisible(R.id.deleteContact, false);
                viewHolder.setVisible(R.id.inviteContact, false);
                viewHolder.setVisible(R.id.deleteFake, false);
                viewHolder.setVisible(R.id.inviteGroupContact, false);
            }
            // These calls run after the moderator block and win over it, so a row whose user has
            // neither joined nor rejoined after an invite shows invite and delete only when
            // isMeModerator is true.
            if (isUserItemPresent(item)) {
                // Joined means a nonzero Agora uid. bAgoraJoinedAfterInvited without a uid means
                // offline, and anything else means waiting. When contactEmail is set, it is
                // appended in parentheses after the status string.
                if(item.userItem.agoraJoinedUid != 0L) { // has joined agora
                    viewHolder.setImageResource(R.id.nfc_user_icon, R.drawable.nfc_nianja_1);
                    if (!TextUtils.isEmpty(item.contactEmail)) {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_joined) + " (" + item.contactEmail + ")");
                    } else {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_joined));
                    }
                } else if(item.userItem.bAgoraJoinedAfterInvited){ // offline
                    viewHolder.setImageResource(R.id.nfc_user_icon, R.drawable.nfc_nianja_2);
                    if (!TextUtils.isEmpty(item.contactEmail)) {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_offline) + " (" + item.contactEmail + ")");
                    } else {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_offline));
                    }
                    // Offline and waiting rows hide the mute icon even if bAgoraMuted is true,
                    // overriding the earlier mute pass.
                    viewHolder.setVisible(R.id.mute_icon, false);
                } else{
                    viewHolder.setImageResource(R.id.nfc_user_icon, R.drawable.nfc_nianja_2);
                    if (!TextUtils.isEmpty(item.contactEmail)) {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_wait_for_join) + " (" + item.contactEmail + ")");
                    } else {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_wait_for_join));
                    }
                    viewHolder.setVisible(R.id.mute_icon, false);
                    if (isMeModerator) {
                        viewHolder.setVisible(R.id.inviteContact, true);
                        viewHolder.setVisible(R.id.deleteContact, true);
                    }
                }
            } else {
                viewHolder.setImageResource(R.id.nfc_user_icon, R.drawable.nfc_nianja_2);
                // With no user record, the email is appended only when an invite target uid
                // exists. A row with neither uid shows the plain waiting text.
                if (TextUtils.isEmpty(item.participantR2UserUid)
                    && TextUtils.isEmpty(item.participantWebUserUid)) {
                    viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_wait_for_join));
                } else {
                    if (!TextUtils.isEmpty(item.contactEmail)) {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_wait_for_join) + " (" + item.contactEmail + ")");
                    } else {
                        viewHolder.setText(R.id.nfc_joined_state, context.getString(R.string.no_free_coffee_status_wait_for_join));
                    }
                }
                viewHolder.setVisible(R.id.mute_icon, false);
            }

            // Row 0 always gets the R2 label and never shows deleteFake. Its name comes from the
            // user record when present, otherwise from the moderator fields, and the alias wins
            // over the role name in both cases.
            if (position == 0) {
                viewHolder.setVisible(R.id.deleteFake, false);
                viewHolder.setText(R.id.userType, "R2");
                if (isUserItemPresent(item)) {
                    if (TextUtils.isEmpty(item.userItem.userRoleAliasName)) {
                        viewHolder.setText(R.id.contact_name, item.userItem.userRoleName);
                    } else {
                        viewHolder.setText(R.id.contact_name, item.userItem.userRoleAliasName);
                    }
                } else {
                    if (TextUtils.isEmpty(item.moderatorUserRoleAliasName)) {
                        viewHolder.setText(R.id.contact_name, item.moderatorUserRoleName);
                    } else {
                        viewHolder.setText(R.id.contact_name, item.moderatorUserRoleAliasName);
                    }
                }
            } else {
                // Other rows get the R2 label only when the matching r2 uid is set and an empty
                // label otherwise. The name is the alias, or the role name when the alias is
                // empty, taken from the user record or from the participant fields.
                if (isUserItemPresent(item)) { // join
                    if (!TextUtils.isEmpty(item.userItem.r2UserUid)) {
                        viewHolder.setText(R.id.userType, "R2");
                    } else {
                        viewHolder.setText(R.id.userType, "");
                    }
                    if (TextUtils.isEmpty(item.userItem.userRoleAliasName)) {
                        viewHolder.setText(R.id.contact_name, item.userItem.userRoleName);
                    } else {
                        viewHolder.setText(R.id.contact_name, item.userItem.userRoleAliasName);
                    }
                } else {
                    if (!TextUtils.isEmpty(item.participantR2UserUid)) {
                        viewHolder.setText(R.id.userType, "R2");
                    } else {
                        viewHolder.setText(R.id.userType, "");
                    }
                    if (TextUtils.isEmpty(item.participantUserRoleAliasName)) {
                        viewHolder.setText(R.id.contact_name, item.participantUserRoleName);
                    } else {
                        viewHolder.setText(R.id.contact_name, item.participantUserRoleAliasName);
                    }
                }
            }

            // The name is read back from the view after the passes above set it, so both dialogs
            // quote exactly the trimmed text the row displays.
            TextView tv = (TextView) viewHolder.getView(R.id.contact_name);
            String participantName = tv.getText().toString().trim();
            // Rows at or past counts hide the name and status, so an empty slot shows only
            // whatever buttons the moderator pass set.
            if (position < item.counts) {
                viewHolder.setVisible(R.id.contact_name, true);
                viewHolder.setVisible(R.id.nfc_joined_state, true);
            } else {
                viewHolder.setVisible(R.id.contact_name, false);
                viewHolder.setVisible(R.id.nfc_joined_state, false);
            }

            viewHolder.setTextColor(R.id.contact_name, Color.WHITE);
            // SRC_ATOP tints both invite icons with the group status-bar color while keeping each
            // icon's own transparency.
            viewHolder.setColorFilter(R.id.inviteContact,
                    context.getResources().getColor(R.color.status_bar_background_group),
                    PorterDuff.Mode.SRC_ATOP);
            viewHolder.setColorFilter(R.id.inviteGroupContact,
                    context.getResources().getColor(R.color.status_bar_background_group),
                    PorterDuff.Mode.SRC_ATOP);
            // The invite click is wired only when the row has an R2 or web participant uid. That
            // matches inviteListener, which does nothing for a row with neither.
            if (!TextUtils.isEmpty(item.participantR2UserUid)
                    || !TextUtils.isEmpty(item.participantWebUserUid)) {
                viewHolder.setOnClickListener(R.id.inviteContact, new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        showDialog(createInviteDialog(context, item, participantName));
                    }
                });
            }
            // Delete is always wired, whether or not the moderator pass made the button visible.
            viewHolder.setOnClickListener(R.id.deleteContact, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showDialog(createKickoutDialog(context, item, participantName));
                }
            });
        }
    }


    /**
     * Takes the host from CurrentActivityTracker, because show needs a FragmentActivity's support
     * fragment manager. The cast throws if the tracked activity is some other kind.
     */
    private void showDialog(MessageDialogFragment dialog) {
        DebugLog.logDebug(TAG, "showDialog()");
        FragmentActivity activity = (FragmentActivity)CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        // A null dialog comes from a create method that received a null context.
        if (dialog == null) {
            DebugLog.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is finishing");
            return;
        }

        // The earlier dialog is dismissed first so that dialogFragment never drops a reference to
        // a dialog that is still showing.
        if (dialogFragment != null) {
            dismissDialog();
        }
        dialogFragment = dialog;

        // The fragment is shown with no manager tag. The confirm handlers instead parse their
        // dialogTag argument as the same row JSON that the create methods store under dialog_tag.
        dialogFragment.show(activity.getSupportFragmentManager(), null);
    }
    /**
     * Builds the resend-invite dialog wired to inviteListener. A null context makes it return
     * null, which showDialog logs and ignores.
     */
    private MessageDialogFragment createInviteDialog(final Context context,
                 final NoSolveZaVoiceRoomInfoWithUserItem roomInfo, final String participantName) {
        DebugLog.logDebug(TAG, "getInviteDialogFragment()");
        // check argument
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        // create dialog
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(inviteListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        // The whole row, userItem included, is stored as JSON so that confirm can rebuild it
        // without any adapter state.
        String dialogTag = new Gson().toJson(roomInfo);
        args.putString("dialog_tag", dialogTag);
        args.putString("title_text", context.getString(R.string.dialog_title_resend_participant_invitation));
        args.putString("description_text",
                context.getString(R.string.dialog_message_resend_participant_invitation, participantName));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);

        return dialog;
    }
    /**
     * Builds the delete dialog wired to kickoutListener, with the same argument layout as the
     * invite dialog. A null context makes it return null.
     */
    private MessageDialogFragment createKickoutDialog(final Context context,
               final NoSolveZaVoiceRoomInfoWithUserItem roomInfo, final String participantName) {
        DebugLog.logDebug(TAG, "getKickoutDialogFragment()");
        // check argument
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        // create dialog
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setListener(kickoutListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        String dialogTag = new Gson().toJson(roomInfo);
        args.putString("dialog_tag", dialogTag);
        args.putString("title_text", context.getString(R.string.dialog_title_reject_participant_invitation));
        args.putString("description_text",
                context.getString(R.string.dialog_message_reject_participant_invitation, participantName));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialog.setArguments(args);

        return dialog;
    }
    /**
     * dismissAllowingStateLoss avoids the state-loss exception that a plain dismiss raises after
     * the activity has saved its state. Clearing the field makes a repeated call do nothing.
     */
    private void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment= null;
        }
    }

    /**
     * Sends the userItem's web URL through the system chooser, with a fixed prompt placed on the
     * line above it and reused as title and chooser label. Nothing happens if there is no userItem
     * or the URL is empty.
     */
    private void inviteWebUser(NoSolveZaVoiceRoomInfoWithUserItem roomInfo) {
        DebugLog.logDebugIfEnabled(TAG, "inviteWebUser()");
        String url = roomInfo.userItem != null ? roomInfo.userItem.webUrlString : null;
        if (!TextUtils.isEmpty(url)) {

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.no_free_coffee_share_web_user_url_by_other_app) + "\n" + url);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.no_free_coffee_share_web_user_url_by_other_app));
            context.startActivity(
                    Intent.createChooser(sendIntent, context.getString(R.string.no_free_coffee_share_web_user_url_by_other_app)));
        }
    }

    /**
     * A row counts as having a user only if userItem exists and at least one of r2UserUid,
     * webUserUid or webUrlString is nonempty. A userItem with all three empty counts as absent,
     * while a web invite carrying only a URL counts as present.
     */
    private boolean isUserItemPresent(NoSolveZaVoiceRoomInfoWithUserItem item) {
        if (item.userItem != null
            && (!TextUtils.isEmpty(item.userItem.r2UserUid)
                    || !TextUtils.isEmpty(item.userItem.webUserUid)
                    || !TextUtils.isEmpty(item.userItem.webUrlString))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the room fields into a NoSolveZaVoiceRoomInfo, which leaves out userItem, encrypts
     * its JSON for the sender and the contact, and hands the result to VoipService. A null sender
     * or contact ends it silently, and an encryption failure is only logged.
     */
    private void sendInvitation(NoSolveZaVoiceRoomInfoWithUserItem roomInfo,
                                    ContactShortcut participantContact) {
        DebugLog.logDebug(TAG, "sendNoSolveZaInvitation()");
        final NoSolveZaVoiceRoomInfo participantRoomInfo = new NoSolveZaVoiceRoomInfo(
                roomInfo.counts, roomInfo.region, roomInfo.appID,
                roomInfo.transaction, roomInfo.channel, roomInfo.token, roomInfo.uid, roomInfo.ttl,
                roomInfo.platform, roomInfo.media,
                roomInfo.agoraEncryptionMode, roomInfo.agoraEncryptionKey,
                roomInfo.moderatorUserRoleName, roomInfo.moderatorUserRoleAliasName,
                roomInfo.moderatorAgoraUid, roomInfo.moderatorR2UserUid,
                roomInfo.participantUserRoleName, roomInfo.participantUserRoleAliasName,
                roomInfo.participantR2UserUid, roomInfo.participantWebUserUid);

        // roomType is not a constructor argument, so it is copied separately; without this line
        // the invitation JSON would lose the room type.
        participantRoomInfo.roomType = roomInfo.roomType;

        // The two lists are parallel, so index 0 holds the sender's uid and key and index 1 the
        // contact's. Each key is converted from a hex string to bytes.
        List<String> encryptUidList = new ArrayList<>();
        List<byte[]> encryptPublicKeyInByteList = new ArrayList<>();
        String inputString = new Gson().toJson(participantRoomInfo);
        DebugLog.logDebugIfEnabled(TAG, "sendNoSolveZaInvitation: data = " + inputString);
        final ContactShortcut sender = SharedPrefManager.getInstance().loadSignUpContact();
        final ContactShortcut contact = participantContact;
        if (sender == null || contact == null) {
            Log.w(TAG, "NPE handle");
            return;
        }
        final ApplicationContextHelper applicationHelper
                = ApplicationContextHelper.getInstance();
        final Context context = applicationHelper.getContext();
        encryptUidList.add(sender.getUid());
        encryptPublicKeyInByteList.add(DataUtil.hexStringToBytes(
                sender.getPublicKey()));
        encryptUidList.add(contact.getUid());
        encryptPublicKeyInByteList.add(DataUtil.hexStringToBytes(
                contact.getPublicKey()));
        FileCryptoManager.getInstance()
                .encryptTextWithKeys(inputString, encryptUidList,
                        encryptPublicKeyInByteList, new EncryptCallback3() {

                            @Override
                            public void onFailed(int errorCode, String reason) {
                                Log.w(TAG, "onFailed: error = " + errorCode + ", reason = " + reason);
                            }

                            // On success the encrypted text logItem becomes both the text field
                            // and the log_item extra, and the request is addressed to the
                            // contact's SIP account. The remaining fields go out as empty strings.
                            @Override
                            public void onTextEncrypted(String logItem,
                                                        String path, String phash, String srlz) {
                                DebugLog.logDebugIfEnabled(TAG, "sendNoSolveZaInvitation()");
                                JSONObject jsonObject = new JSONObject();
                                DebugLog.logDebugIfEnabled(TAG, "sendNoSolveZaInvitation, encryptText: logItem = " + contact.getSipAccount());
                                try {
                                    jsonObject.put("cmd", "ext_no_free_coffee_invitation");
                                    jsonObject.put("text", logItem);
                                    jsonObject.put("from", sender.getSipAccount());
                                    jsonObject.put("noSolveZaTransactionId", participantRoomInfo.transaction);
                                    jsonObject.put("groupName", "");
                                    jsonObject.put("bAutoDeleteLogPolicyEnabled", "");
                                    jsonObject.put("repliedMessageId", "");
                                    jsonObject.put("messageId", "");
                                    // bSentForSupporter is added only for R9-support contacts; for
                                    // other contacts the key is absent rather than false.
                                    if (contact.isTypeR9Support()) {
                                        jsonObject.put("bSentForSupporter", true);
                                    }
                                    Intent intent = new Intent("voip_no_free_coffee_invitation");
                                    intent.putExtra("account",
                                            contact.getSipAccount());
                                    intent.putExtra("send_text", jsonObject.toString());
                                    intent.putExtra("log_item", logItem);
                                    intent.putExtra("need add contacts to databalse", false);
                                    intent.setClass(context, VoipService.class);
                                    context.startService(intent);
                                } catch (JSONException e) {
                                    DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                                }
                            }
                        });
    }
}
