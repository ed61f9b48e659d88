package com.ix.sdk.key;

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
}
