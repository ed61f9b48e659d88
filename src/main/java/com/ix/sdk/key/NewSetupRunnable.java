/*
 * On the proxy's executor, forwards protected data built from a newly set up key tuple to the
 * bind's callback, the same way a successful login delivers it.
 */
package com.ix.sdk.key;

import keyproxy.KeyProxy;

class NewSetupRunnable implements Runnable {
    final KeyProxy.ProtectedAppData protectedAppData;
    final SecureLoginListener secureLoginListener;

    NewSetupRunnable(SecureLoginListener secureLoginListener, KeyProxy.ProtectedAppData protectedAppData) {
        this.secureLoginListener = secureLoginListener;
        this.protectedAppData = protectedAppData;
    }

    @Override
    public void run() {
        if (secureLoginListener.bindCallback.callback != null) {
            secureLoginListener.bindCallback.callback.onProtectedData(protectedAppData);
        }
    }
}
