/*
 * Gives fragments shared helpers for runtime permissions, message dialogs, toasts, hiding the
 * keyboard and checking audio routes, plus default handlers for dialog and switchboard callbacks.
 * A permission request made through requestGroupPermissions or requestSinglePermission comes back
 * to onRequestPermissionsResult, which checks each permission again. For request code 1106 it then
 * either starts the QR reader or sends the user to app settings. A dialog shown through
 * showDialogFragment is held in one field, so a new one dismisses the previous one, and the
 * confirm and cancel callbacks close it through hideDialog. The main-thread Handler exists only
 * after onCreate has run.
 */
package bramevio.trueme.ui.widget;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.contact.CurrentActivityTracker;
import app.util.DebugLog;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BaseFragment extends Fragment implements MessageDialogFragment.DialogListener,
                                                               OnSwitchboardListener {
    /**
     * Tag passed to each DebugLog call in this class.
     */
    private static String logTag = "BaseFragment";
    /**
     * The one dialog tracked by showDialogFragment; it is replaced there and set to null by
     * hideDialog, so a second hideDialog call does nothing.
     */
    private MessageDialogFragment dialogFragment;
    /**
     * Handler bound to the main looper, created in onCreate; it is null before that, so posting to
     * it needs onCreate to have run.
     */
    protected Handler mainHandler;
    /**
     * Last toast shown by showToast, which touches it only on the UI thread; kept so the next
     * toast, or cancelToast, can cancel it first.
     */
    private Toast toast;

    /**
     * Click handler for the OK button of the tips dialog; the button index is ignored.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Called from onStop. When an EditText has focus and a window token, the keyboard is hidden at
     * once; otherwise the window's soft-input mode is only set to always-hidden, which asks the
     * system to keep the keyboard hidden when the window gets focus.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        // isAssignableFrom also matches subclasses of EditText, so custom text fields count as
        // well.
        if ((currentFocus != null
             && currentFocus.getWindowToken() != null) && (EditText.class.isAssignableFrom(currentFocus.getClass()))) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);

        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * True when the fragment has no activity or its activity is finishing; use it as a guard
     * before UI work.
     */
    protected boolean isActivityUnavailable() {
        Activity activity = getActivity();
        return activity == null || activity.isFinishing();
    }

    /**
     * Checks only the Bluetooth headset profile: false when the device has no adapter, Bluetooth
     * is off, or no device is connected on that profile.
     */
    protected boolean isBluetoothHeadsetConnected() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Unlike isBluetoothHeadsetConnected, this looks at the current output devices through the
     * application context. Wired headphones, a wired headset, or a Bluetooth SCO or A2DP output
     * each make it return true, so an A2DP speaker counts too.
     */
    protected boolean isHeadsetAudioConnected() {
        AudioManager audioManager = (AudioManager) ApplicationContextHelper.getInstance().getContext()
                .getSystemService(Context.AUDIO_SERVICE);

        AudioDeviceInfo[] adi = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo device : adi) {
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return true;
            }
        }

        return false;
    }

    /**
     * False means the fragment did not consume the back press; subclasses override this to return
     * true when they handle it.
     */
    public boolean isBackPressHandled() {
        return false;
    }

    /**
     * Empty hook for subclasses that receive a boolean result.
     */
    public void onBooleanResult(Boolean result) {}

    /**
     * Keeps only the permissions not yet granted, checked against the application context, and
     * requests those; the answer arrives in onRequestPermissionsResult with the same requestCode.
     * For example, with CAMERA granted and RECORD_AUDIO not, only RECORD_AUDIO is requested.
     */
    public void requestGroupPermissions(String[] permissions, int requestCode) {
        DebugLog.logDebug(logTag, "requestGroupPermissionAndStart()");

        Context context = ApplicationContextHelper.getInstance().getContext();
        Activity activity = getActivity();

        List<String> requestList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context,
                                                  permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestList.add(permission);
            }
        }

        DebugLog.logDebugFormat(logTag, "some permissions need grant. count = %d", requestList.size());
        // Requesting needs a live host activity; without one this method only logs an error and
        // makes no request.
        if (activity != null && !activity.isFinishing()) {
            String[] requestArray = new String[requestList.size()];
            requestArray = requestList.toArray(requestArray);

            // 프로그램 상에서 퍼미션 획득 요청, 사용자로부터 퍼미션 허가 여부 획득
            requestPermissions(requestArray, requestCode);
        } else {
            DebugLog.logError(logTag, "requestGroupPermissionAndStart: activity is null or finishing");
        }
    }

    /**
     * Unlike requestGroupPermissions, this does not check the current grant first, so the
     * permission is requested even when already granted; checkSinglePermissionGranted can be used
     * beforehand.
     */
    public void requestSinglePermission(String permission, int requestCode) {
        DebugLog.logDebug(logTag, "checkSelfSinglePermission()");

        Activity activity = getActivity();
        DebugLog.logDebug(logTag, "checkSelfSinglePermission: " + permission);

        List<String> requestList = Collections.synchronizedList(new ArrayList<String>());
        requestList.add(permission);

        if (activity != null && !activity.isFinishing()) {
            String[] requestArray = new String[requestList.size()];
            requestArray = requestList.toArray(requestArray);

            // 프로그램 상에서 퍼미션 획득 요청, 사용자로부터 퍼미션 허가 여부 획득
            requestPermissions(requestArray, requestCode);
        } else {
            DebugLog.logError(logTag, "onRequestPermissionsResult: activity is null or finishing");
        }
    }

    /**
     * Shows a plain AlertDialog with a fixed "Tips" title and an OK button that dismisses it. It
     * is not stored in the dialogFragment field, so hideDialog does not close it. Nothing happens
     * when the fragment has no context.
     */
    protected void showTipsDialog(String message) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
                .setTitle("Tips")
                .setMessage(message)
                .setPositiveButton("OK", (dialogInterface, i) -> dismissDialog(dialogInterface, i));

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Shows the dialog on the activity given by CurrentActivityTracker rather than on this
     * fragment's host, so it does not depend on this fragment being attached; the cast expects
     * that activity to be a FragmentActivity.
     */
    public void showDialogFragment(MessageDialogFragment dialogFragment) {
        DebugLog.logDebug(logTag, "showDialog()");

        if (dialogFragment == null) {
            DebugLog.logError(logTag, "showDialog: dialogFragment should not be null");
            return;
        }

        FragmentActivity activity = (FragmentActivity) CurrentActivityTracker.getInstance().getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(logTag, "activity is null or finishing");
            return;
        }

        // Only one tracked dialog exists at a time. The old one is dismissed before its reference
        // is overwritten; otherwise it would stay on screen with no way left to close it through
        // hideDialog.
        if (this.dialogFragment != null) {
            hideDialog();
        }

        this.dialogFragment = dialogFragment;
        this.dialogFragment.show(activity.getSupportFragmentManager(),
                                 null);
    }

    /**
     * Resolves the string with this fragment's context and is skipped when the fragment is
     * detached.
     */
    public void showToastFromResource(int resourceId) {
        if (getContext() != null) {
            showToast(getContext().getString(resourceId));
        }
    }

    /**
     * Null or empty messages are ignored. The toast is built and shown on the UI thread, so
     * callers on background threads can use this. Each new toast cancels the previous one, so
     * rapid calls show only the latest message.
     */
    protected void showToast(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cancelToast();
                    toast = Toast.makeText(getContext(), message, Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    /**
     * Opens this app's page in system settings, where the user can grant permissions that were
     * denied, then shows a long toast with the grant_dangerous_permissions text. The flags start
     * settings in a new task, keep it out of the back history and leave it out of the recents
     * list.
     */
    protected void openAppSettings() {
        Intent intent = new Intent();
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(logTag, "onRequestPermissionsResult: activity is null or finishing");
            return;
        }

        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects the details page of this app's own package.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);

        Toast.makeText(activity, getString(R.string.grant_dangerous_permissions), Toast.LENGTH_LONG).show();
    }

    /**
     * Every tag, the generic fail tag included, ends in hideDialog.
     */
    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelButton()");

        switch(dialogTag) {
            case "fragment_generic_fail_dialog":
                hideDialog();
                break;

            default:
                hideDialog();
                break;
        }
    }

    /**
     * Only logs; the dialogFragment field is not cleared here, so it still holds this dialog until
     * the next hideDialog or showDialogFragment call.
     */
    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(logTag, "onCancelDialog()");
    }

    /**
     * Forwards with a null heading to the two-argument handler, so subclasses need to override
     * only that one.
     */
    @Override
    public void onClickConfirmButton(String dialogTag) {
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks each returned permission again against the current state instead of reading
     * grantResults. For code 1106, if none is missing it starts the QR reader with the
     * add-credit-or-contact action and request code 1013; if any is still denied it opens app
     * settings and finishes the host activity. Any other code goes to the default Fragment
     * handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DebugLog.logDebugFormat(logTag, "requestCode = %d", requestCode);

        List<String> requestList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(),
                                                  permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestList.add(permission);
            }
        }

        switch (requestCode) {
            case 1106:
                if (requestList.size() == 0) {
                    DebugLog.logDebug(logTag, "No any permission need grant");

                    // 권한 획득됨. QRCodeReaderActivity 를 시작한다
                    startActivityForResult(new Intent(getContext(), AddCreditOrContactQRCodeReaderActivity.class)
                                           .putExtra("extra_qrcode_action", AddCreditOrContactQRCodeReaderActivity.ACTION_ADD_CREDIT_OR_CONTACT), 1013);

                } else {
                    DebugLog.logWarnFormat(logTag, "some permissions need grant. count = %d", requestList.size());

                    openAppSettings();
                    // Settings was started in its own task by openAppSettings, so finishing the
                    // host here leaves the settings page open.
                    getActivity().finish();
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        // Hides the keyboard before the fragment stops, so a keyboard opened here does not stay up
        // over the next screen.
        hideKeyboard();

        super.onStop();
    }

    /**
     * Returns true only when every listed permission is granted, checked with this fragment's
     * context; an empty array returns true.
     */
    public boolean checkGroupPermissionsGranted(String[] permissions) {
        DebugLog.logDebug(logTag, "checkSelfGroupPermission()");

        List<String> requestList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(getContext(),
                                                  permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                requestList.add(permission);
            }
        }

        if (requestList.size() == 0) {
            DebugLog.logDebug(logTag, "checkSelfGroupPermission: No any permission need grant");
            return true;

        } else {
            DebugLog.logDebugFormat(logTag, "checkSelfGroupPermission: some permissions need grant. count = %d", requestList.size());
            return false;
        }

    }

    /**
     * Checks against the application context, so unlike checkGroupPermissionsGranted it does not
     * need the fragment to be attached; the list holds zero or one entry.
     */
    public boolean checkSinglePermissionGranted(String permission) {
        DebugLog.logDebug(logTag, "checkSelfSinglePermission()");

        Context context = ApplicationContextHelper.getInstance().getContext();
        DebugLog.logDebug(logTag, "checkSelfSinglePermission: " + permission);

        List<String> requestList = Collections.synchronizedList(new ArrayList<String>());
        if (ContextCompat.checkSelfPermission(context,
                                              permission) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            requestList.add(permission);
        }

        if (requestList.size() == 0) {
            DebugLog.logDebug(logTag, "No any permission need grant");
            return true;

        } else {
            DebugLog.logDebugFormat(logTag, "some permissions need grant. count = %d", requestList.size());
            return false;
        }
    }

    /**
     * Finishes the host activity unless the fragment is detached or the activity is already
     * finishing; those cases only log an error.
     */
    protected void finishHostActivity() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(logTag, "activity is null or finishing");
            return;
        }

        activity.finish();
    }

    /**
     * Builds the dialog but does not show it; pass it to showDialogFragment. It is tagged
     * fragment_generic_fail_dialog and has this fragment as listener, so its buttons come back to
     * onClickConfirmButton and onCancelButton here. errorType becomes the title and message the
     * description.
     */
    protected MessageDialogFragment createGenericFailDialog(RestfulError error, String errorType, String message) {
        DebugLog.logDebug(logTag, "getGenericFailDialog()");

        Context context = ApplicationContextHelper.getInstance().getContext();

        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);

        Bundle args = new Bundle();
        args.putString("dialog_tag", "fragment_generic_fail_dialog");
        // The description area is turned on and the cancel button off, so only the confirm button
        // with the ok text is offered.
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", false);
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));
        args.putString("title_text", errorType);
        args.putString("description_text", message);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /** The same as showDialogFragment; some fragments call it by this name. */
    protected void showDialog(MessageDialogFragment dialogFragment) {
        showDialogFragment(dialogFragment);
    }

    /**
     * dismissAllowingStateLoss does not throw after the host has saved its state, as it can be by
     * the time onStop runs; clearing the field makes repeat calls do nothing.
     */
    protected void hideDialog() {
        DebugLog.logDebug(logTag, "hideDialog()");

        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }

    }

    /**
     * Does nothing when no toast is held.
     */
    protected void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * Default confirm handler: every tag dismisses the tracked dialog; subclasses override it to
     * act on their own tags.
     */
    @Override
    public void onClickConfirmButton(String dialogTag, String heading) {
        DebugLog.logDebugFormat(logTag, "onClickConfirmButton(): tag = %s", dialogTag);

        switch(dialogTag) {
            case "fragment_generic_fail_dialog":
                hideDialog();
                break;

            default:
                hideDialog();
                break;
        }
    }


    /**
     * Empty switchboard callbacks, so subclasses override only the events they need.
     */
    @Override
    public void onNotifyAddAccountApproveFail() {

    }

    @Override
    public void onSendSecureFile(ContactShortcut contact) {

    }

    @Override
    public void onNotifyUpdateCallHistoryList() {

    }

    @Override
    public void onNotifyUpdateContactList() {

    }

    @Override
    public void onCallingStateChanged(int callingState) {

    }

    @Override
    public void onNotifyWebPortal() {

    }


}
