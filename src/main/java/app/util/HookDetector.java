/*
 * Runs three checks for a hooking framework in order and returns true at the first hit, logging a
 * warning that names what it found. It tries to load known framework class names, then scans the
 * calling thread's stack for frames from the framework packages, then asks the package manager for
 * the framework installer apps. Only when all three find nothing does it return false.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Tells whether a hooking framework (Xposed, Cydia Substrate) is present: its classes can be
 * loaded, one of its methods is on the current stack, or its installer app is installed.
 */
public final class HookDetector {
    private static final String TAG = DebugLog.getTagPrefix() + "HookDetector";
    private static final String[] HOOK_CLASSES = {
            "de.robv.android.xposed.XposedBridge", "de.robv.android.xposed.XposedHelpers", "com.saurik.substrate.MS$2"};
    private static final String[] HOOK_PACKAGES = {"de.robv.android.xposed.installer", "com.saurik.substrate"};

    private HookDetector() {
    }

    public static boolean isHooked(Activity activity) {
        for (String className : HOOK_CLASSES) {
            try {
                // Passing false for initialize only locates the class; no static initializer of a
                // found class runs.
                Class.forName(className, false, ClassLoader.getSystemClassLoader());
                DebugLog.logWarn(TAG, "isHooked: found " + className);
                return true;
            } catch (ClassNotFoundException notFound) {
                // not present
            }
        }
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String className = element.getClassName();
            // Matches by package prefix, so any class under these packages counts, not only the
            // names in HOOK_CLASSES.
            if (className.startsWith("de.robv.android.xposed") || className.startsWith("com.saurik.substrate")) {
                DebugLog.logWarn(TAG, "isHooked: on the stack: " + className);
                return true;
            }
        }
        PackageManager packageManager = activity.getPackageManager();
        for (String packageName : HOOK_PACKAGES) {
            try {
                // Flags 0 asks for basic package info only; a package that is not installed throws
                // NameNotFoundException, and the loop moves on to the next name.
                packageManager.getPackageInfo(packageName, 0);
                DebugLog.logWarn(TAG, "isHooked: installed " + packageName);
                return true;
            } catch (PackageManager.NameNotFoundException notInstalled) {
                // not installed
            }
        }
        return false;
    }
}
