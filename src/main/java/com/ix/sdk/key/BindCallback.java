/*
 * Receives the result of a secure bind from the key client and passes it on. A failure goes
 * straight to the caller's callback with 5000 added. A success posts the bind result to the
 * proxy's executor, then starts a secure login whose listener continues the flow.
 */
package com.ix.sdk.key;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;

import keyproxy.KeyProxy;
import util.Logger2;

class BindCallback implements KeyClient.SecureBindCallback {
    final KeyProxy.BindResultCallback callback;
    final KeyProxy.ProtectedAppData protectedAppData;
    final R2KeyProxy proxy;

    BindCallback(R2KeyProxy proxy, KeyProxy.BindResultCallback callback, KeyProxy.ProtectedAppData protectedAppData) {
        this.proxy = proxy;
        this.callback = callback;
        this.protectedAppData = protectedAppData;
    }

    @Override
    public void onBindFail(int error) {
        Logger2.error("R2KeyProxy", "afterBindInfoRequest, onBindFail: " + error);
        if (callback != null) {
            // Lower-layer codes are shifted by 5000, so a bind error 7 reaches the caller as 5007.
            callback.onBindFail(error + 5000);
        }
    }

    @Override
    public void onBindSuccess(String bindData) {
        Logger2.info("R2KeyProxy", "afterBindInfoRequest, onBindSuccess");

        SerializedKeyProxy serializedKey = new SerializedKeyProxy.Builder().build();
        SerializedKeyProxy2 serializedKeyProxy2 = new SerializedKeyProxy2.SerializedKeyProxyBuilder()
                .setType(KeyProxy.KeyProxyType.R2_KEY)
                .setAccountName(proxy.accountName)
                .setBleAddress(proxy.bleAddress)
                .setBindData(bindData)
                .build();

        proxy.executor.execute(new BindSuccessRunnable(this, serializedKey, serializedKeyProxy2));

        Bundle inputData = new Bundle();
        if (protectedAppData != null) {
            // The protected data must be an AccountKeyInfo. Its key tuple is the only login input,
            // so when the data is null the bundle stays empty.
            inputData.putString("LOGIN_DATA_IX_ACCOUNT_KEY_TUPLE", ((AccountKeyInfo) protectedAppData).getKeyTuple());
        }

        ((KeyClient) proxy.serverProxy).secureLogin(inputData, new SecureLoginListener(this));
    }
}
