package com.ix.sdk.key;

import android.content.Context;

import keyproxy.HostKeyInfoProvider;
import keyproxy.KeyProxy;

/**
 * The key SDK's entry point: the one IxKeyManager instance, under the names that the app calls.
 */
public class KeyProxyManager extends IxKeyManager {

    KeyProxyManager() {
    }

    public static KeyProxyManager getInstance() {
        return (KeyProxyManager) IxKeyManager.getInstance();
    }

    public boolean isLoggedIn() {
        return isActiveKeyProxyLogin();
    }

    public void startDiscovery(KeyProxy.KeyProxyType type, KeyProxy.DiscoveryCallback callback) {
        startDiscovery2(type, callback);
    }

    public void stopDiscovery(KeyProxy.KeyProxyType type) {
        stopDiscovery2(type);
    }

    public void setHostKeyCryptoProvider(HostKeyInfoProvider provider) {
        setHostKeyCryptoProvider2(provider);
    }

    public void enableKeyServer(boolean enable, String keyServerURL) {
        enableKeyServer2(enable, keyServerURL);
    }

    public void pairKeyProxy(Context context, KeyProxy keyProxy, KeyProxy.BindInfo bindInfo,
                             KeyProxy.PairListener pairListener) {
        pairKeyProxy2(context, keyProxy, bindInfo, pairListener);
    }
}
