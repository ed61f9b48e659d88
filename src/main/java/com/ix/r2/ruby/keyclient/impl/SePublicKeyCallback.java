/*
 * Second step of the bind-info chain. It stores the SE public key under BIND_DATA_SE_KEY and then
 * requests the service public key. It passes itself on so that later steps can reach the bundle,
 * the result callback and the SE state read in the first step.
 */
package com.ix.r2.ruby.keyclient.impl;

import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.interfaces.SecurityKey;
import com.ix.r2.ruby.keyclient.util.LogUtils;

class SePublicKeyCallback implements SecurityKey.SecurityKeyDataCallback
{
    /**
     * Instantiates a new Se public key callback.
     *
     * @param parent the parent
     * @param state  the state
     */
    SePublicKeyCallback(BindInfoStateCallback parent, String state)
    {
        this.parent = parent;
        // The state string from the first step is carried here. ServicePublicKeyCallback and
        // HostPublicKeyCallback use it to decide where the chain stops.
        this.state = state;
    }

    /**
     * Action on error
     */
    @Override
    public void onDataNotAvailable(int errorCode, int reasonCode)
    {
        LogUtils.e(BLEKeyClientImpl.TAG, "getSEPublicKey error: " + errorCode);
        if (null != parent.callback)
        {
            parent.callback.onBindFail(KeyClient.Reason.FAIL_BIND);
        }
    }

    /**
     * Action upon public key
     */
    @Override
    public void onDataReady(String response)
    {
        parent.outputBundle.putString("BIND_DATA_SE_KEY", response);
        // The service key request is made only after the SE key is stored, so the bundle fills in
        // step order.
        parent.client.mSecurityKey.getServicePublicKey(new ServicePublicKeyCallback(this));
    }

    final BindInfoStateCallback parent;
    final String state;
}
