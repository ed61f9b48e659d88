package bramevio.trueme.model;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipCallEvent;
import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.service.VoipCall;
import bramevio.trueme.service.VoipService;

import filelist.FileItem;

import app.util.DebugLog;
import app.util.NotificationIdHelper;
import util.FileUtils;

import app.notification.NotificationHelper;
import com.ix.sdk.key.KeyProxyManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Singleton holding contact and call state and the call logs of contacts.
 * Registered {@link OnSwitchboardListener}s are informed of changes.
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {

    private final static String TAG = DebugLog.getTagPrefix() + SwitchboardManager.class.getSimpleName();

    private Context mContext;
    private SharedPrefManager mSharedPrefManager;

    private final List<OnSwitchboardListener> mOnSwitchboardListeners = Collections.synchronizedList(new ArrayList<>());

    private Map<String, Bitmap> mRR2TicketImageMap = new HashMap<>();  // uid to ticket image
    private Map<String, ArrayList<BulletinInfo>> mContactListRR2BulletinMap = new HashMap<>();
    private final List<FileItem> itemsToBatchDownload = new ArrayList<>();

    private MsgHandler mHandler;
    private LogItem mCallLogItem;

    private ContactShortcut mMakeCallContact;
    private ContactShortcut mRingContact;
    private ContactShortcut mTalkContact;
    private ContactShortcut mCallStateContact;

    /**
     * Calling state id: 3 is talking, and onNotifyIncomingCall sets 2.
     */
    private int mCallingState = 0;

    private VoipCallEvent mVoipCallEvent;

    private boolean mbEditContactMode = false;
    private boolean mbToggleSpeakerOn = false;
    private boolean mbToggleMute = false;
    private boolean mbSpeakerphoneOn = false;
    private boolean mbMicrophoneMute = false;
    private boolean mbCallDurationStart = false;
    private long mCallDuration = 0L;
    /**
     * Wall clock time when the current talk's duration started.
     */
    private long mCallStartTimeMillis = 0L;

    @Override
    public void onVoipRubyRegistrationCommandReceived(VoipRubyRegistrationCommand oVoipRubyRegistrationCommand) {
        DebugLog.logDebug(TAG, "onVoipRubyRegistrationCommandReceived()");

    }

    /**
     * Called when a talking call has ended.
     *
     * @param otherPartyAccount party's voip account
     * @param mode  make call or receive call
     */
    public void onNotifyEndCallByTalk(String otherPartyAccount, String mode) {

        DebugLog.logInfo(TAG, "onNotifyEndCallByTalk()");

        if(otherPartyAccount == null) {
            DebugLog.logError(TAG, "onNotifyEndCallByTalk: callFromAccount should not be null");
            return;
        }

        // Placeholder contact built from the account, with the username being the account without
        // its domain. It is used as the key for the map lookup and as the peer when no stored
        // contact matches.
        ContactShortcut noInMapCurrentShortcut = new ContactShortcut(
                1,
                "-1",
                "0",
                FileUtils.getVoipWithoutDomain2(otherPartyAccount),  // username
                otherPartyAccount,
                "", "", "",
                true,
                "", ""
        );
        ContactShortcut inMapCurrentShortcut = getContactFromMap(noInMapCurrentShortcut);
        if(inMapCurrentShortcut != null) {
            DebugLog.logInfoFormatIfEnabled(TAG, "In Map: user name = %s, sip account = %s", inMapCurrentShortcut.getUsername(), inMapCurrentShortcut.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG, "No in Map: user name = %s, sip account = %s", noInMapCurrentShortcut.getUsername(), noInMapCurrentShortcut.getSipAccount());
        }

        // mode must not be null, or equals throws. Values other than "call_in" and "call_out" do
        // nothing.
        if(mode.equals("call_in")) {
            final ContactShortcut senderContact = (inMapCurrentShortcut != null) ? inMapCurrentShortcut : noInMapCurrentShortcut;
            NotificationIdHelper.getNotificationId(senderContact.getEmail());

            final ContactShortcut finalReceiverContact = mSharedPrefManager.loadSignUpContact();
            DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCall end by talk Log");
            RubyLogManager.getInstance(mContext).addIncomingCallLog(false, senderContact, finalReceiverContact, new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {
                    DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCall end by talk Log");
                    if(logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }

                    setLastLogToContact(logItem);

                    VoipCallEvent oCallEndEvent = new VoipCallEvent(
                            senderContact.getEmail(),
                            finalReceiverContact.getEmail(),
                            "call_incoming",
                            12,
                            senderContact,
                            finalReceiverContact
                    );
                    VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(oCallEndEvent);
                    // The created time is stored in whole seconds, cut off by integer division.
                    // For example, 12345 ms is stored as 12.
                    SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(logItem.getCreatedDatetime()/1000L);
                }

                @Override
                public void onDeleteLog(LogItem logItem) { }

                @Override
                public void onLogList(List<LogItem> logItemList) { }
            });

        } else if(mode.equals("call_out")) {
            final ContactShortcut senderContact = mSharedPrefManager.loadSignUpContact();
            final ContactShortcut receiverContact = (inMapCurrentShortcut != null) ? inMapCurrentShortcut : noInMapCurrentShortcut;
            NotificationIdHelper.getNotificationId(receiverContact.getEmail());
            DebugLog.logInfo(TAG, "RubyLogManager: addOutgoingCall end by talk Log");
            // Only the outgoing branch stops the VoIP call here, and it does so before the log is
            // written. The incoming branch leaves the call alone.
            stopVoipCall();
            RubyLogManager.getInstance(mContext).addOutgoingCallLog(false, senderContact, receiverContact, new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {
                    if(logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }

                    setLastLogToContact(logItem);

                    VoipCallEvent oCallEvent = new VoipCallEvent(
                            senderContact.getEmail(),
                            receiverContact.getEmail(),
                            "call_outgoing",
                            11,
                            senderContact,
                            receiverContact
                    );
                    VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(oCallEvent);
                    SharedPrefManager.getInstance(mContext).saveLastMissCallCreateTime(logItem.getCreatedDatetime()/1000L);
                }
                @Override
                public void onDeleteLog(LogItem logItem) { }

                @Override
                public void onLogList(List<LogItem> logItemList) { }
            });
        }

    }

    /**
     * Called when a missed call was ended by a manual hangup.
     *
     * @param otherPartyAccount party's voip account
     * @param mode  make call or receive call
     */
    public void onNotifyEndMissCallByManuelHangup(String otherPartyAccount, String mode) {
        DebugLog.logInfo(TAG, "onNotifyEndMissCallByManuelHangup()");

        if(otherPartyAccount == null) {
            DebugLog.logError(TAG, "onNotifyEndMissCallByManuelHangup: callFromAccount should not be null");
            return;
        }

        ContactShortcut noInMapCurrentShortcut = new ContactShortcut(
                1,
                "-1",
                "0",
                FileUtils.getVoipWithoutDomain2(otherPartyAccount),  // username
                otherPartyAccount,
                "", "", "",
                true,
                "", ""
        );
        ContactShortcut inMapCurrentShortcut = getContactFromMap(noInMapCurrentShortcut);
        if(inMapCurrentShortcut != null) {
            DebugLog.logInfoFormatIfEnabled(TAG, "In Map: user name = %s, sip account = %s", inMapCurrentShortcut.getUsername(), inMapCurrentShortcut.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG, "No in Map: user name = %s, sip account = %s", noInMapCurrentShortcut.getUsername(), noInMapCurrentShortcut.getSipAccount());
        }

        // For a missed call only "call_in" posts an event, with code 15, and no log is added.
        // "call_out" does nothing.
        if(mode.equals("call_in")) {
            final ContactShortcut senderContact = (inMapCurrentShortcut != null) ? inMapCurrentShortcut : noInMapCurrentShortcut;
            final ContactShortcut finalReceiverContact = mSharedPrefManager.loadSignUpContact();
            DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCall end by talk Log");

            VoipCallEvent oCallEndEvent = new VoipCallEvent(
                    senderContact.getEmail(),
                    finalReceiverContact.getEmail(),
                    "call_incoming",
                    15,
                    senderContact,
                    finalReceiverContact
            );
            VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(oCallEndEvent);
        }
    }

    /**
     * Called for an incoming call.
     *
     * @param call              currently incoming call
     * @param contactShortcut   if not get contactShortcut, get username from voip account
     * @param bHasOnCallRunning passed on to the incoming call log
     */
    public void onNotifyIncomingCall(VoipCall call, ContactShortcut contactShortcut, boolean bHasOnCallRunning) {
        DebugLog.logInfo(TAG, "onNotifyIncomingCall()");

        if(call == null) {
            DebugLog.logError(TAG, "onNotifyIncomingCall: call should not be null");
            stopVoipCall();
            return;

        }

        // For incoming calls the peer account is read from getToNumber. Each early exit below
        // stops the call, so an incoming call never stays up without a state.
        String voipAccount = call.getToNumber();
        if(TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "onNotifyIncomingCall: voipAccount should not be empty");
            stopVoipCall();
            return;
        }
        DebugLog.logDebugFormatIfEnabled(TAG, "onNotifyIncomingCall: voipAccount = %s", voipAccount);

        RubyCloudManager oRubyCloudManager = RubyCloudManager.getInstance(mContext);
        if(!oRubyCloudManager.isOOBECompleted()) {
            DebugLog.logError(TAG, "onNotifyIncomingCall: No Authentication.");
            stopVoipCall();
            return;
        }

        ContactShortcut currentShortcut = new ContactShortcut(
                1,
                "-1",
                "0",
                FileUtils.getVoipWithoutDomain2(voipAccount),  // username
                voipAccount,
                "", "", "",
                true,
                "", ""
        );
        // Only the username is taken from the given contact; the sip account always comes from the
        // call.
        if(contactShortcut != null) {
            currentShortcut.setUsername(contactShortcut.getUsername()); // username from the given contact, sip account from the call
        }


        ContactShortcut existShortcut = getContactFromMap(currentShortcut);
        if(existShortcut != null) {
            DebugLog.logInfoFormatIfEnabled(TAG, "In Map: user name = %s, sip account = %s", existShortcut.getUsername(), existShortcut.getSipAccount());
        } else {
            DebugLog.logInfoFormatIfEnabled(TAG, "No in Map: user name = %s, sip account = %s", currentShortcut.getUsername(), currentShortcut.getSipAccount());
        }

        final ContactShortcut senderContact = (existShortcut != null) ? existShortcut : currentShortcut;
        final ContactShortcut receiverContact = mSharedPrefManager.loadSignUpContact();

        // Same value as voipAccount, read again from the call.
        if (FileUtils.isFromContact2(call.getToNumber(), mContext)){
            final boolean bMissed = bHasOnCallRunning;

            DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCallLog");
            // The log is added before the key proxy login check, so a call that is then ended with
            // reason 9 still gets an incoming call log. bHasOnCallRunning becomes the missed flag,
            // so a call arriving while another is running is logged as missed.
            RubyLogManager.getInstance(mContext).addIncomingCallLog(bMissed, senderContact, receiverContact, new OnRubyLogCallback() {
                @Override
                public void onPostLog(LogItem logItem) {
                    DebugLog.logInfo(TAG, "RubyLogManager: addIncomingCallLog");
                    if (logItem == null) {
                        DebugLog.logError(TAG, "logItem should not be null");
                        return;
                    }

                    mCallLogItem = logItem;

                    // Any failure to get audio focus is swallowed, so the log still counts as
                    // posted.
                    try{
                        DebugLog.logError(TAG, "requestAudioFocus");
                        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                        int result = audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            DebugLog.logError(TAG, "requestAudioFocus OK");
                        }
                    }catch (Exception e){}

                }
                @Override
                public void onDeleteLog(LogItem logItem) { }

                @Override
                public void onLogList(List<LogItem> logItemList) { }
            });

            // Without an active key proxy login the call is ended through VoipService with
            // end_reason 9, a matching event with code 9 is posted, and the method returns before
            // any ringing state or activity is set.
            if(!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                DebugLog.logError(TAG, "CALL_INCOMING: Key Client is not Login");
                Intent oIntent = new Intent("voip_endcall");
                oIntent.setClass(mContext, VoipService.class);
                oIntent.putExtra("end_reason", 9);
                mContext.startService(oIntent);

                if (receiverContact != null) {
                    VoipCallEventManager.getInstance(mContext).onReceiveVoipCallEvent(
                            new VoipCallEvent(
                                    senderContact.getEmail(),  //from
                                    receiverContact.getEmail(),  //to
                                    "call_incoming",
                                    9,
                                    senderContact,
                                    receiverContact
                            )
                    );
                } else {
                    DebugLog.logError(TAG, "CALL_INCOMING: receiverContact should not be null");
                }

                return;
            } else if (receiverContact != null) {
                DebugLog.logDebug(TAG, "onNotifyIncomingCall: init VoipCallEvent");
                mVoipCallEvent = new VoipCallEvent(
                        senderContact.getEmail(),
                        receiverContact.getEmail(),
                        "call_incoming",
                        senderContact,
                        receiverContact
                );

            }
            // Clearing the call contacts has to come before setRingContact, because setRingContact
            // also sets the calling contact, and clearing afterwards would wipe it.
            resetContactInfo();

            setRingContact(senderContact);
            setCallingState(2);
            // State 2 is set, and listeners are told of it, before the incoming screen is shown.
            showIncomingActivity(getCallingContact());


        } else {
            // Calls whose number does not pass isFromContact2 are stopped with reason 10 and are
            // never logged.
            DebugLog.logError(TAG, "onNotifyIncomingCall: message not from contactList or server.");
            stopVoipCall(10);

        }
    }

    /**
     * Called when making a call.
     *
     * @param call voip call
     * @param isTurnOnSpeaker passed on to the outgoing call log
     */
    public void onNotifyOutgoingCall(VoipCall call, boolean isTurnOnSpeaker) {
        DebugLog.logInfo(TAG, "onNotifyOutgoingCall()");

        if(call == null) {
            DebugLog.logError(TAG, "onNotifyOutgoingCall: call should not be null");
            stopVoipCall();
            return;

        }

        // For outgoing calls the peer account is read from getFromNumber.
        String voipAccount = call.getFromNumber();
        if(TextUtils.isEmpty(voipAccount)) {
            DebugLog.logError(TAG, "onNotifyOutgoingCall: voipAccount should not be empty");
            stopVoipCall();
            return;
        }

        RubyCloudManager oRubyCloudManager = RubyCloudManager.getInstance(mContext);
        if(!oRubyCloudManager.isOOBECompleted()) {
            DebugLog.logError(TAG, "onNotifyOutgoingCall: No Authentication.");
            stopVoipCall();
            return;
        }

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Communication mode is set before the log is written, so it holds even when the peer is
        // not in the map.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        ContactShortcut senderContact = mSharedPrefManager.loadSignUpContact();
        // receiverContact is null when the account is not in the map. mVoipCallEvent is then left
        // as it was, but addOutcallLog is still called.
        ContactShortcut receiverContact = getContactBySipAccountFromMap(voipAccount);

        if (senderContact != null && receiverContact != null) {
            DebugLog.logDebug(TAG, "onNotifyOutgoingCall: init VoipCallEvent");
            mVoipCallEvent = new VoipCallEvent(
                    senderContact.getEmail(),
                    receiverContact.getEmail(),
                    "call_outgoing",
                    senderContact,
                    receiverContact
            );
        }

        addOutcallLog(senderContact, receiverContact, isTurnOnSpeaker);

        NotificationHelper.getInstance().notifyCallingOnR2Service(call);


    }

    public void onNotifyWebPortal() {
        synchronized (mOnSwitchboardListeners) {
            for(OnSwitchboardListener oOnSwitchboardListener : mOnSwitchboardListeners) {
                oOnSwitchboardListener.onNotifyWebPortal();
            }

        }

    }

    @Override
    public void onSyncRubyCloudAllContacts() {
        DebugLog.logDebug(TAG, "onSyncRubyCloudAllContacts()");
        loadContactListByDB();

    }

    public void registerOnSwitchboardListener(OnSwitchboardListener oOnSwitchboardListener) {
        DebugLog.logDebug(TAG, "registerOnSwitchboardListener()");

        // A listener already in the list is not added again.
        if(!mOnSwitchboardListeners.contains(oOnSwitchboardListener)) {
            mOnSwitchboardListeners.add(oOnSwitchboardListener);
        }
    }



    /**
     * Returns null when no image is stored for uid.
     */
    public Bitmap removeRR2TicketImageFromUidMap(String uid) {
        Bitmap bitmap = mRR2TicketImageMap.remove(uid);
        return bitmap;
    }

    


    /**
     * Clears every call contact, including the one used as the calling contact.
     */
    public void resetContactInfo() {
        DebugLog.logDebug(TAG, "resetContactInfo()");
        mMakeCallContact = null;
        mRingContact = null;
        mTalkContact = null;
        mCallStateContact = null;
    }

    public void rollBackContactLastLog(LogItem logItem, ContactShortcut prevPeerContact) {
        DebugLog.logDebug(TAG, "rollBackContactLastLog()");

        if(prevPeerContact == null) {
            DebugLog.logError(TAG, "rollBackContactLastLog: peerContact is null");
            return;
        }

        // A null log means no earlier log to restore, so the contact's last log is deleted
        // instead.
        if(logItem == null) {
            DebugLog.logDebug(TAG, "rollBackContactLastLog: logItem is null => deleteContactLastLog");
            deleteContactLastLog(prevPeerContact);
            return;
        }

        DebugLog.logDebugIfEnabled(TAG, "rollBackContactLastLog: contact = " + prevPeerContact.getEmail());
        DebugLog.logDebugIfEnabled(TAG, "rollBackContactLastLog: logItem.getLogItemJsonString =  " + logItem.getLogItemJsonString());
        DebugLog.logDebugIfEnabled(TAG, "rollBackContactLastLog: logItem.getCreatedDatetime = " + logItem.getCreatedDatetime());

        // An empty JSON keeps the contact's current JSON, but the created time is always
        // overwritten.
        if(!TextUtils.isEmpty(logItem.getLogItemJsonString())) {
            prevPeerContact.setLastLagItemJsonString(logItem.getLogItemJsonString());
        }

        prevPeerContact.setLastLogCreated(logItem.getCreatedDatetime());
        updateContact(prevPeerContact, false);

    }



    public void scheduleNotification(boolean bMissedCall, ContactShortcut oPeerContact) {

        // With a delay of 0 the alarm is set for now and fires at once. RTC_WAKEUP wakes the
        // device.
        long delay = 0;
        AlarmManager oAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        oAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(delay), getReceiver(bMissedCall, oPeerContact));

    }


    public void setBatchDownloadList(List<FileItem> downloadList) {
        // The final list is refilled in place rather than replaced. A null downloadList throws
        // after the old items are already cleared.
        itemsToBatchDownload.clear();
        itemsToBatchDownload.addAll(downloadList);
    }
    public void setCallDurationStart(boolean bStart) {
        DebugLog.logDebugFormat(TAG, "setCallDurationStart(): bStart = %b", bStart);

        mbCallDurationStart = bStart;

        // Passing false only clears the flag; a pending message 1 is not removed here.
        if(mbCallDurationStart) {
            mCallDuration = 0L;

            mCallStartTimeMillis = System.currentTimeMillis();

            // message 1 updates the call duration
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, 1000L);
        }
    }

    public void setCallingContact(ContactShortcut contactShortcut) {
        DebugLog.logDebugFormat(TAG, "setCallingContact(): current call state = %s", getStringByCallingStateId(mCallingState));
        // A null contact is ignored, and the previous calling contact is kept.
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        mCallStateContact = contactShortcut;
        DebugLog.logDebugFormatIfEnabled(TAG, "setCallingContact(): name = %s, voip = %s", mCallStateContact.getUsername(), mCallStateContact.getSipAccount());
    }

    public void setCallingState(int newState) {
        DebugLog.logInfoFormat(TAG, "setCallingState(): old state = %s, new state = %s", getStringByCallingStateId(mCallingState) , getStringByCallingStateId(newState));
        int prePhoneState = mCallingState;
        mCallingState = newState;

        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // state 3 is talking
        if(mCallingState == 3) {
            // Only entering state 3 from another state starts a new duration. Staying in 3 keeps
            // the first start time, but the speaker and mute snapshot below is still retaken.
            if(prePhoneState != 3) {
                DebugLog.logDebug(TAG, "new date for call duration");
                setCallDurationStart(true);
            } else {
                DebugLog.logError(TAG, "date of call duration already exist");
            }
            // remember speaker and mute state so it can be rolled back when talking ends
            mbToggleSpeakerOn = false;
            mbToggleMute = false;
            mbSpeakerphoneOn = audioManager.isSpeakerphoneOn();
            mbMicrophoneMute = audioManager.isMicrophoneMute();

            DebugLog.logDebugFormat(TAG, "setCallingState: talking: speaker status = %b, mute status = %s", mbSpeakerphoneOn, mbMicrophoneMute);

        } else {
            // Any state other than 3 stops the duration. Speaker and mute are restored only if a
            // toggle flag was set while talking; otherwise the audio settings are left as they
            // are.
            setCallDurationStart(false);


            if(mbToggleSpeakerOn) {
                DebugLog.logInfoFormat(TAG, "rollback speaker status = %b", mbSpeakerphoneOn);
                audioManager.setSpeakerphoneOn(mbSpeakerphoneOn);
                mbToggleSpeakerOn = false;
                mbSpeakerphoneOn = false;
            }

            if(mbToggleMute) {
                DebugLog.logInfoFormat(TAG, "rollback mute status = %b", mbMicrophoneMute);
                audioManager.setMicrophoneMute(mbMicrophoneMute);
                mbToggleMute = false;
                mbMicrophoneMute = false;
            }

        }

        // Listeners hear of the new state only after the audio rollback is done. Iterating a
        // synchronized list needs this lock, and registration also goes through the same list.
        synchronized (mOnSwitchboardListeners) {
            for(OnSwitchboardListener onSwitchboardListener : mOnSwitchboardListeners) {
                onSwitchboardListener.onCallingStateChanged(mCallingState);
            }
        }
    }



    public void setContactListRR2BulletinMap(String id, ArrayList<BulletinInfo> bulletinInfoArrayList) {
        synchronized (mContactListRR2BulletinMap){
            // Both branches end with id mapped to the given list. replace needs API 24 (N), so
            // older versions remove and then put.
            if (mContactListRR2BulletinMap.get(id) != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mContactListRR2BulletinMap.replace(id, bulletinInfoArrayList);
                } else {
                    mContactListRR2BulletinMap.remove(id);
                    mContactListRR2BulletinMap.put(id, bulletinInfoArrayList);
                }
            } else {
                mContactListRR2BulletinMap.put(id, bulletinInfoArrayList);
            }
        }
    }

    public void setEditContactMode(boolean bEditMode) {
        DebugLog.logDebugFormat(TAG, "setEditContactMode(): bEditMode = %b", bEditMode);
        mbEditContactMode = bEditMode;
    }

    // 修改記錄最後一筆紀錄的狀況
    public void setLastLogToContact(LogItem logItem) {
        // Passes false for the second argument.
        setLastLogToContact(logItem, false);
    }

    /**
     * Also becomes the calling contact. A null contact changes nothing.
     */
    public void setMakeCallContact(ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "setMakeCallContact()");
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        DebugLog.logInfoFormatIfEnabled(TAG, "contactShortcut: uid = %s, user name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
        mMakeCallContact = contactShortcut;
        setCallingContact(contactShortcut);

    }

    /**
     * Also becomes the calling contact. A null contact changes nothing.
     */
    public void setRingContact(ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "setRingContact()");
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        DebugLog.logInfoFormatIfEnabled(TAG, "contactShortcut: uid = %s, user name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
        mRingContact = contactShortcut;
        setCallingContact(contactShortcut);

    }

    /**
     * Also becomes the calling contact. A null contact changes nothing.
     */
    public void setTalkContact(ContactShortcut contactShortcut) {
        DebugLog.logDebug(TAG, "setTalkContact()");
        if(contactShortcut == null) {
            DebugLog.logWarn(TAG, "contactShortcut should not be null");
            return;
        }
        DebugLog.logInfoFormatIfEnabled(TAG, "contactShortcut: uid = %s, user name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
        mTalkContact = contactShortcut;
        setCallingContact(contactShortcut);

    }

}
