/*
 * Runs one-to-one WebRTC voice calls around the single foreground call held by PhoneCore.
 * Signaling comes in through dispatch and subscriptionMessageReceived. It goes out over a per-call
 * VoipSignalingManager websocket or over the push-based RTCSignalingService. Outgoing calls start
 * in makeRtcCall, whose delayed starter builds the peer connection, connects signaling and creates
 * the offer. Incoming offers pass through handleOfferProxy and the connect, entrance and
 * auto-login callbacks before handleOffer. peerConnectionHandler sends the local description and
 * candidates, stops ringing and ends calls on ICE problems. Candidates and subscription messages
 * that arrive before a call exists are queued and replayed later.
 */
package bramevio.trueme.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.model.enterprise.P2PBackUpR2Call;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.ShareFileServiceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.VoipCallEventManager;
import bramevio.trueme.model.VoipSignalingManager;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientConnectionCallback;
import bramevio.trueme.model.listeners.voip.VoipSignalingClientSubscriptionDelegate;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.model.models.voip.VoipSubscriptionMessage;
import bramevio.trueme.rtc.IRing;
import bramevio.trueme.rtc.PushSignalService;
import bramevio.trueme.rtc.RTCPeerConnectionClient;
import bramevio.trueme.rtc.RTCSignalingService;
import bramevio.trueme.rtc.RingHelper;
import bramevio.trueme.rtc.RingProcess;
import bramevio.trueme.rtc.SessionKeyHelper;
import bramevio.trueme.rtc.SoundPlayer;
import bramevio.trueme.rtc.signal.EventCode;
import bramevio.trueme.rtc.signal.IPhoneEvent;
import bramevio.trueme.rtc.signal.ISignalMessageHandler;
import bramevio.trueme.rtc.signal.SignalMessage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;
import com.ix.sdk.key.KeyProxyManager;

import app.keyclient.KeyClientLoginHelper;
import app.util.DebugLog;
import app.util.WalletUtils;
import app.notification.VoipReason;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class RtcCallController implements RTCSignalingService.IOnSignal, VoipSignalingClientSubscriptionDelegate {
    /**
     * Holds the foreground call, the lock that most call-state code synchronizes on, the context
     * and the UI callbacks; ending a call is requested through its endCall.
     */
    final PhoneCore callManager;
    static final String TAG = DebugLog.getTagPrefix() + "RTCVoipCore";
    /**
     * Created in the constructor with this controller as its IOnSignal listener. It carries the
     * push path (outgoing offers, generic messages, call-end backups) and receives inbound
     * messages handed over by handleFcmPush and subscriptionMessageReceived.
     */
    private final RTCSignalingService signalingService;
    /**
     * Websocket signaling for the current call. It is replaced by
     * connectToSignalServerForIncomingCall (callee, flag false) and by the outgoing starter
     * (caller, flag true), and stays null until the first call, so websocket sends before then
     * only report an error.
     */
    private VoipSignalingManager signalingManager;
    private final ObjectMapper objectMapper;
    /**
     * Set by initPeerConnection from the client singleton and nulled by endRtcCall. The ring
     * timeouts and setAudioEnabled test it for null; the other paths use it directly and rely on a
     * call being in progress.
     */
    private RTCPeerConnectionClient peerConnection = null;
    /**
     * new Handler() with no argument binds to the Looper of the thread running the constructor.
     * Ring timeouts, the outgoing starter, the delayed websocket close and the ICE-failure tasks
     * all run on that thread.
     */
    private Handler handler;
    /**
     * Filled once by loadIceServers during construction and passed to every peer connection this
     * controller creates.
     */
    private List iceServers;
    /**
     * True while the phone's cellular call state is ringing or offhook, false after idle. Written
     * by phoneStateListener under callManager.lock and read by handleOffer to refuse VoIP offers.
     */
    private boolean callStateBusy = false;
    private SoundPlayer soundPlayer;
    /**
     * Pairs of (call id text, IceCandidate) received while no foreground call existed.
     * onLocalDescription on the callee adds those whose id matches the new call and then clears
     * the list.
     */
    private List pendingIceCandidates;
    /**
     * Pairs of (channel, VoipSubscriptionMessage) received while no foreground call existed. They
     * are cleared at the start of handleOfferProxy and replayed and cleared at the end of
     * handleOffer.
     */
    private List pendingSubscriptionMessages;
    /**
     * Delayed outgoing-call task posted by makeRtcCall. It is kept so a newer makeRtcCall or
     * endRtcCall can remove it from handler before it runs.
     */
    private Runnable pendingCallStarter;

    /**
     * Must run on a thread that has a Looper because of new Handler(). ICE servers are loaded
     * before any call can start. phoneStateListener is registered for cellular call-state changes;
     * field initializers run before this body, so the listener is already non-null here.
     */
    RtcCallController(PhoneCore voipCore) {
        callManager = voipCore;
        handler = new Handler();
        signalingService = new RTCSignalingService(this, voipCore.getContext());
        objectMapper = new ObjectMapper();
        iceServers = new ArrayList();
        soundPlayer = new SoundPlayer();
        // The synchronized wrappers serialize single add and clear calls; the loops that iterate
        // these lists run inside callManager.lock instead.
        pendingIceCandidates = Collections.synchronizedList(new ArrayList(5));
        pendingSubscriptionMessages = Collections.synchronizedList(new ArrayList(5));
        loadIceServers();
        ((TelephonyManager) voipCore.getContext().getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Calls built from an incoming offer use direction 1 and makeRtcCall uses direction 2. For 1
     * the bye goes to toNumber, otherwise to fromNumber, matching where createAnswerMessage and
     * createOfferMessage send. The data is the JSON of a VoipReason built from the whole call.
     */
    final SignalMessage createByeMessage(VoipCall call) {
        VoipReason reason = new VoipReason(call);
        if (call.getDirection() == 1) {
            return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getToNumber(), EventCode.bye, VoipReason.toJsonString(reason), call.getCallId());
        } else {
            return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getFromNumber(), EventCode.bye, VoipReason.toJsonString(reason), call.getCallId());
        }
    }

    /**
     * The callee's candidates go to toNumber, the same party that receives its answer;
     * onIceCandidate chooses between this and createCallerIceMessage.
     */
    private SignalMessage createCalleeIceMessage(VoipCall call, IceCandidate ice) {
        return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getToNumber(), EventCode.onicecandidate, serializeIceCandidate(ice), call.getCallId());
    }

    /**
     * Only the SDP text is sent, as {"desc": ...}; handleAnswer on the other side reads the same
     * desc field.
     */
    private SignalMessage createAnswerMessage(VoipCall call, SessionDescription sdp) {
        String dataDescription = objectMapper.createObjectNode().put("desc", sdp.description).toString();
        return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getToNumber(), EventCode.answer, dataDescription, call.getCallId());
    }

    /**
     * The caller's candidates go to fromNumber, the same party its offer is addressed to.
     */
    private SignalMessage createCallerIceMessage(VoipCall call, IceCandidate ice) {
        return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getFromNumber(), EventCode.onicecandidate, serializeIceCandidate(ice), call.getCallId());
    }

    /**
     * The two flags come from the contact found for call.getFromNumber(), the same number the
     * offer is addressed to. With no such contact, both are false. Example: a contact whose
     * isTypeR9Support() is true gives
     * {"desc":...,"bSentForSupporter":true,"bAutoDeleteLogPolicyEnabled":false} when its
     * auto-delete flag is off.
     */
    private SignalMessage createOfferMessage(VoipCall call, SessionDescription sdp) {
        ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(call.getFromNumber());
        boolean bSentForSupporter = (contact != null) && contact.isTypeR9Support();
        boolean bAutoDeleteLogPolicyEnabled = (contact != null) && contact.getAutoDeleteMsgEnable();
        ObjectNode dataNode = objectMapper.createObjectNode().put("desc", sdp.description)
                .put("bSentForSupporter", bSentForSupporter)
                .put("bAutoDeleteLogPolicyEnabled", bAutoDeleteLogPolicyEnabled);
        String dataString = dataNode.toString();

        return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getFromNumber(), EventCode.offer, dataString, call.getCallId());
    }

    /**
     * Positional parameters for the peer-connection client. The audio codec is OPUS and the video
     * codec name is VP8, while initPeerConnection builds a voice-only connection from them.
     */
    private RTCPeerConnectionClient.PeerConnectionParameters createPeerConnectionParameters() {
        RTCPeerConnectionClient.DataChannelParameters dataChannelParameters = new RTCPeerConnectionClient.DataChannelParameters(
                true, -1, -1,
                "", false, -1);
        return new RTCPeerConnectionClient.PeerConnectionParameters(
                false, false, false,
                0, 0, 0, 0,
                "VP8", true, false, 0, "OPUS", false, false, false, false, false, false, false,
                dataChannelParameters);
    }

    /**
     * Uses the same direction rule as createByeMessage. The data is built by string concatenation,
     * e.g. {"bSpeakerOn":true}, which handleSpeakerStatus reads with optBoolean.
     */
    private SignalMessage createSpeakerStatusMessage(VoipCall call, boolean speakerOn) {
        String dataString = "{\"bSpeakerOn\":" + speakerOn + "}";
        if (call.getDirection() == 1) {
            return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getToNumber(), EventCode.speakerstatus, dataString, call.getCallId());
        } else {
            return new SignalMessage(SignalMessage.Type.req, getLocalAccount(), call.getFromNumber(), EventCode.speakerstatus, dataString, call.getCallId());
        }
    }

    /**
     * Caller side: applies the callee's SDP answer and acknowledges it, all under callManager.lock
     * and only while a foreground call exists. msg.data() must be a JSON object with a desc field.
     * Unparsable JSON raises IOException, and the catch below ends the call.
     */
    private void handleAnswer(SignalMessage msg) {
        synchronized (callManager.lock) {
            if (!callManager.hasForegroundCall()) {
                DebugLog.logError(TAG, "got answer, but foreground call already exist");
                return;
            }

            try {
                ObjectNode answerNode = objectMapper.readValue(msg.data(), ObjectNode.class);
                String desc = answerNode.get("desc").asText();
                DebugLog.logDebug(TAG, "handleAnswer: desc:" + desc);

                //caller got answer
                peerConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.ANSWER, desc));

                // bContact is sent as the quoted text "true" or "false", because the offer-ack
                // handler in onLocalDescription reads it with optString and Boolean.valueOf.
                String message = "{\"message\":\"got answer\",\"bContact\":\"" + WalletUtils.isFromContact(msg.from(), callManager.getContext()) + "\"}";
                //send back signaling ack
                SignalMessage ackMsg = new SignalMessage(SignalMessage.Type.resp, msg.to(), msg.from(), EventCode.answer_ack, message, msg.id());
                // The foreground call is captured now, so the async handler logs the call this ack
                // belonged to even if the foreground call changes later.
                final VoipCall call = callManager.foregroundCall;
                // signalMessageByWebsocket invokes this handler only when signalingManager is
                // null, passing an error message. Every reply is checked again under the lock,
                // because the call may have ended in the meantime.
                signalMessageByWebsocket(ackMsg, new ISignalMessageHandler() {
                    @Override
                    public void handle(SignalMessage msg) {
                        synchronized (callManager.lock) {
                            if (!callManager.hasForegroundCall()) {
                                //ended call
                                DebugLog.logWarnIfEnabled(TAG, "handleAnswer: fg call:" + call + " is ended before handleAnswer");
                                return;
                            }

                            switch (msg.code()) {
                                case error:
                                    //  format: error-CID,
                                    DebugLog.logError(TAG, "handleAnswer: signalMessageByWebsocket, error:" + msg.data());
                                    // Error data has the form prefix-CID. Example: "networkerror-"
                                    // followed by the call id gives pos 12. The cid is everything
                                    // after that first dash, so the UUID keeps its own dashes. If
                                    // it matches the foreground call, state 16 is set for network
                                    // errors and the call ends.
                                    int pos = msg.data().indexOf("-");
                                    if (pos > -1) {
                                        final String cid = msg.data().substring(pos + 1);
                                        if (cid.equals(callManager.foregroundCall.getCallId().toString())) {
                                            //signaling timeout or failed, no need for ice flow, end call
                                            if (msg.data().contains("networkerror-")) {
                                                call.setState(16);
                                            }
                                            callManager.endCall();
                                        } else {
                                            DebugLog.logError(TAG, "handleAnswer: got msg error for " + cid + " but foreground call is " + callManager.foregroundCall.getCallId().toString());
                                        }
                                    } else {
                                        DebugLog.logError(TAG, "handleAnswer: got msg error for " + msg.data() + " but foreground call is " + callManager.foregroundCall.getCallId().toString());
                                    }
                                    break;
                                default:
                                    DebugLog.logError(TAG, "handleAnswer: unhandled message: " + msg);
                                    break;
                            }
                        }
                    }
                }, 0L);

                //start RTCStatsReportsReceiver
                DebugLog.logDebug(TAG, "handleAnswer: got answer, send ack back");
                DebugLog.logDebug(TAG, "handleAnswer: caller enable call stats");
                // Turns on stats reporting with a period of 100 for the caller once the answer is
                // applied; the callee turns it on in onLocalDescription.
                peerConnection.enableStatsEvents(true, 100);

            } catch (IOException e) {
                // Any JSON read failure of the answer ends the call rather than leaving it waiting
                // for the remote description.
                DebugLog.logWarn(TAG, "unknown answer, error:" + Log.getStackTraceString(e));
                callManager.endCall();
            }
        }
    }

    /**
     * Synchronized on this controller, not on callManager.lock. It acts only when a foreground
     * call exists and its id equals the bye's id, both compared as strings. The first VoipReason
     * predicate that matches chooses the call event, and a normal end also records the call.
     * endCall then runs before the follow-up service intents and the timeout event report.
     */
    private synchronized void handleBye(SignalMessage msg) {
        DebugLog.logDebug(TAG, "handleBye: got bye, msg:" + msg);
        if (callManager.hasForegroundCall() && msg.id().toString().equals(callManager.foregroundCall.getCallId().toString())) {
            if (VoipReason.fromJsonString(msg.data()).isNormalEnd()) {
                callManager.applyCallEvent(9);
                // recordEndedCall reads callManager.foregroundCall, so it has to run before
                // endCall below.
                recordEndedCall(msg);
            } else if (VoipReason.fromJsonString(msg.data()).isTimeout()) {
                callManager.applyCallEvent(10);
            } else if (VoipReason.fromJsonString(msg.data()).isCallerManualHangUp()) {
                callManager.applyCallEvent(15);
            } else if (VoipReason.fromJsonString(msg.data()).isRejected()) {
                callManager.applyCallEvent(11);
            } else if (VoipReason.fromJsonString(msg.data()).isLocalCancel()) {
                callManager.applyCallEvent(17);
            }

            // A reason that matches none of the predicates applies no call event but still ends
            // the call.
            callManager.endCall();

            if (VoipReason.fromJsonString(msg.data()).isCallerManualHangUp()) {
                DebugLog.logWarn(TAG, "handleBye - end call by caller manual hang up");
                // The missed-call intent is skipped when SwitchboardManager reports calling state
                // 3.
                if (SwitchboardManager.getInstance().getCallingState() != 3) {

                    Intent intent = new Intent();
                    intent.setAction("voip_end_misscall_by_manual_hang_up");
                    intent.putExtra("target_account", msg.from());
                    intent.putExtra("call_type", "call_in");
                    intent.setClass(callManager.getContext(), VoipService.class);
                    callManager.getContext().startService(intent);
                }
            }
            // The reason is parsed again for each check. A rejection starts VoipService with the
            // end-by-call action and direction call_out, the same action handleOffer uses for
            // call_in when it refuses an offer.
            if (VoipReason.fromJsonString(msg.data()).isRejected()) {
                /** handle call out reject */
                DebugLog.logWarn(TAG, "handleBye - end call by callee talking");

                Intent intent = new Intent();
                intent.setAction("voip_end_call_by_call");
                intent.putExtra("target_account", msg.from());
                intent.putExtra("call_type", "call_out");
                intent.setClass(callManager.getContext(), VoipService.class);
                callManager.getContext().startService(intent);
            }
            if (VoipReason.fromJsonString(msg.data()).isTimeout()) {
                // For a timeout bye an outgoing-call event is reported with end reason 10,
                // msg.to() as the first party and msg.from() as the second, together with the
                // contact stored for msg.from() and the sign-up contact.
                ContactShortcut signUpContact = SharedPrefManager.getInstance(callManager.getContext()).loadSignUpContact();
                ContactShortcut contactSelf = SwitchboardManager.getInstance(callManager.getContext()).getContactByMailFromMap(msg.from());

                VoipCallEvent voipCallEvent = new VoipCallEvent(msg.to(), msg.from(), "call_outgoing", contactSelf, signUpContact);
                voipCallEvent.voipEndReason = 10;
                VoipCallEventManager.getInstance(callManager.getContext()).onReceiveVoipCallEvent(voipCallEvent);
            }
        } else {
            DebugLog.logWarn(TAG, "this bye doesn't belong to foreground call");
        }
    }

    /**
     * Delivers a bye to handleBye, waiting for the auto login to finish when one is running. The
     * bye is handled right away when a key-proxy login is active, and also when no login is active
     * and no auto login is in progress.
     */
    private synchronized void handleByeProxy(final SignalMessage msg) {
        DebugLog.logDebug(TAG, "handleByeProxy()");
        // check KeyClient status
        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logDebug(TAG, "handleByeProxy: KeyClient Login");
            // login status OK
            handleBye(msg);
            return;
        }
        // The auto-login helper is used from this thread below, so a Looper is prepared when
        // missing; Looper.prepare throws if the thread already has one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        if (KeyClientLoginHelper.getInstance().isAutoLoginOngoing()) {
            // auto login is ongoing, handle bye when it finishes
            DebugLog.logWarn(TAG, "handleByeProxy: KeyClient Not Login, AutoLogin is ongoing");
            // The callback unregisters itself before handling the bye, so it acts at most once.
            // Both login success and failure still deliver the bye, and onConnected is ignored.
            KeyClientLoginHelper.LoginCallback autologinCallback = new KeyClientLoginHelper.LoginCallback() {

                @Override
                public void onSuccess() {
                    DebugLog.logDebug(TAG, "handleByeProxy: AutoLoginCallback onSuccess");
                    KeyClientLoginHelper.getInstance().unregisterAutoLoginCallback(this);
                    handleBye(msg);
                    return;
                }

                @Override
                public void onFail() {
                    DebugLog.logError(TAG, "handleByeProxy: AutoLoginCallback onFail");
                    KeyClientLoginHelper.getInstance().unregisterAutoLoginCallback(this);
                    handleBye(msg);
                    return;
                }

                @Override
                public void onConnected() {
                    // do nothing
                }
            };

            KeyClientLoginHelper.getInstance().registerAutoLoginCallback(autologinCallback);
        } else {
            DebugLog.logWarn(TAG, "handleByeProxy: KeyClient Not Login");
            handleBye(msg);
        }
    }

    /**
     * A login event ends any foreground call unless its data is exactly "login_timeout"; with no
     * foreground call it does nothing.
     */
    private synchronized void handleLoginEvent(IPhoneEvent phoneEvent) {
        boolean isLoginTimeout = "login_timeout".equals(phoneEvent.data());
        if (callManager.hasForegroundCall() && !isLoginTimeout) {
            callManager.endCall();
        }
    }

    /**
     * Under callManager.lock, candidates for the foreground call are added to the peer connection
     * and acked, and those for another call id are dropped. With no foreground call they are
     * parsed and queued with their call id. Invalid candidate JSON gives null from
     * parseIceCandidate and is only logged.
     */
    private void handleIceCandidate(SignalMessage msg) {
        synchronized (callManager.lock) {
            DebugLog.logDebug(TAG, "handleIceCandidate()");
            DebugLog.logDebugIfEnabled(TAG, "handleIceCandidate: got ice candidate, from:" + msg.from() + ", id:" + msg.id());

            if (callManager.hasForegroundCall()) {
                if (msg.id().toString().equals(callManager.foregroundCall.getCallId().toString())) {
                    IceCandidate iceCandidate = parseIceCandidate(msg.data());
                    if (iceCandidate != null) {
                        peerConnection.addRemoteIceCandidate(iceCandidate);

                        String message = "{\"message\":\"got ice candidate\",\"bContact\":\"" + WalletUtils.isFromContact(msg.from(), callManager.getContext()) + "\"}";
                        //send back signaling ack
                        signalMessage(new SignalMessage(SignalMessage.Type.resp, msg.to(), msg.from(), EventCode.ack, message, msg.id()));

                        DebugLog.logDebug(TAG, "handleIceCandidate: got candidate:" + iceCandidate + ", send ack");
                    } else {
                        DebugLog.logWarn(TAG, "handleIceCandidate: has foreground, invalid ice candidate, data:" + msg.data());
                    }
                } else {
                    DebugLog.logWarn(TAG, "handleIceCandidate: ice candidate not for fgcall, drop it");
                }

            } else {
                // keep candidate until the call exists
                DebugLog.logWarn(TAG, "handleIceCandidate: got ice candidate, but foreground doesn't exist");
                IceCandidate iceCandidate = parseIceCandidate(msg.data());
                if (iceCandidate != null) {
                    // The key is the id text, which onLocalDescription compares with the new
                    // foreground call's id before adding the candidate.
                    pendingIceCandidates.add(new Pair<>(msg.id().toString(), iceCandidate));
                } else {
                    DebugLog.logWarn(TAG, "handleIceCandidate: not foreground, invalid ice candidate, data:" + msg.data());
                }
            }
        }
    }

    /**
     * Key lock and unlock events are only logged here; no call is ended.
     */
    private synchronized void handleKeyLocked(SignalMessage msg) {
        DebugLog.logWarn(TAG, "got key locked");
    }

    private synchronized void handleKeyUnlocked(SignalMessage msg) {
        DebugLog.logWarn(TAG, "go key unlocked");
    }

    /**
     * Routes a JSON command message by its cmd field. The s3p2p_fileservice command triggers a
     * file-list broadcast and keeps going. Credit transfers and supporter messages go to
     * autoAddContactOnMessage. Other commands must come from a contact or from the local account,
     * except ext_r2drop and, when a sign-up contact is stored, ext_add_account. What passes is
     * dispatched by the lf_, ext_ and p2p_ prefixes. Malformed JSON is only logged.
     */
    private synchronized void handleMessage(SignalMessage message) {
        DebugLog.logDebug(TAG, "handleMessage()");
        DebugLog.logDebugIfEnabled(TAG, "handleMessage: get message from:" + message.from() + " ,data:" + message.data());

        try {
            JSONObject dataJson = new JSONObject(message.data());
            String cmd = dataJson.optString("cmd");
            // This branch does not return. The command then meets the checks below, but no prefix
            // branch matches it, because it starts with s3 rather than p2p_.
            if (cmd.equalsIgnoreCase("s3p2p_fileservice")) {
                Intent X3UpdateIntent = new Intent("x3_file_list_update");
                ApplicationContextHelper.getInstance().getContext().sendBroadcast(X3UpdateIntent);
                String filehash = dataJson.optString("file_hash");
                ShareFileServiceManager.getInstance().onX3FileReceive(filehash);
            }
            // optBoolean gives false when the key is absent or not a boolean, so only an explicit
            // true routes an ordinary message to the auto-add path.
            boolean bSentForSupporter = dataJson.optBoolean("bSentForSupporter");
            if (cmd.equalsIgnoreCase("ext_credit_transfer_request") || bSentForSupporter) {
                autoAddContactOnMessage(dataJson, message);
                return;
            }
            // An empty or missing cmd stops here, after the file and auto-add checks, which
            // already compare against fixed names.
            if (TextUtils.isEmpty(cmd)) {
                DebugLog.logWarnIfEnabled(TAG, "unknown message" + dataJson);
                return;
            }

            // Example: cmd "ext_note" from an address that is neither a contact nor the local
            // account is dropped. cmd "ext_add_account" from the same address continues only if a
            // sign-up contact is stored. ext_r2drop skips this filter entirely.
            if (!cmd.equalsIgnoreCase("ext_r2drop")
                    && !WalletUtils.isFromContact(message.from(), callManager.getContext())
                    && !message.from().equals(getLocalAccount())) {
                DebugLog.logWarn(TAG, "message not from contactList or server or self (e.g. web portal).");
                // This comparison is case-sensitive, unlike the equalsIgnoreCase checks above.
                if (!cmd.equals("ext_add_account")) {
                    return;
                }
                if (SharedPrefManager.getInstance(callManager.getContext()).loadSignUpContact() == null) {
                    return;
                }
            }
            // The prefix checks use case-sensitive startsWith, so "EXT_x" passes the earlier
            // checks but reaches no handler here.
            if (cmd.startsWith("lf_")) {
                callManager.getCallbacks().onLostAndFoundMessage(dataJson);
            }
            if (cmd.startsWith("ext_")) {
                callManager.getCallbacks().onExtMessage(dataJson);
                DebugLog.logWarn(TAG, "handleMessage: no need send _ack of ext_ command after R2 iOS is built by XCode11 with iOS13 SDK");

            } if (cmd.startsWith("p2p_")) {
                handleP2pMessage(message);
            }
        } catch (JSONException e) {
            DebugLog.logWarn(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Adds only logging in front of handleMessage; both methods synchronize on this controller,
     * and the lock is reentrant.
     */
    private synchronized void handleMessageProxy(final SignalMessage msg){
        DebugLog.logDebug(TAG, "handleMessageProxy()");
        handleMessage(msg);
    }
    /**
     * Callee side: turns an offer into the foreground call under callManager.lock. It refuses the
     * offer when a call exists or the phone's cellular line is busy. Otherwise it builds the peer
     * connection, starts session-key phase 2, applies the remote SDP, registers and rings the
     * call, and acks the offer unless noSendAck is set. It then starts the ring timeout and
     * replays the queued subscription messages. msg.data() must be a JSON object with a desc
     * field.
     */
    final void handleOffer(final SignalMessage msg, boolean noSendAck) {
        synchronized (callManager.lock) {
            if (callManager.hasForegroundCall() || callStateBusy) {
                DebugLog.logError(TAG, "handleOffer: got offer, but foreground call already exist");

                // The refusal reason code 1007 goes into the bye, which keeps the offer's id so
                // the caller can match it to its call; VoipService is told the incoming call
                // ended.
                VoipReason reason = new VoipReason(1007);
                SignalMessage message = new SignalMessage(SignalMessage.Type.req, getLocalAccount(), msg.from(), EventCode.bye, VoipReason.toJsonString(reason), msg.id());
                signalMessage(message);
                DebugLog.logDebug(TAG, "handleOffer: call banned, sent bye back");

                Intent intent = new Intent();
                intent.setAction("voip_end_call_by_call");
                intent.putExtra("target_account", msg.from());
                intent.putExtra("call_type", "call_in");
                intent.setClass(callManager.getContext(), VoipService.class);
                callManager.getContext().startService(intent);

                return;
            }

            try {
                ObjectNode offerNode = objectMapper.readValue(msg.data(), ObjectNode.class);
                String desc = offerNode.get("desc").asText();
                DebugLog.logDebug(TAG, "handleOffer: desc:" + desc);

                // The peer connection must exist before the phase 2 callback and
                // setRemoteDescription below, because both use peerConnection.
                initPeerConnection(iceServers);

                //parse caller public key and do phase 2 for session key generation
                String callerPublicKey = SessionKeyHelper.parseEphemeralPublicKey(desc);
                // The caller's ephemeral key is read from the SDP text. Without one, no audio
                // session key is set and the call still proceeds.
                if (callerPublicKey != null) {
                    SessionKeyHelper.prepareSessionAESKeyPhase2(callerPublicKey, new SessionKeyHelper.Phase2DoneCallback() {
                        @Override
                        public void done(byte[] sharedSecret) {
                            DebugLog.logInfo(TAG, "handleOffer" + ": SessionKeyHelper phase 2 done");

                            // The shared secret becomes a hex string key; the callback may run
                            // after this method returns, once phase 2 completes.
                            peerConnection.setAudioSessionKey(DataUtil.bytesToHexString(sharedSecret));
                        }
                    });
                } else {
                    DebugLog.logError(TAG, "handleOffer: caller public key empty");
                }
                peerConnection.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, desc));

                // Direction 1 marks an incoming call. The call is registered only after the SDP is
                // applied, so an earlier failure leaves no foreground call behind.
                final VoipCall voipCall = new VoipCall(5, 1, msg.to(), msg.from(), msg.id());
                callManager.setForegroundCall(voipCall);

                RingProcess ringProcess = new RingProcess(callManager.getContext());
                // The ring process is stored under ring_helper so onIceConnected and endRtcCall
                // can find and stop it.
                voipCall.putExtra("ring_helper", ringProcess);
                ringProcess.startRing();

                callManager.getCallbacks().onCallIncoming(voipCall, msg);

                // noSendAck is true only from AutoLoginResultCallback.onSuccess, whose onConnected
                // already sent the offer_ack; EntranceLookupCallback passes false.
                if (!noSendAck) {
                    String message = "{\"message\":\"start ringing\",\"bContact\":\"" + WalletUtils.isFromContact(msg.from(), callManager.getContext()) + "\"}";
                    SignalMessage replyMsg =new SignalMessage(SignalMessage.Type.resp,  msg.to(), msg.from(), EventCode.offer_ack, message, msg.id());
                    signalMessageByWebsocket(replyMsg, new ISignalMessageHandler() {
                        @Override
                        public void handle(SignalMessage message) {
                            synchronized (callManager.lock) {
                                if (!callManager.hasForegroundCall()) {
                                    //ended call
                                    DebugLog.logWarnIfEnabled(TAG, "handleOffer: fg call:" + voipCall + " is ended before handleOffer");
                                    return;
                                }
                                switch (message.code()) {
                                    case error:
                                        //  format: error-CID,
                                        DebugLog.logError(TAG, "handleOffer, error:" + message.data());
                                        // Same prefix-CID parsing as in handleAnswer, but a
                                        // network error sets state 15 here before the call ends.
                                        int pos = message.data().indexOf("-");
                                        if (pos > -1) {
                                            String cid = message.data().substring(pos + 1);
                                            if (cid.equals(callManager.foregroundCall.getCallId().toString())) {
                                                //signaling timeout or failed, no need for ice flow, end call
                                                if (message.data().contains("networkerror-")) {
                                                    voipCall.setState(15);
                                                }
                                                callManager.endCall();
                                            } else {
                                                DebugLog.logError(TAG, "handleOffer: got msg error for " + cid + " but foreground call is " + callManager.foregroundCall.getCallId().toString());
                                            }
                                        } else {
                                            DebugLog.logError(TAG, "handleOffer: got msg error for " + message.data() + " but foreground call is " + callManager.foregroundCall.getCallId().toString());
                                        }
                                        break;
                                    default:
                                        DebugLog.logWarnIfEnabled(TAG, "handleOffer: unhandled message: " + message);
                                        break;
                                }
                            }
                        }
                    }, 0L);

                    DebugLog.logDebugIfEnabled(TAG, "handleOffer: got offer, send ack back, call: " + voipCall);
                }

                //start a timer, ring timeout
                startCalleeRingTimeout(voipCall);
                //handle pending subscription messages
                DebugLog.logDebug(TAG, "handleOffer: handle pending voipSubscriptionMessages: size = " + pendingSubscriptionMessages.size());
                // The queued messages are replayed after setForegroundCall, so
                // subscriptionMessageReceived now finds a call and forwards them instead of
                // queueing them again. The list is cleared afterwards. The 60-second callee ring
                // timeout is started just before this loop.
                for (Object item : pendingSubscriptionMessages) {
                    Pair pair = (Pair) item;
                    final VoipSubscriptionMessage message = (VoipSubscriptionMessage) pair.second;
                    subscriptionMessageReceived(message.isCaller, message.channel, message.subscriptionMessage);
                }
                pendingSubscriptionMessages.clear();
            } catch (IOException e) {
                // Unparsable offer JSON is only logged: no call is created, no bye is sent and
                // nothing rings.
                DebugLog.logWarn(TAG, "handleOffer: invalid sdp desc:" + msg.data());
            }
        }
    }

    /**
     * Entry point for an incoming offer. Queued subscription messages are cleared first, so
     * leftovers from an earlier session are not replayed by handleOffer. Control then flows
     * through IncomingCallConnectCallback, EntranceLookupCallback and, when needed,
     * AutoLoginResultCallback before handleOffer runs.
     */
    private void handleOfferProxy(final SignalMessage msg){
        DebugLog.logDebug(TAG, "handleOfferProxy()");
        // prepare for pending signaling messages
        pendingSubscriptionMessages.clear();
        connectToSignalServerForIncomingCall(msg, new IncomingCallConnectCallback(this, msg));
    }
    /**
     * Writes the ended-call log and event for a normal-end bye. The direction comes from comparing
     * the stored sign-up contact's email with the foreground call's fromNumber: equal means
     * incoming, with msg.from() as the caller. A stored sign-up contact is required, since
     * getEmail is called on it without a check. Both directions log end reason 9, the same number
     * handleBye applies as the call event.
     */
    private void recordEndedCall(SignalMessage msg) {
        String localAccount = callManager.foregroundCall.getFromNumber();

        if (VoipReason.fromJsonString(msg.data()).isNormalEnd()) {
            ContactShortcut fromContact = SharedPrefManager.getInstance(callManager.getContext()).loadSignUpContact(); //local account
            String from = fromContact.getEmail();
            ContactShortcut toContact = SwitchboardManager.getInstance(callManager.getContext()).getContactByMailFromMap(msg.from());

            VoipCallEvent voipCallEvent;
            if (from.equals(localAccount)) { //call_in
                voipCallEvent = new VoipCallEvent(msg.from(), from, "call_incoming", toContact, fromContact);

                SwitchboardManager.getInstance(callManager.getContext()).updateEndCallLog(toContact, fromContact, 9);
            } else { //call_out
                voipCallEvent = new VoipCallEvent(from, msg.from(), "call_outgoing", fromContact, toContact);

                SwitchboardManager.getInstance(callManager.getContext()).updateEndCallLog(fromContact, toContact, 9);
            }

            voipCallEvent.voipEndReason = 9;
            VoipCallEventManager.getInstance(callManager.getContext()).onReceiveVoipCallEvent(voipCallEvent);
        }
    }
    /**
     * Passes the whole signal message to the file-sharing callback; handleMessage and
     * autoAddContactOnMessage call it for p2p_ commands, and dispatch calls it for its own
     * ordinal.
     */
    private synchronized void handleP2pMessage(SignalMessage msg) {
        callManager.getCallbacks().onShareFile(msg);
    }

    /**
     * Speaker status from the remote side is ignored when no foreground call exists, so no tone
     * plays after a call ends.
     */
    private synchronized void handleSpeakerStatusProxy(final SignalMessage msg) {
        DebugLog.logDebug(TAG, "handleSpeakerStatusProxy()");
        if (callManager.foregroundCall == null) {
            DebugLog.logDebug(TAG, "handleSpeakerStatusProxy: mForegroundCall is null");
            return;
        }
        handleSpeakerStatus(msg);
    }

    private synchronized void handleSpeakerStatus(SignalMessage msg) {
        DebugLog.logDebug(TAG, "handleSpeakerstatus: got speakerstatus, msg:" + msg);
        try {
            JSONObject dataJson = new JSONObject(msg.data());
            // A missing or non-boolean bSpeakerOn reads as false and plays the speaker-off tone;
            // unparsable data is caught and logged.
            if (dataJson.optBoolean("bSpeakerOn")) {
                soundPlayer.playSpeakerOn();
            } else {
                soundPlayer.playSpeakerOff();
            }
        } catch (Exception e) {
            DebugLog.logWarn(TAG, "toJsonString fail : " + e.toString());
        }
    }

    /**
     * Reads the keys that serializeIceCandidate writes (sdpMid, sdpMLineIndex, sdp), so a
     * candidate survives the round trip. Returns null when the text is not valid JSON.
     */
    private IceCandidate parseIceCandidate(String data) {
        try {
            ObjectNode iceNode = objectMapper.readValue(data, ObjectNode.class);
            return new IceCandidate(
                    iceNode.get("sdpMid").asText(),
                    iceNode.get("sdpMLineIndex").asInt(),
                    iceNode.get("sdp").asText()
            );
        } catch (IOException e) {
            DebugLog.logError(TAG, "parse ice candidate error, exception:" + Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Relay servers come from the stored domain entrance's audio relay list. A stored entrance
     * with a null list leaves iceServers empty. Only when no entrance is stored is the single
     * built-in relay used. All entries use the same fixed credentials.
     */
    private void loadIceServers() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(callManager.getContext());
        DomainEntrance entrance = sharedPrefManager.loadDomainEntrance();
        if (entrance != null) {
            String[] rtcUrlStrings = entrance.getEntranceAudioRelayList();
            if(rtcUrlStrings!= null) {
                for (String url : rtcUrlStrings) {
                    DebugLog.logInfoIfEnabled(TAG, "rtcIceServerURL: " + url);
                    iceServers.add(new PeerConnection.IceServer(url, "test", "test"));
                }
            }
        } else {
            iceServers.add(new PeerConnection.IceServer("turn:audio-relay.voip.example", "test", "test"));
        }
    }

    /**
     * Sends through the push-based signaling service. bFallbackFCM, handler and timeout are passed
     * to sendTo unchanged, and replies reach the handler there.
     */
    private void signalMessageByFcmPush(boolean bFallbackFCM, SignalMessage msg, ISignalMessageHandler handler, long timeout) {
        DebugLog.logDebug(TAG, "signalMessageByFCMPush: msg code: " + msg.code().toString());
        if (signalingService == null) {
            DebugLog.logError(TAG, "signalMessageByFCMPush: signalingService should not be null");
            if (handler != null) {
                handler.handle(new SignalMessage(EventCode.error, "argument invalid"));
            }
            return;
        }

        signalingService.sendTo(bFallbackFCM, msg, handler, timeout);
    }

    /**
     * Ends an unanswered incoming call after 60000 ms. The task acts only if that call is still
     * the foreground call, a peer connection exists without a connected ICE, and onIceConnected
     * has not marked the call ended; in that case it sets state 9 and ends the call.
     */
    private void startCalleeRingTimeout(final VoipCall voipCall) {
        DebugLog.logDebug(TAG, "startCallRingTimeoutHandler");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (callManager.lock) {
                    if (!callManager.hasForegroundCall()) {
                        return;
                    }
                    if (voipCall.getCallId() == callManager.foregroundCall.getCallId()) {
                        if (peerConnection != null && !peerConnection.isIceConnected()) {
                            if (!voipCall.isEnded()) {
                                DebugLog.logWarnIfEnabled(TAG, "[callee]ring timeout for " + voipCall);
                                voipCall.setState(9);
                                callManager.endCall();
                            } else {
                                DebugLog.logWarnIfEnabled(TAG, "ignore ring timeout for " + voipCall);
                            }
                        }
                    } else {
                        DebugLog.logWarnIfEnabled(TAG, "[callee]warning, ring timeout for " + voipCall);
                    }
                }
            }
        }, 60000L);
    }

    /**
     * Delivers a credit-transfer or supporter message, adding the sender as a contact first if
     * needed. For credit transfers the sender is replaced by data.expiredAccount when that value
     * is non-empty. An unknown sender's message is saved as a push message; if saving reports
     * false, it counts as already received and is dropped. After the contact is added, the saved
     * copy is deleted and the message is delivered.
     */
    private void autoAddContactOnMessage(JSONObject dataJson, final SignalMessage msg) {
        String fromContact = msg.from();
        boolean bSentForSupporter = dataJson.optBoolean("bSentForSupporter");
        final String voipCmdString = dataJson.optString("cmd");
        if (TextUtils.isEmpty(voipCmdString)) {
            DebugLog.logWarn(TAG, "autoAddContactOnhandleMessage: voipCmdString should not be empty");
            return;
        }
        if (voipCmdString.equalsIgnoreCase("ext_credit_transfer_request") || bSentForSupporter) {
            try {
                if (voipCmdString.equalsIgnoreCase("ext_credit_transfer_request")) {
                    // The data field must exist, otherwise get throws JSONException, which the
                    // catch below only logs.
                    JSONObject jsonObjectdata = new JSONObject(dataJson.get("data").toString());
                    DebugLog.logDebugIfEnabled(TAG, "autoAddContactOnhandleMessage: message_jsonObject = " + jsonObjectdata.toString());
                    String message_jsonObject_expiredAccount = jsonObjectdata.optString("expiredAccount");
                    DebugLog.logDebugIfEnabled(TAG, "autoAddContactOnhandleMessage: message_expiredAccount = " + message_jsonObject_expiredAccount);
                    if (!TextUtils.isEmpty(message_jsonObject_expiredAccount)) {
                        fromContact = message_jsonObject_expiredAccount;
                    }
                }

                // A known sender skips the save and the auto-add and is delivered right away by
                // prefix.
                if (SwitchboardManager.getInstance().getContactByMailFromMap(fromContact) == null) {
                    if (!SharedPrefManager.getInstance().savePushMessage(dataJson)) {
                        DebugLog.logWarn(TAG, "autoAddContactOnhandleMessage: already receive support message");
                        return;
                    }
                    SwitchboardManager.getInstance().autoAddContact(fromContact, new Callback.NormalCallback() {
                        @Override
                        public void onFail() {
                            DebugLog.logError(TAG, "autoAddContactOnhandleMessage: onFail()");
                        }

                        @Override
                        public void onSucceeded() {
                            DebugLog.logDebug(TAG, "autoAddContactOnhandleMessage: onSucceeded()");
                            SharedPrefManager.getInstance().deletePushMessage(dataJson);
                            if (voipCmdString.startsWith("ext_")) {
                                DebugLog.logDebug(TAG, "autoAddContactOnhandleMessage: onExtMessage()");
                                callManager.getCallbacks().onExtMessage(dataJson);
                            }
                            if (voipCmdString.startsWith("p2p_")) {
                                handleP2pMessage(msg);
                            }
                        }
                    });
                } else {
                    if (voipCmdString.startsWith("ext_")) {
                        DebugLog.logDebug(TAG, "autoAddContactOnhandleMessage: onExtMessage()");
                        callManager.getCallbacks().onExtMessage(dataJson);
                    }
                    if (voipCmdString.startsWith("p2p_")) {
                        handleP2pMessage(msg);
                    }
                }
            } catch (Exception exception) {
                DebugLog.logError(TAG, "autoAddContactOnhandleMessage exception, " + exception);
            }
        }
    }

    /**
     * The signaling manager is keyed by the offer's id with the caller flag false; it replaces any
     * previous manager, and later websocket sends for this call go through it.
     */
    private void connectToSignalServerForIncomingCall(final SignalMessage msg, final VoipSignalingClientConnectionCallback.DefaultCallback  callback) {
        DebugLog.logDebug(TAG, "connectToSignalServerForIncomingCall()");
        signalingManager = new VoipSignalingManager(msg.id().toString(), false, this);
        signalingManager.connect(callback);
    }

    /**
     * Writes the three fields parseIceCandidate reads back, e.g.
     * {"sdp":...,"sdpMid":...,"sdpMLineIndex":0}.
     */
    private String serializeIceCandidate(IceCandidate ice) {
        return objectMapper.createObjectNode().put("sdp", ice.sdp)
                .put("sdpMid", ice.sdpMid)
                .put("sdpMLineIndex", ice.sdpMLineIndex).toString();
    }

    /**
     * Reuses the client singleton, rebuilds its factory with this controller's event handler, then
     * creates a voice-only connection on the given servers.
     */
    private void initPeerConnection(List iceServers) {
        peerConnection = RTCPeerConnectionClient.getInstance();
        RTCPeerConnectionClient.PeerConnectionParameters peerConnectionParameters = createPeerConnectionParameters();
        peerConnection.createPeerConnectionFactory(callManager.getContext(), peerConnectionParameters, peerConnectionHandler);

        peerConnection.createVoiceOnlyPeerConnection(iceServers);
    }

    /**
     * Returns null when no context is available, so callers that build messages may get a null
     * sender; sendMessageByFcmPush checks for this.
     */
    public String getLocalAccount() {
        if (callManager == null || callManager.getContext() == null) {
            return null;
        }

        return SharedPrefManager.getInstance(callManager.getContext()).loadVoipAccount();
    }

    /**
     * Returns null only when signalingService is null; otherwise it passes on whatever the service
     * returns.
     */
    public PushSignalService getPushSignalService() {
        if (signalingService == null) {
            return null;
        }
        return signalingService.getPushSignalService();
    }

    /**
     * The pushed message is handed to the signaling service, which was created with this
     * controller as its IOnSignal listener.
     */
    public void handleFcmPush(SignalMessage msg) {
        DebugLog.logDebugIfEnabled(TAG, "handleFcmPush()");

        signalingService.signalMessageHandler(msg);
    }
    /**
     * Starts an outgoing call: both the number and the callee's public key must be non-empty. The
     * call becomes the foreground call immediately, and the network work runs 3000 ms later on
     * handler. The starter builds the peer connection, connects caller-side signaling, starts
     * session-key phase 1 and creates the offer, which onLocalDescription then pushes to the
     * callee.
     */
    void makeRtcCall(String number, final String calleePublicKey) {
        DebugLog.logDebug(TAG, "makeRtcCall()");
        if (TextUtils.isEmpty(number) || TextUtils.isEmpty(calleePublicKey)) {
            DebugLog.logError(TAG, "makeRtcCall: number and callee_public_key should not be empty");
            return;
        }

        DebugLog.logDebugIfEnabled(TAG, "makeRtcCall: number = "+ number);

        DebugLog.logWarnIfEnabled(TAG, "makeRtcCall: no need send \"wakeup\" after R2 iOS is built by XCode11 with iOS13 SDK");

        final VoipCall voipCall = new VoipCall(5, 2, number, getLocalAccount());

        // When setForegroundCall refuses the call, nothing is scheduled and no message is sent.
        if (callManager.setForegroundCall(voipCall)) {
            // start the call process after a delay
            if (pendingCallStarter != null) {
                handler.removeCallbacks(pendingCallStarter);
                pendingCallStarter = null;
            }
            pendingCallStarter = new Runnable() {
                @Override
                public void run() {
                    initPeerConnection(iceServers);

                    String callerId = voipCall.getCallId().toString();

                    // true marks the caller side, and the call id names the signaling session;
                    // this replaces the manager of any earlier call.
                    signalingManager = new VoipSignalingManager(callerId, true, RtcCallController.this);

                    signalingManager.connect(new VoipSignalingClientConnectionCallback.DefaultCallback() {

                        @Override
                        public void onStart() {
                            DebugLog.logDebug(TAG, "makeRtcCall: signaling connect, onStart");
                        }

                        @Override
                        public void onFailed(Constants.FAIL_REASON reason, Object data) {
                            DebugLog.logError(TAG, "makeRtcCall: signaling connect, onFailed, reason = " + reason);

                            // A failed signaling connect ends the call before any offer is
                            // created.
                            callManager.endCall();
                        }

                        @Override
                        public void onSucceeded(Object data) {
                            DebugLog.logDebug(TAG, "makeRtcCall: signaling connect, onSucceeded");

                            //caller phase 1
                            SessionKeyHelper.prepareSessionAESKeyPhase1(calleePublicKey, new SessionKeyHelper.Phase1DoneCallback() {
                                @Override
                                public void done(byte[] ephemeralPublicKey, byte[] sharedSecret, byte[] keyPart2) {
                                    DebugLog.logInfo(TAG, "SessionKeyHelper phase 1 done");
                                    DebugLog.logInfoIfEnabled(TAG, "Shared secret computed from caller");

                                    // The key callback may run after endRtcCall has cleared
                                    // peerConnection, in which case the call is ended instead of
                                    // setting keys.
                                    if (peerConnection != null) {
                                        peerConnection.setAudioSessionEphemeralKeys(ephemeralPublicKey, sharedSecret, keyPart2);
                                        peerConnection.setAudioSessionKey(DataUtil.bytesToHexString(sharedSecret));
                                    } else {
                                        DebugLog.logError(TAG, "rtcPcClient is null");
                                        callManager.endCall();
                                    }
                                }
                            });

                            // createOffer is called right after phase 1 starts, without waiting
                            // for its done callback; the resulting SDP reaches onLocalDescription.
                            peerConnection.createOffer();
                        }
                    });
                }
            };
            // The 3000 ms delay gives endRtcCall and a newer makeRtcCall a window to cancel the
            // starter.
            handler.postDelayed(pendingCallStarter, 3000L);
        } else {
            DebugLog.logError(TAG, "makeRtcCall: setForegroundCall fail");
        }
    }

    /**
     * Only the sound player is released here; peer connection and signaling are torn down per call
     * by endRtcCall.
     */
    public void shutdown() {
        DebugLog.logInfo(TAG, "service shutdown");
        if (soundPlayer != null) {
            soundPlayer.release();
        }
    }

    /**
     * Tracks the cellular call state. Ringing and offhook set callStateBusy and idle clears it.
     * Whenever the result is busy, any foreground VoIP call is ended, all under callManager.lock.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            synchronized (callManager.lock) {
                // Other state values leave callStateBusy as it was but still reach the busy check
                // below.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        DebugLog.logInfo(TAG, "call state: idle");
                        callStateBusy = false;
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        DebugLog.logInfo(TAG, "call state: ringing");
                        callStateBusy = true;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        DebugLog.logInfo(TAG, "call state: offhook");
                        callStateBusy = true;
                        break;
                    default:
                        break;
                }

                //if circuit switched call, not allowing voip-call
                if (callStateBusy && callManager.hasForegroundCall()) {
                    DebugLog.logWarn(TAG, "cs call has higher priority");
                    callManager.endCall();
                }
            }
        }
    };

    /**
     * Reads fcmtoken_fakemode from the private "voip" preferences and returns an empty string when
     * it is unset; updateFakeModeToken sends it.
     */
    public String getFakeModeFcmToken() {
        SharedPreferences preferences = callManager.getContext().getSharedPreferences("voip", Context.MODE_PRIVATE);
        return preferences.getString("fcmtoken_fakemode", "");
    }

    /**
     * Routes by the ordinal of EventCode, so the case numbers depend on the enum's declaration
     * order; reordering EventCode changes the routing here and in the ack handlers of
     * onLocalDescription. Ordinal 8 reports readiness straight through onVoipReady(true).
     * Unmatched ordinals are only logged.
     */
    @Override
    public void dispatch(SignalMessage msg) {
        EventCode code = msg.code();
        DebugLog.logDebugIfEnabled(TAG, "dispatch(): msg code = " + code);
        // dispatch on the EventCode ordinal
        switch (code.ordinal()) {
            case 1:
                handleOfferProxy(msg);
                break;
            case 3:
                handleAnswer(msg);
                break;
            case 5:
                handleIceCandidate(msg);
                break;
            case 6:
                handleByeProxy(msg);
                break;
            case 7:
                handleSpeakerStatusProxy(msg);
                break;
            case 12:
                handleLoginEvent(msg);
                break;
            case 13:
                handleKeyLocked(msg);
                break;
            case 8:
                callManager.getCallbacks().onVoipReady(true);
                break;
            case 14:
                handleKeyUnlocked(msg);
                break;
            case 9:
                handleMessageProxy(msg);
                break;
            case 10:
                handleP2pMessage(msg);
                break;
            default:
                DebugLog.logWarn(TAG, "unknown request, " + msg);
                break;
        }
    }

    /**
     * WebRTC event handler passed to the peer-connection factory. It sends local signaling, adds
     * queued candidates for the callee, and ends the foreground call on disconnect or error.
     */
    private RTCPeerConnectionClient.IPeerConnectionEventHandler peerConnectionHandler = new RTCPeerConnectionClient.IPeerConnectionEventHandler() {
        @Override
        public void onLocalDescription(SessionDescription sdp) {
            synchronized (callManager.lock) {
                DebugLog.logInfo(TAG, "on local desc");

                if (callManager.hasForegroundCall()) {
                    final VoipCall call = callManager.foregroundCall;

                    // The role is decided per call by whether toNumber equals the local account;
                    // makeRtcCall passes the local account as its fourth VoipCall argument, and
                    // handleOffer passes msg.to() third.
                    boolean isCaller = call.getToNumber().equals(getLocalAccount());
                    final SignalMessage msg;
                    if (isCaller) {
                        msg = createOfferMessage(call, sdp);
                    } else {
                        msg = createAnswerMessage(call, sdp);
                    }

                    //use ACK mode for caller
                    if (isCaller) {
                        // The offer travels only by push, because signalMessageByWebsocket ignores
                        // EventCode.offer. Replies arrive through this handler, keyed by EventCode
                        // ordinal.
                        signalMessageByFcmPush(false, msg, new ISignalMessageHandler() {
                            @Override
                            public void handle(SignalMessage message) {
                                synchronized (callManager.lock) {
                                    if (!callManager.hasForegroundCall()) {
                                        //ended call
                                        DebugLog.logWarnIfEnabled(TAG, "fg call:" + call + " is ended before signaling ack");
                                        return;
                                    }

                                    // dispatch on the EventCode ordinal
                                    switch (message.code().ordinal()) {
                                        // Ordinal 2 carries the callee's offer ack. It is used
                                        // only if the acked call is still the foreground call,
                                        // compared with equals on the call ids.
                                        case 2:
                                            if (isCaller) {
                                                DebugLog.logInfoIfEnabled(TAG, "got offer ack, " + message);
                                                if (callManager.hasForegroundCall()) {
                                                    if (call.getCallId().equals(callManager.foregroundCall.getCallId())) {
                                                        String dataString = "";
                                                        boolean isFromContact = true;
                                                        try {
                                                            JSONObject dataObject = new JSONObject(message.data());
                                                            dataString = dataObject.optString("bContact");
                                                            isFromContact = Boolean.valueOf(dataString);
                                                        } catch (JSONException e) {
                                                            DebugLog.logWarn(TAG, Log.getStackTraceString(e));
                                                        }
                                                        // Example: {"bContact":"false"} gives dataString
                                                        // "false" and isFromContact false, so state 5 is
                                                        // set. A missing bContact leaves dataString "" and
                                                        // the state unchanged. Any text other than "true"
                                                        // also counts as false.
                                                        if (dataString.length() > 0 && !isFromContact) {
                                                            call.setState(5);
                                                        }

                                                        callManager.getCallbacks().onCallOutgoing(call, message);

                                                        // start prompt ringing
                                                        RingHelper ringProcess = new RingHelper(callManager.getContext());
                                                        // The ring helper is stored under ring_helper so
                                                        // onIceConnected and endRtcCall can stop the
                                                        // caller's prompt ring.
                                                        call.putExtra("ring_helper", ringProcess);
                                                        ringProcess.startRing();

                                                        // ring timeout
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                synchronized (callManager.lock) {
                                                                    if (!callManager.hasForegroundCall()) {
                                                                        return;
                                                                    }
                                                                    // Same 60000 ms rule as startCalleeRingTimeout:
                                                                    // state 9 and end only if this call is still
                                                                    // foreground, ICE is not connected, and the call was
                                                                    // not marked ended.
                                                                    if (call.getCallId() == callManager.foregroundCall.getCallId()) {
                                                                        if (peerConnection != null && !peerConnection.isIceConnected()) {
                                                                            if (!call.isEnded()) {
                                                                                DebugLog.logWarnIfEnabled(TAG, "[caller]ring timeout for " + call);
                                                                                call.setState(9);
                                                                                callManager.endCall();
                                                                            } else {
                                                                                DebugLog.logInfoIfEnabled(TAG, "ignore ring timeout for " + call);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        DebugLog.logWarnIfEnabled(TAG, "[caller]warning, ring timeout for " + call);
                                                                    }
                                                                }
                                                            }
                                                        }, 60000L);
                                                    }
                                                } else {
                                                    DebugLog.logWarnIfEnabled(TAG, "ignored, fg call doesn't exist," + call);
                                                }
                                            }
                                            break;
                                        case 12:
                                            //  format:
                                            //  error-CID,
                                            //  networkerror-CID,
                                            DebugLog.logWarn(TAG, "onLocalDescription, error:" + message.data());
                                            // Example: "timeout-" plus the call id gives pos 7,
                                            // cid matches, and state 6 is set. "networkerror-..."
                                            // sets 14. Either way onCallOutgoing is told before
                                            // the call ends. Data without any dash ends the call
                                            // only if it contains BadDeviceToken.
                                            int pos = message.data().indexOf("-");
                                            if (pos > -1) {
                                                String cid = message.data().substring(pos + 1);
                                                if (cid.equals(callManager.foregroundCall.getCallId().toString())) {
                                                    //signaling timeout or failed, no need for ice flow, end call
                                                    if (message.data().contains("networkerror-")) {
                                                        call.setState(14);
                                                    } else if (message.data().contains("timeout-")) {
                                                        call.setState(6);
                                                    }
                                                    callManager.getCallbacks().onCallOutgoing(call, message);
                                                    callManager.endCall();
                                                } else {
                                                    DebugLog.logError(TAG, "got signaling timeout for " + cid + " but foreground call is " + callManager.foregroundCall.getCallId().toString());
                                                }
                                            } else {
                                                DebugLog.logError(TAG, "got signaling timeout for " + message.data() + " but foreground call is " + callManager.foregroundCall.getCallId().toString());

                                                if (message.data().contains("BadDeviceToken")) {
                                                    call.setState(6);
                                                    callManager.getCallbacks().onCallOutgoing(call, message);
                                                    callManager.endCall();
                                                }
                                            }
                                            break;
                                        case 13:
                                            DebugLog.logWarn(TAG, "remote key locked");
                                            // States 7, 8, 13 and 21 follow the same pattern; only
                                            // the last two also report the failure through
                                            // onCallOutgoing before ending.
                                            call.setState(7);
                                            callManager.endCall();
                                            break;
                                        case 15:
                                            DebugLog.logWarn(TAG, "remote peer offline");
                                            call.setState(8);
                                            callManager.endCall();
                                            break;
                                        case 16:
                                            DebugLog.logWarn(TAG, "account expired");
                                            call.setState(13);
                                            callManager.getCallbacks().onCallOutgoing(call, message);
                                            callManager.endCall();
                                            break;
                                        case 17:
                                            DebugLog.logWarn(TAG, "account expired");
                                            call.setState(21);
                                            callManager.getCallbacks().onCallOutgoing(call, message);
                                            callManager.endCall();
                                            break;
                                        default:
                                            DebugLog.logWarnIfEnabled(TAG, "unknown msg: " + message);
                                            break;
                                    }
                                }
                            }
                        }, 20000L);
                    } else {
                        // The callee's answer goes over the websocket through signalAnswer, and
                        // this handler receives replies only when the signaling manager is
                        // missing.
                        signalMessageByWebsocket(msg, new ISignalMessageHandler() {
                            @Override
                            public void handle(SignalMessage message) {
                                synchronized (callManager.lock) {
                                    if (!callManager.hasForegroundCall()) {
                                        //ended call
                                        DebugLog.logWarnIfEnabled(TAG, "fg call:" + call + " is ended before signaling ack");
                                        return;
                                    }

                                    // dispatch on the EventCode ordinal
                                    switch (message.code().ordinal()) {
                                        case 0:
                                            if (isCaller) {
                                                DebugLog.logInfoIfEnabled(TAG, "got offer ack, " + message);
                                                if (callManager.hasForegroundCall()) {
                                                    if (call.getCallId().equals(callManager.foregroundCall.getCallId())) {
                                                        String dataString = "";
                                                        boolean isFromContact = true;
                                                        try {
                                                            JSONObject dataObject = new JSONObject(message.data());
                                                            dataString = dataObject.optString("bContact");
                                                            isFromContact = Boolean.valueOf(dataString);
                                                        } catch (JSONException e) {
                                                            DebugLog.logWarn(TAG, Log.getStackTraceString(e));
                                                        }
                                                        if (dataString.length() > 0 && !isFromContact) {
                                                            call.setState(5);
                                                        }

                                                        callManager.getCallbacks().onCallOutgoing(call, message);

                                                        // start prompt ringing
                                                        RingHelper ringProcess = new RingHelper(callManager.getContext());
                                                        call.putExtra("ring_helper", ringProcess);
                                                        ringProcess.startRing();

                                                        // ring timeout
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                synchronized (callManager.lock) {
                                                                    if (!callManager.hasForegroundCall()) {
                                                                        return;
                                                                    }
                                                                    if (call.getCallId() == callManager.foregroundCall.getCallId()) {
                                                                        if (peerConnection != null && !peerConnection.isIceConnected()) {
                                                                            if (!call.isEnded()) {
                                                                                DebugLog.logWarnIfEnabled(TAG, "[caller]ring timeout for " + call);
                                                                                call.setState(9);
                                                                                callManager.endCall();
                                                                            } else {
                                                                                DebugLog.logInfoIfEnabled(TAG, "ignore ring timeout for " + call);
                                                                            }
                                                                        }
                                                                    } else {
                                                                        DebugLog.logWarnIfEnabled(TAG, "[caller]warning, ring timeout for " + call);
                                                                    }
                                                                }
                                                            }
                                                        }, 60000L);
                                                    }
                                                } else {
                                                    DebugLog.logWarnIfEnabled(TAG, "ignored, fg call doesn't exist," + call);
                                                }
                                            }
                                            break;
                                        case 12:
                                            //  format:
                                            //  error-CID,
                                            //  networkerror-CID,
                                            DebugLog.logWarn(TAG, "onLocalDescription, error:" + message.data());
                                            int pos = message.data().indexOf("-");
                                            if (pos > -1) {
                                                String cid = message.data().substring(pos + 1);
                                                if (cid.equals(callManager.foregroundCall.getCallId().toString())) {
                                                    //signaling timeout or failed, no need for ice flow, end call
                                                    if (message.data().contains("networkerror-")) {
                                                        call.setState(14);
                                                    } else if (message.data().contains("timeout-")) {
                                                        call.setState(6);
                                                    }
                                                    callManager.getCallbacks().onCallOutgoing(call, message);
                                                    callManager.endCall();
                                                } else {
                                                    DebugLog.logError(TAG, "got signaling timeout for " + cid + " but foreground call is " + callManager.foregroundCall.getCallId().toString());
                                                }
                                            } else {
                                                DebugLog.logError(TAG, "got signaling timeout for " + message.data() + " but foreground call is " + callManager.foregroundCall.getCallId().toString());

                                                if (message.data().contains("BadDeviceToken")) {
                                                    call.setState(6);
                                                    callManager.getCallbacks().onCallOutgoing(call, message);
                                                    callManager.endCall();
                                                }
                                            }
                                            break;
                                        case 13:
                                            DebugLog.logWarn(TAG, "remote key locked");
                                            call.setState(7);
                                            callManager.endCall();
                                            break;
                                        case 15:
                                            DebugLog.logWarn(TAG, "remote peer offline");
                                            call.setState(8);
                                            callManager.endCall();
                                            break;
                                        case 16:
                                            DebugLog.logWarn(TAG, "account expired");
                                            call.setState(13);
                                            callManager.getCallbacks().onCallOutgoing(call, message);
                                            callManager.endCall();
                                            break;
                                        case 17:
                                            DebugLog.logWarn(TAG, "receiver account expired");
                                            call.setState(21);
                                            callManager.getCallbacks().onCallOutgoing(call, message);
                                            callManager.endCall();
                                            break;
                                        default:
                                            DebugLog.logWarnIfEnabled(TAG, "unknown msg: " + message);
                                            break;
                                    }
                                }
                            }
                        }, 20000L);
                    }

                    //handle pending iceCandidates
                    if (!isCaller) {
                        //callee add remote ice pending to pc
                        DebugLog.logInfo(TAG, "add pending ice candidates: " + pendingIceCandidates.size());
                        // Candidates queued before the call existed are added only if their id
                        // matches this call; the clear below also discards those for other ids.
                        for (Object item : pendingIceCandidates) {
                            Pair pair = (Pair) item;

                            String cid = (String) pair.first;
                            IceCandidate iceCandidate = (IceCandidate) pair.second;
                            if (cid.equals(callManager.foregroundCall.getCallId().toString())) {
                                peerConnection.addRemoteIceCandidate(iceCandidate);
                            }
                        }
                        pendingIceCandidates.clear();

                        //callee start RTCStatsReportsReceiver
                        peerConnection.enableStatsEvents(true, 100);
                    }
                } else {
                    DebugLog.logError(TAG, "FATAL: no existing foreground call, call failed");
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate ice) {
            DebugLog.logInfo(TAG, "onIceCandidate: on ice candidate");
            if (callManager.hasForegroundCall()) {
                final VoipCall call = callManager.foregroundCall;
                boolean isCaller = call.getToNumber().equals(getLocalAccount());
                DebugLog.logDebugFormat(TAG, "onIceCandidate: on ice candidate, isCaller = %b", isCaller);
                SignalMessage msg;
                if (isCaller) {
                    msg = createCallerIceMessage(call, ice);
                } else {
                    msg = createCalleeIceMessage(call, ice);
                }

                signalMessage(msg);
            } else {
                DebugLog.logError(TAG, "onIceCandidate: FATAL: no existing foreground call, call failed");
            }
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            for (IceCandidate iceCandidate : iceCandidates) {
                DebugLog.logInfo(TAG, "on ice candidate removed, " + iceCandidate);
            }
        }

        @Override
        public void onIceConnected() {
            synchronized (callManager.lock) {
                DebugLog.logInfo(TAG, "on ice connected");

                if (callManager.hasForegroundCall()) {
                    final VoipCall call = callManager.foregroundCall;
                    DebugLog.logInfoIfEnabled(TAG, "on ice connected, call:" + call);
                    IRing ringProcess = (IRing) call.getExtra("ring_helper");
                    if (ringProcess != null) {
                        ringProcess.stopRing();
                        call.markEnded();
                        DebugLog.logInfo(TAG, "ignore ring timeout");
                    }
                    callManager.getCallbacks().onCallAnswered(call);
                } else {
                    DebugLog.logWarn(TAG, "on ice connected, but no foreground call");
                }
            }
        }

        @Override
        public void onIceDisconnected() {
            DebugLog.logInfo(TAG, "on ice disconnected");

            //add delay to disconnect
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (callManager.lock) {
                        if (callManager.hasForegroundCall()) {
                            DebugLog.logWarn(TAG, "end call by ice disconnected");
                            callManager.foregroundCall.setState(10);
                            callManager.endCall();
                        } else {
                            DebugLog.logWarn(TAG, "on ice disconnected, but no foreground call");
                        }
                    }
                }
            }, 2000L);
        }

        @Override
        public void onPeerConnectionClosed() {
            DebugLog.logInfo(TAG, "on peer connection closed");
        }

        @Override
        public void onPeerConnectionStatsReady(StatsReport[] statsReports) {
            if (statsReports != null) {
                for (StatsReport report : statsReports) {
                }
            }
        }

        @Override
        public void onPeerConnectionError(String description) {
            DebugLog.logWarn(TAG, "on peer connection error, " + description);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (callManager.lock) {
                        if (callManager.hasForegroundCall()) {
                            DebugLog.logWarn(TAG, "end call by ice connection error");
                            callManager.foregroundCall.setState(17);
                            callManager.endCall();
                        } else {
                            DebugLog.logWarn(TAG, "on ice connection error, but no foreground call");
                        }
                    }
                }
            });
        }
    };

    /**
     * Sends a generic EventCode.msg message through the push service under a new random UUID. An
     * empty receiver, empty data or a missing local account answers the handler with an "argument
     * invalid" error message and sends nothing.
     */
    public void sendMessageByFcmPush(boolean bFallbackFCM, String receiver, String dataString, ISignalMessageHandler handler, long timeout) {
        if (TextUtils.isEmpty(receiver)) {
            DebugLog.logError(TAG, "sendMessageByFCMPush: receiverAccount should not be empty");
            if (handler != null) {
                handler.handle(new SignalMessage(EventCode.error, "argument invalid"));
            }
            return;
        }
        if (TextUtils.isEmpty(dataString)) {
            DebugLog.logError(TAG, "sendMessageByFCMPush: data should not be empty");
            if (handler != null) {
                handler.handle(new SignalMessage(EventCode.error, "argument invalid"));
            }
            return;
        }

        DebugLog.logDebugFormatIfEnabled(TAG, "sendMessageByFCMPush(): receiver account = %s", receiver);

        String localAccount = getLocalAccount();

        if (TextUtils.isEmpty(localAccount)) {
            DebugLog.logWarn(TAG, "sendMessageByFCMPush: senderAccount should not be empty");
            if (handler != null) {
                handler.handle(new SignalMessage(EventCode.error, "argument invalid"));
            }
            return;
        }

        SignalMessage signalMessage = new SignalMessage(SignalMessage.Type.req, localAccount, receiver, EventCode.msg, dataString, UUID.randomUUID());
        signalMessageByFcmPush(bFallbackFCM, signalMessage, handler, timeout);
    }

    /**
     * Tells the remote side about a local speaker change over the websocket; without a foreground
     * call it only logs.
     */
    void sendSpeakerStatusRtc(boolean isOn) {
        DebugLog.logDebug(TAG, "sendSpeakerStatusRtc()");

        final VoipCall call = callManager.getForegroundCall();
        if (call != null) {
            signalMessage(createSpeakerStatusMessage(call, isOn));
        } else {
            DebugLog.logWarn(TAG, "sendSpeakerStatusRtc: speaker toggle failed, call no exist");
        }
    }

    /**
     * Mutes or unmutes local audio under callManager.lock, and does nothing when no peer
     * connection exists.
     */
    void setAudioEnabled(boolean bEnable) {
        synchronized (callManager.lock) {
            if (peerConnection != null) {
                DebugLog.logInfo(TAG, "setAudioEnabled:" + bEnable);
                peerConnection.setAudioEnabled(bEnable);
            }
        }
    }

    /**
     * Fire-and-forget websocket send with no reply handler and no timeout.
     */
    public void signalMessage(SignalMessage msg) {
        signalMessageByWebsocket(msg, null, 0L);
    }

    /**
     * Maps each EventCode to a VoipSignalingManager call. The handler argument is used only when
     * signalingManager is null, to report an error, and timeout is not used in this method. offer
     * is ignored because offers travel by push. Codes not listed are only logged.
     */
    public void signalMessageByWebsocket(final SignalMessage msg, ISignalMessageHandler handler, long timeout) {
        DebugLog.logDebug(TAG, "signalMessageByWebsocket: msg code: " + msg.code().toString());
        if (signalingManager == null) {
            DebugLog.logError(TAG, "signalMessageByWebsocket: voipSignalingManager should not be null");
            if (handler != null) {
                handler.handle(new SignalMessage(EventCode.error, "argument invalid"));
            }
            return;
        }

        switch (msg.code()) {
            case answer:
                signalingManager.signalAnswer(msg.id().toString(), msg.data());
                break;

            case answer_ack:
                //answer ack to callee
                String mid_answer = msg.id().toString() + "_answerack";
                // Ack ids carry a suffix. Example: call id U gives "U_answerack" here and
                // "U_offerack" for offer_ack, while the plain ack used for ICE candidates keeps U
                // unchanged.
                signalingManager.signalAck(mid_answer, msg.data());
                break;
            case offer:
                //do nothing
                break;
            case offer_ack:
                String mid = msg.id().toString() + "_offerack";
                signalingManager.signalAck(mid, msg.data());
                break;
            case onicecandidate:
                //ice candidate
                signalingManager.signalIcedCandidate(msg.id().toString(), msg.data());
                break;

            case ack:
                //ack
                signalingManager.signalAck(msg.id().toString(), msg.data());
                break;

            case bye:
                DebugLog.logWarn(TAG, "signalMessageByWebsocket: signalBye");
                signalingManager.signalBye(msg.id().toString(), msg.data());

                // this.handler is the controller's Handler field, not the handler parameter; it
                // closes the signaling manager 1000 ms after the bye is sent.
                if (this.handler != null) {
                    Runnable delayCloseTask = new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.logWarn(TAG, "signalMessageByWebsocket: close");
                            signalingManager.close();
                        }
                    };
                    this.handler.postDelayed(delayCloseTask, 1000L);
                }
                break;

            case speakerstatus:
                DebugLog.logDebug(TAG, "signalMessageByWebsocket: speakerstatus");
                signalingManager.signalSpeaker(msg.id().toString(), msg.data());
                break;

            default:
                DebugLog.logWarn(TAG, "signalMessageByWebsocket missing msg code: " + msg.code().toString());
                break;
        }

    }


    /**
     * Sends a call-end backup command through the push service as a bye from toNumber to
     * fromNumber. The JSON carries cat and cmd, the whole P2PBackUpR2Call serialized by Gson as
     * inputString, its from, callTo and durationMs fields, and the call id as messageId.
     */
    public void sendCallEndBackup(VoipCall voipCall, ISignalMessageHandler handler, long timeout) {
        if (signalingService == null) {
            DebugLog.logError(TAG, "signalMessageByFCMPush: signalingService should not be null");
            if (handler != null) {
                handler.handle(new SignalMessage(EventCode.error, "argument invalid"));
            }
            return;
        }

        P2PBackUpR2Call p2PBackUpR2Call = new P2PBackUpR2Call();

        p2PBackUpR2Call.from = voipCall.getToNumber();
        p2PBackUpR2Call.callTo = voipCall.getFromNumber();
        // durationMs carries getStartTime() converted to text.
        p2PBackUpR2Call.durationMs = String.valueOf(voipCall.getStartTime());

        //convert to backUpCommand json
        JSONObject backUpCommandJsonObject = new JSONObject();
        try {
            backUpCommandJsonObject.put("cat", p2PBackUpR2Call.cat);
            backUpCommandJsonObject.put("cmd", p2PBackUpR2Call.cmd);

            String inputString = new Gson().toJson(p2PBackUpR2Call);
            backUpCommandJsonObject.put("inputString", inputString);

            backUpCommandJsonObject.put("from", p2PBackUpR2Call.from);
            backUpCommandJsonObject.put("callTo", p2PBackUpR2Call.callTo);
            backUpCommandJsonObject.put("durationMs", p2PBackUpR2Call.durationMs);
            backUpCommandJsonObject.put("messageId", voipCall.getCallId());

            SignalMessage signalMessage = new SignalMessage(SignalMessage.Type.req, voipCall.getToNumber(), voipCall.getFromNumber(), EventCode.bye, backUpCommandJsonObject.toString(), voipCall.getCallId());

            signalingService.sendTo(false, signalMessage, handler, timeout);
        } catch (JSONException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Registers the fake-mode push token for the local account through the signaling service; the
     * callback receives the result.
     */
    public void updateFakeModeToken(retrofit2.Callback callback) {
        DebugLog.logDebugIfEnabled(TAG, "updateFakeModeToken()");

        String account = getLocalAccount();
        String token = getFakeModeFcmToken();
        signalingService.updateFakeModeDeviceToken(account, token, callback);
    }

    /**
     * Reads fcmtoken from the private "voip" preferences and returns "" when it is unset;
     * updateToken sends it.
     */
    public String getFcmToken() {
        SharedPreferences preferences = callManager.getContext().getSharedPreferences("voip", Context.MODE_PRIVATE);
        return preferences.getString("fcmtoken", "");
    }

    /**
     * Registers the current push token for the local account through the signaling service.
     */
    public void updateToken(final retrofit2.Callback callback){
        DebugLog.logDebugIfEnabled(TAG, "updateToken()");

        String account = getLocalAccount();
        String token = getFcmToken();
        signalingService.updateDeviceToken(account, token, callback);
    }

    @Override
    public void subscriptionMessageReceived(Boolean isCaller, String channel, String subscriptionMessage) {
        DebugLog.logDebugFormat(TAG,"subscriptionMessageReceived(): isCaller = %b, channel = %s", isCaller, channel);

        final VoipCall call = callManager.foregroundCall;

        if (call == null) {
            DebugLog.logWarn(TAG, "subscriptionMessageReceived: no foreground call, pending this subscriptionMessage");
            VoipSubscriptionMessage voipSubscriptionMessage = new VoipSubscriptionMessage(isCaller, channel, subscriptionMessage);
            pendingSubscriptionMessages.add(new Pair<> (channel, voipSubscriptionMessage));
            return;
        }

        // Example: "<uuid>_calleebye" splits into the uuid and "calleebye", giving a bye from
        // fromNumber to toNumber. A channel with two underscores gives length 3 and is dropped.
        String[] channelPart = channel.split("_");
        if (channelPart.length != 2) {
            DebugLog.logErrorFormat(TAG, "subscriptionMessageReceived: channel info is invalid, length = %d", channelPart.length);
            return;
        }

        String cid = channelPart[0];
        String direction = channelPart[1];
        SignalMessage signalMessage = null;
        switch (direction) {
            case "answer":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getFromNumber(), call.getToNumber(), EventCode.answer, subscriptionMessage, UUID.fromString(cid));
                break;
            case "answerack":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.resp, call.getFromNumber(), call.getToNumber(), EventCode.ack, subscriptionMessage, UUID.fromString(cid));
                break;
            case "callericedcandidate":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getToNumber(), call.getFromNumber(), EventCode.onicecandidate, subscriptionMessage, UUID.fromString(cid));
                break;
            case "calleeicedcandidate":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getFromNumber(), call.getToNumber(), EventCode.onicecandidate, subscriptionMessage, UUID.fromString(cid));
                break;
            case "calleebye":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getFromNumber(), call.getToNumber(), EventCode.bye, subscriptionMessage, UUID.fromString(cid));
                break;
            case "callerbye":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getToNumber(), call.getFromNumber(), EventCode.bye, subscriptionMessage, UUID.fromString(cid));
                break;
            case "offerack":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.resp, call.getToNumber(), call.getFromNumber(), EventCode.offer_ack, subscriptionMessage, UUID.fromString(cid));
                break;
            case "calleespeakerstatus":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getFromNumber(), call.getToNumber(), EventCode.speakerstatus, subscriptionMessage, UUID.fromString(cid));
                break;
            case "callerspeakerstatus":
                signalMessage =
                        new SignalMessage(SignalMessage.Type.req, call.getToNumber(), call.getFromNumber(), EventCode.speakerstatus, subscriptionMessage, UUID.fromString(cid));
                break;
            default:
                DebugLog.logErrorFormat(TAG, "subscriptionMessageReceived: no handle this channel = %s", channel);
                break;
        }

        // hand over to the signaling service
        if (signalingService != null && signalMessage != null) {
            // An unknown direction leaves signalMessage null, so nothing is handed on.
            signalingService.signalMessageHandler(signalMessage);
        }
    }

    /**
     * Assumes handleOffer has built the peer connection; the resulting answer SDP is sent from
     * onLocalDescription.
     */
    void answerRtcCall() {
        DebugLog.logInfo(TAG, "answer rtc call");
        peerConnection.createAnswer();
    }

    /**
     * Tears the call down in a fixed order. First any pending outgoing starter is removed, then
     * under callManager.lock the peer connection is closed and cleared. The ring is stopped and
     * the foreground call removed, and only then are onCallEnded and the bye issued, both using
     * the call captured beforehand.
     */
    void endRtcCall() {
        DebugLog.logDebug(TAG, "endRtcCall()");

        //force cancel call starter
        if (pendingCallStarter != null) {
            handler.removeCallbacks(pendingCallStarter);
            pendingCallStarter = null;
        }


        synchronized (callManager.lock) {
            DebugLog.logDebug(TAG, "endRtcCall: end rtc call");
            if (peerConnection != null) {
                peerConnection.close();
                peerConnection = null;
            }

            VoipCall call = callManager.getForegroundCall();

            if (call != null) {
                IRing ringProcess = (IRing) call.getExtra("ring_helper");
                if (ringProcess != null) {
                    ringProcess.stopRing();
                }
                // The bye is built from the local call variable because the foreground call has
                // already been removed; createByeMessage does not read it.
                callManager.removeForegroundCall();
                callManager.getCallbacks().onCallEnded(call);
                signalMessage(createByeMessage(call));
                DebugLog.logDebug(TAG, "endRtcCall: sent bye");
            } else {
                DebugLog.logWarn(TAG, "endRtcCall: end rtc call failed, call no exist");
            }
        }
    }
}
