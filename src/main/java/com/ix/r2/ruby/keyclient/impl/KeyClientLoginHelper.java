/*
 * Runs one KeyClient connection attempt at a time and reports its outcome to the caller:
 * connected, failed, or timed out after 15 seconds. A static flag shared by all calls rejects a
 * new attempt while one is pending, and a static Handler carries the timeout task. Each outcome
 * path unregisters the connect listener, clears the Handler's pending tasks and resets the flag.
 * Every path except success also disconnects the client before notifying the caller.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;
import com.ix.r2.ruby.keyclient.util.LogUtils;

/**
 * This class is simple helper for keyClient auto connect.
 */

public class KeyClientLoginHelper {
    private static final String TAG = LogUtils.getTagPrefix() + "KeyClientLoginHelper";

    /**
     * Shared by every call. removeCallbacksAndMessages(null) drops all its pending tasks, and that
     * is how the timeout is cancelled.
     */
    private static Handler handler = new Handler();
    /**
     * True from an accepted connect until an outcome path clears it. A call made in the meantime
     * fails with ATTACH_IS_GOING.
     */
    private static boolean bOngoing = false;

    private static final long AUTO_CONNECT_TIMEOUT = 15 * 1000; // 15 seconds

    public interface ConnectCallback {
        void onConnected();
        void onConnectFail(int error);
        void onConnectTimeout();
    }

    /**
     * The callback must be non-null, because every path calls it without a check.
     */
    public static void autoConnect(Context context, KeyClient keyClient, String btAddr, ConnectCallback callback)
    {
        LogUtils.d(TAG, "autoConnect()");

        // Check KeyClient
        if (keyClient == null) {
            LogUtils.e(TAG, "autoConnect: keyClient should not be null");
            callback.onConnectFail(KeyServerProxy.Error.INVALID_PARAMETER.getError());
            return;
        }

        // Check btAddr
        if (TextUtils.isEmpty(btAddr)) {
            LogUtils.e(TAG, "autoConnect: btAddress should not be empty");
            callback.onConnectFail(KeyServerProxy.Error.INVALID_PARAMETER.getError());
            return;
        }

        if (bOngoing) {
            LogUtils.w(TAG, "autoConnect: auto connect is ongoing, return");
            callback.onConnectFail(KeyServerProxy.Error.ATTACH_IS_GOING.getError());
            return;
        }
        // Set only after the argument checks, so a rejected call cannot block later ones.
        bOngoing = true;

        KeyClient.ConnectCallback keyClientConnectCallback = new KeyClient.ConnectCallback() {
            @Override
            public void onConnected() {
                LogUtils.d(TAG, "autoConnect: keyClientConnectCallback.onConnected()");
                // Unregistering first keeps later KeyClient events from reaching this finished
                // attempt.
                keyClient.unregisterConnectCallback(this);
                // Cancels the pending timeout so it cannot fire after success.
                handler.removeCallbacksAndMessages(null);
                bOngoing = false;
                callback.onConnected();
            }

            @Override
            public void onConnectFail(int error) {
                LogUtils.e(TAG, "autoConnect: keyClientConnectCallback.onConnectFail(): error reason = %d", error);
                keyClient.unregisterConnectCallback(this);
                handler.removeCallbacksAndMessages(null);
                bOngoing = false;
                keyClient.disconnect();
                callback.onConnectFail(error);
            }

            // The state is cleared, the client disconnected and the caller's callback notified.
            @Override
            public void onDisconnected() {
                LogUtils.w(TAG, "autoConnect: keyClientConnectCallback.onDisconnected()");
                keyClient.unregisterConnectCallback(this);
                handler.removeCallbacksAndMessages(null);
                bOngoing = false;
                keyClient.disconnect();
                callback.onConnectFail(KeyServerProxy.Error.ATTACH_FAIL.getError());
            }
        };

        // A true return means the attempt has started and its result will arrive through the
        // listener. False means it was refused at once.
        if (keyClient.connect(context, btAddr, keyClientConnectCallback)) {
            LogUtils.d(TAG, "autoConnect: keyClient connect return true");
            // connect in progress
            Runnable keyClientConnectTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // If the client is connected but onConnected has not yet run, the task returns
                    // and leaves the listener registered and the flag set, so that listener
                    // settles the outcome.
                    if (keyClient.isConnected()) {
                        // That means keyClient already connected. Do nothing.
                        LogUtils.d(TAG, "autoConnect: keyClientConnectTimeoutRunnable, keyClient is connected");
                        return;
                    }
                    LogUtils.e(TAG, "autoConnect: keyClientConnectTimeoutRunnable, connect timeout");
                    keyClient.unregisterConnectCallback(keyClientConnectCallback);
                    handler.removeCallbacksAndMessages(null);
                    bOngoing = false;
                    keyClient.disconnect();
                    callback.onConnectTimeout();
                }
            };
            handler.postDelayed(keyClientConnectTimeoutRunnable, AUTO_CONNECT_TIMEOUT);
        } else {
            LogUtils.e(TAG, "autoConnect: keyClient connect return fail");
            // Clearing the flag after an immediate refusal lets a later call try again.
            bOngoing = false;
            callback.onConnectFail(KeyServerProxy.Error.ATTACH_FAIL.getError());
        }
    }
}
