/*
 * Runs the incoming-call screen for a contact and switches it to in-call controls once the call is
 * answered. The calling state is read from the SwitchboardManager singleton, and the activity
 * registers itself as a listener so that state changes call back into updateCallingUi. Answer, end
 * and speaker requests are sent as intents with action strings to VoipService. In calling state 3
 * (talking) the screen shows talking controls, holds a wake lock and ticks a timer; other non-zero
 * states show the ringing controls; state 0 closes the screen. Whether the key proxy is logged in
 * decides which buttons appear, and onKeyReady reacts to that changing.
 */
package bramevio.trueme.ui.call;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bramevio.trueme.model.NFCCallStatusManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyProxyManager;

import util.AppLogger;
import app.util.GsonDeserializer;
import app.util.WalletUtils;

public class ContactIncomingActivity extends BaseAppCompatActivity implements View.OnClickListener, OnSwitchboardListener {

    private static final String TAG = AppLogger.getTagPrefix() + "ContactIncomingActivity";
    /**
     * Every view field below is assigned in bindViews, which onCreate calls right after
     * setContentView; the methods that touch these fields assume that lookup has already run.
     */
    private LinearLayout incomingAnimateContainer;
    private LinearLayout incomingButtonContainer;
    private LinearLayout talkingButtonContainer;
    private TextView talkingTimer;
    private ImageButton cancelButton;
    private ImageButton confirmButton;
    private ImageButton muteButton;
    private ImageButton speakerOnButton;
    private ImageButton hangUpPhoneButton;

    /**
     * Set in onCreate from the intent extra or the switchboard, and replaced in
     * onNotifyUpdateContactList; once set, it may later become null there, and updateHeadView then
     * falls back to its default image.
     */
    private ContactShortcut contactShortcut;
    /**
     * Set once by rejectPhone and never cleared, so after a reject or hang-up neither a second
     * end request nor a late answer is sent.
     */
    private boolean phoneRejected = false;

    /**
     * Created on demand by keepCpuRunningWakeLock and released by dropCpuRunningWakeLock; both are
     * synchronized on the activity, so a check of isHeld and the acquire or release that follows
     * cannot interleave.
     */
    private PowerManager.WakeLock wakeLock;


    /**
     * Moves the screen straight to the talking layout and then asks VoipService to answer; it does
     * not change the calling state itself, so the full talking controls appear only when a later
     * change to state 3 reaches updateCallingUi.
     */
    private void approvePhone() {
        String logTag = TAG;
        AppLogger.logInfoFormat(logTag, "approvePhone(): mbRejectPhone: %b", phoneRejected);

        // A reject or hang-up earlier in this screen's life blocks the answer, so VoipService
        // never receives an answer for a call it was already told to end.
        if (phoneRejected) {
            AppLogger.logWarn(logTag, "Already reject phone");
            return;
        }

        talkingTimer.setText(R.string.talking_timer_prepare);

        // These stay disabled until updateCallingUi handles state 3 and enables them, so mute and
        // speaker cannot be toggled before the call connects.
        muteButton.setEnabled(false);
        speakerOnButton.setEnabled(false);

        incomingAnimateContainer.setVisibility(View.INVISIBLE);
        incomingButtonContainer.setVisibility(View.GONE);
        talkingButtonContainer.setVisibility(View.VISIBLE);
        talkingTimer.setVisibility(View.VISIBLE);

        Intent voipAnswerIntent = new Intent("voip_answer");
        voipAnswerIntent.setClass(this, VoipService.class);
        startService(voipAnswerIntent);
    }

    /**
     * Returns false only when release throws. It returns true both after a successful release and
     * when no lock was held. The field keeps the released lock, so a later keep call sees isHeld
     * false and builds a new one.
     */
    private synchronized boolean dropCpuRunningWakeLock() {

        String logTag = TAG;

        AppLogger.logInfo(logTag, "dropCpuRunningByWakelock()");
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                AppLogger.logError(TAG, "wakelock release: exception");
                e.printStackTrace();

                return false;
            }

            return true;
        }

        AppLogger.logWarn(logTag, "CpuRunningWakeLock does not acquire");
        return true;
    }

    /**
     * Starts the five frame animations whose views exist, then binds the controls and routes all
     * five button clicks to onClick; each cast assumes the image's drawable is an
     * AnimationDrawable.
     */
    private void bindViews() {
        ImageView animate_1 = (ImageView)findViewById(R.id.animate_1);
        if (animate_1 != null) {
            ((AnimationDrawable) animate_1.getDrawable()).start();
        }
        ImageView animate_2 = (ImageView)findViewById(R.id.animate_2);
        if (animate_2 != null) {
            ((AnimationDrawable) animate_2.getDrawable()).start();
        }
        ImageView animate_3 = (ImageView)findViewById(R.id.animate_3);
        if (animate_3 != null) {
            ((AnimationDrawable) animate_3.getDrawable()).start();
        }
        ImageView animate_4 = (ImageView)findViewById(R.id.animate_4);
        if (animate_4 != null) {
            ((AnimationDrawable) animate_4.getDrawable()).start();
        }
        ImageView animate_5 = (ImageView)findViewById(R.id.animate_5);
        if (animate_5 != null) {
            ((AnimationDrawable) animate_5.getDrawable()).start();
        }

        // These lookups are not null-checked, so the layout must contain every id; a missing
        // button would make setOnClickListener throw.
        incomingAnimateContainer = (LinearLayout) findViewById(R.id.incoming_animate_container);
        incomingButtonContainer = (LinearLayout) findViewById(R.id.incoming_button_container);
        talkingButtonContainer = (LinearLayout) findViewById(R.id.talking_button_container);
        talkingTimer = (TextView) findViewById(R.id.talking_timer);
        cancelButton = (ImageButton) findViewById(R.id.cancel_button);      //ปุ่มปฏิเสธ
        confirmButton = (ImageButton) findViewById(R.id.confirm_button);    //ปุ่มยอมรับ
        muteButton = (ImageButton) findViewById(R.id.mute_button);          //ปุ่มไมค์
        speakerOnButton = (ImageButton) findViewById(R.id.speaker_on_button);   //ปุ่มลำโพง
        hangUpPhoneButton = (ImageButton) findViewById(R.id.hang_up_phone_button);  //ปุ่มวางสาย

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        speakerOnButton.setOnClickListener(this);
        hangUpPhoneButton.setOnClickListener(this);
    }

    /**
     * Acquires a wake lock while talking: a proximity screen-off lock where supported,
     * otherwise a partial wake lock that keeps the CPU running.
     */
    private synchronized boolean keepCpuRunningWakeLock() {

        String logTag = TAG;

        AppLogger.logInfo(logTag, "keepCpuRunningByWakelock():");

        // Returning early keeps a second lock from replacing the field while the first is still
        // held, which would leave the first with nothing to release it.
        if (wakeLock != null && wakeLock.isHeld()) {
            AppLogger.logWarn(logTag, "CpuRunningWakeLock has acquired");
            return true;
        }

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // The proximity level switches the screen off while something is near the sensor; devices
        // without it only keep the CPU awake.
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {

            AppLogger.logInfo(logTag, "wakelock type: PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, logTag);
        } else {

            AppLogger.logInfo(logTag, "wakelock type: PARTIAL_WAKE_LOCK");

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        }

        if (wakeLock == null) {
            AppLogger.logError(logTag, "wakelock newWakeLock fail");
            return false;
        }

        try {
            // Acquired without a timeout, so the lock stays held until dropCpuRunningWakeLock runs
            // from a non-talking updateCallingUi pass or from onDestroy.
            wakeLock.acquire();

            AppLogger.logInfo(logTag, "wakelock acquire");
        } catch (Exception e) {
            AppLogger.logError(TAG, "wakelock acquire: exception");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Ends the call through VoipService and closes this screen; repeated calls are ignored.
     */
    private void rejectPhone(boolean sendReason) {

        // Sets the guard flag before doing anything else, marks the switchboard state 0, tells
        // VoipService to end the call and closes the screen. sendReason true (the cancel and
        // hang-up buttons) adds end_reason 13; onKeyReady passes false when the key is lost
        // mid-call.
        String logTag = TAG;

        AppLogger.logInfoFormat(logTag, "rejectPhone(): mbRejectPhone: %b", phoneRejected);
        if (phoneRejected) {
            AppLogger.logWarn(logTag, "Already reject phone");
            return;
        }

        phoneRejected = true;

        // With the state at 0, the onPause and onResume checks treat the call as over and finish
        // the screen if it comes back before closing.
        SwitchboardManager.getInstance(this).setCallingState(0);

        Intent voipEndIntent = new Intent("voip_endcall");
        voipEndIntent.setClass(this, VoipService.class);

        if (sendReason) {
            voipEndIntent.putExtra("end_reason", 13);
        }
        // The end request goes out before finish(), so VoipService is told even though this screen
        // is closing.
        startService(voipEndIntent);

        finish();
    }

    /**
     * Forces the system microphone unmuted and the speakerphone off, then matches both icons.
     * Because updateCallingUi calls this on every pass, each state change returns the audio to
     * unmuted earpiece.
     */
    private void resetAudioState() {

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean bMicrophoneMute = false, bSpeakerphoneOn = false;
        audioManager.setMicrophoneMute(bMicrophoneMute);
        audioManager.setSpeakerphoneOn(bSpeakerphoneOn);

        AppLogger.logDebugFormat(TAG, "bSpeakerphoneOn = %b, bMicrophoneMute = %b", bSpeakerphoneOn, bMicrophoneMute);

        updateSpeakerButton(bSpeakerphoneOn);
        updateMuteButton(bMicrophoneMute);
    }

    private void setTalkingTimerText(long callDuration) {
        AppLogger.logInfo(TAG, "setTalkingTimerText() callDuration " + callDuration);

        // The long duration is narrowed to int before formatting; the units and the format come
        // from WalletUtils.formatDurationTime.
        String timerStr = WalletUtils.formatDurationTime((int) callDuration);

        talkingTimer.setText(timerStr);
    }

    /**
     * Skipped once the activity is finishing. The dialog cannot be cancelled, so only its OK
     * button closes it, and that button also finishes the activity.
     */
    private void showEndCallDialog(String msg) {
        if (!isFinishing()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.voip_call_event_call_outgoing))
                    .setIcon(R.drawable.phone_dialog)
                    .setMessage(msg)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Shows this activity over the lock screen and turns the screen on; older versions use window flags.
     */
    private void turnScreenOnAndKeyguardOff() {

        // API 27 and above uses the activity methods. Older versions fall back to the window flags
        // in checkWindowFlagWhenCalling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            AppLogger.logDebug(TAG, "turnScreenOnAndKeyguardOff: setShowWhenLocked()");
            setShowWhenLocked(true);
            setTurnScreenOn(true);

            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With a null callback the result is not observed; on a secure lock screen the
                // system asks the user to unlock.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            AppLogger.logDebug(TAG, "turnScreenOnAndKeyguardOff: api 26 and less");
            checkWindowFlagWhenCalling();
        }
    }

    /**
     * Picks the head image from the contact's account head index. Indexes 0 to 3 each map to one
     * drawable. A null contact starts at 1, and any other index falls through to the same image as
     * 1; for example, index 2 shows person_image_b_3 and index 7 shows person_image_b_1.
     */
    private void updateHeadView() {

        String logTag = TAG;

        AppLogger.logDebug(logTag, "updateHeadView()");

        ImageView contactImg = (ImageView) findViewById(R.id.contact_img);
        // Returning here leaves whatever image the layout set, which matters because
        // onNotifyUpdateContactList can call this at any time.
        if (contactImg == null) {
            AppLogger.logError(logTag, "contactImg is null");
            return;
        }

        int accountHeadIndex = 1;

        if (contactShortcut != null) {
            accountHeadIndex = contactShortcut.getAccountHeadIndex();
        }

        switch (accountHeadIndex) {
            case 0:
                contactImg.setImageResource(R.drawable.person_image_b_2);
                break;

            case 1:
                contactImg.setImageResource(R.drawable.person_image_b_1);
                break;

            case 2:
                contactImg.setImageResource(R.drawable.person_image_b_3);
                break;

            case 3:
                contactImg.setImageResource(R.drawable.d2_blue);
                break;

            default:
                contactImg.setImageResource(R.drawable.person_image_b_1);
                break;
        }
    }

    /**
     * Icon 2 marks the muted state and icon 1 the unmuted one; it changes only the image, not the
     * audio.
     */
    private void updateMuteButton(boolean muted) {

        AppLogger.logDebugFormat(TAG, "updateMuteButton = %b", muted);

        if (muted) {
            muteButton.setImageResource(R.drawable.mute_icon2);
        } else {
            muteButton.setImageResource(R.drawable.mute_icon1);
        }
    }

    /**
     * Icon 2 marks speaker on and icon 1 speaker off; it changes only the image, not the audio
     * routing.
     */
    private void updateSpeakerButton(boolean speakerOn) {

        AppLogger.logDebugFormat(TAG, "updateSpeakerButton = %b", speakerOn);

        if (speakerOn) {
            speakerOnButton.setImageResource(R.drawable.speaker_icon2);
        } else {
            speakerOnButton.setImageResource(R.drawable.speaker_icon1);
        }
    }

    /**
     * Logs the call, screen, lock and key state, then sets the window flags that
     * dismiss the keyguard, show over the lock screen and turn the screen on.
     */
    public void checkWindowFlagWhenCalling() {

        String logTag = TAG;
        AppLogger.logInfo(logTag, "checkWindowFlagWhenCalling()");

        SwitchboardManager sbm = SwitchboardManager.getInstance(this);
        int callStatus = sbm.getCallingState();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        KeyProxyManager km = KeyProxyManager.getInstance();

        // These values are only written to the log; the three window flags below are added
        // whatever they are.
        boolean b = powerManager.isInteractive();
        boolean isPhoneLocked = keyguardManager.inKeyguardRestrictedInputMode();
        boolean bKeyClientInRange = km.isActiveKeyProxyLogin();


        String callStateStr = SwitchboardManager.getStringByCallingStateId(callStatus);

        AppLogger.logInfoFormat(logTag, "checkWindowFlagWhenCalling: callState = %s, Screen on = %b, isPhoneLocked = %b, bKeyClientInRange = %b",
                callStateStr, b, isPhoneLocked, bKeyClientInRange);



       Window window = this.getWindow();

       window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * Shows the incoming or talking controls for the current calling state and key range.
     **/
    public void updateCallingUi() {

        int callingState = SwitchboardManager.getInstance(this).getCallingState();

        AppLogger.logDebugFormat(TAG, "updateCallingUI(): callingState = %d", callingState);

        // Mute and speaker are reset before the layout is chosen, so a toggle made during a call
        // does not survive the next state change.
        resetAudioState();

        switch (callingState) {
            // State 3 is the talking state; any other value reaching here takes the ringing layout
            // in the default branch.
            case 3:

                muteButton.setEnabled(true);
                speakerOnButton.setEnabled(true);

                setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

                // Safe to repeat on each refresh because keepCpuRunningWakeLock returns early
                // while the lock is held.
                keepCpuRunningWakeLock();

                KeyProxyManager km = KeyProxyManager.getInstance();
                boolean keyClientInRange = km.isActiveKeyProxyLogin();
                // With the key logged in, the full talking controls and a live timer are shown;
                // without it, only hang-up remains and the timer line shows an offline text
                // instead of a duration.
                if (keyClientInRange) {

                    AppLogger.logInfo(TAG, "Key is in range");

                    setTalkingTimerText(SwitchboardManager.getInstance(this).getCallDuration());

                    muteButton.setVisibility(View.VISIBLE);
                    speakerOnButton.setVisibility(View.VISIBLE);
                    hangUpPhoneButton.setVisibility(View.VISIBLE);
                    incomingAnimateContainer.setVisibility(View.INVISIBLE);
                    incomingButtonContainer.setVisibility(View.GONE);
                    talkingButtonContainer.setVisibility(View.VISIBLE);
                    talkingTimer.setVisibility(View.VISIBLE);

                    // Each pass through here posts its own chain of one-second refreshes, and a
                    // chain stops only when isCallDurationStart returns false at one of its ticks.
                    if (SwitchboardManager.getInstance(this).isCallDurationStart()) {
                        // Refresh the talking timer every second while the call duration runs
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setTalkingTimerText(SwitchboardManager.getInstance(ContactIncomingActivity.this).getCallDuration());
                                if (SwitchboardManager.getInstance(ContactIncomingActivity.this).isCallDurationStart()) {
                                    new Handler().postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    } else {
                        AppLogger.logWarn(TAG, "call duration already started");
                    }
                } else {

                    AppLogger.logWarn(TAG, "Key is out of range");
                    talkingTimer.setText(R.string.incoming_call_identify_offline);

                    muteButton.setVisibility(View.GONE);
                    speakerOnButton.setVisibility(View.GONE);
                    hangUpPhoneButton.setVisibility(View.VISIBLE);
                    incomingAnimateContainer.setVisibility(View.INVISIBLE);
                    incomingButtonContainer.setVisibility(View.GONE);
                    talkingButtonContainer.setVisibility(View.VISIBLE);
                    talkingTimer.setVisibility(View.VISIBLE);
                }
                break;

            // Covers ringing and every other non-talking state. The wake lock is released and the
            // volume keys move back to the ring stream.
            default:

                dropCpuRunningWakeLock();

                setVolumeControlStream(AudioManager.STREAM_RING);

                KeyProxyManager keyProxyManager = KeyProxyManager.getInstance();
                // With the key logged in, both accept and reject are offered; without it, the
                // accept button is hidden, so the call can only be rejected.
                if (keyProxyManager.isActiveKeyProxyLogin()) {

                    AppLogger.logInfo(TAG, "Key is in range");

                    // Get call time and set "Talking timer"
                    setTalkingTimerText(SwitchboardManager.getInstance(this).getCallDuration());

                    cancelButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    incomingAnimateContainer.setVisibility(View.VISIBLE);
                    incomingButtonContainer.setVisibility(View.VISIBLE);
                    talkingButtonContainer.setVisibility(View.GONE);
                    // The duration text is set above but hidden while ringing; it shows only after
                    // the layout switches.
                    talkingTimer.setVisibility(View.INVISIBLE);
                } else {
                    AppLogger.logWarn(TAG, "Key is out of range");

                    cancelButton.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.GONE);
                    incomingAnimateContainer.setVisibility(View.VISIBLE);
                    incomingButtonContainer.setVisibility(View.VISIBLE);
                    talkingButtonContainer.setVisibility(View.GONE);
                    talkingTimer.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    // Back is ignored so the call screen cannot be left without answering or rejecting
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(TAG, "onBackPressed()");
    }

    /**
     * Any non-zero state just refreshes the layout. State 0 closes the screen silently when the
     * end reason is null, empty, or equals (ignoring case) either the outgoing-call string or the
     * ring-timeout string. For example, a ring-timeout reason finishes at once, while any other
     * text is shown in the end-call dialog first.
     */
    @Override
    public void onCallingStateChanged(int state) {
        String logTag = TAG;
        String stateStr = SwitchboardManager.getStringByCallingStateId(state);

        AppLogger.logDebugFormat(logTag, "onCallingStateChanged(): state = %s", stateStr);

        if (state != 0) {
            updateCallingUi();
            return;
        }

        String endReasonStr = SwitchboardManager.getInstance(this).getEndCallReason();
        if (endReasonStr == null
                || endReasonStr.isEmpty()
                || endReasonStr.equalsIgnoreCase(getString(R.string.voip_call_event_call_outgoing))
                || endReasonStr.equalsIgnoreCase(getString(R.string.voip_end_reason_ring_timeout))) {
            finish();
        } else {
            showEndCallDialog(endReasonStr);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mute_button:
                AppLogger.logDebug(TAG, "onClick: mute_button");

                // The icon follows the value that toggleMute returns, not the AudioManager state
                // that resetAudioState wrote.
                boolean bMicrophoneMute = SwitchboardManager.getInstance(this).toggleMute();
                updateMuteButton(bMicrophoneMute);
                showMessageById(bMicrophoneMute ? R.string.voip_mute : R.string.voip_unmute, false);
                break;

            case R.id.speaker_on_button:
                AppLogger.logDebug(TAG, "onClick: speaker_on_button");
                boolean bSpeakerphoneOn = SwitchboardManager.getInstance(this).toggleSpeakerOn();
                updateSpeakerButton(bSpeakerphoneOn);

                Intent voipSpeakerIntent = new Intent("voip_speaker");
                voipSpeakerIntent.setClass(this, VoipService.class);
                voipSpeakerIntent.putExtra("extra_voip_speaker", bSpeakerphoneOn);
                startService(voipSpeakerIntent);

                showMessageById(bSpeakerphoneOn ? R.string.voip_speaker_on : R.string.voip_speaker_off, false);
                break;

            case R.id.confirm_button:
                AppLogger.logDebug(TAG, "onClick(): confirm_button");
                approvePhone();
                break;

            case R.id.cancel_button:
                AppLogger.logDebug(TAG, "onClick(): cancel_button");
                // Rejecting while ringing sends the same end reason as hanging up during a call.
                rejectPhone(true);
                break;

            case R.id.hang_up_phone_button:
                AppLogger.logDebug(TAG, "onClick: hang_up_phone_button");
                // Hang-up and cancel both end through rejectPhone with the end reason.
                rejectPhone(true);
                break;
        }
    }



    /**
     * Displays the calling contact from the intent extra, falling back to the switchboard.
     * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String logTag = TAG;
        AppLogger.logDebug(logTag, "onCreate()");

        super.onCreate(savedInstanceState);

        // Both notifications are cleared before the state checks, so they go away even when the
        // screen closes at once.
        SwitchboardManager.getInstance().clearNeedCallPermissionNotification();
        SwitchboardManager.getInstance().clearIncomingCallNotification();

        int callStatus = SwitchboardManager.getInstance(this).getCallingState();
        // finish() does not return from onCreate; the layout is still set and the views bound
        // below, and the activity closes after this method ends.
        if (callStatus == 0) {
            AppLogger.logDebug(logTag, "onCreate(): callStatus = none");

            finish();
        }

        // A call already in the talking state through the NFC call manager closes this screen too.
        if (NFCCallStatusManager.getInstance().getCallingState() == 3) {
            AppLogger.logDebug(logTag, "onCreate(): nfc callStatus = talk");
            finish();
        }

        setContentView(R.layout.activity_incoming_contact);

        bindViews();

        Intent intent = getIntent();

        if (intent != null) {
            String contactJson = intent.getStringExtra("extra_contact_shortcut");

            if (contactJson != null) {
                String tag = TAG;
                AppLogger.logInfoFormatIfEnabled(tag, "onCreate(): contactJson = %s", contactJson);

                // When the extra cannot be parsed, the switchboard's current calling contact is
                // used instead.
                ContactShortcut contact = GsonDeserializer.fromJson2(contactJson, ContactShortcut.class);
                if (contact == null) {
                    AppLogger.logError(logTag, "Get calling contact from SwitchboardManager");
                    contact = SwitchboardManager.getInstance(this).getCallingContact();
                }

                if (contact != null) {
                    // The switchboard's stored copy of the contact is preferred; the parsed or
                    // fallback contact is used only when the map has no match.
                    contactShortcut = SwitchboardManager.getInstance(this).getContactFromMap(contact);
                    if (contactShortcut != null) {
                        AppLogger.logPrivateInfoFormat(tag, "onCreate(): mContactShortcut is in map: uid = %s, name = %s, sip account = %s", contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
                    } else {
                        AppLogger.logInfo(logTag, "onCreate(): mContactShortcut is not in map. use extra contact");
                        contactShortcut = contact;
                    }
                } else {
                    AppLogger.logError(logTag, "onCreate(): contact is null");
                }
            } else {
                AppLogger.logError(logTag, "onCreate(): contactJson is null");
            }
        } else {
            AppLogger.logError(logTag, "getIntent is null");
        }

        // The listener is registered, the screen woken and the UI drawn only when a contact was
        // found; without one the screen closes.
        if (contactShortcut != null) {
            updateHeadView();

            String contactName = contactShortcut.getUsername();
            if (TextUtils.isEmpty(contactName)) {
                AppLogger.logWarn(logTag, "contactName is empty");
                contactName = getString(R.string.unknown_user);
            }

            ((TextView) findViewById(R.id.contact_name)).setText(contactName);
            SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);

            // The screen is turned on and shown over the lock screen before the first
            // updateCallingUi, so the ringing layout is visible as soon as it is drawn.
            turnScreenOnAndKeyguardOff();

            updateCallingUi();
        } else {
            AppLogger.logError(logTag, "onCreate(): mContactShortcut should not be null. finish");
            finish();
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        resetAudioState();
        dropCpuRunningWakeLock();
        super.onDestroy();
    }

    /**
     * Reloads the shown contact from the switchboard and refreshes its head image on the UI thread.
     * */
    @Override
    public void onNotifyUpdateContactList() {
        AppLogger.logDebug(TAG, "onNotifyUpdateContactList()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null from the map clears contactShortcut. updateHeadView then shows the
                // default image.
                ContactShortcut updated = SwitchboardManager.getInstance().getContactFromMap(contactShortcut);

                contactShortcut = updated;
                updateHeadView();
            }
        });

    }

    @Override
    protected void onPause() {

        String logTag = TAG;
        AppLogger.logDebug(logTag, "onPause()");

        // A call that ended while this screen was in front closes the screen when it leaves the
        // foreground.
        int callStatus = SwitchboardManager.getInstance(this).getCallingState();
        if (callStatus == 0) {
            AppLogger.logDebug(logTag, "onPause(): callStatus = none");
            finish();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        String logTag = TAG;
        AppLogger.logDebug(logTag, "onResume()");

        super.onResume();

        // Checked after super.onResume, so a screen brought back after the call ended closes
        // instead of showing stale controls.
        int callStatus = SwitchboardManager.getInstance(this).getCallingState();
        if (callStatus == 0) {
            AppLogger.logDebug(logTag, "onResume(): callStatus = none");
            finish();
        }
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onKeyReady(Boolean isKeyReady) {

        String logTag = TAG;
        AppLogger.logDebug(logTag, "onKeyReady(), ready=" + isKeyReady);

        super.onKeyReady(isKeyReady);
        int callingState = SwitchboardManager.getInstance(this).getCallingState();

        if (callingState != 3) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateCallingUi();
                }
            });
        } else {
            AppLogger.logDebug(logTag, "onKeyReady(), state is talking");
            if (!isKeyReady) {
                // rejectPhone's guard flag means this does nothing if the user already rejected or
                // hung up.
                rejectPhone(false);
            }
        }
    }
}
