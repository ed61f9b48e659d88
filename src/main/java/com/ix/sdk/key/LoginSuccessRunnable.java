/*
 * Runs on the proxy's executor after a secure login succeeds and hands the bind's protected data
 * to the caller.
 */
package com.ix.sdk.key;

import util.Logger2;

class LoginSuccessRunnable implements Runnable {
    final SecureLoginListener secureLoginListener;

    LoginSuccessRunnable(SecureLoginListener secureLoginListener) {
        this.secureLoginListener = secureLoginListener;
    }

    @Override
    public void run() {
        BindCallback bindCallback = secureLoginListener.bindCallback;
        // Protected data is null for binds started by bindAndProtect, so such a login is reported
        // as failed with the bare 5000 offset.
        if (bindCallback.protectedAppData == null) {
            Logger2.error("R2KeyProxy", "secureLogin: onLoginSuccess, protectedAppData is null");

            if (secureLoginListener.bindCallback.callback != null) {
                secureLoginListener.bindCallback.callback.onSecureLoginFail(5000);
            }

            return;
        }

        if (bindCallback.callback != null) {
            bindCallback.callback.onProtectedData(bindCallback.protectedAppData);
        }
    }
}
