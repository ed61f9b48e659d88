/*
 * Checks and requests Android runtime permissions for the app. A single shared helper is built
 * from the context that ApplicationContextHelper holds. Its check methods test each named
 * permission with ContextCompat.checkSelfPermission and pass only when none is missing. Its
 * request methods ask an Activity for just the missing ones, so the answer arrives in that
 * activity's own permission result under the given request code. The static helpers and the
 * chained Request builder use missing() and report outcomes through Action callbacks. For a
 * ComponentActivity, Request registers a one-time result entry so that its callbacks run after the
 * user answers.
 */
package app.keyserver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.Constants;

import com.fiziico.r2.R;

import lifecycle.ActivityEventManager;
import app.util.DebugLog;
import util.FileUtils;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionHelper {

    private static final String TAG = DebugLog.getTagPrefix() + "PermissionHelper";

    /**
     * Context taken once, at construction; checkSelfGroupPermission, checkOverlayPermission and
     * checkAllPermissions read it, while checkGroupPermission and requestGroupPermission fetch the
     * context again on each call.
     */
    private Context context;

    private static PermissionHelper instance = null;

    private PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds the helper on the first call from ApplicationContextHelper's context, then returns
     * that same object on later calls.
     */
    public static PermissionHelper getInstance(){
        if (instance == null) {
            synchronized (PermissionHelper.class) {
                instance = new PermissionHelper(ApplicationContextHelper.getInstance().getContext());
            }
        }

        return instance;
    }

    /**
     * 判断是否授权了 PHONE_RECORD_PERMISSIONS_LIST 中的全部权限
     *
     * @return true，如果这些权限都授权了
     */
    public boolean checkRecordPermissions() {
        // Passes only when every permission in Constants.PHONE_RECORD_PERMISSIONS_LIST is granted;
        // overlay access is not part of this check.
        if (!checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
            return false;
        }

        return true;
    }

    /**
     * 判断权限组是否授权了，只要有一个权限没有授权就返回false
     *
     * @param params 权限数组
     */
    public boolean checkGroupPermission(String[] params) {

        DebugLog.logDebug(TAG, "checkGroupPermission()");
        // Uses the context from ApplicationContextHelper at call time rather than the stored
        // field, so this works with whatever context that helper holds now.
        final Context context = ApplicationContextHelper.getInstance().getContext();
        List<String> permissionsList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : params) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        // An empty array leaves the list empty and returns true. Example: for {A, B} with only B
        // denied, the list is [B], its size is 1 and the result is false.
        if (permissionsList.size() == 0) {
            DebugLog.logDebug(TAG, "No any permission need grant");
            return true;
        } else {
            DebugLog.logDebugFormat(TAG, "some permissions need grant. count = %d", permissionsList.size());
            return false;
        }
    }

    /**
     * 判断权限组是否授权了，只要有一个权限没有授权就返回false
     *
     * @param permissions 权限数组
     */
    public boolean checkSelfGroupPermission(String[] permissions) {
        DebugLog.logDebug(TAG, "checkSelfGroupPermission()");
        List<String> permissionsList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission ) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        if (permissionsList.size() == 0) {
            DebugLog.logDebug(TAG, "checkSelfGroupPermission: No any permission need grant");
            return true;
        } else {
            DebugLog.logDebugFormat(TAG, "checkSelfGroupPermission: some permissions need grant. count = %d", permissionsList.size());
            return false;
        }
    }

    /**
     * 查看是否有在现有页面弹出窗口的权限
     */
    public boolean checkOverlayPermission() {
        // Settings.canDrawOverlays reports whether this app may draw windows over other apps.
        if (!Settings.canDrawOverlays(context)) {
            return false;
        }

        return true;
    }

    /**
     * 查看是否有所有权限
     */
    public boolean checkAllPermissions() {
        if (!checkSelfGroupPermission(Constants.PHONE_RECORD_PERMISSIONS_LIST)) {
            return false;
        }

        // Overlay access only matters while the app is not in the foreground and
        // FileUtils.isAndroidQOrLater() is true; in the foreground, or when that call is false,
        // the record permissions alone decide the result.
        if (FileUtils.isAndroidQOrLater() && !ActivityEventManager.getInstance().isForeground()
                && !Settings.canDrawOverlays(context)) {
            return false;
        }

        return true;
    }

    public void requestGroupPermission(Activity activity, String[] params, int requestCode) {
        DebugLog.logDebug(TAG, "requestGroupPermissionAndStart()");
        Context context = ApplicationContextHelper.getInstance().getContext();
        // Only permissions not yet granted are collected, so the system dialog asks just for
        // those.
        List<String> permissionsList = Collections.synchronizedList(new ArrayList<String>());
        for (String permission : params) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        DebugLog.logDebugFormat(TAG, "some permissions need grant. count = %d", permissionsList.size());

        // The missing list is built before this guard, but nothing is requested without a live
        // activity.
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "requestGroupPermissionAndStart: activity is null or finishing");
            return;
        }
        // The outcome comes back in the activity's onRequestPermissionsResult with the same
        // requestCode; this method returns nothing and calls no callback.
        activity.requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), requestCode);
    }

    /**
     * 申请管理 所有 文件权限
     *
     * @param activity 需要申请权限的页面
     * @Title: requestManageExternalStoragePermission
     */
    public void requestManageExternalStoragePermission(Activity activity, String[] params, int requestCode,
                                                       final Callback.NormalCallback callback) {
        DebugLog.logDebug(TAG, "requestManageExternalStoragePermission()");
        // The callback is used on every path, so it must not be null.
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "activity is null or finishing");
            callback.onFail();
            return;
        }

        // On Android 11 (API 30) and later, a failed check hands over to requestManagerPermission
        // and forwards its outcome. Below that, a failed check reports failure at once without
        // asking the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (getInstance().checkSelfGroupPermission(params)) {
                DebugLog.logDebug(TAG, "requestManageExternalStoragePermission: onSucceeded()");
                callback.onSucceeded();
            } else {
                // The params given here are not passed on; requestManagerPermission chooses its
                // own permission list by API level.
                getInstance().requestManagerPermission(activity, requestCode, new Callback.NormalCallback() {
                    @Override
                    public void onFail() {
                        DebugLog.logDebug(TAG, "requestManagerPermission: onFail()");
                        callback.onFail();
                    }

                    @Override
                    public void onSucceeded() {
                        DebugLog.logDebug(TAG, "requestManagerPermission: onSucceeded()");
                        callback.onSucceeded();
                    }
                });
            }
        } else {
            if (getInstance().checkSelfGroupPermission(params)) {
                DebugLog.logDebug(TAG, "requestManageExternalStoragePermission: onSucceeded()");
                callback.onSucceeded();
            } else {
                DebugLog.logDebug(TAG, "requestManageExternalStoragePermission: onFail()");
                callback.onFail();
            }
        }
    }

    /**
     * 请求文件管理权限
     *
     * @param activity    页面
     */
    public void requestManagerPermission(Activity activity, int requestCode, Callback.NormalCallback callback) {
        DebugLog.logDebug(TAG, "requestManagerPermission()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "activity is null or finishing");
            callback.onFail();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            callback.onSucceeded();
        } else {
            // From Android 13 (API 33), media reads are split into the image, video and audio
            // permissions, so the list asked for depends on the API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                DebugLog.logDebug(TAG, "requestManagerPermission: Android 13");
                String[] params = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO
                };
                if (checkGroupPermission(params)) {
                    callback.onSucceeded();
                } else {
                    // When the user has to be asked, neither callback method runs here; the answer
                    // arrives in the activity's permission result under requestCode.
                    getInstance().requestGroupPermission(activity, params, requestCode);
                }
            } else {
                DebugLog.logDebug(TAG, "requestManagerPermission: version < Android 13");
                String[] params = new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
                if (checkGroupPermission(params)) {
                    callback.onSucceeded();
                } else {
                    getInstance().requestGroupPermission(activity, params, requestCode);
                }
            }
        }
    }

    public void openAppDetailsSettings(Activity activity) {
        DebugLog.logDebug(TAG, "startInstalledAppDetailsActivity()");
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "activity is null or finishing");
            return;
        }

        // Opens the system settings page for this app, where the user can grant permissions that
        // were refused.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The "package:" URI selects this app's own details page by its package name.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and
        // out of the recents list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        activity.startActivity(intent);
        // The toast is shown over the settings screen as it opens and tells the user, with the
        // grant_dangerous_permissions string, what to do there.
        Toast.makeText(activity,
                ApplicationContextHelper.getInstance().getContext().getString(R.string.grant_dangerous_permissions),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Unlike the three-argument overload, this one goes through the storage-permission flow and
     * reports through the callback.
     */
    public void requestGroupPermission(Activity activity, String[] params, int requestCode,
                                       final Callback.NormalCallback callback) {
        requestManageExternalStoragePermission(activity, params, requestCode, callback);
    }

    public void requestPermissions(Activity activity, String[] params, int requestCode) {
        requestGroupPermission(activity, params, requestCode);
    }

    /**
     * True when missing() finds nothing; with no permissions given, this is true.
     */
    public static boolean hasPermission(Context context, String... permissions) {
        return missing(context, permissions).isEmpty();
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        return hasPermission(context, permissions);
    }

    public static boolean hasPermissions(Fragment fragment, String... permissions) {
        // requireContext throws IllegalStateException if the fragment is not attached.
        return hasPermission(fragment.requireContext(), permissions);
    }

    public static boolean isGranted(Context context, String... permissions) {
        return hasPermission(context, permissions);
    }

    public static boolean checkGroupPermissionsGranted(Context context, String... permissions) {
        return hasPermission(context, permissions);
    }

    public static Request with(Context context) {
        return new Request(context);
    }

    public static Request with(Fragment fragment) {
        // Uses the host activity so that start() can ask the user; a plain context could only
        // report denial.
        return new Request(fragment.requireActivity());
    }

    public static Request request(Context context) {
        return new Request(context);
    }

    /**
     * Keeps the input order and any duplicates. Example: for (CAMERA, RECORD_AUDIO) with only
     * CAMERA granted, the result is [RECORD_AUDIO].
     */
    private static List<String> missing(Context context, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    /** What to do with the permissions of a request that were granted, or denied. */
    public interface Action {
        void onAction(List<String> permissions);
    }

    /**
     * One runtime request: its permissions, what to do when all are granted and what to do when
     * some are not. With all of them granted, start() reports them granted. Otherwise an activity
     * asks the user and the answer is reported (a plain Activity gets it in its own permission
     * result, as with requestGroupPermission); without an activity to ask, the missing ones are
     * reported denied.
     */
    public static class Request {
        /**
         * The kind of context decides how start() asks: a ComponentActivity gets a result
         * callback, a plain Activity gets its own permission result, and anything else is reported
         * denied.
         */
        private final Context context;
        /**
         * Grows with each permission() call until reset(); duplicates are kept.
         */
        private final List<String> permissions = new ArrayList<>();
        private Action grantedAction;
        private Action deniedAction;

        Request(Context context) {
            this.context = context;
        }

        /**
         * Returns the same request unchanged, so calls can be chained.
         */
        public Request runtime() {
            return this;
        }

        public Request request() {
            return this;
        }

        /**
         * Clears the permissions and both actions so the same object can be reused for a new
         * request.
         */
        public Request reset() {
            permissions.clear();
            grantedAction = null;
            deniedAction = null;
            return this;
        }

        public Request permission(String... names) {
            Collections.addAll(permissions, names);
            return this;
        }

        public Request permissions(String... names) {
            return permission(names);
        }

        public Request onGranted(Action action) {
            grantedAction = action;
            return this;
        }

        public Request onDenied(Action action) {
            deniedAction = action;
            return this;
        }

        public void start() {
            // Example: with [CAMERA, RECORD_AUDIO] and CAMERA granted, missing is [RECORD_AUDIO];
            // only that one is asked for, and the grant check covers all of them again afterwards.
            List<String> missing = missing(context, permissions.toArray(new String[0]));
            if (missing.isEmpty()) {
                if (grantedAction != null) {
                    // Passes a copy of the full list, so later permission() or reset() calls do
                    // not change what the action received.
                    grantedAction.onAction(new ArrayList<>(permissions));
                }
            } else if (context instanceof ComponentActivity && !((Activity) context).isFinishing()) {
                // The user's answer comes back here, so that onGranted or onDenied runs.
                final List<ActivityResultLauncher<String[]>> launcher = new ArrayList<>();
                // Registers through the registry directly rather than registerForActivityResult.
                // The key includes this request's identity hash, so concurrent requests get
                // separate entries, and the one-element list lets the callback reach the launcher
                // created in the same statement.
                launcher.add(((ComponentActivity) context).getActivityResultRegistry().register(
                        "PermissionHelper.Request." + System.identityHashCode(this),
                        new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                            // Unregisters before report(), so the registry entry is released even
                            // if an action throws.
                            launcher.get(0).unregister();
                            report();
                        }));
                // Asks only for the missing permissions; the contract's result map is not read,
                // because report() checks the live state instead.
                launcher.get(0).launch(missing.toArray(new String[0]));
            } else if (context instanceof Activity && !((Activity) context).isFinishing()) {
                ((Activity) context).requestPermissions(missing.toArray(new String[0]), RUNTIME_REQUEST_CODE);
            } else if (deniedAction != null) {
                // With no live activity the missing permissions are reported denied; if no denied
                // action is set, nothing is reported at all.
                deniedAction.onAction(missing);
            }
        }

        private void report() {
            // Checks every requested permission again, so one granted elsewhere in the meantime
            // still counts. The denied action receives only those still missing.
            List<String> denied = missing(context, permissions.toArray(new String[0]));
            if (denied.isEmpty()) {
                if (grantedAction != null) {
                    grantedAction.onAction(new ArrayList<>(permissions));
                }
            } else if (deniedAction != null) {
                deniedAction.onAction(denied);
            }
        }
    }

    /** The request code of the runtime requests started by Request. */
    public static final int RUNTIME_REQUEST_CODE = 1200;
}
