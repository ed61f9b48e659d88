/*
 * Hosts the app's main tabbed screen and drives startup from it. onCreate reads launch extras and
 * sends the user to SetupActivity under request 1000 when OOBE is forced or incomplete. Otherwise
 * it starts the VoIP service, registers as switchboard listener and logs in to the cloud service,
 * with follow-up work in onRubyCloudServiceLogin. Tab clicks in onClick build a fresh fragment and
 * swap it into R.id.content through setCurrentAndContentFragment, which records it in
 * currentFragment for key-ready results. onResume refreshes server permissions, premium ticket and
 * expiry state and may show dialogs whose buttons come back through onClickConfirmButton, keyed by
 * dialog tag. onDestroy unregisters listeners and, when not authenticated or exiting, stops the
 * VoIP service and disconnects the Drive client.
 */
package bramevio.trueme.ui.main;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.account.AccountLicenseFragment;
import app.calllog.ContactListFragment;
import constants.PermissionConstants;
import crypto.FileCryptoManager;
import app.database.dao.AccountDao;
import lifecycle.ActivityEventManager;
import app.filelist.FileFragment;
import app.filelist.GoogleDriveHelper;
import app.files.FileManager;
import keyproxy.AbstractKeyProxy;
import app.notification.NotificationHelper;
import app.keyserver.PermissionHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.GetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.Key;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SetPremiumTicketNoticeResp;
import bramevio.trueme.cloud.ruby.model.enterprise.GetPermissionsResp;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.NFCCallStatusManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.model.models.RubyCloudInfo;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.call.ContactIncomingActivity;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.setup.SetupActivity;
import bramevio.trueme.ui.toolbox.PinCodeNoticeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.BasePinCodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import bramevio.trueme.ui.widget.MessageFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;

import com.ix.sdk.key.KeyProxyManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as listener for app foreground/background events, message fragment buttons, dialog
 * buttons, view clicks and switchboard calling-state changes; the dialog listeners and click
 * listeners are set on objects created here, the event manager and switchboard registrations
 * happen in onCreate or onActivityResult.
 */
public class MainActivity extends BasePinCodeActivity implements ActivityEventManager.ActivityEventListener, MessageFragment.ButtonListener, MessageDialogFragment.DialogListener,
        View.OnClickListener, OnSwitchboardListener {

    private static final String TAG =  DebugLog.getTagPrefix() + "MainActivity";
    /**
     * The same instance is assigned to the public static handler in onCreate; onDestroy removes
     * its pending callbacks and messages.
     */
    private MainHandler mainHandler;
    /**
     * Holds the MainHandler from the most recent onCreate; it is null until onCreate first runs.
     */
    public static Handler handler = null;
    // 1: foreground, 2: background
    private int foregroundState = 1;
    /**
     * Last contact given to onSendSecureFile; it is serialized with Gson for FileModeActivity.
     */
    private ContactShortcut selectedContact;
    /**
     * Both tab views are looked up in onCreate and use this activity as click listener, so onClick
     * tells them apart by view id.
     */
    private ImageView telephonyTab;
    private ImageView accountLicenseTab;
    /**
     * The fragment last committed by setCurrentAndContentFragment; onKeyReady forwards key state
     * to it. The cast there means every fragment passed in must extend BaseFragment.
     */
    private BaseFragment currentFragment;
    /**
     * Tab view that currently carries the selected state; onClick clears it before selecting the
     * new tab, so that path leaves at most one tab selected.
     */
    private View selectedTab;
    /**
     * Set only when the account tab creates an AccountLicenseFragment and kept after the tab is
     * replaced, which is why later checks also call isAdded.
     */
    private AccountLicenseFragment googleFragment;
    /**
     * ActivityEventManager singleton this activity registers with in onCreate and unregisters from
     * in onDestroy.
     */
    private ActivityEventManager callbackManager;

    /**
     * Holds the activity only through a WeakReference, so queued messages don't keep a destroyed
     * activity reachable; it ignores messages while the activity is finishing and otherwise only
     * logs msg.what.
     */
    private static class MainHandler extends Handler {
        private WeakReference activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // get() yields null once the activity has been collected, and the message is then
            // ignored.
            MainActivity activity = (MainActivity) activityRef.get();
            if (activity != null && msg != null) {
                if (activity.isFinishing()) {
                    DebugLog.logWarnFormat(TAG, "MsgHandler: activity is finishing, msg = %d", msg.what);
                    return;
                }
                DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            }
        }
    }

    // 3: screen on, 4: screen off
    private int screenState = 3;
    /**
     * True once onCreate has launched SetupActivity; onCreate then skips VoIP start, switchboard
     * registration and cloud login, and onActivityResult for request 1000 performs the
     * registration and VoIP start after a successful setup.
     */
    private boolean startedSetup = false;

    /**
     * Captured in onCreate before super.onCreate; setStatusBarColor works on this cached Window
     * and does nothing while it is null.
     */
    private Window window;
    /**
     * 0 for telephony, 1 for account license, 2 for file; written by onClick and onNewIntent as
     * tabs open.
     */
    private int tabIndex = 0;
    /**
     * Set by getRemindSaveVipTokenDialogFragment, so onResume shows the save-token reminder at
     * most once per activity instance.
     */
    private boolean vipSaveDialogShown = false;



    /**
     * Startup order: logging and storage setup, base onCreate, window color, event registration,
     * then either setup or normal start, the default tab, and finally one follow-up screen or
     * dialog chosen from the launch extras.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The event manager is initialised here before it is fetched again and this activity
        // registered with it below.
        ActivityEventManager.getInstance().init();
        // FLAG_DEBUGGABLE is one bit of ApplicationInfo.flags; a nonzero AND means a debuggable
        // build, which turns on DebugLog's debug mode.
        boolean isApplicationDebuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        DebugLog.setDebugModeEnabled(isApplicationDebuggable);
        DebugLog.logDebugFormat(TAG, "onCreate(): debug = %b", isApplicationDebuggable);

        // App folders and the FileCryptoManager singleton are set up before super.onCreate, so
        // they exist before the base PIN-code activity's own onCreate runs.
        window = this.getWindow();
        FileManager.getInstance(this).createAppFolders();

        FileCryptoManager.getInstance(this);

        super.onCreate(savedInstanceState);

        Window w = getWindow();
        // The status bar color only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, so
        // the flag is added before the color.
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getResources().getColor(R.color.color_accent_casper));

        callbackManager = ActivityEventManager.getInstance();
        callbackManager.register(this);


        // OOBE completion is the authentication test here and again in onDestroy.
        boolean authenticated = RubyCloudManager.getInstance().isOOBECompleted();

        Intent intent = getIntent();
        boolean bGotoOOBE = false;
        boolean bCallAnswered = false;
        boolean bExitApp = false;
        boolean bBackupKeyToKeyServerSuccess = false;
        boolean bBackupKeyToKeyServerFail = false;
        // Every launch flag stays false when the intent or the extra is missing.
        if (intent != null) {
            bGotoOOBE = intent.getBooleanExtra("extra_goto_oobe", false);
            bCallAnswered = intent.getBooleanExtra("extra_call_answered", false);
            bExitApp = intent.getBooleanExtra("bramevio.trueme.connectservice.exit_app", false);
            bBackupKeyToKeyServerSuccess = intent.getBooleanExtra("extra_backup_key_to_key_server_success", false);
            bBackupKeyToKeyServerFail = intent.getBooleanExtra("extra_backup_key_to_key_server_fail", false);
        }

        DebugLog.logDebugFormat(TAG,
                "onCreate: bGotoOOBE = %b, bCallAnswered = %b, bAuthenticated = %b, bExitApp = %b",
                bGotoOOBE, bCallAnswered, authenticated, bExitApp);

        // Example: extra_goto_oobe false with OOBE incomplete clears stored authentication data
        // before setup, while extra_goto_oobe true goes to setup and keeps that data.
        if (bGotoOOBE || !authenticated) {
            DebugLog.logWarn(TAG, "onCreate: Enter OOBE");
            startedSetup = true;

            if(!bGotoOOBE) {
                CasperAgentManager.getInstance().clearAuthenticationData(this);
            }

            Intent launch = new Intent(this, SetupActivity.class);
            // Request code 1000 returns to onActivityResult, which finishes this activity unless
            // setup reports RESULT_OK.
            startActivityForResult(launch, 1000);
        }

        DebugLog.logDebugFormat(TAG, "onCreate: bStartSetupActivity = %b", startedSetup);

        // The layout is set on both paths, so the tab views exist for the onClick call below even
        // while setup is open.
        setContentView(R.layout.main_activity);

        setSnackbarContainer(findViewById(R.id.base_container));

        telephonyTab = (ImageView) findViewById(R.id.telephony);
        telephonyTab.setOnClickListener(this);

        accountLicenseTab = (ImageView) findViewById(R.id.account_license);
        accountLicenseTab.setOnClickListener(this);

        findViewById(R.id.r2_scan).setOnClickListener(this);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // isInteractive selects between the two screenState codes; the value is only logged here.
        screenState = pm.isInteractive() ? 3 : 4;
        DebugLog.logDebugFormat(TAG, "onCreate: screen state = %d", screenState);

        // The static handler and the private field point to one MainHandler.
        handler = mainHandler = new MainHandler(this);

        if (!startedSetup) {
            DebugLog.logDebug(TAG, "onCreate: No enter setup activity");

            // An exit-app launch still registers and logs in but does not start the VoIP service;
            // finish() further down then ends the activity.
            if (!bExitApp) {
                CasperAgentManager.getInstance().startVoipService(this);
            }

            // Registering makes onCallingStateChanged receive calling-state updates; onDestroy
            // unregisters.
            SwitchboardManager.getInstance().registerOnSwitchboardListener(this);
            SwitchboardManager.getInstance().loadContactListByDB();


            // login into Ruby Cloud Server
            boolean isLogin = RubyCloudManager.getInstance().isLogin();
            // Login runs only without an active cloud session; both routes end in
            // onRubyCloudServiceLogin, which checks the session again itself. A failed login is
            // only logged and nothing here retries it.
            if (!isLogin) {
                DebugLog.logWarn(TAG, "onCreate: need login Ruby Cloud Service");
                RubyCloudManager.getInstance().login(new OnRubyCloudCallback() {
                    @Override
                    public void onSucceeded() {
                        DebugLog.logDebug(TAG, "onCreate: login Ruby Cloud Service: onSucceeded()");
                        onRubyCloudServiceLogin();
                    }

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "onCreate: login Ruby Cloud Service: " +
                                "onFailed(), " + "error = " + error.getMessage());
                    }
                });
            } else {
                onRubyCloudServiceLogin();
            }
        }

        // Opens the telephony tab by default through the same path as a user tap, creating
        // ContactListFragment and selecting the tab view.
        onClick(telephonyTab);


		// Exit takes priority over every other flag; when setup was launched neither branch runs
		// and nothing more is shown.
		if (bExitApp) {
            DebugLog.logWarn(TAG, "onCreate: Exit app");
            finish();
        } else if (authenticated && !startedSetup) {
            if (bCallAnswered) {
                DebugLog.logInfo(TAG, "onCreate: launch incoming activity");

                // The current calling contact goes as Gson JSON under extra_contact_shortcut; a
                // null contact serializes to the JSON literal null.
                final Intent incoming = new Intent(this, ContactIncomingActivity.class);
                Gson gson = new Gson();
                ContactShortcut cs = SwitchboardManager.getInstance().getCallingContact();

                incoming.putExtra("extra_contact_shortcut", gson.toJson(cs));
                startActivity(incoming);
                
            } else {
                // For enterprise users the account lookup runs on BackgroundExecutor, off the UI
                // thread; a sync starts only when the signed-up contact's domain has at least one
                // stored account.
                if(RubyCloudManager.getInstance().isEnterpriseUser()) {
                    DebugLog.logInfo(TAG, "onCreate: Enterprise User: sync contact after launch");
                    BackgroundExecutor.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            ContactShortcut contact = SharedPrefManager.getInstance().loadSignUpContact();
                            if (contact != null) {
                                AccountDao dao = new AccountDao(MainActivity.this);
                                List appList = dao.getAllByDomainId(contact.getDomainId(), true);

                                if (appList != null && appList.size()>0) {
                                    DebugLog.logDebugFormat(TAG, "onCreate: domain account count = %d", appList.size());
                                    // false, false means an incremental sync with no messages, so
                                    // syncContactFromServer shows nothing from this background
                                    // thread.
                                    syncContactFromServer(false, false);
                                }
                            }
                        }
                    });

                }

                // A backup result dialog replaces the pair-card reminder, so at most one of the
                // three runs on a normal launch.
                if (bBackupKeyToKeyServerSuccess) {
                    showBackupKeyToKeyServerSuccessDialog();
                } else if (bBackupKeyToKeyServerFail) {
                    showBackupKeyToKeyServerFailDialog();
                } else {
                    checkRemindPairR2Card();
                }
            }
        }
    }

    /**
     * Shows the pair-card reminder only to an admin-role account that has completed OOBE and has
     * no paired card-type key device. It runs from onCreate and from every onAppToForeground, so
     * the dialog can come back each time the app returns.
     */
    private void checkRemindPairR2Card() {
        if (!RubyCloudManager.getInstance().isOOBECompleted()) {
            DebugLog.logWarn(TAG, "checkNeedShowRemindPairR2CardDialog: not OOBE completed");
            return;
        }

        RubyCloudInfo rubyCloudInfo = SharedPrefManager.getInstance().loadRubyCloudInfo();

        // Missing cloud info or a non-admin role ends the check without a dialog.
        if (rubyCloudInfo == null || !rubyCloudInfo.isAdminRole()) {
            return;
        }

        // Get all paired devices of card type
        KeyDeviceItem[] pairedKeyDeviceList = KeyDeviceManager.getInstance().getPairedCardTypeDeviceList(true, true);
        DebugLog.logDebugFormat(TAG, "checkNeedShowRemindPairR2CardDialog: admin role, "
                + "pairedCardTypeDeviceList length = %d", pairedKeyDeviceList.length);
        // Example: an admin with 0 paired card devices gets the dialog; with 1 nothing happens.
        if (pairedKeyDeviceList.length == 0) {
            DebugLog.logError(TAG, "checkNeedShowRemindPairR2CardDialog: admin role need pair R2 card");
            showRemindPairR2CardDialog();
        }
    }

    /**
     * Returns without a dialog while the activity is finishing.
     */
    private void showRemindPairR2CardDialog() {
        DebugLog.logDebug(TAG, "showRemindPairR2CardDialog()");
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "showRemindPairR2CardDialog: activity is finishing, return");
            return;
        }
        MessageDialogFragment df = getRemindPairedKeyDialogFragment();
        showDialog(df);
    }

    /**
     * Tag remind_paired_key_dialog with only a confirm button; onClickConfirmButton just hides it
     * for that tag.
     */
    private MessageDialogFragment getRemindPairedKeyDialogFragment() {
        DebugLog.logDebug(TAG, "getRemindPairedKeyDialogFragment()");

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "remind_paired_key_dialog");
        args.putBoolean("support_description", true);
        args.putString("title_text",
                getString(R.string.admin_user_need_pair_r2_card_dialog_title));
        args.putString("description_text",
                getString(R.string.admin_user_need_pair_r2_card_message));
        args.putString("confirm_button_text",
                getString(R.string.ok));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Replaces whatever sits in R.id.content with fragment and records it as currentFragment.
     * commitAllowingStateLoss lets the swap run even after state was saved, with the known cost
     * that it can be lost on restore. An exception from the transaction or from the BaseFragment
     * cast is logged and leaves currentFragment unchanged.
     */
    private void setCurrentAndContentFragment(Fragment fragment, boolean addToBackStack) {
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "setCurrentAndContentFragment(): activity is finishing");
            return;
        }

        try {
            FragmentTransaction mTransaction = getSupportFragmentManager().beginTransaction();
            mTransaction.replace(R.id.content, fragment);

            // Both callers pass false, so tab swaps never stack up back-stack entries.
            if (addToBackStack) {
                mTransaction.addToBackStack(null);
            }

            mTransaction.commitAllowingStateLoss();
            currentFragment = (BaseFragment) fragment;
        } catch (Exception e) {
            DebugLog.logError(TAG, "setCurrentAndContentFragment(): Exception");
            e.printStackTrace();
        }
    }

    /**
     * FLAG_TRANSLUCENT_STATUS is cleared because a translucent status bar ignores
     * setStatusBarColor; colorResId is a color resource id resolved through getResources.
     */
    private void setStatusBarColor(int colorResId) {
        Window currentWindow = this.window;
        if (currentWindow != null) {
            currentWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.window.setStatusBarColor(getResources().getColor(colorResId));
        }
    }

    /**
     * Dispatches on view id. Tab cases create a new fragment each time and fall through to the
     * swap and selection code at the end; r2_scan only starts the QR reader or asks for the camera
     * and leaves through the null-fragment check. Unknown ids return at once without touching
     * selection.
     */
    @Override
    public void onClick(View v) {
        BaseFragment fragment = null;
        
        switch (v.getId()) {

            case R.id.telephony:
                DebugLog.logDebug(TAG, "onClick: telephony tab");
                tabIndex = 0;
                fragment = new ContactListFragment();
                // change statusBarColor
                setStatusBarColor(R.color.holo_red_dark);
                break;

            case R.id.account_license:
                DebugLog.logDebug(TAG, "onClick: toolbox tab");

                // Calling state 0 is the only state in which this tab opens; in any other state no
                // fragment is built and the old tab stays, but the status bar still turns black2.
                if (SwitchboardManager.getInstance().getCallingState() == 0) {
                    tabIndex = 1;
                    fragment = new AccountLicenseFragment();
                    googleFragment = (AccountLicenseFragment) fragment;

                    // The PIN notice screen opens on top only when it hasn't been shown yet and a
                    // sign-up user token exists.
                    if (!SharedPrefManager.getInstance().isPinHadShow()
                            && !TextUtils.isEmpty(SharedPrefManager.getInstance().loadSignUpContactUserToken())) {
                        startActivity(new Intent(this, PinCodeNoticeActivity.class));
                    }
                } else {
                    DebugLog.logInfo(TAG, "onClick: Casper is calling");
                }
                setStatusBarColor(R.color.black2);
                break;
            // The file tab leaves the status bar color as it was.
            case R.id.file:
                DebugLog.logDebug(TAG, "onClick: file tab");

                if (SwitchboardManager.getInstance().getCallingState() == 0) {
                    tabIndex = 2;
                    fragment = new FileFragment();
                    
                } else {
                    DebugLog.logInfo(TAG, "onClick: Casper is calling");
                }
                break;

            case R.id.r2_scan: {
                DebugLog.logDebug(TAG, "onClick: r2_scan");
                // With camera permission the reader opens under request 1013, handled by the base
                // class; without it the permission request uses 1106, answered in
                // onRequestPermissionsResult.
                if (checkSelfSinglePermission(Manifest.permission.CAMERA)) {
                    FabricEvents.accountQrCodeEvent();
                    Intent intent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                    intent.putExtra("extra_qrcode_action", AddCreditOrContactQRCodeReaderActivity.ACTION_ADD_CREDIT_OR_CONTACT);
                    startActivityForResult(intent, 1013);
                } else {
                    requestPermissionAndStart(Manifest.permission.CAMERA, 1106);
                }

                break;
            }
            default: {
                return;
            }
        }

        // r2_scan and a tab blocked during a call both arrive here with null, so they log this
        // error and leave the selection unchanged.
        if (fragment == null) {
            DebugLog.logError(TAG, "onClick: fragment is null");
            return;
        }

        setCurrentAndContentFragment(fragment, false);

        // The previous tab is deselected before v is selected, keeping one selected tab.
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        selectedTab = v;
        selectedTab.setSelected(true);


    }

    /**
     * Passes a null password; none of the tags handled in the two-argument version read it.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String password) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tag);

        // Switching on a String throws NullPointerException for a null tag, so every dialog routed
        // here sets dialog_tag.
        switch (tag) {
            case "TAG_EXPIRED_DIALOG":
            {
                hideDialog();
                // 0 turns the expired hint off; refreshExpiredTime acts only while this value is
                // above 0.
                SharedPrefManager.getInstance().setExpiredHintDialogShow(0);
                break;
            }

            case "getPremiumTicketNoticeDialogFragment":
            {
                hideDialog();
                // Tells the server the notice was seen, then stores whether it still needs
                // showing: confirm true in the reply stops later fetches in onResume, anything
                // else keeps them. refreshExpiredTime is called right after the request is issued,
                // not from its reply.
                RubyCloudApi.getInstance()
                        .setPremiumTicketNotice(true, new Callback.DefaultCallback() {
                            @Override
                            public void onSucceeded(Object object) {
                                DebugLog.logDebug(TAG, "setPremiumTicketNotice: onSucceeded()");
                                SetPremiumTicketNoticeResp response = (SetPremiumTicketNoticeResp) object;
                                DebugLog.logDebugIfEnabled(TAG, "setPremiumTicketNotice = "
                                        + new Gson().toJson(response));
                                if (response!=null && response.confirm) {
                                    SharedPrefManager.getInstance().setPremiumTicketNoticeNeedToShow(false);
                                } else {
                                    SharedPrefManager.getInstance().setPremiumTicketNoticeNeedToShow(true);
                                }
                            }

                            @Override
                            public void onFailed(RestfulError error) {
                                DebugLog.logError(TAG, "setPremiumTicketNotice: onFailed()");
                            }
                        });
                refreshExpiredTime();
                break;
            }

            case "remind_save_vip_token_dialog": {
                hideDialog();
                // With storage permission the QR code is saved now; otherwise the request's
                // callbacks continue in onStoragePermissionGranted or onStoragePermissionDenied.
                if (PermissionHelper.isGranted(this, PermissionConstants.STORAGE_PERMISSIONS)) {
                    saveVipInviteQrcode();
                } else {
                    PermissionHelper.request(this)
                            .reset()
                            .permissions("android.permission.READ_EXTERNAL_STORAGE",
                                    "android.permission.WRITE_EXTERNAL_STORAGE")
                            .onGranted(permissions -> {
                                onStoragePermissionGranted(permissions);
                            })
                            .onDenied(permissions -> {
                                onStoragePermissionDenied(permissions);
                            })
                            .start();
                }
                break;
            }

            case "auto_backup_success_dialog":
            case "auto_backup_fail_dialog":
                hideDialog();
                break;

            // Confirm on the permission-denied dialog opens the app's system settings page.
            case "perm_deny_dialog":
            {
                hideDialog();
                startInstalledAppDetailsActivity();
                break;
            }
            
            case "remind_paired_key_dialog":
                hideDialog();
                break;

            default:
                break;
        }

    }

    /**
     * Asks the server for the latest expire time only when stored expiry info exists, the hint
     * counter is above 0 and isExpired(true) reports expiry. Example: a counter of 0, as set when
     * the expired dialog is confirmed, skips the request. The callback does nothing with either
     * result.
     */
    private void refreshExpiredTime() {
        ExpiredTimeInfo expiredTimeInfo =  SharedPrefManager.getInstance().loadAccountExpiredDate();
        int isExpiredAlertDialogShow = SharedPrefManager.getInstance().isExpiredHintDialogShow();
        boolean isExpired = false;
        if (expiredTimeInfo !=null && isExpiredAlertDialogShow>0) {
            isExpired = expiredTimeInfo.isExpired(true);
            if (isExpired) {
                RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new Callback.DefaultCallback() {
                    @Override
                    public void onSucceeded(Object object) {

                    }

                    @Override
                    public void onFailed(RestfulError error) {

                    }
                });
            }
        }
    }

    /**
     * Marks state 1 and rechecks the pair-card reminder before the base class runs its own
     * foreground handling; the calling state is read only for logging.
     */
    @Override
    public void onAppToForeground() {
        DebugLog.logDebug(TAG, "onAppToForeground()");
        foregroundState = 1;

        checkRemindPairR2Card();

        int state = SwitchboardManager.getInstance().getCallingState();
        DebugLog.logDebugFormat(TAG, "onAppToForeground: callingState = %d", state);

        FabricEvents.dailyPincodeEvent(this);

        super.onAppToForeground();
    }

    /**
     * Sets foregroundState to 2 before the base class runs its PIN check.
     */
    @Override
    public void onNotifyPinCodeWillCheck() {
        DebugLog.logDebug(TAG, "onAppToBackground()");
        foregroundState = 2;

        super.onNotifyPinCodeWillCheck();
    }

    /**
     * Forwards the key state to the current fragment on the UI thread through runOnUiThread;
     * nothing happens when no fragment has been set yet.
     */
    @Override
    protected void onKeyReady(Boolean state) {
        super.onKeyReady(state);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment != null) {
                    currentFragment.onBooleanResult(state);
                }
            }
        });
    }

    /**
     * Every cancel tag just hides the dialog.
     */
    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    /**
     * Opens FileModeActivity for the given contact; a null contact is logged and ignored.
     */
    @Override
    public void onSendSecureFile(ContactShortcut contactShortcut) {
        DebugLog.logInfo(TAG, "onSendSecureFile()");

        if (contactShortcut == null) {
            DebugLog.logInfo(TAG, "contact should not be null");
            return;
        }

        selectedContact = contactShortcut;
        Intent intent = new Intent(this, FileModeActivity.class);
        Gson gson = new Gson();
        intent.putExtra("extra_contact_shortcut", gson.toJson(selectedContact));
        // The send mode goes together with the contact as JSON under extra_contact_shortcut.
        intent.putExtra("extra_file_mode", FileModeActivity.FILE_MODE_SEND);
        startActivity(intent);
    }

    /**
     * Calling-state changes are only logged; onClick and onNewIntent read the state from
     * SwitchboardManager when they need it.
     */
    @Override
    public void onCallingStateChanged(int state) {
        DebugLog.logDebugFormat(TAG, "onCallingStateChanged(): state = %s", SwitchboardManager
                .getStringByCallingStateId(state));
    }

    /**
     * 500 reconnects the Drive client on success, 1000 completes setup, 1001, 1005 and 1006 go to
     * the account fragment, 1099 and 1112 re-request phone and record permissions; any other code,
     * such as 1013 from the QR reader, goes to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d",
                requestCode, resultCode);
        switch (requestCode) {
            case 500:
                Log.i(TAG, "RESOLVE_CONNECTION_REQUEST_CODE: result code = " + resultCode);
                if (resultCode == RESULT_OK) {
                    GoogleDriveHelper.getInstance(this).getClient().connect();
                }
                break;

            case 1000:
                DebugLog.logDebugFormat(TAG, "Setup result code = %d", requestCode);
                // A successful setup does the registration and VoIP start that onCreate skipped;
                // cloud login is not started here.
                if (resultCode == RESULT_OK) {
                    SwitchboardManager.getInstance().registerOnSwitchboardListener(this);
                    SwitchboardManager.getInstance().loadContactListByDB();
                    CasperAgentManager.getInstance().startVoipService(this);
                } else {
                    DebugLog.logError(TAG, "finish activity");
                    finish();
                }
                break;

            case 1001:
                DebugLog.logDebugFormat(TAG, "Google API Connect: result code = %d", resultCode);
                // Results for 1001, 1005 and 1006 go only to a googleFragment created by opening
                // the account tab, and only while it is added. Otherwise they are
                // dropped.
                if (googleFragment != null && googleFragment.isAdded()) {
                    DebugLog.logDebug(TAG, "RubyCloudStorageFragment: need handle activity result");
                    googleFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

            case 1005:
                if (googleFragment != null && googleFragment.isAdded()) {
                    DebugLog.logDebug(TAG, "GoogleActivity backup onActivityResult");
                    googleFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

            case 1006:
                if (googleFragment != null && googleFragment.isAdded()) {
                    DebugLog.logDebug(TAG, "GoogleActivity restore onActivityResult");
                    googleFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

            case 1099:
            case 1112: {

                // The stored code is cleared first so onResume won't request again for it; only
                // permissions still missing lead to another request, under 1112.
                SharedPrefManager.getInstance().clearPermissionsRequestCode();

                String[] permissions =
                        Constants.PHONE_RECORD_PERMISSIONS_LIST;

                if (!checkSelfGroupPermission(permissions)) {
                    requestGroupPermissionAndStart(permissions, 1112);
                }

                break;
            }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, "onPause()");
        super.onPause();
    }

    /**
     * Runs on every return to the screen: launcher icon choice, server permissions, premium notice
     * and expiry, pending save reminder, test-server toast, notification cleanup, and a pending
     * phone/record permission request. The final step returns early when no key proxy is active.
     */
    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, "onResume()");
        super.onResume();
        
        // The domain comes from the sign-up contact's email.
        ContactShortcut selfContact = WalletUtils.loadSignUpContactOrNull();
        String domain = WalletUtils.getDomainFromEmail(selfContact.getEmail());
        DebugLog.logDebugIfEnabled(TAG, "domain = " + domain);
        // A domain containing either marker enables the alternate launcher icon through
        // setLauncherIconEnabled(true).
        if (!TextUtils.isEmpty(domain) && domain.contains("r9t117")) {
            setLauncherIconEnabled(true);
        }

        String demoDomain = "r9s035.ix";
        if (!TextUtils.isEmpty(domain) && domain.contains(demoDomain)) {
            setLauncherIconEnabled(true);
        }


        // From a non-null reply, every backup list entry of receiver and sender is saved, then
        // sender's batch_push and, if present, permissions_ext.p2p_ttl are stored; a failure only
        // logs its message.
        RubyCloudApi.getInstance().getPermissions("", new Callback.DefaultCallback() {
            @Override
            public void onSucceeded(Object object) {
                DebugLog.logDebug(TAG, "getPermissions.onSucceeded()");
                GetPermissionsResp resp = (GetPermissionsResp) object;
                DebugLog.logDebugIfEnabled(TAG, "getPermissions = " + new Gson().toJson(resp));
                if (resp != null) {
                    if (resp.receiver != null && resp.receiver.backup_list!=null) {
                        for (R2BackUpList backUpList : resp.receiver.backup_list) {
                            SharedPrefManager.getInstance().saveR2BackUpList(backUpList);
                        }
                    }
                    if (resp.sender!=null && resp.sender.backup_list!=null) {
                        for (R2BackUpList backUpList : resp.sender.backup_list) {
                            SharedPrefManager.getInstance().saveR2BackUpList(backUpList);
                        }
                    }
                    if (resp.sender != null) {
                        SharedPrefManager.getInstance().setV2BatchPush(resp.sender.batch_push);
                    }
                    if (resp.sender != null && resp.sender.permissions_ext != null) {
                        int p2pTtl = resp.sender.permissions_ext.p2p_ttl;
                        SharedPrefManager.getInstance().saveP2PTTL(p2pTtl);
                    }
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                if (error !=null) {
                    String errorMsg = error.getMessage();
                    if (!TextUtils.isEmpty(errorMsg)) {
                        DebugLog.logError(TAG, "getPermissions.onFailed: errorMessage = " + errorMsg);
                    }
                }
            }
        });

        // The notice is fetched only while the stored flag asks for it; an unconfirmed reply shows
        // the dialog with its upgrade_tickets count, while a confirmed reply, or the flag being
        // off, goes straight to refreshExpiredTime. A failed fetch only logs.
        if (SharedPrefManager.getInstance().isPremiumTicketNoticeNeedToShow()) {
            RubyCloudApi.getInstance()
                    .getPremiumTicketNotice(new Callback.DefaultCallback() {
                        @Override
                        public void onSucceeded(Object object) {
                            DebugLog.logDebug(TAG, "getPremiumTicketNotice: onSucceeded()");
                            GetPremiumTicketNoticeResp response = (GetPremiumTicketNoticeResp) object;
                            DebugLog.logDebugIfEnabled(TAG, "getPremiumTicketNotice = "
                                    + new Gson().toJson(response));
                            if (response!=null && !response.confirm) {
                                showDialog(getPremiumTicketNoticeDialogFragment(response.upgrade_tickets));
                            } else {
                                refreshExpiredTime();
                            }
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            DebugLog.logError(TAG, "getPremiumTicketNotice: onFailed()");
                        }
                    });
        } else {
            refreshExpiredTime();
        }

        // Needs all three: the save flag set, a sign-up user token, and no earlier reminder from
        // this instance.
        if (SharedPrefManager.getInstance().isVipTokenNeedToSave()
                && !TextUtils.isEmpty(SharedPrefManager.getInstance().loadSignUpContactUserToken())
                && !vipSaveDialogShown) {
            showDialog(getRemindSaveVipTokenDialogFragment());
        }

        // The toast appears whenever the entrance token isn't the production one.
        if (!RestfulApiConstants.isEntranceTokenProd()) {
            String tip = "android R2 App to test server";
            showToast(tip, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, false);
        }

        // Two levels: the call-permission notification is cleared once all permissions are held,
        // the incoming-call one only when overlay permission is held as well.
        if (PermissionHelper.getInstance().checkAllPermissions()) {
            SwitchboardManager.getInstance().clearNeedCallPermissionNotification();
            if(PermissionHelper.getInstance().checkOverlayPermission()) {
                SwitchboardManager.getInstance().clearIncomingCallNotification();
            }
        }
        
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancels notification id 9999 through the manager returned by setHighPriorityR2Channel.
        NotificationHelper.setHighPriorityR2Channel(mNotificationManager).cancel(9999);
        
        AbstractKeyProxy activeKeyProxy = KeyProxyManager.getInstance().getActiveKeyProxy();
        if (activeKeyProxy == null) {
            DebugLog.logDebug(TAG, "onResume: activeKeyProxy = null");
            return;
        }

        // A stored code of 1099 or 1112 marks a pending phone/record permission request; only
        // missing permissions are asked for, and always under 1112.
        if (activeKeyProxy.isLogin()) {
            int requestCode = SharedPrefManager.getInstance().getPermissionsRequestCode();
            DebugLog.logDebug(TAG, "onResume: activeKeyProxy.isLogin, requestCode = " + requestCode);
            if (requestCode == 1099 || requestCode == 1112) {
                String[] permissions =
                        Constants.PHONE_RECORD_PERMISSIONS_LIST;

                if (!checkSelfGroupPermission(permissions)) {
                    requestGroupPermissionAndStart(permissions, 1112);
                }
            }
        }
    }

    /**
     * Starts a domain-wide contact sync for enterprise users only. bFullSync picks between import
     * and update texts and is passed on; bShowToast controls both the start and failure messages.
     * Example: (false, false) from onCreate shows nothing either way, and success only logs.
     */
    private void syncContactFromServer(final boolean bFullSync, final boolean bShowToast) {
        DebugLog.logInfoFormat(TAG, "syncContactFromServer: bFullSync = %b, bShowToast = %b",
                bFullSync, bShowToast);

        if (!RubyCloudManager.getInstance().isEnterpriseUser()) {
            DebugLog.logWarn(TAG, "syncContactFromServer: Only enterprise user could sync all contacts and web pages");
            return;
        }

        if (bShowToast) {
            showMessageById(bFullSync ? R.string.import_contacts : R.string.updating_contacts, true);
        }

        RubyCloudManager.getInstance().syncRubyCloudAllDomainContacts(
                null, bFullSync, new OnRubyCloudCallback() {

                    @Override
                    public void onFailed(RestfulError error) {
                        DebugLog.logError(TAG, "syncRubyCloudAllDomainContacts: onFailed()");

                        if (bShowToast) {
                            showMessageById(bFullSync ?
                                            R.string.import_contacts_fail : R.string.updating_contacts_fail,
                                    true);
                        }
                    }

                    @Override
                    public void onSucceeded() {
                        DebugLog.logInfo(TAG, "syncRubyCloudAllDomainContacts: onSucceeded()");
                    }
                });
    }

    /**
     * Follow-up cloud work runs only when both the cloud session and the active key proxy are
     * logged in; otherwise it returns with no retry.
     */
    private void onRubyCloudServiceLogin() {

        DebugLog.logDebug(TAG, "onRubyCloudServiceLogin()");

        boolean isLogin = RubyCloudManager.getInstance().isLogin();
        if (!isLogin) {
            DebugLog.logWarn(TAG, "onRubyCloudServiceLogin: no login, return");
            return;
        }

        boolean isKeyProxyLogin = KeyProxyManager.getInstance().isActiveKeyProxyLogin();

        if (!isKeyProxyLogin) {
            DebugLog.logWarn(TAG, "onRubyCloudServiceLogin: no KeyProxy login, return");
            return;
        }

        // update server with the latest app info
        RubyCloudManager.getInstance().updateLatestAppInfoToServer();

        // update account profile info
        RubyCloudManager.getInstance().updateLatestAccountProfile();

        // check version level info
        RubyCloudManager.getInstance().checkVersionLevelInfoFromServer();

        // User keys are fetched only for a non-empty list from splitDifferentDomainContacts; both
        // outcomes are only logged.
        ArrayList userList = WalletUtils.splitDifferentDomainContacts(this);
        if(userList!=null && userList.size()>0) {
            RubyCloudManager.getInstance().getUserKeys(userList, new Callback.GetKeysCallback() {
                @Override
                public void onSucceeded(Key[] keys) {
                    DebugLog.logDebug(TAG, "onRubyCloudServiceLogin: getUserKeys onSucceeded()");
                }

                @Override
                public void onFailed(RestfulError error) {
                    DebugLog.logError(TAG, "onRubyCloudServiceLogin: getUserKeys onFailed()");
                }
            });
        }
    }

    @Override
    protected void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
    }

    /**
     * Handles a relaunch of the existing instance. Switchboard calling states 1 to 3 finish this
     * activity and let NotificationHelper open the screen for the call; NFC state 3 just finishes.
     * Then the exit_app extra finishes the activity, and extra_contact_gotoMainActivity equal to
     * TabContactList, ignoring case, switches to the contact list tab.
     */
    @Override
    public void onNewIntent(Intent intent) {
        DebugLog.logDebug(TAG, "onNewIntent()");

        int callingState = SwitchboardManager.getInstance().getCallingState();
        if (callingState == 3 ||
                callingState == 2 ||
                callingState == 1) {
            DebugLog.logError(TAG, "in talking state, finished MainActivity");
            finish();

            NotificationHelper.launchActivityByCallStatus();
            return;
        }
        
        int nfcCallingState = NFCCallStatusManager.getInstance().getCallingState();
        if (nfcCallingState == 3) {
            DebugLog.logDebug(TAG, "onNewIntent(): nfc callStatus = talk");
            finish();
            return;
        }

        boolean bExitApp = false;
        if (intent != null) {
            bExitApp = intent.getBooleanExtra("bramevio.trueme.connectservice.exit_app", false);
        }

        DebugLog.logDebugFormat(TAG, "bExitApp = %b", bExitApp);

        if (bExitApp) {
            DebugLog.logInfo(TAG, "onNewIntent: Exit app");
            finish();
        }

        String action = intent.getStringExtra("extra_contact_gotoMainActivity");
        if( TextUtils.isEmpty(action) ) {
            return;
        }
        // Mirrors the telephony branch of onClick by hand: new ContactListFragment, tab 0,
        // selection moved to telephonyTab with accountLicenseTab cleared; the status bar color is
        // not changed here.
        if (action.equalsIgnoreCase("TabContactList")) {
            Fragment fragment = new ContactListFragment();
            if( telephonyTab!=null ) {
                telephonyTab.setSelected(true);
                tabIndex = 0;
                selectedTab = telephonyTab;
            }
            if( accountLicenseTab!=null ) accountLicenseTab.setSelected(false);
            setCurrentAndContentFragment(fragment, false);
        }
    }

    /**
     * Only tag_pin_notice is handled: it returns RESULT_OK and finishes; other tags do nothing.
     */
    @Override
    public void onNegativeButton(String tag) {
        DebugLog.logDebugFormat(TAG, "onClickNegativeButton(): tag = %s", tag);

        switch (tag) {
            case "tag_pin_notice":
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Same outcome as the negative button for tag_pin_notice, so either answer finishes with
     * RESULT_OK.
     */
    @Override
    public void onPositiveButton(String tag) {
        DebugLog.logDebugFormat(TAG, "onClickPositiveButton(): tag = %s", tag);

        switch (tag) {
            case "tag_pin_notice":
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Switches between two launcher entries named by class string: true disables SplashActivity
     * and enables its AlternateIcon alias, false does the reverse, so one is enabled after each
     * call. DONT_KILL_APP keeps the process running while the component states change.
     */
    public void setLauncherIconEnabled(boolean isEnable) {
        PackageManager packageManager = getPackageManager();
        ComponentName componentNameIconMain = new ComponentName(this, "bramevio.trueme.ui.main.SplashActivity");
        ComponentName componentNameIconAlias = new ComponentName(this, "bramevio.trueme.ui.main.SplashActivity.AlternateIcon");
        packageManager.setComponentEnabledSetting(componentNameIconMain,
                isEnable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(componentNameIconAlias,
                isEnable ?
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    /**
     * Only 1106 is handled here; every other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        DebugLog.logDebugFormat(TAG, "requestCode = %d", requestCode);

        // Missing permissions are counted by asking ContextCompat again rather than reading
        // grantResults; example: CAMERA still denied gives a list of size 1 for request 1106.
        List<String> extraList = Collections.synchronizedList(new ArrayList<>());
        for (int i = 0, count = permissions.length; i < count; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                extraList.add(permissions[i]);
            }
        }

        switch (requestCode) {
            // An empty list opens the QR reader exactly as onClick does; otherwise the app's
            // settings page opens and this activity finishes.
            case 1106:
                if( extraList.size()==0 ) {
                    DebugLog.logDebug(TAG, "No any permission need grant");
                    FabricEvents.accountQrCodeEvent();
                    Intent intent = new Intent(this, AddCreditOrContactQRCodeReaderActivity.class);
                    intent.putExtra("extra_qrcode_action", AddCreditOrContactQRCodeReaderActivity.ACTION_ADD_CREDIT_OR_CONTACT);
                    startActivityForResult(intent, 1013);
                } else{
                    DebugLog.logWarnFormat(TAG, "some permissions need grant. count = %d", extraList.size());
                    // Show system Settings activity to manual select the permissions you need.
                    startInstalledAppDetailsActivity();

                    finish();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Granted storage permission continues straight into saving the QR code.
     */
    private void onStoragePermissionGranted(List<String> permissions) {
        saveVipInviteQrcode();
    }

    /**
     * Denial shows the dialog whose confirm button leads to app settings.
     */
    private void onStoragePermissionDenied(List<String> permissions) {
        showDialog(getPermDenyDialogFragment(getApplicationContext()));
    }

    /**
     * Returns null for a null context; the caller passes getApplicationContext(). Tag
     * perm_deny_dialog has both buttons: confirm opens app settings through onClickConfirmButton,
     * cancel hides it through onCancelButton.
     */
    private MessageDialogFragment getPermDenyDialogFragment(Context context) {
        DebugLog.logDebug(TAG, "getPermDenyDialogFragment()");

        if(context==null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "perm_deny_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text",
                context.getString(R.string.grant_dangerous_permissions));
        args.putString("description_text",
                context.getString(R.string.grant_dangerous_permissions_storage));
        args.putString("confirm_button_text",
                context.getString(R.string.button_settings));
        args.putString("cancel_button_text",
                context.getString(R.string.cancel));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }
    
    /**
     * Builds the invite QR bitmap from the sign-up user token on the AsyncTask background thread,
     * then on the UI thread scales it, adds the logo and hands it to exportQrcodeFile; an empty
     * token or a null bitmap shows the QR error message instead.
     */
    private void saveVipInviteQrcode() {
        DebugLog.logDebug(TAG, "saveVipInviteQrcode()");

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... voids) {
                return buildQrCode(voids);
            }

            @Override
            protected void onPostExecute(Bitmap qrcode) {
                showQrCode(qrcode);
            }

            // Runs in doInBackground; an empty token returns null, which showQrCode turns into the
            // error message.
            protected Bitmap buildQrCode(Void... voids) {
                String uploadQRCode = SharedPrefManager.getInstance().loadSignUpContactUserToken();
                if (TextUtils.isEmpty(uploadQRCode)) {
                    DebugLog.logError(TAG, "saveVipInviteQrcode: uploadQRCode is null");
                    return null;
                }

                return AccountQrCodeManager.getInstance().getVipInviteTokenQrCode(uploadQRCode);
            }

            protected void showQrCode(Bitmap qrCodeBmp) {
                if( qrCodeBmp!=null ) {
                    Context applicationContext = ApplicationContextHelper.getInstance().getContext();

                    // Width starts at 125dp in pixels. Example: density 2 gives 250px; on a 1080px
                    // screen the int division 1080/250 is 4, above 1.8, so width becomes
                    // (int)(1080/1.8) = 600. On a 400px screen 400/250 is 1, so 250 stays.
                    int qrCodeWidth = WalletUtils.dpToPx(125.0F, getApplicationContext());
                    int winWidth = (int) WalletUtils.getScreenWidthPx();
                    // limit the QR code to the screen width divided by 1.8
                    if( (winWidth/qrCodeWidth)>1.8 ) {
                        qrCodeWidth = (int) (winWidth/1.8);
                    }
                    // Scaled to a square of qrCodeWidth without filtering; the logo is sized from
                    // the scaled width.
                    qrCodeBmp = Bitmap.createScaledBitmap(qrCodeBmp, qrCodeWidth,
                            qrCodeWidth, false);
                    Bitmap bitmap = AccountQrCodeManager.getInstance().addTokenLogo(
                            qrCodeBmp.getWidth(), qrCodeBmp, applicationContext);

                    // exportQrcodeFile saves a bitmap it builds itself from
                    // getActivationTokenQrCode(). It does not save this bitmap.
                    exportQrcodeFile(bitmap);
                } else{
                    showMessageById(R.string.button_generate_qrcode_api_error_msg_title, true);
                }
            }
        };

        task.execute();
    }

    /**
     * Marks the reminder as shown when the dialog is built, before showDialog. Tag
     * remind_save_vip_token_dialog has no cancel button, so confirm is its only button here.
     */
    private MessageDialogFragment getRemindSaveVipTokenDialogFragment() {
        DebugLog.logDebug(TAG, "getRemindSaveVipTokenDialogFragment()");

        vipSaveDialogShown = true;
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "remind_save_vip_token_dialog");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text",
                getString(R.string.dialog_title_export_activation_token));
        args.putString("description_text",
                getString(R.string.dialog_message_export_activation_token));
        args.putString("confirm_button_text",
                getString(R.string.ok));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * upgradeTickets fills the format argument of the description string; tag
     * getPremiumTicketNoticeDialogFragment routes confirm to the server update in
     * onClickConfirmButton.
     */
    private MessageDialogFragment getPremiumTicketNoticeDialogFragment(int upgradeTickets) {
        DebugLog.logDebug(TAG, "getPremiumTicketNoticeDialogFragment()");

        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag",
                "getPremiumTicketNoticeDialogFragment");
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("title_text",
                getString(R.string.dialog_title_premium_ticket_notice)
        );
        args.putString("description_text",
                getString(R.string.dialog_message_premium_ticket_notice,
                        upgradeTickets)
        );

        args.putString("confirm_button_text",
                getString(R.string.ok));
        messageDialogFragment.setArguments(args);
        return messageDialogFragment;
    }

    /**
     * Needs the sign-up contact for its email and returns early without one. On BackgroundExecutor
     * it builds the activation-token QR, adds the logo and saves it, then on the UI thread shows a
     * toast whose text depends on Android Q or later, clears the save flag and updates the service
     * notification.
     */
    private void exportQrcodeFile(Bitmap qrcode) {
        DebugLog.logDebug(TAG, "exportQrcodeFile()");
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if(selfContact==null) {
            DebugLog.logError(TAG, "exportQrcodeFile: selfContact is null");
            return;
        }
        String email = selfContact.getEmail();
        // Captured so the inner Runnable can pass the activity as Context to addTokenLogo.
        MainActivity mainActivity = this;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = AccountQrCodeManager.getInstance().getActivationTokenQrCode();
                bitmap = AccountQrCodeManager.getInstance().addTokenLogo(bitmap.getWidth(), bitmap, mainActivity);

                // Saved with the name token and the user's email; the UI work that follows runs
                // through runOnUiThread because this runs on the executor thread.
                FileManager.getInstance().saveVipQrcode(MainActivity.this, bitmap, "token", email);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (WalletUtils.isAndroidQOrLater()) {
                            showMessage(getString(R.string.toast_export_activation_token_success), false);
                        } else {
                            showMessage(getString(R.string.toast_export_activation_token_success_download),
                                    false);
                        }
                        SharedPrefManager.getInstance().setVipTokenNeedToSave(false);
                        NotificationHelper.updateServiceNotificationWithAlert();
                    }
                });
            }
        };

        BackgroundExecutor.getInstance().execute(runnable);
    }

    @Override
    protected void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
    }

    /**
     * Unregisters everything set up in onCreate. If OOBE isn't completed the stored authentication
     * data is cleared; then, or on an exit-app launch, the Drive client disconnects and the VoIP
     * service stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.logDebug(TAG, "onDestroy()");

        // Removes every pending MainHandler message and callback so none runs after destruction.
        mainHandler.removeCallbacksAndMessages(null);
        SwitchboardManager.getInstance().unregisterOnSwitchboardListener(this);

        callbackManager.unregister(this);

        boolean authenticated = RubyCloudManager.getInstance().isOOBECompleted();

        if (!authenticated) {
            DebugLog.logError(TAG, "No Authentication");
            CasperAgentManager.getInstance().clearAuthenticationData(this);
        }

        Intent intent = getIntent();
        boolean bExitApp = false;

        if (intent != null) {
            bExitApp = intent.getBooleanExtra("bramevio.trueme.connectservice.exit_app", false);
        }

        // Example: authenticated with no exit flag, as on a normal back-out, leaves the VoIP
        // service and Drive client running.
        if (!authenticated || bExitApp) {
            DebugLog.logInfo(TAG, "Disconnect Google Client");
            GoogleDriveHelper.getInstance(this).clientDisconnect();
            DebugLog.logInfo(TAG, "Stop Voip Service");
            CasperAgentManager.getInstance().stopVoipService(this);
        }
    }

    /**
     * Success and fail dialogs share the title and differ in tag and message; for both tags
     * confirm only hides the dialog.
     */
    private MessageDialogFragment getBackupKeyToKeyServerSuccessDialogFragment() {
        DebugLog.logDebug(TAG, "getBackupKeyToKeyServerSuccessDialogFragment()");

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "auto_backup_success_dialog");
        args.putBoolean("support_description", true);
        args.putString("title_text",
                getString(R.string.auto_backup_completed_dialog_title));
        args.putString("description_text",
                getString(R.string.auto_backup_completed_dialog_message_success));
        args.putString("confirm_button_text",
                getString(R.string.ok));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Tag auto_backup_fail_dialog; handled together with the success tag in onClickConfirmButton.
     */
    private MessageDialogFragment getBackupKeyToKeyServerFailDialogFragment() {
        DebugLog.logDebug(TAG, "getBackupKeyToKeyServerFailDialogFragment()");

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "auto_backup_fail_dialog");
        args.putBoolean("support_description", true);
        args.putString("title_text",
                getString(R.string.auto_backup_completed_dialog_title));
        args.putString("description_text",
                getString(R.string.auto_backup_completed_dialog_message_fail));
        args.putString("confirm_button_text",
                getString(R.string.ok));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from onCreate when extra_backup_key_to_key_server_success is set; skipped while
     * finishing.
     */
    private void showBackupKeyToKeyServerSuccessDialog() {
        DebugLog.logDebug(TAG, "showBackupKeyToKeyServerSuccessDialog()");
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "showBackupKeyToKeyServerSuccessDialog: activity is finishing, return");
            return;
        }

        MessageDialogFragment df = getBackupKeyToKeyServerSuccessDialogFragment();
        showDialog(df);
    }

    /**
     * Called from onCreate when only the fail extra is set; skipped while finishing.
     */
    private void showBackupKeyToKeyServerFailDialog() {
        DebugLog.logWarn(TAG, "showBackupKeyToKeyServerFailDialog()");
        if (isFinishing()) {
            DebugLog.logWarn(TAG, "showBackupKeyToKeyServerFailDialog: activity is finishing, return");
            return;
        }

        MessageDialogFragment df = getBackupKeyToKeyServerFailDialogFragment();
        showDialog(df);
    }


}
