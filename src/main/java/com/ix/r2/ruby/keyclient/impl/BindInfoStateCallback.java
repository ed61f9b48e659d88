package com.ix.r2.ruby.keyclient.impl;

import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.LogUtils;

/**
 * Start of the bind-info chain. Each step adds one BIND_DATA_ entry to the shared bundle: state,
 * SE key and service key, then host key and user key depending on the state.
 */
class BindInfoStateCallback implements SecurityKey.SecurityKeyDataCallback
{
    /**
     * Instantiates a new Bind info state callback.
     *
     * @param client       the client
     * @param outputBundle the output bundle
     * @param callback     the callback
     */
    BindInfoStateCallback(BLEKeyClientImpl client, Bundle outputBundle, KeyClient.RequestBindInfoCallback callback)
    {
        this.client = client;
        this.outputBundle = outputBundle;
        this.callback = callback;
    }

    /**
     * action upon error
     */
    @Override
    public void onDataNotAvailable(int errorCode, int errorDetail)
    {
        LogUtils.e(BLEKeyClientImpl.TAG, "getSEModeState error:" + errorCode);
        // Any failed step reports FAIL_BIND, and the partly filled bundle is not delivered. With a
        // null callback, errors are only logged.
        if (null != callback)
        {
            callback.onBindFail(KeyClient.Reason.FAIL_BIND);
        }
    }

    /**
     * Action upon state.
     */
    @Override
    public void onDataReady(String state)
    {
        LogUtils.d(BLEKeyClientImpl.TAG, "user state = " + state);
        outputBundle.putString("BIND_DATA_SE_STATE", state);
        client.mSecurityKey.getSEPublicKey(new SePublicKeyCallback(this, state));
    }

    final BLEKeyClientImpl client;
    final Bundle outputBundle;
    final KeyClient.RequestBindInfoCallback callback;
}
