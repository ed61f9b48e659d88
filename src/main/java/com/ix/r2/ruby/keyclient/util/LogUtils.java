/*
 * Static pass-throughs to android.util.Log at each priority, in three overloads: a plain message,
 * a message with a Throwable, and a String.format pattern with arguments. The methods whose names
 * begin with "s" log only while the shared static flag mIsDebugMode is true, and
 * setDebugModeEnabled sets that flag. The unprefixed methods always forward to Log. A shared tag
 * prefix is stored by setTagPrefix with an underscore appended, prepended by getTag and returned
 * by getTagPrefix. A tag built before the prefix is set keeps the old value.
 */
package com.ix.r2.ruby.keyclient.util;

import android.util.Log;

/**
 * <p>
 * Utility class that wraps all android system logging functionalities.
 * </p>
 */
public class LogUtils {
    public static final int VERBOSE = 0;
    public static final int DEBUG   = 1;
    public static final int INFO    = 2;
    public static final int WARN    = 3;
    public static final int ERROR   = 4;
    public static final int ASSERT  = 5;
    public static final int LEVEL = 0;

    /**
     * Defaults to false, so every "s" method stays silent until setDebugModeEnabled(true) is
     * called.
     */
    public static boolean mIsDebugMode;
    /**
     * While this is empty, getTag returns the bare simple class name.
     */
    public static String mTagPrefix = "";

    /**
     * The private constructor prevents instantiation, since every member is static.
     */
    private LogUtils() { }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String getTag(Class<?> cls) {
        return mTagPrefix + cls.getSimpleName();
    }

    public static String getTagPrefix() {
        return mTagPrefix;
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
     * This is the first of the debug-gated wrappers; each checks the flag on every call and then
     * delegates to the matching ungated method.
     */
    public static void sd(String tag, String msg) {
        if (mIsDebugMode) {
            d(tag, msg);
        }
    }

    public static void se(String tag, String msg) {
        if (mIsDebugMode) {
            e(tag, msg);
        }
    }

    public static void setDebugModeEnabled(boolean enable) {
        // This is logged whatever the current flag is, under a fixed "LogUtils" tag rather than a
        // prefixed one.
        Log.d("LogUtils", "setDebugModeEnabled: enable = " + enable);
        mIsDebugMode = enable;
    }

    /**
     * A null prefix is ignored and the previous prefix is kept. Any other value replaces the
     * prefix instead of adding to it, so setTagPrefix("Key") makes getTag(DataUtil.class) return
     * "Key_DataUtil", and an empty string gives "_".
     */
    public static void setTagPrefix(String tagPrefix) {
        if (tagPrefix == null) {
            return;
        }
        mTagPrefix = tagPrefix +"_";
    }

    public static void si(String tag, String msg) {
        if (mIsDebugMode) {
            i(tag, msg);
        }
    }

    public static void sv(String tag, String msg) {
        if (mIsDebugMode) {
            v(tag, msg);
        }
    }

    public static void sw(String tag, String msg) {
        if (mIsDebugMode) {
            w(tag, msg);
        }
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void sd(String tag, String msg, Throwable tr) {
        if (mIsDebugMode) {
            d(tag, msg, tr);
        }
    }

    public static void se(String tag, String msg, Throwable tr) {
        if (mIsDebugMode) {
            e(tag, msg, tr);
        }
    }

    public static void si(String tag, String msg, Throwable tr) {
        if (mIsDebugMode) {
            i(tag, msg, tr);
        }
    }

    public static void sv(String tag, String msg, Throwable tr) {
        if (mIsDebugMode) {
            v(tag, msg, tr);
        }
    }

    public static void sw(String tag, String msg, Throwable tr) {
        if (mIsDebugMode) {
            w(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        Log.wtf(tag, msg, tr);
    }

    /**
     * A two-argument call resolves to the plain overload, and a call with a Throwable third
     * argument resolves to the Throwable overload. This overload therefore runs only for other
     * argument lists. A literal '%' in msg can make String.format throw.
     */
    public static void d(String tag, String msg, Object... args) {
        Log.d(tag, String.format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        Log.e(tag, String.format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        Log.i(tag, String.format(msg, args));
    }

    /**
     * The formatting happens inside the check, so it is skipped when debug mode is off. The
     * formatted text then goes to the two-argument d, so it is not formatted a second time.
     */
    public static void sd(String tag, String msg, Object... args) {
        if (mIsDebugMode) {
            d(tag, String.format(msg, args));
        }
    }

    public static void se(String tag, String msg, Object... args) {
        if (mIsDebugMode) {
            e(tag, String.format(msg, args));
        }
    }

    public static void si(String tag, String msg, Object... args) {
        if (mIsDebugMode) {
            i(tag, String.format(msg, args));
        }
    }

    public static void sv(String tag, String msg, Object... args) {
        if (mIsDebugMode) {
            v(tag, String.format(msg, args));
        }
    }

    public static void sw(String tag, String msg, Object... args) {
        if (mIsDebugMode) {
            w(tag, String.format(msg, args));
        }
    }

    public static void v(String tag, String msg, Object... args) {
        Log.v(tag, String.format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        Log.w(tag, String.format(msg, args));
    }

    /**
     * Unlike the other levels, wtf has no debug-gated variant.
     */
    public static void wtf(String tag, String msg, Object... args) {
        Log.wtf(tag, String.format(msg, args));
    }
}
