package bramevio.trueme.model;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.model.listeners.OnRubyAccountListener;
import bramevio.trueme.model.listeners.OnRubyCloudListener;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.call.ContactDialingActivity;
import bramevio.trueme.ui.call.ContactIncomingActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import app.util.BackgroundExecutor;
import app.util.DebugLog;

import app.notification.NotificationHelper;

import app.calllog.ContactMenuDialog;
import app.calllog.ContactMenuFragment;
import app.calllog.ContactPickerFragment;
import app.calllog.D2MenuPickerFragment;
import app.calllog.HistoryGroupMenuFragment;
import app.calllog.HistoryPickerFragment;
import app.calllog.ImportPickerFragment;
import app.calllog.LongPressTransmitPickerFragment;

import app.contact.CurrentActivityTracker;
import app.contact.actions.ContactActionListener;
import app.contact.actions.ContactCallbacks;
import app.contact.actions.ContactPairListener;
import app.contact.actions.ContactToggleListener;
import app.contact.actions.GroupActionListener;
import app.contact.actions.HistoryPickerListener;

import app.account.RechargePickerFragment;
import app.account.RemoveKeyPickerFragment;

import app.callback.RechargeCallback;
import app.callback.RemoveKeyCallback;

import app.database.dao.AccountDao;
import dao.R9AccountDao;
import app.database.dao.Rr2AccountDao;

import app.keyserver.PermissionHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Application-level singleton that manages calls, contacts and dialogs.
 */
public class SwitchboardManager implements OnRubyCloudListener, OnRubyAccountListener {
    private static final String TAG = DebugLog.getTagPrefix() + "SwitchboardManager";

    private Context mContext;
    private DialogFragment mDialogFragment;
    /**
     * Single calls such as add and remove lock the list on their own. Iterating over it still
     * needs a synchronized block on the list.
     */
    private final List<OnSwitchboardListener> mOnSwitchboardListeners = Collections.synchronizedList(new ArrayList<OnSwitchboardListener>());

    private Map<String, Bitmap> mContactListRR2HeadImageMap = new HashMap<>();
    private Map<String, Bitmap> mRR2TicketImageMap = new HashMap<>();
    private Map<String, Bitmap> mPPGTicketImageMap = new HashMap<>();

    /**
     * The toggle methods set these to true on every call, whichever way the audio state goes.
     */
    private boolean mbToggleSpeakerOn = false;
    private boolean mbToggleMute = false;

    private AccountDao mAccountDAO;
    private Rr2AccountDao mRR2AccountDAO;
    private R9AccountDao mR9AccountDAO;

    /**
     * Does nothing until OOBE is completed. The sender is looked up by email in the contact map.
     */
    public void showContactIncomingR2CallNotificationWithAutoLoginFail(String senderEmail) {
        DebugLog.logDebug(TAG, "showContactIncomingR2CallNotificationWithAutoLoginFail(), Show Notification");

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "showContactIncomingR2CallNotificationWithAutoLoginFail: not OOBE completed");
            return;
        }

        ContactShortcut contact = SwitchboardManager.getInstance(mContext).getContactByMailFromMap(senderEmail);
        NotificationHelper.getInstance().showContactIncomingNotifWithAutoLoginFail(contact);
    }

    /**
     * Does nothing until OOBE is completed. The contact lookup only confirms that the sender is a
     * known contact; the notification itself takes no contact.
     */
    public void showContactIncomingR2CallNotificationWithNoPerms(String senderEmail) {
        DebugLog.logDebug(TAG, "showContactIncomingR2CallNotificationWithNoPerms(), Show Notification");

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "showContactIncomingR2CallNotificationWithNoPerms: not OOBE completed");
            return;
        }

        ContactShortcut contact = SwitchboardManager.getInstance().getContactByMailFromMap(senderEmail);
        if (contact == null) {
            DebugLog.logError(TAG, "showContactIncomingR2CallNotificationWithNoPerms: contact should not be null");
            return;
        }

        NotificationHelper.getInstance().showContactIncomingNotifWithNoPerms();
    }

    // //////////////////////////////////////////////////////////////////////
    // Public Methods
    // //////////////////////////////////////////////////////////////////////
    /**
     * This is used for opening the ContactMenuDialog
     *
     * @param actionListener the listener to catch the response from ContactMenuDialog
     */
    public void showContactListMenuDialog(ContactActionListener actionListener) {
        // The cast runs before the null check. A null activity casts without error, but a current
        // activity that is not a FragmentActivity throws ClassCastException here. The same applies
        // to every dialog method below.
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        // hideDialog runs before mDialogFragment is overwritten, so the previously tracked dialog
        // can still be reached through the field.
        hideDialog();

        // Only the newest dialog is tracked. Each show method replaces the reference.
        mDialogFragment = new ContactMenuDialog();
        ((ContactMenuDialog) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for opening the ContactPickerFragment as a Dialog mode
     *
     * @param contact  the info for the contact to display inside the dialog
     * @param bCallOnly only display the function of Call button in this dialog if true. normal mode otherwise
     */
    public void showContactMakeCallDialog(ContactShortcut contact, boolean bCallOnly) {
        DebugLog.logDebugFormat(TAG, "showContactMakeCallDialog(): bCallOnly = %b", bCallOnly);

        if (contact == null) {
            DebugLog.logError(TAG, "contact should not be null");
            return;
        }

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new ContactPickerFragment();
        Bundle bundle = new Bundle();
        // The contact is sent as a JSON snapshot taken now. The picker reads it back under
        // "extra_contact_shortcut", along with "extra_call_only".
        String contactJason = new Gson().toJson(contact);
        bundle.putString("extra_contact_shortcut", contactJason);
        bundle.putBoolean("extra_call_only", bCallOnly);

        // Arguments must be set before show(). The listener is this manager's own
        // mOnContactPickerListener, not one the caller passes in.
        mDialogFragment.setArguments(bundle);
        ((ContactPickerFragment) mDialogFragment).setListener(mOnContactPickerListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for opening the D2 PickerFragment as a Dialog mode
     *
     * @param callbacks the listener to catch the response from D2MenuPickerFragment
     */
    public void showD2MenuDialog(ContactCallbacks callbacks) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new D2MenuPickerFragment();
        ((D2MenuPickerFragment) mDialogFragment).setListener(callbacks);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for dialing to the target receiver
     *
     * @param contact the info for the contact to dial to
     */
    public void showDialingActivity(final ContactShortcut contact) {
        // Checks run in this order: record permission, contact, SIP account, R2 upgrade. Each
        // failure returns without dialing. Because the permission check comes first, the
        // no-permission notification appears even for a null contact.
        DebugLog.logDebug(TAG, "showDialingActivity()");

        // If the permission ban is set for this app, ask users to re-enable it.
        if (!PermissionHelper.getInstance().checkRecordPermissions()) {
            DebugLog.logError(TAG, "showDialingActivity: permission insufficient");
            NotificationHelper.getInstance().showContactDialingNotifWithNoPerms();
            return;
        }

        if (contact == null) {
            DebugLog.logError(TAG, "showDialingActivity: contact should not be null");
            return;
        }

        String contactSipAccount = contact.getSipAccount();
        // An empty SIP account means the contact cannot be dialed. The user sees the
        // deactivated-receiver toast and nothing else happens.
        if (TextUtils.isEmpty(contactSipAccount)) {
            DebugLog.logError(TAG, "showDialingActivity: contact sipAccount should not be empty");

            Toast.makeText(mContext,
                mContext.getString(R.string.receiver_is_deactivated),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Check if R2 app need upgrade
        if (contact.isNeedNotifyUpgradeR2App()) {
            DebugLog.logError(TAG, "showDialingActivity: contact R2 app need to upgrade");
            Toast.makeText(mContext,
                mContext.getString(R.string.dialog_message_make_call_r2_need_upgrade),
                Toast.LENGTH_LONG).show();

            // Passes true for the outgoing path. The incoming path passes false.
            sendUpdateR2AppWarningText(contact, true);

            return;
        }

        // The avatar index refresh is asynchronous and does not hold up dialing. On success it
        // writes the index through updateContact with a full reload. On failure it only logs.
        RubyCloudApi.getInstance().getAccountAvatarIndex(contact.getEmail(),
                new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<GetAccountAvatarIndexResp>() {
                    @Override
                    public void onSucceeded(GetAccountAvatarIndexResp resp) {
                        DebugLog.logDebug(TAG, "getAccountAvatarIndex: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getAccountAvatarIndex, res = "
                                + new Gson().toJson(resp));
                        if (resp != null) {
                            // A null response leaves the contact untouched.
                            contact.setAccountHeadIndex(resp.avatar_idx);
                            SwitchboardManager.getInstance().updateContact(contact, true);
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "getAccountAvatarIndex: onFailed()");
                    }
                });


        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity != null && !topActivity.isFinishing()) {
            Intent intent = new Intent(topActivity, ContactDialingActivity.class);
            // The JSON is taken when the intent is built. An avatar index that the callback above
            // sets afterwards is not in this extra.
            String contactJason = new Gson().toJson(contact);
            intent.putExtra("extra_contact_shortcut", contactJason);
            topActivity.startActivity(intent);
        } else {
            DebugLog.logWarn(TAG, "showDialingActivity: topActivity is null. "
                    + "flag add new task to show dialing activity");
            // With no usable top activity, the dialing screen is opened through
            // gotoContactDialingActivity instead.
            gotoContactDialingActivity(contact);
        }
    }

    /**
     * This is used for showing the history group menu dialog
     *
     * @param actionListener the listener to catch the response from HistoryGroupMenuFragment
     */
    public void showHistoryGroupMenuDialog(GroupActionListener actionListener) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new HistoryGroupMenuFragment();
        ((HistoryGroupMenuFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the historyPickerDialog
     *
     * @param listener the listener to catch the response from HistoryPickerDialog
     * @param mode     the mode of the HistoryPickerDialog in which the HistoryActivity operates in.
     */
    public void showHistoryPickerDialog(HistoryPickerListener listener, int mode) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new HistoryPickerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("HistoryActivity.Mode", mode);
        mDialogFragment.setArguments(bundle);
        ((HistoryPickerFragment) mDialogFragment).setListener(listener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the Contact Incoming Activity
     *
     * @param contact  the info for the contact which is calling this app.
     * @return false if the Contact Incoming Activity is not shown directly.
     */
    public boolean showIncomingActivity(final ContactShortcut contact) {
        DebugLog.logDebug(TAG, "showIncomingActivity()");

        // Don't show the incoming activity before OOBE is completed.
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "showIncomingActivity: not OOBE completed");
            return false;
        }

        if (contact == null) {
            DebugLog.logError(TAG, "showIncomingActivity: contact should not be null");
            return false;
        }

        // callingState is read once. It is used for the upgrade check and passed on to
        // gotoContactIncomingActivity.
        int callingState = getInstance().getCallingState();
        DebugLog.logDebug(TAG, "showIncomingActivity: callingState = " + callingState);

        // Check if R2 app need upgrade
        if (contact.isNeedNotifyUpgradeR2App() && (callingState == 2)) {
            // The upgrade rejection applies only when callingState is 2. In any other state the
            // call goes on to be shown, even when the contact needs an upgrade.
            DebugLog.logError(TAG, "showIncomingActivity: contact R2 app need to upgrade");

            // The VoIP call is stopped before the user sees the toast and the upgrade warning is
            // sent.
            getInstance().stopVoipCall(16);

            Toast.makeText(mContext,
                mContext.getString(R.string.voip_end_incoming_call_r2_need_upgrade),
                Toast.LENGTH_LONG).show();

            sendUpdateR2AppWarningText(contact, false);

            return false;
        }

        // Same asynchronous avatar refresh as when dialing. It runs whether or not the activity
        // below can be started directly.
        RubyCloudApi.getInstance().getAccountAvatarIndex(contact.getEmail(),
                new bramevio.trueme.cloud.ruby.Callback.DefaultCallback<GetAccountAvatarIndexResp>() {
                    @Override
                    public void onSucceeded(GetAccountAvatarIndexResp resp) {
                        DebugLog.logDebug(TAG, "getAccountAvatarIndex: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getAccountAvatarIndex, res = "
                                + new Gson().toJson(resp));
                        if (resp != null) {
                            contact.setAccountHeadIndex(resp.avatar_idx);
                            SwitchboardManager.getInstance().updateContact(contact, true);
                        }
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "getAccountAvatarIndex: onFailed()");
                    }
                });



        // Try to show the Activity directly first
        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity != null && !topActivity.isFinishing()) {
            Intent intent = new Intent(topActivity, ContactIncomingActivity.class);
            // Serialized after the refresh request is sent, so it may still carry the old avatar
            // index.
            String contactJason = new Gson().toJson(contact);
            intent.putExtra("extra_contact_shortcut", contactJason);
            topActivity.startActivity(intent);
        } else {
            DebugLog.logWarn(TAG, "showIncomingActivity: topActivity is null. "
                    + "flag add new task to show incoming activity");

            // Both keyguard branches start the incoming activity the same way. They differ only in
            // the result: true when the screen is locked, false when it is not.
            KeyguardManager mKeyguardManager = (KeyguardManager) mContext.
                    getSystemService(Context.KEYGUARD_SERVICE);
            // The screen is locked.
            if (mKeyguardManager.inKeyguardRestrictedInputMode()) {
                gotoContactIncomingActivity(contact, callingState);
            } else {
                DebugLog.logDebug(TAG, "showIncomingActivity: show Notification");
                gotoContactIncomingActivity(contact, callingState);
                return false;
            }
        }

        // Reached when the activity was started from the top activity, or when the screen is
        // locked.
        return true;
    }

    /**
     * This is used for showing the LongPressTransmitPickerFragment as a dialog
     *
     * @param messageId  the id of the message which user picks to be displayed inside the dialog
     * @param path       the path passed to the dialog
     * @param actionListener the listener to catch the response from LongPressTransmitPickerFragment
     */
    public void showLongPressFileTransmitDialog(String messageId, String path, ContactPairListener actionListener) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new LongPressTransmitPickerFragment();
        Bundle bundle = new Bundle();
        // LongPressTransmitPickerFragment reads these under the same keys, so renaming a key here
        // breaks it there.
        bundle.putString("HistoryActivity.Path", path);
        bundle.putString("HistoryActivity.MessageId", messageId);
        mDialogFragment.setArguments(bundle);
        ((LongPressTransmitPickerFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }
    /**
     * This is used for showing  the new contact upon the account scanned
     *
     * @param actionListener the listener to catch the response from ContactMenuFragment
     */
    public void showNFCAddContactMenuDialog(ContactToggleListener actionListener) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new ContactMenuFragment();
        ((ContactMenuFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the R2Drop history picker dialog
     *
     * @param actionListener the listener to catch the response from ImportPickerFragment
     * @param mode           the mode of the R2DropHistoryActivity in which it operates in.
     */
    public void showR2DropHistoryPickerDialog(HistoryPickerListener actionListener, int mode) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new ImportPickerFragment();
        Bundle bundle = new Bundle();
        // The key differs from the one showHistoryPickerDialog uses, although both pass a mode
        // int.
        bundle.putInt("R2DropHistoryActivity.Mode", mode);
        mDialogFragment.setArguments(bundle);
        ((ImportPickerFragment) mDialogFragment).setListener(actionListener);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the top up dialog
     *
     * @param callback the callback of the PickerFragment
     */
    public void showRechargePickerDialog(RechargeCallback callback) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();

        mDialogFragment = new RechargePickerFragment();
        ((RechargePickerFragment) mDialogFragment).setCallback(callback);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for showing the rm key dialog
     *
     * @param removePickerType the rm key dialog type
     * @param callback    the callback from RemoveKeyPickerFragment
     */
    public void showRemoveKeyDialog(int removePickerType, RemoveKeyCallback callback) {
        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }

        hideDialog();
        mDialogFragment = new RemoveKeyPickerFragment();
        Bundle bundle = new Bundle();
        // removePickerType goes through unchecked. Its meaning is up to RemoveKeyPickerFragment.
        bundle.putInt("remove_picker_type", removePickerType);
        mDialogFragment.setArguments(bundle);
        ((RemoveKeyPickerFragment) mDialogFragment).setListener(callback);
        mDialogFragment.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * This is used for updating the mPPGTicketImageMap's information
     */
    public void syncContactPPGTicketImageFromUidMap(final String filePath) {
        // Guarded by the map itself. Any other code touching mPPGTicketImageMap must lock the same
        // object to stay consistent with this update.
        synchronized (mPPGTicketImageMap) {
            if (!TextUtils.isEmpty(filePath)) {
                // An empty path, or a file that does not decode to a bitmap, leaves the map and
                // the stored preference unchanged.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    DebugLog.logDebugIfEnabled(TAG, "mPPGTicketImageMap = " + filePath);
                    if (mPPGTicketImageMap.get(filePath) != null) {
                        mPPGTicketImageMap.remove(filePath);
                    }
                    // This map is keyed by the file path itself, unlike the RR2 maps, which are
                    // keyed by uid.
                    mPPGTicketImageMap.put(filePath, bitmap);

                    // Write "mPPGTicketImageMap" to shared preference.
                    new Thread() {
                        @Override
                        public void run() {
                            // Called through run() inside the synchronized block, so the save
                            // happens on the calling thread while the map lock is held.
                            SharedPrefManager.getInstance().saveMapToSharedPreferences(mPPGTicketImageMap,
                                    "pref_rr2_map", "rr2_type_2_ticket_map");
                        }
                    }.run();
                }
            }
        }
    }

    /**
     * This is used for updating the mContactListRR2HeadImageMap's information
     *
     * @param contact
     *         the contact upon which the head image is updated with
     */
    public void syncContactRR2HeadImageFromUidMap(ContactShortcut contact) {
        synchronized (mContactListRR2HeadImageMap) {
            // The contact must not be null. A contact without an RR2 file path is skipped.
            if (!TextUtils.isEmpty(contact.getRR2FilePath())) {
                Bitmap bitmap = RR2Manager.getInstance().resizeRR2FileBitmap(contact);
                if (bitmap != null) {
                    DebugLog.logDebugIfEnabled(TAG, "mContactListRR2HeadImageMap = "
                            + contact.getRR2FilePath());
                    if (mContactListRR2HeadImageMap.get(contact.getUid()) != null) {
                        mContactListRR2HeadImageMap.remove(contact.getUid());
                    }
                    // Keyed by contact uid. Unlike the ticket maps, this one is not written to
                    // shared preferences.
                    mContactListRR2HeadImageMap.put(contact.getUid(), bitmap);
                }
            }
        }
    }

    /**
     * This is used for updating the mRR2TicketImageMap's information
     *
     * @param uid
     *         used to identify the contact
     * @param filePath
     *         the path of this ticket in local file system
     */
    public void syncContactRR2TicketImageFromUidMap(final String uid, final String filePath) {
        synchronized (mRR2TicketImageMap) {
            if (!TextUtils.isEmpty(filePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                if (bitmap != null) {
                    DebugLog.logDebugIfEnabled(TAG, "mRR2TicketImageMap = " + filePath);
                    // Keyed by uid, so a new ticket file for the same contact replaces the old
                    // bitmap.
                    if (mRR2TicketImageMap.get(uid) != null) {
                        mRR2TicketImageMap.remove(uid);
                    }
                    mRR2TicketImageMap.put(uid, bitmap);

                    // Write "mRR2TicketImageMap" to shared preference.
                    new Thread() {
                        @Override
                        public void run() {
                            // Same pattern as the PPG ticket save: the save runs on the calling
                            // thread with the map lock held. It goes to the same preference file
                            // under a different key.
                            SharedPrefManager.getInstance().saveMapToSharedPreferences(mRR2TicketImageMap,
                                    "pref_rr2_map", "rr2_ticket_map");
                        }
                    }.run();
                }
            }
        }
    }

    /**
     * This is used for toggling the mute
     *
     * @return the status of the result
     */
    public boolean toggleMute() {
        // Set before the state is read, so it is true even if the AudioManager calls below fail.
        mbToggleMute = true;
        AudioManager amgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The current state comes from AudioManager, not from a cached flag, so a mute changed
        // elsewhere is toggled correctly.
        boolean oldMuteStatus = amgr.isMicrophoneMute();
        boolean newMuteStatus = !oldMuteStatus;
        DebugLog.logInfoFormat(TAG, "toggleMute(): new mute status = %b", newMuteStatus);
        amgr.setMicrophoneMute(newMuteStatus);

        // Audio is enabled when the microphone was muted before this toggle.
        Intent intent = new Intent("voip_set_audio_enable");
        intent.setClass(mContext, VoipService.class);
        // Example: the mic was unmuted (old = false), so it becomes muted and the service receives
        // enable = false. If the mic was muted (old = true), it becomes unmuted and enable = true.
        intent.putExtra("enable", oldMuteStatus);
        mContext.startService(intent);

        return newMuteStatus;
    }

    /**
     * This is used for switching the speaker on and off
     *
     * @return the status of the result
     */
    public boolean toggleSpeakerOn() {
        mbToggleSpeakerOn = true;
        AudioManager amgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Like toggleMute, this reads the live speaker state, so repeated calls alternate even if
        // something else changed the route.
        boolean newSpeakerOn = !amgr.isSpeakerphoneOn();
        DebugLog.logInfoFormat(TAG, "toggleSpeakerOn(): new speaker on = %b", newSpeakerOn);
        amgr.setSpeakerphoneOn(newSpeakerOn);
        // Returns the state just requested, not one read back from AudioManager.
        return newSpeakerOn;
    }

    /**
     * This is used for removing the OnSwitchboardListener
     *
     * @param listener the listener to be unregistered.
     */
    public void unregisterOnSwitchboardListener(OnSwitchboardListener listener) {
        DebugLog.logDebug(TAG, "unregisterOnSwitchboardListener()");
        // Removing a listener that was never registered does nothing.
        mOnSwitchboardListeners.remove(listener);
    }

    /**
     * This is used for updating contact's information
     *
     * @param contact        the contact to be updated
     * @param bReloadDatabase  the flag used to indicate if it's necessary to reload all contact information from the database.
     *                       true means synchronized from the database; otherwise, false.
     */
    public void updateContact(final ContactShortcut contact, final boolean bReloadDatabase) {
        DebugLog.logDebugFormat(TAG, "updateContact(): bReloadDatabase = %b", bReloadDatabase);

        // contact must not be null. An empty uid returns before any background work is queued, so
        // neither the reload nor the cache sync runs.
        final String updateUid = contact.getUid();
        if (TextUtils.isEmpty(updateUid)) {
            DebugLog.logError(TAG, "updateContact: updateUid should not be empty");
            return;
        }

        // Update the contact in the background
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // This runs later on the background executor. The contact's fields are read at
                // that point, so changes the caller makes after updateContact returns are picked
                // up.
                AccountItem accountItem = null;
                // RR2 is checked before R9 support, so a contact that reports both goes to the RR2
                // table. The write below uses the same order, so the item is saved to the table it
                // was read from.
                if (contact.isTypeRR2()) {
                    accountItem = mRR2AccountDAO.getByUid(updateUid);
                } else if (contact.isTypeR9Support()) {
                    accountItem = mR9AccountDAO.getByUid(updateUid);
                } else {
                    accountItem = mAccountDAO.findByUid(updateUid);
                }

                if (accountItem != null) {
                    accountItem.setType(contact.getType());
                    accountItem.setUid(contact.getUid());
                    accountItem.setDomainId(contact.getDomainId());
                    accountItem.setUsername(contact.getUsername());
                    accountItem.setSipAccount(contact.getSipAccount());
                    accountItem.setEmail(contact.getEmail());
                    accountItem.setPhoto(contact.getPhoto());
                    accountItem.setPublicKey(contact.getPublicKey());
                    accountItem.setKeyValid(contact.isKeyValid());
                    accountItem.setPhotoBitmapString(contact.getPictureBitmapJsonString());
                    accountItem.setAutoDeleteMsgTimestamp(contact.getAutoDeleteMsgTimestamp());
                    accountItem.setAutoDeleteMsgEnable(contact.getAutoDeleteMsgEnable());
                    // A missed-call time, when set, takes precedence. Example: missed-call time
                    // 1500 gives 1500; missed-call time 0 with lastLogCreated 1200 gives 1200.
                    accountItem.setLastLogCreated(contact.getmLastMissCallTime() != 0 ?
                        contact.getmLastMissCallTime() : contact.getLastLogCreated());
                    accountItem.setLastLagItemJsonString(contact.getLastLagItemJsonString());
                    // The stored receive time comes from the contact's last unread history time.
                    accountItem.setLastMsgReceiveTime(contact.getLastHistoryUnReadTime());
                    accountItem.setmMissCallTime(contact.getmLastMissCallTime());
                    accountItem.setAppPlatform(contact.getAppPlatform());
                    accountItem.setAppVersion(contact.getAppVersion());
                    accountItem.setAccountHeadIndex(contact.getAccountHeadIndex());
                    accountItem.setRR2FilePath(contact.getRR2FilePath());
                    accountItem.setTwitterData(contact.getTwitterData());
                    accountItem.setFanCounts(contact.getFanCounts());
                    accountItem.setGroupName(contact.getGroupName());
                    accountItem.setR9SupportType(contact.getR9SupportType());

                    // Keep the later last_history_read_time timestamp
                    if (contact.getLastHistoryReadTime() > accountItem.getLastHistoryReadTime()) {
                        accountItem.setLastHistoryReadTime(contact.getLastHistoryReadTime());
                    }

                    // This order must match the lookup above, or the item would be written to a
                    // different table than the one it came from.
                    if (contact.isTypeRR2()) {
                        mRR2AccountDAO.update(accountItem);
                    } else if (contact.isTypeR9Support()) {
                        mR9AccountDAO.update(accountItem);
                    } else {
                        mAccountDAO.update(accountItem);
                    }
                } else {
                    // Nothing is written when no row matches the uid, but the reload or cache sync
                    // below still runs.
                    DebugLog.logWarn(TAG, "updateContact: get item is null");
                }

                // True reloads the whole contact list from the database. False only refreshes this
                // contact in the cache.
                if (bReloadDatabase) {
                    loadContactListByDB();
                } else {
                    syncContactListCache(contact);
                }
            }
        });
    }

}
