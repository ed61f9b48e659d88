/*
 * Receives the result of the OOBE started in DiscoverListener.onDiscovered. Attach progress is
 * only logged. A successful OOBE passes the bind info, key blob and protected app data to
 * updateSoftKeyToAPIServer together with the discover listener's URL and callback. A failed OOBE
 * ends the backup.
 */
package app.keyserver;

import bramevio.trueme.model.ConstantsFailReason;

import com.ix.sdk.key.KeyAttacher;

import app.util.DebugLog;
import keyproxy.KeyProxy;

class OOBEListener implements KeyAttacher.KeyAttachListener {
    final DiscoverListener discoverListener;

    OOBEListener(DiscoverListener discoverListener) {
        this.discoverListener = discoverListener;
    }


    @Override
    public void onAttached() {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: performOOBE, onAttached");
    }

    @Override
    public void onAttaching() {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: performOOBE, onAttaching");
    }

    @Override
    public void onOOBEDone(KeyProxy.BindInfo bindInfo, KeyProxy.KeyDataBlob keyDataBlob, KeyProxy.ProtectedAppData protectedAppData) {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: performOOBE, onOOBEDone");


        // protectedAppData must be an AccountKeyInfo, because updateSoftKeyToAPIServer and
        // encodeProtectedAppData cast it.
        discoverListener.helper.updateSoftKeyToAPIServer(discoverListener.keyServerURL, bindInfo, keyDataBlob, protectedAppData, discoverListener.callback);
    }

    @Override
    public void onOOBEFail(int error) {
        DebugLog.logErrorFormat(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: performOOBE, onOOBEFail, error = %d", error);

        // The SDK error code is only logged; the caller always gets the perform-OOBE failure.
        discoverListener.callback.onBackupKeyToKeyServerFail(ConstantsFailReason.KEY_SERVER_BACKUP_PERFORM_OOBE_FAIL);
    }
}
