package com.ix.sdk.key;

/**
 * Delivers both serialized forms to the caller on the proxy's executor. Does nothing when no
 * callback was given.
 */
class BindSuccessRunnable implements Runnable {
    final BindCallback bindCallback;
    final SerializedKeyProxy keyProxy;
    final SerializedKeyProxy2 keyProxy2;

    BindSuccessRunnable(BindCallback bindCallback, SerializedKeyProxy keyProxy, SerializedKeyProxy2 keyProxy2) {
        this.bindCallback = bindCallback;
        this.keyProxy = keyProxy;
        this.keyProxy2 = keyProxy2;
    }

    @Override
    public void run() {
        if (bindCallback.callback != null) {
            bindCallback.callback.onBindSuccess(keyProxy, keyProxy2);
        }
    }
}
