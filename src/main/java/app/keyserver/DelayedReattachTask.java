/*
 * Runs once the card detach delay is over and resumes the backup at startKeyServerOOBE, using the
 * values that CardDetachListener kept.
 */
package app.keyserver;

import app.util.DebugLog;

class DelayedReattachTask implements Runnable {
    final CardDetachListener detachListener;

    DelayedReattachTask(CardDetachListener detachListener) {
        this.detachListener = detachListener;
    }

    @Override
    public void run() {
        DebugLog.logWarn(KeyServerUpdateKeyHelper.TAG, "onBackupKeyProcessing: onR2CardKeyProxyDetachCallback.onDetached, delay 3 seconds");
        detachListener.helper.startKeyServerOOBE(detachListener.keyServerUrl, detachListener.email, detachListener.timestamp, detachListener.signature, detachListener.callback);
    }
}
