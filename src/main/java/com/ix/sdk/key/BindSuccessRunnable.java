/*
 * When run on the proxy's executor, hands a successful bind's two result objects to the caller's
 * callback, and does nothing if there is no callback.
 */
package com.ix.sdk.key;

class BindSuccessRunnable implements Runnable {
    final BindCallback bindCallback;
    final SerializedKeyProxy bindInfo;
    final SerializedKeyProxy2 keyDataBlob;

    BindSuccessRunnable(BindCallback bindCallback, SerializedKeyProxy bindInfo, SerializedKeyProxy2 keyDataBlob) {
        this.bindCallback = bindCallback;
        this.bindInfo = bindInfo;
        this.keyDataBlob = keyDataBlob;
    }

    @Override
    public void run() {
        if (bindCallback.callback != null) {
            bindCallback.callback.onBindSuccess(bindInfo, keyDataBlob);
        }
    }
}
