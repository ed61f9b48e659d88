/*
 * Handles the secure login started after a bind. Failures go straight to the bind's callback with
 * 5000 added. Success and new-setup results are posted to the proxy's executor as
 * LoginSuccessRunnable or NewSetupRunnable, so they reach the caller the same way the bind result
 * does.
 */
package com.ix.sdk.key;

import com.ix.r2.ruby.keyclient.impl.AccountKeySecretTuple;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

import util.Logger2;

class SecureLoginListener implements KeyClient.SecureLoginCallback {
    final BindCallback bindCallback;

    SecureLoginListener(BindCallback bindCallback) {
        this.bindCallback = bindCallback;
    }

    @Override
    public void onLoginFail(int error) {
        Logger2.error("R2KeyProxy", "afterBindInfoRequest, onLoginFail: " + error);
        if (bindCallback.callback != null) {
            bindCallback.callback.onSecureLoginFail(error + 5000);
        }
    }

    @Override
    public void onLoginSuccess() {
        Logger2.info("R2KeyProxy", "secureLogin: onLoginSuccess()");
        bindCallback.proxy.executor.execute(new LoginSuccessRunnable(this));
    }

    @Override
    public void onNewSetup(AccountKeySecretTuple tuple) {
        Logger2.info("R2KeyProxy", "secureLogin, onNewSetup");

        String tupleJsonResult = tuple.getAccountTupleJsonString();
        // Wraps the new tuple as AccountKeyInfo. The tuple is kept in JSON form, the same
        // key-tuple string that login and reBind read back through getKeyTuple.
        AccountKeyInfo protectedAppData = new AccountKeyInfo.AccountKeyInfoBuilder()
                .setAccountKeyPublic(tuple.mAccountKeyPublicKey)
                .setKeyTuple(tupleJsonResult)
                .build();

        bindCallback.proxy.executor.execute(new NewSetupRunnable(this, protectedAppData));
    }
}
