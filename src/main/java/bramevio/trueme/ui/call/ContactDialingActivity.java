/*
 * Runs the outgoing-call screen: onCreate parses a ContactShortcut from the
 * "extra_contact_shortcut" JSON extra, checks the network, registers as a SwitchboardManager
 * listener, records the contact and sends a "voip_dial" intent to VoipService. Window flags and a
 * wake lock are then set from the switchboard's calling state. Later switchboard callbacks close
 * the screen, directly or through an end-call dialog. The hang-up button or a key that is not
 * ready sends "voip_endcall" through hangupPhone, which the hangupRequested latch allows to run
 * only once. onDestroy unregisters the listener and releases the wake lock, so every exit path
 * drops both.
 */
package bramevio.trueme.ui.call;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyProxyManager;

import util.FileUtils;
import util.AppLogger;
import app.util.GsonDeserializer;
import app.util.WalletUtils;

public class ContactDialingActivity extends BaseAppCompatActivity implements
        View.OnClickListener,
        MessageDialogFragment.DialogListener,
        OnSwitchboardListener {
    /**
     * Returns true when there is nothing to release, whether the lock was never created or is not
     * held, and false only if release throws. It is synchronized with acquireWakeLock on this
     * activity, so the check and the release on the shared wakeLock field cannot interleave with
     * an acquire.
     */
    private synchronized boolean releaseWakeLock() {
        AppLogger.logInfo(logTag, "dropCpuRunningByWakelock()");
        if (wakeLock == null || !wakeLock.isHeld()) {
            AppLogger.logWarn(logTag, "CpuRunningWakeLock does not acquire");
            return true;
        }
        boolean res = true;
        try {
            wakeLock.release();
        } catch (Exception e) {
            AppLogger.logError(logTag, "wakelock release: exception");
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Only the first call sends the end-call intent and finishes; later calls return at the latch.
     * finish runs right after startService, so the screen closes without waiting for the service
     * to end the call.
     */
    private void hangupPhone(boolean sendEndReason) {
        AppLogger.logInfoFormat(logTag, "hangupPhone(): bHangupPhone: %b, bMakeCallState: %b", hangupRequested, makeCallState);
        if (hangupRequested) {
            AppLogger.logInfo(logTag, "Already request hang up phone");
            return;
        }

        hangupRequested = true;
        if (makeCallState) {
            makeCallState = false;
        }

        // setClass makes the intent explicit, so it is delivered to VoipService with the
        // "voip_endcall" action.
        Intent intent = new Intent("voip_endcall");
        intent.setClass(this, VoipService.class);
        // The end reason is attached only for a user tap on the hang-up button; onKeyReady passes
        // false and sends the intent with no reason extra.
        if (sendEndReason) {
            intent.putExtra("end_reason", 13);
        }
        startService(intent);
        finish();
    }

    /**
     * Each of the five animation views is optional, but any that exists must hold an
     * AnimationDrawable, or the cast throws. The layout must contain hang_up_phone, because the
     * click listener is set without a null check.
     */
    private void initViews() {
        ImageView imageA1 = findViewById(R.id.animate_1);
        if (imageA1 != null) {
            ((AnimationDrawable)imageA1.getDrawable()).start();
        }

        ImageView imageA2 = findViewById(R.id.animate_2);
        if (imageA2 != null) {
            ((AnimationDrawable)imageA2.getDrawable()).start();
        }

        ImageView imageA3 = findViewById(R.id.animate_3);
        if (imageA3 != null) {
            ((AnimationDrawable)imageA3.getDrawable()).start();
        }

        ImageView imageA4 = findViewById(R.id.animate_4);
        if (imageA4 != null) {
            ((AnimationDrawable)imageA4.getDrawable()).start();
        }

        ImageView imageA5 = findViewById(R.id.animate_5);
        if (imageA5 != null) {
            ((AnimationDrawable)imageA5.getDrawable()).start();
        }

        hangUpView = findViewById(R.id.hang_up_phone);
        hangUpView.setOnClickListener(this);
    }

    /**
     * Returns true at once if a lock is already held, so repeated calls never create a second
     * lock. When the device supports it, the proximity level is chosen, which turns the screen off
     * while the sensor is covered. Otherwise a partial lock is used. Returns false if newWakeLock
     * gives null or acquire throws. acquire has no timeout, so the lock stays held until
     * releaseWakeLock runs, at the latest from onDestroy.
     */
    private synchronized boolean acquireWakeLock() {
        AppLogger.logInfo(logTag, "keepCpuRunningByWakelock():");
        if (wakeLock != null && wakeLock.isHeld()) {
            AppLogger.logWarn(logTag, "CpuRunningWakeLock has acquired");
            return true;
        }
        PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            AppLogger.logInfo(logTag, "wakelock type: PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            this.wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, logTag);
        } else {
            AppLogger.logInfo(logTag, "wakelock type: PARTIAL_WAKE_LOCK");
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
        }

        if (wakeLock == null) {
            AppLogger.logError(logTag, "wakelock newWakeLock fail");
            return false;
        }

        boolean res = true;
        try {
            wakeLock.acquire();
            AppLogger.logInfo(logTag, "wakelock acquire");
        } catch (Exception e) {
            AppLogger.logError(logTag, "wakelock acquire: exception");
            e.printStackTrace();
            res = false;
        }
        return res;
    }

    /**
     * Because the dialog cannot be cancelled, only its OK button closes it, and that button
     * finishes the activity.
     */
    private void showEndCallDialog(String message) {
        // Do not show dialog if activity is finishing
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.voip_call_event_call_outgoing))
                .setIcon(R.drawable.phone_dialog)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Calling state 3 acquires the wake lock, and every other state releases it. Both calls are
     * idempotent, so calling this again does no harm.
     */
    private void updateCallingUI() {
        int callingStatus = SwitchboardManager.getInstance(this).getCallingState();
        AppLogger.logDebugFormat(logTag, "updateCallingUI(): callingState = %d", callingStatus);

        if (callingStatus != 3) {
            releaseWakeLock();
        } else {
            acquireWakeLock();
        }
    }

    /**
     * Picks the contact image in three passes, and each later pass overrides the earlier ones. The
     * head index chooses a drawable: 0 gives b_2, 2 gives b_3, 3 gives d2_blue, and 1 or any other
     * value gives b_1. A group id from 0 to 4 replaces it with a 360x360 scaled bitmap. A match
     * with the user's own group id replaces it again.
     */
    private void updateHeadView() {
        AppLogger.logDebug(logTag, "updateHeadView()");
        ImageView contactImg = findViewById(R.id.contact_img);

        if (contactImg == null) {
            AppLogger.logError(logTag, "contactImg is null");
            return;
        }

        // A missing contact is drawn with index 1, the same image as the default case.
        int headIndex = contactShortcut != null ? contactShortcut.getAccountHeadIndex() : 1;
        switch (headIndex) {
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

        // An empty or missing group name stops here, leaving the head-index image in place.
        String groupInfo = contactShortcut != null ? contactShortcut.getGroupName() : "";
        if (TextUtils.isEmpty(groupInfo)) {
            return;
        }

        // The text returned by WalletUtils.getNameAfterColon must be a decimal integer, or
        // Integer.valueOf throws NumberFormatException. For example, "2" gives groupId 2, which
        // shows p_ninja_2 unless 2 is also the own group id. An id outside 0–4 keeps the
        // head-index image.
        int groupId = Integer.valueOf(WalletUtils.getNameAfterColon(groupInfo));
        switch (groupId) {
            case 0:
                contactImg.setImageBitmap(FileUtils.scaleBitmap(this, ((BitmapDrawable)getDrawable(R.drawable.b_ninja_2)).getBitmap(), 360, 360));
                break;

            case 1:
                contactImg.setImageBitmap(FileUtils.scaleBitmap(this, ((BitmapDrawable)getDrawable(R.drawable.b_ninja_2)).getBitmap(), 360, 360));
                break;

            case 2:
                contactImg.setImageBitmap(FileUtils.scaleBitmap(this, ((BitmapDrawable)getDrawable(R.drawable.p_ninja_2)).getBitmap(), 360, 360));
                break;

            case 3:
                contactImg.setImageBitmap(FileUtils.scaleBitmap(this, ((BitmapDrawable)getDrawable(R.drawable.ble_ninja_2)).getBitmap(), 360, 360));
                break;

            case 4:
                contactImg.setImageBitmap(FileUtils.scaleBitmap(this, ((BitmapDrawable)getDrawable(R.drawable.g_ninja_2)).getBitmap(), 360, 360));
                break;
        }

        // This check runs after the group switch, so the own-group image wins even when the group
        // id is between 0 and 4.
        if (groupId == WalletUtils.getOwnGroupId()) {
            contactImg.setImageBitmap(FileUtils.scaleBitmap(this, ((BitmapDrawable)getDrawable(R.drawable.person_image_a_1)).getBitmap(), 360, 360));
        }
    }

    /**
     * The calling state, screen, keyguard and key-proxy values are read only for the log line. The
     * three window flags are added whatever those values are.
     */
    public void checkWindowFlagWhenCalling() {
        AppLogger.logInfo(logTag, "checkWindowFlagWhenCalling()");

        int callingStatus = SwitchboardManager.getInstance(this).getCallingState();
        PowerManager powerManager = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = powerManager.isInteractive();

        KeyguardManager keyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isPhoneLocked = keyguardManager.inKeyguardRestrictedInputMode();

        boolean bKeyClientInRange = KeyProxyManager.getInstance().isActiveKeyProxyLogin();
        AppLogger.logInfoFormat(logTag,"checkWindowFlagWhenCalling: callState = %s, Screen on = %b, isPhoneLocked = %b, bKeyClientInRange = %b",
                SwitchboardManager.getStringByCallingStateId(callingStatus),
                screenOn,
                isPhoneLocked,
                bKeyClientInRange);

        // Show the call over the lock screen and turn the screen on
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    // Back is ignored while dialing
    @Override
    public void onBackPressed() {
        AppLogger.logDebug(logTag, "onBackPressed()");
    }

    /**
     * Only states 0 and 3 are handled here, and any other state is ignored. For state 0, a null or
     * empty end reason, or one equal (ignoring case) to the outgoing-call title string, finishes
     * at once. Any other reason is shown in the end-call dialog, which finishes the activity when
     * OK is tapped.
     */
    @Override
    public void onCallingStateChanged(int callingState) {
        AppLogger.logDebugFormat(logTag, "onCallingStateChanged(): state = %s", SwitchboardManager.getStringByCallingStateId(callingState));

        if (callingState == 0) {
            String endReason = SwitchboardManager.getInstance(this).getEndCallReason();
            if (endReason == null || endReason.isEmpty() || endReason.equalsIgnoreCase(getString(R.string.voip_call_event_call_outgoing))) {
                finish();
            } else {
                showEndCallDialog(endReason);
            }
        } else if (callingState == 3){
            finish();
        }
    }

    /**
     * Hides the current message dialog and leaves the activity open.
     */
    @Override
    public void onCancelButton(String tag) {
        AppLogger.logDebug(logTag, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tag) {
        AppLogger.logDebug(logTag, "onCancelDialog()");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.hang_up_phone) {
            hangupPhone(true);
        }
    }

    /**
     * Delegates to the two-argument overload with null content, so both confirm paths share the
     * tag switch.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    /**
     * initViews runs before the intent is read, so the animations start even on paths that finish
     * early. A missing or unparsable extra leaves contactShortcut null, and the final else branch
     * then finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppLogger.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialing_contact);
        setSnackbarContainer(findViewById(R.id.base_container));

        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            String contactJson = intent.getStringExtra("extra_contact_shortcut");
            if (contactJson != null) {
                AppLogger.logDebugFormatIfEnabled(logTag, "onCreate(): contactJson = %s", contactJson);
                contactShortcut = GsonDeserializer.fromJson2(contactJson, ContactShortcut.class);

                if (contactShortcut != null) {
                    AppLogger.logInfoFormatIfEnabled(logTag, "onCreate(): mContactShortcut: uid = %s, name = %s, sip account = %s",
                            contactShortcut.getUid(), contactShortcut.getUsername(), contactShortcut.getSipAccount());
                } else {
                    AppLogger.logError(logTag, "onCreate(): mContactShortcut is null");
                }
            } else {
                AppLogger.logError(logTag, "onCreate(): contactJson is null");
            }
        } else {
            AppLogger.logError(logTag, "getIntent is null");
        }

        // With no network, the method returns before registering the listener or dialing, so no
        // call is started.
        if (!WalletUtils.isNetworkAvailable(this)) {
            AppLogger.logError(logTag, "onCreate(): NO NETWORK");
            showMessageById(R.string.oobe_email_sign_up_check_network, true);
            finish();
            return;
        }

        if (contactShortcut != null) {
            updateHeadView();

            String contactName = contactShortcut.getUsername();
            if (TextUtils.isEmpty(contactName)) {
                AppLogger.logWarn(logTag, "contactName is empty");
                contactName = getString(R.string.unknown_user);
            }

            TextView txtViewContactName = (TextView) findViewById(R.id.contact_name);
            txtViewContactName.setText(contactName);

            // Add onSwitchboardListener
            SwitchboardManager.getInstance(this).registerOnSwitchboardListener(this);

            // Save the contact being called
            SwitchboardManager.getInstance(this).resetContactInfo();
            SwitchboardManager.getInstance(this).setMakeCallContact(contactShortcut);

            // Make sip call
            Intent callIntent = new Intent("voip_dial");
            callIntent.setClass(this, VoipService.class);
            // The callee is identified to VoipService by its SIP account and public key, both
            // taken from the parsed contact.
            callIntent.putExtra("number", contactShortcut.getSipAccount());
            callIntent.putExtra("public_key", contactShortcut.getPublicKey());
            startService(callIntent);

            // These run after the dial intent, so they read the calling state as it stands once
            // the dial has been requested.
            checkWindowFlagWhenCalling();
            updateCallingUI();
        } else {
            AppLogger.logError(logTag, "onCreate(): mContactShortcut should not be null. finish");
            finish();
        }
    }

    /**
     * releaseWakeLock copes with a lock that was never created, so this cleanup also holds when
     * onCreate finished early.
     */
    @Override
    public void onDestroy() {
        AppLogger.logDebug(logTag, "onDestroy()");

        SwitchboardManager.getInstance(this).unregisterOnSwitchboardListener(this);
        releaseWakeLock();

        super.onDestroy();
    }

    /**
     * Posts the work to the UI thread before touching the views. There it swaps contactShortcut
     * for the matching entry from the switchboard's map and redraws the contact image.
     */
    @Override
    public void onNotifyUpdateContactList() {
        AppLogger.logDebug(logTag, "onNotifyUpdateContactList()");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactShortcut = SwitchboardManager.getInstance().getContactFromMap(contactShortcut);
                updateHeadView();
            }
        });
    }

    /**
     * If the calling state is 0 when the screen leaves the foreground, the activity finishes
     * instead of staying behind with no call in progress.
     */
    @Override
    protected void onPause() {
        if(SwitchboardManager.getInstance(this).getCallingState() == 0){
            AppLogger.logDebug(logTag, "onPause(): callStatus = none");
            this.finish();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        AppLogger.logDebug(logTag, "onResume()");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppLogger.logDebug(logTag, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop() {
        AppLogger.logDebug(logTag, "onStop()");
        super.onStop();
    }

    /**
     * ready is unboxed, so it must not be null. A false value hangs up without attaching the end
     * reason.
     */
    @Override
    protected void onKeyReady(Boolean ready) {
        AppLogger.logDebug(logTag, "onKeyReady(), ready=" + ready);
        super.onKeyReady(ready);

        if (!ready) {
            hangupPhone(false);
        }
    }

    /**
     * Both credit-transfer dialog tags hide the dialog and close the screen, and any other tag is
     * ignored.
     */
    @Override
    public void onClickConfirmButton(String tag, String content) {
        AppLogger.logDebugFormat(logTag, "onClickConfirmButton(): tag = %s", tag);
        switch (tag) {
            case "credit_transfer_success_dialog":
                hideDialog();
                this.finish();
                break;

            case "credit_transfer_fail_dialog":
                hideDialog();
                this.finish();
                break;

            default:
        }
    }

    /**
     * This tag is also passed to newWakeLock as the wake lock's tag.
     */
    private static final String logTag = AppLogger.getTagPrefix() + "ContactDialingActivity";

    // To control phone hang up flow
    private boolean makeCallState = false;
    /**
     * Set once by hangupPhone and never cleared, so it acts as a one-way latch for the hang-up
     * path.
     */
    private boolean hangupRequested = false;

    /**
     * Stays null until onCreate parses the extra, and onNotifyUpdateContactList can replace it on
     * the UI thread.
     */
    private ContactShortcut contactShortcut;
    /**
     * Created by acquireWakeLock and kept after release. Both methods that touch it are
     * synchronized.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Assigned in initViews, where this activity is set as its click listener.
     */
    private ImageView hangUpView;
}
