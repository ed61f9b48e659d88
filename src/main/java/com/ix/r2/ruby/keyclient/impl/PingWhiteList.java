/*
 * Reports whether the device's Build.DEVICE and Build.MODEL together match one of the listed name
 * pairs, logging both values first.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.os.Build;

import com.ix.r2.ruby.keyclient.util.LogUtils;

public class PingWhiteList {
    private static final String TAG = "PingWhiteList";
    private static String[][] whitelist = {
        {"unknown", "unknown"},
    };

    public static boolean isInWhiteList() {
        LogUtils.d(TAG, "Build Device: " + Build.DEVICE); //Get device name
        LogUtils.d(TAG, "Build Model: " + Build.MODEL); //Get model name

        for (int i = 0; i < whitelist.length; i++) {
            // Both fields must match the same row exactly, including case. A device that matches
            // only one field is not in the list.
            if (Build.DEVICE.equals(whitelist[i][0]) && Build.MODEL.equals(whitelist[i][1])) {
                LogUtils.d(TAG, "In white list");
                return true;
            }
        }

        return false;
    }
}
