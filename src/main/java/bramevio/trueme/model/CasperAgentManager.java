/*
 * Runs the app's session and navigation flow: device checks, wiping sign-in state, and moving the
 * user to a screen chosen from the activity that CurrentActivityTracker reports as foreground.
 * Every entry point goes through the lazily created singleton. The root-check state is shared
 * between the calling thread and a background detection thread. gotoMainActivity starts
 * MainActivity first and then sends a batch of independent cloud requests, whose callbacks only
 * cache results in SharedPrefManager. The navigation helpers compare the top activity's exact
 * class so they don't stack duplicates or cover blocking screens, and clearAuthenticationData is
 * the shared wipe step behind gotoOOBE, terminateAndReOOBE and clearAuthenticationDataAndDetach.
 */
package bramevio.trueme.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.cloud.ruby.model.GetSupportedWalletsResp;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddress;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaBindingStatusResp;
import bramevio.trueme.cloud.ruby.model.d2.InitMelreZaAddressResp;
import bramevio.trueme.cloud.ruby.model.d2.SetMelreZaBindModeResp;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpPermissions;
import bramevio.trueme.cloud.ruby.model.v2.GetSubTreesResp;
import bramevio.trueme.cloud.ruby.model.v2.GetV2OrgTreeInfoResp;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnV2TreeCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.model.models.SupportWalletInfo;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.call.ContactDialingActivity;
import bramevio.trueme.ui.call.ContactIncomingActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.contact.R2DropHistoryActivity;
import bramevio.trueme.ui.contact.RR2HistoryActivity;
import bramevio.trueme.ui.fail.R2AppNeedForceUpdateActivity;
import bramevio.trueme.ui.main.Account2faActivity;
import bramevio.trueme.ui.main.AccountDisableActivity;
import bramevio.trueme.ui.main.AccountNotExistActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.R2AppExitActivity;
import bramevio.trueme.ui.main.RootDetectedActivity;
import bramevio.trueme.ui.main.SplashActivity;
import bramevio.trueme.ui.setup.SetupActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinByQRCodeActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;

import app.filelist.GoogleDriveHelper;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.Gson;
import com.ix.sdk.key.KeyProxyManager;

import app.util.FabricEvents;
import util.AppLogger;
import app.util.WalletUtils;
import app.util.HookDetector;

import app.notification.NotificationHelper;

import app.contact.CurrentActivityTracker;

import util.FileUtils;

import app.database.dao.RubyDatabaseHelper;

import rootcheck.RootDetector;

import keyproxy.KeyProxy;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Apart from the singleton reference, the only state this class reads back is the root-check state
 * below. Everything else is read from or written to other managers, SharedPrefManager and the
 * activity tracker each time it is needed.
 */
public class CasperAgentManager {
    private static final String TAG = AppLogger.getTagPrefix() + "CasperAgentManager";
    /**
     * Created on the first getInstance call. Methods in this class also call getInstance() instead
     * of using this, so all calls reach the same object.
     */
    private static CasperAgentManager mInstance;
    public boolean mbHasKeyClientFatalError = false;

    /**
     * Moves from NOT_CHECKED to CHECKING to either SAFE or ROOTED, and never goes back within the
     * life of the instance. The background thread in checkDeviceRooted writes the final value, and
     * getDeviceRootState reads it. If the detector throws, the value stays CHECKING and later
     * checks never start again.
     */
    private DEVICE_ROOT_STATE _deviceRootState = DEVICE_ROOT_STATE.NOT_CHECKED;

    /**
     * Private, so the only way to get an instance is getInstance.
     */
    private CasperAgentManager() {
    }

    /**
     * Returns the one shared instance. On the first call it is built inside a block locked on the
     * class object, and later calls return the stored reference unchanged.
     */
    public static CasperAgentManager getInstance() {
        if (mInstance == null) {
            synchronized (CasperAgentManager.class) {
                mInstance = new CasperAgentManager();
            }
        }
        return mInstance;
    }

    /**
     * Does two independent checks after two guards: a non-null activity and completed OOBE. First,
     * it asks VoipService to update the push token while the stored flag says no update happened.
     * Second, outside fake mode, it replaces a stored "invalidToken" value under the "voip"
     * preferences and asks the service for a normal-token update.
     */
    public void checkDeviceFcmToken(final Activity activity) {
        AppLogger.logDebug(TAG, "checkDeviceFcmToken");
        if (activity == null) {
            AppLogger.logError(TAG, "checkDeviceFcmToken: activity should not be null");
            return;
        }

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            AppLogger.logWarn(TAG, "checkDeviceFcmToken: No Authentication");
            return;
        }

        // This method never sets the flag to true itself. Until some other code stores true, every
        // call starts the service again with the update action.
        boolean isDevicePush = SharedPrefManager.getInstance().loadFCMTokenUpdatedFlag();
        if (!isDevicePush) {
            AppLogger.logInfo(TAG, "checkDeviceFcmToken: issue update fcm token intent");
            // send update fcm token
            Intent intent = new Intent("voip_fcm_token_update");
            // An explicit class plus a custom action string, so only VoipService receives this
            // request and it can tell which update is wanted from the action.
            intent.setClass(activity.getApplicationContext(), VoipService.class);
            activity.startService(intent);
        }

        // Runs only when fake mode is off. Only a stored value equal to "invalidToken", compared
        // case-insensitively, triggers the replacement. A missing key returns null, and
        // equalsIgnoreCase on the literal then returns false, so nothing happens in that case.
        if (!SharedPrefManager.getInstance().loadIsFakeMode()) {
            String fake_mode_normal_token_update = activity.getSharedPreferences("voip",
                    Context.MODE_PRIVATE).getString("fcmtoken_fakemode", null);
            if ("invalidToken".equalsIgnoreCase(fake_mode_normal_token_update)) {
                AppLogger.logDebug(TAG, "checkFakeModeDeviceFcmToken: replace invalid fcm token");
                // send update fcm token
                String mockToken = "normal";
                // The replacement value is written before the service is started. The next call
                // then reads "normal" and does not trigger again, even if the service request
                // fails.
                activity.getSharedPreferences("voip",
                        Context.MODE_PRIVATE).edit().putString("fcmtoken_fakemode", mockToken).apply();
                if (TextUtils.isEmpty(mockToken)) {
                    AppLogger.logError(TAG, "checkFakeModeDeviceFcmToken: fcm token is null");
                }
                // The same OOBE condition was already required at the top of the method. The else
                // branch below only logs and starts nothing.
                if (RubyCloudManager.getInstance().isOOBECompleted()) {
                    Intent intent = new Intent("voip_fcm_normal_token_update");
                    intent.setClass(activity.getApplicationContext(), VoipService.class);
                    activity.startService(intent);
                }
                else {
                    AppLogger.logWarn(TAG, "checkFakeModeDeviceFcmToken: fcm, you are probably doing your first time using");
                }
            }
        }
    }

    /**
     * Does two things. On each call it may show a jailbreak notice. Then, once per instance, it
     * runs a root and hook check on a background thread, and on a positive result it opens the
     * root-detected screen on the main thread. It requires a non-null activity and completed OOBE.
     */
    public void checkDeviceRooted(final Activity activity) {
        AppLogger.logDebug(TAG, "checkDeviceRooted()");

        if (activity == null) {
            AppLogger.logError(TAG, "checkDeviceRooted: activity should not be null");
            return;
        }

        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            AppLogger.logWarn(TAG, "checkDeviceRooted: No Authentication");
            return;
        }

        // The notice needs an active key proxy login and a stored jailbreak mode of 1, which the
        // domain-entrance callback in gotoMainActivity saves. It repeats at most every 12 hours:
        // 1000*60*60*12 = 43,200,000 ms. For example, a notice shown 10 hours ago gives 36,000,000
        // ms, which is not greater, so nothing is shown. This method does not store a new
        // timestamp itself.
        if (KeyProxyManager.getInstance().isActiveKeyProxyLogin() && SharedPrefManager.getInstance().loadJailBreakMode() == 1) {
            long lastTimeShowMessage = SharedPrefManager.getInstance().loadJailBreakTimeStamp();
            if (System.currentTimeMillis() - lastTimeShowMessage > 1000 * 60 * 60 * 12) {
                AppLogger.logDebug(TAG, "checkDeviceRooted: jailbreak mode");
                NotificationHelper.getInstance().showJailBreakNotification();
            }
        }

        AppLogger.logDebug(TAG, "checkDeviceRooted: deviceRootState = " + _deviceRootState);
        // Only the first call that finds NOT_CHECKED goes on to run detection. Later calls return
        // here, whether a check is running or finished.
        if (_deviceRootState != DEVICE_ROOT_STATE.NOT_CHECKED) {
            return;
        }

        // Set on the calling thread before the thread starts. A second call made while detection
        // is still running sees CHECKING and returns at the guard above.
        _deviceRootState = DEVICE_ROOT_STATE.CHECKING;

        // The hook check runs on the calling thread, before the background thread starts. Its
        // result is captured in a final local so the thread can combine it with the root verdict.
        final boolean bActivityHooked = HookDetector.isHooked(activity);

        // Detection runs off the calling thread. The root detector is built from the activity
        // captured by this method.
        Thread detectThread = new Thread() {
            @Override
            public void run() {
                AppLogger.logDebug(TAG, "checkDeviceRooted: run in background thread");
                try {
                    RootDetector rootBeer = new RootDetector(activity);

                    // These individual probes are only logged, and only when logging allows it.
                    // They don't feed the verdict, which comes from isRooted() plus the hook flag
                    // below.
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: detectRootManagementApps: " + rootBeer.detectRootManagementApps());
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: detectPotentiallyDangerousApps: " + rootBeer.detectPotentiallyDangerousApps());
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: checkForBinary 'su': " + rootBeer.checkForBinary("su"));
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: checkForBinary 'busybox': " + rootBeer.checkForBinary("busybox"));
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: checkForDangerousProps: " + rootBeer.checkForDangerousProps());
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: checkForRWPaths: " + rootBeer.checkForRWPaths());
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: detectTestKeys: " + rootBeer.detectTestKeys());
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: checkSuExists: " + rootBeer.checkSuExists());
                    AppLogger.logInfoIfEnabled(TAG, "checkDeviceRooted: checkForRootNative: " + rootBeer.checkForRootNative());

                    // SAFE requires both conditions: the detector reports not rooted and no hook
                    // was found. If either is true, the state becomes ROOTED.
                    if (!rootBeer.isRooted() && !bActivityHooked) {
                        AppLogger.logInfo(TAG, "checkDeviceRooted: device is safe");
                        _deviceRootState = DEVICE_ROOT_STATE.SAFE;
                    }
                    else {
                        AppLogger.logError(TAG, "checkDeviceRooted: device is rooted.");
                        _deviceRootState = DEVICE_ROOT_STATE.ROOTED;
                    }

                    // The navigation is posted to the main looper because this code runs on the
                    // background thread. It uses the activity passed to checkDeviceRooted, and
                    // gotoRootDetected skips it if the root-detected screen is already on top.
                    if (_deviceRootState == DEVICE_ROOT_STATE.ROOTED) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AppLogger.logError(TAG, "checkDeviceRooted: device is rooted. goto rooted page");
                                CasperAgentManager.getInstance().gotoRootDetected(activity);
                            }
                        });
                    }
                }
                catch (Exception e) {
                    // Any exception from the detector ends the thread after a stack trace. The
                    // state stays CHECKING, so no later call retries, and no screen change
                    // happens.
                    AppLogger.logDebug(TAG, "checkDeviceRooted: exception");
                    e.printStackTrace();
                }
            }
        };

        detectThread.start();
    }

    /**
     * Wipes local sign-in state in a fixed order: voice service, cloud authentication, database,
     * all shared preferences, the Google Drive client, contact and PIN state, notifications,
     * stored files, and the daily PIN-code event state. A null context makes it return before
     * anything is cleared.
     */
    public void clearAuthenticationData(final Context context) {
        AppLogger.logInfo(TAG, "clearAuthenticationData()");
        if (context == null) {
            AppLogger.logError(TAG, "context should not be null");
            return;
        }

        // The voice service is stopped before any stored data is cleared.
        CasperAgentManager.getInstance().stopVoipService(context);

        RubyCloudManager.getInstance().clearAuthentication();

        RubyDatabaseHelper.clearDatabase();

        // clear R2 about shared preferences
        SharedPrefManager.getInstance().clearAllData();

        // The Drive disconnect is asynchronous, and the steps after it don't wait for its result.
        // The callback logs the same message for any Status it receives.
        GoogleDriveHelper.getInstance(context).clientClearAndDisconnect(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                AppLogger.logInfo(TAG, "clientClearAndDisconnect success");
            }
        });

        // The context-taking getInstance form is called here, before the no-argument form used for
        // clearing notifications below. Passing true is the only option this method uses for
        // clearContactData.
        SwitchboardManager.getInstance(context).clearContactData(true);
        PinCodeManager.getInstance(context).clearStateData();
        SwitchboardManager.getInstance().clearAllNotification();

        FileUtils.clearAllFiles(context);
        FabricEvents.resetDailyPincodeState();
    }

    /**
     * Needs no activity, because it takes the application context from ApplicationContextHelper.
     * After the shared wipe it also clears key-device info, detaches any active key proxy, and
     * clears the stored register mail vid.
     */
    public void clearAuthenticationDataAndDetach() {
        AppLogger.logDebug(TAG, "clearAuthenticationDataAndDetach()");

        Context context = ApplicationContextHelper.getInstance().getContext();
        CasperAgentManager.getInstance().clearAuthenticationData(context);

        // KeyDeviceManager part
        KeyDeviceManager.getInstance().clearKeyDeviceInfo();

        // KeyProxyManager part
        KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        // accountKey is set to null only when a proxy was active and was detached. With no active
        // proxy, accountKey is left as it is.
        if (activeKeyProxy != null) {
            AppLogger.logDebug(TAG, "clearAuthenticationDataAndDetach: activeKeyProxy.detach()");
            activeKeyProxy.detach();
            KeyProxyManager.getInstance().accountKey = null;
        }

        // This runs after SharedPrefManager.clearAllData has already run inside
        // clearAuthenticationData, so it is the last preference change in this flow.
        SharedPrefManager.getInstance().clearRubyCloudRegisterMailVid();
    }

    /**
     * Opens the account-disabled screen from the tracker's current activity. It does nothing when
     * that activity is null or finishing. It also does nothing when the top screen is already the
     * root-detected, account-disabled or app-exit screen, so those screens are never replaced or
     * duplicated.
     */
    public void gotoAccountDisable() {
        AppLogger.logDebug(TAG, "gotoAccountDisable()");

        Activity activity = CurrentActivityTracker.getInstance().getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (activity.getClass() == RootDetectedActivity.class) {
                AppLogger.logError(TAG, "gotoAccountDisable: top activity is RootDetectedActivity");
                return;
            }
            else {
                if (activity.getClass() == AccountDisableActivity.class) {
                    AppLogger.logDebug(TAG, "gotoAccountDisable: top activity is AccountDisableActivity");
                    return;
                }
                else {
                    if (activity.getClass() == R2AppExitActivity.class) {
                        AppLogger.logDebug(TAG, "gotoAccountDisable: top activity is R2AppExitActivity");
                        return;
                    }
                }

                AppLogger.logDebug(TAG, "gotoAccountDisable: topActivity finishAffinity");
                // finishAffinity finishes this activity and the ones below it that share its
                // affinity in the task. The new activity is still started from this same finishing
                // activity below.
                activity.finishAffinity();
            }
        }
        else {
            AppLogger.logError(TAG, "gotoAccountDisable: topActivity is null or finishing");
            return;
        }

        Intent intent = new Intent(activity, AccountDisableActivity.class);
        // CLEAR_TOP makes an existing AccountDisableActivity instance in the task come forward,
        // with activities above it removed, instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Same guards and order as gotoAccountDisable: the top activity must be non-null and not
     * finishing, and it must not be the root-detected, account-not-exist or app-exit screen. The
     * method then calls finishAffinity and starts AccountNotExistActivity with CLEAR_TOP.
     */
    public void gotoAccountNotExist() {
        AppLogger.logDebug(TAG, "gotoAccountNotExist()");

        Activity activity = CurrentActivityTracker.getInstance().getActivity();
        if (activity != null && !activity.isFinishing()) {
            if (activity.getClass() == RootDetectedActivity.class) {
                AppLogger.logError(TAG, "gotoAccountNotExist: top activity is RootDetectedActivity");
                return;
            }
            else {
                if (activity.getClass() == AccountNotExistActivity.class) {
                    AppLogger.logDebug(TAG, "gotoAccountNotExist: top activity is AccountNotExistActivity");
                    return;
                }
                else {
                    if (activity.getClass() == R2AppExitActivity.class) {
                        AppLogger.logDebug(TAG, "gotoAccountNotExist: top activity is R2AppExitActivity");
                        return;
                    }
                }

                AppLogger.logDebug(TAG, "gotoAccountNotExist: topActivity finishAffinity");
                activity.finishAffinity();
            }
        }
        else {
            AppLogger.logError(TAG, "gotoAccountNotExist: topActivity is null or finishing");
            return;
        }

        Intent intent = new Intent(activity, AccountNotExistActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Starts MainActivity, then sends several independent cloud requests whose callbacks cache
     * results. It returns at once if the root-detected, main or NFC example screen is already
     * active. With no activity available it can schedule a single retry. Each callback runs
     * whenever its response arrives, so their completion order is not fixed.
     */
    public void gotoMainActivity(final Activity currentActivity, boolean bNeedRetry, Bundle bundle) {
        AppLogger.logDebugFormat(TAG, "gotoMainActivity(): bNeedRetry = %b", bNeedRetry);

        // These three tracker checks run before any activity is chosen. A root-detected, main or
        // NFC example screen in front stops the whole method, including every request below.
        if (CurrentActivityTracker.getInstance().isRootDetectedActive()) {
            AppLogger.logError(TAG, "gotoMainActivity: top activity is RootDetectedActivity");
            return;
        }
        else if (CurrentActivityTracker.getInstance().isMainActivityActive()) {
            AppLogger.logWarn(TAG, "gotoMainActivity: top activity is already MainActivity");
            return;
        }

        else if (CurrentActivityTracker.getInstance().isNfcExampleActive()) {
            AppLogger.logWarn(TAG, "gotoMainActivity: top activity is already NFCExampleActivity");
            return;
        }

        // The caller's activity is used when given. Otherwise the tracker's top activity is used,
        // as long as it is not null and not finishing.
        Activity activity = null;
        if (currentActivity != null) {
            activity = currentActivity;
        }
        else {
            AppLogger.logWarn(TAG, "gotoMainActivity: currentActivity is null");

            Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
            if (topActivity == null || topActivity.isFinishing()) {
                AppLogger.logWarn(TAG, "gotoMainActivity: top activity is null or finishing");

                // Only a call with bNeedRetry true schedules the 500 ms retry. Either way this
                // call returns here and sends none of the requests below.
                if (bNeedRetry) {
                    AppLogger.logWarn(TAG, "gotoMainActivity: wait for 500 ms and retry show again");

                    // wait for moments and re-try
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AppLogger.logWarn(TAG, "gotoMainActivity: after delay, start retry show again");
                            // The retry passes false and the same null currentActivity, so it
                            // reads the tracker again and can never schedule another retry. For
                            // example, if the top is still null after 500 ms, that retry simply
                            // returns.
                            CasperAgentManager.getInstance().gotoMainActivity(currentActivity, false, bundle);
                        }
                    }, 500);
                }
                return;
            }
            else {
                activity = topActivity;
            }
        }

        RR2Manager.getInstance().kycRR2AvatarFanSubscribed(false);
        // The domain-contact sync always follows the R9 supporter sync, whether that sync succeeds
        // or fails. Both callbacks start the same second sync.
        RubyCloudManager.getInstance().syncRubyCloudAllR9Supporters(null, false, new OnRubyCloudCallback() {
            @Override
            public void onSucceeded() {
                AppLogger.logDebug(TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onSucceeded()");
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "syncR9SupportFromServer: syncRubyCloudAllR9Supporters onFailed()");
                RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(null, false, new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        AppLogger.logDebug(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncDomainContactFromServer: syncRubyCloudAllDomainContacts onFailed()");
                    }
                });
            }
        });

        // show new activity
        Intent intent = new Intent(activity, MainActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        AppLogger.logDebug(TAG, "gotoMainActivity: start activity");

        // MainActivity is started before any request below is sent. None of their callbacks touch
        // the UI; they only update cached state.
        activity.startActivity(intent);

        // After storing the tree, the node is saved only when the signed-up contact's email
        // matches the node's email, ignoring case. A sub-tree sync then starts from the tree's id
        // with 0 as its third argument. A null response or null tree stops before anything is
        // saved.
        RubyCloudApi.getInstance().getV2OrgTreeInfo("", new Callback.DefaultCallback<GetV2OrgTreeInfoResp>() {
            @Override
            public void onSucceeded(GetV2OrgTreeInfoResp response) {
                AppLogger.logDebug(TAG, "getV2OrgTreeInfo: onSucceeded()");
                AppLogger.logVerbose(TAG, "getV2OrgTreeInfo = " + new Gson().toJson(response));

                if (response == null || response.v2tree == null) {
                    return;
                }

                SharedPrefManager.getInstance().saveMyV2Tree(response.v2tree);
                V2TreeNodeItem myNode = new V2TreeNodeItem(response.my_node);
                ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                if (selfContact != null && selfContact.getEmail().equalsIgnoreCase(myNode.email)) {
                    SharedPrefManager.getInstance().saveMyV2TreeNode(myNode);
                }

                RubyCloudManager.getInstance().syncRubyCloudV2Tree(false, response.v2tree.id, 0, new OnV2TreeCallback() {
                    @Override
                    public void onSucceeded(GetSubTreesResp resp) {
                        AppLogger.logDebug(TAG, "syncRubyCloudV2Tree: onSucceeded()");
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        AppLogger.logError(TAG, "syncRubyCloudV2Tree: onFailed()");
                    }
                });
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "getV2OrgTreeInfo: onFailed()");
            }
        });

        RubyCloudApi.getInstance().getMelreZaAddress(new Callback.DefaultCallback<GetMelreZaAddressResp>() {
            @Override
            public void onSucceeded(final GetMelreZaAddressResp response) {
                AppLogger.logDebug(TAG, "gotoMainActivity: getMelreZaAddress.onSucceeded()");
                AppLogger.logVerbose(TAG, "gotoMainActivity: getMelreZaAddress = " + new Gson().toJson(response));

                // An empty or missing bind mode ends this callback. In that case no wallet info is
                // stored and the binding chain below never starts.
                if (response == null || TextUtils.isEmpty(response.bind_mode)) {
                    return;
                }

                HDWalletInfo d2Info = new HDWalletInfo();
                d2Info.setUIMode(response.bind_mode, response.email, response.addresses);
                SharedPrefManager.getInstance().setMelreZaInfo(d2Info);

                // The credit point is set from the USDT balance cast to long on the loaded expiry
                // object. This method does not save that object back.
                ExpiredTimeInfo expiredInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
                if (expiredInfo != null) {
                    expiredInfo.setCreditPoint((long) d2Info.getUSDTBalance());
                }

                // no wallet device token yet: bind the wallet in account mode
                if (TextUtils.isEmpty(SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken())) {
                    // The binding chain below makes three calls, each only when the previous one
                    // returns the fields it needs: set the bind mode, read the binding status,
                    // then init the address when the status is "active" and a phase2_token exists.
                    // Once initMelreZaAddress stores a device token, the check above fails and
                    // later calls skip the chain.
                    ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                    if (selfContact == null) {
                        AppLogger.logError(TAG, "mBindR2: selfContact is null");
                        return;
                    }

                    String bind_mode = response.bind_mode;
                    // Only a bind mode equal to "account", compared case-insensitively, continues
                    // into the binding chain. Any other mode stops here.
                    if (!bind_mode.equalsIgnoreCase("account")) {
                        return;
                    }

                    // A new random UUID is the request id on each attempt. The device string,
                    // language tag from WalletUtils, mode and signed-up email complete the bind
                    // request.
                    String requestId = UUID.randomUUID().toString();
                    String langCode = WalletUtils.getLocaleTag();
                    String device = "android";
                    String mode = "account";
                    String email = selfContact.getEmail();
                    RubyCloudApi.getInstance().setMelreZaBindMode(false, requestId, device, langCode, mode, email, new Callback.DefaultCallback<SetMelreZaBindModeResp>() {
                        @Override
                        public void onSucceeded(SetMelreZaBindModeResp res) {
                            AppLogger.logDebug(TAG, "setMelreZaBindMode: onSucceeded()");
                            AppLogger.logVerbose(TAG, "setMelreZaBindMode = " + new Gson().toJson(res));

                            // Each stage stores a new HDWalletInfo built with an empty address
                            // array, replacing what was stored before. Until the init step
                            // succeeds, the stored wallet info has no addresses.
                            if (res == null || TextUtils.isEmpty(res.mode) || TextUtils.isEmpty(res.vid)) {
                                return;
                            }
                            HDWalletInfo bindModeInfo = new HDWalletInfo();
                            bindModeInfo.setUIMode(res.mode, res.email, new MelreZaAddress[0]);
                            SharedPrefManager.getInstance().setMelreZaInfo(bindModeInfo);

                            // The vid returned by the bind-mode call is the identifier passed to
                            // both the status call and the init call.
                            final String mVid = res.vid;
                            RubyCloudApi.getInstance().getMelreZaBindingStatus(mVid, new Callback.DefaultCallback<GetMelreZaBindingStatusResp>() {
                                @Override
                                public void onSucceeded(GetMelreZaBindingStatusResp response) {
                                    AppLogger.logDebug(TAG, "getMelreZaBindingStatus.onSucceeded()");

                                    if (response == null || TextUtils.isEmpty(response.mode) || TextUtils.isEmpty(response.status)) {
                                        return;
                                    }

                                    HDWalletInfo bindingStatusInfo = new HDWalletInfo();
                                    bindingStatusInfo.setUIMode(response.mode, response.email, new MelreZaAddress[0]);
                                    SharedPrefManager.getInstance().setMelreZaInfo(bindingStatusInfo);

                                    // Any other status, or a missing phase2 token, ends the chain
                                    // without storing a device token. The next gotoMainActivity
                                    // finds the token still empty and starts the chain again.
                                    if (response.status.equalsIgnoreCase("active") && !TextUtils.isEmpty(response.phase2_token)) {
                                        final String phase2Token = response.phase2_token;
                                        RubyCloudApi.getInstance().initMelreZaAddress(phase2Token, mVid, new Callback.DefaultCallback<InitMelreZaAddressResp>() {
                                            @Override
                                            public void onSucceeded(InitMelreZaAddressResp response) {
                                                AppLogger.logDebug(TAG, "initMelreZaAddress.onSucceeded()");

                                                if (response == null || TextUtils.isEmpty(response.mode) || TextUtils.isEmpty(response.http_hdwallet_token)) {
                                                    return;
                                                }

                                                // The device token is stored before the wallet info.
                                                // Storing it is what makes later gotoMainActivity
                                                // calls skip the binding chain.
                                                SharedPrefManager.getInstance().setHTTP_HD_MelreZaDeviceToken(response.http_hdwallet_token);
                                                HDWalletInfo hdwalletInfo = new HDWalletInfo();
                                                // The response holds a single address object, which
                                                // is wrapped in a one-element array to match
                                                // setUIMode's parameter.
                                                MelreZaAddress[] addresses = {response.addresses};
                                                hdwalletInfo.setUIMode(response.mode, response.email, addresses);
                                                hdwalletInfo.setEmail_ReOobe(false);
                                                SharedPrefManager.getInstance().setMelreZaInfo(hdwalletInfo);
                                            }

                                            @Override
                                            public void onFailed(RestfulError error) {
                                                if (error != null) {
                                                    String errorMessage = error.getMessage();
                                                    if (!TextUtils.isEmpty(errorMessage)) {
                                                        AppLogger.logError(TAG, "initMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onFailed(RestfulError error) {
                                    if (error != null) {
                                        String errorMessage = error.getMessage();
                                        if (!TextUtils.isEmpty(errorMessage)) {
                                            AppLogger.logError(TAG, "getMelreZaBindingStatus.onFailed: errorMessage = " + errorMessage);
                                        }
                                    }

                                }
                            });
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            if (error != null) {
                                String errorMessage = error.getMessage();
                                if (!TextUtils.isEmpty(errorMessage)) {
                                    AppLogger.logError(TAG, "setMelreZaBindMode: errorMessage = " + errorMessage);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "gotoMainActivity: getMelreZaAddress.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });


        // Backup entries from the receiver side are saved first, then the sender side, each
        // through the same save call. Batch push and the p2p TTL are taken only from the sender
        // part. A null response saves nothing.
        RubyCloudApi.getInstance().getPermissions("", new Callback.DefaultCallback<GetPermissionsResp>() {
            @Override
            public void onSucceeded(GetPermissionsResp response) {
                AppLogger.logDebug(TAG, "getPermissions.onSucceeded()");
                AppLogger.logVerbose(TAG, "getPermissions = " + new Gson().toJson(response));

                if (response == null) {
                    return;
                }

                if (response.receiver != null && response.receiver.backup_list != null) {
                    for (R2BackUpList backup : response.receiver.backup_list) {
                        SharedPrefManager.getInstance().saveR2BackUpList(backup);
                    }
                }

                if (response.sender != null && response.sender.backup_list != null) {

                    for (R2BackUpList backup : response.sender.backup_list) {
                        SharedPrefManager.getInstance().saveR2BackUpList(backup);

                    }
                }
                if (response.sender != null) {
                    SharedPrefManager.getInstance().setV2BatchPush(response.sender.batch_push);
                }

                R2BackUpPermissions sender = response.sender;
                if (sender != null && sender.permissions_ext != null)
                {

                    int p2p_ttl = sender.permissions_ext.p2p_ttl;
                    SharedPrefManager.getInstance().saveP2PTTL(p2p_ttl);

                }
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getPermissions.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });


        // The file-list request is made only when a signed-up contact is stored. The label
        // "gotoMainActivity" and that contact's email are passed as arguments.
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact != null) {
            X3Manager.getInstance().getS3p2pFileList("gotoMainActivity", "", false, selfContact.getEmail(), null);
        }

        // A successful response stores three values: the create permission, the premium role taken
        // from ever_month_redeem, and the RR2 role. A null response stores nothing.
        RubyCloudApi.getInstance().getMelreZaAddressCreatePermission(new Callback.DefaultCallback<GetMelreZaAddressCreatePermissionResp>() {
            @Override
            public void onSucceeded(GetMelreZaAddressCreatePermissionResp response) {
                AppLogger.logDebug(TAG, "getMelreZaAddressCreatePermission.onSucceeded()");
                AppLogger.logVerbose(TAG, "getMelreZaAddressCreatePermission = " + new Gson().toJson(response));

                if (response == null) {
                    return;
                }
                SharedPrefManager.getInstance().setMelreZaCreatePerm(response.create_permission);

                SharedPrefManager.getInstance().setPremiumRole(response.ever_month_redeem);

                SharedPrefManager.getInstance().setRR2Role(response.is_RR2);
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getMelreZaAddressCreatePermission.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });

        // Each returned wallet becomes a SupportWalletInfo holding the coin name, decimals and
        // transaction fee. The whole list is saved as one JSON string. An empty wallet array
        // leaves the stored value unchanged.
        RubyCloudApi.getInstance().getSupportedWallets(new Callback.DefaultCallback<GetSupportedWalletsResp>() {
            @Override
            public void onSucceeded(GetSupportedWalletsResp response) {
                AppLogger.logDebug(TAG, "getSupportedWallets.onSucceeded()");
                AppLogger.logVerbose(TAG, "getSupportedWallets = " + new Gson().toJson(response));
                if (response == null || response.wallets.length == 0) {
                    return;
                }
                new Gson().toJson(response.wallets);
                ArrayList<SupportWalletInfo> list = new ArrayList<>();
                for (GetSupportedWalletsResp.Wallets wallet : response.wallets) {
                    list.add(new SupportWalletInfo(wallet.d2_wallet_coin_name, wallet.decimals, wallet.transaction_fee));
                }
                SharedPrefManager.getInstance().setSupportMelreZaInfo(new Gson().toJson(list));
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getSupportedWallets.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });

        // The rate request uses the currency currently stored in preferences. The list is saved
        // only when it has at least one entry.
        RubyCloudApi.getInstance().getCurrencyRate(SharedPrefManager.getInstance().getCurrency(), new Callback.DefaultCallback<GetCurrencyRateResp>() {
            @Override
            public void onSucceeded(GetCurrencyRateResp response) {
                AppLogger.logDebug(TAG, "getCurrencyRate: onSucceeded()");
                AppLogger.logVerbose(TAG, "getCurrencyRate: res = " + new Gson().toJson(response));

                if (response == null || response.currency_list == null || response.currency_list.length <= 0) {
                    return;
                }

                SharedPrefManager.getInstance().saveMelreZaCurrencyRateList(response.currency_list);
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "getCurrencyRate: onFailed()");
            }
        });

        // The jailbreak flag from the domain entrance is stored here as 1 or 0. checkDeviceRooted
        // reads this stored mode to decide whether to repeat the notice, and a value of 1 also
        // shows the notice right away.
        RubyCloudManager.getInstance().getDomainEntrance(new Callback.DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance info) {
                AppLogger.logDebug(TAG, "gotoMainActivity: getDomainEntrance.onSucceeded()");
                if (info.setting.jailbreak == 1) {
                    NotificationHelper.getInstance().showJailBreakNotification();
                    SharedPrefManager.getInstance().saveJailBreakMode(1);
                }
                else {
                    SharedPrefManager.getInstance().saveJailBreakMode(0);
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "gotoMainActivity: getDomainEntrance.onFailed()");
                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "gotoMainActivity: getDomainEntrance.onFailed: errorMessage = " + errorMessage);
                    }
                }
            }
        });

        // Exceptions thrown while starting the download are caught and logged, so the paired-card
        // request below is still sent.
        try {
            RR2Manager.getInstance().downloadR2EnterPriseFile();
        }
        catch (Exception exp) {
            AppLogger.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail, Exception = " + exp.toString());
        }

        // A missing RubyCloudInfo skips only the paired-card request. Every request above has
        // already been sent by this point.
        RubyCloudInfo rubyCloudInfo = RubyCloudManager.getInstance().getRubyCloudInfo();
        if (rubyCloudInfo == null) {
            AppLogger.logError(TAG, "gotoMainActivity: RubyCloudInfo should not be null");
            return;
        }

        // Paired cards are looked up by the email in the cloud info. The list is cached only when
        // the response and its cards array are non-null, and a failure leaves the cache as it is.
        RubyCloudApi.getInstance().getMyPairedCards(rubyCloudInfo.getEmail(), new Callback.DefaultCallback<MyCardPairResponse>() {
            @Override
            public void onSucceeded(MyCardPairResponse res) {
                AppLogger.logDebug(TAG, "gotoMainActivity: getMyPairedCards, onSucceeded()");

                if (res == null || res.cards == null) {
                    // no paired cards, do nothing
                    return;
                }

                AppLogger.logVerbose(TAG, "gotoMainActivity: getMyPairedCards, res = " + new Gson().toJson(res));

                // cache paired card list
                SharedPrefManager.getInstance().updateMyPairedCardList(res.cards);
            }

            @Override
            public void onFailed(RestfulError error) {
                AppLogger.logError(TAG, "gotoMainActivity: getMyPairedCard, onFailed()");

                if (error != null) {
                    String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        AppLogger.logError(TAG, "getMyPairedCards: onFailed, errorMessage = " + errorMessage);
                    }
                }
            }
        });
    }

    /**
     * Always clears sign-in data first, even when the root-detected screen is on top and no setup
     * screen follows. It then starts SetupActivity with the goto-OOBE extra set to true.
     */
    public void gotoOOBE(final Activity activity) {
        AppLogger.logInfo(TAG, "gotoOOBE()");
        if (activity == null) {
            AppLogger.logError(TAG, "gotoOOBE: activity should not be null");
            return;
        }

        CasperAgentManager.getInstance().clearAuthenticationData(activity);
        // The tracker's activity is cast to FragmentActivity here, and a null reference passes the
        // cast. Only a RootDetectedActivity on top stops the setup screen from opening.
        FragmentActivity currentActivity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (currentActivity != null) {
            if (currentActivity.getClass() == RootDetectedActivity.class) {
                AppLogger.logError(TAG, "gotoOOBE: top activity is already RootDetectedActivity");
                return;
            }
        }

        AppLogger.logDebug(TAG, "gotoOOBE: show SetupActivity");
        Intent intent = new Intent(activity, SetupActivity.class);
        intent.putExtra("extra_goto_oobe", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Opens the app-exit screen with an error status extra of 1. It does nothing if the exit
     * screen is already on top; otherwise it calls finishAffinity and then starts the exit screen
     * from the same activity.
     */
    public void gotoR2AppExitByPinMaxFail() {

        AppLogger.logDebug(TAG, "gotoR2AppExitByPinMaxFail()");

        Activity activity = CurrentActivityTracker.getInstance().getActivity();
        if (activity != null && activity.getClass() == R2AppExitActivity.class) {
            AppLogger.logError(TAG, "gotoR2AppExitByPinMaxFail: top activity is already R2AppExitActivity");
            return;
        }

        activity.finishAffinity();

        AppLogger.logDebug(TAG, "gotoR2AppExitByPinMaxFail: show R2AppExitActivity");
        Intent intent = new Intent(activity, R2AppExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_error_status", 1);
        activity.startActivity(intent);
    }

    /**
     * Same steps as gotoR2AppExitByPinMaxFail, except that the error status extra is 0. That value
     * is how the exit screen receives the difference between the two calls.
     */
    public void gotoR2AppExitByUnpairLastActive() {

        AppLogger.logDebug(TAG, "gotoR2AppExitByUnpairLastActive()");

        Activity activity = CurrentActivityTracker.getInstance().getActivity();
        if (activity != null && activity.getClass() == R2AppExitActivity.class) {
            AppLogger.logError(TAG, "gotoR2AppExitByUnpairLastActive: top activity is already R2AppExitActivity");
            return;
        }

        activity.finishAffinity();

        AppLogger.logDebug(TAG, "gotoR2AppExitByUnpairLastActive: show R2AppExitActivity");
        Intent intent = new Intent(activity, R2AppExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_error_status", 0);
        activity.startActivity(intent);
    }

    /**
     * Uses the shared isReturnByTopActivity gate. Nothing happens when the top activity is null,
     * finishing, or one of the blocking screens listed there; otherwise the method calls
     * finishAffinity and starts the force-update screen.
     */
    public void gotoR2AppNeedForceUpdateActivity() {
        AppLogger.logDebug(TAG, "gotoR2AppNeedForceUpdateActivity()");

        final Activity activity = CurrentActivityTracker.getInstance().getActivity();
        if (isReturnByTopActivity(activity, "gotoR2AppNeedForceUpdateActivity")) return;

        AppLogger.logDebug(TAG, "gotoR2AppNeedForceUpdateActivity: topActivity finishAffinity");
        activity.finishAffinity();

        Intent intent = new Intent(activity, R2AppNeedForceUpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the root-detected screen with an error status of 1, while gotoRootDetected passes 0.
     * The intent is built from the caller's activity, and the only skip case is a root-detected
     * screen already on top.
     */
    public void gotoRiskNetwork(final Activity activity) {
        AppLogger.logInfo(TAG, "gotoRiskNetwork()");
        if (activity == null) {
            AppLogger.logError(TAG, "gotoRiskNetwork: activity should not be null");
            return;
        }

        FragmentActivity currentActivity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (currentActivity != null) {
            if (currentActivity.getClass() == RootDetectedActivity.class) {
                AppLogger.logError(TAG, "gotoRiskNetwork: top activity is already RootDetectedActivity");
                return;
            }
        }

        AppLogger.logDebug(TAG, "gotoRiskNetwork : show RootDetectedActivity");
        Intent intent = new Intent(activity, RootDetectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_error_status", 1);
        activity.startActivity(intent);
    }

    /**
     * Called on the main thread from the background root check. Passing 0 as the error status is
     * the only difference in what the screen receives compared with gotoRiskNetwork.
     */
    public void gotoRootDetected(final Activity activity) {
        AppLogger.logDebug(TAG, "gotoRootDetected()");
        if (activity == null) {
            AppLogger.logError(TAG, "gotoRootDetected: activity should not be null");
            return;
        }

        Activity currentActivity = CurrentActivityTracker.getInstance().getActivity();
        if (currentActivity != null) {
            if (currentActivity.getClass() == RootDetectedActivity.class) {
                AppLogger.logError(TAG, "gotoRootDetected: top activity is already RootDetectedActivity");
                return;
            }
        }

        AppLogger.logDebug(TAG, "gotoRootDetected: show RootDetectedActivity");
        Intent intent = new Intent(activity, RootDetectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("extra_error_status", 0);
        activity.startActivity(intent);
    }

    /**
     * Returns true only when the tracker's top activity class is exactly Account2faActivity. Only
     * in that case, and only when isDetach is set, does it also detach any active key proxy.
     */
    public boolean isAccount2faTopActivityAndDetach(boolean isDetach) {
        AppLogger.logDebug(TAG, "isAccount2faTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isAccount2faTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == Account2faActivity.class) {
            AppLogger.logDebug(TAG, "isAccount2faTopActivity: top activity is MainActivity");
            if (isDetach) {
                KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
                if (keyProxy != null) {
                    AppLogger.logDebug(TAG, "isAccount2faTopActivity: detach activeKeyProxy");
                    keyProxy.detach();
                }
                else {
                    AppLogger.logWarn(TAG, "isAccount2faTopActivity: activeKeyProxy is null");
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The check uses getClass() ==, so a subclass of AccountDisableActivity on top does not count.
     * A null top activity gives false.
     */
    public boolean isAccountDisableTopActivity() {
        AppLogger.logDebug(TAG, "isAccountDisableTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isAccountDisableTopActivity: top activity is null");
            return false;
        }

        else if (topActivity.getClass() == AccountDisableActivity.class) {
            AppLogger.logError(TAG, "isAccountDisableTopActivity: top activity is RootDetectedActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when the tracker's top activity is exactly HistoryActivity, and false for
     * null or any other class.
     */
    public boolean isHistoryTopActivity() {
        AppLogger.logDebug(TAG, "isHistoryTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isHistoryTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == HistoryActivity.class) {
            AppLogger.logDebug(TAG, "isHistoryTopActivity: top activity is HistoryActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when the tracker's top activity is exactly MainActivity, and false for
     * null or any other class.
     */
    public boolean isMainTopActivity() {
        AppLogger.logDebug(TAG, "isMainTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isMainTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == MainActivity.class) {
            AppLogger.logDebug(TAG, "isMainTopActivity: top activity is MainActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true when the tracker has no top activity. In that case, with isDetach set, it also
     * detaches any active key proxy. A non-null top activity always gives false and has no side
     * effects.
     */
    public boolean isNullTopActivityAndDetach(boolean isDetach) {
        AppLogger.logDebug(TAG, "isNullTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isNullTopActivity: top activity is null");
            if (isDetach) {
                KeyProxy keyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
                if (keyProxy != null) {
                    AppLogger.logDebug(TAG, "isNullTopActivity: detach activeKeyProxy");
                    keyProxy.detach();
                }
                else {
                    AppLogger.logWarn(TAG, "isNullTopActivity: activeKeyProxy is null");
                }
            }
            return true;
        }
        AppLogger.logDebug(TAG, "isNullTopActivity(), topActivity = " + topActivity.getLocalClassName());
        return false;
    }

    /**
     * Returns true only when the exact force-update class is on top, and false for null or any
     * other class.
     */
    public boolean isR2AppNeedForceUpdateActivity() {
        AppLogger.logDebug(TAG, "isR2AppNeedForceUpdateActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isR2AppNeedForceUpdateActivity: top activity is null");
            return false;
        }

        else if (topActivity.getClass() == R2AppNeedForceUpdateActivity.class) {
            AppLogger.logError(TAG, "isR2AppNeedForceUpdateActivity: top activity is R2AppNeedForceUpdateActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when the tracker's top activity is exactly R2DropHistoryActivity, and
     * false otherwise.
     */
    public boolean isR2DropHistoryTopActivity() {
        AppLogger.logDebug(TAG, "isHistoryTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isHistoryTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == R2DropHistoryActivity.class) {
            AppLogger.logDebug(TAG, "isHistoryTopActivity: top activity is HistoryActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when the tracker's top activity is exactly RR2HistoryActivity, and false
     * otherwise.
     */
    public boolean isRR2HistoryTopActivity() {
        AppLogger.logDebug(TAG, "isRR2HistoryTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isRR2HistoryTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == RR2HistoryActivity.class) {
            AppLogger.logDebug(TAG, "isRR2HistoryTopActivity: top activity is HistoryActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns true only when the tracker's top activity is exactly SplashActivity, and false for
     * null or any other class.
     */
    public boolean isSplashTopActivity() {
        AppLogger.logDebug(TAG, "isSplashTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isSplashTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == SplashActivity.class) {
            AppLogger.logDebug(TAG, "isSplashTopActivity: top activity is SplashActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Compares classes, not instances, so any activity of the same class as the argument counts as
     * top. The argument must be non-null whenever a top activity exists.
     */
    public boolean isTopActivity(Activity activity) {
        AppLogger.logDebug(TAG, "isTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == activity.getClass()) {
            AppLogger.logDebug(TAG, "isTopActivity: top activity is " + topActivity.getLocalClassName());
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The result depends only on whether the tracker's top activity is exactly
     * TransferCoinByQRCodeActivity, and false is returned for null or any other class.
     */
    public boolean isTransferCoinByQRCodeTopActivity(Activity activity) {
        AppLogger.logDebug(TAG, "isTransferCoinByQRCodeTopActivity()");

        Activity topActivity = CurrentActivityTracker.getInstance().getActivity();
        if (topActivity == null) {
            AppLogger.logDebug(TAG, "isTransferCoinByQRCodeTopActivity: top activity is null");
            return false;
        }
        else if (topActivity.getClass() == TransferCoinByQRCodeActivity.class) {
            AppLogger.logDebug(TAG, "isTransferCoinByQRCodeTopActivity: top activity is SplashActivity");
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The tracker's activity is cast to BaseAppCompatActivity before the null and blocking-screen
     * gate runs. Only when the gate passes is the dialog request handed to that activity.
     */
    public void showR2AppNeedUpdateDialog() {
        AppLogger.logDebug(TAG, "showR2AppNeedUpdateDialog()");

        BaseAppCompatActivity topActivity = (BaseAppCompatActivity) CurrentActivityTracker.getInstance().getActivity();
        if (isReturnByTopActivity(topActivity, "showR2AppNeedUpdateDialog")) return;
        topActivity.showR2AppNeedUpdateDialog();
    }

    /**
     * The same gate as showR2AppNeedUpdateDialog applies. The caller's activity and message id are
     * passed through to the top activity's dialog method.
     */
    public void showSystemAlertWindowDialog(Activity activity, int messageId) {
        AppLogger.logDebug(TAG, "showSystemAlertWindowDialog()");

        BaseAppCompatActivity topActivity = (BaseAppCompatActivity) CurrentActivityTracker.getInstance().getActivity();
        if (isReturnByTopActivity(topActivity, "showSystemAlertWindowDialog")) return;
        topActivity.showSystemAlertWindowDialog(activity, messageId);
    }

    /**
     * Starts VoipService with a plain explicit intent that carries no action. A null context only
     * logs a warning.
     */
    public void startVoipService(Context context) {
        AppLogger.logDebug(TAG, "startVoipService()");
        if (context == null) {
            AppLogger.logWarn(TAG, "context should not be null");
            return;
        }

        Intent smartVoipIntent = new Intent(context, VoipService.class);
        context.startService(smartVoipIntent);
    }

    /**
     * Stops VoipService. clearAuthenticationData calls this before it clears anything else.
     */
    public void stopVoipService(Context context) {
        AppLogger.logDebug(TAG, "stopVoipService()");
        if (context == null) {
            AppLogger.logWarn(TAG, "context should not be null");
            return;
        }

        Intent smartVoipIntent = new Intent(context, VoipService.class);
        context.stopService(smartVoipIntent);
    }

    /**
     * Clears sign-in data, then asks WalletUtils to clear the app's data through the application
     * context, and logs the boolean it returns. Finally it finishes the activity's affinity group;
     * the method opens no new screen itself.
     */
    public void terminateAndReOOBE(final Activity activity) {
        AppLogger.logInfo(TAG, "terminateAndReOOBE()");
        if (activity == null) {
            AppLogger.logError(TAG, "terminateAndReOOBE: activity should not be null");
            return;
        }

        CasperAgentManager.getInstance().clearAuthenticationData(activity);

        boolean b = WalletUtils.clearAppData(activity.getApplicationContext());
        AppLogger.logDebug(TAG, "terminateAndReOOBE: clearApplicationUserData = " + b);

        activity.finishAffinity();
    }

    /**
     * Can be called from any thread. While the background check runs it returns CHECKING, and
     * afterwards SAFE or ROOTED.
     */
    public DEVICE_ROOT_STATE getDeviceRootState() {
        return _deviceRootState;
    }

    /**
     * NOT_CHECKED is the initial value. CHECKING is set just before the detection thread starts,
     * and SAFE or ROOTED is written by that thread.
     */
    public static enum DEVICE_ROOT_STATE {
        NOT_CHECKED,
        CHECKING,
        SAFE,
        ROOTED,
    }

    /**
     * Returns true when the top activity is null or finishing, or when its exact class is one of
     * six blocking screens: root detected, force update, contact dialing, contact incoming, NFC
     * example, or app exit. Callers return early on true, so none of these screens is covered by a
     * forced navigation or dialog.
     */
    private boolean isReturnByTopActivity(Activity topActivity, String functionName) {
        boolean isReturn = false;

        if (topActivity == null || topActivity.isFinishing()) {
            AppLogger.logError(TAG, functionName + ": topActivity is null or finishing");
            isReturn = true;
        }
        else {
            if (topActivity.getClass() == RootDetectedActivity.class) {
                AppLogger.logError(TAG, functionName + ": top activity is RootDetectedActivity");
                isReturn = true;
            }
            else {
                if (topActivity.getClass() == R2AppNeedForceUpdateActivity.class) {
                    AppLogger.logError(TAG, functionName + ": top activity is R2AppNeedForceUpdateActivity");
                    isReturn = true;
                }
                else {
                    if (topActivity.getClass() == ContactDialingActivity.class) {
                        AppLogger.logError(TAG, functionName + ": top activity is ContactDialingActivity");
                        isReturn = true;
                    }
                    else {
                        if (topActivity.getClass() == ContactIncomingActivity.class) {
                            AppLogger.logError(TAG, functionName + ": top activity is ContactDialingActivity");
                            isReturn = true;
                        }
                        else {
                            if (topActivity.getClass() == NFCExampleActivity.class) {
                                AppLogger.logError(TAG, functionName + ": top activity is NFCExampleActivity");
                                isReturn = true;
                            }
                            else if(topActivity.getClass() == R2AppExitActivity.class) {
                                AppLogger.logError(TAG, functionName + ": top activity is R2AppExitActivity");
                                isReturn = true;
                            }
                        }
                    }
                }
            }
        }
        return isReturn;
    }

}
