/*
 * Handles decrypted room-info text by parsing it with Gson into the fragment's fields, building
 * the per-seat list in fragment.roomInfoList, and then joining the voice channel. The list is
 * filled in up to three loops: a fresh build for the "r2_group" type, a full copy of the room
 * details into each seat, and a pass that marks the user's own seat and the moderator seat. After
 * each change to the list, message 0 is posted on the fragment's handler. The join happens at once
 * when RECORD_AUDIO is held, and otherwise after the permission is granted.
 */
package app.solveza;

import android.Manifest;
import android.text.TextUtils;

import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.NoSolveZaUserItem;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfo;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfoWithUserItem;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import util.AppLogger;
import app.util.NotificationIdHelper;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.EncryptionConfig;

import java.util.List;
import java.util.UUID;

import callback.DecryptCallback2;

import app.keyserver.PermissionHelper;

/**
 * Keeps the fragment whose fields it writes and the join type that is later passed to
 * joinOrConnect.
 */
class DecryptRoomInfoListener implements DecryptCallback2 {
    final NoSolveZaFragment fragment;
    final int joinType;

    DecryptRoomInfoListener(NoSolveZaFragment fragment,
            int joinType) {
        this.fragment = fragment;
        this.joinType = joinType;
    }

    /**
     * Runs from the permission grant callback and joins the channel that was captured before the
     * request.
     */
    private void joinChannel(String agoraChannel, int joinType, List permissions) {
        fragment.joinOrConnect(agoraChannel, joinType);
    }

    /**
     * Runs from the denied callback of the permission request, so no channel is joined.
     */
    private void showPermissionDenied(List permissions) {
        fragment.showDialogIfNoneShown(fragment.getDenyDialog(fragment.getActivity()));
    }

    @Override
    public void onFailed(int error, String reason) {
        // Only logs the failure; no fragment state changes and no channel is joined.
        AppLogger.logError(NoSolveZaFragment.TAG, "decryptRoomInfo onFailed: error = " + error + ", reason = " + reason);
    }

    @Override
    public void onText(String text) {
        AppLogger.logDebugIfEnabled(NoSolveZaFragment.TAG, "decryptRoomInfo onText = " + text);

        Gson gson = new Gson();
        // Every later step reads roomInfo, so the text must parse into a non-null object.
        NoSolveZaVoiceRoomInfo roomInfo = gson.fromJson(text, NoSolveZaVoiceRoomInfo.class);

        fragment.agoraChannelId = roomInfo.channel;
        fragment.agoraToken = roomInfo.token;
        fragment.transactionId = roomInfo.transaction;
        fragment.counts = roomInfo.counts;
        // Copies the parsed fields into a new object along with fixed values: 3, a random UUID
        // string, the uid as text and several blank strings. roomType is not among the arguments,
        // so it is copied separately below.
        fragment.roomInfo = new NoSolveZaVoiceRoomInfo(roomInfo.counts, roomInfo.region,
                roomInfo.appID, roomInfo.transaction, roomInfo.channel, roomInfo.token,
                roomInfo.uid, roomInfo.ttl, roomInfo.platform, roomInfo.media,
                3, UUID.randomUUID().toString(),
                "",
                "", String.valueOf(roomInfo.uid), roomInfo.moderatorR2UserUid,
                "", "", "", "");
        fragment.roomInfo.roomType = roomInfo.roomType;
        // Only the "r2_group" type, in any case, builds a fresh list. r2GroupName then holds the
        // room type and stays non-empty, so 16 seats are chosen below.
        if (!TextUtils.isEmpty(roomInfo.roomType) && roomInfo.roomType.equalsIgnoreCase("r2_group")) {
            fragment.r2GroupName = roomInfo.roomType;
            fragment.roomInfoList.clear();
            // r2GroupName was just set from a non-empty room type, so this is always 16.
            int nMaxMembers = TextUtils.isEmpty(fragment.r2GroupName) ? 9 : 16;
            // More members than seats shows the invalid dialog and stops before any engine or
            // channel work; for example, counts 17 against 16 seats returns here.
            if (fragment.counts > nMaxMembers) {
                fragment.showDialogIfNoneShown(fragment.getInvalidNfcDialog(fragment.getContext()));
                return;
            }
            // Seat 0 is the moderator, using the first role name and the group name as alias.
            // Seats 1 to 15 are participants named from USER_ROLE_NAME_LIST, which must hold at
            // least 16 names.
            for (int i = 0; i < nMaxMembers; i++) {
                NoSolveZaVoiceRoomInfoWithUserItem nfcRoomInfo =
                        new NoSolveZaVoiceRoomInfoWithUserItem();
                nfcRoomInfo.counts = fragment.counts;
                if (!TextUtils.isEmpty(fragment.r2GroupName)) {
                    nfcRoomInfo.roomType = "r2_group";
                }
                NoSolveZaUserItem.UserItem item = new NoSolveZaUserItem.UserItem();
                item.userRoleAliasName = "";
                item.r2UserUid = "";
                item.bAgoraJoinedAfterInvited = false;
                item.agoraJoinedChannelId = "";
                item.agoraJoinedUid = 0;
                item.agoraJoinedElapsed = 0;
                if (i == 0) {
                    nfcRoomInfo.moderatorUserRoleName = Constants.USER_ROLE_NAME_LIST[0];
                    nfcRoomInfo.moderatorUserRoleAliasName = Constants.USER_ROLE_NAME_LIST[0];
                    item.userRoleName = nfcRoomInfo.moderatorUserRoleName;
                    if (!TextUtils.isEmpty(fragment.r2GroupName)) {
                        item.userRoleAliasName = fragment.r2GroupName;
                    }
                } else {
                    nfcRoomInfo.participantUserRoleName = Constants.USER_ROLE_NAME_LIST[i];
                    nfcRoomInfo.participantUserRoleAliasName = Constants.USER_ROLE_NAME_LIST[i];
                    item.userRoleName = nfcRoomInfo.participantUserRoleName;
                }

                nfcRoomInfo.participantR2UserUid = "";
                nfcRoomInfo.participantWebUserUid = "";
                nfcRoomInfo.userItem = item;
                fragment.roomInfoList.add(nfcRoomInfo);
            }
            AppLogger.logDebug(NoSolveZaFragment.TAG, "ROOM_TYPE_GROUP_NFC: mRoomInfoList = " + fragment.roomInfoList.size());
        }

        // This is recomputed outside the branch: 16 seats when a group name is set, whether by
        // this call or an earlier one, and otherwise 9.
        int nMaxMembers = 9;
        if (!TextUtils.isEmpty(fragment.r2GroupName)) {
            nMaxMembers = 16;
        }
        // Replaces seat i with a full copy of the room details. List.set needs the list to already
        // hold nMaxMembers entries; the group branch guarantees this, and in other cases the list
        // must have been filled beforehand.
        for (int i = 0; i < nMaxMembers; i++) {
            NoSolveZaVoiceRoomInfoWithUserItem newRoomInfo =
                    new NoSolveZaVoiceRoomInfoWithUserItem(fragment.counts, fragment.roomInfo.region,
                    fragment.roomInfo.appID, fragment.roomInfo.transaction, fragment.roomInfo.channel, fragment.roomInfo.token,
                    fragment.roomInfo.uid, fragment.roomInfo.ttl, fragment.roomInfo.platform, fragment.roomInfo.media,
                    fragment.roomInfo.agoraEncryptionMode, fragment.roomInfo.agoraEncryptionKey,
                    fragment.roomInfo.moderatorUserRoleName, fragment.roomInfo.moderatorUserRoleAliasName,
                    fragment.roomInfo.moderatorAgoraUid, fragment.roomInfo.moderatorR2UserUid,
                    Constants.USER_ROLE_NAME_LIST[i], Constants.USER_ROLE_NAME_LIST[i], "", "");
            if (!TextUtils.isEmpty(fragment.r2GroupName)) {
                newRoomInfo.roomType = "r2_group";
            } else {
                newRoomInfo.roomType = "nfc_entry";
            }
            NoSolveZaUserItem.UserItem item = new NoSolveZaUserItem.UserItem();
            item.userRoleAliasName = "";
            item.r2UserUid = "";
            item.bAgoraJoinedAfterInvited = false;
            item.agoraJoinedChannelId = "";
            item.agoraJoinedUid = 0;
            item.agoraJoinedElapsed = 0;
            if (i == 0) {
                item.userRoleName = Constants.USER_ROLE_NAME_LIST[0];
                if (!TextUtils.isEmpty(fragment.r2GroupName)) {
                    item.userRoleAliasName = fragment.r2GroupName;
                }
            } else {
                item.userRoleName = Constants.USER_ROLE_NAME_LIST[i];
            }
            newRoomInfo.userItem = item;
            fragment.roomInfoList.set(i, newRoomInfo);
        }

        // Removing any pending message 0 before sending a new one leaves a single queued update
        // for the rebuilt list.
        fragment.messageHandler.removeMessages(0);
        fragment.messageHandler.sendMessage(fragment.messageHandler.obtainMessage(0));

        try {
            // The engine is created only once, and only with a non-empty app id; later calls reuse
            // it.
            if ((fragment.rtcEngine == null) && !TextUtils.isEmpty(roomInfo.appID)) {
                fragment.rtcEngine = RtcEngine.create(fragment.getContext(), roomInfo.appID, fragment.rtcEventHandler);
            }
        } catch (Exception e) {
            // On failure the stack trace is printed and the activity's back action runs.
            e.printStackTrace();
            fragment.getActivity().onBackPressed();
        }

        // The transaction id is mapped to a notification id, which is then passed to
        // SwitchboardManager.clearNotificationWithId.
        int minId = NotificationIdHelper.getNotificationId(fragment.transactionId);
        SwitchboardManager.getInstance().clearNotificationWithId(minId);

        // The shared room info now describes this user as a participant: the moderator names are
        // blanked, and the parsed participant role, alias and encryption key are taken over.
        fragment.roomInfo.moderatorUserRoleName = "";
        fragment.roomInfo.moderatorUserRoleAliasName = "";
        fragment.roomInfo.participantUserRoleName = roomInfo.participantUserRoleName;
        fragment.roomInfo.participantUserRoleAliasName = roomInfo.participantUserRoleAliasName;
        fragment.roomInfo.agoraEncryptionKey = roomInfo.agoraEncryptionKey;
        fragment.roomInfo.counts = fragment.counts;
        // The seat whose participant role name matches the parsed one, ignoring case, is marked
        // isSelf and takes the parsed alias.
        for (int i = 0; i < fragment.roomInfoList.size(); i++) {
            NoSolveZaVoiceRoomInfoWithUserItem info = fragment.roomInfoList.get(i);
            info.counts = fragment.counts;
            info.moderatorR2UserUid = roomInfo.moderatorR2UserUid;
            if (fragment.roomInfoList.get(i).participantUserRoleName.equalsIgnoreCase(roomInfo.participantUserRoleName)) {
                info.participantUserRoleName = roomInfo.participantUserRoleName;
                info.participantUserRoleAliasName = roomInfo.participantUserRoleAliasName;
                info.isSelf = true;
            }

            // Seat 0 is always reset to the moderator role with the default alias from resources,
            // and its participant names are blanked, even if it matched above.
            if (i == 0) {
                info.moderatorUserRoleName = Constants.USER_ROLE_NAME_LIST[0];
                info.moderatorUserRoleAliasName = fragment.getString(R.string.no_free_coffee_moderator_role_default_alias_name);
                info.participantUserRoleName = "";
                info.participantUserRoleAliasName = "";
            }
            fragment.roomInfoList.set(i, info);
        }

        fragment.messageHandler.removeMessages(0);
        fragment.messageHandler.sendMessage(fragment.messageHandler.obtainMessage(0));

        fragment.engineReady = true;

        EncryptionConfig cfg = new EncryptionConfig();
        // The mode is looked up by enum constant name, so Enum.valueOf throws
        // IllegalArgumentException if EncryptionMode has no such constant. Encryption is enabled
        // before either join path below.
        cfg.encryptionMode = EncryptionConfig.EncryptionMode.valueOf("AES_256_XTS");
        cfg.encryptionKey = roomInfo.agoraEncryptionKey;
        fragment.rtcEngine.enableEncryption(true, cfg);

        // The channel is captured in a local so that the permission callback later joins this same
        // channel.
        String agoraChannel = fragment.agoraChannelId;
        AppLogger.logDebugIfEnabled(NoSolveZaFragment.TAG, "decryptRoomInfo, agoraChannel = " + fragment.agoraChannelId);

        // With RECORD_AUDIO already held, the join happens now. Otherwise it waits for the granted
        // callback, and a denial shows the deny dialog instead.
        if (PermissionHelper.hasPermissions(fragment.getActivity(), Manifest.permission.RECORD_AUDIO)) {
            fragment.joinOrConnect(agoraChannel, joinType);
        } else {
            PermissionHelper.with(fragment.getActivity())
                    .request()
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .onGranted(permissions -> this.joinChannel(agoraChannel, joinType, (List) permissions))
                    .onDenied(permissions -> this.showPermissionDenied((List) permissions))
                    .start();
        }
    }
}
