/*
 * Waits for the active card proxy to report its detach during a key server backup, then schedules
 * the key server OOBE step. It keeps the certificate values (URL, email, timestamp, signature) and
 * the outer callback so that DelayedReattachTask can pass them on to startKeyServerOOBE.
 */
package app.keyserver;

import android.os.Handler;
import android.os.Looper;

import bramevio.trueme.model.listeners.OnBackupKeyToKeyServerCallback;

import app.util.DebugLog;
import keyproxy.KeyProxy;

class CardDetachListener implements KeyProxy.DetachListener {
    final KeyServerUpdateKeyHelper helper;
    final KeyProxy keyProxy;
    final String keyServerUrl;
    final String email;
    final long timestamp;
    final String signature;
    final OnBackupKeyToKeyServerCallback callback;

    CardDetachListener(KeyServerUpdateKeyHelper helper, KeyProxy keyProxy, final String keyServerUrl, final String email, final long timestamp, final String signature, final OnBackupKeyToKeyServerCallback callback) {
        this.helper = helper;
        this.keyProxy = keyProxy;
        this.keyServerUrl = keyServerUrl;
        this.email = email;
        this.timestamp = timestamp;
        this.signature = signature;
        this.callback = callback;
    }

    @Override
    public void onDetached() {
        DebugLog.logWarn(KeyServerUpdateKeyHelper.TAG, "onBackupKeyProcessing: onR2CardKeyProxyDetachCallback.onDetached");

        // Unregistered first, so a later detach of the same proxy cannot schedule a second task
        // for this backup.
        keyProxy.unregisterDetachCallback(this);

        // The handler is bound to the main looper, so the next step runs on the main thread 3000
        // ms later, whichever thread reported the detach.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new DelayedReattachTask(this), 3000L);
    }
}
