/*
 * Receives the events of the key server discovery that startKeyServerOOBE starts. Start and finish
 * are only logged. For each discovered key server proxy it builds a serialized proxy from the
 * certificate's email, timestamp and signature and starts an OOBE. OOBEListener takes over from
 * there and reads this listener's helper, URL and callback.
 */
package app.keyserver;

import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.listeners.OnBackupKeyToKeyServerCallback;

import com.ix.sdk.key.KeyAttacher;
import com.ix.sdk.key.SerializedKeyProxy;

import app.util.DebugLog;
import keyproxy.KeyProxy;

class DiscoverListener implements KeyProxy.DiscoveryCallback {

    final KeyServerUpdateKeyHelper helper;
    final String email;
    final long timestamp;
    final String signature;
    final String keyServerURL;
    final OnBackupKeyToKeyServerCallback callback;

    DiscoverListener(KeyServerUpdateKeyHelper helper, String email, long timestamp, String signature, String keyServerURL, OnBackupKeyToKeyServerCallback callback) {
        this.helper = helper;
        this.email = email;
        this.timestamp = timestamp;
        this.signature = signature;
        this.keyServerURL = keyServerURL;
        this.callback = callback;
    }

    @Override
    public void onDiscoverFinished() {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: startDiscover.onDiscoverFinished");
    }

    @Override
    public void onDiscoverStart() {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: startDiscover.onDiscoverStart");
    }

    @Override
    public void onDiscovered(KeyProxy keyProxy) {
        DebugLog.logDebug(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: startDiscover.onDiscovered");

        // The name is read only for the log line below.
        String keyServerName = keyProxy.getName();
        DebugLog.logDebugFormat(KeyServerUpdateKeyHelper.TAG, "onActiveR2CardKeyProxyDetached: startDiscover.onDiscovered, key server name = %s", keyServerName);

        // perform oobe
        SerializedKeyProxy.Builder builder = new SerializedKeyProxy.Builder();
        // The certificate values fill the serialized proxy this way: email as the name, the
        // timestamp unchanged, and the signature as the id.
        builder.setName(email);
        builder.setTimestamp(timestamp);
        builder.setId(signature);
        SerializedKeyProxy serializedKeyProxy = builder.build();
        // The application context is passed, not an activity. Success and failure both arrive in
        // OOBEListener, and nothing here reports to the callback.
        KeyAttacher.performOOBE(ApplicationContextHelper.getInstance().getContext(), keyProxy, serializedKeyProxy, new OOBEListener(this));
    }

}
