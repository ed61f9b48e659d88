/*
 * Each check is a public method that returns true on finding its sign, and isRooted joins them
 * with short-circuit OR, so later checks are skipped once one hits. A check whose source can't be
 * read (a missing property, an unreadable mounts file, a failed reflective call) counts as no
 * sign. The detector holds only the Context, which it uses for the package manager.
 */
package rootcheck;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * Looks for signs that the device is rooted: root manager or hooking apps, an su binary in the
 * system folders, debuggable or insecure build properties, system folders mounted read-write, and
 * test-keys builds.
 */
public class RootDetector {
    private static final String[] ROOT_MANAGEMENT_APPS = {
            "com.topjohnwu.magisk", "eu.chainfire.supersu", "com.noshufou.android.su",
            "com.noshufou.android.su.elite", "com.koushikdutta.superuser", "com.thirdparty.superuser",
            "com.yellowes.su", "me.weishu.kernelsu"
    };
    private static final String[] DANGEROUS_APPS = {
            "de.robv.android.xposed.installer", "org.lsposed.manager", "com.saurik.substrate",
            "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "com.zachspong.temprootremovejb",
            "com.amphoras.hidemyroot", "com.formyhm.hideroot", "com.chelpus.lackypatch"
    };
    private static final String[] SU_PATHS = {
            "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/su/bin/", "/data/local/",
            "/data/local/bin/", "/data/local/xbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/vendor/bin/"
    };
    private static final String[] SYSTEM_PATHS = {
            "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin"
    };

    private final Context mContext;

    public RootDetector(Context context) {
        mContext = context;
    }

    /**
     * The checks that decide; checkForRootNative is left out because the app carries no native
     * check library.
     */
    public boolean isRooted() {
        // checkSuExists repeats the su search already done by checkForBinary("su"), so here it
        // adds only the Superuser.apk test.
        return detectRootManagementApps() || detectPotentiallyDangerousApps() || checkForBinary("su")
                || checkForBinary("busybox") || checkForDangerousProps() || checkForRWPaths()
                || detectTestKeys() || checkSuExists();
    }

    public boolean detectRootManagementApps() {
        return isAnyPackageInstalled(ROOT_MANAGEMENT_APPS);
    }

    public boolean detectPotentiallyDangerousApps() {
        return isAnyPackageInstalled(DANGEROUS_APPS);
    }

    /**
     * Tests only whether the file exists in each folder of SU_PATHS, not whether it can run; the
     * first hit returns.
     */
    public boolean checkForBinary(String filename) {
        for (String path : SU_PATHS) {
            if (new File(path, filename).exists()) {
                return true;
            }
        }
        return false;
    }

    /** ro.debuggable=1 or ro.secure=0. */
    public boolean checkForDangerousProps() {
        // Either property alone counts; a property that is absent reads as empty or null and
        // matches neither value.
        return "1".equals(getSystemProperty("ro.debuggable")) || "0".equals(getSystemProperty("ro.secure"));
    }

    /** A system folder mounted read-write. */
    public boolean checkForRWPaths() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A /proc/mounts line reads device, mount point, type, options, then two numbers;
                // fields[1] is the mount point and fields[3] the comma-separated options.
                String[] fields = line.split(" ");
                if (fields.length < 4) {
                    continue;
                }
                for (String path : SYSTEM_PATHS) {
                    // Wrapping the options in commas makes rw match only as a whole option:
                    // "rw,seclabel" becomes ",rw,seclabel," and matches, while "ro,relatime" does
                    // not.
                    if (fields[1].equals(path) && ("," + fields[3] + ",").contains(",rw,")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // An unreadable mounts file counts as no sign.
            return false;
        }
        return false;
    }

    public boolean detectTestKeys() {
        // Build.TAGS can be null, hence the guard; test-keys may appear anywhere in the tag
        // string.
        return Build.TAGS != null && Build.TAGS.contains("test-keys");
    }

    public boolean checkSuExists() {
        return checkForBinary("su") || new File("/system/app/Superuser.apk").exists();
    }

    /** The app carries no native check library, so this finds nothing. */
    public boolean checkForRootNative() {
        return false;
    }

    private boolean isAnyPackageInstalled(String[] packages) {
        PackageManager pm = mContext.getPackageManager();
        for (String name : packages) {
            try {
                // getPackageInfo throws NameNotFoundException for an absent package, so returning
                // normally means installed. On Android 11 and later, package visibility rules can
                // make undeclared packages read as absent.
                pm.getPackageInfo(name, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    private static String getSystemProperty(String key) {
        try {
            // SystemProperties is a hidden platform class, so it is reached by reflection; any
            // failure returns null, which neither property check matches.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
