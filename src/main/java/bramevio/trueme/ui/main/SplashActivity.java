/*
 * Runs the splash screen that connects a paired key, either a key server or, through Bluetooth, a
 * card. It then opens the main page, or hands off to OOBE or the risk network page when the
 * account state stops it. Control moves through messages on mHandler: selectNewKeyDevice queues a
 * connect, connectNewKeyDevice starts KeyAttacher.performLaunch, its callbacks update the status
 * and call onKeyReady, and that queues the account check ending in gotoMain. mMode picks the
 * layout and mConnectStatus the status text, and both setters queue an UPDATE_UI that updateUI
 * renders. onCreate builds the device pager, onResume starts the connect, and onPause cancels a
 * queued one.
 */
package bramevio.trueme.ui.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.transition.Fade;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.calllog.ContactTabFragment;
import app.contact.CurrentActivityTracker;
import app.contact.TabCardFragment;
import app.keyclient.HostKeyCryptoProviderImpl;
import app.filelist.FileFragment;
import app.filelist.FileListPresenter;
import app.files.FileManager;
import util.FileUtils;
import app.keyserver.KeyServerUpdateKeyHelper;
import app.notification.NotificationHelper;
import app.pager.TitledFragmentPagerAdapter;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback.DefaultCallback;
import bramevio.trueme.cloud.ruby.Callback.ProtectDataCallBack;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.Entrance;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.LandingPageManager;
import bramevio.trueme.model.PinCodeManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnBackupKeyToKeyServerCallback;
import bramevio.trueme.model.listeners.OnPinCodeListener;
import bramevio.trueme.model.listeners.OnStoreFileCallback;
import bramevio.trueme.model.listeners.R2CallbackLifeChecker;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.setup.RestoreActivity;
import bramevio.trueme.ui.widget.BaseAppCompatActivity;
import bramevio.trueme.ui.widget.LockableViewPager;

import com.fiziico.r2.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;

import valletro.ValleTroHelper;

import keyproxy.KeyProxy;

import lifecycle.ActivityEventManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class SplashActivity extends BaseAppCompatActivity implements ActivityEventManager.ActivityEventListener,
        View.OnClickListener, ViewPager.OnPageChangeListener, OnPinCodeListener {

    private static final String TAG = DebugLog.getTagPrefix() + "SplashActivity";

    /**
     * Bundle key under which onCreate stores each device's Gson JSON in the arguments of its
     * TabCardFragment.
     */
    private static final String EXTRA_NAME_KEY_DEVICE_ITEM = "extra_key_device_item";
    /**
     * Message codes for MsgHandler. SELECT_NEW_KEY_DEVICE carries the page index in arg1 and a
     * delay in arg2. CONNECT_NEW_KEY_DEVICE carries the index in arg1 and the KeyDeviceItem in
     * obj. SHOW_MESSAGE_BY_ID carries a string resource in arg1, and SET_MODE carries a mode in
     * arg1.
     */
    private static final int MSG_WHAT_SPLASH_START = 1;
    private static final int MSG_WHAT_SELECT_NEW_KEY_DEVICE = 11;
    private static final int MSG_WHAT_CONNECT_NEW_KEY_DEVICE = 12;
    private static final int MSG_WHAT_UPDATE_UI = 21;
    private static final int MSG_WHAT_SHOW_MESSAGE_BY_ID = 22;
    private static final int MSG_WHAT_SET_MODE = 23;
    private static final int MSG_WHAT_CHECK_AUTHENTICATING = 24;
    /**
     * Delay in milliseconds for the queued connect, mode and select messages. For example,
     * startConnect calls selectNewKeyDevice(mSelectedIndex, 200), so connectNewKeyDevice runs
     * about 200 ms later unless a newer select removes the message first.
     */
    private static final int MSG_DELAY_TIME = 200;

    /**
     * The Bluetooth code pairs startActivityForResult in connectNewKeyDevice with
     * onActivityResult. PERMISSIONS_REQUEST_CODE is the only code onRequestPermissionsResult acts
     * on. The record audio code is passed on when the phone record permissions are still missing.
     */
    private static final int REQUEST_TURN_ON_BT_ADAPTER = 1007;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1099;
    private static final int ACTION_REQUEST_RECORD_AUDIO_PERMISSION = 1101;
    private static final int PERMISSIONS_REQUEST_CODE = 1000;

    /**
     * Screen layouts that updateUI draws; the numbers are only identifiers.
     * NOT_VERIFIED_KEY_DEVICE swaps the status line for the spare key and exit buttons. Modes 4
     * and 5 differ in the exit button, which is hidden on a first attempt and shown once a card
     * retry has been queued.
     */
    private static final int MODE_SPLASH_INIT = 0;
    private static final int MODE_SPLASH_CONNECT_KEY_SERVER = 7;
    private static final int MODE_SPLASH_UPDATE_ENTRANCE = 6;
    private static final int MODE_SPLASH_NOT_VERIFIED_KEY_DEVICE = 3;
    private static final int MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE = 1;
    private static final int MODE_SPLASH_NO_KEY_DEVICE = 2;
    private static final int MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_4 = 4;
    private static final int MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_5 = 5;

    /**
     * Current layout. Besides driving updateUI, it is read by updateEntrance as a guard, which
     * returns when the mode is already UPDATE_ENTRANCE.
     */
    private int mMode = MODE_SPLASH_INIT;
    /**
     * Connect states shown under the pager. KEY_READY has no text case in updateUI, so the text of
     * the previous state stays on screen while the account check runs.
     */
    private static final int CONNECT_STATUS_NOT_LOGIN = 0;
    private static final int CONNECT_STATUS_CONNECTING = 1;
    private static final int CONNECT_STATUS_CONNECTED = 2;
    private static final int CONNECT_STATUS_AUTHENTICATING = 3;
    private static final int CONNECT_STATUS_UPDATE_ENTRANCE = 4;
    private static final int CONNECT_STATUS_CHECK_NETWORK = 5;
    private static final int CONNECT_STATUS_NO_PERMISSION = 6;
    private static final int CONNECT_STATUS_BACKUP_ACCOUNTKEY_TO_KEY_SERVER = 7;
    private static final int CONNECT_STATUS_KEY_READY = 8;

    /**
     * Drives the status text and swipe lock. It changes through setConnectStatus, except for the
     * network check case.
     */
    private int mConnectStatus = CONNECT_STATUS_NOT_LOGIN;
    /**
     * Created in onCreate and cleared in onDestroy. The connect flow's delayed steps are queued
     * here, apart from the two startConnect posts in updateEntrance, so removeMessages on a code
     * cancels that step.
     */
    private Handler mHandler;
    /**
     * Supplies the paired device lists, the key server item and the activated device. onCreate
     * takes it before initSelectKeyDevice reads it.
     */
    private KeyDeviceManager pinKeyDeviceManager;
    private LockableViewPager mViewPager;
    private TextView mKeyServerText;
    /**
     * Holds 0 or 1. It is set to 1 when a retry of the selected card is queued, which makes
     * selectNewKeyDevice pick mode 5 instead of 4. It is reset to 0 on going to the background, on
     * pause and on the exit button.
     */
    private int retryConnectFlag = 0;
    /**
     * True from onResume until onPause. onConnectNewKeyDevicePerformLaunchFail shows its toast and
     * queues a card retry only while this is true.
     */
    private boolean mResumed = false;
    /**
     * Negated result of the last isNeedFinishSplashActivity check. startConnect and the Bluetooth
     * result in onActivityResult do nothing while it is false.
     */
    private boolean mR2AppAuthenticated = false;
    private PinCodeManager mPinCodeManager;
    /**
     * Devices in pager order, so an index here equals a page position. Starting as an empty array
     * lets the length checks work before initSelectKeyDevice fills it.
     */
    private KeyDeviceItem mKeyDeviceArray[] = {};
    /**
     * Page of the current device, set by initSelectKeyDevice, selectNewKeyDevice and
     * onPageSelected.
     */
    private int mSelectedIndex = 0;
    private LinearLayout mNavigateIconContainer;
    private ImageView mNavigateIcon1;
    private ImageView mNavigateIcon2;
    private ImageView mNavigateIcon3;
    private ProgressBar mProgressBar;
    private TextView mStatusText;
    private Button mSpareKeyButton;
    private Button mExitButton;
    /**
     * Token of the latest performLaunch. Each launch writes a new random UUID here, and callbacks
     * that hold an older one return without acting.
     */
    private String mCurrentPerformLaunchUUID = "";
    private ActivityEventManager mActivityEventManager;

    /**
     * Holds the activity through a WeakReference so queued messages do not keep it alive. It drops
     * a message once the activity is gone or finishing.
     */
    private static class MsgHandler extends Handler {
        private WeakReference activityRef;

        MsgHandler(SplashActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SplashActivity activity = (SplashActivity) activityRef.get();
            if (activity == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: activity or msg is null");
                return;
            }
            if (activity.isFinishing()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                case MSG_WHAT_SPLASH_START:
                    activity.checkAccountDisableByApiAndGotoMain();
                    break;
                case MSG_WHAT_SELECT_NEW_KEY_DEVICE:
                    activity.selectNewKeyDevice(msg.arg1, msg.arg2);
                    break;
                case MSG_WHAT_CONNECT_NEW_KEY_DEVICE:
                    final int index = msg.arg1;
                    final KeyDeviceItem keyDeviceItem = (KeyDeviceItem) msg.obj;
                    // Index 0 holds a key server item whenever one is paired, because of the sort
                    // in initSelectKeyDevice. That slot refreshes the domain entrance first and
                    // connects with connectKeyServerFirst set. Other slots connect at once.
                    if (index == 0) {
                        RubyCloudManager.getInstance().getDomainEntrance(new DefaultCallback<Entrance>() {
                            @Override
                            public void onSucceeded(Entrance result) {
                                DebugLog.logDebug(TAG, "updateEntrance: getDomainEntrance.onSucceeded()");
                                activity.connectNewKeyDevice(index, true, keyDeviceItem);
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG,"updateEntrance: getDomainEntrance.onFailed()");
                                if (error != null) {
                                    final String errorMessage = error.getMessage();
                                    if (!TextUtils.isEmpty(errorMessage)) {
                                        DebugLog.logError(TAG, "updateEntrance: getDomainEntrance.onFailed: errorMessage = "
                                                + errorMessage);
                                        // A pinning failure sends the user to the risk network
                                        // page and closes the splash. Other failures that carry a
                                        // message still connect with connectKeyServerFirst set.
                                        // When the error or its message is empty, no connect
                                        // follows.
                                        if (errorMessage.contains("Certificate pinning failure")) {
                                            DebugLog.logError(TAG, "updateEntrance: getDomainEntrance.onFailed: finish splash activity");
                                            CasperAgentManager.getInstance().gotoRiskNetwork(activity);
                                            activity.finishSplashActivity();
                                            return;
                                        }
                                        activity.connectNewKeyDevice(index, true, keyDeviceItem);
                                    }
                                }
                            }
                        });
                    } else {
                        activity.connectNewKeyDevice(index, false, keyDeviceItem);
                    }
                    break;
                case MSG_WHAT_UPDATE_UI:
                    activity.updateUI();
                    break;
                case MSG_WHAT_SHOW_MESSAGE_BY_ID:
                    activity.showMessageById(msg.arg1, true);
                    break;
                case MSG_WHAT_SET_MODE:
                    activity.setMode(msg.arg1);
                    break;
                // Polled every 200 ms by checkLoginPolling. Once the active proxy is logged in,
                // the account check starts. Otherwise checkLoginPolling(0, 0) runs, which either
                // polls again or, when authentication has ended, selects page 0 with no delay.
                case MSG_WHAT_CHECK_AUTHENTICATING:
                    if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                        activity.checkAccountDisableByApiAndGotoMain();
                    } else {
                        activity.checkLoginPolling(0, 0);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onAppToBackground() {
        DebugLog.logDebug(TAG, "onAppToBackground()");

        retryConnectFlag = 0;
        mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);

        deleteLogByExpired();

        mPinCodeManager.setPinCodeWillCheck();
    }

    @Override
    public void onAppToForeground() {
        DebugLog.logDebug(TAG, "onAppToForeground()");

        FabricEvents.dailyPincodeEvent(this);

        deleteLogByExpired();

        mPinCodeManager.setPinCodeFragment(this, R.id.pin_code);
    }

    /**
     * Finishes when this activity was started from the launcher (ACTION_MAIN with
     * CATEGORY_LAUNCHER) but is not the root of its task, so a launcher tap does not leave a
     * second splash over the running task. finish() only schedules the close, and onCreate carries
     * on after this call.
     */
    private void avoidLauncherAgain() {
        DebugLog.logDebug(TAG, "avoidLauncherAgain()");
        if (!isTaskRoot()) {
            DebugLog.logDebug(TAG, "avoidLauncherAgain: not isTaskRoot");

            Intent launchIntent = getIntent();
            if (launchIntent != null) {
                String action = launchIntent.getAction();
                if (launchIntent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(action)) {
                    DebugLog.logDebug(TAG, "avoidLauncherAgain: CATEGORY_LAUNCHER()");
                    finish();
                }
            }
        }
    }

    /**
     * Fills mKeyDeviceArray from getPairedDeviceList(true, false), or from getPairedKeyDeviceList
     * when that is empty. With no device at all, it resets the tab selections and preload flags,
     * clears the stored register mail, opens OOBE and finishes. Otherwise it orders the list and
     * points mSelectedIndex at the remembered device.
     */
    private void initSelectKeyDevice() {
        DebugLog.logDebug(TAG, "initSelectKeyDevice()");
        final KeyDeviceItem[] pairedKeyDeviceList = pinKeyDeviceManager.getPairedDeviceList(true,false);
        DebugLog.logDebug(TAG, "getPairedDeviceList = " + pairedKeyDeviceList.length);

        if (pairedKeyDeviceList.length > 0) {
            mKeyDeviceArray = pairedKeyDeviceList;
        } else {
            final KeyDeviceItem[] pairedKeyServerDeviceList = pinKeyDeviceManager.getPairedKeyDeviceList();
            if (pairedKeyServerDeviceList.length > 0) {
                mKeyDeviceArray = pairedKeyServerDeviceList;
            } else {
                DebugLog.logWarn(TAG, "initSelectKeyDevice: pairedKeyServerDeviceList should not be empty");
            }
        }
        DebugLog.logDebug(TAG, "initSelectKeyDevice: mUIKeyDeviceArray.length: " + mKeyDeviceArray.length);

        if (mKeyDeviceArray.length == 0) {
            // no any paired key device
            DebugLog.logError(TAG, "initSelectKeyDevice: mUIKeyDeviceArray should not be empty");

            ContactTabFragment.resetSelectedTab();
            FileFragment.resetSelectedTab();

            //for preloadImageFiles save again
            SharedPrefManager.getInstance().setPreloadImageFilesSaved(false);
            SharedPrefManager.getInstance().setPreloadImageFilesSaving(false);

            SharedPrefManager.getInstance(getApplicationContext()).clearRubyCloudRegisterMailVid();
            if (isFinishing()) {
                DebugLog.logError(TAG, "initSelectKeyDevice: gotoOOBE, activity is null or finishing");
                return;
            }
            CasperAgentManager.getInstance().gotoOOBE(this);
            finish();
            return;
        }

        mSelectedIndex = 0;
        final String lastSelectedDeviceName = SharedPrefManager.getInstance().getLastSelectedDeviceName();
        KeyDeviceItem lastSelectedKeyDeviceItem = null;
        if (!TextUtils.isEmpty(lastSelectedDeviceName)) {
            lastSelectedKeyDeviceItem = pinKeyDeviceManager.getPairedKeyDeviceByName(lastSelectedDeviceName);
        }
        if (lastSelectedKeyDeviceItem == null) {
            lastSelectedKeyDeviceItem = pinKeyDeviceManager.getActivatedKeyDevice();
        }

        // Puts key server items before the others. Arrays.sort on objects is stable, so cards keep
        // their relative order: [cardA, server, cardB] becomes [server, cardA, cardB]. The index 0
        // handling in MsgHandler depends on this order.
        Arrays.sort(mKeyDeviceArray, new Comparator<KeyDeviceItem>() {
            @Override
            public int compare(KeyDeviceItem o1, KeyDeviceItem o2) {
                if (o1.isKeyServerType()) {
                    if (!o2.isKeyServerType()) {
                        return -1;
                    }
                } else {
                    if (o2.isKeyServerType()) {
                        return 1;
                    }
                }
                return 0;
            }
        });
        // Matching is by name. If the remembered device is not in the array, mSelectedIndex stays
        // 0 and the stored name is not changed. With [server, cardA, cardB] and the last name
        // "cardB", mSelectedIndex becomes 2.
        if (lastSelectedKeyDeviceItem != null) {
            int keyDeviceCount = mKeyDeviceArray.length;
            for (int i = 0; i < keyDeviceCount; i++) {
                if (mKeyDeviceArray[i].getName().equals(lastSelectedKeyDeviceItem.getName())) {
                    mSelectedIndex = i;
                    SharedPrefManager.getInstance().setLastSelectedDeviceName(lastSelectedKeyDeviceItem.getName());
                    break;
                }
            }
        }
        updateNavigateIcons();
    }

    /**
     * Refreshes the domain entrance and then calls startConnect. It returns early when OOBE is not
     * completed, when there is no sign-up email, or while a refresh is already running. Mode and
     * status are set before the request so the updating text shows during it.
     */
    private void updateEntrance() {
        DebugLog.logDebug(TAG, "updateEntrance()");
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logDebug(TAG, "updateEntrance: No Authentication");
            return;
        }

        final ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null) {
            DebugLog.logWarn(TAG, "updateEntrance: signUpContact should not be null");
            return;
        } else {
            final String signUpContactEmail = signUpContact.getEmail();
            if (TextUtils.isEmpty(signUpContactEmail)) {
                DebugLog.logWarn(TAG, "updateEntrance: signUpContactEmail should not be empty");
                return;
            }
        }

        // The mode stays UPDATE_ENTRANCE until selectNewKeyDevice or a SET_MODE message changes
        // it. A second onResume during the request returns here. When startConnect goes straight
        // to the account check, the mode is left set as well.
        if (mMode == MODE_SPLASH_UPDATE_ENTRANCE) {
            DebugLog.logWarn(TAG, "updateEntrance: mode is updating entrance, return");
            return;
        }
        setMode(MODE_SPLASH_UPDATE_ENTRANCE);
        setConnectStatus(CONNECT_STATUS_UPDATE_ENTRANCE);

        int pairedDeviceCount = pinKeyDeviceManager.getPairedDeviceList(true, false).length;

        RubyCloudManager.getInstance().getDomainEntrance(new DefaultCallback<Entrance>() {
            @Override
            public void onSucceeded(Entrance result) {
                DebugLog.logDebug(TAG, "updateEntrance: getDomainEntrance.onSucceeded()");
                // Success and any failure other than pinning both go on to startConnect. Posting
                // to the main looper runs it after this callback returns, on the UI thread.
                final Handler startConnectHelperHandler = new Handler(Looper.getMainLooper());
                startConnectHelperHandler.postDelayed(new Runnable() {
                    public void run() {
                        DebugLog.logWarn(TAG, "startConnect: after delay");
                        startConnect();
                    }
                }, 0);
            }

            @Override
            public void onFailed(RestfulError error) {
                DebugLog.logError(TAG, "updateEntrance: getDomainEntrance.onFailed()");
                if (error != null) {
                    final String errorMessage = error.getMessage();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        DebugLog.logError(TAG, "updateEntrance: getDomainEntrance.onFailed: errorMessage = "
                                + errorMessage);
                        // Only a pinning failure stops the flow, handing off to the risk network
                        // page. Every other outcome, a null error included, falls through to the
                        // startConnect post below.
                        if (errorMessage.contains("Certificate pinning failure")) {
                            DebugLog.logError(TAG, "updateEntrance: getDomainEntrance.onFailed: finish splash activity");
                            CasperAgentManager.getInstance().gotoRiskNetwork(SplashActivity.this);
                            finishSplashActivity();
                            return;
                        }
                    }
                }
                final Handler startConnectHelperHandler = new Handler(Looper.getMainLooper());
                startConnectHelperHandler.postDelayed(new Runnable() {
                    public void run() {
                        DebugLog.logWarn(TAG, "startConnect: after delay");
                        startConnect();
                    }
                }, 0);
            }
        });
    }

    /**
     * Decides the next step from the active key proxy. No proxy, or one not logged in, goes to
     * selectNewKeyDevice on the current page with a 200 ms delay, while a logged in proxy goes to
     * the account check. For an attached proxy that is not logged in, selectNewKeyDevice sees
     * isAuthenticating() true and polls.
     */
    private void startConnect() {
        DebugLog.logDebug(TAG, "startConnect()");
        if (!mR2AppAuthenticated) {
            DebugLog.logWarn(TAG, "startConnect: _bR2AppAuthenticated should be Authenticated");
            return;
        }
        final KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyProxy == null) {
            DebugLog.logWarn(TAG, "startConnect: activeKeyProxy is null, connect new key");
            mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);
            selectNewKeyDevice(mSelectedIndex, MSG_DELAY_TIME);
            return;
        }

        // Shows the authenticating text for an attached proxy before either branch below runs.
        if (activeKeyProxy.isAttached()) {
            DebugLog.logDebug(TAG, "startConnect: activeKeyProxy is attached");
            setConnectStatus(CONNECT_STATUS_AUTHENTICATING);
        }

        if (activeKeyProxy.isLogin()) {
            DebugLog.logDebug(TAG, "startConnect: activeKeyProxy is login");
            checkAccountDisableByApiAndGotoMain();
        } else {
            mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);
            selectNewKeyDevice(mSelectedIndex, MSG_DELAY_TIME);
        }
    }

    /**
     * Refreshes the account's latest expire time from the server, then continues on mHandler after
     * 300 ms. On success, the VoIP service starts before the backup check. On failure, the backup
     * check runs unless the error code is 401.
     */
    private void checkAccountDisableByApiAndGotoMain() {
        DebugLog.logDebugIfEnabled(TAG, "checkAccountDisableByApiAndGotoMain()");
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new DefaultCallback<Object>() {
            @Override
            public void onFailed(final RestfulError error) {
                DebugLog.logError(TAG, "onKeyReady: getAccountMe.onFailed(), error = " + error.getMessage());
                // Posting to mHandler means the next step is dropped if the activity is destroyed
                // first, since onDestroy clears this handler.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // a 401 error is not followed by the main page
                        if (error != null && error.getErrorCode() != 401) {
                            checkNeedBackupKeyToKeyServerAndGotoMainPage();
                        }
                    }
                }, 300);

            }

            @Override
            public void onSucceeded(Object result) {
                DebugLog.logDebug(TAG, "onKeyReady: getAccountMe.onSucceeded()");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CasperAgentManager.getInstance().startVoipService(getApplicationContext());
                        checkNeedBackupKeyToKeyServerAndGotoMainPage();
                    }
                }, 300);
            }
        });
    }

    /**
     * Finds the key used last, by stored name or else the activated device, and returns if neither
     * exists. A key server key goes to the main page when the domain entrance allows key server
     * access, and otherwise to the launch failure path for page 0. A card key goes through the key
     * server backup check first.
     */
    private void checkNeedBackupKeyToKeyServerAndGotoMainPage() {
        DebugLog.logDebugIfEnabled(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage()");

        // 使用最新登入的key
        final String lastSelectedKeyName = SharedPrefManager.getInstance().getLastSelectedDeviceName();
        KeyDeviceItem lastKeyDevice = null;
        if (!TextUtils.isEmpty(lastSelectedKeyName)) {
            lastKeyDevice = pinKeyDeviceManager.getPairedKeyDeviceByName(lastSelectedKeyName);
        }
        if (lastKeyDevice == null) {
            lastKeyDevice = pinKeyDeviceManager.getActivatedKeyDevice();
        }
        if (lastKeyDevice == null) {
            DebugLog.logDebugIfEnabled(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: lastKeyDevice is null");
            return;
        }

        if (lastKeyDevice.isKeyServerType()) {
            DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: lastKeyDevice.isKeyServerType");
            if (SharedPrefManager.getInstance().loadDomainEntrance().hasKeyServerAccessPermission()) {
                gotoMain(new Bundle());
            } else {
                // Page 0 is passed because the sort in initSelectKeyDevice puts any key server
                // item first.
                onConnectNewKeyDevicePerformLaunchFail(0, true, mKeyDeviceArray[0]);
            }
            return;
        }

        final KeyDeviceItem keyDeviceItem = lastKeyDevice;
        DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: lastKeyDevice = " + keyDeviceItem.getName());

        keyDeviceItem.getKeyProxyFromHexString();

        // The backup helper reports through this callback. Start only changes the status text.
        // Done and fail both open the main page, and only a successful backup adds the success
        // flag to the arguments.
        KeyServerUpdateKeyHelper.getInstance().checkNeedBackupKeyToKeyServer(new OnBackupKeyToKeyServerCallback() {
            @Override
            public void onBackupKeyToKeyServerStart() {
                DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: start");
                setConnectStatus(CONNECT_STATUS_BACKUP_ACCOUNTKEY_TO_KEY_SERVER);
            }

            @Override
            public void onBackupKeyToKeyServerDone(boolean bIsSucceeded) {
                DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: done");
                final Bundle arguments = new Bundle();
                if (bIsSucceeded) {
                    DebugLog.logDebug(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: done, need show success dialog");
                    arguments.putBoolean("extra_backup_key_to_key_server_success", true);
                }
                gotoMain(arguments);
            }

            @Override
            public void onBackupKeyToKeyServerFail(int constantsFailReason) {
                DebugLog.logError(TAG, "checkNeedBackupKeyToKeyServerAndGotoMainPage: fail, constantsFailReason = "
                        + constantsFailReason);
                final Bundle arguments = new Bundle();
                gotoMain(arguments);
            }
        });
    }

    /**
     * Returns true and finishes the activity when OOBE is not complete, after opening OOBE. It
     * does the same when the tracker reports the root detected, locked, account disabled or exit
     * state; these are tested in that order and only the first hit is logged. Callers still call
     * finishSplashActivity, which returns early because isFinishing() is already true.
     */
    private boolean isNeedFinishSplashActivity() {
        boolean bNeedFinishActivity = false;
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            bNeedFinishActivity = true;
            DebugLog.logWarn(TAG, "isNeedFinishSplashActivity: No Authentication, need goto OOBE");
            CasperAgentManager.getInstance().gotoOOBE(this);
        }
        if (CurrentActivityTracker.getInstance().isRootDetectedActive()) {
            bNeedFinishActivity = true;
            DebugLog.logError(TAG, "isNeedFinishSplashActivity: top activity is RootDetectedActivity, need finish activity");
        } else if (CurrentActivityTracker.getInstance().isLocked()) {
            bNeedFinishActivity = true;
            DebugLog.logError(TAG, "isNeedFinishSplashActivity: top activity is AccountDeletedActivity, need finish activity");
        } else if (CurrentActivityTracker.getInstance().isAccountDisableActive()) {
            bNeedFinishActivity = true;
            DebugLog.logWarn(TAG, "isNeedFinishSplashActivity: top activity is AccountDisableActivity, need finish activity");
        } else if (CurrentActivityTracker.getInstance().isR2AppExitActive()) {
            bNeedFinishActivity = true;
            DebugLog.logWarn(TAG, "isNeedFinishSplashActivity: top activity is R2AppExitActivity, need finish activity");
        }
        if (bNeedFinishActivity) {
            finishSplashActivity();
        }

        return bNeedFinishActivity;
    }

    /**
     * Clears the retry state, sets a fade exit transition and closes the activity together with
     * its task. A failure of finishAndRemoveTask is only logged.
     */
    private void onExitButtonClick() {
        DebugLog.logDebug(TAG, "onExitButtonClick()");
        retryConnectFlag = 0;

        final Window window = getWindow();
        window.setExitTransition(new Fade());
        try {
            finishAndRemoveTask();
        } catch (Exception e) {
            DebugLog.logError(TAG, "onExitButtonClick: finishAndRemoveTask exception");
            e.printStackTrace();
        }
    }

    /**
     * Only an unverified card opens RestoreActivity, with the device passed as Gson JSON under
     * "extra_restore_account_key". updateUI shows this button in the NOT_VERIFIED mode.
     */
    private void onSpareKeyButtonClick() {
        DebugLog.logDebug(TAG, "onSpareKeyButtonClick()");
        final KeyDeviceItem selectedKeyDevice = mKeyDeviceArray[mSelectedIndex];
        if (selectedKeyDevice == null || !selectedKeyDevice.isCardType()) {
            DebugLog.logError(TAG, "onSpareKeyButtonClick: selectedKeyDevice should be r2 card");
            return;
        }
        if (selectedKeyDevice.bR2KeyVerified) {
            DebugLog.logError(TAG, "onSpareKeyButtonClick: selectedKeyDevice device is verified.");
            return;
        } else {
            Intent restoreActivityIntent = new Intent(this, RestoreActivity.class);
            restoreActivityIntent.putExtra("extra_restore_account_key",
                    new Gson().toJson(selectedKeyDevice));
            startActivity(restoreActivityIntent);
        }
    }

    /**
     * Makes a page the selected key and queues its connect after delayTime. An empty list or an
     * out of range index does nothing, and while a proxy is authenticating it polls through
     * checkLoginPolling instead. The stored last name is updated before the mode is chosen, so the
     * later account check resolves this key.
     */
    private void selectNewKeyDevice(int newSelectedIndex, int delayTime) {
        DebugLog.logDebug(TAG, "selectNewKeyDevice: newSelectedIndex = " + newSelectedIndex
                + ", delay time = " + delayTime);

        if (mKeyDeviceArray == null || mKeyDeviceArray.length == 0) {
            DebugLog.logError(TAG, "selectNewKeyDevice: mUIKeyDeviceArray should not be empty");
            return;
        }

        if (newSelectedIndex < 0 || newSelectedIndex >= mKeyDeviceArray.length) {
            DebugLog.logErrorFormat(TAG, "selectNewKeyDevice: newSelectedIndex %d is invalid. device list count = %d",
                    newSelectedIndex, mKeyDeviceArray.length);
            return;
        }

        if (isAuthenticating()) {
            DebugLog.logWarn(TAG, "selectNewKeyDevice: selected key is already authenticating");
            checkLoginPolling(newSelectedIndex, delayTime);
            return;
        }

        mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);

        mSelectedIndex = newSelectedIndex;
        final KeyDeviceItem keyServerKeyDevice = pinKeyDeviceManager.getKeyServerKeyDeviceItem();
        final KeyDeviceItem selectedKeyDevice = mKeyDeviceArray[newSelectedIndex];
        SharedPrefManager.getInstance().setLastSelectedDeviceName(selectedKeyDevice.getName());

        // Mode choice example: one key server plus a verified card with retryConnectFlag 0 gives a
        // non-empty card list, so mode 4. An unverified key with no key server stops here without
        // a connect. An unverified key with a key server still queues one, and connectNewKeyDevice
        // then rejects it.
        if (!selectedKeyDevice.bR2KeyVerified && keyServerKeyDevice == null) {
            if (selectedKeyDevice.isCardType()) {
                setMode(MODE_SPLASH_NOT_VERIFIED_KEY_DEVICE);
            } else {
                DebugLog.logError(TAG, "selectNewKeyDevice: KeyServerKeyDevice.bR2KeyVerified should be true");
            }
        } else {
            if (keyServerKeyDevice != null) {
                if (pinKeyDeviceManager.getPairedCardTypeDeviceList(true, false).length > 0) {
                    if (retryConnectFlag == 0) {
                        setMode(MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_4);
                    } else {
                        setMode(MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_5);
                    }
                } else if (pinKeyDeviceManager.getPairedKeyDeviceList().length > 0) {
                    setMode(MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE);
                } else {
                    DebugLog.logWarn(TAG, "selectNewKeyDevice: pairedKeyServerDeviceList should not be empty");
                    setMode(MODE_SPLASH_NO_KEY_DEVICE);
                }
            } else {
                setMode(MODE_SPLASH_NO_KEY_DEVICE);
            }

            final Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_CONNECT_NEW_KEY_DEVICE;
            msg.arg1 = mSelectedIndex;
            msg.obj = selectedKeyDevice;
            msg.arg2 = 0;

            // Removing again right before sending keeps at most one connect message queued.
            mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);
            mHandler.sendMessageDelayed(msg, delayTime);
        }
    }

    /**
     * True while KeyProxyManager reports the active proxy attached, or while the status is
     * AUTHENTICATING. The status part stays true until setConnectStatus stores another value.
     */
    private boolean isAuthenticating() {
        return (KeyProxyManager.getInstance().isActiveKeyProxyAttached()
                || (mConnectStatus == CONNECT_STATUS_AUTHENTICATING));
    }

    /**
     * Removes any pending poll first, so at most one is queued. While authenticating, it checks
     * again in 200 ms. Once not, it hands the given index and delay to selectNewKeyDevice.
     */
    private void checkLoginPolling(int newSelectedIndex, int delayTime) {
        DebugLog.logDebug(TAG, "checkLoginPolling: ");
        mHandler.removeMessages(MSG_WHAT_CHECK_AUTHENTICATING);
        if (isAuthenticating()) {
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_CHECK_AUTHENTICATING, 200);
        } else {
            selectNewKeyDevice(newSelectedIndex, delayTime);
        }
    }

    /**
     * Runs the preconditions for launching one device and then calls connectKeyDeviceWithAppData.
     * Each failed check returns; some also set a mode, show a message, ask for Bluetooth or go to
     * the launch failure path. A proxy that is already logged in skips the launch and calls
     * onKeyReady.
     */
    private void connectNewKeyDevice(final int index, final boolean connectKeyServerFirst,
                                      final KeyDeviceItem keyDeviceItem) {
        DebugLog.logDebug(TAG, "connectNewKeyDevice(): selectedIndex = " + index + ", bConnectKeyServerFirst = "
                + connectKeyServerFirst);
        if (keyDeviceItem == null) {
            DebugLog.logError(TAG, "connectNewKeyDevice: selectedKeyItem should not be null");
            return;
        }
        // Unverified keys are not launched here. A card shows the NOT_VERIFIED layout with the
        // spare key button.
        if (!keyDeviceItem.bR2KeyVerified) {
            DebugLog.logError(TAG, "connectNewKeyDevice: selectedKeyItem.bR2KeyVerified should be true");
            if (keyDeviceItem.isCardType()) {
                setMode(MODE_SPLASH_NOT_VERIFIED_KEY_DEVICE);
            }
            return;
        }

        final ContactShortcut signUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (signUpContact == null) {
            DebugLog.logWarn(TAG, "connectNewKeyDevice: signUpContact should not be null");
            return;
        } else {
            final String signUpContactEmail = signUpContact.getEmail();
            if (TextUtils.isEmpty(signUpContactEmail)) {
                DebugLog.logWarn(TAG, "connectNewKeyDevice: signUpContactEmail should not be empty");
                return;
            }

            // The device is marked activated before the network and Bluetooth checks, so it is
            // marked even when those checks return early.
            pinKeyDeviceManager.setActivatedKeyDevice(keyDeviceItem);
            if (keyDeviceItem.isKeyServerType()) {
                // Handles a key server with no network. On the key server first attempt, when the
                // selected page is a card, that card is reconnected after 200 ms in mode 5 with
                // retryConnectFlag set to 1. Otherwise a network error message is shown.
                if (!WalletUtils.isNetworkAvailable(getApplicationContext())) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: KeyServerType, network error");
                    if (connectKeyServerFirst) {
                        if (mKeyDeviceArray[mSelectedIndex].isCardType()) {
                            DebugLog.logError(TAG, "connectNewKeyDevice: KeyServerType, network error, need retry connect selected r2 card");

                            final Message msg = mHandler.obtainMessage();
                            msg.what = MSG_WHAT_CONNECT_NEW_KEY_DEVICE;
                            msg.arg1 = mSelectedIndex;
                            msg.obj = mKeyDeviceArray[mSelectedIndex];
                            msg.arg2 = 0;
                            retryConnectFlag = 1;

                            final Message modeMsg = mHandler.obtainMessage();
                            modeMsg.what = MSG_WHAT_SET_MODE;
                            modeMsg.arg1 = MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_5;
                            mHandler.removeMessages(MSG_WHAT_SET_MODE);
                            mHandler.sendMessageDelayed(modeMsg, MSG_DELAY_TIME);

                            mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);
                            mHandler.sendMessageDelayed(msg, MSG_DELAY_TIME);
                        } else {
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_SHOW_MESSAGE_BY_ID
                                    , R.string.toast_message_check_network_error, 0));
                        }
                    } else {
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_SHOW_MESSAGE_BY_ID
                                , R.string.toast_message_check_network_error, 0));
                        // Set directly, not through setConnectStatus, so no swipe lock change and
                        // no refresh happen here. The refresh comes with the SET_MODE message 200
                        // ms later.
                        mConnectStatus = CONNECT_STATUS_CHECK_NETWORK;

                        // The SET_MODE to CONNECT_KEY_SERVER arrives 200 ms later, and its
                        // updateUI shows the CHECK_NETWORK text set above.
                        final Message msg = mHandler.obtainMessage();
                        msg.what = MSG_WHAT_SET_MODE;
                        msg.arg1 = MODE_SPLASH_CONNECT_KEY_SERVER;
                        mHandler.removeMessages(MSG_WHAT_SET_MODE);
                        mHandler.sendMessageDelayed(msg, MSG_DELAY_TIME);
                    }
                    return;
                }
            } else {
                // On the card path, a missing Bluetooth adapter stops the connect. With Bluetooth
                // off, the system enable dialog opens, and onActivityResult reselects the page on
                // RESULT_OK.
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                if (btAdapter == null) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: CardType, btAdapter should not be null");
                    return;
                }

                if (!btAdapter.isEnabled()) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: CardType, BT off");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, REQUEST_TURN_ON_BT_ADAPTER);
                    return;
                }
            }

            if (KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
                DebugLog.logDebug(TAG, "connectNewKeyDevice: Key Client Login");
                onKeyReady(true);
                return;
            }
            DebugLog.logWarn(TAG, "connectNewKeyDevice: Key Client Not Login");

            // An attached but not logged in proxy shows the authenticating text while the launch
            // below is prepared.
            if (KeyProxyManager.getInstance().isActiveKeyProxyAttached()) {
                setConnectStatus(CONNECT_STATUS_AUTHENTICATING);
            }

            final String sEKeyHexString = keyDeviceItem.seKey;
            final String userKeyHexString = keyDeviceItem.userKey;
            final String accountKeyTupleString = keyDeviceItem.tupleString;
            final String authenticatedEmailAddress = signUpContactEmail;
            // The account key tuple is required. The SE and user key strings are passed on even
            // when empty.
            if (TextUtils.isEmpty(accountKeyTupleString)) {
                DebugLog.logError(TAG, "connectNewKeyDevice: accountKeyTupleString should not be empty");
                return;
            }

            // A missing domain entrance, or a key server key without access permission, goes to
            // onConnectNewKeyDevicePerformLaunchFail so the usual failure handling and card retry
            // apply.
            final DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
            if (domainEntrance == null) {
                DebugLog.logError(TAG, "connectNewKeyDevice: domainEntrance should not be null");
                onConnectNewKeyDevicePerformLaunchFail(index, connectKeyServerFirst, keyDeviceItem);
                return;
            }

            if (keyDeviceItem.isKeyServerType()) {
                DebugLog.logDebug(TAG, "connectNewKeyDevice: keyDeviceItem is key server type");
                if (!domainEntrance.hasKeyServerAccessPermission()) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: no KeyServer access permission");
                    onConnectNewKeyDevicePerformLaunchFail(index, connectKeyServerFirst, keyDeviceItem);
                    return;
                }
            }

            // Uses the stored protected app data when the item has it. Otherwise new data is
            // generated through regenerateProtectDataByReOOBE, and the launch continues in its
            // success callback.
            final KeyProxy keyProxy = keyDeviceItem.getKeyProxyFromHexString();
            final KeyProxy.ProtectedAppData protectedAppData = keyDeviceItem.getProtectedAppDataFromHexString();
            if (protectedAppData != null) {
                connectKeyDeviceWithAppData(keyProxy, protectedAppData,
                        sEKeyHexString, userKeyHexString, accountKeyTupleString,
                        authenticatedEmailAddress, keyDeviceItem, domainEntrance,
                        index, connectKeyServerFirst);
            } else {
                RubyCloudManager.getInstance().regenerateProtectDataByReOOBE(new ProtectDataCallBack() {
                    @Override
                    public void onSucceeded(final KeyProxy.ProtectedAppData generatedProtectedAppData) {
                        connectKeyDeviceWithAppData(keyProxy, generatedProtectedAppData,
                                sEKeyHexString, userKeyHexString, accountKeyTupleString,
                                authenticatedEmailAddress, keyDeviceItem, domainEntrance,
                                index, connectKeyServerFirst);
                    }

                    @Override
                    public void onFail() {
                    }
                });
            }
        }
    }

    /**
     * Sets up KeyProxyManager for this key and runs KeyAttacher.performLaunch. The crypto
     * provider, account and key server switch are set before the launch. A key server key also
     * needs a non-empty URL from the domain entrance, or it goes to the launch failure path.
     */
    private void connectKeyDeviceWithAppData(final KeyProxy keyProxy,
                                             final KeyProxy.ProtectedAppData protectedAppData, final String sEKeyHexString,
                                             final String userKeyHexString, final String accountKeyTupleString,
                                             final String authenticatedEmailAddress, final KeyDeviceItem keyDeviceItem,
                                             final DomainEntrance domainEntrance, final int index,
                                             final boolean connectKeyServerFirst) {
        if (keyProxy == null) {
            DebugLog.logError(TAG, "connectNewKeyDevice: keyProxy should not null");
            return;
        }
        if (protectedAppData == null) {
            DebugLog.logError(TAG, "connectNewKeyDevice: protectedAppData should not null");
            return;
        }

        final Context context = ApplicationContextHelper.getInstance().getContext();

        // key material is not written to the log, only whether it is present
        DebugLog.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: seKey is empty = %s",
                String.valueOf(TextUtils.isEmpty(sEKeyHexString)));
        DebugLog.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: userKey is empty = %s",
                String.valueOf(TextUtils.isEmpty(userKeyHexString)));
        DebugLog.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: accountKeyTupleString is empty = %s",
                String.valueOf(TextUtils.isEmpty(accountKeyTupleString)));

        HostKeyCryptoProviderImpl hostKeyCryptoProvider = new HostKeyCryptoProviderImpl();
        KeyProxyManager.getInstance().setHostKeyCryptoProvider(hostKeyCryptoProvider);
        KeyProxyManager.getInstance().setAccount(authenticatedEmailAddress);

        if (keyDeviceItem.isKeyServerType()) {
            DebugLog.logDebug(TAG, "connectNewKeyDevice: keyDeviceItem is key server type");

            String keyServerURL = domainEntrance.getKeyServerURL();
            if (TextUtils.isEmpty(keyServerURL)) {
                DebugLog.logError(TAG, "connectNewKeyDevice: keyServerURL should not be empty");
                onConnectNewKeyDevicePerformLaunchFail(index, connectKeyServerFirst, keyDeviceItem);
                return;
            }
            DebugLog.logDebugFormat(TAG, "connectNewKeyDevice: keyServerURL = %s", keyServerURL);
            KeyProxyManager.getInstance().enableKeyServer(true, keyServerURL);
        } else {
            DebugLog.logDebug(TAG, "connectNewKeyDevice: keyDeviceItem is card type");
            KeyProxyManager.getInstance().enableKeyServer(false, null);
        }

        // A new UUID is made for each launch. If another launch starts before this one reports,
        // mCurrentPerformLaunchUUID no longer matches uuid and these callbacks return without
        // acting.
        final String uuid = UUID.randomUUID().toString();
        mCurrentPerformLaunchUUID = uuid;
        // Marks this launch finished once onLaunchDone or onLaunchFail runs, and later callbacks
        // of the same launch return at once. Both set the mark before the UUID test, so a
        // superseded launch is also marked finished.
        final R2CallbackLifeChecker callbackLifeChecker = new R2CallbackLifeChecker();

        KeyAttacher.performLaunch(context, keyProxy, protectedAppData, new KeyAttacher.LaunchCallback() {
            @Override
            public void onAttaching() {
                DebugLog.logDebug(TAG, "connectNewKeyDevice: performLaunch.onAttaching");
                if (callbackLifeChecker.bCallbackCompleted) {
                    DebugLog.logWarn(TAG, "connectNewKeyDevice: performLaunch.onAttaching, callback is already completed, return");
                    return;
                }
                if (!uuid.equalsIgnoreCase(mCurrentPerformLaunchUUID)) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: performLaunch.onAttaching, currentPerformLaunchUUID is changed, return");
                    return;
                }
                if (keyProxy.getType() == KeyProxy.KeyProxyType.KEY_SERVER) {
                    setConnectStatus(CONNECT_STATUS_CONNECTING);
                } else {
                    setConnectStatus(CONNECT_STATUS_CONNECTING);
                }
            }

            @Override
            public void onAttached() {
                DebugLog.logDebug(TAG, "connectNewKeyDevice: performLaunch.onAttached");
                if (callbackLifeChecker.bCallbackCompleted) {
                    DebugLog.logWarn(TAG, "connectNewKeyDevice: performLaunch.onAttached, callback is already completed, return");
                    return;
                }
                if (!uuid.equalsIgnoreCase(mCurrentPerformLaunchUUID)) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: performLaunch.onAttached, currentPerformLaunchUUID is changed, return");
                    return;
                }
                setConnectStatus(CONNECT_STATUS_AUTHENTICATING);
            }

            @Override
            public void onLaunchDone() {
                DebugLog.logDebug(TAG, "connectNewKeyDevice: performLaunch.onLaunchDone");
                if (callbackLifeChecker.bCallbackCompleted) {
                    DebugLog.logWarn(TAG, "connectNewKeyDevice: performLaunch.onLaunchDone, callback is already completed, return");
                    return;
                }
                callbackLifeChecker.bCallbackCompleted = true;
                DebugLog.logDebugFormatIfEnabled(TAG, "connectNewKeyDevice: performLaunch.onLaunchDone, keyProxy = %s",
                        keyProxy.getName());
                if (!uuid.equalsIgnoreCase(mCurrentPerformLaunchUUID)) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: performLaunch.onLaunchDone, currentPerformLaunchUUID is changed, return");
                    return;
                }
                // The finish conditions are checked again after the launch. If one now holds, the
                // splash closes instead of going on.
                mR2AppAuthenticated = !isNeedFinishSplashActivity();
                if (!mR2AppAuthenticated) {
                    DebugLog.logWarn(TAG, "connectNewKeyDevice: _bR2AppAuthenticated should be Authenticated");
                    finishSplashActivity();
                    return;
                }
                final KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
                DebugLog.logDebugIfEnabled(TAG, "connectNewKeyDevice: onLaunchDone getActiveKeyProxy =" + activeKeyProxy.getName());
                // Refreshes the account profile; onKeyReady then queues the account check that
                // leads to gotoMain.
                RubyCloudManager.getInstance().updateLatestAccountProfile();
                onKeyReady(true);

                // V5 keys may need the page 1 info updated
                if (keyDeviceItem.isV5Key()) {
                    DebugLog.logDebug(TAG, "onConnected: performLaunch.onLaunchDone, it is V5 card");
                    if (ValleTroHelper.getInstance().isNeedUpdatePage1Info()) {
                        DebugLog.logDebug(TAG, "onConnected: performLaunch.onLaunchDone: need update page 1 info");
                        // On success, the current time is saved as the screen's last update time.
                        // A failure is only logged.
                        ValleTroHelper.getInstance().updatePage1Info(new ValleTroHelper.PageUpdateCallback() {
                            @Override
                            public void onFinished() {
                                DebugLog.logDebug(TAG, "onConnected: performLaunch.onLaunchDone: update page 1 info finished");
                                SharedPrefManager.getInstance().saveValleTroScreenLastUpdateTime(System.currentTimeMillis());
                            }

                            @Override
                            public void onFail(int currentState) {
                                DebugLog.logErrorFormat(TAG, "onConnected: performLaunch.onLaunchDone: update page 1 info fail, currentState = %d", currentState);
                            }
                        });
                    } else {
                        DebugLog.logDebug(TAG, "onConnected: performLaunch.onLaunchDone: no need update page 1 info");
                    }
                }
            }

            @Override
            public void onLaunchFail(int errorCode) {
                DebugLog.logErrorFormat(TAG, "connectNewKeyDevice: performLaunch.onLaunchFail, selectedKeyItem name = %s, error = %d",
                        keyDeviceItem.getName(), errorCode);
                if (callbackLifeChecker.bCallbackCompleted) {
                    DebugLog.logWarn(TAG, "connectNewKeyDevice: performLaunch.onLaunchFail, callback is already completed, return");
                    return;
                }
                callbackLifeChecker.bCallbackCompleted = true;
                if (!uuid.equalsIgnoreCase(mCurrentPerformLaunchUUID)) {
                    DebugLog.logError(TAG, "connectNewKeyDevice: performLaunch.onLaunchFail, currentPerformLaunchUUID is changed, return");
                    return;
                }
                // Stale or repeated failures were filtered above, so this one goes through the
                // shared failure handling.
                onConnectNewKeyDevicePerformLaunchFail(index, connectKeyServerFirst, keyDeviceItem);
            }
        });
    }

    /**
     * Handles a failed or refused launch and first re-checks the finish conditions. A key server
     * key on the selected page sets NOT_LOGIN and a network toast. A card on a selected card page
     * gets a queued reconnect. The toast and the retry happen only while the activity is resumed.
     */
    private void onConnectNewKeyDevicePerformLaunchFail(int selectedIndex, boolean connectKeyServerFirst,
                                                         KeyDeviceItem selectedKeyItem) {
        DebugLog.logErrorFormat(TAG, "onConnectNewKeyDevicePerformLaunchFail(): selectedKeyItem name = %s",
                selectedKeyItem.getName());
        mR2AppAuthenticated = !isNeedFinishSplashActivity();
        if (!mR2AppAuthenticated) {
            DebugLog.logWarn(TAG, "onConnectNewKeyDevicePerformLaunchFail: "
                    + "_bR2AppAuthenticated should be Authenticated");
            finishSplashActivity();
            return;
        }

        boolean bShowToastMessage = false;
        boolean bIsSelectedKeyServerType = selectedKeyItem.isKeyServerType();
        boolean bRetryConnectR2Card = false;

        // Example with [server, cardA] and mSelectedIndex 0: a server failure for index 0 sets
        // NOT_LOGIN, which unlocks swiping, and while resumed splash_keyserver_check_network is
        // shown. A failure for another index leaves the status as it is.
        if ((selectedIndex == mSelectedIndex) && bIsSelectedKeyServerType) {
            setConnectStatus(CONNECT_STATUS_NOT_LOGIN);
            bShowToastMessage = true;
        }

        final Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_SHOW_MESSAGE_BY_ID;
        if (bIsSelectedKeyServerType) {
            msg.arg1 = R.string.splash_keyserver_check_network;
        } else {
            msg.arg1 = R.string.splash_key_connect_fail;
        }

        // A key server failure only logs here, even when the selected page is a card. A card
        // failure while a card page is selected marks a retry.
        if (bIsSelectedKeyServerType) {
            if (connectKeyServerFirst) {
                DebugLog.logError(TAG, "onConnectNewKeyDevicePerformLaunchFail: connect key server fail");
                if (mKeyDeviceArray[mSelectedIndex].isCardType()) {
                    DebugLog.logError(TAG, "onConnectNewKeyDevicePerformLaunchFail: need retry connect selected r2 card");
                }
            }
        } else {
            if (mKeyDeviceArray[mSelectedIndex].isCardType()) {
                bRetryConnectR2Card = true;
                DebugLog.logError(TAG, "onConnectNewKeyDevicePerformLaunchFail: retry connect selected r2 card");
            }
        }

        DebugLog.logError(TAG, "onConnectNewKeyDevicePerformLaunchFail: bOnResume = " + mResumed
                + ", bShowToastMessage = " + bShowToastMessage
                + ", bRetryConnectR2Card = " + bRetryConnectR2Card);

        // Nothing is shown or retried while paused. onResume starts the connect again through
        // updateEntrance.
        if (mResumed) {
            if (bShowToastMessage) {
                mHandler.sendMessage(msg);
            }
            // Example with [server, cardA] and cardA selected: each failed card launch while
            // resumed queues mode 5 and a new connect of cardA 200 ms later, and retryConnectFlag
            // becomes 1. This repeats until a launch succeeds or onPause clears the queue.
            if (bRetryConnectR2Card) {
                if (mKeyDeviceArray[mSelectedIndex].isCardType()) {
                    DebugLog.logError(TAG, "onConnectNewKeyDevicePerformLaunchFail: need RetryConnectR2Card");
                    mHandler.removeMessages(MSG_WHAT_SET_MODE);
                    mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);

                    final Message newMsg = mHandler.obtainMessage();
                    newMsg.what = MSG_WHAT_CONNECT_NEW_KEY_DEVICE;
                    newMsg.arg1 = mSelectedIndex;
                    newMsg.obj = mKeyDeviceArray[mSelectedIndex];
                    newMsg.arg2 = 0;
                    retryConnectFlag = 1;

                    final Message newModeMsg = mHandler.obtainMessage();
                    newModeMsg.what = MSG_WHAT_SET_MODE;
                    newModeMsg.arg1 = MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_5;

                    mHandler.sendMessageDelayed(newModeMsg, MSG_DELAY_TIME);
                    mHandler.sendMessageDelayed(newMsg, MSG_DELAY_TIME);
                }
            }
        }
    }

    /**
     * Draws the layout for mMode, then the status line for mConnectStatus, then the page dots.
     * Where the mode shows it, the key server text appears when the domain entrance is missing or
     * lacks key server access. Mode 4, UPDATE_ENTRANCE and INIT leave the pager visibility as it
     * is.
     */
    private void updateUI() {
        DebugLog.logDebugFormatIfEnabled(TAG, "updateUI: mMode = %d", this.mMode);
        boolean bHasKeyServerAccessPermission = false;
        final DomainEntrance domainEntrance = SharedPrefManager.getInstance().loadDomainEntrance();
        if (domainEntrance != null) {
            bHasKeyServerAccessPermission = domainEntrance.hasKeyServerAccessPermission();
        }

        switch (this.mMode) {
            case MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE:
                if (bHasKeyServerAccessPermission) {
                    this.mKeyServerText.setVisibility(View.GONE);
                } else {
                    this.mKeyServerText.setVisibility(View.VISIBLE);
                }
                this.mViewPager.setVisibility(View.VISIBLE);
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.VISIBLE);
                break;
            case MODE_SPLASH_NO_KEY_DEVICE:
                this.mKeyServerText.setVisibility(View.GONE);
                this.mViewPager.setVisibility(View.VISIBLE);
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.VISIBLE);
                break;
            case MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_4:
                if (bHasKeyServerAccessPermission) {
                    this.mKeyServerText.setVisibility(View.GONE);
                } else {
                    this.mKeyServerText.setVisibility(View.VISIBLE);
                }
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.INVISIBLE);
                break;
            case MODE_SPLASH_SELECT_ANOTHER_KEY_DEVICE_5:
                this.mKeyServerText.setVisibility(View.GONE);
                this.mViewPager.setVisibility(View.VISIBLE);
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.VISIBLE);
                break;
            case MODE_SPLASH_UPDATE_ENTRANCE:
                if (bHasKeyServerAccessPermission) {
                    this.mKeyServerText.setVisibility(View.GONE);
                } else {
                    this.mKeyServerText.setVisibility(View.VISIBLE);
                }
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.INVISIBLE);
                break;
            case MODE_SPLASH_CONNECT_KEY_SERVER:
                if (bHasKeyServerAccessPermission) {
                    this.mKeyServerText.setVisibility(View.GONE);
                } else {
                    this.mKeyServerText.setVisibility(View.VISIBLE);
                }
                this.mViewPager.setVisibility(View.VISIBLE);
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.VISIBLE);
                break;
            case MODE_SPLASH_INIT:
                this.mKeyServerText.setVisibility(View.GONE);
                this.mSpareKeyButton.setVisibility(View.GONE);
                this.mExitButton.setVisibility(View.INVISIBLE);
                break;
        }

        // The NOT_VERIFIED mode has no case in the switch above. Here it hides the progress bar
        // and status text and shows both buttons instead of a status.
        if (mMode != MODE_SPLASH_NOT_VERIFIED_KEY_DEVICE) {
            switch (mConnectStatus) {
                case CONNECT_STATUS_NOT_LOGIN:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mStatusText.setText(R.string.voip_end_reason_r2_key_is_not_login);
                    break;
                case CONNECT_STATUS_CONNECTING:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mStatusText.setText(R.string.splash_status_connecting);
                    break;
                case CONNECT_STATUS_CONNECTED:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mStatusText.setText(R.string.splash_status_connected);
                    break;
                case CONNECT_STATUS_AUTHENTICATING:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mStatusText.setText(R.string.splash_status_authenticating);
                    break;
                case CONNECT_STATUS_UPDATE_ENTRANCE:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mStatusText.setText(R.string.splash_status_domain_entrance_updating);
                    break;
                case CONNECT_STATUS_CHECK_NETWORK:
                    mProgressBar.setVisibility(View.GONE);
                    mStatusText.setText(R.string.lostfound_could_server_connect_fail_message);
                    break;
                case CONNECT_STATUS_NO_PERMISSION:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mStatusText.setText(R.string.splash_toast_message_key_server_no_permission);
                    break;
                case CONNECT_STATUS_BACKUP_ACCOUNTKEY_TO_KEY_SERVER:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mStatusText.setText(R.string.splash_status_backup_accountkey_to_key_server);
                    break;
                default:
                    break;
            }
        } else {
            mProgressBar.setVisibility(View.GONE);
            mStatusText.setVisibility(View.GONE);
            mSpareKeyButton.setVisibility(View.VISIBLE);
            mExitButton.setVisibility(View.VISIBLE);
        }
        // Called last because the mode switch may have changed the pager visibility that
        // updateNavigateIcons reads.
        updateNavigateIcons();
    }

    /**
     * Dots under the pager are hidden while the pager is not visible. For 2 or 3 devices each
     * device gets a dot: dot_w for the selected page and dot_g for the rest, so 3 devices with
     * page 1 selected gives dot_g, dot_w, dot_g. For other counts only the container is shown.
     */
    private void updateNavigateIcons() {
        if (mViewPager.getVisibility() != View.VISIBLE) {
            mNavigateIconContainer.setVisibility(View.INVISIBLE);
            return;
        }
        final int keyDeviceCount = mKeyDeviceArray.length;
        switch (keyDeviceCount) {
            case 2:
                mNavigateIconContainer.setVisibility(View.VISIBLE);
                mNavigateIcon3.setVisibility(View.GONE);
                ImageView[] iconArray = {mNavigateIcon1, mNavigateIcon2};
                for (int i = 0; i < keyDeviceCount; i++) {
                    if (i == mSelectedIndex) {
                        iconArray[i].setImageResource(R.drawable.dot_w);
                    } else {
                        iconArray[i].setImageResource(R.drawable.dot_g);
                    }
                    iconArray[i].setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                mNavigateIconContainer.setVisibility(View.VISIBLE);
                mNavigateIcon3.setVisibility(View.VISIBLE);
                iconArray = new ImageView[]{mNavigateIcon1, mNavigateIcon2, mNavigateIcon3};
                for (int i = 0; i < keyDeviceCount; i++) {
                    if (i == mSelectedIndex) {
                        iconArray[i].setImageResource(R.drawable.dot_w);
                    } else {
                        iconArray[i].setImageResource(R.drawable.dot_g);
                    }
                    iconArray[i].setVisibility(View.VISIBLE);
                }
                break;
            default:
                mNavigateIconContainer.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Stores the status and queues one UI refresh. Swiping is locked in the connecting, connected,
     * authenticating, backup and key ready states, so the page cannot change mid connect. Other
     * states, such as NOT_LOGIN or UPDATE_ENTRANCE, unlock it.
     */
    private void setConnectStatus(int connectStatus) {
        DebugLog.logDebug(TAG, "setConnectStatus(): connectStatus = " + connectStatus);
        mConnectStatus = connectStatus;
        switch (connectStatus) {
            case CONNECT_STATUS_KEY_READY:
            case CONNECT_STATUS_BACKUP_ACCOUNTKEY_TO_KEY_SERVER:
            case CONNECT_STATUS_CONNECTING:
            case CONNECT_STATUS_AUTHENTICATING:
            case CONNECT_STATUS_CONNECTED:
                mViewPager.setSwipeLocked(true);
                break;
            default:
                mViewPager.setSwipeLocked(false);
                break;
        }
        // Removing the pending refresh first means several status or mode changes within one
        // handler turn produce a single updateUI.
        mHandler.removeMessages(MSG_WHAT_UPDATE_UI);
        mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_UI);
    }

    /**
     * Uses the same refresh pattern as setConnectStatus but leaves the swipe lock alone.
     */
    private void setMode(int mode) {
        DebugLog.logDebug(TAG, "setMode(): mode = " + mode);
        mMode = mode;
        mHandler.removeMessages(MSG_WHAT_UPDATE_UI);
        mHandler.sendEmptyMessage(MSG_WHAT_UPDATE_UI);
    }

    /**
     * The token listener and the debug flag come first. The handler and listeners are set up
     * before any view work, and the finish check comes before the device list. The pager listener
     * is added after setCurrentItem, so the initial page does not trigger onPageSelected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener is tied to this activity. The token is saved under "fcmtoken" in the "voip"
        // preferences, and after OOBE the VoIP service gets a "voip_fcm_token_update" intent. An
        // empty token is only logged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this,
                new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                final String fcmToken = instanceIdResult.getToken();
                DebugLog.logDebugIfEnabled(TAG, "FCM Token = " + fcmToken);
                getSharedPreferences("voip", Context.MODE_PRIVATE).edit().putString("fcmtoken", fcmToken).apply();
                if (TextUtils.isEmpty(fcmToken)) {
                    DebugLog.logError(TAG, "fcm token is null");
                }
                if (RubyCloudManager.getInstance().isOOBECompleted()) {
                    Intent tokenUpdateIntent = new Intent("voip_fcm_token_update");
                    tokenUpdateIntent.setClass(getApplicationContext(), VoipService.class);
                    startService(tokenUpdateIntent);
                } else {
                    DebugLog.logWarn(TAG, "fcm, you are probably doing your first time using");
                }
            }
        });

        // Debug logging follows the debuggable flag of the installed app and is set before the
        // first log line below.
        int fcmDebugInt = getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
        DebugLog.setDebugModeEnabled(fcmDebugInt != 0);
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        mHandler = new MsgHandler(this);
        mActivityEventManager = ActivityEventManager.getInstance();
        mActivityEventManager.register(this);

        mPinCodeManager = PinCodeManager.getInstance(getApplicationContext());
        mPinCodeManager.registerOnPinCodeListener(this);

        pinKeyDeviceManager = KeyDeviceManager.getInstance(getApplicationContext());
        LandingPageManager.getInstance(getApplicationContext());

        setContentView(R.layout.splash_activity);

        // The key_server image must hold an AnimationDrawable; otherwise the cast throws.
        final AnimationDrawable animationDrawable = (AnimationDrawable) ((ImageView) findViewById(R.id.key_server)).
                getDrawable();
        animationDrawable.start();

        mViewPager = (LockableViewPager) findViewById(R.id.viewPager);
        mKeyServerText = (TextView) findViewById(R.id.key_server_text);
        mNavigateIconContainer = (LinearLayout) findViewById(R.id.navigate_icon_container);
        mNavigateIcon1 = (ImageView) findViewById(R.id.navigate_icon_1);
        mNavigateIcon2 = (ImageView) findViewById(R.id.navigate_icon_2);
        mNavigateIcon3 = (ImageView) findViewById(R.id.navigate_icon_3);
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mStatusText = (TextView) findViewById(R.id.status_text);
        mSpareKeyButton = findViewById(R.id.spare_key_button);
        mSpareKeyButton.setOnClickListener(this);
        mExitButton = findViewById(R.id.exit_button);
        mExitButton.setOnClickListener(this);

        // Enterprise branding hides splash_top and shows splash_title. The title image and the
        // slogan appear only when r2_enterprise_title.png decodes; BitmapFactory.decodeFile
        // returns null for a missing or unreadable file, leaving the layout default. Any exception
        // is logged and the screen goes on.
        try {
            ImageView splashTopView = findViewById(R.id.splash_top);
            splashTopView.setVisibility(View.GONE);

            String enterprisePath = FileManager.getEnterpriseFolderPath(getApplicationContext());
            enterprisePath = enterprisePath + "/";

            Bitmap splashTitle = BitmapFactory.decodeFile(enterprisePath + "r2_enterprise_title.png");
            final ImageView splashTitleView = findViewById(R.id.splash_title);
            splashTitleView.setVisibility(View.VISIBLE);

            ImageView splashSloganView = findViewById(R.id.splash_slogan);
            if (splashTitle != null) {
                splashTitleView.setImageBitmap(splashTitle);
                splashSloganView.setVisibility(View.VISIBLE);
            } else {
                DebugLog.logWarn(TAG, "onCreate: splash_title bitmap is null");
            }
        } catch (Exception e) {
            DebugLog.logWarn(TAG, "onCreate: splash_title Exception = " + e.toString());
        }
        // Follows the same pattern for the background image. When it does not decode, the layout
        // background stays.
        try {
            String enterprisePath = FileManager.getEnterpriseFolderPath(getApplicationContext());
            enterprisePath = enterprisePath + "/";

            Bitmap splashTitle = BitmapFactory.decodeFile(enterprisePath + "r2_enterprise_background.png");
            final LinearLayout splashBackgroundView = findViewById(R.id.splash_background);
            if (splashTitle != null) {
                Drawable drawable = new BitmapDrawable(getResources(), splashTitle);
                splashBackgroundView.setBackground(drawable);
            } else {
                DebugLog.logWarn(TAG, "onCreate: splash_background bitmap is null");
            }
        } catch (Exception e) {
            DebugLog.logWarn(TAG, "onCreate: splash_background Exception = " + e.toString());
        }
        // When this returns true, onCreate stops before the device list and pager are built.
        mR2AppAuthenticated = !isNeedFinishSplashActivity();
        if (!mR2AppAuthenticated) {
            DebugLog.logWarn(TAG, "onCreate: _bR2AppAuthenticated should be Authenticated");
            finishSplashActivity();
            return;
        }

        avoidLauncherAgain();

        // If no paired device exists, initSelectKeyDevice finishes the activity and the loop below
        // adds no pages.
        initSelectKeyDevice();
        final TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < mKeyDeviceArray.length; i++) {
            final Bundle bundle = new Bundle();
            bundle.putString(EXTRA_NAME_KEY_DEVICE_ITEM, new Gson().toJson(mKeyDeviceArray[i]));
            final Fragment fragment = new TabCardFragment();
            fragment.setArguments(bundle);
            // Cards are titled by their name, and key server items get the
            // splash_keyserver_card_name string.
            adapter.addFragment(fragment, mKeyDeviceArray[i].isCardType() ? mKeyDeviceArray[i].getName() :
                    getString(R.string.splash_keyserver_card_name));
        }
        DebugLog.logDebug(TAG, "onCreate: mUIKeyDeviceArray.length = " + mKeyDeviceArray.length);
        // The limit equals the device count, so the pages around the current one stay created
        // while swiping.
        mViewPager.setOffscreenPageLimit(mKeyDeviceArray.length);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(mSelectedIndex);
        mViewPager.addOnPageChangeListener(this);

        mPinCodeManager.setPinCodeFragment(this, R.id.pin_code);

        deleteLogByExpired();

        deleteXPointTransactionByExpired();

        // Clears expired logs and transactions and deletes the temp folder on each create that
        // passes the finish check.
        FileUtils.deleteRecursively(FileUtils.getTempFolder());
    }

    /**
     * Left empty because this screen asks for Bluetooth itself in connectNewKeyDevice when a card
     * is chosen.
     */
    @Override
    protected void enableBluetoothAdapter() {
        // Empty function
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mActivityEventManager != null) {
            mActivityEventManager.unregister(this);
        }

        if (mPinCodeManager != null) {
            mPinCodeManager.unregisterOnPinCodeListener(this);
        }
    }

    /**
     * Returns when already finishing, so repeated calls from several paths lead to one finish.
     */
    private void finishSplashActivity() {
        DebugLog.logDebug(TAG, "finishSplashActivity()");
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "finishSplashActivity: activity is finishing");
            return;
        }

        finish();
    }

    /**
     * Opens the main page once all guards pass: OOBE complete, not finishing, PIN state not 1, and
     * the active proxy logged in. A failed guard returns silently. After the PIN check,
     * onNotifyPinCodeFinish runs the account check again, which reaches this method again.
     */
    private void gotoMain(final Bundle arguments) {

        DebugLog.logDebug(TAG, "gotoMain()");
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "gotoMain: No Authentication");
            return;
        }
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "gotoMain: activity is finishing");
            return;
        }
        if (mPinCodeManager.getPingCodeState() == 1) {
            DebugLog.logWarn(TAG, "gotoMain: PIN CODE is not checked");
            return;
        }
        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            DebugLog.logWarn(TAG, "gotoMain: CardType ActiveKeyServerProxy is not login");
            return;
        }

        // Pending pushes are replayed and the avatar index synced before the main page opens; both
        // start their work without waiting for it.
        autoAddContact();

        setAccountAvatarIndex();

        // Once default images are saved or a save is running, the main page opens at once. Each
        // route notifies the service, opens main with the arguments, finishes and fades out.
        if (SharedPrefManager.getInstance().isPreloadImageFilesSaved()
                || SharedPrefManager.getInstance().isPreloadImageFilesSaving()) {
            NotificationHelper.getInstance().notifyServiceOnlineOnR2Service(this);
            CasperAgentManager.getInstance().gotoMainActivity(this, true, arguments);
            finishSplashActivity();
            overridePendingTransition(0, R.anim.splash_fade_out);
            return;
        }

        // Marked as saving before the async call, so a second gotoMain does not start another
        // save. Success and failure both mark the images saved and open the main page, so a failed
        // save is not retried.
        SharedPrefManager.getInstance().setPreloadImageFilesSaving(true);
        final Context context = ApplicationContextHelper.getInstance().getContext();
        // The default images are saved with profile version 0.
        final int profileVersion = 0;
        final SplashActivity activity = this;
        FileListPresenter.saveDefaultImageFile(context, profileVersion, new OnStoreFileCallback() {

            @Override
            public void onSucceeded(int fileType, File file) {
                SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);

                NotificationHelper.getInstance().notifyServiceOnlineOnR2Service(activity);
                CasperAgentManager.getInstance().gotoMainActivity(activity, true, arguments);
                finishSplashActivity();
                overridePendingTransition(0, R.anim.splash_fade_out);
            }

            @Override
            public void onFailed(String errorMessage) {
                SharedPrefManager.getInstance().setPreloadImageFilesSaved(true);

                NotificationHelper.getInstance().notifyServiceOnlineOnR2Service(activity);
                CasperAgentManager.getInstance().gotoMainActivity(activity, true, arguments);
                finishSplashActivity();
                overridePendingTransition(0, R.anim.splash_fade_out);
            }
        });
    }

    /**
     * Pushes the local avatar index to the server when it differs from the account's. On success,
     * both stored indexes take the server's avatar_idx; on failure neither changes, so the next
     * gotoMain tries again. Example: account 2 and local 5 sends 5, and a reply of 5 sets both to
     * 5.
     */
    private void setAccountAvatarIndex() {
        final int avatarIndex = SharedPrefManager.getInstance().getAccountHeadIndex();

        final int localIndex = SharedPrefManager.getInstance().getLocalAccountHeadIndex();
        if (localIndex != avatarIndex) {
            RubyCloudApi.getInstance().setAccountAvatarIndex(localIndex, new DefaultCallback<SetAccountAvatarIndexResp>() {
                @Override
                public void onSucceeded(SetAccountAvatarIndexResp res) {
                    DebugLog.logDebug(TAG, "setAccountAvatarIndex: onSucceeded()");
                    DebugLog.logDebugIfEnabled(TAG, "setAccountAvatarIndex, res = " + new Gson().toJson(res));
                    if (res != null) {
                        SharedPrefManager.getInstance().setAccountHeadIndex(res.avatar_idx);
                        SharedPrefManager.getInstance().setLocalAccountHeadIndex(res.avatar_idx);
                    }
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "setAccountAvatarIndex: onFailed()");
                }
            });
        }
    }

    /**
     * Does nothing when no push messages are stored; otherwise it copies the set into an array
     * before the loop.
     */
    private void autoAddContact() {
        DebugLog.logDebug(TAG, "autoAddContact()");
        Set<String> pushMessages = SharedPrefManager.getInstance().loadPushMessage();
        if (pushMessages == null || pushMessages.isEmpty()) {
            return;
        }

        String[] pushMessageArray
                = pushMessages.toArray(new String[pushMessages.size()]);

        final int pushMessageCount = pushMessageArray.length;
        // Each stored push (an ext message parked while its sender was added) goes to the VoIP
        // service again as it was. Every item has its own try, so one bad entry does not stop the
        // rest. The stored set is not cleared here.
        for (int i = 0; i < pushMessageCount; i++) {
            try {
                if (!TextUtils.isEmpty(pushMessageArray[i])) {

                    // Parsing only lets a JSON object through, and the service gets its toString.
                    // An entry that cannot be parsed is logged and skipped.
                    try {
                        final JSONObject json = new JSONObject(pushMessageArray[i]);

                        Intent it = new Intent("voip_service_on_ext");
                        it.putExtra("send_text", json.toString());
                        it.setClass(this, VoipService.class);
                        startService(it);
                    } catch (JSONException e) {
                        DebugLog.logWarn(TAG, DebugLog.getStackTraceString(e));
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, "autoAddContact exception, " + e);
            }
        }
    }

    @Override
    public void onNotifyPinCodeFinish() {
        DebugLog.logDebug(TAG, "onNotifyPinCodeFinish()");
        mPinCodeManager.setPinCodeFragment(this, R.id.pin_code);

        checkAccountDisableByApiAndGotoMain();
    }

    @Override
    public void onNotifyPinCodeFailed() {
        DebugLog.logDebug(TAG, "onNotifyPinCodeFailed()");
    }

    @Override
    public void onNotifyPinCodeProgress() {
        DebugLog.logDebug(TAG, "onNotifyPinCodeProgress()");
    }

    @Override
    public void onClick(View view) {
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "onClick: activity is finishing");
            return;
        }
        int id = view.getId();
        switch (id) {
            case R.id.spare_key_button:
                DebugLog.logDebug(TAG, "onClick: spare key button");
                onSpareKeyButtonClick();
                break;
            case R.id.exit_button:
                DebugLog.logDebug(TAG, "onClick: exit button");
                onExitButtonClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DebugLog.logDebug(TAG, "onBackPressed()");
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int newSelectedIndex) {
        DebugLog.logDebugFormat(TAG, "onPageSelected(): position = %d", newSelectedIndex);

        if (newSelectedIndex < 0 || newSelectedIndex >= mKeyDeviceArray.length) {
            return;
        }

        if (KeyProxyManager.getInstance().isActiveKeyProxyAttached()
                || KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {

            final KeyProxy activeKeyServerProxy
                    = KeyProxyManager.getInstance().getActiveKeyProxy();
            if (activeKeyServerProxy != null) {
                DebugLog.logError(TAG, "onPageSelected: activeKeyServerProxy is attached or login = "
                        + activeKeyServerProxy.getName());
            }
            return;
        }

        DebugLog.logDebugIfEnabled(TAG, "onPageSelected: mConnectStatus is = " + mConnectStatus);

        final KeyDeviceItem newSelectedKey = mKeyDeviceArray[newSelectedIndex];
        SharedPrefManager.getInstance().setLastSelectedDeviceName(newSelectedKey.getName());
        DebugLog.logDebugFormatIfEnabled(TAG, "onPageSelected(): newSelectedKey.getName() = %s", newSelectedKey.getName());

        mSelectedIndex = newSelectedIndex;
        updateNavigateIcons();

        mHandler.removeMessages(MSG_WHAT_SELECT_NEW_KEY_DEVICE);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_WHAT_SELECT_NEW_KEY_DEVICE
                , newSelectedIndex, MSG_DELAY_TIME));
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        mResumed = false;
        DebugLog.logDebug(TAG, "onPause: checkNeedDetachActiveKeyServer");
        checkNeedDetachActiveKeyProxy();
        super.onPause();
    }

    /**
     * Cancels a queued connect and the retry state. It then detaches the active proxy only when
     * one exists and is neither logged in nor attached, so a proxy mid authentication or logged in
     * stays across the pause.
     */
    private void checkNeedDetachActiveKeyProxy() {
        DebugLog.logDebug(TAG, "checkNeedDetachActiveKeyProxy()");
        retryConnectFlag = 0;
        mHandler.removeMessages(MSG_WHAT_CONNECT_NEW_KEY_DEVICE);

        final KeyProxy activeKeyServerProxy
                = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyServerProxy == null) {
            DebugLog.logWarn(TAG, "checkNeedDetachActiveKeyProxy: activeKeyProxy is null, return");
            return;
        }
        if (activeKeyServerProxy.isLogin()) {
            DebugLog.logDebug(TAG, "checkNeedDetachActiveKeyProxy: activeKeyProxy is login, return");
            return;
        }
        if (activeKeyServerProxy.isAttached()) {
            DebugLog.logDebug(TAG, "checkNeedDetachActiveKeyProxy: activeKeyProxy is attached, return");
            return;
        }
        DebugLog.logWarn(TAG, "checkNeedDetachActiveKeyProxy: call detach");
        activeKeyServerProxy.detach();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);
        switch (requestCode) {
            case REQUEST_TURN_ON_BT_ADAPTER:
                DebugLog.logDebug(TAG, "onActivityResult: REQUEST_TURN_ON_BT_ADAPTER");
                if (resultCode == Activity.RESULT_OK) {
                    DebugLog.logDebug(TAG, "ble turn on");
                    if (mR2AppAuthenticated) {
                        selectNewKeyDevice(mSelectedIndex, MSG_DELAY_TIME);
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                if (checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
                    onPermissionsGranted();
                } else {
                    requestGroupPermissionAndStart(Constants.PHONE_RECORD_PERMISSIONS_LIST,
                            ACTION_REQUEST_RECORD_AUDIO_PERMISSION);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onKeyReady(final Boolean bReady) {
        DebugLog.logDebug(TAG, "onKeyReady(): bReady = " + bReady);
        if (bReady) {
            setConnectStatus(CONNECT_STATUS_KEY_READY);

            mHandler.removeMessages(MSG_WHAT_SPLASH_START);
            mHandler.sendEmptyMessageDelayed(MSG_WHAT_SPLASH_START, 0);
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        updateUI();
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        mResumed = true;

        mR2AppAuthenticated = !isNeedFinishSplashActivity();
        if (!mR2AppAuthenticated) {
            DebugLog.logWarn(TAG, "onResume: _bR2AppAuthenticated should be Authenticated");
            finishSplashActivity();
            return;
        }
        CasperAgentManager.getInstance().checkDeviceRooted(this);

        final KeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyProxy == null) {
            DebugLog.logDebug(TAG, "onResume: null keyProxy, update Entrance and startConnect");
            updateEntrance();
        } else if (activeKeyProxy.isLogin()) {
            DebugLog.logDebugIfEnabled(TAG, "onResume: activeKeyProxy is Login, name = "
                    + activeKeyProxy.getName());
            gotoMain(new Bundle());
        } else {
            DebugLog.logDebug(TAG, "onResume: update Entrance and startConnect");
            updateEntrance();
        }
        RR2Manager.getInstance().getTwitterSchema(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebug(TAG, "onRequestPermissionsResult()");
        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }

        final List<String> neededPermissionList = Collections.synchronizedList(new ArrayList<String>());

        for (int i = 0; i < Constants.DANGEROUS_PERMISSIONS_LIST.length; i++) {
            if (ContextCompat.checkSelfPermission(this, Constants.DANGEROUS_PERMISSIONS_LIST[i])
                    != PackageManager.PERMISSION_GRANTED) {
                neededPermissionList.add(Constants.DANGEROUS_PERMISSIONS_LIST[i]);
            }
        }

        if (neededPermissionList.size() == 0) {
            DebugLog.logDebug(TAG, "No any permission need grant");
            onPermissionsGranted();
        } else {
            DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", neededPermissionList.size());
            startInstalledAppDetailsActivity();
            finishSplashActivity();
        }
    }

    private void onPermissionsGranted() {
        DebugLog.logDebug(TAG, "onPermissionsGranted()");
    }

    @Override
    public void onAppToNavigate() {
        DebugLog.logDebug(TAG, "onAppToNavigate()");

        deleteLogByExpired();
    }
}
