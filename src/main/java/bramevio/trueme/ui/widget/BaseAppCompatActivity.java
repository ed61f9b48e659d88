/*
 * Base activity whose subclasses share window security, lifecycle checks, dialogs, toasts and
 * permission handling. Each onCreate sets up debug logging and FLAG_SECURE, consumes a pending
 * key-client fatal error and checks root state. onResume repeats the root check and calls
 * onKeyReady when no key proxy login is active. onKeyReady finishes the task's activities and
 * relaunches SplashActivity. Key proxy callbacks arrive only between onStart and onStop, and a
 * detach also leads to onKeyReady. Request codes 1007, 1099, 1100, 1101 and 1112 link the
 * Bluetooth, overlay and permission prompts to onActivityResult and onRequestPermissionsResult.
 */
package bramevio.trueme.ui.widget;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.calllog.FreeInvitesFragment;
import app.contact.CurrentActivityTracker;
import util.FileUtils;
import keyproxy.KeyProxy;
import app.keyserver.KeyServerUpdateKeyHelper;
import lifecycle.ActivityEventManager;
import app.notification.NotificationHelper;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.WalletUtils;
import app.util.WaterMarkHelper;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.CasperAgentManager;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnPremiumListener;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.ui.main.R2AppExitActivity;
import bramevio.trueme.ui.main.RootDetectedActivity;
import bramevio.trueme.ui.main.SplashActivity;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.KeyProxyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The empty listener callbacks below are no-op defaults, so a subclass overrides only the events
 * it cares about. Dialog buttons from MessageDialogFragment come back through onClickConfirmButton
 * and onCancelButton, keyed by the dialog_tag string placed in the fragment's arguments.
 */
public abstract class BaseAppCompatActivity extends AppCompatActivity implements
        MessageDialogFragment.DialogListener, KeyAttacher.KeyClientListener, OnPremiumListener, OnSwitchboardListener {
    /**
     * Log tag for most calls; several methods pass the same text as a literal instead.
     */
    private static String TAG = "BaseAppCompatActivity";
    /**
     * The one MessageDialogFragment that showDialog tracks. hideDialog dismisses it and resets it
     * to null, so at most one tracked dialog exists at a time.
     */
    private MessageDialogFragment dialogFragment;
    private Dialog r2AppUpdateDialog;
    /**
     * Guard for showR2AppNeedUpdateDialog. It is set when the dialog is built and cleared only by
     * hideR2AppNeedUpdateDialog.
     */
    private boolean isR2AppUpdateDialogShowing = false;
    private Dialog systemAlertWindowDialog;
    /**
     * Guard for showSystemAlertWindowDialog. Unlike the update dialog's flag, onStop does not
     * reset it; only hideSystemAlertWindowDialog does.
     */
    private boolean isSystemAlertWindowDialogShowing = false;

    /**
     * Last toast made by showToast. It is cancelled before a new one is created, so a new message
     * replaces the one on screen.
     */
    private Toast toast;
    /**
     * True from onStart to onStop, so subclasses can tell whether the activity is currently
     * started.
     */
    protected boolean isStarted = false;

    /**
     * No-op default for this listener callback.
     */
    @Override
    public void onNotifyAddAccountApproveFail() {

    }

    /**
     * Runs from onStop before super.onStop. It has two paths: hide the keyboard for a focused text
     * field directly, or fall back to a window-level hint.
     */
    private void hideKeyboard() {
        DebugLog.verbose(TAG, "hideKeyboard()");

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            DebugLog.error(TAG, "hideKeyboard: InputMethodManager should not be null");
            return;
        }

        View currentFocus = getCurrentFocus();
        // isAssignableFrom also accepts subclasses of EditText. A null window token means the view
        // is not attached, so there is no window to hide the input from.
        if (currentFocus != null && currentFocus.getWindowToken() != null && EditText.class.isAssignableFrom(currentFocus.getClass())) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            return;
        }
        // With no focused attached text field, the window's soft input mode is set so the keyboard
        // is not shown when the window takes focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Input filter that accepts or rejects an edit based on the field's current text. The regex is
     * built once in the constructor from the two digit limits.
     */
    public class DecimalInputFilter implements InputFilter {
        private Pattern pattern;

        public DecimalInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // Example: (5, 3) yields [0-9]{0,4}+((\.[0-9]{0,2})?)||(\.)? which matches up to four
            // digits plus an optional dot and up to two digits, or the empty string, or a lone
            // dot. Each limit is reduced by one before it becomes a quantifier bound.
            pattern = Pattern.compile("[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero-1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // dest is the text before the edit, so the regex tests the current content, not the
            // result of applying source. Example with (5, 3): dest "1234.5" matches and the next
            // character is accepted; dest "12345" does not match, so further insertions are
            // dropped.
            Matcher matcher = pattern.matcher(dest);
            if (!matcher.matches()) {
                // Per the InputFilter contract, returning an empty string discards the inserted
                // range, while null keeps source as typed.
                return "";
            }
            return null;
        }
    }

    /**
     * Replaces whatever fragment sits in the R.id.content container of the subclass layout. A
     * finishing activity or a null fragment makes this a logged no-op.
     */
    protected void setContentFragment(Fragment fragment, boolean addToBackStack) {
        if (isFinishing()) {
            DebugLog.warn(TAG, "setContentFragment: activity is finishing");
            return;
        }

        if(fragment == null) {
            DebugLog.error(TAG, "setContentFragment: fragment is null");
            return;
        }

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content, fragment);
            if(addToBackStack) {
                // A back stack entry with no name. When no BaseFragment claims the back press,
                // super.onBackPressed pops it and restores the previous fragment.
                transaction.addToBackStack(null);
            }
            // Commits even after the instance state is saved, without the IllegalStateException
            // that commit() would throw. The change may then be lost if the activity is recreated.
            transaction.commitAllowingStateLoss();
        } catch(Exception e) {
            DebugLog.error(TAG, "setContentFragment: Exception");
            e.printStackTrace();
        }
    }

    /**
     * Shows a MessageDialogFragment and makes it the tracked dialog. A null argument or a
     * finishing activity is logged and ignored.
     */
    public void showDialog(MessageDialogFragment newDialogFragment) {
        DebugLog.debug(TAG, "showDialog()");
        if (newDialogFragment == null) {
            DebugLog.error(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (isFinishing()) {
            DebugLog.warn(TAG, "activity is finishing");
            return;
        }

        // The previous dialog is dismissed before the field is overwritten. Otherwise it would
        // stay on screen with no reference left for hideDialog to dismiss.
        if (this.dialogFragment != null) {
            hideDialog();
        }
        this.dialogFragment = newDialogFragment;

        // Shown with a null fragment tag, so this dialog is reached only through the
        // dialogFragment field.
        newDialogFragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Every branch of onCancelButton and onClickConfirmButton ends here. dismissAllowingStateLoss
     * still works after onSaveInstanceState, where dismiss() could throw.
     */
    protected void hideDialog() {
        DebugLog.debug(TAG, "hideDialog()");
        if (this.dialogFragment != null) {
            this.dialogFragment.dismissAllowingStateLoss();
            this.dialogFragment = null;
        }
    }

    public void showR2AppNeedUpdateDialog() {
        DebugLog.debug("BaseAppCompatActivity", "showR2AppNeedUpdateDialog()");
        // The flag is set before the dialog is built so repeated calls cannot stack dialogs. Only
        // hideR2AppNeedUpdateDialog clears it, from a button or from onStop.
        if (isR2AppUpdateDialogShowing) {
            DebugLog.warn("BaseAppCompatActivity", "showR2AppNeedUpdateDialog: already show dialog");
            return;
        }
        isR2AppUpdateDialogShowing = true;
        // A previous instance still on screen is dismissed before the field is replaced, so it
        // cannot be left orphaned.
        if (r2AppUpdateDialog != null && r2AppUpdateDialog.isShowing()) {
            r2AppUpdateDialog.dismiss();
        }

        r2AppUpdateDialog = new Dialog(this);
        r2AppUpdateDialog.setContentView(R.layout.dialog_r2_app_update);
        // Back and outside touches do not close it. Only the two buttons, or onStop through
        // hideR2AppNeedUpdateDialog, do.
        r2AppUpdateDialog.setCancelable(false);

        Button buttonUpdateApp = r2AppUpdateDialog.findViewById(R.id.buttonUpdateApp);
        Button buttonCancel = r2AppUpdateDialog.findViewById(R.id.buttonCancel);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.buttonUpdateApp) {
                    DebugLog.debug("BaseAppCompatActivity", "showR2AppNeedUpdateDialog: buttonUpdateApp click");
                    // Hiding first resets the guard flag before leaving for the store, so the
                    // dialog can be shown again on return.
                    hideR2AppNeedUpdateDialog();

                    String googlePlayMarketUrl = "market://details?id=" + getPackageName();
                    DebugLog.verboseFormat("BaseAppCompatActivity", "onUpdateButton: googlePlayMarketUrl = %s", googlePlayMarketUrl);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(googlePlayMarketUrl));
                    startActivity(intent);
                } else if (view.getId() == R.id.buttonCancel) {
                    DebugLog.debug("BaseAppCompatActivity", "showR2AppNeedUpdateDialog: buttonCancel click");
                    hideR2AppNeedUpdateDialog();
                }
            }
        };
        buttonUpdateApp.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);

        r2AppUpdateDialog.show();
    }

    /**
     * Overlay-permission prompt that uses the same flag-and-dialog pattern as the update dialog.
     * systemPermissionRequestCode is used only by the Cancel path, when phone and record
     * permissions are requested.
     */
    public void showSystemAlertWindowDialog(final Activity activity, final int systemPermissionRequestCode) {
        DebugLog.debug("BaseAppCompatActivity", "showSystemAlertWindowDialog()");
        if (isSystemAlertWindowDialogShowing) {
            DebugLog.warn("BaseAppCompatActivity", "showSystemAlertWindowDialog: already show dialog");
            return;
        }
        isSystemAlertWindowDialogShowing = true;
        if (systemAlertWindowDialog != null && systemAlertWindowDialog.isShowing()) {
            systemAlertWindowDialog.dismiss();
        }

        systemAlertWindowDialog = new Dialog(this);
        systemAlertWindowDialog.setContentView(R.layout.dialog_system_alert_window);
        systemAlertWindowDialog.setCancelable(false);

        Button buttonUpdateApp = systemAlertWindowDialog.findViewById(R.id.buttonUpdateApp);
        Button buttonCancel = systemAlertWindowDialog.findViewById(R.id.buttonCancel);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.buttonUpdateApp) {
                    DebugLog.debug("BaseAppCompatActivity", "showSystemAlertWindowDialog: buttonUpdateApp click");
                    hideSystemAlertWindowDialog();
                    // The application context is used both to check overlay permission and to
                    // build the relaunch intent.
                    final Context context = ApplicationContextHelper.getInstance().getContext();
                    // Created inside a click handler, which runs on the main thread. The Handler
                    // binds to that thread's looper, so the poll runs on the main thread.
                    Handler handler = new Handler();
                    // Polls every second until the overlay permission is granted, then relaunches the activity.
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The poll ends once the passed activity is finishing; otherwise it
                            // keeps reposting itself.
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (Settings.canDrawOverlays(context)) {
                                // Launches a new instance of the passed activity's class in a new
                                // task. Polling stops here because this branch does not repost.
                                Intent i = new Intent(context, activity.getClass());
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            } else {
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };

                    // Settings are opened and polling starts only when overlay permission is
                    // missing and the device runs Android Q or later. In any other case the button
                    // just closes the dialog.
                    if(!Settings.canDrawOverlays(context)) {
                        if (WalletUtils.isAndroidQOrLater()) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // The result comes back in onActivityResult under 1099, which may go
                            // on to request the phone and record permissions with code 1100.
                            startActivityForResult(intent, 1099);
                            handler.postDelayed(runnable, 1000);
                        }
                    }

                } else if (view.getId() == R.id.buttonCancel) {
                    DebugLog.debug("BaseAppCompatActivity", "showSystemAlertWindowDialog: buttonCancel click");
                    hideSystemAlertWindowDialog();
                    // The stored permission request code is cleared first. Then only the ungranted
                    // permissions in the phone/record list are requested, under the caller's code.
                    SharedPrefManager.getInstance().clearPermissionsRequestCode();
                    if (!checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
                        requestGroupPermissionAndStart(Constants.PHONE_RECORD_PERMISSIONS_LIST, systemPermissionRequestCode);
                    }
                }
            }
        };
        buttonUpdateApp.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);

        systemAlertWindowDialog.show();
    }

    public void hideR2AppNeedUpdateDialog() {
        DebugLog.debug("BaseAppCompatActivity", "hideR2AppNeedUpdateDialog()");
        // The flag is cleared even when no dialog exists, which reopens showR2AppNeedUpdateDialog.
        isR2AppUpdateDialogShowing = false;
        if (r2AppUpdateDialog != null && r2AppUpdateDialog.isShowing()) {
            r2AppUpdateDialog.dismiss();
        }
    }
    public void hideSystemAlertWindowDialog() {
        DebugLog.debug("BaseAppCompatActivity", "hideSystemAlertWindowDialog()");
        isSystemAlertWindowDialogShowing = false;
        if (systemAlertWindowDialog != null && systemAlertWindowDialog.isShowing()) {
            systemAlertWindowDialog.dismiss();
        }
    }

    /**
     * No-op defaults for the remaining listener callbacks; subclasses override the ones they need.
     */
    @Override
    public void onNotifyUpdateContactList() {

    }

    @Override
    public void onNotifyUpdateCallHistoryList() {

    }

    @Override
    public void onNotifyUpdateInfoCenterList() {

    }

    @Override
    public void onSendSecureFile(ContactShortcut contactShortcut) {

    }

    @Override
    public void onNotifyUpdateR2BoxTransactionList() {

    }

    @Override
    public void onNotifyWebPortal() {

    }

    @Override
    public void onCallingStateChanged(int callingState) {

    }

    /**
     * Offers the back press to each BaseFragment in the support fragment manager, in list order.
     * The loop stops at the first one that reports it handled the press. Only when none does does
     * the default behaviour run: popping the back stack or finishing.
     */
    @Override
    public void onBackPressed() {
        DebugLog.debug(TAG, "onBackPressed()");

        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        boolean bHandleBackPress = false;
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof BaseFragment) {
                bHandleBackPress = ((BaseFragment) fragment).isBackPressHandled();
                // For FreeInvitesFragment, the result comes from its own isBackPressHandled call
                // and overrides the value just read.
                if (fragment instanceof FreeInvitesFragment) {
                    bHandleBackPress = ((FreeInvitesFragment) fragment).isBackPressHandled();
                }

                if (bHandleBackPress) {
                    break;
                }
            }
        }
        if (bHandleBackPress == false) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.debug(TAG, "onCancelButton()");

        switch (dialogTag) {
            case "generic_fail_dialog":
                hideDialog();
                break;
            case "no_d2_wallet_dialog":
                hideDialog();
                break;

            default:
                hideDialog();
                break;
        }
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.debug(TAG, "onCancelDialog()");
    }
    @Override
    public void onClickConfirmButton(String dialogTag) {
        // The one-argument form forwards a null data value.
        onClickConfirmButton(dialogTag, null);
    }
    @Override
    public void onClickConfirmButton(String dialogTag, String data) {
        DebugLog.debugFormat(TAG, "onClickConfirmButton(): tag = %s", dialogTag);

        // The tag is first mapped to a number. Tags not listed keep -1 and fall through to the
        // default branch, which still hides the dialog.
        int tagId = -1;

        switch (dialogTag) {
            case "generic_fail_dialog":
                tagId = 0;
                break;
            case "no_d2_wallet_dialog":
                tagId = 1;
                break;
            case "generic_fail_finish_dialog":
                tagId = 2;
                break;
        }

        switch (tagId) {
            case 0:
                hideDialog();
                break;
            case 1:
                hideDialog();
                break;
            // Only generic_fail_finish_dialog also closes the activity. For example, the OK button
            // of getGenericFailAndFinishDialog hides the dialog and then calls finishIfAlive.
            case 2: {
                hideDialog();
                finishIfAlive();
            }
            break;
            default:
                hideDialog();
                break;
        }
    }

    /**
     * Calls finish only when the activity is neither destroyed nor already finishing, so repeated
     * calls log instead of finishing twice.
     */
    public void finishIfAlive() {
        if (isDestroyed() || isFinishing()) {
            DebugLog.error(TAG, "activity is destroyed or finishing");
            return;
        }
        finish();
    }

    /**
     * Wraps one permission in an array for the system prompt. The result arrives in
     * onRequestPermissionsResult under requestCode.
     */
    public void requestPermissionAndStart(String permission, int requestCode) {
        DebugLog.debug(TAG, "requestPermissionAndStart()");
        DebugLog.debug(TAG, "requestPermissionAndStart: " + permission);
        List permissionsTemp = Collections.synchronizedList(new ArrayList<>());
        permissionsTemp.add(permission);
        ActivityCompat.requestPermissions(
                BaseAppCompatActivity.this,
                (String[]) (permissionsTemp.toArray(new String[permissionsTemp.size()])),
                requestCode);
    }

    /**
     * Puts only permissions that are not yet granted into the prompt. When every permission is
     * already granted, the array passed to requestPermissions is empty.
     */
    public void requestGroupPermissionAndStart(String[] permissions, int requestCode) {
        DebugLog.debug(TAG, "requestGroupPermissionAndStart()");

        List permissionsTemp = Collections.synchronizedList(new ArrayList<>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsTemp.add(permission);
            }
        }
        ActivityCompat.requestPermissions(
                BaseAppCompatActivity.this,
                (String[]) (permissionsTemp.toArray(new String[permissionsTemp.size()])),
                requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        DebugLog.debugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", requestCode, resultCode);

        switch (requestCode) {
            case 1007: {
                DebugLog.debugFormat(TAG, "onActivityResult: Setup result code = %d", requestCode);
                // Any result other than RESULT_OK from the Bluetooth enable prompt closes the
                // activity.
                if (resultCode == RESULT_OK) {
                    DebugLog.debug(TAG, "onActivityResult: ble turn on");
                } else {
                    DebugLog.error(TAG, "onActivityResult: finish activity");
                    finish();
                }
            }
            break;
            case 1099: {
                // Phone and record permissions are requested, with code 1100, only when the
                // settings screen returned RESULT_OK with a non-null intent and at least one of
                // those permissions is still missing.
                if (resultCode == RESULT_OK && data != null) {
                    if (!checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
                        requestGroupPermissionAndStart(Constants.PHONE_RECORD_PERMISSIONS_LIST, 1100);
                    }
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the debuggable bit from the application's flags. Logging is configured before
        // super.onCreate so that later log calls in this and the subclass onCreate already use it.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        DebugLog.setDebuggable(isDebuggable);

        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps screenshots and screen recording from capturing this window and blanks
        // its recents thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // The fatal-error flag is one-shot: the first activity created after the error resets it
        // and finishes. finish() does not stop this method, so checkDeviceRooted and the
        // subclass's onCreate still run.
        if (CasperAgentManager.getInstance().mbHasKeyClientFatalError) {
            CasperAgentManager.getInstance().mbHasKeyClientFatalError = false;
            DebugLog.error("BaseAppCompatActivity", "finish self due to key client fatal error");
            finish();
        }

        checkDeviceRooted();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * bReady is only logged. Nothing happens while a key proxy login is active. Otherwise, unless
     * the tracked top activity is RootDetectedActivity or R2AppExitActivity or a forced upgrade is
     * pending, the activities in this task are closed and SplashActivity starts.
     */
    protected void onKeyReady(Boolean bReady) {
        boolean bActiveKeyProxyLogin = (KeyProxyManager.getInstance().isActiveKeyProxyLogin());
        DebugLog.debugFormat("BaseAppCompatActivity", "onKeyReady:: bReady = %b, bActiveKeyProxyLogin = %b", bReady, bActiveKeyProxyLogin);

        if (!bActiveKeyProxyLogin) {
            FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
            if (activity != null && activity.getClass() == RootDetectedActivity.class) {
                DebugLog.error("BaseAppCompatActivity", "onKeyReady: top activity is RootDetectedActivity");
                return;
            }

            if (activity != null && activity.getClass() == R2AppExitActivity.class) {
                DebugLog.error("BaseAppCompatActivity", "onKeyReady: top activity is R2AppExitActivity");
                return;
            }

            if (RubyCloudManager.bForceUpgrade) {
                DebugLog.error("BaseAppCompatActivity", "onKeyReady: R2AppNeedForceUpdate");
                return;
            }

            if (!isDestroyed() && !isFinishing()) {
                // finishAffinity closes this activity and those below it in the task with the same
                // affinity. The splash launch below runs whether or not this activity was already
                // finishing.
                finishAffinity();
                DebugLog.warn("BaseAppCompatActivity", "onKeyReady: finish self");
            }

            // Both branches start SplashActivity in the same way; only the log lines differ.
            if (WalletUtils.isAndroidQOrLater()) {
                DebugLog.info("BaseAppCompatActivity", "onKeyReady: isAndroidGreaterThan10, show Splash fullscreenIntent");

                DebugLog.info("BaseAppCompatActivity", "onKeyReady: show SplashActivity");

                Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                // A new-task flag is set on the intent, which is built from the application
                // context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // Zero animation resources suppress the transition.
                overridePendingTransition(0, 0);
            } else {
                {
                    DebugLog.info("BaseAppCompatActivity", "onKeyReady: show SplashActivity");

                    Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current activity is registered first, so the top-activity checks in onKeyReady see
        // this one.
        CurrentActivityTracker.getInstance().setActivity(this);

        if (!KeyProxyManager.getInstance().isActiveKeyProxyLogin()) {
            onKeyReady(false);
        }

        // The root check repeats on every resume, not only in onCreate, so a rooted state reported
        // later still closes the screen.
        checkDeviceRooted();
    }

    @Override
    protected void onStart() {
        super.onStart();

        KeyDeviceItem activeKeyDevice = KeyDeviceManager.getInstance().getActivatedKeyDevice();
        // Bluetooth is prompted only when the activated key device is card type. A denied prompt
        // finishes the activity through request code 1007.
        if (activeKeyDevice != null && activeKeyDevice.isCardType()) {
            enableBluetoothAdapter();
        }

        isStarted = true;

        // Paired with removeKeyClientListener in onStop, so key proxy callbacks reach this
        // activity only while it is started.
        KeyAttacher.addKeyClientListener(this);
    }

    @Override
    protected void onStop() {
        // The keyboard is hidden before super.onStop, while the focused view still has its window
        // token.
        hideKeyboard();

        super.onStop();

        // The update dialog is dismissed and its flag reset so it can be shown again later. The
        // overlay dialog is left as it is.
        if (isR2AppUpdateDialogShowing) {
            hideR2AppNeedUpdateDialog();
        }


        KeyAttacher.removeKeyClientListener(this);

        isStarted = false;
    }


    /**
     * Returns true only when every listed permission is granted; an empty array also returns true.
     * The list is used only to count missing entries.
     */
    public boolean checkSelfGroupPermission(String[] permissions) {
        DebugLog.debug(TAG, "checkSelfGroupPermission()");

        List permissionsTemp = Collections.synchronizedList(new ArrayList<>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsTemp.add(permission);
            }
        }
        if (permissionsTemp.size() == 0) {
            DebugLog.debug(TAG, "checkSelfGroupPermission: No any permission need grant");
            return true;
        } else {
            DebugLog.debugFormat(TAG, "checkSelfGroupPermission: some permissions need grant. count = %d", permissionsTemp.size());
            return false;
        }
    }

    /**
     * Single-permission form of checkSelfGroupPermission. The list holds at most one entry, so the
     * logged count is 0 or 1.
     */
    public boolean checkSelfSinglePermission(String permission) {
        DebugLog.debug(TAG, "checkSelfSinglePermission()");
        DebugLog.debug(TAG, "checkSelfSinglePermission: " + permission);

        List permissionsTemp = Collections.synchronizedList(new ArrayList<>());
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsTemp.add(permission);
            }
        if (permissionsTemp.size() == 0) {
            DebugLog.debug(TAG, "checkSelfSinglePermission: No any permission need grant");
            return true;
        } else {
            DebugLog.debugFormat(TAG, "checkSelfSinglePermission: some permissions need grant. count = %d", permissionsTemp.size());
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        DebugLog.debugFormat(TAG, "onRequestPermissionsResult: requestCode = %d", requestCode);

        List permissionsTemp = Collections.synchronizedList(new ArrayList<>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsTemp.add(permission);
            }
        }
        if (requestCode == 1100) {
            if (permissionsTemp.size() == 0) {
                DebugLog.debug(TAG, "onRequestPermissionsResult: No any permission need grant");
            } else {
                DebugLog.warnFormat(TAG, "onRequestPermissionsResult: some permissions need grant. count = %d", permissionsTemp.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        } else if(requestCode == 1101){
            if (permissionsTemp.size() == 0) {
                DebugLog.debug(TAG, "onRequestPermissionsResult: No any permission need grant");
                CasperAgentManager.getInstance().startVoipService(this);
            } else {
                DebugLog.warnFormat(TAG, "onRequestPermissionsResult: some permissions need grant. count = %d", permissionsTemp.size());
                startInstalledAppDetailsActivity();
                finish();
            }
        } else if(requestCode == 1112){
            // For 1112, the stored request code is cleared before the outcome is checked, so it is
            // reset whether or not the user granted everything.
            SharedPrefManager.getInstance().clearPermissionsRequestCode();
            DebugLog.debug(TAG, "onRequestPermissionsResult: clearPermissionsRequestCode");
            if (permissionsTemp.size() == 0) {
                DebugLog.debug(TAG, "onRequestPermissionsResult: No any permission need grant");
            } else {
                DebugLog.warnFormat(TAG, "onRequestPermissionsResult: some permissions need grant. count = %d", permissionsTemp.size());
                startInstalledAppDetailsActivityForVoipService(permissionsTemp);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /**
     * Opens this package's app details settings as a new task. The settings screen is kept out of
     * history and recents. A long toast asks the user to grant permissions.
     */
    protected void startInstalledAppDetailsActivity() {
        DebugLog.debug(TAG, "startInstalledAppDetailsActivity()");
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        // Toast.makeText is called directly, so the foreground and finishing checks in showToast
        // do not apply here.
        Toast.makeText(this, getString(R.string.grant_dangerous_permissions), Toast.LENGTH_LONG).show();
    }

    /**
     * The notification depends on how many permissions are missing. Example: [RECORD_AUDIO] shows
     * the audio message and [READ_PHONE_STATE] the phone message. Any other single permission
     * shows no notification. Two or more show the generic VoIP message. The settings screen opens
     * in every case.
     */
    protected void startInstalledAppDetailsActivityForVoipService(List permissionsTemp) {
        DebugLog.debug(TAG, "startInstalledAppDetailsActivityForVoipService()");

        if (permissionsTemp.size() == 1) {
            for (Object temp : permissionsTemp) {
                String permission = (String) temp;
                DebugLog.verbose(TAG, "startInstalledAppDetailsActivityForVoipService = " + permission);
                // Comparison ignores case, and the two checks are independent ifs. A single entry
                // can match at most one of them.
                if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                    String message = getString(R.string.grant_dangerous_permissions_phone);
                    NotificationHelper.getInstance().showNotifWithPerms(getString(R.string.dialog_message_voip_no_permission), message);
                }
                if (permission.equalsIgnoreCase(android.Manifest.permission.RECORD_AUDIO)) {
                    String message = getString(R.string.grant_dangerous_permissions_audio);
                    NotificationHelper.getInstance().showNotifWithPerms(getString(R.string.dialog_message_voip_no_permission), message);
                }

            }
        } else {
            String message = getString(R.string.grant_dangerous_permissions_voip);;
            NotificationHelper.getInstance().showNotifWithPerms(getString(R.string.grant_dangerous_permissions), message);
        }
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Builds a MessageDialogFragment, without showing it, that has only an OK button and the tag
     * generic_fail_dialog. That tag makes the OK button just hide the dialog. Callers pass the
     * result to showDialog. The listener is this activity.
     */
    protected MessageDialogFragment getGenericFailDialog(final RestfulError cybavoRestfulError, final String title, final String description) {
        DebugLog.debug(TAG, "getGenericFailDialog()");

        final Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("dialog_tag", "generic_fail_dialog");
        dialogBundle.putBoolean("support_description", true);
        dialogBundle.putBoolean("support_cancel_button", false);
        dialogBundle.putString("confirm_button_text", context.getString(R.string.ok));
        dialogBundle.putString("cancel_button_text", context.getString(R.string.cancel));

        String newDescription = description;
        // A null error keeps the caller's description. One RestfulError code replaces it with a
        // fixed string resource, and any other code keeps it.
        if (cybavoRestfulError != null) {
            if (cybavoRestfulError.getErrorCode() == RestfulError.CYBAVO_WITHDRAW_REJECTED) {
                newDescription = context.getString(R.string.dialog_message_withdraw_token_cybavocb_aml_rejected);
            }
        }

        dialogBundle.putString("title_text", title);
        dialogBundle.putString("description_text", newDescription);
        dialogFragment.setArguments(dialogBundle);

        return dialogFragment;
    }

    /**
     * Same arguments as getGenericFailDialog, except for the generic_fail_finish_dialog tag, which
     * makes the OK button hide the dialog and then call finishIfAlive. The error-code check is not
     * applied here.
     */
    public MessageDialogFragment getGenericFailAndFinishDialog(final String title, final String description) {
        DebugLog.debug(TAG, "getGenericFailAndFinishDialog()");

        final Context context = ApplicationContextHelper.getInstance().getContext();
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle dialogBundle = new Bundle();
        dialogBundle.putString("dialog_tag", "generic_fail_finish_dialog");
        dialogBundle.putBoolean("support_description", true);
        dialogBundle.putBoolean("support_cancel_button", false);
        dialogBundle.putString("confirm_button_text", context.getString(R.string.ok));
        dialogBundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogBundle.putString("title_text", title);
        dialogBundle.putString("description_text", description);
        dialogFragment.setArguments(dialogBundle);

        return dialogFragment;
    }

    /**
     * Prompts only when both the GPS and network location providers are off. Yes opens the system
     * location settings; No just cancels the prompt. A missing LocationManager is logged and
     * skipped.
     */
    protected void enableGPS() {
        DebugLog.debug("BaseAppCompatActivity", "enableGPS()");

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            DebugLog.error("BaseAppCompatActivity", "enableGPS: locationManager should not be null");
            return;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(R.string.dialog_enable_gps)
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.cancel();
                        }
                    });
            AlertDialog alert = dialog.create();
            alert.show();
        } else {
            DebugLog.debug("BaseAppCompatActivity", "enableGPS: GPS is on ");
        }
    }

    /**
     * Does nothing but log here; subclasses can override it.
     */
    protected void setSnackbarContainer(View container) {
        DebugLog.debug("BaseAppCompatActivity", "setSnackbarContainer()");
    }

    /**
     * The flag is forwarded as bLengthLong, so true gives a long toast. Gravity -1 leaves the
     * system's default placement.
     */
    public void showMessage(String message, boolean bMsgHasReference) {
        if (isFinishing()) {
            return;
        }
        showToast(message, -1, 0, 0, bMsgHasReference);
    }
    /** The same as showMessageById; some screens call it by this name. */
    public void showMessageRes(int messageId, boolean bMsgHasReference) {
        showMessageById(messageId, bMsgHasReference);
    }

    public void showMessageById(int messageId, boolean bMsgHasReference) {
        if (isFinishing()) {
            return;
        }
        showToast(getString(messageId), -1, 0, 0, bMsgHasReference);
    }

    /**
     * Drops null or empty text. Also drops the message while finishing or when the app is not in
     * the foreground. The toast is built on the UI thread, so this may be called from any thread.
     */
    protected void showToast(final String message, final int iToastGravity, final int iToastXPos, final int iToastYPos, final boolean bLengthLong) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        // only show toasts while the app is in the foreground
        if (!ActivityEventManager.getInstance().isForeground()) {
            return;
        }

        final Context context = ApplicationContextHelper.getInstance().getContext();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Cancelling the previous toast makes the new text replace it instead of waiting
                // behind it.
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }

                if (bLengthLong) {
                    toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                } else {
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                }

                // -1 means keep the default position. Any other value is applied together with the
                // x and y offsets.
                if (iToastGravity != -1) {
                    toast.setGravity(iToastGravity, iToastXPos, iToastYPos);
                }
                toast.show();
            }
        });
    }

    /**
     * Sets a cutoff time, asks the log manager to delete log items older than it, and removes
     * expired files in the background after a deletion.
     */
    public void deleteLogByExpired() {
        DebugLog.debug("BaseAppCompatActivity", "deleteLogByExpired()");

        final long cutoff;

        // 12 hours
        long defaultExpired = System.currentTimeMillis() - 43200000L;

        // A stored TTL of 0 falls back to the 12-hour default.
        int ttlSeconds = SharedPrefManager.getInstance().loadP2PTTL();
        if (ttlSeconds != 0) {
            // The 1000L literal keeps the multiplication in long arithmetic. Example: a TTL of
            // 3600 seconds gives a cutoff one hour ago, while 3,000,000 seconds would overflow int
            // but not long.
            cutoff = System.currentTimeMillis() - ttlSeconds * 1000L;
        } else {
            cutoff = defaultExpired;
        }

        // cutoff is final, so the callback and the background task use the same time as the log
        // deletion.
        RubyLogManager.getInstance(getBaseContext()).deleteAllByExpired(cutoff, new OnRubyLogCallback() {
            @Override
            public void onDeleteLog(LogItem deletedItem) {
                DebugLog.debug("BaseAppCompatActivity", "deleteLogByExpired: success delete expire log. Delete expired voice file from voice folder");
                // Each onDeleteLog callback schedules a file sweep on the background executor,
                // keeping file I/O off the caller's thread.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // expired voice files
                        FileUtils.deleteExpiredFiles(getBaseContext(), cutoff);
                    }
                });
            }

            @Override
            public void onPostLog(LogItem postedItem) {

            }

            @Override
            public void onLogList(List logItemList) {

            }
        });
    }

    /**
     * Uses a fixed seven-day window: 604800000 ms is 7 × 24 × 3600 × 1000. No stored TTL is read,
     * and the callbacks only log.
     */
    public void deleteXPointTransactionByExpired() {
        DebugLog.debug("BaseAppCompatActivity", "deleteXPointTransactionByExpired()");

        final long cutoff;

        // 7 days
        long defaultExpired = System.currentTimeMillis() - 604800000L;
        cutoff = defaultExpired;

        SwitchboardManager.getInstance(getBaseContext()).deleteXPointTransactionByExpired(cutoff, new OnRubyLogCallback() {
            @Override
            public void onDeleteLog(LogItem deletedItem) {
                DebugLog.debug("BaseAppCompatActivity", "deleteLogByExpired: success delete expire log. Delete expired voice file from voice folder");

            }

            @Override
            public void onPostLog(LogItem postedItem) {

            }

            @Override
            public void onLogList(List logItemList) {

            }
        });
    }

    /**
     * Only the ROOTED state finishes the activity; any other state leaves it running. It is called
     * from both onCreate and onResume.
     */
    protected void checkDeviceRooted() {
        CasperAgentManager.DEVICE_ROOT_STATE bDeviceRooted = CasperAgentManager.getInstance().getDeviceRootState();
        if (bDeviceRooted == CasperAgentManager.DEVICE_ROOT_STATE.ROOTED) {
            DebugLog.error(TAG, "checkDeviceRooted: state is rooted. finish this activity");
            if (!isFinishing()) {
                finish();
            }
        }
    }

    @Override
    public void onKeyProxyAttaching(String reason, KeyProxy proxy)
    {
        // While a key backup is in progress, this and each other key proxy callback only logs a
        // warning and returns. proxy must be non-null, because its name is logged on both paths.
        if(KeyServerUpdateKeyHelper.getInstance().isBackingUpKey()) {
            DebugLog.warnFormat(TAG, "onKeyProxyAttaching: backup key to key server, mode = %s, keyProxy name = %s", reason, proxy.getName());
            return;
        }
        DebugLog.debugFormat(TAG, "onKeyProxyAttaching: mode = %s, keyProxy name = %s", reason, proxy.getName());
    }

    @Override
    public void onKeyProxyAttached(String reason, KeyProxy proxy)
    {
        if(KeyServerUpdateKeyHelper.getInstance().isBackingUpKey()) {
            DebugLog.warnFormat(TAG, "onKeyProxyAttached: backup key to key server, mode = %s, keyProxy name = %s", reason, proxy.getName());
            return;
        }
        DebugLog.debugFormat(TAG, "onKeyProxyAttached: mode = %s, keyProxy name = %s", reason, proxy.getName());
    }

    @Override
    public void onKeyProxyLogin(String reason, KeyProxy proxy)
    {
        if(KeyServerUpdateKeyHelper.getInstance().isBackingUpKey()) {
            DebugLog.warnFormat(TAG, "onKeyProxyLogin: backup key to key server, mode = %s, keyProxy name = %s", reason, proxy.getName());
            return;
        }
        DebugLog.debugFormat(TAG, "onKeyProxyLogin: mode = %s, keyProxy name = %s", reason, proxy.getName());
    }

    @Override
    public void onKeyProxyDetached(String reason, KeyProxy proxy)
    {
        // During a key backup a detach does not trigger the restart in onKeyReady.
        if(KeyServerUpdateKeyHelper.getInstance().isBackingUpKey()) {
            DebugLog.warnFormat(TAG, "onKeyProxyDetached: backup key to key server, mode = %s, keyProxy name = %s", reason, proxy.getName());
            return;
        }
        DebugLog.warnFormat(TAG, "onKeyProxyDetached: mode = %s, keyProxy name = %s", reason, proxy.getName());
        // onKeyReady re-reads isActiveKeyProxyLogin, so a detach that leaves a login active has no
        // further effect.
        onKeyReady(false);
    }

    @Override
    public void onKeyProxyFail(String reason, KeyProxy proxy, int nError)
    {
        if(KeyServerUpdateKeyHelper.getInstance().isBackingUpKey()) {
            DebugLog.warnFormat(TAG, "onKeyProxyFail: backup key to key server, mode = %s, keyProxy name = %s", reason, proxy.getName());
            return;
        }
        // Outside a backup, a failure is only logged; unlike a detach, it does not call
        // onKeyReady.
        DebugLog.errorFormat(TAG, "onKeyProxyFail: mode = %s, keyProxy name = %s", reason, proxy.getName());
    }

    /**
     * Sets a watermark drawable built from the serial number as the view's foreground, drawn over
     * its content. Skipped while the activity is finishing.
     */
    protected void setViewWaterMark(View targetView, String serialNumber ) {
        DebugLog.debug(TAG, "setViewWaterMark()");
        if (isFinishing() ) {
            DebugLog.warn(TAG, "setViewWaterMark: activity is null or finishing");
            return;
        }

        Drawable waterMark = WaterMarkHelper.createWaterMarkDrawable(this,serialNumber);
        targetView.setForeground(waterMark);
    }

    /**
     * Opens the system prompt to enable Bluetooth only when an adapter exists and is off. The
     * answer is handled in onActivityResult under 1007, and a refusal finishes the activity.
     * Without an adapter it only logs.
     */
    protected void enableBluetoothAdapter() {
        DebugLog.debug("BaseAppCompatActivity", "enableBluetoothAdapter");
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1007);
            }
        } else {
            DebugLog.error("BaseAppCompatActivity", "BT Adapter is null");
        }
    }
}
