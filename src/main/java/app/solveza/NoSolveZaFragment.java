/*
 * Runs one multi-party encrypted voice room screen. This device is either the moderator, who
 * creates the room on the server and invites others, or a participant, who arrives with an
 * encrypted invitation text in the fragment arguments. Membership lives in roomInfoList, a fixed
 * set of slots: slot 0 is the moderator and each later slot is one participant role. Changes to
 * the slots are followed by message 0 to MessageHandler, which redraws the list in updateListUI.
 * The moderator goes through onActivityCreated, createChannel, prepareJoin, joinOrConnect and
 * joinChannel, while a participant asks the moderator for the channel token over signaling and
 * joins when the reply arrives; engine callbacks in rtcEventHandler and signaling commands in
 * subscriptionMessageReceived keep the slots in step across devices, and leaving goes through
 * exitRoom, which acts only once.
 */
package app.solveza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelPayload;
import bramevio.trueme.cloud.ruby.model.CreateConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.DeleteConCallChannelResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UpdateConCallChannelResponse;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.example.NFCFinishActivity;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.NFCCallStatusManager;
import bramevio.trueme.model.NFCSignalingManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.nfc.NFCSignalingClientConnectionCallback;
import bramevio.trueme.model.listeners.nfc.NFCSignalingClientSubscriptionDelegate;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.NoSolveZaKickoutParticipantMsg;
import bramevio.trueme.model.models.NoSolveZaRenewChannelTokenMsg;
import bramevio.trueme.model.models.NoSolveZaRequestCurrentChannelTokenMsg;
import bramevio.trueme.model.models.NoSolveZaResponseCurrentChannelTokenMsg;
import bramevio.trueme.model.models.NoSolveZaUserItem;
import bramevio.trueme.model.models.NoSolveZaUserItem.UserItem;
import bramevio.trueme.model.models.NoSolveZaUserJoinedMsg;
import bramevio.trueme.model.models.NoSolveZaUserListUpdatedMsg;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfo;
import bramevio.trueme.model.models.NoSolveZaVoiceRoomInfoWithUserItem;
import bramevio.trueme.model.models.NoSolveZaWhoIsJoinedUserMsg;
import bramevio.trueme.model.models.voip.VoipSubscriptionMessage;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.rtc.SoundPlayer;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment.DialogListener;
import bramevio.trueme.ui.widget.NoSolveZaListWidget;

import callback.EncryptCallback3;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import app.contact.actions.ContactToggleListener;

import crypto.FileCryptoManager;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.EncryptionConfig;
import io.agora.rtc.models.ChannelMediaOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.keyserver.PermissionHelper;

import app.util.DebugLog;
import app.util.FabricEvents;

/**
 * Implements View.OnClickListener so one onClick serves every button. Implements
 * NFCSignalingClientSubscriptionDelegate so connectSignalServer can register this fragment to
 * receive signaling traffic in subscriptionMessageReceived. Engine callbacks arrive separately
 * through rtcEventHandler.
 */
public class NoSolveZaFragment extends BaseFragment implements View.OnClickListener, NFCSignalingClientSubscriptionDelegate {
    static final String TAG = "f";

    /*
     * VIEW RELATED
     */
    private Button muteButton, joinButton, speakerButton;
    private TextView timerView;
    private TextView titleView;
    private TextView warningTitleView;
    private LinearLayout incomingContainer;
    private LinearLayout chatPanel;
    private ImageView inviteButton;
    private RecyclerView recyclerView;
    private NoSolveZaListWidget adapter;

    /**
     * Created in onCreate, so it runs on the main thread. Message 0 redraws the slot list. Message
     * 2 carries a CreateConCallChannelPayload and starts a token renewal. Senders remove any
     * pending message 0 before posting a new one, so a burst of slot changes collapses into a
     * single redraw.
     */
    MessageHandler messageHandler;
    /**
     * Also created in onCreate on the main thread. It carries the call timer, the moderator alive
     * task, the participant join timeout, the network-quality reset and the deferred engine
     * destroy.
     */
    Handler mainHandler;

    /*
     * DIALOG RELATED
     */
    private MessageDialogFragment shownDialogFragment;

    /*
     * ENGINE RELATED
     */
    RtcEngine rtcEngine;
    /**
     * Set only in onJoinChannelSuccess. Once it is true, prepareJoin ignores every action except
     * the moderator's token renewal. This stops a late decrypt or token response from starting a
     * second join.
     */
    private boolean joined = false;

    private SoundPlayer soundPlayer;
    /**
     * Channel token passed to joinChannel and sent to participants by respondCurrentChannelToken.
     * joinOrConnect does nothing while it is empty. createChannel replaces it from each successful
     * response whenever the counts argument is above 1, the renewal included.
     */
    String agoraToken = "";
    String agoraChannelId = "";
    private String appId = "";
    /**
     * Server transaction id of the room. Every command branch in subscriptionMessageReceived is
     * skipped while it is empty, and exitRoom deletes the server channel by this id.
     */
    String transactionId = "";
    private PowerManager.WakeLock wakeLock;

    /**
     * Invitation text from the arguments. A non-empty value makes this device a participant. It
     * also sends prepareJoin down the decrypt path instead of the moderator's local encryption
     * setup.
     */
    private String encryptText = "";
    /**
     * This device's engine uid, stored as an unsigned value in onJoinChannelSuccess. It is
     * compared with slot uids to find this device's own row and to keep its own arrival from
     * triggering the join sound.
     */
    private long myAgoraUid;
    /**
     * Null until connectSignalServer runs. joinOrConnect uses null to decide whether it must
     * connect first. prepareJoin accepts a token renewal only once this is set.
     */
    private NFCSignalingManager signalingManager;
    /**
     * Every incoming signaling message is appended here as a channel and message pair before it is
     * parsed. The list is synchronized because messages arrive through the signaling delegate.
     */
    private List subscriptionMessages;

    /**
     * Room size including the moderator, read from the arguments with a default of 2. updateListUI
     * derives remainInvited as counts - 1 minus the invited slots. requestUserListUpdated sends
     * exactly counts entries.
     */
    int counts = 0;
    /**
     * Number of slots whose user currently has a non-zero engine uid, recomputed by updateListUI.
     * It is shown in the title and passed to NFCFinishActivity when no server charge value is
     * available.
     */
    private int creditCount = 1;
    /**
     * Invitations still allowed. updateListUI enables the invite button only while this is above
     * zero. The contact picker receives it as its selection limit.
     */
    private int remainInvited = 0;
    /**
     * Elapsed value from onJoinChannelSuccess, copied into the moderator's own UserItem by
     * assignModeratorItem.
     */
    private int joinElapsed;
    private String aliasName = "";
    /**
     * Non-empty for group rooms. Such rooms get 16 slots instead of 9, the room type r2_group, a
     * hidden invite button and an alias equal to the group name. Kick-outs also keep the member's
     * identity in the slot.
     */
    String r2GroupName = "";
    /**
     * Group members parsed from the arguments with Gson. After connecting to signaling and
     * joining, the moderator invites all of them at once through chooseInvitees.
     */
    private GroupItem groupItem;
    /**
     * Room description. createChannel builds it for the moderator, and chooseInvitees serializes
     * it into each invitation. Participant-side code reads its own role name, web uid, channel and
     * transaction from it.
     */
    NoSolveZaVoiceRoomInfo roomInfo;

    /**
     * Slot table shared by engine callbacks, signaling handlers and the UI. Wrapping with
     * synchronizedList makes single get, set and add calls atomic. onCreate fills 9 slots, or 16
     * for group rooms. After that, slots are replaced with set so indexes stay fixed: index i
     * always stands for role Constants.USER_ROLE_NAME_LIST[i].
     */
    final List<NoSolveZaVoiceRoomInfoWithUserItem> roomInfoList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Set once rtcEngine.joinChannel returns 0, so a second joinChannel call returns early.
     * onActivityCreated resets it before the room is started.
     */
    private boolean channelJoined = false;
    /**
     * True unless invitation text was supplied in the arguments. It selects between the creating
     * side and the joining side in almost every handler.
     */
    private boolean moderator = true;

    /**
     * Set after createChannel succeeds. Until then onClick, inviteWebUser and chooseInvitees do
     * nothing except show or log a not-ready message.
     */
    boolean engineReady = false;
    /**
     * Makes exitRoom act only once. onCreate clears it. After a dialog- or error-triggered exit,
     * the exit call in onDestroy becomes a no-op.
     */
    private boolean exiting = false;
    /**
     * Makes the first joinChannel start the call timer and later calls skip it.
     */
    private boolean engineStarted = false;
    /**
     * Moderator alive task. It is kept in a field so onDestroy can remove it from mainHandler.
     */
    private Runnable aliveTask;
    private String durationText = "";
    /**
     * startTime and endTime start equal. The timer adds one to endTime per tick, and endTime -
     * startTime is the duration shown on screen and sent in end records.
     */
    private int startTime = 0;
    private int endTime = 0;
    /**
     * Participant join timeout. It is created after signaling connects and cancelled when the
     * moderator's token response arrives.
     */
    private Runnable joinFailTask;
    /**
     * True when no dialog is showing. showDialogIfNoneShown clears it and dismissDialog sets it
     * again.
     */
    private boolean dialogDismissed = true;

    /**
     * Engine event callbacks. Button changes are posted to mainHandler and list redraws go through
     * messageHandler. Slot uids are compared after the same unsigned masking applied to the uids
     * reported here.
     */
    final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onActiveSpeaker(int uid) {
            super.onActiveSpeaker(uid);
            Log.i(TAG, String.format("onActiveSpeaker:%d", uid));
        }

        @Override
        public void onConnectionLost() {
            DebugLog.logError(TAG, String.format("onConnectionLost"));
            // Code 112 is only formatted into the dialog text. Confirming that dialog leaves
            // without clearing the stored invitation and without the participant finish screen.
            showDialogIfNoneShown(getConnectionLostDialog(getActivity(), 112));
        }

        @Override
        public void onError(int err) {
            DebugLog.logError(TAG, String.format("onError code %d message %s", err, RtcEngine.getErrorDescription(err)));
            // Codes 0, 111 and 120 are ignored. Code 109 leaves at once through exitRoom with
            // expired true, clearing the stored invitation and opening the finish screen with the
            // Expired flag, unless an exit already ran. Any other code shows the error dialog,
            // whose confirm leaves and clears the invitation.
            if (err == 0 || err == 111 || err == 120) {
                return;
            } else if (err == 109) {
                exitRoom(true, true, true);
                return;
            }
            showDialogIfNoneShown(getErrorDialog(getActivity(), err));
        }

        /*
         * Called when the local user has joined the channel; reports the join
         * to the other members and to the backup service.
         */
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            Log.i(TAG, String.format("onJoinChannelSuccess channel %s uid %d", channel, uid));
            // Stored before assignModeratorItem runs, because that method copies it into the
            // moderator's UserItem.
            joinElapsed = elapsed;
            // Masking with 0xffffffffL turns the signed int into its unsigned value, so uid -2
            // becomes 4294967294. onUserJoined, onUserOffline and onNetworkQuality mask the same
            // way, so uid comparisons with slots agree.
            myAgoraUid = uid & 0xffffffffL;
            joined = true;

            // The three buttons stay disabled until the join succeeds. They are enabled through
            // mainHandler so the views are changed on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    speakerButton.setEnabled(true);
                    muteButton.setEnabled(true);
                    joinButton.setEnabled(true);
                }
            });

            // The moderator writes itself into slot 0. A participant announces its uid and role
            // instead. The moderator's cmd_user_joined handler records that in the matching slot
            // and rebroadcasts the full list.
            if(moderator) {
                assignModeratorItem();
            }
            else {
                requestUserJoined(channel, uid, elapsed, transactionId, roomInfo.participantUserRoleName,aliasName);
            }
            // Relies on assignModeratorItem having just stored myAgoraUid in the moderator slot.
            // The loop finds that slot again and sends a join record for it through VoipService. A
            // slot belonging to a web user is named with the fixed web-user label, and any other
            // slot uses its alias.
            if(moderator){
                for(NoSolveZaVoiceRoomInfoWithUserItem noSolveZaVoiceRoomInfoWithUserItem: roomInfoList) {
                    if(hasUserItem(noSolveZaVoiceRoomInfoWithUserItem) && noSolveZaVoiceRoomInfoWithUserItem.userItem.agoraJoinedUid == myAgoraUid) {
                        try {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("cmd", "backup_nfc");
                            jsonObject.put("counts", -1);
                            jsonObject.put("roomInfoType", "nfc_entry");
                            jsonObject.put("nfcStatus", "join");
                            jsonObject.put("cat", "p2pbackup");
                            if (!TextUtils.isEmpty(noSolveZaVoiceRoomInfoWithUserItem.userItem.webUserUid)) {
                                jsonObject.put("displayName", getString(R.string.no_free_coffee_web_user_item_display_name));
                            }
                            else {
                                jsonObject.put("displayName", noSolveZaVoiceRoomInfoWithUserItem.userItem.userRoleAliasName);
                            }
                            jsonObject.put("channel", roomInfo.channel);
                            jsonObject.put("messageId", roomInfo.transaction);
                            // inputString receives the object as it was before this key existed.
                            // send_text therefore carries the same fields twice, once as keys and
                            // once nested inside one string.
                            jsonObject.put("inputString", jsonObject.toString());
                            Intent it = new Intent("voip_no_free_coffee_join");
                            ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                            String selfEmail = self.getEmail();
                            it.putExtra("account", selfEmail);
                            it.putExtra("send_text", jsonObject.toString());
                            it.setClass(context, VoipService.class);
                            context.startService(it);
                        } catch (JSONException e) {
                            DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                        }
                    }
                }
            }
            else{
                // A participant's record takes its display name from the web-user label if
                // roomInfo names a web user, otherwise from aliasName, and finally from the
                // invited role name.
                try {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("cmd", "backup_nfc");
                    jsonObject.put("counts", -1);
                    jsonObject.put("roomInfoType", "nfc_entry");
                    jsonObject.put("nfcStatus", "join");
                    jsonObject.put("cat", "p2pbackup");
                    if (!TextUtils.isEmpty(roomInfo.participantWebUserUid)) {
                        jsonObject.put("displayName", getString(R.string.no_free_coffee_web_user_item_display_name));
                    }
                    else if(!TextUtils.isEmpty(aliasName))
                    {
                        jsonObject.put("displayName", aliasName);
                    }
                    else {
                        jsonObject.put("displayName", roomInfo.participantUserRoleName);
                    }
                    jsonObject.put("channel", roomInfo.channel);
                    jsonObject.put("messageId", roomInfo.transaction);
                    jsonObject.put("inputString", jsonObject.toString());
                    Intent it = new Intent("voip_no_free_coffee_join");
                    ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                    String selfEmail = self.getEmail();
                    it.putExtra("account", selfEmail);
                    it.putExtra("send_text", jsonObject.toString());
                    it.setClass(context, VoipService.class);
                    context.startService(it);
                } catch (JSONException e) {
                    DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                }
            }
        }

        /*
         * Called when the local user leaves the channel.
         */
        @Override
        public void onLeaveChannel(RtcStats stats) {
            super.onLeaveChannel(stats);
            Log.i(TAG, String.format("local user %d leaveChannel!", myAgoraUid));
        }

        @Override
        public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
            super.onNetworkQuality(uid, txQuality, rxQuality);
            Log.i(TAG, "onNetworkQuality->" + uid + ", txQuality->" + txQuality + ", rxQuality->" + rxQuality);

            // Returns before touching any slot when no signed-up contact is stored.
            if (SharedPrefManager.getInstance().loadSignUpContact() == null) {
                Log.w(TAG, "onNetworkQuality: NPE handle");
                return;
            }

            long lUid = uid & 0xffffffffL;
            for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                if (item == null) {
                    continue;
                }

                if (hasUserItem(item) && item.userItem.agoraJoinedUid == lUid) {
                    // The flag is raised once and cleared 2000 ms later. Reports that arrive in
                    // between neither raise it again nor schedule another reset, so each slot has
                    // at most one pending reset.
                    if (!item.networkQualityBlueCircle) {
                        item.networkQualityBlueCircle = true;
                        final NoSolveZaVoiceRoomInfoWithUserItem tempItem = item;
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                tempItem.networkQualityBlueCircle = false;
                            }
                        };
                        mainHandler.postDelayed(runnable, 2000);
                    }
                    // Removing the pending redraw first makes a stream of quality reports cost one
                    // list refresh instead of one per report.
                    messageHandler.removeMessages(0);
                    messageHandler.sendMessage(messageHandler.obtainMessage(0));
                }
            }
        }

        @Override
        public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            super.onRemoteAudioStateChanged(uid, state, reason, elapsed);
            Log.i(TAG, "onRemoteAudioStateChanged->" + uid + ", state->" + state + ", reason->" + reason);
        }

        @Override
        public void onTokenPrivilegeWillExpire(String token) {
            // Only the moderator renews. Message 2 carries a payload with the transaction, counts
            // and a ttl of 5400. MessageHandler turns it into createChannel with action 4, and
            // that call's success renews the token locally and broadcasts it. Participants wait
            // for cmd_renew_channel_token.
            DebugLog.logDebug(TAG, "err == 109");
            CreateConCallChannelPayload payload = new CreateConCallChannelPayload("", transactionId, counts, "", "", "", "", "", 0, 5400, "", "");
            DebugLog.logDebug(TAG, "err == 109: payload");
            if (moderator) {
                messageHandler.removeMessages(2);
                messageHandler.sendMessageDelayed(messageHandler.obtainMessage(2, payload), 0);
            }
        }

        /*
         * Called when a remote user joins the channel.
         *
         * @param uid ID of the user who joined.
         *
         * @param elapsed Time delay (ms) from the local user joining the channel
         * until this callback is triggered.
         */
        @Override
        public void onUserJoined(int uid, int elapsed) {
            super.onUserJoined(uid, elapsed);
            Log.i(TAG, "onUserJoined->" + uid);
            long uInt = uid & 0xffffffffL;
            DebugLog.logDebugIfEnabled(TAG, "onUserJoined-> uInt = " + uInt);
            DebugLog.logDebugIfEnabled(TAG, "onUserJoined-> myUid = " + myAgoraUid);
            // The moderator asks participants to re-announce themselves. Their cmd_user_joined
            // replies tell it which slot owns the new uid.
            if(moderator) {
                requestWhoIsJoinedUser(transactionId,uInt);
            }

            if(moderator) {
                soundPlayer.playNFCIn();
            }
            else
            {
                // A participant plays the join sound only for other participants, not for slot 0's
                // uid and not for its own uid.
                if(roomInfoList != null && roomInfoList.get(0) != null && uInt != roomInfoList.get(0).userItem.agoraJoinedUid && myAgoraUid != uInt)
                    soundPlayer.playNFCIn();
            }
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            Log.i(TAG, String.format("onUserOffline uid= %d, reason:%d", uid, reason));
            long uInt = uid & 0xffffffffL;
            DebugLog.logDebugFormatIfEnabled(TAG, "onUserOffline: uInt = %s", uInt);
            DebugLog.logDebugIfEnabled(TAG, "onUserJoined-> myUid = " + myAgoraUid);
            if(moderator) {
                soundPlayer.playNFCOff();
            }
            else
            {
                // Mirrors the join-sound rule: a participant stays silent when slot 0's uid goes
                // offline, because that case ends the call below.
                if(roomInfoList != null && roomInfoList.get(0) != null && uInt != roomInfoList.get(0).userItem.agoraJoinedUid)
                    soundPlayer.playNFCOff();
            }

            // Finds the slot owned by the uid that went offline. Only the first match is handled,
            // because of the break.
            for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                if (hasUserItem(item) && item.userItem.agoraJoinedUid == uInt) {
                    DebugLog.logWarn(TAG, "onUserOffline: agoraJoinedUid = " + item.userItem.agoraJoinedUid);
                    // Reached when the matched slot has moderatorUserRoleName Moderator, ignoring
                    // case. The outcome then depends on which side this device is.
                    if(item.moderatorUserRoleName.equalsIgnoreCase("Moderator"))
                    {
                        DebugLog.logWarnFormat(TAG, "onUserOffline: Moderator uInt = %s", uInt);
                        // When the moderator leaves, a participant deletes its stored invitation
                        // and sends an end record with the elapsed duration. It then opens
                        // NFCFinishActivity with its local creditCount and finishes. The return
                        // skips the slot reset below.
                        if(!moderator) {
                            SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, transactionId);
                            final Activity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                try {
                                    Context context = ApplicationContextHelper.getInstance().getContext();
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("cmd", "backup_nfc");
                                    jsonObject.put("counts", -1);
                                    jsonObject.put("roomInfoType", "nfc_entry");
                                    jsonObject.put("nfcStatus", "end");
                                    jsonObject.put("cat", "p2pbackup");
                                    jsonObject.put("role", "Participant");
                                    jsonObject.put("duration", endTime - startTime);
                                    jsonObject.put("channel", roomInfo.channel);
                                    jsonObject.put("messageId", roomInfo.transaction);
                                    jsonObject.put("inputString", jsonObject.toString());
                                    Intent it = new Intent("voip_no_free_coffee_end");
                                    ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                                    String selfEmail = self.getEmail();
                                    it.putExtra("account", selfEmail);
                                    it.putExtra("send_text", jsonObject.toString());
                                    it.setClass(context, VoipService.class);
                                    context.startService(it);
                                } catch (JSONException e) {
                                    DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                                }
                                Intent intent = new Intent(activity, NFCFinishActivity.class);
                                intent.putExtra("NFCFinishActivity.Credit", creditCount);
                                intent.putExtra("NFCFinishActivity.Role", "Participant");
                                intent.putExtra("NFCFinishActivity.Time", durationText);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                activity.finish();
                                return;
                            } else {
                                DebugLog.logWarn(TAG, "onUserOffline: activity is null or finishing");
                                return;
                            }
                        }
                        else
                        {
                            // On the moderator's device this case sends a leave record naming the
                            // slot's web-user label or alias, then falls through to the reset.
                            try {
                                Context context = ApplicationContextHelper.getInstance().getContext();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("cmd", "backup_nfc");
                                jsonObject.put("counts", -1);
                                jsonObject.put("roomInfoType", "nfc_entry");
                                jsonObject.put("nfcStatus", "offline");
                                jsonObject.put("cat", "p2pbackup");
                                jsonObject.put("role", "Participant");
                                if (!TextUtils.isEmpty(item.userItem.webUserUid)) {
                                    jsonObject.put("displayName", getString(R.string.no_free_coffee_web_user_item_display_name));
                                }
                                else {
                                    jsonObject.put("displayName", item.userItem.userRoleAliasName);
                                }
                                jsonObject.put("channel", roomInfo.channel);
                                jsonObject.put("messageId", roomInfo.transaction);
                                jsonObject.put("inputString", jsonObject.toString());
                                Intent it = new Intent("voip_no_free_coffee_leave");
                                ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                                String selfEmail = self.getEmail();
                                it.putExtra("account", selfEmail);
                                it.putExtra("send_text", jsonObject.toString());
                                it.setClass(context, VoipService.class);
                                context.startService(it);
                            } catch (JSONException e) {
                                DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                            }
                        }
                    }
                    DebugLog.logWarnFormat(TAG, "onUserOffline: Participant uInt = %s", uInt);
                    // A zero uid marks the slot as no longer connected, so updateListUI stops
                    // counting it in creditCount. Clearing the mute flag makes a later rejoin
                    // start unmuted in the list.
                    item.userItem.agoraJoinedUid = 0;
                    item.userItem.bAgoraMuted = false;
                    messageHandler.removeMessages(0);
                    messageHandler.sendMessage(messageHandler.obtainMessage(0));
                    break;
                }
            }
        }

        @Override
        public void onWarning(int warn) {
            Log.w(TAG, String.format("onWarning code %d message %s", warn, RtcEngine.getErrorDescription(warn)));
        }
    };
    /**
     * Answers the invite menu opened from the invite button. Confirm picks app contacts and cancel
     * creates a web-user link. Both check the activity first so nothing starts from a finishing
     * screen.
     */
    private ContactToggleListener contactToggleListener = new ContactToggleListener() {
        @Override
        public void onConfirm() {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                FabricEvents.nfcCallR2UserSelectedEvent();
                // Every slot goes to ContactPickerActivity as a Gson string, along with
                // remainInvited as the selection limit. The picked accounts come back through
                // onActivityResult under request code 1002.
                String [] objs = new String[roomInfoList.size()];
                for (int i= 0; i < roomInfoList.size() ;i++) {
                    objs[i] = new Gson().toJson(roomInfoList.get(i));
                }
                Intent intent = new Intent(getContext(), ContactPickerActivity.class);
                intent.putExtra("extra_multi_mode", true);
                intent.putExtra("extra_no_free_coffee_mode", true);
                intent.putExtra("extra_no_free_coffee_list", objs);
                intent.putExtra("extra_no_free_coffee_limited", remainInvited);
                startActivityForResult(intent, 1002);
            } else {
                DebugLog.logWarn(TAG, "onR2DropClick: activity is null or finishing");
            }
        }

        @Override
        public void onCancel() {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                FabricEvents.nfcCallNonR2UserSelectedEvent();
                // Invites a web user into the next free slot by transaction id. The server returns
                // a link that is then shared.
                inviteWebUser(transactionId);
            } else {
                DebugLog.logWarn(TAG, "onNoSolveZaClick: activity is null or finishing");
            }
        }
    };

    /*
     * DIALOG LISTENERS
     */
    private DialogListener connectionLostListener = new DialogListener() {
        @Override
        public void onCancelButton(String method) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String method) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String method) {
            DebugLog.logDebug(TAG, "ConnectionLostDialogListener: onClickConfirmButton()");
            dismissDialog();
            exitDefault(false, false);
        }

        @Override
        public void onClickConfirmButton(String method, String extra) {
            onClickConfirmButton(method);
        }
    };
    /**
     * Used by the engine error dialog. Confirming leaves and deletes the stored invitation text.
     */
    private DialogListener errorListener = new DialogListener() {
        @Override
        public void onCancelButton(String method) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String method) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String method) {
            DebugLog.logDebug(TAG, "ErrorDialogListener: onClickConfirmButton()");
            dismissDialog();
            exitDefault(true, false);
        }

        @Override
        public void onClickConfirmButton(String method, String extra) {
            onClickConfirmButton(method);
        }
    };

    /**
     * Used when the channel cannot be created or the token response never arrives. Confirming
     * leaves and deletes the stored invitation.
     */
    private DialogListener joinFailListener = new DialogListener() {
        @Override
        public void onCancelButton(String method) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String method) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String method) {
            DebugLog.logDebug(TAG, "JoinFailDialogListener: onClickConfirmButton()");
            dismissDialog();
            exitDefault(true, false);
        }

        @Override
        public void onClickConfirmButton(String method, String extra) {
            onClickConfirmButton(method);
        }
    };

    /**
     * Used by the back button, the join button and getInvalidNfcDialog. Confirming leaves, clears
     * the stored invitation and requests the finish screen.
     */
    private DialogListener exitListener = new DialogListener() {
        @Override
        public void onCancelButton(String method) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String method) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String method) {
            DebugLog.logDebug(TAG, "ExitDialogListener: onClickConfirmButton()");
            dismissDialog();
            exitDefault(true, true);
        }

        @Override
        public void onClickConfirmButton(String method, String extra) {
            onClickConfirmButton(method);
        }
    };

    /**
     * Permission-denied dialog. Cancelling or dismissing it leaves the room, because the join
     * never ran. Confirming opens the app settings and keeps the screen.
     */
    private DialogListener hideListener = new DialogListener() {
        @Override
        public void onCancelButton(String method) {
            dismissDialog();
            exitDefault(false, false);
        }

        @Override
        public void onCancelDialog(String method) {
            dismissDialog();
            exitDefault(false, false);
        }

        @Override
        public void onClickConfirmButton(String method) {
            DebugLog.logDebug(TAG, "HideDialogListener: onClickConfirmButton()");
            dismissDialog();
            openAppSettings();
        }

        @Override
        public void onClickConfirmButton(String method, String extra) {
            onClickConfirmButton(method);
        }
    };

    /**
     * Only dismisses the dialog. No exit follows from any button.
     */
    private DialogListener kickoutListener = new DialogListener() {
        @Override
        public void onCancelButton(String method) {
            dismissDialog();
        }

        @Override
        public void onCancelDialog(String method) {
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String method) {
            DebugLog.logDebug(TAG, "KickoutDialogListener: onClickConfirmButton()");
            dismissDialog();
        }

        @Override
        public void onClickConfirmButton(String method, String extra) {
            onClickConfirmButton(method);
        }
    };


    /*
     * DIALOG FRAGMENTS
     */
    private MessageDialogFragment getErrorDialog(Context context, int err) {
        // Builds the dialog without showing it and returns null when there is no context. The
        // engine error code is formatted into the description.
        DebugLog.logDebug(TAG, "getErrorDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(errorListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_join_agora_room_fail_and_leave_page));
        args.putString("description_text", context.getString(R.string.dialog_message_room_fail_and_leave_page, err));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    private MessageDialogFragment getExitDialog(Context context) {
        // Exit confirmation offering both buttons. Its listener clears the stored invitation and
        // asks for the finish screen.
        DebugLog.logDebug(TAG, "getExitDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(exitListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_kickout_participant_leave_page));
        args.putString("description_text", context.getString(R.string.dialog_message_exit_no_free_coffee_room_page_by_moderator));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    final MessageDialogFragment getInvalidNfcDialog(Context context) {
        // Uses exitListener, so confirming it also leaves the room and clears the stored
        // invitation.
        DebugLog.logDebug(TAG, "getInvalidNFCDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(exitListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_join_room));
        args.putString("description_text", context.getString(R.string.dialog_message_delete_no_free_coffee_invitation_item));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    private MessageDialogFragment getJoinFailDialog(Context context) {
        // Shown when createChannel fails outside renewal, or when a participant hears no token
        // response within 10 seconds. The fixed number 621 is formatted into the message.
        DebugLog.logDebug(TAG, "getJoinFailDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(joinFailListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_join_agora_room_fail_and_leave_page));
        args.putString("description_text", context.getString(R.string.dialog_message_join_agora_room_fail_and_leave_page, 621));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);

        return dialogFragment;
    }


    private MessageDialogFragment getConnectionLostDialog(Context context, int err) {
        // Shares the error dialog's title and message format but uses connectionLostListener,
        // which leaves without clearing the invitation.
        DebugLog.logDebug(TAG, "getConnectionLostrDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(connectionLostListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text", context.getString(R.string.dialog_title_join_agora_room_fail_and_leave_page));
        args.putString("description_text", context.getString(R.string.dialog_message_room_fail_and_leave_page, err));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    final MessageDialogFragment getDenyDialog(Context context) {
        // Offers a settings button. Its listener leaves the room on cancel and opens the app
        // settings on confirm.
        DebugLog.logDebug(TAG, "getDenyDialogFragment()");
        if (context == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(hideListener);

        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text", context.getString(R.string.grant_dangerous_permissions_audio));
        args.putString("confirm_button_text", context.getString(R.string.button_settings));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    private void dismissDialog() {
        // Setting the flag first reopens showDialogIfNoneShown even when nothing is on screen.
        // dismissAllowingStateLoss still works after the activity has saved its state, where a
        // plain dismiss would throw.
        dialogDismissed = true;
        if (shownDialogFragment != null) {
            this.shownDialogFragment.dismissAllowingStateLoss();
            shownDialogFragment = null;
        }
    }

    /**
     * Writes this device into the first slot whose moderatorUserRoleName is Moderator, ignoring
     * case. It must run after onJoinChannelSuccess has stored myAgoraUid and joinElapsed, since
     * both are copied here. It returns with no change when no signed-up contact exists.
     */
    private void assignModeratorItem() {

        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self == null) {
            Log.w(TAG, "cmd_request_current_channel_token: selfContact is null");
            return;
        }

        for (NoSolveZaVoiceRoomInfoWithUserItem listItem : roomInfoList) {

            if(!listItem.moderatorUserRoleName.equalsIgnoreCase("Moderator")) {
                continue;
            }

            UserItem userItem = new UserItem();
            userItem.userRoleName = "Moderator";
            userItem.userRoleAliasName = aliasName;
            userItem.r2UserUid = self.getUid();
            userItem.bAgoraJoinedAfterInvited = true;
            userItem.agoraJoinedChannelId = agoraChannelId;
            userItem.agoraJoinedUid = myAgoraUid;
            userItem.agoraJoinedElapsed = joinElapsed;
            // Replacing the whole UserItem marks the slot as occupied for hasUserItem, because
            // r2UserUid now holds the contact's uid.
            listItem.userItem = userItem;
            messageHandler.removeMessages(0);
            messageHandler.sendMessage(messageHandler.obtainMessage(0));
            break;
        }
    }

    private void inviteWebUser(final String roomInfoTransactionId) {
        DebugLog.logDebugIfEnabled(TAG, "inviteWebUser()");
        if (!engineReady) {
            showToastFromResource(R.string.toast_no_free_coffee_not_init_before);
            DebugLog.logWarn(TAG, "inviteWebUser: mIsCreateChannel not yet");
            return;
        }

        // First free slot, or the last slot when all are taken
        int agentIndex = 1;
        // For example, with 9 slots where 1 to 3 are invited and 4 is free, the loop stops at 4
        // and the role becomes agent-j.
        for (int i = 1; i < roomInfoList.size(); i++) {
            agentIndex = i;
            if (TextUtils.isEmpty(roomInfoList.get(i).participantR2UserUid) && TextUtils.isEmpty(roomInfoList.get(i).participantWebUserUid)) {
                break;
            }
        }
        // Only indexes 1 to 8 have a web-user role. For instance, a 16-slot group room whose first
        // free slot is 9 stops here without calling the server.
        if(agentIndex > 8)
        {
            DebugLog.logWarn(TAG, "inviteWebUser: agentIndex > 8");
            return;
        }

        // The server call receives the current time in whole seconds.
        long nowInSecond = System.currentTimeMillis() / 1000;
        // Maps the slot index to the server's role name. resolveRoleName performs the inverse
        // mapping back to Constants.USER_ROLE_NAME_LIST, so both switches must list the same index
        // and name pairs.
        String[] roleName = {"agent-o"};
        switch (agentIndex) {
            case 1:
                roleName[0] = "agent-o";
                break;
            case 2:
                roleName[0] = "agent-k";
                break;
            case 3:
                roleName[0] = "agent-f";
                break;
            case 4:
                roleName[0] = "agent-j";
                break;
            case 5:
                roleName[0] = "agent-q";
                break;
            case 6:
                roleName[0] = "agent-c";
                break;
            case 7:
                roleName[0] = "agent-x";
                break;
            case 8:
                roleName[0] = "agent-z";
                break;
        }
        // A final copy of the index, because the callback below needs one.
        final int agentIndex2 = agentIndex;
        RubyCloudApi.getInstance().updateConCallChannel(roomInfoTransactionId, nowInSecond, "invite-webuser", "moderator", roleName, new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object input) {
                handleUpdateSucceeded((UpdateConCallChannelResponse)input);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logDebugIfEnabled(TAG, "updateConCallChannel: onFailed()");
                showToastFromResource(R.string.toast_no_free_coffee_invite_web_user_fail);
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "updateConCallChannel: onFailed, errorMessage = " + errorMessage);
                    }
                }
            }

            private void handleUpdateSucceeded(UpdateConCallChannelResponse response) {
                DebugLog.logDebugIfEnabled(TAG, "updateConCallChannel: onSucceeded() = " + new Gson().toJson(response));
                // Only the first entry of the response list is read. Its url is shared with other
                // apps and its uid identifies the web user in the slot.
                UpdateConCallChannelResponse.List responseList = response.list[0];
                String webUrlString = responseList.url;
                String uid = responseList.uid;
                String alias = responseList.alias;

                // The stored room info is reloaded, given the web user's uid and saved back, so
                // the copy in preferences names the new invitee.
                NoSolveZaVoiceRoomInfo registerRoomInfo = new Gson().fromJson(SharedPrefManager.getInstance().loadNFCRoomInfo(), NoSolveZaVoiceRoomInfo.class);
                registerRoomInfo.participantWebUserUid = uid;
                SharedPrefManager.getInstance().saveNFCRoomInfo(new Gson().toJson(registerRoomInfo));

                final UserItem userItem = new UserItem();
                userItem.userRoleName = Constants.USER_ROLE_NAME_LIST[agentIndex2];
                userItem.userRoleAliasName = "";
                userItem.r2UserUid = "";
                userItem.bAgoraJoinedAfterInvited = false;
                userItem.agoraJoinedChannelId = registerRoomInfo.channel;
                userItem.webUrlString = webUrlString;
                userItem.webUserUid = uid;
                // A zero uid keeps the slot counted as invited but not joined until
                // cmd_user_joined supplies the engine uid.
                userItem.agoraJoinedUid = 0;
                userItem.agoraJoinedElapsed = 0;

                // The new slot item reuses the room's fields with the chosen role name and the web
                // user's uid. It replaces the free slot in place, so slot indexes stay aligned
                // with role names.
                final NoSolveZaVoiceRoomInfoWithUserItem item = new NoSolveZaVoiceRoomInfoWithUserItem(counts, roomInfo.region, roomInfo.appID, roomInfo.transaction,
                        roomInfo.channel, roomInfo.token, roomInfo.uid,  roomInfo.ttl, roomInfo.platform,
                        roomInfo.media, roomInfo.agoraEncryptionMode, roomInfo.agoraEncryptionKey,
                        "", "", roomInfo.moderatorAgoraUid, roomInfo.moderatorR2UserUid,
                        Constants.USER_ROLE_NAME_LIST[agentIndex2], "", "", uid);
                // The fixed web-user label stands in for the contact email shown in the list.
                item.contactEmail = getString(R.string.no_free_coffee_web_user_item_display_name);
                item.userItem = userItem;
                roomInfoList.set(agentIndex2, item);
                DebugLog.logDebugIfEnabled(TAG, "updateConCallChannel: roomInfo() = " + item.participantUserRoleName);

                messageHandler.removeMessages(0);
                messageHandler.sendMessage(messageHandler.obtainMessage(0));

                // The link is offered to any app that accepts plain text. Nothing is shared when
                // the server returned no url.
                if (!TextUtils.isEmpty(webUrlString)) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.no_free_coffee_share_web_user_url_by_other_app) + "\n" + webUrlString);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.no_free_coffee_share_web_user_url_by_other_app));
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.no_free_coffee_share_web_user_url_by_other_app)));
                }
            }

        });
    }

    private boolean isRoleMatch(NoSolveZaVoiceRoomInfoWithUserItem noSolveZaVoiceRoomInfoWithUserItem, String userRoleName) {
        // Incoming role names may be the server's agent-* names. They are mapped to list names
        // first, then compared with the slot's participant role ignoring case.
        userRoleName = resolveRoleName(userRoleName);
        if (noSolveZaVoiceRoomInfoWithUserItem.participantUserRoleName.equalsIgnoreCase(userRoleName)) {
            return true;
        }

        return false;
    }

    /**
     * Matches on the invited R2 uid or web uid recorded in the slot. An empty slot value never
     * matches, so a free slot cannot be claimed by an empty identity.
     */
    private boolean isSameParticipant(NoSolveZaVoiceRoomInfoWithUserItem item, NoSolveZaUserItem.UserItem name) {
        if (!TextUtils.isEmpty(item.participantR2UserUid) && item.participantR2UserUid.equalsIgnoreCase(name.r2UserUid)) {
            return true;
        }

        if (!TextUtils.isEmpty(item.participantWebUserUid) && item.participantWebUserUid.equalsIgnoreCase(name.webUserUid)) {
            return true;
        }

        return false;
    }

    /**
     * A slot counts as occupied when its UserItem carries an R2 uid, a web uid or a web url. An
     * item without a UserItem never counts.
     */
    private boolean hasUserItem(NoSolveZaVoiceRoomInfoWithUserItem item) {

        if (item.userItem == null) {
            return false;
        }

        if (!TextUtils.isEmpty(item.userItem.r2UserUid)
                || !TextUtils.isEmpty(item.userItem.webUserUid)
                || !TextUtils.isEmpty(item.userItem.webUrlString)) {
            return true;
        }

        return false;
    }

    /**
     * Each identifier counts only when both sides have it, and the comparison ignores case.
     * item.userItem must not be null here.
     */
    private boolean isSameUser(NoSolveZaVoiceRoomInfoWithUserItem item,  UserItem userItem) {
        if (!TextUtils.isEmpty(item.userItem.r2UserUid) && !TextUtils.isEmpty(userItem.r2UserUid) && item.userItem.r2UserUid.equalsIgnoreCase(userItem.r2UserUid)) {
            return true;
        }

        if (!TextUtils.isEmpty(item.userItem.webUserUid) && !TextUtils.isEmpty(userItem.webUserUid) && item.userItem.webUserUid.equalsIgnoreCase(userItem.webUserUid)) {
            return true;
        }

        if (!TextUtils.isEmpty(item.userItem.webUrlString) && !TextUtils.isEmpty(userItem.webUrlString) && item.userItem.webUrlString.equalsIgnoreCase(userItem.webUrlString)) {
            return true;
        }


        return false;
    }

    /**
     * Action codes: 0 is the first start, 2 is a participant asking for the token, 3 is a
     * participant joining after the token response, and 4 is the moderator's renewal after
     * createChannel. Renewal broadcasts the new token to participants and renews it on the local
     * engine. It is the only action still accepted after joined is set.
     */
    private void prepareJoin(int action, String ownerToken) {
        if (moderator && signalingManager != null && action == 4 && !TextUtils.isEmpty(ownerToken))
        {
            requestRenewChannelToken(transactionId, ownerToken);
            if (rtcEngine != null) {
                rtcEngine.renewToken(ownerToken);
                DebugLog.logDebug(TAG, "join: renewToken()");
            }
            return;
        }

        if (joined) {
            return;
        }

        // Participant path. Action 0 passes the invitation to decryptRoomInfoAndJoin with action
        // 2, and action 3 joins the engine channel. Any other action stops here without doing
        // anything.
        if (!TextUtils.isEmpty(encryptText)) {
            if (action == 0) {
                decryptRoomInfoAndJoin(encryptText, 2);
            }

            if (action == 3) {
                joinChannel(agoraChannelId);
            }

            return;
        }

        // The moderator needs the channel id that createChannel stored from the server response.
        if (TextUtils.isEmpty(agoraChannelId)) {
            DebugLog.logError(TAG, "join: agoraChannelId isEmpty");
            return;
        }

        // The moderator turns on AES_256_XTS with the room key from roomInfo before joining.
        // Participants leave this method earlier.
        EncryptionConfig encryptionConfig = new EncryptionConfig();
        encryptionConfig.encryptionMode = EncryptionConfig.EncryptionMode.valueOf("AES_256_XTS");
        encryptionConfig.encryptionKey = roomInfo.agoraEncryptionKey;
        rtcEngine.enableEncryption(true, encryptionConfig);

        final String tempChannel = agoraChannelId;
        DebugLog.logDebugIfEnabled(TAG, "join: agoraChannel = " + agoraChannelId);

        // With RECORD_AUDIO already granted the join continues at once. Otherwise it continues
        // only from the grant callback, and a denial shows the deny dialog.
        if (PermissionHelper.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
            joinOrConnect(tempChannel, action);
            return;
        }

        PermissionHelper.with(this)
                .runtime()
                .permission(Manifest.permission.RECORD_AUDIO)
                .onGranted(given -> joinAfterPermission(tempChannel, action, (List)given))
                .onDenied(given -> onPermissionDenied((List)given))
                .start();
    }

    private void joinChannel(String agoraChannelId) {
        DebugLog.logDebug(TAG, "joinChannel()");
        // An empty channel id is rejected before the timer starts or engine settings change.
        if (TextUtils.isEmpty(agoraChannelId)) {
            DebugLog.logError(TAG, "joinChannel: agoraChannelId isEmpty");
            return;
        }

        if (channelJoined) {
            DebugLog.logWarn(TAG, "joinChannel: isJoined");
            return;
        }

        // The call timer starts on the first join only, so a rejoin attempt keeps the running
        // duration.
        if(!engineStarted) {
            startCallTimer();
        }
        // communication profile, broadcaster role
        rtcEngine.setChannelProfile(0);

        rtcEngine.setClientRole(1);

        // An empty token or the template placeholder is passed to the engine as null.
        String accessToken = agoraToken;
        if (TextUtils.equals(accessToken, "") || TextUtils.equals(accessToken, "<#YOUR ACCESS TOKEN#>")) {
            accessToken = null;
        }
        /*
         * enable audio volume callback
         *
         * interval 1000 indicates SDK triggers the callback every 1000 ms
         * smooth 3 is a coefficient for audio volume smooth which makes it not
         * fluctuate so greatly
         */
        rtcEngine.enableAudioVolumeIndication(1000, 3, true);

        ChannelMediaOptions option = new ChannelMediaOptions();
        option.autoSubscribeAudio = true;
        option.autoSubscribeVideo = true;
        // uid 0 is passed here. The uid the engine actually uses arrives in onJoinChannelSuccess.
        int res = this.rtcEngine.joinChannel(accessToken, agoraChannelId, "Extra Optional Data", 0, option);
        if (res != 0) {
            // joinChannel returns negative error codes
            showTipsDialog(RtcEngine.getErrorDescription(Math.abs(res)));
            Log.e(TAG, RtcEngine.getErrorDescription(Math.abs(res)));
            return;
        }

        // channelJoined is set only on a zero result, so a failed call can be retried and the join
        // button stays usable.
        joinButton.setEnabled(false);
        channelJoined = true;
    }


    /**
     * Holds at most one lock and returns at once if it is already held. It prefers the proximity
     * screen-off level when the device supports it, else a partial lock. acquire has no timeout,
     * so the lock stays until releaseCpuWakeLock. It returns false only when creation or
     * acquisition fails.
     */
    private synchronized boolean keepCpuRunning() {
        DebugLog.logInfo(TAG, "keepCpuRunningByWakelock():");
        boolean ret = true;
        if (wakeLock != null && wakeLock.isHeld()) {
            DebugLog.logWarn(TAG, "CpuRunningWakeLock has acquired");
            return true;
        }

        Context context = ApplicationContextHelper.getInstance().getContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            DebugLog.logInfo(TAG, "wakelock type: PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        } else {
            DebugLog.logInfo(TAG, "wakelock type: PARTIAL_WAKE_LOCK");
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }

        if (wakeLock == null) {
            DebugLog.logError(TAG, "wakelock newWakeLock fail");
            return false;
        }

        try {
            wakeLock.acquire();
            DebugLog.logInfo(TAG, "wakelock acquire");
        } catch (Exception e) {
            DebugLog.logError(TAG, "wakelock acquire: exception");
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    private void joinAfterPermission(String channelId, int action, List  granted) {
        // The granted list is not read. The join simply continues with the same channel and
        // action.
        joinOrConnect(channelId, action);
    }

    private void onPermissionDenied(List denied) {
        // Shows the permission dialog. Its listener either leaves the room or opens settings.
        showDialogIfNoneShown(getDenyDialog(getActivity()));
    }

    private void prepareJoinByRole(int action) {
        // An empty owner token means the renewal branch of prepareJoin never runs from this entry
        // point.
        String ownerToken = "";
        prepareJoin(action, ownerToken);
    }

    /**
     * Sends the first counts slots as one array, so counts 3 sends slots 0, 1 and 2. A slot
     * without a UserItem is sent as a placeholder that carries only its role name. The transaction
     * id is used only for logging.
     */
    private void requestUserListUpdated(String roomInfoTransactionId, String senderUserRole) {
        DebugLog.logDebugIfEnabled(TAG, "requestAllNoSolveZaUserListUpdatedMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        UserItem[] userItems = new UserItem[counts];
        for(int i = 0; i < roomInfoList.size() ;i++)
        {
            if(i < counts)
            {
                if(roomInfoList.get(i).userItem != null)
                    userItems[i] = roomInfoList.get(i).userItem;
                else
                {
                    DebugLog.logWarn(TAG, "should not init new NoSolveZaUserItem.UserItem()");
                    UserItem userItem = new UserItem();
                    userItem.userRoleAliasName = "";
                    userItem.r2UserUid = "";
                    userItem.bAgoraJoinedAfterInvited = false;
                    userItem.agoraJoinedChannelId = "";
                    userItem.agoraJoinedUid = 0;
                    userItem.agoraJoinedElapsed = 0;
                    userItem.userRoleName = Constants.USER_ROLE_NAME_LIST[i];
                    userItems[i] = userItem;
                }
            }
        }

        DebugLog.logDebug(TAG, "requestAllNoSolveZaUserListUpdatedMsg: userList length = " + counts);

        // Nothing is sent when NFCSignalingManager.getInstance returns null.
        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaUserListUpdatedMsg(userItems, senderUserRole);
        }
    }

    /**
     * Sent by a participant with its current token, role and alias. The moderator matches the
     * request to a slot and replies with cmd_response_current_channel_token.
     */
    private void requestCurrentChannelToken(String roomInfoTransactionId, String userRoleName, String userRoleAliasName) {
        DebugLog.logDebug(TAG, "requestCurrentChannelTokenMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaRequestCurrentChannelTokenMsg(agoraToken, userRoleName, userRoleAliasName);
        }
    }

    /**
     * Sent every 30 seconds by ModeratorAliveTask while the moderator is in a call.
     */
    private void requestModeratorAlive(String roomInfoTransactionId) {
        DebugLog.logDebug(TAG, "requestNoSolveZaModeratorAliveMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaModeratorAliveMsg();
        }
    }

    /**
     * Participants that receive it pass the new token to renewToken in the cmd_renew_channel_token
     * handler.
     */
    private void requestRenewChannelToken(String roomInfoTransactionId, String token) {
        DebugLog.logDebug(TAG, "requestNoSolveZaRenewChannelTokenMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaRenewChannelTokenMsg(token);
        }
    }

    /**
     * Announces this device's engine uid, elapsed value, role and alias. The moderator's
     * cmd_user_joined handler records them in the matching slot and rebroadcasts the full list.
     */
    private void requestUserJoined(String agoraChannelId, long myUid, int elapsed, String roomInfoTransactionId, String userRoleName, String userRoleAliasName) {
        DebugLog.logDebug(TAG, "requestNoSolveZaUserJoinedMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaUserJoinedMsg(agoraChannelId, myUid, elapsed, userRoleName, userRoleAliasName);
        }
    }

    /**
     * Asks participants to re-announce themselves after the moderator's engine reports a new uid.
     */
    private void requestWhoIsJoinedUser(String roomInfoTransactionId,long agoraJoinedUid) {
        DebugLog.logDebug(TAG, "requestNoSolveZaWhoIsJoinedUserMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaWhoIsJoinedUserMsg(agoraJoinedUid);
        }
    }

    /**
     * Sends a one-element array holding this device's own slot, found by r2UserUid. If no slot
     * matches, the element stays null and the message is still sent.
     */
    private void requestSelfUserListUpdated(String roomInfoTransactionId, String senderUserRole) {
        DebugLog.logDebug(TAG, "requestSelfNoSolveZaUserListUpdatedMsg(), roomInfoTransactionId = " + roomInfoTransactionId);
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self == null) {
            Log.w(TAG, "NPE handle");
            return;
        }

        UserItem[] userItems = new UserItem[1];
        for (NoSolveZaVoiceRoomInfoWithUserItem listItem : roomInfoList) {
            if (listItem.userItem == null) {
                continue;
            }

            if (listItem.userItem.r2UserUid.equalsIgnoreCase(self.getUid())) {
                userItems[0] = listItem.userItem;
                DebugLog.logDebugIfEnabled(TAG, "requestSelfNoSolveZaUserListUpdatedMsg: userList[0] = " + new Gson().toJson(userItems[0]));
                break;
            }
        }

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaUserListUpdatedMsg(userItems, senderUserRole);
        }
    }

    /**
     * The moderator's reply carries its own agoraToken together with the identity the requester
     * sent.
     */
    private void respondCurrentChannelToken(String roomInfoTransactionId, String userRoleName, String userRoleAliasName, String r2UserUid, String webUserUid, String webUrlString) {
        DebugLog.logDebug(TAG, "responseCurrentChannelTokenMsg(), roomInfoTransactionId = " + roomInfoTransactionId);

        NFCSignalingManager noSolveZaSignalingManager = NFCSignalingManager.getInstance();
        if (noSolveZaSignalingManager != null) {
            noSolveZaSignalingManager.sendNoSolveZaResponseCurrentChannelTokenMsg(agoraToken, userRoleName, userRoleAliasName, r2UserUid, webUserUid, webUrlString);
        }
    }

    /**
     * Encrypts the room description for the invitee and delivers it through VoipService. It
     * returns silently when either contact is missing.
     */
    private void sendInvitation(NoSolveZaVoiceRoomInfo item, ContactShortcut itemContact) {
        DebugLog.logDebug(TAG, "sendNoSolveZaInvitation()");
        List<String> userIds = new ArrayList<>();
        List<byte[]> publicKeys = new ArrayList<>();
        // Serialized immediately, so chooseInvitees can overwrite roomInfo for the next invitee
        // without changing this invitation.
        String data = new Gson().toJson(item);
        DebugLog.logDebugIfEnabled(TAG, "sendNoSolveZaInvitation: transaction = " + item.transaction);

        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self == null || itemContact == null) {
            Log.w(TAG, "NPE handle");
            return;
        }
        final Context context = ApplicationContextHelper.getInstance().getContext();

        // encryptTextWithKeys receives two uid and public-key pairs, self first and the invitee
        // second. The keys are stored as hex and decoded to bytes.
        userIds.add(self.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(self.getPublicKey()));

        userIds.add(itemContact.getUid());
        publicKeys.add(DataUtil.hexStringToBytes(itemContact.getPublicKey()));

        FileCryptoManager.getInstance().encryptTextWithKeys(data, userIds, publicKeys, new EncryptCallback3() {
            @Override
            public void onTextEncrypted(String encryptText, String encryptKey, String data, String iv) {
                JSONObject jsonObject = new JSONObject();
                DebugLog.logDebugIfEnabled(TAG, "sendNoSolveZaInvitation, encryptText: logItem = " + itemContact.getSipAccount());
                try {
                    jsonObject.put("cmd", "ext_no_free_coffee_invitation");
                    jsonObject.put("text", encryptText);
                    jsonObject.put("from", self.getSipAccount());
                    jsonObject.put("noSolveZaTransactionId", item.transaction);

                    jsonObject.put("groupName", "");
                    jsonObject.put("bAutoDeleteLogPolicyEnabled", "");
                    jsonObject.put("repliedMessageId", "");
                    jsonObject.put("messageId", "");

                    // Contacts of the R9 support type get an extra bSentForSupporter flag in the
                    // message.
                    if (itemContact.isTypeR9Support()) {
                        jsonObject.put("bSentForSupporter", true);
                    }

                    // Addressed to the invitee's SIP account. The encrypted text also travels as
                    // log_item, and the contacts database is told not to add the invitee.
                    Intent it = new Intent("voip_no_free_coffee_invitation");
                    it.putExtra("account", itemContact.getSipAccount());
                    it.putExtra("send_text", jsonObject.toString());
                    it.putExtra("log_item", encryptText);
                    it.putExtra("need add contacts to databalse", false);
                    it.setClass(context, VoipService.class);
                    context.startService(it);
                } catch (JSONException e) {
                    DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                Log.w(TAG, "onFailed: error = " + errorCode + ", reason = " + errorMessage);
            }
        });
    }

    /**
     * Shows at most one dialog at a time. While dialogDismissed is false, further requests are
     * dropped rather than queued until dismissDialog runs.
     */
    final void showDialogIfNoneShown(MessageDialogFragment dialogFragment) {
        DebugLog.logDebug(TAG, "showDialog()");

        if (!dialogDismissed) {
            DebugLog.logWarn(TAG, "dialog is show already");
            return;
        }

        dialogDismissed = false;
        if (dialogFragment == null) {
            DebugLog.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }
        if(getActivity().isFinishing()){
            DebugLog.logWarn(TAG, "activity is finishing");
            return;
        }
        if (shownDialogFragment != null) {
            dismissDialog();
        }
        shownDialogFragment = dialogFragment;
        shownDialogFragment.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep a destroyed fragment alive.
     * Messages that arrive after collection, or while the activity is unavailable, are dropped.
     */
    static class MessageHandler extends Handler {

        private WeakReference<NoSolveZaFragment> ref;

        MessageHandler(NoSolveZaFragment fragment) {
            ref = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final NoSolveZaFragment fragment = ref.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }

            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            int action = msg.what;
            switch (action) {
                case 0:
                    fragment.updateListUI();
                    break;
                case 2:
                    if (msg.obj != null) {
                        CreateConCallChannelPayload payload = (CreateConCallChannelPayload) msg.obj;
                        // Action 4 makes the success path of createChannel renew the token. The
                        // transaction and counts come from the payload, and ttl 5400 is sent to
                        // the server.
                        fragment.createChannel(4, payload.counts, payload.transaction, "", "", "", "", "", 0, 5400, "", "");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called once per fragment from the first joinChannel. The Bluetooth states are only logged.
     */
    private void startCallTimer() {
        AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager!=null)
        {
            DebugLog.logDebug(TAG, "isBluetoothScoAvailableOffCall = " + audioManager.isBluetoothScoAvailableOffCall());
            DebugLog.logDebug(TAG, "isBluetoothA2dpOn = " + audioManager.isBluetoothA2dpOn());
        }
        engineStarted = true;
        // Both fields start from the same value, so the shown duration equals the number of timer
        // ticks since the join.
        startTime = endTime = (int) System.currentTimeMillis() / 1000;
        if(moderator) {
            // Periodically tell the participants that the moderator is alive
            aliveTask = new ModeratorAliveTask();
            // The first alive message goes out immediately. The task then repeats itself every 30
            // seconds.
            mainHandler.postDelayed(aliveTask, 0);
        }
        Runnable timerTask = new Runnable() {
            @Override
            public void run() {
                // Each run schedules the next one 1000 ms later and adds one to endTime.
                mainHandler.postDelayed(this, 1000);
                endTime += 1;
                if(getActivity() != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, 3725 ticks gives hr 1 and shows 01:02:05, while 125
                            // ticks shows 02:05.
                            int time = endTime - startTime;
                            int hr = time / 3600;
                            if (hr >= 1) {
                                durationText = String.format("%02d:%02d:%02d", hr, time / 60 % 60, time % 60);
                            }
                            else{
                                durationText = String.format("%02d:%02d", time / 60 % 60, time % 60);
                            }
                            timerView.setText(durationText);
                            timerView.setVisibility(View.VISIBLE);
                            // Once timing starts, the call panel replaces the incoming animation.
                            chatPanel.setVisibility(View.VISIBLE);
                            incomingContainer.setVisibility(View.GONE);
                        }
                    });
            }
        };
        mainHandler.postDelayed(timerTask, 0);
    }

    /**
     * Re-posts itself every 30 seconds. onDestroy stops it by removing aliveTask from mainHandler.
     */
    private class ModeratorAliveTask implements Runnable {
        @Override
        public void run() {
            requestModeratorAlive(transactionId);
            mainHandler.postDelayed(this, 30000);
        }
    }

    /**
     * Runs on messageHandler for message 0. Besides redrawing, it keeps the CPU wake lock only
     * while NFCCallStatusManager reports state 3, which onCreate sets and onDestroy resets to 0.
     */
    private synchronized void updateListUI() {
        DebugLog.logDebug(TAG, "updateListUI()");

        if (NFCCallStatusManager.getInstance().getCallingState() != 3) {
            releaseCpuWakeLock();
        } else {
            keepCpuRunning();
        }

        // The adapter is created in onViewCreated together with the header views. The first
        // redraw, posted from onCreate, therefore stops here before touching views that do not
        // exist yet.
        if (adapter == null || isActivityUnavailable()) {
            return;
        }

        adapter.clearItems();

        if (roomInfoList.size() == 0) {
            return;
        }

        // For example, counts 4 with two invited participants gives remainInvited 3 - 2 = 1, so
        // the invite button stays enabled. If the moderator and one participant have engine uids,
        // creditCount is 2 and the title reads alias (2/4).
        remainInvited = counts - 1;
        int realmCalledCounts = 0;
        for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
            if(!TextUtils.isEmpty(r2GroupName))
                item.roomType = "r2_group";
            else
                item.roomType = "nfc_entry";

            if (!TextUtils.isEmpty(item.participantR2UserUid) || !TextUtils.isEmpty(item.participantWebUserUid)) {
                remainInvited--;
            }

            if (hasUserItem(item) && item.userItem.agoraJoinedUid != 0) {
                realmCalledCounts++;
            }
        }
        creditCount = realmCalledCounts;

        DebugLog.logDebugIfEnabled(TAG, "mRemainInvited = " + remainInvited);
        // The button image follows its enabled state: blue while more invitations are allowed,
        // grey otherwise.
        if (remainInvited > 0 ) {
            inviteButton.setEnabled(true);
            inviteButton.setImageResource(R.drawable.nfc_invite_blue);
        } else {
            inviteButton.setEnabled(false);
            inviteButton.setImageResource(R.drawable.nfc_invite_grey);
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(!TextUtils.isEmpty(aliasName)) {
                        titleView.setText(aliasName + " (" + creditCount + "/" + counts + ")");
                    }
                }
            });
        }

        // The adapter receives the shared list itself. notifyDataSetChanged is then posted to the
        // UI thread.
        adapter.setItems(roomInfoList);

        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        DebugLog.logDebug(TAG, "updateListUI: mNFCContactRecyclerViewAdapter.notifyDataSetChanged()");
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Copies the mute button state into this device's own slot and broadcasts only that slot. The
     * sender role is Moderator on the moderator's device and the invited role elsewhere.
     */
    private void syncMuteState() {
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self == null) {
            Log.w(TAG, "NPE handle");
            return;
        }

        if (roomInfoList.isEmpty()) {
            DebugLog.logDebug(TAG, "cmd_user_joined: mRoomInfoList is Empty");
            return;
        }

        for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
            if (!hasUserItem(item) || !item.userItem.r2UserUid.equalsIgnoreCase(self.getUid())) {
                continue;
            }

            item.userItem.bAgoraMuted = muteButton.isActivated();
            if(moderator){
                requestSelfUserListUpdated(transactionId, "Moderator");
            }
            else {
                requestSelfUserListUpdated(transactionId, roomInfo.participantUserRoleName);
            }
            break;
        }
    }

    /**
     * Applies a received list by role. Each slot whose participant role matches an incoming item
     * takes that object.
     */
    private void handleUserListUpdated(UserItem[] userItems) {
        if (roomInfoList.isEmpty()) {
            DebugLog.logDebug(TAG, "cmd_user_list_updated: mRoomInfoList is Empty");
            return;
        }

        for(int i = 0; i < roomInfoList.size() ;i++)
        {
            for(int j = 0; j < userItems.length ;j++) {
                if (userItems[j] == null) {
                    continue;
                }

                if (isRoleMatch(roomInfoList.get(i),userItems[j].userRoleName)) {
                    roomInfoList.get(i).userItem = userItems[j];
                    DebugLog.logDebugFormatIfEnabled(TAG, "cmd_user_list_updated: [%d].userRoleName = %s, listItem.userItem = %s,", j, userItems[j].userRoleName, new Gson().toJson(roomInfoList.get(i).userItem));
                }

                // For slot 0, an incoming Moderator item is copied field by field into a new
                // UserItem. agoraJoinedElapsed is not among the copied fields.
                if(i == 0 && userItems[j].userRoleName.equalsIgnoreCase("Moderator"))
                {
                    DebugLog.logDebugFormatIfEnabled(TAG, "cmd_user_list_updated: [%d].userRoleName = %s, listItem.userItem = %s,", j, userItems[j].userRoleName, new Gson().toJson(roomInfoList.get(i).userItem));
                    UserItem userItem = new UserItem();
                    userItem.userRoleName = userItems[j].userRoleName;
                    userItem.userRoleAliasName = userItems[j].userRoleAliasName;
                    userItem.r2UserUid = userItems[j].r2UserUid;
                    userItem.webUserUid = userItems[j].webUserUid;
                    userItem.webUrlString = userItems[j].webUrlString;
                    userItem.bAgoraJoinedAfterInvited = userItems[j].bAgoraJoinedAfterInvited;
                    userItem.agoraJoinedChannelId = userItems[j].agoraJoinedChannelId;
                    userItem.agoraJoinedUid = userItems[j].agoraJoinedUid;
                    userItem.bAgoraMuted = userItems[j].bAgoraMuted;
                    roomInfoList.get(i).userItem = userItem;
                }
            }
        }

        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        if (self == null) {
            Log.w(TAG, "cmd_user_list_updated NPE handle");
            return;
        }

        if (roomInfoList.isEmpty()) {
            DebugLog.logDebug(TAG, "cmd_user_list_updated: mRoomInfoList is Empty");
            return;
        }

        // The local mute button is reapplied to this device's slot, so a received list cannot
        // overwrite the mute state the user set here.
        for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
            if (hasUserItem(item) && item.userItem.r2UserUid.equalsIgnoreCase(self.getUid())) {
                item.userItem.bAgoraMuted = muteButton.isActivated();
            }
        }
    }

    /**
     * Puts the picked accounts into free participant slots and sends each one an encrypted
     * invitation.
     */
    private void chooseInvitees(String[] sipAccountList) {
        // Indexes of the participant slots that nobody has been invited to yet
        ArrayList<Integer> roomAgentsIndex = new ArrayList<>();
        // Collects the indexes of participant slots with neither an R2 uid nor a web uid, starting
        // at 1, because slot 0 is the moderator.
        for (int i = 1; i < roomInfoList.size(); i++) {
            if (TextUtils.isEmpty(roomInfoList.get(i).participantR2UserUid) && TextUtils.isEmpty(roomInfoList.get(i).participantWebUserUid)) {
                roomAgentsIndex.add(i);
            }
        }

        if (!engineReady) {
            DebugLog.logWarn(TAG, "chooseR2MailListToInvite: mIsEngineReady not yet");
            return;
        }

        if (roomAgentsIndex.isEmpty()) {
            DebugLog.logWarn(TAG, "chooseR2MailListToInvite: roomAgentsIndex is empty");
            return;
        }

        // Compares the first free index with the room size. With counts 4 and slots 1 to 4 taken,
        // the first free index 5 exceeds 4 and nobody is invited.
        if (roomAgentsIndex.get(0) > roomInfo.counts) {
            DebugLog.logWarn(TAG, "chooseR2MailListToInvite: roomAgentsIndex > counts");
            return;
        }

        // sipAccountList must not be longer than the free-slot list, because entry i takes the
        // i-th free slot. The picker receives remainInvited as its limit.
        for (int i = 0; i < sipAccountList.length; i++) {
            ContactShortcut contact = SwitchboardManager.getInstance().getContactBySipAccountFromMap(sipAccountList[i].trim());
            // roomInfo is changed for each invitee. sendInvitation serializes it at once, so each
            // invitation carries that invitee's role and uid.
            roomInfo.moderatorUserRoleName = "";
            roomInfo.moderatorUserRoleAliasName = "";
            roomInfo.participantUserRoleName = Constants.USER_ROLE_NAME_LIST[roomAgentsIndex.get(i)];
            roomInfo.participantUserRoleAliasName = Constants.USER_ROLE_NAME_LIST[roomAgentsIndex.get(i)];
            roomInfo.participantR2UserUid = contact.getUid();
            if(!TextUtils.isEmpty(r2GroupName)) {
                roomInfo.roomType = "r2_group";
            }
            DebugLog.logDebugIfEnabled(TAG, "chooseR2MailListToInvite: sipAccountList[" + i + "] = " + sipAccountList[i] + ", roomType = " + roomInfo.roomType
                    + ", role name = " + Constants.USER_ROLE_NAME_LIST[roomAgentsIndex.get(i)]);
            sendInvitation(roomInfo, contact);
        }

        // A second pass fills the chosen slots locally. Each new item records slot 0's role and
        // this device's alias as the moderator.
        for (int i = 0; i < sipAccountList.length; i++) {
            ContactShortcut contact = SwitchboardManager.getInstance().getContactBySipAccountFromMap(sipAccountList[i].trim());
            NoSolveZaVoiceRoomInfoWithUserItem item = new NoSolveZaVoiceRoomInfoWithUserItem(roomInfo.counts, roomInfo.region, roomInfo.appID, roomInfo.transaction,
                    roomInfo.channel, roomInfo.token, roomInfo.uid, roomInfo.ttl, roomInfo.platform,
                    roomInfo.media, roomInfo.agoraEncryptionMode, roomInfo.agoraEncryptionKey,
                    Constants.USER_ROLE_NAME_LIST[0], aliasName, roomInfo.moderatorAgoraUid, roomInfo.moderatorR2UserUid,
                    Constants.USER_ROLE_NAME_LIST[roomAgentsIndex.get(i)], Constants.USER_ROLE_NAME_LIST[roomAgentsIndex.get(i)],
                    contact.getUid(), "");
            item.contactEmail = contact.getUsername();
            if(!TextUtils.isEmpty(r2GroupName))
                item.roomType = "r2_group";
            else
                item.roomType = "nfc_entry";
            DebugLog.logDebugIfEnabled(TAG, "chooseR2MailListToInvite: sipAccountList[" + i + "] = " + sipAccountList[i] + ", roomAgentsIndex.get(i) = "
                    + roomAgentsIndex.get(i) + ", role name = " + Constants.USER_ROLE_NAME_LIST[roomAgentsIndex.get(i)]);
            // The slot is replaced in place, so its index keeps matching its role name.
            roomInfoList.set(roomAgentsIndex.get(i), item);
        }

        messageHandler.removeMessages(0);
        messageHandler.sendMessage(messageHandler.obtainMessage(0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getContext() == null) {
            return;
        }

        if(adapter != null)
            adapter.notifyDataSetChanged();

        final int myCounts = counts;
        channelJoined = false;
        if (moderator) {
            FabricEvents.nfcCallCreateEvent();

            createChannel(0, myCounts, "", "", "", "", "", "", 0, 180, "", "");
        } else {
            FabricEvents.nfcCallJoinEvent();
            prepareJoinByRole(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);

        // Request code 1002 is the one onConfirm uses to start the contact picker.
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK && data != null) {
            DebugLog.logInfo(TAG, "onActivityResult: contact picked");
            chooseInvitees(data.getStringArrayExtra("selected_mail_list"));
        }
    }

    /**
     * Needs a non-empty agoraToken. If signaling is already connected, it either requests the
     * token for action 2 or joins on the moderator's side. Otherwise it connects first and
     * continues the same way from the success callback.
     */
    final void joinOrConnect(String tempChannel, int action) {
        if (TextUtils.isEmpty(agoraToken)) {
            return;
        }

        if (signalingManager != null) {
            if (action == 2) {
                DebugLog.logDebugIfEnabled(TAG, "is participant");
                requestCurrentChannelToken(transactionId, roomInfo.participantUserRoleName, roomInfo.participantUserRoleAliasName);
                return;
            }

            if(moderator)
                joinChannel(tempChannel);
            return;
        }

        // Connects as the caller unless action is 2. The token request and response handlers each
        // act only on one side.
        boolean asCaller = true;
        if (action == 2) {
            asCaller = false;
        }
        connectSignalServer(transactionId, asCaller, new NFCSignalingClientConnectionCallback.DefaultCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSucceeded(Object channel) {
                DebugLog.logDebug(TAG, "connectToSignalServerForNFC: onSucceeded()");
                Looper.prepare();
                if(!moderator)
                {
                    // A participant that gets no token response within 10 seconds sees the
                    // join-fail dialog. The cmd_response_current_channel_token handler cancels
                    // this task.
                    joinFailTask = new Runnable() {
                        @Override
                        public void run() {
                            showDialogIfNoneShown(getJoinFailDialog(getActivity()));
                        }
                    };
                    mainHandler.postDelayed(joinFailTask,10000);
                }

                if (action == 2) {
                    DebugLog.logDebugIfEnabled(TAG, "is participant");
                    requestCurrentChannelToken(transactionId, roomInfo.participantUserRoleName, roomInfo.participantUserRoleAliasName);
                    return;
                }

                if(moderator) {
                    joinChannel(tempChannel);
                    // After joining, the moderator invites every member of the group at once.
                    if(groupItem != null && groupItem.getAllMemberStringArray().length > 0) {
                        chooseInvitees(groupItem.getAllMemberStringArray());
                    }
                }
            }

            @Override
            public void onFailed(Constants.FAIL_REASON reason, Object channelInfo) {
                // A failed connection is only logged. No dialog appears and no retry happens.
                DebugLog.logError(TAG, "connectToSignalServerForNFC: onFailed()");
            }
        });
    }

    /**
     * Registers this fragment as the subscription delegate before connecting. The manager is kept
     * in signalingManager so later calls skip reconnecting.
     */
    private void connectSignalServer(String transactionId, boolean asCaller, NFCSignalingClientConnectionCallback.DefaultCallback callback) {
        DebugLog.logDebug(TAG, "connectToSignalServerForNFC()");

        signalingManager = NFCSignalingManager.getInstance(transactionId, asCaller, this);
        signalingManager.connect(callback);
    }

    /**
     * Maps the server's agent-* names to entries 1 to 8 of Constants.USER_ROLE_NAME_LIST. Any
     * other name, Moderator included, is returned unchanged.
     */
    private String resolveRoleName(String role) {
        switch (role) {
            case "agent-o":
                return Constants.USER_ROLE_NAME_LIST[1];
            case "agent-k":
                return Constants.USER_ROLE_NAME_LIST[2];
            case "agent-f":
                return Constants.USER_ROLE_NAME_LIST[3];
            case "agent-j":
                return Constants.USER_ROLE_NAME_LIST[4];
            case "agent-q":
                return Constants.USER_ROLE_NAME_LIST[5];
            case "agent-c":
                return Constants.USER_ROLE_NAME_LIST[6];
            case "agent-x":
                return Constants.USER_ROLE_NAME_LIST[7];
            case "agent-z":
                return Constants.USER_ROLE_NAME_LIST[8];
            default:
                return role;
        }
    }

    /**
     * Creates the channel on the server, or renews it for action 4, then continues into
     * prepareJoin with the returned token.
     */
    private void createChannel(final int action, final int counts, String transaction, String token, String channel, String agoraEncryptionMode, String agoraEncryptionKey, String moderatorAgoraUid, int agoraUid, int ttl, String moderatorR2UserUid, String moderatorUserRoleName) {
        RubyCloudApi.getInstance().createConCallChannel(counts, transaction, token, channel, agoraEncryptionMode, agoraEncryptionKey, moderatorAgoraUid, agoraUid, ttl, moderatorR2UserUid, moderatorUserRoleName, new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object input) {
                handleCreateSucceeded((CreateConCallChannelResponse)input);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logDebugIfEnabled(TAG, "createConCallChannel: onFailed()");
                // A failed renewal stays silent. Failures on other actions show the join-fail
                // dialog.
                if (action != 4) {
                    showDialogIfNoneShown(getJoinFailDialog(getActivity()));
                }

                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "createConCallChannel: onFailed, errorMessage = " + errorMessage);
                    }
                }
            }

            private void handleCreateSucceeded(CreateConCallChannelResponse response) {
                DebugLog.logDebugIfEnabled(TAG, "createConCallChannel: onSucceeded()");
                try {
                    // A response with a different appID discards the engine reference so a new
                    // engine is created for that app. An empty appID keeps the current engine.
                    if (!TextUtils.isEmpty(response.appID) && !response.appID.equalsIgnoreCase(appId)) {
                        rtcEngine = null;
                    }

                    appId = response.appID;
                    if (rtcEngine == null) {
                        rtcEngine = RtcEngine.create(getContext(), appId, rtcEventHandler);
                    }
                    // counts here is the parameter, not the field. With counts 1 or below, the
                    // token, channel and transaction are left unchanged.
                    if (counts > 1) {
                        agoraToken = response.token;
                        agoraChannelId = response.channel;
                        transactionId = response.transaction;
                        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                        String selfId = self.getUid();

                        String alias = "";
                        if(moderator) {
                            alias = aliasName;
                        }

                        // Only action 0 builds roomInfo and the slots. A renewal only refreshes
                        // the token, channel and transaction above.
                        if (action == 0) {
                            // The server ttl is divided by 1000 before it is stored in roomInfo.
                            int mTtl = response.ttl / 1000;

                            // Encryption mode 3 and a random UUID key are set here. The key is
                            // what prepareJoin passes to enableEncryption, and it reaches invitees
                            // inside roomInfo.
                            roomInfo = new NoSolveZaVoiceRoomInfo(NoSolveZaFragment.this.counts, response.region, response.appID, response.transaction,
                                    response.channel, response.token, response.uid, mTtl, response.platform,
                                    response.media, 3, UUID.randomUUID().toString(),
                                    "", "", String.valueOf(response.uid), selfId,
                                    "", "", "", "");
                            if(!TextUtils.isEmpty(r2GroupName)) {
                                roomInfo.roomType = "r2_group";
                                roomInfo.counts = NoSolveZaFragment.this.counts;
                            }
                            SharedPrefManager.getInstance().saveNFCRoomInfo(new Gson().toJson(roomInfo));
                            DebugLog.logDebugFormatIfEnabled(TAG, "createConCallChannel: onSucceeded, transaction = %s", roomInfo.transaction);

                            // Must equal the slot count chosen in onCreate, because set below
                            // needs each index to exist already.
                            int maxRoomCount = 9;
                            if(!TextUtils.isEmpty(r2GroupName))
                                maxRoomCount = 16;

                            // Uses set, not add, because the list already holds these slots from
                            // onCreate. This keeps its size and index-to-role mapping fixed.
                            for(int i = 0 ; i < maxRoomCount ; i++)
                            {
                                NoSolveZaVoiceRoomInfoWithUserItem item = new NoSolveZaVoiceRoomInfoWithUserItem(NoSolveZaFragment.this.counts, roomInfo.region, roomInfo.appID, roomInfo.transaction,
                                        roomInfo.channel, roomInfo.token, roomInfo.uid, roomInfo.ttl, roomInfo.platform,
                                        roomInfo.media, roomInfo.agoraEncryptionMode, roomInfo.agoraEncryptionKey,
                                        roomInfo.moderatorUserRoleName, roomInfo.moderatorUserRoleAliasName, roomInfo.moderatorAgoraUid, roomInfo.moderatorR2UserUid,
                                        Constants.USER_ROLE_NAME_LIST[i], Constants.USER_ROLE_NAME_LIST[i], "", "");
                                if(!TextUtils.isEmpty(r2GroupName))
                                    item.roomType = "r2_group";
                                else
                                    item.roomType = "nfc_entry";

                                // On the moderator's device slot 0 gets the moderator role, this
                                // device's alias and isSelf.
                                if(moderator) {
                                    if(i == 0) {
                                        item.moderatorUserRoleName = Constants.USER_ROLE_NAME_LIST[0];
                                        item.moderatorUserRoleAliasName = alias;
                                        item.isSelf = true;
                                    }
                                }
                                UserItem userItem = new UserItem();
                                userItem.userRoleAliasName = "";
                                userItem.r2UserUid = "";
                                userItem.bAgoraJoinedAfterInvited = false;
                                userItem.agoraJoinedChannelId = "";
                                userItem.agoraJoinedUid = 0;
                                userItem.agoraJoinedElapsed = 0;
                                if(i == 0) {
                                    userItem.userRoleName = Constants.USER_ROLE_NAME_LIST[0];
                                    if(!TextUtils.isEmpty(r2GroupName)) {
                                        userItem.userRoleAliasName = r2GroupName;
                                    }
                                }
                                else {
                                    userItem.userRoleName = Constants.USER_ROLE_NAME_LIST[i];
                                }
                                item.userItem = userItem;
                                roomInfoList.set(i, item);
                            }
                            // Sends a start record for the new room through VoipService.
                            try {
                                Context context = ApplicationContextHelper.getInstance().getContext();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("cmd", "backup_nfc");
                                jsonObject.put("counts", roomInfo.counts);
                                jsonObject.put("roomInfoType", "r2_group");
                                jsonObject.put("nfcStatus", "start");
                                jsonObject.put("cat", "p2pbackup");
                                jsonObject.put("channel", roomInfo.channel);
                                jsonObject.put("messageId", roomInfo.transaction);
                                jsonObject.put("inputString", jsonObject.toString());
                                Intent it = new Intent("voip_no_free_coffee_start");
                                ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                                String selfEmail = selfContact.getEmail();
                                it.putExtra("account", selfEmail);
                                it.putExtra("send_text", jsonObject.toString());
                                it.setClass(context, VoipService.class);
                                context.startService(it);
                            } catch (JSONException e) {
                                DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                            }

                            messageHandler.removeMessages(0);
                            messageHandler.sendMessage(messageHandler.obtainMessage(0));
                        }
                    }

                    // Set on every success, renewal included. prepareJoin then either renews the
                    // token for action 4 or begins joining.
                    engineReady = true;
                    prepareJoin(action, response.token);
                } catch (Exception e) {
                    e.printStackTrace();
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * decryptText uses the signed-up contact's uid and public key. The action value is handed to
     * DecryptRoomInfoListener.
     */
    private void decryptRoomInfoAndJoin(String encryptText, int action) {
        DebugLog.logDebug(TAG, "decryptRoomInfoAndJoinChannel()");
        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
        FileCryptoManager.getInstance().decryptText(encryptText, self.getUid(), self.getPublicKey(), new DecryptRoomInfoListener(this, action));
    }

    /**
     * Returns true when no lock is held. It returns false only if release throws.
     */
    private synchronized boolean releaseCpuWakeLock() {
        DebugLog.logInfo(TAG, "dropCpuRunningByWakelock()");
        boolean ret = true;

        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                DebugLog.logError(TAG, "wakelock release: exception");
                e.printStackTrace();
                ret = false;
            }
        } else {
            DebugLog.logWarn(TAG, "CpuRunningWakeLock does not acquire");
            return true;
        }

        return ret;
    }

    @Override
    public void onClick(View view) {
        // Every button, back included, is inert until engineReady is true.
        if (!engineReady) {
            showToastFromResource(R.string.toast_no_free_coffee_not_init_before);
            DebugLog.logDebug(TAG, "onClick(): mIsEngineReady not yet");
            return;
        }

        switch (view.getId()) {
            // Back and the join button both ask for confirmation through the exit dialog.
            case R.id.nfc_back: {
                DebugLog.logDebug(TAG, "onClick(): back button");
                showDialogIfNoneShown(getExitDialog(getActivity()));
            }
            break;
            case R.id.invite_user: {
                SwitchboardManager.getInstance().showNFCAddContactMenuDialog(contactToggleListener);
            }
            break;
            case R.id.btn_join: {
                showDialogIfNoneShown(getExitDialog(getActivity()));
            }
            break;
            // Toggling the activated state drives the icon, the engine's local mute and the mute
            // flag broadcast by syncMuteState.
            case R.id.btn_mute: {
                muteButton.setActivated(!muteButton.isActivated());
                muteButton.setBackgroundResource(muteButton.isActivated() ? R.drawable.nfc_mut_on : R.drawable.nfc_mut_off);
                rtcEngine.muteLocalAudioStream(muteButton.isActivated());
                syncMuteState();
            }
            break;
            case R.id.btn_speaker: {
                // With a Bluetooth or wired headset connected, the speaker is forced off and the
                // button's activated state is left unchanged.
                if (isBluetoothHeadsetConnected()) {
                    showToast(getString(R.string.no_free_coffee_bluetooth_headset_connected));
                    rtcEngine.setEnableSpeakerphone(false);
                    speakerButton.setBackgroundResource(R.drawable.nfc_sp_off);
                    break;
                } else if (isHeadsetAudioConnected()) {
                    showToast(getString(R.string.no_free_coffee_wired_headset_connected));
                    rtcEngine.setEnableSpeakerphone(false);
                    speakerButton.setBackgroundResource(R.drawable.nfc_sp_off);
                    break;
                }

                // Without a headset the activated state flips, and the engine speakerphone follows
                // it.
                speakerButton.setActivated(!speakerButton.isActivated());
                speakerButton.setBackgroundResource(speakerButton.isActivated() ? R.drawable.nfc_sp_on : R.drawable.nfc_sp_off);
                rtcEngine.setEnableSpeakerphone(speakerButton.isActivated());
            }
            break;
            default: {
                // NOP
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        soundPlayer = new SoundPlayer();
        mainHandler = new Handler();
        messageHandler = new MessageHandler(this);

        exiting = false;
        engineReady = false;
        // State 3 makes updateListUI keep the CPU wake lock. onDestroy resets it to 0.
        NFCCallStatusManager.getInstance().setCallingState(3);

        int callingState = SwitchboardManager.getInstance().getCallingState();
        DebugLog.logDebugIfEnabled(TAG, "callingState = " + callingState);

        subscriptionMessages = Collections.synchronizedList(new ArrayList<>(5));
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The count defaults to 2 members when the argument is absent.
            encryptText = bundle.getString("NFCJoinChannelAudioFragment.Encrypt.Text", "");
            counts = bundle.getInt("NFCJoinChannelAudioFragment.Members.Text", 2);
            // The presence of invitation text is what makes this device a participant.
            if (!TextUtils.isEmpty(encryptText)) {
                moderator = false;
            } else {
                aliasName = getString(R.string.no_free_coffee_moderator_role_default_alias_name);
            }
            aliasName = bundle.getString("NFCJoinChannelAudioFragment.AliasName.Text", "");

            r2GroupName = bundle.getString("NFCJoinChannelAudioFragment.R2Group.Name", "");
            String groupItemString = bundle.getString("NFCJoinChannelAudioFragment.R2Group.Gson", "");
            groupItem = new Gson().fromJson(groupItemString,GroupItem.class);
            // In group rooms the group name replaces the alias from the arguments.
            if(!TextUtils.isEmpty(r2GroupName))
                aliasName = r2GroupName;

            DebugLog.logDebugFormatIfEnabled(TAG, "mInitCounts = %d, mAliasName = %s", counts, aliasName);
        }
        // Must match the slot count used in createChannel, because that code replaces these slots
        // by index.
        int maxRoomCount = 9;
        if(!TextUtils.isEmpty(r2GroupName))
            maxRoomCount = 16;

        for(int i = 0 ; i < maxRoomCount ; i++)
        {

            // Slot 0 holds the moderator role, and slot i holds participant role
            // Constants.USER_ROLE_NAME_LIST[i]. That list must have at least maxRoomCount entries.
            NoSolveZaVoiceRoomInfoWithUserItem item = new NoSolveZaVoiceRoomInfoWithUserItem();
            item.counts = counts;
            if(!TextUtils.isEmpty(r2GroupName))
                item.roomType = "r2_group";

            UserItem userItem = new UserItem();
            userItem.userRoleAliasName = "";
            userItem.r2UserUid = "";
            userItem.bAgoraJoinedAfterInvited = false;
            userItem.agoraJoinedChannelId = "";
            userItem.agoraJoinedUid = 0;
            userItem.agoraJoinedElapsed = 0;
            if(i == 0) {
                item.moderatorUserRoleName = Constants.USER_ROLE_NAME_LIST[0];
                item.moderatorUserRoleAliasName = Constants.USER_ROLE_NAME_LIST[0];
                userItem.userRoleName = Constants.USER_ROLE_NAME_LIST[0];
                if(!TextUtils.isEmpty(r2GroupName)) {
                    userItem.userRoleAliasName = r2GroupName;
                }
            }
            else {
                item.participantUserRoleName = Constants.USER_ROLE_NAME_LIST[i];
                item.participantUserRoleAliasName = Constants.USER_ROLE_NAME_LIST[i];
                userItem.userRoleName = Constants.USER_ROLE_NAME_LIST[i];
            }
            // Empty uids mark the slot as not yet invited for updateListUI and the free-slot
            // searches.
            item.participantR2UserUid = "";
            item.participantWebUserUid = "";
            item.userItem = userItem;

            roomInfoList.add(item);
        }

        // A participant stores the invitation text. Exits with clearEncryptText true remove it
        // again.
        if(!TextUtils.isEmpty(encryptText)) {
            SharedPrefManager.getInstance().saveNFCEncryptText(encryptText,aliasName,true,"",transactionId);
        }

        // This first redraw runs before the views exist. It only settles the wake lock, then stops
        // at the adapter check.
        messageHandler.removeMessages(0);
        messageHandler.sendMessage(messageHandler.obtainMessage(0));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfc_fragment_joinchannel_audio, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");

        // Released before anything else, because the lock was acquired without a timeout.
        releaseCpuWakeLock();
        super.onDestroy();

        if(soundPlayer !=null)
        {
            soundPlayer.release();

        }

        // The engine leaves the channel before the reference is dropped.
        if(rtcEngine != null)
        {
            rtcEngine.leaveChannel();
        }

        // destroy is posted instead of called inline, so it runs after onDestroy has returned.
        mainHandler.post(RtcEngine::destroy);
        rtcEngine = null;

        encryptText = "";
        roomInfoList.clear();
        mainHandler.removeCallbacks(aliveTask);
        // Dropping queued messages stops a late redraw or renewal from running against the cleared
        // list.
        messageHandler.removeCallbacksAndMessages(null);

        // The delegate and connect callback are unregistered and the instance cleared, so no
        // signaling message reaches this fragment after destruction.
        if (signalingManager != null) {
            signalingManager.unregisterSubscriptionDelegate();
            signalingManager.unregisterConnectCallbacke();
            signalingManager.clearInstance();
            signalingManager = null;
        }

        NFCCallStatusManager.getInstance().setCallingState(0);
        SwitchboardManager.getInstance().setCallingState(0);
        // A no-op when exitRoom has already run. Otherwise a moderator still deletes the server
        // channel here.
        exitDefault(false,true);
    }

    /**
     * expired is always false here. Only engine error 109 passes true to exitRoom.
     */
    private void exitDefault(boolean clearEncryptText, boolean goFinishActivity) {
        exitRoom(clearEncryptText, goFinishActivity, false);
    }

    /**
     * The exiting flag lets only the first call act. goFinishActivity is read only in the
     * participant branch; the moderator branch opens NFCFinishActivity after the server delete,
     * whether it succeeds or fails.
     */
    private void exitRoom(boolean clearEncryptText, boolean goFinishActivity, boolean expired) {
        DebugLog.logDebug(TAG, "exit()");
        if (exiting) {
            DebugLog.logDebug(TAG, "exit: mIsExit");
            return;
        }

        exiting = true;
        if (moderator) {
            RubyCloudApi.getInstance().deleteConCallChannel(transactionId, new Callback.DefaultCallback() {
                @Override
                public void onSucceeded(Object input) {
                    handleDeleteSucceeded((DeleteConCallChannelResponse)input);
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logDebugIfEnabled(TAG, "deleteConCallChannel: onFailed()");
                    // The stored invitation is removed even though the server delete failed.
                    if (clearEncryptText) {
                        SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, transactionId);
                    }

                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(activity, NFCFinishActivity.class);
                        // An expired room shows the Expired flag. Otherwise the finish screen
                        // receives the server's error message.
                        if(expired) {
                            intent.putExtra("NFCFinishActivity.Expired", true);
                        }
                        else {
                            intent.putExtra("NFCFinishActivity.Error", error.getMessage());
                        }
                        if (moderator) {
                            intent.putExtra("NFCFinishActivity.Role", "Moderator");
                            intent.putExtra("NFCFinishActivity.Time", durationText);
                        }
                        else {
                            intent.putExtra("NFCFinishActivity.Role", "Participant");
                            intent.putExtra("NFCFinishActivity.Time", durationText);
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        activity.finish();

                        if (error != null) {
                            String errorMessage = error.getMessage();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                DebugLog.logError(TAG, "deleteConCallChannel: onFailed, errorMessage = " + errorMessage);
                            }
                        }
                    }
                }

                // On success, the finish screen shows the server's charged value as credit instead
                // of the local creditCount.
                private void handleDeleteSucceeded(DeleteConCallChannelResponse response) {
                    DebugLog.logDebugIfEnabled(TAG, "deleteConCallChannel: onSucceeded() = " + new Gson().toJson(response));
                    if (clearEncryptText) {
                        SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, transactionId);

                    }

                    final Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        Intent intent = new Intent(activity, NFCFinishActivity.class);
                        if(expired) {
                            intent.putExtra("NFCFinishActivity.Expired", true);
                        }
                        else {
                            intent.putExtra("NFCFinishActivity.Credit", response.charged);
                        }
                        if (moderator) {
                            intent.putExtra("NFCFinishActivity.Role", "Moderator");
                            intent.putExtra("NFCFinishActivity.Time", durationText);

                            // The moderator also sends an end record with the elapsed tick count.
                            try {
                                Context context = ApplicationContextHelper.getInstance().getContext();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("cmd", "backup_nfc");
                                jsonObject.put("counts", -1);
                                jsonObject.put("roomInfoType", "nfc_entry");
                                jsonObject.put("nfcStatus", "end");
                                jsonObject.put("cat", "p2pbackup");
                                jsonObject.put("role", "Moderator");
                                jsonObject.put("duration", endTime - startTime);
                                jsonObject.put("channel", roomInfo.channel);
                                jsonObject.put("messageId", roomInfo.transaction);
                                jsonObject.put("inputString", jsonObject.toString());
                                Intent it = new Intent("voip_no_free_coffee_end");
                                ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                                String selfEmail = self.getEmail();
                                it.putExtra("account", selfEmail);
                                it.putExtra("send_text", jsonObject.toString());
                                it.setClass(context, VoipService.class);
                                context.startService(it);
                            } catch (JSONException e) {
                                DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                            }
                        }
                        else {
                            intent.putExtra("NFCFinishActivity.Role", "Participant");
                            intent.putExtra("NFCFinishActivity.Time", durationText);
                            try {
                                Context context = ApplicationContextHelper.getInstance().getContext();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("cmd", "backup_nfc");
                                jsonObject.put("counts", -1);
                                jsonObject.put("roomInfoType", "nfc_entry");
                                jsonObject.put("nfcStatus", "end");
                                jsonObject.put("cat", "p2pbackup");
                                jsonObject.put("role", "Participant");
                                jsonObject.put("duration", endTime - startTime);
                                jsonObject.put("channel", roomInfo.channel);
                                jsonObject.put("messageId", roomInfo.transaction);
                                jsonObject.put("inputString", jsonObject.toString());
                                Intent it = new Intent("voip_no_free_coffee_end");
                                ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                                String selfEmail = self.getEmail();
                                it.putExtra("account", selfEmail);
                                it.putExtra("send_text", jsonObject.toString());
                                it.setClass(context, VoipService.class);
                                context.startService(it);
                            } catch (JSONException e) {
                                DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                            }
                        }
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        activity.finish();
                    }
                }
            });
        }
        else {
            // A participant exits locally. Its side of the room has no server delete.
            if (clearEncryptText) {
                SharedPrefManager.getInstance().deleteNFCEncryptText(encryptText, transactionId);
            }
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                // Only this branch honours goFinishActivity. Without it the activity simply
                // finishes.
                if (goFinishActivity) {
                    Intent intent = new Intent(activity, NFCFinishActivity.class);
                    if(expired) {
                        intent.putExtra("NFCFinishActivity.Expired", true);
                    }
                    else {
                        // The credit shown to a participant is its local creditCount.
                        intent.putExtra("NFCFinishActivity.Credit", creditCount);
                    }
                    if (moderator) {
                        intent.putExtra("NFCFinishActivity.Role", "Moderator");
                        intent.putExtra("NFCFinishActivity.Time", durationText);

                    }
                    else {
                        intent.putExtra("NFCFinishActivity.Role", "Participant");
                        intent.putExtra("NFCFinishActivity.Time", durationText);
                        try {
                            Context context = ApplicationContextHelper.getInstance().getContext();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("cmd", "backup_nfc");
                            jsonObject.put("counts", -1);
                            jsonObject.put("roomInfoType", "nfc_entry");
                            jsonObject.put("nfcStatus", "leave");
                            jsonObject.put("cat", "p2pbackup");
                            jsonObject.put("role", "Participant");
                            if (!TextUtils.isEmpty(roomInfo.participantWebUserUid)) {
                                jsonObject.put("displayName", getString(R.string.no_free_coffee_web_user_item_display_name));
                            }
                            else if(!TextUtils.isEmpty(aliasName))
                            {
                                jsonObject.put("displayName", aliasName);
                            }
                            else {
                                jsonObject.put("displayName", roomInfo.participantUserRoleName);
                            }
                            jsonObject.put("channel", roomInfo.channel);
                            jsonObject.put("messageId", roomInfo.transaction);
                            jsonObject.put("inputString", jsonObject.toString());
                            Intent it = new Intent("voip_no_free_coffee_leave");
                            ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                            String selfEmail = self.getEmail();
                            it.putExtra("account", selfEmail);
                            it.putExtra("send_text", jsonObject.toString());
                            it.setClass(context, VoipService.class);
                            context.startService(it);
                        } catch (JSONException e) {
                            DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                        }
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                // The activity finishes whether or not the finish screen was started.
                getActivity().finish();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        joinButton = (Button) view.findViewById(R.id.btn_join);
        view.findViewById(R.id.btn_join).setOnClickListener(this);
        muteButton = (Button) view.findViewById(R.id.btn_mute);
        muteButton.setOnClickListener(this);
        speakerButton = (Button) view.findViewById(R.id.btn_speaker);
        speakerButton.setOnClickListener(this);

        warningTitleView = (TextView)view.findViewById(R.id.tv_warning_title);

        timerView = (TextView)view.findViewById(R.id.coffee_time);
        // A participant's timer text is drawn at half-white.
        if(!TextUtils.isEmpty(encryptText))
        {
            timerView.setTextColor(getResources().getColor(R.color.white_50));
        }

        View headView = getActivity().findViewById(R.id.actionbar_no_free_coffee);

        AppCompatImageView backView = (AppCompatImageView) headView.findViewById(R.id.nfc_back);
        backView.setColorFilter(getResources().getColor(R.color.status_bar_background_group));
        backView.setImageDrawable(getActivity().getDrawable(R.drawable.back_blue));

        titleView = (TextView)headView.findViewById(R.id.title);
        titleView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nfc_nianja_ss, 0, 0, 0);
        titleView.setText(aliasName);
        titleView.setOnClickListener(this);

        headView.findViewById(R.id.nfc_back).setOnClickListener(this);

        inviteButton = (ImageView) getActivity().findViewById(R.id.invite_user);
        inviteButton.setOnClickListener(this);
        // Only the moderator of a non-group room can see the invite button.
        if(!moderator)
            inviteButton.setVisibility(View.INVISIBLE);
        if(!TextUtils.isEmpty(r2GroupName))
            inviteButton.setVisibility(View.INVISIBLE);

        adapter = new NoSolveZaListWidget(getContext());
        recyclerView = (RecyclerView) getActivity().findViewById(R.id.nfc_contact_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Each animation starts only if its view exists in this layout.
        ImageView animate1 = ((ImageView) view.findViewById(R.id.animate_1));
        if (animate1 != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) animate1.getDrawable();
            animationDrawable.start();
        }

        ImageView animate2 = ((ImageView) view.findViewById(R.id.animate_2));
        if (animate2 != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) animate2.getDrawable();
            animationDrawable.start();
        }

        ImageView animate3 = ((ImageView) view.findViewById(R.id.animate_3));
        if (animate3 != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) animate3.getDrawable();
            animationDrawable.start();
        }

        ImageView animate4 = ((ImageView) view.findViewById(R.id.animate_4));
        if (animate4 != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) animate4.getDrawable();
            animationDrawable.start();
        }

        ImageView animate5 = ((ImageView) view.findViewById(R.id.animate_5));
        if (animate5 != null) {
            AnimationDrawable animationDrawable = (AnimationDrawable) animate5.getDrawable();
            animationDrawable.start();
        }

        // These two containers are swapped by the call timer once timing starts.
        incomingContainer = view.findViewById(R.id.incoming_animate_container);
        chatPanel = view.findViewById(R.id.layout_chat_pannel);
    }

    @Override
    public void subscriptionMessageReceived(Boolean asCaller, String channel, String data) {
        DebugLog.logDebug(TAG, "subscriptionMessageReceived()");

        Pair<String, VoipSubscriptionMessage> pair = new Pair(channel, new VoipSubscriptionMessage(asCaller, channel, data));
        subscriptionMessages.add(pair);

        // Channel names must split into exactly two parts on underscores, such as a_b. Anything
        // else is rejected after it has been recorded.
        String[] channelInfo = channel.split("_");
        if (channelInfo.length != 2) {
            DebugLog.logErrorFormat(TAG, "subscriptionMessageReceived: channel info is invalid, length = %d", channelInfo.length);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            String from = jsonObject.optString("from");
            String cmd = jsonObject.optString("cmd");

            // cmdJsonString is a nested JSON string. Each branch decodes it with Gson into that
            // command's own class.
            String cmdJsonString = jsonObject.optString("cmdJsonString");
            if (TextUtils.isEmpty(cmd)) {
                return;
            }

            switch (cmd) {
                // The received list is applied to the slots, then the list is redrawn.
                case "cmd_user_list_updated":
                    if (!TextUtils.isEmpty(transactionId)) {
                        NoSolveZaUserListUpdatedMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaUserListUpdatedMsg.CmdJsonString.class);
                        UserItem[] userItems = cmdJsonStringClass.userList;
                        DebugLog.logDebugIfEnabled(TAG, "cmd_user_list_updated()");
                        if (userItems.length == 0) {
                            DebugLog.logDebug(TAG, "cmd_user_list_updated: userList is Empty");
                            return;
                        }
                        DebugLog.logDebugFormatIfEnabled(TAG, "cmd_user_list_updated: isCaller = %b, length = %d, subscriptionMessage = %s", asCaller, userItems.length, data);
                        handleUserListUpdated(userItems);
                        messageHandler.removeMessages(0);
                        messageHandler.sendMessage(messageHandler.obtainMessage(0));
                    }
                    break;
                case "cmd_request_current_channel_token":
                    // Only the caller side, the moderator, answers token requests. A requester
                    // matching no invited slot gets no reply, and its 10-second join timeout fires
                    // instead.
                    if (asCaller) {
                        if (!TextUtils.isEmpty(transactionId)) {
                            NoSolveZaRequestCurrentChannelTokenMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaRequestCurrentChannelTokenMsg.CmdJsonString.class);
                            UserItem userItem = cmdJsonStringClass.userItem;
                            String userRoleName = userItem.userRoleName;
                            String userRoleAliasName = userItem.userRoleAliasName;
                            String r2UserUid = userItem.r2UserUid;
                            String webUserUid = userItem.webUserUid;
                            String webUrlString = userItem.webUrlString;

                            DebugLog.logDebugIfEnabled(TAG, "cmd_request_current_channel_token()");

                            for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                                // The reply also fills the matched slot's R2 and web uids from the
                                // request.
                                if (isSameParticipant(item, userItem)) {
                                    if (item.userItem != null) {
                                        item.userItem.r2UserUid = r2UserUid;
                                        item.userItem.webUserUid = webUserUid;

                                        messageHandler.removeMessages(0);
                                        messageHandler.sendMessage(messageHandler.obtainMessage(0));
                                    }

                                    DebugLog.logDebugFormatIfEnabled(TAG, "cmd_request_current_channel_token: isCaller = %b, subscriptionMessage = %s", asCaller, data);
                                    respondCurrentChannelToken(transactionId, userRoleName, userRoleAliasName, r2UserUid, webUserUid, webUrlString);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case "cmd_response_current_channel_token":
                    // Only the non-caller side, a participant, acts on a token response. It must
                    // name a role present in the slots.
                    if (!asCaller) {
                        if (!TextUtils.isEmpty(transactionId)) {
                            NoSolveZaResponseCurrentChannelTokenMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaResponseCurrentChannelTokenMsg.CmdJsonString.class);
                            DebugLog.logDebugIfEnabled(TAG, "cmd_response_current_channel_token()");

                            UserItem userItem = cmdJsonStringClass.userItem;
                            if (userItem != null) {
                                String userRoleName = userItem.userRoleName;
                                String userRoleAliasName = userItem.userRoleAliasName;
                                DebugLog.logDebugFormatIfEnabled(TAG, "cmd_response_current_channel_token: isCaller = %b, subscriptionMessage = %s", asCaller, data);

                                for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                                    if (item.participantUserRoleName.equalsIgnoreCase(userRoleName)) {
                                        if (getActivity() != null) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The timeout is cancelled and the join continues
                                                    // with action 3, which goes straight to joinChannel.
                                                    mainHandler.removeCallbacks(joinFailTask);
                                                    prepareJoin(3, agoraToken);
                                                }
                                            });
                                        }

                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case "cmd_renew_channel_token":
                    // A participant applies the moderator's renewed token to its own engine.
                    if (!asCaller) {
                        if (!TextUtils.isEmpty(transactionId)) {
                            NoSolveZaRenewChannelTokenMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaRenewChannelTokenMsg.CmdJsonString.class);
                            String newToken = cmdJsonStringClass.newToken;

                            rtcEngine.renewToken(newToken);
                            DebugLog.logDebugIfEnabled(TAG, "cmd_renew_channel_token: renewToken()");
                        }
                    }
                    break;
                case "cmd_kick_out_participant":
                    if (!TextUtils.isEmpty(transactionId)) {
                        NoSolveZaKickoutParticipantMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaKickoutParticipantMsg.CmdJsonString.class);
                        UserItem userItem = cmdJsonStringClass.userItem;
                        // The role name may be a server agent-* name. It is mapped before the
                        // slots are compared.
                        String userRoleName = userItem.userRoleName;
                        userRoleName = resolveRoleName(userRoleName);
                        long agoraJoinedUid = userItem.agoraJoinedUid;
                        DebugLog.logDebugFormatIfEnabled(TAG, "cmd_kick_out_participant: isCaller = %b, myUid = %d, subscriptionMessage = %s", asCaller, myAgoraUid, data);

                        ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                        if (self == null) {
                            Log.w(TAG, "NPE handle");
                            return;
                        }
                        if (!asCaller) {
                                // A participant whose own R2 uid is named leaves, clears its
                                // invitation and opens the finish screen. Any other name clears
                                // that user's slot.
                                if (userItem.r2UserUid.equalsIgnoreCase(self.getUid())) {
                                    // this user was kicked out
                                    exitDefault(true, true);
                                    break;
                                } else {
                                    for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                                        if (item.userItem == null) {
                                            continue;
                                        }

                                        if (isSameUser(item, userItem)) {
                                            DebugLog.logDebugFormatIfEnabled(TAG, "cmd_kick_out_participant: r2UserUid = %s, webUserUid = %s", item.userItem.r2UserUid, item.userItem.webUserUid);

                                            // In group rooms the invited identity and alias stay,
                                            // so the member keeps the slot; only the web fields
                                            // and the joined uid are cleared.
                                            if(TextUtils.isEmpty(r2GroupName)) {
                                                item.contactEmail = "";
                                                item.participantR2UserUid = "";
                                                item.participantWebUserUid = "";
                                                item.participantUserRoleAliasName = "";

                                                item.userItem.r2UserUid = "";
                                                item.userItem.userRoleAliasName = "";
                                            }
                                            item.userItem.webUserUid = "";
                                            item.userItem.webUrlString = "";
                                            item.userItem.agoraJoinedUid = 0;

                                            messageHandler.removeMessages(0);
                                            messageHandler.sendMessage(messageHandler.obtainMessage(0));
                                            break;
                                        }
                                    }
                                }
                        } else {
                            // On the moderator's device, the first occupied slot is cleared when
                            // the named R2 uid is this device's own. Otherwise the slot whose
                            // participant role matches the mapped role is cleared.
                            for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                                if (item.userItem != null && hasUserItem(item) && !TextUtils.isEmpty(userItem.r2UserUid) && userItem.r2UserUid.equalsIgnoreCase(self.getUid())) {
                                    DebugLog.logDebugFormatIfEnabled(TAG, "cmd_kick_out_participant: kickout = %s, agoraJoinedUid = %d",
                                            item.participantUserRoleAliasName, agoraJoinedUid);

                                    item.contactEmail = "";
                                    item.participantR2UserUid = "";
                                    item.participantWebUserUid = "";
                                    item.participantUserRoleAliasName = "";

                                    if (item.userItem != null) {
                                        item.userItem.r2UserUid = "";
                                        item.userItem.webUserUid = "";
                                        item.userItem.webUrlString = "";
                                        item.userItem.userRoleAliasName = "";
                                        item.userItem.agoraJoinedUid = 0;
                                    }

                                    messageHandler.removeMessages(0);
                                    messageHandler.sendMessage(messageHandler.obtainMessage(0));
                                    break;
                                }

                                if (item.participantUserRoleName.equalsIgnoreCase(userRoleName)) {
                                    if(TextUtils.isEmpty(r2GroupName)) {
                                        item.contactEmail = "";
                                        item.participantR2UserUid = "";
                                        item.participantWebUserUid = "";
                                        item.participantUserRoleAliasName = "";
                                    }
                                    if (item.userItem != null) {
                                        if(TextUtils.isEmpty(r2GroupName)) {
                                            item.userItem.r2UserUid = "";
                                            item.userItem.userRoleAliasName = "";
                                        }
                                        item.userItem.webUserUid = "";
                                        item.userItem.webUrlString = "";
                                        item.userItem.agoraJoinedUid = 0;
                                    }

                                    DebugLog.logDebugFormatIfEnabled(TAG, "cmd_kick_out_participant: listItem = %s", item.participantUserRoleName);

                                    messageHandler.removeMessages(0);
                                    messageHandler.sendMessage(messageHandler.obtainMessage(0));
                                    break;
                                }
                            }
                        }
                    }
                    break;
                case "cmd_who_is_joined_user":
                    // Every participant that receives this question re-announces its own join with
                    // elapsed 0. The queried uid is only logged.
                    if (!asCaller) {
                        if (!TextUtils.isEmpty(transactionId)) {
                            NoSolveZaWhoIsJoinedUserMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaWhoIsJoinedUserMsg.CmdJsonString.class);
                            int agoraJoinedUid = (int)cmdJsonStringClass.agoraJoinedUid;
                            DebugLog.logDebugFormatIfEnabled(TAG, "cmd_who_is_joined_user: myUid = %d, agoraJoinedUid = %d ", myAgoraUid, agoraJoinedUid);

                            String userRoleName = roomInfo.participantUserRoleName;
                            requestUserJoined(agoraChannelId, myAgoraUid, 0, transactionId, userRoleName,this.aliasName);
                        }
                    }
                    break;

                case "cmd_user_joined":
                    // The role is mapped from server names, and the first slot with that
                    // participant role takes the joiner's identity and engine uid. A missing
                    // UserItem is created instead of updated.
                    if (!TextUtils.isEmpty(transactionId)) {
                        NoSolveZaUserJoinedMsg.CmdJsonString cmdJsonStringClass = new Gson().fromJson(cmdJsonString, NoSolveZaUserJoinedMsg.CmdJsonString.class);
                        UserItem userItem = cmdJsonStringClass.userItem;
                        String userRoleName = resolveRoleName(userItem.userRoleName);
                        String userRoleAliasName = userItem.userRoleAliasName;
                        String r2UserUid = userItem.r2UserUid;
                        String webUserUid = userItem.webUserUid;
                        String webUrlString = userItem.webUrlString;
                        long agoraJoinedUid = userItem.agoraJoinedUid;

                        DebugLog.logDebugFormatIfEnabled(TAG, "cmd_user_joined: isCaller = %b, subscriptionMessage = %s", asCaller, data);

                        if (roomInfoList.isEmpty()) {
                            DebugLog.logDebug(TAG, "cmd_user_joined: mRoomInfoList is Empty");
                            return;
                        }

                        for (NoSolveZaVoiceRoomInfoWithUserItem item : roomInfoList) {
                            if (isRoleMatch(item, userRoleName)) {
                                if (item.userItem != null) {
                                    item.userItem.userRoleAliasName = userRoleAliasName;
                                    item.userItem.r2UserUid = r2UserUid;
                                    item.userItem.webUrlString = webUrlString;

                                    item.userItem.bAgoraJoinedAfterInvited = true;
                                    item.userItem.agoraJoinedChannelId = agoraChannelId;
                                    item.userItem.agoraJoinedUid = agoraJoinedUid;
                                } else {
                                    UserItem listItemNew = new UserItem();
                                    listItemNew.userRoleName = userRoleName;
                                    listItemNew.userRoleAliasName = userRoleAliasName;
                                    listItemNew.r2UserUid = r2UserUid;
                                    listItemNew.webUserUid = webUserUid;
                                    listItemNew.webUrlString = webUrlString;
                                    listItemNew.bAgoraJoinedAfterInvited = true;
                                    listItemNew.agoraJoinedChannelId = agoraChannelId;
                                    listItemNew.agoraJoinedUid = agoraJoinedUid;
                                    item.userItem = listItemNew;
                                }

                                // After recording a join, the moderator rebroadcasts all counts
                                // slots so every device sees the same table.
                                if(moderator) {
                                    requestUserListUpdated(transactionId, "Moderator");
                                }
                                break;
                            }
                        }
                    }
                    break;

                default: {
                    DebugLog.logDebugFormat(TAG, "subscriptionMessageReceived: no handle this cmd = %s", cmd);
                }
                break;
            }
        } catch (JSONException e) {
            // A malformed message body is logged and dropped without changing any slot.
            DebugLog.logWarn(TAG, Log.getStackTraceString(e));
        }
    }

}
