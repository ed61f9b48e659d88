/*
 * Keeps the app's PIN lock state in one process-wide instance. On first build it loads the real
 * PIN, the fake PIN, the wrong-try count and the fake-mode flag from SharedPrefManager.
 * verifyPinCode asks getPinCodeKey which stored PIN the input must match, then either marks the
 * PIN as checked and notifies registered listeners, or counts a failure and on the sixth asks
 * VoipService to exit the app. Entering the fake PIN while in normal mode switches to fake mode
 * and wipes contact logs, stored log entries and files. The pin state decides which fragment
 * setPinCodeFragment puts in a container: the verify screen only while a check is due.
 */
package bramevio.trueme.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnPinCodeListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnStoreFileCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.main.RootDetectedActivity;

import app.filelist.FileListPresenter;
import app.contact.PinCodeFragment;
import app.contact.TransparentFragment;
import app.contact.CurrentActivityTracker;
import app.database.dao.RubyDatabaseHelper;
import util.FileUtils;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyProxyManager;

import keyproxy.KeyProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PinCodeManager {
    private static final String TAG = DebugLog.getTagPrefix() + "PinCodeManager";
    /**
     * Single instance, built by the first getInstance call and reused after that.
     */
    private static PinCodeManager sInstance;

    /**
     * NOT_SET means no PIN is stored. WILL_BE_CHECKED means one must be entered. ALREADY_CHECK is
     * set after a match or a new save. setPinCodeWillCheck moves back to WILL_BE_CHECKED only from
     * a set state.
     */
    public static final int PIN_CODE_NOT_SET = 0;
    public static final int PIN_CODE_WILL_BE_CHECKED = 1;
    public static final int PIN_CODE_ALREADY_CHECK = 2;

    public static final int MAX_WRONG_TIME = 6; // 6次

    /**
     * Persisted as a boolean. MODE_FAKE is set when the fake PIN unlocks from normal mode, or
     * loaded from prefs.
     */
    public static final int MODE_MORMAL = 0;
    public static final int MODE_FAKE = 1;

    /**
     * Static, unlike the other state fields. It is written by the constructor and by the verify,
     * save, enable and clear methods.
     */
    private static int mPinCodeState;
    /**
     * Code that loops over this list also locks it, in PinCodeFinish and verifyPinCode, because a
     * synchronizedList does not lock its iterators.
     */
    private final List<OnPinCodeListener> mOnPinCodeListeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * An empty string means no PIN. The constructor sets the state from isEmpty on this value.
     */
    private String mPinCodeString = "";
    private String mFakePinCodeString = "";
    private int mErrorTimes = 0;
    private int mMode;
    private SharedPrefManager mSharedPrefManager;
    /**
     * When true, the next PIN given to verifyPinCode is saved as the fake PIN before it is
     * checked. setFakeMode sets it, and getPinCodeKey clears it once used.
     */
    private boolean mbsetFakePinCode = false;
    private Context mContext;

    public static final int STATE_TO_FINISH_PINCODE = 0;
    public static final int STATE_DELETE_FILE_IN_FAKE_MODE = 1;

    /**
     * Starts at STATE_DELETE_FILE_IN_FAKE_MODE, so PinCodeFinish notifies nobody until a
     * successful verify, or a sixth failed one, sets STATE_TO_FINISH_PINCODE.
     */
    private int mFinishState = STATE_DELETE_FILE_IN_FAKE_MODE;

    private PinCodeManager(Context context) {
        if (context == null) {
            DebugLog.logError(TAG, "NotificationHelper(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mSharedPrefManager = SharedPrefManager.getInstance(context);
        mPinCodeString = mSharedPrefManager.loadPinCode();
        mErrorTimes = mSharedPrefManager.loadRetryTimes();
        mMode = mSharedPrefManager.loadIsFakeMode() ? MODE_FAKE : MODE_MORMAL;
        mFakePinCodeString = mSharedPrefManager.loadFakePinCode();
        if (mPinCodeString.isEmpty()) {
            mPinCodeState = PIN_CODE_NOT_SET;
        } else {
            mPinCodeState = PIN_CODE_WILL_BE_CHECKED;
        }

        // Holds the application context, so an Activity passed in is not kept alive by the
        // singleton.
        mContext = context.getApplicationContext();
    }

    /**
     * Clears key-device info, detaches any active key proxy and clears the stored register mail
     * value. It notifies listeners only when the top activity is live and is not
     * RootDetectedActivity.
     */
    private void finishApp() {

        DebugLog.logDebug(TAG, "finishApp()");
        FabricEvents.pincodeFailedDestroyEvent();
        KeyDeviceManager.getInstance(mContext).clearKeyDeviceInfo();
        KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyProxy != null) {
            DebugLog.logDebug(TAG, "finishApp: activeKeyProxy.detach()");
            activeKeyProxy.detach();
        }

        SharedPrefManager.getInstance(mContext).clearRubyCloudRegisterMailVid();

        FragmentActivity fragmentActivity = (FragmentActivity)CurrentActivityTracker.getInstance().getActivity();
        // do/while(false) lets each failed check break out and skip PinCodeFinish.
        do{
            if(fragmentActivity == null || fragmentActivity.isFinishing()) {
                DebugLog.logError(TAG, "topActivity is null or finishing");
                break;
            }
            Class<?> activityClass = fragmentActivity.getClass();
            if (activityClass == RootDetectedActivity.class) {
                DebugLog.logError(TAG, "top activity is RootDetectedActivity");
                break;
            }
            PinCodeFinish();
        }while (false);
    }

    public static PinCodeManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PinCodeManager.class) {
                sInstance = new PinCodeManager(context);
            }
        }
        return sInstance;
    }

    private Fragment getPinCodeFragment() {
        DebugLog.logDebug(TAG, "getPinCodeFragment()");
        Fragment fragment;
        // Only a pending check gets the verify fragment. NOT_SET and ALREADY_CHECK get a
        // TransparentFragment.
        if (mPinCodeState == PIN_CODE_WILL_BE_CHECKED) {
            fragment = new PinCodeFragment();

            Bundle bundle = new Bundle();
            bundle.putInt("title_res_id", R.string.pin_code_verify_title);
            fragment.setArguments(bundle);
        } else {
            fragment = new TransparentFragment();
        }
        return fragment;
    }

    // Returns the pin code the input has to match: the real one when it was entered, else the fake one.
    private String getPinCodeKey(String pinCode) {
        String rtPinCode;

        // While fake setup is armed, this input becomes the fake PIN and is persisted. The flag is
        // cleared so this happens once. The same input then matches as the fake PIN, unless it
        // equals the real one.
        if(mbsetFakePinCode){

            mFakePinCodeString = pinCode;
            mSharedPrefManager.saveFakePinCode(mFakePinCodeString);
            mbsetFakePinCode = false;
        }

        // Example with real "1234" and fake "0000": "1234" returns "1234" and leaves fake mode;
        // "0000" returns "0000" and matches; "5555" returns "0000" and fails. If real and fake are
        // equal, the fake one is always returned.
        if (!mPinCodeString.equals(mFakePinCodeString) && pinCode.equals(mPinCodeString)) {
            // The real PIN turns fake mode off both in prefs and in memory.
            mSharedPrefManager.clearIsFakeMode();
            mMode = MODE_MORMAL;
            rtPinCode = mPinCodeString;
        } else {
            rtPinCode = mFakePinCodeString;
        }
        return  rtPinCode;
    }

    public void PinCodeFinish() {

        // Returns without notifying while the finish state is STATE_DELETE_FILE_IN_FAKE_MODE.
        if(mFinishState == STATE_DELETE_FILE_IN_FAKE_MODE){
            return;
        }
        synchronized (mOnPinCodeListeners) {
            for (OnPinCodeListener listener : mOnPinCodeListeners) {
                listener.onNotifyPinCodeFinish();
            }
        }
    }

    /**
     * Resets the in-memory fields only. The PINs, retry count and fake flag in prefs stay as they
     * are.
     */
    public void clearStateData() {
        DebugLog.logDebug(TAG, "clearStateData()");
        mPinCodeState = PIN_CODE_NOT_SET;
        mPinCodeString = "";
        mErrorTimes = 0;
        mFakePinCodeString = "";
        mMode = MODE_MORMAL;
    }

    /**
     * Deletes each contact's last log, then has RubyLogManager delete logs by expiry. Each of its
     * callbacks wipes all files on the background executor.
     */
    public void deleteLogByFakeMode() {
        DebugLog.logDebug(TAG, "deleteLogByFakeMode()");
        SwitchboardManager instance = SwitchboardManager.getInstance(mContext);
        List<ContactShortcut> contactList = instance.getContactList();
        for (int i = 0; i < contactList.size(); i++) {
            instance.deleteContactLastLog(contactList.get(i));
        }
        // The current time is the cutoff passed to deleteAllByExpired.
        long time = System.currentTimeMillis();
        RubyLogManager.getInstance(mContext).deleteAllByExpired(time, new OnRubyLogCallback() {
            @Override
            public void onLogList(List<LogItem> logList) {
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.clearAllFiles(ApplicationContextHelper.getInstance().getContext());
                    }
                });
            }

            @Override
            public void onDeleteLog(LogItem item) {
                DebugLog.logDebug(TAG, "success delete expire log. Delete expired voice file from voice folder");
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.clearAllFiles(ApplicationContextHelper.getInstance().getContext());
                        // The two flags make sure the default images are stored again only once
                        // after a wipe. setFakeMode and the switch to fake mode reset both flags.
                        if (!SharedPrefManager.getInstance().isPreloadImageFilesSaved() && !SharedPrefManager.getInstance().isPreloadImageFilesSaving()) {

                            // Mark saving first so the default images are stored only once.
                            SharedPrefManager.getInstance().setPreloadImageFilesSaving(true);
                            FileListPresenter.saveDefaultImageFile(ApplicationContextHelper.getInstance().getContext(), 0, new OnStoreFileCallback() {
                                @Override
                                public void onSucceeded(int callbackId, File f) {
                                    // save preload image files finish.
                                    SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);
                                }

                                @Override
                                public void onFailed(String reason) {

                                    // A failure also marks the images saved, so no retry runs
                                    // until the flags are reset again.
                                    SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onPostLog(LogItem logItem) {

                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        FileUtils.clearAllFiles(ApplicationContextHelper.getInstance().getContext());
                    }
                });
            }
        });
    }

    /**
     * Reads the persisted count, not mErrorTimes.
     */
    public int getRetryTimes() {
        return mSharedPrefManager.loadRetryTimes();
    }

    public void registerOnPinCodeListener(OnPinCodeListener listener) {
        DebugLog.logDebug(TAG, "registerOnSwitchboardListener() " + listener);
        // A listener already in the list is not added twice.
        if (!mOnPinCodeListeners.contains(listener)) {
            mOnPinCodeListeners.add(listener);
        }
    }

    /**
     * Ignores null. Any saved PIN counts as already checked. If the new PIN equals the fake PIN,
     * the fake PIN and fake mode are cleared. Otherwise getPinCodeKey would treat the real PIN as
     * the fake one.
     */
    public void savePinCode(String pinCodeString) {
        if (pinCodeString == null) {
            DebugLog.logError(TAG, "savePinCode() is null");
            return;
        }
        SharedPrefManager.getInstance(mContext).savePinCode(pinCodeString);

        mPinCodeString = pinCodeString;
        mPinCodeState = PIN_CODE_ALREADY_CHECK;

        if (pinCodeString.equals(mFakePinCodeString)) {
            FabricEvents.fakePincodeDisableEvent();
            mSharedPrefManager.clearIsFakeMode();
            mSharedPrefManager.clearFakePinCode();
            mFakePinCodeString = "";
        }
    }

    /**
     * Only disabling does anything here. It clears the stored PIN and resets the state, but keeps
     * the fake PIN.
     */
    public void setEnablePinCode(boolean enable) {
        DebugLog.logDebug(TAG, "setEnablePinCode() enable: " + enable);
        if (!enable) {
            SharedPrefManager.getInstance(mContext).clearPinCode();
            mPinCodeState = PIN_CODE_NOT_SET;
            mPinCodeString = "";
            FabricEvents.pincodeDisableEvent();
            mMode = MODE_MORMAL;
        }
    }

    /**
     * Marks fake mode in prefs, resets the preload-image flags and arms capture of the next
     * entered PIN as the fake PIN. mMode in memory is not changed here.
     */
    public void setFakeMode() {
            mSharedPrefManager.saveIsFakeMode(true);
            SharedPrefManager.getInstance().setPreloadImageFilesSaved(false);
            SharedPrefManager.getInstance().setPreloadImageFilesSaving(false);
            mbsetFakePinCode = true;
            FabricEvents.fakePincodeEnableEvent();
    }

    public void setPinCodeFragment(AppCompatActivity context, int containerViewId) {
        if (context == null) {
            DebugLog.logError(TAG, "setPinCodeFragment: context is null");
            return;
        }
        if (context.isFinishing()) {
            DebugLog.logWarn(TAG, "setPinCodeFragment: activity is finishing");
            return;
        }
        DebugLog.logDebug(TAG, "setPinCodeFragment()");
        try {
            // commitAllowingStateLoss lets the replace run after the activity saved its state,
            // without an IllegalStateException. Any exception is caught and logged.
            FragmentTransaction ft = context.getSupportFragmentManager().beginTransaction();
            ft.replace(containerViewId, getPinCodeFragment());
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            DebugLog.logError(TAG, "setPinCodeFragment: Exception");
            e.printStackTrace();
        }
    }

    public void setPinCodeWillCheck() {
        DebugLog.logDebug(TAG, "setPinCodeWillCheck()");
        if (mPinCodeState == PIN_CODE_NOT_SET) {
            return;
        }
        mPinCodeState = PIN_CODE_WILL_BE_CHECKED;
    }

    public void unregisterOnPinCodeListener(OnPinCodeListener listener) {
        DebugLog.logDebug(TAG, "unregisterOnSwitchboardListener() " + listener);
        mOnPinCodeListeners.remove(listener);
    }

    public boolean verifyPinCode(String pinCodeString) {
        DebugLog.logDebug(TAG, "verifyPinCode()");
        String checkPinCode = getPinCodeKey(pinCodeString);

        if (checkPinCode.equals(pinCodeString)) {

            // Both branches mark the PIN as checked and allow PinCodeFinish. Only the branch that
            // does not switch into fake mode notifies listeners now.
            if (isNeedDeleteLog(checkPinCode)) {
                mPinCodeState = PIN_CODE_ALREADY_CHECK;
                setFinishState(STATE_TO_FINISH_PINCODE);
            } else {
                mPinCodeState = PIN_CODE_ALREADY_CHECK;
                setFinishState(STATE_TO_FINISH_PINCODE);
                PinCodeFinish();
            }

            // A success resets the persisted wrong-try count.
            mErrorTimes = 0;
            mSharedPrefManager.saveRetryTimes(mErrorTimes);
            return true;
        } else {
            synchronized (mOnPinCodeListeners) {
                // Listeners hear about each failure before it is counted.
                for (OnPinCodeListener listener : mOnPinCodeListeners) {
                    listener.onNotifyPinCodeFailed();
                }
            }
            mErrorTimes++;
            // Example: 4 tries loaded from prefs, then two wrong entries make 6. The count resets
            // to 0 and is saved, and the exit request is sent.
            if (mErrorTimes >= MAX_WRONG_TIME) {
                mErrorTimes = 0;
                setFinishState(STATE_TO_FINISH_PINCODE);

                FabricEvents.pincodeFailedDestroyEvent();

                // Ask VoipService to exit the app instead of finishing it here.
                Context context = ApplicationContextHelper.getInstance().getContext();
                // VoipService gets this action plus the exit extra set to 1.
                Intent serviceIntent = new Intent("voip_fcm_invalid_token_update");
                serviceIntent.setClass(context, VoipService.class);
                serviceIntent.putExtra("voip_r2_app_exit", 1);
                context.startService(serviceIntent);
            }
            mSharedPrefManager.saveRetryTimes(mErrorTimes);
            return false;
        }
    }

    /**
     * Returns true only when the key is the fake PIN and the mode was normal. The credit database
     * is cleared whenever the key is the fake PIN, even in fake mode.
     */
    private boolean isNeedDeleteLog(String key) {
        if (key.equals(mFakePinCodeString)) {
            RubyDatabaseHelper.clearCreditDatabase();
            if (mMode == MODE_MORMAL) {
                // Starts VoipService with the same action as the exit path, but without the exit
                // extra.
                Intent serviceIntent = new Intent("voip_fcm_invalid_token_update");
                serviceIntent.setClass(mContext, VoipService.class);
                mContext.startService(serviceIntent);
                mSharedPrefManager.saveIsFakeMode(true);
                SwitchboardManager.getInstance().clearAllNotification();
                // ReCreate preload notify of fake default image files every times.
                SharedPrefManager.getInstance().setPreloadImageFilesSaved(false);
                SharedPrefManager.getInstance().setPreloadImageFilesSaving(false);
                mMode = MODE_FAKE;
                deleteLogByFakeMode();
                return true;
            }
        }
        return false;
    }

    public int getPingCodeState() {
        return mPinCodeState;
    }

    /**
     * Sets the state that PinCodeFinish checks before it notifies listeners.
     */
    public void setFinishState(int state){

        mFinishState = state;
    }

}
